/*
 * Closes an HTTP connection and then its output and input streams on a separate thread, through
 * the BrowserCore close helpers; the creator sets the three fields before starting it.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class StreamCloser extends Thread {
    HttpConnection connection;
    InputStream in;
    OutputStream out;

    private StreamCloser(byte b) {
    }

    StreamCloser() {
        this((byte) 0);
    }

    public final void run() {
        BrowserCore.closeConnection(this.connection);
        BrowserCore.closeOutput(this.out);
        BrowserCore.closeInput(this.in);
    }
}
