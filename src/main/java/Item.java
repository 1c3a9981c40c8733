import javax.microedition.lcdui.Graphics;

/**
 * Base class for layout items.
 */
public abstract class Item implements LayoutItem
{
	/**
	 * Notified when this item is activated.
	 */
	public ItemListener listener = null;
	
    /**
     * This layout item's position and size bounds.
     */
    public Rect bounds = new Rect();

    /**
     * Optional clipping area.
     */
    public Rect clip = null;

    /**
     * This item's skin.
     */
    public Wrapper skin = null;
    
    /**
     * Used to find the appropriate skin to display.
     */
    public int state = 0;

    /**
     * Whether this item can take focus.
     */
    public boolean focusable = false;
    
    /**
     * Indicates whether this item is currently focused.
     */
    public boolean selected = false;
    
    /**
     * The id given at construction.
     */
    public int id = -1;
    
    /**
     * The value given at construction, or set since.
     */
    public int value = -1;

    /**
     * Placement assigned when the item is added to a container.
     */
    private int placement = 0;

    /**
     * Default set of padding used to display content.
     */
    public static final Padding DEFAULT_STYLE = new Padding();

    /**
     * Default set of padding values to set. 
     */
    public Padding style = DEFAULT_STYLE;
    
    /**
     * Creates a new layout item with the specified id and value.
     * 
     * @param id the id of the item.
     * @param value the value of the item.
     */
    public Item( int id, int value )
    {
        this.id = id;
        this.value = value;
    }

    /**
     * Retrieves the id given at construction.
     * 
     * @return this item's id.
     */
    public final int getId()
    {
        return this.id;
    }

    /**
     * Retrieves the value given at construction, or set since.
     * 
     * @return this item's value.
     */
    public final int getValue()
    {
        return this.value;
    }
    
    /**
     * Returns the placement stored by setPlacement.
     */
    public final int getPlacement()
    {
        return this.placement;
    }
    
    public final void setPlacement( int placement )
    {
        this.placement = placement;
    }
    
    /**
     * Sets this layout item's skin to a new one.
     * 
     * @param wrapper the new skin to set to.
     */
    public final void setSkin( Wrapper wrapper )
    {
    	this.skin = wrapper;
		if ( this.skin != null )
		{
	        // The item's state follows its skin; without a skin it goes straight to state 3.
	        this.fireEvent( this.skin.getState() );
		}
		else
		{
	        this.fireEvent( 3 );
		}
    }

    /**
     * Sets this item's padding style.
     * 
     * @param padding the padding to set to.
     */
    public final void setStyle( Padding padding )
    {
    	// A null padding is ignored, so style is never null.
    	if ( padding != null )
    	{
    		this.style = padding;
    	}
    }
    
    /**
     * Updates the state of this item, clamped to the range 0 to 3.
     * 
     * @param state the new state the item is being updated to.
     */
    public void fireEvent( int state )
    {
    	this.state = state;
    	
    	if ( this.state < 0 )
    	{
    		this.state = 0;
    	}

    	if ( this.state > 3 )
    	{
    		this.state = 3;
    	}
    }

    /**
     * Returns the current state from 0 to 3; callers treat it as a repaint level.
     */
    public final int getState()
    {
        return this.state;
    }

    /**
     * Returns whether the item can take focus, not whether it has it.
     */
    public final boolean isFocusable()
    {
        return this.focusable;
    }

    /**
     * Sets this item's state to focused or unfocused.
     * 
     * @param focused whether the item is focused.
     */
    public void setFocused( boolean focused )
    {
        // Items that cannot take focus never become selected.
        if ( this.focusable )
        {
            this.selected = focused;
        }
    }

    /**
     * Draws the content for this layout item.
     *
     * @param g Graphics to draw to.
     */
    public void paintContent( Graphics g )
    {
    	if ( this.skin != null )
    	{
        	// Paint the skin
            this.skin.paint( g, 0, 0, this.bounds.width, this.bounds.height, 0, this.selected );
    	}
    }

    /**
     * Advances the item by `dt` milliseconds.
     * 
     * @param advanceTime The total number of milliseconds the item
     * should advance.
     */
    public void advance( long advanceTime, long dt )
    {
    }
    
    /**
     * Handles a key press.
     *
     * @param key
     * @param kc
     * @return 0 when the key activated this item, 1 otherwise.
     */
    public int handleKey( int key, int kc )
    {
		if ( this.focusable && this.listener != null )
		{
			// Only FIRE or the left soft key select the item, as OptionItem and StageSelector report it.
			if ( ( key & 0x100 ) != 0 || ( key & 0x2000 ) != 0 )
			{
				this.listener.onItemSelected( this );
				return 0;
			}
		}

    	return 1;
    }
    
    /**
     * Positions this item at the specified coordinates.
     * 
     * @param x the new x coordinate.
     * @param y the new y coordinate.
     */
    public final void setOffset( int x, int y )
    {
        this.bounds.x = x;
        this.bounds.y = y;
    }
    
    /**
     * Retrieves this item's bounds.
     * 
     * @return this item's bounds.
     */
    public final Rect getBounds()
    {
    	return this.bounds;
    }
    
    /**
     * Sets this item's focused index.
     * 
     * @param i the new index.
     */
    public void setFocusIndex( int i )
    {
    }
    
}
