/*
 * Plays one game in steps t1 to t9, and NAME_ASCENDING runs them in name order so each step starts
 * where the last one left the hero, menus, bag and silver. Only t1 calls newGame. A step that
 * fails or is run alone leaves the later steps from a different state. t9 loads the record that t8
 * saved.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Played in order in one game: shops, inn, the game menu, save and load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameDriver {

	@Test
	public void t1Shop() throws Exception {
		newGame();
		walk(UP, 1);
		walk(RIGHT, 2);
		press(UP, SELECT);
		// The first shop row costs 20 with 0 silver, so buying it is refused by a pop-up.
		assertEquals("购买 0", top().title);
		assertEquals("金创药 20两", top().getSelected());
		press(SELECT);
		assertEquals("<PD>.银子不够.", field("dialogText"));
		assertEquals(0, screen.silver);
		readAll();
		closeAll();
		// 老人 gives silver and potions, 张飞 takes the potions and joins
		walk(LEFT, 4);
		press(UP, SELECT, SELECT);
		readAll();
		walk(LEFT, 4);
		press(UP, SELECT);
		readAll();
		assertEquals(1000, screen.silver);
		walk(RIGHT, 8);
		press(UP, SELECT);
		// Each number is DOWN presses from where the cursor stands, then SELECT. The seven buys
		// cost 650, leaving 1000 − 650 = 350.
		choose(0, 3, 1, 1, 1, 2, 2);
		readAll();
		assertEquals(1000 - 20 - 60 - 50 - 40 - 100 - 80 - 300, screen.silver);
		assertEquals(1, count("骑兵"));
		closeAll();
		// 当铺 buys back at half price
		walk(LEFT, 2);
		press(UP, SELECT);
		// Selling one 金创药 bought for 20 gives 10: 350 becomes 360.
		assertEquals("出售.-1", top().title);
		choose(1);
		readAll();
		assertEquals(360, screen.silver);
		assertEquals(0, count("金创药"));
		closeAll();
	}

	@Test
	public void t2Inn() throws Exception {
		walk(RIGHT, 4);
		screen.player.setAttr(9, 0, 1);
		screen.player.setAttr(10, 0, 0);
		press(UP, SELECT);
		readAll();
		// The inn costs 20: 360 becomes 340.
		assertEquals(340, screen.silver);
		// maxima 300 and 30, the troop type 步兵 adding 100 troops
		assertEquals(400, screen.player.getAttr(9, 2));
		assertEquals(30, screen.player.getAttr(10, 2));
	}

	@Test
	public void t3Items() throws Exception {
		screen.player.setAttr(9, 0, 100);
		member(1).setAttr(9, 0, 100);
		screen.player.setAttr(10, 0, 0);
		press(LEFT_SOFT);
		choose(0);
		assertEquals("兵粮 × 1", top().getSelected());
		// a team item serves every member
		press(SELECT);
		// Each member goes from 100 to 250, so 兵粮 adds 150 troops to each.
		assertEquals(250, screen.player.getAttr(9, 2));
		assertEquals(250, member(1).getAttr(9, 2));
		assertEquals(0, count("兵粮"));
		// an enemy-only item is refused
		assertEquals("火药 × 1", top().getSelected());
		press(SELECT);
		assertEquals("<PD>.只能对敌人使用.", field("dialogText"));
		readAll();
		// one member
		press(DOWN, SELECT, SELECT);
		// 锦囊 raises plan points from 0 to 30, the maximum seen in t2.
		assertEquals(30, screen.player.getAttr(10, 2));
		assertEquals(0, count("锦囊"));
		closeAll();
	}

	@Test
	public void t4Equip() throws Exception {
		press(LEFT_SOFT);
		choose(1, 0, 0);
		assertEquals("装上.0.0", top().title);
		assertEquals("铁剑 × 1", top().getSelected());
		press(SELECT);
		// Base 20, plus 5 from 步兵, plus 20 from 铁剑, gives 45.
		assertEquals(20 + 5 + 20, screen.player.getAttr(11, 2));
		assertEquals("铁剑", screen.player.equipment[0]);
		assertEquals(0, count("铁剑"));
		// the weapon row is gone for the other slots: only the armour is offered
		choose(1);
		assertEquals("皮甲 × 1", top().getSelected());
		press(SELECT);
		assertEquals(25, screen.player.getAttr(12, 2));
		// 无 empties the first slot and the sword returns
		press(UP, SELECT);
		assertTrue(top().getSelected().startsWith("无"));
		press(SELECT);
		// 45 minus the sword's 20 leaves 25.
		assertEquals(25, screen.player.getAttr(11, 2));
		assertEquals(1, count("铁剑"));
		closeAll();
	}

	@Test
	public void t5TroopType() throws Exception {
		press(LEFT_SOFT);
		choose(2, 0, 0);
		assertEquals("骑兵 × 1", top().getSelected());
		press(SELECT);
		assertEquals(500, screen.player.getAttr(5, 2));
		assertEquals("骑兵", Script.words(screen.player.equipment[3], 0, 1));
		assertEquals(1, count("步兵"));
		closeAll();
		// back to 步兵 at 500 troops: held to its maximum 400; then 骑兵 again
		screen.player.setAttr(9, 0, 500);
		press(LEFT_SOFT);
		choose(2, 0, 0, 0);
		// 500 is cut to 步兵's maximum of 400.
		assertEquals(400, screen.player.getAttr(9, 2));
		closeAll();
		press(LEFT_SOFT);
		choose(2, 0, 0, 0);
		closeAll();
	}

	@Test
	public void t6Skills() throws Exception {
		screen.player.setAttr(9, 0, 100);
		member(1).setAttr(9, 0, 0);
		press(LEFT_SOFT);
		choose(3, 0);
		assertEquals("治疗", top().getSelected());
		// 单个 on the hero: 120 raised by 智力 20, six plan points paid
		choose(0, 0, 0);
		// 120 × 1.2 = 144, and 100 + 144 = 244. Plan points go from 30 − 6 to 24.
		assertEquals(244, screen.player.getAttr(9, 2));
		assertEquals(24, screen.player.getAttr(10, 2));
		// 全体 heals the living members, by UnitAction.percentTable: the hero alone gets it all
		choose(0, 1);
		// The hero is the only living member, so he gets the whole 144 and the fallen 张飞 stays at
		// 0.
		assertEquals(244 + 144, screen.player.getAttr(9, 2));
		assertEquals(0, member(1).getAttr(9, 2));
		// revival on the fallen 张飞
		choose(1, 0, 1);
		assertEquals(120, member(1).getAttr(9, 2));
		// Revival cost 18: 24 becomes 6.
		assertEquals(6, screen.player.getAttr(10, 2));
		press(SELECT);
		// 6 points are too few for another revival.
		assertEquals("<PD>.关羽计谋值不够.", field("dialogText"));
		readAll();
		closeAll();
		// an enemy-only skill is refused outside battle
		press(LEFT_SOFT);
		choose(3, 1, 0);
		assertEquals("<PD>.只能战斗中使用.", field("dialogText"));
		readAll();
		closeAll();
	}

	@Test
	public void t7Status() throws Exception {
		press(LEFT_SOFT);
		choose(4, 0);
		assertSame(screen.player, screen.detailUnit);
		press(RIGHT);
		assertEquals(1, screen.detailTab);
		press(LEFT, LEFT);
		// From tab 1, LEFT goes to 0 and the next LEFT wraps to 3, so the tabs run from 0 to 3.
		assertEquals(3, screen.detailTab);
		press(SELECT);
		assertNull(screen.detailUnit);
		closeAll();
	}

	@Test
	public void t8Save() throws Exception {
		press(LEFT_SOFT);
		choose(5, 1, 0);
		assertEquals("<PD>.保存成功.", field("dialogText"));
		// Save slot row 0 writes RMS record 2.
		assertNotNull(GameMIDlet.readRecord(2));
		readAll();
		closeAll();
	}

	@Test
	public void t9Load() throws Exception {
		String tile = tile();
		// The remembered tile and the zeroed silver show that the load brings back the saved 340
		// and the saved position.
		screen.silver = 0;
		walk(DOWN, 1);
		// 系统 > 读档 from the game; an empty slot says so
		press(LEFT_SOFT);
		choose(5, 2);
		press(DOWN, DOWN, DOWN);
		// the game shows the message for a second inside the key press, so the key goes from another thread
		new Thread(() -> screen.keyPressed(SELECT)).start();
		waitFor(() -> "<PD>.空记录.".equals(field("dialogText")));
		waitFor(() -> field("dialogText") == null && top() == null);
		press(LEFT_SOFT);
		choose(5, 2, 0);
		waitFor(() -> !screen.fading && screen.silver == 340);
		assertEquals(tile, tile());
		// back to the title, then 读档 there
		press(LEFT_SOFT);
		// Row 3 of 系统 returns to the title, which clears the map.
		choose(5, 3);
		waitFor(() -> screen.map == null);
		press(SELECT);
		// Title menu row 1 is 读档, then slot 0.
		choose(1, 0);
		waitFor(() -> screen.map != null && !screen.fading && screen.silver == 340);
		assertEquals("zj", screen.map.mapName);
		assertEquals(tile, tile());
		assertEquals(2, ((java.util.Vector) field("party")).size());
		assertEquals("复苏", screen.player.skills[2]);
		assertEquals("骑兵", Script.words(screen.player.equipment[3], 0, 1));
		assertEquals(500, screen.player.getAttr(5, 2));
		assertEquals(1, count("铁剑"));
		assertEquals(6, screen.player.getAttr(10, 2));
		// flags: 老人 remembers
		walk(LEFT, 6);
		press(UP, SELECT);
		assertEquals("去找张飞吧.", field("dialogText"));
	}
}
