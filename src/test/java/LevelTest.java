/*
 * Some tests reach play through the menus with Emulator's helpers and then read the game's fields.
 * Others call loader code directly: GameEngine's resetAndLoad for each of ten levels, and the
 * sprite cache's release path. NodeRing and ListNode are used from the test's own class loader
 * with no game running. The engine helper fetches the GameEngine singleton, which needs the game
 * object to build it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starting a campaign level or free play from the main menu, and the level data the loader reads. */
public class LevelTest
{
	private static Object engine(Object game) throws Exception
	{
		return Emulator.instance(game, "GameEngine");
	}

	@Test
	public void levelOneFromTheMainMenuLoadsTheMapAndTheCursorMovesOnIt() throws Exception
	{
		Object game = Emulator.levelOne();
		int[] vars = (int[]) Emulator.get(game, "vars");
		// vars[180] is 0 for the first campaign level, while free play leaves -1.
		assertEquals(0, vars[180]);
		assertEquals(20, Emulator.get(game, "tileCols"));
		assertEquals(20, Emulator.get(game, "tileRows"));
		assertNotNull(((Object[]) Emulator.get(game, "sprites"))[27]);
		assertEquals(2500, Emulator.get(game, "balance"));
		for (int i = 0; i < 11; i++)
			Emulator.key(Emulator.RIGHT);
		Thread.sleep(200);
		// Eleven RIGHT presses move the cursor column from 0 to 11. Cell 11 ends at 288, which is
		// 12 × 24, so the map is shifted by 240 − 288 = −48.
		assertEquals(11, vars[226]);
		assertEquals(-48, vars[139]);                 // cell 11 ends at 288, the panel at 240
		Emulator.shot("target/level1.png");
	}

	/** MapCache's ring of sprites, cut back to its size, and a sprite given no cache slot. */
	@Test
	public void theSpritePoolKeepsItsSizeAndReleasesASpriteWithNoSlot() throws Exception
	{
		final int[] destroyed = { 0 };
		// Each onDestroy bumps the counter, and createNode lets the ring make more nodes of this
		// type.
		class Node extends ListNode
		{
			public ListNode createNode()
			{
				return new Node();
			}

			public void onDestroy()
			{
				destroyed[0]++;
			}
		}
		NodeRing ring = new NodeRing(new Node(), 3, 3);
		ring.takeFirst();
		ring.unlink();                                // two nodes, under the size of 3
		assertEquals(0, destroyed[0]);
		// The head still links to another node, so the ring was left intact below its size.
		assertTrue(ring.head.next != ring.head);

		Object game = Emulator.startGame();
		Object cache = Emulator.get(game, "spriteLoader");
		Object sprite = Emulator.create(game, "Sprite", cache);
		// Slot −1 with loaded set sends releaseCache down the path for a sprite with no cache
		// slot; the call must not throw, and loaded is reset afterwards.
		Emulator.set(sprite, "slot", -1);
		Emulator.set(cache, "loaded", true);
		Emulator.call(sprite, "releaseCache");
		Emulator.set(cache, "loaded", false);
	}

	@Test
	public void freePlayFromTheMainMenuReachesPlay() throws Exception
	{
		Object game = Emulator.mainMenu();
		Emulator.key(Emulator.FIRE);                  // Play
		Emulator.key(Emulator.DOWN);                  // free play
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 9, 5000));
		int[] vars = (int[]) Emulator.get(game, "vars");
		// Free play sets vars[180] to −1, raises flag 54, picks vars[88] between 2 and 8, and puts
		// 99999 in vars[85].
		assertEquals(-1, vars[180]);
		assertTrue(((boolean[]) Emulator.get(game, "flags"))[54]);
		assertTrue(vars[88] >= 2 && vars[88] <= 8);
		assertEquals(99999, vars[85]);
		assertEquals(20, Emulator.get(game, "tileCols"));
	}

	@Test
	public void eachLevelConfigurationGivesItsMapClockTargetMoneyAndMeters() throws Exception
	{
		Object game = Emulator.mainMenu();
		Object engine = engine(game);
		int[] targets = { 300, 1450, 2500, 4000, 6000, 8000, 10000, 15000, 15000, 20000 };
		int[] vars = (int[]) Emulator.get(game, "vars");
		for (int n = 0; n < 10; n++)
		{
			// resetAndLoad returns 5 for every level. Money grows by 500 per level: level 3 gives
			// 2500 + 1500 = 4000. Levels 7 and 8 share a target of 15000.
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
