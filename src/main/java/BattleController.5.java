public class BattleController {
	private static BattleController instance;
	private GameState state;

	// ints[216] and ints[213] hold the view's scroll offset (x and y); sprites[27] is the drawing target.
	public void paintTiles() {
		for (int i = 0; i < state.ints[124]; i++) {
			state.sprites[27].setColor(state.rowFrames[i]);
			for (int y = 0; y < state.segmentCounts[i]; y++) {
				// Each segment joins point x to x+1, so a row of n points gives n-1 segments and a
				// single point draws nothing.
				for (int x = 0; x < state.xCoords[i][y].length - 1; x++) {
					int err1X = getPhase(state.xCoords[i][y][x]);
					int err1Y = getPhase(state.yCoords[i][y][x]);
					int err2X = getPhase(state.xCoords[i][y][x + 1]);
					int err2Y = getPhase(state.yCoords[i][y][x + 1]);
					// Each position passes through getPhase, then x is scaled by 4 and y by 2, as
					// in every paint method here.
					int realError1X = 4 * err1X;
					int realError2X = 4 * err2X;
					int realError1Y = 2 * err1Y;
					int realError2Y = 2 * err2Y;
					// draw the segment when either end point lies inside the view
					if ((realError1X < (state.tileWidth + state.ints[216])) &&
						(realError1X >= (state.ints[216])) &&
						(realError1Y< (state.viewHeight + state.ints[213])) &&
						(realError1Y >= (state.ints[213])) ||
					  (realError2X< (state.tileWidth + state.ints[216])) && 
					  (realError2X >= (state.ints[216])) &&
					  (realError2Y< (state.viewHeight + state.ints[213])) &&
					  (realError2Y >= (state.ints[213]))) {
					  // Only the end points are tested, so a segment that crosses the view with
					  // both ends outside is not drawn.
					  state.sprites[27].drawLine(realError1X - state.ints[216] , realError1Y - state.ints[213], realError2X - state.ints[216], realError2Y - state.ints[213]);
					  // This second line, one pixel off, thickens the stroke.
					  state.sprites[27].drawLine(realError1X - state.ints[216] - 1, realError1Y - state.ints[213], realError2X - state.ints[216], realError2Y - state.ints[213] + 1);
					}
				}
			}
		}
	}

	public void paintSprites() {
		for (int i = 0; i < state.ints[100]; i++) {
			Sprite2 s = null;
			// Types outside 0..5 have no sprite and are skipped.
			if ((state.unitTypes[i] < 6) && (state.unitTypes[i] >= 0)) {
				s = state.tileSprites[state.unitTypes[i]];
			}
			if (s != null) {
				int x = getPhase(state.tileXs[i]);
				int y = getPhase(state.tileYs[i]);
				x = 4 * x;
				y = 2 * y;

			  // The sprite's size is counted, so one hanging in from the left or top is still
			  // drawn, unlike the point markers, which need the point itself inside.
			  if ((x < (state.tileWidth + state.ints[216])) &&
						((x + s.width()) >= (state.ints[216])) &&
						(y < (state.viewHeight + state.ints[213])) &&
						((y + s.height()) >= (state.ints[213]))) {
						state.sprites[27].drawSprite(s, x - state.ints[216], y - state.ints[213], 0, 0, s.width(), s.height());
			  }
			}
		}
	}

	public void paintObjects() {
		state.sprites[27].setColor(0);
		for (int i = 0; i < state.ints[101]; i++) {
			String s = new String();
			int x = getPhase(state.unitXs[i]);
			int y = getPhase(state.unitYs[i]);
			x = 4 * x;
			y = 2 * y;
			if ((x < (state.tileWidth + state.ints[216])) &&
					(x >= (state.ints[216])) &&
					(y < (state.viewHeight + state.ints[213])) &&
					(y >= (state.ints[213]))) {
				// Two rectangles, 4x2 and 2x4, form a small cross at the point.
				state.sprites[27].fillRect(x - state.ints[216] - 1, y - state.ints[213], 4, 2);
				state.sprites[27].fillRect(x - state.ints[216], y - state.ints[213] - 1, 2, 4);
				if (state.unitCodes[i] == state.codes[state.ints[69]]) {
					if (state.codes[state.ints[69]] == (state.selectedCode)) {
					  state.cursorSprite.paint(state.sprites[27], x - state.ints[216], y - state.ints[213]);
					}
					paintFlags(x, y, state.ints[69]);
				} else {
					// Every matching code index paints its flags, so a code listed twice paints
					// twice.
					for (int index = 0; index < state.codes.length; index++) {
						if (state.unitCodes[i] == state.codes[index]) {
							if (state.codes[index] == (state.selectedCode)) {
								state.cursorSprite.paint(state.sprites[27], x - state.ints[216], y - state.ints[213]);
							}
							paintFlags(x, y, index);
						}
					}
				}
			}
		}
	}

	public void paintStatusIcons() {
		for (int i = 0; i < state.ints[101]; i++) {
			int x = getPhase(state.unitXs[i]);
			int y = getPhase(state.unitYs[i]);

			x = 4 * x;
			y = 2 * y;
			if ((x < (state.tileWidth + state.ints[216])) &&
					(x >= (state.ints[216])) &&
					(y < (state.viewHeight + state.ints[213])) &&
					(y >= (state.ints[213]))) {
				state.sprites[27].fillRect(x - state.ints[216] - 1, y - state.ints[213], 4, 2);
				state.sprites[27].fillRect(x - state.ints[216], y - state.ints[213] - 1, 2, 4);
				if ((state.unitCodes[i] == state.codes[state.ints[69]]) && (state.pendingMode != 1)) {

					// rollOutcome runs once per such unit on every paint. num moves sprites[8]
					// right and sprites[5] left by the same amount.
					int num = ActionController.getInstance(state).rollOutcome();

					int actionLineX = (x - state.ints[216] - 4) - state.sprites[8].width() + num;
					// Both sprites sit on one row, 24 pixels below the point and centred on
					// sprites[8]'s height.
					int actionLineY = (y - state.ints[213]) - (state.sprites[8].height() >> 1) + 24;

					int successLineX = (x - state.ints[216] + 4) - num + 2;

					state.renderer.drawAnchored(state.sprites[8], actionLineX,  actionLineY, 20);
					state.renderer.drawAnchored(state.sprites[5], successLineX, actionLineY, 20);
				}
			}
		}
	}

	public void paintLabels() {
		for (int i = 0; i < state.ints[156]; i++) {
			int x = getPhase(state.labelXs[i]);
			int y = getPhase(state.labelYs[i]);

			x = 4 * x;
			y = 2 * y;

			// ints[109] acts as the label's width in the left-edge test. Labels starting within 39
			// pixels of the view's bottom are hidden.
			if ((x < (state.tileWidth + state.ints[216])) &&
					((x + state.ints[109]) >= (state.ints[216])) &&
					(y <= (((state.viewHeight - 24 - 15) + state.ints[213]) + 0)) &&
					(y >= ((state.ints[213]) + 0))) {
				state.drawTitle(state.labels[i], x - state.ints[216], y - state.ints[213]);
			}
		}
	}

	public void paintGrid(int centerX, int centerY) {
		int midX = centerX - state.ints[216] + (state.tileSprites[1].width() >> 1);
		int midY = centerY - state.ints[213] + (state.tileSprites[1].height() >> 1);
		int x = midY - midX;
		int y = midY + midX;
		state.sprites[27].drawLine(0, midY, state.tileWidth, midY);
		state.sprites[27].drawLine(midX, 0, midX, state.viewHeight);
		// These are lines of slope 1 and -1 through (midX, midY). With midX 40 and midY 30, the
		// first starts at (0, -10).
		state.sprites[27].drawLine(0, x, state.tileWidth, x + state.tileWidth);
		state.sprites[27].drawLine(0, y, state.tileWidth, -state.tileWidth + y);
		x = midY - (midX >> 1);
		y = midY + (midX >> 1);
		int z = midY - (midX << 1);
		int u = midY + (midX << 1);
		// The same is done with slopes of 1/2 and 2.
		state.sprites[27].drawLine(0, x, state.tileWidth, (state.tileWidth >> 1) + x);
		state.sprites[27].drawLine(0, y, state.tileWidth, -(state.tileWidth >> 1) + y);
		state.sprites[27].drawLine(0, z, state.tileWidth, (state.tileWidth << 1) + z);
		state.sprites[27].drawLine(0, u, state.tileWidth, -(state.tileWidth << 1) + u);
	}

	/**
	 * x and y are world pixels, and the scroll offset is subtracted here.
	 */
	public void paintFlags(int x, int y, int i) {
		int numIcons = 0;
		if (((state.flags[i] & 64) >> 6) == 1) {
			state.flagSprite.paint(state.sprites[27], x - state.ints[216] , y - state.ints[213]);
		}
		if ((state.flags[i] & 1) == 1) {
			numIcons++;
		}
		// Masks 2, 4 and 16 share one slot because only one of them is drawn below.
		if ((((state.flags[i] & 2) >> 1) == 1) ||
		    (((state.flags[i] & 4) >> 2) == 1) ||
			(((state.flags[i] & 16) >> 4) == 1)) {
			numIcons++;
		}
		if (((state.flags[i] & 8) >> 3) == 1) {
			numIcons++;
		}

 		int iw = state.iconSprites[0].width();
 		// icons are centred horizontally on x, 2 pixels apart
 		int iconStartX = x - ((numIcons * iw + ((numIcons - 1)* 2)) >> 1);
		y = y + 6;
		
		if ((state.flags[i] & 1) == 1) {
			state.sprites[27].drawSprite(state.iconSprites[0], iconStartX - state.ints[216], y - state.ints[213], 0, 0, state.iconSprites[0].width(), state.iconSprites[0].height());
			iconStartX = iconStartX + state.iconSprites[0].width() + 2;
		}
		if (((state.flags[i] & 8) >> 3) == 1) {
			state.sprites[27].drawSprite(state.iconSprites[2], iconStartX - state.ints[216], y - state.ints[213], 0, 0, state.iconSprites[2].width(), state.iconSprites[2].height());
			iconStartX = iconStartX + state.iconSprites[2].width() + 2;
		}
		// Of masks 4, 2 and 16, only the first one set is drawn, in that order.
		if (((state.flags[i] & 4) >> 2) == 1) {
			state.sprites[27].drawSprite(state.iconSprites[3], iconStartX - state.ints[216], y - state.ints[213], 0, 0, state.iconSprites[3].width(), state.iconSprites[3].height());
			iconStartX = iconStartX + state.iconSprites[3].width() + 2;
		} else if (((state.flags[i] & 2) >> 1) == 1) {
			state.sprites[27].drawSprite(state.iconSprites[1], iconStartX - state.ints[216], y - state.ints[213], 0, 0, state.iconSprites[1].width(), state.iconSprites[1].height());
			iconStartX = iconStartX + state.iconSprites[1].width() + 2;
		} else if (((state.flags[i] & 16) >> 4) == 1) {
			state.sprites[27].drawSprite(state.iconSprites[4], iconStartX - state.ints[216], y - state.ints[213], 0, 0, state.iconSprites[4].width(), state.iconSprites[4].height());
		}
	}

	public void findFirstMatch() {
		state.ints[69] = 0;
		// If no unit has codes[0], only ints[69] changes.
		for (int i = 0; i < state.ints[101]; i++) {
			if (state.unitCodes[i] == state.codes[state.ints[69]]) {
				state.ints[15] = i;
				clampPosition();
				// This copy follows clampPosition, so it takes ints[18] and ints[14] as that call
				// leaves them.
				state.ints[216] = state.ints[18];
				state.ints[213] = state.ints[14];

				state.ints[36] = -1;

				state.currentLabel = state.labels[state.ints[15]];
				break;
			}
		}
	}
	
	/**
	 * Moves to the next code, wrapping to 0, without moving the scroll. If no unit has that code,
	 * ints[15] and currentLabel keep their old values.
	 */
	public void advanceCursor() {
		state.ints[69] = state.ints[69] + 1;
		state.ints[36] =  -1;

		if (state.ints[69] >= state.codes.length) {
			state.ints[69] = 0;
		}
		for (int i = 0; i < state.ints[101]; i++) {
			if (state.unitCodes[i] == state.codes[state.ints[69]]) {
				state.ints[15] = i;
				state.currentLabel = state.labels[state.ints[15]];
				break;
			}
		}
	}
}
