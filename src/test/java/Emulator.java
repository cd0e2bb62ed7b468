import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, as a phone starts it, and drives
 * it through the emulator's key and pointer entry points. The MIDlet's classes live in the
 * emulator's own class loader, so the tests read them by reflection.
 */
public class Emulator
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static Object running;

	/** Starts the MIDlet on a new phone with the project's JAD (or the given one); returns its MainCanvas. */
	public static Object start(String jad) throws Exception
	{
		if (home == null)
		{
			home = File.createTempFile("phone", "");
			home.delete();
			System.setProperty("user.home", home.getPath());
		}
		// the emulator keeps one configuration folder per JVM; a new phone has no record stores
		delete(new File(home, ".microemulator"));
		return restart(jad);
	}

	private static File home;

	private static void delete(File file)
	{
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		file.delete();
	}

	/** Ends the running MIDlet and starts it again on the same phone, its record stores kept. */
	public static Object restart(String jad) throws Exception
	{
		if (running != null)
		{
			call(running, "requestExit");
			Thread.sleep(300);
		}
		MIDletBridge.setCurrentMIDlet(null);
		org.microemu.app.Headless.main(new String[] { "--logCallLocation", "false", "--rms", "file", "--resizableDevice", "240", "320",
				"--appclasspath", new File("target/classes").getAbsolutePath(),
				"--propertiesjad", new File(jad == null ? "game.jad" : jad).getAbsolutePath(), "start" });
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++)
			Thread.sleep(50);
		running = get(MIDletBridge.getCurrentMIDlet(), "mainCanvas");
		return running;
	}

	public static Object get(Object target, String path) throws Exception
	{
		for (String name : path.split("\\."))
			target = field(target.getClass(), name).get(target);
		return target;
	}

	public static void set(Object target, String name, Object value) throws Exception
	{
		field(target.getClass(), name).set(target, value);
	}

	public static Object call(Object target, String name, Object... args) throws Exception
	{
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && fits(m.getParameterTypes(), args))
				{
					m.setAccessible(true);
					return m.invoke(target, args);
				}
		throw new NoSuchMethodException(name);
	}

	private static boolean fits(Class<?>[] types, Object[] args)
	{
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++)
		{
			Class<?> t = types[i];
			Object a = args[i];
			if (t.isPrimitive() ? !(a instanceof Number || a instanceof Boolean) || (t == int.class && !(a instanceof Integer))
					: a != null && !t.isInstance(a))
				return false;
		}
		return true;
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException
	{
		for (; c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		throw new NoSuchFieldException(name);
	}

	/** Waits until the canvas's field holds the value; false on time-out. */
	public static boolean waitFor(Object canvas, String path, Object value, long ms) throws Exception
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
			if (value.equals(get(canvas, path)))
				return true;
		return false;
	}

	public static void key(int code) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		Thread.sleep(150);
		display.keyReleased(code);
		Thread.sleep(150);
	}

	/** The key pressed n times. */
	public static void keys(int code, int n) throws Exception
	{
		for (int i = 0; i < n; i++)
			key(code);
	}

	public static void tap(int x, int y) throws Exception
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.pointerPressed(x, y);
		Thread.sleep(150);
		display.pointerReleased(x, y);
		Thread.sleep(150);
	}

	/** The last painted frame. */
	public static java.awt.image.BufferedImage screen()
	{
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		return (java.awt.image.BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
	}

	/** Saves the last painted frame as a PNG. */
	public static void shot(String file) throws Exception
	{
		ImageIO.write(screen(), "png", new File(file));
	}

	/** Starts the MIDlet and waits for the game screen to show its start-up prompt; returns the GameState. */
	public static Object startGame() throws Exception
	{
		Object canvas = start(null);
		for (int i = 0; i < 500 && (get(canvas, "gameScreen") == null || vars(get(canvas, "gameScreen"))[146] != 20); i++)
			Thread.sleep(20);
		Thread.sleep(200);
		return get(canvas, "gameScreen");
	}

	/** The game's singleton of the given class (GameEngine, ActionController, ...). */
	public static Object instance(Object game, String type) throws Exception
	{
		return game.getClass().getClassLoader().loadClass(type).getMethod("getInstance", game.getClass()).invoke(null, game);
	}

	/** A new object of the game's class of the given name, from the constructor its arguments fit. */
	public static Object create(Object game, String type, Object... args) throws Exception
	{
		for (java.lang.reflect.Constructor<?> c : game.getClass().getClassLoader().loadClass(type).getDeclaredConstructors())
			if (fits(c.getParameterTypes(), args))
			{
				c.setAccessible(true);
				return c.newInstance(args);
			}
		throw new NoSuchMethodException(type);
	}

	/** A new phone's game at its main menu, fire chosen on the start-up prompt. */
	public static Object mainMenu() throws Exception
	{
		Object game = startGame();
		key(FIRE);
		if (!waitForScreen(game, 15, 10000))
			throw new AssertionError("no main menu");
		return game;
	}

	/** From the main menu: Play, Campaign and level 1, until play starts on its map. */
	public static void playLevelOne(Object game) throws Exception
	{
		key(FIRE);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		if (!waitForScreen(game, 9, 10000))
			throw new AssertionError("level 1 does not start");
	}

	/** A new phone's game at play on level 1's map. */
	public static Object levelOne() throws Exception
	{
		Object game = mainMenu();
		playLevelOne(game);
		return game;
	}

	/** On level 1's map from its start: a path laid by keys at 5,5 and 6,5, the cursor left on 6,5. */
	public static void layPath() throws Exception
	{
		keys(RIGHT, 5);
		keys(DOWN, 5);
		keys(FIRE, 3);
		key(RIGHT);
		key(FIRE);
		key(LEFT_SOFT);
	}

	public static int[] vars(Object game) throws Exception
	{
		return (int[]) get(game, "vars");
	}

	/** Waits until the game's screen state vars[146] is the value; false on time-out. */
	public static boolean waitForScreen(Object game, int value, long ms) throws Exception
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
			if (vars(game)[146] == value)
				return true;
		return false;
	}
}
