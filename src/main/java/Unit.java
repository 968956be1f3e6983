/*
 * Holds one character's stats and plays both of its roles. As the map sprite it walks tile by tile
 * and is stopped by tile attributes and NPCs. In battle it paints through battleSprite and has its
 * troops changed by effects. A unit is built from a '|'-separated line of ResourceLoader.units.
 * Its bonus column is recomputed from equipment records, whose "n=value" fields give changes to
 * attributes 0..13. applyItem, applyEffect and equip all pass troop changes through setTroops,
 * which clamps to the effective maximum and handles falling and revival together with GameScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 人物：地图上的主角精灵，战斗中的单位（battleSprite）。编号 >= 0 为队员，< 0 为编号 -id 的敌人。
 * 属性：0 等级 1 武力 2 智力 4 统率 5 最大兵力 6 最大计谋 7 白银 8 经验（被击败时给出） 9 兵力 10 计谋
 * 11 攻击 12 防御 13 速度。attributes[i][0] 为基础值，[i][1] 为装备和兵种加成。
 */
public class Unit extends Sprite {

	static int[] levelExp;			// 各等级升级所需经验
	static int[] expRates;			// 各队员的经验倍率%

	final int id;
	String name;
	int[][] attributes = new int[14][2];
	String[] skills = {"0"};		// 菜单行：[0] 为 "0"，其后为计谋名
	String[] equipment = new String[4];	// 三个装备栏，然后是兵种记录
	String trait;					// "名称:说明"，没有时为 null
	int[] drops = new int[0];		// 掉落：几率% << 24 | 目录索引
	boolean noRetreat;				// 不能从与它的战斗中撤退
	int exp;

	int moveX = 4, moveY = 4;		// 每帧行走的像素
	boolean stepped;				// 走进了新的格子

	final Sprite battleSprite = new Sprite();
	boolean acted, keepActed, defending, outOfBattle;
	String status;					// 混乱、反间等
	int animTimer;					// 倒下后递减到 0
	private int shown;				// 刚受到的数值（负数为恢复）
	private int shownTimer;

	public Unit(int id) {
		this.id = id;
		// 人物表一行：名称|14 个属性|三件装备和兵种|计谋|特性|掉落（几率 名称 ...）|noRetreat，空项为 "-"
		String line = ResourceLoader.units[Math.abs(id)];
		name = part(line, 0);
		String values = part(line, 1);
		for (int i = 0; i < 14; i++)
			attributes[i][0] = Integer.parseInt(Script.words(values, i, 1));
		String eq = part(line, 2);
		for (int i = 0; i < 3; i++)
			equipment[i] = Script.words(eq, i, 1);
		// Slots 0-2 hold bare names, while slot 3 holds the full troop-type record.
		equipment[3] = ResourceLoader.getInfo(Script.words(eq, 3, 1));
		String names = part(line, 3);
		for (int i = 0; Script.words(names, i, 1) != null; i++)
			addSkill(Script.words(names, i, 1), false);
		trait = part(line, 4);
		String d = part(line, 5);
		// Drops come in "chance name" pairs; each pair packs as chance<<24 | catalog index, so
		// four words give two drops.
		drops = new int[ResourceLoader.count(d, " ") / 2];
		for (int i = 0; i < drops.length; i++)
			drops[i] = Integer.parseInt(Script.words(d, i * 2, 1)) << 24 | ResourceLoader.indexOf(Script.words(d, i * 2 + 1, 1));
		noRetreat = "noRetreat".equals(part(line, 6));
		battleSprite.multiFrame = true;
		// Fills the bonus column from the loaded equipment and clamps troops and plan to their new
		// maxima.
		equip(null, 0);
	}

	private static String part(String line, int i) {
		String s = Script.split(line, i, 1, "|");
		return "-".equals(s) ? null : s;
	}

	/** 记录的字段 n（"n=值"），没有时返回 null；" :" 之后为说明 */
	static String getField(String record, int n) {
		String key = n + "=";
		// The scan starts at word 1, since word 0 is the name, and stops at a word starting with
		// ':'. For "X 9=-50 6=3 :note", field 9 gives "-50".
		for (int i = 1;; i++) {
			String w = Script.words(record, i, 1);
			if (w == null || w.startsWith(":"))
				return null;
			if (w.startsWith(key))
				return w.substring(key.length());
		}
	}

