/*
 * Runs a framed panel with a meter and a four-way selection pad on top of a shared GameState. It
 * lays out geometry into canvas.vars, draws the panel and pad, turns queued events into meter
 * steps or slot selections, and passes a chosen key on to ActionController or BattleController.
 * The methods share no fields of their own: they talk only through fixed indices in canvas.vars,
 * canvas.flags, canvas.slots and canvas.sprites. vars[255] is a shared tick that the event loops
 * add to and that nextOffset and nextFlashColor fold into a range. After processCommands confirms
 * a slot and sets flags[65], drawPanels calls setSlotColor, whose nextFlashColor later
 * replays the stored slot through chooseSlot.
 */
import javax.microedition.lcdui.Graphics;

public class ActionHandler {
	/**
	 * Single shared instance; the canvas passed to the first getInstance call is kept for the life
	 * of the program.
	 */
	private static ActionHandler instance;
	private GameState canvas;

	private ActionHandler(GameState canvas) {
		this.canvas = canvas;
	}

	/**
	 * Only the first call uses its argument; later calls return the existing instance even if a
	 * different GameState is passed.
	 */
	public static ActionHandler getInstance(GameState canvas) {
		if (instance == null) {
			instance = new ActionHandler(canvas);
		}
		return instance;
	}

	/**
	 * Computes meter geometry for drawAbout. For width 240, height 320 and lineHeight 16:
	 * vars[47]=168, vars[34]=160-96=64, vars[76]=((240-180)>>1)+6=36 (the subtraction binds before
	 * the shift) and vars[77]=80+80=160.
	 */
	public void layoutAbout() {
		int[] vars = canvas.vars;
		vars[135] = 0;
		// vars[159] must already be set, as openAbout does before calling this, because it
		// becomes the text id vars[193].
		vars[193] = vars[159];
		canvas.flags[56] = true;
		vars[47] = canvas.screenWidth * 3 / 4 - 12;
		vars[34] = (canvas.screenHeight >> 1) - canvas.lineHeight() * 6;
		vars[76] = (canvas.screenWidth - canvas.screenWidth * 3 / 4 >> 1) + 6;
		vars[77] = (canvas.screenHeight >> 2) + canvas.lineHeight() * 5;
		// The +6 and +2 are undone right after setText, so anything reading vars[47] and vars[34]
		// during setText sees the larger values while drawAbout later sees the originals.
		vars[47] += 6;
		vars[34] += 2;
		BattleController.getInstance(canvas).setText(vars[193]);
		vars[47] -= 6;
		vars[34] -= 2;
		// Clears the label that setSlotLabel writes, so no stale label survives a fresh
		// panel.
		vars[36] = -1;
	}

