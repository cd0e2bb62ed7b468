import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Saving from the pause menu and continuing after the MIDlet is started again on the same phone,
 * the settings header read at start, and the rules of the save image (GameController.syncState
 * and syncAll over the store's extras 100 to 3850).
 */
public class SaveTest
{
	private Object canvas;
	private Object game;
	private int[] vars;

	/** Starts (or restarts, keeping the record store) and answers the start-up sound prompt. */
	private void start(boolean newPhone) throws Exception
	{
		canvas = newPhone ? Emulator.start(null) : Emulator.restart(null);
		assertTrue(Emulator.waitFor(canvas, "gameState", 11, 10000));
		for (int i = 0; i < 100 && Emulator.get(canvas, "gameScreen") == null; i++)
			Thread.sleep(10);
		game = Emulator.get(canvas, "gameScreen");
		assertTrue(Emulator.waitForScreen(game, 20, 10000));
		vars = Emulator.vars(game);
	}

	private void mainMenu() throws Exception
	{
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 15, 10000));
	}

	private int extra(int idx) throws Exception
	{
		return (Integer) Emulator.call(canvas, "getExtra", idx);
	}

	/** Waits for the header byte at the shift of extra 101 (24: levels, 16: bits) to be written. */
	private boolean header(int shift, int value) throws Exception
	{
		for (int i = 0; i < 300 && ((extra(101) >>> shift) & 255) != value; i++)
			Thread.sleep(10);
		return ((extra(101) >>> shift) & 255) == value;
	}

	private Object field(String name) throws Exception
	{
		return Emulator.get(game, name);
	}

	/** The pause menu's save, then its quit: with a game saved the quit text waits for a choice. */
	private void saveAndQuit() throws Exception
	{
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(19, vars[146]);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);                  // save
		assertEquals(19, vars[146]);
		assertEquals(1, field("modeA"));
		Emulator.keys(Emulator.UP, 2);
		Emulator.key(Emulator.FIRE);                  // quit
		assertEquals(3, field("sceneId"));
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 15, 5000));
	}

	@Test
	public void aCampaignGameSavedFromThePauseMenuContinuesAfterARestart() throws Exception
	{
		start(true);
		mainMenu();
		Emulator.playLevelOne(game);
		Emulator.set(game, "stepTicks", 0L);
		// a path at 5,5 and 6,5 and a stall on 5,5, as BuildTest lays them
		Emulator.layPath();
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE);
		Emulator.keys(Emulator.DOWN, 6);
		Emulator.key(Emulator.FIRE);
		Emulator.keys(Emulator.LEFT, 2);
		Emulator.key(Emulator.FIRE);
		short[] tiles = (short[]) field("tiles");
		assertEquals(225, tiles[5 * 20 + 5]);
		short path = tiles[6 * 20 + 5];
		assertEquals(2380, field("balance"));
		vars[237] = 7;                                // July
		vars[102] = 4;
		vars[208] = 9;
		saveAndQuit();

		// status 1; the header's levels nibble byte and its bits: in progress, campaign, no sound
		assertEquals(1, extra(100) >>> 24);
		assertEquals(1 << 4, extra(101) >>> 24);
		assertEquals(1, (extra(101) >>> 16) & 255);
		// the tile records end in the -1 terminator, and the body is zero past it
		byte[] image = (byte[]) field("saveBuffer");
		int end = image.length;
		while (image[end - 1] == 0)
			end--;
		assertArrayEquals(new byte[] { 0, 0, 0, (byte) 225, 5, 5, 0, 0, (byte) (path >> 8), (byte) path, 6, 5, -1, -1, -1, -1 },
				java.util.Arrays.copyOfRange(image, end - 16, end));

		start(false);
		assertEquals(1, field("modeA"));
		assertEquals(0, field("modeB"));
		mainMenu();
		Emulator.key(Emulator.FIRE);                  // Play: its free-play continue row is passed over
		Emulator.key(Emulator.FIRE);                  // Campaign: the list opens on its continue row
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 9, 10000));
		tiles = (short[]) field("tiles");
		byte[] units = (byte[]) field("unitKinds");
		assertEquals(0, vars[180]);
		assertEquals(2380, field("balance"));
		assertEquals(7, vars[237]);
		assertEquals(9, vars[208]);
		assertEquals(5, units[1]);
		assertEquals(225, tiles[5 * 20 + 5]);
		assertEquals(path, tiles[6 * 20 + 5]);
		assertEquals(2, vars[50]);                   // the HQ and the stall
		Emulator.shot("target/save-continued.png");
	}

	@Test
	public void aFreePlayGameContinuesFromItsSeed() throws Exception
	{
		start(true);
		mainMenu();
		Emulator.key(Emulator.FIRE);                  // Play
		Emulator.key(Emulator.DOWN);                  // free play
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 9, 10000));
		assertTrue(((boolean[]) field("flags"))[54]);
		int seed = vars[88];
		Emulator.set(game, "balance", 1234);
		vars[237] = 3;
		saveAndQuit();
		assertEquals(1 | 2, (extra(101) >>> 16) & 255);

		start(false);
		assertEquals(1, field("modeB"));
		assertEquals(seed, vars[88]);
		mainMenu();
		Emulator.key(Emulator.FIRE);                  // Play: the list opens on its continue row
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 9, 10000));
		assertTrue(((boolean[]) field("flags"))[54]);
		assertEquals(seed, vars[88]);
		assertEquals(-1, vars[180]);
		assertEquals(1234, field("balance"));
		assertEquals(3, vars[237]);
	}

	/** The main menu's sound option: the list stands on the setting, DOWN turns it over. */
	private void turnSound() throws Exception
	{
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);                  // writes the header
	}

	@Test
	public void theSoundSettingAndAnUnlockedLevelSurviveARestart() throws Exception
	{
		start(true);
		mainMenu();                                   // the prompt stands on "no" on a new phone
		boolean[] flags = (boolean[]) field("flags");
		assertFalse(flags[37]);
		vars[142] = 3;                                // as the result screen unlocks
		turnSound();
		assertTrue(flags[37]);
		assertTrue(header(24, 3 << 4));
		assertEquals(1, extra(100) >>> 24);
		assertTrue(header(16, 4));                    // no game, sound

		start(false);
		flags = (boolean[]) field("flags");
		assertTrue(flags[37]);                        // read before the prompt, which stands on "yes"
		assertEquals(3, vars[142]);
		mainMenu();
		assertTrue(flags[37]);
		turnSound();
		assertFalse(flags[37]);
		assertTrue(header(16, 0));

		start(false);
		flags = (boolean[]) field("flags");
		assertFalse(flags[37]);
		assertEquals(0, field("modeA"));
		mainMenu();
		assertFalse(flags[37]);
		Emulator.key(Emulator.FIRE);                  // Play
		Emulator.key(Emulator.FIRE);                  // Campaign: no continue row, levels 1 to 3
		short[] list = ((short[][]) Emulator.get(game, "currentScript"))[1];
		java.util.Set<Short> rows = new java.util.TreeSet<Short>();
		for (int i = 0; i < 4; i++)
		{
			rows.add(list[1]);
			Emulator.key(Emulator.DOWN);
		}
		assertEquals("[1, 2, 3]", rows.toString());
	}

	@Test
	public void aSaveWithStatusZeroOffersNoContinue() throws Exception
	{
		start(true);
		// header bits in progress and free play, seed 4, but status 0
		Emulator.call(canvas, "setExtra", 100, 0);
		Emulator.call(canvas, "setExtra", 101, 0x10030000);
		Emulator.call(canvas, "setExtra", 111, 0x04000000);
		Emulator.call(canvas, "saveRecords");
		start(false);
		assertEquals(0, field("modeA"));
		assertEquals(0, field("modeB"));
		vars[224] = 1234;                             // the body is not read either
		Emulator.call(Emulator.instance(game, "GameController"), "syncAll", false);
		assertEquals(1234, vars[224]);
		mainMenu();
		Emulator.key(Emulator.FIRE);                  // Play: opens on Campaign, not on row 0
		short[] list = ((short[][]) Emulator.get(game, "currentScript"))[1];
		assertEquals(1, list[1]);
		Emulator.key(Emulator.FIRE);
		list = ((short[][]) Emulator.get(game, "currentScript"))[1];
		assertEquals(1, list[1]);
	}

	/** Every kind of value the save writes comes back, up to the last int of the body's window. */
	@Test
	public void theWriterAndReaderRoundTripEveryValue() throws Exception
	{
		ByteBufferWriter w = new ByteBufferWriter();
		int[] ints = { 0, 1, -1, 255, 256, -256, Integer.MAX_VALUE, Integer.MIN_VALUE, 0x12345678 };
		for (int b = -128; b < 128; b++)
			w.writeByte((byte) b);
		w.writeBoolean(true);
		w.writeBoolean(false);
		for (int v : ints)
			w.writeInt(v);
		// as syncAll reads the body: the window from byte 64 to the end of the 15000-byte image
		byte[] image = new byte[15000];
		System.arraycopy(w.toByteArray(), 0, image, 15000 - w.size(), w.size());
		ByteStreamReader r = new ByteStreamReader();
		r.setDataRange(image, 64, 15000);
		assertEquals(15000 - w.size() - 64, r.skipBytes(15000 - w.size() - 64));
		for (int b = -128; b < 128; b++)
			assertEquals(b, r.readByte());
		assertTrue(r.readBoolean());
		assertFalse(r.readBoolean());
		for (int v : ints)
			assertEquals(v, r.readIntBE());
	}

	/** The reader switched from text to bytes and back, each read to its end. */
	@Test
	public void theReaderReadsTheSourceLastSetToItsEnd() throws Exception
	{
		ByteStreamReader r = new ByteStreamReader();
		r.setText("AB");
		assertEquals(2, r.readBytes(new byte[4], 0, 4));
		r.setData(new byte[] { 9, 9, 1, 2, 0, 0, 0, 7 }, 0);
		r.skipString(null, 2);
		assertEquals(0x0102, r.readShortBE());
		assertEquals(7, r.readIntBE());
		TextBuffer text = new TextBuffer();
		text.setText("\0\u0004ABC");
		assertEquals(null, text.readText());
	}
}
