import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing level 1 on the map: the calendar and upkeep, hazards and staff, messages, the report, the book; the rules behind them. */
public class PlayTest
{
	private Object game;
	private int[] vars;
	private boolean[] flags;

	/** Level 1 from the main menu of a new phone, at play on its map. */
	private void levelOne() throws Exception
	{
		game = Emulator.levelOne();
		vars = Emulator.vars(game);
		flags = (boolean[]) Emulator.get(game, "flags");
	}

	private Object instance(String type) throws Exception
	{
		return Emulator.instance(game, type);
	}

	/** Row 6 of the catalogue (two by two, upkeep 5, hazards take it) built at x, y. */
	private void build(int x, int y) throws Exception
	{
		vars[150] = 7;
		assertEquals(true, Emulator.call(instance("ActionController"), "place", 6, x, y));
	}

	/** The week ends on the next frame. */
	private void endWeek() throws Exception
	{
		int week = vars[178];
		Emulator.set(game, "stepTicks", 4990L);
		for (int i = 0; i < 100 && vars[178] == week; i++)
			Thread.sleep(10);
	}

	private static boolean waitFor(boolean[] flags, int i, boolean value) throws Exception
	{
		for (int n = 0; n < 300 && flags[i] != value; n++)
			Thread.sleep(10);
		return flags[i] == value;
	}

	@Test
	public void levelOneRunsAMonthPaysUpkeepAndKeepsItsHq() throws Exception
	{
		levelOne();
		short[] tiles = (short[]) Emulator.get(game, "tiles");
		assertEquals(1, vars[211]);
		assertEquals(1, vars[206]);
		assertEquals(106, ((byte[]) Emulator.get(game, "unitKinds"))[0]);
		build(10, 10);
		int money = (Integer) Emulator.get(game, "balance");
		Emulator.set(game, "weekOfMonth", 4);
		int month = vars[237];
		endWeek();
		assertEquals(month + 1, vars[237]);
		assertEquals(1, Emulator.get(game, "weekOfMonth"));
		assertEquals(money - 5, Emulator.get(game, "balance"));
		assertEquals(332, tiles[1 * 20 + 1]);
		assertEquals(1, tiles[0]);                    // the weekly HQ redraw stays on the HQ
		Thread.sleep(200);
		Emulator.shot("target/play-month.png");
	}

	@Test
	public void aUnitCatchesInTheEventWeekAndStaffIsSentToIt() throws Exception
	{
		levelOne();
		for (int x = 10; x < 18; x += 2)
			build(x, 10);
		vars[224] = 1500;                             // tier 2 score: units catch
		vars[85] = 99999;                             // and the level's target still far off
		vars[181] = vars[178] + 1;
		endWeek();
		assertTrue(waitFor(flags, 40, true));
		assertEquals(139, vars[193]);
		Emulator.shot("target/play-hazard.png");
		int unit = ((int[]) Emulator.get(game, "slotUnit"))[0];
		assertTrue(unit >= 1 && unit <= 4);
		byte[] cellFlags = (byte[]) Emulator.get(game, "cellFlags");
		assertEquals(1, cellFlags[unit] & 1);
		Thread.sleep(2500);                           // the shaking ground's message comes too
		while (flags[40])
			Emulator.key(Emulator.RIGHT_SOFT);        // each closes at once
		vars[102] = 1;
		vars[226] = 10 + (unit - 1) * 2;
		Emulator.set(game, "cursorY", 10);
		Emulator.key(Emulator.FIRE);
		assertEquals(0, vars[102]);
		assertEquals(1, vars[107]);
		assertEquals(0x20, cellFlags[unit] & 0x20);
		assertFalse(flags[12]);
	}

	@Test
	public void staffSentToATakenCellAreBusyUntilItsEffectEnds() throws Exception
	{
		levelOne();
		Emulator.call(game, "onHide");                // the test steps the effect itself
		byte[] cell = (byte[]) Emulator.get(game, "pendingCell");
		cell[0] = 5;
		cell[1] = 5;
		Emulator.set(game, "effectTimer", 3);
		vars[102] = 0;
		vars[107] = 1;
		for (int i = 0; i < 3; i++)
			Emulator.call(instance("GameView"), "updateTimers");
		assertEquals(1, vars[102]);
		assertEquals(0, vars[107]);
	}

	/** A unit beside a taken cell catches when alive, in row 0 too, and not when its health is gone. */
	@Test
	public void aTakenCellsNeighboursCatchWhileAliveInAnyRow() throws Exception
	{
		levelOne();
		Emulator.call(game, "onHide");
		vars[150] = 7;                                // row 8: one cell, not a path's code
		Object actions = instance("ActionController");
		assertEquals(true, Emulator.call(actions, "place", 8, 10, 0));
		assertEquals(true, Emulator.call(actions, "place", 8, 14, 10));
		int top = (Integer) Emulator.call(actions, "unitAt", 10, 0);
		int dead = (Integer) Emulator.call(actions, "unitAt", 14, 10);
		((int[]) Emulator.get(game, "unitHealth"))[dead] = 0;
		Object view = instance("GameView");
		Emulator.call(view, "tryAttachCell", 10, 0);
		Emulator.call(view, "tryAttachCell", 14, 10);
		byte[] cellFlags = (byte[]) Emulator.get(game, "cellFlags");
		assertEquals(1, cellFlags[top] & 1);
		assertEquals(0, cellFlags[dead] & 1);
	}

