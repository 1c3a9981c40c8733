import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Bounds
{
    /** The image holding all frames. */
    private Image frameImage;
    
    /** The frame definitions. */
    private int[][] frameTable;
    
    /** The frame order. */
    private int[] frameOrder;
    
    /** The current frame. */
    private int frameIndex;

	private int[] frameSource;
	private int[] frameOffset;
	private long[] frameKey;

    /**
     * Creates a new sprite from an image and a stream of frame definitions.
     * 
     * @param img the <code>Image</code> to use in the Sprite.
     * @param strm InputStream to read from.
     * @throws IOException When the operation could not be completed. 
     */
    public AnimatedSprite( Image img, InputStream strm ) throws IOException
    {
        this.frameImage = img;

        // Read frames
        DataInputStream dis = new DataInputStream( strm );
        // Each frame is six ints: source x, source y, width, height, and two offsets.
        int[][] frames = new int[ dis.readInt() ][ 6 ];
        for ( int i = 0; i < frames.length; i++ )
        {
            int[] ai = frames[ i ];
            
            for ( int j = 0; j < 6; j++ )
            {
                ai[ j ] = dis.readInt();
            }
        }
        this.frameTable = frames;
        this.resetOrder( null );

        buildPacked();
    }

   private void buildPacked()
    {
	    frameSource = new int[frameTable.length];
	    frameOffset = new int[frameTable.length];
	    frameKey = new long[frameTable.length];

	    for (int i = 0; i < frameTable.length; i++) {
            final int[] v = frameTable[i];
            frameSource[i] = (v[0] << 16) | v[1];
            frameOffset[i] = (v[4] << 16) | (v[5] & 0xFFFF);

            // Each field takes 16 bits, so source coordinates above 0x7FFF would overflow into the
            // neighbouring field.
            frameKey[i] = ((long) v[0] << 48) | ((long) v[1] << 32) | ((long) (v[4] & 0xFFFF) << 16) | (long) (v[5] & 0xFFFF);
		}
    }

    /**
     * Draws this Sprite onto the given <code>Graphics</code> instance.
     */
    public final void paint( Graphics g )
    {
	    long framekey = this.frameKey[this.frameOrder[ this.frameIndex ]];
	    int source = (int) (framekey >>> 32);
	    int srcX = (source >>> 16);
	    int srcY = (source & 0xFFFF);
	    int offset = (int) framekey;
	    int dstX = this.offsetX - (offset >> 16);
	    // The short cast sign-extends, so negative offsets come back as they were stored.
	    int dstY = this.offsetY - ((short) offset);

        // Width and height come from applyAnchor, so setFrame must have run for the current frame.
        ImageUtil.drawRegionAligned(
        	g, this.frameImage,
			srcX, srcY, this.width, this.height,
			dstX, dstY, 0 );
    }

    private void applyAnchor()
    {
	    int[] frame = this.frameTable[this.frameOrder[this.frameIndex]];
	    this.width = frame[2];
	    this.height = frame[3];
    }

    /**
     * Sets the current frame of this sequence by index.
     * @param frameIndex the index of the frame to display
     */
    public final void setFrame( int frameIndex ) throws IndexOutOfBoundsException
    {
        // Setting the frame already shown returns early, before the bounds check.
        if ( frameIndex == this.frameIndex )
        {
            return;
        }
        
        if ( frameIndex < 0 || this.frameOrder.length <= frameIndex )
        {
            throw new IndexOutOfBoundsException();
        }
        
        this.frameIndex = frameIndex;
        this.applyAnchor();
    }

    /**
     * Resets the frame order to the frame table's order and selects the first frame.
     *
     * @param order not used.
     */
    private void resetOrder( int[] order )
    {
        // This always uses identity order, so frame index equals table index.
        this.frameOrder = new int[ this.frameTable.length ];
        for ( int i = 0; i < this.frameOrder.length; i++ )
        {
            this.frameOrder[ i ] = i;
        }
        this.frameIndex = 0;
	    this.applyAnchor();
    }

}
