/*
 * Pause stops the maze clock, and Continue restarts it. Exit from pause ends the maze with result
 * 2 and puts an exit question over the cover in state 3, where No stays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{

 @Test
 public void pauseContinuesOrLeavesTheLevelForTheCoverAndAsksToExit() throws Exception
 {
  MazeGame maze = Phone.playFirstLevel();
  Phone.press(Phone.RIGHT_SOFT);
  ListScreen pause = Phone.waitTop(ListScreen.class);
  assertEquals("Pause", Phone.get(pause, "caption"));
  assertArrayEquals(new String[] { "Continue", "Sound", "Exit" }, (String[])Phone.get(pause, "items"));
  // The clock value is taken while paused, then checked again after 300 ms to show it has not
  // moved.
  int time = (Integer)Phone.get(maze, "time");
  Phone.pause(300);
  assertEquals(time, Phone.get(maze, "time"));
  Phone.choose(pause, 0);
  // Once Continue is chosen, the test waits for the clock to drop below the value taken during the
  // pause.
  Phone.waitUntil(() -> (Integer)Phone.get(maze, "time") < time);

  Phone.press(Phone.RIGHT_SOFT);
  Phone.choose(Phone.waitTop(ListScreen.class), 2);
  ListScreen exit = Phone.waitTop(ListScreen.class);
  // Row 2 of the pause list is Exit, and it leaves the maze with result 2 before the question is
  // answered.
  assertEquals(2, maze.getResult());
  assertEquals(TextRenderer.getString(14), Phone.get(exit, "caption"));
  assertEquals(3, Phone.get(Phone.game, "state"));
  Phone.choose(exit, 1);
  Phone.waitState(3);
 }
}
