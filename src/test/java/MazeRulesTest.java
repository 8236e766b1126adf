/*
 * Drives MazeGame's private rules directly through reflection on a 176 by 220 board, with no
 * running view. Paths are built from grid points 10 apart, and filled is indexed by point divided
 * by 10.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

public class MazeRulesTest
{

 private MazeGame maze;

 /**
  * Finds a declared method whose parameters are all int, one for each argument, and opens it with
  * setAccessible, so private rule methods can be called with boxed ints.
  */
 private Object call(String name, int... args) throws Exception
 {
  Class<?>[] types = new Class<?>[args.length];
  Object[] values = new Object[args.length];
  for(int i = 0; i < args.length; ++i)
  {
   types[i] = int.class;
   values[i] = args[i];
  }
  Method method = MazeGame.class.getDeclaredMethod(name, types);
  method.setAccessible(true);
  return method.invoke(maze, values);
 }

 // a path from the girl's grid point through the given ones
 private void path(int... points) throws Exception
 {
  // The girl is placed on the first point, and key -5 starts a path there.
  Phone.set(maze, "player_x", points[0]);
  Phone.set(maze, "player_y", points[1]);
  call("onKeyPressed", -5);
  // Each later pair of values adds one grid point to the path.
  for(int i = 2; i < points.length; i += 2) call("addPathballCell", points[i], points[i + 1]);
 }

 @Before
 public void board() throws Exception
 {
  // The static screen size is set before the maze is built, then initBoard and reset prepare the
  // board.
  GameView.width = 176;
  GameView.height = 220;
  maze = new MazeGame(0);
  call("initBoard");
  call("reset");
 }

 @Test
 public void aClosedPathFillsTheCellsItEnclosesAndAnOpenOneDoesNot() throws Exception
 {
  // Three corners of the square from (10, 10) are added but the path is not closed yet, so nothing
  // is enclosed and the path stays open.
  path(10, 10, 20, 10, 20, 20, 10, 20);
  assertEquals(0, call("countEnclosed"));
  assertEquals(0, Phone.filledCells(maze));
  assertEquals(true, Phone.get(maze, "currPathing"));
  // Returning to (10, 10) closes the square: cell [1][1] fills and the path ends.
  call("addPathballCell", 10, 10);
  assertEquals(1, Phone.filledCells(maze));
  assertTrue(((boolean[][])Phone.get(maze, "filled"))[1][1]);
  assertEquals(false, Phone.get(maze, "currPathing"));

  // A path round the 2 by 1 block from (20, 20) to (40, 30) fills [2][2] and [3][2], and the
  // square at the origin fills [0][0], giving 1 + 2 + 1 = 4 cells.
  path(20, 20, 30, 20, 40, 20, 40, 30, 30, 30, 20, 30, 20, 20);
  path(0, 0, 10, 0, 10, 10, 0, 10, 0, 0);
  boolean[][] filled = (boolean[][])Phone.get(maze, "filled");
  assertTrue(filled[2][2] && filled[3][2] && filled[0][0]);
  assertEquals(4, Phone.filledCells(maze));
 }

 @Test
 public void aPathOfFifteenPointsStopsTheGirlUntilItIsDropped() throws Exception
 {
  path(0, 0);
  // i % 2 * 10 alternates x between 10 and 0 at y 0, so fifteen points are added and currPosPtr
  // reaches 15.
  for(int i = 1; i < 16; ++i) call("addPathballCell", i % 2 * 10, 0);
  assertEquals(15, Phone.get(maze, "currPosPtr"));
  // With the path at fifteen points, key 5 and a move leave player_x at 0.
  call("onKeyPressed", 5);
  call("movePlayer");
  assertEquals(0, Phone.get(maze, "player_x"));
  // After -5 drops the path, the same move advances player_x by one unit.
  call("onKeyPressed", -5);
  call("movePlayer");
  assertEquals(1, Phone.get(maze, "player_x"));
 }

 @Test
 public void onlyAManTouchingTheGirlWipesThePath() throws Exception
 {
  path(20, 20, 30, 20);
  int[] x = (int[])Phone.get(maze, "enemy_x"), y = (int[])Phone.get(maze, "enemy_y");
  // A man 2 units below the girl at (20, 20) does not touch her, so the path survives.
  x[0] = 20;
  y[0] = 22;
  call("checkCaught");
  assertEquals(true, Phone.get(maze, "currPathing"));
  // At 1 unit below, he touches her and the path is wiped.
  y[0] = 21;
  call("checkCaught");
  assertEquals(false, Phone.get(maze, "currPathing"));
 }

 @Test
 public void theClockRunningOutEndsTheLevelWithResult1UnlessTheBoardIsFull() throws Exception
 {
  // From time 2, the first tick leaves the level running and the second ends it with result 1.
  Phone.set(maze, "time", 2);
  call("updateTimer");
  assertEquals(false, Phone.get(maze, "finished"));
  call("updateTimer");
  assertEquals(true, Phone.get(maze, "finished"));
  assertEquals(1, maze.getResult());

  // With every cell filled, the same run-out ends with result 0.
  Phone.set(maze, "time", 1);
  for(boolean[] column : (boolean[][])Phone.get(maze, "filled")) java.util.Arrays.fill(column, true);
  call("updateTimer");
  assertEquals(0, maze.getResult());
 }
}
