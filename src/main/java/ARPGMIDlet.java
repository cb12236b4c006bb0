/*
 * Boots the game: the constructor stores the MIDlet in a static, gets its Display and shows a new
 * GameCanvas; quit() runs destroyApp, then notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ARPGMIDlet extends MIDlet
{
	public static ARPGMIDlet		midlet;
	
	private static Display			display; 

	public static GameCanvas		game;
	
	public static GameCanvas		screen;
	
	public ARPGMIDlet()
	{
		midlet = this;

	    display = Display.getDisplay( this );
	    
	    screen = new GameCanvas();
	    
	    display.setCurrent( screen );
	}
	
	protected void startApp()
	{
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
	}

    public static void quit()
    {
		ARPGMIDlet.midlet.destroyApp( false );
		
		MIDlet midletTemp = ARPGMIDlet.midlet;
          	         	
		// The local copy keeps the instance reachable for notifyDestroyed after the static is
		// cleared.
		ARPGMIDlet.midlet = null;
		
		midletTemp.notifyDestroyed();
    }
}
