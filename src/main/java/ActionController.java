public class ActionController {

	private static ActionController instance = null;
	private GameState state;

	private ActionController(GameState state) {
		this.state = state;
	}

	/**
	 * The state argument is used only on the first call. Later calls return the same controller
	 * and ignore it.
	 */
	public static ActionController getInstance(GameState state) {
		if (instance == null) {
			instance = new ActionController(state);
		}
		return instance;
	}

	/**
	 * Returns the tile id at the cell, 0 outside the map. A cell covered by a unit whose origin is
	 * elsewhere gives -(dx << 1 | dy << 3), so bits 1 and 3 lead back to the origin: the cell right
	 * of a 2x2 origin gives -2, the one below -8, the diagonal -10.
	 */
	public short getTile(int x, int y) {
		if (x < 0 || y < 0 || x >= state.tileCols || y >= state.tileRows) {
			return 0;
		}
		short tile = state.tiles[x * state.tileRows + y];
		if (tile != 0) {
			int unit = unitAt(x, y);
			if (unit != -1 && (x != state.unitX[unit] || y != state.unitY[unit])) {
				return (short)-(((x - state.unitX[unit]) << 1) | ((y - state.unitY[unit]) << 3));
			}
		}
		return tile;
	}

	/**
	 * The tile kept under the one shown, such as the path under a stall.
	 */
	public short getUnderTile(int x, int y) {
		if (x < 0 || y < 0 || x >= state.tileCols || y >= state.tileRows) {
			return 0;
		}
		return state.underTiles[x * state.tileRows + y];
	}

	/**
	 * The stall tiles 176 to 327 (codes 100~195 and 220~275 in setKindTiles/setTileOverlay) stand
	 * on a path, which is kept in underTiles.
	 */
	public boolean isStallTile(short tile) {
		return tile >= 176 && tile <= 327;
	}

	/**
	 * The path family of a tile: 0 for the block at 128, 1 at 68, 2 at 100, 3 at 64 and 4 at 96, as
	 * in updateTile. Any other tile gives -1.
	 */
	public int getPathFamily(short tile) {
		if (!isPathTile(tile)) {
			return -1;
		}
		if (tile >= 128) {
			return 0;
		}
		if (tile < 96) {
			return (tile & 4) == 0 ? 3 : 1;
		}
		return (tile & 4) == 0 ? 4 : 2;
	}

	/**
	 * Path tiles: 64 to 127, and the left half (columns 0-3) of the block from 128 to 159.
	 */
	public boolean isPathTile(short tile) {
		return (tile >= 64 && tile < 128) || (tile >= 128 && tile < 160 && (tile & 4) == 0);
	}

	/**
	 * The catalogue row of the unit whose origin is the cell, or -1 when there is none.
	 */
	public int unitRowAt(int x, int y) {
		int unit = unitAt(x, y);
		if (unit == -1 || x != state.unitX[unit] || y != state.unitY[unit]) {
			return -1;
		}
		return state.unitKinds[unit] & 255;
	}

	/**
	 * The unit covering the cell, or -1. kindTable[row][0] is the footprint: bit 0 adds the row
	 * below, bit 1 the column to the right.
	 */
	int unitAt(int x, int y) {
		if (state.unitKinds == null) {
			return -1;
		}
		for (int i = 0; i < 512; ++i) {
			if (state.unitKinds[i] != 0) {
				int area = state.kindTable[state.unitKinds[i] & 255][0];
				int dx = x - state.unitX[i];
				int dy = y - state.unitY[i];
				if (dx >= 0 && dy >= 0 && dx <= ((area >> 1) & 1) && dy <= (area & 1)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Shows the code's tile at the cell and redraws the map. A stall code put on a cell that does
	 * not show a stall yet first keeps the path in underTiles.
	 */
	public void drawAt(int code, int x, int y) {
		if (!isStallTile(state.tiles[x * state.tileRows + y])) {
			GameEngine.getInstance(state).copyTileByKind(code, x, y);
		}
		GameEngine.getInstance(state).setKindTiles(code, x, y);
		GameEngine.getInstance(state).requestRedraw();
	}

	/**
	 * Takes back the 15 points per weight that BattleController.step gave when it activated the
	 * cell (bit 8), as the unit leaves.
	 */
	public void applyWeightPenalty(byte flags, int weight) {
		if ((flags & 8) != 0) {
			state.vars[224] -= 15 * weight;
		}
	}

	/**
	 * Removes the unit whose origin is the cell: its tiles go back to what lay under them.
	 */
	public void clearCell(int x, int y) {
		int unit = unitAt(x, y);
		if (unit == -1) {
			return;
		}
		int area = state.kindTable[state.unitKinds[unit] & 255][0];
		for (int i = 0; i <= ((area >> 1) & 1); ++i) {
			for (int j = 0; j <= (area & 1); ++j) {
				int c = (x + i) * state.tileRows + y + j;
				state.tiles[c] = state.underTiles[c];
				state.underTiles[c] = 0;
			}
		}
		state.unitKinds[unit] = 0;
		state.cellFlags[unit] = 0;
		state.unitHealth[unit] = 0;
		state.unitX[unit] = -1;
		state.unitY[unit] = -1;
		if (state.vars[210] == x && state.selectedY == y) {
			clearSelection();
		}
		recount();
		GameEngine.getInstance(state).requestRedraw();
	}

	/**
	 * Closes the action pad and forgets the selected cell.
	 */
	public void clearSelection() {
		state.flags[12] = false;
		state.flags[2] = false;
		state.vars[44] = -1;
		state.slots[0] = null;
		state.slots[1] = null;
		state.slots[2] = null;
		state.slots[3] = null;
		state.vars[210] = -1;
		state.selectedY = -1;
		state.sprites[74] = state.sprites[70];
	}

	/**
	 * Drops the building or path being placed (vars[150] 7 or 8) and its soft-key label.
	 */
	public void cancelPlacing() {
		state.vars[150] = 0;
		state.vars[36] = -1;
	}

	public void finishAction() {
		clearSelection();
		cancelPlacing();
	}

	/**
	 * Cursor (vars[226], cursorY) over the map in vars[146] 9. Up, down, left and right move it and
	 * scroll it into view; fire places the chosen row while vars[150] is 7 (building) or 8
	 * (path), and otherwise sends a free staff member (vars[102]) to a unit that has caught
	 * (GameView.triggerAt) or to the path cell a hazard has taken (triggerPendingCell), opens the
	 * catalogue on a free cell and the action pad on a unit. The soft keys drop what is being
	 * placed, or else open the pause menu. Only the map's own turn (mapInput) takes the keys.
	 */
	public void handleInput() {
		for (int i = 0; i < state.vars[239] && state.mapInput; ++i) {
			switch (state.commands[i]) {
				case 0: moveCursor(0, -1); break;
				case 1: moveCursor(0, 1); break;
				case 2: moveCursor(-1, 0); break;
				case 3: moveCursor(1, 0); break;
				case 4:
					fire(state.vars[226], state.cursorY);
					break;
				case 5:
				case 7:
					if (state.vars[150] != 0) {
						cancelPlacing();
						GameController.getInstance(state).playSound(6003);
					} else {
						state.openMenu();
					}
					break;
			}
		}
	}

	void moveCursor(int dx, int dy) {
		int x = state.vars[226] + dx;
		int y = state.cursorY + dy;
		if (x < 0 || y < 0 || x >= state.tileCols || y >= state.tileRows) {
			return;
		}
		GameEngine.getInstance(state).invalidate(state.vars[226] * 24 + state.vars[139], state.cursorY * 24 + state.vars[138], 24, 24);
		state.vars[226] = x;
		state.cursorY = y;
		GameEngine.getInstance(state).invalidate(x * 24 + state.vars[139], y * 24 + state.vars[138], 24, 24);
		GameController.getInstance(state).playSound(6004);
		showCursor();
	}

	/**
	 * A white frame round the cursor cell, over the map and its units (GameView.drawFrame).
	 */
	public void drawCursor() {
		state.renderer.setColor(0xFFFFFF);
		state.renderer.setPenColor(0xFFFFFF);
		state.renderer.drawRect(state.vars[5] + state.vars[226] * 24 + state.vars[139], state.vars[4] + state.cursorY * 24 + state.vars[138], 23, 23);
	}

	/**
	 * Scrolls by the least amount that brings the cursor cell into the vars[3] x vars[2] panel.
	 * vars[139] and vars[138] are the map's offset on the panel.
	 */
	void showCursor() {
		// The moves moveOffset has queued in vars[38] and vars[39] are not yet in the offsets.
		int cx = state.vars[226] * 24 + state.vars[139] - state.vars[38];
		int cy = state.cursorY * 24 + state.vars[138] - state.vars[39];
		int dx = 0;
		int dy = 0;
		if (cx < 0) {
			dx = cx;
		} else if (cx + 24 > state.vars[3]) {
			dx = cx + 24 - state.vars[3];
		}
		if (cy < 0) {
			dy = cy;
		} else if (cy + 24 > state.vars[2]) {
			dy = cy + 24 - state.vars[2];
		}
		if (dx != 0 || dy != 0) {
			GameEngine.getInstance(state).moveOffset(dx, dy);
		}
	}

	void fire(int x, int y) {
		GameController.getInstance(state).playSound(6002);
		if (state.vars[150] != 0) {
			place(state.vars[71], x, y);
			return;
		}
		if (x == state.pendingCell[0] && y == state.pendingCell[1] && state.vars[102] > 0) {
			GameView.getInstance(state).triggerPendingCell();
			return;
		}
		short tile = getTile(x, y);
		if (tile < 0) {
			x -= (-tile >> 1) & 1;
			y -= (-tile >> 3) & 1;
		}
		int row = unitRowAt(x, y);
		if (row == -1) {
			BattleController.getInstance(state).cleanup();
			BattleController.getInstance(state).setActive(false);
			return;
		}
		state.selectedUnit = unitAt(x, y);
		if ((state.cellFlags[state.selectedUnit] & 1) != 0 && state.vars[102] > 0) {
			GameView.getInstance(state).triggerAt(x, y);
			return;
		}
		boolean hq = (state.kindTable[row][12] & 255) == 82;
		state.vars[210] = x;
		state.selectedY = y;
		state.slots[0] = null;
		state.slots[1] = state.sprites[64];
		state.slots[2] = hq ? state.sprites[33] : null;
		state.slots[3] = hq ? state.sprites[51] : state.sprites[49];
		state.vars[44] = -1;
		state.flags[2] = false;
		state.flags[65] = false;
		state.flags[12] = true;
		state.sprites[74] = state.sprites[40];
	}

	/**
	 * Builds catalogue row `row` with its origin at the cell, paying (kindTable[row][4] & 255) * 10
	 * from balance. A path (vars[150] 8) needs free ground, a stall (codes 100~195, 220~275) a path
	 * cell, any other unit free ground under its whole footprint; a unit also needs a free slot of
	 * the 512. Returns false, with a cancel sound, when the money or the cells are not there.
	 */
	boolean place(int row, int x, int y) {
		int code = state.kindTable[row][12] & 255;
		int area = state.kindTable[row][0];
		int price = (state.kindTable[row][4] & 255) * 10;
		boolean stall = (code >= 100 && code <= 195) || (code >= 220 && code <= 275);
		int unit = -1;
		for (int i = 0; i < 512 && unit == -1; ++i) {
			if (state.unitKinds[i] == 0) {
				unit = i;
			}
		}
		boolean free = state.balance >= price && (unit != -1 || state.vars[150] == 8);
		for (int i = 0; i <= ((area >> 1) & 1); ++i) {
			for (int j = 0; j <= (area & 1); ++j) {
				short tile = getTile(x + i, y + j);
				if (x + i >= state.tileCols || y + j >= state.tileRows || unitAt(x + i, y + j) != -1
						|| (stall ? !isPathTile(tile) : (tile < 0 || tile >= 64))) {
					free = false;
				}
			}
		}
		if (!free) {
			GameController.getInstance(state).playSound(6003);
			return false;
		}
		state.balance -= price;
		if (state.vars[150] == 8) {
			// setKindTiles takes the path family from vars[71], the row being placed.
			GameEngine.getInstance(state).setKindTiles(216, x, y);
			UnitController.getInstance(state).updateNeighborTiles(x, y);
			GameEngine.getInstance(state).requestRedraw();
			return true;
		}
		for (int i = 0; i <= ((area >> 1) & 1); ++i) {
			for (int j = 0; j <= (area & 1); ++j) {
				state.underTiles[(x + i) * state.tileRows + y + j] = state.tiles[(x + i) * state.tileRows + y + j];
			}
		}
		state.unitKinds[unit] = (byte)row;
		state.unitX[unit] = (byte)x;
		state.unitY[unit] = (byte)y;
		state.cellFlags[unit] = 0;
		state.unitHealth[unit] = 100;
		drawAt(code, x, y);
		if (stall) {
			BattleController.getInstance(state).step(1, false);
		}
		recount();
		cancelPlacing();
		return true;
	}

	/**
	 * The catalogue hands back a path row (vars[71]): fire now lays it cell by cell.
	 */
	public void pickPath() {
		state.vars[150] = 8;
		refresh();
	}

	/**
	 * The catalogue hands back a building row: fire now places it at the cursor.
	 */
	public void pickBuilding(int row) {
		state.vars[71] = row;
		state.vars[150] = 7;
		refresh();
	}

	/**
	 * A chosen pad slot in vars[146] 9: inspect (sprites[64]) opens the inspect panel on the
	 * selected unit (on the HQ, code 82, hiring staff), demolish (sprites[49]) removes it, and on
	 * the HQ the report (sprites[51], the report's own column image) opens the status and finance
	 * report as selecting the HQ does on the site map, and the map (sprites[33]) opens the site
	 * map, vars[146] 10, as BattleController.loadSiteMap readies it. -2 and the other slots only
	 * close the pad.
	 */
	public void handleAction(int slotIndex) {
		Sprite2 slot = slotIndex >= 0 ? state.slots[slotIndex] : null;
		clearSelection();
		if (slot != null && slot == state.sprites[64]) {
			BattleController.getInstance(state).setActive(true);
		} else if (slot != null && slot == state.sprites[51]) {
			state.flags[21] = true;
			state.flags[72] = false;
			state.sprites[74] = state.sprites[40];
		} else if (slot != null && slot == state.sprites[33]) {
			BattleController.getInstance(state).loadSiteMap();
			state.vars[146] = 10;
		} else if (slot != null && slot == state.sprites[49]) {
			int unit = state.selectedUnit;
			int x = state.unitX[unit];
			int y = state.unitY[unit];
			applyWeightPenalty(state.cellFlags[unit], state.getCost(state.kindTable[state.unitKinds[unit] & 255][12] & 255));
			clearCell(x, y);
		}
	}

	/**
	 * The map again after a message or the report closes: the cursor is brought into view and
	 * the whole map is redrawn.
	 */
	public void refresh() {
		showCursor();
		GameEngine.getInstance(state).requestRedraw();
	}

	/**
	 * After a load, tiles saved in savedTiles (row-major, as GameController.syncAll writes them) are put
	 * back and every unit is drawn again. Then the tables that follow from the units are rebuilt
	 * and the view is centred on the cursor.
	 */
	public void update() {
		boolean loaded = false;
		for (int x = 0; x < state.tileCols && state.savedTiles != null; ++x) {
			for (int y = 0; y < state.tileRows; ++y) {
				int c = x * state.mapWidth + y;
				if (c < state.savedTiles.length && state.savedTiles[c] != 0) {
					state.tiles[x * state.tileRows + y] = state.savedTiles[c];
					state.savedTiles[c] = 0;
					loaded = true;
				}
			}
		}
		if (loaded) {
			for (int i = 0; i < 512; ++i) {
				if (state.unitKinds[i] != 0) {
					GameEngine.getInstance(state).setKindTiles(state.kindTable[state.unitKinds[i] & 255][12] & 255,
							state.unitX[i], state.unitY[i]);
				}
			}
		}
		recount();

		int left = Math.max(0, Math.min(state.vars[226] * 24 + 12 - state.vars[3] / 2, state.tileCols * 24 - state.vars[3]));
		int top = Math.max(0, Math.min(state.cursorY * 24 + 12 - state.vars[2] / 2, state.tileRows * 24 - state.vars[2]));
		state.vars[139] = -left;
		state.vars[138] = -top;
		GameEngine.getInstance(state).requestRedraw();
	}

	/**
	 * unitRows gives each of the 512 cells its catalogue row (-1 for none), unitCounts the units
	 * per row and vars[50] the units on the map.
	 */
	void recount() {
		if (state.unitRows == null) {
			state.unitRows = new byte[512];
		}
		if (state.unitCounts == null) {
			state.unitCounts = new byte[state.kindTable.length];
		}
		for (int i = 0; i < state.unitCounts.length; ++i) {
			state.unitCounts[i] = 0;
		}
		state.vars[50] = 0;
		for (int i = 0; i < 512; ++i) {
			state.unitRows[i] = -1;
			if (state.unitKinds[i] != 0) {
				state.unitRows[i] = state.unitKinds[i];
				state.unitCounts[state.unitKinds[i] & 255]++;
				state.vars[50]++;
			}
		}
	}

	/**
	 * Monthly: every unit on the map costs its upkeep, kindTable[row][5], from balance.
	 */
	public void updateStats() {
		for (int i = 0; i < 512; ++i) {
			if (state.unitKinds[i] != 0) {
				state.balance -= state.kindTable[state.unitKinds[i] & 255][5];
			}
		}
	}

	/**
	 * Leaving the level: the pad and the tool are dropped, the 512 units are emptied and the map
	 * and the site map's data (read with the level, GameState.loadLevel) are released.
	 */
	public void finish() {
		finishAction();
		for (int i = 0; i < 512; ++i) {
			state.unitKinds[i] = 0;
			state.cellFlags[i] = 0;
			state.unitHealth[i] = 0;
			state.unitX[i] = -1;
			state.unitY[i] = -1;
		}
		state.vars[50] = 0;
		BattleController.getInstance(state).releaseSiteMap();
		GameEngine.getInstance(state).clearMap();
	}

	/**
	 * The help book at page 2 (ActionHandler.openHelpBook has set vars[91] and vars[193]): title 58,
	 * body vars[193], scrolled to the top, over a map with no pad open.
	 */
	public void showHelpPage() {
		state.vars[126] = 0;
		state.vars[120] = 58;
		state.vars[196] = state.vars[193];
		state.refreshLayout();
		state.flags[81] = true;
		state.flags[5] = true;
		if (state.vars[146] == 9) {
			clearSelection();
		}
	}
}
