/**
 * The ItemListener interface for receiving Item state changes.
 */
public interface ItemListener {
	/**
	 * Called when an item has been selected.
	 * 
	 * @param item The selected item.
	 */
	void onItemSelected (LayoutItem item);
	
	/**
	 * Called whenever the focused item of a container changes.
	 * 
	 * @param item The item that now has the focus (may be null).
	 * @param container The container whose focus changed.
	 */
	void onFocusChanged (LayoutItem item, LayoutItem container);

	/**
	 * Called when an item has been activated.
	 *
	 * @param item The activated item.
	 */
	void onItemActivated (LayoutItem item);
	
	/**
	 * Called when an index has changed.
	 * 
	 * @param index The new index.
	 */ 

	void onIndexChanged (int index);
}
