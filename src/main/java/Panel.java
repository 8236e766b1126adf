/*
 * Base for bordered panels built from tiled images, with an optional caption and scroll bar, that
 * slide up from the bottom of the screen. A subclass calls layout to size the panel, place to fix
 * its corners, then expand or collapse, which block while repainting the slide. render picks the
 * drawing for the current state, and drawPanel draws fill, corners, edge tiles, scroll bar and
 * caption.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Класс Panel - родительский класс панели
 */
public abstract class Panel extends Screen 
{
	
	/**
	 * 0 draws nothing, 1 slides in, 2 stands still, 3 slides out; layout sets 2, and expand and
	 * collapse switch to 1 or 3 only while animate runs.
	 */
	private int state;
	
	protected int color;
	
	private ImageSet borders;
	
	private int borderLeft;
	
	private int borderRight;
	
	private int scrollBarWidth;
		
	private int topBorder;
	
	private int bottomBorder;
	
	private int captionGap;
	
	protected String caption;
	
	protected String captionFont;
	
	protected int captionY;
	
	protected int captionHeight;
	
	protected int innerWidth;
	
	protected int height;
	
	protected int width;
	
	protected int totalHeight;
	
	protected int x;
	
	protected int y;
	
	protected int innerX;
	
	protected int innerY;
	
	protected ImageSet buttons;
	
	protected boolean scrollable;
	
	protected int scrollTotal;
	
	protected int scrollPos;
	
	protected int scrollOffset;
	
	protected FrameTimer animTimer;
	
	private FrameTimer slideTimer;
	
	private int slideTicks;
	
	protected Panel() 
	{
		captionFont = "font";
		color = GameScreen.baseColors[0];
		animTimer = new FrameTimer();
		slideTimer = new FrameTimer();
	}
	
	// расчет внутреннего размера панели
	protected final void layout(int width, int height) throws Exception
	{
		if (borders == null || buttons == null)
		{
			borders = new ImageSet("menuBorders.ibs");
			buttons = new ImageSet("buttons.ibs");
		}
		// Frames 0 to 3 are corners, 4 and 5 side edges, 6 and 7 top and bottom edges, 8 the
		// caption separator, 9 the scroll track and 10 the scroll thumb, as drawPanel places them.
		borderLeft = borders.getFrameWidth(0);
		borderRight = borders.getFrameWidth(1);
		scrollBarWidth = Math.max(borders.getFrameWidth(9), borders.getFrameWidth(10));
		topBorder = borders.getFrameHeight(0);
		bottomBorder = borders.getFrameHeight(2);
		captionGap = borders.getFrameHeight(8);
		this.width = width;
		this.height = height;
		// innerWidth comes from the full width, before any scroll bar is taken off: width 120 with
		// 4-pixel side borders gives 112, and a 6-pixel bar then leaves width 114.
		innerWidth = this.width - borderLeft - borderRight;
		// Example: content 80, borders 5 and 5, caption text 12 plus 2 and gap 3 give 80 + 10 + 17
		// = 107.
		totalHeight = height + topBorder + bottomBorder;
		if (caption != null)
		{
			TextRenderer.setFont(captionFont);
			captionHeight = TextRenderer.getTextHeight(caption) + 2;
			totalHeight += captionHeight + captionGap;
		}
		if (scrollable)
			this.width -= scrollBarWidth;
		state = 2;
	}	
	
	// нахождение опорных точек панели
	protected final void place(int x, int y)
	{
		this.x = x;
		innerX = x + borderLeft;
		this.y = y;
		innerY = y + topBorder;
		if (caption != null)
		{
			captionY = innerY;
			innerY += captionHeight + captionGap;	
		}
	}
	
	// выдвижение панели
	protected final void expand()
	{
		// выполняем анимацию выдвижения
		if (state == 2)
		{
			state = 1;
			animate();
			state = 2;
		}
		// задаем базовые координаты
		y = GameView.height - totalHeight;
	}
	
	// сворачивание панели
	protected final void collapse()
	{
		// выполняем анимацию сворачивания
		if (state == 2)
		{
			state = 3;
			animate();
			state = 2;
		}
	}
	
	/**
	 * Duration scales with panel width against half the screen: a 120-wide panel on a 240-wide
	 * screen gets 120 * 175 / 120 = 175 ticks.
	 */
	private void animate()
	{
		// считаем число тактов исходя из ширины панели
		slideTicks = width * 175 / GameView.centerX;
		slideTimer.reset();
		// выполняем анимацию
		do 
		{
			// Each pass repaints synchronously and then pads the frame with animTimer, so the
			// calling thread is blocked until slideTicks has elapsed.
			animTimer.reset();
			repaint();
			animTimer.sleepRemaining(10L);
		} 
		while (slideTimer.elapsed() < slideTicks);
	}
	
