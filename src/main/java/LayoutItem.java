import javax.microedition.lcdui.Graphics;

/**
 * The layoutitem type for forms.
 */
public interface LayoutItem {
	/**
	 * Get the placement the item was added to its container with.
	 */
	public int getPlacement ();

	/**
	 * Get the repaint state of the item, 0 to 3.
	 */
	public int getState ();

	/**
	 * Get the id of the item.
	 */
	public int getId ();

	/**
	 * Get the value of the item.
	 */
	public int getValue ();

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
	 * Return if the item can take the focus.
	 * 
	 * @return Flag: Item can be focused.
	 */
	public boolean isFocusable ();

	/**
	 * Handle a key event on the item.
	 * 
	 * @param keyCode The key flags of the event.
	 * @param keyAction The action of the key that has happened.
	 * @return 1 if the key has not been handled.
	 */
	public int handleKey (int keyCode, int keyAction);

	/**
	 * Sets the placement of the item in its container.
	 *
	 * @param placement The placement.
	 */
	public void setPlacement (int placement);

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
