package unnamed;

/** The body of a finished download. */
public class DownloadResponse {
    private final byte[] body;

    public DownloadResponse(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }
}
