import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as the emulator would, and reads and drives
 * the running game. MicroEmulator and Samurai keep static state: one MIDlet a JVM.
 */
final class Game {

	static Samurai midlet;
	static SamuraiGameCanvas canvas;
	/** The host's thread: startApp runs the game loop on it. */
	static Thread host;

	static void start() throws Exception {
		host = new Thread(() -> Headless.main(new String[] {
				"--appclassloader", "system", "--propertiesjad", "Samurai.jad", "Samurai"}));
		host.start();
		await("the MIDlet", () -> staticField(Samurai.class, "game") != null, 10000);
		canvas = (SamuraiGameCanvas) staticField(Samurai.class, "game");
		midlet = (Samurai) get("midlet");
	}

	static void startAtMenu() throws Exception {
		start();
		await("the main menu", () -> i("screenState") == 1, 10000);
	}

	/** From the main menu into a fight as the role at the select screen's slot after rights presses. */
	static void fightAs(int rights) throws Exception {
		tap(-5);
		await("character select", () -> i("screenState") == 9, 5000);
		for (int n = 0; n < rights; n++) {
			tap(-4);
		}
		tap(-5);
		await("the round", () -> i("screenState") == 2 && i("gameState") == 3, 20000);
	}

	/** Stops the game loop as the host's pauseApp does; step then plays one update at a time. */
	static void pause() throws Exception {
		midlet.pauseApp();
		host.join(5000);
	}

	static void step(int updates) {
		for (int n = 0; n < updates; n++) {
			canvas.updateScreen();
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void await(String what, Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	/** Presses and releases a key, as the emulator reports one. */
	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/** Presses a key and waits until the game has taken it. */
	static void tap(int key) throws Exception {
		press(key);
		await("key " + key + " to be taken", () -> i("pressedKeys") == 0, 5000);
	}

	static Object get(String name) throws Exception {
		return field(SamuraiGameCanvas.class, name).get(canvas);
	}

	static int i(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static SpriteAnimation sprite(String name) throws Exception {
		return (SpriteAnimation) get(name);
	}

	static void set(String name, Object value) throws Exception {
		field(SamuraiGameCanvas.class, name).set(canvas, value);
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : SamuraiGameCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object staticField(Class<?> c, String name) throws Exception {
		return field(c, name).get(null);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
