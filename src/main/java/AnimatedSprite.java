/*
 * Reads one animation sequence at a time from the shared resource stream into per-frame arrays,
 * steps through its frames on a countdown timer, and paints the current frame from part lists
 * stored in that stream. loadSequence finds the name in the owner's tables and fills the arrays.
 * setForward picks the start frame and turns stepping on. advance ticks the timer and rebuilds the
 * clamped screen position, and paintAt or paintWithEffects seek the stream to the frame's part
 * list and draw it. Loading and painting share one reader, so each paint seeks before it reads.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a named frame sequence from the owner's sequence table, keeping per-frame timing, offsets and
 * region sizes in parallel arrays, and paints each frame as clipped image parts grouped by layer.
 */
public class AnimatedSprite {

    private static final int ANCHOR_LEFT_TOP = Graphics.LEFT | Graphics.TOP;
    /**
     * Index into the per-frame arrays of the frame now shown; when playback runs past either end,
     * advance puts it back on the end frame.
     */
    public int frameIndex;
    public int frameCount;
    /**
     * Capacity of the per-frame arrays. They are only reallocated when a sequence has more frames,
     * so they can be longer than frameCount.
     */
    private int allocatedFrames;
    /**
     * Logical position; advance passes it through the owner's mirrorX/mirrorY and adds the frame
     * offset to get screenX/screenY.
     */
    public int posX;
    public int posY;
    /**
     * Rebuilt by every advance call; both paint methods draw relative to these.
     */
    public int screenX;
    public int screenY;
    /**
     * Region size of the current frame, copied by advance; paintWithEffects sizes its buffer from
     * it.
     */
    public int regionW;
    public int regionH;
    public String sequenceName;
    public int width;
    public int height;
    public int orientation;
    public Image image;
    /**
     * Used only by paintWithEffects, which copies parts from imageRef into buffer and then draws
     * buffer.
     */
    public PixelBuffer buffer;
    public PixelBuffer imageRef;
    /**
     * Clamp bounds: advance keeps screenX between minX and owner.width - width - rightPad, and
     * likewise for Y. The constructor sets all four to -1000, which puts the limits far off
     * screen: with owner.width 240 and width 32 the right limit is 1208.
     */
    public int minX;
    public int minY;
    public int rightPad;
    public int bottomPad;
    /**
     * Set by advance to show which bound clamped the last position; per axis at most one is true.
     */
    public boolean clippedLeft;
    public boolean clippedRight;
    public boolean clippedTop;
    public boolean clippedBottom;
    public boolean flipX;
    public boolean flipY;
    private ResourceReader reader;
    /**
     * Stream position of the current sequence's header.
     */
    private int dataOffset;
    /**
     * Ticks left on the current frame; advance steps once it reaches zero or below.
     */
    public int frameTimer;
    /**
     * Stream position of each frame's first part-list header, just past the list's length field.
     */
    private int[] dataPositions;
    private int[] durations;
    private int[] offsetsX;
    private int[] offsetsY;
    private int[] regionWs;
    private int[] regionHs;
    /**
     * Per-frame part-list header. When bit 128 is set the parts are compact and the low seven bits
     * give the layer count; otherwise the value itself is the layer count of wide parts.
     */
    private int[] flags;
    /**
     * Region size of the end frame that setForward starts from. Flipped painting mirrors every
     * frame's parts across this width and height.
     */
    private int shiftX;
    private int shiftY;
    public int frameRate;
    public int repeatCount;
    private boolean forward;
    /**
     * While false, advance only rebuilds the screen position and leaves frame and timer alone.
     * loadSequence clears it and setForward sets it again.
     */
    private boolean updatesEnabled;
    /**
     * One flag per layer; there are 64 because the layer field of a part-list header is six bits.
     */
    private boolean[] layerVisible;
    private GameCanvas owner;

