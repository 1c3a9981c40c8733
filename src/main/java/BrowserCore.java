import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

/**
 * The licence check. It asks the licence server that the application property Licence-Server
 * names; only a 200 answer grants (WRAPPER.restartGame). Any other answer refuses: one whose
 * body is an image is a page, shown by MenuCanvas, whose commands load further pages or, for an
 * EXIT command, end the MIDlet (WRAPPER.quit); without a page, or when the request fails, the
 * user is told why and the MIDlet ends.
 */
public final class BrowserCore extends Form implements CommandListener {
	private final MIDlet midlet;
	private final String contentTypeHack;
	/**
	 * Null until setAppId; String.valueOf in loadResource then sends the four letters "null".
	 */
	private String appId = null;
	/**
	 * Must be set before any response arrives: handleResponse, refuse and commandAction call it
	 * without a null check.
	 */
	private WRAPPER callback = null;
	private Hashtable fields = new Hashtable();
	/**
	 * Stays -1 until a response is read, and getLength also gives -1 when the server sends no
	 * length.
	 */
	private long length = -1;
	private MenuHost page = null;
	private final Gauge progress = new Gauge(Messages.checking, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
	private final Command exit = new Command(Messages.exit, Command.EXIT, 1);

	public BrowserCore(MIDlet midlet) {
		super(Messages.title);
		this.midlet = midlet;
		this.contentTypeHack = midlet.getAppProperty("Content-Type-Hack");
		setCommandListener(this);
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final void setCallback(WRAPPER callback) {
		this.callback = callback;
	}

	/** The licence request, on the caller's thread. */
	public final void check() {
		// Blocks the caller through the network wait and, on a refusal, through refuse's
		// three-second pause.
		loader("licence?app=" + appId, Messages.title).run();
	}

	/** The licence request, on a thread of its own. */
	public final void checkAsync() {
		new Thread(loader("licence?app=" + appId, Messages.title)).start();
	}

	private ResourceLoader loader(String url, String title) {
		ResourceLoader loader = new ResourceLoader(this, url, title);
		loader.setListener(new ChainedListener(this, new CommandBinding(this, exit)));
		return loader;
	}

	static MIDlet midlet(BrowserCore browser) {
		return browser.midlet;
	}

	static String contentTypeHack(BrowserCore browser) {
		return browser.contentTypeHack;
	}

	/** Appends url with every byte outside printable ASCII percent-encoded (UTF-8). */
	static void appendUrl(String url, StringBuffer buf) {
		byte[] bytes;
		try {
			bytes = url.getBytes("UTF-8");
		} catch (IOException e) {
			bytes = url.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			// Space, control bytes, DEL and every byte from 128 up are escaped; "é" (UTF-8 C3 A9)
			// becomes "%C3%A9".
			if (b > ' ' && b < 127) {
				buf.append((char) b);
			} else {
				buf.append('%');
				buf.append("0123456789ABCDEF".charAt(b >> 4));
				buf.append("0123456789ABCDEF".charAt(b & 15));
			}
		}
	}

	/**
	 * Posts the request for url to the licence server and hands the answer to listener; the
	 * header fields and length are kept for the page. Connection and streams are closed after.
	 */
	static void loadResource(BrowserCore browser, ResponseListener listener, String url, String title) {
		StreamCloser closer = new StreamCloser();
		try {
			HttpTask task = new HttpTask();
			task.owner = browser;
			task.url = url;
			task.method = HttpConnection.POST;
			StringBuffer body = new StringBuffer("app=");
			appendUrl(String.valueOf(browser.appId), body);
			task.postBody = body.toString();
			// The connection goes to the Licence-Server property; url is only stored in task.
			HttpConnection connection = (HttpConnection) Connector.open(browser.midlet.getAppProperty("Licence-Server"));
			closer.connection = task.connection = connection;
			int status = task.getResponseCode();
			closer.out = task.out;
			Hashtable fields = new Hashtable();
			// Header keys are read from index 0 until getHeaderFieldKey returns null past the last
			// field.
			for (int i = 0; connection.getHeaderFieldKey(i) != null; i++)
				fields.put(connection.getHeaderFieldKey(i), connection.getHeaderField(i));
			browser.fields = fields;
			browser.length = connection.getLength();
			browser.setTitle(title);
			try {
				closer.in = connection.openInputStream();
			} catch (IOException e) {
				// Some hosts give no body with an error status.
				closer.in = new ByteArrayInputStream(new byte[0]);
			}
			// The listener reads the body here, before finally hands the streams to closer.
			listener.onResponse(status, connection.getType(), connection.getEncoding(), closer.in);
		} catch (IOException e) {
			// The caller sees an unchecked exception carrying only the original text.
			throw new RuntimeException(e.toString());
		} finally {
			// Runs on failure too, so whatever connection and streams were set on closer are
			// handed over.
			closer.start();
		}
	}

	/**
	 * These three accept null and swallow any close error.
	 */
	static void closeConnection(HttpConnection connection) {
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
		}
	}

	static void closeOutput(OutputStream out) {
		try {
			if (out != null)
				out.close();
		} catch (Exception e) {
		}
	}

	static void closeInput(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
		}
	}

	static int parseInt(String text, int def) {
		try {
			// Any failure, including null text, yields def; " 42 " gives 42, "4x" gives def.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return def;
		}
	}

	final void startLoading() {
		deleteAll();
		append(progress);
		show(this);
	}

	final void stopLoading() {
		// Walks backwards so a deletion does not shift items not yet visited.
		for (int i = size() - 1; i >= 0; i--) {
			if (get(i) == progress)
				delete(i);
		}
	}

	final void handleError(Exception e) {
		refuse(Messages.failed + (e.getMessage() != null ? e.getMessage() : e.toString()));
	}

	final void handleResponse(int status, String type, String encoding, InputStream in) {
		if (status == HttpConnection.HTTP_OK) {
			// Status 200 grants whatever the body holds.
			callback.restartGame();
		} else if (type != null && type.startsWith("image")) {
			MenuCanvas canvas = new MenuCanvas(this);
			canvas.loadMenu(fields, type, length, in);
			canvas.setCommandListener(this);
			page = canvas;
			show(canvas);
			// onShow runs only after the canvas is made current.
			page.onShow();
		} else {
			refuse(Messages.refused);
		}
	}

	/** Tells the user why, then ends the MIDlet. */
	private void refuse(String why) {
		deleteAll();
		append(why);
		show(this);
		try {
			// The message stays up for three seconds on the calling thread before the MIDlet ends.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
		callback.quit();
	}

	private void show(Displayable d) {
		Display.getDisplay(midlet).setCurrent(d);
	}

	/** EXIT ends the MIDlet; a page's other commands load the page their URI names. */
	public final void commandAction(Command c, Displayable d) {
		// The EXIT type is tested first, so an EXIT command quits even when it is a NamedCommand.
		if (c.getCommandType() == Command.EXIT) {
			callback.quit();
		} else if (c instanceof NamedCommand) {
			// The old page is hidden but kept in page until a new one replaces it.
			if (page != null)
				page.onHide();
			// The hint is the page URI and the label becomes the next title.
			new Thread(loader(((NamedCommand) c).getHint(), c.getLabel())).start();
		}
	}
}
