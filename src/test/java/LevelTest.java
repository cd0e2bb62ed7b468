import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Starting a campaign level or free play from the main menu, and the level data the loader reads. */
public class LevelTest
{
	/** The game screen at the main menu of a new phone, after fire on the start-up sound prompt. */
	private static Object mainMenu() throws Exception
	{
		Object canvas = Emulator.start(null);
		assertTrue(Emulator.waitFor(canvas, "gameState", 11, 10000));
		for (int i = 0; i < 100 && Emulator.get(canvas, "gameScreen") == null; i++)
			Thread.sleep(10);
		Object game = Emulator.get(canvas, "gameScreen");
		assertTrue(waitForMode(game, 20));
		Emulator.key(Emulator.FIRE);
		assertTrue(waitForMode(game, 15));
		return game;
	}

	private static boolean waitForMode(Object game, int mode) throws Exception
	{
		for (int i = 0; i < 500; i++, Thread.sleep(10))
			if (((int[]) Emulator.get(game, "vars"))[146] == mode)
				return true;
		return false;
	}

	private static Object engine(Object game) throws Exception
	{
		return Emulator.instance(game, "GameEngine");
	}

	@Test
	public void levelOneFromTheMainMenuLoadsTheMapAndTheCursorMovesOnIt() throws Exception
	{
		Object game = mainMenu();
		Emulator.key(Emulator.FIRE);                  // Play
		Emulator.key(Emulator.FIRE);                  // Campaign
		Emulator.key(Emulator.DOWN);                  // level 1
		Emulator.key(Emulator.FIRE);
		assertTrue(waitForMode(game, 9));
		int[] vars = (int[]) Emulator.get(game, "vars");
		assertEquals(0, vars[180]);
		assertEquals(20, Emulator.get(game, "tileCols"));
		assertEquals(20, Emulator.get(game, "tileRows"));
		assertNotNull(((Object[]) Emulator.get(game, "sprites"))[27]);
		assertEquals(2500, Emulator.get(game, "balance"));
		for (int i = 0; i < 11; i++)
			Emulator.key(Emulator.RIGHT);
		Thread.sleep(200);
		assertEquals(11, vars[226]);
		assertEquals(-48, vars[139]);                 // cell 11 ends at 288, the panel at 240
		Emulator.shot("target/level1.png");
	}

	@Test
	public void freePlayFromTheMainMenuReachesPlay() throws Exception
	{
		Object game = mainMenu();
		Emulator.key(Emulator.FIRE);                  // Play
		Emulator.key(Emulator.DOWN);                  // free play
		Emulator.key(Emulator.FIRE);
		assertTrue(waitForMode(game, 9));
		int[] vars = (int[]) Emulator.get(game, "vars");
		assertEquals(-1, vars[180]);
		assertTrue(((boolean[]) Emulator.get(game, "flags"))[54]);
		assertTrue(vars[88] >= 2 && vars[88] <= 8);
		assertEquals(99999, vars[85]);
		assertEquals(20, Emulator.get(game, "tileCols"));
	}

	@Test
	public void eachLevelConfigurationGivesItsMapClockTargetMoneyAndMeters() throws Exception
	{
		Object game = mainMenu();
		Object engine = engine(game);
		int[] targets = { 300, 1450, 2500, 4000, 6000, 8000, 10000, 15000, 15000, 20000 };
		int[] vars = (int[]) Emulator.get(game, "vars");
		for (int n = 0; n < 10; n++)
		{
			assertEquals(5, Emulator.call(engine, "resetAndLoad", n));
			assertEquals(targets[n], vars[85]);
			assertEquals(2500 + 500 * n, Emulator.get(game, "balance"));
			assertEquals(2000, vars[245]);
			assertEquals(1, vars[237]);
			assertEquals(1, Emulator.get(game, "weekOfMonth"));
			assertEquals(4, vars[181]);
			assertEquals(40, vars[99]);
			assertEquals(10, vars[58]);
			assertEquals(3, ((byte[]) Emulator.get(game, "types")).length);
		}
	}
}
