/*
 * Entry point of the application: it creates the game, initialises its screen when started and
 * saves progress when paused or destroyed. quit saves and then tells the application manager that
 * the MIDlet has finished.
 */
import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet
{
    RaceGame game = null;

    public TheMidlet() 
    {
	game = new RaceGame(this);	
    }
    
	public void startApp() 
    {
		game.initScreen();
    }

	public void pauseApp() 
	{
		game.pauseRequested = true;	
        if (game != null && game.saveData != null)
            game.saveData.saveToStore();
	}

    public void destroyApp(boolean unconditional) 
    {
        if (game != null && game.saveData != null)
            game.saveData.saveToStore();
        game = null;
	}

	public void quit()
	{
		destroyApp(false);
		notifyDestroyed();
	}
}
