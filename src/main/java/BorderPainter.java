/*
 * Paints a rectangular border around a wrapped painter, and fills the background first when
 * nothing is wrapped. flags pick the sides (0x10 top, 0x20 bottom, 0x04 left, 0x08 right), and
 * colors are used in that order, one per side actually drawn; a side whose color is negative is
 * skipped. When a top or bottom edge was drawn, the side edges are drawn one pixel column at a
 * time, shortened so they meet the horizontal edges on a diagonal.
 */
import javax.microedition.lcdui.Graphics;

public final class BorderPainter extends Wrapper
{
	private int[] colors = null;
	private int[] altColors = null;
	private int flags = 0;
	private int borderWidth = 0;

	public BorderPainter(Wrapper w, int[] c, int d, int bw)
	{
		super(w);
		// An empty array is replaced by a single entry of 0xFF00FF; a non-empty array is kept as
		// given.
		if (1 <= c.length)
		{
			colors = c;
		}
		else
		{
			colors = new int[1];
			int i = 0;
			for (; i < c.length; i++)
				colors[i] = c[i];
			for (; i < colors.length; i++)
				colors[i] = 0xFF00FF;
		}
		flags = d;
		borderWidth = bw;
	}

	public final int getState()
	{
		// With nothing wrapped the state is 2.
		return ((wrapped != null) ? wrapped
							.getState() : 2);
	}

	public final void paint(Graphics g, int x, int y, int w, int h, int state, boolean focused)
	{
		super.paint(g, x, y, w, h, state, focused);
		// The last color also serves as the background fill; a negative value means no fill.
		if ((wrapped == null) && (colors[colors.length - 1] >= 0))
		{
			g.setColor(colors[colors.length - 1]);
			g.fillRect(x, y, w, h);
		}
		boolean t = false, b = false;
		int c = 0;
		if (((flags & 0x10) != 0) && (colors[0] >= 0))
		{
			g.setColor(colors[c++]);
			g.fillRect(x, y, w, borderWidth);
			t = true;
		}
		if (((flags & 0x20) != 0) && (colors[c] >= 0))
		{
			g.setColor(colors[c++]);
			g.fillRect(x, (y + h) - borderWidth, w, borderWidth);
			b = true;
		}
		if (((flags & 0x04) != 0) && (colors[c] >= 0))
		{
			g.setColor(colors[c++]);
			if ((!t) && (!b))
			{
				g.fillRect(x, y, borderWidth, h);
			}
			else
			{
				// Column i starts i rows lower when a top edge exists and is shortened by i for
				// each horizontal edge present, which gives a mitred corner.
				for (int i = 0; i < borderWidth; i++)
				{
					g.fillRect(x + i, y + i * ((t) ? 1
											: 0) + ((t) ? 1 : 0), 1,
											(h - i * (((b) ? 1 : 0) + ((t) ? 1 : 0))) - 1);
				}
			}
		}
		if (((flags & 0x08) != 0) && (colors[c] >= 0))
		{
			g.setColor(colors[c]);
			if ((!t) && (!b))
			{
				g.fillRect((x + w) - borderWidth, y, borderWidth, h);
			}
			else
			{
				for (int i = 0; i < borderWidth; i++)
					g
									.fillRect((x + w) - i - 1, y + i * ((t) ? 1
															: 0), 1, (h - i
											* (((b) ? 1 : 0) + ((t) ? 1 : 0)) - ((b) ? 1
											: 0)));
			}
		}
	}
}
