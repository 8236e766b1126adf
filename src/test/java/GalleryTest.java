/*
 * With nothing unlocked, the gallery item only shows a text screen. Once levels are unlocked, it
 * enters state 5, turns pictures with left and right, and returns to state 3 on select.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GalleryTest
{

 // the picture turned and the fade out over: the gallery takes keys again
 private void turn(int gameAction, int index)
 {
  Phone.press(Phone.key(gameAction));
  // A turn is over only when the index has changed, the game is back in state 5, scrolling has
  // stopped and no fade-out is running, so the next key is not lost.
  Phone.waitUntil(() -> (Integer)Phone.get(Phone.game, "levelIndex") == index && (Integer)Phone.get(Phone.game, "state") == 5
    && (Integer)Phone.get(Phone.game, "scrollDir") == 0 && !(Boolean)Phone.get(Phone.game, "fadingOut"));
 }

 @Test
 public void galleryIsEmptyAtFirstThenTurnsTheUnlockedPictures() throws Exception
 {
  Phone.toCover();
  Phone.pickFromMenu(1);
  TextScreen empty = Phone.waitTop(TextScreen.class);
  assertEquals(TextRenderer.getString(19), Phone.shown(empty));
  Phone.close(empty);
  Phone.waitState(3);

  // With two levels unlocked and maxLevel 1, the gallery holds pictures 0 and 1.
  Phone.set(Phone.game, "unlockedLevels", 2);
  Phone.set(Phone.game, "maxLevel", 1);
  Phone.pickFromMenu(1);
  Phone.waitState(5);
  assertEquals(0, Phone.get(Phone.game, "levelIndex"));
  turn(Canvas.RIGHT, 1);
  // Turning right from the last picture leaves the index at 1, so turning does not wrap round.
  turn(Canvas.RIGHT, 1);
  turn(Canvas.LEFT, 0);
  Phone.press(Phone.SELECT);
  Phone.waitState(3);
 }
}
