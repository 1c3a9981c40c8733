/*
 * Checks TextWrapper line breaking with a font of fixed 6-pixel chars, then opens the help and
 * about forms in German and reads the lines their text block holds. The fixed font makes widths
 * exact: a line of n chars is 6n pixels wide.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Help and About as text screens, and the wrapping rules they rest on. */
public class TextTest {

	/** Every char 6 pixels wide. */
	static final Font2 FIXED = new Font2() {
		// Drawing does nothing; only widths matter to wrapping.
		public boolean drawString(Graphics g, String text, int x, int y, int anchor) {
			return true;
		}

		public int stringWidth(String text) {
			return text.length() * 6;
		}
	};

	static String[] wrap(String text, int width) {
		// The width goes in slot 2 of the array; the other slots are 0 here.
		return TextWrapper.wrap(FIXED, text, new int[] {0, 0, width, 0, 0}, 0);
	}

	@Test
	public void wrapsAtSpacesWithinTheWidth() {
		// 48 pixels hold 8 chars, so "one two" (42) fits and " three" does not; at 78 all 13 chars
		// fit exactly, so a line may reach the full width.
		assertArrayEquals(new String[] {"one two", "three"}, wrap("one two three", 48));
		assertArrayEquals(new String[] {"one two three"}, wrap("one two three", 78));
	}

	@Test
	public void breakCharStartsANewLine() {
		assertArrayEquals(new String[] {"a", "", "b c"}, wrap("a\u00ac\u00acb c", 100));
	}

	@Test
	public void wordLongerThanTheLineIsSplit() {
		// 30 pixels hold 5 chars; the 8-char word starts a new line and is cut after 5.
		assertArrayEquals(new String[] {"ab", "abcde", "fgh"}, wrap("ab abcdefgh", 30));
	}

	@Test
	public void helpAndAboutShowWrappedTextInTheChosenLanguage() throws Exception {
		Phone.startGame();
		Menus.toMainMenu(1, false);
		Menus.choose(5, 2);
		Phone.pressOn(7, Phone.FIRE);
		Phone.waitForForm(8);
		String[] help = lines();
		// Stripping spaces and break chars from both sides shows that wrapping drops nothing else
		// from string 24.
		assertEquals(StreetBiker.getString(24).replace('\u00ac', ' ').replace(" ", ""), String.join("", help).replace(" ", ""));
		for (String line : help)
			assertTrue(line, ScreenFactory.getFont(0).stringWidth(line) <= MainCanvas.width);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.pressOn(7, Phone.DOWN);
		Phone.pressOn(7, Phone.LEFT_SOFT);
		Phone.waitForForm(9);
		String[] about = lines();
		// About begins with the name, the version and an empty line.
		assertEquals("StreetBiker", about[0]);
		assertEquals("V 1.0.0", about[1]);
		assertEquals("", about[2]);
	}

	/** The lines of the text block on the current form. */
	static String[] lines() throws Exception {
		ScrollContainer container = (ScrollContainer) Screen2.getCurrent().getItem(0);
		Field f = TextBlock.class.getDeclaredField("lines");
		f.setAccessible(true);
		return (String[]) f.get(container.getItem(0));
	}
}
