/**
 * Runs doWork between the listener's onStart and onFinish calls; an Exception from doWork or from
 * either callback goes to onError instead. Subclasses override doWork, and with no listener set
 * the work runs silently.
 */
class Task implements Runnable {
    protected final BrowserCore owner;
    private StreamCallback listener;

    public Task(BrowserCore core) {
        this.owner = core;
    }

    public final void run() {
        try {
            if (this.listener != null) {
                this.listener.onStart();
            }
            doWork();
            if (this.listener != null) {
                this.listener.onFinish();
            }
        } catch (Exception e) {
            if (this.listener != null) {
                this.listener.onError(e);
            }
        }
    }

    protected void doWork() {
    }

    public final void setListener(StreamCallback l) {
        this.listener = l;
    }
}
