import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays a tile map through a wrapping buffer slightly larger than the
 * screen, redrawing only the tiles that scrolled into view.
 */
public final class TileMap
{

	// The lower 12 bits of each entry hold the tile number.
	public static short[][] tiles;
    
    /** The tile size, both width and height. */
    private static final int TILE_SIZE = 8;
    /**
     * Shifting left by 3 multiplies by TILE_SIZE; both values must be changed together.
     */
    private static final int TILE_SHIFT_SIZE = 3;  // 2 ^ 3 = 8

    /** Mask selecting the tile number from a map entry. */
    private static final int TILE_NUM_MASK = 0xFFF;
    
	// Instances
    public static Image tileSheet;
    public static Image buffer;
    public static Graphics bufferGraphics;

    // The width and height of the buffer in tiles
    private static int tilesWide;
    private static int tilesHigh;
    
    // The pixel width and height for the buffer
    public static int bufferWidth;
    public static int bufferHeight;

    // Stores the left/right/top/bottom tile coordinates on the tiles array
    // that were last drawn.  This helps check if we need to redraw.
    private static int drawnLeft;
    private static int drawnTop;
    private static int drawnRight;
    private static int drawnBottom;

    // Tiles per row for tile sheet
    private static int tilesPerRow;
    
    public int offsetX;
    public int offsetY;
    
    // Indicates whether the buffer has been populated yet.
    private static boolean firstDraw = true;

    // Scratch coordinates used by drawWrapLine.
    private static int lineX1;
    private static int lineY1;
    private static int lineX2;
    private static int lineY2;
    
    /**
     * The buffer and its sizes are static, so a newer TileMap replaces the buffer of any earlier
     * one.
     */
    public TileMap( int width, int height )
    {
        // Size the buffer with two or three extra rows and columns of tiles.
        tilesWide = width % TILE_SIZE == 0 ?
    					( width / TILE_SIZE ) + 2 :
    					( width / TILE_SIZE ) + 3;
        tilesHigh = height % TILE_SIZE == 0 ?
					( height / TILE_SIZE ) + 2 :
					( height / TILE_SIZE ) + 3;
        bufferWidth = tilesWide << TILE_SHIFT_SIZE;
        bufferHeight = tilesHigh << TILE_SHIFT_SIZE;
        
        // Create the tile buffer
        buffer = Image.createImage( bufferWidth, bufferHeight );
        bufferGraphics = buffer.getGraphics();
    }
    
    /**
     * Scrolls to specified tile coordinates.
     * 
     * @param tileX the x coordinate to scroll to.
     * @param tileY the y coordinate to scroll to.
     */
    public final void scrollTo( int tileX, int tileY )
    {
            // Only the instance offsets change here; paint reads its position from Game instead.
            this.offsetX = tileX << TILE_SHIFT_SIZE;
            this.offsetY = tileY << TILE_SHIFT_SIZE;
    		
            // Reset the record of the last drawn area
    		drawnLeft = 0;
    		drawnTop = 0;
    		drawnRight = tileX;
    		drawnBottom = tileY;
    }

    /**
     * Forces a redraw of all the <code>TileMap</code>'s map data
     * into a new buffer.
     */
    public static void invalidate()
    {
		firstDraw = true;
    }

