import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{

 @Test
 public void loadsShowsLogoAndIntroThenAsksForSound() throws Exception
 {
  Phone.start();
  List<Integer> seen = new ArrayList<Integer>();
  while(seen.isEmpty() || seen.get(seen.size() - 1) != 10)
  {
   int state = (Integer)Phone.get(Phone.game, "state");
   if(seen.isEmpty() || seen.get(seen.size() - 1) != state) seen.add(state);
   Thread.sleep(2);
  }
  assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(0, 1, 2)));
  assertTrue(seen.indexOf(0) < seen.indexOf(1) && seen.indexOf(1) < seen.indexOf(2));
  assertEquals(12, Phone.get(Phone.game, "progress"));

  String[] items = (String[])Phone.get(Phone.game, "menuItems");
  assertEquals("On >>", items[(Integer)Phone.get(Phone.game, "menuIndex")]);
  Phone.press(Phone.key(Canvas.RIGHT));
  assertEquals("<< Off", items[(Integer)Phone.get(Phone.game, "menuIndex")]);
  Phone.press(Phone.key(Canvas.LEFT));
  assertEquals("On >>", items[(Integer)Phone.get(Phone.game, "menuIndex")]);
  Phone.press(Phone.key(Canvas.RIGHT));
  Phone.press(Phone.SELECT);
  Phone.waitState(3);
  assertFalse(GameScreen.soundOn);
 }
}
