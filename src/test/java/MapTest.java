/*
 * Plays one route from a new game and checks the hero's tile, the NPC count, the bag, the party
 * and the music after each step. The walk counts depend on exact tile positions on zj and 1sc, so
 * moving any step changes where every later step starts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** New game, walking, talking, changing maps, story scripts. */
public class MapTest extends GameDriver {

	@Test
	public void newGameWalkTalkStory() throws Exception {
		// the hero on zj at 19,31 facing 0, the map's NPCs placed, town music
		newGame();
		assertEquals("zj", screen.map.mapName);
		assertEquals("19,31", tile());
		assertEquals(0, screen.player.tag);
		assertEquals(9, screen.npcs.size());
		// 400 is the MMAPI Player.STARTED state, so track 1 is playing.
		assertEquals(400, GameMIDlet.players[1].getState());

		// walking turns and moves the hero; an NPC's feet stop it
		walk(UP, 1);
		assertEquals("19,30", tile());
		assertEquals(1, screen.player.tag);
		walk(UP, 1);
		assertEquals("19,30", tile());
		walk(LEFT, 2);
		assertEquals("17,30", tile());

		// 老人 asks with selMenu; a paged message, then pop-ups go by themselves
		press(UP, SELECT);
		assertTrue(top().title.startsWith("selMenu"));
		press(SELECT);
		String page = (String) field("dialogText");
		assertTrue(page.startsWith("张飞要两瓶金创药"));
		press(SELECT);
		// SELECT on a paged message moves it to its next page.
		assertNotEquals(page, field("dialogText"));
		readAll();
		assertEquals(2, screen.inventory.counts[screen.inventory.names.indexOf("金创药")]);
		assertEquals("复苏", screen.player.skills[2]);
		// the flag now takes the other branch
		press(SELECT);
		assertEquals("去找张飞吧.", field("dialogText"));
		readAll();

		// 张飞 takes the two potions and joins; 士兵 joins and leaves on the next talk
		walk(LEFT, 4);
		press(UP, SELECT);
		readAll();
		// The NPC count falls from 9 to 8 as 张飞 leaves the map for the party.
		assertEquals(8, screen.npcs.size());
		assertEquals(0, screen.inventory.counts[screen.inventory.names.indexOf("金创药")]);
		walk(RIGHT, 2);
		press(UP, SELECT);
		readAll();
		assertEquals("赵云", ((Unit) ((java.util.Vector) field("party")).elementAt(2)).name);
		press(SELECT);
		readAll();
		// The party goes back to 2 after 士兵 leaves.
		assertEquals(2, ((java.util.Vector) field("party")).size());

		// the exit switches to the field map: atlas 1, the encounter table, its music; the view scrolls
		walk(DOWN, 1);
		int scroll = screen.map.scrollX;
		walk(RIGHT, 8);
		assertTrue(screen.map.scrollX > scroll);
		walkUntil(RIGHT, () -> "1sc".equals(screen.map.mapName));
		assertEquals("2,10", tile());
		assertSame(ResourceLoader.attributeTables[1], screen.map.attributeData);
		assertNotNull(TileMapView.encounterTable);
		assertEquals(400, GameMIDlet.players[2].getState());
		// a wall stops the hero
		walk(DOWN, 1);
		walk(LEFT, 1);
		assertEquals("2,11", tile());
		walk(UP, 1);
		walkUntil(LEFT, () -> "zj".equals(screen.map.mapName));
		assertEquals("23,31", tile());
		assertEquals(400, GameMIDlet.players[1].getState());
		// 张飞 has joined: the map's entry script does not put him back
		assertEquals(8, screen.npcs.size());

		// 隐士's choices: 留下 turns and moves the hero, 归隐 ends the game
		walk(LEFT, 4);
		walk(DOWN, 2);
		// stopped by the wall below on its tile's centre
		assertEquals(504, screen.player.positionY);
		press(SELECT, DOWN, SELECT);
		readAll();
		assertEquals("19,31", tile());
		walk(DOWN, 1);
		press(SELECT, SELECT);
		// Ending the game clears the map.
		waitFor(() -> screen.map == null);
	}
}