    /**
     * Draws the <code>TileMap</code>'s map data.
     * 
     * @param g Graphics object to draw on
     */
    public static void paint( Graphics g )
    {
        // Figure out the top-left tile coordinates to draw from
        int left = Game.cameraMoveX / TILE_SIZE;
        // The row comes from the camera Y position, Game.cameraMoveY.
        int top = Game.cameraMoveY / TILE_SIZE;
        int right = left + tilesWide;
        int bottom = top + tilesHigh;
        int tileID = 0;
        
        // Fix redraw overlap
        if ( right > tiles.length )
        {
        	right = tiles.length;
        }
        if ( bottom > tiles[0].length )
        {
        	bottom = tiles[0].length;
        }
        
        // Only the columns and rows that scrolled into view since the last
        // draw are redrawn; first the columns, then the rows.

    	if ( !firstDraw )
    	{
    		// On later frames, only the strip of columns between the old and new visible range is
    		// redrawn.
    		if ( left < drawnLeft )
    		{
    			right = drawnLeft;
    		}
    		else if ( right > drawnRight )
    		{
    			left = drawnRight;
    		}
    	}
    	else
    	{
			// Setting these one past the range means the column test below always passes, so the
			// whole first view is drawn.
			drawnLeft = left + 1;
			drawnRight = right + 1;
			firstDraw = false;
    	}

        if ( left != drawnLeft && right != drawnRight )
        {
	        // Redraw the columns
	        for ( int i = left; i < right; i++ )
	        {
	            // Columns wrap around the buffer by the tile index modulo tilesWide, so a scroll
	            // overwrites the columns that left the view.
	            int x2 = ( i % tilesWide ) << TILE_SHIFT_SIZE;
	            for ( int j = top; j < bottom; j++ )
	            {
	                int y2 = ( j % tilesHigh ) << TILE_SHIFT_SIZE;
	                // Draw relative to the buffer
	                tileID = tiles[i][j] & TILE_NUM_MASK;
	                ImageUtil.drawRegionAligned( bufferGraphics, tileSheet,
	                	( tileID % tilesPerRow ) << TILE_SHIFT_SIZE,
	                	( tileID / tilesPerRow ) << TILE_SHIFT_SIZE,	                	
	                	TILE_SIZE, TILE_SIZE, x2, y2, 0 );
	            }
	        }
        }

        if ( left < drawnLeft )
        {
            // We are moving left, and we need to draw the right-side.
        	left = right;
        	right = ( Game.cameraMoveX / TILE_SIZE ) + tilesWide;
        	if ( (right) > tiles.length )
        	{
        		right = tiles.length;
        	}
        }
        else if ( right > drawnRight )
        {
            // We are moving right, and we need to draw the left-side.
        	right = left;
        	left = Game.cameraMoveX / TILE_SIZE;
        }
        if ( top < drawnTop )
        {
            // We are moving up, and we need to draw the rows above the last drawn area.
        	bottom = drawnTop;
        }
        else if ( bottom > drawnBottom )
        {
            // We are moving down, and we need to draw the rows below the last drawn area.
        	top = drawnBottom;
        }
        
        // Fix redraw overlap
        if ( right > tiles.length )
        {
        	right = tiles.length;
        }
        if ( bottom > tiles[0].length )
        {
        	bottom = tiles[0].length;
        }

        if ( top != drawnTop && bottom != drawnBottom )
        {
	        // Finally, redraw all the rows
	        for ( int j = top; j < bottom; j++ )
	        {
	            int y = ( j % tilesHigh ) << TILE_SHIFT_SIZE;
	            for ( int i = left; i < right; i++ )
	            {
	            	int x = ( i % tilesWide ) << TILE_SHIFT_SIZE;
	            	tileID = tiles[i][j] & TILE_NUM_MASK;
	                ImageUtil.drawRegionAligned( bufferGraphics, tileSheet,
	                	( tileID % tilesPerRow ) << TILE_SHIFT_SIZE,
	                	( tileID / tilesPerRow ) << TILE_SHIFT_SIZE,
	                	TILE_SIZE, TILE_SIZE, x, y, 0 );
	            }
	        }
        }
        
        // Records the full visible range for the next frame's comparison, whatever strips were
        // drawn.
        drawnLeft = Game.cameraMoveX / TILE_SIZE;
        drawnTop = Game.cameraMoveY / TILE_SIZE;
        drawnRight = drawnLeft + tilesWide;
        drawnBottom = drawnTop + tilesHigh;

        // Fix redraw overlap
        if ( drawnRight > tiles.length )
        {
        	drawnRight = tiles.length;
        }
        if ( drawnBottom > tiles[0].length )
        {
        	drawnBottom = tiles[0].length;
        }

        // Calculate the viewing offset, which is the pixels in the tiles
        // that were skipped and should not be viewed
        int offX = ( Game.cameraMoveX - ( Game.cameraMoveX % TILE_SIZE ) - (( drawnLeft % tilesWide ) << TILE_SHIFT_SIZE) ) + bufferWidth;
        int offY = ( Game.cameraMoveY - ( Game.cameraMoveY % TILE_SIZE ) - (( drawnTop % tilesHigh ) << TILE_SHIFT_SIZE) ) + bufferHeight;
        
        // Finally, draw this entire buffer in offset position
        // Top left quadrant
        ImageUtil.drawRegionAligned( g, buffer, 0, 0, bufferWidth, bufferHeight, offX, offY, Graphics.BOTTOM | Graphics.RIGHT );
        // Top right quadrant
        ImageUtil.drawRegionAligned( g, buffer, offX % bufferWidth, 0, bufferWidth - ( offX % bufferWidth ), bufferHeight, offX, offY, Graphics.BOTTOM | Graphics.LEFT );
        // Bottom left quadrant
        ImageUtil.drawRegionAligned( g, buffer, 0, offY % bufferHeight, bufferWidth, bufferHeight - ( offY % bufferHeight ), offX, offY, Graphics.TOP | Graphics.RIGHT );
        // Bottom right quadrant
        ImageUtil.drawRegionAligned( g, buffer, offX % bufferWidth, offY % bufferHeight, bufferWidth - ( offX % bufferWidth ), bufferHeight - ( offY % bufferHeight ), offX, offY, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Sets the <code>Image</code> to use as the tile set.
     * 
     * @param i the tileset image
     */
    public static void setTileSheet( Image i )
    {
        // Any sheet width beyond a whole number of tiles is ignored; tile numbers map through this
        // row length.
        tilesPerRow = i.getWidth() / TILE_SIZE;
        int rows = i.getHeight() / TILE_SIZE;
        tileSheet = i;
    }
    
    /**
     * Draws a line at a wrapping map coordinate.
     * 
     * @param x1 Starting x coordinate.
     * @param y1 Starting y coordinate.
     * @param x2 Ending x coordinate.
     * @param y2 Ending y coordinate.
     */
    public static void drawWrapLine( int x1, int y1, int x2, int y2 )
    {
        // Wrap the coordinates into the buffer
        lineX1 = ( x1 % bufferWidth );
        lineY1 = ( y1 % bufferHeight );
        lineX2 = ( x2 % bufferWidth );
        lineY2 = ( y2 % bufferHeight );
        // When the ends fall in different buffer-sized spans, the start is shifted one buffer
        // width so the line keeps going in the same direction across the wrap.
        if ( x1 / bufferWidth != x2 / bufferWidth )
        {
            // The x coordinates aren't coming from the same spot, so use a shifted point
            if ( lineX2 < lineX1 )
            {
            	lineX1 = lineX1 - bufferWidth;
            }
            else
            {
            	lineX1 = lineX1 + bufferWidth;
            }
            bufferGraphics.drawLine( lineX1, lineY1, lineX2, lineY2 );
        }
        else if ( y1 / bufferHeight != y2 / bufferHeight )
        {
            // The y coordinates aren't coming from the same spot, so use a shifted point
            if ( lineY2 < lineY1 )
            {
            	lineY1 = lineY1 - bufferHeight;
            }
            else
            {
            	lineY1 = lineY1 + bufferHeight;
            }
            bufferGraphics.drawLine( lineX1, lineY1, lineX2, lineY2 );
        }
        else
        {
            // Coordinates are from the same ballpark
            bufferGraphics.drawLine( lineX1, lineY1, lineX2, lineY2 );
        }
    }
	
}