	// отрисовка панели
	protected final void render(Graphics g)
	{
		switch (state)
		{
			case 0:
				break;
			case 1:
				// y follows the elapsed fraction: with screen height 320 and totalHeight 107, half
				// the ticks gives 320 - 53 = 267.
				int elapsed = Math.min(slideTimer.elapsed(), slideTicks);
				y = GameView.height - totalHeight * elapsed / slideTicks;
				drawPanel(g, width, totalHeight);
				break;
			case 2:
				drawPanel(g, width, totalHeight);
				break;
			case 3:
				// Unlike state 1, the shift is added to the current y on each render, so it
				// accumulates from where expand left the panel.
				elapsed = Math.min(slideTimer.elapsed(), slideTicks);
				y += totalHeight * elapsed / slideTicks;
				drawPanel(g, width, totalHeight);
				break;
		}
	}
	
	// отрисовка панели
	private void drawPanel(Graphics g, int width, int height)
	{
		// w and h are the fill size left after border and caption sizes are removed from the
		// requested outer size; nothing is drawn while either is negative.
		int w = width - (this.width - innerWidth - (scrollable ? scrollBarWidth : 0));
		int h = height - (totalHeight - this.height - 
				(caption != null ? captionHeight + captionGap : 0));
		if (w >= 0 && h >= 0)
		{
			// расчитаем опорные точки
			int x = this.x + (this.width - width) / 2;
			int y = this.y + (totalHeight - height) / 2;
			int gy = y + topBorder + h;
			boolean captioned = (caption != null && 
					width == this.width && height == this.totalHeight);
			boolean scrollBarShown = (scrollable && 
					width == this.width && height == this.totalHeight);
			// заливаем фон
			g.setColor(color);
			g.fillRect(x + borderLeft, y + topBorder, w, h);
			// углы
			borders.drawFrame(g, 0, x, y, Graphics.TOP | Graphics.LEFT, 0);
			borders.drawFrame(g, 1, x + borderLeft + w, y, Graphics.TOP | Graphics.LEFT, 0);
			borders.drawFrame(g, 2, x, gy, Graphics.TOP | Graphics.LEFT, 0);
			borders.drawFrame(g, 3, x + borderLeft + w, gy, Graphics.TOP | Graphics.LEFT, 0);			
			// рамки нижняя-верхняя
			g.setClip(x + borderLeft, 0, w, GameView.height);
			int o = borders.getFrameWidth(6);
			for (int i = x + borderLeft, offset = x + borderLeft + w; i < offset; i += o)
			{
				borders.drawFrame(g, 6, i, y, Graphics.TOP | Graphics.LEFT, 0);
				borders.drawFrame(g, 7, i, gy, Graphics.TOP | Graphics.LEFT, 0);
				if (captioned)
					borders.drawFrame(g, 8, i, y + topBorder + captionHeight, Graphics.TOP | Graphics.LEFT, 0);
			}
			// рамки левая-правая
			g.setClip(0, y + topBorder, GameView.width, h);
			o = borders.getFrameHeight(4);
			for (int i = y + topBorder, offset = gy; i < offset; i += o)
			{
				borders.drawFrame(g, 4, x, i, Graphics.TOP | Graphics.LEFT, 0);
				borders.drawFrame(g, 5, x + borderLeft + w, i, Graphics.TOP | Graphics.LEFT, 0);
			}
			// рамка скроллера
			if (scrollBarShown)
			{
				int dy = captioned ? captionHeight + captionGap : 0;
				int py = y + topBorder + dy;
				int ph = h - dy;
				g.setClip(0, py, GameView.width, ph);
				o = borders.getFrameHeight(9);
				for (int i = py; i < gy; i += o)
					borders.drawFrame(g, 9, x + borderLeft + w, i, Graphics.TOP | Graphics.RIGHT, 0);
				// сам скроллер
				h = scrollPos * ph / scrollTotal;
				// h, just set, is scrollPos/scrollTotal of the track and the offset is
				// scrollOffset over the remaining range: track 90, total 300, scrollPos 100 give a
				// 30-pixel thumb, and scrollOffset 100 moves it 100 * 60 / 200 = 30 down.
				py = py + scrollOffset * (ph - h) / (scrollTotal - scrollPos);
				g.setClip(0, py, GameView.width, h);
				o = borders.getFrameHeight(10);
				for (int i = py, offset = py + h; i < offset; i += o)
					borders.drawFrame(g, 10, x + borderLeft + w, i, Graphics.TOP | Graphics.RIGHT, 0);
			}
			// вернем геометрию отсечения
			g.setClip(0, 0, GameView.width, GameView.height);
			// заголовок
			if (captioned && state == 2)
			{
				TextRenderer.setFont(captionFont);
				TextRenderer.drawText(g, innerX + innerWidth / 2, captionY, 
						Graphics.HCENTER | Graphics.TOP, caption);
			}
		}
	}

}
