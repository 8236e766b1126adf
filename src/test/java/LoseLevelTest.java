/*
 * Setting the maze clock to 2 makes it run out. The maze then shows text 17 with result 1, and
 * after that a list of Replay and Exit. Replay reopens Level 1 and leaves unlockedLevels at 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LoseLevelTest
{

 @Test
 public void theClockRunningOutEndsTheLevelAndOffersReplay() throws Exception
 {
  MazeGame maze = Phone.playFirstLevel();
  Phone.set(maze, "time", 2);
  TextScreen timeUp = Phone.waitTop(TextScreen.class);
  assertEquals(TextRenderer.getString(17), Phone.shown(timeUp));
  assertEquals(1, maze.getResult());
  Phone.close(timeUp);
  ListScreen choice = Phone.waitTop(ListScreen.class);
  assertArrayEquals(new String[] { "Replay", "Exit" }, (String[])Phone.get(choice, "items"));
  Phone.choose(choice, 0);
  assertEquals("Level 1", Phone.shown(Phone.waitTop(TextScreen.class)));
  assertEquals(0, Phone.get(Phone.game, "unlockedLevels"));
 }
}