    /**
     * The bounds are set before loadSequence because it ends with advance, which clamps against
     * them. loadSequence leaves stepping off, so the sprite holds frame 0 until setForward or
     * switchSequence is called.
     */
    protected AnimatedSprite(GameCanvas owner, ResourceReader reader, String name, int posX, int posY, int width, int height, int orientation) {
        this.owner = owner;
        this.reader = reader;
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.flipX = false;
        this.flipY = false;
        this.allocatedFrames = 0;
        this.layerVisible = new boolean[64];

        for(int i = 0; i < 64; ++i) {
            this.layerVisible[i] = true;
        }

        this.minX = -1000;
        this.minY = -1000;
        this.rightPad = -1000;
        this.bottomPad = -1000;
        this.loadSequence(name);
    }

    /**
     * A hidden layer's parts are skipped in the stream, not drawn, by both paint methods; layer
     * must be 0 to 63.
     */
    public void setLayerVisible(int layer, boolean visible) {
        this.layerVisible[layer] = visible;
    }

    public boolean isLayerVisible(int layer) {
        return this.layerVisible[layer];
    }

    /**
     * Replaces the sequence and, on each axis whose anchor flag is set, keeps posX plus frame
     * offset unchanged. The current frame's offset is folded into posX/posY before loading, and
     * the new start frame's offset is taken back out afterwards.
     */
    public void switchSequence(String name, boolean forward, boolean newFlipX, boolean newFlipY, boolean anchorX, boolean anchorY) {
        if (anchorX) {
            if (!this.flipX) {
                this.posX += this.offsetsX[this.frameIndex];
            } else {
                this.posX -= this.offsetsX[this.frameIndex];
            }
        }

        if (anchorY) {
            if (!this.flipY) {
                this.posY += this.offsetsY[this.frameIndex];
            } else {
                this.posY -= this.offsetsY[this.frameIndex];
            }
        }

        // The flip changes between the two anchor steps, so the fold-in uses the old sign and the
        // take-out uses the new one.
        this.flipX = newFlipX;
        this.flipY = newFlipY;
        int limit;
        // Clamped with the same bounds advance applies to screenX/screenY.
        if (this.posX < this.minX) {
            this.posX = this.minX;
        } else {
            limit = this.owner.width - this.width - this.rightPad;
            if (this.posX > limit) {
                this.posX = limit;
            }
        }

        if (this.posY < this.minY) {
            this.posY = this.minY;
        } else {
            limit = this.owner.height - this.height - this.bottomPad;
            if (this.posY > limit) {
                this.posY = limit;
            }
        }

        this.loadSequence(name);
        int baseOffsetX;
        int baseOffsetY;
        // Example: offsets 4, 6, 10 become 0, 2, 6 for forward play, or -6, -4, 0 when played
        // backwards. A single-frame sequence keeps its offset, which the anchor step below
        // removes.
        if (this.frameCount > 1) {
            baseOffsetX = this.offsetsX[0];
            baseOffsetY = this.offsetsY[0];
            // A false forward plays from the last frame backwards, so the last frame is the
            // reference.
            if (!forward) {
                baseOffsetX = this.offsetsX[this.frameCount - 1];
                baseOffsetY = this.offsetsY[this.frameCount - 1];
            }

            // make frame offsets relative to the starting frame
            for(int i = 0; i < this.frameCount; ++i) {
                this.offsetsX[i] -= baseOffsetX;
                this.offsetsY[i] -= baseOffsetY;
            }
        }

        // setForward skips zero-duration frames, so the frame whose offset is removed below can
        // differ from the reference frame that now has offset zero.
        this.setForward(forward);
        if (anchorX) {
            if (!this.flipX) {
                this.posX -= this.offsetsX[this.frameIndex];
            } else {
                this.posX += this.offsetsX[this.frameIndex];
            }
        }

        if (anchorY) {
            if (!this.flipY) {
                this.posY -= this.offsetsY[this.frameIndex];
            } else {
                this.posY += this.offsetsY[this.frameIndex];
            }
        }

        // setForward already refreshed the position, but that was before the anchor adjustment, so
        // advance runs once more with stepping off to apply the new posX/posY without using up a
        // tick.
        this.updatesEnabled = false;
        this.advance();
        this.updatesEnabled = true;
    }

