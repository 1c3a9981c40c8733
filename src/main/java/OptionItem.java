/*
 * Draws a settings row as a small pixel icon beside a text label, and turns key presses into value
 * changes for the stepped and toggle types. configure resets the colours and the static layout
 * state that every OptionItem shares. layout must then run on each item before any paint, because
 * it creates the icon and label rectangles and grows the shared widest-row width. The shared
 * offsetX from the most recent layout positions every row, so the icon-plus-label blocks line up
 * as one centred column. handleKey changes value, tells the listener and requests a repaint
 * through the overridden fireEvent.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Focusable option row that draws a small icon chosen by iconType next to a text label; for types
 * 3 and 4 the inherited value is the current setting.
 */
public final class OptionItem extends Item
{
  /**
   * Selects the drawing branch in paintContent: 1 to 6 draw an icon and any other value draws only
   * the label; types 3 and 4 also get their own key handling.
   */
  private int iconType = 0;
  private String text = null;
  private Font2 labelFont = null;
  private Font2 altLabelFont = null;
  /**
   * Both rectangles are created anew by each layout call and are null before it, so paintContent
   * needs a prior layout; their x values are relative to the shared offsetX.
   */
  private Rect labelBounds = null;
  private Rect iconBounds = null;
  /**
   * Upper bound of value for type 4 and the number of bar positions; layout lowers it to 3 when
   * the icon is 7 pixels wide or less, and nothing in this class raises it again.
   */
  private int maxSteps = 5;
  /**
   * Shared anchor for label drawing; layout replaces it with 20 or 24, the values of Graphics
   * TOP|LEFT and TOP|RIGHT, and each result leads back into the same layout branch, so the first
   * layout after configure fixes the side for all items.
   */
  private static int textAnchor = 0;
  /**
   * Outline colour for every icon.
   */
  private static int blackColor = 0;
  /**
   * Icon fill for selected items; normalColor is the fill for unselected ones.
   */
  private static int highlightColor = 16777215;
  private static int normalColor = 14548797;
  /**
   * Middle shade drawn between outline and fill, for selected and unselected items; configure
   * recomputes both from the two fill colours.
   */
  private static int focusShade = 12105897;
  private static int normalShade = 10401836;
  /**
   * Horizontal origin shared by all items and set by the latest layout call; icon and label x
   * values are added to it when painting.
   */
  private static int offsetX = 0;
  /**
   * Widest icon, space and label width measured by layout since configure; it only grows in
   * between, so items laid out later can widen the centred column.
   */
  private static int maxTextWidth = 0;

  /**
   * value is kept by Item; for type 3 it is zero or non-zero, for type 4 it counts the drawn bars.
   */
  public OptionItem(int id, int value, int iconType, String text, Font2 labelFont, Font2 altLabelFont)
  {
    super(id, value);
    this.iconType = iconType;
    this.text = text;
    this.labelFont = labelFont;
    this.altLabelFont = altLabelFont;
    this.focusable = true;
  }

  // Resets the layout shared by all option items and derives the shaded colours.
  public static void configure(int black, int highlight, int normal, int anchor)
  {
    // The outline is set to 0 and textAnchor to 4, which sends the next layout down the
    // left-aligned branch and makes it store 20.
    blackColor = 0;
    highlightColor = highlight;
    normalColor = normal;
    // paintContent reads these stored shades, so they change only when configure runs again.
    focusShade = ImageUtil.dimColor(highlightColor, 70);
    normalShade = ImageUtil.dimColor(normalColor, 70);
    // Clearing offsetX and maxTextWidth makes the next round of layout calls measure the widest
    // row from scratch.
    offsetX = 0;
    maxTextWidth = 0;
    textAnchor = 4;
  }
  /**
   * Requests a repaint after the focus change: state 2 when the skin reports state 2, otherwise 3,
   * the same mapping fireEvent applies.
   */
  public final void setFocused(boolean focused) {
    super.setFocused(focused);
    if ((this.skin != null) && (this.skin.getState() == 2))
      fireEvent(2);
    else
      fireEvent(3);
  }

