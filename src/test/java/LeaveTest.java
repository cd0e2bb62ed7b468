/*
 * Each test drives the MIDlet from its main menu with keys or taps and then watches MainCanvas
 * fields such as gameState, quitPending and exitRequested, along with the game screen's vars[146]
 * and currentScript. The local mainMenu follows Emulator's start-up path but accepts a JAD and
 * returns the canvas rather than the game screen. Exit paths end in assertEnded, which needs
 * exitRequested first and then a stopped game thread. Later tests build pads and text boxes
 * directly and call their methods.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Leaving the game through the exit screen and the credits, the buy request, the quit prompt, and the touch pad. */
public class LeaveTest
{
	/** Starts the MIDlet and takes the start-up sound prompt to the main menu; returns the MainCanvas. */
	private static Object mainMenu(String jad) throws Exception
	{
		Object canvas = Emulator.start(jad);
		// The null check comes first so that screen() is never asked for the vars of a game screen
		// that does not exist yet; the loop waits up to 500 × 20 ms.
		for (int i = 0; i < 500 && (Emulator.get(canvas, "gameScreen") == null || screen(canvas) != 20); i++)
			Thread.sleep(20);
		Thread.sleep(200);
		Emulator.key(Emulator.FIRE);
		// The wait gives up after 150 × 20 ms, and the assert below then reports a missing main
		// menu.
		for (int i = 0; i < 150 && screen(canvas) != 15; i++)
			Thread.sleep(20);
		assertEquals(15, screen(canvas));
		return canvas;
	}

	private static int screen(Object canvas) throws Exception
	{
		return ((int[]) Emulator.get(canvas, "gameScreen.vars"))[146];
	}

	private static int selected(Object canvas) throws Exception
	{
		// Row 1 of the current script holds the list's selected index at position 1.
		return ((short[][]) Emulator.get(canvas, "gameScreen.currentScript"))[1][1];
	}

