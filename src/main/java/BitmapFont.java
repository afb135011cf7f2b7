/*
 * Draws bitmap-font text and holds a string table, both from resource streams, all through static
 * state. loadFont fills the first free slot of five with a glyph list, spacing offsets and a
 * SpriteSheet, then builds 256-entry width and frame lookup tables keyed by char code. selectFont
 * makes a slot current by the path it was loaded from, and every later measure or draw uses that
 * slot. drawText splits text at '~' or '^', applies the anchor, clips to the region from setRegion
 * and hands each line to drawChars through the shared textChars array. wrapText turns spaces into
 * '^' breaks so lines fit a width.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont 
{	
	/**
	 * Filled by loadStrings; getString indexes it directly, so an index outside the loaded count
	 * throws.
	 */
	private static String[] strings = new String[0];
	
	/**
	 * Slot index read by every measuring and drawing method; slot 0 until selectFont finds a
	 * match.
	 */
	private static int font = 0x00;
	private static String[] fontNames = new String[5];
	private static SpriteSheet[] fontImg = new SpriteSheet[5];
	/**
	 * Per slot: chars lists glyphs in sprite-frame order, while sizes and index map a char code to
	 * its width and frame, with index -1 meaning no glyph.
	 */
	private static char[][] chars = new char[5][];
	private static byte[][] sizes = new byte[5][];
	private static short[][] index = new short[5][];
	/**
	 * Signed bytes from the font file: extra horizontal gap after each glyph and extra vertical
	 * gap between lines.
	 */
	private static int[] offsets = new int[5];
	private static int[] offsetsY = new int[5];	
	/**
	 * Set to -1 by loadFont, and any value below zero skips the background fill behind glyphs.
	 */
	private static int[] colors = new int[5];
	/**
	 * False until the first setRegion, so the first drawText falls back to the full screen.
	 */
	private static boolean clip = false;
	private static int clipX, clipY, clipRight, clipBottom;	
	private static int textLen;
	private static char[] textChars;
	private static int size;
	
	public final static String getString(int i) 
	{
		return strings[i];
	}

	public final static void loadStrings(String path) throws Exception 
	{
		DataInputStream dis = GameUtil.openResource(path);			
				
		// The stream holds a short count and then that many UTF strings; a count of zero leaves an
		// empty table.
		int i = (strings = new String[dis.readShort()]).length, idx = 0;
		while (--i >= 0) 		
			strings[idx++] = dis.readUTF();		
		
		dis.close();		
	}
	
	public final static void loadFont(String path) throws Exception 
	{	
		// If all five slots hold names, index stays -1 and the first array store throws
		// ArrayIndexOutOfBoundsException; loading the same path twice takes a second slot.
		int index = -1;
		for (int i = 0; i < 5; i++)		
			if (fontNames[i] == null && index == -1) 
			{
				index = i;
				break;
			}		
		
		// Layout: short glyph count, horizontal gap byte, vertical gap byte, the chars, then
		// sprite data that SpriteSheet reads from the same stream.
		DataInputStream dis = GameUtil.openResource(path + ".fnt");
		chars[index] = new char[dis.readShort()];
		offsets[index] = dis.readByte();
		offsetsY[index] = dis.readByte();
		for (int i = 0; i < chars[index].length; i++)		
			chars[index][i] = dis.readChar();
		
		fontImg[index] = new SpriteSheet(dis);				
		dis.close();
		
		// Tables have 256 entries, so a char code of 256 or more throws when it is looked up.
		sizes[index] = new byte[256];
		BitmapFont.index[index] = new short[256];
		for (int i = 0; i < 256; i++) 		
			BitmapFont.index[index][i] = -1;
		
		int i = chars[index].length;
		// The loop runs downward, so if a char appears twice, the lower frame number is written
		// last and wins.
		while (--i >= 0)
		{
			sizes[index][chars[index][i]] = (byte) fontImg[index].getWidth(i);
			BitmapFont.index[index][chars[index][i]] = (short) i;
		}				
		
		colors[index] = -1;
		// The name is stored last, so the slot counts as used only after the load succeeds.
		fontNames[index] = path;
	}
	
	public final static void selectFont(String name)
	{
		for (int i = 0; i < 5; i++)
			if(fontNames[i] != null && fontNames[i].equals(name))
			{
				font = i;
				return;
			}
	}
		
	/**
	 * Right and bottom edges are exclusive, and the region stays in force for every later drawText
	 * until it is changed.
	 */
	public final static void setRegion(int x, int y, int width, int height) 
	 {
	 	clipX = x;
	 	clipY= y; 
	 	clipRight = x + width;
	 	clipBottom = y + height;
	 	clip = true;
	 }
	 
	 public final static void resetRegion() 
	 {
	 	setRegion(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	 }
		
	public final static void drawText(Graphics g, int x, int y, int anchor, String text) 
	{
		if (text == null || text.length() == 0 || fontNames[font] == null)
			return;
		
		if (!clip)
			BitmapFont.resetRegion();
		
		textChars = text.toCharArray();
		textLen = textChars.length;
		
		size = BitmapFont.lineHeight();
		
		int topY = y, fontOffsetsY = offsetsY[font];
		
		// Counts lines: each '~' or '^' ends one, and the final char adds one unless it is itself
		// a break. For "A~B" with line height 10 and vertical gap 2 that is 2 lines, so VCENTER
		// lifts topY by 12 and BOTTOM by 24.
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM || (anchor & Graphics.VCENTER) == Graphics.VCENTER) 
		{
			int j = 0;
			
			for(int index = 0; index < textLen; index++)
			{
				if(textChars[index] == '~' || textChars[index] == '^') 
					j++;
				else if (index == textLen - 1)
					j++;
			}
										
			if((anchor & Graphics.VCENTER) == Graphics.VCENTER)		
				topY -= (j * (size + fontOffsetsY)) / 2;
			else
				topY -= (j * (size + fontOffsetsY));	        
		}
		
		boolean lastLine = false;
		int measureWidth = 0;
				
		// Line widths are summed only when a horizontal anchor needs them.
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT || (anchor & Graphics.HCENTER) == Graphics.HCENTER) 		
			measureWidth = 1;		
		
		
		int offset = offsets[font];
		
		if (colors[font] >= 0)
			g.setColor(colors[font]);		
		
		g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
			
		int lineStart = 0;
		
		// Stops once a line would start below the region; lines above clipY still advance topY.
		while (topY <= clipBottom)
		{			
			int count = 0, letterWidth = 0;
			
			// collect one line up to a '~' or '^' break or the end of the text
			do 
			{			
				char code = textChars[lineStart + count];
				
				if (lineStart + count == textLen - 1)				
					lastLine = true;
								
				if (code == '~' || code == '^')				
					break;
				
				if (measureWidth > 0)
					letterWidth += sizes[font][code] + offset;
				count++;
			} while (!lastLine);						
			
			// Skips empty lines and lines that end above the region.
			if (count > 0 && topY + size >= clipY)
			{
				int lineX = x;
				
				// letterWidth includes one trailing gap, which is removed here: glyphs 5 and 6
				// wide with gap 1 sum to 13, the line is 12 wide, and HCENTER shifts it left by 6.
				if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)				
					lineX -= (letterWidth - offset) / 2;
				else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
					lineX -= (letterWidth - offset);
				
				drawChars(g, lineX, topY, lineStart, count);
			}
			
			// The +1 steps over the break char.
			lineStart += count + 1;
			topY += size + fontOffsetsY;
			
			if (lastLine) 			
				break;			
		} 
		
		// Restores a full-screen clip, not whatever clip the caller had before.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}
	
	/**
	 * A glyph starting left of clipX is skipped but still advances x; the first glyph crossing
	 * clipRight ends the line. A char with no glyph draws nothing and advances by its table width,
	 * which stays 0 unless loadFont set it.
	 */
	private final static void drawChars(Graphics g, int x, int y, int start, int count) 
	{
		SpriteSheet fontImg = BitmapFont.fontImg[font];
		int offset = offsets[font];
		int color = colors[font];
		int height = lineHeight();
		for (int i = start; i < start + count; i++) 
		{
			char code = textChars[i];
			int size = sizes[font][code];
			
			if (x < clipX) 
			{
				x += size + offset;
				continue;
			}
			
			if (x + size > clipRight) 
				break;			
			
			int index = BitmapFont.index[font][code];
			if (index >= 0) 
			{
				if (color >= 0)
					g.fillRect(x, y, size, height);
				fontImg.draw(g, index, x, y, 0, 0);					
			}
			
			x += size + offset;
		}		
	}
	
	/**
	 * Sums each char width plus gap, then removes one trailing gap; breaks are measured as plain
	 * chars, and an empty string yields minus the gap.
	 */
	public final static int stringWidth(String text)
    {
        int size = 0, index = text.length();
        while (--index >= 0) 
        {
            size += BitmapFont.charWidth(text.charAt(index));
            size += offsets[font];
        }
        return size - offsets[font];
    }
	
	/**
	 * Counts lines the same way drawText does, so an empty string gives 0.
	 */
	public final static int textHeight(String text) 
	{
		int lines = 0;
		int textLen = text.length();
		
		for (int index = 0; index < textLen; index++) 
		{
			char code = text.charAt(index);
			if (code == '~' || code == '^') 
				lines++;
			else if (index == textLen - 1)			
				lines++;			
		}
		
		return lines * (lineHeight() + offsetsY[font]);
	}
	
	public final static int charWidth(char letter)
	{
		return sizes[font][letter];
	}		
	
	/**
	 * Uses frame 0's height for every glyph of the current font.
	 */
	public final static int lineHeight() 
	{		
		return fontImg[font].getHeight(0);
	}
	
	/**
	 * Greedy wrap: when the running width passes width and a space was seen on the line, that
	 * space becomes '^' and scanning resumes after it. With glyphs of 4 plus gap 1 and width 20,
	 * "ab cd" reaches 25 at 'd' and becomes "ab^cd". A word with no earlier space on its line is
	 * left overflowing.
	 */
	public final static String wrapText(String text, int width)
	{
		char[] letters = text.toCharArray();
		int space = -1, size = 0, offset = offsets[font];
		for (int i = 0; i < letters.length; i++)
		{
			if (letters[i] == '~' || letters[i] == '^')
			{
				size = 0;
				space = -1;
			}
			else if (letters[i] == ' ')
			{
				space = i;
			}				
			
			size += sizes[font][letters[i]] + offset;
			if (size > width && space != -1)
			{
				letters[space] = '^';
				i = space;
				space = -1;
				size = 0;
			}			
		}
		
		return new String(letters);
	}
}
