/*
 * An animated tile made of several parts, whose frames come from a shared TileMap. The cell index
 * columnCount * row + col selects an entry in tiles.frameTable[layer]. Entry 0 holds x/y offset
 * and width/height bytes, entry 1 holds one modifier per part, and each later entry is a frame. A
 * frame's first byte is its duration in tens of time units, followed by three bytes per part:
 * image index, x offset and y offset. buildFrames loads and caches part images in the TileMap,
 * refreshParts chooses the drawn parts from the palette, advance steps through frames, and the
 * paint methods cull against a view rectangle before drawing each active part.
 */
import javax.microedition.lcdui.Graphics;

public class TileSprite extends Sprite {

    public int layer;
    public int col;
    public int row;
    public byte columnCount;
    public int posX;
    public int posY;
    /**
     * Holds x, y, w, h. The position is written only by a paint that is not culled, and w and h
     * come from the cell's size bytes.
     */
    public short[] clipRect = new short[4];

    public int frameIndex;
    public int elapsedTime;
    // bit 0: drawn inside the view, bit 2: animating, bit 3: stop after one pass, bit 5: animate while not drawn
    public int flags;
    public byte[] frameData;
    public TileMap tiles;
    /**
     * These are part indices, not image indices. Each one selects a three-byte group in frameData.
     */
    public byte[] activeParts;
    /**
     * Only the first paletteLength entries are compared against part modifiers.
     */
    public byte[] palette;
    public byte paletteLength;
    public Sprite2[] frames;
    public int cacheSlot;

    /**
     * tiles.prepare() runs for every new instance, including each copy.
     */
    public TileSprite(TileMap tileMap) {
        this.tiles = tileMap;
        this.tiles.prepare();
    }

    /**
     * The copy shares the TileMap but keeps none of this sprite's layer, cell, flags, palette or
     * frames.
     */
    public Sprite copy() {
        return new TileSprite(this.tiles);
    }

    public final void updateClipSize() {
        int i = this.columnCount * this.row + this.col;
        byte[] anchor = this.tiles.frameTable[this.layer][i][0];
        this.clipRect[2] = (short)(anchor[2] & 255);
        this.clipRect[3] = (short)(anchor[3] & 255);
    }

