/*
 * Keeps the player's settings, progress tiers, upgrades, best-time tables and two saved race
 * slots, and persists them all as record 1 of the record store "rally3d103". The constructor fills
 * in defaults first, then tries to read the record over them. If the store is missing, empty or
 * unreadable, it writes the current values back with saveToStore. Reading and writing walk the
 * fields in the same order, so the layout can only change by editing both. Each race slot holds an
 * int, a CarState, a RacerState and a SaveState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class SaveData
{
    int soundLevel;
    int vibrationOff;
    int selectedTrack;
    int manualAcceleration;
    int savedFps;
    int language;
    int landscape;
    String profileName;
    int money;
    int points;
    int[] tiers;
    int[] upgrades;
    String[][] names;
    int[][] scores;
    int[] savedRaces;
    CarState[] cars;
    RacerState[] racers;
    SaveState[] setups;
    String defaultName;
    /**
     * Rows are tracks 0–11 and columns are levels 0–3; getTime extends the table past column 3.
     */
    final static int[][] timeTable = 
    {
    	/* track 1*/	{556, 599, 752, 848 },	
    	/* track 2*/	{832, 907, 1053, 1191},
    	/* track 3*/	{811, 888, 1011, 1198},
    	/* track 4*/	{957, 1065, 1249, 1401},
    	/* track 5*/	{581, 632, 721, 800},
				/* track 6*/	{784, 869, 990, 1091},
				/* track 7*/	{637, 705, 782, 892},
				/* track 8*/	{714, 761, 845, 955},
				/* track 9*/	{564, 631, 708, 812},
				/* track 10*/{828, 930, 1043, 1231},
				/* track 11*/{869, 962, 1093, 1187},
				/* track 12*/{1065, 1144, 1299, 1495}
	};

    /**
     * Levels above 3 reuse column 3 plus 100 per extra level: track 0 at level 4 gives 848 + 100 =
     * 948. initTables asks for levels 0–4, so the fifth score slot uses this branch. trackno
     * counts from 0.
     */
    int getTime(int trackno, int level)
    {
    	int t = 0;
    	if (level > 3)  // Extra levels.
    	{
    		t = (level - 3) * 100;
    		level = 3;
    	}
    	return (timeTable[trackno][level]) + t;
    }

    public SaveData(String defaultName)
    {
	this.soundLevel = 3;
	this.vibrationOff = 0;
	this.selectedTrack = 1;
	this.manualAcceleration = 0;
	this.language = -1;
	this.savedFps = 10;
	this.landscape = 1;
	this.profileName = GameStrings.playerLabel;
	this.tiers = new int[] {3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
	this.upgrades = new int[] {0, 1, 1, 1};
	// names and scores are indexed [rank][track]: five entries for each of twelve tracks.
	this.names = new String[5][12];
	this.scores = new int[5][12];
	this.defaultName = defaultName;
	this.savedRaces = new int[2];
	this.cars = new CarState[2];
	this.racers = new RacerState[2];
	this.setups = new SaveState[2];
	for (int i = 0 ; i < 2 ; i++)
	{
	    this.savedRaces[i] = 0;
	    this.cars[i] = new CarState();
	    this.racers[i] = new RacerState();
	    this.setups[i] = new SaveState();
	}
	initTables();
	resetDefaults();
	boolean b = false;
	DataInputStream in;
	RecordStore rs = null;
		try
		{
		    // Opening with false throws if the store does not exist; the catch then leaves the
		    // defaults in place and b false, so the store is created below.
		    rs = RecordStore.openRecordStore("rally3d103", false);
		    if (rs.getNumRecords() > 0)
		    {
			// Copy bytes into byte array.
			byte[] bytes = rs.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes, 0, bytes.length);
			in = new DataInputStream(bis);
			this.soundLevel = in.readInt();
			this.vibrationOff = in.readInt();
			this.selectedTrack = in.readInt();
			this.manualAcceleration = in.readInt();
			this.language = in.readInt();
			this.savedFps = in.readInt();
			this.landscape = in.readInt();
			this.profileName = in.readUTF();
			this.money = in.readInt();
			this.points = in.readInt();
			for (int i = 0 ; i < 12 ; i++)
			{
			    this.tiers[i] = in.readInt();
			}
			for (int i = 0 ; i < 4 ; i++)
			{
			    this.upgrades[i] = in.readInt();
			}				
			for (int i = 0 ; i < 12 ; i++)
			{
			    for (int j = 0 ; j < 5 ; j++)
			    {
			    	// Entries are read track by track, then rank by rank; saveToStore uses the
			    	// same nesting.
			    	this.names[j][i] = in.readUTF();
			    	this.scores[j][i] = in.readInt();
			    }
			}				
			for (int i = 0 ; i < 2 ; i++)
			{
			    this.savedRaces[i] = in.readInt();
				cars[i].load(in);
				racers[i].load(in);
			    setups[i].readState(in);
			}
			b = true;
		    }
		    rs.closeRecordStore();
		}
		catch (Exception e)
		{
		    // A read that fails partway keeps the values already read and defaults for the rest,
		    // and that mix is then written back.
		    System.out.println("ReadException... " + e);
		    closeStore(rs);
		}
	if (b == false)
	    saveToStore();
    }

    void saveToStore()
    {
		DataOutputStream out;
		RecordStore rs = null;
		try
		{
		    rs = RecordStore.openRecordStore("rally3d103", true);
		    // 8192 is only the starting capacity; the stream grows if the data is larger.
		    ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
		    out = new DataOutputStream(bos);
		    out.writeInt(this.soundLevel);
		    out.writeInt(this.vibrationOff);
		    out.writeInt(this.selectedTrack);
		    out.writeInt(this.manualAcceleration);
		    out.writeInt(this.language);
		    out.writeInt(this.savedFps);
		    out.writeInt(this.landscape);
		    out.writeUTF(this.profileName);
		    out.writeInt(this.money);
		    out.writeInt(this.points);
		    for (int i = 0 ; i < 12 ; i++)
			out.writeInt(this.tiers[i]);
		    for (int i = 0 ; i < 4 ; i++)
			out.writeInt(this.upgrades[i]);
		    for (int i = 0 ; i < 12 ; i++)
		    {
		    	for (int j = 0 ; j < 5 ; j++)
		    	{
			    	out.writeUTF(this.names[j][i]);
		    		out.writeInt(this.scores[j][i]);
		    	}
		    }
		    for (int i = 0 ; i < 2 ; i++)
		    {
				out.writeInt(savedRaces[i]);
			    cars[i].save(out);
			    racers[i].save(out);
			    setups[i].writeState(out);
		    }
		    out.flush();
		    out.close();
		    byte[] bytes = bos.toByteArray();
		    try
		    {
			// On a new or empty store, record 1 does not exist yet, so the catch adds it; the
			// first record added to a fresh store gets ID 1, which matches the getRecord(1) read.
			rs.setRecord(1, bytes, 0, bytes.length);
		    }
		    catch (Exception e)
		    {
			rs.addRecord(bytes, 0, bytes.length);
		    }
		    rs.closeRecordStore();
		}
		catch (Exception e)
		{
		    System.out.println("WriteException... " + e);
		    closeStore(rs);
		}
    }

    void closeStore(RecordStore rs)
    {
		try
		{
		    if (rs != null)
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
    }
    
    /**
     * True when any track's tier is below its default: 3 for tracks 0 and 1, and 4 for the rest.
     */
    boolean hasProgress()
    {
		for (int i = 0 ; i < 12 ; i++)
		{
		    if ((i <2 && this.tiers[i] < 3) || (i >= 2 && this.tiers[i] < 4))
			return true;
		}
		return false;
    }

    /**
     * Resets only tiers and upgrades to the values the constructor starts with; settings, money,
     * points and score tables are left unchanged.
     */
    void resetDefaults()
    {
		for (int i = 0 ; i < 12 ; i++)
		{
		    if (i < 2)
		    	tiers[i] = 3;
		    else
		    	tiers[i] = 4;
		}
		for (int i = 0 ; i < 4 ; i++)
		{
		    if (i < 1)
		    	upgrades[i] = 0;
	    	else
		    	upgrades[i] = 1;
		}
    }

    void initTables()
    {
	for (int i = 0 ; i < 12 ; i++)
	{
	    for (int j = 0 ; j < 5 ; j++)
	    {
		names[j][i] = this.defaultName;
		scores[j][i] = getTime(i , j);
	    }
	}
    }

    /**
     * Lowers every tier above 3 to 3 and sets all four upgrades to 0.
     */
    void unlockAll()
    {
	for (int i = 0 ; i < 12 ; i++)
	{
	    if (this.tiers[i] > 3) 
		this.tiers[i] = 3;
	}
	for (int i = 0 ; i < 4 ; i++)
	{
		this.upgrades[i] = 0;
	}
    }
}
