/*
 * Text item that word-wraps its text with TextWrapper on layout and paints one line per font line
 * height inside the style's insets. layout must run before paintContent, because it builds the
 * lines, the clip and the x position. It also turns the horizontal align flag into a drawString
 * anchor with 0x10 added.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBlock extends Item
{
	private String text = null;
	private String[] lines = null;
	private int x = 0;
	private Font2 font = null;
	private Font2 italicFont = null;
	private int align = 0;
	private boolean visible = false;

	public TextBlock(int id, int listIndex, String text, Font2 font, int align)
	{
		super(-1, -1);
		this.text = text;
		if (this.text == null)
			throw new NullPointerException("Text == null");
		this.font = font;
		// The align argument is not stored; align is set to 1, the horizontal centre flag, so
		// layout places the lines at the middle of the clip.
		this.align = 1;
	}

	public final void setFocused(boolean focused)
	{
		super.setFocused(focused);
		// A focusable block fires event 2 when the skin reports state 2, and event 3 otherwise.
		if (focusable)
		{
			if ((skin != null) && (skin.getState() == 2))
				fireEvent(2);
			else
				fireEvent(3);
		}
	}

	public final void paintContent(Graphics g)
	{
		super.paintContent(g);
		if (clip.clipTo(g, null, true))
		{
			int y = style.top + font.offsetY;
			for (int i = 0; i < lines.length; i++)
			{
				font.drawString(g, lines[i], x, y, align);
				y += font.lineHeight;
			}
		}
		fireEvent(0);
	}

	public final void layout(int visibleWidth, int availableHeight)
	{
		lines = TextWrapper.wrap(
									font,
									text,
									new int[]
										{ 0, 0, (visibleWidth - style.left) - style.right, 0, 0 },
									0);
		bounds.width = visibleWidth;
		// Height is lines times line height, plus offsetY minus leading, plus the top and bottom
		// padding, e.g. 3 lines of 12 with offsetY 2, leading 1 and padding 4 + 4 give 45.
		bounds.height = ((lines.length * font.lineHeight) + (font.offsetY - font.leading))
								+ (style.top + style.bottom);
		clip = style.insetRect(0, 0, bounds.width, bounds.height);
		// Each case sets x to the left edge, the middle or the last pixel of the clip and adds
		// 0x10 to the anchor passed to drawString.
		if ((align & 0x04) != 0)
		{
			x = clip.x;
			align = 0x14;
		}
		else if ((align & 0x01) != 0)
		{
			x = clip.x + (clip.width / 2);
			align = 0x11;
		}
		else if ((align & 0x08) != 0)
		{
			x = (clip.x + clip.width) - 1;
			align = 0x18;
		}
	}
}