	/** 记录或特性中 ':' 之后以 '/' 分开的短行 */
	static String[] splitLines(String text) {
		// Text with no ':' leaves s null, so count returns 0 and the result is an empty array.
		String s = text == null || text.indexOf(':') < 0 ? null : text.substring(text.indexOf(':') + 1);
		String[] lines = new String[ResourceLoader.count(s, "/")];
		for (int i = 0; i < lines.length; i++)
			lines[i] = Script.split(s, i, 1, "/");
		return lines;
	}

	/** 记录对属性 0..13 的改变，record 为 null 时全为 0 */
	int[] getCost(String record) {
		int[] c = new int[14];
		for (int i = 0; i < c.length; i++) {
			String v = getField(record, i);
			if (v != null)
				c[i] = Integer.parseInt(v);
		}
		return c;
	}

	/** 生效的值（col 2）或基础值、加成 */
	int getAttr(int i, int col) {
		return col == 2 ? attributes[i][0] + attributes[i][1] : attributes[i][col];
	}

	void setAttr(int i, int col, int v) {
		attributes[i][col] = v;
	}

	/** 使用道具或支付计谋消耗：加上记录的属性改变，兵力与计谋不超过最大值 */
	void applyItem(Unit source, String record) {
		int[] c = getCost(record);
		for (int i = 0; i < c.length; i++)
			if (i != 9)
				attributes[i][0] += c[i];
		// Plan points are clamped to 0..effective maximum plan (attribute 6, base plus bonus).
		attributes[10][0] = Math.max(0, Math.min(attributes[10][0], getAttr(6, 2)));
		setTroops(attributes[9][0] + c[9]);
	}

	private void setTroops(int v) {
		// Whether the unit was alive is taken before the change, so only a real transition
		// triggers the fall blink or the revival.
		boolean alive = attributes[9][0] > 0;
		attributes[9][0] = Math.max(0, Math.min(v, getAttr(5, 2)));
		// 倒下的单位闪烁一阵后由 GameScreen 移出战斗
		if (alive && attributes[9][0] == 0)
			animTimer = 8;
		// 战斗中复活的队员回到战斗
		else if (!alive && attributes[9][0] > 0 && id >= 0 && GameScreen.instance.inBattle && GameScreen.instance.battleUnits.indexOf(this) < 0)
			GameScreen.instance.insertSprite(this);
	}

	/** 本单位的计谋或道具对 target 的作用（正数为伤害，负数为恢复），并给 target 加上字段 25 的状态 */
	int computeEffect(Unit target, String record) {
		String special = getField(record, 25);
		if (special != null && !"复活".equals(special) && !"第一个攻击".equals(special))
			target.status = special;
		// 字段 9 为目标兵力的改变，随施展者的智力增加
		return -getCost(record)[9] * (100 + getAttr(2, 2)) / 100;
	}

	/** 受到作用：正数减少兵力，负数恢复（兵力为 0 的单位由此复活） */
	void applyEffect(int n) {
		shown = n;
		shownTimer = 12;
		setTroops(attributes[9][0] - n);
	}

	/** 普通攻击的伤害，防御中的目标减半 */
	int damageFor(Unit target, boolean single) {
		// The damage never falls below 10. Attack 20 plus strength 30, doubled, less defence 40,
		// gives 60; then randomInRange(0, 12) is added.
		int d = Math.max(10, (getAttr(11, 2) + getAttr(1, 2)) * 2 - target.getAttr(12, 2));
		d += GameScreen.randomInRange(0, d / 5);
		return target.defending ? d / 2 : d;
	}

	int getSpeed() {
		return getAttr(13, 2);
	}

	/** 装备 name 到 slot（3 为兵种），原有的回到行囊；name 为 null 时只重算加成 */
	void equip(String name, int slot) {
		if (name != null) {
			// The old item goes back to the bag by its first word, so this works both for bare
			// names and for the slot 3 record.
			if (equipment[slot] != null)
				GameScreen.instance.inventory.add(equipment[slot], 1);
			equipment[slot] = slot == 3 ? ResourceLoader.getInfo(name) : name;
		}
		for (int i = 0; i < 14; i++)
			attributes[i][1] = 0;
		for (int k = 0; k < equipment.length; k++) {
			// An empty slot gives a null record, and getCost turns that into all zeros.
			int[] c = getCost(ResourceLoader.getInfo(equipment[k]));
			for (int i = 0; i < 14; i++)
				attributes[i][1] += c[i];
		}
		// 兵力与计谋不超过新的最大值
		applyItem(null, null);
	}

