import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The one full-screen canvas: its loop updates and paints the current Screen, it hands the
 * screen the keys, and it holds the language tables and string tables.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
	public static MainCanvas canvas = null;
	public static Display display = null;
	public static int width = 0;
	public static int height = 0;
	/** The key states of this frame, read once before each update. */
	public static int keyState = 0;
	public static boolean playing = false;
	/** Per language: the settings row label, the list entry and the list heading. */
	public static String[] languageLabels, languageNames, languageHeadings;

	private MIDlet midlet = null;
	private Screen screen = null;
	private boolean repaint = false;
	private int heldKeys = 0;
	/**
	 * A tap is kept until getKeyStates reads it, so a key released within one frame is still seen.
	 */
	private int pressedKeys = 0;
	private final Object lock = new Object();

	public MainCanvas() {
		// Key events are not suppressed, so keyPressed and keyReleased keep receiving them.
		super(false);
		setFullScreenMode(true);
		canvas = this;
		width = getWidth();
		height = getHeight();
		// Constructed only for its side effects; the instance is not kept.
		new SoundManager();
	}

	/** Reads the language tables, one line a language: name|description|heading. */
	public final void load() {
		String[] lines = readLines("/languages.txt");
		languageLabels = new String[lines.length];
		languageNames = new String[lines.length];
		languageHeadings = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			// Each line needs two '|'; with fewer, indexOf returns -1 and substring throws.
			int a = lines[i].indexOf('|');
			int b = lines[i].indexOf('|', a + 1);
			languageLabels[i] = lines[i].substring(0, a);
			languageNames[i] = lines[i].substring(a + 1, b);
			languageHeadings[i] = lines[i].substring(b + 1);
		}
	}

	/** Language i's string table: line n of /lang<i>.txt is string n. */
	public final String[] loadStrings(int language) {
		return readLines("/lang" + language + ".txt");
	}

	private String[] readLines(String path) {
		Vector lines = new Vector();
		try {
			InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
			StringBuffer line = new StringBuffer();
			for (int c; (c = in.read()) >= 0;) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			// A last line without a newline is kept; a trailing empty line is not.
			if (line.length() > 0)
				lines.addElement(line.toString());
			in.close();
		} catch (Exception e) {
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Shows the canvas and starts the loop. */
	public final void attach(MIDlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
		playing = true;
		new Thread(this).start();
	}

	/** The screen gets the canvas size first and is then shown. */
	public final void setScreen(Screen s) {
		synchronized (lock) {
			s.setSize(width, height);
			screen = s;
			s.showNotify();
			repaint = true;
		}
	}

	/** Called by a screen whose state asks for a repaint. */
	public final void dispose() {
		// Set outside the lock; the loop clears it on its next painted frame.
		repaint = true;
	}

	public final void run() {
		long start = System.currentTimeMillis();
		long last = start;
		while (playing) {
			long now = System.currentTimeMillis();
			boolean paint;
			synchronized (lock) {
				keyState = getKeyStates();
				// setScreen must have been called before attach starts the loop, or screen is null
				// here.
				screen.update(now - last, now - start);
				// A race asks for its frames itself; forms ask through dispose().
				paint = repaint | (screen instanceof Game && ((Game) screen).needsRepaint());
				if (paint) {
					repaint = false;
					screen.paint(getGraphics());
				}
			}
			// Flushing outside the lock keeps key handling from waiting on the display.
			if (paint)
				flushGraphics();
			last = now;
			try {
				// Aims at 40 ms a frame; a slow frame still sleeps at least 5 ms.
				Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
		// Clearing playing ends the loop and then the MIDlet.
		midlet.notifyDestroyed();
	}

	protected final void keyPressed(int keyCode) {
		int mask = keyMask(keyCode);
		heldKeys |= mask;
		pressedKeys |= mask;
		synchronized (lock) {
			// Only the low 16 bits reach the screen, so number-key bits are dropped here.
			screen.keyPressed(mask & 0xFFFF, keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		heldKeys &= ~keyMask(keyCode);
	}

	/** Keys held now or pressed since the last call: game actions, soft keys and number keys. */
	public final int getKeyStates() {
		int keys = heldKeys | pressedKeys;
		pressedKeys = 0;
		return keys;
	}

	/**
	 * Game action a as 1 << a (4 and 6 steer like LEFT and RIGHT), soft keys 0x2000 and 0x4000,
	 * clear 0x8000, and the number keys in the upper bits (1-9 from 1 << 16, 0, # and * after).
	 */
	private int keyMask(int keyCode) {
		switch (keyCode) {
		case -6:
			return 0x2000;
		case -7:
			return 0x4000;
		case -8:
			return 0x8000;
		case KEY_NUM0:
			return 1 << 25;
		case KEY_POUND:
			return 1 << 26;
		case KEY_STAR:
			return 1 << 27;
		case KEY_NUM4:
			// 4 and 6 also set their game action bit, so they steer without a mapped LEFT or
			// RIGHT.
			return 1 << 19 | 1 << LEFT;
		case KEY_NUM6:
			return 1 << 21 | 1 << RIGHT;
		}
		// KEY_NUM5 (53) gives 1 << 20.
		int mask = keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9 ? 1 << (keyCode - KEY_NUM1 + 16) : 0;
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key.
			int action = getGameAction(keyCode);
			return action == 0 ? mask : mask | 1 << action;
		} catch (IllegalArgumentException e) {
			return mask;
		}
	}

	protected final void hideNotify() {
		if (screen != null)
			screen.hideNotify();
	}

	protected final void showNotify() {
		// Forces a full paint when the canvas comes back into view.
		repaint = true;
		if (screen != null)
			screen.showNotify();
	}
}
