/*
 * Tests the BattleController of one game started in the emulator. Class setup stores the game, its
 * shared int variable array and the controller in static fields, and every test reads and changes
 * that same state. One test sweeps codes 0 to 299 through getPhase and resolveTile. Another builds
 * a kind table and drives scanFrom and setText. The last checks unsigned byte reads and
 * clampPosition's centring. Since no state is reset between tests, each test assigns the variables
 * it relies on before calling the controller.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of BattleController that its merge from parts could break, on the game screen of a started phone. */
public class BattleControllerTest
{
	private static Object game;
	private static Object battle;
	private static int[] vars;

	@BeforeClass
	public static void startUp() throws Exception
	{
		game = Emulator.startGame();
		vars = Emulator.vars(game);
		battle = Emulator.instance(game, "BattleController");
	}

	/**
	 * Both ranges are inclusive, so 195 and 220 count as stall codes while 196 and 219 do not, and
	 * those give phase -1 and tile 21.
	 */
	private static boolean stall(int code)
	{
		return code >= 100 && code <= 195 || code >= 220 && code <= 275;
	}

	@Test
	public void phasesAreTheLowTwoBitsOfTheStallCodesAndResolveTileStepsThem() throws Exception
	{
		for (int code = 0; code < 300; code++)
		{
			boolean in = stall(code);
			assertEquals("getPhase " + code, in ? code & 3 : -1, Emulator.call(battle, "getPhase", code));
			// For example, code 102 has phase 2, so type 3 gives 103, while 101 gives 21.
			assertEquals("type 3 " + code, in && (code & 3) == 2 ? code + 1 : 21, Emulator.call(battle, "resolveTile", 3, code));
			assertEquals("type 2 " + code, in && (code & 3) == 1 ? code + 1 : 21, Emulator.call(battle, "resolveTile", 2, code));
			// Type 1 clears the low two bits and adds one, so 107 becomes 104 + 1 = 105.
			assertEquals("type 1 " + code, in ? (code & ~3) + 1 : 21, Emulator.call(battle, "resolveTile", 1, code));
			assertEquals("type 0 " + code, in ? code & ~3 : 21, Emulator.call(battle, "resolveTile", 0, code));
		}
	}

	@Test
	public void theCatalogueRowGivesSetLevelItsTextPairAndTheTitleBarItsRows() throws Exception
	{
		// Rows 1 and 3 hold the same entry in bytes 3, 6 and 9; row 2 also sets byte 11, and the
		// second scan below steps over it.
		byte[][] table = new byte[4 + 48][13];
		byte[] row = table[1];
		row[3] = 3;
		row[6] = 5;
		row[9] = -1;
		row[12] = 82;
		table[2][3] = 3;
		table[2][11] = 99;
		table[3][3] = 3;
		table[3][6] = 5;
		table[3][9] = -1;
		// The cast stores -56, and the expectation at the second scan shows scanFrom does not read
		// it as 200 plain.
		table[3][12] = (byte) 200;
		Emulator.set(game, "kindTable", table);
		byte[] counts = new byte[table.length];
		Emulator.set(game, "unitCounts", counts);
		boolean[] flags = (boolean[]) Emulator.get(game, "flags");
		flags[30] = false;
		vars[62] = 0;
		vars[50] = 0;
		vars[55] = 3;

		vars[71] = 3;
		Emulator.call(battle, "scanFrom", 1);          // past the browsed rows back to row 0, on to 1
		assertEquals(1, vars[71]);
		// The expected text value is one plus twice byte 6, so 5 gives 11.
		assertEquals(1 + 5 * 2, vars[193]);
		assertTrue(flags[43]);
		Emulator.call(battle, "scanFrom", 1);          // row 2 is hidden
		assertEquals(3, vars[71]);
		assertEquals(316 + 5 * 2, vars[193]);          // code 200, a negative byte
		Emulator.call(battle, "scanFrom", -1);
		assertEquals(1, vars[71]);
		Emulator.call(battle, "scanFrom", -1);         // below row 0 to the last browsed row
		assertEquals(3, vars[71]);

		for (int code : new int[] { 10, 14, 18, 65, 75, 94, 100, 127 })
		{
			row[12] = (byte) code;
			vars[71] = 1;
			Emulator.call(battle, "scanFrom", 0);
			assertEquals("code " + code, 316 + 5 * 2, vars[193]);
		}
		row[12] = 9;
		row[9] = 2;
		counts[1] = 2;
		Emulator.call(battle, "scanFrom", 0);
		assertEquals(81, vars[193]);                   // as many as may stand
		assertFalse(flags[43]);
		counts[1] = 1;
		row[11] = 1;
		Emulator.call(battle, "scanFrom", 0);
		assertEquals(80, vars[193]);                   // not open at tier 0
		vars[62] = 1;
		Emulator.call(battle, "scanFrom", 0);
		assertEquals(1 + 5 * 2, vars[193]);

		vars[34] = 40;
		vars[11] = 3;
		Emulator.call(battle, "setText", 7);
		int line = (Integer) Emulator.call(game, "lineHeight");
		assertEquals(7, vars[193]);
		assertEquals(0, vars[11]);
		// With a line height of 16, for example, this expects 38 / 19 = 2.
		assertEquals(38 / (line + 3), vars[25]);
	}

	@Test
	public void theSiteMapReadsItsBytesUnsigned() throws Exception
	{
		assertEquals(255, Emulator.call(battle, "toUnsigned", (byte) -1));
		assertEquals(128, Emulator.call(battle, "toUnsigned", (byte) -128));
		assertEquals(127, Emulator.call(battle, "toUnsigned", (byte) 127));
		// the cursor centred on a point at 200, 250 of the site map (x counts 4 pixels, y 2)
		Emulator.set(game, "siteX", new byte[] { (byte) 200 });
		Emulator.set(game, "siteY", new byte[] { (byte) 250 });
		vars[15] = 0;
		vars[248] = 500;
		vars[247] = 1000;
		Emulator.call(battle, "clampPosition");
		int width = ((Number) Emulator.get(game, "screenWidth")).intValue();
		int height = ((Number) Emulator.get(game, "screenHeight")).intValue();
		// With a 240-pixel-wide screen, the x value is 800 - 120 = 680.
		assertEquals(200 * 4 - width / 2, vars[18]);
		assertEquals(250 * 2 - height / 2, vars[14]);
	}
}
