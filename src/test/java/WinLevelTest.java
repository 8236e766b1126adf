/*
 * Wins levels by filling every cell and lets the game's own tick end them. A first win unlocks
 * level 2 and offers Continue, Replay and Exit. Winning level index 9 shows the final text and
 * offers only Replay and Exit, and a replayed win skips the final text and unlocks nothing more.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WinLevelTest
{

 // every cell filled: the game's own tick ends the level, then the picture is shown until select
 private void win(MazeGame maze)
 {
  for(boolean[] column : (boolean[][])Phone.get(maze, "filled")) java.util.Arrays.fill(column, true);
  TextScreen done = Phone.waitTop(TextScreen.class);
  assertEquals(TextRenderer.getString(15), Phone.shown(done));
  assertEquals(0, maze.getResult());
  Phone.close(done);
  // The picture is shown in state 8 until select is pressed.
  Phone.waitState(8);
  Phone.press(Phone.SELECT);
 }

 @Test
 public void winningUnlocksTheNextLevelAndTheTenthShowsTheFinalTextOnce() throws Exception
 {
  win(Phone.playFirstLevel());
  ListScreen next = Phone.waitTop(ListScreen.class);
  assertArrayEquals(new String[] { "Continue", "Replay", "Exit" }, (String[])Phone.get(next, "items"));
  // The first win raises unlockedLevels from 0 to 1.
  assertEquals(1, Phone.get(Phone.game, "unlockedLevels"));
  Phone.choose(next, 0);
  assertEquals("Level 2", Phone.shown(Phone.waitTop(TextScreen.class)));
  assertEquals(1, Phone.get(Phone.game, "selectedLevel"));

  // Both values are set while the Level 2 title is still up, so closing it starts level index 9,
  // the tenth level.
  Phone.set(Phone.game, "unlockedLevels", 9);
  Phone.set(Phone.game, "selectedLevel", 9);
  Phone.close((TextScreen)Phone.top());
  win(Phone.waitTop(MazeGame.class));
  TextScreen last = Phone.waitTop(TextScreen.class);
  // The tenth win shows text 16 before the list.
  assertEquals(TextRenderer.getString(16), Phone.shown(last));
  Phone.close(last);
  ListScreen again = Phone.waitTop(ListScreen.class);
  // No Continue is offered after the tenth level.
  assertArrayEquals(new String[] { "Replay", "Exit" }, (String[])Phone.get(again, "items"));
  Phone.choose(again, 0);
  Phone.close(Phone.waitTop(TextScreen.class));
  win(Phone.waitTop(MazeGame.class));
  // On the replayed win, the list comes straight after the picture with no final text.
  Phone.waitUntil(() -> Phone.top() instanceof ListScreen);
  // unlockedLevels stays at 9, and hintShown has been set.
  assertEquals(9, Phone.get(Phone.game, "unlockedLevels"));
  assertEquals(true, Phone.get(Phone.game, "hintShown"));
 }
}
