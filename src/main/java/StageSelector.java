/*
 * Shows the stage picker for the current difficulty: a stage image with one overlay frame per open
 * stage and a highlight frame for the selected one, the selected stage's title in corner brackets,
 * and its best time and best lap. layout() must run before painting or advancing, since it
 * allocates the corner-marker arrays and places everything. advance() drives a three-phase intro
 * kept in state2: corner markers ease from the image centre out to its corners, then the content
 * flickers in, then it stays shown. handleKey() moves the selection, reports a choice to the
 * listener only after the intro, and watches for a four-key sequence that raises stored progress.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// stage selector: wheel image with overlay frames, stage title and best times
public final class StageSelector extends Item implements LapCounts {

    /**
     * Stage image; the overlay sprite is placed at its top-left corner and draws its frames over
     * it.
     */
    private Image image;
    private AnimatedSprite overlay;

    private int originX; // image x
    private int originY; // image y
    /**
     * Top of the text block, one rowGap below the image.
     */
    private int valueY;
    /**
     * Length of each corner-marker arm, set in layout() to a sixth of the image height; the title
     * brackets use half of it.
     */
    private int spokeSize = 0;
    /**
     * Thickness of every marker and bracket line, and the outward offset of the top and left
     * corner targets.
     */
    private int spokeGap = 1;

    /**
     * Number of cheatKeys matched in a row so far; any key that misses the next one resets it to
     * 0.
     */
    private int keyStep = 0;
    // secret key sequence that unlocks every stage
    private static final int[] cheatKeys = new int[]{512, 32, 4, 2048};
    // animated corner markers
    private long[] currentPos;
    /**
     * Corner coordinates in 16.16 fixed point, as (x, y) pairs for top-left, top-right,
     * bottom-left and bottom-right; deltas holds the offset from each corner to the image centre,
     * so targetPos + deltas is where a marker starts.
     */
    private long[] targetPos;
    private long[] deltas;
    /**
     * Milliseconds spent in the current intro phase; reset to 0 when phase 0 ends.
     */
    private long elapsed;
    /**
     * Time since the last animation step; work happens only once it passes 40 ms.
     */
    private long frameTimer;
    /**
     * Phase-1 percentage 0..100, compared against nextRandom100 in paintContent.
     */
    private int progress;
    /**
     * Intro phase: 0 markers moving, 1 content flickering in, 2 settled; a stage can be chosen
     * only in phase 2.
     */
    private int state2 = 0;
    /**
     * Highest selectable stage index, read once in the constructor, so later progress changes show
     * only in a newly built selector.
     */
    private int maxIndex;
    private Font2 valueFont;
    private Font2 labelFont;
    /**
     * Height reserved for the record text: three label lines in the compact layout, six otherwise.
     */
    private int labelY;
    /**
     * Compact layout flag; set by layout() when the height is under 140 and not cleared by a
     * later, taller layout.
     */
    private boolean showLabels = false;
    /**
     * In the compact layout, picks the record that is drawn: false the best time, true the best
     * lap.
     */
    private boolean blinkFlag = false;
    private int blinkCounter = 0;
    /**
     * Equal vertical gap above the image, between the image and the text, and below the text.
     */
    private int rowGap = 3;

    public StageSelector(int id, int stage, Font2 valueFont, Font2 labelFont) {
        super(21, stage);
        this.labelFont = labelFont;
        this.valueFont = valueFont;

        try {
            // The stage image and the overlay sheet are fetched from StreetBiker by id; the
            // overlay's frame data is read from the /overlay.ssd resource.
            image = StreetBiker.getImage(36);
            Image overlayImage = StreetBiker.getImage(37);
            overlay = new AnimatedSprite(overlayImage, this.getClass().getResourceAsStream("/overlay.ssd"));
            // The number of stages offered is the stored progress of the current difficulty. A
            // locked difficulty (-1) lets the loops below run zero times.
            maxIndex = GameConfig.getInstance().getLastOpenStage(GameConfig.getInstance().difficulty);
            // value holds the selected stage index and must stay within 0..maxIndex.
            if (value > maxIndex) value = 0;
        } catch (IOException e) {
        }
        focusable = true;
    }

    // image and text block are spread with equal vertical gaps; the image is centered horizontally
    public final void layout(int width, int height) {
        bounds.width = width;
        bounds.height = height;
        // A height under 140 switches to the compact layout, where the two records share one
        // position and take turns.
        if (height < 140) showLabels = true;
        if (showLabels) {
            labelY = labelFont.lineHeight * 3 - labelFont.bottomPadding;
        } else {
            labelY = labelFont.lineHeight * 6 - labelFont.bottomPadding;
        }
        // Example: height 200, labelY 60 and an 80-pixel image give rowGap (200-60-80)/3 = 20, so
        // the image spans 20..100 and valueY is 120.
        rowGap = (bounds.height - labelY - image.getHeight()) / 3;
        originX = (width - image.getWidth()) / 2;
        originY = rowGap;
        valueY = originY + image.getHeight() + rowGap;
        spokeSize = image.getHeight() / 6;
        overlay.setPosition(originX, originY);
        targetPos = new long[8];
        deltas = new long[8];
        currentPos = new long[8];
        // Half the image size in 16.16 fixed point; each corner's delta points from the corner
        // toward the centre, negative for the right and bottom corners.
        long l = (long) (image.getWidth() / 2) << 16;
        long l1 = (long) (image.getHeight() / 2) << 16;
        // Top and left targets sit spokeGap outside the image, right and bottom ones on the first
        // pixel past it, so the marker arms frame the image without covering it.
        targetPos[0] = (long) (originX - spokeGap) << 16;
        targetPos[1] = (long) (originY - spokeGap) << 16;
        deltas[0] = l;
        deltas[1] = l1;
        targetPos[2] = (long) (originX + image.getWidth()) << 16;
        targetPos[3] = (long) (originY - spokeGap) << 16;
        deltas[2] = -l;
        deltas[3] = l1;
        targetPos[4] = (long) (originX - spokeGap) << 16;
        targetPos[5] = (long) (originY + image.getHeight()) << 16;
        deltas[4] = l;
        deltas[5] = -l1;
        targetPos[6] = (long) (originX + image.getWidth()) << 16;
        targetPos[7] = (long) (originY + image.getHeight()) << 16;
        deltas[6] = -l;
        deltas[7] = -l1;
        fireEvent(2);
    }

    public final void paintContent(Graphics g) {
        super.paintContent(g);
        boolean visible = false;
        // In phase 1 each frame shows the content with chance (progress+1)/100, since
        // nextRandom100 returns 0..99; progress 30 gives 31 in 100.
        if (state2 == 1) visible = RandomUtil.nextRandom100(100) <= progress;
        else if (state2 == 2) visible = true;

        if (visible) {
            g.drawImage(image, originX, originY, 0);

            // Frames 0..maxIndex mark each open stage; frame 5 + value then marks the selected
            // one.
            for (int frame = 0; frame <= maxIndex; ++frame) {
                overlay.setFrame(frame);
                overlay.paint(g);
            }

            overlay.setFrame(5 + value);
            overlay.paint(g);

            int titleY = valueY + labelFont.capOffset;
            // Stage titles are the strings from id 29 on, indexed by value.
            valueFont.drawString(g, StreetBiker.getString(29 + value), bounds.width / 2, titleY, Graphics.HCENTER | Graphics.TOP);
            int titleWidth = valueFont.stringWidth(StreetBiker.getString(29 + value));
            int margin = valueFont.lineHeight / 2;
            int cornerLength = spokeSize / 2;

            // corner brackets around the title
            g.setColor(0xffffff);
            // The eight rectangles form L-shaped brackets at the four corners of a box that
            // reaches margin beyond the title on each side, each arm cornerLength long and
            // spokeGap thick.
            g.fillRect((bounds.width - titleWidth) / 2 - margin, titleY - margin, cornerLength, spokeGap);
            g.fillRect((bounds.width - titleWidth) / 2 - margin, titleY - margin, spokeGap, cornerLength);
            g.fillRect((bounds.width + titleWidth) / 2 + margin - cornerLength, titleY - margin, cornerLength, spokeGap);
            g.fillRect((bounds.width + titleWidth) / 2 + margin, titleY - margin, spokeGap, cornerLength);
            g.fillRect((bounds.width - titleWidth) / 2 - margin, titleY + valueFont.lineHeight, cornerLength, spokeGap);
            g.fillRect((bounds.width - titleWidth) / 2 - margin, titleY + valueFont.lineHeight - cornerLength, spokeGap, cornerLength);
            g.fillRect((bounds.width + titleWidth) / 2 + margin - cornerLength, titleY + valueFont.lineHeight, cornerLength, spokeGap);
            g.fillRect((bounds.width + titleWidth) / 2 + margin, titleY + valueFont.lineHeight - cornerLength, spokeGap, cornerLength);

            // The full layout adds half a line before each record and stacks best time and best
            // lap; the compact one draws only one of them at the same place, chosen by blinkFlag.
            int textY = titleY + valueFont.lineHeight;
            if (!showLabels) textY += labelFont.lineHeight / 2;
            if (!showLabels || !blinkFlag) {
                labelFont.drawString(g, StreetBiker.getString(84), bounds.width / 2, textY, Graphics.HCENTER | Graphics.TOP);
                // Only slot 0 of the stage's best times is shown.
                labelFont.drawString(g, Game.formatTime(GameConfig.getInstance().getTimes(value)[0]), bounds.width / 2, textY + labelFont.lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
            if (!showLabels) textY = textY + 2 * labelFont.lineHeight + labelFont.lineHeight / 2;
            if (!showLabels || blinkFlag) {
                labelFont.drawString(g, StreetBiker.getString(83), bounds.width / 2, textY, Graphics.HCENTER | Graphics.TOP);
                labelFont.drawString(g, Game.formatTime(GameConfig.getInstance().getBestLaps(value)[0]), bounds.width / 2, textY + labelFont.lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }
        g.setColor(0xffffff);
        // Corner markers are drawn in every phase, even while the content is hidden. The cast
        // applies before >> 16, so each fixed-point value must fit an int, meaning pixel
        // coordinates under 32768. Right and bottom arms are moved back by spokeSize - 1 so they
        // grow inward from the corner point.
        g.fillRect((int) currentPos[0] >> 16, (int) currentPos[1] >> 16, spokeSize, spokeGap);
        g.fillRect((int) currentPos[0] >> 16, (int) currentPos[1] >> 16, spokeGap, spokeSize);
        g.fillRect(((int) currentPos[2] >> 16) - spokeSize + 1, (int) currentPos[3] >> 16, spokeSize, spokeGap);
        g.fillRect((int) currentPos[2] >> 16, (int) currentPos[3] >> 16, spokeGap, spokeSize);
        g.fillRect((int) currentPos[4] >> 16, (int) currentPos[5] >> 16, spokeSize, spokeGap);
        g.fillRect((int) currentPos[4] >> 16, ((int) currentPos[5] >> 16) - spokeSize + 1, spokeGap, spokeSize);
        g.fillRect(((int) currentPos[6] >> 16) - spokeSize + 1, (int) currentPos[7] >> 16, spokeSize, spokeGap);
        g.fillRect((int) currentPos[6] >> 16, ((int) currentPos[7] >> 16) - spokeSize + 1, spokeGap, spokeSize);
    }

    public final int handleKey(int action, int keyCode) {
        // Action bit 32 moves to the next stage and bit 4 to the previous one, wrapping between 0
        // and maxIndex; with maxIndex 2 and value 2, bit 32 gives 0.
        if ((action & 32) == 32) {
            ++value;
            if (value > maxIndex) {
                value = 0;
            }
        } else if ((action & 4) == 4) {
            --value;
            if (value < 0) {
                value = maxIndex;
            }
        } else if ((action & 256) == 256 || (action & 8192) == 8192 || (action & 16384) == 16384) {
            // Bits 256, 8192 and 16384 choose the stage, but only once the intro has reached phase
            // 2.
            if (state2 == 2) {
                listener.onItemSelected(this);
            }
        }

        // secret key sequence: completing it advances every stage of every difficulty
        if ((action & cheatKeys[keyStep]) == cheatKeys[keyStep]) {
            // A key counts only if its action contains all bits of the expected cheat key; a miss
            // restarts from the first key without testing itself against it.
            ++keyStep;
            // On completion, each difficulty's steps 0..4 run in order, so a difficulty at progress 0
            // reaches 4 and opens the next one at 0 before that one is processed. difficulty
            // is restored afterwards. Nothing is saved here.
            if (keyStep == cheatKeys.length) {
                GameConfig config = GameConfig.getInstance();
                int savedDifficulty = config.difficulty;
                config.difficulty = 0;
                config.advanceStep(0);
                config.advanceStep(1);
                config.advanceStep(2);
                config.advanceStep(3);
                config.advanceStep(4);
                config.difficulty = 1;
                config.advanceStep(0);
                config.advanceStep(1);
                config.advanceStep(2);
                config.advanceStep(3);
                config.advanceStep(4);
                config.difficulty = 2;
                config.advanceStep(0);
                config.advanceStep(1);
                config.advanceStep(2);
                config.advanceStep(3);
                config.advanceStep(4);
                config.difficulty = savedDifficulty;
                keyStep = 0;
            }
        } else {
            keyStep = 0;
        }
        // Event 3 fires after every key, and 0 is always returned.
        fireEvent(3);
        return 0;
    }

    // animate the corner markers, then flicker the content in until it stays visible
    public final void advance(long delta, long time) {
        // elapsed keeps growing across steps, so each step is computed from the whole phase time,
        // not from the 40 ms tick.
        elapsed += delta;

        frameTimer += delta;
        if (frameTimer > 40l) {
            long angle;
            if (state2 == 0) { // corner markers move from the image centre out to its corners
                // 16.16 fixed point: 102946 ~ pi/2, 411784 ~ 2*pi
                angle = elapsed * 102946l / 1200l;
                // After 1200 ms the angle reaches pi/2, the markers sit on their targets and phase
                // 1 starts; the phase-1 block below then runs in the same call with elapsed 0.
                if (angle > 102946l) {
                    angle = 102946l;
                    elapsed = 0l;
                    state2 = 1;
                }

                for (int i = 0; i < currentPos.length; ++i) {
                    boolean positive = true;
                    long center = targetPos[i] + deltas[i];
                    // Reduces the angle modulo 2*pi: dividing by 2*pi gives turns in 16.16,
                    // dropping the whole turns leaves the fraction, and multiplying back restores
                    // radians; a negative result is raised by one turn.
                    long x = (angle << 16) / 411784;
                    x = (x - (x & (long) -1 << 16)) * 411784 >> 16;
                    if (x < 0l) {
                        x += 411784l;
                    }

                    // Folds x into 0..pi/2 by symmetry and records the sign: pi/2..pi is mirrored,
                    // pi..3pi/2 is shifted down by pi and negated, 3pi/2..2pi is mirrored from 2pi
                    // and negated.
                    if (x > 102946l) {
                        if (x <= 205892l) {
                            x = 205892l - x;
                        } else if (x <= 308838l) {
                            x -= 205892l;
                            positive = false;
                        } else {
                            x = 411784l - x;
                            positive = false;
                        }
                    }

                    // Taylor series sine
                    long x2 = x * x >> 16;
                    long x3 = x * x2 >> 16;
                    long x5 = x3 * x2 >> 16;
                    long x7 = x5 * x2 >> 16;
                    long x9 = x7 * x2 >> 16;
                    long sine = x - x3 / 6l + x5 / 120l - x7 / 5040l + x9 / 362880l;
                    // The series can overshoot 1.0 slightly near pi/2, so the sine is capped at
                    // 65536 to keep markers from passing their targets.
                    if (sine > 65536l) {
                        sine = 65536l;
                    }

                    if (!positive) {
                        sine = -sine;
                    }

                    // Sine 0 leaves the marker at the image centre and sine 1 puts it on the
                    // target; at 600 ms the angle is 51473 (pi/4), giving a sine near 46341, about
                    // 71% of the way out.
                    currentPos[i] = center - (sine * deltas[i] >> 16);
                }
            }

            if (state2 == 1) { // percentage drives the flicker-in of the content
                // Example: 600 ms into phase 1 gives progress 50.
                progress = (int) (elapsed * 100l / 1200l);
                // currentPos now refers to the targetPos array itself, so the markers stay exactly
                // on the corners.
                currentPos = targetPos;
                if (progress >= 100) {
                    state2 = 2;
                    fireEvent(3);
                }
            }

            // frameTimer is trimmed only while state2 is not 2, so once settled every call passes
            // the 40 ms test and the compact layout switches its record every 50 calls.
            if (state2 == 2 && showLabels) {
                ++blinkCounter;
                if (blinkCounter >= 50) {
                    blinkCounter = 0;
                    blinkFlag = !blinkFlag;
                    fireEvent(3);
                    return;
                }
            } else if (state2 != 2) {
                // In phases 0 and 1 only the time beyond a 40 ms multiple is kept, and event 3
                // fires after each step.
                frameTimer = frameTimer % 40l;
                fireEvent(3);
            }
        }
    }
}
