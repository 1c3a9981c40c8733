import javax.microedition.lcdui.Graphics;

/**
 * A single screen that the main loop shows, updates, paints and disposes.
 */
public interface Screen
{

    /**
     * Informs the screen that it should show itself.
     */
    public void showNotify();

    /**
     * Informs the screen that it should hide itself.
     */
    public void hideNotify();
    
    /**
     * Retrieves whether the screen is finished and should be disposed.
     * 
     * @return true if invoked Screen instance is finished, false otherwise.
     */
    public boolean isFinished();
    
    /**
     * Updates the state of the invoked Screen instance.
     * 
     * @param advanceTime the current total time in milliseconds.
     * @param dt the time step in milliseconds.
     */
    public void update( long advanceTime, long dt );
    
    /**
     * Draws frame data to the supplied graphics context.
     * 
     * @param g the graphics context to draw to.
     */
    public void paint( Graphics g );
    
    /**
     * Handles a pointer press.
     * 
     * @param x
     * @param y
     */
    public void pointerPressed( int x, int y );

    /**
     * Handles a pointer drag.
     * 
     * @param x
     * @param y
     */
    public void pointerDragged( int x, int y );
    
    /**
     * Disposes the invoked Screen instance.
     */
    public void dispose();

    /**
     * Restores the screen to its initial state.
     */
    public void reset();
}
