import javax.microedition.lcdui.Graphics;

/**
 * The layoutitem type for forms.
 */
public interface LayoutItem {
	/**
	 * Get the width of the item.
	 */
	public int getWidth ();

	/**
	 * Get the height of the item.
	 */
	public int getHeight ();

	/**
	 * Get the x-offset of the item.
	 */
	public int getX ();

	/**
	 * Get the y-offset of the item.
	 */
	public int getY ();

	/**
	 * Get the bounding-box of the layouted item. 
	 */
	public Rect getBounds ();
	
	/**
	 * Sets the position of the item. 
	 * 
	 * @param x The x-offset in pixels.
	 * @param y The y-offset in pixels.
	 */
	public void setOffset (int x, int y);

	/**
	 * Sets the focus state of the item.
	 *
	 * @param focused true to have the view display focus, false otherwise.
	 */
	public void setFocused (boolean focused);

	/**
	 * Return if the item is currently selected.
	 * 
	 * @return Flag: Item is selected.
	 */
	public boolean isSelected ();

	/**
	 * Handle a key event on the item.
	 * 
	 * @param keyCode The key flags of the event.
	 * @param keyAction The action of the key that has happened.
	 * @return 1 if the key has not been handled.
	 */
	public int handleKey (int keyCode, int keyAction);

	/**
	 * Sets the vertical scroll offset of the item.
	 *
	 * @param y The scroll offset in pixels.
	 */
	public void setScrollOffset (int y);

	/**
	 * Paint the layouted item (and all associated children) to the given graphics context.
	 *
	 * @param graphics The graphics context to paint the item on.
	 */
	public void paintContent (Graphics graphics);

	/**
	 * Cause the item to adjust its internal layout to the given dimensions. 
	 *
	 * @param width The size to which this item must conform with respect to its width.
	 * @param height The size to which this item must conform with respect to its height.
	 */
	public void layout (int width, int height);

	/**
	 * Fire an event on the item.
	 */
	public void fireEvent (int eventIndex);

	/**
	 * Advance the item in time.
	 * 
	 * @param start The first time value.
	 * @param stop The second time value.
	 */

	void advance (long start, long stop);

	/**
	 * Set the focus index of the item.
	 * 
	 * @param index The index of the child that has focus.
	 */
	void setFocusIndex (int index);

}
