/*
 * Sound set from the main menu turns on both GameScreen.soundOn and Util.soundEnabled. Sound set
 * from the pause list turns both off again and only then lets the maze leave pause.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest
{

 @Test
 public void soundIsSwitchedFromTheMenuAndFromPause() throws Exception
 {
  Phone.toCover();
  // toCover answered the sound question with Off.
  assertEquals(false, Phone.get(Util.class, "soundEnabled"));
  Phone.pickFromMenu(3);
  ListScreen sound = Phone.waitTop(ListScreen.class);
  assertEquals("Sound", Phone.get(sound, "caption"));
  assertArrayEquals(new String[] { "On", "Off" }, (String[])Phone.get(sound, "items"));
  // Row 0 of the sound list is On.
  Phone.choose(sound, 0);
  Phone.waitState(3);
  assertTrue(GameScreen.soundOn);
  assertEquals(true, Phone.get(Util.class, "soundEnabled"));

  Phone.pickFromMenu(0);
  Phone.close(Phone.waitTop(TextScreen.class));
  Phone.close(Phone.waitTop(TextScreen.class));
  MazeGame maze = Phone.waitTop(MazeGame.class);
  Phone.waitUntil(() -> (Integer)Phone.get(maze, "state") == 3);
  Phone.press(Phone.RIGHT_SOFT);
  // Row 1 of the pause list is Sound, and row 1 of the list that follows is Off.
  Phone.choose(Phone.waitTop(ListScreen.class), 1);
  Phone.choose(Phone.waitTop(ListScreen.class), 1);
  // the maze leaves pause only once the sound is switched
  Phone.waitUntil(() -> !(Boolean)Phone.get(maze, "paused"));
  assertFalse(GameScreen.soundOn);
  assertEquals(false, Phone.get(Util.class, "soundEnabled"));
 }
}
