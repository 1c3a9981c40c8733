import java.util.Vector;

/**
 * Breaks text into lines that fit a width in a given font.
 */
public final class TextWrapper {

	/**
	 * The lines of text that fit area[2] pixels in font, broken at spaces and at the line break
	 * char \u00ac. A word wider than the line is split where it no longer fits.
	 *
	 * @param area x, y, width, height and a spare value; only the width is read.
	 * @param flags not used.
	 */
	public static String[] wrap(Font2 font, String text, int[] area, int flags) {
		int width = area[2];
		Vector lines = new Vector();
		int start = 0;
		// Runs once past the last break char, so a trailing one ends in an empty line, and empty
		// text gives one empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\u00ac', start);
			if (end < 0)
				end = text.length();
			String line = "";
			int wordStart = start;
			while (wordStart <= end) {
				int wordEnd = text.indexOf(' ', wordStart);
				if (wordEnd < 0 || wordEnd > end)
					wordEnd = end;
				String word = text.substring(wordStart, wordEnd);
				wordStart = wordEnd + 1;
				String joined = line.length() == 0 ? word : line + " " + word;
				if (font.stringWidth(joined) <= width) {
					line = joined;
					continue;
				}
				if (line.length() > 0)
					lines.addElement(line);
				// n stops at 1, so each piece keeps a char and the loop ends. At 6 pixels a char,
				// width 30 splits "abcdefgh" into "abcde" and "fgh".
				while (word.length() > 1 && font.stringWidth(word) > width) {
					int n = word.length() - 1;
					while (n > 1 && font.stringWidth(word.substring(0, n)) > width)
						n--;
					lines.addElement(word.substring(0, n));
					word = word.substring(n);
				}
				line = word;
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
