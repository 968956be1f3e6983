/*
 * Plays one running game through battle scenarios, pressing keys through GameDriver and inspecting
 * GameScreen, partly through private fields read by name with field(). The tests share the static
 * hero and the live screen state, so they must run in name order. t1 starts the game and reaches
 * the encounter map, each later test begins where the previous one left off, and t5 ends the game.
 * Script commands passed to runScript set up items, party members and fights directly.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Played in order in one game: encounters, commands, battle ends, scripted battles. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameDriver {

	static Unit hero;

	static Vector enemies() {
		return screen.enemies;
	}

	static void startFight(String script) throws Exception {
		screen.runScript(script);
		waitFor(() -> screen.inBattle && !screen.fading);
	}

	/** The hero outlasts any enemy and fells one a blow. */
	static void strengthen() {
		// Maximum troops and troops of 9000 and an attack of 500 make every fight in these tests a
		// win.
		hero.setAttr(5, 0, 9000);
		hero.setAttr(9, 0, 9000);
		hero.setAttr(11, 0, 500);
	}

	static void waitRound() throws Exception {
		// A round counts as over when no turn is pending and the phase is back to 1, or when the
		// battle has ended.
		waitFor(() -> !screen.inBattle || !(Boolean) field("turnPending") && (Integer) field("battlePhase") == 1, 30);
	}

	@Test
	public void t1Encounter() throws Exception {
		newGame();
		hero = screen.player;
		walkUntil(RIGHT, () -> "1sc".equals(screen.map.mapName));
		walk(DOWN, 1);
		for (int i = 0; i < 600 && !screen.inBattle; i++)
			press(i / 12 % 2 == 0 ? RIGHT : LEFT);
		assertTrue(screen.inBattle);
		for (int i = 0; i < enemies().size(); i++) {
			int id = ((Unit) enemies().elementAt(i)).id;
			// Enemies carry negative ids, so -4 and -5 are enemies 4 and 5.
			assertTrue(id == -4 || id == -5);
		}
		waitFor(() -> !screen.fading);
		// 400 is Player.STARTED, so players[3] must be playing once the fade ends.
		assertEquals(400, GameMIDlet.players[3].getState());
		// 自动 wins; silver and experience come in, the hero levels up
		strengthen();
		press(RIGHT, SELECT);
		waitFor(() -> !screen.inBattle, 60);
		assertTrue(screen.silver >= 20);
		assertTrue(hero.exp >= 30);
		assertTrue(hero.getAttr(0, 2) >= 1);
		readAll();
		assertEquals(400, GameMIDlet.players[2].getState());
	}

	@Test
	public void t2Commands() throws Exception {
		hero.setAttr(9, 0, 400);
		hero.setAttr(10, 0, 30);
		hero.setAttr(11, 0, 20);
		// A speed of 5 keeps the hero slower than both enemies, which the queue check below relies
		// on.
		hero.setAttr(13, 0, 5);
		startFight("getThing 金创药 1 getThing 锦囊 1 fight 0404");
		// 攻击: the two faster enemies act before the hero is asked
		press(SELECT);
		assertEquals(2, field("battlePhase"));
		// The two enemy orders are queued before the hero's turn, and backing out below drops the
		// phase to 1.
		assertEquals(2, ((Vector) field("actionQueue")).size());
		// the right soft key takes the orders back
		press(RIGHT_SOFT);
		assertEquals(1, field("battlePhase"));
		press(SELECT);
		// 攻击: up and down switch between one target and all, the right soft key undoes
		press(SELECT);
		assertTrue((Boolean) field("targetingEnemies"));
		press(UP);
		assertTrue((Boolean) field("groupMode"));
		press(DOWN, RIGHT_SOFT);
		assertFalse((Boolean) field("targetingEnemies"));
		// 计谋: 治疗 on the hero, plan points paid when it acts
		press(RIGHT, SELECT, SELECT, SELECT);
		waitRound();
		// Plan points go from 30 to 24, so 治疗 costs 6.
		assertEquals(24, hero.getAttr(10, 2));
		// 道具: 锦囊 is not for battle, 金创药 is taken and used
		press(SELECT, LEFT, SELECT);
		pick("锦囊");
		assertEquals("<PD>.战斗中无法使用.", field("dialogText"));
		int potions = count("金创药");
		pick("金创药");
		press(SELECT);
		assertEquals(potions - 1, count("金创药"));
		waitRound();
		// 防御
		press(SELECT, LEFT, LEFT, SELECT);
		assertTrue(hero.defending);
		waitRound();
		// 撤退 works about half the time
		hero.setAttr(9, 0, 9000);
		// Up to 20 retreat attempts; with 9000 troops the hero cannot fall in the meantime.
		for (int i = 0; i < 20 && screen.inBattle; i++) {
			press(LEFT, SELECT);
			waitRound();
			press(RIGHT);
		}
		assertFalse(screen.inBattle);
		readAll();
	}

	@Test
	public void t3NoRetreat() throws Exception {
		// 赵云 benched ahead of the fallen 张飞
		screen.runScript("getThing 还魂丹 1 addFriend 2 addFriend 1");
		readAll();
		// member(2) is set to 0 troops, so it enters the fight already fallen.
		member(2).setAttr(9, 0, 0);
		startFight("fight 06 delFighter 1");
		press(LEFT, SELECT);
		assertEquals("<PD>.不能撤退.", field("dialogText"));
		readAll();
		// 还魂丹 on the fallen 张飞 brings him back into the battle, where he is given orders
		press(RIGHT, SELECT, LEFT, SELECT);
		pick("还魂丹");
		press(SELECT);
		waitRound();
		assertTrue(screen.battleUnits.contains(member(2)));
		press(SELECT);
		if (field("activeUnit") == hero)
			press(LEFT, LEFT, SELECT);
		assertSame(member(2), field("activeUnit"));
		screen.runScript("cancelFight delFriend 1 delFriend 2");
		waitFor(() -> !screen.inBattle && !screen.fading);
		readAll();
	}

	@Test
	public void t4Scripted() throws Exception {
		// 头目: fight, then after the battle the rest of the chain; both drop 青龙刀
		int swords = count("青龙刀");
		screen.runScript("moveTo 3 10");
		press(RIGHT, SELECT);
		waitFor(() -> screen.inBattle && !screen.fading);
		assertEquals(2, enemies().size());
		strengthen();
		press(RIGHT, SELECT);
		waitFor(() -> !screen.inBattle, 60);
		// the rest of the chain starts once the victory messages are read
		waitFor(() -> {
			String text = (String) field("dialogText");
			// Presses through the messages that do not start with <PD> until the chain reaches
			// "头目败走.".
			if (text != null && !text.startsWith("<PD>") && !text.equals("头目败走."))
				press(SELECT);
			return "头目败走.".equals(text);
		}, 30);
		// Each of the two enemies dropped one 青龙刀.
		assertEquals(swords + 2, count("青龙刀"));
		readAll();
		for (int i = 1; i < screen.npcs.size(); i++)
			assertNotEquals("头目", ((Sprite) screen.npcs.elementAt(i)).name);
		// a turn-count wait whose battle is won sooner runs the rest after the battle
		int pouches = count("锦囊");
		startFight("setFightWait 9 fight 04 wait getThing 锦囊 1");
		press(RIGHT, SELECT);
		waitFor(() -> !screen.inBattle, 60);
		readAll();
		waitFor(() -> count("锦囊") == pouches + 1);
		readAll();
		// 教头: setFightWait 1 runs the rest after the first round: delFighter, addFighter, cancelFight
		hero.setAttr(11, 0, 1);
		screen.runScript("moveTo 2 11");
		press(DOWN, SELECT);
		waitFor(() -> screen.inBattle && !screen.fading);
		press(SELECT, SELECT, SELECT);
		waitFor(() -> "演练结束.".equals(field("dialogText")), 30);
		assertFalse(screen.inBattle);
		assertEquals(0, enemies().size());
		readAll();
	}

	@Test
	public void t5Defeat() throws Exception {
		// Last as it ends the game: the hero falls, 全军覆没 and back to the title; confused, it
		// attacks at random without orders
		hero.setAttr(9, 0, 1);
		startFight("fight 0404 wait Dialog 头目败走.");
		hero.status = "混乱";
		press(SELECT);
		// A confused hero gets no orders: no unit is asked and the hero is already marked as
		// having acted.
		assertNull(field("activeUnit"));
		assertTrue(hero.acted);
		waitFor(() -> "<PD>.全军覆没.".equals(field("dialogText")));
		waitFor(() -> screen.map == null && !screen.fading);
		// the rest of the wait chain is dropped: a key opens the title menu
		Thread.sleep(1000);
		press(SELECT);
		assertEquals("Login", top().title);
	}
}
