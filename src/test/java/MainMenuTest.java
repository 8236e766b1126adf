/*
 * Select on the cover opens the main menu in state 4, arrow keys move its selection, and the left
 * soft key returns to the cover.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest
{

 @Test
 public void coverOpensTheMenuAndTheLeftSoftKeyGoesBack() throws Exception
 {
  Phone.toCover();
  Phone.press(Phone.SELECT);
  ListScreen menu = Phone.waitTop(ListScreen.class);
  assertEquals(4, Phone.get(Phone.game, "state"));
  assertArrayEquals(new String[] { "Play", "Gallery", "Help", "Sound", "About", "Exit" }, (String[])Phone.get(menu, "items"));
  Phone.press(Phone.key(Canvas.DOWN));
  Phone.press(Phone.key(Canvas.DOWN));
  Phone.press(Phone.key(Canvas.UP));
  // Down, down, then up leaves row 1 selected.
  assertEquals(1, menu.getSelected());
  Phone.press(Phone.LEFT_SOFT);
  Phone.waitState(3);
  // Leaving the menu resets its selection to -1, so a later choose starts again from the top.
  assertEquals(-1, menu.getSelected());
 }
}
