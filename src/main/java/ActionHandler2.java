/**
 * Moves through and chooses the entries of the menu scene in state.currentScript. Each cell is a
 * short[]: cell[0] is its type, cell[1] its selected entry, and from index 2 come entries of three
 * shorts: text id, target scene and action code (in the icon menu the third short is the icon).
 * Keys reach every cell of the scene through GameController.moveInCell (a step of dx rows and dy
 * columns) and chooseCell (choose the selected entry).
 */
public class ActionHandler2 {

	private static ActionHandler2 instance = null;
	private GameState state;

	private ActionHandler2(GameState state) {
		this.state = state;
	}

	/**
	 * The state argument is used only on the first call. Later calls return the same handler and
	 * ignore it.
	 */
	public static ActionHandler2 getInstance(GameState state) {
		if (instance == null) {
			instance = new ActionHandler2(state);
		}
		return instance;
	}

	/**
	 * Commands 0 to 3: dx steps rows (up -1, down 1) and dy columns (left -1, right 1). Like
	 * setScreen, vars[95] holds the index of the cell being run and goes back to -1 afterwards.
	 */
	public void move(int dx, int dy) {
		short[][] script = state.currentScript;
		for (int i = 0; i < script.length; i++) {
			state.vars[95] = i;
			GameController.getInstance(state).moveInCell(script[i], dx, dy);
		}
		state.vars[95] = -1;
	}

	/**
	 * Command 4 chooses. Once a choice has opened another scene, the rest of the old scene's cells
	 * are left alone.
	 */
	public void choose() {
		short[][] script = state.currentScript;
		for (int i = 0; i < script.length && script == state.currentScript; i++) {
			state.vars[95] = i;
			GameController.getInstance(state).chooseCell(script[i]);
		}
		state.vars[95] = -1;
	}

	/**
	 * Command 5, the left soft key, goes back one scene where the scene allows it: the entry
	 * handlers clear flags[42] for the start-up sound prompt and for the text screens that show
	 * only the right soft key.
	 */
	public void back() {
		if (state.flags[42]) {
			GameController.getInstance(state).playSound(6003);
			GameController.getInstance(state).setScreen(-1);
		}
	}

	/**
	 * Command 7, the right soft key, carries the choosing label (vars[36]: 291 on lists, 294 on
	 * text), so it chooses as command 4 does.
	 */
	public void chooseBySoftKey() {
		choose();
	}

	/**
	 * Types 1 and 4. A level list (type 4) shows the level number cell[1] on each row but row 0,
	 * which GameController.enterLevelList offers only with a saved campaign game; so the chosen level
	 * is cell[1] - 1, or the saved level vars[180] on row 0. Action code 2 starts it, and from row
	 * 0 the level reads the saved game back once it has loaded (GameState.loadLevel).
	 */
	public void chooseEntry(short[] cell) {
		state.continuePending = cell[0] == 4 && cell[1] == 0;
		if (cell[1] == 0) {
			state.selected = state.vars[180];
		} else {
			state.selected = cell[1] - 1;
		}
		GameController.getInstance(state).runAction(cell[cell[1] * 3 + 4]);
		goToTarget(cell);
	}

	/**
	 * Types 3, 9 and 10, and the end of every choice: go to the entry's target scene (-1 back, below
	 * -1 leave). A target equal to the current scene stays where it is. Text screens run their
	 * action when entered (GameController.enterText), so it is not run again here, but for the
	 * pause menu's quit text (scene 3 or 4): with a saved game in progress (modeA 1) it waits, and
	 * runs its action when chosen.
	 */
	public void goToTarget(short[] cell) {
		if (cell[0] == 3 && state.modeA != 0 && state.vars[111] == 1 && (state.sceneId == 3 || state.sceneId == 4) && cell[1] == 0) {
			GameController.getInstance(state).runAction(cell[cell[1] * 3 + 4]);
		}
		GameController.getInstance(state).playSound(6002);
		int target = cell[cell[1] * 3 + 3];
		if (target != state.sceneId) {
			GameController.getInstance(state).setScreen(target);
		}
	}