  /**
   * Draws only when clip.clipTo reports true; the icon colours come from selected, the icon branch
   * from iconType, and the label follows; fireEvent(0) runs even when nothing was drawn.
   */
  public final void paintContent(Graphics paramGraphics)
  {
    super.paintContent(paramGraphics);
    if (this.clip.clipTo(paramGraphics, null, true)) {
      int outline = OptionItem.blackColor;
      // Selected items use the highlight fill and its shade, others the normal pair; the outline
      // is shared.
      int fill = selected ? OptionItem.highlightColor : OptionItem.normalColor;
      int line1 = selected ? OptionItem.focusShade : OptionItem.normalShade;
      switch (this.iconType) {
      case 1:
        int i;
        int j;
        // Heights above 9 (the char '\t') draw a fixed 8 by 10 pixel shape, centred with '\b' (8)
        // and sitting on the bottom edge; for a 12-pixel icon, i is offsetX + x + 2 and j is y +
        // 2.
        if (this.iconBounds.height > '\t') {
          paramGraphics.setColor(outline);
          i = this.offsetX + this.iconBounds.x + (this.iconBounds.width - '\b') / 2;
          j = this.iconBounds.y + this.iconBounds.height - 10;
          paramGraphics.fillRect(i + 3, j, 2, 1);
          paramGraphics.fillRect(i + 2, j + 1, 4, 5);
          paramGraphics.fillRect(i + 1, j + 2, 6, 2);
          paramGraphics.fillRect(i + 1, j + 6, 6, 2);
          paramGraphics.fillRect(i, j + 8, 8, 2);
          // Shade and then fill are drawn over the outline block, so each later colour covers part
          // of the earlier one.
          paramGraphics.setColor(line1);
          paramGraphics.fillRect(i + 2, j + 2, 4, 2);
          paramGraphics.fillRect(i + 3, j + 1, 2, 4);
          paramGraphics.fillRect(i + 2, j + 6, 4, 2);
          paramGraphics.fillRect(i + 1, j + 8, 6, 1);
          paramGraphics.setColor(fill);
          paramGraphics.fillRect(i + 3, j + 2, 2, 2);
          paramGraphics.fillRect(i + 3, j + 7, 2, 1);
        } else {
          // size equals the width and layout makes the icon square, so the centring terms come out
          // as 0; three offset rectangles form a box with chamfered corners.
          int size = this.iconBounds.width;

          i = this.offsetX + (this.iconBounds.width - size) / 2 + this.iconBounds.x;
          j = (this.iconBounds.height - size) / 2 + this.iconBounds.y;
          paramGraphics.setColor(outline);
          paramGraphics.drawRect(i + 1, j + 1, size - 3, size - 3);
          paramGraphics.drawRect(i + 2, j, size - 5, size - 1);
          paramGraphics.drawRect(i, j + 2, size - 1, size - 5);
          paramGraphics.setColor(fill);
          paramGraphics.fillRect(i + 2, j + 1, size - 4, size - 2);
          paramGraphics.fillRect(i + 1, j + 2, size - 2, size - 4);
          paramGraphics.setColor(outline);
          // These marks are fixed 1-pixel rectangles and do not scale with size.
          paramGraphics.fillRect(i + 2, j + 2, 1, 2);
          paramGraphics.fillRect(i + 4, j + 2, 1, 2);
          paramGraphics.fillRect(i + 3, j + 4, 1, 1);
        }
        break;

      case 2:
        // Three columns of width cell fill a square of side k, with the leftover width split
        // around it; for width 10, cell is 3, k is 9 and m starts (10-9)/2 = 0 pixels in.
        int cell = this.iconBounds.width / 3;
        int k = cell * 3;
        int m = this.offsetX + (this.iconBounds.width - k) / 2 + this.iconBounds.x;
        int n = (this.iconBounds.height - k) / 2 + this.iconBounds.y;
        paramGraphics.setColor(outline);
        // A zero-width drawRect covers a single pixel column, k pixels tall.
        paramGraphics.drawRect(m, n + 1, 0, k - 1);

        paramGraphics.drawRect(m, n + 1, cell - 1, cell * 2 - 1);
        // The middle column starts one pixel higher than the two side columns.
        paramGraphics.drawRect(m + cell, n, cell - 1, cell * 2 - 1);
        paramGraphics.drawRect(m + cell * 2, n + 1, cell - 1, cell * 2 - 1);
        paramGraphics.setColor(line1);
        paramGraphics.fillRect(m + 1, n + 2, cell - 1, cell * 2 - 2);
        paramGraphics.fillRect(m + cell * 2, n + 2, cell - 1, cell * 2 - 2);
        paramGraphics.setColor(fill);
        // Only the middle column gets the fill colour; the side columns get the shade.
        paramGraphics.fillRect(m + cell, n + 1, cell, cell * 2 - 2);
        break;
      case 3:
        // Same chamfered box as the small type-1 icon, filled with shade and then fill; a non-zero
        // value adds a mark inside.
        int boxSize = this.iconBounds.width;

        int boxX = this.offsetX + (this.iconBounds.width - boxSize) / 2 + this.iconBounds.x;
        int boxY = (this.iconBounds.height - boxSize) / 2 + this.iconBounds.y;
        paramGraphics.setColor(outline);
        paramGraphics.drawRect(boxX + 1, boxY + 1, boxSize - 3, boxSize - 3);
        paramGraphics.drawRect(boxX + 2, boxY, boxSize - 5, boxSize - 1);
        paramGraphics.drawRect(boxX, boxY + 2, boxSize - 1, boxSize - 5);
        paramGraphics.setColor(line1);
        paramGraphics.fillRect(boxX + 2, boxY + 1, boxSize - 4, boxSize - 2);
        paramGraphics.fillRect(boxX + 1, boxY + 2, boxSize - 2, boxSize - 4);
        paramGraphics.setColor(fill);
        paramGraphics.fillRect(boxX + 2, boxY + 2, boxSize - 4, boxSize - 4);
        if (this.value > 0) {
          paramGraphics.setColor(outline);
          // markSize above 3 draws a two-segment tick, otherwise a plus; for boxSize 9, markSize
          // is 5, markOffset 2, tickX 2, tickY 3, and the segments run from (2,4) to (3,5) and
          // from (4,4) to (5,3) relative to the box.
          int markSize = boxSize - 4;
          int markOffset = (boxSize - markSize) / 2;
          if (markSize > 3) {
            int tickX = markOffset + (markSize - 4) / 2;
            int tickY = markOffset + (markSize - 3) / 2;
            // When markSize - 3 is odd the tick moves down one pixel; markSize 6 gives tickY 2 + 1
            // + 1 = 4.
            if ((markSize - 3) % 2 == 1) {
              tickY++;
            }
            paramGraphics.drawLine(boxX + tickX, boxY + tickY + 1, boxX + tickX + 1, boxY + tickY + 2);
            paramGraphics.drawLine(boxX + tickX + 2, boxY + tickY + 1, boxX + tickX + 3, boxY + tickY);
          } else
          {
            paramGraphics.drawLine(boxX + markOffset, boxY + markOffset + markSize / 2, boxX + markOffset + markSize - 1, boxY + markOffset + markSize / 2);
            paramGraphics.drawLine(boxX + markOffset + markSize / 2, boxY + markOffset, boxX + markOffset + markSize / 2, boxY + markOffset + markSize - 1);
          }
        }

        break;
      case 4:
        // i1 is the horizontal pitch of one bar, and barWidth leaves a 1-pixel gap but never drops
        // under 1; for a 10-pixel icon with 5 steps, i1 is 2 and barWidth 1.
        int i1 = this.iconBounds.width / this.maxSteps;
        int barWidth;
        if (i1 > 1)
          barWidth = i1 - 1;
        else {
          barWidth = 1;
        }
        int i2 = 0;
        // Each bar is stepHeight taller than the one before; maxSteps is 5 or 3, so the divisor is
        // never 0, and the 10-pixel example gives (10-3)/4 = 1.
        int stepHeight = (this.iconBounds.height - 3) / (this.maxSteps - 1);
        // The bar group is maxSteps*i1+1 wide and centred; in the 10-pixel example (10-11)/2
        // truncates to 0.
        int barX = this.offsetX + this.iconBounds.x + (this.iconBounds.width - (this.maxSteps * i1 + 1)) / 2;
        int i3 = this.iconBounds.y + this.iconBounds.height;
        // A value of 0 draws one solid square of side i1+1 on the bottom edge instead of bars.
        if (this.value == 0) {
          paramGraphics.setColor(outline);
          paramGraphics.fillRect(barX, i3 - i1 - 1, i1 + 1, i1 + 1);
        } else {
          // Only the first value bars are drawn; bar i4 is 3 + i4*stepHeight pixels tall with its
          // bottom on the icon's last row, so value 2 in the example gives outlines 3 and 4 pixels
          // tall.
          for (int i4 = 0; i4 < this.value; i4++) {
            paramGraphics.setColor(outline);
            paramGraphics.drawRect(barX + i4 * i1, i3 - 3 - i4 * stepHeight, barWidth + 1, 3 + i4 * stepHeight - 1);

            if (i4 < this.value)
              paramGraphics.setColor(fill);
            else {
              paramGraphics.setColor(line1);
            }
            paramGraphics.fillRect(barX + i4 * i1 + 1, i3 - 3 - i4 * stepHeight + 1, barWidth, 3 + i4 * stepHeight - 2);
          }
        }
        break;

      case 5:
        int triHeight;
        // triHeight is forced odd so each column, 1 + 2*col tall, centres on a whole pixel; a
        // 10-pixel icon gives triHeight 9, i5 7 and five columns 1, 3, 5, 7 and 9 tall.
        if (this.iconBounds.height % 2 == 0)
          triHeight = this.iconBounds.height - 1; else {
          triHeight = this.iconBounds.height;
        }
        int i5 = (triHeight - 1) / 2 + 3;
        int triX = this.offsetX + this.iconBounds.x + (this.iconBounds.width - i5) / 2;
        int triY = this.iconBounds.y + this.iconBounds.height - triHeight;
        int colHeight = 0;
        for (int col = 0; col < i5 - 2; col++) {
          colHeight = 1 + col * 2;
          paramGraphics.setColor(outline);
          paramGraphics.fillRect(triX + col, triY + (triHeight - colHeight) / 2, 1, colHeight);
          paramGraphics.setColor(line1);
          // For the first columns colHeight-2 and colHeight-4 are 0 or below, and MIDP fillRect
          // draws nothing for such heights, so those columns show only the outline.
          paramGraphics.fillRect(triX + col, triY + (triHeight - colHeight) / 2 + 1, 1, colHeight - 2);
          paramGraphics.setColor(fill);
          paramGraphics.fillRect(triX + col, triY + (triHeight - colHeight) / 2 + 2, 1, colHeight - 4);
        }

        // After the loop colHeight holds the last column's height, which equals triHeight, so the
        // 2-pixel bar just right of the columns spans the full height.
        paramGraphics.setColor(outline);
        paramGraphics.fillRect(triX + i5 - 2, triY, 2, colHeight);
        paramGraphics.setColor(line1);
        paramGraphics.fillRect(triX + i5 - 2, triY + 1, 1, colHeight - 2);
        break;
      case 6:
        int j1;
        int j2;
        // Same split as type 1: above 9 pixels a fixed 8 by 10 shape on the bottom edge, otherwise
        // a shape scaled from the icon width.
        if (this.iconBounds.height > '\t') {
          paramGraphics.setColor(outline);
          j1 = this.offsetX + this.iconBounds.x + (this.iconBounds.width - '\b') / 2;
          j2 = this.iconBounds.y + this.iconBounds.height - 10;
          paramGraphics.fillRect(j1 + 3, j2, 2, 7);
          paramGraphics.fillRect(j1 + 2, j2 + 1, 4, 4);
          paramGraphics.fillRect(j1 + 1, j2 + 2, 6, 2);
          paramGraphics.fillRect(j1 + 1, j2 + 7, 6, 1);
          paramGraphics.fillRect(j1, j2 + 8, 8, 2);
          paramGraphics.setColor(line1);
          paramGraphics.fillRect(j1 + 2, j2 + 2, 4, 2);
          paramGraphics.fillRect(j1 + 3, j2 + 1, 2, 4);
          paramGraphics.fillRect(j1 + 1, j2 + 8, 6, 1);
          paramGraphics.setColor(fill);
          paramGraphics.fillRect(j1 + 3, j2 + 2, 2, 2);
        } else
        {
          int size = this.iconBounds.width;
          int left = this.offsetX + (this.iconBounds.width - size) / 2 + this.iconBounds.x;
          int top = (this.iconBounds.height - size) / 2 + this.iconBounds.y;
          paramGraphics.setColor(outline);
          // The scaled form puts a small box in the upper right half, later filled with shade and
          // fill, above a stepped base on the bottom three rows.
          paramGraphics.drawRect(left + size / 2 - 1, top, size / 2 - 2, size / 2);
          paramGraphics.drawRect(left + size / 2 - 2, top + 1, size / 2, size / 2 - 2);
          paramGraphics.fillRect(left + 2, top + size - 3, 1, 1);
          paramGraphics.fillRect(left + 1, top + size - 2, size - 3, 1);
          paramGraphics.fillRect(left, top + size - 1, size - 1, 1);
          paramGraphics.setColor(line1);
          paramGraphics.fillRect(left + size / 2 - 1, top + 1, size / 2 - 1, size / 2 - 1);
          paramGraphics.setColor(fill);
          paramGraphics.fillRect(left + size / 2 - 1, top + 1, size / 2 - 2, size / 2 - 2);
        }
        break;
      }if ((this.selected) || (this.altLabelFont == null)) {
        this.labelFont.drawString(paramGraphics, this.text, this.offsetX + this.labelBounds.x, this.labelBounds.y + this.labelFont.topPadding, OptionItem.textAnchor);
      }
      else
      {
        this.altLabelFont.drawString(paramGraphics, this.text, this.offsetX + this.labelBounds.x, this.labelBounds.y + this.altLabelFont.topPadding, OptionItem.textAnchor);
      }
    }

    // The override turns this 0 into 3 unless the skin reports state 2.
    fireEvent(0);
  }