    /**
     * Finds the name by a linear search with compareTo. An unknown name changes nothing. A match
     * resets to frame 0 with a zero timer and stepping off, then reads the sequence header and one
     * record per frame.
     */
    public void loadSequence(String name) {
        int dataPos = 0;

        int index;
        for(index = 0; index < this.owner.sequenceCount && name.compareTo(this.owner.sequenceNames[index]) != 0; ++index) {
        }

        if (index != this.owner.sequenceCount) {
            this.sequenceName = name;
            this.dataOffset = this.owner.sequenceOffsets[index];
            this.frameIndex = 0;
            this.updatesEnabled = false;
            this.frameTimer = 0;
            this.reader.setPosition(this.dataOffset);
            this.frameRate = this.reader.readShort();
            this.repeatCount = this.reader.readShort();
            this.frameCount = this.reader.readInt();
            // Arrays only grow; a shorter sequence reuses the longer arrays.
            if (this.frameCount > this.allocatedFrames) {
                this.allocatedFrames = this.frameCount;
                this.dataPositions = new int[this.frameCount];
                this.durations = new int[this.frameCount];
                this.offsetsX = new int[this.frameCount];
                this.offsetsY = new int[this.frameCount];
                this.regionWs = new int[this.frameCount];
                this.regionHs = new int[this.frameCount];
                this.flags = new int[this.frameCount];
            }

            // Carried from record to record, so a frame flagged 255 takes both the data position
            // and the flags of the last frame that had its own.
            int frameFlags = 0;

            for(int i = 0; i < this.frameCount; ++i) {
                this.durations[i] = this.reader.readInt();
                this.offsetsX[i] = this.reader.readShort();
                this.offsetsY[i] = this.reader.readShort();
                this.regionWs[i] = this.reader.readShort();
                this.regionHs[i] = this.reader.readShort();
                this.flags[i] = this.reader.readInt();
                // a flag value of 255 reuses the previous frame's drawing data
                if (i == 0 || this.flags[i] != 255) {
                    // The +2 steps past the length field read below, so the stored position is the
                    // first layer header. For flag 0 no length field exists, but a layer count of
                    // zero means painting reads nothing there.
                    dataPos = this.reader.getPosition() + 2;
                    frameFlags = this.flags[i];
                }

                // Flag 0 has no part list in the stream. Any other flag except 255 is followed by
                // a list, which is skipped by its length to reach the next frame record.
                if (this.flags[i] != 255 && this.flags[i] != 0) {
                    short length = this.reader.readShort();
                    this.reader.skip(length);
                }

                // Example: frames flagged 3, 255, 255 all point at the first frame's part list
                // with layer count 3.
                this.dataPositions[i] = dataPos;
                this.flags[i] = frameFlags;
            }

            // Only rebuilds the screen position, because stepping was turned off above.
            this.advance();
        }
    }

    /**
     * Restarts from frame 0 or from the last frame and moves past zero-duration frames, loading
     * the first nonzero duration into the timer. shiftX/shiftY come from the end frame, 0 or last,
     * before that skipping. It then refreshes the position with stepping off and turns stepping
     * on.
     */
    public void setForward(boolean forward) {
        this.forward = forward;
        this.frameTimer = 0;
        if (this.forward) {
            this.frameIndex = 0;
            this.shiftX = this.regionWs[0];
            this.shiftY = this.regionHs[0];

            while(this.durations[this.frameIndex] == 0) {
                ++this.frameIndex;
                if (this.frameIndex >= this.frameCount) {
                    break;
                }
            }

            if (this.frameIndex < this.frameCount) {
                this.frameTimer = this.durations[this.frameIndex];
            }
        } else {
            this.frameIndex = this.frameCount - 1;
            this.shiftX = this.regionWs[this.frameIndex];
            this.shiftY = this.regionHs[this.frameIndex];

            while(this.durations[this.frameIndex] == 0) {
                --this.frameIndex;
                if (this.frameIndex < 0) {
                    break;
                }
            }

            // Index 0 gets its timer too, as in forward playback.
            if (this.frameIndex >= 0) {
                this.frameTimer = this.durations[this.frameIndex];
            }
        }

        this.updatesEnabled = false;
        this.advance();
        this.updatesEnabled = true;
    }

    public void stopUpdates() {
        this.updatesEnabled = false;
    }

