import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A layout item that paints an image, aligned inside its bounds.
 */
public final class ImageItem extends Item {
	/**
	 * The image related private properties.
	 */
	private int alignment = 0;
	private Rect contentBounds = null, scratchBounds = null;
	private Rect childBounds = null, cachedBounds = null;
	private Image image = null;

	/**
	 * Create a new image item from the given image and alignment.
	 * 
	 * @param width Not used.
	 * @param height Not used.
	 * @param image The image to paint.
	 * @param captionBounds Not used.
	 * @param alignment The alignment to use for the image (Graphics anchor flags).
	 */
	public ImageItem (int width, int height, Image image, Rect captionBounds, int alignment) {
		// The -1 size values are passed to the superclass. The real bounds are set in layout.
		super (-1, -1);

		this.image = image;
		this.alignment = alignment;
		
		/* The content bounds cover the whole image. */
		if (contentBounds == null) {
			// The image must be non-null, since its size is read here.
			contentBounds = new Rect (0, 0, image.getWidth (), image.getHeight ());
		}
	}
	
	/**
	 * Sets the focus state of the item.
	 * 
	 * @param focused true to have the view display focus, false otherwise.
	 */
	public final void setFocused (boolean focused) {
		/* Call the parent implementation so that the focus is set locally. */
		super.setFocused (focused);

		/* Notify about the focus change. */
		if (focusable) {
			// Event 2 is fired only for focusable items. The event is fired regardless of whether
			// the focus state actually changed.
			fireEvent (2);
		}
	}

	/**
	 * Paint the item to the given graphics context.
	 * 
	 * @param g The graphics context to paint the item on.
	 */
	public final void paintContent (Graphics g) {

		/* Call the parent implementation so that the default item-borders are painted. */
		super.paintContent (g);

		/* Clip to the inner area of this item and paint the image there. */
		if (clip.clipTo (g, null, true)) {
			/* Paint the image at the computed position. */
			ImageUtil.drawRegionAligned (g, image, contentBounds.x, contentBounds.y, contentBounds.width, contentBounds.height, childBounds.x, childBounds.y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Cause the item to adjust its internal layout to the given dimensions. 
	 * 
	 * @param width The maximum width of the item (0 for no limit).
	 * @param height The maximum height of the item (0 for no limit).
	 */
	public final void layout (int width, int height) {
		/* The image is painted unscaled. */
		childBounds = new Rect (contentBounds);

		/* The horizontal and vertical style insets. */
		int needWidth = style.left + style.right;
		// Vertical insets come from the top and bottom of style.
		int needHeight  = style.top + style.bottom;

		/* Add the size of the image. */
		needWidth += childBounds.width;
		needHeight += childBounds.height;

		/* Limit the bounds to the target dimension (if there is one). */
		if ((needWidth >= width) && (width != 0)) {
			// A width limit that is equal to or smaller than the need caps the bounds. The image
			// may then be clipped rather than scaled.
			bounds.width = width;
		} else {
			bounds.width = needWidth;
		}

		if ((needHeight >= height) && (height != 0)) {
			bounds.height = height;
		} else {
			bounds.height = needHeight;
		}
			
		/* Compute the inner area of the item. */
		clip = style.insetRect (0, 0, bounds.width, bounds.height);

		/* And adjust the alignment in both axes. */
		if ((alignment == 0) || ((alignment & Graphics.LEFT) != 0)) {
			// A zero alignment counts as TOP|LEFT. The LEFT flag wins over HCENTER or RIGHT if
			// several flags are set.
			childBounds.x = style.left;
		} else if ((alignment & Graphics.HCENTER) != 0) {
			// Centering uses the full bounds and ignores the insets. For example, a width of 100
			// and an image of 40 give x = 30.
			childBounds.x = (bounds.width - childBounds.width) / 2;
		} else if ((alignment & Graphics.RIGHT) != 0) {
			// The image ends at the right inset. The result is negative if the image is wider than
			// the bounds.
			childBounds.x = bounds.width - style.right - childBounds.width;
		} 

		if ((alignment == 0) || ((alignment & Graphics.TOP) != 0)) {
			childBounds.y = style.top;
		} else if ((alignment & Graphics.VCENTER) != 0) {
			childBounds.y = (bounds.height - childBounds.height) / 2;
		} else if ((alignment & Graphics.BOTTOM) != 0) {
			// This mirrors RIGHT: the image ends at the bottom inset.
			childBounds.y = bounds.height - style.bottom - childBounds.height;
		} 
	}
	
}
