/*
 * Shows a pick list of strings inside a bordered panel placed in the screen's bottom-right corner.
 * The constructor sizes the panel from the widest item (or the caption, if wider) and the row
 * count. update then blocks in its own loop: each pass applies the up or down move queued by
 * onKeyPressed through updateScroll and repaints. The loop ends when a confirm or cancel key sets
 * finished. draw paints the rows only while listState is 4, and getSelected returns the chosen
 * index, or -1 after cancel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ListScreen extends Panel {

   /**
    * firstVisible is inclusive and lastVisible exclusive; both always move together, so their
    * difference stays equal to pageSize.
    */
   private int firstVisible = 0, lastVisible;
   private byte selected;
   private String[] items;
   private int rowHeight;
   private int bottomY;
   private int pageSize = 3;
   /**
    * Raised by onKeyPressed and cleared by updateScroll after one move each.
    */
   private boolean scrollUp, scrollDown;
   private FrameTimer timer;
   private boolean finished;

   /**
    * Set to 2 while expanding, 4 while the loop runs and 3 while collapsing; only 4 lets draw
    * paint the rows.
    */
   private int listState;

   public ListScreen (String[] items, int pageSize, String title) throws Exception {
      // Init variables
      caption = title;
      this.items = items;
      this.pageSize = pageSize;
      // Clamped so a page never holds more rows than there are items; pageSize later bounds
      // lastVisible.
      if (this.pageSize > this.items.length)
         this.pageSize = this.items.length;

      // Scrolling stuff
      if (this.pageSize == this.items.length) {
         // No scrollbar needed.
      } else {
         // A scroll bar is set up only when items outnumber the page, with the page length as
         // scrollPos and the item count as scrollTotal.
         scrollable = true;
         scrollTotal = this.items.length;
         scrollPos = this.pageSize;
         scrollOffset = 0;
      }
      // Must run before the sizing below, because it sets rowHeight.
      initState();
      // The first layout at full screen size only serves to make width - innerWidth give the
      // panel's own frame overhead.
      layout(GameView.width, GameView.height);

      // Calculate items area size
      int displayHeight = 0;
      int displayWidth = 0;
      displayHeight = this.pageSize * rowHeight;
      // Example: a widest item of 60 px and a frame overhead of 8 give 60 + 10 + 8 = 78.
      displayWidth = maxTextWidth(this.items) + 10 + width - innerWidth;
      if (caption != null && maxTextWidth(this.items) < TextRenderer.getTextWidth(caption))
         displayWidth = TextRenderer.getTextWidth(caption) + 10 + width - innerWidth;

      layout(displayWidth, displayHeight);
      // Puts the panel's bottom edge at the screen's bottom; place aligns its right edge with the
      // screen's right edge.
      this.bottomY = GameView.height - totalHeight;
      place(GameView.width - displayWidth, bottomY);
   }

   private int maxTextWidth(String[] items) {
      int iWidth = 0;
      int maxWidth = 0;
      for (int i = 0; i < items.length; ++i) {
         if ((iWidth = TextRenderer.getTextWidth(items[i])) > maxWidth)
            maxWidth = iWidth;

      }
      return maxWidth;
   }

   /**
    * Any exception here is swallowed, leaving the remaining fields at their earlier values.
    */
   private void initState () {
      try {
         finished = false;

         timer = new FrameTimer();

         // One pixel taller than a text line, so the highlight in drawItems leaves a one-pixel gap
         // between rows.
         rowHeight = TextRenderer.getLineHeight() + 1;
         {
            scrollUp = false;
            scrollDown = false;
            selected = 0;

            firstVisible = 0;
            lastVisible = pageSize;
         }

         color = GameScreen.baseColors[8];


      } catch (Exception e) {}
   }

   public final void release () {
      timer = null;
      items = null;
      System.gc();
   }

   protected final byte getSelected () {
      return selected;
   }

   /**
    * Blocks the caller; the loop ends only when onKeyPressed sets finished, so key events must be
    * delivered while it runs.
    */
   public final void update () throws Exception {
      finished = false;
      active = true;
      listState = 2;
      expand();

      // "Game loop"
      listState = 4;
      do {
         // Reset before the frame's work so that sleepRemaining(50L) measures the pass from this
         // point.
         timer.reset();
         updateScroll();
         repaint();

         timer.sleepRemaining(50L);
      } while (!finished);
      listState = 3;
      collapse();
      active = false;
   }

   private void updateScroll () {
      if (scrollUp) {
         if (selected > 0) {
            --selected;
         }
         // Shifts the window up when the selection reaches the top visible row while rows remain
         // above it.
         if (firstVisible > 0 && selected <= firstVisible) {
            // Scroll up
            --firstVisible;
            --lastVisible;
         }
         scrollUp = false;
      } else if (scrollDown) {
         if (selected < items.length - 1) {
            ++selected;
         }
         // Example with pageSize 3 and 5 items: moving down to 2 shifts the window to 1..3, moving
         // to 3 shifts it to 2..4, and moving to 4 leaves it, since lastVisible is already 5.
         if (lastVisible < items.length && selected >= lastVisible - 1) {
            // Scroll down
            ++firstVisible;
            ++lastVisible;
         }
         scrollDown = false;
      }
      // Mirrors the window top into the panel's scroll position on every frame.
      scrollOffset = firstVisible;
   }

   private void drawItems (Graphics g) {
      int itemY;
      for (int i = firstVisible; i < lastVisible; ++i) {
         int fHeight = TextRenderer.getLineHeight();
         // Equals innerY + (i - firstVisible) * rowHeight, so the first visible row sits at
         // innerY.
         itemY = innerY - ((firstVisible - i) * rowHeight);
         if (i == selected) {
            /* Draw selection */
            g.setColor(GameScreen.darkColors[8]);
            g.fillRect(innerX, itemY, innerWidth, fHeight);
         }
         /* Draw item */
         TextRenderer.drawText(g, innerX + innerWidth / 2, itemY, Graphics.TOP | Graphics.HCENTER, items[i]);

      }
   }

   public final void draw (Graphics g, boolean clear) {
      super.render(g);
      // Resets the text clip to the whole screen after the panel has rendered.
      TextRenderer.setClip(0, 0, GameView.width, GameView.height);
      if (listState == 4) {
         drawItems(g);
      }
   }

   public final void onKeyReleased (int e) {
   }

   protected final void onKeyPressed (int e) {
      switch (e) {
         // Falls through into the confirm cases, which set finished again and return, so selected
         // stays -1.
         case -6:
            // Cancel: close without a selection
            finished = true;
            selected = -1;
         case -7:
         case -5:
         case Canvas.KEY_NUM5:
            finished = true;
            return;

         case Canvas.UP:
         case Canvas.KEY_NUM2:
            scrollUp = true;
            break;

         case Canvas.DOWN:
         case Canvas.KEY_NUM8:
            scrollDown = true;
            break;
         default:
            break;
      }
   }

}
