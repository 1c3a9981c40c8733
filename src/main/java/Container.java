import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A layout item that holds and lays out other layout items.
 */
public abstract class Container extends Item
{

	/**
	 * A collection of the layout items contained in this container.
	 */
	public Vector items = null;

	/**
	 * The currently focused item.
	 */
	public int focusIndex = -1;
	
	/**
	 * The last focused item before focus was removed.
	 */
	private int lastFocusIndex = -1;
	
	/**
	 * 
	 * @param width
	 * @param height
	 */
	public Container(int width, int height)
	{
		// Every container starts with an empty item list, so items is never null after
		// construction.
		super( width, height );
		this.items = new Vector();
	}

	/**
	 * Adds a layout item to the container.
	 * 
	 * @param item the item to add.
	 * @param placement the item's placement.
	 */
	public final void addItem( LayoutItem item, int placement )
	{
		// The item must be appended before its index is computed from size() below.
		this.items.addElement( item );
	    item.setPlacement( placement );
	    // Only the first focusable item added takes focus; later focusable items leave focusIndex
	    // unchanged.
	    if ( this.focusIndex == -1 && item.isFocusable() )
	    {
	    	this.focusIndex = this.items.size() - 1;
	    	item.setFocused( true );
	    	this.focusable = true;
	    }
	}

	/**
	 * Retrieves a layout item contained in this container by the corresponding
	 * item index.
	 * 
	 * @param itemIndex the index of the desired layout item.
	 * @return the desired layout item.
	 */
	public final LayoutItem getItem( int itemIndex )
	{
		return (LayoutItem) this.items.elementAt( itemIndex );
	}

	/**
	 * Draws the content for this container.
	 *
	 * @param g Graphics to draw to.
	 */
	public void paintContent( Graphics g )
	{
		// State 0 paints nothing, not even the skin, and fires no events.
		if ( this.state != 0 )
	    {
			int eventState = 0;
			// Only states 2 and 3 repaint this container's own skin and reset every child to state
			// 2.
			if ( this.state == 2 || this.state == 3 )
			{
		        eventState = 1;
			}

			if ( eventState != 0 )
			{
				super.paintContent( g );
			}

		    // Child bounds are relative to the clip origin, so the translation is undone after the
		    // loop.
		    g.translate( this.clip.x, this.clip.y );
		    Rect clipRect = Rect.fromClip( g );

		    // Passing false treats the clip as lying at the origin, matching the translated
		    // graphics context.
		    Rect intersection = this.clip.intersect( clipRect.x, clipRect.y, clipRect.width, clipRect.height, false );

		    if ( intersection != null )
		    {
				Rect bounds = null;
				LayoutItem item = null;
				for ( int i = 0; i < this.items.size(); i++ )
				{
					item = this.getItem( i );
					bounds = item.getBounds();
		
					if ( eventState != 0 )
					{
						item.fireEvent( 2 );
					}

					// Children in state 0 are skipped, and so are children whose bounds fall
					// outside the visible region.
					if ( item.getState() != 0 && intersection.clipTo( g, bounds, true ) )
					{
						g.translate( bounds.x, bounds.y );
						item.paintContent( g );
						g.translate( -bounds.x, -bounds.y );
					}
					// Each child is returned to state 0 after its turn, so it is only repainted
					// once something raises it again.
					item.fireEvent( 0 );
				}
		    }

		    // Restores the clip that was in effect on entry, since clipTo changed it for each
		    // child.
		    clipRect.applyClip( g );
		    g.translate( -this.clip.x, -this.clip.y );
		
		    // Returning to state 0 lets paintContent skip the next frame unless an advance or
		    // focus change raises the state.
		    this.fireEvent( 0 );
	    }
	}

	/**
	 * Advances each item inside the clip area and raises this container's
	 * state accordingly.
	 * 
	 * @param advanceTime
	 * @param dt
	 */
	public void advance( long advanceTime, long dt )
	{
		LayoutItem item = null;
		for ( int i = 0; i < this.items.size(); i++ )
		{
			item = this.getItem( i );
			Rect c = this.clip;
			Rect b = item.getBounds();
			
			// Items outside the clip area are not advanced at all.
			if ( c.intersects( b.x, b.y, b.width, b.height, false ) )
			{
				item.advance( advanceTime, dt );
				// A child's state becomes a request to repaint this container, through raiseState.
				this.raiseState( item.getState() );
			}
		}
	}

