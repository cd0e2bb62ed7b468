/*
 * Draws an animated multi-layer object whose geometry, frame records and layer tags come from
 * `loader.objectTables`, indexed by `kind` and by the cell number `columns*row+col`. `relayout`
 * fills `cellImages` through `state.loadImages`. Images flagged as shared go into
 * `loader.sprites[group][0]`; the rest go into a slot chosen by `findSlot`, which is
 * reference-counted in `loader.counts` and freed by `releaseCache`. `advance` steps frames by
 * elapsed time, and `updateLayers` chooses which layers of the current frame record are visible
 * from the tags in `layerValues`. `drawClipped` and `drawImageClipped` cull against a clip
 * rectangle, record the drawn rectangle used by `checkCollision`, and paint each active layer.
 */
import javax.microedition.lcdui.Graphics;

/**
 * renders animated sprite objects with frame-based animation.
 */
public class Sprite extends ListNode {

	/**
	 * After a successful `drawClipped` or `drawImageClipped` these hold the offset top-left
	 * corner, not the anchor passed in, and `draw()` uses them as its next anchor.
	 */
	public int x;
	public int y;
	/**
	 * Together with `row` and `columns` this selects the cell: index = `columns*row+col`.
	 */
	public int col;
	/**
	 * Frame number; the record for frame n is `objectTables[kind][cell][2+n]`.
	 */
	public int frame;
	/**
	 * Time carried toward the next frame, in the same units as `frameData[0]*10`.
	 */
	public int elapsed;
	public int kind;
	public MapCache loader;
	/**
	 * Slot chosen by `relayout`, or -1 when `findSlot` found none; `releaseCache` only touches the
	 * counts when it is not -1.
	 */
	public int slot;
	/**
	 * Number of entries of `layerValues` in use.
	 */
	public byte valueCount;
	/**
	 * Current frame record: byte 0 is the duration in tens, then three bytes per layer (image
	 * index with 255 meaning none, signed x offset, signed y offset).
	 */
	public byte[] frameData;
	/**
	 * Indices of the layers `updateLayers` selected for drawing, in layer order.
	 */
	public byte[] activeLayers;
	public byte[] layerValues;
	public int row;
	public byte columns;
	/**
	 * Bit 1 means visible at the last draw, bit 2 is cleared on every draw and makes
	 * `checkCollision` return 2, bit 4 means playing, bit 8 means play once, and bit 32 means
	 * animate while not visible.
	 */
	public int flags;

	/**
	 * `x`, `y`, `width`, `height` of the last drawn or moved rectangle, as read by
	 * `checkCollision`.
	 */
	public short[] rect = new short[4];
	public Sprite2[] cellImages;
	public Sprite2[] images;

	public Sprite(MapCache loader) {
		this.loader = loader;
		loader.onClear();
	}

	/**
	 * create objects
	 */
	@Override
	public ListNode createNode() {
		// The new node shares this loader, so pooled copies use the same tables and image caches.
		return new Sprite(this.loader);
	}

	/**
	 * release object after use
	 */
	@Override
	public void onDestroy() {
		this.cellImages = null;
		this.releaseCache();
	}

	public final void loadSize() {
		// Bytes 2 and 3 of a cell's first record are its unsigned width and height; bytes 0 and 1
		// are the signed offsets applied when drawing.
		int cellIndex = this.columns * this.row + this.col;
		byte[] objectDef = this.loader.objectTables[this.kind][cellIndex][0];
		this.rect[2] = (short) (objectDef[2] & 255);
		this.rect[3] = (short) (objectDef[3] & 255);
	}

	public final void layout(byte[] setNumbers, short[] samples) {
		this.relayout(setNumbers, (byte) -1, samples);
	}

