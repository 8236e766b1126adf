/*
 * Plays the first level through real key presses. It checks that the clock runs down, walks the
 * girl round one grid cell to fill it, and then draws her mid-turn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayLevelTest
{

 private MazeGame maze;

 // hold the key until the girl stands on that grid point
 private void walk(int gameAction, int x, int y)
 {
  // The key stays held until she stands on the target point, because a single press would not
  // carry her the whole 10 units.
  int code = Phone.key(gameAction);
  Phone.view.keyPressed(code);
  Phone.waitUntil(() -> (Integer)Phone.get(maze, "player_x") == x && (Integer)Phone.get(maze, "player_y") == y);
  Phone.view.keyReleased(code);
 }

 @Test
 public void aClosedPathWalkedOnTheGridFillsTheCellItEncloses() throws Exception
 {
  maze = Phone.playFirstLevel();
  int time = (Integer)Phone.get(maze, "time");
  assertTrue(time > 2300 && time <= 2340);
  // startTime / 13 equals 180, so startTime lies between 2340 and 2352.
  assertEquals(3 * 60, (Integer)Phone.get(maze, "startTime") / 13);
  Phone.pause(300);
  // The clock has dropped after 300 ms of play.
  assertTrue((Integer)Phone.get(maze, "time") < time);

  int x = (Integer)Phone.get(maze, "player_x"), y = (Integer)Phone.get(maze, "player_y");
  // the men stay unborn, on a grid point away from the cell
  for(int round = 0; round < 2; ++round)
  {
   int[] state = (int[])Phone.get(maze, "enemyState"), spawn = (int[])Phone.get(maze, "enemySptime");
   for(int i = 0; i < state.length; ++i)
   {
    state[i] = 0;
    spawn[i] = 1000000;
    ((int[])Phone.get(maze, "enemy_x"))[i] = x;
    ((int[])Phone.get(maze, "enemy_y"))[i] = y < 30 ? 50 : 0;
   }
   Phone.pause(100);
  }
  // The walk heads toward the middle of the board. For example, from (30, 60) it goes right and
  // up, round the cell at [3][5].
  int dx = x < 50 ? 10 : -10, dy = y < 50 ? 10 : -10;
  Phone.press(Phone.SELECT);
  assertTrue((Boolean)Phone.get(maze, "currPathing"));
  walk(dx > 0 ? Canvas.RIGHT : Canvas.LEFT, x + dx, y);
  walk(dy > 0 ? Canvas.DOWN : Canvas.UP, x + dx, y + dy);
  walk(dx > 0 ? Canvas.LEFT : Canvas.RIGHT, x, y + dy);
  walk(dy > 0 ? Canvas.UP : Canvas.DOWN, x, y);

  assertEquals(1, Phone.filledCells(maze));
  // The enclosed cell is the smaller corner divided by 10 on each axis, so in that example min(30,
  // 40) / 10 = 3 and min(60, 50) / 10 = 5.
  assertTrue(((boolean[][])Phone.get(maze, "filled"))[Math.min(x, x + dx) / 10][Math.min(y, y + dy) / 10]);
  assertFalse((Boolean)Phone.get(maze, "currPathing"));

  // turning left on the seventh step of the longer walk up draws her
  Phone.view.keyPressed(Phone.key(Canvas.UP));
  Phone.waitUntil(() -> (Integer)Phone.get(maze, "currPlayerImgIdx") == 6);
  Phone.view.keyPressed(Phone.key(Canvas.LEFT));
  // Nothing is asserted, so the test passes when draw on an offscreen image of screen size throws
  // nothing.
  maze.draw(Image.createImage(GameView.width, GameView.height).getGraphics(), true);
 }
}
