/*
 * Runs the game as a MIDlet: the constructor builds the GameScreen canvas and starts its game
 * thread, startApp and pauseApp show or hide it and set GameScreen.isHidden, and destroyApp stops
 * the game and releases the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
	private static GameScreen canvas;
	private static Display display = null;
	
	
	public MainMidlet()
	{		
		display = Display.getDisplay(this);
		try{
			canvas = new GameScreen(this);
			GameScreen.gameThread.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public final void startApp()
	{
		display.setCurrent(canvas);
		GameScreen.isHidden = false;
	}


	public final void pauseApp()
	{
		canvas.hideNotify();
		notifyPaused();
		GameScreen.isHidden = true;
	}

	public final void destroyApp(boolean unconditional)
	{
		// canvas stays null if the GameScreen constructor threw, so there is no game to stop.
		if(canvas != null){
			GameScreen.stopGame();
		}
		canvas = null;
		if(display!= null){
			display.setCurrent(null);
		}
		display = null;
		notifyDestroyed();

	}	
}
