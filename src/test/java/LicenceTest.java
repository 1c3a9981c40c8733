/*
 * Runs the licence check in the emulator through Phone: with the local licence server answering
 * 403, the refusal comes as a MenuCanvas page, and opening its menu with the left soft key and
 * pressing 1 must end the MIDlet before any game screen exists; with the server stopped, the
 * failure text shows and the MIDlet ends. The second test feeds MenuCanvas.loadMenu header fields
 * by hand, checks the commands they give, then checks BrowserCore.parseInt's fallbacks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The licence check at start, against the stand-in that always refuses. */
public class LicenceTest {

	@Test
	public void refusalPageOffersExitWhichEndsTheMidlet() throws Exception {
		Phone.startLicenceServer();
		WRAPPER midlet = Phone.launch();
		Phone.waitFor("refusal page", () -> Phone.current(midlet) instanceof MenuCanvas);
		MenuCanvas page = (MenuCanvas) Phone.current(midlet);
		assertEquals("Licence refused", Phone.field(page, "title"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("menu open", () -> (Boolean) Phone.field(page, "menuOpen"));
		Phone.press('1');
		Phone.waitFor("MIDlet ended", () -> destroyed(midlet));
		Phone.waitFor("emulator's launcher back", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
		// Screen2.getCurrent() stays null because restartGame, which brings up the game's forms,
		// was never called.
		assertNull("the game never started", Screen2.getCurrent());
		// The server's log must show the app id both in the request's Url and in the app= body,
		// answered with 403.
		assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File("target/licence-server.log").toPath()))
				.contains("Url=licence?app=YOUR_APP_ID body=app=YOUR_APP_ID -> 403"));
		Phone.stopLicenceServer();

		// With the server gone, the user is told the check failed and the MIDlet ends.
		WRAPPER second = Phone.launch();
		// Waits for refuse(): BrowserCore is current, and its first item is the StringItem that
		// append(why) made, starting with Messages.failed as handleError composes it.
		Phone.waitFor("failure shown", () -> Phone.current(second) instanceof BrowserCore
				&& ((Form) Phone.current(second)).get(0) instanceof StringItem
				&& ((StringItem) ((Form) Phone.current(second)).get(0)).getText().startsWith(Messages.failed));
		Phone.waitFor("MIDlet ended", () -> destroyed(second));
		assertNull(Screen2.getCurrent());

		// verifyLicense ends any MIDlet that is not the suite's.
		MIDlet other = new MIDlet() {
			protected void startApp() {
			}

			protected void pauseApp() {
			}

			protected void destroyApp(boolean unconditional) {
			}
		};
		WRAPPER.verifyLicense(other);
		assertTrue(destroyed(other));
	}

	@Test
	public void pageFieldsBecomeMenuEntriesUpToTheFirstGap() throws Exception {
		WRAPPER midlet = Phone.launch();
		Hashtable fields = new Hashtable();
		fields.put("Title", "Buy");
		fields.put("Text0", "Exit");
		fields.put("Uri0", "exit");
		fields.put("Type0", "7");
		fields.put("Priority0", "2");
		fields.put("Text1", "Buy now");
		fields.put("Uri1", "buy");
		fields.put("Type1", "42");
		fields.put("Text2", "Help");
		fields.put("Uri2", "help");
		fields.put("Priority2", "2");
		fields.put("Text4", "After the gap");
		fields.put("Uri4", "never");
		MenuCanvas page = new MenuCanvas(null);
		page.loadMenu(fields, "image/png", 0, new ByteArrayInputStream(new byte[0]));
		Vector commands = (Vector) Phone.field(page, "commands");
		// Indices 0, 1 and 2 give three commands; Text4 comes after the missing index 3, so it and
		// Uri4 are dropped.
		assertEquals(3, commands.size());
		// Order goes by priority, ties keeping index order: Buy now (no Priority, so 0) precedes
		// Exit (2), which stays ahead of Help (2).
		NamedCommand first = (NamedCommand) commands.elementAt(0);
		assertEquals("Buy now", first.getLabel());
		// Type1 is 42, which is no Command type; Type0 is 7, which is Command.EXIT.
		assertEquals("an unknown type is ITEM", Command.ITEM, first.getCommandType());
		assertEquals("a missing priority is 0", 0, first.getPriority());
		assertEquals(Command.EXIT, ((NamedCommand) commands.elementAt(1)).getCommandType());
		assertEquals("exit", ((NamedCommand) commands.elementAt(1)).getHint());
		assertEquals("equal priorities keep their order", "Help", ((NamedCommand) commands.elementAt(2)).getLabel());
		assertEquals("Buy", Phone.field(page, "title"));

		page.loadMenu(new Hashtable(), "text/html", 0, null);
		assertEquals("a page that is no image changes nothing", 3, ((Vector) Phone.field(page, "commands")).size());

		// trim lets " 12 " parse; "x1" throws NumberFormatException and null throws
		// NullPointerException at trim, and both fall back to the default.
		assertEquals(12, BrowserCore.parseInt(" 12 ", 0));
		assertEquals(-1, BrowserCore.parseInt("x1", -1));
		assertEquals(5, BrowserCore.parseInt(null, 5));
		// With no server its check fails and it quits; the emulator then ends whichever MIDlet is current.
		Phone.waitFor("MIDlet ended", () -> destroyed(midlet));
	}

	/**
	 * The emulator's MIDlet keeps a private destroyed flag; reflection reads it for both tests.
	 */
	static boolean destroyed(MIDlet midlet) throws Exception {
		Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(midlet);
	}
}
