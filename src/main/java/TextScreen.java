/*
 * Full-screen message box: update lays the text out once, then repaints every 75 ms until a close
 * key ends the loop. Text taller than the area is split into pages browsed with left and right,
 * arrow hints show which way more pages lie, and a blinking square sits behind the button image in
 * the bottom-right corner.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Класс TextScreen - экран с текстовым сообщением
 */
public final class TextScreen extends Screen {

	private int state;

	/**
	 * Slots 0-5 hold left, top, width, height, half width and half height of the text area.
	 */
	private int[] layout;

	private String text;

	private boolean multiPage;

	private int pageCount;

	private int pageIndex;

	private int imageId;

	private int frameCounter;

	private boolean blinkOn;

	public TextScreen(String text, int imageId) {
		layout = new int[10];
		frameCounter = 0;
		blinkOn = false;
		this.text = text;
		this.imageId = imageId;
	}

	// расчет опорных точек текста
	private void layoutText() {
		int fontSize = TextRenderer.getLineHeight();
		layout[2] = GameView.width - 2 * 3;
		layout[4] = layout[2] / 2;
		layout[0] = GameView.centerX - layout[4];
		text = TextRenderer.wrapText(text, layout[2] - 2 * 6);
		layout[3] = GameView.height - 2 * 6
				- GameScreen.buttonsImage.getFrameHeight(0);
		int pageLines = layout[3] / fontSize;
		int entireHeight = TextRenderer.getTextHeight(text);
		int entireLines = entireHeight / fontSize;
		multiPage = entireLines > pageLines;
		// Height is rounded down to whole lines: area 200 with 16-pixel lines gives 12 lines or
		// 192; text 400 high is 25 lines, so 3 pages (400 / 192 = 2, remainder 16).
		layout[3] = pageLines * fontSize;
		if (multiPage) {
			pageCount = entireHeight / layout[3]
					+ (entireHeight % layout[3] > 0 ? 1 : 0);
			pageIndex = 0;
		}
		layout[5] = layout[3] / 2;
		layout[1] = GameView.centerY - layout[5];
	}

	// действие, выполняемое на каждом такте анимации
	private void tick() {
		// увеличение счетчика
		frameCounter = frameCounter < 10000 ? frameCounter + 1 : 0;
	}

	// цикл выполнения окна
	protected final void update() throws Exception {
		state = 0;
		layoutText();
		// Until active is set, GameView neither draws this screen nor sends it keys.
		active = true;
		state = 1;
		do {
			// Each pass lasts about 75 ms including the repaint; a longer repaint skips the sleep.
			Util.markTime();
			repaint();
			tick();
			Util.sleepRemaining(75);
		} while (state != 2);
		active = false;
	}

	// отрисовка текста
	public final void drawContent(Graphics g) {
		// кнопки "вверх"/"вниз"
		if (multiPage) {
			int bw = GameScreen.buttonsImage.getFrameWidth(imageId);
			if (pageIndex > 0)
				GameScreen.arrowsImage.drawFrame(g, 0, GameView.centerX - bw,
						GameView.height, Graphics.BOTTOM | Graphics.HCENTER, 0);
			if (pageIndex < pageCount - 1)
				GameScreen.arrowsImage.drawFrame(g, 1,
						GameView.centerX + bw, GameView.height, Graphics.BOTTOM
								| Graphics.HCENTER, 0);
		}
		// рисуем текст
		if (text != null) {
			if (multiPage) {
				TextRenderer.setClip(layout[0], layout[1], layout[2],
						layout[3]);
				// The page is chosen by shifting the text up under the clip: pageIndex 2 with
				// height 192 starts 384 above the area top.
				TextRenderer.drawText(g, layout[0] + layout[4], layout[1]
						- layout[3] * pageIndex, Graphics.HCENTER | Graphics.TOP,
						text);
				TextRenderer.resetClip();
			} else {
				TextRenderer.drawText(g, layout[0] + layout[4], layout[1]
						+ layout[5], Graphics.HCENTER | Graphics.VCENTER, text);
			}
		}
	}

	protected final void draw(Graphics g, boolean fullRedraw) {
		// заливка фона
		g.setColor(GameScreen.backColor);
		g.fillRect(0, 0, GameView.width, GameView.height);
		// задняя деталь
		GameScreen.backgroundImage.drawFrame(g, 0, GameView.centerX,
				GameView.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
		// рисуем текст
		drawContent(g);
		// цвет кнопки
		int size = GameScreen.buttonsImage.getFrameHeight(imageId);
		g
				.setColor(blinkOn ? GameScreen.baseColors[0]
						: GameScreen.baseColors[9]);
		// Toggles when frameCounter is a multiple of 6; the new colour shows on the next draw.
		if (frameCounter % 6 == 0)
			blinkOn = !blinkOn;
		g.fillRect(GameView.width - size, GameView.height - size, size, size);
		// кнопка
		GameScreen.buttonsImage.drawFrame(g, imageId, GameView.width,
				GameView.height, Graphics.BOTTOM | Graphics.RIGHT, 0);
	}

	protected final void onKeyPressed(int key) {
		// закрытие экрана
		if (key == -5 || key == -7
				|| key == Canvas.KEY_NUM5) {
			// State 2 ends the update loop within one pass.
			state = 2;
		} else if (multiPage) {
			if (key == Canvas.KEY_NUM4 || key == Canvas.LEFT) {
				pageIndex = pageIndex > 0 ? pageIndex - 1 : 0;
			} else if (key == Canvas.KEY_NUM6 || key == Canvas.RIGHT) {
				pageIndex = pageIndex < pageCount - 1 ? pageIndex + 1
						: pageCount - 1;
			}
		}
	}
}
