/*
 * Runs one HTTP request on a background thread while the caller blocks. getResponseCode starts a
 * thread on this object and waits on its monitor. run configures the connection, writes any post
 * body and reads the response code, keeping either the code or the exception before it sets done
 * and notifies. The caller then returns the code, rethrows the stored exception unchecked, or
 * throws an IOException when woken without done set. run reads connection, method, url, owner and
 * postBody, which are never assigned here, so they must be set first.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Displayable;

final class HttpTask implements Runnable {
    BrowserCore owner;
    int mode;
    String url;
    String method;
    String postBody;
    private Exception error;
    private boolean done;
    private int responseCode;
    HttpConnection connection;
    OutputStream out;

    private HttpTask(byte b) {
        this.out = null;
        this.connection = null;
        this.done = false;
    }

    HttpTask() {
        this((byte) 0);
    }

    public final int getResponseCode() {
        try {
            // The thread is started while this monitor is held, so run's notifyAll cannot happen
            // until wait has released it, and the notification is never missed.
            synchronized (this) {
                new Thread(this).start();
                // wait(0) has no time limit; an interruption is swallowed by the catch and then
                // falls through to the done check.
                wait((long) 0);
            }
        } catch (Exception e) {
        }
        if (this.done) {
            if (this.error != null) {
                throw rethrow(this.error);
            }
            return this.responseCode;
        }
        throw rethrow(new IOException("TIMEOUT"));
    }

    public final void run() {
        try {
            ((Displayable) this.owner).setTitle(Messages.pageTitle);
            this.connection.setRequestMethod(this.method);
            StringBuffer urlBuf = new StringBuffer();
            BrowserCore.appendUrl(this.url, urlBuf);
            this.connection.setRequestProperty("Url", urlBuf.toString());
            this.connection.setRequestProperty("X-Hovr-User-Agent", "SampleBrowserV3.3");
            String devStr = BrowserCore.midlet(this.owner).getAppProperty("Device");
            if (devStr != null) {
                this.connection.setRequestProperty("X-Hovr-User-Agent", devStr);
            }
            if (BrowserCore.contentTypeHack(this.owner) != null) {
                this.connection.setRequestProperty("Content-Type-Hack", BrowserCore.contentTypeHack(this.owner));
            }
            if (this.postBody != null) {
                this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                this.out = ((OutputConnection) this.connection).openOutputStream();
                this.out.write(this.postBody.getBytes());
            }
            // Reading the response code sends the request; any failure up to here is kept in error
            // for the waiting caller.
            this.responseCode = this.connection.getResponseCode();
        } catch (Exception e) {
            this.error = e;
        }
        synchronized (this) {
            try {
                this.done = true;
                notifyAll();
            } catch (Exception ignored) {
            }
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without a throws clause; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