  /**
   * Heights come from labelFont metrics: the label spans top padding, glyph height and bottom
   * padding, while the icon starts capOffset below the top and is glyphHeight - capOffset tall and
   * as wide; glyphHeight 12 with capOffset 3 gives a 9-pixel square.
   */
  public final void layout(int width, int height)
  {
    this.labelBounds = new Rect();
    this.iconBounds = new Rect();
    this.labelBounds.y = this.style.top;
    this.labelBounds.width = this.labelFont.stringWidth(this.text);
    this.labelBounds.height = (this.labelFont.topPadding + this.labelFont.glyphHeight + this.labelFont.bottomPadding);
    this.iconBounds.y = (this.style.top + this.labelFont.capOffset);
    this.iconBounds.height = (this.labelFont.glyphHeight - this.labelFont.capOffset);

    this.iconBounds.width = this.iconBounds.height;
    if (this.iconBounds.width <= 7) {
      this.maxSteps = 3;
    }
    this.bounds.width = width;
    this.bounds.height = (this.labelBounds.height + this.style.top + this.style.bottom);
    // clip is the inset of the whole row, and its width drives the horizontal centring below.
    this.clip = this.style.insetRect(0, 0, this.bounds.width, this.bounds.height);

    // j is this row's icon, one space and label width; the shared maximum makes every row's block
    // start at the same offsetX.
    int i = this.labelFont.stringWidth(" ");
    int j = this.iconBounds.width + i + this.labelBounds.width;
    if (j > maxTextWidth) {
      maxTextWidth = j;
    }
    // With neither bit 1 nor bit 4 set the row is right-aligned: the icon sits just left of
    // offsetX and the label ends one space further left; clip width 200, maxTextWidth 120 and
    // style.right 4 give offsetX 200 - 40 - 4 = 156.
    if (((OptionItem.textAnchor & 0x1) == 0) && (OptionItem.textAnchor & 0x4) == 0) {
      OptionItem.textAnchor = 24;
      this.iconBounds.x = (-this.iconBounds.width);
      this.labelBounds.x = (-this.iconBounds.width - i);
      OptionItem.offsetX = (this.clip.width - (this.clip.width - maxTextWidth) / 2 - this.style.right);
    }
    else {
      // Otherwise the icon starts at offsetX and the label one space after it; clip width 200,
      // maxTextWidth 120 and style.left 4 give offsetX 4 + 40 = 44.
      OptionItem.textAnchor = 20;
      this.iconBounds.x = 0;
      this.labelBounds.x = (this.iconBounds.width + i);
      OptionItem.offsetX = (this.style.left + (this.clip.width - maxTextWidth) / 2);
    }
    // Small icons only have three steps, so the current value is remapped.
    if (this.iconType == 4)
      this.value = (this.maxSteps == 3 ? this.value <= 1 ? this.value : this.value <= 3 ? 2 : 3 : this.value);
  }