	/**
	 * Lays out the container. Resets clip.
	 * 
	 * @param width
	 * @param height
	 */
	public void layout( int width, int height )
	{
		this.bounds.width = width;
		this.bounds.height = height;
		// A padding larger than the size gives a negative width or height, which the Rect
		// constructor turns into a rectangle on the other side of the origin.
		this.clip = new Rect( this.style.left, this.style.top, width - this.style.left - this.style.right, height - this.style.top - this.style.bottom );
	}



	/**
     * Finds the next focusable item after the currently focused one. With no
	 * focused item, the search starts at the last focused item itself.
	 * 
	 * @param startIndex not used.
	 * @return The index of the next focusable item, or -1 if no such item can be found.
	 */
	public final int findNextFocusable( int startIndex )
	{
		int nextFocIndex = -1;
		if ( this.lastFocusIndex == -1 && this.focusIndex == -1 )
		{
			return -1;
		}
		else
		{
			int current = this.focusIndex;
			if ( current == -1 )
			{
				current = this.lastFocusIndex;
			}
		
			// With no current focus, the search includes lastFocusIndex itself; otherwise it
			// starts one past the focused item.
			for ( int i = ( this.focusIndex == -1 ) ? current : current + 1; i < this.items.size(); i++ )
			{
				if ( ( (LayoutItem) this.items.elementAt( i ) ).isFocusable() )
				{
					nextFocIndex = i;
					break;
				}
			}
		
			// Returns -1 instead of the current index, so callers can tell that focus cannot move.
			return ( this.focusIndex != -1 && nextFocIndex == current ) ? -1 : nextFocIndex;
		}
	}

	/**
     * Finds the previous focusable item before the currently focused one. With no
	 * focused item, the search starts at the last focused item itself.
	 * 
	 * @param startIndex not used.
	 * @return The index of the previous focusable item, or -1 if no such item can be found.
	 */
	public final int findPrevFocusable( int startIndex )
	{
		int nextFocIndex = -1;
		if ( this.lastFocusIndex == -1 && this.focusIndex == -1 )
		{
			return -1;
		}
		else
		{
			int current = this.focusIndex;
			if ( current == -1 )
			{
				current = this.lastFocusIndex;
			}
			
			// With no current focus, the search includes lastFocusIndex itself; otherwise it
			// starts one before the focused item.
			for ( int i = ( this.focusIndex == -1 ) ? current : current - 1; i >= 0; i-- )
			{
				if ( ( (LayoutItem) this.items.elementAt( i ) ).isFocusable() )
				{
					nextFocIndex = i;
					break;
				}
			}
		
			return ( this.focusIndex != -1 && nextFocIndex == current ) ? -1 : nextFocIndex;
		}
	}
	
	public final void changeFocus( int focusIndex )
	{
		// The new item is focused before the old one is unfocused; passing -1 only removes focus,
		// and the item that already has focus keeps it.
		if ( focusIndex != -1 )
		{
			LayoutItem item = (LayoutItem) this.items.elementAt( focusIndex );
			item.setFocused( true );
			this.raiseState( item.getState() );
		}
		
		if( this.focusIndex != -1 && this.focusIndex != focusIndex )
		{
			LayoutItem item = (LayoutItem) this.items.elementAt( this.focusIndex );
			item.setFocused( false );
			this.raiseState( item.getState() );
	
			if ( focusIndex == -1 )
			{
				// Remembers where focus was so the find methods can resume from it.
				this.lastFocusIndex = this.focusIndex;
			}
		}
		
		this.focusIndex = focusIndex;
	}
	
	/**
	 * Raises the container's state.
	 * 
	 * @param s the state to raise state to
	 */
	public final void raiseState( int s )
	{
		// States only rise here; 0 or a value at or below the current state is ignored.
		if ( s != 0 && s > this.state )
		{
			int skinstate = 0;
			if ( s == 1 || s == 2 )
			{
				skinstate = 1;
			}
			else if ( s == 3 )
			{
				skinstate = 3;
				// A skin in state 2 lowers a requested state 3 to 2.
				if ( this.skin != null && this.skin.getState() == 2 )
				{
					skinstate = 2;
				}
			}

			if ( skinstate > this.state )
			{
				this.fireEvent( skinstate );
			}
		}
	}

    /**
     * Passes the index to every child, whatever type of item it is.
     */
    public final void setFocusIndex(int i){
        for (int j = 0; j < this.items.size(); j++)
    		( (LayoutItem) this.items.elementAt( j ) ).setFocusIndex( i );
    }

}
