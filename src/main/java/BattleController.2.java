public class BattleController {

	private static BattleController instance;
	private GameState state;

	// Applies the queued actions for this frame, then advances the clock.
	public void update(int i) {
		// Handles each of the values[239] queued entries in state.modes; flags[22] selects which
		// set of actions applies.
		for (int iBat = 0; iBat < state.values[239]; iBat++) {
			if (!state.flags[22]) {
				switch (state.modes[iBat]) {
				case 5:
				case 7:
					SoundPlayer.getInstance(state).play(6003);
					state.flags[34] = false;

					WorldScreen.getInstance(state).leaveMenu();

					state.sprites[74] = state.sprites[70];

					state.values[36] = -1;

					CanvasView.getInstance(state).clearLayers();
					CanvasView.getInstance(state).drawBackground();
					CanvasView.getInstance(state).repaint(0, 0, state.width, state.height);

					WorldScreen.getInstance(state).refresh();
					WorldScreen.getInstance(state).resume();
					break;

				case 4:

					if (state.flags[43]) {
						SoundPlayer.getInstance(state).play(6002);
						state.flags[34] = false;
						state.flags[66] = false;

						state.sprites[74] = state.sprites[70];

						state.values[36] = -1;
						// Tiles 0, 3, 16, 34, 56 and 74 set values[161] to 0, tiles 1 and 2 set it
						// to their own number, and any other tile opens as an item.
						if (state.values[71] == 0) {
							WorldScreen.getInstance(state).returnToMap();
							state.values[161] = 0;
						} else if (state.values[71] == 1) {
							WorldScreen.getInstance(state).returnToMap();
							state.values[161] = 1;

						} else if (state.values[71] == 2) {
							WorldScreen.getInstance(state).returnToMap();
							state.values[161] = 2;
						} else if (state.values[71] == 3) {
							WorldScreen.getInstance(state).returnToMap();
							state.values[161] = 0;
						} else if (state.values[71] == 16) {
							WorldScreen.getInstance(state).returnToMap();
							state.values[161] = 0;
						} else if (state.values[71] == 34) {
							WorldScreen.getInstance(state).returnToMap();
							state.values[161] = 0;
						} else if (state.values[71] == 56) {
							WorldScreen.getInstance(state).returnToMap();
							state.values[161] = 0;
						} else if (state.values[71] == 74) {
							WorldScreen.getInstance(state).returnToMap();
							state.values[161] = 0;
						} else {
							WorldScreen.getInstance(state).openItem(state.values[71]);
						}

					}
					// The screen is redrawn even when flags[43] is off, but WorldScreen is
					// refreshed only when it is on.
					CanvasView.getInstance(state).clearLayers();
					CanvasView.getInstance(state).drawBackground();
					CanvasView.getInstance(state).repaint(0, 0, state.width, state.height);
					if (state.flags[43])
						WorldScreen.getInstance(state).refresh();
					break;

				case 3:
					SoundPlayer.getInstance(state).play(6004);
					scanFrom(1);
					break;

				case 2:
					SoundPlayer.getInstance(state).play(6004);
					scanFrom(-1);
					break;

				case 1:
					// values[55] wraps within 1..12: stepping down from 1 gives 12.
					state.values[55]--;
					if (state.values[55] <= 0)
						state.values[55] = 12;

					state.values[71] = 1;

					// Slot 7 selects tile 2; every other slot selects tile 1.
					if (state.values[55] == 7)
						state.values[71] = 2;
					scanFrom(1);

					SoundPlayer.getInstance(state).play(6004);
					break;

				case 0:
					// Stepping up from 12 gives 1.
					state.values[55]++;
					if (state.values[55] >= 13)
						state.values[55] = 1;

					state.values[71] = 1;

					if (state.values[55] == 7)
						state.values[71] = 2;

					scanFrom(1);
					SoundPlayer.getInstance(state).play(6004);
					break;
				}

			} else {
				switch (state.modes[iBat]) {
				case 5:
				case 7:
					SoundPlayer.getInstance(state).play(6003);
					state.flags[34] = false;

					WorldScreen.getInstance(state).leaveMenu();

					state.sprites[74] = state.sprites[70];

					fetchNext();
					begin();

					WorldScreen.getInstance(state).refresh();
					CanvasView.getInstance(state).clearLayers();

					CanvasView.getInstance(state).drawBackground();
					CanvasView.getInstance(state).repaint(0, 0, state.width, state.height);
					WorldScreen.getInstance(state).refresh();
					WorldScreen.getInstance(state).resume();
					break;

				case 4:
					SoundPlayer.getInstance(state).play(6002);
					if (state.flags[3]) {
						state.credits -= 500;
						state.values[102]++;
						fetchNext();
					}
					break;
				}
			}
		}

		// The clock advances once per call, after all queued entries, whether or not any were
		// queued.
		state.time += i;

	}

	// Tile info panel: selector arrows, stat rows and the title bar at the bottom.
	public void drawPanel2() {
		int offset = WorldScreen.getInstance(state).arrowOffset();
		int x;
		int y;
		int h3;
		int h;
		int w;
		int shrink = 0;
		int adj = 3;

		// For a 240-pixel width: w2 = 240 - 15 = 225 and x = 7; h2 is half the height but at least
		// 160.
		int w2 = state.width - (state.width >> 4);
		int h2 = state.height >> 1;

		if (h2 < 160) {
			h2 = 160;
		}

		x = (state.width - w2) >> 1;
		y = (state.height - h2) >> 1;

		w = (w2 >> 1) + adj;

		state.renderer.setColor(0xebde85);

		state.renderer.fillRect(x, y, w2, h2);
		state.drawFrame(x - 1, y - 1, w2 + adj, h2 + 2);

		int obj = state.values[55];

		// Slots 8..12 map to 373..377, 7 to 74, 6 to 378 and 0 to 40; slots 1..5 become 75..79.
		if (obj == 8)
			obj = 373;
		else if (obj == 9)
			obj = 374;
		else if (obj == 10)
			obj = 375;
		else if (obj == 11)
			obj = 376;
		else if (obj == 12)
			obj = 377;
		else if (obj == 7)
			obj = 74;
		else if (obj == 6)
			obj = 378;
		else if (obj == 0)
			obj = 40;
		else
			obj += 74;

		int spr_offset = 0;

		// Tiles whose field 12 is negative, at least 100 or one of the listed codes take their
		// frame from the block starting at 315.
		if (state.tileData[state.values[71]][12] >= 100 || state.tileData[state.values[71]][12] == 10
				|| state.tileData[state.values[71]][12] == 11
				|| state.tileData[state.values[71]][12] == 12
				|| state.tileData[state.values[71]][12] == 13
				|| state.tileData[state.values[71]][12] == 14
				|| state.tileData[state.values[71]][12] == 75
				|| state.tileData[state.values[71]][12] == 65
				|| state.tileData[state.values[71]][12] == 94
				|| state.tileData[state.values[71]][12] == 18 || state.tileData[state.values[71]][12] < 0)
			spr_offset = 63 * 5;

		int half = state.tileSize() >> 1;
		// Shift binds looser than addition, so this is (3 * tileSize) >> 1; a 16-pixel tile gives
		// 24.
		int h1 = state.tileSize() + state.tileSize() + state.tileSize() >> 1;
		drawDialog(x + adj + (adj >> 1), y + state.tileSize(), w2 - (adj << 1) - (adj >> 1), h1 + (state.tileSize() >> 2), obj, 1);

		int dlgX = x + adj + (state.tileSize() << 1);
		int dlgW = w2 - (adj << 1) - (state.tileSize() << 2);
		int dlgY = y + (state.tileSize() << 1) + ((state.tileSize() >> 1) + half);

		drawDialog(dlgX, dlgY, dlgW, h1 + (state.tileSize() >> 2), (spr_offset + ((state.tileData[state.values[71]][6]) * 2)), 1);

		if (!state.flags[22]) {
			state.renderer.drawImage(state.sprites[8], dlgX + offset - state.sprites[8].width() - (adj >> 1), dlgY + 2, 20);
			state.renderer.drawImage(state.sprites[5], dlgX + dlgW - offset + (adj >> 1), dlgY + 2, 20);

		}

		if (!state.flags[22]) {
			state.renderer.drawImage(state.sprites[20], x, y + (state.tileSize() >> 1) + offset, 20);
			state.renderer.drawImage(state.sprites[9], x, y + (state.tileSize() << 1) + half - offset, 20);
		}

		h3 = y + state.tileSize() + ((state.tileSize() << 1) + state.tileSize()) + (state.tileSize() << 1);

		// Screens shorter than 160 pixels move the first popup up by half a tile and skip the
		// second popup.
		if (state.height < 160) {
			shrink = 1;
			h3 -= state.tileSize() >> 1;
		}

		drawPopup(x + adj + 2, h3, w, 72);

		// Mode 80 draws the popups without bars.
		if (state.values[193] != 80) {
			int value = state.tileData[state.values[71]][4];
			// stored as a signed byte, read back as 0..255
			if (value < 0)
				value += 256;
			state.drawBar(value * 10, x + 2 + w - adj, h3, 24);
		}

		state.renderer.setClip(0, 0, state.width, state.height);

		if (shrink == 0) {
			h3 += state.tileSize() + state.tileSize();
			drawPopup(x + adj + 2, h3, w, 73);
			if (state.values[193] != 80)
				state.drawBar(state.tileData[state.values[71]][5], x + 2 + w - adj, h3, 24);
			state.renderer.setClip(0, 0, state.width, state.height);
		}

		h = state.sprites[44].height();

		int tmp_y = y + h2 - h - state.tileSize();

		state.values[47] = state.width - state.sprites[44].width() - (adj << 2) - (adj << 1) - (x << 1);
		// Substituting values[47] from the line above, the shifted term is always 6 >> 1 = 3, so
		// the title image always starts at x + 6.
		int top_x = x + adj + ((state.width - state.sprites[44].width() - state.values[47] - (adj << 2) - (x << 1)) >> 1);
		state.renderer.drawImage(state.sprites[44], top_x, tmp_y, 20);
		top_x += state.sprites[44].width();

		state.renderer.setColor(0xe3bd7f);
		state.renderer.setFillColor(0xe3bd7f);
		state.renderer.fillRect(top_x, tmp_y, state.values[47] + (adj << 1), h);

		// values[76], [77], [47] and [34] hold the title bar's position, width and height;
		// setLevel and drawStatus read them, so this panel must be drawn before either is called.
		state.values[76] = top_x + adj;
		state.values[77] = tmp_y;
		state.values[34] = h;

		state.drawPanel(state.values[193], state.values[76], state.values[77] + (state.tileSize() >> 1), state.values[47], state.values[34],
				state.values[11], 3);
	}

	public void loadSprites() {
		state.sprites[54] = new Sprite2(state.assets, state);
		state.sprites[54].load("POPUPB");

		state.sprites[73] = new Sprite2(state.assets, state);
		state.sprites[73].load("BORDER");
	}

	public void setLevel(int i) {
		state.values[193] = i;
		state.values[11] = 0;
		state.values[43] = state.fitWidth(i, state.values[47] - 6);
		state.timer = 0;

		// Number of text rows that fit in the title bar: with a height of 40 and 16-pixel tiles,
		// (40 - 2) / 19 = 2.
		state.values[25] = (state.values[34] - 2) / (state.tileSize() + 3);

	}

	public void drawStatus() {
		state.drawPanel(state.values[193], (state.values[76] + 3), ((state.values[77] + 1)), (state.values[47] - 6),
				state.values[34] - 2, state.values[11], 20);

	}

	public void drawPopup(int x, int y, int w, int obj) {
		int w2 = state.sprites[54].width();
		// The 6 pixels are the three 2-pixel bands drawn below, so the popup ends up exactly as
		// tall as the sprite.
		int h = state.sprites[54].height() - 6;

		state.renderer.drawImage(state.sprites[54], x + w - w2, y, 20);

		state.renderer.setColor(0xd7a157);
		state.renderer.setFillColor(0xd7a157);
		state.renderer.fillRect(x, y, w - w2, 2);
		y += 2;
		state.renderer.setColor(0xe3bd7f);
		state.renderer.setFillColor(0xe3bd7f);
		state.renderer.fillRect(x, y, w - w2, h);

		state.renderer.setColor(0xd7a157);
		state.renderer.setFillColor(0xd7a157);
		state.renderer.fillRect(x, y, 2, h);

		y += h;

		state.renderer.setColor(0xd7a157);
		state.renderer.setFillColor(0xd7a157);
		state.renderer.fillRect(x, y, w - w2, 2);

		y += 2;

		state.renderer.setColor(0x000000);
		state.renderer.setFillColor(0x000000);
		state.renderer.fillRect(x, y, w - w2, 2);
		// After the three steps of y, y - 4 - h is back at the popup's original top.
		state.drawText(obj, x + 6, y - 4 - h, 20);
		state.renderer.setClip(0, 0, state.width, state.height);

	}

}
