/*
 * Ties the game screen to the MIDlet lifecycle: the constructor builds it and starts its thread,
 * start and pause toggle the shared paused flag, and destroy releases it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet
{
	private static GameScreen canvas;
	public static Display display;
	
	public S()
    {
   	 
   	    display = Display.getDisplay(this);
   	    
   	    try 
   	    {
   	    	canvas = new GameScreen(this); 
   	    	// The thread starts here, before startApp shows the screen.
   	    	GameScreen.thread.start();
   	    }
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

    }

    public final void startApp()
    {
    	 display.setCurrent(canvas);
    	 GameScreen.paused = false;
    }

    public final void pauseApp()
    {
    	canvas.hideNotify();
        notifyPaused();
        GameScreen.paused = true;
    }

    public final void destroyApp(boolean unconditional)
    {
    	// The canvas stays null if construction threw.
    	if(canvas != null)GameScreen.release();
		canvas = null;
		if(display != null)display.setCurrent(null);
    	display = null;
    	notifyDestroyed();
    }

}