	@Test
	public void aMeterLowForTheSecondMonthBringsItsAdviceInTheMessageBox() throws Exception
	{
		levelOne();
		Emulator.set(game, "countA", 1);
		vars[99] = 10;                                // morale below 39
		Emulator.set(game, "weekOfMonth", 4);
		endWeek();
		assertTrue(waitFor(flags, 40, true));
		assertEquals(316, vars[193]);
		assertEquals(2, Emulator.get(game, "countA"));
		Emulator.key(Emulator.FIRE);                  // too soon: it stays 1.5 s at least
		assertTrue(flags[40]);
		Thread.sleep(1600);
		Emulator.key(Emulator.FIRE);
		assertFalse(flags[40]);
		assertEquals(9, vars[146]);
	}

	@Test
	public void theHqPadOpensTheReportWhichPagesAndCloses() throws Exception
	{
		levelOne();
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.DOWN);                  // the HQ at 1,1
		Emulator.key(Emulator.FIRE);
		assertTrue(flags[12]);
		Emulator.key(Emulator.DOWN);                  // the report
		assertEquals(108, vars[36]);
		Emulator.key(Emulator.FIRE);
		assertTrue(waitFor(flags, 21, true));
		assertFalse(flags[12]);
		Thread.sleep(200);
		assertEquals(219, vars[36]);
		Emulator.key(Emulator.FIRE);
		assertEquals(1, vars[93]);
		Thread.sleep(200);
		assertEquals(220, vars[36]);
		Emulator.shot("target/play-report.png");
		Emulator.key(Emulator.FIRE);
		assertEquals(0, vars[93]);
		Emulator.key(Emulator.LEFT_SOFT);
		assertFalse(flags[21]);
		assertEquals(9, vars[146]);
	}

	@Test
	public void theHelpBookOpensOnTheMapPagesThroughTheObjectiveAndCloses() throws Exception
	{
		levelOne();
		Emulator.call(instance("ActionHandler"), "openHelpBook");
		assertTrue(flags[5]);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.LEFT);
		assertEquals(0, vars[91]);
		assertEquals(234, vars[193]);                 // the objective of level 1
		Emulator.key(Emulator.LEFT);
		assertEquals(8, vars[91]);
		Emulator.key(Emulator.LEFT_SOFT);
		assertFalse(flags[5]);
		assertEquals(9, vars[146]);                   // the soft key does not also open the menu
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, vars[226]);                   // the map has the keys again
	}

	@Test
	public void theCalendarRollsWeeksIntoMonthsAndMonthsIntoYears() throws Exception
	{
		levelOne();
		Emulator.set(game, "paused", true);
		Object engine = instance("GameEngine");
		Emulator.set(game, "weekOfMonth", 3);
		Emulator.set(game, "stepTicks", 0L);
		vars[237] = 12;
		int weeks = vars[178], months = vars[149], year = vars[245];
		Emulator.call(engine, "advanceTime", 4999);
		assertEquals(weeks, vars[178]);
		Emulator.call(engine, "advanceTime", 1);
		assertEquals(weeks + 1, vars[178]);
		assertEquals(4, Emulator.get(game, "weekOfMonth"));
		Emulator.call(engine, "advanceTime", 5000);
		assertEquals(1, Emulator.get(game, "weekOfMonth"));
		assertEquals(1, vars[237]);
		assertEquals(year + 1, vars[245]);
		assertEquals(months + 1, vars[149]);
	}

	@Test
	public void bankruptcyRules() throws Exception
	{
		game = Emulator.startGame();
		vars = Emulator.vars(game);
		Object engine = instance("GameEngine");
		Emulator.set(game, "balance", -250);
		assertEquals(false, Emulator.call(engine, "isGameOver"));
		Emulator.set(game, "balance", -251);
		assertEquals(true, Emulator.call(engine, "isGameOver"));
		Emulator.set(game, "balance", -3001);
		vars[45] = -1;
		vars[178] = 100;
		assertEquals(false, Emulator.call(engine, "checkTimeout"));
		assertEquals(100, vars[45]);
		vars[178] = 131;
		assertEquals(false, Emulator.call(engine, "checkTimeout"));
		vars[178] = 132;
		assertEquals(true, Emulator.call(engine, "checkTimeout"));
		Emulator.set(game, "balance", -3000);
		assertEquals(false, Emulator.call(engine, "checkTimeout"));
		assertEquals(-1, vars[45]);
	}

	@Test
	public void tierThresholds() throws Exception
	{
		levelOne();
		Emulator.set(game, "paused", true);
		Object engine = instance("GameEngine");
		int[][] cases = { { 0, 0, 4 }, { 350, 0, 4 }, { 351, 1, 4 }, { 1000, 1, 4 }, { 1001, 2, 9 }, { 2000, 2, 9 },
				{ 2001, 3, 15 }, { 4800, 3, 15 }, { 4801, 4, 22 } };
		for (int[] c : cases)
		{
			vars[224] = c[0];
			Emulator.call(engine, "updateDifficulty");
			assertEquals("score " + c[0], c[1], vars[207]);
			assertEquals("score " + c[0], c[2], vars[133]);
		}
		assertEquals(4, vars[62]);
		vars[224] = 0;
		Emulator.call(engine, "updateDifficulty");
		assertEquals(0, vars[207]);
		assertEquals(4, vars[62]);                    // the highest tier reached stays
		// the tier asks for 5 visitors and all five come, next to the HQ on the path cell left of it
		((short[]) Emulator.get(game, "tiles"))[1] = 128;
		vars[224] = 400;
		Emulator.call(engine, "updateDifficulty");
		assertEquals(1, vars[207]);
		assertEquals(5, vars[231]);
	}
}
