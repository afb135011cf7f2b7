/*
 * Runs a scene with its own loop and shows one of four screens chosen by mode: 0 is a text box,
 * paged when needed, above a scrolling option bar; 1 is the bar alone; 2 is full-screen text with
 * one option line; 3 is a three-letter entry. run calls layout, so setText and setOptions must
 * come first for the modes that read them, then it ticks and repaints until a select key sets
 * state 2. Callers then read getSelected or getPinText. tick, render and onKeyPressed share
 * scrollState and scrollFrame to animate the bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen extends GameScene
{

	/**
	 * 0 before layout, 1 while running (tick, render and keys act only then), 2 ends run's loop.
	 */
	private int state;	
	private int mode;

	private Stopwatch loop;
	
	/** menu settings */
	private int cellWidth, cellHeight, cols, originX, originY, w, h, w2, scrollFrame, scrollState;
	
	private String[] options;
	private int selected;//current selected menu item (initially 0 by default)

	/**
	 * Outer box and inner text area, with halves cached for centred drawing.
	 */
	private int left, top, width, height, halfHeight, innerLeft, innerTop, innerWidth, innerHeight, halfInnerWidth, halfInnerHeight;
	private String text;
	/**
	 * nlines is how many lines fit above the bar, textLines how many the wrapped text needs, and
	 * pageIndex runs from 0 to pageCount - 1.
	 */
	private int textHeight, nlines, textLines, pageCount, pageIndex;
	private boolean pagination;
	
	/**
	 * Letter-entry box; charWidth is a quarter of its width, so the three letters sit at one, two
	 * and three quarters across.
	 */
	private int pinX, pinY, pinWidth, pinHeight, halfPinWidth, halfPinHeight, charWidth;
	private String textPin;
	private char[] character;
	/**
	 * indice is the active letter slot from 0 to 2, pos holds each slot's alphabet position, and
	 * charsIndex mirrors the active slot's position.
	 */
	private int indice, charsIndex;
	private int[] pos;
	private String alphabet;	

	public MenuScreen(int mode) 
	{
		this.mode = mode;
		this.selected = 0;
	}

	public final void layout() 
	{
		switch (mode) 
		{
			case 0:						
				scrollFrame = 0;
				scrollState = 0;
				// The bar has frame-0 end caps and repeated frame-1 cells, and cellHeight holds
				// frame 1's width. cols is how many cells fit between two caps with 8 px spare: a
				// 176-wide screen with 20-wide caps and 12-wide cells gives (176-40-8)/12 = 10.
				cellWidth = MainCanvas.menu.getWidth(0);
				cellHeight = MainCanvas.menu.getWidth(1);
				cols = (GameScreen.screenWidth - cellWidth*2 - 8) / cellHeight;
				w = cellWidth*2 + cellHeight * cols;
				h = MainCanvas.menu.getHeight(0);
				w2 = w / 2;
				originX = GameScreen.centerX - w2;
				// The bar sits 2 px above the bottom edge.
				originY = GameScreen.screenHeight - 2 - h;
				
				BitmapFont.selectFont("fs");
				// Lines of "fs" that fit above the bar with 12 px spare.
				nlines = (GameScreen.screenHeight - h - 12) / BitmapFont.lineHeight();
				
				left = 4;
				innerLeft = left + 4;				
				// Leaves room on the right for girl frame 0.
				width = GameScreen.screenWidth - MainCanvas.girl.getWidth(0) - 4;
				innerWidth = width - 8;				

				textHeight = BitmapFont.textHeight(BitmapFont.wrapText(text, innerWidth));	
				textLines = textHeight / BitmapFont.lineHeight();
				pagination = textLines > nlines;

				if (pagination)
				{
					top = 2;
					innerTop = top + 2;
					height = GameScreen.screenHeight - h - 8;
					
					// A page holds nlines - 1 lines, leaving one row below for the markers. The
					// page count rounds up, so a text height of 130 with pages of 50 gives 3
					// pages.
					innerHeight = (nlines - 1) * BitmapFont.lineHeight();
					pageCount = (textHeight / innerHeight) + (textHeight % innerHeight > 0 ? 1 : 0);
					pageIndex = 0;
				}
				else
				{
					innerHeight = textHeight;
					height = innerHeight + 4;
					// Without paging, the box is centred on centerY with 2 px padding above and
					// below.
					innerTop = GameScreen.centerY - (innerHeight / 2);
					top = innerTop - 2;
				}

				halfHeight = height / 2;
				halfInnerWidth = innerWidth / 2;
				halfInnerHeight = innerHeight / 2;
			break;
			
			case 1:				
				scrollFrame = 0;
				scrollState = 0;
				cellWidth = MainCanvas.menu.getWidth(0);
				cellHeight = MainCanvas.menu.getWidth(1);

				this.cols = (GameScreen.screenWidth - cellWidth*2 - 8) / cellHeight;
				this.w = cellWidth*2 + cellHeight*cols;
				this.h = MainCanvas.menu.getHeight(0);

				w2 = w / 2;
				originX = GameScreen.centerX - w2;
				originY = GameScreen.screenHeight - 2 - h;
			break;
			
			case 2:				
				scrollFrame = 0;
				scrollState = 0;
				
				left = 4;
				top = 2;
				width = GameScreen.screenWidth - 8;
				height = GameScreen.screenHeight - 4;
				halfHeight = height / 2;

				originX = 0;

				BitmapFont.selectFont("fs");
				// The option line sits at one and a half times centerY, below the text area.
				originY = (GameScreen.centerY) + (GameScreen.centerY / 2);
				w = GameScreen.screenHeight;
				h = BitmapFont.lineHeight() * 2;
				w2 = w / 2;
				
				innerLeft = 4;
				innerTop = 2;
				innerWidth = GameScreen.screenWidth - 8;
				innerHeight = (GameScreen.centerY + (GameScreen.centerY / 2)) - 4;
				
				halfInnerWidth = innerWidth / 2;
				halfInnerHeight = innerHeight / 2;				
			break;
			
			case 3:				
				scrollFrame = 0;
				scrollState = 0;
				
				this.indice = 0;
				this.charsIndex = 0;
				// Every pos starts at 0, so the initial entry is three copies of the alphabet's
				// first char.
				this.alphabet = "ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ_1234567890";
				character = new char[this.alphabet.length()];
				this.alphabet.getChars(0, this.alphabet.length(), this.character, 0);				
				
				StringBuffer temporal = new StringBuffer();
				pos = new int[3];                                               
        
				for(int x = 0; x < 3; x++)
                {
        			pos[x] = 0;				
        			temporal.append(character[0]);
                }   
				
				this.textPin = temporal.toString();	
				this.charsIndex = 0;
				
				BitmapFont.selectFont("fs");
				// Sized from "fs" widths of the initial entry text, and its height is one text
				// line plus 4.
				pinWidth = (8 + (BitmapFont.stringWidth(this.textPin)*3));
				pinHeight = (((BitmapFont.textHeight(this.textPin)) + 4));
				pinX = GameScreen.centerX - (pinWidth / 2);
				pinY = GameScreen.centerY - (GameScreen.centerY/2) - (pinHeight / 2);
				
				halfPinWidth = pinWidth / 2;
				halfPinHeight = pinHeight / 2;
				charWidth = pinWidth / 4;
				
				left = 4;
				top = 2;
				width = GameScreen.screenWidth - 8;
				height = GameScreen.screenHeight - 4;
				halfHeight = height / 2;
				
				innerLeft = 4;
				// In mode 3 the text fills the lower half, below the entry box.
				innerTop = (GameScreen.centerY);
				innerWidth = GameScreen.screenWidth - 8;
				innerHeight = (GameScreen.centerY) - 4;
				
				halfInnerWidth = innerWidth / 2;
				halfInnerHeight = innerHeight / 2;		
			break;
		}
	}

	public final void setOptions(String[] options) 
	{
		this.options = options;
	}

	public final int getSelected() 
	{		
		return selected;
	}
	
	public final String getPinText()
	{
		return this.textPin;
	}

	public final void setText(String text) 
	{		
		this.text = text;
	}

	/**
	 * layout runs on every call, so a rerun recomputes geometry and resets paging and scrolling;
	 * active is true only while the loop runs.
	 */
	public final void run() throws Exception 
	{
		loop = new Stopwatch();
		state = 0;
		
		layout();
		this.active = true;
		state = 1;
		
		while (state != 2) 
		{
			loop.start();
				tick();
				repaint();
			loop.waitFor(75L);
		}
		
		loop = null;
		this.active = false;
	}

	public final void tick() 
	{		
		// Only modes 0 and 1 animate. Forward scroll shows frames 1, 2 and 3 and resets on the
		// fourth tick; backward starts at 4, set by the key handler, counts down to 0, and the
		// next tick clears the state.
		if( state != 1 || (mode != 1 && mode != 0)) return;		
		
		if (scrollState == 1) 
		{
			if (scrollFrame < 3) 
			{				
				scrollFrame++;
			} 
			else 
			{				
				scrollFrame = 0;
				scrollState = 0;
			}
		}
		
		if (scrollState == 2) 
		{
			if (scrollFrame > 0) 
			{				
				scrollFrame--;
			} 
			else 
			{				
				scrollState = 0;				
			}
		}		
	}
	
	/**
	 * Clamps the sum to 0..255, so 250 + 10 gives 255.
	 */
	public final int clampAdd(int value, int nuevo)
	{
		return (value + nuevo > 255 ?255 :(value + nuevo < 0 ?0 :value + nuevo));
	}
		
	/**
	 * Step deltas and band height use integer division: 170 to 255 over 10 steps gives delta 8, so
	 * the last band is 242, not 255, and up to steps - 1 rows at the bottom stay unpainted.
	 */
	public final void fillGradient(Graphics g, int x, int y, int width, int height, int steps, int R1, int G1, int B1, int R2, int G2, int B2)
	{
		int deltaR  = (R2 - R1) / steps;
	 	int deltaG = (G2 - G1) / steps;
	 	int deltaB = (B2 - B1) / steps;
	 	int actualR  = 0;
		int actualG = 0;
		int actualB = 0;
		int actualY = 0;
		int actualHeight = height / steps;
	 	for (int i = 0; i < steps; i++)
	 	{
	 		g.setColor(clampAdd(R1, actualR), clampAdd(G1, actualG), clampAdd(B1, actualB));
	 		g.fillRect(x, y + actualY, width, actualHeight);
	 		actualY += actualHeight;
	 		actualR += deltaR;
		 	actualG += deltaG;
		 	actualB += deltaB;

	 	}
	}
		
	public final void render(final Graphics graphics, boolean clear) 
	{
		if( state != 1) return;
		
		switch (mode) 
		{
			case 0:
				fillGradient(graphics, 0, 0, GameScreen.screenWidth, GameScreen.centerY, 10, 170, 211, 220, 255, 255, 255 );
				MainCanvas.cover.draw(graphics, 0, GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER, 0);
				
				// The left cap uses frame scrollFrame*2, the cells scrollFrame*2+1 and the right
				// cap the mirrored cap frame, so scrollFrame 4 needs frames 8 and 9.
				MainCanvas.menu.draw(graphics, scrollFrame *2 , originX, originY, Graphics.TOP | Graphics.LEFT, 0);				
				
				graphics.setColor(0);
				graphics.fillRoundRect(left - 1 , top - 1, width + 2, height + 2, 4, 4);
				
				graphics.setColor(0xffffff);							
				graphics.fillRoundRect(left, top, width , height, 4, 4);
				
				BitmapFont.selectFont("fs");
		        if(pagination)
		        {		        	
		        	BitmapFont.setRegion(innerLeft, innerTop, innerWidth, innerHeight);
		        	// The whole wrapped text is drawn shifted up by one page height per page and
		        	// clipped to the inner area, so only the current page shows. The region is
		        	// reset before the markers because they lie below the inner area.
		        	BitmapFont.drawText(graphics, innerLeft, innerTop - innerHeight * pageIndex, Graphics.TOP | Graphics.LEFT, BitmapFont.wrapText(text, innerWidth));
			        BitmapFont.resetRegion();
			        
		        	if (pageIndex > 0)
		        		BitmapFont.drawText(graphics, innerLeft, innerTop + innerHeight, Graphics.TOP | Graphics.LEFT, "<<");
		        	if (pageIndex < pageCount -1)	 
		        		BitmapFont.drawText(graphics, innerLeft + innerWidth, innerTop + innerHeight, Graphics.TOP | Graphics.RIGHT, ">>");
		        	// Page indicator such as "2/3", centred under the text.
		        	BitmapFont.drawText(graphics, innerLeft +  halfInnerWidth, innerTop + innerHeight, Graphics.TOP | Graphics.HCENTER, (pageIndex + 1) + "/" + pageCount);		        	
		        }
		        else
		        {
		        	BitmapFont.setRegion(innerLeft, innerTop, innerWidth, innerHeight);
		        	BitmapFont.drawText(graphics, innerLeft, innerTop + halfInnerHeight, Graphics.LEFT | Graphics.VCENTER, BitmapFont.wrapText(text, innerWidth));
		        	BitmapFont.resetRegion();
		        }
								
				for (int i = 0; i < cols; i++) 
				{
					MainCanvas.menu.draw(graphics, scrollFrame * 2 + 1, originX + cellWidth + cellHeight * i, originY, Graphics.TOP | Graphics.LEFT, 0);
				}
				
				MainCanvas.menu.draw(graphics, scrollFrame * 2, originX + cellWidth + cellHeight * cols, originY, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);
				if (scrollState == 0) 
				{
					BitmapFont.selectFont("fb");
					// The label is hidden while the bar animates and is drawn in "fb".
					BitmapFont.drawText(graphics, originX + w2, originY + h / 2, Graphics.HCENTER | Graphics.VCENTER, options[selected]);
				}

				MainCanvas.girl.draw(graphics, 0, GameScreen.screenWidth, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT, 0);
				// Girl frame 1 is attached to the box's right edge, vertically centred.
				MainCanvas.girl.draw(graphics, 1, left + width, top + halfHeight, Graphics.LEFT | Graphics.VCENTER, 0);
			break;
			case 1:
				/** background */
				fillGradient(graphics, 0, 0, GameScreen.screenWidth, GameScreen.centerY, 10, 170, 211, 220, 255, 255, 255 );
				MainCanvas.cover.draw(graphics, 0, GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER, 0);
				MainCanvas.girl.draw(graphics, 2, GameScreen.centerX - (GameScreen.centerY/2), GameScreen.screenHeight - 36, Graphics.BOTTOM | Graphics.HCENTER, 0);
				
				MainCanvas.menu.draw(graphics, scrollFrame * 2 , originX, originY, Graphics.TOP | Graphics.LEFT, 0);
								
				for (int i = 0; i < cols; i++) 
				{
					MainCanvas.menu.draw(graphics, scrollFrame * 2 + 1, originX + cellWidth + cellHeight * i, originY, Graphics.TOP | Graphics.LEFT, 0);
				}
				
				MainCanvas.menu.draw(graphics, scrollFrame * 2, originX + cellWidth + cellHeight * cols, originY, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);
				if (scrollState == 0) 
				{
					BitmapFont.selectFont("fb");
					BitmapFont.drawText(graphics, originX + w2, originY + h / 2, Graphics.HCENTER | Graphics.VCENTER, options[selected]);
				}
			break;
			
			case 2: 				
		        graphics.setColor(0x99ccff);
		        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		        
				graphics.setColor(0);
				graphics.fillRoundRect(left - 1 , top - 1, width + 2, height + 2, 4, 4);
				
				graphics.setColor(0xffffff);							
				graphics.fillRoundRect(left, top, width , height, 4, 4);
				
				
				BitmapFont.drawText(graphics, innerLeft + halfInnerWidth, innerTop + halfInnerHeight, Graphics.HCENTER | Graphics.VCENTER, BitmapFont.wrapText(text, innerWidth));
				// Only the selected option is drawn, in whichever font is current, "fs" since
				// layout.
				BitmapFont.drawText(graphics, GameScreen.centerX, originY, Graphics.TOP | Graphics.HCENTER, options[selected]);
	        break;
	        
			case 3:
		        graphics.setColor(0x99ccff);
		        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		        
				graphics.setColor(0);
				graphics.fillRoundRect(left - 1 , top - 1, width + 2, height + 2, 4, 4);
				
				graphics.setColor(0xffffff);							
				graphics.fillRoundRect(left, top, width , height, 4, 4);
				
				graphics.setColor(0);	
				graphics.fillRect(pinX-1, pinY-1, pinWidth+2, pinHeight+2);
				graphics.setColor(0x99ccff);
				graphics.fillRect(pinX, pinY, pinWidth, pinHeight);			
								
				BitmapFont.drawText(graphics, innerLeft + halfInnerWidth, innerTop + halfInnerHeight, Graphics.HCENTER | Graphics.VCENTER, BitmapFont.wrapText(text, innerWidth));				
				for (int i = 0; i < 3; i++) 
		        {					
					// Each letter is centred in its quarter, and the active slot gets one marker
					// above the box and one below.
					BitmapFont.drawText(graphics, pinX + charWidth * (i+1), pinY + halfPinHeight, Graphics.HCENTER | Graphics.VCENTER, String.valueOf(character[pos[i]]));
					
					if(i == indice)
					{
						graphics.setColor(0);
						// The colour argument of 0 overrides the setColor just before.
						drawCap(graphics, pinX + charWidth * (i+1), pinY - charWidth/2, charWidth/2, false, 0);						
						drawCap(graphics, pinX + charWidth * (i+1), pinY + pinHeight + (charWidth/2) - 1, charWidth/2, true, 0);
					} 
		        
		        }	
			break;
		}
	}
	
	/**
	 * Draws height rows of horizontal lines widening by one px each side per row; the non-inverted
	 * shape widens downward from y, the inverted one upward, so both tips point away from the box.
	 */
	public final void drawCap(Graphics g, int x, int y, int height, boolean invertida, int color)
    {
        g.setColor(color);
        for (int i = 0; i < height; i++)
            g.drawLine(x - i, (invertida ? y - i : y + i), x + i, (invertida ? y - i : y + i));
    }

	// key is the raw key code, action the game's own action code
	public final void onKeyPressed(int key, int action) 
	{
		
		// Keys are ignored unless the loop is running.
		if( state != 1) return;	
		
		if (mode == 0 || mode == 1) 
		{
			// Action 2 moves to the next option, wrapping to the first, and action 1 to the
			// previous, wrapping to the last. Both are ignored mid-animation, so each step plays
			// one full scroll.
			if ((action == 2) && (scrollState == 0)) 
			{
				selected = (selected + 1) % options.length;
				scrollState = 1;
			}

			if ((action == 1) && (scrollState == 0)) 
			{
				selected = (selected == 0 ? options.length - 1 : selected - 1);
				scrollFrame = 4;
				scrollState = 2;
			}
			
			// Actions 4 and 3 turn pages, clamped to the page range.
			if(action == 4)
			{
				pageIndex = pageIndex < (pageCount - 1) ? pageIndex + 1 : (pageCount - 1);
			}
			
			if(action == 3)
			{
				pageIndex = pageIndex > 0 ? pageIndex - 1 : 0;
			}
		} 
		else if (mode == 2) 
		{

			// In mode 2 the selection is clamped, not wrapped.
			if (action == 4) 			
				selected = (selected < options.length - 1 ? selected + 1 : options.length -1);
			
			if (action == 3) 
				selected = (selected == 0 ? 0 : selected - 1);				
				
		}
		else if (mode == 3) 
		{
			if(action == 4)
			{
				// Switching slot loads that slot's alphabet position so the next up or down step
				// starts from its current letter.
				indice = indice < 2 ? indice + 1 : 2;
				charsIndex = pos[indice];
			}

			if(action == 3)
			{
				indice = indice > 0 ? indice - 1 : 0;
				charsIndex = pos[indice];
			}
		
			if (action == 1) 
		    {			  
				// Steps back one letter and wraps from the first to the last.
				charsIndex = charsIndex > 0? (charsIndex - 1) % character.length: character.length -1;
				pos[indice] = charsIndex;			
				// Rebuilds the entry text from all three slots.
				StringBuffer tem = new StringBuffer();
				for(int x = 0; x < 3; x++)
                {					
                        tem.append(character[pos[x]]);					
                }
				this.textPin = tem.toString(); 	
			}          
			
			if (action == 2) 
		    {	    		
				// Steps forward one letter and wraps from the last back to the first.
				charsIndex = (charsIndex + 1)  % character.length;
				pos[indice] = charsIndex;
				StringBuffer tem = new StringBuffer();
				for(int x = 0; x < 3; x++)
                {					
                        tem.append(character[pos[x]]);					
                }
				this.textPin = tem.toString(); 	
		    }
		}
		
		// Raw key -5 or action 9 ends the loop in any mode, after the mode's own handling has
		// applied.
		if (key == -5  || action == 9) 
		{
			state = 2;
		}
		
	}

}