	/**
	 * Loads every image of the group for the chosen tile sets and registers them in the loader's
	 * caches, so later sprites of the same kind can reuse them.
	 */
	public void relayout(byte[] setNumbers, byte variant, short[] samples) {
		byte group = (byte) this.kind;
		int imageCount = this.loader.totals[group] & 255;
		this.cellImages = null;
		this.cellImages = new Sprite2[imageCount];
		// A found slot gets its reference count raised here; `releaseCache` lowers it again.
		int availableSlot = this.loader.findSlot(group, samples);
		this.slot = availableSlot;
		if (availableSlot != -1) {
			this.loader.counts[group][availableSlot]++;
			if (this.loader.sprites[group][availableSlot] == null) {
				this.loader.sprites[group][availableSlot] = new Sprite2[imageCount];
			}
		}

		if (this.loader.sprites[group][0] == null) {
			this.loader.sprites[group][0] = new Sprite2[imageCount];
		}

		int i;
		// Per image, `imageInfo` holds `[transform, width, height]`; it is allocated once per kind
		// and reused by every sprite of that kind.
		if (this.loader.imageInfo[this.kind] == null) {
			byte[][] info = this.loader.imageInfo[group] = new byte[imageCount][];

			for (i = 0; i < imageCount; ++i) {
				info[i] = new byte[3];
			}
		}

		short[] imageIds = new short[imageCount];
		short[] imageIdsCopy = new short[imageCount];
		short[][] imageSpecs = new short[imageCount][];

		for (int index = 0; index < imageCount; ++index) {
			imageSpecs[index] = new short[4];
			imageIds[index] = -1;
			imageIdsCopy[index] = -1;
		}

		// With no set list, every set from 1 to `length-1` is used. For example, four set tables
		// give {1,2,3}, and set 0 is added by the extra pass below.
		if (setNumbers == null) {
			i = this.loader.tileTables[group].length - 1;
			setNumbers = new byte[i];

			for (int f = 0; f < i; ++f) {
				setNumbers[f] = (byte) f;
				++setNumbers[f];
			}
		}

		// The extra pass with setIndex == length always handles set 0 as well, so set 0 is
		// loaded whatever the caller passes.
		for (int setIndex = 0; setIndex <= setNumbers.length; ++setIndex) {
			byte setNumber = 0;
			if (setIndex != setNumbers.length) {
				setNumber = setNumbers[setIndex];
			}

			short imageIndex = 0;

			// A set table is `[sharedCount, pair, pair, ...]`, so it describes `(length-1)/2`
			// images. The first image index of a set is the sum over earlier sets; with tables of
			// lengths 5 and 7, set 2 starts at 2+3 = 5.
			for (int previousSet = 0; previousSet < setNumber; ++previousSet) {
				imageIndex = (short) (imageIndex
						+ ((this.loader.tileTables[group][previousSet].length - 1) / 2));
			}

			for (int tileOffset = 1; tileOffset < this.loader.tileTables[group][setNumber].length - 1; tileOffset += 2) {
				imageIds[imageIndex] = imageIndex;
				imageIdsCopy[imageIndex] = imageIndex;
				imageSpecs[imageIndex][0] = (short) (this.loader.tileTables[group][setNumber][tileOffset] & 255);
				imageSpecs[imageIndex][1] = (short) (this.loader.tileTables[group][setNumber][tileOffset + 1] & 255);
				this.loader.imageInfo[group][imageIndex][0] = (byte) this.loader.state
						.transformOf(imageSpecs[imageIndex][1]);
				imageSpecs[imageIndex][2] = 255;
				imageSpecs[imageIndex][3] = 255;
				// The first `sharedCount` images of a set use the shared slot 0 cache and the rest
				// use this sprite's slot. With `sharedCount` 1, the pair at offset 1 (position 0)
				// is shared and the pair at offset 3 (position 1) is not.
				int sharedCount = this.loader.tileTables[group][setNumber][0] & 255;
				if (sharedCount > (tileOffset - 1) / 2) {
					this.cellImages[imageIndex] = this.loader.sprites[group][0][imageIndex];
				} else if (availableSlot != -1) {
					this.cellImages[imageIndex] = this.loader.sprites[group][availableSlot][imageIndex];
				}

				++imageIndex;
			}
		}

		// Entries already found in the caches are passed in, and the returned array holds the
		// loaded result for every requested index.
		this.cellImages = this.loader.state.loadImages(group, this.cellImages, imageIds, imageSpecs,
				variant, samples);

		// The second pass stores the loaded images back into the caches using the same index walk
		// as the first. Width and height are kept as bytes and read back with `& 255`.
		for (int setIndex = 0; setIndex <= setNumbers.length; ++setIndex) {
			byte setNumber = 0;
			if (setIndex != setNumbers.length) {
				setNumber = setNumbers[setIndex];
			}

			short imageIndex = 0;

			for (int previousSet = 0; previousSet < setNumber; ++previousSet) {
				imageIndex = (short) (imageIndex + ((this.loader.tileTables[group][previousSet].length - 1) / 2));
			}

			for (int sharedIndex = 0; sharedIndex < (this.loader.tileTables[group][setNumber][0] & 255); ++sharedIndex) {
				this.loader.sprites[group][0][imageIndex] = this.cellImages[imageIndex];
				if (this.cellImages[imageIndex] != null) {
					this.loader.imageInfo[group][imageIndex][1] = (byte) this.cellImages[imageIndex].width();
					this.loader.imageInfo[group][imageIndex][2] = (byte) this.cellImages[imageIndex].height();
				}

				++imageIndex;
			}

			if (availableSlot != -1) {
				// With no slot, non-shared images stay only in `cellImages` and are not cached.
				for (int slotIndex = this.loader.tileTables[group][setNumber][0] & 255; slotIndex < (this.loader.tileTables[group][setNumber].length
						- 1) / 2; ++slotIndex) {
					this.loader.sprites[group][availableSlot][imageIndex] = this.cellImages[imageIndex];
					if (this.cellImages[imageIndex] != null) {
						this.loader.imageInfo[group][imageIndex][1] = (byte) this.cellImages[imageIndex].width();
						this.loader.imageInfo[group][imageIndex][2] = (byte) this.cellImages[imageIndex].height();
					}

					++imageIndex;
				}
			}
		}

	}

