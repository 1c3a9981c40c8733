import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageUtil
{

    // PNG chunk type "tRNS"
    private static byte[] sectionTagFirst = { 0x74, 0x52, 0x4E, 0x53 };
    // PNG chunk type "PLTE"
    private static byte[] sectionTagSecond = { 0x50, 0x4C, 0x54, 0x45 };
    
    /**
     * Draws a region of the specified <code>Image</code> at the specified position
     * <i>x</i>,<i>y</i>, adjusting for the specified anchor point.
     * 
     * @param g the <code>Graphics</code> instance to draw with.
     * @param img the <code>Image</code> to draw.
     * @param x1 the left offset of the region to draw from the <code>Image</code>.
     * @param y1 the top offset of the region to draw from the <code>Image</code>.
     * @param width the width of the region to draw from the <code>Image</code>.
     * @param height the height of the region to draw from the <code>Image</code>.
     * @param x2 the <i>x</i> coordinate in the destination.
     * @param y2 the <i>y</i> coordinate in the destination.
     * @param anchor the anchor point.
     */
    public static void drawRegionAligned( Graphics g, Image img, int x1, int y1, int width, int height, int x2, int y2, int anchor )
    {
		// Anchor 0 is treated as top-left.
		if ( anchor == 0 || anchor == ( Graphics.TOP | Graphics.LEFT ) )
		{
			// Top-left anchor, draw as is.
		}
		else 
		{
	        if ( ( anchor & Graphics.RIGHT ) != 0 )
	        {
	        	x2 -= width;
	        }
	        else if  ( ( anchor & Graphics.HCENTER ) != 0 )
	        {
	        	x2 -= width / 2;
	        }
	        if ( ( anchor & Graphics.BOTTOM ) != 0 )
	        {
		        y2 -= height;
	        }
	        else if ( ( anchor & Graphics.VCENTER ) != 0 )
	        {
	        	y2 -= height / 2;
	        }
		}
        
        // The anchor is already applied to x2 and y2, so drawRegion always gets anchor 0.
        g.drawRegion( img, x1, y1, width, height, Sprite.TRANS_NONE, x2, y2, 0 );
    }

    /**
     * Finds the first PNG chunk of the given type.
     *
     * @return the offset of the chunk's length field, or -1 if there is no such chunk.
     */
    private static int findChunk(byte[] data, byte[] chunkmatch){
        int curchunksize;
        // Skips the 8-byte PNG signature; each chunk is a 4-byte length, a 4-byte type, the data
        // and a 4-byte CRC, for 12 bytes more than its length.
        for(int i = 8; i + 8 < data.length; i += curchunksize + 12){
            curchunksize = ((data[i] & 0xff) << 24) | ((data[i + 1] & 0xff) << 16) | ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
            boolean found = true;
            for(int j = 0; j < chunkmatch.length && found; j++){
                if(data[i + 4 + j] != chunkmatch[j]) found = false;
            }
            if(found){
                return i;
            }
        }
        return -1;
    }

    public static int[] readPalette(byte[] pngdata){
        int chunkstart = findChunk(pngdata, sectionTagSecond);
        if(chunkstart < 0){
            return null;
        }
        // PLTE holds 3 bytes per colour, for example a 48-byte chunk gives 16 entries.
        int entries = ((pngdata[chunkstart] & 0xff) << 24) | ((pngdata[chunkstart + 1] & 0xff) << 16) | ((pngdata[chunkstart + 2] & 0xff) << 8) | (pngdata[chunkstart + 3] & 0xff);
        entries /= 3;
        int[] palette = new int[entries];
        //Palette data starts after the length and type
        chunkstart += 8;
        for(int a = 0; a < entries; a++){
            palette[a] = ((pngdata[chunkstart++] & 0xff) << 16) | ((pngdata[chunkstart++] & 0xff) << 8) | (pngdata[chunkstart++] & 0xff);
        }
        return palette;
    }

    public static boolean writePalette(int[] palette, byte[] pngdata){
        int chunkstart = findChunk(pngdata, sectionTagSecond);
        if(chunkstart < 0){
            return false;
        }
        int chunklen = ((pngdata[chunkstart] & 0xff) << 24) | ((pngdata[chunkstart + 1] & 0xff) << 16) | ((pngdata[chunkstart + 2] & 0xff) << 8) | (pngdata[chunkstart + 3] & 0xff);
        // The palette is written only when its size matches the existing chunk, so the chunk
        // length never changes.
        if(chunklen / 3 != palette.length) return false;
        //PLTE chunk data starts immediately after the length and type
        int datapos = chunkstart + 8;
        for(int a = 0; a < palette.length; a++){
            pngdata[datapos++] = (byte) (palette[a] >>> 16);
            pngdata[datapos++] = (byte) (palette[a] >>> 8);
            pngdata[datapos++] = (byte) (palette[a]);
        }
        //CRC over the chunk type and data
        int csum = Crc32.checksum(pngdata, chunkstart + 4, chunklen + 4);
        int csumpos = chunkstart + 8 + chunklen;
        pngdata[csumpos++] = (byte) (csum >>> 24);
        pngdata[csumpos++] = (byte) (csum >> 16);
        pngdata[csumpos++] = (byte) (csum >> 8);
        pngdata[csumpos] = (byte) csum;
        return true;
    }

    public static byte[] dedupPalette(byte[] pngdata, byte[] trnsdata){
        boolean dedup = false;
        int[] paldata = readPalette(pngdata);
        // trnsdata is indexed by palette entry, so it must not be longer than the palette.
        for(int i = 0; i < trnsdata.length; i++){
            //Only check entries whose transparency value is 0.
            if(trnsdata[i] == 0){
                int oldcolor = paldata[i];
                for(int j = 0; j < paldata.length; j++){
                    if(j != i && oldcolor == paldata[j]){
                        //This color is also present at a different palette index.
                        dedup = true;
                        // A fully transparent entry whose colour also appears at another index is
                        // moved down by one until its colour is unique; 0 wraps round to 0xFFFFFF.
                        oldcolor--;
                        if(oldcolor < 0) oldcolor = 0xffffff;
                        paldata[i] = oldcolor;
                        //Start checks over - oldcolor has changed
                        j = -1;
                    }
                }
            }
        }
        if(dedup){
            writePalette(paldata, pngdata);
        }
        //Replace tRNS chunk data
        int tnsstart = findChunk(pngdata, sectionTagFirst);
        if(tnsstart < 0){
            // Without a tRNS chunk nothing is returned, even if the palette was changed in place.
            return null;
        } else {
            byte[] newpngdata;
            int oldtrnslen = ((pngdata[tnsstart] & 0xff) << 24) | ((pngdata[tnsstart + 1] & 0xff) << 16) | ((pngdata[tnsstart + 2] & 0xff) << 8) | (pngdata[tnsstart + 3] & 0xff);
            // The array grows or shrinks by the change in tRNS length; everything after the chunk
            // moves by that amount.
            newpngdata = new byte[pngdata.length + (trnsdata.length - oldtrnslen)];
            System.arraycopy(pngdata, 0, newpngdata, 0, tnsstart + 8);
            newpngdata[tnsstart] = (byte) (trnsdata.length >>> 24);
            newpngdata[tnsstart + 1] = (byte) (trnsdata.length >>> 16);
            newpngdata[tnsstart + 2] = (byte) (trnsdata.length >>> 8);
            newpngdata[tnsstart + 3] = (byte) trnsdata.length;
            for(int i = 0; i < trnsdata.length; i++){
                newpngdata[tnsstart + 8 + i] = trnsdata[i];
            }
            int csum = Crc32.checksum(newpngdata, tnsstart + 4, 4 + trnsdata.length);
            int csumpos = tnsstart + 8 + trnsdata.length;
            newpngdata[csumpos] = (byte) (csum >>> 24);
            newpngdata[csumpos + 1] = (byte) (csum >>> 16);
            newpngdata[csumpos + 2] = (byte) (csum >>> 8);
            newpngdata[csumpos + 3] = (byte) csum;
            //Now copy in remainder
            System.arraycopy(pngdata, tnsstart + 8 + oldtrnslen + 4, newpngdata, csumpos + 4, pngdata.length - (tnsstart + 8 + oldtrnslen + 4));
            return newpngdata;
        }
    }

    public static int dimColor(int color, int brightness){
		// The brightness argument is ignored; each channel is always scaled to 70 percent, for
		// example 200 becomes 140.
		int red = ((color >> 16) & 0xff) * 70 / 100;
		int green = ((color >> 8) & 0xff) * 70 / 100;
		int blue = ( (color) & 0xff) * 70 / 100;
		return (red << 16) + (green << 8) + blue;
    }

}
