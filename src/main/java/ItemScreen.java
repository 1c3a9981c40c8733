/*
 * Draws a screen of stacked items with a bottom bar of soft-key labels, and routes key presses
 * between the focused item, the two soft keys and focus navigation. init must run before layout or
 * painting, because it sets the shared font and the bar height that layout takes off the clip.
 * layout places items from the top, from the bottom and in the gap between them. setSoftKeys and
 * setTitle decide what the soft keys report to the listener. paintContent switches on Screen2's
 * shared state3 to draw the bar, a loading frame or the sliding transition bars driven by
 * progress.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemScreen extends Screen2 implements LapCounts {
    /**
     * Font shared by every ItemScreen and set only by init; all bar text and the loading text are
     * drawn with it.
     */
    private static Font2 renderer = null;
    /**
     * Key-code bit that marks the left soft key; the right soft key is tested with the literal
     * 16384.
     */
    private int leftSoftKey = 8192;
    /**
     * Height of the bottom bar, computed by init and taken off the item area in layout; it stays 0
     * until init runs.
     */
    private static int bottomBarHeight = 0;
    /**
     * Each soft key's mode is read by handleKey as Integer.MAX_VALUE, 2147483646 or 2147483644,
     * and is -1 after construction.
     */
    private int rightMode;
    private int rightId;
    private int rightTarget;
    /**
     * Right-aligned bar text, taken from the second soft-key label.
     */
    private String footer;
    private int leftMode;
    private int leftId;
    private int leftTarget;
    private static Padding barPadding;
    private Wrapper barSkin;
    /**
     * Left-aligned bar text, centred instead when titleOnly is set.
     */
    private String title;
    /**
     * Set by setTitle; then every key also reports this screen through onItemSelected, the footer
     * is hidden and the title is centred.
     */
    private boolean titleOnly;

    static {
        // The bar padding starts as DEFAULT_STYLE and is replaced only when init gets a non-null
        // padding.
        barPadding = DEFAULT_STYLE;
    }

    public ItemScreen(int iWidth, int iHeight) {
        super(iWidth, iHeight);
        this.title = null;
        this.footer = null;
        this.leftId = -1;
        this.leftTarget = -1;
        this.leftMode = -1;
        this.rightTarget = -1;
        this.rightId = -1;
        this.rightMode = -1;
        this.barSkin = null;
        this.titleOnly = false;
    }

    public static void init(Font2 font, Padding padding) {
        renderer = font;
        if (padding != null) {
            barPadding = padding;
        }
        // Example: a line height of 12 with top and bottom padding of 2 gives a 16-pixel bar. A
        // null font fails here.
        bottomBarHeight = renderer.lineHeight + barPadding.top + barPadding.bottom;
    }

    public final void setSoftKeys(int leftId, int leftTarget, String s1, int leftMode, int rightId, int rightTarget, String s2, int rightMode) {
        this.leftId = leftId;
        this.leftTarget = leftTarget;
        this.leftMode = leftMode;
        this.rightId = rightId;
        this.rightTarget = rightTarget;
        this.rightMode = rightMode;
        setTexts(s1, s2);
    }

    public final void setTexts(String s1, String s2) {
        if (s1 == null) {
            s1 = "";
        }
        if (s2 == null) {
            s2 = "";
        }
        this.title = s1;
        this.footer = s2;
        fireEvent(2);
    }

    public final void setTitle(String s, int i) {
        // The left soft key gets mode 2147483646 with target 5, so pressing it reports index 5 to
        // onIndexChanged; the right key gets mode -1 and is consumed without a report.
        setSoftKeys(-1, 5, s, Integer.MAX_VALUE - 1, -1, -1, null, -1);
        // setSoftKeys has already turned the null footer into an empty string, and it is not drawn
        // while titleOnly is set.
        this.titleOnly = true;
        this.title = s;
    }

    public final void setBarSkin(Wrapper skin) {
        this.barSkin = skin;
        fireEvent(2);
    }

    /**
     * Returns 0 when the key was used and 1 when not; the focused item, then the soft keys, then
     * up and down navigation get the key in that order.
     */
    public final int handleKey(int code, int param) {
        LayoutItem focused = null;
        // In title-only mode every key, soft or not, first reports this screen as selected, and
        // handling then goes on.
        if (this.titleOnly && this.listener != null) {
            this.listener.onItemSelected(this);
        }
        // Focus gets the key first unless the code carries a soft-key bit whose side is not in the
        // 2147483644 mode.
        if (this.focusIndex != -1 && ((code & this.leftSoftKey) == 0 || this.leftMode == 2147483644) && ((code & 16384) == 0 || this.rightMode == 2147483644)) {
            focused = getItem(this.focusIndex);
            // If the focused item uses the key, its state is raised into this screen and nothing
            // else sees the key.
            if (focused.handleKey(code, param) == 0) {
                super.raiseState(focused.getState());
                return 0;
            }
        }
        // Without a listener, soft-key bits are not consumed here and fall through to focus
        // navigation.
        if (this.listener != null) {
            if ((code & this.leftSoftKey) != 0) {
                // The modes: Integer.MAX_VALUE selects a label built from id and target,
                // 2147483646 reports the target as an index; any other mode consumes the key
                // silently.
                if (this.leftMode == Integer.MAX_VALUE) {
                    this.listener.onItemSelected(new ScrollingLabel(this.leftId, this.leftTarget, null, null, 0));
                } else if (this.leftMode == 2147483646) {
                    this.listener.onIndexChanged(this.leftTarget);
                }
                return 0;
            } else if ((code & 16384) != 0) {
                if (this.rightMode == Integer.MAX_VALUE) {
                    this.listener.onItemSelected(new ScrollingLabel(this.rightId, this.rightTarget, null, null, 0));
                } else if (this.rightMode == 2147483646) {
                    this.listener.onIndexChanged(this.rightTarget);
                }
                return 0;
            }
        }
        int newFocusIndex = -1;
        // Bit 2 moves focus back and bit 64 forward; when both are set, bit 2 wins. No focusable
        // item in that direction returns 1, so the caller can handle the key.
        if ((code & 2) != 0) {
            newFocusIndex = findPrevFocusable(0);
        } else if ((code & 64) != 0) {
            newFocusIndex = findNextFocusable(0);
        }
        if (newFocusIndex == -1) {
            return 1;
        }
        int oldFocusIndex = this.focusIndex;
        // Focus moves even without a listener; a listener is then told the newly focused item.
        changeFocus(newFocusIndex);
        if (this.listener == null) {
            return 0;
        }
        focused = getItem(this.focusIndex);
        if (oldFocusIndex != -1) {
            getItem(oldFocusIndex);
        }
        this.listener.onFocusChanged(focused, this);
        return 0;
    }

    public final void paintContent(Graphics g) {
        // state3 is shared with Screen2: 3 is the loading frame, 0 the normal screen, and 1 and 2
        // the two transition directions.
        if (state3 == 3) {
            g.setColor(0);
            g.fillRect(0, 0, bounds.width, bounds.height);
            renderer.drawString(g, "LOADING", bounds.width / 2, bounds.height / 2, 3);
        } else if (state3 == 0) {
            paintBottomBar(g);
        } else if (state3 == 1 || state3 == 2) {
            int prg = progress;
            paintBottomBar(g);
            new StringBuffer().append("").append(progress);
            // direction is half the canvas width, negative for state 1 and positive for state 2,
            // and scales how far each bar starts from its resting x.
            int direction = state3 == 1 ? -MainCanvas.width / 2 : MainCanvas.width / 2;
            // At 100 the whole canvas is filled first, so the bars end on a solid background.
            if (progress == 100) {
                g.setColor(1382691);
                g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            }
            g.setColor(1382691);
            // A bar of the form base + direction*(-k) + direction*k*prg/100 starts k*direction to
            // one side and reaches base at prg 100; the form base + direction*k -
            // direction*k*prg/100 starts on the other side. Example: width 240 in state 2 gives
            // direction 120, so this bar is at x -600 at prg 0, -300 at 50 and 0 at 100.
            g.fillRect((direction * -5) + (((direction * 5) * prg) / 100), 0, MainCanvas.width / 2, MainCanvas.height);
            g.setColor(3688020);
            g.fillRect((direction * 3) - (((direction * 3) * prg) / 100), 0, MainCanvas.width / 2, MainCanvas.height);
            g.setColor(1382691);
            g.fillRect((direction * -4) + (((direction * 4) * prg) / 100), 0, MainCanvas.width / 2, MainCanvas.height);
            g.setColor(3688020);
            g.fillRect((direction * 6) - (((direction * 6) * prg) / 100), 0, MainCanvas.width / 2, MainCanvas.height);
            // The remaining bars rest at fractions of the width and use different multipliers, so
            // they move from both sides at different speeds.
            int offset0 = 0 * MainCanvas.width;
            g.setColor(3688020);
            g.fillRect((offset0 / 4) + (direction * -5) + (((direction * 5) * prg) / 100), 0, MainCanvas.width / 3, MainCanvas.height);
            int offset1 = 1 * MainCanvas.width;
            g.setColor(3688020);
            g.fillRect((offset1 / 4) + (direction * 6) - (((direction * 6) * prg) / 100), 0, MainCanvas.width / 3, MainCanvas.height);
            int offset2 = 2 * MainCanvas.width;
            g.setColor(3688020);
            g.fillRect((offset2 / 4) + (direction * -2) + (((direction * 2) * prg) / 100), 0, MainCanvas.width / 3, MainCanvas.height);
            int offset3 = 3 * MainCanvas.width;
            g.setColor(3688020);
            g.fillRect((offset3 / 4) + (direction * 3) - (((direction * 3) * prg) / 100), 0, MainCanvas.width / 3, MainCanvas.height);
            int offset4 = (3 * MainCanvas.width) / 8;
            g.setColor(1382691);
            g.fillRect(offset4 + (direction * -3) + (((direction * 3) * prg) / 100), 0, MainCanvas.width / 4, MainCanvas.height);
            int offset5 = (7 * MainCanvas.width) / 36;
            g.setColor(1382691);
            g.fillRect(offset5 + (direction * 5) - (((direction * 5) * prg) / 100), 0, MainCanvas.width / 12, MainCanvas.height);
            int offset6 = (26 * MainCanvas.width) / 36;
            g.setColor(1382691);
            g.fillRect(offset6 + (direction * -2) + (((direction * 2) * prg) / 100), 0, MainCanvas.width / 12, MainCanvas.height);
            int offset7 = (3 * MainCanvas.width) / 36;
            g.setColor(1382691);
            g.fillRect(offset7 + (direction * 4) - (((direction * 4) * prg) / 100), 0, MainCanvas.width / 36, MainCanvas.height);
            int offset8 = (32 * MainCanvas.width) / 36;
            g.setColor(1382691);
            g.fillRect(offset8 + (direction * -3) + (((direction * 3) * prg) / 100), 0, MainCanvas.width / 36, MainCanvas.height);
            // Once progress is 100, the text of string 15 is drawn at the canvas centre over the
            // bars.
            if (progress == 100) {
                renderer.drawString(g, StreetBiker.getString(15), MainCanvas.canvas.getWidth() / 2, MainCanvas.canvas.getHeight() / 2, 3);
            }
        }
    }

    private void paintBottomBar(Graphics g) {
        // The state is read before the inherited painting, and the bar is drawn only when it is 2
        // or 3.
        int state = super.state;
        super.paintContent(g);
        if (state == 2 || state == 3) {
            // The clip is narrowed to the bar strip and restored after drawing, so later painting
            // is not limited to it.
            Rect prevClip = Rect.fromClip(g);
            g.setClip(super.bounds.x, super.bounds.y + super.bounds.height - bottomBarHeight, super.bounds.width, bottomBarHeight);
            // A skin set by setBarSkin takes priority over the container's own skin; with neither,
            // only the text is drawn.
            if (this.barSkin != null) {
                this.barSkin.paint(g, super.bounds.x, (super.bounds.y + super.bounds.height) - bottomBarHeight, super.bounds.width, bottomBarHeight, 0, false);
            } else if (super.skin != null) {
                super.skin.paint(g, super.bounds.x, (super.bounds.y + super.bounds.height) - bottomBarHeight, super.bounds.width, bottomBarHeight, 0, false);
            }
            if (this.title != null) {
                if (!this.titleOnly) {
                    // The baseline sits at the bar top plus the top padding plus the font ascent,
                    // the same for all three texts.
                    renderer.drawString(g, this.title, super.bounds.x + barPadding.left, (super.bounds.y + super.bounds.height) - bottomBarHeight + barPadding.top + renderer.ascent, Graphics.BASELINE | Graphics.LEFT);
                } else {
                    // In the centred form, x is bounds.x plus half the width left after both
                    // paddings.
                    renderer.drawString(g, this.title, super.bounds.x + ((super.bounds.width - barPadding.left) - barPadding.right) / 2, (super.bounds.y + super.bounds.height) - bottomBarHeight + barPadding.top + renderer.ascent, Graphics.BASELINE | Graphics.HCENTER);
                }
            }
            if (this.footer != null && !this.titleOnly) {
                // The footer is right-aligned one pixel inside the right padding.
                renderer.drawString(g, this.footer, ((super.bounds.x + super.bounds.width) - barPadding.right) - 1, (super.bounds.y + super.bounds.height) - bottomBarHeight + barPadding.top + renderer.ascent, Graphics.BASELINE | Graphics.RIGHT);
            }
            prevClip.applyClip(g);
        }
    }

    public final void layout(int width, int height) {
        super.layout(width, height);
        // Items only get the clip height minus the bar, so none overlap the bottom bar.
        super.clip.height -= bottomBarHeight;
        int heightSoFar = 0;
        int heightLimit = super.clip.height;
        // Focus is recomputed on each layout and goes to the first focusable item in list order.
        super.focusIndex = -1;
        int topFiller = -1;
        for (int i = 0; i < super.items.size(); i++) {
            LayoutItem item = getItem(i);
            if (super.focusIndex == -1 && item.isFocusable()) {
                super.focusIndex = i;
            }
            // Items placed 1 are fillers; only the first is deferred, and later ones are
            // laid out normally.
            if (item.getPlacement() != 1 || topFiller >= 0) {
                // Each item is offered only the height still free below the items stacked so far.
                item.layout(super.clip.width, heightLimit - heightSoFar);
                Rect bounds = item.getBounds();
                // Items placed 0 stack from the top, centred horizontally; the others are laid out
                // but not offset here.
                if (item.getPlacement() == 0) {
                    item.setOffset((super.clip.width - bounds.width) / 2, heightSoFar);
                    heightSoFar += bounds.height;
                }
            } else {
                topFiller = i;
            }
        }
        // Items placed 2 at the end of the list stack upward from the bottom; the loop stops at the
        // first other item.
        for (int j = super.items.size() - 1; j >= 0; j--) {
            LayoutItem item2 = getItem(j);
            Rect bounds2 = item2.getBounds();
            if (item2.getPlacement() != 2) {
                break;
            }
            // Each bottom item lowers heightLimit, so the next one up stacks above it.
            heightLimit -= bounds2.height;
            item2.setOffset((super.clip.width - bounds2.width) / 2, heightLimit);
        }
        // The deferred filler gets the gap between the top and bottom stacks and is centred in it.
        // Example: a clip height of 200 with top items 60 high and bottom items 40 high leaves a
        // gap of 100, so a filler 50 high is placed at y 60 + (100 - 50) / 2 = 85.
        if (topFiller >= 0) {
            LayoutItem fill = getItem(topFiller);
            fill.layout(super.clip.width, heightLimit - heightSoFar);
            fill.setOffset((super.clip.width - fill.getBounds().width) / 2, heightSoFar + ((heightLimit - heightSoFar) - fill.getBounds().height) / 2);
            // The filler takes focus only when no other item is focusable, and it is then marked
            // focused directly.
            if (super.focusIndex == -1 && fill.isFocusable()) {
                super.focusIndex = topFiller;
                fill.setFocused(true);
                super.focusable = true;
            }
        }
        fireEvent(2);
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    public final boolean isFinished() {
        return false;
    }
}