	void addSkill(String skill, boolean announce) {
		// The search starts at 1 to skip the "0" path header; a skill already known is not added
		// again.
		for (int i = 1; i < skills.length; i++)
			if (skills[i].equals(skill))
				return;
		String[] s = new String[skills.length + 1];
		System.arraycopy(skills, 0, s, 0, skills.length);
		s[skills.length] = skill;
		skills = s;
		if (announce)
			GameScreen.instance.showMessage("<PD>." + name + "学会" + skill + ".");
	}

	/** 获得经验，达到 levelExp[等级] * expRates[id] / 100 时升级，各项能力增加一成 */
	void addExp(int n, boolean announce) {
		exp += n;
		// The threshold reads levelExp at the current level, scaled by this member's rate: with
		// levelExp 100 and a rate of 150, 150 experience is needed. The loop lets one gain raise
		// several levels, and it stops below the table's last entry.
		while (attributes[0][0] + 1 < levelExp.length && exp >= levelExp[attributes[0][0]] * expRates[id] / 100) {
			attributes[0][0]++;
			int[] grow = {1, 2, 4, 5, 6, 11, 12, 13};
			for (int i = 0; i < grow.length; i++)
				attributes[grow[i]][0] += attributes[grow[i]][0] / 10 + 1;
			if (announce)
				GameScreen.instance.showMessage("<PD>." + name + "升到" + attributes[0][0] + "级.");
		}
	}

	/** 地图上按 gameAction 转向并行走；前方格子不能进入、出了地图或有 NPC 时不动。FIRE 通知脚本 */
	void move(int gameAction) {
		int f;
		switch (gameAction) {
		case Canvas.FIRE:
			GameScreen.instance.firePressed = true;
			return;
		case Canvas.DOWN:
			f = 0;
			break;
		case Canvas.UP:
			f = 1;
			break;
		case Canvas.LEFT:
			f = 2;
			break;
		case Canvas.RIGHT:
			f = 3;
			break;
		default:
			return;
		}
		// tag holds the facing. The walk sequence is reset only when the facing changes.
		if (tag != f) {
			tag = f;
			setSequence(frames[f]);
		}
		int x = positionX + Script.DX[f] * moveX;
		int y = positionY + Script.DY[f] * moveY;
		// 脚下前方半格所在的格子（格子为中心 -8 .. +7）
		int col = (x + Script.DX[f] * 8 - Math.max(0, Script.DX[f])) >> 4;
		int row = (y + Script.DY[f] * 8 - Math.max(0, Script.DY[f])) >> 4;
		if (blocked(col, row))
			return;
		// stepped is set only when the centre crosses a tile boundary.
		stepped = (x >> 4) != (positionX >> 4) || (y >> 4) != (positionY >> 4);
		setPosition(x, y);
		nextFrame();
	}

	private boolean blocked(int col, int row) {
		int t = viewport.getTile(col, row) - 1;
		// A tile value below 0 from getTile blocks at once.
		if (t < -1)
			return true;
		if (t >= viewport.tileCount)
			t = (t - viewport.tileCount) / 5;
		for (int i = 0; i < viewport.attributeData.length; i++)
			if (t == viewport.attributeData[i][0] - 1)
				return true;
		return GameScreen.instance.findNpcAt((col << 4) + 1, (row << 4) + 1, 14, 14) != null;
	}

	public void paint(Graphics g) {
		if (!GameScreen.instance.inBattle) {
			super.paint(g);
			return;
		}
		if (battleSprite.frames == null) {
			// The battle animation is attached lazily, from slot abs(id) + 1, on the first battle
			// paint.
			battleSprite.frames = ResourceLoader.animations[Math.abs(id) + 1];
			battleSprite.setSequence(battleSprite.frames[0]);
		}
		if (attributes[9][0] <= 0) {
			// A fallen unit blinks: with animTimer at 8 it is hidden on odd counts 7, 5, 3 and 1,
			// drawn on even ones, and stays hidden once the timer reaches 0.
			if (animTimer == 0 || --animTimer % 2 == 1)
				return;
		}
		battleSprite.paint(g);
		if (shownTimer > 0) {
			shownTimer--;
			// The last argument chooses 1 for damage and 2 for recovery.
			GameScreen.instance.drawNumber(g, shown, battleSprite.positionX + 12, battleSprite.positionY - 44, shown > 0 ? 1 : 2);
		}
	}

	void setBattlePosition(int x, int y) {
		battleSprite.setPosition(x, y);
	}

	/** 行动结束，回到站立的帧 */
	void finishTurn() {
		battleSprite.sequenceIndex = 0;
	}

	void resetBattleState() {
		acted = keepActed = defending = outOfBattle = false;
		status = null;
		animTimer = shownTimer = 0;
	}
}
