package unnamed;

/** Whether the photo editor's tip is still to be shown (pending at first, so it shows once). */
public class AdFlagManager {
    private static AdFlagManager instance;
    private boolean pending = true;

    public static synchronized AdFlagManager getInstance() {
        if (instance == null) {
            instance = new AdFlagManager();
        }
        return instance;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
