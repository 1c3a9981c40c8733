/*
 * Vertical scroll bar view with a fixed width of 10 and a 1-pixel inset. setBounds lays out three
 * nested rectangles (inner frame, track and thumb) and sizes the thumb. draw then places the thumb
 * from the scroll offset and paints the frame and thumb with the focused or unfocused color pair.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends ViewBase
{

	/**
	 * Four colors: frame and thumb fill when focused, then frame and fill when unfocused;
	 * 0xFFFFFFFF means that part is not drawn.
	 */
	private int[] colors;

	private int inset = 0;

	private int width;

	public ScrollBar(ScrollContainer scroller, int cFrame, int cBackFocus, int[] cBarColors)
	{
		// A shorter array is padded with 0xFFFFFFFF; a longer one keeps only its first four
		// entries.
		if (cBarColors.length == 4)
		{
			colors = cBarColors;
		}
		else
		{
			colors = new int[4];
			int i = 0;
			for (; i < cBarColors.length && i < 4; i++)
				colors[i] = cBarColors[i];
			for (; i < 4; i++)
				colors[i] = 0xFFFFFFFF;
		}
		width = 10;
		inset = 1;
		bounds.width = width;
	}

	public final int getState()
	{
		return bounds.width;
	}

	public final void draw(Graphics g, int contentHeight, int contentY, int yScroll, boolean f)
	{
		// At the end of the scroll range the thumb is pinned to the bottom of the inner frame;
		// otherwise its y is the fraction contentY / (contentHeight - yScroll) of the free track,
		// e.g. track 100, thumb 20, contentY 50 and range 200 give outer y + 20.
		if (contentY + yScroll == contentHeight)
			contentBounds.y = (innerBounds.y + innerBounds.height)
									- 1 - contentBounds.height;
		else
			contentBounds.y = outerBounds.y + ((outerBounds.height - contentBounds.height) * contentY)
									/ (contentHeight - yScroll);
		int color = (f) ? colors[0] : colors[2];
		if (color != 0xFFFFFFFF)
		{
			g.setColor(color);
			g.drawRect(innerBounds.x, innerBounds.y, bounds.width - inset * 2, bounds.height
									- inset * 2);
			g.drawRect(contentBounds.x, contentBounds.y, contentBounds.width,
									contentBounds.height);
		}
		color = (f) ? colors[1] : colors[3];
		if (color != 0xFFFFFFFF)
		{
			g.setColor(color);
			g.fillRect(contentBounds.x + 1, contentBounds.y + 1,
									contentBounds.width - 1, contentBounds.height - 1);
		}
	}

	public final Rect setBounds(int size, int length, int contentHeight, int visibleHeight)
	{
		super.setBounds(size, length, contentHeight, visibleHeight);
		bounds.width = width;
		innerBounds.x = inset;
		innerBounds.y = inset;
		innerBounds.width = bounds.width - 2 * inset;
		innerBounds.height = bounds.height - 2 * inset;
		// Track and thumb sit one pixel inside the frame; with bounds height 100 the inner height
		// is 98 and the track is 96, and a view showing 100 of 400 rows gets a thumb of 96 * 100 /
		// 400 = 24.
		outerBounds.x = innerBounds.x + 1;
		outerBounds.y = innerBounds.y + 1;
		outerBounds.width = innerBounds.width - 2;
		outerBounds.height = innerBounds.height - 2;
		contentBounds.x = innerBounds.x + 1;
		contentBounds.y = innerBounds.y + 1;
		contentBounds.width = innerBounds.width - 2;
		// thumb height proportional to the visible share of the content
		contentBounds.height = (outerBounds.height * visibleHeight)
								/ contentHeight;
		return bounds;
	}
}
