/*
 * Draws Sprite2 sheets and primitives on game.graphics. Each draw call writes its target into posX
 * and posY and shifts them with applyAnchor when it takes an anchor. A sheet whose origin is -1,-1
 * is drawn directly as an image; other sheets are handed to their own transformed or opaque draw.
 * Clip and colour methods forward to the same Graphics object, while many other methods have empty
 * bodies or return 0 or false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Renderer {

		/**
		 * With clipEnabled false, both calls set the same clip on game.graphics, so the result
		 * matches a single setClip.
		 */
		void setClipRegion(int x, int y, int width, int height)
		{
			if(!clipEnabled)
			{
				setClipBounds(x, y, width, height);
			}
			setClip(x,y,width,height);
		}
		void drawSprite(Sprite2 sheet, int x, int y, int anchor)
		{
			drawSprite(sheet, x, y, anchor, true);
		}
		void drawSprite(Sprite2 sheet, int x, int y, int anchor, boolean visible)
		{
			drawSprite(sheet, x, y, anchor, visible, false);
		}
		/**
		 * Does nothing for a null or unloaded sheet. Otherwise it draws at the anchored position,
		 * and a sheet whose origin is not -1,-1 goes through drawSpriteTransformed with flip 0.
		 */
		void drawSprite(Sprite2 sheet, int x, int y, int anchor, boolean visible, boolean noClip)
		{
			if( sheet == null ) return;
	    	if( !sheet.isLoaded() ) return;
			
		this.posX = x;
		this.posY = y;
		applyAnchor( sheet.width, sheet.height, anchor );
		if( sheet.originX == -1 && sheet.originY == -1 )
		{
			game.graphics.drawImage(sheet.image, posX, posY, Graphics.TOP | Graphics.LEFT);
		}else{
			sheet.drawSpriteTransformed(sheet, posX, posY, sheet.originX, sheet.originY, sheet.width, sheet.height, visible, noClip, 0);
		}
		}
		 /**
		  * Shifts posX and posY in place from a top-left position, testing each flag separately: a
		  * 20x10 sheet with HCENTER|BOTTOM moves by -10 and -10. TOP and LEFT need no shift, and
		  * flags that both apply, such as HCENTER with RIGHT, add up.
		  */
		 void applyAnchor(int width, int height, int anchor)
		{
			if( ( anchor & Graphics.HCENTER ) > 0 )
			{
				posX-=(width/2);
			}
			if( ( anchor & Graphics.VCENTER ) > 0 )
			{
				posY-=(height/2);
			}
			if( ( anchor & Graphics.RIGHT ) > 0 )
			{
				posX-=width;
			}
			if( ( anchor & Graphics.BOTTOM ) > 0 )
			{
				posY-=height;
			}
		}
		public void drawEmpty( int index, int frame, int index2, byte doTransform)
	{
	}

		 public void drawEmpty( int offset, int a1, int a2, int a3, byte a4 )
	{
	}
		 public void drawEmpty( int sourceX, int sourceY, int x, int y, int width, int height, int offsetX, int offsetY, int anchor, byte mode )
	{
	}
		/**
		 * Forwards with visible set to 1, which passes true to drawSpriteTransformed.
		 */
		public void drawSpriteFrame(Sprite2 sheet, int srcX, int srcY, int width, int height, int flip,  int drawX, int drawY, int anchor)
	{
		drawSpriteFrame(sheet, srcX, srcY, width, height, flip, drawX, drawY, anchor, (byte)1);
	}
		/**
		 * The draw position comes from drawX and drawY, while srcX and srcY are subtracted from it as a
		 * source offset into the sheet image.
		 */
		public void drawSpriteFrame(Sprite2 sheet, int srcX, int srcY, int width, int height, int flip,  int drawX, int drawY, int anchor,  byte visible)
		{
			if( sheet == null ) return;
		    	if( !sheet.isLoaded() ) return;
		this.posX = drawX;
								 this.posY = drawY;
								  applyAnchor( sheet.width, sheet.height, anchor);
								  if( sheet.originX == -1 && sheet.originY == -1 )
								  {
									  // The clip stays at this width by height window after the
									  // call. Only that part of the shifted image appears, both
									  // here and in later draws until the clip is reset.
									  game.graphics.setClip(posX, posY, width, height);
									 // map the frame orientation to an Image.createImage transform code
									 int rotatevalue=0;
									  // A flip outside 1 to 7 leaves rotatevalue at 0, and the
									  // frame is drawn unrotated.
									  if( flip==1 )
									  {
										  // These codes are the Sprite transform constants that
										  // Image.createImage takes: flip 1 gives 5, TRANS_ROT90,
										  // and flip 6 gives 1, TRANS_MIRROR_ROT180.
										  rotatevalue=5;
									  } else if( flip==2 )
									  {
										  rotatevalue=3;
									  } else if( flip==3 )
									  {
										  rotatevalue=6;
									  } else if( flip==4 )
									  {
										  rotatevalue=2;
									  } else if( flip==5 )
									  {
										  rotatevalue=7;
									  } else if( flip==6 )
									  {
										  rotatevalue=1;
									  } else if( flip==7 )
									  {
										  rotatevalue=4;
									  }                                 
									  
									  // The whole sheet is transformed into a new image on each
									  // call and then shifted left and up by srcX and srcY to
									  // bring the wanted frame into the clip. srcX and srcY
									  // therefore address the transformed image.
									  Image tempSprite=Image.createImage(sheet.image, 0, 0, sheet.image.getWidth(), sheet.image.getHeight(), rotatevalue);
									 game.graphics.drawImage(tempSprite, posX-srcX, posY-srcY, Graphics.TOP | Graphics.LEFT);	
									  
									  
									  tempSprite=null;
								} else {
								// flip is passed through unchanged on this path, and visible
								// becomes true for any positive byte.
								sheet.drawSpriteTransformed(sheet, posX, posY, sheet.originX, sheet.originY, sheet.width, sheet.height, visible > 0, false, flip );
								}	    	  
		}
		public void drawSprite(Sprite2 sheet, int x, int y)
	{
		drawSprite(sheet, x, y, true);
	}
		 /**
		  * No anchor is applied here, so x and y are the top-left corner; sheets with an origin go
		  * through drawSpriteOpaque instead.
		  */
		 public void drawSprite(Sprite2 sheet, int x, int y, boolean active)
	{
		if( sheet == null ) return;
		if( !sheet.isLoaded() ) return;

		this.posX = x;
		this.posY = y;
		if( sheet.originX == -1 && sheet.originY == -1 )
		{
			game.graphics.drawImage(sheet.image, posX, posY, Graphics.TOP | Graphics.LEFT);
		}else{
		sheet.drawSpriteOpaque(sheet, posX, posY, sheet.originX, sheet.originY, sheet.width, sheet.height, active );

		}
	}

		
		GameState game;
		int packedColor;
		int state;
		int frameWidth;
		/**
		 * posX and posY are scratch values that each draw call overwrites before anchoring.
		 */
		int posX;
		int posY;
		int lastIndex;
		int index;
		int offset;
		int frame;
		int count;
		/**
		 * Read only by setClipRegion, and false until set.
		 */
		boolean clipEnabled;
		
		public Renderer(GameState game)
		{
			this.game=game;
			reset();
		}
		
		/**
		 * Clears only index, count, frame and offset; posX, posY and state keep their values.
		 */
		public void reset()
		{
			index=0;
			count=0;
			frame=0;
			offset=0;
		}	
		
		public void flush()
		{
		}
		
	 public void onChange(int loc)
	{
	}

	 public void prepare(Sprite2 image )
	{
	}

	 public void setOrigin(int x, int y )
	{
	}

	 public void onStart()
	{
	}

	 public void onEnd()
	{
	}

	 public void setClipBounds( int x, int y, int width, int height )
	{
		game.graphics.setClip(x, y, width, height);
	}
	
	 public void setClip( int x, int y, int width, int height )
	{
		game.graphics.setClip(x, y, width, height);
	}

	 public void onReset()
	{
	}

	 public void setColorRgb(int r, int g, int b)
	{
		 game.graphics.setColor(r,g,b);
	}
		 public void setColorValue(int val)
	{
		 game.graphics.setColor(val);
	}

	 public void setPackedColor(int r, int g, int b)
	{
		// Stores the value without touching graphics. Channels are added, not masked, so
		// (0x12,0x34,0x56) gives 0x123456, but a channel above 255 spills into the next.
		packedColor=(r<<16) + (g<<8) +b;
	}

	 /**
	  * Splits an 0xRRGGBB value into its 0..255 channels for setPackedColor.
	  */
	 public void normalizeColor(int color)
	{
	final int mask = 0xFF;
    // 0x123456 splits into 18, 52 and 86, and the top byte of color is discarded.
    setPackedColor( color >> 16 & mask, color >> 8 & mask, color >> 0 & mask );
	}

	 public void applyColorRgb(int r, int g, int b)
	{
		game.graphics.setColor(r, g, b);
	}
	
	public void applyColor(int color)
	{
		game.graphics.setColor(color);
	}

	 public void reserveColor(int col)
	{
	}

	 public void drawLine(int x1, int y1, int x2, int y2 )
	{
		game.graphics.drawLine(x1, y1, x2, y2);
	}
	
	 /**
	  * Resets the clip to the full size from game.connect before filling, so any clip set
	  * earlier is lost.
	  */
	 public void fillArea( int x, int y, int width, int height )
	{
		game.graphics.setClip(0,0, game.connect.width, game.connect.height );
		game.graphics.fillRect(x, y, width, height);
	}

	 public void drawFrame( int x, int y, int width, int height )
	{
		game.graphics.drawRect(x, y, width, height);
	}

	 public void clearArea( int x, int y, int w, int h)
	{
	}

	 public int lookup( int x, int y, short data )
	{
		return 0;
	}

	 public void process(int x1,int x2,short data,int a,int b,int c,Bounds bounds,int tag)
	{
	}

	 public byte readByte(int codePoint)
	{
		return 0;
	}

	 public int measureFrames(int frame)
	{
		 // clearArea receives copies of x and y, so both stay 0 and the method returns offset;
		 // measureTotal below behaves the same, passing state as the second argument.
		 int x=0;
		 int y=0;
		clearArea( frameWidth, frame, x, y);
		 return x+y+offset;
	}

	 public int measureTotal()
	{
			int x=0;
		 int y=0;
		clearArea( frameWidth, state, x, y);
		 return x+y+offset;
	}
	
	public int getState()
	{
		return state;
	}
	
	public void setState(int state)
	{
		this.state=state;
	}
	 
	 public int measureText( String text , int width)
	{
		return 0;
	}
	 public int getCode(byte key)
	{
		return 0;
	}
	 public int getStringWidth( String text )
	{
		return 0;
	}
	 
	 public void drawText(String text,int x,int y,Bounds bounds,int decodeByte)
	{
		
	}
	 public void drawText( String text, int x, int y, int textAnchor )
	{
	}

	 public  void drawBytes( byte[] data, int offset, int length, int x, int y, int anchor )
	{
	}

	 public boolean hitTest( int x, Sprite2 sprite, int y, int z, int duration )
	{
		return false;
	}
}
