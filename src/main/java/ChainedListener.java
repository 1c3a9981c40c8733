/**
 * Wraps an optional next callback so the owner's loading state follows the stream: onStart starts
 * loading before forwarding, onFinish and onError stop it first, and an error with no next
 * callback goes to the owner's handleError.
 */
final class ChainedListener implements StreamCallback {
    private final BrowserCore owner;
    private final StreamCallback next;

    public ChainedListener(BrowserCore core, StreamCallback l) {
        this.owner = core;
        this.next = l;
    }

    public final void onFinish() {
        this.owner.stopLoading();
        if (this.next != null) {
            this.next.onFinish();
        }
    }

    public final void onError(Exception e) {
        this.owner.stopLoading();
        if (this.next != null) {
            this.next.onError(e);
        } else {
            this.owner.handleError(e);
        }
    }

    public final void onStart() {
        this.owner.startLoading();
        if (this.next != null) {
            this.next.onStart();
        }
    }
}