	/**
	 * Draws a panel three quarters of the screen wide and half as tall, centred; for 240x320 it
	 * fills x=30, y=80, 180 wide and 160 high, with the box drawn 3 pixels larger on every side.
	 */
	public void drawAbout() {
		// The bob offset moves the two scroll markers in opposite directions: it is added below
		// the upper marker and subtracted above the lower one.
		int offset = GameController.getInstance(canvas).bobOffset();
		canvas.renderer.setColor(16706089);
		canvas.renderer.setPenColor(16706089);
		canvas.renderer.fillRect((canvas.screenWidth - canvas.screenWidth * 3 / 4) / 2,
				canvas.screenHeight >> 2, canvas.screenWidth * 3 / 4, canvas.screenHeight / 2);
		canvas.drawFrame((canvas.screenWidth - canvas.screenWidth * 3 / 4) / 2 - 3, (canvas.screenHeight >> 2) - 3,
				canvas.screenWidth * 3 / 4 + 6, canvas.screenHeight / 2 + 6);
		// vars[235] and vars[94] hold text ids that openAbout sets, here drawn as the centred
		// title and the left-aligned body line.
		canvas.drawTextById(canvas.vars[235], canvas.screenWidth / 2, (canvas.screenHeight >> 2) + (canvas.lineHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
		if (canvas.host.demoMode) {
			canvas.drawText(canvas.host.getText(412), canvas.screenWidth >> 1, (canvas.screenHeight >> 2) + (canvas.lineHeight() << 1), Graphics.TOP | Graphics.HCENTER);
		}
		canvas.drawTextById(canvas.vars[94], (canvas.screenWidth - canvas.screenWidth * 3 / 4) / 2 + 6, (canvas.screenHeight >> 2) + canvas.lineHeight() * 3, Graphics.TOP | Graphics.LEFT);
		canvas.drawText(canvas.version, canvas.screenWidth - ((canvas.screenWidth - canvas.screenWidth * 3 / 4) / 2 + 6), (canvas.screenHeight >> 2) + canvas.lineHeight() * 3, Graphics.TOP | Graphics.RIGHT);
		// Restores a full-screen clip so the marker sprites are not cut off by a clip left by
		// earlier drawing.
		canvas.renderer.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		// The upper marker appears only when vars[135] is above zero, and the lower one only while
		// it is below vars[43]-vars[25]. These are the same bounds processAboutCommands keeps.
		if (canvas.vars[135] != 0) {
			canvas.renderer.drawAnchored(canvas.sprites[20],
					canvas.screenWidth >> 1, (canvas.screenHeight >> 2) + canvas.lineHeight() * 3
							+ canvas.lineHeight() + offset,
					Graphics.TOP | Graphics.HCENTER);
		}
		if (canvas.vars[135] < canvas.vars[43] - canvas.vars[25]) {
			canvas.renderer.drawAnchored(canvas.sprites[9],
					canvas.screenWidth >> 1, (canvas.screenHeight >> 2) + (canvas.screenHeight >> 1)
							- (canvas.lineHeight() >> 1) - offset,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
		// Passes the text id, the geometry from layoutAbout and the current position vars[135] to
		// drawWrappedText.
		canvas.drawWrappedText(canvas.vars[193],
				canvas.vars[76], canvas.vars[77], canvas.vars[47], canvas.vars[34],
				canvas.vars[135], Graphics.TOP | Graphics.LEFT, true);
	}

	/**
	 * Reads the first vars[239] queued events. Codes 0 and 1 step vars[135] down or up, clamped to
	 * the range 0 to vars[43]-vars[25]. Codes 5 and 7 close the panel. Any other code is ignored.
	 */
	public void processAboutCommands(int delta) {
		int[] vars = canvas.vars;
		vars[255] += delta;
		for (int i = 0; i < vars[239]; ++i) {
			switch (canvas.commands[i]) {
			case 0:
				if (vars[135] > 0) {
					--vars[135];
				}
				break;
			case 1:
				if (vars[135] < vars[43]
						- vars[25]) {
					++vars[135];
				}
				break;
			case 5:
			case 7:
				// Clearing flags[60] undoes the flag openAbout sets, and the full repaint erases
				// the panel.
				canvas.flags[60] = false;
				canvas.flags[5] = false;
				GameEngine.getInstance(canvas).invalidate(0, 0,
						canvas.screenWidth, canvas.screenHeight);
				break;
			}
		}
	}

	/**
	 * Only when vars[111] is 1 does resuming also move vars[146] to 12.
	 */
	public void resume() {
		canvas.pauseState = 1;
		if (canvas.vars[111] == 1) {
			canvas.vars[146] = 12;
		}
	}

	public void playTone() {
		canvas.host.onAction(71);
	}

	public void pause() {
		canvas.pauseState = 0;
	}

	/**
	 * Acts only on the pauseState values 0 and 1 that pause and resume write; any other value
	 * leaves everything unchanged.
	 */
	public void restoreState() {
		if (canvas.pauseState == 1) {
			canvas.vars[146] = 12;
		} else if (canvas.pauseState == 0) {
			ActionController.getInstance(canvas).finish();
			canvas.vars[146] = 13;
			canvas.flags[36] = true;
		}
	}

	public void saveGame() {
		canvas.vars[110] = 0;
		// flags[24] is raised only for the length of the sync, the same bracket setSound uses.
		canvas.flags[24] = true;
		// At the pause menu (19) syncState writes the mode bits as they stand. The menu opens only
		// over a level in play, so the save is a game in progress, free play (flags[54]) or not.
		canvas.modeA = 1;
		canvas.modeB = canvas.flags[54] ? 1 : 0;
		GameController.getInstance(canvas).syncAll(true);
		canvas.flags[24] = false;
	}

	/**
	 * Sets the title and body text ids and the text source before layoutAbout, which copies
	 * vars[159] into vars[193]. It then repaints the whole screen and raises flags[60], which
	 * processAboutCommands clears again.
	 */
	public void openAbout() {
		canvas.vars[235] = 283;
		canvas.vars[94] = 284;
		// The version string is upper-cased here and drawn right-aligned by drawAbout.
		canvas.version = canvas.host.midlet2.getAppProperty("MIDlet-Version").toUpperCase();
		canvas.vars[159] = 285;
		layoutAbout();
		GameEngine.getInstance(canvas).invalidate(0, 0, canvas.screenWidth, canvas.screenHeight);
		canvas.flags[60] = true;
	}

	public void openHelpBook() {
		canvas.vars[91] = 2;
		// Overrides the text id that layoutAbout copies from vars[159].
		canvas.vars[193] = 65;
		ActionController.getInstance(canvas).showHelpPage();
	}

	/**
	 * Sound off always stops the music. Sound on starts music 6001 only when vars[146] is 15 or 9;
	 * any other sound on is only saved. For example, on with vars[146] at 20 skips both branches,
	 * saves, then moves vars[146] to 13.
	 */
	public void setSound(boolean on) {
		canvas.flags[24] = true;
		canvas.scheduleEvent(10);
		canvas.flags[37] = on;
		if (canvas.vars[146] == 15) {
			if (!on) {
				GameController.getInstance(canvas).stopSound();
			} else {
				canvas.host.soundEnabled = true;
				GameController.getInstance(canvas).playSound(6001);
			}
		} else if (!on) {
			GameController.getInstance(canvas).stopSound();
		} else if (canvas.vars[146] == 9) {
			canvas.host.soundEnabled = true;
			GameController.getInstance(canvas).playSound(6001);
		}
		GameController.getInstance(canvas).syncState(true, true);
		if (canvas.vars[146] == 20) {
			canvas.flags[36] = true;
			canvas.vars[146] = 13;
		}
		canvas.flags[24] = false;
	}

	/**
	 * A level of -1 starts a new game instead of loading a numbered level.
	 */
	public void startLevel(byte level) {
		canvas.vars[146] = 13;
		canvas.selectPending = false;
		canvas.flags[36] = false;
		if (level != -1) {
			canvas.flags[54] = false;
			canvas.vars[180] = level;
			canvas.vars[96] = GameEngine.getInstance(canvas)
					.resetAndLoad(canvas.vars[180]);
		} else {
			canvas.flags[54] = true;
			// flags[15] works once: the new game is seeded from vars[88] and the flag is cleared.
			// On that path vars[96] keeps its previous value.
			if (canvas.flags[15]) {
				GameEngine.getInstance(canvas).initNewGame(
						canvas.vars[88]);
				canvas.flags[15] = false;
			} else {
				canvas.vars[96] = GameEngine.getInstance(canvas)
						.initNewGame(-1);
			}
			canvas.vars[180] = level;
		}
		// With flags[30] set, the timer is reloaded to 5000 on every level start.
		if (canvas.flags[30]) {
			canvas.timer = 5000;
		}
	}

	/**
	 * Replaces twenty sprites with remapped copies, then resets the pad state: no selection,
	 * collapsed phase, no flashing and a zero flash count. setSlotLabel compares sprites by
	 * reference, so slots must hold the objects stored here for their actions to resolve.
	 */
	public void initKeys() {
		canvas.sprites[52] = canvas.remapSprite(canvas.sprites[52],
				(short) 25352, (byte) -1, canvas.palette);
		canvas.sprites[64] = canvas.remapSprite(canvas.sprites[64],
				(short) 25354, (byte) -1, canvas.palette);
		canvas.sprites[22] = canvas.remapSprite(canvas.sprites[22],
				(short) 25355, (byte) -1, canvas.palette);
		canvas.sprites[33] = canvas.remapSprite(canvas.sprites[33],
				(short) 25356, (byte) -1, canvas.palette);
		canvas.sprites[24] = canvas.remapSprite(canvas.sprites[24],
				(short) 25357, (byte) -1, canvas.palette);
		canvas.sprites[49] = canvas.remapSprite(canvas.sprites[49],
				(short) 25365, (byte) -1, canvas.palette);
		canvas.sprites[50] = canvas.remapSprite(canvas.sprites[50],
				(short) 25351, (byte) -1, canvas.palette);
		canvas.sprites[46] = canvas.remapSprite(canvas.sprites[46],
				(short) 25359, (byte) -1, canvas.palette);
		canvas.sprites[14] = canvas.remapSprite(canvas.sprites[14],
				(short) 25368, (byte) -1, canvas.palette);
		canvas.sprites[69] = canvas.remapSprite(canvas.sprites[69],
				(short) 25363, (byte) -1, canvas.palette);
		canvas.sprites[57] = canvas.remapSprite(canvas.sprites[57],
				(short) 25360, (byte) -1, canvas.palette);
		canvas.sprites[67] = canvas.remapSprite(canvas.sprites[67],
				(short) 25367, (byte) -1, canvas.palette);
		canvas.sprites[75] = canvas.remapSprite(canvas.sprites[75],
				(short) 25366, (byte) -1, canvas.palette);
		canvas.sprites[62] = canvas.remapSprite(canvas.sprites[62],
				(short) 25362, (byte) -1, canvas.palette);
		canvas.sprites[51] = canvas.remapSprite(canvas.sprites[51],
				(short) 25361, (byte) -1, canvas.palette);
		canvas.sprites[56] = canvas.remapSprite(canvas.sprites[56],
				(short) 25364, (byte) -1, canvas.palette);
		canvas.sprites[68] = canvas.remapSprite(canvas.sprites[68],
				(short) 25358, (byte) -1, canvas.palette);
		canvas.sprites[63] = canvas.remapSprite(canvas.sprites[63],
				(short) 25353, (byte) -1, canvas.palette);
		canvas.sprites[61] = canvas.remapSprite(canvas.sprites[61],
				(short) 25349, (byte) -1, canvas.palette);
		canvas.sprites[58] = canvas.remapSprite(canvas.sprites[58], 
				(short) 25350, (byte) -1, canvas.palette);
		canvas.vars[44] = -1;
		canvas.flags[2] = false;
		canvas.flags[65] = false;
		canvas.vars[225] = 0;
	}

	/**
	 * A code of -1 is dropped, and every code is ignored while the confirm flash (flags[65]) runs.
	 * Otherwise the code goes to ActionController when vars[146] is 9 and to BattleController in
	 * every other state.
	 */
	public void chooseSlot(int slotIndex) {
		if (slotIndex == -1) {
			return;
		}
		// -2 bypasses the slot check
		if (slotIndex == -2 || canvas.slots[slotIndex] != null) {
			if (!canvas.flags[65]) {
				// Outside stage 5, or for codes 0 and 2 and the bypass code -2, the selection and
				// the expanded phase are cleared. In stage 5, codes 1 and 3 are kept in
				// vars[44]; for example, stage 5 with code 3 stores 3 and leaves flags[12] as it
				// was.
				if (canvas.stage != 5 || slotIndex == 0 || slotIndex == 2 || slotIndex == -2) {
					canvas.flags[12] = false;
					canvas.flags[2] = false;
					canvas.vars[44] = -1;
				} else {
					canvas.vars[44] = slotIndex;
				}
				if (canvas.vars[146] == 9) {
					ActionController.getInstance(canvas).handleAction(slotIndex);
				} else {
					BattleController.getInstance(canvas).handleEvent(slotIndex);
				}
			}
		}
	}

	/**
	 * Compares by reference in order and stops at the first match. If nothing matches, vars[36]
	 * keeps its previous value. sprites[4] and sprites[22] both give 103.
	 */
	public void setSlotLabel(Sprite2 sprite) {
		if (sprite == canvas.sprites[52]) {
			canvas.vars[36] = 99;
		} else if (sprite == canvas.sprites[64]) {
			canvas.vars[36] = 100;
		} else if (sprite == canvas.sprites[49]) {
			canvas.vars[36] = 101;
		} else if (sprite == canvas.sprites[33]) {
			canvas.vars[36] = 102;
		} else if (sprite == canvas.sprites[4]) {
			canvas.vars[36] = 103;
		} else if (sprite == canvas.sprites[24]) {
			canvas.vars[36] = 104;
		} else if (sprite == canvas.sprites[50]) {
			canvas.vars[36] = 105;
		} else if (sprite == canvas.sprites[46]) {
			canvas.vars[36] = 106;
		} else if (sprite == canvas.sprites[14]) {
			canvas.vars[36] = 109;
		} else if (sprite == canvas.sprites[69]) {
			canvas.vars[36] = 110;
		} else if (sprite == canvas.sprites[57]) {
			canvas.vars[36] = 112;
		} else if (sprite == canvas.sprites[67]) {
			canvas.vars[36] = 113;
		} else if (sprite == canvas.sprites[75]) {
			canvas.vars[36] = 114;
		} else if (sprite == canvas.sprites[62]) {
			canvas.vars[36] = 107;
		} else if (sprite == canvas.sprites[51]) {
			canvas.vars[36] = 108;
		} else if (sprite == canvas.sprites[68]) {
			if (canvas.vars[150] == 8
					&& canvas.vars[146] == 9) {
				canvas.vars[36] = 123;
			} else if (canvas.vars[150] == 7
					&& canvas.vars[146] == 9) {
				canvas.vars[36] = 122;
			} else {
				canvas.vars[36] = 111;
			}
		} else if (sprite == canvas.sprites[61]) {
			canvas.vars[36] = 115;
		} else if (sprite == canvas.sprites[58]) {
			canvas.vars[36] = 116;
		} else if (sprite == canvas.sprites[22]) {
			canvas.vars[36] = 103;
		}
	}

	void redraw() {
		drawPanels();
	}

	/**
	 * Draws nothing when all four slots are empty. Slot 0 sits left of centre, 2 right, 1 above
	 * and 3 below.
	 */
	public void drawPanels() {
		if (canvas.slots[0] == null && canvas.slots[1] == null
				&& canvas.slots[2] == null && canvas.slots[3] == null) {
			return;
		}
		// The tick drives the layout. Until nextOffset sets flags[2], each slot shows only the top
		// half of sprites[17], clipped and moving out by the offset. After that the slots sit at a
		// fixed 30 pixels from centre with icons and arrows.
		int offset = nextOffset();
		int shift = 0;
		// On screens shorter than 220 pixels, and only in state 10, the whole pad moves down 10
		// pixels.
		if (canvas.vars[146] == 10
				&& canvas.screenHeight < 220) {
			shift = 10;
		}
		if (!canvas.flags[2]) {
			canvas.renderer.setColor(16706089);
			canvas.renderer.setPenColor(16706089);
			if (canvas.slots[0] != null) {
				canvas.renderer.setClip(
						canvas.screenWidth / 2 - 15 + 3 - offset,
						canvas.screenHeight / 2 - 15 + 3 + shift,
						canvas.sprites[17].width(),
						canvas.sprites[17].height() >> 1);
				canvas.renderer.drawAnchored(canvas.sprites[17],
						canvas.screenWidth / 2 - 15 + 3 - offset,
						canvas.screenHeight / 2 - 15 + 3 + shift,
						Graphics.TOP | Graphics.LEFT);
			}
			canvas.renderer.setColor(16706089);
			canvas.renderer.setPenColor(16706089);
			if (canvas.slots[2] != null) {
				canvas.renderer.setClip(
						canvas.screenWidth / 2 - 15 + 3 + offset,
						canvas.screenHeight / 2 - 15 + 3 + shift,
						canvas.sprites[17].width(),
						canvas.sprites[17].height() >> 1);
				canvas.renderer.drawAnchored(canvas.sprites[17],
						canvas.screenWidth / 2 - 15 + 3 + offset,
						canvas.screenHeight / 2 - 15 + 3 + shift,
						Graphics.TOP | Graphics.LEFT);
			}
			canvas.renderer.setColor(16706089);
			canvas.renderer.setPenColor(16706089);
			if (canvas.slots[1] != null) {
				canvas.renderer.setClip(
						canvas.screenWidth / 2 - 15 + 3,
						canvas.screenHeight / 2 - 15 + 3 - offset + shift,
						canvas.sprites[17].width(),
						canvas.sprites[17].height() >> 1);
				canvas.renderer.drawAnchored(canvas.sprites[17],
						canvas.screenWidth / 2 - 15 + 3,
						canvas.screenHeight / 2 - 15 + 3 - offset + shift,
						Graphics.TOP | Graphics.LEFT);
			}
			canvas.renderer.setColor(16706089);
			canvas.renderer.setPenColor(16706089);
			if (canvas.slots[3] != null) {
				canvas.renderer.setClip(
						canvas.screenWidth / 2 - 15 + 3,
						canvas.screenHeight / 2 - 15 + 3 + offset + shift,
						canvas.sprites[17].width(),
						canvas.sprites[17].height() >> 1);
				canvas.renderer.drawAnchored(canvas.sprites[17],
						canvas.screenWidth / 2 - 15 + 3,
						canvas.screenHeight / 2 - 15 + 3 + offset + shift,
						Graphics.TOP | Graphics.LEFT);
			}
			if (canvas.vars[146] == 9) {
				GameEngine.getInstance(canvas).invalidate(
						canvas.screenWidth / 2 - 15 - offset,
						canvas.screenHeight / 2 - 15 - offset - 24 + shift, 90, 90);
			}
		} else {
			if (canvas.slots[0] != null) {
				canvas.renderer.setClip(
						canvas.screenWidth / 2 - 15 - 30 + 2,
						canvas.screenHeight / 2 - 15 + 2 + shift,
						canvas.sprites[17].width(),
						canvas.sprites[17].height() >> 1);
				// The selected slot draws sprites[17] raised by half its height, so the same clip
				// shows the sprite's lower half instead. setSlotColor then picks the current
				// colour.
				if (canvas.vars[44] != 0) {
					canvas.renderer.drawAnchored(canvas.sprites[17],
							canvas.screenWidth / 2 - 15 - 30 + 2,
							canvas.screenHeight / 2 - 15 + 2 + shift,
							Graphics.TOP | Graphics.LEFT);
				} else {
					canvas.renderer.drawAnchored(canvas.sprites[17],
							canvas.screenWidth / 2 - 15 - 30 + 2,
							canvas.screenHeight / 2 - 15 + 2 + shift
									- (canvas.sprites[17].height() >> 1),
							Graphics.TOP | Graphics.LEFT);
					setSlotColor();
				}
				canvas.renderer.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
				canvas.renderer.drawAnchored(canvas.slots[0],
						canvas.screenWidth / 2 - 15 - 30 + 15 - 1,
						canvas.screenHeight / 2 - 15 + 15 - 1 + shift,
						Graphics.HCENTER | Graphics.VCENTER);
				// The arrow's distance from the icon is (offset-30)/3+1,
				// which is 1 at offset 30; at offset 24 it is -6/3+1=-1, because integer division
				// truncates toward zero.
				canvas.renderer.drawAnchored(canvas.sprites[8],
						canvas.screenWidth / 2 - 15 - 30 + 30 - 7 + 6
								+ ((offset - 30) / 3 + 1),
						canvas.screenHeight / 2 - 15 + 15 - 1 + shift, Graphics.VCENTER | Graphics.LEFT);
			}
			if (canvas.slots[2] != null) {
				canvas.renderer.setClip(
						canvas.screenWidth / 2 - 15 + 30 + 2,
						canvas.screenHeight / 2 - 15 + 2 + shift,
						canvas.sprites[17].width(),
						canvas.sprites[17].height() >> 1);
				if (canvas.vars[44] != 2) {
					canvas.renderer.drawAnchored(canvas.sprites[17],
							canvas.screenWidth / 2 - 15 + 30 + 2,
							canvas.screenHeight / 2 - 15 + 2 + shift,
							Graphics.TOP | Graphics.LEFT);
				} else {
					canvas.renderer.drawAnchored(canvas.sprites[17],
							canvas.screenWidth / 2 - 15 + 30 + 2,
							canvas.screenHeight / 2 - 15 + 2 + shift
									- (canvas.sprites[17].height() >> 1),
							Graphics.TOP | Graphics.LEFT);
					setSlotColor();
				}
				canvas.renderer.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
				canvas.renderer.drawAnchored(canvas.slots[2],
						canvas.screenWidth / 2 - 15 + 30 + 15 - 1,
						canvas.screenHeight / 2 - 15 + 15 - 1 + shift,
						Graphics.HCENTER | Graphics.VCENTER);
				canvas.renderer.drawAnchored(canvas.sprites[5],
						canvas.screenWidth / 2 - 15 + 30 - ((offset - 30) / 3 + 1),
						canvas.screenHeight / 2 - 15 + 15 - 1 + shift,
						Graphics.VCENTER | Graphics.RIGHT);
			}
			if (canvas.slots[1] != null) {
				canvas.renderer.setClip(
						canvas.screenWidth / 2 - 15 + 2,
						canvas.screenHeight / 2 - 15 - 30 + 2 + shift,
						canvas.sprites[17].width(),
						canvas.sprites[17].height() >> 1);
				if (canvas.vars[44] != 1) {
					canvas.renderer.drawAnchored(canvas.sprites[17],
							canvas.screenWidth / 2 - 15 + 2,
							canvas.screenHeight / 2 - 15 - 30 + 2 + shift,
							Graphics.TOP | Graphics.LEFT);
				} else {
					canvas.renderer.drawAnchored(canvas.sprites[17],
							canvas.screenWidth / 2 - 15 + 2,
							canvas.screenHeight / 2 - 15 - 30 + 2 + shift
									- (canvas.sprites[17].height() >> 1),
							Graphics.TOP | Graphics.LEFT);
					setSlotColor();
				}
				canvas.renderer.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
				canvas.renderer.drawAnchored(canvas.slots[1],
						canvas.screenWidth / 2 - 15 + 15 - 1,
						canvas.screenHeight / 2 - 15 - 30 + 15 - 1 + shift,
						Graphics.HCENTER | Graphics.VCENTER);
				canvas.renderer.drawAnchored(canvas.sprites[20],
						canvas.screenWidth / 2,
						canvas.screenHeight / 2 - 15 - 30 + 30 - 7 + 6
								+ ((offset - 30) / 3 + 1) + shift,
						Graphics.TOP | Graphics.HCENTER);
			}
			if (canvas.slots[3] != null) {
				canvas.renderer.setClip(
						canvas.screenWidth / 2 - 15 + 2,
						canvas.screenHeight / 2 - 15 + 30 + 2 + shift,
						canvas.sprites[17].width(),
						canvas.sprites[17].height() >> 1);
				if (canvas.vars[44] != 3) {
					canvas.renderer.drawAnchored(canvas.sprites[17],
							canvas.screenWidth / 2 - 15 + 2,
							canvas.screenHeight / 2 - 15 + 30 + 2 + shift,
							Graphics.TOP | Graphics.LEFT);
				} else {
					canvas.renderer.drawAnchored(canvas.sprites[17],
							canvas.screenWidth / 2 - 15 + 2,
							canvas.screenHeight / 2 - 15 + 30 + 2 + shift
									- (canvas.sprites[17].height() >> 1),
							Graphics.TOP | Graphics.LEFT);
					setSlotColor();
				}
				canvas.renderer.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
				canvas.renderer.drawAnchored(
						canvas.slots[3],
						(canvas.screenWidth >> 1) - 15 + 15
								- 1,
						(canvas.screenHeight >> 1) - 15 + 30 + 15
								- 1 + shift, Graphics.HCENTER | Graphics.VCENTER);
				canvas.renderer.drawAnchored(
						canvas.sprites[9],
						canvas.screenWidth >> 1,
						(canvas.screenHeight >> 1) - 15 + 30
								- 1
								- ((offset - 30) / 3 + 1)
								+ shift, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		// Fills a strip 4 pixels tall (17-13) starting 17 pixels above the bottom edge.
		canvas.renderer.setColor(7251712);
		canvas.renderer.setPenColor(7251712);
		canvas.renderer.fillRect(0, canvas.screenHeight - 17, canvas.screenWidth,
				17 - 13);
		// In state 9, marks a 90x90 area around the pad for repaint so the animation keeps
		// refreshing.
		if (canvas.vars[146] == 9) {
			GameEngine.getInstance(canvas).invalidate(
					(canvas.screenWidth >> 1) - 15 - offset,
					(canvas.screenHeight >> 1) - 15 - offset
							- 24, 90, 90);
		}
	}

	/**
	 * Uses a fixed colour normally. During the confirm flash it takes the colour from
	 * nextFlashColor, which also counts flashes and can fire the selection.
	 */
	public void setSlotColor() {
		if (!canvas.flags[65]) {
			canvas.renderer.setColor(16575020);
			canvas.renderer.setPenColor(16575020);
		} else {
			int color = nextFlashColor();
			canvas.renderer.setColor(color);
			canvas.renderer.setPenColor(color);
		}
	}

	/**
	 * Events 0 to 3 select slots 1, 3, 0 and 2 (up, down, left, right by their drawn positions)
	 * and are ignored when that slot is empty. Event 4 confirms only if a slot is selected. Events
	 * 5 and 7 cancel.
	 */
	public void processCommands(int delta) {
		int[] vars = canvas.vars;
		vars[255] += delta;
		for (int i = 0; i < vars[239]; ++i) {
			// The check runs per event, so once event 4 sets flags[65], the remaining events in
			// the same batch are skipped.
			if (!canvas.flags[65]) {
				switch (canvas.commands[i]) {
				case 0:
					if (canvas.slots[1] != null) {
						vars[44] = 1;
						setSlotLabel(canvas.slots[1]);
						GameController.getInstance(canvas).playSound(6004);
					}
					break;
				case 1:
					if (canvas.slots[3] != null) {
						vars[44] = 3;
						setSlotLabel(canvas.slots[3]);
						GameController.getInstance(canvas).playSound(6004);
					}
					break;
				case 2:
					if (canvas.slots[0] != null) {
						vars[44] = 0;
						setSlotLabel(canvas.slots[0]);
						GameController.getInstance(canvas).playSound(6004);
					}
					break;
				case 3:
					if (canvas.slots[2] != null) {
						vars[44] = 2;
						setSlotLabel(canvas.slots[2]);
						GameController.getInstance(canvas).playSound(6004);
					}
					break;
				case 4:
					if (vars[44] != -1) {
						// Zeroing the tick starts the flash at the beginning of its colour cycle.
						vars[255] = 0;
						canvas.flags[65] = true;
						GameController.getInstance(canvas).playSound(6002);
					}
					break;
				case 7:
				case 5:
					vars[255] = 0;
					canvas.flags[65] = false;
					// flags[65] is cleared before the call, so chooseSlot does not ignore the -2
					// bypass code.
					chooseSlot(-2);
					GameController.getInstance(canvas).playSound(6003);
					break;
				}
			}
		}
	}

	/**
	 * Folds the tick into 0..99; the first half gives one colour and the second half the other.
	 * vars[225] goes up on every call made in the first half, not once per cycle, so the time
	 * needed to reach 4 depends on how often drawing runs.
	 */
	public int nextFlashColor() {
		int[] vars = canvas.vars;
		vars[255] = Math.abs(vars[255] % 100);
		// after four flashes the selection is confirmed
		if (vars[225] == 4) {
			// The flag is cleared before chooseSlot, because chooseSlot ignores every key while
			// flags[65] is set.
			canvas.flags[65] = false;
			vars[225] = 0;
			chooseSlot(vars[44]);
		}
		if (vars[255] < 50) {
			++vars[225];
			return 16575020;
		}
		return 16706089;
	}

	/**
	 * Folds the tick into 0..499 and maps it to an offset: above 200 gives 30, 81..200 gives 29,
	 * 51..80 gives 26, and anything lower gives 24. For example, a tick of 730 becomes 230, which
	 * gives 30 and sets flags[2]. This method never clears flags[2].
	 */
	public int nextOffset() {
		int[] vars = canvas.vars;
		vars[255] = Math.abs(vars[255] % 500);
		if (vars[255] > 200) {
			canvas.flags[2] = true;
			return 30;
		}
		if (vars[255] > 80) {
			return 29;
		}
		if (vars[255] > 50) {
			return 26;
		}
		return 24;
	}

	// Copies a base pattern and replaces byte triples matching each substitution's filter.
	public byte[] remapBytes(byte[] input, byte current, short[] subst) {
		// The copy leaves out the last four bytes of the base pattern.
		byte[] remappedBytes = new byte[canvas.patterns[current].length - 4];
		for (int i = 0; i < remappedBytes.length; ++i) {
			remappedBytes[i] = canvas.patterns[current][i];
		}
		// Entries of -1 are skipped. The high byte of the absolute value chooses the frame set,
		// and the low byte chooses the frame, stored one slot further on. For example, 258
		// (0x0102) selects set 1 and reads its region from frames[1][3].
		for (int s = 0; s < subst.length; ++s) {
			if (subst[s] != -1) {
				int index = Math.abs(subst[s]);
				int frameSet = index >> 8 & 255;
				int frameIndex = index & 255;
				byte[] filter = canvas.frames[frameSet][0];
				// A substitution applies only when the first byte of its filter names the same
				// pattern index as current.
				if (filter[0] == current) {
					byte[] mask = new byte[canvas.frames[frameSet][frameIndex + 1].length];
					byte[] region = canvas.frames[frameSet][frameIndex + 1];
					// Each filter triple after the first byte is compared with every 3-aligned
					// triple of the copy, and a triple can match more than one filter entry.
					for (int j = 1; j < filter.length - 1; j += 3) {
						for (int k = 0; k < remappedBytes.length; k += 3) {
							if (remappedBytes[k] == filter[j]
									&& remappedBytes[k + 1] == filter[j + 1]
									&& remappedBytes[k + 2] == filter[j + 2]) {
								// All three bytes of a matched triple are set to the same region
								// byte, the one at the filter triple's own offset minus one.
								for (int p = 0; p < 3; ++p) {
									remappedBytes[k + p] = region[j - 1];
								}
							}
						}
					}
				}
			}
		}
		return remappedBytes;
	}
}
