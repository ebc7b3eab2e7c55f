/*
 * Draws one of six frames cut from a sheet image, using per-frame offsets and sizes read from a
 * data resource. That resource holds four tables of six 16-bit values in order: x offsets, y
 * offsets, widths, heights, 48 bytes in all. If reading throws, the remaining values stay 0.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite2
{
    Image image;
    short[] frameOffsetX;
    short[] frameOffsetY;
    short[] frameWidth;
    short[] frameHeight;

    Sprite2(String filename, String datafile)
    {
    	frameOffsetX = new short[6];
    	frameOffsetY = new short[6];
    	frameWidth = new short[6];
    	frameHeight = new short[6];
    	image = GameScreen.loadImage(filename);
    	try
    	{
    	InputStream is = getClass().getResourceAsStream(datafile);
		// Read sprite data file.
		int i;
		for (i = 0; i < 6; ++i)
		{
			// Low byte first: the bytes 0x10 then 0x01 give 16 + 256 = 272.
			frameOffsetX[i] = (short)(is.read() + is.read() * 256);
		}
		for (i = 0; i < 6; ++i)
		{
			frameOffsetY[i] = (short)(is.read() + is.read() * 256);
		}
		for (i = 0; i < 6; ++i)
		{
			frameWidth[i] = (short)(is.read() + is.read() * 256);
		}
		for (i = 0; i < 6; ++i)
		{
			frameHeight[i] = (short)(is.read() + is.read() * 256);
		}
    	is.close();
    	}
    	catch (IOException e)
    	{
    	}
    }

    /**
     * (i, j) is the frame's bottom-centre anchor. The clip is narrowed to a frame-sized box above
     * that point, and the whole sheet is shifted so that the frame's offset lands inside the box.
     * clipRect intersects with the current clip, so the caller must reset the clip between draws.
     */
    void draw(Graphics g, int i, int j, int index)
    {
    	// Set clip to maximum clipping rectangle at position.
    	g.clipRect(i - this.frameWidth[index]/2, j - this.frameHeight[index],this.frameWidth[index], this.frameHeight[index]);
		j -= this.frameOffsetY[index] + this.frameHeight[index];
		i -= this.frameOffsetX[index] + this.frameWidth[index]/2;
		g.drawImage(this.image, i, j, Graphics.TOP | Graphics.LEFT);
    }
    
}
