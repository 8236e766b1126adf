import javax.microedition.lcdui.Graphics;

/**
 * Screen
 * Базовой класс для всех компонент интерфейса
 */
public abstract class Screen
{

 protected boolean active;

 /**
  * Runs update on the calling thread until it returns. The screen gets no drawing or keys until
  * update sets active.
  */
 public final void execute() throws Exception
 {
  GameView.push(this);
  try
  {
   active = false;
   update();
  } finally
  {
   GameView.pop();
  }
 }

 public final boolean isActive()
 {
  return active;
 }

 // обновить компоненту
 protected final void repaint()
 {

  // Repaints the whole stack synchronously, not only this screen.
  GameView.repaintTop();
 }

 // появление на экране
 protected void onShow()
 {}

 // изменение состояния компоненты
 protected abstract void update() throws Exception;

 // отрисовка компоненты
 protected abstract void draw(Graphics g, boolean fullRedraw);

 // обработчик нажатий клавиш
 protected abstract void onKeyPressed(int key);

 // обработчик отпускания клавиш
 protected void onKeyReleased(int key)
 {}
}
