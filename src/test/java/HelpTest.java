/*
 * Exercises the help screen's paging by number keys and arrows. It also exercises
 * TextRenderer.wrapText, which puts '^' at each break it adds.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpTest
{

 @BeforeClass
 public static void cover() throws Exception
 {
  Phone.toCover();
 }

 @Test
 public void helpTurnsItsPagesWithTheNumberKeysAndTheArrows() throws Exception
 {
  Phone.pickFromMenu(2);
  TextScreen help = Phone.waitTop(TextScreen.class);
  assertEquals(TextRenderer.getString(20), Phone.shown(help));
  assertEquals(true, Phone.get(help, "multiPage"));
  int pages = (Integer)Phone.get(help, "pageCount");
  assertTrue(pages >= 3);
  // Codes 54 and 52 are Canvas.KEY_NUM6 and KEY_NUM4, which turn a page forward and back like
  // right and left.
  Phone.press(54);
  assertEquals(1, Phone.get(help, "pageIndex"));
  Phone.press(Phone.key(Canvas.RIGHT));
  assertEquals(2, Phone.get(help, "pageIndex"));
  Phone.press(52);
  Phone.press(Phone.key(Canvas.LEFT));
  Phone.press(52);
  // From page 2, 4 gives page 1, left gives page 0, and a further 4 stays at 0, so paging stops at
  // the first page.
  assertEquals(0, Phone.get(help, "pageIndex"));
  Phone.close(help);
  Phone.waitState(3);
 }

 @Test
 public void wrapBreaksAtTheLastSpaceThatFitsAndRestartsAfterALineBreak()
 {
  int width = TextRenderer.getTextWidth("aa bb");
  // The width fits "aa bb" exactly, so the break comes at the space before "cc".
  assertEquals("aa bb^cc", TextRenderer.wrapText("aa bb cc", width));
  // The '~' already in the text is a line break after which the width counts from zero, so "bb cc"
  // fits and nothing is added.
  assertEquals("aa~bb cc", TextRenderer.wrapText("aa~bb cc", TextRenderer.getTextWidth("bb cc")));
  // A word wider than the line with no space in it is left unbroken.
  assertEquals("aaaaaaaa", TextRenderer.wrapText("aaaaaaaa", TextRenderer.getTextWidth("aa")));
  // At the width of "aa b", no two words fit together, so each word gets its own line.
  assertEquals("aa^bb^cc", TextRenderer.wrapText("aa bb cc", TextRenderer.getTextWidth("aa b")));
 }
}