    /**
     * Counts one tick. When the timer runs out it moves one frame in the play direction, skips
     * zero-duration frames and reloads the timer. Playback does not wrap: past either end it stays
     * on the end frame and returns false. The timer is not reset there, so each later call with
     * stepping on returns false until setForward restarts. Example, forward with durations 3, 0,
     * 2: the third call jumps to frame 2, skipping frame 1, and the fifth call returns false.
     */
    public boolean advance() {
        boolean running = true;
        if (this.updatesEnabled) {
            --this.frameTimer;
            if (this.frameTimer <= 0) {
                if (this.forward) {
                    ++this.frameIndex;
                    if (this.frameIndex < this.frameCount) {
                        do {
                            if (this.durations[this.frameIndex] != 0) {
                                break;
                            }

                            ++this.frameIndex;
                        } while(this.frameIndex < this.frameCount);
                    }

                    if (this.frameIndex >= this.frameCount) {
                        running = false;
                        this.frameIndex = this.frameCount - 1;
                    } else {
                        this.frameTimer = this.durations[this.frameIndex];
                    }
                } else {
                    --this.frameIndex;
                    // The zero-duration skip runs only when the new index is above 0, so index 0
                    // is taken without checking its duration.
                    if (this.frameIndex > 0) {
                        do {
                            if (this.durations[this.frameIndex] != 0) {
                                break;
                            }

                            --this.frameIndex;
                        } while(this.frameIndex >= 0);
                    }

                    if (this.frameIndex < 0) {
                        running = false;
                        this.frameIndex = 0;
                    } else {
                        this.frameTimer = this.durations[this.frameIndex];
                    }
                }
            }
        }

        // Rebuilt on every call, even with stepping off: posX/posY go through the owner's mirror
        // functions, then the frame offset is added, or subtracted when that axis is flipped.
        this.screenX = this.owner.mirrorX(this.posX, this.width, this.orientation);
        this.screenY = this.owner.mirrorY(this.posY, this.height, this.orientation);
        this.regionW = this.regionWs[this.frameIndex];
        this.regionH = this.regionHs[this.frameIndex];
        if (!this.flipX) {
            this.screenX += this.offsetsX[this.frameIndex];
        } else {
            this.screenX -= this.offsetsX[this.frameIndex];
        }

        if (!this.flipY) {
            this.screenY += this.offsetsY[this.frameIndex];
        } else {
            this.screenY -= this.offsetsY[this.frameIndex];
        }

        this.clippedLeft = false;
        this.clippedTop = false;
        this.clippedRight = false;
        this.clippedBottom = false;
        int limit;
        // Example: owner.width 240, width 32 and rightPad 0 give a right limit of 208, so a
        // screenX of 220 becomes 208 and sets clippedRight.
        if (this.screenX < this.minX) {
            this.screenX = this.minX;
            this.clippedLeft = true;
        } else {
            limit = this.owner.width - this.width - this.rightPad;
            if (this.screenX > limit) {
                this.screenX = limit;
                this.clippedRight = true;
            }
        }

        if (this.screenY < this.minY) {
            this.screenY = this.minY;
            this.clippedTop = true;
        } else {
            limit = this.owner.height - this.height - this.bottomPad;
            if (this.screenY > limit) {
                this.screenY = limit;
                this.clippedBottom = true;
            }
        }

        return running;
    }

