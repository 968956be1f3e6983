import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;

/** Starts GameMIDlet in MicroEmulator (Headless) and presses keys on GameScreen. */
public abstract class GameDriver {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameScreen screen;

	interface Check {
		boolean ok();
	}

	@BeforeClass
	public static void start() throws Exception {
		if (screen != null)
			return;
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
		waitFor(() -> GameScreen.instance != null && GameScreen.instance.visible);
		screen = GameScreen.instance;
		// the title picture shows once the splashes are done
		waitFor(() -> GameMIDlet.players != null && GameMIDlet.players[3] != null && ResourceLoader.animations[84] != null);
		Thread.sleep(300);
	}

	static void waitFor(Check c) throws Exception {
		for (int i = 0; i < 400 && !c.ok(); i++)
			Thread.sleep(20);
		assertTrue("timed out", c.ok());
	}

	/** Presses and releases a key, then lets two frames pass. */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			screen.keyPressed(key);
			screen.keyReleased(key);
			Thread.sleep(200);
		}
	}

	/** Walks: holds a direction for n frames. */
	static void walk(int key, int frames) throws Exception {
		for (int i = 0; i < frames; i++) {
			screen.keyPressed(key);
			Thread.sleep(90);
		}
		screen.keyReleased(key);
		Thread.sleep(100);
	}

	static Menu top() throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("dialogStack");
		f.setAccessible(true);
		java.util.Vector v = (java.util.Vector) f.get(screen);
		return v.isEmpty() ? null : (Menu) v.lastElement();
	}

	static Object field(String name) throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	/** From the title: 新游戏, then waits until the hero stands on the map. */
	static void newGame() throws Exception {
		press(SELECT);
		press(SELECT);
		waitFor(() -> screen.map != null && screen.map.tileImages != null && !screen.fading && screen.npcs.size() > 1);
	}
}
