/*
 * Full-screen game canvas created once by show, holding a stack of up to ten Screen objects that
 * push themselves while they run and pop when done. paint draws the optional background and then
 * every active screen from bottom to top. Key events go only to the top screen, after mapKey
 * normalises the code. Static width, height and centre values are refreshed on size changes, and
 * fullRedraw tells screens when the whole picture must be rebuilt.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Класс GameView - главное окно приложения. Здесь ведется работа со стеком
 * экранов и происходит вызов методов Screen'ов <br>
 * 
 */

public final class GameView extends GameCanvas {

	private static GameView screen;

	public static int width;

	public static int height;

	public static int centerX;

	public static int centerY;

	/**
	 * Capacity is ten; pushing past it or popping an empty stack throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Screen[] screens;

	private static int screensCount;

	private static Image background;

	/**
	 * Set on creation and whenever the canvas is hidden, passed to each active screen on the next
	 * paint, then cleared.
	 */
	private static boolean fullRedraw;

	public static final void show() {

		if (screen == null) {

			screen = new GameView();
			screen.setFullScreenMode(true);
			width = screen.getWidth();
			centerX = width / 2;
			height = screen.getHeight();
			centerY = height / 2;
			screens = new Screen[10];
			screensCount = 0;
			background = null;
			fullRedraw = true;
		}

		Display.getDisplay(AppLink.instance).setCurrent(screen);
	}

	public static final void push(Screen screen) {

		screens[screensCount++] = screen;
	}

	public static final void pop() {

		screens[--screensCount] = null;
	}

	public static final void repaintTop() {

		// Paints synchronously into the off-screen buffer on the calling thread and flushes it, so
		// a screen's own loop sees its frame at once.
		screen.paint(screen.getGraphics());
		screen.flushGraphics();
	}

	public GameView() {

		// false keeps game-action keys delivered to keyPressed and keyReleased.
		super(false);
	}

	public final void sizeChanged(int screenWidth, int screenHeight) {

		width = screenWidth;
		centerX = screenWidth / 2;
		height = screenHeight;
		centerY = screenHeight / 2;
	}

	protected final void hideNotify() {

		fullRedraw = true;
	}

	protected final void showNotify() {

		for (int i = 0; i < screensCount; ++i) {

			screens[i].onShow();
		}
	}

	public final void paint(Graphics graphics) {

		try {

			if (background != null) {

				graphics.drawImage(background, 0, 0, Graphics.LEFT
						| Graphics.TOP);
			}

			for (int i = 0; i < screensCount; ++i) {

				if (screens[i].isActive()) {

					screens[i].draw(graphics, fullRedraw);
				}
			}

			fullRedraw = false;
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	public final void keyPressed(int keyCode) {

		if (screensCount > 0 && screens[screensCount - 1].isActive()) {

			screens[screensCount - 1].onKeyPressed(mapKey(keyCode));
		}
	}

	public final void keyReleased(int keyCode) {

		if (screensCount > 0 && screens[screensCount - 1].isActive()) {

			screens[screensCount - 1].onKeyReleased(mapKey(keyCode));
		}
	}

	/**
	 * Soft keys -5, -6, -7 and keypad digits, star and pound pass through unchanged; other keys
	 * become Canvas.UP, LEFT, RIGHT or DOWN by game action, and anything else, such as a FIRE key
	 * with its own code, yields 0.
	 */
	private int mapKey(int keyCode) {

		switch (keyCode) {

		// direct mapped keys:
		case -7:
		case -6:
		case -5:
		case Canvas.KEY_NUM0:
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM7:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM9:
		case Canvas.KEY_STAR:
		case Canvas.KEY_POUND:

			return keyCode;

			// other keys:
		default:

			switch (getGameAction(keyCode)) {

			case Canvas.UP:

				return Canvas.UP;

			case Canvas.LEFT:

				return Canvas.LEFT;

			case Canvas.RIGHT:

				return Canvas.RIGHT;

			case Canvas.DOWN:

				return Canvas.DOWN;

			default:
				break;
			}

			if (keyCode == -5) {

				return -5;
			} else if (keyCode == -6) {

				return -6;
			} else if (keyCode == -7) {

				return -7;
			}
		}

		return 0;
	}
}