    /**
     * Seeks the shared reader to the current frame's part list and draws each part of each visible
     * layer. For each part the clip is set to the part's screen rectangle and the whole image is
     * drawn shifted so the part's source corner lands there. The clip is left at the last part's
     * rectangle. Frame state is only read, so advance must already have set frameIndex and
     * screenX/screenY.
     */
    public void paintAt(Graphics graphics, int offsetX, int offsetY) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int baseX = offsetX + this.screenX;
        int baseY = offsetY + this.screenY;
        this.reader.setPosition(this.dataPositions[this.frameIndex]);
        int frameFlags = this.flags[this.frameIndex];
        // layer header: upper 6 bits are the layer, lower 10 bits the number of parts
        if ((frameFlags & 128) != 0) {
            // compact parts: six single values each
            int layerCount = frameFlags & 127;
            if (!this.flipX) {
                if (!this.flipY) {
                    while(layerCount-- > 0) {
                        short header = this.reader.readShort();
                        int layer = header >> 10 & 63;
                        int parts = header & 1023;
                        if (this.layerVisible[layer]) {
                            while(parts-- > 0) {
                                int srcX = this.reader.readInt();
                                int srcY = this.reader.readInt();
                                int partW = this.reader.readInt();
                                int partH = this.reader.readInt();
                                int drawX = this.reader.readInt() + baseX;
                                int drawY = this.reader.readInt() + baseY;
                                graphics.setClip(drawX, drawY, partW, partH);
                                graphics.drawImage(this.image, drawX - srcX, drawY - srcY, ANCHOR_LEFT_TOP);
                            }
                        } else {
                            // The skip counts, six per compact part here and twelve per wide part
                            // below, must consume exactly what that part's reads would.
                            this.reader.skip(parts * 6);
                        }
                    }
                } else {
                    // Vertical flip within shiftY: a part at partY with height partH lands at
                    // bottom - partY - partH. The image is flipped as a whole, so the source row
                    // becomes imageHeight - srcY - partH. Example: shiftY 40, partY 5 and partH 10
                    // draw at baseY + 25, and imageHeight 100 with srcY 20 gives source row 70.
                    int imageHeight = this.image.getHeight();
                    int bottom = baseY + this.shiftY;
                    while(layerCount-- > 0) {
                        short header = this.reader.readShort();
                        int layer = header >> 10 & 63;
                        int parts = header & 1023;
                        if (this.layerVisible[layer]) {
                            while(parts-- > 0) {
                                int srcX = this.reader.readInt();
                                int srcY = this.reader.readInt();
                                int partW = this.reader.readInt();
                                int partH = this.reader.readInt();
                                int partX = this.reader.readInt();
                                // The sixth value is read inline after partX, which keeps the
                                // reads in stream order.
                                int drawY = bottom - this.reader.readInt() - partH;
                                int flippedSrcY = imageHeight - srcY - partH;
                                int drawX = partX + baseX;
                                graphics.setClip(drawX, drawY, partW, partH);
                                directGraphics.drawImage(this.image, drawX - srcX, drawY - flippedSrcY, ANCHOR_LEFT_TOP, DirectGraphics.FLIP_VERTICAL);
                            }
                        } else {
                            this.reader.skip(parts * 6);
                        }
                    }
                }
            } else {
                // The same mirroring applied horizontally, across shiftX, from the right edge
                // baseX + shiftX.
                int imageWidth = this.image.getWidth();
                int right = baseX + this.shiftX;
                if (!this.flipY) {
                    while(layerCount-- > 0) {
                        short header = this.reader.readShort();
                        int layer = header >> 10 & 63;
                        int parts = header & 1023;
                        if (this.layerVisible[layer]) {
                            while(parts-- > 0) {
                                int srcX = this.reader.readInt();
                                int srcY = this.reader.readInt();
                                int partW = this.reader.readInt();
                                int partH = this.reader.readInt();
                                int partX = this.reader.readInt();
                                int partY = this.reader.readInt();
                                // Example: shiftX 30, partX 4 and partW 8 draw at baseX + 18, and
                                // imageWidth 64 with srcX 16 gives source column 40.
                                int drawX = right - partX - partW;
                                int flippedSrcX = imageWidth - srcX - partW;
                                int drawY = partY + baseY;
                                graphics.setClip(drawX, drawY, partW, partH);
                                directGraphics.drawImage(this.image, drawX - flippedSrcX, drawY - srcY, ANCHOR_LEFT_TOP, DirectGraphics.FLIP_HORIZONTAL);
                            }
                        } else {
                            this.reader.skip(parts * 6);
                        }
                    }
                } else {
                    int imageHeight = this.image.getHeight();
                    int bottom = baseY + this.shiftY;
                    while(layerCount-- > 0) {
                        short header = this.reader.readShort();
                        int layer = header >> 10 & 63;
                        int parts = header & 1023;
                        if (this.layerVisible[layer]) {
                            while(parts-- > 0) {
                                int srcX = this.reader.readInt();
                                int srcY = this.reader.readInt();
                                int partW = this.reader.readInt();
                                int partH = this.reader.readInt();
                                int partX = this.reader.readInt();
                                int partY = this.reader.readInt();
                                int drawX = right - partX - partW;
                                int drawY = bottom - partY - partH;
                                int flippedSrcX = imageWidth - srcX - partW;
                                int flippedSrcY = imageHeight - srcY - partH;
                                graphics.setClip(drawX, drawY, partW, partH);
                                directGraphics.drawImage(this.image, drawX - flippedSrcX, drawY - flippedSrcY, ANCHOR_LEFT_TOP, DirectGraphics.FLIP_VERTICAL | DirectGraphics.FLIP_HORIZONTAL);
                            }
                        } else {
                            this.reader.skip(parts * 6);
                        }
                    }
                }
            }
        } else {
            // wide parts: six shorts each
            if (!this.flipX) {
                if (!this.flipY) {
                    // In wide mode the whole flags value is the layer count.
                    while(frameFlags-- > 0) {
                        short header = this.reader.readShort();
                        int layer = header >> 10 & 63;
                        int parts = header & 1023;
                        if (this.layerVisible[layer]) {
                            while(parts-- > 0) {
                                short srcX = this.reader.readShort();
                                short srcY = this.reader.readShort();
                                short partW = this.reader.readShort();
                                short partH = this.reader.readShort();
                                int drawX = this.reader.readShort() + baseX;
                                int drawY = this.reader.readShort() + baseY;
                                graphics.setClip(drawX, drawY, partW, partH);
                                graphics.drawImage(this.image, drawX - srcX, drawY - srcY, ANCHOR_LEFT_TOP);
                            }
                        } else {
                            this.reader.skip(parts * 12);
                        }
                    }
                } else {
                    int imageHeight = this.image.getHeight();
                    int bottom = baseY + this.shiftY;
                    while(frameFlags-- > 0) {
                        short header = this.reader.readShort();
                        int layer = header >> 10 & 63;
                        int parts = header & 1023;
                        if (this.layerVisible[layer]) {
                            while(parts-- > 0) {
                                short srcX = this.reader.readShort();
                                short srcY = this.reader.readShort();
                                short partW = this.reader.readShort();
                                short partH = this.reader.readShort();
                                short partX = this.reader.readShort();
                                int drawY = bottom - this.reader.readShort() - partH;
                                int flippedSrcY = imageHeight - srcY - partH;
                                int drawX = partX + baseX;
                                graphics.setClip(drawX, drawY, partW, partH);
                                directGraphics.drawImage(this.image, drawX - srcX, drawY - flippedSrcY, ANCHOR_LEFT_TOP, DirectGraphics.FLIP_VERTICAL);
                            }
                        } else {
                            this.reader.skip(parts * 12);
                        }
                    }
                }
            } else {
                int imageWidth = this.image.getWidth();
                int right = baseX + this.shiftX;
                if (!this.flipY) {
                    while(frameFlags-- > 0) {
                        short header = this.reader.readShort();
                        int layer = header >> 10 & 63;
                        int parts = header & 1023;
                        if (this.layerVisible[layer]) {
                            while(parts-- > 0) {
                                short srcX = this.reader.readShort();
                                short srcY = this.reader.readShort();
                                short partW = this.reader.readShort();
                                short partH = this.reader.readShort();
                                short partX = this.reader.readShort();
                                short partY = this.reader.readShort();
                                int drawX = right - partX - partW;
                                int flippedSrcX = imageWidth - srcX - partW;
                                int drawY = partY + baseY;
                                graphics.setClip(drawX, drawY, partW, partH);
                                directGraphics.drawImage(this.image, drawX - flippedSrcX, drawY - srcY, ANCHOR_LEFT_TOP, DirectGraphics.FLIP_HORIZONTAL);
                            }
                        } else {
                            this.reader.skip(parts * 12);
                        }
                    }
                } else {
                    int imageHeight = this.image.getHeight();
                    int bottom = baseY + this.shiftY;
                    while(frameFlags-- > 0) {
                        short header = this.reader.readShort();
                        int layer = header >> 10 & 63;
                        int parts = header & 1023;
                        if (this.layerVisible[layer]) {
                            while(parts-- > 0) {
                                short srcX = this.reader.readShort();
                                short srcY = this.reader.readShort();
                                short partW = this.reader.readShort();
                                short partH = this.reader.readShort();
                                short partX = this.reader.readShort();
                                short partY = this.reader.readShort();
                                int drawX = right - partX - partW;
                                int drawY = bottom - partY - partH;
                                int flippedSrcX = imageWidth - srcX - partW;
                                int flippedSrcY = imageHeight - srcY - partH;
                                graphics.setClip(drawX, drawY, partW, partH);
                                directGraphics.drawImage(this.image, drawX - flippedSrcX, drawY - flippedSrcY, ANCHOR_LEFT_TOP, DirectGraphics.FLIP_VERTICAL | DirectGraphics.FLIP_HORIZONTAL);
                            }
                        } else {
                            this.reader.skip(parts * 12);
                        }
                    }
                }
            }
        }
        directGraphics = null;
    }

    public void paint(Graphics graphics) {
        this.paintAt(graphics, 0, 0);
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public int getRepeatCount() {
        return this.repeatCount;
    }

    /**
     * Composes the frame into the buffer at region size using imageRef, then draws the
     * buffer once, flipped as a whole. The flip shifts the buffer so its far edge stays aligned
     * with shiftX or shiftY.
     */
    public void paintWithEffects(Graphics graphics, int x, int y) {
        x += this.screenX;
        y += this.screenY;
        // The buffer takes the current frame's region size on each call and is cleared before the
        // parts are copied in.
        this.buffer.resize(this.regionW, this.regionH);
        this.buffer.clear();
        // Walks the part list as paintAt does, but copies parts from imageRef into the buffer at
        // partX/partY, unflipped and without setting a clip.
        this.reader.setPosition(this.dataPositions[this.frameIndex]);
        int frameFlags = this.flags[this.frameIndex];
        if ((frameFlags & 128) != 0) {
            int layerCount = frameFlags & 127;

            while(layerCount-- > 0) {
                short header = this.reader.readShort();
                int layer = header >> 10 & 63;
                int parts = header & 1023;
                if (this.layerVisible[layer]) {
                    while(parts-- > 0) {
                        int srcX = this.reader.readInt();
                        int srcY = this.reader.readInt();
                        int partW = this.reader.readInt();
                        int partH = this.reader.readInt();
                        int partX = this.reader.readInt();
                        int partY = this.reader.readInt();
                        this.buffer.blit(this.imageRef, partX, partY, partW, partH, srcX, srcY);
                    }
                } else {
                    this.reader.skip(parts * 6);
                }
            }
        } else {
            while(frameFlags-- > 0) {
                short header = this.reader.readShort();
                int layer = header >> 10 & 63;
                int parts = header & 1023;
                if (this.layerVisible[layer]) {
                    while(parts-- > 0) {
                        short srcX = this.reader.readShort();
                        short srcY = this.reader.readShort();
                        short partW = this.reader.readShort();
                        short partH = this.reader.readShort();
                        short partX = this.reader.readShort();
                        short partY = this.reader.readShort();
                        this.buffer.blit(this.imageRef, partX, partY, partW, partH, srcX, srcY);
                    }
                } else {
                    this.reader.skip(parts * 12);
                }
            }
        }

        if (!this.flipX) {
            if (!this.flipY) {
                this.buffer.drawPixels(graphics, x, y, PixelBuffer.NONE);
            } else {
                // Example: shiftY 40 and regionH 30 draw the buffer 10 rows lower, so its bottom
                // edge meets y + 40.
                this.buffer.drawPixels(graphics, x, y + (this.shiftY - this.regionH), DirectGraphics.FLIP_VERTICAL);
            }
        } else if (!this.flipY) {
            this.buffer.drawPixels(graphics, x + (this.shiftX - this.regionW), y, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            this.buffer.drawPixels(graphics, x + (this.shiftX - this.regionW), y + (this.shiftY - this.regionH), DirectGraphics.FLIP_VERTICAL | DirectGraphics.FLIP_HORIZONTAL);
        }

    }

    public void paintEffects(Graphics graphics) {
        this.paintWithEffects(graphics, 0, 0);
    }
}