  /**
   * key is a bit set in which 0x100 or 0x2000 acts as the select press; types 3 and 4 consume it
   * themselves, so only other types reach onItemSelected. Returns 0 once a key is handled and 1
   * when nothing matched, such as a type 4 step blocked at 0 or maxSteps.
   */
  public final int handleKey(int key, int keyCode)
  {
    if (this.iconType == 4)
    {
      // Bit 0x4 lowers and 0x20 raises the bar count within 0 to maxSteps; lowering is tried first
      // when both bits are set.
      if (((key & 0x4) != 0) && (this.value > 0)) {
        this.value -= 1;
        if (this.listener != null) {
          this.listener.onItemActivated(this);
        }
        fireEvent(3);
        return 0;
      }
      if (((key & 0x20) != 0) && (this.value < this.maxSteps)) {
        this.value += 1;
        if (this.listener != null) {
          this.listener.onItemActivated(this);
        }
        fireEvent(3);
        return 0;
      }
      if (((key & 0x100) != 0) || ((key & 0x2000) != 0)) {
        // The select press wraps around: with maxSteps 5, value 5 becomes (5+1) % 6 = 0.
        this.value = ((this.value + 1) % (this.maxSteps + 1));
        if (this.listener != null) {
          this.listener.onItemActivated(this);
        }
        fireEvent(3);
        return 0;
      }
    }
    else if ((this.iconType == 3) && (((key & 0x100) != 0) || ((key & 0x2000) != 0))) {
      // Any non-zero value counts as set and becomes 0; 0 becomes 1.
      if (this.value == 0)
        this.value = 1;
      else {
        this.value = 0;
      }
      if (this.listener != null) {
        this.listener.onItemActivated(this);
      }
      // Unlike type 4 this passes 2, which the override forwards as 2 whatever the skin state.
      fireEvent(2);
      return 0;
    }

    // Without a listener the select press is left unhandled and falls through to return 1.
    if ((((key & 0x100) != 0) || ((key & 0x2000) != 0)) && (this.listener != null)) {
      this.listener.onItemSelected(this);
      return 0;
    }
    return 1;
  }
  /**
   * Every repaint request from this class ends up as 2 or 3: 2 when asked for 2 or when the skin
   * reports state 2, 3 otherwise.
   */
  public final void fireEvent(int state) {
    if (((this.skin != null) && (this.skin.getState() == 2)) || (state == 2))
      super.fireEvent(2);
    else
      super.fireEvent(3);
  }
}
