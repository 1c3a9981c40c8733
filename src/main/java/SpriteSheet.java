/*
 * Draws one frame of a sprite sheet cut into equal tiles, numbered left to right, then top to
 * bottom.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents an animated sprite
 */
public final class SpriteSheet {

	private int tileHeight = 0;
	private int tileWidth = 0;
	
	public int posX = 0;
	public int posY = 0;
    private Image sheet = null;
	private int[] frames = null;
    private int frame = 0;
    private int columns = 0;
    private int rows = 0;
	public int anchorX = 0;
	public int anchorY = 0;

    public final void setPosition(int dx, int dy) { posX = dx; posY = dy; }
    
	public SpriteSheet(Image img, int frameWidth, int frameHeight) {
		// Rejects tile sizes below 1 or that don't divide the image evenly; for example, a 64×32
		// image with 16×16 tiles gives 4 columns and 2 rows.
		if (frameHeight < 1 || frameWidth < 1
				|| img.getWidth() % frameWidth != 0
				|| img.getHeight() % frameHeight != 0)
			throw new IllegalArgumentException();

		columns = img.getWidth() / frameWidth;
		rows = img.getHeight() / frameHeight;
		tileHeight = frameHeight;
		tileWidth = frameWidth;
		
		if (frames == null || columns * rows < frames.length) initFrames(null);
		
		sheet = img;
	}
	
	public final void draw(Graphics g) {
		// Frame 5 with 4 columns reads column 1, row 1. Anchor 20 is TOP|LEFT, so the tile's
		// top-left corner lands at posX, posY.
		ImageUtil.drawRegionAligned(g, sheet, (frames[frame] % columns) * tileWidth,
				(frames[frame] / columns) * tileHeight, tileWidth, tileHeight, posX, posY, 20);
	}
	
	public final void setFrame(int frameIndex) {
		if (frameIndex < 0 || frameIndex >= frames.length)
			throw new IndexOutOfBoundsException();

		frame = frameIndex;
	}
	
	private void initFrames(int[] frameSeq) {
		frames = new int[columns * rows];
		for (int i = 0; i < frames.length; i++)
			frames[i] = i;
		frame = 0;
	}

}
