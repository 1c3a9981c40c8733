/*
 * Edits a single line of at most 16 characters from a phone keypad by multitap. handleKey() maps
 * number and star keys to rows of multiTapChars: repeated presses of one key cycle the uncommitted
 * pendingText, while another key, a cursor or edit action, a pause or a long hold hands it to
 * commitPending(), which inserts it into textBuf at cursorPos. advance() runs the commit and hold
 * timers and rebuilds the inherited text as textBuf plus pendingText, so the scrolling base label
 * can measure and scroll it. While selected, paintContent() draws the text split at the cursor,
 * with the pending character in a highlighted box.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// single line text entry with multitap keypad char selection
public final class TextInput extends ScrollingLabel {

    // keypad map: index 0..9 = number keys, 10 = *, 11 = #
    private static String[][] multiTapChars = new String[][]{{" ", "0"}, {".", "?", "!", ",", "1", "@", "\"", "-", "_", ":", ";", "(", ")", "&", "'", "~"}, {"a", "b", "c", "2", "\u00e4"}, {"d", "e", "f", "3"}, {"g", "h", "i", "4"}, {"j", "k", "l", "5"}, {"m", "n", "o", "6", "\u00f6"}, {"p", "q", "r", "s", "7", "\u00df"}, {"t", "u", "v", "8", "\u00fc"}, {"w", "x", "y", "z", "9"}, {"*", ":", ";", "-", "(", ")", ".", ","}, {}};

    /**
     * Key-state mask of the key being cycled; it is 0 after a commit, which no mapped key uses, so
     * the next press always starts a new row.
     */
    private int lastKeyMask;
    /**
     * multiTapChars row of that key, -1 after a commit; the hold check in advance() accepts only
     * rows 0..9.
     */
    private int lastKeyIndex;
    private int elapsed;
    private int textX;
    /**
     * Milliseconds left before a pending character commits by itself; set to 1200 on each mapped
     * key.
     */
    private int commitTimer;
    /**
     * Milliseconds a number key must stay down before it commits; set to 1080 on every key press.
     */
    private int holdTimer;
    private String pendingText;
    /**
     * Insertion point in textBuf, kept within 0..length.
     */
    private int cursorPos;
    /**
     * Presses of the current key since it was first pressed; the shown character is row[tapCount %
     * row length].
     */
    private int tapCount;
    private boolean upperCase;
    // the committed text, at most maxLength chars
    private StringBuffer textBuf;
    private static final int maxLength = 16;

    public TextInput(int x, int y, String text, Font2 font, int align) {
        super(x, y, text, font, align);
        textBuf = new StringBuffer(text);
        pendingText = "";
    }

    public final int handleKey(int action, int keyCode) {
        holdTimer = 1080;

        // The pending character is committed as it is, so the case change affects only characters
        // typed after it.
        if (keyCode == Canvas.KEY_POUND) { // toggle upper/lowercase
            upperCase = !upperCase;
            commitPending(pendingText);
            return 0;
        }

        int idx = -1;
        int mask = -1;

        // number, star and pound keys map to a multitap row and a key-state mask
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                idx = 0;
                mask = 33554432;
                break;
            case Canvas.KEY_NUM1:
                mask = 65536;
                idx = 1;
                break;
            case Canvas.KEY_NUM2:
                idx = 2;
                mask = 131072;
                break;
            case Canvas.KEY_NUM3:
                idx = 3;
                mask = 262144;
                break;
            case Canvas.KEY_NUM4:
                idx = 4;
                mask = 524288;
                break;
            case Canvas.KEY_NUM5:
                idx = 5;
                mask = 1048576;
                break;
            case Canvas.KEY_NUM6:
                idx = 6;
                mask = 2097152;
                break;
            case Canvas.KEY_NUM7:
                idx = 7;
                mask = 4194304;
                break;
            case Canvas.KEY_NUM8:
                idx = 8;
                mask = 8388608;
                break;
            case Canvas.KEY_NUM9:
                idx = 9;
                mask = 16777216;
                break;
            case Canvas.KEY_STAR:
                idx = 10;
                mask = 134217728;
                break;
            case Canvas.KEY_POUND:
                idx = 11;
                mask = 67108864;
                break;
            default:
                idx = -1;
                mask = -1;
        }

        if (idx >= 0) { // a mapped key was pressed
            // pressing the same key again cycles its chars,
            // a different key commits the pending char into the text first
            if (lastKeyMask == mask) { // key is same so cycle characters
                // Example: pressing key 2 three times shows a, b, c; the fifth press shows the
                // row's fifth entry and the sixth wraps back to a.
                ++tapCount;
                if (multiTapChars[idx].length > 0) {
                    pendingText = multiTapChars[idx][tapCount % multiTapChars[idx].length];
                } else {
                    pendingText = "";
                }
                if (upperCase) {
                    pendingText = pendingText.toUpperCase();
                }
            } else {
                // A different key commits the pending character before its own row starts at
                // tapCount 0.
                commitPending(pendingText);
                lastKeyMask = mask;
                lastKeyIndex = idx;
                tapCount = 0;
                if (multiTapChars[idx].length > 0) {
                    pendingText = multiTapChars[idx][tapCount % multiTapChars[idx].length];
                } else {
                    pendingText = "";
                }
                if (upperCase) {
                    pendingText = pendingText.toUpperCase();
                }
            }
            commitTimer = 1200;
            // A full 16-character text loses its last character here, leaving room for the pending
            // one so the total stays at most 16.
            if (textBuf.length() >= maxLength) {
                textBuf.setLength(maxLength - 1);
            }
            return 0;
        } else {
            // Actions are compared for equality, so combined bits match none of these cases. With
            // nothing pending, 32 moves the cursor right and returns 1 when it is already at the
            // end; with a pending character the press only commits it.
            if (action == 32) {
                if (pendingText.equals("")) {
                    ++cursorPos;
                    if (cursorPos > textBuf.length()) {
                        cursorPos = textBuf.length();
                        return 1;
                    }
                } else {
                    commitPending(pendingText);
                }
                return 0;
            }
            // Action 4 works the same way to the left, returning 1 at position 0.
            if (action == 4) {
                if (pendingText.equals("")) {
                    --cursorPos;
                    if (cursorPos < 0) {
                        cursorPos = 0;
                        return 1;
                    }
                } else {
                    commitPending(pendingText);
                }
                return 0;
            } else if (action != 2 && action != 64) {
                // Actions 32768 and 16384 commit, then delete the character before the cursor;
                // "abc" with the cursor at 3 becomes "ab" with the cursor at 2.
                if (action == 32768 || action == 16384) {
                    commitPending(pendingText);
                    if (cursorPos > 0) {
                        textBuf.deleteCharAt(cursorPos - 1);
                    }
                    --cursorPos;
                    if (cursorPos < 0) {
                        cursorPos = 0;
                    }
                    return 0;
                }
                return 0;
            } else {
                // Actions 2 and 64 commit and return 1; any other unmapped action returns 0
                // without a change.
                commitPending(pendingText);
                return 1;
            }
        }
    }

    // commit pending char into text buffer, reset state, fire callback
    private void commitPending(String letter) {
        // An empty letter inserts nothing but still resets the multitap state, notifies the
        // listener and repaints.
        if (!letter.equals("")) { // if not empty
            // Example: 16 characters with the cursor at 16 and letter x: the text is cut to 15,
            // the cursor clamped to 15, x inserted, giving 16 characters with the cursor at 16, so
            // typing at a full end replaces the last character.
            if (textBuf.length() >= maxLength) {
                textBuf.setLength(maxLength - 1);
            }
            if (cursorPos > textBuf.length()) {
                cursorPos = textBuf.length();
            }
            textBuf.insert(cursorPos, letter);
            cursorPos += letter.length();
            if (textBuf.length() >= maxLength) {
                textBuf.setLength(maxLength);
            }
            if (cursorPos > textBuf.length()) {
                cursorPos = textBuf.length();
            }
        }
        // Clearing these makes the next key start a new row and stops the hold check in advance().
        lastKeyMask = 0;
        lastKeyIndex = -1;
        tapCount = 0;
        pendingText = "";
        if (listener != null) {
            listener.onItemActivated(this);
        }
        repaintNow();
    }

    public final void advance(long delta, long time) {
        if (selected) {
            commitTimer = (int) (commitTimer - delta);
            holdTimer = (int) (holdTimer - delta);

            // a number key held past the hold delay commits the pending text
            if ((MainCanvas.canvas.getKeyStates() & lastKeyMask) != 0 && holdTimer < 0 && lastKeyIndex >= 0 && lastKeyIndex < 10) {
                // MAX_VALUE stops this from firing again until a key press sets it back to 1080.
                holdTimer = Integer.MAX_VALUE;
                commitPending(pendingText);
            }

            if (commitTimer < 0) { // after a longer pause, commit any pending char anyway
                // MAX_VALUE disables the pause commit until the next mapped key sets 1200 again.
                commitTimer = Integer.MAX_VALUE;
                commitPending(pendingText);
            }
        }

        elapsed = (int) (elapsed + delta);
        // The inherited text always holds the committed text followed by the pending character,
        // and its width decides whether the base label scrolls.
        text = (new StringBuffer()).append(textBuf.toString()).append(pendingText).toString();
        textBounds.width = font.stringWidth(text);
        scrolling = textBounds.width > clip.width;
        boolean wasSelected = selected;
        // selected is forced true only for the base update and then restored, so the base update
        // runs whether or not this field is selected.
        selected = true;
        super.advance(delta, time);
        selected = wasSelected;
        repaintNow();
    }

    public final void paintContent(Graphics g) {

        if (selected) { // draw text with inserted cursor + pending char highlighted
            String all = textBuf.toString();
            // split the text at the cursor
            String after;
            String before;
            // A cursor at or past the end leaves all text before it.
            if (cursorPos >= textBuf.length()) {
                before = all;
                after = "";
            } else {
                before = all.substring(0, cursorPos);
                after = all.substring(cursorPos);
            }

            int beforeWidth = font.stringWidth(before);
            textX = clip.x;
            // When the text before the cursor is wider than the clip, everything is shifted left
            // so the cursor stays at the right edge; clip width 100 and before width 130 give
            // textX = clip.x - 30.
            if (beforeWidth > clip.width) {
                textX -= beforeWidth - clip.width;
            }

            int cursorX = textX + beforeWidth;
            int top = clip.y;
            int cursorWidth = font.stringWidth(pendingText) - 1;
            int cursorHeight = clip.height - 1;
            // With nothing pending the box is 1 pixel wide and acts as a plain cursor bar.
            if (cursorWidth <= 0) {
                cursorWidth = 1;
            }

            // In lowercase mode the box starts at the font's capOffset.
            int cursorInset = upperCase ? 0 : font.capOffset;
            g.setColor(0xff00ff);
            g.fillRect(cursorX, top + cursorInset, cursorWidth, cursorHeight - cursorInset);
            g.setColor(0xff0000);
            g.drawRect(cursorX, top + cursorInset, cursorWidth, cursorHeight - cursorInset);
            // The three parts are drawn end to end, so the pending character appears between
            // before and after.
            font.drawString(g, before, textX, top + font.topPadding, 0);
            font.drawString(g, pendingText, textX + beforeWidth, top + font.topPadding, 0);
            font.drawString(g, after, textX + beforeWidth + font.stringWidth(pendingText), top + font.topPadding, 0);
        } else {
            super.paintContent(g);
        }
    }

    // returns the committed text
    public final String getText() {
        return textBuf.toString();
    }

    // size the field to an empty line of text plus the style's padding
    public final void layout(int maxWidth, int maxHeight) {
        int extra = 0;
        StringBuffer empty = new StringBuffer();
        // The width is measured on an empty string plus 1, so the field's size does not depend on
        // its contents; longer text is handled by scrolling in advance().
        int textWidth = font.stringWidth(empty.toString()) + 1;
        textBounds = new Rect(style.left, style.top, textWidth, font.topPadding + font.glyphHeight + font.bottomPadding);
        bounds.width = textBounds.width + style.left + style.right;
        bounds.height = textBounds.height + style.top + style.bottom;
        if (bounds.width > maxWidth) {
            bounds.width = maxWidth;
        }

        // clip is the area inside the style's padding.
        clip = style.insetRect(0, 0, bounds.width, bounds.height);
        // Align bit 1 centres the text box and bit 8 right-aligns it inside the right padding;
        // otherwise it starts at style.left.
        if ((align & 1) != 0) {
            textBounds.x = (bounds.width - textBounds.width) / 2;
        } else if ((align & 8) != 0) {
            textBounds.x = bounds.width - textBounds.width - style.right - 1;
        }
    }

    public final void setFocusIndex(int index) {
        // Focus index 0 commits the pending character.
        if (index == 0) {
            commitPending(pendingText);
        }
    }

    public final void setFocused(boolean focused) {
        super.setFocused(focused);
        // Gaining or losing focus puts the cursor at the end of the committed text.
        cursorPos = textBuf.length();
        fireEvent(3);
    }
}
