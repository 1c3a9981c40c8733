import javax.microedition.lcdui.Graphics;

/**
 * A font that draws and measures strings. A line of text is its leading, ascent and descent:
 * the line box is topPadding + glyphHeight + bottomPadding, and capOffset is the distance from
 * the top of that box down to the capitals.
 */
public abstract class Font2 {
	public int ascent = 0;
	public int descent = 0;
	public int lineHeight = 0;
	public int extraWidth = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public int leading = 0;

	public int topPadding = 0;
	public int glyphHeight = 0;
	public int bottomPadding = 0;
	public int capOffset = 0;

	/**
	 * anchor takes Graphics anchor flags; callers pass HCENTER | TOP.
	 */
	public abstract boolean drawString(Graphics g, String text, int x, int y, int anchor);

	public abstract int stringWidth(String text);
}
