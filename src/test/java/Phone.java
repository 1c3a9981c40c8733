import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the suite's MIDlet in MicroEmulator, headless, with the JAD's properties, and sends it
 * keys as the device does. The game's classes load from the test class path, so tests can
 * read its state.
 */
final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	private static Process licenceServer;

	/** The licence server stand-in, as the README starts it. */
	static void startLicenceServer() throws Exception {
		licenceServer = new ProcessBuilder("java", "stubs/LicenceServer.java").redirectErrorStream(true)
				.redirectOutput(new File("target/licence-server.log")).start();
		// Ends the server with the JVM if a test never stops it.
		Runtime.getRuntime().addShutdownHook(new Thread(licenceServer::destroy));
		// Launches wait until the log says "refuses", so no check meets a server that is still
		// starting.
		waitFor("licence server", () -> new String(java.nio.file.Files.readAllBytes(new File("target/licence-server.log").toPath())).contains("refuses"));
	}

	static void stopLicenceServer() throws Exception {
		licenceServer.destroy();
		// Waits for the process to end, so the next launch finds no server.
		licenceServer.waitFor();
	}

	/** Starts WRAPPER from the JAD: its first startApp begins the licence check. */
	static WRAPPER launch() throws Exception {
		// Taken before the launch, so the wait below cannot accept a MIDlet started earlier.
		final Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/StreetBiker.jad", "WRAPPER"});
		// Handed back once the emulator holds its context and the MIDlet has made its Display: a
		// Display asked for here at the same time would be made twice, the game's screens on the other.
		final MIDlet[] current = new MIDlet[1];
		waitFor("the new MIDlet", () -> (current[0] = MIDletBridge.getCurrentMIDlet()) instanceof WRAPPER && current[0] != before
				&& MIDletBridge.getMIDletContext(current[0]) != null && MIDletBridge.getMIDletAccess(current[0]).getDisplayAccess() != null);
		return (WRAPPER) current[0];
	}

	/**
	 * Starts the game behind the licence check: launched with the stand-in refusing, the test
	 * then calls restartGame() as the check's success would.
	 */
	static WRAPPER startGame() throws Exception {
		startLicenceServer();
		final WRAPPER midlet = launch();
		// restartGame is called only after the check has ended on its refusal page.
		waitFor("refusal page", () -> current(midlet) instanceof MenuCanvas);
		midlet.restartGame();
		waitFor("first form", () -> Screen2.getCurrent() != null && current(midlet) == MainCanvas.canvas);
		return midlet;
	}

	static Displayable current(WRAPPER midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** A key pressed and released on the device. */
	static void press(int keyCode) {
		// Keys go to the current MIDlet's display, whichever MIDlet that is.
		DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	/** Waits until form id is shown and takes keys, then presses keyCode. */
	static void pressOn(int form, int keyCode) throws Exception {
		waitForForm(form);
		press(keyCode);
	}

	static void waitForForm(final int form) throws Exception {
		// The form does not take keys until state3 is 0 and the canvas is shown.
		waitFor("form " + form, () -> Screen2.getCurrent() != null && Screen2.getCurrent().getId() == form
				&& Screen2.state3 == 0 && MainCanvas.canvas.isShown());
	}

	/** A field of the game's, private or not, read as the game holds it. */
	static Object field(Object o, String name) throws Exception {
		// o may be a Class, in which case a static field is read. Superclasses are searched, and
		// the last NoSuchFieldException is thrown.
		for (Class c = o instanceof Class ? (Class) o : o.getClass();; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
		}
	}

	static void set(Object o, String name, Object value) throws Exception {
		// Unlike field, this looks only at the object's own class.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Waits 15 s at most, polling every 20 ms. Exceptions from condition are passed on.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
