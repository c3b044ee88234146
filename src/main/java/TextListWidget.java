/*
 * Draws a scrollable list of word-wrapped text items below an optional wrapped header, inside a
 * box shrunk by insets, and responds to up and down keys by moving focus or scrolling. paint
 * re-wraps all text only when the list state's level object differs from the cached one, and
 * stores per-item lines, line counts and font height. update reads those cached counts and
 * fontHeight, so paint must have run for the current level before update makes decisions.
 * scrollOffset is shared: update changes it, and paint clamps it and decides whether to show top
 * and bottom scroll indicators.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class TextListWidget extends Widget
{
  //slot configurable
  private int insetLeft;
  /**
   * Insets shrink the clip box, the wrap width, the header position and the highlight box, while
   * the paddings only shift and narrow the item text.
   */
  private int insetRight;
  private int insetTop;
  private int insetBottom;
  private int headerAlignment;
  private int paddingLeft;
  private int paddingRight;
  private int itemAlignment;
  private int normalColor;
  private int selectedColor;
  private boolean outlineSelected;
  private int outlineColor;
  /**
   * 1 draws a solid fill, 2 a vertical gradient and 3 a horizontal gradient; any other value draws
   * no fill behind the focused item.
   */
  private int highlightStyle;
  private int highlightColor;
  private int highlightColorEnd;
  //other
  private boolean scrolledUp = false;
  private boolean overflowsBottom = false;
  /**
   * Compared by reference, so a level that changes its items without being replaced keeps its old
   * wrapped text.
   */
  private ListModel model = null;
  /**
   * lineCounts[i] always equals wrappedLines[i].length once paint has wrapped a level.
   */
  private int[] lineCounts = null;
  private String[][] wrappedLines = null;
  private int headerLineCount;
  private String[] headerLines = null;
  private Frame painter;
  /**
   * Pixel shift of the content; paint clamps positive values to 0, so a negative value means the
   * content is scrolled up.
   */
  private int scrollOffset = 0;
  private int scrollStep = 1;
  /**
   * Zero until the first paint, which makes update's position checks treat every line as 0 pixels
   * tall.
   */
  private int fontHeight = 0;

  public final int getKind ()
  {
    //widget kind identifier of the text list
    return 4;
  }

  /**
   * Clearing the model forces the next paint to wrap all text again.
   */
  public final void resetState ()
  {
    this.model = null;
    this.painter = new Frame ();
  }

  /**
   * Only the scroll position is reset; cached wrapping is kept.
   */
  public final void onInit ()
  {
    this.scrollOffset = 0;
  }

  public final void paint (final Graphics g, final ListState ls, final SlotLoader sl)
  {
    if (ls.getLevel () == null) return;
    if (ls.getLevel () != this.model)
    {
      // Applied before the font height is read and the text is split, so both are measured after
      // the slot change.
      sl.applySlot (getSpacingX (), getSpacingY ());
      fontHeight = sl.getStatusStore ().getFont ().getHeight ();
      // A negative state index means the list has no header.
      if (ls.getStateIndex () < 0) headerLineCount = 0;
      else
      {
        // The header text is expanded through the template engine before wrapping; item text below
        // is not.
        headerLines = sl.getStatusStore ().splitLines (GameEngine.expandTemplate (sl.getStatusStore ().getString (ls.getStateIndex ())), ' ', getWidth () - insetLeft - insetRight);
        headerLineCount = headerLines.length;
      }
      int max;
      // With no items lineCounts becomes null, and the item loop never indexes it because the
      // count is 0.
      if ((max = ls.getLevel ().getItemCount ()) > 0)
      {
        wrappedLines = new String[max][];
        lineCounts = new int[max];
        for (int i = 0; i < ls.getLevel ().getItemCount (); i++)
        {
          wrappedLines[i] = sl.getStatusStore ().splitLines (sl.getStatusStore ().getString (ls.getLevel ().getItemAt (i).getOffsetX ()), ' ', getWidth () - insetLeft - insetRight);
          lineCounts[i] = wrappedLines[i].length;
        }
      }
      else lineCounts = null;
      this.model = ls.getLevel ();
    }
    drawTile (g, sl);
    // The caller's clip is saved here and restored after the list is drawn, before the indicators.
    final int clipX = g.getClipX ();
    final int clipY = g.getClipY ();
    final int clipWidth = g.getClipWidth ();
    final int clipHeight = g.getClipHeight ();
    g.setClip (getX () + getAlignOffsetX () + insetLeft, getY () + getAlignOffsetY () + insetTop, getWidth () - insetLeft - insetRight, getHeight () - insetTop - insetBottom);
    // A positive offset is clamped to 0: content never scrolls down past its top edge, while
    // negative offsets (scrolled up) are kept.
    if (scrollOffset > 0) scrollOffset = 0;
    int yoffset = getY () + getAlignOffsetY () + insetTop + scrollOffset;
    painter.setRenderer (sl.getStatusStore ());
    if (headerLineCount > 0)
    {
      // The header height has no extra pixel, unlike each item.
      final int hh = headerLineCount * sl.getStatusStore ().getFont ().getHeight ();
      painter.setX (getX () + getAlignOffsetX () + insetLeft);
      painter.setY (yoffset);
      painter.setWidth (getWidth () - insetLeft - insetRight);
      painter.setHeight (hh);
      // The header is drawn with its own alignment and getSpacingY as colour, unlike the items
      // below.
      painter.setAlignment (headerAlignment);
      painter.setColor (getSpacingY ());
      painter.setLines (headerLines);
      painter.paint (g);
      yoffset += hh;
    }
    painter.setX (getX () + getAlignOffsetX () + paddingLeft);
    painter.setWidth (getWidth () - paddingLeft - paddingRight);
    painter.setAlignment (itemAlignment);
    // Drawing stops once an item would start below the viewport; an item starting exactly on the
    // bottom edge is still drawn.
    for (int i = 0; i < ls.getLevel ().getItemCount () && yoffset <= getY () + getAlignOffsetY () + insetTop + viewportHeight (); i++)
    {
      // Each item is one pixel taller than its lines, e.g. 2 lines at 12 px give 25;
      // compareItemEnd adds the same pixel.
      final int thh = lineCounts[i] * sl.getStatusStore ().getFont ().getHeight () + 1;
      painter.setLines (wrappedLines[i]);
      painter.setHeight (thh);
      painter.setY (yoffset);
      // The highlight is filled before the text is painted so the text sits on top of it, and the
      // outline is drawn after the text.
      if (ls.getLevel ().getFocusIndex () == i)
      {
        painter.setColor (selectedColor);
        switch (highlightStyle)
        {
          case 1: //solid fill
            g.setColor (highlightColor);
            g.fillRect (getX () + getAlignOffsetX () + insetLeft, yoffset, getWidth () - insetLeft - insetRight, thh);
            break;
          case 2: //gradient
            MathUtil.fillVerticalGradient (g, getX () + getAlignOffsetX () + insetLeft, yoffset, getWidth () - insetLeft - insetRight, thh, highlightColor, highlightColorEnd);
            break;
          case 3: //reversed gradient
            MathUtil.fillHorizontalGradient (g, getX () + getAlignOffsetX () + insetLeft, yoffset, getWidth () - insetLeft - insetRight, thh, highlightColor, highlightColorEnd);
            break;
        }
      }
      else painter.setColor (normalColor);
      painter.paint (g);
      if (ls.getLevel ().getFocusIndex () == i && outlineSelected)
      {
        g.setColor (outlineColor);
        g.drawRect (getX () + getAlignOffsetX () + insetLeft, yoffset, getWidth () - insetLeft - insetRight, thh);
      }
      yoffset += thh;
    }
    // True if the loop ended early or the last item drawn reaches past the bottom of the viewport.
    overflowsBottom = yoffset > getY () + getAlignOffsetY () + insetTop + viewportHeight ();
    scrolledUp = scrollOffset < 0;
    g.setClip (clipX, clipY, clipWidth, clipHeight);
    // The indicators are drawn with the caller's clip restored, so they can sit on the widget's
    // top and bottom edges outside the insets.
    if (scrolledUp)
    {
      final int xa = getX () + getAlignOffsetX () + (getWidth () >> 1);
      final int ya = getY () + getAlignOffsetY ();
      sl.getGSlot (getTileIndex ()).draw (g, 12, sl.getTicks (), getTileStyle (), xa, ya, 0);
    }
    if (overflowsBottom)
    {
      final int xa = getX () + getAlignOffsetX () + (getWidth () >> 1);
      final int ya = getY () + getAlignOffsetY () + getHeight () - 1;
      sl.getGSlot (getTileIndex ()).draw (g, 13, sl.getTicks (), getTileStyle (), xa, ya, 0);
    }
  }

  private int viewportHeight ()
  {
    return getHeight () - insetTop - insetBottom;
  }

  /**
   * True only when the offset is strictly between 0 and the viewport height; 0 or any negative
   * value gives false.
   */
  private boolean isScrollOffsetValid ()
  {
    if (this.scrollOffset > 0 && this.scrollOffset < viewportHeight ()) return true;
    return false;
  }

  /**
   * Returns -1, 0 or 1 when the item's top is above, inside or below the viewport. Its top is the
   * header lines plus all earlier items' lines, without the extra pixel per item: header 1, counts
   * {2,3}, spacct 10 and index 1 give 30; at offset -25 that is 5, so 0.
   */
  private int compareItemStart (final int index, final int spacct)
  {
    int pos = headerLineCount * spacct;
    for (int i = 0; i < index; i++) pos += lineCounts[i] * spacct;
    if (pos + scrollOffset < 0) return -1;
    if (pos + scrollOffset < viewportHeight ()) return 0;
    return 1;
  }

  /**
   * Same test for the item's bottom, counting the item itself and one extra pixel per item: header
   * 0, counts {2,3}, spacct 12 and index 1 give 25+37=62; at offset -10 that is 52, so 1 when the
   * viewport is 50.
   */
  private int compareItemEnd (final int index, final int spacct)
  {
    int pos = headerLineCount * spacct;
    for (int i = 0; i <= index; i++) pos += lineCounts[i] * spacct + 1;
    if (pos + scrollOffset < 0) return -1;
    if (pos + scrollOffset < viewportHeight ()) return 0;
    return 1;
  }

  /**
   * progress scales the scroll step: with fontHeight 12, progress 50 gives 6, progress 5 gives 0,
   * raised to 1, and 100 or more gives a full line.
   */
  public final boolean update (final int progress, final ListState ls)
  {
    boolean scroll = false;
    boolean move = false;
    if (progress >= 100) scrollStep = fontHeight;
    else if (progress > 0)
    {
      scrollStep = fontHeight * progress / 100;
      if (scrollStep < 1) scrollStep = 1;
    }
    else scrollStep = 1;
    //key code 2: down
    if (GameCanvas.isKeyDown (2))
    {
      // With no focus, the list scrolls unless the header's bottom lies strictly inside the
      // viewport.
      if (ls.getLevel ().getFocusIndex () < 0)
      {
        if (!(headerLineCount * fontHeight + scrollOffset > 0 && headerLineCount * fontHeight + scrollOffset < viewportHeight ())) scroll = true;
      }
      else if (ls.getLevel ().getFocusIndex () + 1 < ls.getLevel ().getItemCount ())
      {
        // Focus moves to the next item only when both it and the current item end at or above the
        // viewport bottom; otherwise the list scrolls to reveal more. On the last item, scrolling
        // continues only while its end is below the viewport.
        if (compareItemEnd (ls.getLevel ().getFocusIndex (), fontHeight) <= 0)
        {
          if (compareItemEnd (ls.getLevel ().getFocusIndex () + 1, fontHeight) <= 0) move = true;
          else scroll = true;
        }
        else scroll = true;
      }
      else if (compareItemEnd (ls.getLevel ().getFocusIndex (), fontHeight) > 0) scroll = true;
      if (scroll) scrollOffset -= scrollStep;
      else if (move)
      {
        // Keys are reset after a focus move but not after a scroll, and alt entries run only when
        // nextFocus returns true.
        if (ls.getLevel ().nextFocus ()) GameController.runAltEntries (ls.getLevel ().getOwner ());
        GameCanvas.resetKeys ();
      }
    }
    //key code 1: up
    else if (GameCanvas.isKeyDown (1))
    {
      if (ls.getLevel ().getFocusIndex () < 0)
      {
        if (!isScrollOffsetValid ()) scroll = true;
      }
      else if (ls.getLevel ().getFocusIndex () > 0)
      {
        // Focus moves up only when the current and previous items both start at or below the
        // viewport top; otherwise the list scrolls.
        if (compareItemStart (ls.getLevel ().getFocusIndex (), fontHeight) >= 0)
        {
          if (compareItemStart (ls.getLevel ().getFocusIndex () - 1, fontHeight) >= 0) move = true;
          else scroll = true;
        }
        else scroll = true;
      }
      else if (compareItemStart (ls.getLevel ().getFocusIndex (), fontHeight) > 0 || !isScrollOffsetValid ()) scroll = true;
      // Scrolling up can push the offset above 0; the next paint clamps it back.
      if (scroll) scrollOffset += scrollStep;
      else if (move)
      {
        if (ls.getLevel ().previousFocus ()) GameController.runAltEntries (ls.getLevel ().getOwner ());
        GameCanvas.resetKeys ();
      }
    }
    // Always returns false, whichever branch ran.
    return false;
  }

  public final void save (final DataOutputStream out)
  {
    // Only base widget state is written; scroll position, cached wrapping and the styling fields
    // are not.
    saveBase (out);
  }

  public final void load (final DataInputStream in)
  {
    loadBase (in);
  }

  //setter methods
  public final void setPaddingLeft (final int paddingLeft)
  {
    this.paddingLeft = paddingLeft;
  }

  public final void setPaddingRight (final int paddingRight)
  {
    this.paddingRight = paddingRight;
  }

  public final void setInsetLeft (int insetLeft)
  {
    this.insetLeft = insetLeft;
  }

  public final void setInsetRight (int insetRight)
  {
    this.insetRight = insetRight;
  }

  public final void setInsetTop (int insetTop)
  {
    this.insetTop = insetTop;
  }

  public final void setInsetBottom (int insetBottom)
  {
    this.insetBottom = insetBottom;
  }

  public final void setHeaderAlignment (final int headerAlignment)
  {
    this.headerAlignment = headerAlignment;
  }

  public final void setItemAlignment (final int itemAlignment)
  {
    this.itemAlignment = itemAlignment;
  }

  public final void setNormalColor (final int normalColor)
  {
    this.normalColor = normalColor;
  }

  public final void setSelectedColor (int selectedColor)
  {
    this.selectedColor = selectedColor;
  }

  public final void setOutline (final boolean outlineSelected, final int outlineR, final int outlineG, final int outlineB)
  {
    this.outlineSelected = outlineSelected;
    this.outlineColor = MathUtil.packRgb (outlineR, outlineG, outlineB);
  }

  /**
   * The end colour is used only by the two gradient styles.
   */
  public final void setHighlight (final int highlightStyle, final int highlightR, final int highlightG, final int highlightB, final int highlightEndR, final int highlightEndG, final int highlightEndB)
  {
    this.highlightStyle = highlightStyle;
    this.highlightColor = MathUtil.packRgb (highlightR, highlightG, highlightB);
    this.highlightColorEnd = MathUtil.packRgb (highlightEndR, highlightEndG, highlightEndB);
  }
}
