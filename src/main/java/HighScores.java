/*
 * Keeps the language, the sound flag and a ten-entry table of three-letter names and scores in
 * record "sd.dat" through RecordStorage. On the first run load seeds storage from the bundled
 * "mfs.bin", then reads the header and the record into static fields. The arrays stay null until
 * load has run, so the getters, addScore and rankOf need it first. addScore rewrites the record at
 * once, while save writes and then closes storage.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HighScores 
{
	private static byte language;
	private static boolean soundOn;
	
	private static String[] names;
	private static int[] scores;
	
	public final static void load() throws Exception 
	{
		if(HighScores.isFirstRun())
		{
			RecordStorage.importFromResource("mfs.bin", 1);
		}
		
		RecordStorage.readHeader();
		HighScores.readRecords();
	}
	
	public final static void save() 
	{
		HighScores.writeRecords();
		RecordStorage.close();
	}
	
	public final static boolean isFirstRun()
    {
        if (RecordStorage.hasSaveData() == false)
        {
            return true;
        } 
       
        return false;
    }

	private final static void readRecords() throws Exception
    {
        RecordStorage rs = new RecordStorage("sd.dat");
        rs.loadRecord();
		
        DataInputStream dis = rs.openReader();
        
        // Record layout: language byte, sound byte, then ten entries of three name bytes and an
        // int score, 72 bytes in all.
        language = dis.readByte();		
		soundOn = dis.readByte() == 1;		
		
		names = new String[10];
		scores = new int[10];
		
		for (int i = 0; i < 10; i++) 
		{
			StringBuffer sb = new StringBuffer();

			for (int j = 0; j < 3; j++)
				sb.append((char) (dis.readByte() & 0xFF));
						
			names[i] = sb.toString();
			sb.delete(0, 3);
			scores[i] = dis.readInt();
		}
		
		dis.close();
		rs.saveRecord();
    }
	
    private final static void writeRecords()
    {
        try 
        {
			RecordStorage rs = new RecordStorage("sd.dat");
		    rs.loadRecord();
		    DataOutputStream dos = rs.openWriter();
			
			dos.writeByte(language);			
			dos.writeByte(soundOn ? 1 : 0);
			
			for (int i = 0; i < 10; i++) 
			{				
				for (int j = 0; j < 3; j++)
					dos.writeByte((byte) names[i].charAt(j));
								
				dos.writeInt(scores[i]);
			}
				
			dos.close();
			rs.saveRecord();
        }
        catch (Exception ex)
        {
			ex.printStackTrace();
        }
    }
	
    public final static byte getLanguage()
	{
		return language;
	}
	
	public final static void setLanguage(byte num)
	{
		language = num;
	}
	
	public final static boolean isSoundOn() 
	{
		return soundOn;
	}
	
	public final static void setSoundOn(boolean on) 
	{
		soundOn = on;
	}
	
	public final static String[] getNames() 
	{
		return names;
	}
	
	public final static int[] getScores() 
	{
		return scores;
	}
	
	public final static void addScore(String player, int score) throws Exception
	{
		System.out.println("name: " + player);
		System.out.println("points: " + score);
		// The table stays in descending order. The new entry replaces the last one and bubbles up:
		// 50,40,30 plus 45 gives 50,45,40. A score equal to the last entry is not added, and a tie
		// stays below the older entry.
		if(score > scores[9])
		{
			names[9] = player;
			scores[9] = score;
			
			for(int x = 8; x >= 0 && scores[x] < scores[x+1]; x--)
			{
				String tempName = names[x];
				int tempScore = scores[x];
				names[x] = names[x+1];
				scores[x] = scores[x+1];						
				names[x+1] = tempName;
				scores[x+1] = tempScore;
			}
			
			
			writeRecords();
		}
	}
	
	/**
	 * Returns the 1-based place a score would take, or -1 if it beats no entry, which matches
	 * addScore's strict comparison.
	 */
	public final static int rankOf(int score) 
	{
		for (int i = 0; i < 10; i++)		
			if(scores[i] < score)
			{
				return i + 1;
				
			}

		return -1;
	}
	
}
