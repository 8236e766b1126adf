/*
 * With unlockedLevels set to 4, the level list shows five rows, newest first, and scrolls. Backing
 * out resets its selection to -1, and choosing a row shows that level's title and stores its
 * zero-based index.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChooseLevelTest
{

 @Test
 public void unlockedLevelsAreListedNewestFirstWithAScrollBar() throws Exception
 {
  Phone.toCover();
  Phone.set(Phone.game, "unlockedLevels", 4);
  Phone.pickFromMenu(0);
  ListScreen levels = Phone.waitTop(ListScreen.class);
  assertArrayEquals(new String[] { "Level 5", "Level 4", "Level 3", "Level 2", "Level 1" }, (String[])Phone.get(levels, "items"));
  assertEquals(true, Phone.get(levels, "scrollable"));
  for(int i = 0; i < 4; ++i) Phone.press(Phone.key(Canvas.DOWN));
  assertEquals(4, levels.getSelected());
  // Four presses down move the selection from row 0 to row 4, the last of five, and the list has
  // scrolled two rows to reach it.
  assertEquals(2, Phone.get(levels, "scrollOffset"));
  Phone.press(Phone.LEFT_SOFT);
  Phone.waitState(3);
  assertEquals(-1, levels.getSelected());

  Phone.pickFromMenu(0);
  Phone.choose(Phone.waitTop(ListScreen.class), 2);
  assertEquals("Level 3", Phone.shown(Phone.waitTop(TextScreen.class)));
  // Rows run from Level 5 down, so row 2 is level index 4 - 2 = 2, which is titled Level 3.
  assertEquals(2, Phone.get(Phone.game, "selectedLevel"));
 }
}
