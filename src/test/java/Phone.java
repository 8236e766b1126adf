/*
 * Runs AppLink in headless MicroEmulator and drives it the way the phone would. start launches the
 * emulator and records the GameView and the GameScreen at the bottom of its screen stack, and
 * later helpers push key events into that view. The wait helpers poll a condition every 2 ms for
 * up to 20 s and turn any failure into an AssertionError. get and set reach private fields
 * anywhere up the class chain. lastTop is shared between calls, so each waitTop returns only a
 * screen it has not returned before, and tests call it once for each screen that comes up.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Starts AppLink in headless MicroEmulator and presses its keys as the phone does.
 */
final class Phone
{

 /**
  * Raw key codes that tests send for select and the two soft keys.
  */
 static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

 static GameView view;

 /**
  * The GameScreen that was on top when start ended, which waitState compares against.
  */
 static GameScreen game;

 /**
  * The last screen that waitTop returned, which waitTop will not return again straight away.
  */
 private static Screen lastTop;

 static void start() throws Exception
 {
  // Set before the emulator starts, so no window is opened.
  System.setProperty("java.awt.headless", "true");
  org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "AppLink" });
  // Returns only when the MIDlet exists, its display shows the GameView, and a GameScreen is on
  // top of the view's stack.
  waitUntil(() -> AppLink.instance != null && Display.getDisplay(AppLink.instance).getCurrent() instanceof GameView && top() instanceof GameScreen);
  view = (GameView)Display.getDisplay(AppLink.instance).getCurrent();
  game = (GameScreen)top();
 }

 // start, answer the sound question with Off and stand at the cover
 static void toCover() throws Exception
 {
  start();
  waitState(10);
  // Right moves the sound question to Off, and select confirms it.
  press(key(Canvas.RIGHT));
  press(SELECT);
  waitState(3);
 }

 // cover, main menu, and the item picked
 static void pickFromMenu(int index) throws Exception
 {
  press(SELECT);
  choose(waitTop(ListScreen.class), index);
 }

 // Play from the cover on the first start: how-to text, "Level 1", then the maze running
 static MazeGame playFirstLevel() throws Exception
 {
  toCover();
  pickFromMenu(0);
  // Closes the two text screens that come before the maze.
  close(waitTop(TextScreen.class));
  close(waitTop(TextScreen.class));
  MazeGame maze = waitTop(MazeGame.class);
  // The maze must reach its own state 3 before it is handed back.
  waitUntil(() -> (Integer)get(maze, "state") == 3);
  return maze;
 }

 static int key(int gameAction)
 {
  // Maps a Canvas game action to the key code that this view reports for it.
  return view.getKeyCode(gameAction);
 }

 static void press(int keyCode)
 {
  view.keyPressed(keyCode);
  view.keyReleased(keyCode);
  // After the press and release, 120 ms lets the app's own thread handle the key before the next
  // step.
  pause(120);
 }

 static void choose(ListScreen list, int index)
 {
  // choose only moves down, so the selection must start at or above index, such as -1 on a fresh
  // list. Each press waits for the selection to change, so a slow screen cannot swallow a step.
  while(list.getSelected() < index)
  {
   int before = list.getSelected();
   press(key(Canvas.DOWN));
   waitUntil(() -> list.getSelected() != before);
  }
  close(list);
 }

 static void close(Screen screen)
 {
  press(SELECT);
  // Waits until the screen stops taking keys, not just until the key has been sent.
  waitUntil(() -> !screen.isActive());
 }

 static Screen top()
 {
  Screen[] screens = (Screen[])get(GameView.class, "screens");
  int count = (Integer)get(GameView.class, "screensCount");
  // The screens array may be longer than screensCount, so the top entry is the last one counted,
  // not the last slot.
  return screens == null || count == 0 ? null : screens[count - 1];
 }

 // the next screen of that type that comes on top and takes keys
 static <T extends Screen> T waitTop(Class<T> type)
 {
  // Without the lastTop check, two TextScreens in a row would both return the first one.
  waitUntil(() -> type.isInstance(top()) && top() != lastTop && top().isActive());
  lastTop = top();
  return type.cast(lastTop);
 }

 static void waitState(int state)
 {
  waitUntil(() -> top() == game && (Integer)get(game, "state") == state);
 }

 static String shown(TextScreen screen)
 {
  // Turns the '^' marks that wrapText adds back into spaces, so tests can compare against
  // unwrapped text.
  return ((String)get(screen, "text")).replace('^', ' ');
 }

 static int filledCells(MazeGame maze)
 {
  int cells = 0;
  for(boolean[] column : (boolean[][])get(maze, "filled")) for(boolean cell : column) if(cell) ++cells;
  return cells;
 }

 interface Condition
 {
  boolean holds() throws Exception;
 }

 static void waitUntil(Condition condition)
 {
  long end = System.currentTimeMillis() + 20000;
  try
  {
   while(!condition.holds())
   {
    // The AssertionError thrown on timeout is an Error, so the catch below lets it through
    // unchanged.
    if(System.currentTimeMillis() > end) throw new AssertionError("the phone never got there");
    Thread.sleep(2);
   }
  }
  catch(Exception e)
  {
   // Any exception from the condition, or an interrupted sleep, fails the test in the same way.
   throw new AssertionError(e);
  }
 }

 static void pause(long millis)
 {
  try
  {
   Thread.sleep(millis);
  }
  catch(InterruptedException e)
  {
  }
 }

 // a field of an object, or a static one of a class
 static Object get(Object owner, String name)
 {
  try
  {
   // When the owner is a Class, the field is static and is read with a null receiver.
   return field(owner, name).get(owner instanceof Class ? null : owner);
  }
  catch(Exception e)
  {
   throw new AssertionError(e);
  }
 }

 static void set(Object owner, String name, Object value)
 {
  try
  {
   field(owner, name).set(owner instanceof Class ? null : owner, value);
  }
  catch(Exception e)
  {
   throw new AssertionError(e);
  }
 }

 private static Field field(Object owner, String name) throws NoSuchFieldException
 {
  // Walks from the class up through its superclasses, so the first class declaring the name wins
  // and inherited private fields are still found.
  for(Class<?> c = owner instanceof Class ? (Class<?>)owner : owner.getClass(); c != null; c = c.getSuperclass())
  {
   try
   {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
   }
   catch(NoSuchFieldException e)
   {
   }
  }
  throw new NoSuchFieldException(name);
 }
}
