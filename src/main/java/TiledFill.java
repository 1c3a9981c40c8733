/*
 * Fills a box by repeating one image region. The tiles are aligned to absolute coordinates rather
 * than to the box, and the edge tiles are clipped to fit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is used to draw a backgrounds with repeating images.
 *
 */
public final class TiledFill extends Wrapper {

	private Image image = null;
	private Rect tileRegion = null;

	public TiledFill(Wrapper parent, Image image, Rect tileRegion) {
		super(null);
		this.image = image;

		this.tileRegion = null;

		// default value
		
		if (this.tileRegion == null)
			this.tileRegion = new Rect(0, 0, image.getWidth(), image.getHeight());

		this.tileRegion = this.tileRegion.intersect(0, 0, image.getWidth(), image.getHeight(), true);
	}

	public final int getState() { return 2; }

	public final void paint(Graphics g, int x, int y, int w, int h, int invI, boolean selected) {
		// Tile counts are rounded up: w = 40 with 16-pixel tiles gives nx = 3.
		int nx = w % tileRegion.width != 0 ? w / tileRegion.width + 1
				: w / tileRegion.width;
		int ny = h % tileRegion.height != 0 ? h / tileRegion.height + 1
				: h / tileRegion.height;
		int x0 = -x - g.getTranslateX();
		int y0 = -y - g.getTranslateY();

		// x0 ends up in (-width, 0]: x = 5 with width 16 gives -5, and x = -3 gives 3 - 16 = -13.
		// One extra column is added if the shift would leave a gap.
		if (x0 != 0) {
			x0 = x0 % tileRegion.width;
			if (x0 > 0)
				x0 -= tileRegion.width;
			if (nx * tileRegion.width + x0 < w)
				++nx;
		}

		if (y0 != 0) {
			y0 = y0 % tileRegion.height;
			if (y0 > 0)
				y0 -= tileRegion.height;
			if (ny * tileRegion.height + y0 < h)
				++ny;
		}

		int tx, ty, tw, th, dx, dy;

		for (int j = 0; j < ny; ++j) {
			ty = tileRegion.y;
			th = tileRegion.height;
			dy = y + j * tileRegion.height + y0;
			if (j == 0) {
				ty -= y0;
				th += y0;
				dy -= y0;
			}
			if (j == ny - 1)
				th = h - (dy - y);
			for (int i = 0; i < nx; ++i) {
				tx = tileRegion.x;
				tw = tileRegion.width;
				dx = x + i * tileRegion.width + x0;
				// The first column is shifted, so x0 = -5 draws from tx + 5, 11 wide, at dx = x.
				// The last column is trimmed to end at the box edge.
				if (i == 0) {
					tx -= x0;
					tw += x0;
					dx -= x0;
				}
				if (i == nx - 1)
					tw = w - (dx - x);

				ImageUtil.drawRegionAligned(g, image, tx, ty, tw, th, dx, dy, 0x14);
			}
		}
	}
}
