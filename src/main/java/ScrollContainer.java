import javax.microedition.lcdui.Graphics;

public final class ScrollContainer extends Container {
	/**
	 * The scroll state of the container.
	 * - int alignment:        Not used.
	 * - boolean autoFit:      Try to fit all items into the viewport before falling back to a scrolling layout.
	 * - int contentHeight:    The total height of all laid out items.
	 * - int scrollOffset:     The current vertical scroll offset in pixels.
	 * - int lastScrollOffset: The scroll offset that the item positions currently reflect.
	 * - boolean circular:     If the scrollbox is circular (when scrolling and at the end jump to the first/last item).
	 */
	private int alignment = 0;
	private boolean autoFit = true;
	public ViewBase scrollBar = null;
	private int contentHeight = 0, scrollOffset = 0, lastScrollOffset = 0;
	private boolean circular = false, needsScroll = false;
	private int scrollStep = 30;
	private Rect viewport;
	private boolean dirty = false;

	/**
	 * Create a new vertically scrollable container.
	 * 
	 * @param width The width of the scrolling item.
	 * @param height The height of the scrolling item.
	 * @param autoFit Not used, auto-fitting is always enabled.
	 * @param circularButton If the scrollbox is circular.
	 */
	public ScrollContainer (int width, int height, boolean autoFit, boolean circularButton) {
		super (width, height);

		/* Auto-fitting is always enabled. */
		this.autoFit = true;
		this.circular = circularButton;
		
		/* The container can receive the focus. */
		focusable = true;
	}

	/**
	 * Sets the focus state of the container.
	 * 
	 * @param focused true to have the view display focus, false otherwise.
	 */
	public final void setFocused (boolean focused) {
		/* Call the parent implementation so that the focus is set locally. */
		super.setFocused (focused);

		/* Notify about the focus change (the event depends on the skin mode). */
		if (focusable) {
			if ((skin == null) || (skin.getState () != 2)) {
				fireEvent (3);
			} else {
				fireEvent (2);
			}
		}
	}

	/**
	 * Handle a key event. The key is first passed to the focused child; keys that it does not handle move the focus
	 * or scroll the container.
	 * 
	 * @param keyCode The key flags of the event.
	 * @param actionCode The action that must be reflected on the item.
	 * @return 0: The key has been handled, 1: The key has not been handled and should be routed up the item container chain.
	 */
	public final int handleKey (int keyCode, int actionCode) {
		if (focusIndex != -1) {
			/* Pass the key event to the focused item first, stop if it handled the key. */
			if (getItem (focusIndex).handleKey (keyCode, actionCode) != 1) {
				// Any result other than 1 from the child counts as handled, and the container does
				// no more with the key.
				return 0;
			}

			/* Fire key: pass the selection event to the listener. */
			if ((keyCode & 0x100) != 0) {
				if (listener != null) {
					listener.onItemSelected (this);
				}

				/* Handled (consume the event). */
				return 0;
			}
		}

		/* Process the vertical navigation events between all focusable children. */
		if ((keyCode & 2) != 0) {
			/* Try to move the focus or scroll. */
			if (moveFocus (false)) {
				/* Moved the focus or scrolled, event is handled. */
				return 0;
			} else {
				/* Couldn't move any focus here, route up the containment hierarchy. */
				return 1;
			}
		} else if ((keyCode & 0x40) != 0) {
			/* Try to move the focus or scroll. */
			if (moveFocus (true)) {
				/* Moved the focus or scrolled, event is handled. */
				return 0;
			} else {
				/* Couldn't move any focus here, route up the containment hierarchy. */
				return 1;
			}
		}

		/* Event to be processed by the next recipient in the chain. */
		return 1;
	}
	
