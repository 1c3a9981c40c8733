/*
 * Shows one line of text that, when wider than its inset area, slides left and back right with a
 * pause at each end. layout measures the text and decides whether scrolling is needed; advance
 * moves scrollOffset by elapsed time and requests repaints; paintContent draws the text shifted by
 * scrollOffset, optionally over a renderer frame. Selected labels and labels that cannot take
 * focus scroll; an unselected focusable one stays still.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollingLabel extends Item {
    public String text = null;
    public Font2 font = null;
    public Font2 altFont = null;
    public int align = 0;
    public Rect textBounds = null;
    public boolean scrolling = false;
    private boolean scrollingLeft = true;
    /**
     * While pausing, pauseTime counts milliseconds towards the 1500 ms pause; while moving, it
     * carries the leftover time that did not make a whole pixel.
     */
    private boolean pausing = true;
    private long pauseTime = 0L;
    private int scrollOffset = 0;
    private AnimatedSprite renderer = null;
    /**
     * Renderer frame indices used when selected and when not; a negative value draws no frame.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    private int lastX = 0;
    private int contentWidth = 0;
    private int viewWidth = 0;
    private int scrollMode = 0;
    /**
     * Second coordinate passed to renderer.setPosition; layout sets it to the vertical middle of
     * the text.
     */
    private int centerX = 0;
    private int scrollStep = 0;
    private int tick = 0;
    private boolean finished = false;

    public ScrollingLabel(int x, int y, String text, Font2 font, int align) {
        super(x, y);
        this.text = text;
        this.font = font;
        this.align = align;
    }

    /**
     * Requests repaint state 2 when the skin reports state 2, otherwise 3.
     */
    public final void repaintNow() {
        if ((skin != null) && (skin.getState() == 2)) {
            fireEvent(2);
        } else {
            fireEvent(3);
        }
    }

    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (focusable) {
            repaintNow();
        }
        // A newly focused label shows the start of its text again; the pause flag and direction
        // keep their values.
        pauseTime = 0L;
        scrollOffset = 0;
    }

    public void paintContent(Graphics g) {
        super.paintContent(g);
        // When nothing is visible the scroll state returns to its start, so the label reappears
        // unscrolled and paused.
        if (!this.clip.clipTo(g, null, true)) {
            scrollOffset = 0;
            pausing = true;
            pauseTime = 0L;
            scrollingLeft = true;
            return;
        }
        if (selected) {
            if (selectionStart >= 0) {
                renderer.setFrame(selectionStart);
                renderer.setPosition(scrollMode, centerX);
                renderer.paint(g);
            }
        } else if (selectionEnd >= 0) {
            renderer.setFrame(selectionEnd);
            renderer.setPosition(scrollMode, centerX);
            renderer.paint(g);
        }

        Rect line1 = new Rect(clip);
        boolean flag = line1.clipTo(g, null, true);
        if (flag) {
            // scrollOffset is 0 or negative, so the text only ever shifts left of textBounds.x.
            if (selected || altFont == null) {
                font.drawString(g, text, textBounds.x + scrollOffset, textBounds.y + font.topPadding, 20);
            } else {
                altFont.drawString(g, text, textBounds.x + scrollOffset, textBounds.y + font.topPadding, 20);
            }
        }
    }

    public void advance(long elapsedTime, long tick) {
        // Does nothing unless layout found the text too wide; a focusable label scrolls only while
        // selected.
        if ((!scrolling) || ((!selected) && (focusable))) {
            return;
        }
        if (!pausing) {
            // For 200 ms with nothing carried, time15 is 400/300 = 1 pixel and 200 - 150 = 50 ms
            // carry into the next call.
            elapsedTime += pauseTime;
            // Scrolls two pixels per 300 ms, keeping the remainder for the next call.
            int time15 = (int) (elapsedTime * 2L / 300L);
            pauseTime = (elapsedTime - time15 * 300 / 2);
            if (scrollingLeft) {
                scrollOffset -= time15;
                // Once the text's right end would pass clip.width - 1, the offset is clamped so
                // the end sits there, the direction flips and a new pause starts; clip 100 and
                // text 140 clamp to -41.
                if (scrollOffset + textBounds.width < clip.width - 1) {
                    scrollingLeft = false;
                    scrollOffset = (clip.width - textBounds.width - 1);
                    pausing = true;
                    pauseTime = 0L;
                }
            } else {
                scrollOffset += time15;
                // Moving back stops at offset 0, the starting position, and pauses again.
                if (scrollOffset > 0) {
                    scrollingLeft = true;
                    scrollOffset = 0;
                    pausing = true;
                    pauseTime = 0L;
                }
            }
            repaintNow();
        } else {
            // The pause ends once the total passes 1500 ms, and movement then starts with no
            // carried remainder.
            pauseTime += elapsedTime;
            if (pauseTime > 1500L) {
                pauseTime = 0L;
                pausing = false;
            }
        }
    }

    public void layout(int width, int height) {
        // Every layout restarts scrolling from a paused start and re-measures the text at
        // style.left and style.top.
        scrollOffset = 0;
        scrolling = false;
        scrollingLeft = true;
        pausing = true;
        pauseTime = 0L;
        textBounds = new Rect(style.left, style.top, font.stringWidth(text), font.topPadding + font.glyphHeight + font.bottomPadding);

        bounds.width = width;
        int selHeight = 0;
        if (selHeight > textBounds.height) {
            bounds.height = selHeight;
            textBounds.y = (style.top + (selHeight - textBounds.height) / 2);
        } else {
            bounds.height = (textBounds.height + style.top + style.bottom);
            centerX = (style.top + textBounds.height / 2);
        }
        this.clip = style.insetRect(0, 0, bounds.width, bounds.height);

        // Text wider than clip turns scrolling on and forces align to 4, so the x checks below
        // leave it at style.left.
        if (textBounds.width > clip.width) {
            scrolling = true;
            align = 4;
            scrollMode = 0;
        }
        // Bit 1 centres within bounds.width and bit 8 right-aligns one pixel inside style.right; a
        // 60-pixel text in a 100-pixel row centres at x 20.
        if ((align & 1) != 0) {
            textBounds.x = ((bounds.width - textBounds.width) / 2);
        } else if ((align & 8) != 0) {
            textBounds.x = (bounds.width - textBounds.width
                    - style.right - 1);
        }
    }
}
