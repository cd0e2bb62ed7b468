/*
 * Runs the game rules and the map display on one shared GameState. It rolls hit, accuracy and
 * evade outcomes, keeps the calendar clock and the weekly difficulty tier, and answers the
 * condition checks that read the state's counters. It also keeps a column-major tile grid and a
 * scroll buffer that wraps around its edges. Loading runs in order: resetAndLoad and
 * loadLevelConfig set level parameters, loadObjects reads the tile grid and ends with loadTables,
 * and loadMap then reads records that depend on the table size loadTables stored in vars[203]. For
 * drawing, moveOffset collects offsets and queues a repaint, updateView applies them by scrolling
 * or by a full refresh, and drawPending flushes the queued rectangles.
 */
import javax.microedition.lcdui.Graphics;

public class GameEngine {

	/**
	 * Holds the single engine. Every later getInstance call returns it, whatever state is passed.
	 */
	private static GameEngine instance = null;
	private GameState state;

	private GameEngine(GameState state) {
		this.state = state;
	}

	/**
	 * The state argument matters only on the first call. After that the existing engine, bound to
	 * the first state, is returned.
	 */
	public static GameEngine getInstance(GameState state) {
		if (instance == null) {
			instance = new GameEngine(state);
		}
		return instance;
	}

	/**
	 * Returns 1 for a hit and 0 for a miss. roll falls in 0..99 and "roll <= t" hits in t + 1 of 100
	 * cases, so a threshold of 100 always hits. Thresholds by level gap (below 50 / 50 or more in
	 * vars[99]): gap 2 or more is 100/100, gap 1 is 80/100, gap 0 is 40/60, gap -1 is 20/30, gap
	 * -2 or less is 10/20.
	 */
	public byte rollHit(int cost, int slot) {
		// This draws one random number per call, so each call moves the shared random sequence
		// forward by one.
		int roll = Math.abs(state.nextRandom()) % 100;
		// A positive gap means cost is above the slot level. With cost 5 and level 3 the gap is 2,
		// which takes the always-hit branch.
		int gap = cost - state.slotLevels[slot];

		// A slot level at least five times cost always misses. The division is integer, so cost must
		// be nonzero. With cost 3, level 15 gives 5 and misses, while level 14 gives 4 and goes on
		// to the roll.
		if ((state.slotLevels[slot] / cost) >= 5) {
			return 0;
		}

		if (gap >= 2) {
			if (state.vars[99] < 50) {
				if (roll <= 100) {
					return 1;
				}
			} else {
				if (roll <= 100) {
					return 1;
				}
			}
		} else {
			if (gap == 1) {
				if (state.vars[99] < 50) {
					if (roll <= 80) {
						return 1;
					}
				} else {
					if (roll <= 100) {
						return 1;
					}
				}
			} else {
				if (gap == 0) {
					if (state.vars[99] < 50) {
						if (roll <= 40) {
							return 1;
						}
					} else {
						if (roll <= 60) {
							return 1;
						}
					}
				} else {
					if (gap == -1) {
						if (state.vars[99] < 50) {
							if (roll <= 20) {
								return 1;
							}
						} else {
							if (roll <= 30) {
								return 1;
							}
						}
					} else {
						if (gap <= -2) {
							if (state.vars[99] < 50) {
								if (roll <= 10) {
									return 1;
								}
							} else {
								if (roll <= 20) {
									return 1;
								}
							}
						}
					}
				}
			}
		}
		// Reached when the roll is above the chosen threshold. With gap 0 and vars[99] at 30 the
		// threshold is 40, so a roll of 41 ends here and misses.
		return 0;
	}

	/**
	 * A negative item means there is no item, so nothing changes. Adds and removes must be paired to
	 * keep vars[127] consistent.
	 */
	public void applyStatDelta(byte item, boolean add) {
		if (item >= 0) {
			// Adding and removing use the same column 5 of the item row, so an add followed by a
			// remove for the same item returns vars[127] to its earlier value.
			if (add) {
				state.vars[127]
						+= state.itemStats[item][5];
			} else {
				state.vars[127]
						-= state.itemStats[item][5];
			}
		}
	}

