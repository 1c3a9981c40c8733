/*
 * Forms a chain in which each wrapper passes getState and paint to the one it wraps; at the
 * chain's end getState gives 3 and paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Wrapper {
    public Wrapper wrapped = null;

    public Wrapper(Wrapper wrapper) {
        wrapped = wrapper;
    }

    public int getState() {
        if (wrapped != null) {
            return wrapped.getState();
        }
        return 3;
    }

    public void paint(Graphics gfx, int x, int y, int w, int h, int flag,
            boolean focused) {
        if (wrapped != null) {
            wrapped.paint(gfx, x, y, w, h, flag, focused);
        }
    }
}
