/*
 * Each test starts a new phone, drives the menus with keys, and then reads sceneId, the selection
 * in currentScript, flags, vars[146] and vars[91], or samples pixels of the last frame. press adds
 * 150 ms to the 300 ms that Emulator.key already waits, so that the game loop has handled the key
 * before anything is read. The colour checks poll because frames are painted on the game's own
 * thread. Several tests follow the same opening: dismiss the start-up prompt with FIRE, then wait
 * for vars[146] to be 15.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The menus: scenes of the script table, moved through and chosen with the keys. */
public class MenuTest
{
	private static int selected(Object game, int cell) throws Exception
	{
		// The selected index of the list in row cell sits at position 1.
		return ((short[][]) Emulator.get(game, "currentScript"))[cell][1];
	}

	private static void press(int key) throws Exception
	{
		Emulator.key(key);
		Thread.sleep(150);
	}

	private static boolean flag(Object game, int i) throws Exception
	{
		return ((boolean[]) Emulator.get(game, "flags"))[i];
	}

	/** The main menu after "no" on the start-up prompt, Play chosen when play is set: its list of scene 2. */
	private static Object mainMenu(boolean play) throws Exception
	{
		Object game = Emulator.startGame();
		press(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 15, 3000));
		if (play)
			press(Emulator.FIRE);
		return game;
	}

	/** Whether a frame within a second shows the colour at x, y. */
	private static boolean shows(int x, int y, int rgb) throws Exception
	{
		// The loop polls up to 100 times at 10 ms, and the last read decides the result.
		for (int i = 0; i < 100 && (Emulator.screen().getRGB(x, y) & 0xFFFFFF) != rgb; i++)
			Thread.sleep(10);
		return (Emulator.screen().getRGB(x, y) & 0xFFFFFF) == rgb;
	}

	/** Whether the last frame has a pixel of another colour than fill in the rectangle. */
	private static boolean drawnOn(int fill, int x0, int y0, int x1, int y1)
	{
		BufferedImage screen = Emulator.screen();
		// x1 and y1 are exclusive bounds, so an empty rectangle returns false.
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if ((screen.getRGB(x, y) & 0xFFFFFF) != fill)
					return true;
		return false;
	}

	@Test
	public void aCampaignLevelStartsFromTheMainMenu() throws Exception
	{
		Object game = Emulator.startGame();
		press(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 15, 3000));
		press(Emulator.FIRE);
		assertEquals(2, Emulator.get(game, "sceneId"));
		press(Emulator.FIRE);
		// Successive FIRE presses go from the main menu to scene 2 and then to scene 4, the level
		// list.
		assertEquals(4, Emulator.get(game, "sceneId"));
		press(Emulator.FIRE);
		assertEquals(0, Emulator.vars(game)[180]);
		// Flag 54 stays false for a campaign level, while free play sets it.
		assertFalse(((boolean[]) Emulator.get(game, "flags"))[54]);
		assertTrue(Emulator.vars(game)[146] != 15);
	}

	@Test
	public void listsWrapAndTheLevelListKeepsToUnlockedLevels() throws Exception
	{
		Object game = Emulator.startGame();
		press(Emulator.FIRE);
		Emulator.waitForScreen(game, 15, 3000);
		press(Emulator.DOWN);
		press(Emulator.FIRE);
		assertEquals(1, Emulator.get(game, "sceneId"));
		int sound = selected(game, 1);
		press(Emulator.UP);
		// The sound list has two rows and wraps: UP goes from sound to 1 − sound and back again.
		assertEquals(1 - sound, selected(game, 1));
		press(Emulator.UP);
		assertEquals(sound, selected(game, 1));
		press(Emulator.LEFT_SOFT);
		assertEquals(0, Emulator.get(game, "sceneId"));
		press(Emulator.UP);
		press(Emulator.FIRE);
		press(Emulator.FIRE);
		assertEquals(4, Emulator.get(game, "sceneId"));
		press(Emulator.DOWN);
		// DOWN in the level list is expected to leave index 1 selected.
		assertEquals(1, selected(game, 1));
	}

	@Test
	public void theStartUpPromptHasNoWayBackAndSetsTheSound() throws Exception
	{
		Object game = Emulator.startGame();
		press(Emulator.LEFT_SOFT);
		// LEFT_SOFT on the prompt changes nothing: the screen is still 20 and the scene is still
		// 1.
		assertEquals(20, Emulator.vars(game)[146]);
		assertEquals(1, Emulator.get(game, "sceneId"));
		press(Emulator.UP);
		press(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 15, 3000));
		// UP and then FIRE choose the other row, which turns flag 37, the sound, on.
		assertTrue(((boolean[]) Emulator.get(game, "flags"))[37]);
	}

	@Test
	public void noOnTheStartUpPromptLeavesTheSoundOffForTheMainMenu() throws Exception
	{
		Object game = mainMenu(false);
		assertFalse(flag(game, 37));
		// vars[111] is 2 both here and after quitting play at the end of this file.
		assertEquals(2, Emulator.vars(game)[111]);
		assertEquals(0, Emulator.get(game, "sceneId"));
	}

	@Test
	public void theMainMenuMovesByKeysAndIgnoresAKeyWithoutACommand() throws Exception
	{
		Object game = mainMenu(false);
		press(Emulator.DOWN);
		assertEquals(2, selected(game, 1));
		press(Emulator.DOWN);
		press(Emulator.DOWN);
		// With four entries the selection wraps: from 1, three DOWN presses go to 2, then 3, then
		// 0.
		assertEquals(0, selected(game, 1));
		// '#' yields no command, so neither the selection nor the screen changes.
		press('#');
		assertEquals(0, selected(game, 1));
		assertEquals(15, Emulator.vars(game)[146]);
		press(Emulator.FIRE);
		assertEquals(2, Emulator.get(game, "sceneId"));
		press(Emulator.LEFT_SOFT);
		assertEquals(0, Emulator.get(game, "sceneId"));
	}

	@Test
	public void theSoundOptionTurnsTheSoundOnAndOff() throws Exception
	{
		Object game = mainMenu(false);
		press(Emulator.DOWN);
		press(Emulator.FIRE);
		press(Emulator.UP);
		press(Emulator.FIRE);
		// Turning the sound on returns to scene 0, and the wait allows for the synthesizer to
		// open.
		assertTrue(Emulator.waitFor(game, "sceneId", 0, 3000));
		assertTrue(flag(game, 37));
		press(Emulator.FIRE);
		// The reopened list now selects row 0; DOWN and FIRE then choose row 1 and turn the sound
		// off.
		assertEquals(0, selected(game, 1));
		press(Emulator.DOWN);
		press(Emulator.FIRE);
		assertFalse(flag(game, 37));
	}

	@Test
	public void theHelpBookTurnsItsPagesAndClosesBackToTheMenu() throws Exception
	{
		Object game = mainMenu(true);
		press(Emulator.DOWN);
		press(Emulator.DOWN);
		press(Emulator.FIRE);
		int[] vars = Emulator.vars(game);
		// vars[91] is nonzero while the help book is open; the page keys change it, and closing
		// the book resets it to 0.
		assertEquals(2, vars[91]);
		assertTrue(shows(30, 60, 0x94AAA4));
		press(Emulator.RIGHT);
		press(Emulator.RIGHT);
		assertEquals(5, vars[91]);
		press(Emulator.LEFT);
		press(Emulator.LEFT);
		press(Emulator.LEFT);
		assertEquals(8, vars[91]);
		press(Emulator.LEFT_SOFT);
		assertEquals(0, vars[91]);
		assertEquals(2, Emulator.get(game, "sceneId"));
		assertEquals(15, vars[146]);
	}

	@Test
	public void aboutShowsTheMidletVersion() throws Exception
	{
		String jad = "target/about.jad";
		// The copy differs from game.jad only in its version, which the About screen shows in
		// upper case.
		Files.write(Paths.get(jad), new String(Files.readAllBytes(Paths.get("game.jad"))).replace("1.0.0", "1.2.0b").getBytes());
		Object canvas = Emulator.start(jad);
		// Starting from another JAD skips Emulator.startGame, so this test waits for the canvas's
		// gameState to reach 11 instead.
		assertTrue(Emulator.waitFor(canvas, "gameState", 11, 10000));
		Thread.sleep(300);
		Object game = Emulator.get(canvas, "gameScreen");
		press(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 15, 3000));
		press(Emulator.FIRE);
		press(Emulator.UP);
		press(Emulator.FIRE);
		// Flag 60 is raised while About shows, and the right soft key clears it.
		assertTrue(flag(game, 60));
		assertEquals("1.2.0B", Emulator.get(game, "version"));
		assertTrue(shows(40, 100, 0xFEEA29));
		press(Emulator.RIGHT_SOFT);
		assertFalse(flag(game, 60));
	}

	@Test
	public void recordsDrawTheScoreTableAndItsTotal() throws Exception
	{
		Object game = mainMenu(true);
		press(Emulator.UP);
		press(Emulator.UP);
		press(Emulator.FIRE);
		assertEquals(5, Emulator.get(game, "sceneId"));
		assertTrue(shows(120, 10, 0xFEEA29));
		// Each rectangle must hold a pixel that differs from the background fill, one near the top
		// right and one near the bottom right.
		assertTrue(drawnOn(0xFEEA29, 215, 27, 230, 41));
		assertTrue(drawnOn(0xFEEA29, 215, 281, 230, 295));
		press(Emulator.LEFT_SOFT);
		assertEquals(2, Emulator.get(game, "sceneId"));
	}

	@Test
	public void thePauseMenuResumesOpensTheHelpBookAndQuitsToTheMainMenu() throws Exception
	{
		Object game = mainMenu(true);
		press(Emulator.FIRE);
		press(Emulator.DOWN);
		press(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 9, 5000));
		// In play, both soft keys open the pause screen 19, and FIRE there resumes play.
		press(Emulator.LEFT_SOFT);
		assertEquals(19, Emulator.vars(game)[146]);
		press(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 9, 1000));
		press(Emulator.RIGHT_SOFT);
		assertEquals(19, Emulator.vars(game)[146]);
		press(Emulator.UP);
		press(Emulator.UP);
		// From the pause list, UP, UP and FIRE open the help book; after it closes, DOWN and FIRE
		// quit to the main menu.
		press(Emulator.FIRE);
		assertEquals(2, Emulator.vars(game)[91]);
		press(Emulator.LEFT_SOFT);
		assertEquals(0, Emulator.vars(game)[91]);
		press(Emulator.DOWN);
		press(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 15, 3000));
		// vars[146] is 15 a moment before GameController.startMenu(2) sets the scene
		assertTrue(Emulator.waitFor(game, "sceneId", 0, 1000));
		assertEquals(2, Emulator.vars(game)[111]);
	}
}
