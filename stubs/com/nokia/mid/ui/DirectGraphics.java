// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the members the game calls,
// drawn through plain MIDP 2.0 Graphics (flips as drawRegion transforms, 444/4444 pixels through drawRGB).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int TYPE_USHORT_444_RGB = 444;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		int transform = Sprite.TRANS_NONE;
		// Only the two flip bits are read, so the ROTATE_90/180/270 values that the Nokia API
		// accepts in manipulation are ignored in this stub.
		switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL))
		{
			case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
			case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
			case FLIP_HORIZONTAL | FLIP_VERTICAL: transform = Sprite.TRANS_ROT180; break;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format)
	{
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++)
		{
			int dstRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
			for (int col = 0; col < width; col++)
			{
				int p = pixels[offset + row * scanlength + col];
				int a = (format == TYPE_USHORT_4444_ARGB && transparency) ? (p >> 12) & 15 : 15;
				int c = (a * 17) << 24 | (((p >> 8) & 15) * 17) << 16 | (((p >> 4) & 15) * 17) << 8 | (p & 15) * 17;
				int dstCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
				argb[dstRow * width + dstCol] = c;
			}
		}
		g.drawRGB(argb, 0, width, x, y, width, height, true);
	}
}
