/*
 * Abstract base for views that keep four rectangles, with getState and draw left to subclasses.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ViewBase
{
    public Rect      bounds        = new Rect();
    public Rect      contentBounds;
    public Rect      innerBounds;
    public Rect      outerBounds;
    
    public ViewBase()
    {
        new Rect();
        new Rect();
        contentBounds = new Rect();
        innerBounds   = new Rect();
        outerBounds   = new Rect();
    }
    
    public abstract int getState();
    
    public abstract void draw(Graphics g, int indent, int itemIndex, int distance, boolean isCurrent);
    
    /**
     * Sets width and height on bounds and returns that same Rect object, so changes made through
     * it show in bounds.
     */
    public Rect setBounds(int w, int h, int x, int y)
    {
        bounds.height = h;
        bounds.width  = w;
        return bounds;
    }
}
