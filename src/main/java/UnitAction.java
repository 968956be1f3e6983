/*
 * Plays one battle action, a normal attack, a skill or an effect applied by each target, as a
 * sprite over its targets, then settles it once. The first update advances the actor's and the
 * effect's animation and may swap a dead single target for a random one. Later updates run the
 * animation until its frame index is back at 0, wait actionDelay more frames, apply damage or the
 * record, and call finishTurn. paint draws the sprite over every target whose getAttr(9, 2) is
 * positive, but only while delayCounter is 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class UnitAction extends Sprite {

	final Unit actor;			// 行动的单位
	Unit[] units; 	// 被作用的单位

    String record; // 技能或道具的记录，首词为名称
	private int actionDelay = 4;	// 动作间隔帧数
	private int delayCounter;		// 延时计数器
	/**
	 * Indexed by the count of targets with positive getAttr(9, 2), minus one. For example, three such
	 * targets take 45%, so 200 becomes 90; more than five would run past the table.
	 */
	static final int[] percentTable = new int[]{100, 60, 45, 38, 30}; // 按存活目标数的伤害比例%
    int mode; // 种类：0:普通攻击 1:技能 3:由目标执行
    boolean finished; // 为真时不推进施放者动画
	static String[][] techKeys;	// 技能键表
	boolean started;				// 首次更新是否已完成

	boolean active = true; // 是否有效
	boolean isRevive;				// 是否复活

	/**
	 * A null actor marks the action as started and inactive, so update does nothing.
	 */
	public UnitAction(Unit actor, Unit[] targets, String name, int effectType) {
        if (actor == null) {
            started = true;
            active = false;
        }
		if(name != null) 
			record = ResourceLoader.getInfo(name);
		
		this.actor = actor;
		units  = targets;
		mode= effectType;

        // Field 30 of the record names the animation and mode 0 always uses animation 78; with no
        // animation a plain seven-frame sequence is used and the wait after it is raised to 8
        // frames.
        String animationId = Unit.getField(record, 30);
		isRevive="复活".equals( Unit.getField(record, 25));
		if(effectType==0) animationId="78"; // 普通攻击
		if (animationId != null) {
			frames = ResourceLoader.animations[Integer.parseInt(animationId)];
			tag = 0;
			setSequence(frames[tag]);
			multiFrame = true;
		} else {
			actionDelay = 8;
			setSequence(new int[]{0, 1, 2, 3, 4, 5, 6});
		}
	}

	/** 在每个存活目标的位置绘制动画 */
	public final void paint(Graphics g) {
		if (delayCounter == 0) {
			for (int i = 0; i < units.length; i++) {
				if (units[i].getAttr(9, 2) > 0) {
					setPosition(units[i].battleSprite.positionX, units[i].battleSprite.positionY);
					super.paint(g);
				}
			}
		}
	}


	public static String lookupSkill(String name) {
		int idx;
		if ((idx = ResourceLoader.indexOf(name)) == -1) return null;
		// Bits 8 to 15 of the index result select the tech key row, whose second column is
		// returned.
		return techKeys[idx >> 8 & 255][1];
	}


	/** 每逻辑帧更新：动画帧推进 + 攻击延时 + 伤害结算 */
	public final void update() {
		if (!started) {
			started = true;
			if (actor != null) {
				if(!finished) actor.battleSprite.nextFrame();
			}
			nextFrame();
			if (units.length == 1 && !isRevive) {
				if (units[0].getAttr(9, 2) <= 0) {
					// The replacement comes from battleUnits when the target's id is non-negative,
					// otherwise from enemies; an empty list cancels the action.
					Vector units = (this.units[0].id >= 0 ? GameScreen.instance.battleUnits : GameScreen.instance.enemies);
					int size;
					if ((size = units.size()) > 0) {
						this.units[0] = (Unit) units.elementAt(GameScreen.randomInRange(0, size - 1));
					} else
						active = false;
				}
				return;
			}
		}
		if (active) {
			if (sequenceIndex != 0) {
				nextFrame();
				return;
			}
			// With actionDelay 4, settling happens on the fifth update after the animation is back
			// at frame 0.
			if (delayCounter++ < actionDelay) return;
			int liveTargets = 0;
			if(!isRevive){
				for (int i = 0; i < units.length; i++) {
					if (units[i].getAttr(9, 2) > 0) {
						liveTargets++;
					}
				}
			}else{
				// A revive counts as one target, so dead units can still receive it.
				liveTargets=1;
			}
			if (liveTargets > 0) {
				// 结算在这里
				switch (mode) {
					case 0:
						for (int i = 0; units != null && i < units.length; i++) {
							if (units[i].getAttr(9, 2) > 0) {
								// For a normal attack damage is split by the live count: 90
								// against three live targets gives 30 each.
								int originalDamage = actor.damageFor(units[i], units.length == 1);
								// 多目标时分摊伤害
								units[i].applyEffect(originalDamage / liveTargets);
							}
						}
						break;
					case 1:
						actor.applyItem(null, lookupSkill(record));
						for (int i = 0; units != null && i < units.length; i++) {
							if (isRevive || units[i].getAttr(9, 2) > 0) {
								int originalDamage = actor.computeEffect(units[i], record);
								// 多目标技能，按比例削减伤害
								units[i].applyEffect(originalDamage * percentTable[liveTargets - 1] / 100);
							}
						}
						break;
					case 3:
						for (int i = 0; units != null && i < units.length; i++) {
							units[i].applyItem(actor, record);
						}
						break;
				}
			}
			// finishTurn runs even when no target was alive, so the turn still ends.
			actor.finishTurn();
			active = false;
			return;
		}
	}
}
