/*
 * Runs the first start from the language list to the main menu and checks that the language and
 * sound answers reach GameConfig and the strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first start behind the licence check: language, sound question, logo, splash, menu. */
public class StartTest {

	@Test
	public void firstStartChoosesLanguageAndSound() throws Exception {
		Phone.startGame();
		Phone.waitForForm(0);
		ItemScreen list = (ItemScreen) Screen2.getCurrent();
		assertEquals("Select language", title(list));
		Phone.press(Phone.DOWN);
		// Moving the focus to the second entry re-titles the list in German before anything is
		// chosen.
		Phone.waitFor("German heading", () -> "Sprache wählen".equals(title(list)));
		Phone.press(Phone.FIRE);
		Phone.waitForForm(1);
		assertEquals(1, GameConfig.getInstance().language);
		assertEquals("Ton einschalten?", StreetBiker.getString(21));
		// LEFT_SOFT answers the sound question yes, so music ends up on.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("logo", () -> Screen2.getCurrent().getId() == 23);
		Phone.waitForForm(2);
		assertTrue(GameConfig.getInstance().musicEnabled);
		Phone.press(Phone.FIRE);
		Phone.waitForForm(5);
	}

	/**
	 * title is private to ItemScreen, so it is read by reflection.
	 */
	static String title(ItemScreen form) throws Exception {
		java.lang.reflect.Field f = ItemScreen.class.getDeclaredField("title");
		f.setAccessible(true);
		return (String) f.get(form);
	}
}
