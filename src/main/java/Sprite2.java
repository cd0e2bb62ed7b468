/*
 * Wraps one MIDP Image with its size and draws either into that image through its own Graphics or
 * onto the screen Graphics held by the game state. Images come from the canvas by numeric id or by
 * name, from 8-bit BMP bytes with magenta made transparent, from encoded image bytes, from a
 * transformed region of another sprite, or as a blank mutable image; each path refreshes width and
 * height when an image results. createMutableImage is the only call that turns on the offscreen
 * target, and every drawing method checks it before falling back to state.graphics. Sprite copies
 * clip to the destination and then reset the clip to the screen size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Sprite2 {

	/**
	 * Supplies images and text drawing; loadSpriteFull replaces it with the canvas passed in.
	 */
	private MainCanvas resources;
	/**
	 * Gives the screen Graphics and screen size used whenever no offscreen target exists.
	 */
	private GameState state;
	
	Image image=null;
	int width,height;
	int frameIndex=0;
	boolean loaded=false;
	boolean flipped=false,dirty=false;
	/**
	 * -1 means no origin; drawSpriteTransformed treats negatives as 0, and untransformed offscreen
	 * draws shift left and up by it.
	 */
	int originX,originY;
	boolean transparent; 	
	/**
	 * Set by createMutableImage; together with useOffscreen it routes drawing into image.
	 */
	Graphics offscreenGraphics=null;
	boolean useOffscreen;
	
	
	Sprite2(MainCanvas resources,GameState state) {
		this.resources=resources;
		this.state=state;

		originX=-1;
		originY=-1;
		transparent=false;
		offscreenGraphics=null;
		useOffscreen=false;	
	}
	
	public boolean isLoaded() {
		if(image==null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Only drops the reference, so isLoaded turns false while width and height keep their last
	 * values.
	 */
	public void unload() {
		image=null;
		System.gc();
	}
		
	public void loadSprite(MainCanvas resources,String name,int imageId,int subType[]) {
		loadSpriteFull(resources,name,(short)imageId,subType,null,null);
	}
	
	public void loadSpriteDefault(MainCanvas resources,String name,int imageId) {
		loadSpriteFull(resources,name,(short)imageId,null,null,null);
	}
	
	public void loadSpriteShort(MainCanvas resources,String name,short imageId) {
		loadSpriteFull(resources,name,imageId,null,null,null);
	}
	
	public void loadImage(String name) {
		originX=-1;
		originY=-1;
		// When the canvas returns null, width and height keep the previous image's values.
		image=resources.loadImageByName(name);
		if(image!=null) {
			width=(short)image.getWidth();
			height=(short)image.getHeight();
		}
		transparent=false;
	}
	
	public void loadSpriteFull(MainCanvas resources,String name,short imageId,int subType[],int useFrames[],byte boundsData[]) {
			this.resources=resources;

			originX=-1;
			originY=-1;
			// Several ids share one image, and any id not listed loads V_BMP_L02, the same as
			// 5432.
			switch(imageId) {
			// Ids 5000 and 5097 go through loadRawImage rather than loadImageByName.
			case 5000:
				image=resources.loadRawImage("V_BIN_00");
				break;

			case 5015:
				image=resources.loadImageByName("TT01");
				break;				

			case 5097:
				image=resources.loadRawImage("V_BIN_97");
				break;
				
			case 5400:
				image=resources.loadImageByName("V_BMP_B");
				break;
			case 5401:
				image=resources.loadImageByName("V_BMP_C");
				break;
			case 5402:
				image=resources.loadImageByName("V_BMP_D");
				break;
				
			case 5405:
				image=resources.loadImageByName("TTGAMEOVER");
				break;

			case 5406:
			case 5409:
			case 5427:
			case 5428:
			case 5429:
				image=resources.loadImageByName("TTWIN"); 
				break;

			case 5411:
			case 5412:
			case 5413: 
			case 5414:
				image=resources.loadImageByName("CO4"); 
				break;
				
			case 5431:
				image=resources.loadImageByName("V_BMP_L09");
				break;				
				
			case 5432:
				image=resources.loadImageByName("V_BMP_L02");
				break;
				
			case 5439:
				image=resources.loadImageByName("V_BMP_L09");
				break;
				
			case 5502:
				image=resources.loadImageByName("V_IMG_02");
				break;

			case 5503:
				image=resources.loadImageByName("V_IMG_CHIC_SMURFS");
				break;
				

			case 5552:
				image=resources.loadImageByName("V_IMG_MAINMENU_BG");
				break;
				
			case 5553: 
				image=resources.loadImageByName("V_IMG_MAINMENU_ITEMS");
				break;
				
			case 5555:    
				image=resources.loadImageByName("V_IMG_POPUP");
				break;

			case 5595:
				image=resources.loadImageByName("V_IMG_95");	
				break;
			case 5598: 
				image=resources.loadImageByName("V_IMG_98");	
				break;
			case 5599:
				image=resources.loadImageByName("V_IMG_99");	
				break;

			case 8001:
				image=resources.loadImageByName("V_TOUCHMAIN");	
				break;
			case 8002:  
				image=resources.loadImageByName("V_TOUCHLEFT");	
				break;
			case 8003:
				image=resources.loadImageByName("V_TOUCHRIGHT");	
				break;
			case 8004:    
				image=resources.loadImageByName("V_TOUCHUP");	
				break;
			case 8005:  
				image=resources.loadImageByName("V_TOUCHDOWN");	
				break;
			case 8006: 
				image=resources.loadImageByName("V_TOUCHSELECT");	
				break;
			case 8007: 
				image=resources.loadImageByName("V_TOUCHSELECTH");	
				break;
			case 8100:  
				image=resources.loadImageByName("V_TOUCHICON");	
				break;
				
			default:
				image=resources.loadImageByName("V_BMP_L02");
				break;
			}

			if(image!=null) {
				width=(short)image.getWidth();
				height=(short)image.getHeight();
			}
			transparent=false;
	}

	
	public void createRgbImage(byte[] bmp,int w,int h) {
		if(bmp==null) return;
		
		// 8-bit BMP: palette at offset 54, magenta (255,0,255) becomes transparent
		int totalSize=(w*h);
		int argb[]=new int[w*h];
		int colorOffset=54;
		// a colour count of 0 means the full 256
		int tableSize=((bmp[46]&255)==0 ? 256 : bmp[46]&255)*4;
		// Pixel indices start right after the palette: with 256 colours, at 54+1024 = 1078.
		int r,g,b,rawPos=(colorOffset+tableSize); 
		int index;
		// Each row is padded to four bytes: w 5 gives stride 8.
		int stride=(w+3)&~3;

		for(int i=0;i<totalSize;i++) {
			// index is read unsigned, as palette entries go up to 255; rows are stored bottom-up,
			// each padded to a multiple of four bytes.
			index=bmp[rawPos+(h-1-i/w)*stride+i%w]&255;
			
			// Palette entries are four bytes in blue, green, red, reserved order, so red sits at
			// +2.
			r=bmp[colorOffset+(index<<2)+2];
			g=bmp[colorOffset+(index<<2)+1];
			b=bmp[colorOffset+(index<<2)];
			if(r<0) r+=256;
			if(g<0) g+=256;
			if(b<0) b+=256;

			// Only exactly (255,0,255) gets alpha 0; every other colour is fully opaque.
			if(r==255 && g==0 && b==255) {
				argb[i]=0x00000000;
			}
			else {
				argb[i]=0xFF000000+(r<<16)+(g<<8)+b;
			}
		}
		
		// true keeps the alpha channel, so the magenta pixels stay transparent.
		image=Image.createRGBImage(argb,w,h,true);
		if(image!=null) {
			width=(short)image.getWidth();
			height=(short)image.getHeight();
		}
	}
	
	public void createImage(byte[] data) {
		if(data==null) return;

		// Decodes an encoded image, such as PNG, from the whole array.
		image=Image.createImage(data,0,data.length);
			
		if(image!=null) {
			width=(short)image.getWidth();
			height=(short)image.getHeight();
		}
	}
	
	/**
	 * transform 1..7 map to MIDP Sprite transforms and any other value to 0 (no transform); the
	 * region must lie inside the source or createImage throws IllegalArgumentException.
	 */
	public void createTransformedImage(Sprite2 originalSprite,int srcX,int srcY,int srcWidth,int srcHeight,int transform) {
		int twist;
		
		twist=0;
		if(transform==1) {
			twist=Sprite.TRANS_ROT90; 
		} else 
		if(transform==2) {
			twist=Sprite.TRANS_ROT180; 
		} else 
		if(transform==3) {
			twist=Sprite.TRANS_ROT270; 
		} else 
		if(transform==4) {
			twist=Sprite.TRANS_MIRROR; 
		} else 
		if(transform==5) {
			twist=Sprite.TRANS_MIRROR_ROT90; 
		} else 
		if(transform==6) {
			twist=Sprite.TRANS_MIRROR_ROT180; 
		} else 
		if(transform==7) {
			twist=Sprite.TRANS_MIRROR_ROT270; 
		}
		
		image=Image.createImage(originalSprite.image,srcX,srcY,srcWidth,srcHeight,twist);
		if(image!=null) {
			width=(short)image.getWidth();
			height=(short)image.getHeight();
		}
	}
	
	
	public void createMutableImage(int dummy,int w,int h) {
		// After this succeeds, later drawing on this sprite lands in image; MIDP starts a new
		// mutable image white.
		image=Image.createImage(w,h);
		if(image!=null) {
			width=(short)image.getWidth();
			height=(short)image.getHeight();
			offscreenGraphics=image.getGraphics();
			useOffscreen=true;
		}
	}
	
	/**
	 * Each primitive uses the offscreen Graphics when present, else the screen's, with the colour
	 * from an earlier setColor on that same target.
	 */
	public void fillRect(int x,int y,int w,int h) {
		if(useOffscreen && offscreenGraphics!=null) {
			offscreenGraphics.fillRect(x,y,w,h);
		} else {
			state.graphics.fillRect(x,y,w,h);
		}
	}
	
	public void drawRect(int x,int y,int w,int h) {
		if(useOffscreen && offscreenGraphics!=null) {
			offscreenGraphics.drawRect(x,y,w,h);
		} else {
	    	state.graphics.drawRect(x,y,w,h);
		}
	}
		
	public void drawLine(int x1,int y1,int x2,int y2) {
		if(useOffscreen && offscreenGraphics!=null) {
			offscreenGraphics.drawLine(x1,y1,x2,y2);
		} else {
			state.graphics.drawLine(x1,y1,x2,y2);
		}
	}
		
	public void drawPoint(int x,int y) {
		if(useOffscreen && offscreenGraphics!=null) {
			// A zero-length line draws one pixel, as MIDP Graphics has no point call.
			offscreenGraphics.drawLine(x,y,x,y);
		} else {
			state.graphics.drawLine(x,y,x,y);
		}
	}

	public void onRelease() {
	}

	public int getPixel(int x,int y) {
		return 0;
	}
			
	public void drawSprite(Sprite2 origSprite,int destX,int destY,int srcX,int srcY,int w,int h) {
		// Draws untransformed with clipping on.
		drawSpriteOpaque(origSprite,destX,destY,srcX,srcY,w,h,true);
	}

	public void drawSpriteOpaque(Sprite2 origSprite,int destX,int destY,int srcX,int srcY,int w,int h,boolean opaqueState) {
		// Passes transform 0 and clipping on.
		drawSpriteTransformed(origSprite,destX,destY,srcX,srcY,w,h,true,false,0);
	}
	
	public void drawSpriteTransformed(Sprite2 origSprite,int destX,int destY,int srcX,int srcY,int w,int h,boolean opaqueState,boolean noClip,int transform) {
		int x,y;
		int offx,offy;
		int twist;
		Image gfxImage;

		if(origSprite==null) return;
		if(origSprite.isLoaded()==false) return;
		
		// The image is drawn at destX-srcX, so srcX/srcY pick the region inside the source that
		// falls under the clip at destX/destY.
		x=destX-srcX;
		y=destY-srcY;
		
		// A negative origin, -1 when unset, counts as 0.
		offx=origSprite.originX;
		offy=origSprite.originY;
		if(offx<0) offx=0;
		if(offy<0) offy=0;
		
		// The transformed path copies the region into a new image on each call and draws it at
		// destX/destY.
		if(transform!=0) {
			twist=0;
			if(transform==1) {
				twist=Sprite.TRANS_ROT90;
			} else 
			if(transform==2) {
				twist=Sprite.TRANS_ROT180; 
			} else 
			if(transform==3) {
				twist=Sprite.TRANS_ROT270; 
			} else 
			if(transform==4) {
				twist=Sprite.TRANS_MIRROR; 
			} else 
			if(transform==5) {
				twist=Sprite.TRANS_MIRROR_ROT90; 
			} else 
			if(transform==6) {
				twist=Sprite.TRANS_MIRROR_ROT180; 
			} else 
			if(transform==7) {
				twist=Sprite.TRANS_MIRROR_ROT270; 
			} 

			// The region is the one at srcX/srcY, which the unrotated draw shows too.
			offx=Math.max(srcX,0);
			offy=Math.max(srcY,0);
			// A region running past the source image's edge draws nothing, where createImage would
			// throw.
			if((offx+w)>origSprite.image.getWidth() || (offy+h)>origSprite.image.getHeight()) return;			
			// Angles 1, 3, 5 and 7 turn the region a quarter, so it comes out h wide and w tall.
			int cw=(transform&1)==1 ? h : w, ch=(transform&1)==1 ? w : h;

			if(useOffscreen && offscreenGraphics!=null) {
				if(noClip==false) offscreenGraphics.setClip(destX,destY,cw,ch);
				gfxImage=Image.createImage(origSprite.image,offx,offy,w,h,twist); 
				offscreenGraphics.drawImage(gfxImage,destX,destY,Graphics.TOP | Graphics.LEFT);
				// The clip goes back to the whole screen, not to this image, even on the offscreen
				// target.
				offscreenGraphics.setClip(0,0,state.screenWidth,state.screenHeight);
			} else {
				if(noClip==false) state.graphics.setClip(destX,destY,cw,ch);
				gfxImage=Image.createImage(origSprite.image,offx,offy,w,h,twist); 
				state.graphics.drawImage(gfxImage,destX,destY,Graphics.TOP | Graphics.LEFT); 
				state.graphics.setClip(0,0,state.screenWidth,state.screenHeight);
			}
		} else {
			if(useOffscreen && offscreenGraphics!=null) {
				// Only the offscreen branch shifts by the origin; the screen branch below draws
				// without it.
				x=x-offx;
				y=y-offy;
				// destX 10 and srcX 4 put the image at 6, so the clip shows source columns from 4
				// at 10.
				if(noClip==false) offscreenGraphics.setClip(destX,destY,w,h);
				offscreenGraphics.drawImage(origSprite.image,x,y,Graphics.TOP | Graphics.LEFT); 
				offscreenGraphics.setClip(0,0,state.screenWidth,state.screenHeight);
			} else {
				if(noClip==false) state.graphics.setClip(destX,destY,w,h);
				state.graphics.drawImage(origSprite.image,x,y,Graphics.TOP | Graphics.LEFT); 
				state.graphics.setClip(0,0,state.screenWidth,state.screenHeight);
			}
		}
	}

	/**
	 * Like the untransformed path but always clipped, and the origin is subtracted only when
	 * positive.
	 */
	public void drawSpriteClipped(Sprite2 origSprite,int destX,int destY,int srcX,int srcY,int w,int h,int transform) {
		int x,y;

		if(origSprite==null) return;
		if(origSprite.isLoaded()==false) return;
		x=destX-srcX;
		y=destY-srcY;
		
		if(useOffscreen && offscreenGraphics!=null) {
			if(origSprite.originX>0) x=x-origSprite.originX;
			if(origSprite.originY>0) y=y-origSprite.originY;
			offscreenGraphics.setClip(destX,destY,w,h);
			offscreenGraphics.drawImage(origSprite.image,x,y,Graphics.TOP | Graphics.LEFT); 
			offscreenGraphics.setClip(0,0,state.screenWidth,state.screenHeight);
		} else {
			state.graphics.setClip(destX,destY,w,h);
			state.graphics.drawImage(origSprite.image,x,y,Graphics.TOP | Graphics.LEFT); 
			state.graphics.setClip(0,0,state.screenWidth,state.screenHeight);
		}
	}

	public void setColor(int r,int g,int b) {
		// setColorRgb hands each part on as a signed byte
		if(useOffscreen && offscreenGraphics!=null) {
			// Masking with 0xFF turns a signed byte such as -1 back into 255.
			offscreenGraphics.setColor(r&0xFF,g&0xFF,b&0xFF);
		} else {
			state.graphics.setColor(r&0xFF,g&0xFF,b&0xFF);
		}
	}

	public void setColorRgb(int col) {
		byte r;
		byte g;
		byte b;
		int mask=0xFF;
		
		r=(byte)((col>>16)&mask);
		g=(byte)((col>>8)&mask);
 		b=(byte)(col&mask);
 		// Pure white is drawn as 254,254,254; other colours pass through unchanged.
 		if((r&0xFF)==255 && (g&0xFF)==255 && (b&0xFF)==255) {
 			setColor(254,254,254);
 		} else {
 			setColor(r,g,b);
 		}
	}

	void setFrame(int frame) {
		frameIndex=frame;
	}
	
	public void setOpacity(int n) {
	}

	/**
	 * style is not read. The game's font clips to each glyph's cell, so the clip is set back to the
	 * whole target afterwards.
	 */
	public void drawText(String s,int x,int y,int style) {
		// Offscreen the clip resets to this image's size, on screen to the screen's size.
		if(useOffscreen && offscreenGraphics!=null) {
			resources.drawText(offscreenGraphics,s,x,y,1,16,0,0);
			offscreenGraphics.setClip(0,0,width,height);
		} else {
			resources.drawText(state.graphics,s,x,y,1,16,0,0);
			state.graphics.setClip(0,0,state.screenWidth,state.screenHeight);
		}
	}
		
	
	int width() {
		return width;
	}
	
	int height() {
		return height;
	}
}
