/*
 * Serves as the MIDlet entry point. It builds the game canvas at construction, shows and starts it
 * whenever startApp runs, and on destroy shuts the game down and releases sound, while quit also
 * tells the platform the app has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tomb8_3DJava extends MIDlet
{
	public static GameCanvas gameView;

	public static Display display;

	public Tomb8_3DJava()
	{
		System.gc();
		gameView = new GameCanvas( this );
	}

	// 開始 MIDP 應用程式
	public void startApp()
	{		
		display = Display.getDisplay(this);
		if(gameView!=null)
		{
			display.setCurrent( gameView );
			gameView.start();
		}			
	}

	public void pauseApp() 
	{
	}

	/*
	 * 結束遊戲
	 */
	public final void quit() 
	{
		destroyApp(true);
		notifyDestroyed();
	}
	
	
	// 結束應用程式
	public void destroyApp( boolean unconditional )
	{
		if(gameView!=null) GameCanvas.shutdown();
		SoundManager.release();
		gameView = null;
	}
}
