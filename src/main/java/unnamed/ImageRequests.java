package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A small request builder over the app's universal-image-loader:
 * with(ctx).load(path).asBitmap().submit(w, h).get() loads on the calling thread;
 * with(ctx).load(path).centerCrop().dontAnimate().placeholder(res).into(view) shows it in a view.
 */
public class ImageRequests {
    private String uri;
    private boolean centerCrop;
    private int placeholder;

    // the loader is set up by AppInitializer
    public static ImageRequests with(Context context) {
        return new ImageRequests();
    }

    /** A URI ("file://...", "content://...", "http://...") or a plain file path. */
    public ImageRequests load(String path) {
        uri = path.startsWith("/") ? Constants.FILE_SCHEME + path : path;
        return this;
    }

    public ImageRequests asBitmap() {
        return this;
    }

    public ImageRequests centerCrop() {
        centerCrop = true;
        return this;
    }

    // the loader shows images without animation
    public ImageRequests dontAnimate() {
        return this;
    }

    public ImageRequests placeholder(int resId) {
        placeholder = resId;
        return this;
    }

    /**
     * A Future whose get() loads the bitmap on the calling thread, decoded for width x height
     * (-1, -1: its own size); a failed load throws ExecutionException.
     */
    public Future<Bitmap> submit(final int width, final int height) {
        return new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws IOException {
                DisplayImageOptions.Builder options = new DisplayImageOptions.Builder().considerExifParams(true);
                ImageSize size = null;
                if (width < 0 || height < 0) {
                    options.imageScaleType(ImageScaleType.NONE);
                } else {
                    size = new ImageSize(width, height);
                }
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri, size, options.build());
                if (bitmap == null) {
                    throw new IOException("Cannot load " + uri);
                }
                return bitmap;
            }
        }) {
            @Override
            public Bitmap get() throws InterruptedException, ExecutionException {
                run();
                return super.get();
            }
        };
    }

    public void into(ImageView view) {
        if (centerCrop) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageOnFail(placeholder)
                .showImageForEmptyUri(placeholder)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(uri, view, options);
    }
}
