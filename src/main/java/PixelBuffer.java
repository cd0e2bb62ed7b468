/*
 * Holds 16-bit pixels and copies 8-bit palette-indexed images into them, then draws the result
 * through the Nokia DirectGraphics extension. A buffer built from indices and a palette acts as a
 * source; a buffer built from a size allocates its own pixels and is the only kind for which
 * resize, clear, blit and drawPixels do anything. blit maps each source index through the source
 * palette into the destination, and drawPixels hands the array to DirectGraphics as 444 RGB or
 * 4444 ARGB depending on hasAlpha.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class PixelBuffer 
{
    public static final int NONE = 0;

    /**
     * Keeps references to the given arrays; pixels and bufferSize stay unset, so this buffer can
     * only serve as a blit source.
     */
    public PixelBuffer(
        final GameCanvas host, 
        byte[] indices, 
        short[] palette, 
        int width, 
        int height, 
        boolean hasAlpha, 
        int colorCount
    )
    {
        this.host = host;
        this.indices = indices;
        this.palette = palette;
        this.width = width;
        this.height = height;
        this.colorCount = colorCount;

        ownsBuffer = false;

        this.hasAlpha = hasAlpha;
    }

    /**
     * Allocates width * height shorts; bufferSize keeps that count as the capacity later resizes
     * must fit in.
     */
    public PixelBuffer(
        final GameCanvas host, 
        int width, 
        int height, 
        boolean hasAlpha
    )
    {
        this.host = host;
        this.bufferSize = width * height;
        
        pixels = new short[this.bufferSize];
        
        for (int i = 0; i < bufferSize; i++)
            pixels[i] = 0;
        
        this.width = width;
        this.height = height;
        
        ownsBuffer = true;

        this.hasAlpha = hasAlpha;
    }

    public void resize(int width, int height)
    {
        if (!ownsBuffer)
            return;

        //if there are not enough pixels, shrink the height to fit the buffer
        if (width * height > bufferSize)
            height = bufferSize / width;
        
        this.width = width;
        this.height = height;
    }

    public void clear()
    {
        if (!ownsBuffer)
            return;

        // Only the current width * height prefix is cleared, not the whole allocation.
        int n = width * height;

        for (int i = 0; i < n; i++)
            pixels[i] = 0;
    }

    /**
     * Clips the rectangle against both buffers, then copies row by row with each buffer's own
     * width as its stride. The destination's hasAlpha, not the source's, picks the path: without
     * it every index is written; with it index 0 is skipped and leaves the destination pixel
     * unchanged.
     */
    public void blit(
        PixelBuffer sourceBuffer, 
        int xDest, 
        int yDest, 
        int width, 
        int height, 
        int xSource, 
        int ySource
    )
    {
        //we can't blit if we don't own the buffer
        if (!ownsBuffer)
            return;

        final int sourceWidth = sourceBuffer.width;
        
        //make sure we're not going outside of the buffers
        //
        //As a general rule this is to stop us from trying to draw 
        //outside of the destination buffer and trying to get from
        //outside of the source buffer.
        if (xDest < 0)
        {
            // Example: xDest -5, width 20 and xSource 0 become xDest 0, width 15 and xSource 5,
            // dropping the off-screen columns from both sides.
            width += xDest;
            xSource -= xDest;
            xDest = 0;
        }

        if (yDest < 0)
        {
            height += yDest;
            ySource -= yDest;
            yDest = 0;
        }

        if (xDest + width >= this.width)
            width -= (xDest + width - this.width);

        if (yDest + height >= this.height)
            height -= (yDest + height - this.height);

        if (xSource < 0)
        {
            xDest -= xSource;
            width += xSource;
            xSource = 0;
        }

        if (ySource < 0)
        {
            yDest -= ySource;
            height += ySource;
            ySource = 0;
        }

        if (xSource + width >= sourceWidth)
            width -= (xSource + width - sourceWidth);

        if (ySource + height >= sourceBuffer.height)
            height -= (ySource + height - sourceBuffer.height);
        
        // Only width is checked here; a height of zero or less makes destRow start at or past destEnd, so
        // the row loop never runs.
        if (width <= 0)
            return;
        
        //read and write pointers
        int destRow = yDest * this.width;
        int destEnd = (yDest + height) * this.width;
        int srcRow = 0;
        int destPos;
        int destRowEnd;
        int srcPos;
        
        srcRow = ySource * sourceWidth;

        short[] palette = sourceBuffer.palette;
        byte[] indices = sourceBuffer.indices;
        
        if (!hasAlpha)
        {
            while (destRow < destEnd)
            {
                destPos = destRow + xDest;
                destRowEnd = destPos + width;
                srcPos = xSource + srcRow;

                // The & 0xFF turns the signed byte into a palette index from 0 to 255.
                while (destPos < destRowEnd)
                    pixels[destPos++] = palette[(indices[srcPos++] & 0xFF)];

                destRow += this.width;
                srcRow += sourceWidth;
            }
        } 
        else 
        {
            while (destRow < destEnd)
            {
                destPos = destRow + xDest;
                destRowEnd = destPos + width;
                srcPos = xSource + srcRow;

                while (destPos < destRowEnd)
                {
                    byte pixel = indices[srcPos++];

                    if (pixel != 0)
                        pixels[destPos] = palette[(pixel & 0xFF)];

                    destPos++;
                }

                destRow += this.width;
                srcRow += sourceWidth;
            }
        }
    }
    
    /**
     * Returns early only when the buffer lies wholly left of or above the origin; other off-screen
     * parts are left to the clip set below. Scan length is this.width, matching the stride blit
     * writes with, and the ARGB call passes true so alpha is honoured.
     */
    public void drawPixels(
        Graphics g, 
        int xOffset, 
        int yOffset, 
        int manipulation
    )
    {
        if (!ownsBuffer)
            return;
        
        if (
            (xOffset + width <= 0) || 
            (yOffset + height <= 0)
        )
        {
            return;
        }
        
        final int width = this.width;
        final int height = this.height;
        
        g.setClip(
            xOffset, 
            yOffset, 
            width, 
            height
        );
        
        DirectGraphics directGraphics = 
            DirectUtils.getDirectGraphics(g);
        
        if (!hasAlpha)
        {
            directGraphics.drawPixels(
                pixels, 
                false, 
                0, 
                this.width, 
                xOffset, 
                yOffset, 
                width, 
                height, 
                manipulation, 
                DirectGraphics.TYPE_USHORT_444_RGB
            );
        } 
        else 
        {
            directGraphics.drawPixels(
                pixels, 
                true, 
                0, 
                this.width, 
                xOffset, 
                yOffset, 
                width, 
                height, 
                manipulation, 
                DirectGraphics.TYPE_USHORT_4444_ARGB
            );
        }
        
        directGraphics = null;
    }

    public void draw(Graphics g)
    {
        // NONE is 0, which DirectGraphics treats as no flip or rotation.
        drawPixels(g, 0, 0, NONE);
    }

    public void drawAt(Graphics g, int xOffset, int yOffset)
    {
        drawPixels(g, xOffset, yOffset, NONE);
    }

    //source pixels
    public byte[] indices;

    /**
     * Owned 16-bit output pixels, stored row by row with width as the stride; null for source
     * buffers.
     */
    public short[] pixels;

    public short[] palette;

    public int width;
    public int height;

    /**
     * True only for buffers built by the size constructor.
     */
    public boolean ownsBuffer;

    public boolean hasAlpha;

    public int bufferSize;

    public int colorCount;
    
    private GameCanvas host;
}
