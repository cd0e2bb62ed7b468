import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Building on level 1's map: the cursor, the catalogue, placing, the action pad and the tile rules. */
public class BuildTest
{
	private Object game;
	private int[] vars;
	private short[] tiles;

	/** Level 1 from the main menu of a new phone, at play on its 20x20 map of ground (tile 1). */
	private void levelOne() throws Exception
	{
		game = Emulator.levelOne();
		vars = Emulator.vars(game);
		tiles = (short[]) Emulator.get(game, "tiles");
	}

	private int balance() throws Exception
	{
		return (Integer) Emulator.get(game, "balance");
	}

	private short tile(int x, int y)
	{
		return tiles[x * 20 + y];
	}

	private Object actions() throws Exception
	{
		return Emulator.instance(game, "ActionController");
	}

	@Test
	public void thePlayerLaysAPathBuildsAStallOnItAndDemolishesItThroughThePad() throws Exception
	{
		levelOne();
		boolean[] flags = (boolean[]) Emulator.get(game, "flags");
		byte[] units = (byte[]) Emulator.get(game, "unitKinds");      // unit 0 is the HQ
		// no week ends (and no monthly upkeep is paid) during the test
		Emulator.set(game, "stepTicks", 0L);
		Emulator.keys(Emulator.RIGHT, 5);
		Emulator.keys(Emulator.DOWN, 5);
		assertEquals(5, vars[226]);
		assertEquals(5, Emulator.get(game, "cursorY"));

		Emulator.key(Emulator.FIRE);                  // a free cell opens the catalogue at the paths
		assertTrue(flags[34]);
		assertEquals(7, vars[55]);
		assertEquals(3, vars[71]);
		Emulator.shot("target/build-catalogue.png");
		Emulator.key(Emulator.FIRE);                  // the path
		assertFalse(flags[34]);
		assertEquals(8, vars[150]);
		Emulator.key(Emulator.FIRE);                  // laid at 5,5 for 10
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);                  // and at 6,5
		assertEquals(2480, balance());
		assertTrue(tile(5, 5) >= 128 && tile(5, 5) < 160 && tile(6, 5) >= 128 && tile(6, 5) < 160);
		short path = tile(5, 5);

		Emulator.key(Emulator.LEFT_SOFT);             // done with the path
		assertEquals(0, vars[150]);
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		Emulator.keys(Emulator.DOWN, 6);              // category 7 down to 1: the stall
		assertEquals(1, vars[55]);
		assertEquals(4, vars[71]);
		Emulator.key(Emulator.FIRE);
		assertEquals(7, vars[150]);
		Emulator.keys(Emulator.LEFT, 2);
		Emulator.key(Emulator.FIRE);                  // on the path at 5,5 for 100; it opens (row 5)
		assertEquals(225, tile(5, 5));
		assertEquals(2380, balance());
		assertEquals(150, vars[224]);
		assertEquals(5, units[1]);
		Emulator.shot("target/build-stall.png");

		Emulator.key(Emulator.FIRE);                  // the pad on the stall
		assertTrue(flags[12]);
		Emulator.key(Emulator.DOWN);                  // demolish
		assertEquals(101, vars[36]);
		Emulator.key(Emulator.FIRE);
		for (int i = 0; i < 300 && flags[12]; i++)
			Thread.sleep(10);
		assertFalse(flags[12]);
		assertEquals(path, tile(5, 5));
		assertEquals(0, units[1]);
		assertEquals(0, vars[224]);
	}

	@Test
	public void tileRulesOfPlacingAndDemolishing() throws Exception
	{
		levelOne();
		Object actions = actions();
		byte[] units = (byte[]) Emulator.get(game, "unitKinds");      // unit 0 is the HQ
		assertEquals((short) 0, Emulator.call(actions, "getTile", -1, 4));
		assertEquals((short) 0, Emulator.call(actions, "getTile", 4, 20));
		assertEquals((short) 0, Emulator.call(actions, "getTile", 20, 19));
		assertEquals((short) 1, Emulator.call(actions, "getTile", 19, 19));

		vars[150] = 7;
		Emulator.set(game, "balance", 400);           // the 2x2 building (row 6) costs 500
		assertEquals(false, Emulator.call(actions, "place", 6, 18, 18));
		assertEquals(400, balance());
		assertEquals(1, tile(18, 18));
		Emulator.set(game, "balance", 1000);
		assertEquals(false, Emulator.call(actions, "place", 6, 19, 10));    // half off the map
		assertEquals(true, Emulator.call(actions, "place", 6, 18, 18));
		assertEquals(500, balance());
		assertEquals((short) 376, Emulator.call(actions, "getTile", 18, 18));
		assertEquals((short) -2, Emulator.call(actions, "getTile", 19, 18));
		assertEquals((short) -8, Emulator.call(actions, "getTile", 18, 19));
		assertEquals((short) -10, Emulator.call(actions, "getTile", 19, 19));
		assertEquals(6, Emulator.call(actions, "unitRowAt", 18, 18));
		assertEquals(-1, Emulator.call(actions, "unitRowAt", 19, 19));

		vars[150] = 7;
		assertEquals(false, Emulator.call(actions, "place", 7, 19, 17));    // its lower cell is taken
		assertEquals(false, Emulator.call(actions, "place", 4, 17, 18));    // a stall wants a path
		assertEquals(500, balance());
		assertEquals(1, tile(19, 17));

		Emulator.call(actions, "clearCell", 18, 18);
		assertEquals(0, units[1]);
		for (int x = 18; x < 20; x++)
			for (int y = 18; y < 20; y++)
				assertEquals((short) 1, Emulator.call(actions, "getTile", x, y));
		vars[150] = 7;
		assertEquals(true, Emulator.call(actions, "place", 7, 19, 18));    // the cell is free again
	}
}
