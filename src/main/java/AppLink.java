/*
 * MIDlet entry point: the constructor publishes the instance statically for other classes,
 * startApp shows the game canvas and starts a worker thread, and that thread runs the game screen
 * loop and then ends the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Класс AppLink - MIDlet-обертка приложения
 */
public class AppLink extends MIDlet implements Runnable
{

 private boolean running;

 public static AppLink instance = null;

 public AppLink()
 {
  instance = this;
 }

 public final void startApp()
 {
  Loader loader = new Loader(this);
  try
  {
   GameView.show();
   if(!running) new Thread(this).start();
  }
  catch(Exception e)
  {
   notifyDestroyed();
  }
 }

 public void pauseApp()
 {
 }

 public void destroyApp(boolean unconditional)
 {
 }

 public final void run()
 {
  running = true;
  try
  {
   GameScreen gameScreen = new GameScreen();
   gameScreen.execute();
  }
  catch(Exception e)
  {
   e.printStackTrace();
  }
  // Reached whether the game screen loop returned normally or threw an exception.
  notifyDestroyed();
 }

 public final void startAppBackup(AppLink link) 
 {
 try {

		GameView.show();
		if (!running)
			new Thread(this).start();
	}

	catch (Exception e) {
		notifyDestroyed();
	}

 }

}
