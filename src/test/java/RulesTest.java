/*
 * Checks single rules against the game that play starts once: Script word splitting, flags,
 * refused bag and silver changes, levelling, damage and skills. The flag and bag tests act on
 * screen's own bag, so their counts are relative to what the bag already holds.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: chains of words, flags, items, levels, damage, skills in battle. */
public class RulesTest extends GameDriver {

	@BeforeClass
	public static void play() throws Exception {
		newGame();
	}

	@Test
	public void chainsSplitIntoWords() {
		// Runs of spaces count as one separator, and the result joins words 1 and 2 with a single
		// space. Asking for a word past the end gives null.
		assertEquals("b c", Script.words("  a  b   c d", 1, 2));
		assertEquals("c d", Script.wordsFrom("a b  c d", 2));
		assertNull(Script.words("a b", 2, 1));
		assertNull(Script.wordsFrom(null, 0));
		// Pieces 1 and 2 of 施展.2.1 are joined again with the dot.
		assertEquals("2.1", Script.split("施展.2.1", 1, 2, "."));
	}

	@Test
	public void flagsChooseTheBranch() {
		int before = count("计谋书");
		// addCtrl sets flag 9, so "if !9" fails and the else branch gives 计谋书.
		screen.runScript("addCtrl 9 if !9 getThing 金创药 1 else getThing 计谋书 1");
		assertEquals(before + 1, count("计谋书"));
		// After delCtrl, "if 9" fails as well, so both runs take the else branch: two 计谋书 and no
		// 金创药.
		screen.runScript("delCtrl 9 if 9 getThing 金创药 1 else getThing 计谋书 1");
		assertEquals(before + 2, count("计谋书"));
		assertEquals(0, count("金创药"));
	}

	@Test
	public void bagAndSilverNeverGoNegative() {
		// -1 marks a refused change, and silver stays at 0.
		assertEquals(-1, screen.addItem("白银", -1, false));
		assertEquals(0, screen.silver);
		assertEquals(-1, screen.inventory.add("铁剑", -1));
		assertEquals(-1, screen.inventory.add("不存在", 1));
		// After the refused -1, the second getThing leaves 皮甲 at 0.
		screen.runScript("getThing 铁剑 -1 getThing 皮甲 1");
		assertEquals(0, count("皮甲"));
	}

	@Test
	public void experienceRaisesLevels() {
		Unit u = new Unit(1);
		// 71 points keep level 1 and one more reaches level 2, so the step is 72 points for this
		// unit.
		u.addExp(71, false);
		assertEquals(1, u.getAttr(0, 2));
		u.addExp(1, false);
		assertEquals(2, u.getAttr(0, 2));
		assertEquals(32 + 4, u.getAttr(1, 2));
		assertEquals(350 + 36, u.getAttr(5, 0));
	}

	@Test
	public void defendingHalvesDamage() {
		Unit enemy = new Unit(-4);
		Unit hero = screen.player;
		// (attack 20 + 5 of 步兵, 武力 30) * 2 - defence 6, plus up to a fifth
		int d = hero.damageFor(enemy, true);
		// (20 + 5 + 30) × 2 − 6 = 104, and a fifth more is about 20, giving the range 104 to 124.
		assertTrue(d >= 104 && d <= 124);
		enemy.defending = true;
		d = hero.damageFor(enemy, true);
		// Half of 104 to 124 is 52 to 62.
		assertTrue(d >= 52 && d <= 62);
	}

	@Test
	public void skillsSettleWithCostAndStatus() throws Exception {
		Unit mage = new Unit(-5);
		Unit hero = new Unit(0);
		int troops = hero.getAttr(9, 2);
		UnitAction a = new UnitAction(mage, new Unit[] {hero}, "扰乱", 1);
		// units off the battle field were never painted, so they have no frames to advance
		a.finished = true;
		for (int i = 0; i < 100 && a.active; i++)
			a.update();
		assertEquals("混乱", hero.status);
		// 30 raised by 智力 25
		assertEquals(troops - 37, hero.getAttr(9, 2));
		assertEquals(35, mage.getAttr(10, 2));
		// revival brings a fallen unit back
		hero.setAttr(9, 0, 0);
		a = new UnitAction(screen.player, new Unit[] {hero}, "复苏", 1);
		a.finished = true;
		for (int i = 0; i < 100 && a.active; i++)
			a.update();
		// Revival sets troops to 120 from 0.
		assertEquals(120, hero.getAttr(9, 2));
	}
}