	/**
	 * Returns 1 for a hit and 0 for a miss. When the forced-hit bit is set it returns before
	 * drawing, so no random number is used on that path.
	 */
	public byte rollAccuracy(int slot) {
		// Bit 6 (64) of statusFlags forces a hit.
		if (((state.statusFlags[slot] & 64) >> 6) == 1) {
			return 1;
		}
		// The draw happens only after the forced-hit check, so calls that return early leave the
		// random sequence as it was.
		int roll = Math.abs(state.nextRandom()) % 100;

		if (state.bonusFlag[slot] == 0) {
			// The hit chance is baseChance + vars[176]/5, and 30 more when bonusFlag is set. With
			// base 40 and vars[176] 60 the threshold is 52, so roll in 0..52 hits, which is 53 of
			// 100.
			if (roll <= (state.baseChance[slot]
					+ state.vars[176] / 5)) {
				return 1;
			}
		} else {
			if (roll <= (state.baseChance[slot]
					+ state.vars[176] / 5 + 30)) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * ticks is a tick count, and 144000 = 4 x 36000, 36000 = 12 x 3000. month and week are 1-based; a 0
	 * makes the % below give 0 instead of wrapping.
	 */
	public void setClock(int year, int month, int week, int ticks) {
		// Whole units of 144000, 36000 and 3000 ticks go into vars[177], vars[149] and vars[178],
		// and later steps add them to the given year, month and week.
		state.vars[177] = ticks / 144000;
		state.vars[149] = ticks / 36000;
		state.vars[178] = ticks / 3000;

		state.totalTicks = ticks;
		// The remainders start the partial progress that advanceTime compares against its 5000 and
		// 1800 tick limits.
		state.stepTicks = ticks % 5000;
		state.tileTicks = ticks % 1800;

		// carry overflowing weeks into months and overflowing months into years
		state.weekOfMonth = ((state.vars[178] + week - 1) % 4) + 1;
		// With week 4, month 12 and ticks 3000, vars[178] is 1, weekOfMonth becomes ((1 + 4 - 1) %
		// 4) + 1 = 1, and monthCarry is 4 / 4 = 1.
		int monthCarry = (state.vars[178] + week - 1) / 4;
		state.vars[237] = (state.vars[149] + month + monthCarry - 1) % 12 + 1;
		// Going on with that example, vars[237] becomes (0 + 12 + 1 - 1) % 12 + 1 = 1 and
		// yearCarry is 12 / 12 = 1, so the year goes up by one.
		int yearCarry = (state.vars[149] + month + monthCarry - 1) / 12;
		// With ticks 0, as loadLevelConfig passes, all the carries are zero and year, month and
		// week are stored as given.
		state.vars[245] = year + state.vars[177] + yearCarry;
	}

	/**
	 * Returns 1 when the roll evades. With vars[99] below 50 and vars[102] below the slot level,
	 * only a roll of 0 evades, which is 1 in 100.
	 */
	public byte rollEvade(int slot) {
		// This is one random draw per call, the same as rollHit.
		int roll = Math.abs(state.nextRandom()) % 100;

		// When vars[102] is above the slot level, the thresholds are 100 (always) with vars[99] at
		// 50 or more and 80 otherwise. Equal levels use 50 or 30. A lower vars[102] uses 20 or 0.
		if (state.vars[102] > state.slotLevels[slot]) {
			if (state.vars[99] >= 50) {
				if (roll <= 100) {
					return 1;
				}
			} else {
				if (roll <= 80) {
					return 1;
				}
			}
		} else if (state.vars[102] == state.slotLevels[slot]) {
			if (state.vars[99] >= 50) {
				if (roll <= 50) {
					return 1;
				}
			} else {
				if (roll <= 30) {
					return 1;
				}
			}
		} else {
			if (state.vars[99] >= 50) {
				if (roll <= 20) {
					return 1;
				}
			} else {
				if (roll <= 0) {
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * -1 in vars[45], vars[64] and vars[28] marks a stamp as unset for checkTimeout,
	 * needsRestock and needsMedicine. It returns the first byte of the level record.
	 */
	public int resetAndLoad(int level) {
		state.vars[45] = -1;
		// vars[62] and vars[207] go back to tier 0. updateDifficulty only raises vars[62], so this
		// is the only place here that lowers it, apart from the top-tier assignment.
		state.vars[62] = state.vars[207] = 0;
		// Clearing flags[19] lets isThreshold75Reached fire again for the new level.
		state.flags[19] = false;
		state.vars[224] = 0;
		state.vars[176] = state.vars[222] = state.vars[185] = 0;
		state.vars[128] = state.vars[115] = state.vars[104] = state.vars[103] = state.vars[242] = 0;
		state.vars[106] = state.vars[252] = 0;
		// 4 is the value updateDifficulty also gives vars[133] in tiers 0 and 1.
		state.vars[133] = 4;
		state.vars[102] = 0;
		state.vars[107] = 0;
		state.vars[64] = -1;
		state.vars[28] = -1;
		state.vars[208] = 0;

		// The resets come first, so any field that loadLevelConfig reads from the level file, such
		// as the clock and vars[215], replaces the cleared value. The returned value is the
		// level's map variant byte.
		return loadLevelConfig(level);
	}

	/**
	 * Replaces the scroll buffer with a new mutable image of the given size. Width and height are
	 * then stored as shorts for the scroll and draw code.
	 */
	public void setMapSize(int width, int height) {
		state.sprites[27] = null;
		// The loop keeps building a new Sprite2 and creating its image until sprites[27] is not
		// null, so the method returns only once a buffer exists.
		while (state.sprites[27] == null) {
			state.sprites[27] = new Sprite2(state.host,
					state);
			state.sprites[27].createMutableImage(state.tileFrames, width,
					height);
		}
		state.mapWidth = (short) width;
		state.mapHeight = (short) height;
	}

	/**
	 * Each dirty rect is clipped in screen coordinates, which start at vars[5] and vars[4], and
	 * the whole buffer is drawn through it. Clearing flags[1] at the end lets invalidate queue again.
	 */
	public void drawPending() {
		// Each queued rect holds x, y, w and h in panel coordinates. wx and wy are the same corner
		// in buffer coordinates, shifted by the current scroll.
		for (int i = 0; i < state.rectCount; ++i) {
			short[] rect = state.rectQueue[i];
			int wx = rect[0] + state.scrollX;
			int wy = rect[1] + state.scrollY;
			short ww = rect[2];
			short wh = rect[3];

			// Only the clip changes per rect. The full buffer is drawn at drawX and drawY each
			// time and the clip limits it to the rect.
			state.renderer.setClip(
					state.vars[5] + rect[0],
					state.vars[4] + rect[1],
					ww,
					wh
					);
			
			// wx becomes the rect's right edge in buffer coordinates. An edge past mapWidth means
			// the rect covers the part of the buffer that wrapped.
			wx += ww;
			state.renderer.drawAnchored(
					state.sprites[27],
					state.drawX,
					state.drawY,
					Graphics.TOP | Graphics.LEFT
					);

			// the scrolled buffer wraps around, so draw the wrapped parts as well
			if (state.scrollX != 0 || state.scrollY != 0) {
				// With mapWidth 176, vars[5] 0 and scrollX 100, a rect at x 50 and w 40 gives wx
				// 190. The buffer is then drawn again at drawRight = -100 + 176 = 76.
				if (wx > state.mapWidth) {
					state.renderer.drawAnchored(
							state.sprites[27],
							state.drawRight,
							state.drawY,
							Graphics.TOP | Graphics.LEFT
							);
				}
				if (wy + wh > state.mapHeight) {
					state.renderer.drawAnchored(
							state.sprites[27],
							state.drawX,
							state.drawBottom,
							Graphics.TOP | Graphics.LEFT
							);
					// A rect that wraps both ways also needs the copy at the bottom-right corner.
					if (wx > state.mapWidth) {
						state.renderer.drawAnchored(
								state.sprites[27],
								state.drawRight,
								state.drawBottom,
								Graphics.TOP | Graphics.LEFT
								);
					}
				}
			}
		}
		// The queue empties only after every rect has been drawn, so invalidate calls made during
		// drawing would be lost here.
		state.rectCount = 0;
		state.flags[1] = false;
	}

	/**
	 * Scrolls the wrapping buffer by dx and dy and repaints only the strips that come into view. A
	 * move past either edge is split by a recursive call that stops exactly at the edge, and the
	 * rest continues from the opposite side.
	 */
	public void scroll(int dx, int dy) {
		state.vars[13] = 0;

		if (dx != 0) {
			// With mapWidth 176, scrollX 150 and dx 40, the inner call scroll(26, 0) brings
			// scrollX to 176. Then scrollX is set to 0 and the remaining dx of 14 is applied from
			// there.
			if (state.scrollX + dx > state.mapWidth) {
				dx = (state.scrollX + dx) - state.mapWidth;
				scroll(state.mapWidth - state.scrollX, 0);
				state.scrollX = 0;
			} else {
				// With scrollX 10 and dx -30, the inner call scrolls back by 10 to 0. scrollX then
				// wraps to 176 and the remaining -20 leaves it at 156.
				if (state.scrollX + dx < 0) {
					dx += state.scrollX;
					scroll(-state.scrollX, 0);
					state.scrollX = state.mapWidth;
				}
			}

			// sx is the start of the strip that came into view. On a forward move it is the old
			// scrollX. On a backward move it is reset to the new scrollX, because the strip then
			// lies before the old position.
			int sx = state.scrollX;
			state.scrollX += dx;

			int dx2, sx2;
			if (dx < 0) {
				sx = state.scrollX;
				dx2 = -dx;
				sx2 = state.scrollX;
			} else {
				dx2 = dx;
				// sx2 is the horizontal offset given to paintMap for a forward strip. Moving
				// scrollX from 0 to 14 with mapWidth 176 gives -(162 % 176) = -162, and reaching
				// scrollX 176 gives 0.
				sx2 = -((state.mapWidth - state.scrollX) % state.mapWidth);
			}

			// vars[139] and vars[138] record the total movement with the sign reversed, and they
			// do so even when updateView skips the incremental scroll.
			state.vars[139] -= dx;

			// The strip is painted from row scrollY to the bottom of the map. The second paint
			// below covers rows 0 to scrollY, which sit above it because the buffer wraps
			// vertically.
			state.paintMap(
					state.sprites[27],
					sx,
					state.scrollY,
					dx2,
					state.mapHeight - state.scrollY,
					sx2,
					state.scrollY
					);

			// When scrollY is 0 there is no vertical wrap, so the single paint above already
			// covers the full height.
			if (state.scrollY != 0) {
				state.paintMap(
						state.sprites[27],
						sx,
						0,
						dx2,
						state.scrollY,
						sx2,
						state.scrollY - state.mapHeight
						);
			}
		}

		// The vertical pass runs after the horizontal one, so its strips use the scrollX that the
		// horizontal pass just set.
		if (dy != 0) {
			if (state.scrollY + dy > state.mapHeight) {
				dy = (state.scrollY + dy) - state.mapHeight;
				scroll(0, state.mapHeight - state.scrollY);
				state.scrollY = 0;
			} else {
				if (state.scrollY + dy < 0) {
					dy += state.scrollY;
					scroll(0, -state.scrollY);
					state.scrollY = state.mapHeight;
				}
			}

			int sy = state.scrollY;
			state.scrollY += dy;

			int dy2, sy2;
			if (dy < 0) {
				sy = state.scrollY;
				dy2 = -dy;
				sy2 = state.scrollY;
			} else {
				dy2 = dy;
				sy2 = -((state.mapHeight - state.scrollY) % state.mapHeight);
			}

			state.vars[138] -= dy;

			// A vertical strip spans from scrollX to the right edge, and the second paint covers
			// columns 0 to scrollX when the buffer is wrapped horizontally.
			state.paintMap(
					state.sprites[27],
					state.scrollX,
					sy,
					state.mapWidth - state.scrollX,
					dy2,
					state.scrollX,
					sy2
					);

			if (state.scrollX != 0) {
				state.paintMap(
						state.sprites[27],
						0,
						sy,
						state.scrollX,
						dy2,
						state.scrollX - state.mapWidth,
						sy2
						);
			}
		}
	}

	/**
	 * vars[38] and vars[39] collect offsets from moveOffset. While flags[8] is set, only the
	 * counters move, because resetCamera redraws everything anyway. An offset as large as the map
	 * also becomes a full redraw.
	 */
	public void updateView() {
		if (state.vars[38] != 0 || state.vars[39] != 0) {
			if (!state.flags[8]) {
				// A full redraw only sets flags[8], and the block below then performs it through
				// refreshView in the same call.
				if (Math.abs(state.vars[38]) >= state.mapWidth || Math.abs(state.vars[39]) >= state.mapHeight) {
					state.vars[139] -= state.vars[38];
					state.vars[138] -= state.vars[39];
					requestRedraw();
				} else {
					scroll(state.vars[38], state.vars[39]);
				}
				// These recompute the draw origins from the new scroll position. drawRight and
				// drawBottom are one panel width and height further on, and drawPending uses them
				// to place the wrapped copies.
				state.drawX = state.vars[5] - state.scrollX;
				state.drawY = state.vars[4] - state.scrollY;
				state.drawRight = state.drawX + state.vars[3];
				state.drawBottom = state.drawY + state.vars[2];
			} else {
				state.vars[139] -= state.vars[38];
				state.vars[138] -= state.vars[39];
			}
			// The totals are cleared on every path, so offsets already counted in vars[139] and
			// vars[138] are never applied twice.
			state.vars[38] = 0;
			state.vars[39] = 0;
		}
		// This also runs a refresh requested elsewhere, for example by loadMap, even when no
		// offset is pending.
		if (state.flags[8]) {
			state.flags[8] = false;
			refreshView();
		}
	}

	/**
	 * Moves the scroll back to the origin, repaints the whole buffer, and queues a full-panel
	 * repaint. That repaint is skipped if one is already queued.
	 */
	void refreshView() {
		resetCamera();
		invalidateAll();
	}

	/**
	 * Offsets build up over several calls until updateView applies them in one step. The
	 * full-panel invalidate makes sure the moved view is redrawn.
	 */
	void moveOffset(int dx, int dy) {
		state.vars[38] += dx;
		state.vars[39] += dy;
		invalidateAll();
	}

	void requestRedraw() {
		state.flags[8] = true;
	}

	/**
	 * With scrollX and scrollY at zero, drawX and drawY equal the panel origin in vars[5] and
	 * vars[4], and the single paint fills the whole buffer from map position 0, 0.
	 */
	void resetCamera() {
		state.scrollX = 0;
		state.scrollY = 0;
		state.drawX = state.vars[5] - state.scrollX;
		state.drawY = state.vars[4] - state.scrollY;
		state.drawRight = state.drawX + state.vars[3];
		state.drawBottom = state.drawY + state.vars[2];
		state.paintMap(state.sprites[27], 0, 0, state.mapWidth, state.mapHeight, 0, 0);
	}

	public void invalidateAll() {
		// The full panel is already queued while flags[1] is set, so nothing needs adding.
		if (!state.flags[1]) {
			invalidate(0, 0, state.vars[3], state.vars[2]);
		}
	}

	/**
	 * The two ranges overlap, so any kind from 100 to 275 copies the current tile at tx, ty into
	 * underTiles. Cells are stored column-major at tx * tileRows + ty.
	 */
	void copyTileByRange(int kind, int tx, int ty) {
		if (kind >= 100 && kind <= 247 || kind >= 148 && kind <= 275) {
			state.underTiles[tx * state.tileRows + ty] = state.tiles[tx * state.tileRows + ty];
		}
	}

	/**
	 * Copies the current tile into underTiles for kinds that are multiples of 4 from 100 to 192
	 * and from 220 to 272. Other kinds, including 196 to 216, copy nothing.
	 */
	void copyTileByKind(int kind, int tx, int ty) {
		switch (kind) {
			case 100:
			case 104:
			case 108:
			case 112:
			case 116:
			case 120:
			case 124:
			case 128:
			case 132:
			case 136:
			case 140:
			case 144:
			case 148:
			case 152:
			case 156:
			case 160:
			case 164:
			case 168:
			case 172:
			case 176:
			case 180:
			case 184:
			case 188:
			case 192:
			case 220:
			case 224:
			case 228:
			case 232:
			case 236:
			case 240:
			case 244:
			case 248:
			case 252:
			case 256:
			case 260:
			case 264:
			case 268:
			case 272:
				state.underTiles[tx * state.tileRows + ty] = state.tiles[tx * state.tileRows + ty];
			break;
		}
	}

	void setKindTiles(int kind, int tx, int ty) {
		// 166666 does not fit in a short, so it cannot be a real tile id, and it marks that no
		// single-cell write is due.
		final int TILE_EMPTY = 166666;
		int id = TILE_EMPTY;

		switch (kind) {
			// Kind 70 first saves the 2x2 block at tx, ty into underTiles. It then reaches the
			// default branch below, where setTileOverlay writes the new 2x2 path tiles over it.
			case 70:
				state.underTiles[tx * state.tileRows + ty] = state.tiles[tx * state.tileRows + ty];
				state.underTiles[(tx + 1) * state.tileRows + ty] = state.tiles[(tx + 1) * state.tileRows + ty];
				state.underTiles[tx * state.tileRows + ty + 1] = state.tiles[tx * state.tileRows + ty + 1];
				state.underTiles[(tx + 1) * state.tileRows + ty + 1] = state.tiles[(tx + 1) * state.tileRows + ty + 1];
			break;
		}

		// Most kinds here set one tile. Within each group of four the ids go up by one along with
		// the kind, for example 100 to 103 give 224 to 227.
		switch (kind) {
			/* single tile */
			case 2: id = 28; break;
			case 3: id = 159; break;
			case 4: id = 156; break;
			case 5: id = 20; break;
			case 6: id = 62; break;
			case 7: id = 63; break;
			case 8: id = 61; break;
			case 9: id = 53; break;
			case 10: id = 46; break;
			case 11: id = 55; break;
			case 12: id = 54; break;

			case 33: id = 23; break;
			case 34: id = 15; break;

			case 48: id = 29; break;
			case 49: id = 50; break;
			case 50: id = 47; break;
			case 51: id = 59; break;
			case 52: id = 37; break;
			case 53: id = 58; break;
			case 54: id = 31; break;
			case 55: id = 60; break;
			case 56: id = 38; break;
			case 57: id = 51; break;
			case 58: id = 27; break;
			case 59: id = 19; break;
			case 60: id = 30; break;
			case 61: id = 43; break;
			case 62: id = 39; break;
			case 63: id = 52; break;

			case 100: id = 224; break;
			case 101: id = 225; break;
			case 102: id = 226; break;
			case 103: id = 227; break;

			case 104: id = 240; break;
			case 105: id = 241; break;
			case 106: id = 242; break;
			case 107: id = 243; break;

			case 108: id = 260; break;
			case 109: id = 261; break;
			case 110: id = 262; break;
			case 111: id = 263; break;

			case 112: id = 276; break;
			case 113: id = 277; break;
			case 114: id = 278; break;
			case 115: id = 279; break;

			case 116: id = 292; break;
			case 117: id = 293; break;
			case 118: id = 294; break;
			case 119: id = 295; break;

			case 120: id = 192; break;
			case 121: id = 193; break;
			case 122: id = 194; break;
			case 123: id = 195; break;

			case 124: id = 304; break;
			case 125: id = 305; break;
			case 126: id = 306; break;
			case 127: id = 307; break;

			case 128: id = 256; break;
			case 129: id = 257; break;
			case 130: id = 258; break;
			case 131: id = 259; break;

			case 132: id = 208; break;
			case 133: id = 209; break;
			case 134: id = 210; break;
			case 135: id = 211; break;

			case 136: id = 308; break;
			case 137: id = 309; break;
			case 138: id = 310; break;
			case 139: id = 311; break;

			case 140: id = 176; break;
			case 141: id = 177; break;
			case 142: id = 178; break;
			case 143: id = 179; break;

			case 144: id = 288; break;
			case 145: id = 289; break;
			case 146: id = 290; break;
			case 147: id = 291; break;

			/* tile depends on vars[71]; unknown values give tile 0 */
			case 201:
				id = 0;
				// The value of vars[71] selects the base: 3 uses 128, 16 uses 68, 34 uses 100, 56
				// uses 64 and 74 uses 96, plus the offset of the kind. This matches the path family
				// table in updateTile.
				switch (state.vars[71]) {
					case 3: id = 128; break;
					case 16: id = 64 + 4; break;
					case 34: id = 96 + 4; break;
					case 56: id = 64; break;
					case 74: id = 96; break;
				}
			break;

			// Kinds 202 to 216 follow the same five bases as 201 and add a fixed offset. With
			// vars[71] at 34, kind 205 gives 96 + 9 + 4 = 109. Any other vars[71] value gives tile
			// 0.
			case 202:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 1; break;
					case 16: id = 64 + 1 + 4; break;
					case 34: id = 96 + 1 + 4; break;
					case 56: id = 64 + 1; break;
					case 74: id = 96 + 1; break;
				}
			break;

			case 203:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 2; break;
					case 16: id = 64 + 2 + 4; break;
					case 34: id = 96 + 2 + 4; break;
					case 56: id = 64 + 2; break;
					case 74: id = 96 + 2; break;
				}
			break;

			case 204:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 8; break;
					case 16: id = 64 + 8 + 4; break;
					case 34: id = 96 + 8 + 4; break;
					case 56: id = 64 + 8; break;
					case 74: id = 96 + 8; break;
				}
			break;

			case 205:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 9; break;
					case 16: id = 64 + 9 + 4; break;
					case 34: id = 96 + 9 + 4; break;
					case 56: id = 64 + 9; break;
					case 74: id = 96 + 9; break;
				}
			break;

			case 206:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 10; break;
					case 16: id = 64 + 10 + 4; break;
					case 34: id = 96 + 10 + 4; break;
					case 56: id = 64 + 10; break;
					case 74: id = 96 + 10; break;
				}
			break;

			case 207:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 16; break;
					case 16: id = 64 + 16 + 4; break;
					case 34: id = 96 + 16 + 4; break;
					case 56: id = 64 + 16; break;
					case 74: id = 96 + 16; break;
				}
			break;

			case 208:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 17; break;
					case 16: id = 64 + 17 + 4; break;
					case 34: id = 96 + 17 + 4; break;
					case 56: id = 64 + 17; break;
					case 74: id = 96 + 17; break;
				}
			break;

			case 209:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 18; break;
					case 16: id = 64 + 18 + 4; break;
					case 34: id = 96 + 18 + 4; break;
					case 56: id = 64 + 18; break;
					case 74: id = 96 + 18; break;
				}
			break;