	/**
	 * Move the focus to the previous or next focusable item, scrolling the container as necessary.
	 * 
	 * @param forward The direction in which movement occurs.
	 * @return true if the focus or the scroll offset changed.
	 */
	private boolean moveFocus (boolean forward) {
		/* State variables. */
		boolean homing = false;
		boolean scrolledItem = false;	
		boolean retval = true;	
	
		/* Circular mode: moving past the last (first) selected item while scrolled to the bottom (top) wraps around
		 * to the other end of the content.
		 */
		if (circular) {
			int homeIndex = -1;
			if (forward) {
				// Wrapping forward needs both the last selected item focused (or no focus) and the
				// view at its maximum offset.
				if (((-1 == focusIndex) || (findLastSelected () == focusIndex)) && (contentHeight - viewport.height == scrollOffset)) {
					/* We scrolled completely to the bottom, wrap to the first selected item. */
					scrollOffset = 0;
					homeIndex = findFirstSelected ();
					homing = true;
				}
			} else {
				if (((-1 == focusIndex) || (findFirstSelected () == focusIndex)) && (scrollOffset == 0)) {
					/* We scrolled completely to the top, wrap to the bottom. */
					scrollOffset = contentHeight - viewport.height;

					/* And to the last selected item. */
					homeIndex = findLastSelected ();
					homing = true;
				}
			}

			if (homing) {
				if (homeIndex != -1) {
					/* Get the item to wrap to and check, if it is visible in the viewport. */
					LayoutItem item = getItem (homeIndex);
					Rect box = null;

					box = item.getBounds ();

					/* Check, if the item bounding box - at this position - intersects the viewport. */
					if (viewport.intersects (box.x + viewport.x, box.y + lastScrollOffset - scrollOffset + viewport.y, box.width, box.height, true)) {
						setFocus (homeIndex);
					} else {
						/* The item is not visible - no focus. */
						setFocus (-1);
					}
				} else {
					/* No item to wrap to - no focus. */
					setFocus (-1);
				}
			
				/* Notify about the change (the event depends on the skin mode). */
				if ((skin == null) || (skin.getState () != 2)) {
					fireEvent (3);
				} else {
					fireEvent (2);
				}
				// Wrapping always counts as handled, even when no item could take the focus.
				return true;
			}
		}

		/* Usual handling: find the next focusable item in the given direction. */
		int nextIndex = -1;
		if (forward) {
			nextIndex = findNextFocusable (0);
		} else {
			nextIndex = findPrevFocusable (0);
		}

		/* Two cases: 
		 * (1) If there's no further focusable item, scroll by one step and keep the focus only if the focused item is still visible. 
		 * (2) Else focus that item, scrolling as needed to bring it into view.
		 */
		if (nextIndex == -1) {
			// Without a further focusable item, a key press scrolls by a fixed scrollStep of 30
			// pixels.
			if (!(scrolledItem = scrollBy (forward ? scrollStep : -scrollStep))) {
				/* Scrolling didn't change anything - no event was processed. */
				return false;
			} else {
				/* We had a successful scroll. If the focused item can no longer be seen, remove the focus. */
				if (focusIndex != -1) {
					LayoutItem item = getItem (focusIndex);
					Rect box = null;

					box = item.getBounds ();

					/* Check, if the item bounding box - at this position - no longer intersects the viewport. */
					if (!viewport.intersects (box.x + viewport.x, box.y + lastScrollOffset - scrollOffset + viewport.y, box.width, box.height, true)) {
						/* Unfocus the item. */
						setFocus (-1);
					} else {
						/* Item is still visible, keep the focus. */
						setFocus (focusIndex);
					}
				}					
			}
		} else {
			/* Bounding box of the item to move the focus to. */
			Rect box = null;

			box = getItem (nextIndex).getBounds ();

			/* Check, how the item relates to the viewport at the current scroll position. */
			boolean scrolledToTop = viewport.contains (0, 0, box.width, box.height, false);
			boolean wholeItem = viewport.contains (box.x + viewport.x, box.y + lastScrollOffset - scrollOffset + viewport.y, box.width, box.height, true);
			boolean partItem = !wholeItem && viewport.intersects (box.x + viewport.x, box.y + lastScrollOffset - scrollOffset + viewport.y, box.width, box.height, true);

			/* The item is wholly visible. */
			if (wholeItem) {
				/* Just move over to the next item. */
				setFocus (nextIndex);
			} else {
				/* Partly visible: scroll so that the item is aligned to the viewport. */
				if (partItem) {
					int newOffset = 0;

					// The content offset of the item is box.y + lastScrollOffset, because the
					// painted bounds hold the offset from the last paint.
					if (scrolledToTop) {
						if (!forward) {
							newOffset = box.y + lastScrollOffset;
						} else {
							newOffset = box.y + lastScrollOffset + box.height - viewport.height;
						}
					} else {
						if (forward) {
							newOffset = box.y + lastScrollOffset;
						} else {
							newOffset = box.y + lastScrollOffset + box.height - viewport.height;
						}					
					}

					/* Keep the offset within the content. */
					if (newOffset < 0) {
						newOffset = 0;
					} else if (newOffset > clip.height - viewport.height) {
						newOffset = clip.height - viewport.height;
					}

					/* Set the scroll-offset to the new value and focus the item. */
					scrollOffset = newOffset;
					setFocus (nextIndex);
				} else {
					/* The item isn't visible at all. Compute the offsets that align either end of the item with the viewport. */
					int newOffset = 0, autoOffset = 0;

					if (scrolledToTop) {
						if (!forward) {
							autoOffset = box.y + lastScrollOffset + box.height - viewport.height;
							newOffset = box.y + lastScrollOffset;
						} else {
							autoOffset = box.y + lastScrollOffset;
							newOffset = box.y + lastScrollOffset + box.height - viewport.height;
						}
					} else {
						if (forward) {
							autoOffset = box.y + lastScrollOffset + box.height - viewport.height;
							newOffset = box.y + lastScrollOffset;
						} else {
							autoOffset = box.y + lastScrollOffset;
							newOffset = box.y + lastScrollOffset + box.height - viewport.height;
						}
					}

					/* Too far away: scroll by one step only. */
					if (Math.abs (newOffset - scrollOffset) > viewport.height) {
						// The offset moves on by a single step, clamped to the range of the content.
						scrollOffset += forward ? scrollStep : -scrollStep;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						} else if (scrollOffset > clip.height - viewport.height) {
							scrollOffset = clip.height - viewport.height;
						}

						/* Is the item still out of reach after the step? */
						if (Math.abs (autoOffset - scrollOffset) > viewport.height) {
							if (focusIndex != -1) {
								Rect box2 = getItem (focusIndex).getBounds ();

								if (!viewport.intersects (box2.x + viewport.x, box2.y + lastScrollOffset - scrollOffset + viewport.y, box2.width, box2.height, true))  {
								}
							}
							
							/* Remove the focus. */
							setFocus (-1);
						} else {
							/* Focus the item. */
							setFocus (nextIndex);
						}
					} else {
						/* We can move the whole item into view - focus the item after scrolling. */
						scrollOffset = newOffset;
						setFocus (nextIndex);
					}
				}
			}
		}

