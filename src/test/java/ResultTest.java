import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The end of a level: at a week's end the score at the target wins it and money below -250 loses
 * it, and the result screen (vars[146] 14) follows. The project's JAD has no unlock, so the game
 * is the demo: every way on from a campaign level's result is the buy screen.
 */
public class ResultTest
{
	private Object canvas;
	private Object game;
	private int[] vars;
	private boolean[] flags;

	/** The main menu of a new phone. */
	private void mainMenu() throws Exception
	{
		game = Emulator.startGame();
		canvas = Emulator.get(game, "host");
		vars = Emulator.vars(game);
		flags = (boolean[]) Emulator.get(game, "flags");
		Emulator.key(Emulator.FIRE);                  // sound
		assertTrue(Emulator.waitForScreen(game, 15, 10000));
	}

	private void levelOne() throws Exception
	{
		Emulator.playLevelOne(game);
	}

	/** A stall, from the catalogue's category 1, built by keys on the path cell left of the cursor's. */
	private void stall() throws Exception
	{
		Emulator.key(Emulator.FIRE);
		Emulator.keys(Emulator.DOWN, vars[55] - 1);   // the catalogue's category down to 1
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.FIRE);
	}

	/** The week ends at once. */
	private void weekEnds() throws Exception
	{
		Emulator.set(game, "stepTicks", 4999L);
		assertTrue(Emulator.waitForScreen(game, 14, 3000));
	}

	/** The exit screen with its way back to the game (exit code 8). */
	private void buyScreen() throws Exception
	{
		assertTrue(Emulator.waitFor(canvas, "gameState", 70, 3000));
		assertEquals(8, Emulator.get(canvas, "exitCode"));
	}

	@Test
	public void levelOneWonShowsTheResultAndTheNextLevelTheBuyScreen() throws Exception
	{
		mainMenu();
		levelOne();
		Emulator.set(game, "stepTicks", 0L);
		Emulator.layPath();
		stall();
		Emulator.keys(Emulator.RIGHT, 2);
		stall();
		assertEquals(300, vars[224]);                 // two stalls reach level 1's target
		weekEnds();
		assertTrue(flags[73]);
		assertEquals(201, vars[90]);
		assertEquals(300, Emulator.get(game, "playerScore"));
		assertEquals(300, ((int[]) Emulator.get(game, "scores"))[0]);   // its row of the records
		assertEquals(0, Emulator.get(game, "tileCols"));      // the level is left
		Thread.sleep(200);
		Emulator.shot("target/result-won.png");

		Emulator.key(Emulator.FIRE);                  // the next level
		buyScreen();
		assertEquals(0, vars[180]);
		assertEquals(1, vars[142]);                   // not unlocked
		Emulator.shot("target/result-buy.png");

		Emulator.key(Emulator.RIGHT_SOFT);            // back to the game, from its start
		assertTrue(Emulator.waitFor(canvas, "gameState", 11, 3000));
		assertTrue(Emulator.waitForScreen(game, 20, 3000));
		assertEquals(1, vars[142]);                   // nor saved
	}

	@Test
	public void levelOneLostOffersRetryAndTheMenuAndTheDemoGateHoldsForBoth() throws Exception
	{
		mainMenu();
		levelOne();
		Emulator.set(game, "balance", -300);          // bankrupt
		weekEnds();
		assertFalse(flags[73]);
		Thread.sleep(200);
		Emulator.shot("target/result-lost.png");
		Emulator.key(Emulator.FIRE);                  // retry
		buyScreen();
		assertEquals(14, vars[146]);

		Emulator.key(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitForScreen(game, 20, 3000));
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 15, 3000));
		levelOne();
		Emulator.set(game, "balance", -300);
		weekEnds();
		Emulator.key(Emulator.LEFT_SOFT);             // the menu
		buyScreen();
		assertEquals(14, vars[146]);
	}

	@Test
	public void freePlayLostGoesBackToTheMainMenu() throws Exception
	{
		mainMenu();
		Emulator.key(Emulator.FIRE);                  // Play
		Emulator.key(Emulator.DOWN);                  // free play
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 9, 10000));
		Emulator.set(game, "balance", -300);
		weekEnds();
		assertFalse(flags[73]);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitForScreen(game, 15, 3000));
		assertEquals(11, Emulator.get(canvas, "gameState"));
	}

	@Test
	public void theTitleImageAfterTheCampaignShowsUntilAKeyThenTheMainMenu() throws Exception
	{
		mainMenu();
		Emulator.set(game, "paused", true);
		Thread.sleep(200);
		Object battle = Emulator.instance(game, "BattleController");
		Emulator.call(battle, "resetState", 4);       // no prompt up: nothing happens
		assertEquals(15, vars[146]);
		Emulator.call(battle, "showTitle");
		Object title = ((Object[]) Emulator.get(game, "sprites"))[37];
		assertEquals(160, Emulator.call(title, "width"));
		assertTrue((Boolean) Emulator.get(game, "inputLocked"));
		Emulator.call(battle, "resetState", 4);
		assertEquals(13, vars[146]);
		assertTrue(flags[36]);
		assertFalse((Boolean) Emulator.get(game, "inputLocked"));
		assertNull(((Object[]) Emulator.get(game, "sprites"))[37]);
		Emulator.set(game, "paused", false);
		assertTrue(Emulator.waitForScreen(game, 15, 3000));
	}
}