			case 210:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 24; break;
					case 16: id = 64 + 24 + 4; break;
					case 34: id = 96 + 24 + 4; break;
					case 56: id = 64 + 24; break;
					case 74: id = 96 + 24; break;
				}
			break;

			case 211:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 25; break;
					case 16: id = 64 + 25 + 4; break;
					case 34: id = 96 + 25 + 4; break;
					case 56: id = 64 + 25; break;
					case 74: id = 96 + 25; break;
				}
			break;

			case 212:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 26; break;
					case 16: id = 64 + 26 + 4; break;
					case 34: id = 96 + 26 + 4; break;
					case 56: id = 64 + 26; break;
					case 74: id = 96 + 26; break;
				}
			break;

			case 213:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 3; break;
					case 16: id = 64 + 3 + 4; break;
					case 34: id = 96 + 3 + 4; break;
					case 56: id = 64 + 3; break;
					case 74: id = 96 + 3; break;
				}
			break;

			case 214:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 11; break;
					case 16: id = 64 + 11 + 4; break;
					case 34: id = 96 + 11 + 4; break;
					case 56: id = 64 + 11; break;
					case 74: id = 96 + 11; break;
				}
			break;

			case 215:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 19; break;
					case 16: id = 64 + 19 + 4; break;
					case 34: id = 96 + 19 + 4; break;
					case 56: id = 64 + 19; break;
					case 74: id = 96 + 19; break;
				}
			break;

			case 216:
				id = 0;
				switch (state.vars[71]) {
					case 3: id = 128 + 27; break;
					case 16: id = 64 + 27 + 4; break;
					case 34: id = 96 + 27 + 4; break;
					case 56: id = 64 + 27; break;
					case 74: id = 96 + 27; break;
				}
			break;

			case 220: id = 228; break;
			case 221: id = 229; break;
			case 222: id = 230; break;
			case 223: id = 231; break;

			case 224: id = 196; break;
			case 225: id = 197; break;
			case 226: id = 198; break;
			case 227: id = 199; break;

			case 228: id = 212; break;
			case 229: id = 213; break;
			case 230: id = 214; break;
			case 231: id = 215; break;

			case 232: id = 180; break;
			case 233: id = 181; break;
			case 234: id = 182; break;
			case 235: id = 183; break;

			case 236: id = 272; break;
			case 237: id = 273; break;
			case 238: id = 274; break;
			case 239: id = 275; break;

			case 240: id = 244; break;
			case 241: id = 245; break;
			case 242: id = 246; break;
			case 243: id = 247; break;

			case 244: id = 320; break;
			case 245: id = 321; break;
			case 246: id = 322; break;
			case 247: id = 323; break;

			case 280: id = 22; break;
			case 281: id = 14; break;
			case 282: id = 21; break;
			case 283: id = 13; break;
			default:
				// Any kind not listed goes to setTileOverlay, which writes its own cells. id keeps
				// the sentinel, so the write below is skipped.
				setTileOverlay(kind, tx, ty);
				break;
		}

		if (id != TILE_EMPTY) {
			state.tiles[tx * state.tileRows + ty] = (short) id;
		}
	}

	/**
	 * Sets overlay tiles for a second group of kinds. Some kinds cover several cells: the anchor
	 * tile goes through id, and the cells to the right (tx + 1, or up to tx + 2 for kind 82) and
	 * below (ty + 1) are written directly. The caller has to keep those neighbours inside the
	 * grid.
	 */
	void setTileOverlay(int kind, int tx, int ty) {
		final int TILE_EMPTY = 166666;
		int id = TILE_EMPTY;

		switch (kind) {
			// In each 2x2 block the tile to the right is the anchor plus 1 and the one below is
			// the anchor plus 8, so here 380 gives 381, 388 and 389.
			case 18:
				id = 380;
				state.tiles[(tx + 1) * state.tileRows + ty] = 381;
				state.tiles[tx * state.tileRows + ty + 1] = 388;
				state.tiles[(tx + 1) * state.tileRows + ty + 1] = 389;
			break;
			case 19: id = 404; break;
			case 20:
				id = 378;
				state.tiles[(tx + 1) * state.tileRows + ty] = 379;
				state.tiles[tx * state.tileRows + ty + 1] = 386;
				state.tiles[(tx + 1) * state.tileRows + ty + 1] = 387;
			break;

			case 64:
				id = 376;
				state.tiles[(tx + 1) * state.tileRows + ty] = 377;
				state.tiles[tx * state.tileRows + ty + 1] = 384;
				state.tiles[(tx + 1) * state.tileRows + ty + 1] = 385;
			break;
			case 65:
				id = 362;
				state.tiles[(tx + 1) * state.tileRows + ty] = 363;
				state.tiles[tx * state.tileRows + ty + 1] = 370;
				state.tiles[(tx + 1) * state.tileRows + ty + 1] = 371;
			break;
			case 66:
				id = 160 + 3;
			break;
			case 67:
				id = 392;
				state.tiles[(tx + 1) * state.tileRows + ty] = 393;
				state.tiles[tx * state.tileRows + ty + 1] = 400;
				state.tiles[(tx + 1) * state.tileRows + ty + 1] = 401;
			break;
			case 68:
				id = 360 + 31;
			break;
			case 69:
				id = 360;
				state.tiles[(tx + 1) * state.tileRows + ty] = 361;
				state.tiles[tx * state.tileRows + ty + 1] = 368;
				state.tiles[(tx + 1) * state.tileRows + ty + 1] = 369;
			break;

			case 70:
				// The path family comes from the tile that is in place before this call. Families
				// outside 0..4 leave all four cells unchanged.
				short tile = ActionController.getInstance(state).getTile(tx, ty);
				int pathFamily = ActionController.getInstance(state).getPathFamily(tile);
				if (pathFamily == 0) {
					id = 424;
					state.tiles[(tx + 1) * state.tileRows + ty] = 425;
					state.tiles[tx * state.tileRows + ty + 1] = 432;
					state.tiles[(tx + 1) * state.tileRows + ty + 1] = 433;
				} else if (pathFamily == 1) {
					// Path family 1 gives the block 428, 429, 436, 437.
					id = 392 + 4 + 32;
					state.tiles[(tx + 1) * state.tileRows + ty] = 393 + 4 + 32;
					state.tiles[tx * state.tileRows + ty + 1] = 400 + 4 + 32;
					state.tiles[(tx + 1) * state.tileRows + ty + 1] = 401 + 4 + 32;
				} else if (pathFamily == 2) {
					id = 392 + 6 + 32;
					state.tiles[(tx + 1) * state.tileRows + ty] = 393 + 6 + 32;
					state.tiles[tx * state.tileRows + ty + 1] = 400 + 6 + 32;
					state.tiles[(tx + 1) * state.tileRows + ty + 1] = 401 + 6 + 32;
				} else if (pathFamily == 3) {
					id = 408;
					state.tiles[(tx + 1) * state.tileRows + ty] = 409;
					state.tiles[tx * state.tileRows + ty + 1] = 416;
					state.tiles[(tx + 1) * state.tileRows + ty + 1] = 417;
				} else if (pathFamily == 4) {
					id = 392 + 2 + 32;
					state.tiles[(tx + 1) * state.tileRows + ty] = 393 + 2 + 32;
					state.tiles[tx * state.tileRows + ty + 1] = 400 + 2 + 32;
					state.tiles[(tx + 1) * state.tileRows + ty + 1] = 401 + 2 + 32;
				}
			break;

			case 72: id = 396; break;
			case 73: id = 382; break;
			case 74:
				id = 396 + 1;
				state.tiles[(tx + 1) * state.tileRows + ty] = 397 + 1;
				state.tiles[tx * state.tileRows + ty + 1] = 404 + 1;
				state.tiles[(tx + 1) * state.tileRows + ty + 1] = 405 + 1;
			break;
			case 75: id = 390; break;
			// Kinds 80 and 81 cover one cell and the cell below it, with ids 8 apart.
			case 80:
				id = 359;
				state.tiles[tx * state.tileRows + ty + 1] = 367;
			break;
			case 81:
				id = 375;
				state.tiles[tx * state.tileRows + ty + 1] = 383;
			break;
			case 82:
				// vars[207] selects the 3x2 block: 0-1, 2-3, or 4 and above. A negative value
				// writes nothing.
				if (state.vars[207] >= 0 && state.vars[207] <= 1) {
					id = 332;
					state.tiles[(tx + 1) * state.tileRows + ty] = 333;
					state.tiles[(tx + 2) * state.tileRows + ty] = 334;
					state.tiles[tx * state.tileRows + ty + 1] = 340;
					state.tiles[(tx + 1) * state.tileRows + ty + 1] = 341;
					state.tiles[(tx + 2) * state.tileRows + ty + 1] = 342;
				} else if (state.vars[207] >= 2 && state.vars[207] <= 3) {
					id = 348;
					state.tiles[(tx + 1) * state.tileRows + ty] = 349;
					state.tiles[(tx + 2) * state.tileRows + ty] = 350;
					state.tiles[tx * state.tileRows + ty + 1] = 356;
					state.tiles[(tx + 1) * state.tileRows + ty + 1] = 357;
					state.tiles[(tx + 2) * state.tileRows + ty + 1] = 358;
				} else if (state.vars[207] >= 4) {
					id = 364;
					state.tiles[(tx + 1) * state.tileRows + ty] = 365;
					state.tiles[(tx + 2) * state.tileRows + ty] = 366;
					state.tiles[tx * state.tileRows + ty + 1] = 372;
					state.tiles[(tx + 1) * state.tileRows + ty + 1] = 373;
					state.tiles[(tx + 2) * state.tileRows + ty + 1] = 374;
				}
			break;

			case 88:
				id = 394;
				state.tiles[(tx + 1) * state.tileRows + ty] = 395;
				state.tiles[tx * state.tileRows + ty + 1] = 402;
				state.tiles[(tx + 1) * state.tileRows + ty + 1] = 403;
			break;
			case 89:
				id = 412;
				state.tiles[(tx + 1) * state.tileRows + ty] = 413;
				state.tiles[tx * state.tileRows + ty + 1] = 420;
				state.tiles[(tx + 1) * state.tileRows + ty + 1] = 421;
			break;
			// All four cells are written directly and id keeps the sentinel, so the write at the
			// end is skipped.
			case 90:
				state.tiles[tx * state.tileRows + ty] = 414;
				state.tiles[(tx + 1) * state.tileRows + ty] = 415;
				state.tiles[tx * state.tileRows + ty + 1] = 422;
				state.tiles[(tx + 1) * state.tileRows + ty + 1] = 423;
			break;
			case 91:
				id = 160;
			break;
			case 92:
				id = 410;
				state.tiles[(tx + 1) * state.tileRows + ty] = 411;
				state.tiles[tx * state.tileRows + ty + 1] = 418;
				state.tiles[(tx + 1) * state.tileRows + ty + 1] = 419;
			break;
			case 93:
				id = 161;
			break;
			case 94:
				id = 162;
			break;
			case 95:
				id = 338;
			break;

			case 148: id = 232; break;
			case 149: id = 233; break;
			case 150: id = 234; break;
			case 151: id = 235; break;

			case 152: id = 248; break;
			case 153: id = 249; break;
			case 154: id = 250; break;
			case 155: id = 251; break;

			case 156: id = 268; break;
			case 157: id = 269; break;
			case 158: id = 270; break;
			case 159: id = 271; break;

			case 160: id = 284; break;
			case 161: id = 285; break;
			case 162: id = 286; break;
			case 163: id = 287; break;

			case 164: id = 300; break;
			case 165: id = 301; break;
			case 166: id = 302; break;
			case 167: id = 303; break;

			case 168: id = 200; break;
			case 169: id = 201; break;
			case 170: id = 202; break;
			case 171: id = 203; break;

			case 172: id = 312; break;
			case 173: id = 313; break;
			case 174: id = 314; break;
			case 175: id = 315; break;

			case 176: id = 264; break;
			case 177: id = 265; break;
			case 178: id = 266; break;
			case 179: id = 267; break;

			case 180: id = 216; break;
			case 181: id = 217; break;
			case 182: id = 218; break;
			case 183: id = 219; break;

			case 184: id = 316; break;
			case 185: id = 317; break;
			case 186: id = 318; break;
			case 187: id = 319; break;

			case 188: id = 184; break;
			case 189: id = 185; break;
			case 190: id = 186; break;
			case 191: id = 187; break;

			case 192: id = 296; break;
			case 193: id = 297; break;
			case 194: id = 298; break;
			case 195: id = 299; break;

			case 248: id = 236; break;
			case 249: id = 237; break;
			case 250: id = 238; break;
			case 251: id = 239; break;

			case 252: id = 204; break;
			case 253: id = 205; break;
			case 254: id = 206; break;
			case 255: id = 207; break;

			case 256: id = 220; break;
			case 257: id = 221; break;
			case 258: id = 222; break;
			case 259: id = 223; break;

			case 260: id = 188; break;
			case 261: id = 189; break;
			case 262: id = 190; break;
			case 263: id = 191; break;

			case 264: id = 280; break;
			case 265: id = 281; break;
			case 266: id = 282; break;
			case 267: id = 283; break;

			case 268: id = 252; break;
			case 269: id = 253; break;
			case 270: id = 254; break;
			case 271: id = 255; break;

			case 272: id = 324; break;
			case 273: id = 325; break;
			case 274: id = 326; break;
			case 275: id = 327; break;
		}
		
		// Only kinds with a matching case set id. Unknown kinds leave the grid unchanged.
		if (id != TILE_EMPTY) {
			state.tiles[tx * state.tileRows + ty] = (short)id;
		}
	}

	void setTile(int kind, int tx, int ty) {
		updateTile(kind, tx, ty, false);
	}

	void setTileWithFlag(int kind, int tx, int ty, int stall) {
		// Any nonzero stall value asks updateTile to write the new path tile into underTiles as
		// well.
		updateTile(kind, tx, ty, stall != 0);
	}

	/**
	 * Rewrites the path tile at tx, ty for kinds 201 to 216, choosing the tile set from the path
	 * family of the tile already there. Other kinds only get the underTiles copy below.
	 */
	void updateTile(int kind, int tx, int ty, boolean hasStall) {
		short tile = ActionController.getInstance(state).getTile(tx, ty);
		int pathFamily = ActionController.getInstance(state).getPathFamily(tile);

		// A stall tile does not give the path family. The tile saved under it is used instead, so
		// the new path matches the path beneath the stall.
		if (ActionController.getInstance(state).isStallTile(tile)) {
			tile = ActionController.getInstance(state).getUnderTile(tx, ty);
			pathFamily = ActionController.getInstance(state).getPathFamily(tile);
		}

		// Kinds that are multiples of 4 from 100 to 272 copy the current cell into underTiles
		// before the switch below runs. 204, 208, 212 and 216 are in that set, so with hasStall false
		// underTiles keeps the tile that was there before, and with hasStall true it gets the new id.
		if ((kind >= 100 && kind <= 244 && (kind & 3) == 0) || (kind >= 148 && kind <= 272 && (kind & 3) == 0)) {
			state.underTiles[(tx*(state.tileRows)) + ty] = state.tiles[(tx*(state.tileRows)) + ty];
		}

		final int TILE_EMPTY = 166666;
		int id = TILE_EMPTY;
		int underId = TILE_EMPTY;

		// The path family selects the base tile: 0 uses 128, 1 uses 68, 2 uses 100, 3 uses 64 and 4
		// uses 96, plus the offset of the kind. For kind 205 with path family 2 that is 96 + 9 + 4 =
		// 109. Any other path family writes 0.
		switch (kind) {
			case 201:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128; break;
					case 1: id = 64 + 4; break;
					case 2: id = 96 + 4; break;
					case 3: id = 64; break;
					case 4: id = 96; break;
				}
				// With hasStall set, underTiles gets the same new path id, so the layer under the
				// stall is updated along with the visible tile.
				if (hasStall) {
					underId = id;
				}
			break;
			case 202:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 1; break;
					case 1: id = 64 + 1 + 4; break;
					case 2: id = 96 + 1 + 4; break;
					case 3: id = 64 + 1; break;
					case 4: id = 96 + 1; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 203:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 2; break;
					case 1: id = 64 + 2 + 4; break;
					case 2: id = 96 + 2 + 4; break;
					case 3: id = 64 + 2; break;
					case 4: id = 96 + 2; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 204:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 8; break;
					case 1: id = 64 + 8 + 4; break;
					case 2: id = 96 + 8 + 4; break;
					case 3: id = 64 + 8; break;
					case 4: id = 96 + 8; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 205:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 9; break;
					case 1: id = 64 + 9 + 4; break;
					case 2: id = 96 + 9 + 4; break;
					case 3: id = 64 + 9; break;
					case 4: id = 96 + 9; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 206:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 10; break;
					case 1: id = 64 + 10 + 4; break;
					case 2: id = 96 + 10 + 4; break;
					case 3: id = 64 + 10; break;
					case 4: id = 96 + 10; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 207:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 16; break;
					case 1: id = 64 + 16 + 4; break;
					case 2: id = 96 + 16 + 4; break;
					case 3: id = 64 + 16; break;
					case 4: id = 96 + 16; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 208:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 17; break;
					case 1: id = 64 + 17 + 4; break;
					case 2: id = 96 + 17 + 4; break;
					case 3: id = 64 + 17; break;
					case 4: id = 96 + 17; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 209:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 18; break;
					case 1: id = 64 + 18 + 4; break;
					case 2: id = 96 + 18 + 4; break;
					case 3: id = 64 + 18; break;
					case 4: id = 96 + 18; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 210:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 24; break;
					case 1: id = 64 + 24 + 4; break;
					case 2: id = 96 + 24 + 4; break;
					case 3: id = 64 + 24; break;
					case 4: id = 96 + 24; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 211:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 25; break;
					case 1: id = 64 + 25 + 4; break;
					case 2: id = 96 + 25 + 4; break;
					case 3: id = 64 + 25; break;
					case 4: id = 96 + 25; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 212:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 26; break;
					case 1: id = 64 + 26 + 4; break;
					case 2: id = 96 + 26 + 4; break;
					case 3: id = 64 + 26; break;
					case 4: id = 96 + 26; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 213:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 3; break;
					case 1: id = 64 + 3 + 4; break;
					case 2: id = 96 + 3 + 4; break;
					case 3: id = 64 + 3; break;
					case 4: id = 96 + 3; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 214:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 11; break;
					case 1: id = 64 + 11 + 4; break;
					case 2: id = 96 + 11 + 4; break;
					case 3: id = 64 + 11; break;
					case 4: id = 96 + 11; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 215:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 19; break;
					case 1: id = 64 + 19 + 4; break;
					case 2: id = 96 + 19 + 4; break;
					case 3: id = 64 + 19; break;
					case 4: id = 96 + 19; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
			case 216:
				id = 0;
				switch (pathFamily) {
					case 0: id = 128 + 27; break;
					case 1: id = 64 + 27 + 4; break;
					case 2: id = 96 + 27 + 4; break;
					case 3: id = 64 + 27; break;
					case 4: id = 96 + 27; break;
				}
				if (hasStall) {
					underId = id;
				}
			break;
		}

		// Both writes happen only when a case set the id. A kind outside 201 to 216 changes
		// nothing after the copy above.
		if (id != TILE_EMPTY) {
			state.tiles[(tx*(state.tileRows)) + ty] = (short)id;
		}
		if (underId != TILE_EMPTY) {
			state.underTiles[(tx*(state.tileRows)) + ty] = (short)underId;
		}
	}

	/**
	 * Clips to the panel of vars[3] x vars[2] and drops a rect that lies wholly outside. With
	 * width 176, x 160 and w 40, w becomes 16. Calls are ignored while flags[1] is set, that is,
	 * while a full-panel redraw is queued and drawPending has not yet run.
	 */
	public void invalidate(int x, int y, int w, int h) {
		if (state.flags[1]) {
		} else {
			boolean inside = true;
			if (x < 0) {
				// A rect that lies entirely left of the panel is marked outside. Its width is
				// still adjusted, but the result is never queued.
				if (-x >= w) {
					inside = false;
				}
				w += x;
				x = 0;
			}
			if (y < 0) {
				if (-y >= h) {
					inside = false;
				}
				h += y;
				y = 0;
			}
			if (x + w > state.vars[3]) {
				if (x >= state.vars[3]) {
					inside = false;
				}
				w = state.vars[3] - x;
			}
			if (y + h > state.vars[2]) {
				if (y >= state.vars[2]) {
					inside = false;
				}
				h = state.vars[2] - y;
			}
			if (inside) {
				// rectCount goes up before the overflow check, so at most 30 rows of rectQueue are
				// used. The 31st rect is folded into one full-panel entry at row 0.
				state.rectCount++;
				// too many dirty rects: redraw the whole panel instead
				if (state.rectCount > 30) {
					w = state.vars[3];
					h = state.vars[2];
					x = 0;
					y = 0;
				}
				// A rect that exactly covers the panel, given by the caller or forced by overflow,
				// replaces the whole queue with one entry and sets flags[1]. Later calls are then
				// ignored until drawPending clears it.
				if (x == 0 && y == 0 && w == state.vars[3] && h == state.vars[2]) {
					state.rectCount = 1;
					state.flags[1] = true;
				}
				state.rectQueue[state.rectCount - 1][0] = (short)x;
				state.rectQueue[state.rectCount - 1][1] = (short)y;
				state.rectQueue[state.rectCount - 1][2] = (short)w;
				state.rectQueue[state.rectCount - 1][3] = (short)h;
			}
		}
	}

	/**
	 * The first byte of each reader is its record count. loadTables must have set vars[203]
	 * first, since usedIDs is sized by it and any record id other than 255 must be below it.
	 */
	public void loadMapRecords(ByteStreamReader low, ByteStreamReader high) {
		short lowCount = low.readUnsignedByte();
		// Records from the low reader take slots 0 to recordSplit - 1, and the high reader fills
		// the slots after them.
		state.recordSplit = lowCount;

		int count = lowCount + high.readUnsignedByte();
		state.records = new short[count][];

		boolean[] usedIDs = new boolean[state.vars[203]];
		readRecords(low, 0, state.recordSplit, usedIDs);
		readRecords(high, state.recordSplit, count - state.recordSplit, usedIDs);

		if (state.icons == null) {
			// The icon array is created only when none exists. After clearMap it is created again
			// here with 440 slots.
			state.icons = new Sprite2[440];
		}

		int validCount = 0;
		// The sprite of any id that no record uses is released. With vars[203] at 5 and records
		// using ids 1 and 3, slots 0, 2 and 4 are released.
		for (short id = 0; id < state.vars[203]; ++id) {
			if (usedIDs[id]) {
				validCount++;
			} else {
				state.releaseSpriteAt(state.icons, id);
			}
		}

		// ids lists the used ids in increasing order, for example 1 and 3, and buildSprites builds
		// icons for those.
		short[] ids = new short[validCount];

		short dst = 0;
		for (short id = 0; id < state.vars[203]; ++id) {
			if (usedIDs[id]) {
				ids[dst] = id;
				dst++;
			}
		}

		state.icons = state.buildSprites(
				(byte)0,
				state.icons,
				ids,
				state.triggerRules,
				state.spriteIds,
				state.spriteMeta
				);

		System.gc();
	}

	public void readRecords(ByteStreamReader reader, int destOffset, int count, boolean[] usedIDs) {
		// vars[230] is reset on each call, so the two calls from loadMapRecords each start it at
		// 0.
		state.vars[230] = 0;

		for (int i = 0; i < count; ++i) {
			// Each record takes four bytes: id, x, y and one byte that is read and dropped. The id
			// 255 is not marked as used.
			short id = reader.readUnsignedByte();
			if (id != 255) {
			 	usedIDs[id] = true;
			}
			short x = reader.readUnsignedByte();
		 	short y = reader.readUnsignedByte();

			// The array has room for x + y values after the three header fields, and those extra
			// entries stay zero here.
			state.records[i + destOffset] = new short[3 + x + y];
			state.records[i + destOffset][0] = id;
			state.records[i + destOffset][1] = x;
			state.records[i + destOffset][2] = y;

			reader.readByte();
		}
	}

	public void loadObjects(int mapVariant, int level) {
		byte[] data = null;

		// For mapVariant 5 this reads object file 5225, and through readMapHeader the tile file 5005.
		data = state.readFile(state.archive, "FILE", 5220 + mapVariant, 0);
		if (data == null) return;
		ByteStreamReader reader = new ByteStreamReader();
		reader.setData(data, data.length);
		int version = reader.readByte();

		// The object file gives the tile file index as mapVariant - 3, which readMapHeader adds to
		// its base.
		readMapHeader(reader, mapVariant - 3);

		// This only moves the reader past the count-prefixed entries.
		skipRecords(reader, level, true);

		int count = reader.readUnsignedByte();
	 	short[] UNK18 = new short[count];

		for (int i = 0; i < UNK18.length; ++i) {
		 	UNK18[i] = reader.readShort();
		}
		reader.clear();

		// loadTables sets vars[203] and the trigger tables. loadMapRecords needs them, so
		// loadObjects has to run before loadMap.
		loadTables();
	}

	public void loadMap(int mapVariant, int unused) {
		byte[] data = null;

		// The map-specific file becomes the low reader of loadMapRecords and the shared file 5201
		// the high reader. If either file is missing, the method returns with the records left as
		// they were.
		data = state.readFile(state.archive, "FILE", 5240 + mapVariant, 0);
		if (data == null) return;
		ByteStreamReader mapReader = new ByteStreamReader();
		int length = data.length;
		mapReader.setData(data, length);
		ByteStreamReader sharedReader = null;

		int version = mapReader.readByte();

		data = state.readFile(state.archive, "FILE", 5201, length);
		if (data == null) return;
		sharedReader = new ByteStreamReader();
		sharedReader.setData(data, data.length);

	 	version = sharedReader.readByte();

		loadMapRecords(mapReader, sharedReader);

		sharedReader.clear();
		mapReader.clear();

		// The new records become visible only after the next updateView carries out this full
		// redraw.
		requestRedraw();
	}

	public void resetTiles(int p1, int p2) {
		// null is passed in place of an id list.
		state.icons = state.buildSprites(
				(byte)0,
				state.icons,
				null,
				state.triggerRules,
				state.spriteIds,
				state.spriteMeta
				);
	}

	public void clearMap() {
		// The sizes are zeroed along with the arrays, so grid loops such as the one in advanceTime
		// run no steps after this.
		state.tileRows = 0;
		state.tileCols = 0;
		state.vars[158] = 0;

		releaseTiles();

		state.tiles = null;
		state.underTiles = null;
	}

	void releaseTiles() {
		// This does nothing when no icons exist, so calling it twice is harmless.
		if (state.icons == null) return;
		for (int i = 0; i < state.icons.length; ++i) {
			state.releaseSpriteAt(state.icons, i);
		}
		state.icons = null;
		System.gc();
	}

	public void skipRecords(ByteStreamReader reader, int p2, boolean flag) {
		// Each entry is four bytes, a short and two bytes, and the reader ends just after the last
		// one.
		int count = reader.readUnsignedByte();

		for (int i = 0; i < count; ++i) {
			int v = reader.readShort();
			int UNK1 = reader.readByte();
			int UNK2 = reader.readByte();
		}
	}

	public void readMapHeader(ByteStreamReader reader, int tileFileIndex) {
		state.tileCols = reader.readByte();
		state.tileRows = reader.readByte();
		state.vars[158] = 0;
		// Three bytes are joined big-endian into vars[158]. Bytes 1, 2 and 3 give 66051. The &
		// 0xFF keeps a byte such as 0x80 at 128 rather than -128.
		for (int i = 0; i < 3; ++i) {
			state.vars[158] <<= 8;
			state.vars[158] += reader.readByte() & 0xFF;
		}

		byte[] data = null;

		data = state.readFile(state.archive, "FILE", 5003 + tileFileIndex, 0);
		if (data == null) return;

		ByteStreamReader tileReader = new ByteStreamReader();
		tileReader.setData(data, data.length);

		// The tile file's own sizes replace the ones just read from the object file header.
		int cols = tileReader.readIntBE();
		int rows = tileReader.readIntBE();
		state.tileCols = (byte)cols;
		state.tileRows = (byte)rows;

		state.tiles = new short[cols * rows];
		state.underTiles = new short[state.tileRows * state.tileCols];

		// the file stores the map row by row, the tile array is column-major
		for (int j = 0; j < rows; ++j) {
			for (int i = 0; i < cols; ++i) {
				state.tiles[i * rows + j] = (short)tileReader.readIntBE();
			}
		}

		tileReader.clear();
	}

	void clearTimer() {
		state.timeoutStamp = -2L;
	}

	/**
	 * The scroll buffer is sized to the panel itself, width vars[3] and height vars[2].
	 */
	void setViewBounds(int x, int y, int w, int h, int border, int frame) {
		// vars[5] and vars[4] are the panel's screen origin, used for clipping and for drawX and
		// drawY. vars[3] and vars[2] are its size, used for clipping in invalidate.
		state.vars[5] = x;
		state.vars[4] = y;
		state.vars[3] = w;
		state.vars[2] = h;
		state.vars[1] = border;
		state.vars[0] = frame;
		// A new buffer is made each time the bounds change. Its earlier contents are not kept, so
		// a later refresh has to repaint it.
		setMapSize(
				state.vars[3],
				state.vars[2]
				);
	}

	void drawFrame() {
		drawPending();
	}

	void clearScroll() {
		// With mapWidth and mapHeight at 0, scroll divides by zero, so setMapSize or setViewBounds
		// must run before any scroll.
		state.sprites[27] = null;
		state.mapWidth = 0;
		state.mapHeight = 0;
	}

	public void loadTables() {
		byte[] data = null;

		data = state.readFile(state.archive, "FILE", 5205, 0);
		if (data == null) return;
		ByteStreamReader reader = new ByteStreamReader();
		reader.setData(data, data.length);
		int version = reader.readByte();

		// readChar reads an unsigned 16-bit count, so the table can hold up to 65535 entries.
		state.vars[203] = reader.readChar();
	 	state.triggerRules = new short[state.vars[203]][];
		for (int i = 0; i < state.vars[203]; ++i) {
			state.triggerRules[i] = new short[4];
		}

		byte[] typeTable = new byte[state.vars[203]];
		for (int i = 0; i < state.vars[203]; ++i) {
			state.triggerRules[i][0] = reader.readUnsignedByte();
			state.triggerRules[i][1] = reader.readUnsignedByte();
			// pairBytes counts bytes, and each loop pass reads two. With a value of 3, j takes 0
			// and 2, so four bytes are read. A value of 0 or below leaves both fields at -1.
			byte pairBytes = reader.readByte();
			state.triggerRules[i][2] = -1;
			state.triggerRules[i][3] = -1;
			// only the last pair is kept
			for (int j = 0; j < pairBytes; j += 2) {
				state.triggerRules[i][2] = reader.readUnsignedByte();
				state.triggerRules[i][3] = reader.readUnsignedByte();
			}
			// After the pairs, one short is skipped. The next short is cut down to a byte for the
			// type table.
			reader.readShort();
			typeTable[i] = (byte)reader.readShort();
		}
		reader.clear();

		state.setTypeTable(typeTable);
	}

	public void advanceTime(int delta) {

		// Both counters always move together. Each of them is checked against its own period
		// below.
		state.stepTicks += delta;
		state.tileTicks += delta;

		// Every 1800 ticks each cell whose tile id is 132 or more is passed to invalidateTile.
		if (state.tileTicks >= 30L * 60L) {
			for (int i = 0; i < state.tileCols; ++i) {
				for (int j = 0; j < state.tileRows; ++j) {
					short tile = ActionController.getInstance(state).getTile(i, j);

					if (tile >= 132) {
						state.invalidateTile(tile, i, j);
					}
				}
			}

			// Only one period is removed per call. tileTicks 1700 plus a delta of 4000 gives 5700,
			// one pass runs, and 3900 is left for the next call.
			state.tileTicks -= 30L * 60L;
		}

		// Likewise at most one week passes per call, however large delta is.
		if (state.stepTicks >= 5000L) {
			state.stepTicks -= 5000L;
			state.weekOfMonth++;
			state.vars[178]++;

			// The difficulty tier is checked again every week, before any month rollover.
			updateDifficulty();

			if (state.weekOfMonth > 4) {
				state.weekOfMonth = 1;
				// vars[237] goes up before monthPassed runs and wraps only after it, so
				// monthPassed can see the value 13.
				state.vars[237]++;
				// vars[237] wraps from 12 to 1, while vars[149] keeps counting months without a
				// wrap. Month differences in needsRestock and needsMedicine depend on that.
				state.vars[149]++;
				monthPassed();

				if (state.vars[237] > 12) {
					state.vars[237] = 1;
					state.vars[245]++;
				}
			}
		}
	}

	/**
	 * vars[207] follows the tier of vars[224]: above 4800 is 4, above 2000 is 3, above 1000 is
	 * 2, above 350 is 1, otherwise 0. vars[62] is only raised here, except in the top tier, which
	 * sets it to 4.
	 */
	public void updateDifficulty() {
		// flags[76] is set and vars[51] cleared every week, in every tier.
		state.flags[76] = true;
		state.vars[51] = 0;

		if (state.vars[224] > 2400 * 2) {
			state.vars[62] = state.vars[207] = 4;
			state.vars[133] = 22;
			// Kind 82 goes through setKindTiles to setTileOverlay, which uses the vars[207] set
			// just above to choose the 3x2 block drawn at vars[211], vars[206]. Tiers 3 and 1 do
			// not redraw it.
			setKindTiles(82, state.vars[211], state.vars[206]);
		} else if (state.vars[224] > 2000) {
			state.vars[207] = 3;

			if (state.vars[62] < 3) {
				state.vars[62] = 3;
			}
			state.vars[133] = 15;
		} else if (state.vars[224] > 1000) {
			state.vars[207] = 2;
		 	setKindTiles(82, state.vars[211], state.vars[206]);

			if (state.vars[62] < 2) {
				state.vars[62] = 2;
			}

			state.vars[133] = 9;
		} else if (state.vars[224] > 350) {
			state.vars[207] = 1;
			if (state.vars[62] < 1) {
				state.vars[62] = 1;
			}
			state.vars[133] = 4;
		} else {
			state.vars[207] = 0;
		 	setKindTiles(82, state.vars[211], state.vars[206]);
			state.vars[133] = 4;
		}

		// Visitors are updated every week, after the tier values are set.
		GameView.getInstance(state).updateVisitors();
	}

	public void monthPassed() {
		// The three monthly updates run in this fixed order, battle timers first and energy last.
		BattleController.getInstance(state).updateTimers();
		ActionController.getInstance(state).updateStats();
		BattleController.getInstance(state).regenerateEnergy();
	}

	public boolean isGameOver() {
		boolean result = false;
		// A balance of exactly -250 does not end the game, since the test is strict.
		if (state.balance < -250) {
			result = true;
		}
		return result;
	}

	/**
	 * The first week that balance is below -3000 is stored in vars[45]. This returns true once 32
	 * more weeks have passed with balance still below it. For example, starting at week 100 it
	 * returns true from week 132. Rising back above -3000 clears the stamp.
	 */
	public boolean checkTimeout() {
		boolean result = false;
		if (state.balance < -3000) {
			if (state.vars[45] == -1) {
				// The call that sets the stamp always returns false. The 32-week count starts from
				// this week.
				state.vars[45] = state.vars[178];
			} else if (state.vars[178] - state.vars[45] >= 32) {
				result = true;
			}
		} else {
			state.vars[45] = -1;
		}
		return result;
	}

	public boolean isBlocked() {
		boolean result = false;
		// Returns true when a one-step BattleController step reports failure. That step is a real
		// call, so it can change battle state.
		result = !BattleController.getInstance(state).step(1, true);
		return result;
	}

	public boolean hasLowMeterC() {
		boolean result = false;
		// The stat vars[222] plus its rate vars[190] is compared with 35, and only once vars[62]
		// is 2 or more. Values of 20 and 10 give 30, which is true in tier 2 or higher.
		if ((state.vars[222] + state.vars[190]) < 35 && state.vars[62] >= 2) {
			result = true;
		}
		return result;
	}

	public boolean hasLowFood() {
		boolean result = false;
		// Besides the sum and the tier, this also needs vars[224] above zero, so it stays false
		// while that count is 0.
		if ((state.vars[185] + state.vars[187]) < 35 && state.vars[224] > 0 && state.vars[62] >= 2) {
			result = true;
		}
		return result;
	}

	public boolean hasLowWater() {
		boolean result = false;
		// This one already applies from tier 1, where vars[62] is at least 1.
		if ((state.vars[176] + state.vars[182]) < 35 && state.vars[62] >= 1) {
			result = true;
		}
		return result;
	}

	/**
	 * vars[64] is a month stamp, and -1 means none. This is true when more than 6 months have
	 * passed and vars[254] is still positive. A value of 0 or less clears the stamp.
	 */
	public boolean needsRestock() {
		boolean result = false;
		if (state.vars[254] <= 0) {
			state.vars[64] = -1;
		}
		if (state.vars[64] != -1) {
			// With stamp 10, vars[149] at 17 gives 7, which is more than 6, so it returns true. At
			// 16 the result is 6 and still false.
			if (state.vars[149] - state.vars[64] > 6 && state.vars[254] > 0) {
				result = true;
			}
		}
		return result;
	}

	public boolean isMoraleLow() {
		boolean result = false;
		// 0x27 is 39, so this is true for vars[99] of 38 or less.
		if (state.vars[99] < 0x27) {
			result = true;
		}
		return result;
	}

	/**
	 * Same rule as needsRestock, using stamp vars[28] and count vars[256].
	 */
	public boolean needsMedicine() {
		boolean result = false;
		if (state.vars[256] <= 0) {
			state.vars[28] = -1;
		}
		if (state.vars[28] != -1) {
			if (state.vars[149] - state.vars[28] > 6 && state.vars[256] > 0) {
				result = true;
			}
		}
		return result;
	}

	public boolean isNearlyEmpty() {
		boolean result = false;
		// There is no tier condition here, unlike hasLowFood, so this can be true from the start
		// of a level.
		if ((state.vars[185] + state.vars[187]) < 15) {
			result = true;
		}
		return result;
	}

	/**
	 * Equality is exact, so it fires once when the week count reaches vars[181] and then sets the
	 * next due week vars[21] weeks later. If vars[21] is 0, it fires on every call during that
	 * week.
	 */
	public boolean isEventDue() {
		boolean result = false;
		if (state.vars[178] == state.vars[181]) {
			state.vars[181] += state.vars[21];
			result = true;
		}
		return result;
	}

	public boolean isTargetReached() {
		boolean result = false;
		// vars[85] comes from the level table in loadLevelConfig, or is 99999 after initNewGame.
		if (state.vars[224] >= state.vars[85]) {
			result = true;
		}
		return result;
	}

	/**
	 * This fires only once per game, because flags[19] latches it until resetAndLoad clears it.
	 * With vars[85] 2500 it fires at 1875.
	 */
	public boolean isThreshold75Reached() {
		boolean result = false;
		if (!state.flags[19]) {
			// 75 is multiplied before the division, so integer rounding happens once. 2500 gives
			// 187500 / 100 = 1875.
			if (state.vars[224] >= 75 * state.vars[85] / 100) {
				state.flags[19] = true;
				result = true;
			}
		}
		return result;
	}

	public boolean isOverHeat() {
		boolean result = false;
		// vars[50] > 15 keeps the divisor above zero while vars[48] is not negative. 2 and 20
		// give 200 / 22 = 9, which is true.
		if (state.vars[50] > 15 && (state.vars[48] * 100) / (state.vars[48] + state.vars[50]) <= 12) {
			result = true;
		}
		return result;
	}

	/**
	 * The loop runs once. The result is always -1, -2 or -3, because the remainder of % 700 lies
	 * in -699..699 and abs folds it into 0..699.
	 */
	public int nextArrowOffset() {
		int offset = -1;
		for (int n = 0; n < 1; ++n) {
			// vars[255] is folded into 0..699 and stored back, and no new random value is drawn.
			// Above 500 gives -2, 401..500 gives -3, 201..400 gives -2, and 0..200 gives -1.
			state.vars[255] = Math.abs(state.vars[255] % 700);
			if (state.vars[255] > 500) offset = -2;
			else if (state.vars[255] > 400) offset = -3;
			else if (state.vars[255] > 200) offset = -2;
			else offset = -1;
		}
		return offset;
	}

	public int readLevelVersion() {
		byte[] data = null;

		data = state.readFile(state.archive, "FILE", 5207, 0);
		// A missing file returns 0, which looks the same as a stored version of 0.
		if (data == null) return 0;
		ByteStreamReader reader = new ByteStreamReader();
		reader.setData(data, data.length);
		byte version = reader.readByte();
		reader.clear();

		return version;
	}

	/**
	 * Offsets are shorts, one per level. After the offset of the level is read, it is skipped
	 * relative to the end of that entry. For level 2, four bytes are skipped, the third offset is
	 * read, and then that many bytes are skipped.
	 */
	public int loadLevelConfig(int level) {
		byte[] data = null;

		data = state.readFile(state.archive, "FILE", 5207, 0);
		if (data == null) return 0;
		ByteStreamReader reader = new ByteStreamReader();
		reader.setData(data, data.length);
		int version = reader.readByte();

		reader.skipBytes(level * 2);
		reader.skipBytes(reader.readShort());

		// This byte is the value returned to resetAndLoad and initNewGame as the map variant.
		byte mapVariant = reader.readByte();

		state.vars[215] = reader.readByte();

		int year = reader.readShort();
		int month = reader.readByte();
		int week = reader.readByte();
		setClock(year, month, week, 0);

		state.startFlags = reader.readByte();

		state.vars[217] = reader.readByte();

		// vars[181] and vars[21] are four times the stored bytes. A byte of 3 puts the first event
		// at week 12 and, with interval byte 2, the next one 8 weeks after that.
		state.vars[181] = 4 * reader.readByte();

		state.vars[21] = 4 * reader.readByte();
		int target = reader.readShort();

		// The target read from the file is replaced for levels 0 to 9, for example 300 for level 0
		// and 2500 for level 2. Other levels keep the file value.
		if (level == 0) target = 30 * 10;
		else if (level == 1) target = 29 * 50;
		else if (level == 2) target = 25 * 100;
		else if (level == 3) target = 40 * 100;
		else if (level == 4) target = 60 * 100;
		else if (level == 5) target = 80 * 100;
		else if (level == 6) target = 100 * 100;
		else if (level == 7) target = 150 * 100;
		else if (level == 8) target = 150 * 100;
		else if (level == 9) target = 200 * 100;

		state.vars[85] = target;

		state.weightD = reader.readByte();
		state.weightC = reader.readByte();
		state.weightA = reader.readByte();
		state.weightB = reader.readByte();

		// The stored balance is in tens, so 250 gives 2500.
		state.balance = 10 * reader.readShort();

		// Each stat and its copy get the same byte, and each following rate byte is capped at 60.
		state.vars[187] = state.vars[229] = reader.readByte();

		state.vars[52] = reader.readByte();
		if (state.vars[52] > 60) state.vars[52] = 60;

		state.vars[190] = state.vars[228] = reader.readByte();

		state.vars[53] = reader.readByte();
		if (state.vars[53] > 60) state.vars[53] = 60;

		state.vars[99] = state.vars[227] = reader.readByte();

		state.vars[60] = reader.readByte();
		if (state.vars[60] > 60) state.vars[60] = 60;

		state.vars[182] = state.vars[223] = reader.readByte();

		state.vars[58] = reader.readByte();
		if (state.vars[58] > 60) state.vars[58] = 60;

		// The count is a signed byte, so a value above 127 is negative and array creation throws.
		// freezeTimers, stunTimers, burnTimers, drainValues and poisonTimers are sized here but not filled, so they
		// stay zero.
		byte count = reader.readByte();

		state.slotKinds = new byte[count];
		state.freezeTimers = new int[count];
		state.stunTimers = new int[count];
		state.weights = new short[count];
		state.types = new byte[count];
		state.baseChance = new byte[count];
		state.bonusFlag = new byte[count];
		state.delays = new short[count];
		state.burnTimers = new int[count];
		state.drainValues = new int[count];
		state.slotLevels = new int[count];
		state.costs = new int[count];
		state.poisonTimers = new int[count];
		state.groups = new byte[count];
		state.bonuses = new int[count];
		state.statusFlags = new byte[count];
		state.counters = new short[count];
		state.frozenFlags = new int[count];
		state.pending = new int[count];
		state.hits = new int[count];

		for (byte item = 0; item < count; ++item) {
			state.slotKinds[item] = reader.readByte();
			// Delays and weights are stored in tens and multiplied by 10 on loading.
			state.delays[item] = (short)(10 * reader.readShort());

			state.types[item] = reader.readByte();
			state.weights[item] = (short)(10 * reader.readByte());

			state.slotLevels[item] = reader.readByte();
			state.costs[item] = reader.readByte();

			state.bonuses[item] = reader.readByte();

			state.groups[item] = reader.readByte();

			state.statusFlags[item] = reader.readByte();

			// With flags[54] set, bits 0 to 4 of each status byte are cleared and the bonus is
			// zeroed. Bit 6 (64), which rollAccuracy treats as a forced hit, is kept.
			if (state.flags[54]) {
				state.statusFlags[item] &= ~0x1f;
				state.bonuses[item] = 0;
			}

			state.baseChance[item] = reader.readByte();
		}

		reader.clear();

		return mapVariant;
	}

	public int initNewGame(int level) {
		int mapVariant = 0;

		if (level == -1) {
			// This needs vars[179] > 3. With vars[179] 10 the level is 2..8.
			state.vars[88] = 2 + Math.abs(state.nextRandom()) % (state.vars[179] - 3);

			mapVariant = resetAndLoad(state.vars[88]);
		} else {
			// For an explicit level the map variant is also kept in vars[96]. The random branch
			// stores the chosen level in vars[88] instead.
			state.vars[96] = resetAndLoad(level);
			mapVariant = state.vars[96];
		}

		// This replaces the vars[215] value loaded from the level file with a random value from 0
		// to 7.
		state.vars[215] = Math.abs(state.nextRandom()) % 8;

		// The fixed starting balance, stats and rates below replace the values loadLevelConfig
		// just read.
		state.balance = 2500;

		state.vars[185] = state.vars[229] = 40;
		state.vars[52] = 36;

		state.vars[222] = state.vars[228] = 80;
		state.vars[53] = 28;

		state.vars[99] = state.vars[227] = 40;
		state.vars[60] = 36;

		state.vars[176] = state.vars[223] = 60;
		state.vars[58] = 32;

		// 99999 replaces the level target, so isTargetReached needs vars[224] of at least 99999.
		state.vars[85] = 99999;

		return mapVariant;
	}

	/**
	 * Adds the per-step rates to three stats, each capped at 100, and leaves vars[99] unchanged.
	 * Stats 50, 60, 70, 80 with weights A-D 1, 2, 3, 4 give 700. A sum above 32767 wraps in the
	 * short cast.
	 */
	public short updateScore() {
		// The stats are raised and capped before the weighted sum, so the score uses the new
		// values. A stat of 90 with rate 20 becomes 100.
		state.vars[176] = Math.min(state.vars[176] + state.vars[182], 100);
		state.vars[222] = Math.min(state.vars[222] + state.vars[190], 100);
		state.vars[185] = Math.min(state.vars[185] + state.vars[187], 100);

		return (short)(state.vars[99] * state.weightA
				+ state.vars[176] * state.weightB
				+ state.vars[222] * state.weightC
				+ state.vars[185] * state.weightD);
	}
}
