import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The site map (vars[146] 10) on level 1, whose items are the player's own site (id 0) and two
 * rivals (ids 1 and 2), entered from the HQ's action pad.
 */
public class SiteMapTest
{
	private Object game;
	private Object battle;
	private int[] vars;
	private boolean[] flags;

	/** Level 1 from the main menu of a new phone, at play on the map. */
	private void levelOne() throws Exception
	{
		game = Emulator.levelOne();
		vars = Emulator.vars(game);
		flags = (boolean[]) Emulator.get(game, "flags");
		battle = Emulator.instance(game, "BattleController");
		// no week ends during the test
		Emulator.set(game, "stepTicks", 0L);
	}

	/** The game's updates stop while the test calls into it. */
	private void pause(boolean on) throws Exception
	{
		Emulator.set(game, "paused", on);
		Thread.sleep(200);
	}

	/** Stopped, with the site map's tables loaded. */
	private void loaded() throws Exception
	{
		pause(true);
		Emulator.call(battle, "loadSiteMap");
	}

	private static boolean waitFor(boolean[] flags, int i, boolean value) throws Exception
	{
		for (int n = 0; n < 300 && flags[i] != value; n++)
			Thread.sleep(10);
		return flags[i] == value;
	}

	private Object sprite(int i) throws Exception
	{
		return ((Object[]) Emulator.get(game, "sprites"))[i];
	}

	private Object[] slots() throws Exception
	{
		return (Object[]) Emulator.get(game, "slots");
	}

	/** Chooses the pad slot the key selects; the choice lands after the pad's four flashes. */
	private void choose(int key) throws Exception
	{
		Emulator.key(key);
		Emulator.key(Emulator.FIRE);
		assertTrue(waitFor(flags, 65, false));
		Thread.sleep(100);
	}

