// simple inner padding (top/bottom/left/right)
public final class Padding {

    public int left = 0;
    public int right = 0;
    public int top = 0;
    public int bottom = 0;

    public Padding() {
    }

    public Padding(int top, int bottom, int left, int right) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        if (this.left < 0) this.left = -this.left;
        if (this.right < 0) this.right = -this.right;
        if (this.top < 0) this.top = -this.top;
        if (this.bottom < 0) this.bottom = -this.bottom;
    }

    // content area inside the padding for a region of the given size; the position arguments are not used
    public final Rect insetRect(int x, int y, int width, int height) {
        return new Rect(0 + left, 0 + top, width - left - right, height - top - bottom);
    }
}
