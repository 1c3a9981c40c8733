import javax.microedition.lcdui.Graphics;

public final class Rect
{
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    
    public Rect()
    {
    }
    
    /**
     * Constructs a new <code>Rect</code> with the specified position and dimensions.
     * A negative value for <code>width</code> and/or <code>height</code> specifies
     * the position on the negative side of origin. 
     * 
     * @param x the x coordinate.
     * @param y the y coordinate.
     * @param width the width dimension.
     * @param height the height dimension.
     */
    public Rect( int x, int y, int width, int height )
    {
        // A non-positive size is flipped so width and height are never negative; for example, x 10
        // with width -4 gives x 6 and width 4.
        if ( width > 0 )
        {
        	this.x = x;
        	this.width = width;
        }
        else if ( width <= 0 )
        {
            this.x = x + width;
            this.width = -width;
        }
        
        if ( height > 0 )
        {
        	this.y = y;
        	this.height = height;
        }
        else if ( height <= 0 )
        {
            this.y = y + height;
            this.height = -height;
        }
    }
    
    /**
     * Constructs a new <code>Rect</code> from an existing <code>Rect</code> instance.
     * 
     * @param r the <code>Rect</code> instance to copy from. 
     */
    public Rect( Rect r )
    {
        this( r.x, r.y, r.width, r.height );
    }
    
    /**
     * Constructs a new <code>Rect</code> from the clip rect of <code>g</code>.
     * 
     * @param g the <code>Graphics</code> instance to take the clip rect from.
     */
    public Rect( Graphics g )
    {
        this( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
    }
    
    /**
     * Determines whether the specified rectangle intersects with this instance.
     * 
     * @param rectX the x coordinate of the rectangle.
     * @param rectY the y coordinate of the rectangle.
     * @param rectWidth the width of the rectangle.
     * @param rectHeight the height of the rectangle.
     * @param absCoords whether this instance's own position is used; when
     * <code>false</code>, this instance is taken to lie at the origin.
     * @return true when the specified rectangle intersects with this instance,
     * false otherwise.
     */
    public final boolean intersects( int rectX, int rectY, int rectWidth, int rectHeight, boolean absCoords )
    {
        int x1;
        int y1;
        
        if ( absCoords )
        {
            x1 = this.x;
            y1 = this.y;
        }
        else
        {
            x1 = 0;
            y1 = 0;
        }
        
        // Edges that only touch do not count, so a rectangle ending at x 10 does not intersect one
        // starting at x 10.
        if ( x1 < rectX + rectWidth && 
             x1 + this.width > rectX && 
             y1 < rectY + rectHeight &&
             y1 + this.height > rectY )
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns the intersection of this <code>Rect</code> and the specified rectangular region.
     * 
     * @param rectX the x coordinate of the rectangular region.
     * @param rectY the y coordinate of the rectangular region.
     * @param rectWidth the width of the rectangular region.
     * @param rectHeight the height of the rectangular region.
     * @param absCoords whether this instance's own position is used; when
     * <code>false</code>, this instance is taken to lie at the origin.
     * @return a new <code>Rect</code> instance specifying the intersection of this <code>Rect</code>
     * and the specified rectangular region; <code>null</code> if there is no intersection.
     */
    public final Rect intersect( int rectX, int rectY, int rectWidth, int rectHeight, boolean absCoords )
    {
    	int thisX;
    	int thisY;
        if ( absCoords )
        {
        	thisX = this.x;
        	thisY = this.y;
        }
        else
        {
        	thisX = 0;
        	thisY = 0;
        }
        
        int newX = thisX < rectX ?
	        		rectX :
	        		thisX;
        int newY = thisY < rectY ?
				        rectY :
				        thisY;
        // The right edge is the smaller of the two right edges; for example, 0..10 and 5..20 give
        // x 5 and width 5.
        int newWidth = thisX + this.width < rectX + rectWidth ? thisX + this.width - newX : rectX + rectWidth - newX;
        int newHeight = thisY + this.height < rectY + rectHeight ? thisY + this.height - newY : rectY + rectHeight - newY;
        // An empty or edge-touching overlap returns null instead of a zero-sized Rect.
        if ( newWidth > 0 && newHeight > 0 )
        {
            return new Rect( newX, newY, newWidth, newHeight );
        }
        
        return null;
    }
    
    /**
     * Determines whether the specified rectangular region is contained
     * in this <code>Rect</code>.
     * 
     * @param rectX the x coordinate of the rectangular region
     * @param rectY the y coordinate of the rectangular region
     * @param width the width of the rectangular region
     * @param height the height of the rectangular region
     * @param absCoords whether this instance's own position is used; when
     * <code>false</code>, this instance is taken to lie at the origin.
     * @return <code>true</code> if the specified rectangular region is
     * contained in this instance; <code>false</code> otherwise.
     */
    public final boolean contains( int rectX, int rectY, int width, int height, boolean absCoords )
    {
        int x1;
        int y1;
        
        if ( absCoords )
        {
            x1 = this.x;
            y1 = this.y;
        }
        else
        {
            x1 = 0;
            y1 = 0;
        }
        
        // Shared edges count as contained.
        if ( x1 <= rectX && x1 + this.width >= rectX + width &&
             y1 <= rectY && y1 + this.height >= rectY + height )
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Applies the clip area formed by this <code>Rect</code> to <code>g</code>
     * as specified by <code>Graphics.setClip()</code>.
     * 
     * @param g the <code>Graphics</code> instance to apply the clip to.
     */
    public final void applyClip( Graphics g )
    {
        g.setClip( this.x, this.y, this.width, this.height );
    }
    
    /**
     * Clips <code>g</code> to the intersect of this <code>Rect</code> and
     * the bounding box <code>r</code>. If <code>r</code> is <code>null</code>,
     * the clip region is taken as the clip rectangle of <code>g</code>.
     * 
     * @param g the <code>Graphics</code> instance to clip.
     * @param r the bounding box to clip to.
     * @param absCoords not used.
     * @return <code>true</code> if clipping was successful, <code>false</code> if no
     * clip rectangle was applied to <code>g</code>.
     */
    public final boolean clipTo( Graphics g, Rect r, boolean absCoords )
    {
    	// These locals hide the fields of the same names; this.x and the other fields are read
    	// explicitly below.
    	int x = 0;
    	int y = 0;
    	int width = 0;
    	int height = 0;
        if ( r != null )
        {
            x = r.x;
            y = r.y;
            width = r.width;
            height = r.height;
        }
        else
        {
            x = g.getClipX();
            y = g.getClipY();
            width = g.getClipWidth();
            height = g.getClipHeight();
        }
        
        int thisX = this.x;
        int thisY = this.y;
        int newX = thisX < x ? x : thisX;
        int newY = thisY < y ? y : thisY;
        // This uses the same arithmetic as intersect, but always uses this Rect's own position.
        int newWidth = thisX + this.width < x + width ? thisX + this.width - newX : x + width - newX;
        int newHeight = thisY + this.height < y + height ? thisY + this.height - newY : y + height - newY;
        // With no overlap, g keeps its previous clip.
        if ( newWidth > 0 && newHeight > 0 )
        {
            g.setClip( newX, newY, newWidth, newHeight );
            return true;
        }
        
        return false;
    }
    
    /**
     * Constructs a <code>Rect</code> instance from a <code>Graphics</code>
     * instance's clip rectangle.
     * 
     * @param g the <code>Graphics</code> instance to create the <code>Rect</code> from.
     * @return a <code>Rect</code> instance built from <code>g</code>'s clip rectangle.
     */
    public static Rect fromClip( Graphics g)
    {
        return new Rect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
    }
}
