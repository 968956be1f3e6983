/*
 * Runs straight after start, while the title picture from the splashes is still up. It walks the
 * title menu through help, about, sound and quit, and it ends the MIDlet, so nothing after it in
 * the same JVM finds the game running.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Splashes, the title, help and about, sound, quit. */
public class TitleTest extends GameDriver {

	@Test
	public void titleHelpSoundQuit() throws Exception {
		// the title picture with track 0, and a key opens the title menu
		assertNotNull(field("splashImage"));
		// 400 is Player.STARTED, so track 0 is playing.
		assertEquals(400, GameMIDlet.players[0].getState());
		press(UP);
		assertEquals("Login", top().title);
		assertNull(field("splashImage"));

		// 帮助 pages with the left soft key and closes with the right one
		press(DOWN, DOWN, SELECT);
		String first = (String) field("dialogText");
		assertEquals(screen.helpText, first);
		press(LEFT_SOFT);
		assertNotEquals(first, field("dialogText"));
		press(UP);
		assertNotEquals(first, field("dialogText"));
		press(RIGHT_SOFT);
		assertNull(field("dialogText"));
		press(DOWN, SELECT);
		assertTrue(screen.helpText.contains("010-00000000"));
		press(RIGHT_SOFT);

		// 声音 关 stops the music and keeps the choice in RMS record 1
		press(DOWN, SELECT);
		// The sound sub-menu opens with its cursor on row 0 while the music is on, and on row 1
		// once it is off.
		assertEquals(0, top().subMenu.selected);
		press(DOWN, SELECT);
		assertFalse(GameMIDlet.isMusicOn());
		assertNull(top().subMenu);
		// Byte 0 of RMS record 1 holds the choice: 0 for off, 1 for on.
		assertEquals(0, GameMIDlet.readRecord(1)[0]);
		assertNotEquals(400, GameMIDlet.players[0].getState());
		press(SELECT);
		assertEquals(1, top().subMenu.selected);
		press(UP, SELECT);
		assertTrue(GameMIDlet.isMusicOn());
		assertEquals(1, GameMIDlet.readRecord(1)[0]);
		assertEquals(400, GameMIDlet.players[0].getState());

		// 退出 ends the MIDlet
		press(DOWN, SELECT);
		assertNull(GameMIDlet.instance);
	}
}
