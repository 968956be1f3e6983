/*
 * Boots the game once in MicroEmulator and shares one running GameScreen with every test class
 * through the static screen field, so test classes in one JVM carry on from each other's state.
 * Each helper drives the game from the test thread by polling with short sleeps. press waits until
 * no fade or pop-up would swallow a key, sends the key, then waits for frames to pass. walk,
 * walkUntil, choose, pick and closeAll are loops of press. Private GameScreen fields such as
 * dialogText, dialogQueue, party and dialogStack are read by reflection.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;

/** Starts GameMIDlet in MicroEmulator (Headless) and presses keys on GameScreen. */
public abstract class GameDriver {
	/**
	 * Negative key codes, passed as they are to keyPressed and keyReleased.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameScreen screen;

	interface Check {
		boolean ok() throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		// Every subclass's @BeforeClass runs this again, and the guard keeps one emulator and one
		// game per JVM.
		if (screen != null)
			return;
		// The tests read GameScreen and GameMIDlet statics directly, which works only if the
		// MIDlet shares the test's class loader.
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
		waitFor(() -> GameScreen.instance != null && GameScreen.instance.visible);
		screen = GameScreen.instance;
		// the title picture shows once the splashes are done
		waitFor(() -> GameMIDlet.players != null && GameMIDlet.players[3] != null && ResourceLoader.animations[84] != null);
		Thread.sleep(300);
	}

	static void waitFor(Check c) throws Exception {
		waitFor(c, 8);
	}

	static void waitFor(Check c, int seconds) throws Exception {
		// Polls every 20 ms, so 8 seconds gives up to 400 checks. The assert checks once more, so
		// a condition met during the last sleep still passes.
		for (int i = 0; i < seconds * 50 && !c.ok(); i++)
			Thread.sleep(20);
		assertTrue("timed out", c.ok());
	}

	/** Presses and releases each key in turn. */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			// keys are dropped during a fade and go to a pop-up message, so a player waits for both
			waitFor(() -> !screen.fading && !String.valueOf(field("dialogText")).startsWith("<PD>"));
			screen.keyPressed(key);
			screen.keyReleased(key);
			// two frames begin, so one whole frame has handled the key
			for (int f = 0; f < 2; f++) {
				// A change in frameTime marks a new frame. Each wait gives up after 100 × 5 ms, so
				// a stalled game slows the test here instead of failing it.
				long t = GameScreen.frameTime;
				for (int i = 0; i < 100 && GameScreen.frameTime == t; i++)
					Thread.sleep(5);
			}
		}
	}

	/** Walks: one tile is four presses of 4 pixels. */
	static void walk(int key, int tiles) throws Exception {
		// Tiles are 16 pixels, matching the >> 4 in tile().
		for (int i = 0; i < tiles * 4; i++)
			press(key);
	}

	/** Walks until the check holds. */
	static void walkUntil(int key, Check c) throws Exception {
		// Stops after 100 presses, and the waitFor then fails the test if the check never held.
		for (int i = 0; i < 100 && !c.ok(); i++)
			press(key);
		waitFor(c);
	}

	/** Closes every menu with the right soft key. */
	static void closeAll() throws Exception {
		// The cap of 10 stops the loop if a menu never closes.
		for (int i = 0; i < 10 && top() != null; i++)
			press(RIGHT_SOFT);
	}

	/** Presses DOWN n times, then SELECT, for each n. */
	static void choose(int... rows) throws Exception {
		for (int n : rows) {
			for (int i = 0; i < n; i++)
				press(DOWN);
			press(SELECT);
		}
	}

	/** Moves the cursor down to the label that starts with the prefix, then selects it. */
	static void pick(String prefix) throws Exception {
		// A menu must be open, or top() is null. After 20 DOWN presses it selects whatever row it
		// is on, even with no match.
		for (int i = 0; i < 20 && !top().getSelected().startsWith(prefix); i++)
			press(DOWN);
		press(SELECT);
	}

	static Unit member(int i) throws Exception {
		return (Unit) ((java.util.Vector) field("party")).elementAt(i);
	}

	static int count(String item) {
		// An item missing from the names gives 0 instead of indexing counts with -1.
		int i = screen.inventory.names.indexOf(item);
		return i < 0 ? 0 : screen.inventory.counts[i];
	}

	/** The tile under the hero's feet, counted from 1. */
	static String tile() {
		// Pixel position divided by 16, plus 1: x = 296 gives 296 >> 4 = 18, shown as 19.
		return ((screen.player.positionX >> 4) + 1) + "," + ((screen.player.positionY >> 4) + 1);
	}

	/** Waits until every message has gone, pressing a key for those that page on a key. */
	static void readAll() throws Exception {
		// Runs at most 100 rounds while a message is shown, more are queued, or a fade runs. Text
		// starting with <PD> is a pop-up that goes by itself, so it only gets a sleep, and other
		// text gets SELECT.
		for (int i = 0; i < 100 && (field("dialogText") != null || ((java.util.Vector) field("dialogQueue")).size() > 0 || screen.fading); i++) {
			String text = (String) field("dialogText");
			if (text != null && !text.startsWith("<PD>"))
				press(SELECT);
			else
				Thread.sleep(100);
		}
	}

	static Menu top() throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("dialogStack");
		f.setAccessible(true);
		java.util.Vector v = (java.util.Vector) f.get(screen);
		// The last element of dialogStack is the menu on top. The result is null when no menu is
		// open.
		return v.isEmpty() ? null : (Menu) v.lastElement();
	}

	/**
	 * Turns reflection's checked exceptions into unchecked ones so this can be called where they
	 * are not declared.
	 */
	static Object field(String name) {
		try {
			return get(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object get(String name) throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	/** From the title: 新游戏, then waits until the hero stands on the map. */
	static void newGame() throws Exception {
		// As in TitleTest, the first key opens the title menu, and the second SELECT takes its
		// first row.
		press(SELECT);
		press(SELECT);
		// The map counts as ready once tile images are loaded, no fade is running and more than
		// one NPC is placed.
		waitFor(() -> screen.map != null && screen.map.tileImages != null && !screen.fading && screen.npcs.size() > 1);
	}
}