	@Test
	public void thePlayerMovesBetweenSitesPaysForAnActionOnARivalAndGoesBackToTheMap() throws Exception
	{
		levelOne();
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.DOWN);                  // the HQ at 1,1
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.RIGHT);                 // the site map
		assertEquals(102, vars[36]);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 10, 2000));
		assertEquals("1", Emulator.get(game, "currentLabel"));
		assertEquals(0, vars[69]);                    // the own site first
		assertEquals(0, vars[15]);
		Emulator.shot("target/sitemap.png");
		assertEquals(13936235, Emulator.screen().getRGB(20, 240) & 0xFFFFFF);   // the band

		Emulator.key(Emulator.LEFT);                  // the next site: rival 1 at 150, 60
		assertEquals(1, vars[69]);
		assertEquals(1, vars[15]);
		assertEquals(150 * 4 - 120, vars[18]);
		Emulator.key(Emulator.RIGHT);                 // back to the own site
		assertEquals(0, vars[69]);
		Emulator.key(Emulator.LEFT);
		Thread.sleep(500);
		assertEquals(480, vars[216]);                 // the view has eased over to it

		Emulator.key(Emulator.FIRE);                  // the pad on the rival
		assertTrue(flags[12]);
		assertEquals(0, Emulator.get(game, "stage"));
		assertSame(sprite(50), slots()[1]);
		assertSame(sprite(24), slots()[2]);
		Emulator.shot("target/sitemap-pad.png");
		choose(Emulator.UP);
		assertEquals(2, Emulator.get(game, "stage"));
		assertNull(slots()[2]);                       // no free staff, no staff action
		assertSame(sprite(69), slots()[1]);
		choose(Emulator.UP);
		assertEquals(4, Emulator.get(game, "stage"));
		choose(Emulator.RIGHT);                       // the action costs 500
		assertEquals(0, Emulator.get(game, "stage"));
		assertEquals(2000, Emulator.get(game, "balance"));
		assertEquals(8, ((byte[]) Emulator.get(game, "statusFlags"))[1] & 8);
		assertTrue(flags[40]);                        // its news
		assertEquals(155, vars[193]);
		Emulator.key(Emulator.RIGHT_SOFT);
		assertFalse(flags[40]);
		assertEquals(10, vars[146]);

		Emulator.key(Emulator.RIGHT_SOFT);            // back to the map of the level
		assertTrue(Emulator.waitForScreen(game, 9, 2000));
		Emulator.key(Emulator.RIGHT);
		assertEquals(2, vars[226]);

		int month = vars[149];                        // a few months of play, the poison counted down
		for (int i = 1; i <= 3; i++)
		{
			Emulator.set(game, "weekOfMonth", 4);
			Emulator.set(game, "stepTicks", 4990L);
			for (int n = 0; n < 100 && vars[149] != month + i; n++)
				Thread.sleep(10);
		}
		assertEquals(month + 3, vars[149]);
		assertEquals(9, ((int[]) Emulator.get(game, "poisonTimers"))[1]);
		assertEquals(9, vars[146]);
	}

	/** The staff amount of a rival's pad cancelled: no slot stays chosen, so fire waits for a choice. */
	@Test
	public void aCancelledAmountLeavesThePadWaitingForAChoice() throws Exception
	{
		levelOne();
		vars[102] = 2;                                // free staff, so the staff action is offered
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 10, 2000));
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.FIRE);                  // the pad on the rival
		choose(Emulator.UP);
		choose(Emulator.RIGHT);                       // the staff action: its amount
		assertEquals(5, Emulator.get(game, "stage"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(2, Emulator.get(game, "stage"));
		Emulator.key(Emulator.FIRE);
		assertFalse(flags[65]);
		choose(Emulator.UP);
		assertEquals(4, Emulator.get(game, "stage"));
	}

	@Test
	public void loadSiteMapReadsTheLinesNamesMarksAndSitesAndReleaseSiteMapDropsThem() throws Exception
	{
		levelOne();
		loaded();
		assertEquals(1, vars[124]);
		assertEquals(0x3060A0, ((int[]) Emulator.get(game, "lineColors"))[0]);
		assertEquals(1, ((int[]) Emulator.get(game, "groupSizes"))[0]);
		assertTrue(((boolean[][]) Emulator.get(game, "segmentFlags"))[0][0]);
		assertArrayEquals(new byte[] { 10, 60, (byte) 200 }, ((byte[][][]) Emulator.get(game, "lineX"))[0][0]);
		assertArrayEquals(new byte[] { 20, 90, (byte) 200 }, ((byte[][][]) Emulator.get(game, "lineY"))[0][0]);
		assertEquals(200, vars[248]);                 // the largest x and y at or above 128
		assertEquals(200, vars[247]);
		assertEquals(3, vars[156]);
		assertArrayEquals(new String[] { "1", "2", "3" }, (String[]) Emulator.get(game, "labels"));
		assertArrayEquals(new byte[] { 20, 80, (byte) 140 }, (byte[]) Emulator.get(game, "labelX"));
		assertEquals(2, vars[100]);
		assertArrayEquals(new byte[] { 0, 1 }, (byte[]) Emulator.get(game, "markKinds"));
		assertArrayEquals(new byte[] { 50, 120 }, (byte[]) Emulator.get(game, "markY"));
		assertEquals(3, vars[101]);
		assertArrayEquals(new int[] { 0, 1, 2 }, (int[]) Emulator.get(game, "ids"));
		assertArrayEquals(new byte[] { 20, (byte) 150, 80 }, (byte[]) Emulator.get(game, "siteX"));
		assertArrayEquals(new byte[] { 40, 60, (byte) 160 }, (byte[]) Emulator.get(game, "siteY"));
		// the first item's site is selected and the view is on it
		assertEquals(0, vars[69]);
		assertEquals(0, vars[15]);
		assertEquals("1", Emulator.get(game, "currentLabel"));
		assertEquals(0, vars[216]);
		for (Object s : (Object[]) Emulator.get(game, "markSprites"))
			assertNotNull(s);
		assertEquals(5, ((Object[]) Emulator.get(game, "iconSprites")).length);
		assertEquals(1, Emulator.get(game, "phase"));
		assertEquals(240, Emulator.call(sprite(27), "width"));
		assertEquals(320 - 24 - 15, Emulator.call(sprite(27), "height"));

		vars[69] = 2;
		Emulator.call(battle, "releaseSiteMap");
		assertNull(Emulator.get(game, "labels"));
		assertNull(Emulator.get(game, "ids"));
		assertNull(Emulator.get(game, "markSprites"));
		assertNull(Emulator.get(game, "slotKinds"));
		assertNull(sprite(27));
		assertEquals(0, vars[69]);
		Object engine = Emulator.instance(game, "GameEngine");
		Emulator.call(engine, "setViewBounds", 0, 24, 240, 320 - 24 - 15, 0, 0);
		pause(false);
	}

	@Test
	public void theMonthlyTimersRunOutStunPoisonAndDelayAndEnergyComesBack() throws Exception
	{
		levelOne();
		loaded();
		int[] ranges = (int[]) Emulator.get(game, "stunTimers");
		int[] limits = (int[]) Emulator.get(game, "poisonTimers");
		int[] counts = (int[]) Emulator.get(game, "freezeTimers");
		int[] drains = (int[]) Emulator.get(game, "drainValues");
		short[] counters = (short[]) Emulator.get(game, "counters");
		byte[] status = (byte[]) Emulator.get(game, "statusFlags");
		ranges[1] = 1;                                // a stun running out
		status[1] = 4 | 1;
		counts[1] = 2;                                // a drain for two months
		drains[1] = 50;
		vars[242] = 1000;
		limits[2] = 1;                                // a poison running out
		status[2] = 8;
		counters[0] = 1;                              // the own site's delay running out
		Emulator.call(battle, "updateTimers");
		assertEquals(0, ranges[1]);
		assertEquals(0, status[1] & 7);               // the stun ends with its drain bit
		assertEquals(1, counts[1]);
		assertEquals(0, Emulator.get(game, "drainTotal"));
		assertEquals(0, limits[2]);
		assertEquals(0, status[2]);
		assertEquals(0x20, status[0]);                // the delay is loaded again from its item
		assertEquals(0, counters[0]);
		assertEquals(0, vars[112]);
		assertTrue(flags[40]);                        // the news, one after another
		assertEquals(154, vars[193]);
		assertEquals(2, Emulator.get(game, "messageCount"));
		assertArrayEquals(new int[] { 156, 143 }, java.util.Arrays.copyOf((int[]) Emulator.get(game, "messages"), 2));

		status[1] = 1;                                // a drain takes from the first pool
		counts[1] = 2;
		Emulator.call(battle, "updateTimers");
		assertEquals(1, counts[1]);
		assertEquals(50, Emulator.get(game, "drainTotal"));
		assertEquals(500, vars[242]);
		Emulator.call(battle, "updateTimers");        // and ends
		assertEquals(0, counts[1]);
		assertEquals(0, status[1] & 1);

		status[1] = 0x40;                             // energy: 35 a site, to 100 at most
		counters[1] = 2;
		counters[2] = 2;
		vars[99] = 50;
		Emulator.call(battle, "regenerateEnergy");
		assertEquals(85, vars[99]);
		assertEquals(1, counters[1]);
		assertEquals(2, counters[2]);
		Emulator.call(battle, "regenerateEnergy");
		assertEquals(100, vars[99]);
		assertEquals(0, counters[1]);
		Emulator.call(battle, "regenerateEnergy");
		assertEquals(100, vars[99]);
		pause(false);
	}

	@Test
	public void handleEventPaysTheActionsFromMoneyAndStaffWithinTheStaffThereIs() throws Exception
	{
		levelOne();
		loaded();
		Emulator.set(game, "currentId", 0);
		vars[69] = 1;                                 // rival 1
		vars[15] = 1;
		byte[] status = (byte[]) Emulator.get(game, "statusFlags");

		Emulator.set(game, "stage", 2);               // a staff action needs free staff
		vars[102] = 0;
		Emulator.call(battle, "updateSprites");
		assertNull(slots()[2]);
		vars[102] = 2;
		Emulator.call(battle, "updateSprites");
		assertSame(sprite(68), slots()[2]);

		Emulator.call(battle, "handleEvent", 2);      // how many to send: no more than there are
		assertEquals(5, Emulator.get(game, "stage"));
		for (int i = 0; i < 3; i++)
			Emulator.call(battle, "handleEvent", 1);
		assertEquals(2, vars[112]);
		Emulator.call(battle, "handleEvent", 3);
		Emulator.call(battle, "handleEvent", 3);
		Emulator.call(battle, "handleEvent", 3);
		assertEquals(0, vars[112]);
		Emulator.call(battle, "handleEvent", 2);      // none sent: nothing paid
		assertEquals(0, Emulator.get(game, "stage"));
		assertEquals(2, vars[102]);
		assertEquals(0, status[1] & 2);

		Emulator.set(game, "stage", 5);
		Emulator.call(battle, "handleEvent", 1);
		Emulator.call(battle, "handleEvent", 2);      // one sent
		assertEquals(1, vars[102]);
		assertEquals(1, ((int[]) Emulator.get(game, "pending"))[1]);
		assertEquals(3, ((short[]) Emulator.get(game, "counters"))[1]);
		assertEquals(2, status[1] & 3);

		Emulator.set(game, "balance", 100);           // 500 is paid whatever the money
		Emulator.set(game, "stage", 4);
		Emulator.call(battle, "handleEvent", 2);
		assertEquals(-400, Emulator.get(game, "balance"));
		assertEquals(8, status[1] & 8);
		assertEquals(12, ((int[]) Emulator.get(game, "poisonTimers"))[1]);

		Emulator.set(game, "stage", 9);               // the item's own cost, 50
		Emulator.call(battle, "handleEvent", 2);
		assertEquals(-450, Emulator.get(game, "balance"));
		assertEquals(1, ((int[]) Emulator.get(game, "frozenFlags"))[1]);
		assertEquals(18, ((int[]) Emulator.get(game, "burnTimers"))[1]);
		assertEquals(0, Emulator.get(game, "stage"));

		Emulator.set(game, "stage", 4);               // any other slot steps back
		Emulator.call(battle, "handleEvent", 0);
		assertEquals(2, Emulator.get(game, "stage"));
		assertEquals(-450, Emulator.get(game, "balance"));
		pause(false);
	}
}
