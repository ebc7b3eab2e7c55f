/*
 * Base canvas for the game's screens: it turns raw key events into a table of flags and those
 * flags into GameCanvas-style bitmasks, paces frames to a fixed period, measures frames per
 * second, draws shadowed or outlined text and runs a blocking text prompt. keyPressed and
 * keyReleased feed setKeyState, which fills keyStates. getKeyMask folds the flags into a mask, and
 * getNewlyPressedKeys compares that mask with previousKeys to detect presses. markFrameStart sets
 * the reference time that waitFrame then advances each frame. promptText waits until
 * commandAction, called by the UI, sets inputResult.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

abstract class GameScreen extends GameCanvas implements CommandListener
{
	TheMidlet midlet;
	Display display;
    int screenHeight;
    int screenWidth;
    static Random random;
    // Slots: 0-9 digit keys, 10 star, 11 pound, 12 and 13 soft keys,
    // 14-18 left/right/up/down/fire game actions, 19 key code -11.
    boolean[] keyStates;
    /**
     * Mask from the last poll; getNewlyPressedKeys compares against it and saveKeys can preset it.
     */
    int previousKeys;
    int mediumFontHeight;
    Font mediumFont;
    int smallFontHeight;
    Font smallFont;
    long frameTime;
    long frameStart;
    /**
     * Start of the current ten-frame measuring window used by updateFps.
     */
    long fpsWindowStart;
    long fps;
    int frameCount;
    TextBox inputBox = null;
    Command okCommand = null;
    Command cancelCommand = null;
    /**
     * 0 while the prompt is waiting, 1 after OK, -1 after cancel.
     */
    int inputResult;

    public GameScreen(TheMidlet midlet)
    {
    	// Passing false keeps key events flowing to keyPressed and keyReleased, which this class
    	// relies on to fill keyStates.
    	super(false);
	keyStates = new boolean[20];
	setFullScreenMode(true);
	this.midlet = midlet;
    }

    /**
     * Must run before randomPositive or vibrate, because it creates random and display; random is
     * static, so each call replaces the generator shared by all screens.
     */
    void initScreen()
    {
    	screenWidth = getWidth();
	    screenHeight = getHeight();
	    random = new Random();
	    resetFps(10);
	    display = Display.getDisplay(midlet);	
    }

    void sleep(int value)
    {
    	try 
    	{
    		Thread.sleep(value);
    	}
    	catch (InterruptedException e)
    	{
    	}
    }
    
    long currentTime()
    {
    	return System.currentTimeMillis();
    }
    
    void loadFonts()
    {
	mediumFont = Font.getFont(Font.FACE_SYSTEM, 
				  Font.STYLE_PLAIN, 
				  Font.SIZE_MEDIUM);
    	smallFont = Font.getFont(Font.FACE_SYSTEM, 
				 Font.STYLE_PLAIN, 
				 Font.SIZE_SMALL);
	mediumFontHeight = mediumFont.getHeight();
	smallFontHeight = smallFont.getHeight();
    }
    
    void markFrameStart()
    {
	frameStart = System.currentTimeMillis();
		frameTime = System.currentTimeMillis();
    }

    /**
     * Sleeps in 1 ms steps until 40 ms have passed since frameStart, which caps the rate at 25
     * frames per second. frameStart becomes the actual exit time, so an overshoot is not carried
     * forward: with frameStart 1000 and an exit at 1042, the next frame ends at 1082 or later.
     */
    void waitFrame()
    {
    	while (true)
	    {
	    	try
	    	{
	    		Thread.sleep(1);
	    	}
		    catch (InterruptedException e)
    		{
    		}
			frameTime = System.currentTimeMillis();
			if (frameTime >= (frameStart + 40))
			{
			    frameStart = frameTime;
			    break;
			}
    	}
    }

    /**
     * Corner digit keys set two directions, so 1 gives UP|LEFT and 9 gives DOWN|RIGHT. FIRE comes
     * from 5, star, the left soft key or the fire action, GAME_B from 0, and GAME_A from pound,
     * the right soft key or key code -11.
     */
    int getKeyMask()
    {
	int i = 0;
	if (keyStates[1]
	    || keyStates[2] 
	    || keyStates[3] 
	    || keyStates[16])
	{
	    i |= UP_PRESSED;
	}
	if (keyStates[1] 
	    || keyStates[4] 
	    || keyStates[7] 
	    || keyStates[14])
	{
	    i |= LEFT_PRESSED;
	}
	if (keyStates[3] 
	    || keyStates[6] 
	    || keyStates[9] 
	    || keyStates[15])
	{
	    i |= RIGHT_PRESSED;
	}
	if (keyStates[7] 
	    || keyStates[8] 
	    || keyStates[9] 
	    || keyStates[17])
	{
	    i |= DOWN_PRESSED;
	}
	if (keyStates[5] 
	    || keyStates[10] 
	    || keyStates[12] 
	    || keyStates[18])
	{
	    i |= FIRE_PRESSED;
	}
	if (keyStates[0])
	{
	    i |= GAME_B_PRESSED;
	}
	if (keyStates[11] 
	    || keyStates[13] 
	    || keyStates[19])
	{
	    i |= GAME_A_PRESSED;
	}
	return i;
    }

	/**
	 * Setting i to 1 skips the game-action lookup below, so the key fills only its own slot and
	 * the device's action mapping adds nothing for it.
	 */
	void setKeyState(int value, boolean pressed)
	{
		int i = 0;
		switch (value)
		{
		case -6:
		case 6:
		    keyStates[12] = pressed;
		    i = 1;
		    break;
		case -7:
		case 7:
		    keyStates[13] = pressed;
		    // Returns so the right soft key never reaches the game-action lookup.
		    return;
		// i stays 0, so -11 also goes through getGameAction.
		case -11:
		    keyStates[19] = pressed;
		    break;
		// 53 falls through to the digit case after setting i, so it fills slot 5 and skips the
		// action lookup. The other digits fill slot value-48 and also go through getGameAction: 50
		// fills slot 2, and if the device maps it to UP, slot 16 as well.
		case 53:
		    i = 1;
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 54:
		case 55:
		case 56:
		case 57:
		    keyStates[value - 48] = pressed;
		    break;
		case 35:
		    keyStates[11] = pressed;
		    break;
		case 42:
		    keyStates[10] = pressed;
		    i = 1;
		    break;
		}
	if (i == 0)
	{
	    switch (getGameAction(value))
	    {
	    case UP:
		keyStates[16] = pressed;
		break;
	    case RIGHT:
		keyStates[15] = pressed;
		break;
	    case DOWN:
		keyStates[17] = pressed;
		break;
	    case LEFT:
		keyStates[14] = pressed;
		break;
	    case FIRE:
		keyStates[18] = pressed;
		break;
	    default:
		break;
	    }
	}
    }

    void clearKeys()
    {
	for (int i = 0 ; i < keyStates.length; i++)
	    keyStates[i] = false;
    }

    public void keyPressed(int value) 
    {
	setKeyState(value, true);
    }

    public void keyReleased(int value) 
    {
	setKeyState(value, false);
    }

    void saveKeys()
    {
	previousKeys = getKeyMask();
    }

    /**
     * Returns the whole mask only on the change from no keys to some keys. While any key is held,
     * newly added keys return 0: a previous mask of 0 and a current UP gives UP, and the next call
     * with UP|FIRE gives 0.
     */
    int getNewlyPressedKeys()
    {
		int value = 0;
		int maskValue = getKeyMask();
		if (previousKeys == 0 && maskValue != 0)
	    	value = maskValue;
		previousKeys = maskValue;
		return value;
    }

    void resetFps(int avg)
    {
		fps = avg;
		frameCount = 0;
		fpsWindowStart = System.currentTimeMillis();
    }

    /**
     * Recomputes the rate every ten frames as frames × 1000 / elapsed ms, truncated by integer
     * division; 10 frames in 400 ms gives 25.
     */
    void updateFps()
    {
		frameCount++;
		if (frameCount >= 10)
		{
		    long ms = System.currentTimeMillis();
		    fps = ((frameCount * 1000) / (ms - fpsWindowStart));
			frameCount = 0;
		    fpsWindowStart = System.currentTimeMillis();
		}
    }

    /**
     * Returns the magnitude of nextInt so callers can take a modulus without getting a negative
     * result.
     */
    static int randomPositive()
    {
    	int i = random.nextInt();
    	if (i >= 0)
    		return i;
    	return -i;
    }
    
    /**
     * On IOException it prints the path and returns a blank 1×1 mutable image, so callers still
     * get an image to draw.
     */
    static Image loadImage(String path)
    {
    	Image img;
	    try
	    {
			img = Image.createImage(path);
	    }
    	catch (IOException e)
    	{
	    System.out.println("ErrorLoading: " + path + " reason: " + e);
	    img = Image.createImage(1 , 1);
	    }
	    return img;
    }

	static Image createImage(int w, int h)
	{
	    return Image.createImage(w, h);
	}

    /**
     * Widths come from the Graphics object's current font, so set the font before calling. Flag 4
     * adds half the spare width to x; flag 8 treats x as a margin from the right edge. With
     * screenWidth 176, a text 50 wide and x 0, flag 8 gives 176 - 50 - 0 - 1 = 125. The return
     * value is always 1.
     */
    int drawText(Graphics g, int x, int y, String text, int fontColor, int flags)
    {
    	if ((flags & 4) != 0)				//center horizontally
    		x += (screenWidth - g.getFont().stringWidth(text)) / 2;

    	if ((flags & 8) != 0)				//right align
    		x = screenWidth - g.getFont().stringWidth(text) - x - 1;
    	
    	if ((flags & 3) != 0)				//shadow, bit 2 adds an outline
    	{
    		g.setColor(0);
    		if ((flags & 2) != 0)
    		{
    			g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
    			g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
    			g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
    			g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
    			g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
    			g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
    			g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
    		}
    		// The bottom-right copy is drawn in both modes; the outline adds the other seven
    		// neighbours, and the coloured text is then drawn on top.
    		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    	}
    	g.setColor(fontColor);
    	g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    	return 1;
	}

	/**
	 * Replaces the canvas with a TextBox and polls every 100 ms until commandAction sets
	 * inputResult, so it must run on a thread other than the one that delivers commands. On cancel
	 * it returns defaultValue unchanged.
	 */
	String promptText(String prompt, String defaultValue, int size)
	{
		    inputResult = 0;
		    inputBox = new TextBox(prompt, defaultValue, size, TextField.ANY);
		    okCommand = new Command(GameStrings.okLabel, Command.OK, 1);
		    inputBox.addCommand(okCommand);
			    cancelCommand = new Command(GameStrings.backLabel, Command.CANCEL, 1);
		    inputBox.addCommand(cancelCommand);
		    inputBox.setCommandListener(this);
		    Display.getDisplay(midlet).setCurrent(inputBox);
	
		    while (inputResult == 0)
				sleep(100);
	
		    if (inputResult == 1)
			    defaultValue = inputBox.getString();
		    Display.getDisplay(midlet).setCurrent(this);
		    inputBox = null;
		    okCommand = null;
		    System.gc();
		    // Key releases went to the text box while it was shown, so any flags still set here
		    // would otherwise stay pressed.
		    clearKeys();
		    
	    	// Wait until the canvas is shown again.
	    	while (!isShown())
	    		sleep(100);
		    return defaultValue;
	}

	/**
	 * Only the prompt's two commands change inputResult; any other command is ignored.
	 */
	public void commandAction(Command c, Displayable disp)
	{
	    if (c == okCommand)
	    	inputResult = 1;
	    if (c == cancelCommand)
	    	inputResult = -1;
	}
	
	void vibrate(int millis)
	{
		display.vibrate(millis);
	}
}