	public void releaseCache() {
		if (this.slot != -1) {
			this.loader.counts[this.kind][this.slot]--;
			// The slot's images and samples are dropped when the last user releases it, or at once
			// whenever `loader.loaded` is set; the shared slot 0 array is not freed here.
			if (this.loader.counts[this.kind][this.slot] == 0 || this.loader.loaded) {
				this.loader.sprites[this.kind][this.slot] = null;
				this.loader.sampleCache[this.kind][this.slot] = null;
			}
		}

	}

	public final void setPosition(int posX, int posY) {
		this.x = posX;
		this.y = posY;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	/**
	 * release object after use
	 */
	@Override
	public void release() {
		// Removes itself from the pool before releasing, so the pool never holds a sprite whose
		// cache has been freed.
		this.remove();
		this.onDestroy();
	}

	public final void setColumns(int columns) {
		this.columns = (byte) columns;
	}

	/**
	 * Returns true when at least one frame step happened, and only moves while bit 4 is set and
	 * the sprite is visible or has bit 32.
	 */
	public boolean advance(int delta) {
		if ((this.flags & 4) == 0) {
			return false;
		} else {
			this.elapsed += delta;
			if ((this.flags & 1) == 0 && (this.flags & 32) == 0) {
				return false;
			} else {
				int frameDuration = (this.frameData[0] & 255) * 10;
				boolean advanced = false;

				// The loop can step several frames per call. With a duration byte of 5 (50) and
				// `elapsed` 120, it steps twice and leaves 20; because the test is strict, an
				// `elapsed` of exactly 50 does not step.
				while (this.elapsed > frameDuration) {
					advanced = true;
					++this.frame;
					this.elapsed -= frameDuration;
					int cellIndex = this.columns * this.row + this.col;
					byte[][] records = this.loader.objectTables[this.kind][cellIndex];
					// Frame records begin at records[2], so records.length-2 is the frame count. Reaching
					// it wraps the animation to frame 0. A play-once sprite also clears bits 4 and
					// 8 here, which stops it.
					if (this.frame == records.length - 2) {
						if ((this.flags & 8) != 0) {
							this.flags &= -13;
							this.elapsed = 0;
						}

						this.frame = 0;
					}

					// Only `frameData` changes here; `activeLayers` stays valid because the layer
					// tags in record 1 do not depend on the frame.
					this.frameData = records[2 + this.frame];
					frameDuration = (this.frameData[0] & 255) * 10;
				}

				return advanced;
			}
		}
	}

	public final void draw(SpriteRenderer renderer) {
		this.paint(renderer, this.x, this.y);
	}

	public void paint(SpriteRenderer renderer, int posX, int posY) {
		this.drawClipped(renderer, posX, posY, this.loader.dimensions);
	}

	public void paint(Sprite2 target, int x, int y) {
		this.drawImageClipped(target, x, y, this.loader.dimensions);
	}

	/**
	 * The clip is `[x, y, width, height]`, and the overlap test is strict on all four edges, so a
	 * rectangle that only touches the clip counts as off screen.
	 */
	public void drawClipped(SpriteRenderer renderer, int x, int y, short[] clip) {
		int cellIndex = this.columns * this.row + this.col;
		byte[] objectDef = this.loader.objectTables[this.kind][cellIndex][0];
		this.rect[2] = (short) (objectDef[2] & 255);
		this.rect[3] = (short) (objectDef[3] & 255);
		int left = x + objectDef[0];
		int top = y + objectDef[1];
		// Bits 1 and 2 are cleared first, so a sprite culled here reads as not visible and
		// `advance` and `checkCollision` treat it so.
		this.flags &= -2;
		this.flags &= -3;
		if (left + this.rect[2] > clip[0] && top + this.rect[3] > clip[1] && left < clip[0] + clip[2]
				&& top < clip[1] + clip[3]) {
			this.flags |= 1;
			this.rect[0] = (short) left;
			this.rect[1] = (short) top;
			this.x = left;
			this.y = top;
			int layerLimit = this.activeLayers.length;
			// When `state.flags[18]` is set, only the first active layer is drawn; it is drawn
			// even when its image index is 255 and uses a cycling override image.
			if (this.loader.state.flags[18]) {
				layerLimit = 1;
			}

			for (int layerIndex = 0; layerIndex < layerLimit; ++layerIndex) {
				// Layer n's triple starts at byte `1+3n` of the frame record.
				int layerOffset = 3 * this.activeLayers[layerIndex] + 1;
				int imageIndex = this.frameData[layerOffset] & 255;
				if (imageIndex != 255 || this.loader.state.flags[18]) {
					int transform = 0;
					int width = 0;
					int height = 0;
					Sprite2 image = null;
					if (imageIndex != 255) {
						image = this.cellImages[imageIndex];
						transform = this.loader.imageInfo[this.kind][imageIndex][0] & 255;
						width = this.loader.imageInfo[this.kind][imageIndex][1] & 255;
						height = this.loader.imageInfo[this.kind][imageIndex][2] & 255;
					}

					int drawX = x;
					int drawY = y;
					if (this.loader != null && this.loader.state != null) {
						// Layer offsets are ignored when either `flags[9]` or `flags[18]` is set,
						// so the layer is drawn at the anchor.
						if (!this.loader.state.flags[9] && !this.loader.state.flags[18]) {
							drawX = x + this.frameData[layerOffset + 1];
							drawY = y + this.frameData[layerOffset + 2];
							layerOffset += 2;
						}
						if (this.loader.state.flags[18]) {
							width = 24;
							height = 24;
							// The override image is chosen by a counter selected by `vars[233]`;
							// it advances on each layer drawn and wraps after 2, so it cycles
							// through indices 0, 1 and 2.
							image = this.loader.state.overrideImages[this.loader.state.overrideCounters[this.loader.state.vars[233]]];
							this.loader.state.overrideCounters[this.loader.state.vars[233]]++;
							if (this.loader.state.overrideCounters[this.loader.state.vars[233]] >= 3) {
								this.loader.state.overrideCounters[this.loader.state.vars[233]] = 0;
							}
						} else if (this.loader.state.flags[17]) {
							width = 24;
							height = 24;
						}
					}

					renderer.drawFlipped(image, 0, 0, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Afterwards the clip on the state's renderer is set back to the full screen.
			this.loader.state.renderer.setClip(0, 0, this.loader.state.screenWidth,
					this.loader.state.screenHeight);
		}
	}

	/**
	 * Same culling as `drawClipped`, but the layers are copied into an image target and each one
	 * is clipped by hand, since the target takes a source rectangle.
	 */
	public void drawImageClipped(Sprite2 target, int x, int y, short[] clip) {
		int cellIndex = this.columns * this.row + this.col;
		byte[] objectDef = this.loader.objectTables[this.kind][cellIndex][0];
		this.rect[2] = (short) (objectDef[2] & 255);
		this.rect[3] = (short) (objectDef[3] & 255);
		int left = x + objectDef[0];
		int top = y + objectDef[1];
		this.flags &= -2;
		this.flags &= -3;
		if (left + this.rect[2] > clip[0] && top + this.rect[3] > clip[1] && left < clip[0] + clip[2]
				&& top < clip[1] + clip[3]) {
			this.flags |= 1;
			this.rect[0] = (short) left;
			this.rect[1] = (short) top;
			this.x = left;
			this.y = top;

			for (int layerIndex = 0; layerIndex < this.activeLayers.length; ++layerIndex) {
				int layerOffset = 3 * this.activeLayers[layerIndex] + 1;
				int imageIndex = this.frameData[layerOffset] & 255;
				if (imageIndex != 255) {
					Sprite2 image = this.cellImages[imageIndex];
					int transform = this.loader.imageInfo[this.kind][imageIndex][0] & 255;
					int width = this.loader.imageInfo[this.kind][imageIndex][1] & 255;
					int height = this.loader.imageInfo[this.kind][imageIndex][2] & 255;
					// A fresh image is built on each call for a nonzero transform; when the cached
					// image is null, that blank image is drawn instead.
					Sprite2 transformed = new Sprite2(null, null);
					if (transform != 0) {
						if (image != null) {
							transformed.createTransformedImage(image, 0, 0, image.width(), image.height(), transform);
						}

						image = transformed;
					}

					int drawX = x + this.frameData[++layerOffset];
					int drawY = y + this.frameData[++layerOffset];
					int drawWidth = width;
					int drawHeight = height;
					short clipX = clip[0];
					short clipY = clip[1];
					short clipWidth = clip[2];
					short clipHeight = clip[3];
					int srcX = 0;
					int srcY = 0;
					// Example: clip x 10, layer x 4 and width 20 give srcX 6, width 14 and x 10,
					// so the hidden left part is skipped in the source.
					if (drawX < clipX) {
						srcX = clipX - drawX;
						drawWidth = width - srcX;
						drawX = clipX;
					}

					if (drawX + drawWidth > clipX + clipWidth) {
						drawWidth = clipX + clipWidth - drawX;
					}

					if (drawY < clipY) {
						srcY = clipY - drawY;
						drawHeight = height - srcY;
						drawY = clipY;
					}

					if (drawY + drawHeight > clipY + clipHeight) {
						drawHeight = clipY + clipHeight - drawY;
					}

					target.drawSprite(image, drawX, drawY, srcX, srcY, drawWidth, drawHeight);
				}
			}

			this.loader.state.renderer.setClip(0, 0, this.loader.state.screenWidth,
					this.loader.state.screenHeight);
		}
	}

	/**
	 * Returns 2 when the sprite cannot be tested (bit 2 set, or not visible at the last draw), 1
	 * when the rectangles overlap with edges included, and 0 otherwise.
	 */
	public int checkCollision(int posX, int posY, int compWidth, int compHeight) {
		if ((this.flags & 2) != 0) {
			return 2;
		} else if ((this.flags & 1) == 0) {
			return 2;
		} else {
			short[] compRect = this.rect;
			return compRect[0] <= posX + compWidth && compRect[0] + compRect[2] >= posX
					&& compRect[1] <= posY + compHeight && compRect[1] + compRect[3] >= posY ? 1 : 0;
		}
	}

	public final short[] getClipRect() {
		return this.rect;
	}

	public final boolean isOnScreen() {
		return (this.flags & 1) != 0;
	}

	public boolean moveTo(int x, int y) {
		int cellIndex = this.columns * this.row + this.col;
		byte[] objectDef = this.loader.objectTables[this.kind][cellIndex][0];
		int left = x + objectDef[0];
		int top = y + objectDef[1];
		int width = objectDef[2] & 255;
		int height = objectDef[3] & 255;
		// The test uses a fixed 176 by 204 area instead of the loader's dimensions; only `rect` x
		// and y change on success, while `x`, `y` and `flags` are left as they were.
		if (left + width > 0 && top + height > 0 && left < 176 && top < 204) {
			this.rect[0] = (short) left;
			this.rect[1] = (short) top;
			return true;
		} else {
			return false;
		}
	}

	public final int getFrame() {
		return this.frame;
	}

	public final boolean isActive() {
		return (this.flags & 4) != 0;
	}

	public final void setCol(int col) {
		this.col = (byte) col;
		this.updateLayers();
	}

	public final void setRow(int row) {
		this.row = (byte) row;
		// Changing the row restarts the animation, since frame numbers belong to the old cell.
		this.frame = 0;
		this.elapsed = 0;
		this.updateLayers();
	}

	public final void setIndex(int index) {
		// Example: with 4 columns, index 9 gives col 1 and row 2. `col` is set first so that
		// `updateLayers` inside `setRow` already sees the new cell.
		this.col = (byte) (index % this.columns);
		int rowIndex = index / this.columns;
		this.setRow(rowIndex);
		this.loadSize();
	}

	public final void start(boolean whileHidden) {
		// Bits 4 and 8 make it play once; `advance` clears both at the last frame.
		this.flags |= 12;
		if (whileHidden) {
			this.flags |= 32;
		}

		this.frame = 0;
		this.elapsed = 0;
	}

	public final void restart() {
		this.start(true);
	}

	public final void play() {
		this.flags |= 4;
		// Clearing bit 8 makes the animation loop instead of stopping after one pass.
		this.flags &= -9;
		this.elapsed = 0;
		this.frame = 0;
	}

	public final void stop() {
		this.flags &= -5;
	}

	public final int getIndex() {
		return this.columns * this.row + this.col;
	}

	@Override
	public void onDrain() {
	}

	/**
	 * Values are copied into the existing `layerValues` array, which must be large enough; null
	 * clears all tags.
	 */
	public void setValues(byte[] values) {
		if (values == null) {
			this.valueCount = 0;
		} else {
			this.valueCount = (byte) values.length;

			for (int valueIndex = 0; valueIndex < this.valueCount; ++valueIndex) {
				this.layerValues[valueIndex] = values[valueIndex];
			}
		}

		this.updateLayers();
	}

	public void addValue(int value) {
		int masked = value & 255;

		// A value already present is ignored, so each tag appears at most once.
		for (int index = 0; index < this.valueCount; ++index) {
			if (this.layerValues[index] == masked) {
				return;
			}
		}

		this.layerValues[this.valueCount] = (byte) masked;
		++this.valueCount;
		this.updateLayers();
	}

	public void removeValue(int value) {
		int masked = value & 255;

		for (int index = 0; index < this.valueCount; ++index) {
			if (this.layerValues[index] == masked) {
				--this.valueCount;
				// The last entry is moved into the freed place, so the order of values is not
				// kept.
				this.layerValues[index] = this.layerValues[this.valueCount];
				this.updateLayers();
				return;
			}
		}

	}

	/**
	 * Refreshes `frameData` for the current frame and rebuilds `activeLayers`: a layer tagged 0 is
	 * always included, and any other layer only when its tag is among `layerValues`. For example,
	 * tags {0,3,5} with values {5} give layers {0,2}.
	 */
	public void updateLayers() {
		int cellIndex = this.columns * this.row + this.col;
		this.frameData = this.loader.objectTables[this.kind][cellIndex][2 + this.frame];
		byte[] layerDef = this.loader.objectTables[this.kind][cellIndex][1];
		int validCount = 0;
		int numLayers = this.loader.objectTables[this.kind][cellIndex][1].length;
		byte[] tempLayers = new byte[numLayers];

		for (byte layerIndex = 0; layerIndex < numLayers; ++layerIndex) {
			if (layerDef[layerIndex] == 0) {
				tempLayers[validCount] = layerIndex;
				++validCount;
			} else {
				for (int valueIndex = 0; valueIndex < this.valueCount; ++valueIndex) {
					if (layerDef[layerIndex] == this.layerValues[valueIndex]) {
						tempLayers[validCount] = layerIndex;
						++validCount;
						// Ending the inner loop here adds each layer at most once, even if several
						// values match.
						valueIndex = this.valueCount;
					}
				}
			}
		}

		this.activeLayers = new byte[validCount];

		for (int i = 0; i < validCount; ++i) {
			this.activeLayers[i] = tempLayers[i];
		}

		tempLayers = null;
	}

}
