/*
 * Loads a bitmap font resource and draws strings with it. The resource holds a header of signed
 * metric bytes, a table of 64-bit glyph records, a sorted index for chars above 255, then an
 * embedded image. Both constructors call readFontData, which fills the inherited metrics and glyph
 * tables and returns the image bytes; the tinted constructor also rewrites the image palette
 * before decoding. Fonts are cached by key in fontCache, and glyph tables are shared per path
 * through dataCache, so a second load of the same path skips those tables in the stream.
 * drawString and stringWidth decode the same packed glyph records, with glyphFor doing a binary
 * search for chars outside the direct table.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends Font2
{
	/**
	 * Maps a key built from 0, the path and the white color to a loaded font.
	 */
	private static Hashtable fontCache = new Hashtable();
	/**
	 * Maps a resource path to an Object[2] of glyph masks and char index, shared by every font
	 * loaded from that path, tinted or not.
	 */
	private static Hashtable dataCache = new Hashtable();
	
	private String fontName;
	private long[] glyphMasks = null;
	private int[] charIndex = null;
	private Image image = null;

	private BitmapFont(String path)
	{
		byte[] data = readFontData(getClass().getResourceAsStream(path), path);
		image = Image.createImage(data, 0, data.length);
	}

	/**
	 * Palette entries that are exactly black (0) or white (0xFFFFFF) are replaced by the override
	 * colors when those are non-negative; cacheKey is not read here.
	 */
	private BitmapFont(String path, int overrideBlack, int overrideWhite, String cacheKey)
	{
		InputStream in = getClass().getResourceAsStream(path);
		byte[] data = readFontData(in, path);
		int[] colors = ImageUtil.readPalette(data);
		int black = -1, white = -1;
		for (int i = 0; i < colors.length; i++)
		{
			int col = colors[i];
			if (col == 0)
			{
				black = i;
				if (overrideBlack >= 0)
					colors[i] = overrideBlack;
			}
			else if (col == 16777215)
			{
				white = i;
				if (overrideWhite >= 0)
					colors[i] = overrideWhite;
			}
		}
		ImageUtil.writePalette(colors, data);
		if ((black >= 0) || (white >= 0))
		{
			// Flags for the first three palette slots, passed to dedupPalette: -1 marks a black or
			// white slot that was overridden, 0 any other slot.
			byte[] colorsDef = new byte[3];
			for (int i = 0; i < colorsDef.length; i++)
			{
				if (i == black)
					colorsDef[i] = ((overrideBlack < 0) ? (byte) 0 : (byte) -1);
				else if (i == white)
					colorsDef[i] = ((overrideWhite < 0) ? (byte) 0
											: (byte) -1);
				else
					colorsDef[i] = 0;
			}
			data = ImageUtil.dedupPalette(data, colorsDef);
		}
		image = Image.createImage(data, 0, data.length);
	}

	private byte[] readFontData(InputStream in, String path)
	{
		DataInputStream dis = new DataInputStream(in);
		try
		{
			fontName = path;
			// The header is six signed bytes in this fixed order; leading is what remains of the
			// line height after ascent and descent, e.g. lineHeight 14, ascent 10 and descent 3
			// give leading 1.
			ascent = dis.readByte();
			descent = dis.readByte();
			lineHeight = dis.readByte();
			extraWidth = dis.readByte();
			offsetX = dis.readByte();
			offsetY = dis.readByte();
			leading = (lineHeight - descent) - ascent;
			if (dataCache.containsKey(fontName))
			{
				// On a cache hit the counts are still read so the stream moves past both tables (8
				// bytes per long, 4 per int) and reaches the image length.
				StreamUtils.skipFully(dis, dis.readInt() << 3);
				StreamUtils.skipFully(dis, dis.readInt() << 2);
				Object[] dat = (Object[]) dataCache.get(fontName);
				glyphMasks = (long[]) dat[0];
				charIndex = (int[]) dat[1];
			}
			else
			{
				int count = dis.readInt();
				glyphMasks = new long[count];
				for (int i = 0; i < count; i++)
					glyphMasks[i] = dis.readLong();
				count = dis.readInt();
				charIndex = new int[count];
				for (int i = 0; i < count; i++)
					charIndex[i] = dis.readInt();
				Object[] dat = new Object[2];
				dat[0] = glyphMasks;
				dat[1] = charIndex;
				dataCache.put(fontName, dat);
			}
			topPadding = leading;
			glyphHeight = ascent;
			bottomPadding = descent;
			// The capital A's y offset is the room above the capitals.
			capOffset = leading + (byte) (glyphMasks['A'] >> 16);
			// The rest of the stream is an int length followed by that many image bytes.
			byte[] data = new byte[dis.readInt()];
			StreamUtils.readFully(dis, data);
			dis.close();
			return data;
		}
		catch (Exception e)
		{
			// On any read failure the stream is closed and null is returned.
			new StringBuffer()
									.append("BitmapFont.init(), font(")
									.append(path)
									.append(") couldn't be loaded");
			BrowserCore.closeInput(dis);
		}
		return null;
	}

	/**
	 * The key wraps the path in 0 and 16777215, so an untinted font shares its cache slot with a
	 * tinted font of the same path whose white override is 16777215.
	 */
	public static BitmapFont loadFont(String path)
	{
		BitmapFont font = (BitmapFont) fontCache
								.get(new StringBuffer()
										.append(0).append(path).append(16777215).toString());
		
		if (font == null)
		{
			String key = new StringBuffer()
									.append(0).append(path).append(16777215).toString();
			font = new BitmapFont(path);
			fontCache.put(key, font);
		}
		return font;
	}

	/**
	 * Only the white color w goes into the key and the black override is passed as 0, so b does
	 * not affect the result.
	 */
	public static BitmapFont loadTintedFont(String path, int b, int w)
	{
		BitmapFont font = (BitmapFont) fontCache
								.get(new StringBuffer()
										.append(0).append(path).append(w).toString());
										
		if (font == null)
		{
			String key = new StringBuffer()
									.append(0).append(path).append(w).toString();
			font = new BitmapFont(path, 0, w, key);
			fontCache.put(key, font);
		}
		return font;
	}

	public final boolean drawString(Graphics g, String text, int x, int y, int anchor)
	{
		if ((g == null) || (image == null) || (text == null)
								|| (text.length() == 0))
			return false;
			
		// A right anchor (0x08) walks the string from the last char backwards and steps x left by
		// each advance before drawing (dx -1, length 0); otherwise x advances after drawing, and
		// HCENTER (0x01) first shifts x left by half the string width.
		int dir = 1;
		int start = 0;
		int end = text.length();
		int dx = 0;
		int length = 1;
		if ((anchor & 0x08) != 0)
		{
			dir = -1;
			start = end - 1;
			dx = -1;
			length = 0;
		}
		else if ((anchor & 0x01) != 0)
		{
			x -= stringWidth(text) >> 1;
		}
		// 0x20 (bottom) lifts y by ascent plus descent, 0x40 (baseline) by ascent, and 0x02
		// (vcenter) by half the ascent rounded up, e.g. ascent 9 gives 5; a top anchor leaves y
		// unchanged.
		if ((anchor & 0x20) != 0)
		{
			y -= descent + ascent;
		}
		else if ((anchor & 0x40) != 0)
		{
			y -= ascent;
		}
		else if ((anchor & 0x02) != 0)
		{
			y -= (ascent + 1) >> 1;
		}
		int i = end;
		while (--i >= 0)
		{
			char c = text.charAt(start);
			long glyph = 0;
			if (c > 255)
			{
				glyph = glyphFor(c);
			}
			else
			{
				// bit 8 marks a missing glyph
				long mask = glyphMasks[c];
				// Multiplying by 0 or 1 yields 0 when bit 8 is set and the record unchanged
				// otherwise, without a branch.
				glyph = mask * ((~mask & 0x100) >> 8);
			}
			if (glyph != 0L)
			{
				// high word: source x, y, width, height; low word: x offset, y offset, advance
				int hi = (int) (glyph >>> 32);
				// The four bytes of hi give the source rectangle; the draw x adds the unsigned top
				// byte of lo and the draw y adds its second byte sign-extended by the shift pair,
				// e.g. lo 0x02FE0007 draws at x+2, y-2 and advances 7.
				int lo = (int) (glyph & 0xFFFFFFFF);
				x += (lo & 0xFF) * dx;
				ImageUtil.drawRegionAligned(
										g,
										image,
										hi >>> 24,
										(hi >> 16) & 0xFF,
										(hi >> 8) & 0xFF,
										hi & 0xFF,
										x + (lo >>> 24),
										y + ((lo << 8) >> 24),
										0);
				x += (lo & 0xFF) * length;
			}
			else
			{
				new StringBuffer()
										.append("BitmapFont.paintFont(), unknown charakter(0x")
										.append(Integer.toHexString(c))
										.append(", '").append(c).append("')");
			}
			start += dir;
		}
		return true;
	}

	private long glyphFor(char c)
	{
		// Each charIndex entry packs a char code in its high 16 bits and a glyphMasks index in its
		// low 16, sorted by code; an absent char returns 0, which callers treat as no glyph.
		int min = 0;
		int max = charIndex.length - 1;
		while (min <= max)
		{
			int mid = (max - min) / 2 + min;
			int code = charIndex[mid] >>> 16;
			if (c > code)
			{
				min = mid + 1;
				continue;
			}
			else if (c < code)
			{
				max = mid - 1;
				continue;
			}
			else
			{
				return glyphMasks[charIndex[mid] & 0xFFFF];
			}
		}
		return 0;
	}

	public final int stringWidth(String text)
	{
		int w = 0;
		// Sums the advance byte of each glyph record; missing glyphs add 0, and extraWidth is
		// added once per string, not per char.
		for (int i = text.length(); --i >= 0;)
		{
			char c = text.charAt(i);
			long g = 0;
			if (c > 255)
			{
				g = glyphFor(c);
			}
			else
			{
				long mask = glyphMasks[c];
				g = mask * ((~mask & 0x100) >> 8);
			}
			w += g & 0xFF;
		}
		return w + extraWidth;
	}

	public static void clearCache()
	{
		// Clearing both caches makes the next load of any path read its tables again.
		fontCache.clear();
		dataCache.clear();
	}
}
