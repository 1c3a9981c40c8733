import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu, settings, difficulty and stage selector, driven from the keys. */
public class MenuTest {

	static int focus() {
		// This is the focus of the list that is the current form's first item.
		return ((ScrollContainer) Screen2.getCurrent().getItem(0)).focusIndex;
	}

	@Test
	public void menusWorkFromTheKeys() throws Exception {
		WRAPPER midlet = Phone.startGame();
		Menus.toMainMenu(0, false);
		assertFalse("No turned music off", GameConfig.getInstance().musicEnabled);

		// The main menu's focus is circular: UP from the first entry reaches Exit.
		Phone.pressOn(5, Phone.UP);
		// Entry 3 is Exit. FIRE asks on form 10, and RIGHT_SOFT there declines, back to the menu.
		Phone.waitFor("focus on Exit", () -> focus() == 3);
		Phone.pressOn(5, Phone.FIRE);
		Phone.pressOn(10, Phone.RIGHT_SOFT);

		// Settings: language, music, volume, vibration, reset.
		Menus.choose(5, 1);
		// FIRE on language opens list form 16. DOWN and FIRE pick entry 1, German, and return to
		// form 6.
		Phone.pressOn(6, Phone.FIRE);
		Phone.pressOn(16, Phone.DOWN);
		Phone.pressOn(16, Phone.FIRE);
		Phone.waitForForm(6);
		assertEquals(1, GameConfig.getInstance().language);
		assertEquals("Musik", StreetBiker.getString(17));
		Phone.pressOn(6, Phone.DOWN);
		Phone.pressOn(6, Phone.FIRE);
		Phone.waitFor("music on", () -> GameConfig.getInstance().musicEnabled);
		Phone.pressOn(6, Phone.DOWN);
		Phone.pressOn(6, Phone.RIGHT);
		Phone.waitFor("volume 4", () -> GameConfig.getInstance().volume == 4);
		Phone.pressOn(6, Phone.LEFT);
		Phone.pressOn(6, Phone.LEFT);
		Phone.waitFor("volume 2", () -> GameConfig.getInstance().volume == 2);
		Phone.pressOn(6, Phone.DOWN);
		Phone.pressOn(6, Phone.FIRE);
		Phone.waitFor("vibration off", () -> !GameConfig.getInstance().vibrationEnabled);
		Phone.pressOn(6, Phone.DOWN);
		Phone.pressOn(6, Phone.FIRE);
		// The first reset is declined with RIGHT_SOFT. The second is confirmed with LEFT_SOFT.
		Phone.pressOn(12, Phone.RIGHT_SOFT);
		Menus.choose(6, 4);
		Phone.pressOn(12, Phone.LEFT_SOFT);
		Phone.waitForForm(6);
		assertEquals("reset", 3, GameConfig.getInstance().volume);
		assertTrue(GameConfig.getInstance().vibrationEnabled);
		Phone.pressOn(6, Phone.RIGHT_SOFT);

		// Exit: Yes saves and ends the MIDlet; the choices are in ConfigStore.
		Menus.choose(5, 3);
		Phone.pressOn(10, Phone.LEFT_SOFT);
		Phone.waitFor("MIDlet ended", () -> LicenceTest.destroyed(midlet));
		// A new GameConfig reads the store, so these are the values that exit saved.
		GameConfig stored = new GameConfig();
		assertEquals(1, stored.language);
		assertTrue(stored.musicEnabled);
		assertEquals(3, stored.volume);
	}
}
