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
     * @param dt the time step in milliseconds.
     * @param advanceTime the current total time in milliseconds.
     */
    public void update( long dt, long advanceTime );
    
    /**
     * Draws frame data to the supplied graphics context.
     * 
     * @param g the graphics context to draw to.
     */
    public void paint( Graphics g );
    
    /**
     * Gives the screen the size of the canvas it is shown on.
     * 
     * @param width
     * @param height
     */
    public void setSize( int width, int height );

    /**
     * Handles a key press.
     * 
     * @param keyState the key's mask: game action bits and soft-key bits.
     * @param keyCode the key code as the canvas received it.
     */
    public void keyPressed( int keyState, int keyCode );
    
    /**
     * Disposes the invoked Screen instance.
     */
    public void dispose();

    /**
     * Restores the screen to its initial state.
     */
    public void reset();
}