    /**
     * Fills frames with one Sprite2 per image of the layer. Each partGroups[layer][group] row
     * begins with a count of shared images, followed by one two-byte spec per image. A group's
     * first count images are cached in slot 0, which is shared by every sprite; the rest go in the
     * slot matched by samples.
     */
    public void buildFrames(byte[] groupNumbers, byte variant, short[] samples) {
        byte layerId = (byte)this.layer;
        int imageCount = this.tiles.imageCounts[layerId] & 255;

        frames = null;
        frames = new Sprite2[imageCount];
        // A found slot gains one use. When the result is -1, only slot 0 is used, and images that
        // are not shared are neither taken from nor stored in any cache.
        int slot = this.cacheSlot = this.tiles.findCacheSlot(layerId, samples);
        if (slot != -1) {
            this.tiles.cacheUseCounts[layerId][slot]++;
            if (this.tiles.imageCache[layerId][slot] == null) {
                this.tiles.imageCache[layerId][slot] = new Sprite2[imageCount];

            }
        }
        if (this.tiles.imageCache[layerId][0] == null) {
            this.tiles.imageCache[layerId][0] = new Sprite2[imageCount];

        }

        // Each image's info holds [0] the transform, [1] the width and [2] the height, and all are
        // read back with & 255.
        if (this.tiles.imageInfo[this.layer] == null) {
            this.tiles.imageInfo[layerId] = new byte[imageCount][];
            for (int j = 0; j < imageCount; j++) {
                this.tiles.imageInfo[layerId][j] = new byte[3];
            }
        }

        short[] indices = new short[imageCount];
        short[] indicesCopy = new short[imageCount];
        short[][] specs = new short[imageCount][];

        for (int j = 0; j < imageCount; j++) {
            specs[j] = new short[4];
            indices[j] = -1;
            indicesCopy[j] = -1;
        }

        byte[] groups = groupNumbers;

        short imageIndex = 0;
        int gr;
        // With no groups given, groups 1 to length-1 are used. Group 0 is never listed because
        // both loops add it as an extra final pass.
        if (groupNumbers == null) {
            int groupCount = this.tiles.partGroups[layerId].length - 1;

            groups = new byte[groupCount];
            for (gr = 0; gr < groupCount; gr++) {
                groups[gr] = (byte)gr;
                groups[gr] = (byte)(groups[gr] + 1);
            }
        }
        for (gr = 0; gr <= groups.length; gr++) {
            byte group = 0;

            if (gr != groups.length) {
                group = groups[gr];
            }

            imageIndex = 0;

            // An image's index is the sum of the image counts of all lower groups. With row
            // lengths of 5 and 7 for groups 0 and 1, group 1's images start at index 2.
            for (int f = 0; f < group; f++) {
                imageIndex = (short)(imageIndex + (this.tiles.partGroups[layerId][f].length - 1) / 2);
            }

            for (int f = 1; f < this.tiles.partGroups[layerId][group].length - 1; f += 2) {
                indices[imageIndex] = imageIndex;
                indicesCopy[imageIndex] = imageIndex;
                specs[imageIndex][0] = (short)(this.tiles.partGroups[layerId][group][f] & 255);
                specs[imageIndex][1] = (short)(this.tiles.partGroups[layerId][group][(f + 1)] & 255);
                this.tiles.imageInfo[layerId][imageIndex][0] = (byte)this.tiles.game.transformOf(specs[imageIndex][1]);
                specs[imageIndex][2] = 255;
                specs[imageIndex][3] = 255;

                // A pair whose position in the group is below the group's shared count is read
                // from slot 0; any other pair is read from this sprite's slot.
                if ((this.tiles.partGroups[layerId][group][0] & 255) > (f - 1) / 2) {
                    this.frames[imageIndex] = this.tiles.imageCache[layerId][0][imageIndex];

                } else if (slot != -1) {
                    this.frames[imageIndex] = this.tiles.imageCache[layerId][slot][imageIndex];

                }
                imageIndex = (short)(imageIndex + 1);
            }
        }

        // loadImages receives the partly filled frames together with the index and spec tables,
        // and the array it returns is kept.
        this.frames = this.tiles.game.loadImages(layerId, this.frames, indices, specs, variant, samples);
        for (gr = 0; gr <= groups.length; gr++) {
            byte group = 0;
            if (gr != groups.length) {
                group = groups[gr];
            }

            imageIndex = 0;

            for (int f = 0; f < group; f++) {
                imageIndex = (short)(imageIndex + (this.tiles.partGroups[layerId][f].length - 1) / 2);
            }

            // This second pass writes the images back in the same shared/slot layout. It records
            // each non-null image's width and height as bytes, which limits them to 255.
            for (int f = 0; f < (this.tiles.partGroups[layerId][group][0] & 255); f++) {
                this.tiles.imageCache[layerId][0][imageIndex] = this.frames[imageIndex];
                if (this.frames[imageIndex] != null) {
                    this.tiles.imageInfo[layerId][imageIndex][1] = (byte)this.frames[imageIndex].getWidth();
                    this.tiles.imageInfo[layerId][imageIndex][2] = (byte)this.frames[imageIndex].getHeight();

                }
                imageIndex = (short)(imageIndex + 1);
            }

            if (slot != -1) {
                int sharedEnd = this.tiles.partGroups[layerId][group][0] & 255;
                int end = (this.tiles.partGroups[layerId][group].length - 1) / 2;

                for (int f = sharedEnd; f < end; f++) {
                    this.tiles.imageCache[layerId][slot][imageIndex] = this.frames[imageIndex];
                    if (this.frames[imageIndex] != null) {
                        this.tiles.imageInfo[layerId][imageIndex][1] = (byte)this.frames[imageIndex].getWidth();
                        this.tiles.imageInfo[layerId][imageIndex][2] = (byte)this.frames[imageIndex].getHeight();

                    }

                    imageIndex = (short)(imageIndex + 1);
                }
            }
        }
    }