	/**
	 * Type 2, the free-play list. Its row 0 is offered only with a saved free-play game (see
	 * stepFreePlayList); choosing it raises flags[15], so that ActionHandler.startLevel(-1) rebuilds
	 * that game from its seed vars[88], and the saved game is read back over it once it has loaded.
	 */
	public void chooseFreePlayEntry(short[] cell) {
		state.flags[15] = cell[1] == 0;
		state.continuePending = cell[1] == 0;
		GameController.getInstance(state).runAction(cell[cell[1] * 3 + 4]);
		goToTarget(cell);
	}

	/**
	 * Type 1: a step through the entries, wrapping round.
	 */
	public void stepList(short[] cell, int dx, int dy) {
		stepEntry(cell, dx, dy);
		// GameView.drawItemList passes over entries 1 and 4 of the main menu's first list, so the
		// selection does too.
		if (state.sceneId == 0 && state.vars[111] == 2 && (cell[1] == 1 || cell[1] == 4)) {
			stepEntry(cell, dx, dy);
		}
		GameController.getInstance(state).playSound(6004);
	}

	/**
	 * Type 2: as type 1, but row 0 is passed over unless the saved game is a free-play one (modeA
	 * and modeB both 1), the same rule GameController.enterFreePlayList applies on entry.
	 */
	public void stepFreePlayList(short[] cell, int dx, int dy) {
		stepEntry(cell, dx, dy);
		if (cell[1] == 0 && !(state.modeA == 1 && state.modeB == 1)) {
			stepEntry(cell, dx, dy);
		}
		GameController.getInstance(state).playSound(6004);
	}

	/**
	 * Type 4: a step through the rows stepLevelEntry allows.
	 */
	public void stepLevelList(short[] cell, int dx, int dy) {
		stepLevelEntry(cell, dx, dy);
		GameController.getInstance(state).playSound(6004);
	}

	/**
	 * Types 3, 7, 9 and 10. Rows scroll: the records table (type 7) by its first rank vars[86],
	 * from 1 to 11 - vars[108], and text by its first line vars[143], from 0 to vars[43] -
	 * vars[25]; these are the bounds at which GameView draws the scroll arrows. Columns pick
	 * another entry of a cell that has several (the icon menu) and enter it again, which lays out
	 * its text.
	 */
	public void stepScroll(short[] cell, int dx, int dy) {
		if (dy != 0 && (cell.length - 2) / 3 > 1) {
			stepEntry(cell, 0, dy);
			GameController.getInstance(state).enterCell(cell);
		}
		if (cell[0] == 7) {
			if (dx < 0 && state.vars[86] > 1) {
				state.vars[86]--;
			}
			if (dx > 0 && state.vars[86] < 11 - state.vars[108]) {
				state.vars[86]++;
			}
		} else {
			if (dx < 0 && state.vars[143] > 0) {
				state.vars[143]--;
			}
			if (dx > 0 && state.vars[143] < state.vars[43] - state.vars[25]) {
				state.vars[143]++;
			}
		}
	}

	/**
	 * One row of a list (types 1 and 2): the selection moves by dx + dy entries, wrapping round.
	 * GameView.drawItemList draws a row, calls this, and draws the next entry, once for each of its
	 * vars[10] rows, so after a full list cell[1] is back where it started. Where GameView forces 5
	 * rows (the main menu's first scene), that scene must have 5 entries.
	 */
	public void stepEntry(short[] cell, int dx, int dy) {
		int count = (cell.length - 2) / 3;
		cell[1] = (short) ((cell[1] + dx + dy + count) % count);
	}

	/**
	 * One row of a level list (type 4): the selection moves by dx + dy rows, wrapping round within
	 * the rows GameView.drawLevelList shows: the unlocked levels 1 to vars[142], and row 0 only with
	 * a saved campaign game (modeA 1, modeB 0). It is called once for each of those rows, so after a
	 * full list cell[1] is back where it started.
	 */
	public void stepLevelEntry(short[] cell, int dx, int dy) {
		int first = (state.modeA == 1 && state.modeB == 0) ? 0 : 1;
		int count = state.vars[142] - first + 1;
		cell[1] = (short) (first + (cell[1] - first + dx + dy + count) % count);
	}
}
