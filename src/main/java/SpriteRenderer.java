/*
 * Draws sprites and basic shapes onto the Graphics held by the shared GameState. Each sprite draw
 * stores the target point in originX/originY and, on the anchored paths, shifts it with
 * alignAnchor. It then either draws the whole Image, when the sprite's originX and originY are
 * both -1, or passes the point to the sprite's own region drawing. Clip, colour, line and
 * rectangle calls go straight to that same Graphics, so a clip set by one call still applies to
 * the next draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteRenderer {
    GameState state;
    boolean useClip;
    int transform;
    int offsetX;
    int offsetY;
    int scaleX;
    int originX;
    int originY;

    /**
     * The clip ends up as x, y, w, h either way. applyClip runs first only when useClip is false,
     * and resetClip always runs.
     */
    void setClip(int x, int y, int w, int h) {
        if (!this.useClip) {
            applyClip(x, y, w, h);
        }
        resetClip(x, y, w, h);
    }

    void drawAnchored(Sprite2 spr, int x, int y, int anchor) {
        drawAnchored(spr, x, y, anchor, true);
    }

    void drawAnchored(Sprite2 spr, int x, int y, int anchor, boolean visible) {
        drawAnchoredClipped(spr, x, y, anchor, visible, false);
    }

    void drawAnchoredClipped(Sprite2 spr, int x, int y, int anchor,
                             boolean visible, boolean noClip) {
        if (spr == null) {
            return;
        }
        if (!spr.isLoaded()) {
            return;
        }
        // The origin fields are working state that alignAnchor changes in place. They still hold
        // the last drawn position after the call returns.
        this.originX = x;
        this.originY = y;

        alignAnchor(spr.width, spr.height, anchor);
        // When originX and originY are both -1, the whole image is drawn. Otherwise the sprite
        // draws its own region.
        if ((spr.originX == -1) && (spr.originY == -1)) {
            this.state.graphics.drawImage(spr.image, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);

        } else {
            spr.drawSpriteTransformed(spr, this.originX, this.originY, spr.originX,
                    spr.originY, spr.width, spr.height, visible, noClip,
                    0);
        }
    }

    /**
     * Shifts the origin so that the anchor point lands on the requested position. Example: a 20x10
     * sprite at (100, 50) with HCENTER | VCENTER starts at (90, 45). Each bit is tested on its
     * own, so HCENTER with RIGHT subtracts both half the width and the full width.
     */
    void alignAnchor(int w, int h, int anchor) {
        if ((anchor & Graphics.HCENTER) > 0) {
            this.originX -= w / 2;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            this.originY -= h / 2;
        }
        if ((anchor & Graphics.RIGHT) > 0) {
            this.originX -= w;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            this.originY -= h;
        }
    }

    public void drawFlipped(Sprite2 spr, int srcX, int srcY, int srcW, int srcH, int flip, int x,
                            int y, int anchor) {
        drawFlipped(spr, srcX, srcY, srcW, srcH, flip, x, y, anchor, (byte)1);
    }

    public void drawFlipped(Sprite2 spr, int srcX, int srcY, int srcW, int srcH, int flip, int x, int y, int anchor, byte visible) {
        if (spr == null) {
            return;
        }
        if (!spr.isLoaded()) {
            return;
        }
        this.originX = x;
        this.originY = y;

        alignAnchor(spr.width, spr.height, anchor);
        if ((spr.originX == -1) && (spr.originY == -1)) {
            Image flipped;
            int mode;
            // Limits drawing to a srcW x srcH window at the origin. The whole transformed image is
            // drawn shifted by srcX/srcY, so only that source region shows through. The clip is
            // not restored afterwards.
            this.state.graphics.setClip(this.originX, this.originY, srcW, srcH);
            // Codes 1 to 7 pick the matching transform. Any other code, including 0, draws without
            // a transform.
            if (flip == 1) {
                mode = Sprite.TRANS_ROT90;
            } else if (flip == 2) {
                mode = Sprite.TRANS_ROT180;
            } else if (flip == 3) {
                mode = Sprite.TRANS_ROT270;
            } else if (flip == 4) {
                mode = Sprite.TRANS_MIRROR;
            } else if (flip == 5) {
                mode = Sprite.TRANS_MIRROR_ROT90;
            } else if (flip == 6) {
                mode = Sprite.TRANS_MIRROR_ROT180;
            } else if (flip == 7) {
                mode = Sprite.TRANS_MIRROR_ROT270;
            } else {
                mode = Sprite.TRANS_NONE;
            }
            flipped = Image.createImage(spr.image, 0, 0, spr.image.getWidth(), spr.image.getHeight(), mode);
            this.state.graphics.drawImage(flipped, this.originX - srcX, this.originY - srcY, Graphics.TOP | Graphics.LEFT);
            flipped = null;

        } else {
            // Region sprites get the raw flip code, and any positive visible byte counts as true.
            spr.drawSpriteTransformed(spr, this.originX, this.originY, spr.originX,
                    spr.originY, spr.width, spr.height, visible > 0, false,
                    flip);
        }
    }

    public void drawAt(Sprite2 spr, int x, int y) {
        drawAtVisible(spr, x, y, true);
    }

    public void drawAtVisible(Sprite2 spr, int x, int y, boolean visible) {
        if (spr == null) {
            return;
        }
        if (!spr.isLoaded()) {

            return;
        }
        this.originX = x;
        this.originY = y;
        // No anchor shift happens here, and the region path uses drawSpriteOpaque instead of
        // drawSpriteTransformed.
        if ((spr.originX == -1) && (spr.originY == -1)) {
            this.state.graphics.drawImage(spr.image, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);

        } else {
            spr.drawSpriteOpaque(spr, this.originX, this.originY, spr.originX,
                    spr.originY, spr.width, spr.height, visible);
        }
    }

    public SpriteRenderer(GameState state) {
        this.state = state;
        // reset clears the offsets, transform and scaleX, but leaves useClip and the origin fields
        // as they are.
        reset();
    }

    public void reset() {
        this.offsetX = 0;
        this.transform = 0;
        this.scaleX = 0;
        this.offsetY = 0;
    }

    public void applyClip(int x, int y, int w, int h) {
        this.state.graphics.setClip(x, y, w, h);
    }

    public void resetClip(int x, int y, int w, int h) {
        this.state.graphics.setClip(x, y, w, h);
    }

    public void setColor(int c) {
        this.state.graphics.setColor(c);
    }

    public void setPenColor(int c) {
        this.state.graphics.setColor(c);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.state.graphics.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int w, int h) {
        // Widens the clip to the host's full size so that a clip left by an earlier draw can't cut
        // the fill. The clip stays full-size afterwards.
        this.state.graphics.setClip(0, 0, this.state.host.width, this.state.host.height);
        this.state.graphics.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        this.state.graphics.drawRect(x, y, w, h);
    }
}