    /**
     * Time is added only while bit 2 is set, and elapsed time builds up even when the sprite is
     * culled. Frames move only if the last paint drew the sprite or bit 5 is set. The result is
     * whether any frame changed.
     */
    public boolean advance(int time) {
        if ((this.flags & 4) == 0) {
            return false;
        }

        this.elapsedTime += time;

        boolean onScreen = (this.flags & 1) != 0;
        boolean alwaysAnimate = (this.flags & 32) != 0;

        if (!onScreen && !alwaysAnimate) {
            return false;
        }

        boolean advanced = false;
        // A duration byte of 5 gives 50 units, so an elapsed time of 120 steps two frames and
        // leaves 20.
        int frameDuration = (this.frameData[0] & 255) * 10;

        while (this.elapsedTime > frameDuration) {
            advanced = true;
            this.frameIndex++;
            this.elapsedTime -= frameDuration;

            int i = this.columnCount * this.row + this.col;
            byte[][] animFrames = this.tiles.frameTable[this.layer][i];

            // A cell with n frames has n + 2 entries, so reaching n wraps back to frame 0.
            if (this.frameIndex == animFrames.length - 2) {

                // Mask -13 clears bits 2 and 3, which ends a one-pass animation. Zeroing the
                // elapsed time ends the loop.
                if (((this.flags & 8) != 0)) {
                    this.flags &= -13;
                    this.elapsedTime = 0;
                }
                this.frameIndex = 0;
            }
            this.frameData = animFrames[(2 + this.frameIndex)];
            frameDuration = (this.frameData[0] & 255) * 10;
        }

        return advanced;
    }

    public void paint(SpriteRenderer g, int x, int y) {
        paintClipped(g, x, y, this.tiles.viewRect);
    }

    public void paint(Sprite2 target, int x, int y) {
        paintClippedFrame(target, x, y, this.tiles.viewRect);
    }