	/** Waits until the game thread has ended after the MIDlet asked to be destroyed. */
	private static void assertEnded(Object canvas) throws Exception
	{
		assertTrue(Emulator.waitFor(canvas, "exitRequested", true, 10000));
		Thread thread = (Thread) Emulator.get(canvas, "thread");
		// The flag can be set while the loop is still mid-frame, so the thread gets up to 3 s to
		// finish before it must be dead.
		thread.join(3000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void leavingFromTheMainMenuGoesThroughTheExitScreenAndTheCreditsToTheEnd() throws Exception
	{
		Object canvas = mainMenu(null);
		assertEquals(20, ((short[][][]) Emulator.get(canvas, "gameScreen.scriptTable"))[2][1].length);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		// The main menu opens on index 1, so two DOWN presses reach index 3.
		assertEquals(3, selected(canvas));
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitFor(canvas, "gameState", 70, 3000));
		assertEquals("", Emulator.get(canvas, "leftMessage"));
		// Only the right soft key has a label on this screen, and the next step uses it.
		assertEquals("T387", Emulator.get(canvas, "rightMessage"));
		Emulator.key(Emulator.RIGHT_SOFT);
		// From state 69 the MIDlet goes on to end without further input.
		assertTrue(Emulator.waitFor(canvas, "gameState", 69, 3000));
		assertEnded(canvas);
	}

	@Test
	public void withABuySetupTheMenuBuyEntryMakesTheBuyRequest() throws Exception
	{
		final List<String> messages = new ArrayList<String>();
		// The buy request is expected to reach this listener as message text.
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				messages.add(text);
			}
		});
		Object canvas = mainMenu("src/test/resources/buy.jad");
		Emulator.key(Emulator.FIRE);
		// FIRE on the main menu opens scene 2.
		assertEquals(2, Emulator.get(canvas, "gameScreen.sceneId"));
		Emulator.key(Emulator.UP);
		short[] list = ((short[][]) Emulator.get(canvas, "gameScreen.currentScript"))[1];
		// A list holds two leading shorts and then three shorts per entry, so entry n's command is
		// at n*3+2; for example, index 1 reads list[5].
		assertEquals(1003, list[list[1] * 3 + 2]);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitFor(canvas, "gameState", 71, 3000));
		assertEnded(canvas);
		// The message may arrive after the thread has ended, hence the extra pause.
		Thread.sleep(300);
		assertTrue(messages.toString(), messages.toString().contains("http://buy.example/game"));
	}

	@Test
	public void aHideOnTheExitScreenBringsTheQuitPromptWhichTheLeftSoftKeyDismisses() throws Exception
	{
		Object canvas = mainMenu(null);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertTrue(Emulator.waitFor(canvas, "gameState", 70, 3000));
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Showing another Canvas hides the game canvas, which pauses the game; bringing the game
		// canvas back clears the pause and, on the exit screen, raises quitPending.
		display.setCurrent(new Canvas()
		{
			protected void paint(Graphics g)
			{
			}
		});
		Thread.sleep(300);
		assertEquals(true, Emulator.get(canvas, "gameScreen.paused"));
		display.setCurrent((Canvas) canvas);
		assertTrue(Emulator.waitFor(canvas, "gameScreen.paused", false, 3000));
		assertEquals(true, Emulator.get(canvas, "quitPending"));
		Emulator.key(Emulator.LEFT_SOFT);
		assertTrue(Emulator.waitFor(canvas, "quitPending", false, 3000));
		// After the prompt is dismissed, the game still sits at 70 more than a second later, so
		// the right soft key is still needed to leave.
		Thread.sleep(1200);
		assertEquals(70, Emulator.get(canvas, "gameState"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitFor(canvas, "gameState", 69, 3000));
	}

	@Test
	public void onATouchScreenThePadMovesTheCursorAndChoosesAndATapChoosesAListRow() throws Exception
	{
		Object canvas = mainMenu(null);
		assertTrue((Boolean) Emulator.call(canvas, "hasPointerEvents"));
		// the pad's down arrow and its select button, where ControlPad.handlePress finds them
		Emulator.tap(49, 285);
		Thread.sleep(150);
		// A tap on the down arrow moves the selection from 1 to 2, just as one DOWN key would.
		assertEquals(2, selected(canvas));
		Emulator.tap(211, 280);
		Thread.sleep(150);
		// The select button then chooses entry 2, which opens scene 1.
		assertEquals(1, Emulator.get(canvas, "gameScreen.sceneId"));
		// Flag 37 is the current sound setting; the expected row below depends on it, so the test
		// holds either way.
		boolean sound = ((boolean[]) Emulator.get(canvas, "gameScreen.flags"))[37];
		// the sound list's second row, then the first (the selected one) chooses it
		Emulator.tap(120, 235);
		Thread.sleep(150);
		assertEquals(sound ? 1 : 0, selected(canvas));
		Emulator.tap(120, 215);
		// turning the sound on opens the synthesizer, which can take a while
		assertTrue(Emulator.waitFor(canvas, "gameScreen.sceneId", 0, 5000));
		assertEquals(!sound, ((boolean[]) Emulator.get(canvas, "gameScreen.flags"))[37]);
	}

	/** The game's pad and one built at an origin find their shapes; a press needs no menu image. */
	@Test
	public void thePadsFindTheirArrowsAndCentreAndAPressNeedsNoMenuImage() throws Exception
	{
		Object game = Emulator.startGame();
		Object pad = Emulator.get(game, "pad");
		int x = (Integer) Emulator.get(pad, "centerX"), y = (Integer) Emulator.get(pad, "centerY");
		// hitTest gives 8 at the pad's centre and 6 three pixels inside the left arrow's x.
		assertEquals(8, Emulator.call(pad, "hitTest", x, y));
		assertEquals(6, Emulator.call(pad, "hitTest", ((int[]) Emulator.get(pad, "leftArrow"))[0] + 3, y));
		// With 100,0 and 60,60 as the first four arguments, the point 130,30 is in the middle, so
		// the hit test follows the origin.
		Object placed = Emulator.create(game, "ControlPad", 100, 0, 60, 60, 0, 0, 19, 19, 0, 0, 0, 0, (byte) 2, (byte) 2);
		assertEquals(8, Emulator.call(placed, "hitTest", 130, 30));
		Emulator.call(game, "onHide");
		Object menu = Emulator.get(game, "menuSprite");
		// handlePress must still return true without the menu image; the sprite is put back
		// afterwards for the running game.
		Emulator.set(game, "menuSprite", null);
		assertEquals(true, Emulator.call(pad, "handlePress", 120, 100));
		Emulator.set(game, "menuSprite", menu);
	}

	/** A text box's label that fits, and a page of lines that all fit going round its restart. */
	@Test
	public void textBoxesDrawAShortLabelAndPageLinesThatAllFit() throws Exception
	{
		Object canvas = Emulator.get(Emulator.startGame(), "host");
		Object box = Emulator.create(canvas, "TextScroller", canvas);
		Image image = Image.createImage(200, 100);
		Graphics g = image.getGraphics();
		Emulator.call(box, "setup", "T1", 0, 0, 200, 20, 16, 1, 0, false);
		Emulator.call(box, "paint", g);
		int[] pixels = new int[200 * 20];
		image.getRGB(pixels, 0, 200, 0, 0, 200, 20);
		int drawn = 0;
		for (int p : pixels)
			if ((p & 0xFFFFFF) != 0xFFFFFF)
				drawn++;
		// A mutable image starts white, so any non-white pixel in the top 20 rows shows that the
		// label was drawn.
		assertTrue(drawn > 0);
		// The loop checks only that 200 rounds of update and paint through the page's restart end
		// without an exception.
		Emulator.call(box, "configure", "T1", 0, 0, 200, 100, 16, 1, 0, 2);
		for (int i = 0; i < 200; i++)
		{
			Emulator.call(box, "update");
			Emulator.call(box, "paint", g);
		}
	}
}