		/* The focus or the scroll offset changed. */
		if (retval) {
			/* Notify about the change (the event depends on the skin mode). */
			if ((skin == null) || (skin.getState () != 2)) {
				fireEvent (3);
			} else {
				fireEvent (2);
			}
		}
		return retval;
	}

	/**
	 * Set the focus index and notify the listener, if the focus index changes.
	 * 
	 * @param index The index to receive focus (or -1 for no focus).
	 */
	private void setFocus (int index) {
		/* Notify the listener, if the focus index changes! */
		if ((listener != null) && (focusIndex != index)) {
			if (focusIndex != -1) {
				items.elementAt (focusIndex);
			}
			// The listener is told only on an actual change and receives null when the focus is
			// removed.
			listener.onFocusChanged (index != -1 ? (LayoutItem) items.elementAt (index) : null, this);
		}
		
		/* Apply the focusIndex to the parent class. */
		changeFocus (index);
	}

	/**
	 * Change the scroll offset by the given amount, clamped to the content (or wrapped around in circular mode).
	 * @param delta The amount in pixels to scroll (negative to scroll up).
	 * @return true if the scroll offset changed.
	 */
	
	private boolean scrollBy (int delta) {
		int newOffset = 0, offset = scrollOffset;
		
		/* Everything visible? Nothing to scroll. */
		if (contentHeight <= viewport.height) {
			// If the content already fits, scrolling never happens, even in circular mode.
			return false;
		}

		/* Scroll the container by delta positions (backwards has to be negative). */
		newOffset = offset + delta;
		if (newOffset < 0) {
			/* Wrap to the bottom, if we already were at the top of a circular container. */
			if (circular && (scrollOffset == 0)) {
				newOffset = contentHeight - viewport.height;
			} else {
				newOffset = 0;
			}
		} else if (newOffset > contentHeight - viewport.height) {
			if (circular && (scrollOffset == contentHeight - viewport.height)) {
				newOffset = 0;
			} else {
				newOffset = contentHeight - viewport.height;
			}
		}

		/* Nothing changed. */
		if (scrollOffset == newOffset) {
			return false;
		}

		/* Set the scroll-offset (for painting). */
		scrollOffset = newOffset;
		return true;
	}
	
	/**
	 * Find the first selected item.
	 */
	private int findFirstSelected () {
		for (int i = 0; i < items.size (); i++) {
			if (((LayoutItem) items.elementAt (i)).isFocusable()) {
				return i;
			}
		}
		
		/* Nothing found. */
		return -1;
	}
	
	/**
	 * Find the last selected item.
	 */
	private int findLastSelected () {
		for (int i = items.size (); --i >= 0; ) {
			if (((LayoutItem) items.elementAt (i)).isFocusable()) {
				return i;
			}
		}
		
		/* Nothing found. */
		return -1;
	}

	/**
	 * Paint the item (and all associated children) to the given graphics context.
	 * 
	 * @param g The graphics context to paint the item on.
	 */
	public final void paintContent (Graphics g) {
		/* Move the items, if the scroll offset changed since the last paint. */
		if (lastScrollOffset != scrollOffset) {
			// Item bounds are shifted by the offset difference. For example, scrolling from 0 to
			// 30 moves every item up by 30.
			int metricDelta = lastScrollOffset - scrollOffset;

			for (int i = 0; i < items.size (); i++) {
				((LayoutItem) items.elementAt (i)).getBounds ().y += metricDelta;  
			}

			/* Say that we have adjusted the offsets. */
			lastScrollOffset = scrollOffset;
		}

		/* Paint the container and its children. */
		super.paintContent (g);
		
		// The scrollbar is drawn only when layout needed the unlimited-height pass.
		if (needsScroll && (scrollBar != null)) {
			/* Move to the position of the scrollbar at the right side. */
			g.translate (bounds.width - style.right - scrollBar.getState (), style.top);

			/* Clip to the scrollbar bounds. */	
			Rect oldClip = Rect.fromClip (g);
			g.setClip (0, 0, scrollBar.bounds.width, scrollBar.bounds.height);

			/* Paint the scrollbar (viewport height out of the whole content height). */
			scrollBar.draw (g, clip.height, scrollOffset, viewport.height, selected);

			/* Re-set the clip and relocate the graphics. */
			oldClip.applyClip (g);
			// This undoes the earlier translate exactly, so later painting keeps its origin.
			g.translate (-(bounds.width - style.right - scrollBar.getState ()), -style.top);
		}
	}
	
	/**
	 * Cause the item to adjust its internal layout to the given dimensions. 
	 * 
	 * @param width The width of the container.
	 * @param height The maximum height of the container.
	 */
	public final void layout (int width, int height) {
		/* Reset the scroll position to the first item. */
		scrollOffset = 0;
		// Layout places the items at offset 0, so both offsets must restart at 0 to stay
		// consistent.
		lastScrollOffset = 0;
		bounds.width = width;
		bounds.height = height;

		/* The viewport is the inner area inside the style insets. */
		viewport = new Rect (style.left, style.top, width - style.left - style.right, height - style.top - style.bottom);

		/* Try to fit all items into the viewport, otherwise lay them out without height limit and enable scrolling. */
		needsScroll = false;
		// The first pass uses the viewport height as a limit. A failure leaves the items partly
		// laid out, which the second pass redoes.
		boolean couldFit = (autoFit) ? layoutItems (viewport.width, viewport.height) : false;
		if (!couldFit) {
			/* Make room for the scrollbar. */
			viewport.width = ((scrollBar == null) ? viewport.width: viewport.width - scrollBar.getState ());

			/* Re-compute the layout with the new width. */
			layoutItems (viewport.width, Integer.MAX_VALUE);
			
			/* The content is larger than the viewport. */
			needsScroll = true;
		}

		/* The clip-region covers the whole content. */
		clip = new Rect (style.left, style.top, width - style.left - style.right, contentHeight);
		
		/* Shrink the container, if the content is smaller. */
		if (bounds.height > contentHeight + style.top + style.bottom) {
			// A short content shrinks the container to fit. A shrunk viewport also keeps the
			// scroll range at zero.
			bounds.height = contentHeight + style.top + style.bottom;
			viewport.height = contentHeight;
		}

		/* Adjust the scrollbar to the viewport. */
		if (scrollBar != null) {
			scrollBar.setBounds (0, viewport.height, clip.height, viewport.height);

			/* And move it to the right side. */
			scrollBar.bounds.x = clip.width - scrollBar.getState ();
		}
	}
	
	/**
	 * Each item receives only the height still left. The method returns false as soon as the
	 * running total exceeds the limit.
	 */
	private boolean layoutItems (int width, int height) {
		/* Stack the items vertically. */
		contentHeight = 0;
		for (int i = 0; i < items.size (); i++) {
			LayoutItem item = (LayoutItem) items.elementAt (i);
			
			/* Lay out the item with the remaining height. */
			item.layout (width, height);

			/* Using the computed bounding box, position the item. */
			Rect box = item.getBounds ();

				/* Place the item below the previous ones. */
				box.y = contentHeight;

				/* Center the item horizontally. */
				box.x = (width - box.width) / 2;

				/* Add the height of the item to the content height. */
				contentHeight += box.height;

				/* Fail, if the items no longer fit into the given height. */
				if ((height -= box.height) < 0) {
					// The content height already includes the item that overflowed. When the
					// height is Integer.MAX_VALUE, this check never fails for positive heights.
					return false;
				}
		}

		/* All items fit. */
		return true;
	}
}
