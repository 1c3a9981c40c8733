/*
 * Drives screen switching and the shared transition state for all forms. switchToForm and
 * switchToCanvas record the target and set state3. update advances progress over 750 ms per
 * transition and calls swapScreen to build and install the new screen, and ItemScreen paints from
 * the same state3 and progress. Keys pressed in the interactive state are queued by keyPressed and
 * replayed on the next update. paint sets transitioning, so the transition clock starts only once
 * a frame has been drawn.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen2 extends Container implements ItemListener, Screen {
    /**
     * Shared screen state: 0 is interactive, 1 the incoming transition counting progress down from
     * 100, 2 the outgoing transition counting up from 0, 3 a loading frame, and 4 a swap due on
     * this update.
     */
    public static int state3 = 0;
    public static int progress = 0;
    private static StreetBiker game = null;
    private static Screen2 current = null;
    /**
     * Target of the next swap; the switch methods set exactly one of the two ids, and swapScreen
     * checks the canvas id first.
     */
    private static int pendingFormId = -1;
    private static int pendingCanvasId = -1;
    private static int pendingFlags = 0;
    private static long elapsed = 0;
    /**
     * Index of the last queued key, or -1 when the queue is empty; the two arrays hold at most
     * five keys.
     */
    private static int queueSize = -1;
    private static int[] queueKeys = new int[5];
    private static int[] queueValues = new int[5];
    /**
     * Lets state 3 last for one requested repaint before the swap.
     */
    private static boolean skipFrame = false;
    private boolean queueLock = false;
    /**
     * transitioning stays false from resetProgress until the next paint; done marks that progress
     * has reached its end once.
     */
    private static boolean transitioning = false;
    private static boolean done = false;

    public static void setGame(StreetBiker midlet) {
        game = midlet;
    }

    public static void switchToForm(int formId, int flags) {
        pendingFormId = formId;
        pendingCanvasId = -1;
        setFlags(flags);
    }

    public static void switchToCanvas(int canvasId, int flags) {
        pendingFormId = -1;
        pendingCanvasId = canvasId;
        // A canvas switch always passes 2, so it always runs the outgoing transition.
        setFlags(2);
    }

    private static void setFlags(int flags) {
        pendingFlags = flags;
        // With no current form, the first form is installed at once without a transition.
        if (current == null && pendingFormId != -1) {
            swapScreen();
        } else if ((pendingFlags & 2) != 0) {
            resetProgress(2);
            state3 = 2;
        } else if ((pendingFlags & 4) != 0) {
            state3 = 3;
        } else {
            state3 = 4;
        }
    }

    public final void update(long delta, long time) {
        if (state3 == 2) {
            if (transitioning) {
                elapsed += delta;
                // 16.16 fixed-point percentage of the 750 ms transition, rounded
                int p = (int) ((((elapsed * (long) 100) << 16) << 16) / ((long) 750 << 16) + 32768) >> 16;
                // Example: 375 ms elapsed gives (37500 << 16) / 750 = 50 << 16, plus a half for
                // rounding, shifted back to 50.
                progress = p;
                // After progress first reaches 100, one more frame is advanced with done set; the
                // next update then moves to loading or straight to the swap.
                if (p < 100 || !done) {
                    if (progress >= 100) {
                        progress = 100;
                        done = true;
                    }
                    queueSize = -1;
                    advance(delta, time);
                } else {
                    progress = 100;
                    if ((pendingFlags & 4) != 0) {
                        state3 = 3;
                    } else {
                        state3 = 4;
                    }
                }
            }
            fireEvent(3);
        }
        // These blocks are not exclusive: a state set above is handled later in the same call, so
        // a change to 4 swaps at once.
        if (state3 == 3) {
            // The first update in state 3 fires one repaint of the loading frame, and the second
            // moves on to the swap.
            if (!skipFrame) {
                fireEvent(3);
                skipFrame = true;
            } else if (skipFrame) {
                state3 = 4;
                skipFrame = false;
            }
        }
        if (state3 == 4) {
            swapScreen();
        } else if (state3 == 1) {
            if (transitioning) {
                elapsed += delta;
                // Example: 375 ms gives 100 - 50 = 50; past 750 ms the value goes negative and is
                // held at 0.
                int p2 = 100 - ((int) ((((long) 100) * elapsed) / 750));
                if (progress <= 0 || p2 > 0) {
                    progress = p2;
                } else {
                    progress = 0;
                }
                // On the first negative value progress is clamped to 0 and done is set; only the
                // next negative value ends the transition in state 0, so the last frame is drawn
                // at 0.
                if (progress >= 0 || !done) {
                    if (progress < 0) {
                        progress = 0;
                        done = true;
                    }
                    queueSize = -1;
                    advance(delta, time);
                } else {
                    progress = 0;
                    queueSize = -1;
                    state3 = 0;
                    fireEvent(3);
                }
            }
            fireEvent(3);
        }
        if (state3 == 0) {
            // Keys queued during the interactive state are replayed in arrival order before the
            // screen advances.
            if (queueSize != -1) {
                for (int i = 0; i <= queueSize; i++) {
                    handleKey(queueKeys[i], queueValues[i]);
                }
                queueSize = -1;
            }
            advance(delta, time);
        }
        if (state != 0) {
            MainCanvas.canvas.dispose();
        }
    }

    private static void swapScreen() {
        if (pendingCanvasId != -1) {
            Screen canvas = null;
            // A canvas replaces the form entirely: the old form is hidden and current is cleared,
            // so the next form switch takes the no-current path and swaps at once.
            if (current != null) {
                canvas = StreetBiker.createCanvas(pendingCanvasId);
                current.hideNotify();
                current = null;
            } else {
                canvas = StreetBiker.createCanvas(pendingCanvasId);
            }
            new StringBuffer().append("Form.switchIt(): IAction.getCanvas(").append(pendingCanvasId).append(", ").append(", .., ..) == null");
            MainCanvas.canvas.setScreen(canvas);
        } else {
            if (current != null) {
                // The new form is created before the old one is hidden, and the old one's focus is
                // reset to its first item.
                Screen2 res = game.createWindow(pendingFormId);
                current.setFocusIndex(0);
                current.hideNotify();
                current = res;
            } else {
                current = game.createWindow(pendingFormId);
            }
            new StringBuffer().append("Form.switchIt(): IAction.getForm(").append(pendingFormId).append(", .., ..) == null");
            // Flag 1 starts the incoming transition from progress 100; without it the new form
            // becomes interactive at once with the key queue cleared.
            if ((pendingFlags & 1) != 0) {
                resetProgress(1);
                state3 = 1;
            } else {
                queueSize = -1;
                state3 = 0;
                current.fireEvent(3);
            }
            MainCanvas.canvas.setScreen(current);
        }
        System.gc();
    }

    private static void resetProgress(int mode) {
        // Mode 1 prepares the incoming transition at 100 and mode 2 the outgoing one at 0; both
        // restart the clock, which stays stopped until the next paint.
        if ((mode & 1) != 0) {
            elapsed = 0;
            progress = 100;
            transitioning = false;
            done = false;
        } else if ((mode & 2) != 0) {
            elapsed = 0;
            progress = 0;
            transitioning = false;
            done = false;
        }
    }

    public final void keyPressed(int x, int y) {
        // x and y are queued as the key code and value that update later passes to handleKey. Keys
        // are queued only while interactive, and a sixth key before the next update is dropped.
        if (!this.queueLock && state3 == 0) {
            this.queueLock = true;
            if (queueSize + 1 < 5) {
                queueKeys[queueSize + 1] = x;
                queueValues[queueSize + 1] = y;
                queueSize++;
            }
            this.queueLock = false;
        }
    }

    public static Screen2 getCurrent() {
        return current;
    }

    public Screen2(int width, int height) {
        super(width, height);
        super.focusable = true;
        setFocused(true);
    }

    public void hideNotify() {
    }

    public final void setSize(int width, int height) {
        // Layout runs only when the size actually changes.
        if (super.bounds.width != width || super.bounds.height != height) {
            layout(width, height);
            if (state != 0) {
                MainCanvas.canvas.dispose();
            }
        }
    }

    public final void paint(Graphics g) {
        paintContent(g);
        fireEvent(0);
        transitioning = true;
    }

    public final void dispose() {
        fireEvent(3);
    }

    public final void reset() {
    }

    /**
     * Every listener callback throws Error, so a form must never be registered as an item
     * listener.
     */
    public final void onItemSelected(LayoutItem item) {
        throw new Error("40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
    }

    public final void onFocusChanged(LayoutItem item, LayoutItem item2) {
        throw new Error("40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
    }

    public final void onItemActivated(LayoutItem item) {
        throw new Error("40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
    }

    public final void onIndexChanged(int index) {
        throw new Error("40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
    }
}
