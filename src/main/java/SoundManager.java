/*
 * Plays short sounds through MIDP media Players on a background thread. The constructor checks
 * that the media API is present and then starts run, which polls currentIndex. play only records a
 * requested index under the object lock; run takes that index, stops whatever is playing, rewinds
 * the chosen player and starts it. Subclasses fill the player slots with loadPlayer after stopAll
 * has reset them.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundManager extends StateNode  implements Runnable
{
	int currentIndex;
	Player[] players;
	VolumeControl[] volumeControls;

	SoundManager()
	{
		try
		{
			// When the media class is missing, the arrays and the polling thread are never
			// created.
			Class.forName("javax.microedition.media.Player");
			available = true;
		}
		catch (ClassNotFoundException e)
		{
			available = false;
			return;
		}

		players = new Player[8];
		volumeControls = new VolumeControl[8];
		currentIndex = -1;
		playerCount = 0;
		new Thread(this).start();
	}

	/**
	 * The slot index is playerCount, and the count advances even when creation fails, so each
	 * later file keeps the index from its load order: if the second file is missing, the third
	 * still sits at index 2.
	 */
	protected void loadPlayer(String filename, String mimetype)
	{
		if (playerCount < 8)
		{
			try
			{
				InputStream is = getClass().getResourceAsStream(filename);
				players[playerCount] = Manager.createPlayer(is, mimetype);
				if (players[playerCount] != null)
				{
					try
					{
						players[playerCount].realize();
					}
					catch (Exception e)
					{
					}
					try
					{
						players[playerCount].prefetch();
					}
					catch (Exception e)
					{
					}
					// Stays null when the player has no volume control; setVolume checks for null
					// before using it.
					volumeControls[playerCount] = (VolumeControl)players[playerCount].getControl("VolumeControl");
				}
			}
			catch (Exception e)
			{
				System.out.println("Exception..... " + e);
			}
			playerCount++;
		}
	}
	
	protected void stopAll()
	{
		currentIndex = -1;
		playerCount = 0;
		for (int i = 0 ; i < players.length ; i++)
		{
			if (players[i] != null)
			{
				try
				{
					players[i].stop();
				}
				catch (Exception e)
				{
				}
				try
				{
					players[i].close();
				}
				catch (Exception e)
				{
				}
				players[i] = null;
			}
		}
	}

	void setVolume(int value)
	{
		for (int i = 0 ; i < playerCount ; i++)
		{
			if (players[i] != null && volumeControls[i] != null)
				volumeControls[i].setLevel(value);
		}
	}
	
	/**
	 * Only the newest request is kept; two calls before run polls leave just the later index.
	 */
	synchronized void play(int value)
	{
		if (enabled && value < playerCount && players[value] != null)
			currentIndex = value;
	}

	void stopSounds()
	{
		for (int i = 0 ; i < players.length ; i++)
		{
			try
			{
				if (players[i] != null)
					players[i].stop();
			}
			catch (Exception e)
			{
			}
		}
	}

	int playingIndex()
	{
		for (int i = 0 ; i < playerCount; i++)
		{
			if (players[i] != null && players[i].getState() == Player.STARTED)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The request is read and cleared in one synchronized block, so a play call cannot land
	 * between the two steps and be wiped. While idle, the loop polls every 100 ms, which bounds
	 * how long a request waits.
	 */
	public void run()
	{
		while (true) 
		{
			int index;
			synchronized (this)
			{
				index = currentIndex;
				currentIndex = -1;
			}
			if (index > -1)
			{
				for (int i = 0 ; i < playerCount; i++)
				{
					Player player = players[i];
					if (player != null && player.getState() == Player.STARTED)
					{
						try
						{
							player.stop();
						}
						catch (Exception e)
						{
						}
					}
				}
				try
				{
					players[index].setMediaTime(0);
				}
				catch (Exception e)
				{
				}
				try
				{
					players[index].start();
				}
				catch (Exception e)
				{
				}
				try 
				{
					Thread.sleep(1);
				} 
				catch(InterruptedException e)
				{
				}
			}
			else
			{
				try 
				{
					Thread.sleep(100);
				} 
				catch(InterruptedException e)
				{
				}
			}
		}
	}
}