    public void paintClipped(SpriteRenderer g, int x, int y, short[] rect) {
        int i = this.columnCount * this.row + this.col;
        byte[] anchor = this.tiles.frameTable[this.layer][i][0];

        this.clipRect[2] = (short)(anchor[2] & 255);
        this.clipRect[3] = (short)(anchor[3] & 255);

        int actualX = x + anchor[0];
        int actualY = y + anchor[1];

        // Bits 0 and 1 are cleared first, so a culled sprite counts as not drawn.
        this.flags &= -2;
        this.flags &= -3;

        // Touching an edge counts as outside: with the rect's left edge at 0, a 24-wide cell at
        // actualX -24 is culled.
        if ((actualX + this.clipRect[2] <= rect[0]) || (actualY + this.clipRect[3] <= rect[1]) || (actualX >= rect[0] + rect[2]) || (actualY >= rect[1] + rect[3])) {
            return;
        }

        this.flags |= 1;
        this.clipRect[0] = (short)actualX;
        this.clipRect[1] = (short)actualY;

        this.posX = actualX;
        this.posY = actualY;

        int length = this.activeParts.length;

        // With options[18], only the first active part is drawn, even when its image index is 255.
        // It uses a 24x24 image taken in turn from three override images.
        if (this.tiles.game.options[18]) {
            length = 1;
        }

        for (int partIndex = 0; partIndex < length; partIndex++) {
            byte part = this.activeParts[partIndex];

            int partOffset = 3 * part + 1;
            int imageIndex = this.frameData[partOffset] & 255;

            if ((imageIndex == 255) && !this.tiles.game.options[18]) {
                continue;
            }

            int transform = 0;
            int width = 0;
            int height = 0;

            Sprite2 image = null;

            if (imageIndex != 255) {
                image = this.frames[imageIndex];
                transform = this.tiles.imageInfo[this.layer][imageIndex][0] & 255;
                width = this.tiles.imageInfo[this.layer][imageIndex][1] & 255;
                height = this.tiles.imageInfo[this.layer][imageIndex][2] & 255;

            }

            // Parts are placed from x, y, not from the actualX, actualY that culling used.
            int dx = x;
            int dy = y;

            if ((this.tiles != null) && (this.tiles.game != null)) {
                // Part offsets are added only when options[9] and options[18] are both unset.
                if (!this.tiles.game.options[9] && !this.tiles.game.options[18]) {
                    dx += this.frameData[(++partOffset)];
                    dy += this.frameData[(++partOffset)];
                }
                if (this.tiles.game.options[18]) {
                    width = 24;
                    height = 24;
                    image = this.tiles.game.overrideImages[this.tiles.game.overrideCounters[this.tiles.game.slotIndices[233]]];

                    this.tiles.game.overrideCounters[this.tiles.game.slotIndices[233]] += 1;
                    if (this.tiles.game.overrideCounters[this.tiles.game.slotIndices[233]] >= 3) {
                        this.tiles.game.overrideCounters[this.tiles.game.slotIndices[233]] = 0;

                    }

                } else if (this.tiles.game.options[17]) {
                    width = 24;
                    height = 24;
                }
            }
            g.drawFlipped(image, 0, 0, width, height, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
        }

        // Widens the clip to the full screen so that the part clips set by drawFlipped don't cut
        // later draws.
        this.tiles.game.renderer.setClip(0, 0, this.tiles.game.screenWidth, this.tiles.game.screenHeight);
    }

    /**
     * Culls and chooses parts like paintClipped, but blits parts into target and clips each one to
     * rect by hand. The options flags are not checked.
     */
    public void paintClippedFrame(Sprite2 target, int x, int y, short[] rect) {
        int i = this.columnCount * this.row + this.col;
        byte[] anchor = this.tiles.frameTable[this.layer][i][0];

        this.clipRect[2] = (short)(anchor[2] & 255);
        this.clipRect[3] = (short)(anchor[3] & 255);

        int actualX = x + anchor[0];
        int actualY = y + anchor[1];

        this.flags &= -2;
        this.flags &= -3;

        if ((actualX + this.clipRect[2] <= rect[0]) || (actualY + this.clipRect[3] <= rect[1]) || (actualX >= rect[0] + rect[2]) || (actualY >= rect[1] + rect[3])) {
            return;

        }

        this.flags |= 1;

        this.clipRect[0] = (short)actualX;
        this.clipRect[1] = (short)actualY;

        this.posX = actualX;
        this.posY = actualY;

        int length = this.activeParts.length;
        for (int partIndex = 0; partIndex < length; partIndex++) {
            byte part = this.activeParts[partIndex];

            int partOffset = 3 * part + 1;
            int imageIndex = this.frameData[partOffset] & 255;
            if (imageIndex != 255) {
                Sprite2 image = this.frames[imageIndex];

                int transform = this.tiles.imageInfo[this.layer][imageIndex][0] & 255;
                int width = this.tiles.imageInfo[this.layer][imageIndex][1] & 255;
                int height = this.tiles.imageInfo[this.layer][imageIndex][2] & 255;

                // A new Sprite2 is made for each part. With a non-zero transform, the transformed
                // copy is blitted, and it stays empty when the image is null.
                Sprite2 transformed = new Sprite2(null, null);
                if (transform != 0) {
                    if (image != null) {
                        transformed.copyTransformed(image, 0, 0, image.getWidth(), image.getHeight(), transform);
                    }
                    image = transformed;
                }
                int dx = x + this.frameData[(++partOffset)];
                int dy = y + this.frameData[(++partOffset)];
                int dw = width;

                int dh = height;
                short rl = rect[0];
                short rt = rect[1];
                short rw = rect[2];
                short rh = rect[3];

                int srcX = 0;
                int srcY = 0;

                // Example: with the rect's left edge at 0, dx -5 and width 20 give srcX 5, dw 15
                // and dx 0. The right and bottom edges only shorten dw and dh.
                if (dx < rl) {
                    srcX = rl - dx;
                    dw -= srcX;
                    dx = rl;
                }

                if (dx + dw > rl + rw) {
                    dw = rl + rw - dx;
                }

                if (dy < rt) {
                    srcY = rt - dy;
                    dh -= srcY;
                    dy = rt;
                }

                if (dy + dh > rt + rh) {
                    dh = rt + rh - dy;
                }
                target.blit(image, dx, dy, srcX, srcY, dw, dh);
            }
        }

        this.tiles.game.renderer.setClip(0, 0, this.tiles.game.screenWidth, this.tiles.game.screenHeight);
    }

    public final short[] getClipRect() {
        return this.clipRect;
    }

    public final boolean isActive() {
        return (this.flags & 4) != 0;
    }

    /**
     * Restarts at frame 0 and rebuilds frameData and activeParts for the new cell.
     */
    public final void setRow(int i) {
        this.row = ((byte)i);
        this.frameIndex = 0;
        this.elapsedTime = 0;

        refreshParts();
    }

    public final void setIndex(int i) {
        // col must be set before setRow so that refreshParts sees the new cell. Example:
        // columnCount 4 and i 10 give col 2 and row 2.
        this.col = ((byte)(i % this.columnCount));
        setRow(i / this.columnCount);
        updateClipSize();
    }

    public final void start(boolean whileHidden) {
        // Sets bits 2 and 3, so the animation plays once. Bit 5 is only added here and never
        // cleared.
        this.flags |= 12;
        if (whileHidden) {
            this.flags |= 32;
        }

        this.frameIndex = 0;
        this.elapsedTime = 0;
    }

    public final void play() {
        // Sets bit 2 and clears bit 3, so the animation loops.
        this.flags |= 4;
        this.flags &= -9;

        this.elapsedTime = 0;
        this.frameIndex = 0;
    }

    public final void stop() {
        this.flags &= -5;
    }

    /**
     * Copies into the existing palette array, which must be at least values.length long. A null
     * argument leaves only parts with modifier 0 active.
     */
    public void setPalette(byte[] values) {
        if (values == null) {
            this.paletteLength = 0;
        } else {
            this.paletteLength = ((byte)values.length);
            for (int i = 0; i < this.paletteLength; i++) {
                this.palette[i] = values[i];
            }
        }
        refreshParts();
    }

    /**
     * Points frameData at the current frame and keeps each part whose modifier is 0 or equals a
     * palette byte. Example: modifiers {0, 3, 5} with palette {5} give activeParts {0, 2}.
     */
    public void refreshParts() {
        int i = this.columnCount * this.row + this.col;
        this.frameData = this.tiles.frameTable[this.layer][i][(2 + this.frameIndex)];

        byte[] modifiers = this.tiles.frameTable[this.layer][i][1];

        int length = 0;
        int modCount = this.tiles.frameTable[this.layer][i][1].length;
        byte[] partList = new byte[modCount];

        for (byte j = 0; j < modCount; j = (byte)(j + 1)) {
            if (modifiers[j] == 0) {
                partList[(length++)] = j;
            } else {
                for (int k = 0; k < this.paletteLength; k++) {
                    if (modifiers[j] == this.palette[k]) {
                        partList[(length++)] = j;
                        // Ends the inner loop so a part is added only once, even if several
                        // palette entries match.
                        k = this.paletteLength;

                    }
                }
            }
        }
        this.activeParts = new byte[length];
        for (int k = 0; k < length; k++) {
            this.activeParts[k] = partList[k];
        }
        partList = null;
    }

}
