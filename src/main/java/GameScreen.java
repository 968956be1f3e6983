/*
 * Runs the whole game on one full-screen canvas. A game thread loops at a fixed frame delay,
 * calling updateGame for logic and then repaintNow to paint. keyPressed, called on the UI thread,
 * only records the key or drives menus and battle commands. Map walking, scripts, messages, menus
 * and turn-based battles all share state kept in fields: dialogText and dialogQueue hold messages,
 * dialogStack holds menus (the top menu gets keys and is painted), and party, battleUnits,
 * enemies, fallen and actionQueue hold the battle. runScript parses map scripts and chains
 * commands by recursing on the unread rest; "wait" starts a second thread on the same run method,
 * which later hands the script back to the game thread through readyScript. saveGame and loadGame
 * write and read silver, inventory, flags and the party in record slots.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * There is one live instance, stored in the static instance field by the constructor. The Runnable
 * body serves both the main game loop and short-lived wait-script threads; run tells them apart by
 * comparing the current thread with gameThread.
 */
public final class GameScreen extends FullCanvas implements Runnable
{
	/**
	 * Dialog box palette, indexed by drawRoundBox and drawBoxedText: 0 fills the box, 1 is the
	 * outer border, 2 is the inner border and 3 is the text colour.
	 */
	public static final int[] colors = new int[] { 0x706202, 0xA78453, 0xD1C992, 0xFFFFFF };
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Refreshed at the start of every game-loop iteration; the loop measures its sleep against
     * this value. Its first value also seeds random.
     */
    public static long frameTime = System.currentTimeMillis();
    public static final Random random = new Random(frameTime);
	static String loadingText;

    /**
     * Shared by three uses: the idle cursor on the map (animation 82), the target arrows in battle
     * (animations 80 and 81), and the position set in resetBattle. Each use reassigns frames
     * before painting.
     */
    final Sprite effectSprite; // 指示箭头等特效
    /**
     * Battle command cells loaded with 7 frames in run. Phase 1 draws frames 0-2 and phase 2 draws
     * frames 3-6.
     */
    final Sprite actionBar;
    /**
     * Caption image drawn above the highlighted command cell, using the same frame number as the
     * cell.
     */
    private Sprite commandSprite;
    /**
     * Ten digit frames stacked in colour rows. drawNumber picks the row through offsetY.
     */
    private Sprite numberSprite;
    /**
     * One frame per party unit id, in two rows. The second row is used for the unit currently
     * being given orders.
     */
    private Sprite nameSprite;
    Sprite centerSprite;
    int[] animIds;
    public String helpText;

    static GameScreen instance;
    private Thread gameThread;
    /**
     * Copied from keyCode by the game thread every frame and consumed by one walking step. Because
     * keyCode stays set until keyReleased, holding a key keeps walking.
     */
    private int pendingActionKey;
    int keyCode;

    /**
     * Layout of the shop and item panel drawn by drawShopPanel: a main view, a side caption column
     * and a bottom strip with two buttons.
     */
    final int originX = 8, originY = 10; // 面板原点
    final int viewWidth = 120, viewHeight = 120;
    final int sideWidth = 40, sideHeight = 128;
    final int totalWidth = viewWidth + sideWidth, bottomHeight = 40, buttonWidth = 34, buttonHeight = 20;

	private Image splashImage;
	/**
	 * Fade length in painted frames. paint counts fadeTimer down from fadeMax and clears fading
	 * when it reaches zero.
	 */
	int fadeMax;
	int fadeTimer;
	boolean fading;
    boolean firePressed;
	private boolean gameOver;
	private boolean muted;
    /**
     * Starts true, so the first updateGame shows the title splash and plays track 0; resetGame
     * sets it again to return to the title.
     */
    private boolean needsReset = true;
	/**
	 * Set while a wait thread is waiting. updateGame pauses map updates during that time, but
	 * battles keep running.
	 */
	private boolean scriptRunning;
	private boolean autoFight;
    private boolean sceneBusy;
    /**
     * Blocks keys until run has finished loading, and again while a new game is being built.
     */
    private boolean inputLocked = true;
    private boolean exiting;
    private boolean busy;
    boolean visible;
    private long frameDelay = 80L;

    /**
     * Map settings of the form "name x y facing". loadGame replaces it with the saved map name,
     * and enterMap then reads only its first word.
     */
    private String saveDesc = "zj 19 31 0"; // 记录存档地点

    /**
     * 256 story flags, one bit each, set by addCtrl, cleared by delCtrl and tested by the if
     * commands. Flag n lives in byte n>>3 at bit n%8.
     */
    private byte[] flags = new byte[32];
    /**
     * Script held by a wait thread until its wait is over.
     */
    private String waitScript;
    /**
     * When zero, a wait script waits for the battle to end; otherwise it runs once turnCount
     * reaches this value.
     */
    private int waitTurns;
    private String readyScript; // 等待结束、交给游戏线程执行的脚本

    /**
     * Text of the message or page currently shown. null means no message is open, and showMessage
     * then takes the next one from dialogQueue.
     */
    private String dialogText;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    /**
     * Heights of 60 or more mark a paged help dialog: only the right soft key closes it, and it
     * wraps back to helpText after its last page.
     */
    private int dialogHeight;
    /**
     * A "<PD>" message turns its page by itself after this many painted frames plus one.
     */
    private int autoPageTicks = 20;
	private int pageTicks;
    private boolean turnPage;
    /**
     * FIFO of messages waiting to be shown one after another.
     */
    private final Vector dialogQueue = new Vector();
    /**
     * Open menus. Only the last one receives keys and is painted; onMenuAction removes menus from
     * it.
     */
    private Vector dialogStack = new Vector();
    /**
     * Script text for each option of the current selMenu, indexed by the selected item number.
     */
    private String[] choiceTexts;

    int silver;
	Inventory inventory = new Inventory("0");
	TileMapView map;
	Unit player;
    final Vector npcs = new Vector();
	final Vector effects = new Vector();
    private final Vector party = new Vector();
    final Vector battleUnits = new Vector();
    final Vector enemies = new Vector();
    private final Vector fallen = new Vector();
    private final Vector actionQueue = new Vector();
    /**
     * Tab labels of the unit detail panel. detailTab indexes them, and the key handler wraps
     * around at their length.
     */
    String[] menuTabs = { "属性", "状态", "装备", "技能" };

    Image npcImage0;
    Image npcImage1;
    Image groundImage;
    /**
     * Walking steps since the last encounter or map change. An encounter is possible only once
     * this exceeds encounterThreshold + 4.
     */
    int mapStepCount;
    int encounterThreshold;

	/**
	 * Counts completed command rounds in a battle; startBattle resets it. A wait script can wait
	 * for a given count.
	 */
	private int turnCount;
	boolean inBattle;
	boolean battleOver;
	private boolean turnPending;
	private UnitAction currentAction;
	private String selectedItem;
	/**
	 * Battle command chosen in phase 2: 0 attack, 1 skill, 2 defend, 3 item. It is passed to
	 * UnitAction as its mode.
	 */
	private int menuMode;
	private boolean targetingEnemies;
	private boolean targetingAllies;
	private boolean groupMode;
	private int targetIndex;
	/**
	 * 1 shows the three-cell bar for fight, auto and retreat; 2 shows the four-cell bar of
	 * per-unit commands.
	 */
	private int battlePhase = 1;
	private int menuCursor;
	/**
	 * Party unit now receiving a command; returned by pickNextActor.
	 */
	private Unit activeUnit;
	/**
	 * While not null, the detail panel for this unit is drawn and it takes the arrow and exit
	 * keys.
	 */
	Unit detailUnit;
	int detailTab;
	int fightPadY = 2;
	/**
	 * Distance of the battle HUD rows from the bottom edge of the 208-pixel-high screen.
	 */
	private int bottomY = 47;
	private int slotWidth;

    /**
     * Starting the thread here begins resource loading at once. run shows splash images while it
     * loads.
     */
    public GameScreen()
	{
        effectSprite = new Sprite();
        actionBar = new Sprite();
        centerSprite = new Sprite();
        instance = this;
        gameThread = new Thread(this);
        gameThread.start();
	}

    /**
     * Inserts a unit into its side's list, sorted by battle x ascending. The unit goes before the
     * first unit whose x is larger, so a unit with the same x goes after the existing ones. Party
     * units (id >= 0) go into battleUnits. Enemies (negative ids) go into enemies and, at the same
     * index, into fallen, so fallen keeps every enemy that joined the battle for rewards and 救兵.
     * Example: enemies at x 22 and 66 and a new one at 44 give index 1.
     */
    public final void insertSprite(Unit s) {
        int index;
        if (s.id >= 0) {
            int count = index = battleUnits.size();

            for (int i = 0; i < count; ++i) {
                Unit t = (Unit) battleUnits.elementAt(i);

                if (s.battleSprite.positionX < t.battleSprite.positionX) {
                    index = i;
                    break;
                }
            }

            battleUnits.insertElementAt(s, index);
        } else {
            int count = index = enemies.size();

            for (int i = 0; i < count; ++i) {
                Unit t = (Unit) enemies.elementAt(i);

                if (s.battleSprite.positionX < t.battleSprite.positionX) {
                    index = i;
                    break;
                }
            }

            fallen.insertElementAt(s, index);
            enemies.insertElementAt(s, index);
        }
    }

	/**
	 * Queues a message, or with null only promotes the next queued one. All calls are ignored
	 * while muted or after game over. Messages starting with "<PD>" become small centred toasts;
	 * any other message becomes a full-width bar at the bottom.
	 */
	public final void showMessage(String message)
	{
		if (muted || gameOver)
			return;

		if (message != null)
		{
			// 住宿：花费白银恢复全队兵力和计谋
			if (message.startsWith(".住宿."))
			{
				// The prefix ".住宿." is four characters long, so substring(4) is the price. addItem
				// refuses to let silver go negative and shows its own message; returning here then
				// skips the rest.
				if (addItem("白银", -Integer.parseInt(message.substring(4)), true) < 0)
					return;

				for (int i = 0; i < party.size(); i++)
				{
					Unit u = (Unit) party.elementAt(i);
					u.status = null;
					// Sets troops (attribute 9) to their maximum (attribute 5) and strategy points
					// (attribute 10) to theirs (attribute 6); the status panel draws these pairs
					// as current/max.
					u.setAttr(9, 0, u.getAttr(5, 2));
					u.setAttr(10, 0, u.getAttr(6, 2));
				}

				fadeTimer = 16;
				fadeMax = fadeTimer;
				fading = true;
				showMessage("<PD>.兵力恢复.");
				return;
			}

			// Clears the held key so the player stops walking while the message is shown.
			keyCode = 0;
			dialogQueue.addElement(message);

			// After this message, updateGame calls resetGame as soon as the message has been
			// dismissed.
			if (message.equals("<PD>.全军覆没."))
				gameOver = true;
		}

		// Only one message is shown at a time. drawScene clears dialogText after the last page,
		// then calls back here with null to show the next.
		if (dialogText == null && dialogQueue.size() > 0)
		{
			dialogText = (String) dialogQueue.elementAt(0);
			dialogQueue.removeElementAt(0);

			if (dialogText.startsWith("<PD>"))
			{
				// 去掉颜色标记后计算提示框宽度
				String text = dialogText.substring("<PD>".length());
				int start = text.indexOf("<C=");

				// Removes one colour tag for the width measurement. The fixed 10 matches the
				// length of a "<C=rrggbb>" tag with six hex digits.
				if (start != -1)
					text = text.substring(0, start) + text.substring(start + 10);

				int end = text.indexOf("</C>");

				if (end != -1)
					text = text.substring(0, end) + text.substring(end + 4);

				int width = smallFont.stringWidth(text) + 8;
				// Centres the toast on x 88, the middle of the 176-pixel screen. Example: text 60
				// wide gives a width of 68 and dialogX = 88 - 34 - 1 = 53.
				dialogX = 88 - width / 2 - 1;
				dialogY = 87;
				dialogWidth = width;
			}
			else
			{
				dialogX = 0;
				// Full-width message bar along the bottom; together with the fixed height of 21 it
				// reaches the screen's bottom edge at 208.
				dialogY = 187;
				dialogWidth = 176;
			}

			dialogHeight = 21;
		}
	}

    /**
     * Reads words name, frame, x, y and label from the script and adds a sprite to npcs. An
     * existing sprite with the same name is removed first, so re-adding one replaces it.
     */
    private Sprite addNpc(String script) {
        // 类型字段以T或E结尾时使用不同的图像来源，负数编号带翻转标记
        removeNpc(script);
        String name = Script.words(script, 0, 1);
        String frame = Script.words(script, 1, 1);
        int type = 1;

        if (frame.endsWith("T")) {
            type = 0;
            frame = frame.substring(0, frame.length() - 1);
        } else if (frame.endsWith("E")) {
            type = 2;
            frame = frame.substring(0, frame.length() - 1);
        }

        // Math.abs drops the sign; startsWith("-") checks the sign on the original text, so "-3"
        // gives 3 with bit 0x40000 set.
        int index = Math.abs(Integer.parseInt(frame));

        if (frame.startsWith("-"))
            index |= 0x40000;

        int x = Integer.parseInt(Script.words(script, 2, 1));
        int y = Integer.parseInt(Script.words(script, 3, 1));
        Sprite npc = new Sprite();
        npc.name = name;
        npc.viewport = map;

        if (type == 0) {
            if (npcImage0 == null)
                npcImage0 = ResourceLoader.loadImage("ynpc0.png");

            npc.setImage(npcImage0, ResourceLoader.npc0FrameCount);
            npc.setFrame(index);
        } else if (type == 1) {
            if (npcImage1 == null)
                npcImage1 = ResourceLoader.loadImage("ynpc1.png");

            npc.setImage(npcImage1, ResourceLoader.npc1FrameCount);
            npc.setFrame(index);
        } else if (type == 2) {
            // Type E uses a loaded multi-frame animation record instead of a sheet frame. Here
            // index selects the record and tag the sequence.
            npc.frames = ResourceLoader.animations[index];
            npc.tag = 0;
            npc.setSequence(npc.frames[npc.tag]);
            npc.multiFrame = true;
            npc.animated = true;
        }

        String label = Script.words(script, 4, 1);

        // A label of one character or less is ignored.
        if (label.length() > 1)
            npc.label = label;

        // Converts tile coordinates to pixels: 16 per tile, centred horizontally and
        // bottom-aligned. Example: tile x 3 with a 16-wide frame gives 48 - 8 - 8 = 32.
        npc.setPosition((x << 4) - npc.frameWidth / 2 - 8, (y << 4) - npc.frameHeight - 8);
        npcs.addElement(npc);
        return npc;
    }

	/**
	 * Runs one command and then recurses on the text after its arguments. A command that leaves
	 * remaining null stops the chain, so a failing getThing or testGetThing, or addFighter outside
	 * battle, drops the rest of the script. Scripts shorter than three characters are ignored. A
	 * "run " prefix only matters for unrecognised commands, which then execute at once instead of
	 * being queued.
	 */
	public final void runScript(String script)
	{
		if (gameOver || script == null || script.length() < 3)
			return;

		Unit unit = player;
        String remaining = null;
        boolean immediate = false;

		if (script.startsWith("run "))
		{
            immediate = true;
            script = script.substring("run ".length());
		}

		// Script.words(s, i, n) takes n words starting at word i; Script.wordsFrom(s, i) takes
		// everything from word i on.
		String command = Script.words(script, 0, 1);

		if ("addNPC".equals(command))
		{
            addNpc(Script.words(script, 1, 5));
            // addNPC takes five arguments (name, frame, x, y, label), so the chain continues at
            // word 6.
            remaining = Script.wordsFrom(script, 6);
		}
		else if ("delNPC".equals(command))
		{
            removeNpc(Script.words(script, 1, 1));
            remaining = Script.wordsFrom(script, 2);
		}
		else if ("switchMap".equals(command))
		{
            // Four arguments go to enterMap, which is "name x y facing", and enterMap places the
            // player there.
            enterMap(Script.words(script, 1, 4), true);
            remaining = Script.wordsFrom(script, 5);
		}
		else if ("shop".equals(command))
		{
            openShop(Integer.parseInt(Script.words(script, 1, 1)));
            remaining = Script.wordsFrom(script, 2);
		}
        else if ("sell".equals(command)) {
            // "-1" follows the "出售" prefix that openSubMenu and drawShopPanel check for.
            openSubMenu("出售.-1", null);
            remaining = Script.wordsFrom(script, 1);
		}
		else if ("fight".equals(command))
		{
            // The argument is a string of two-digit enemy ids; see startBattle.
            startBattle(Script.words(script, 1, 1));
            remaining = Script.wordsFrom(script, 2);
		}
		/*
		 * addFriend(j)--------------编号为j的朋友加入队伍；
		 * delFriend(j)--------------编号为j的朋友离开队伍；
		 * addFighter(j)-------------队伍中第j位加入战斗；
		 * delFighter(j)-------------队伍中第j位退出战斗；
		 */
        else if ("addFriend".equals(command)) {
            int index = Integer.parseInt(Script.words(script, 1, 1));
            Unit u = new Unit(index);
            party.addElement(u);
            showMessage("<PD>." + u.name + "加入队伍.");
            remaining = Script.wordsFrom(script, 2);
        } else if ("delFriend".equals(command)) {
            int index = Integer.parseInt(Script.words(script, 1, 1));

            for (int i = party.size() - 1; i >= 0; --i) {
                Unit u = (Unit) party.elementAt(i);

                if (index == u.id) {
                    party.removeElementAt(i);
                    showMessage("<PD>." + u.name + "离开队伍.");
                }
            }

            remaining = Script.wordsFrom(script, 2);
        } else if ("addFighter".equals(command)) {
            if (inBattle) {
                int index = Integer.parseInt(Script.words(script, 1, 1));
                // The argument is a position in party, not a unit id. The unit rejoins in x order
                // through insertSprite.
                Unit fighter = (Unit) party.elementAt(index);
                insertSprite(fighter);
                fighter.outOfBattle = false;
                remaining = Script.wordsFrom(script, 2);
            }
        } else if ("delFighter".equals(command)) {
            if (inBattle) {
                int index = Integer.parseInt(Script.words(script, 1, 1));
                Unit fighter = (Unit) party.elementAt(index);
                battleUnits.removeElement(fighter);
                fighter.outOfBattle = true;
                remaining = Script.wordsFrom(script, 2);
            }
        } else if ("setFightWait".equals(command)) {
            // Only stores the turn count. The next "wait" uses it and then resets it to zero.
            waitTurns = Integer.parseInt(Script.words(script, 1, 1));
            remaining = Script.wordsFrom(script, 2);
        } else if ("cancelFight".equals(command)) {
            if (inBattle) {
                resetBattle();
            }

            remaining = Script.wordsFrom(script, 1);
        } else if ("Dialog".equals(command)) {
            showMessage(Script.words(script, 1, 1));
            remaining = Script.wordsFrom(script, 2);
        } else if ("addCtrl".equals(command)) {
            int index = Integer.parseInt(Script.words(script, 1, 1));

            // Flag index 255 is never stored. It ends the game, and nothing after it in the script
            // runs.
            if (index == 255) {
                gameOver = true;
                return;
            } else {
                // Example: flag 19 sets bit 3 of byte 2.
                int i = index >> 3;
                int r = index % 8;
                flags[i] = (byte) (flags[i] | 1 << r);
                remaining = Script.wordsFrom(script, 2);
            }
        } else if ("delCtrl".equals(command)) {
            int index = Integer.parseInt(Script.words(script, 1, 1));
            int i = index >> 3;
            int r = index % 8;
            flags[i] = (byte) (flags[i] & ~(1 << r));
            remaining = Script.wordsFrom(script, 2);
        } else if ("getThing".equals(command)) {
            String s = Script.words(script, 1, 1);
            int count = Integer.parseInt(Script.words(script, 2, 1));

            // A negative count removes items. If the player has too few, addItem returns a
            // negative value and the rest of the script is dropped, so this acts as a conditional
            // take.
            if (addItem(s, count, true) >= 0)
                remaining = Script.wordsFrom(script, 3);
        } else if ("testGetThing".equals(command)) {
            String s = Script.words(script, 1, 1);
            String n = Script.words(script, 2, 1);
            int i = inventory.names.indexOf(s);

            // Checks that the count plus n would not go negative, without changing anything. If
            // the item is missing or too few are held, the rest of the script is dropped.
            if (i >= 0 && inventory.counts[i] + Integer.parseInt(n) >= 0)
                remaining = Script.wordsFrom(script, 3);
        }
		/*
		 * setFrame(m,n)-------------设置主角动作为n；
		 * addSkill(m,n)-------------给名为m的角色加入技能n；
		 */
		else if ("setFrame".equals(command))
		{
			// Word 1 is skipped; word 2 is the frame. Values of 4 or more switch the player to
			// single frame 99 instead of one of its sequences.
			String d = Script.words(script, 2, 1);
			int f = Integer.parseInt(d);

			if (f >= 4)
				unit.setFrame(99);
            else
				unit.setSequence(unit.frames[f]);

            remaining = Script.wordsFrom(script, 3);
        } else if ("addSkill".equals(command)) {
			// Starts from the player and switches to the last party member whose name equals word
			// 1. If none matches, the player gets the skill.
			for (int i = 0; i < party.size(); ++i)
			{
				Unit u = (Unit) party.elementAt(i);

				if (u.name.equals(Script.words(script, 1, 1)))
					unit = u;
			}

            unit.addSkill(Script.words(script, 2, 1), true);
            remaining = Script.wordsFrom(script, 3);
        } else if ("moveTo".equals(command)) {
            int x = Integer.parseInt(Script.words(script, 1, 1));
            int y = Integer.parseInt(Script.words(script, 2, 1));
            // Scrolls so that tile (x, y) is at the screen centre (88, 104) and puts the player on
            // it. Clearing snapshotReady makes the map redraw its cached view.
            map.setScroll((x << 4) - 88, (y << 4) - 104);
            unit.setPosition((x << 4) - 8, (y << 4) - 8);
            map.snapshotReady = false;
            remaining = Script.wordsFrom(script, 3);
        } else if (command.startsWith("if")) {
            String id = Script.words(script, 1, 1);
            boolean inverse = false;

            if (id.startsWith("!")) {
                id = id.substring(1);
                inverse = true;
            }

            int flag = Integer.parseInt(id);
            int i = flag >> 3;
            int r = flag % 8;
            boolean failed = (flags[i] & 1 << r) == 0;

            if (inverse ? !failed : failed) {
                String key = command.substring(2);
                String branch = " " + key + "else ";
                int offset = script.indexOf(branch);

                if (offset != -1) {
                    script = script.substring(offset + branch.length());
                } else {
                    return;
                }
            } else {
                script = Script.wordsFrom(script, 2);
            }

            remaining = script;
        } else if (command.startsWith("selMenu")) {
            String key = command.substring("selMenu".length());
            String[] options = new String[10];
            int i = 0;
            String s = Script.words(script, 1, 1);

            while (!s.startsWith(key)) {
                options[i++] = s;
                s = Script.words(script, 1 + i, 1);
            }

            String[][] items = new String[1][i + 1];
            items[0][0] = "0";
            System.arraycopy(options, 0, items[0], 1, i);
            choiceTexts = new String[i];
            int pos = script.indexOf(key);
            pos = script.indexOf(key, pos + 1);

            // Each choice is the text from one character after one K up to the next K, or up to
            // the end of the script. With a one-character K, that is exactly the script between
            // separators.
            for (int k = 0; k < i; ++k) {
                int start = pos;
                pos = script.indexOf(key, start + 1);

                if (pos == -1)
                    pos = script.length();

                choiceTexts[k] = script.substring(start + 1, pos);
            }

            Menu menu = new Menu(command, this);
            menu.actionKey = 1513239;
            // Centres the menu vertically around y 104, allowing 7 pixels per half row. The rest
            // of the script is kept in choiceTexts instead of being chained.
            menu.setItems(items, 88, 104 - items[0].length * 7, true);
            menu.setStyle(true, 5);
			dialogStack.addElement(menu);
			return;
		}
		else if ("loadEnemy".equals(command))
		{
            // Sets the encounter threshold and makes the rest of the script the encounter table,
            // so nothing after loadEnemy runs as commands.
            encounterThreshold = Integer.parseInt(Script.words(script, 1, 1));
            TileMapView.encounterTable = Script.wordsFrom(script, 2);
		}
		else if ("wait".equals(command))
		{
            waitScript = Script.wordsFrom(script, 1);
            // The rest of the script goes to a new thread running this class's run method, which
            // waits and then hands it back through readyScript.
            new Thread(this).start();
			return;
		}
		else if ("rest".equals(command))
		{
            // Only fades the screen for n painted frames.
            fadeMax = fadeTimer = Integer.parseInt(Script.words(script, 1, 1));
            fading = true;
            remaining = Script.wordsFrom(script, 2);
        } else {
            // Unknown commands become Script effects. "on" makes one run every frame in
            // updateEffects; otherwise it runs only when firePressed is set.
            Script s = new Script(unit, Script.wordsFrom(script, 0));
            s.active = "on".equals(command);

            if (immediate) {
                s.execute();
                return;
            }

			effects.addElement(s);
			return;
		}

		if (remaining != null)
        {
            runScript(remaining);
        }
	}

	/**
	 * Ends the battle and returns to the map. It fades, clears every battle list and all targeting
	 * state, and resets each party member's battle state. The animation call with animIds and
	 * false is the counterpart of the call with true in startBattle. The map track is then chosen
	 * the same way as in enterMap.
	 */
	private void resetBattle()
	{
        effectSprite.animated = true;
        fadeMax = fadeTimer = 12;
        fading = true;
        battlePhase = 1;
        menuCursor = 0;
        sceneBusy = true;
        inBattle = false;
        activeUnit = null;
        turnPending = false;

        for (int i = 0; i < party.size(); i++)
        {
            Unit u = (Unit) party.elementAt(i);
            u.resetBattleState();
        }

        battleUnits.removeAllElements();
        enemies.removeAllElements();
        fallen.removeAllElements();
        actionQueue.removeAllElements();
        currentAction = null;
        inBattle = false;
        // Puts the shared sprite back at the bottom-left corner, where the map cursor is drawn.
        effectSprite.setPosition(6, 206);
        ResourceLoader.loadAnimations("/ani.dat", animIds, false);

        if (map != null)
            map.snapshotReady = false;

        sceneBusy = false;
        autoFight = false;
        int track = 1;

		if (TileMapView.encounterTable != null)
		{
			track = 2;
		}

		if (party.size() > 0)
			GameMIDlet.playTrack(track, -1);
	}

	/**
	 * Removes the most recently added sprite whose name matches the first word, and only that one.
	 */
	private void removeNpc(String script)
	{
        String s = Script.words(script, 0, 1);

        for (int i = npcs.size() - 1; i >= 0; --i) {
            Sprite sprite = (Sprite) npcs.elementAt(i);

            if (s.equals(sprite.name)) {
                npcs.removeElementAt(i);
                return;
            }
        }
    }

	/*
	 * 画道具、商店等菜单的面板
	 */
	private void drawShopPanel(Graphics g, String menuName, String extra)
	{
		char[] caption = new char[] { '道', '具' };
		String label = menuName;
		String leftLabel = "退出";
		int mode = 0;

		if (menuName.startsWith("购买"))
		{
			caption[0] = '商';
			caption[1] = '店';
			// Shop titles are "购买 n"; the first two characters are the label shown on the left
			// button.
			label = menuName.substring(0, 2);
			mode = 1;
		}
		else if (menuName.startsWith("出售"))
		{
			caption[0] = '行';
			caption[1] = '囊';
			mode = 2;
		}
		else if (menuName.startsWith("装上"))
		{
			caption[0] = '装';
			caption[1] = '备';
			mode = 4;
		}
		else if (menuName.startsWith("带领"))
		{
			caption[0] = '兵';
			caption[1] = '种';
			mode = 3;
		}
		else if (menuName.startsWith("施展"))
		{
			// The third dot-separated field of a "施展.unit.type" title is the type. Only type 1
			// gets the 计谋 caption and mode 5.
			int i = Integer.parseInt(Script.split(menuName, 2, 1, "."));

			if (i == 1)
			{
				caption[0] = '计';
				caption[1] = '谋';
				mode = 5;
			}
		}

		drawRoundBox(g, originX + buttonWidth - 4, originY + viewHeight + bottomHeight - 4, totalWidth - 2 * buttonWidth + 8, buttonHeight, ResourceLoader.panelColors);
		drawBoxedText(g, leftLabel, originX + totalWidth - buttonWidth, originY + viewHeight + bottomHeight - 4, buttonWidth, buttonHeight, ResourceLoader.panelColors);

		if (label != null)
		{
			label = Script.split(label, 0, 1, ".");
			drawBoxedText(g, label, originX, originY + viewHeight + bottomHeight - 4, buttonWidth, buttonHeight, ResourceLoader.panelColors);
		}

		g.setFont(smallFont);
        g.setColor(0xFFFFAA);

		if (mode != 0 && mode != 1 && mode != 2)
		{
			if (mode == 5 && extra != null)
			{
                String skill = UnitAction.lookupSkill(extra);

				label = Unit.getField(skill, 10);
                g.drawString("计谋值:" + label, originX + buttonWidth + 4, originY + viewHeight + bottomHeight + 1, Graphics.LEFT | Graphics.TOP);
			}
		}
		else
		{
            g.drawString("白银:" + silver, originX + buttonWidth + 4, originY + viewHeight + bottomHeight + 1, Graphics.LEFT | Graphics.TOP);
        }

		drawRoundBox(g, originX, originY, viewWidth, viewHeight, ResourceLoader.panelColors);
		drawRoundBox(g, originX + viewWidth - 4, originY, sideWidth + 4, sideHeight, ResourceLoader.panelColors);
		drawRoundBox(g, originX, originY + viewHeight - 4, totalWidth, bottomHeight + 4, ResourceLoader.panelColors);
        g.setColor(0xE4E4FD);
        g.setFont(defaultFont);
        g.drawChar(caption[0], originX + viewWidth + sideWidth / 2 - 6, originY + sideHeight / 2 - 30, Graphics.LEFT | Graphics.TOP);
        g.drawChar(caption[1], originX + viewWidth + sideWidth / 2 - 6, originY + sideHeight / 2 + 6, Graphics.LEFT | Graphics.TOP);
        g.setFont(smallFont);

		if (extra != null)
		{
			extra = ResourceLoader.getInfo(extra);

			if (extra == null)
				return;

			String[] desc = Unit.splitLines(extra);
			int x = 0;
			int count = 0;

            g.setColor(0x44BBEE);

			for (int i = 0; desc != null && i < desc.length; i++)
			{
				if (desc[i] == null)
					continue;

				// After the first two lines, every further pair of lines starts a new column half
				// a panel width to the right.
				if (i >= 2 && count >= 2)
				{
					count = 0;
					x += totalWidth / 2 - 4;
				}

                g.drawString(desc[i], 6 + x + originX, originY + viewHeight + count++ * 18 + 3, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * 绘制人物详情面板
	 *
	 * @param g
	 *            画布
	 * @param unit
	 *            要显示的人物
	 */
	private void drawCharacterPanel(Graphics g, Unit unit)
	{
		if (unit == null)
			return;

		int x = 8;

		for (int i = 0; i < menuTabs.length; i++)
		{
            g.setColor(0x706202);
            g.fillRect(x, 36, 40, 15);

			for (int j = 0; j < 6; j++)
			{
                // Draws a slanted left corner six pixels wide on each tab.
                g.drawLine(x + 6 - j, 30 + j, x + 40, 30 + j);
			}

            g.setColor(0xA78453);
            g.drawLine(x + 6, 30, x + 40, 30);
            g.drawLine(x + 40, 30, x + 40, 50);

			if (i != detailTab)
			{
				g.drawLine(x + 40, 50, x, 50);
			}

            g.drawLine(x, 50, x, 36);
            g.drawLine(x, 36, x + 6, 30);
			g.setColor(i != detailTab ? 0xD1C992 : 0xFFFF00);
            g.drawString(menuTabs[i], x + 4 + 4, 33, Graphics.LEFT | Graphics.TOP);
			x += 40;
		}

        g.setColor(0x706202);
        g.fillRect(8, 51, 160, 130);
        g.setColor(0xA78453);
        g.drawLine(8, 51, 8, 181);
        g.drawLine(168, 51, 168, 181);
        g.drawLine(8, 181, 168, 181);

		if (detailTab == 0)
		{
            g.drawLine(8, 121, 168, 121);
            g.drawLine(47, 121, 47, 181);
			g.setColor(0xFFFFFF);
            g.drawString(unit.name, 12, 58, Graphics.LEFT | Graphics.TOP);
            g.drawString("等级：" + unit.getAttr(0, 2), 12, 78, Graphics.LEFT | Graphics.TOP);
            g.drawString("武力：" + unit.getAttr(1, 2), 88, 58, Graphics.LEFT | Graphics.TOP);
            g.drawString("智力：" + unit.getAttr(2, 2), 88, 78, Graphics.LEFT | Graphics.TOP);
            // Party units show the experience still needed: level table value × the unit's rate /
            // 100 − current exp. Enemies show attribute 8 instead, the same value the battle
            // reward adds up.
            g.drawString(unit.id >= 0 ? "下级：" + ((Unit.levelExp[unit.getAttr(0, 2)] * Unit.expRates[unit.id]) / 100 - unit.exp) + "经验" : "经验：" + unit.getAttr(8, 2) + "点", 12, 98, Graphics.LEFT | Graphics.TOP);
			String[] s = Unit.splitLines(unit.trait);
            // A trait is stored as "name:description"; only the part before the colon is drawn in
            // the left cell.
            g.drawString(unit.trait == null ? "无" : unit.trait.substring(0, unit.trait.indexOf(":")), 28, 131, Graphics.HCENTER | Graphics.TOP);
            g.drawString("特性", 28, 151, Graphics.HCENTER | Graphics.TOP);

			for (int i = 0; i < s.length; i++)
			{
                g.drawString(s[i], 50, 125 + i * 17, Graphics.LEFT | Graphics.TOP);
			}
		}
		else if (detailTab == 1)
		{
			g.setColor(0xFFFFFF);
            g.drawString("统率：" + unit.getAttr(4, 2), 12, 59, Graphics.LEFT | Graphics.TOP);
            g.drawString("兵力：" + unit.getAttr(9, 2) + "/" + unit.getAttr(5, 2), 12, 77, Graphics.LEFT | Graphics.TOP);
            g.drawString("计谋：" + unit.getAttr(10, 2) + "/" + unit.getAttr(6, 2), 12, 95, Graphics.LEFT | Graphics.TOP);
            g.drawString("攻击：" + unit.getAttr(11, 2), 12, 113, Graphics.LEFT | Graphics.TOP);
            g.drawString("防御：" + unit.getAttr(12, 2), 12, 131, Graphics.LEFT | Graphics.TOP);
            g.drawString("速度：" + unit.getAttr(13, 2), 12, 149, Graphics.LEFT | Graphics.TOP);
		}
		else if (detailTab == 2)
		{
            g.drawLine(8, 131, 168, 131);
            g.drawLine(48, 131, 48, 181);
            g.setColor(0xFFFFFF);

			// Lists every slot except the last. The troop-type slot at index 3 is drawn separately
			// below, with only its first word.
			for (int i = 0; i < unit.equipment.length - 1; i++)
			{
                g.drawString(unit.equipment[i], 23, 63 + i * 21, Graphics.LEFT | Graphics.TOP);
			}

			String s = unit.equipment[3];
            g.drawString("兵种", 14, 149, Graphics.LEFT | Graphics.TOP);
            g.drawString(Script.words(s, 0, 1), 60, 149, Graphics.LEFT | Graphics.TOP);
		}
		else if (detailTab == 3)
		{
			g.setColor(0xFFFFFF);
			String[] skills = unit.skills;
			x = 0;
			int y = 0;

			// skills[0] is skipped, so the list starts at index 1, laid out three per row 53
			// pixels apart.
			for (int i = 0; i < skills.length - 1; i++)
			{
				x = i % 3;
				y = i / 3;
                g.drawString(skills[i + 1], 11 + x * 53, 51 + y * 18 + 5, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Uses the Nokia DirectGraphics polygon fill because it honours the alpha byte of an ARGB
	 * colour, which the fade and the dimmed command cells need.
	 */
	private static void fillQuad(Graphics g, int c, int x, int y, int width, int height)
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.fillPolygon(new int[] { x, x + width, x + width, x }, 0, new int[] { y, y, y + height, y + height }, 0, 4, c);
	}

	/**
	 * Draws a framed box, then wraps the text inside it with a 4-pixel margin. Returns whatever
	 * text did not fit, or null when all of it was drawn.
	 */
	private static String drawBoxedText(Graphics g, String text, int x, int y, int width, int height, int[] colors)
	{
		drawRoundBox(g, x, y, width, height, colors);
		g.setColor(colors[3]);
        return drawWrappedText(g, text, x + 4, y + 5, width - 8, height - 8);
    }

    /**
     * Draws as many lines as fit in the given height; the two-character sequence "/r" forces a
     * line break. Tags are handled inline: <S=n> skips n widths of a CJK character, <C=hex> sets
     * the colour, </C> restores the colour in use at entry. Returns the undrawn rest, prefixed
     * with the open colour tag so the next page continues in that colour; returns null when all
     * was drawn.
     */
    private static String drawWrappedText(Graphics g, String text, int x, int y, int width, int height) {
        if (text == null || text.length() <= 0)
			return null;

        Font font = g.getFont();
        int curLineHeight = font.getHeight();

		// Raises the height to one line, so at least one line is always attempted. Lines are
		// spaced by the font height plus 4.
		if (height < curLineHeight)
			height = curLineHeight;

        int lbLen = "/r".length();
        int offset = 0;
        int len = text.length();
        String colorTag = "";
        int drawColor = g.getColor();

        // 返回未能显示的剩余文字
        for (int curY = y; offset < len && curY + curLineHeight <= y + height; curY += curLineHeight + 4) {
			int br = text.indexOf("/r", offset);

			if (br == -1)
				br = text.length();

			int curX = x;

            for (; offset < br; offset++) {
                // 处理<S=n>空格、<C=rrggbb>颜色和</C>结束标记
                while (offset < br && text.charAt(offset) == '<') {
					String s = text.substring(offset);

					if (s.startsWith("<S=")) {
						String tag = s.substring(0, s.indexOf(">") + 1);
                        curX += Integer.parseInt(tag.substring(3, tag.length() - 1)) * font.charWidth('字');
                        offset += tag.length();
                    } else if (s.startsWith("<C=")) {
                        // 字体颜色
						String tag = s.substring(0, s.indexOf(">") + 1);
                        g.setColor(Integer.parseInt(tag.substring(3, tag.length() - 1), 16));
                        offset += tag.length();
                        colorTag = tag;
                    } else if (s.startsWith("</C>")) {
                        g.setColor(drawColor);
                        colorTag = null;
                        offset += 4;
					} else {
						break;
					}
				}

                if (offset >= br)
                    break;

                char c = text.charAt(offset);
                // 字符宽度(汉字、英文和数字)
                int charWidth = font.charWidth(c);

                // A character that would overflow the width ends the line; it is drawn first on
                // the next line, because offset does not move past it.
                if (curX + charWidth > x + width)
                    break;

                // Characters up to 0xff, such as Latin letters and digits, are drawn 2 pixels
                // lower to line up with CJK glyphs.
                g.drawChar(c, curX, curY + (c > 0xff ? 0 : 2), Graphics.LEFT | Graphics.TOP);
                curX += charWidth;
            }

            // Skips the "/r" only when the line ended at it, not when the line ended because it
            // was too wide.
            if (offset == br)
                offset += lbLen;
		}

		// colorTag is "" before any tag and null after </C>; either way, no tag is added to the
		// returned rest.
		if (offset < len)
            return (colorTag == null ? "" : colorTag) + text.substring(offset);
		else
			return null;
	}

    /**
     * Paints one frame. A splash image replaces everything. Otherwise a battle frame is the
     * pre-tiled ground, units, arrows, HUD and command bar, and a map frame is the map, the
     * sprites sorted by depth and the top map layer. The open menu and then the current message
     * are painted over it. This method also turns message pages, so message flow depends on
     * painting.
     */
    private void drawScene(Graphics g) {
        Image splash = splashImage;

        if (splash != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(splash, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }

		if (inBattle)
		{
            // frontBuffer holds the ground tiles that startBattle drew, not the map.
            g.drawImage(map.frontBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            for (int i = enemies.size() - 1; i >= 0; i--)
                ((Unit) enemies.elementAt(i)).paint(g);

            // 我方后画
            for (int i = battleUnits.size() - 1; i >= 0; i--)
                ((Unit) battleUnits.elementAt(i)).paint(g);

			centerSprite.frames = ResourceLoader.animations[84];
			centerSprite.setSequence(centerSprite.frames[centerSprite.tag]);
			centerSprite.multiFrame = true;
            centerSprite.setPosition(88, 104 + fightPadY);
            centerSprite.paint(g);

            if (targetingAllies || targetingEnemies) {
                // In group mode every unit on the targeted side gets an arrow; otherwise only the
                // one at targetIndex. Ally arrows sit above the unit and enemy arrows below it.
                Vector units = targetingEnemies ? enemies : battleUnits;

                for (int i = units.size() - 1; i >= 0; --i) {
                    Unit unit = (Unit) units.elementAt(i);

                    if (i != targetIndex && !groupMode)
                        continue;

                    Sprite arrow;

                    if (targetingAllies) {
                        arrow = effectSprite;
                        effectSprite.frames = ResourceLoader.animations[81];
                        effectSprite.setSequence(effectSprite.frames[effectSprite.tag]);
						arrow.setPosition(unit.battleSprite.positionX - arrow.frameWidth / 2, unit.battleSprite.positionY - 32);
                    } else {
                        arrow = effectSprite;
                        effectSprite.frames = ResourceLoader.animations[80];
                        effectSprite.setSequence(effectSprite.frames[effectSprite.tag]);
						arrow.setPosition(unit.battleSprite.positionX - arrow.frameWidth / 2, unit.battleSprite.positionY + arrow.frameHeight + 8);
					}

					arrow.paint(g);
				}

                effectSprite.nextFrame();
            }

            for (int i = party.size() - 1; i >= 0; --i) {
                Unit unit = (Unit) party.elementAt(i);

                if (unit.battleSprite == null || unit.outOfBattle)
					continue;

                // Troops and strategy points are drawn right-aligned just right of the unit,
                // followed by its name image; the name switches to the highlighted row while the
                // unit is receiving orders in phase 2.
                drawNumber(g, unit.getAttr(9, 2), unit.battleSprite.positionX + 16, 208 - bottomY + 18, 0);
                drawNumber(g, unit.getAttr(10, 2), unit.battleSprite.positionX + 16, 208 - bottomY + 28, 0);
                nameSprite.setFrame(unit.id);
                nameSprite.offsetY = activeUnit == unit && battlePhase == 2 ? nameSprite.frameHeight : 0;
                nameSprite.setPosition(unit.battleSprite.positionX - nameSprite.frameWidth / 2, 208 - bottomY + 3);
                nameSprite.paint(g);
            }

            // 绘制操作菜单
            if (!battleOver && (battlePhase == 1 || battlePhase == 2) && !targetingAllies && !targetingEnemies && dialogStack.size() == 0 && !turnPending) {
				int count = 3;
				int firstFrame = 0;

				if (battlePhase == 2)
				{
					count = 4;
					firstFrame = 3;
				}

				int cellX;

                g.setColor(0xA8A888);
                g.drawRect(88 - count * actionBar.frameWidth / 2 - 2, 78, actionBar.frameWidth * count + 3, actionBar.frameHeight + 2);
                g.setColor(0x404018);
                g.drawRect(88 - count * actionBar.frameWidth / 2 - 1, 79, actionBar.frameWidth * count + 1, actionBar.frameHeight);

                for (int i = 0; i < count; i++)
                {
                    actionBar.setFrame(firstFrame + i);
                    // Centres the cells around x 88. Example: 3 cells 20 wide start at 88 − 30 =
                    // 58.
                    cellX = 88 - count * actionBar.frameWidth / 2 + i * actionBar.frameWidth;
                    actionBar.setPosition(cellX, 79);
                    actionBar.paint(g);

					if (i != menuCursor)
					{
						// Cells that are not selected are covered with translucent blue (alpha
						// 0x40); the selected cell instead gets its caption above the bar and a
						// yellow frame.
						fillQuad(g, 0x40005A96, cellX + 1, 80, actionBar.frameWidth - 2, actionBar.frameHeight - 2);
					}
					else
					{
						commandSprite.setFrame(firstFrame + i);
						commandSprite.setPosition((176 - commandSprite.frameWidth + 1) / 2, 79 - commandSprite.frameHeight - 3);
						commandSprite.paint(g);
                        g.setColor(0xFFFF00);
                        g.drawRect(cellX, 80, actionBar.frameWidth - 2, actionBar.frameHeight - 3);
					}
				}
			}

			if (currentAction != null)
            {
                currentAction.paint(g);
            }
        } else {
            if (map != null) {
                map.draw(g, false);
            }

            // npcs[0] is always the hero. Sprites whose bottom edge is at or above the hero's y
            // are drawn before the hero and the rest after, so nearer sprites overlap it.
            if (npcs.size() > 0) {
                Sprite hero = (Sprite) npcs.elementAt(0);
                int heroY = hero.positionY;

                for (int pass = 0; pass < 2; pass++) {
                    for (int i = npcs.size() - 1; i > 0; i--) {
                        Sprite npc = (Sprite) npcs.elementAt(i);
                        // 底边在主角上方的先画，其余在主角之后画，形成遮挡关系
						int bottom = npc.positionY + npc.frameHeight;

                        if (pass == 0 && bottom <= heroY || pass == 1 && bottom > heroY)
                            npc.paint(g);
                    }

					if (pass == 0)
                        hero.paint(g);
                }
            }

			// The second map pass with true is drawn over all sprites.
			if (map != null)
				map.draw(g, true);
        }

        // A menu is drawn only when no message is open. Full menus get the shop panel behind them;
        // popup menus get only the soft-key labels.
        if (dialogStack.size() != 0 && dialogText == null) {
            Menu menu = (Menu) dialogStack.lastElement();

            if (!menu.isPopup) {
                drawShopPanel(g, menu.title, menu.getSelected());
            } else {
                g.setColor(0xFFFFFF);
                g.drawString("确定", 2, 206, Graphics.BOTTOM | Graphics.LEFT);

                if (menu.actionKey == -7)
                    g.drawString("取消", 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
            }

            menu.paint(g);
        }

        if (dialogText != null) {
            g.setColor(0xAAAAAA);
            String text = dialogText;
            boolean page = false;

            if (text.startsWith("<PD>")) {
                page = true;
                text = text.substring("<PD>".length());
            }

            String rest = drawBoxedText(g, text, dialogX, dialogY, dialogWidth, dialogHeight, colors);

			// turnPage is set by a key press or by the auto-advance timer, and is consumed here
			// to turn the page.
			if (turnPage)
			{
				turnPage = false;

                // Keeps the "<PD>" prefix on the rest, so the next page is still a toast and still
                // turns by itself.
                if (page && rest != null)
                    rest = "<PD>" + rest;

                dialogText = rest;
                pageTicks = 0;
                // With dialogText now null, this pulls the next queued message.
                showMessage(null);

                // 翻到最后一页后回到首页
                if (dialogHeight >= 60 && dialogText == null)
                    dialogText = helpText;
			}

            if (dialogHeight >= 60) {
                if (rest == null) {
                    if (text != "<C=00aa00>【客服】</C>/r电话：/r010-00000000/rE-mail:/rsupport@studio.example") {
                        g.drawString("首页", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else {
                    g.drawString("下一页", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
                }

                g.drawString("返回", 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
            }

            // "<PD>" messages turn the page by themselves after autoPageTicks+1 painted frames.
            if (page) {
                // Example: with autoPageTicks 20, the page turns on the 22nd painted frame after
                // it appeared.
                if (pageTicks > autoPageTicks) {
                    pageTicks = 0;
                    turnPage = true;
                } else {
                    ++pageTicks;
                }
            }

            // A message suppresses the map cursor and the detail panel for this frame.
            return;
        }

        // The blinking map cursor shows only when the player is free to walk.
        if (dialogStack.size() == 0 && dialogText == null && !fading && !inBattle && map != null && map.tileImages != null) {
            effectSprite.frames = ResourceLoader.animations[82];
            effectSprite.setSequence(effectSprite.frames[effectSprite.tag]);
            effectSprite.paint(g);
        }

        drawCharacterPanel(g, detailUnit);
    }

	/**
	 * Draws a rounded box: colour 0 fills it, then colours 1 and 2 draw two inset borders.
	 */
	private static void drawRoundBox(Graphics g, int x, int y, int width, int height, int[] colors)
	{
		g.setColor(colors[0]);
        g.fillRoundRect(x, y, width, height, 6, 6);
        g.setColor(colors[1]);
        g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 6, 6);
        g.setColor(colors[2]);
        g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 6, 6);
    }

    /**
     * Draws the absolute value with its last digit ending 2 pixels left of x. Digit i goes at x +
     * (i − digits)·(width + 2). Example: 123 with 6-wide digits puts 1 at x−24, 2 at x−16 and 3 at
     * x−8. colorIndex picks the row in the digit image.
     */
    public final void drawNumber(Graphics g, int number, int x, int y, int colorIndex) {
        if (number < 0)
			number = -number;

        numberSprite.offsetY = colorIndex * numberSprite.frameHeight;
        String s;

        int digits = (s = Integer.toString(number)).length();

        for (int i = 0; i < digits; ++i) {
            numberSprite.setFrame(s.charAt(i) - '0');
            numberSprite.setPosition(x + (i - digits) * (numberSprite.frameWidth + 2), y);
            numberSprite.paint(g);
		}
	}

	/**
	 * 立刻重绘并等待绘制完成
	 */
	public final void repaintNow()
	{
        repaint();
        // serviceRepaints blocks until paint has run, so the game thread's logic never overlaps a
        // paint.
        serviceRepaints();
    }

	/**
	 * Merges enemies and then party into one list ordered by speed, fastest first. Each unit goes
	 * before the first unit it is at least as fast as, so on ties a unit inserted later comes
	 * first: party units beat enemies, and a lower index beats a higher one within a side.
	 */
	private Vector sortedUnits()
	{
		Vector result = new Vector();
		Vector[] sources = new Vector[] { enemies, battleUnits };

		for (int j = 0; j < sources.length; j++)
		{
            Vector source = sources[j];

			for (int i = source.size() - 1; i >= 0; i--)
			{
				Unit u = (Unit) source.elementAt(i);
				int k = 0;

				for (; k < result.size(); k++)
				{
					Unit u2 = (Unit) result.elementAt(k);

					if (u.getSpeed() >= u2.getSpeed())
						break;
				}

				result.insertElementAt(u, k);
			}
		}

		return result;
	}

	/**
	 * Maps the Nokia key codes: right soft (-7) to no action, left soft (-6) and centre (-5) to
	 * FIRE, and -1 to -4 to the arrows. Number keys use the platform mapping, and any other code
	 * gives 0.
	 */
	public final int getGameAction(int key)
	{
		switch (key)
		{
		case -7:
			return 0;
		case -6:
		case -5:
			return FIRE;
		case -4:
			return RIGHT;
		case -3:
			return LEFT;
		case -2:
			return DOWN;
		case -1:
			return UP;
		}

		// 0-9
		if (key >= KEY_NUM0 && key <= KEY_NUM9)
			return super.getGameAction(key);

		return 0;
	}

    /**
     * Returns the last-added sprite, other than the hero at index 0, whose lower half meets the
     * rectangle (x1, y1)–(x2, y2). Multi-frame sprites are positioned at their bottom-centre
     * anchor, so they use a fixed 12×18 box shifted left and up from it.
     */
    final Sprite findNpcAt(int x1, int y1, int x2, int y2) {
		for (int i = npcs.size() - 1; i > 0; i--)
		{
            Sprite npc = (Sprite) npcs.elementAt(i);
            int tx = npc.positionX;
            int ty = npc.positionY;
            int tw = npc.frameWidth;
            int th = npc.frameHeight;

            if (npc.multiFrame) {
				tw = 12;
				tx -= tw / 2;
				th = 12 + 6;
				ty -= th;
            }

            if (Sprite.intersects(tx, ty + th / 2, tw, th / 2, x1, y1, x2, y2))
				return npc;
		}

		return null;
	}

	/**
	 * Returns the next party unit that needs a command, fastest first. Enemies met along the way
	 * get AI actions queued at once, as do units that are 反间 or 混乱. Once no unit is left, it
	 * starts the round: turnPending, phase 1 and a higher turnCount, and it returns null. If no
	 * party unit is left standing, it ends the battle with the wipe message.
	 */
	private Unit pickNextActor()
	{
		Unit u = null;
        groupMode = false;

        if (battleUnits.size() == 0) {
            showMessage("<PD>.全军覆没.");
            battleOver = true;
            return null;
        }

        Vector sortedUnits = sortedUnits();

        for (int i = 0; i < sortedUnits.size(); ++i) {
			u = (Unit) sortedUnits.elementAt(i);
            if (u.acted || u.getAttr(9, 2) <= 0)
				continue;

            // A 反间 unit and a random unit from its own side each queue an attack on the other. If
            // the random pick is the unit itself, nothing is queued and the unit is handled as
            // normal below.
            if ("反间".equals(u.status)) {
                // 与己方的随机单位互相攻击
				Vector v = u.id >= 0 ? battleUnits : enemies;
				Unit u2 = (Unit) v.elementAt(randomInRange(0, v.size() - 1));

				if (u != u2)
				{
					UnitAction a1 = new UnitAction(u, new Unit[] { u2 }, null, 0);
					UnitAction a2 = new UnitAction(u2, new Unit[] { u }, null, 0);
                    actionQueue.addElement(a1);
                    actionQueue.addElement(a2);
                    u.acted = true;
                }
            } else if ("混乱".equals(u.status)) {
                // 混乱 --随机攻击
				Unit u2 = (Unit) sortedUnits.elementAt(randomInRange(0, sortedUnits.size() - 1));
				UnitAction a1 = new UnitAction(u, new Unit[] { u2 }, null, 0);
                actionQueue.addElement(a1);
                u.acted = true;
            }

			if (!u.acted)
			{
				// 玩家控制的单位，交给玩家下指令
				if (u.id >= 0)
				{
                    u.defending = false;
                    return u;
				}
				else if (battleUnits.size() > 0)
				{
                    u.acted = true;
                    String key = null;
                    Unit user = null;
                    // 使用特技计谋
					if (u.skills.length > 1)
					{
						// The ratio of max troops to current troops, in integer division, scales
						// the chance of looking for a 援军 skill: at full troops it is 1 and the
						// chance 17%, at half troops 2 and 34%.
						int troopRatio = u.getAttr(5, 2) / u.getAttr(9, 2);
						int roll = randomInRange(0, 100);

						if (roll < troopRatio * 17)
						{
							for (int i1 = u.skills.length - 1; i1 > 0; i1--)
							{
                                // 援军
								if (u.skills[i1].indexOf("援军") != -1)
								{
                                    key = u.skills[i1];
                                    user = u;
                                    break;
								}
							}
						}

						if (key == null)
						{
							// fallen keeps every enemy that joined, so a shorter enemies list
							// means some enemy has died. A 救兵 skill is chosen only in that case.
							if (enemies.size() < fallen.size())
							{
								for (int i1 = u.skills.length - 1; i1 > 0; i1--)
								{
                                    // 救兵
									if (u.skills[i1].indexOf("救兵") != -1)
									{
										for (int j = 0; j < fallen.size(); j++)
										{
											Unit u2 = (Unit) fallen.elementAt(j);

                                            // 已阵亡的部队
											if (enemies.indexOf(u2) == -1)
											{
                                                key = u.skills[i1];
                                                user = u;
                                                break;
											}
										}

										break;
									}
								}
							}

							if (key == null)
							{
								if (randomInRange(0, 100) < 30)
								{
                                    // Otherwise there is a 30% chance of a random skill; index 0
                                    // of skills is never picked.
                                    key = u.skills[randomInRange(1, u.skills.length - 1)];
								}
							}
						}
					}

					// 援军优先给兵力不足三分之二的友军
					if (key != null && key.indexOf("援军") != -1 && user == null)
					{
						for (int i1 = enemies.size() - 1; i1 >= 0; i1--)
						{
							Unit u2 = (Unit) enemies.elementAt(i1);

							if (u2.getAttr(9, 2) < u2.getAttr(5, 2) * 2 / 3)
							{
								user = u2;
								break;
							}
						}
					}

					// 计谋值或兵力不足，放弃计谋
					if (key != null)
					{
                        int[] attrs = u.getCost(UnitAction.lookupSkill(key));

						// Cost entries are negative amounts. A skill is dropped when strategy
						// points are below the cost, or when troops would fall to zero or below.
						if (u.getAttr(10, 2) < -attrs[10] || u.getAttr(9, 2) <= -attrs[9])
						{
                            key = null;
						}
					}

					UnitAction a1;

					if (key != null)
					{
						// 对敌方使用的计谋，随机选择我方目标
                        if (Unit.getField(ResourceLoader.getInfo(key), 29) != null)
						{
							int r = randomInRange(0, battleUnits.size() - 1);
							a1 = new UnitAction(u, new Unit[] { (Unit) battleUnits.elementAt(r) }, key, 1);
						}
						else
						{
							if (user == null)
                                user = (Unit) enemies.elementAt(randomInRange(0, enemies.size() - 1));

                            a1 = new UnitAction(u, new Unit[] { user }, key, 1);
						}
					}
					else
					{
						int r = randomInRange(0, battleUnits.size() - 1);
						a1 = new UnitAction(u, new Unit[] { (Unit) battleUnits.elementAt(r) }, null, 0);
					}

                    actionQueue.addElement(a1);
                }
            }
        }

        turnPending = true;
        targetingEnemies = false;
        targetingAllies = false;
        groupMode = false;
        battlePhase = 1;
        turnCount++;
        return null;
    }

	private static int countAlive(Vector v)
	{
		int result = 0;

		for (int i = v.size() - 1; i >= 0; i--)
		{
			Unit u = (Unit) v.elementAt(i);

			if (u.getAttr(9, 2) > 0)
				result++;
		}

		return result;
	}

	/**
	 * Returns a value from min to max inclusive, whatever order the bounds come in. Example: (1,
	 * 100) gives 1 to 100. The current time is added to each draw.
	 */
	public static int randomInRange(int v1, int v2)
	{
		int a = Math.min(v1, v2);
		int b = Math.max(v1, v2);
        return Math.abs(random.nextInt() + (int) System.currentTimeMillis()) % (b - a + 1) + a;
    }

	/**
	 * Changes a stock by count and returns the new total, or a negative value on failure. Silver
	 * is kept in its own field and refuses to go below zero, returning -1 with a message. Other
	 * names go to inventory, where a negative result shows a not-found message. The gain message
	 * appears only for positive counts.
	 */
	public final int addItem(String item, int count, boolean showMsg)
	{
		if (item == null)
            return 0;

		int result = 0;
		String itemName = Script.words(item, 0, 1);

        if ("白银".equals(itemName)) {
			if (silver + count < 0)
			{
				showMessage("<PD>.银子不够.");
				return -1;
			}

			silver += count;
            result = silver;
        } else {
            result = inventory.add(itemName, count);
        }

		if (result < 0)
            showMessage("<PD>.道具" + itemName + "不存在.");

		if (showMsg && count > 0)
            showMessage("<PD>.获" + count + itemName + ".");

        return result;
    }

	/**
	 * One frame of logic, in this order: a finished wait script runs, the title is shown if
	 * needed, a finished game over resets the game, and then either the battle or map walking
	 * advances. Map effects run last.
	 */
	private void updateGame()
	{
		// A wait script whose wait is over runs here, on the game thread.
		if (readyScript != null) {
			String script = readyScript;
			readyScript = null;
			runScript(script);
		}

		// While a wait script waits, map updates pause. Battles keep running so its turn count can
		// advance.
		if (scriptRunning && !inBattle)
			return;

        // Builds the title screen: no map, no menus and the cover splash. The first key press in
        // keyPressed then opens the title menu.
        if (needsReset) {
			gameOver = false;
            needsReset = false;
			map = null;
			dialogStack.removeAllElements();

			try
			{
                splashImage = Image.createImage("/z_fm.png");
			}
			catch (Exception e)
			{
			}

			GameMIDlet.playTrack(0, -1);
		}

        if (gameOver && dialogText == null) {
            resetGame();
            return;
        }

        // Copies the held key every frame, so holding a direction keeps walking one step per
        // frame.
        if (keyCode != 0)
            pendingActionKey = keyCode;

        if (inBattle) {
            if (dialogText != null)
				return;

            // 战斗结束
            if (battleOver && dialogText == null) {
                battleOver = false;
                resetBattle();
                return;
            }

            int alive = battleUnits.size();

            // The battle ends when either side's list is empty, but only between rounds and with
            // no panel or message open. A wipe sets battleOver and gives no reward.
            if (alive * enemies.size() == 0 && dialogText == null && !turnPending && detailUnit == null) {
                battleOver = true;

                if (alive <= 0)
					return;

                int total = countAlive(party);
                int partyCount = party.size();
                int exp = 0;
                int gold = 0;

                for (int i = 0; i < fallen.size(); ++i) {
                    Unit unit = (Unit) fallen.elementAt(i);
                    exp += unit.getAttr(8, 2);
                    gold += unit.getAttr(7, 2);

                    // 分配获得的物品
					for (int j = 0; j < unit.drops.length; j++)
					{
						// Each drop entry holds the percent chance in its top byte and a
						// three-byte catalog index in the rest.
						int percent = unit.drops[j] >> 24;

						if (randomInRange(1, 100) <= percent)
						{
							int index = unit.drops[j] & 0xffffff;
                            String record = ResourceLoader.catalog[index >> 16 & 0xff][index >> 8 & 0xff][index & 0xff];
							addItem(Script.words(record, 0, 1), 1, true);
						}
					}
				}

                addItem("白银", gold, true);
                // Rounds total experience up to a multiple of the living party count, so each
                // survivor gets an equal whole share. Example: 10 exp and 3 survivors give 12, and
                // 4 each.
                exp = (exp + total - 1) / total * total;
                showMessage("<PD>.得到" + exp + "经验值.");

                // 给每位存活的队员分配经验值
                for (int i = 0; i < partyCount; i++) {
					Unit u = (Unit) party.elementAt(i);

					if (u.getAttr(9, 2) > 0)
						u.addExp(exp / total, true);
				}

				return;
			}

            if (turnPending) {
				// Plays actions one at a time. An action whose record has "第一个攻击" in field 25
				// jumps the queue; otherwise they run in order. Actions whose actor has no troops
				// left, or taken when no enemy is left, are dropped, and items used by dropped
				// mode-3 actions go back to the inventory.
				while (currentAction == null && actionQueue.size() != 0)
				{
					int as = actionQueue.size();

					for (int i = 0; i < as; i++)
					{
						UnitAction a = (UnitAction) actionQueue.elementAt(i);
                        if (!"第一个攻击".equals(Unit.getField(a.record, 25)))
							continue;

                        currentAction = a;
						break;
					}

					if (currentAction == null)
                        currentAction = (UnitAction) actionQueue.firstElement();

					actionQueue.removeElement(currentAction);

                    if (currentAction.actor.getAttr(9, 2) <= 0 || enemies.size() == 0) {
                        if (currentAction.mode == 3)
                            inventory.add(currentAction.record, 1);

                        currentAction = null;
                    }
				}

                if (currentAction == null) {
                    // 行动结束
                    turnPending = false;
					// fallen holds every enemy of the battle, so this resets acted on all enemies
					// and party members. keepActed skips one reset and is then cleared, so that
					// unit sits out the next round.
					Vector[] vs = new Vector[] { fallen, party };

					for (int j = 0; j < vs.length; j++)
					{
                        Vector v = vs[j];

						for (int i = v.size() - 1; i >= 0; i--)
						{
							Unit u = (Unit) v.elementAt(i);

                            if (u.keepActed) {
                                u.keepActed = false;
                                continue;
                            } else {
                                u.acted = false;
                            }
                        }
                    }

                    // Starts the next round; pickNextActor either returns a party unit needing
                    // orders, or queues everything and sets turnPending again.
                    pickNextActor();

                    if (turnPending) {
                        battlePhase = 1;
                    }
				}
				else if (detailUnit == null)
				{
                    currentAction.update();
                    if (!currentAction.active)
                        currentAction = null;
                }
            } else if (autoFight) {
				// 自动战斗
				boolean allReady = true;

				// Auto fight waits until every dead enemy has been removed below. Once all
				// remaining enemies are alive, every party unit queues a plain attack on the first
				// enemy.
				for (int i = enemies.size() - 1; i >= 0; i--)
				{
                    Unit e = (Unit) enemies.elementAt(i);

					if (e.getAttr(9, 2) <= 0)
					{
						allReady = false;
					}
				}

				if (enemies.size() == 0)
				{
					allReady = false;
					autoFight = false;
				}

                if (allReady) {
                    Unit u;

                    while (enemies.size() > 0 && (u = pickNextActor()) != null) {
                        // 自动攻击第一个敌人
                        UnitAction a = new UnitAction(u, new Unit[] { (Unit) enemies.elementAt(0) }, null, 0);
                        actionQueue.addElement(a);
                        u.acted = true;
                    }
                }
            }

            // Dead units leave their lists only once their animation timer is zero. Dead party
            // units stay while allies are targeted, so revive effects can still select them.
            if (!sceneBusy) {
                for (int i = battleUnits.size() - 1; i >= 0; i--) {
                    Unit unit = (Unit) battleUnits.elementAt(i);

                    if (unit.getAttr(9, 2) <= 0 && unit.animTimer == 0 && !targetingAllies)
                        battleUnits.removeElementAt(i);
                }

                for (int i = enemies.size() - 1; i >= 0; i--) {
                    Unit unit = (Unit) enemies.elementAt(i);

                    if (unit.getAttr(9, 2) <= 0 && unit.animTimer == 0)
                        enemies.removeElementAt(i);
                }
            }
        } else {
            int key = pendingActionKey;

            if (key == 0 || map == null || player == null) {
                updateEffects();
                return;
            }

            int action = getGameAction(key);
            // Moves the player one step along the key's direction, then scrolls the map by the
            // player's centre and movement.
            player.move(action);
            map.scrollBy(player.positionX + player.frameWidth / 2, player.positionY + player.frameHeight / 2, player.moveX, player.moveY);
            pendingActionKey = 0;

            // 走完一步，按概率判断是否遇敌
            if (player.stepped) {
                player.stepped = false;
                String table = TileMapView.encounterTable;
                int rand = randomInRange(0, 1000);

                // A battle can start only after threshold + 4 steps, on even step counts, and only
                // when the roll lands in 601 to 679: 79 of the 1001 possible values, about 7.9%.
                if (mapStepCount++ > encounterThreshold + 4 && mapStepCount % 2 == 0 && table != null && rand > 600 && rand < 680) {
                    mapStepCount = 0;
                    // 查找主角所在的遇敌区域
                    int x = (player.positionX >> 4) + 1;
                    int y = (player.positionY >> 4) + 1;
                    int offset = 0;
                    int x1;
                    int y1;
                    int x2;
                    int y2;
                    int enemyIndex1;
                    int enemyIndex2;
                    boolean haveNext;
                    boolean inside = false;

                    // The table is a sequence of six-word groups "x1 y1 x2 y2 first last". The
                    // first group whose tile rectangle contains the player's tile, counted from 1,
                    // is used. A first id below zero marks a region with no battles.
                    do {
                        x1 = Integer.parseInt(Script.words(table, offset++, 1));
                        y1 = Integer.parseInt(Script.words(table, offset++, 1));
                        x2 = Integer.parseInt(Script.words(table, offset++, 1));
                        y2 = Integer.parseInt(Script.words(table, offset++, 1));
                        enemyIndex1 = Integer.parseInt(Script.words(table, offset++, 1));
                        enemyIndex2 = Integer.parseInt(Script.words(table, offset++, 1));
                        haveNext = Script.words(table, offset, 1) != null;
                        inside = x >= x1 && x <= x2 && y >= y1 && y <= y2;
                    } while (!inside && haveNext);

                    // 在地图的一个区域内
                    if (inside && enemyIndex1 >= 0) {
                        pendingActionKey = 0;
                        keyCode = 0;
                        int allyCount = party.size();
                        int roll100 = randomInRange(0, 100);

                        // With 70% chance the enemy count moves around the party size: either from
                        // size−1 to size+1, or from size−2 to size+2. It is then clamped to 1..5.
                        if (roll100 < 70) {
                            int minAlly;
                            int maxAlly;
                            int span;

                            if (randomInRange(0, 100) < 50) {
                                minAlly = allyCount - 1;
                                maxAlly = allyCount;
                                span = 1;
                            } else {
                                minAlly = allyCount - 2;
                                maxAlly = allyCount;
                                span = 2;
                            }

                            allyCount = randomInRange(minAlly, maxAlly + span);
                        }

                        if (allyCount <= 0)
                            allyCount = 1;

                        if (allyCount > 5)
                            allyCount = 5;

                        // 敌人数量参考队伍人数，每个编号占两位
                        StringBuffer enemyIds = new StringBuffer();

                        for (int i = 0; i < allyCount; i++) {
                            // Enemy ids are offset by 4 and written as two zero-padded digits.
                            // Example: range 3..5 and two enemies may give "0709".
                            int d = randomInRange(enemyIndex1, enemyIndex2) + 4;

                            if (d < 10) {
                                enemyIds.append("0");
                            }

                            enemyIds.append(d);
                        }

                        startBattle(enemyIds.toString());
                        return;
                    }
                }
            }
        }

        updateEffects();
    }

	public final void hideNotify()
	{
		// visible gates both the game loop's updates and key handling.
		visible = false;
    }

    /**
     * Runs on the UI thread. Keys go first to the fade (ignored), then to an open message, the
     * detail panel, the top menu, the title screen, the battle, and finally the map, where the
     * left soft key opens the game menu and other keys are stored for walking.
     */
    public final void keyPressed(int key) {
        pendingActionKey = 0;
        keyCode = 0;

        // 淡入淡出时不响应按键
        if (fading) {
            return;
        }

        if (dialogText != null) {
            // In a tall help dialog only the left soft key turns the page and the right soft key
            // closes it; other keys are ignored. In any other message, any key turns the page.
            if (dialogHeight >= 60 && key != -6) {
                if (key == -7) {
                    dialogText = null;
                    helpText = null;
                }

                return;
            }

            turnPage = true;
            return;
        }

        // The right soft key always stops auto fight, even when the key is ignored afterwards.
        if (key == -7) {
            autoFight = false;
        }

        if (inputLocked || autoFight || exiting || gameOver || !visible) {
            return;
        }

        if (detailUnit != null) {
            int action = 0;

            // Soft and centre keys leave action at 0, which closes the detail panel; arrows switch
            // tabs and wrap around.
            if (key != -6 && key != -7 && key != -5)
                action = getGameAction(key);

            switch (action) {
                case UP:
                case LEFT:
                    detailTab--;

                    if (detailTab < 0)
                        detailTab = menuTabs.length - 1;

                    break;
                case RIGHT:
				case DOWN:
                    detailTab = (detailTab + 1) % menuTabs.length;
                    break;
                default:
                    detailTab = 0;
                    detailUnit = null;
                    break;
            }

            return;
        }

		if (turnPending)
			return;

		Menu topMenu = null;

		if (dialogStack.size() != 0)
		{
            topMenu = (Menu) dialogStack.lastElement();
        }

        if (topMenu != null) {
            topMenu.handleKey(key);
            return;
        }

		// 未进入游戏
        if (map == null) {
            // 关闪屏画面
            splashImage = null;
            // In each row, the first entry is the id path of the menu it belongs to, and the
            // labels follow. "0.4" is the on/off submenu of item 4. Choices come back to
            // onMenuAction as paths such as "0.0" or "0.4.1".
            String[][] items = {
                { "0",
                    " 新游戏 ", " 读 档 ", " 帮 助 ", " 关 于 ", " 声 音 ", " 退 出 "},
				{ "0.4", "开", "关" },
			};

			Menu menu = new Menu("Login", this);
            menu.setItems(items, 88, 54, true);
            menu.actionKey = 387389207;
            dialogStack.addElement(menu);
            return;
        }

        // 战斗中
        if (inBattle) {
            handleBattleKey(key);
            return;
        }

        // 左软键打开游戏菜单
        if (key == -6) {
            openGameMenu();
        } else {
            // 记录按键，由游戏线程处理行走
            this.keyCode = key;
            pendingActionKey = keyCode;
        }
    }

    /**
     * Handles one battle key. It does nothing while the scene is busy or when no enemy is alive.
     * With a target picker open, the keys move it, toggle group mode or confirm; otherwise they
     * move through and confirm the command bar of the current phase.
     */
    private synchronized void handleBattleKey(int key) {
        if (busy || sceneBusy)
            return;

        int i = 0;

        for (i = enemies.size() - 1; i >= 0; i--) {
            Unit e = (Unit) enemies.elementAt(i);

            if (e.getAttr(9, 2) > 0) {
                break;
            }
        }

        if (i < 0) {
            return;
        }

        int action = getGameAction(key);

        if (key == -6) {
            action = FIRE;
        }

        // 右软键取消
        if (key == -7) {
            menuCursor = 0;
            groupMode = false;

            if (targetingAllies || targetingEnemies) {
                targetingEnemies = false;
                targetingAllies = false;
                return;
            }

            // 撤销上一个指令
            if (dialogStack.size() == 0 && battlePhase == 2) {
                if (actionQueue.size() > 0) {
					UnitAction a = null;

					do
					{
						a = (UnitAction) actionQueue.lastElement();
						actionQueue.removeElement(a);
                        a.actor.acted = false;
                    } while (a.actor.id < 0 && actionQueue.size() > 0);

					if (a.actor.id >= 0)
					{
                        if (a.mode == 3)
							// 归还道具
							inventory.add(Script.words(a.record, 0, 1), 1);
                    } else {
                        battlePhase = 1;
                        menuCursor = 0;
                    }
                } else {
                    battlePhase = 1;
                    menuCursor = 0;
                }

                activeUnit = pickNextActor();
            }

            return;
        }

        if (targetingAllies || targetingEnemies) {
            Vector units = targetingAllies ? battleUnits : enemies;
            int tempTargetIndex = targetIndex;
            switch (action) {
                case UP:
                case DOWN: {
                    String record = selectedItem;

                    // Group mode toggles for plain attacks, and for skills and items whose info
                    // has no field 25. Items with field 27 cannot be toggled (只能对团队). Items
                    // without field 27, and skills with field 25, give 只能对单体.
                    if (menuMode == 3) {
                        record = ResourceLoader.getInfo(record);

                        if (Unit.getField(record, 27) == null) {
                            record = null;
                        }
                    } else if (menuMode != 0) {
                        record = ResourceLoader.getInfo(record);
                    }

                    if (menuMode == 0 || record != null && Unit.getField(record, 25) == null) {
                        if (menuMode != 3) {
                            groupMode = !groupMode;
                        } else {
                            showMessage("<PD>.只能对团队.");
                        }
                    } else {
                        showMessage("<PD>.只能对单体.");
                    }

                    break;
                }
                case LEFT:
                    tempTargetIndex--;

                    if (tempTargetIndex < 0)
                        tempTargetIndex = units.size() - 1;

                    break;
                case RIGHT:
                    tempTargetIndex++;

                    if (tempTargetIndex >= units.size())
                        tempTargetIndex = 0;

                    break;
                case FIRE: {
                    // The item leaves the inventory when the action is queued; cancelling or
                    // undoing in battle puts it back.
                    if (menuMode == 3)
                        inventory.add(selectedItem, -1);

                    if (menuMode == 0) {
                        selectedItem = null;
                    }

                    Unit target = (Unit) units.elementAt(tempTargetIndex);
                    // The array is filled only in group mode; otherwise a one-target array is
                    // used.
                    Unit[] allTargets = new Unit[units.size()];

                    if (groupMode) {
                        units.copyInto(allTargets);
                    }

                    UnitAction action1 = new UnitAction(activeUnit, groupMode ? allTargets : new Unit[]{target}, selectedItem, menuMode);
                    actionQueue.addElement(action1);
                    targetingEnemies = false;
                    targetingAllies = false;
                    battlePhase = 2;
                    menuCursor = 0;

                    if (activeUnit != null)
                        activeUnit.acted = true;

                    activeUnit = pickNextActor();
                    break;
                }
            }

            targetIndex = tempTargetIndex;
            return;
        }

        switch (battlePhase) {
            case 1:
                if (action == FIRE) {
                    switch (menuCursor) {
                        case 0: // 手动攻击
                            activeUnit = pickNextActor();
                            battlePhase = 2;
                            menuCursor = 0;
                            break;
                        case 1: // 自动攻击
                            autoFight = true;
                            break;
                        case 2:  // 撤退
                            // Retreat is refused if any remaining enemy has noRetreat set;
                            // otherwise it has a 50% chance.
                            for (i = enemies.size() - 1; i >= 0; i--) {
                                if (((Unit) enemies.elementAt(i)).noRetreat)
                                    break;
                            }

                            if (i >= 0) {
                                showMessage("<PD>.不能撤退.");
                            } else {
                                int v = randomInRange(1, 100);

                                if (v <= 50) {
                                    battleOver = true;
                                    System.gc();
                                } else {
                                    showMessage("<PD>.撤退失败.");
                                    // 撤退失败，我方本回合不能行动
                                    Unit u;

                                    // After a failed retreat, every party unit is marked as acted,
                                    // so only enemies act this round.
                                    while (enemies.size() > 0 && (u = pickNextActor()) != null)
                                        u.acted = true;
                                }
                            }

                            break;
                    }
                    // 左
                } else if (action == LEFT) {
                    menuCursor--;

                    if (menuCursor < 0)
                        menuCursor = 2;
                    // 右
                } else if (action == RIGHT) {
                    menuCursor = (menuCursor + 1) % 3;
                }

                break;
            case 2:
                if (action == FIRE) {
                    menuMode = menuCursor;

                    switch (menuMode) {
                        case 0: // 普攻
                            targetIndex = enemies.size() / 2;
                            targetingEnemies = true;
                            break;
                        case 1: // 施展
                            // The title "施展.partyIndex.1" tells openSubMenu whose skills to list.
                            openSubMenu("施展." + party.indexOf(activeUnit) + "." + menuMode, null);
                            break;
                        case 2: // 防御
                            menuCursor = 0;

                            if (activeUnit != null) {
                                activeUnit.acted = true;
                                activeUnit.defending = true;
                            }

                            activeUnit = pickNextActor();
                            break;
                        case 3: // 道具
                            openSubMenu("使用.1", null);
                            break;
                    }
                } else if (action == LEFT) {
                    menuCursor--;

                    if (menuCursor < 0)
                        menuCursor = 3;
                } else if (action == RIGHT) {
                    menuCursor = (menuCursor + 1) % 4;
                }

                break;
        }
    }

	/**
	 * 松开按键时停止行走
	 */
	public final void keyReleased(int key)
	{
		// Only the held key is cleared; the game thread takes the next step only if
		// pendingActionKey is set again.
		keyCode = 0;
    }

    /**
     * Reads save slot index from record 2 + index, in the exact order saveGame writes it. It
     * switches the resource set when the save names another one, and returns false on an empty
     * slot or a read error.
     */
    private boolean loadGame(int index) {
        byte[] data = GameMIDlet.readRecord(2 + index);

        if (data == null) {
            showMessage("<PD>.空记录.");
            return false;
        }

        boolean success = true;
        map = new TileMapView();

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bis);
            String resourceId = in.readUTF();

            if (resourceId.equals(ResourceLoader.resourceName) || ResourceLoader.loadResource(resourceId)) {
                saveDesc = in.readUTF();
            } else {
                return false;
            }

            // 读取白银和道具
            silver = in.readInt();
            int count = in.readInt();
            String header = in.readUTF();
            inventory = new Inventory(header);

            // Entry 0 is the header string. Each further entry is a short index into catalog table
            // 0 (row in bits 8-15, column in bits 0-7) followed by a count.
            for (int i = 1; i < count; i++) {
				short item = in.readShort();
				short c = in.readShort();
				String s = ResourceLoader.catalog[0][item >> 8 & 0xff][item & 0xff];
                inventory.add(Script.words(s, 0, 1), c);
            }

            // 读取剧情
            in.read(flags);
            int playerCount = in.readInt();
            party.removeAllElements();

            for (int i = 0; i < playerCount; i++) {
                Unit player = readPlayer(in);
                party.addElement(player);
            }

            in.close();
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Mirrors writePlayer: id, facing tag, position, exp, base attribute values, skills as
     * three-byte catalog indexes, then the equipment strings. equip(null, 0) runs after the
     * equipment array is in place.
     */
    private static Unit readPlayer(DataInputStream in) throws Exception {
        Unit p = new Unit(in.readShort());
        p.tag = in.readShort();
        p.setPosition(in.readInt(), in.readInt());
        p.exp = in.readInt();
        int attrCount = in.readInt();

        for (int i = 0; i < attrCount; i++) {
            p.attributes[i][0] = in.readShort();
        }

        int skillCount = in.readInt();

        for (int i = 0; i < skillCount; i++) {
            int sk = in.readInt();
            p.addSkill(Script.words(ResourceLoader.catalog[sk >> 16 & 0xff][sk >> 8 & 0xff][sk & 0xff], 0, 1), false);
        }

        // 读取武将栏
        int slotCount = in.readInt();
        String[] s = new String[slotCount];

        for (int i = 0; i < s.length; i++) {
            s[i] = in.readUTF();
        }

        p.equipment = s;
        p.equip(null, 0);
        return p;
    }

    public final void onMenuAction(Menu menu, String menuItem) {
        if ("CLOSE".equals(menuItem)) {
            dialogStack.removeElement(menu);
            return;
        }

        if ("Login".equals(menu.title)) {
            // 新游戏
            if (menuItem.equals("0.0")) {
                dialogStack.removeElement(menu);
                inputLocked = true;
                map = new TileMapView();

                // Loads the story resource set if another set, or none, is loaded; on failure the
                // new game is abandoned.
                if (!"/zj.res".equals(ResourceLoader.resourceName)) {
                    if (!ResourceLoader.loadResource("/zj.res"))
                        return;
                }

                player = new Unit(0);
                player.viewport = map;
                player.frames = ResourceLoader.animations[player.id];
                player.setSequence(player.frames[player.tag]);
                player.multiFrame = true;
                // Adds one "无" without a message. It is the first item the new inventory holds.
                addItem("无", 1, false);
                Sprite.frameStep = 2;
                party.addElement(player);
                // The player is both party member 0 and npcs[0], which drawScene and findNpcAt
                // treat as the hero.
                npcs.addElement(player);
                enterMap("zj 19 31 0", true);
                inputLocked = false;
            } else if (menuItem.equals("0.1")) {
                // 读档
                openSaveLoad("load");
            } else if (menuItem.equals("0.3") || menuItem.equals("0.2")) {
                String text;

                // 0.2 is the help text and 0.3 the about text. Both are opened as tall dialogs
                // (height 176), which keyPressed and drawScene treat as paged help.
                if (menuItem.equals("0.2")) {
                    text = "<C=00aa00>\u3010\u63cf\u8ff0\u3011</C>/r\u9752\u706f\u8bfb\u9752\u53f2\uff0c\u8d64\u9762\u8868\u8d64\u5fc3\u3002\u63cf\u8ff0\u6b66\u5723\u5173\u7fbd\u6ce2\u6f9c\u58ee\u9614\u7684\u4f20\u5947\u4e00\u751f\u3002\u4ed7\u9752\u9f99\u5043\u6708\u7834\u9ec4\u5dfe\uff0c\u8ba8\u8463\u5353\uff0c\u8fc7\u4e94\u5173\u65a9\u516d\u5c06\uff0c\u5fe0\u809d\u4e49\u80c6\u8bdd\u6625\u79cb\uff0c\u5e26\u4f60\u91cd\u56de\u90a3\u4e2a\u6218\u706b\u7f2d\u7ed5\uff0c\u82f1\u96c4\u8f88\u51fa\u5f97\u5e74\u4ee3\u3002"
                            + "\u5e9e\u5927\u5f97\u573a\u666f\uff0c\u4e30\u5bcc\u7684\u5267\u60c5\uff0c\u6fc0\u70c8\u6709\u8da3\u7684\u6218\u6597\uff0c\u5f62\u8c61\u9971\u6ee1\u7684\u4eba\u7269\u3002\u72ec\u7279\u7684\u5175\u79cd\u914d\u5408\u5c06\u4f7f\u73a9\u5bb6\u5728\u6218\u6597\u4e2d\u66f4\u5bcc\u4e8e\u6218\u672f\u6027\uff0c\u5145\u5206\u5229\u7528\u4e0d\u540c\u89d2\u8272\u7684\u7279\u8272\u7684\u5c06\u4f7f\u6218\u6597\u66f4\u4e3a\u8f7b\u677e\u3002\u5408\u7406\u4f7f\u7528\u4e30\u5bcc\u7684\u8ba1\u8c0b\u548c\u7279\u6280\u4e5f\u80fd\u8ba9\u6218\u6597\u53d8\u5f97\u66f4\u52a0\u6709\u8da3\u6fc0\u70c8\u3002"
                            + "/r<C=00aa00>\u3010\u89c4\u5219\u3011</C>/r1\u3001\u63a7\u5236\u73a9\u5bb6\u5728\u5404\u5904\u53d1\u5c55\u5267\u60c5\u3002/r2\u3001\u901a\u8fc7\u51fb\u5012\u654c\u4eba\u83b7\u5f97\u7ecf\u9a8c\uff0c\u63d0\u5347\u7b49\u7ea7\u548c\u80fd\u529b\u3002/r3\u3001\u73a9\u5bb6\u53ef\u4ee5\u901a\u8fc7\u66f4\u6362\u88c5\u5907\uff0c\u5175\u79cd\u7b49\u6539\u53d8\u81ea\u5df1\u7684\u80fd\u529b\u3002"
                            + "/r<C=00aa00>\u3010\u64cd\u4f5c\u3011</C>/r1\u3001\u65b9\u5411\u952e\u63a7\u5236\u6e38\u620f\u4e2d\u7684\u73a9\u5bb6\u7684\u884c\u8d70\u4ee5\u53ca\u83dc\u5355\u7684\u79fb\u52a8\u3002/r\u6218\u6597\u6a21\u5f0f\u4e2d\uff0c\u4e0a\u4e0b\u65b9\u5411\u952e\u53ef\u4ee5\u5207\u6362\u4e3a\u5bf9\u5355\u4e2a\u653b\u51fb/\u56de\u590d\u8fd8\u662f\u5168\u4f53\u653b\u51fb/\u56de\u590d\u3002"
                            + "/r2\u3001\u5de6\u8f6f\u952e\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e\u53d6\u6d88\u3002\u5728\u603b\u653b\u6218\u6597\u6a21\u5f0f\u4e0b\uff0c\u53f3\u8f6f\u952e\u53ef\u4ee5\u53d6\u6d88\u603b\u653b\u6a21\u5f0f\u3002";
                } else {
                    text = "<C=00aa00>【客服】</C>/r电话：/r010-00000000/rE-mail:/rsupport@studio.example";
                }

                dialogText = text;
                helpText = dialogText;
                dialogX = 4;
                dialogY = 12;
                dialogWidth = 168;
                dialogHeight = 176;
            } else if (menuItem.equals("0.4")) {
                // Opening the sound submenu preselects 开 or 关 from the current music setting.
                if (menu.subMenu != null)
                    menu.subMenu.selected = GameMIDlet.isMusicOn() ? 0 : 1;
            } else if (menuItem.equals("0.4.0")) {
                menu.handleKey(menu.subMenu.actionKey);
                GameMIDlet.setMusicOn(true);
				GameMIDlet.playTrack(-1, -1);
            } else if (menuItem.equals("0.4.1")) {
                menu.handleKey(menu.subMenu.actionKey);
                GameMIDlet.setMusicOn(false);
            } else if (menuItem.equals("0.5")) {
                try {
					gameThread = null;
					inputLocked = true;
					sceneBusy = true;
					exiting = true;
					GameMIDlet.playTrack(-2, -1);
					repaintNow();
					GameMIDlet.instance.destroyApp(true);
				} catch (Exception e) {
				}
			}
        } else {
            // 读档
            if ("load".equals(menu.title)) {
                dialogStack.removeAllElements();
                int index = Integer.parseInt(Script.split(menuItem, 1, 1, "."));
                boolean ok = loadGame(index);

                if (ok) {
                    // The saved party's first member becomes the walking player again, with its
                    // animation and viewport restored.
                    player = (Unit) party.elementAt(0);
                    player.frames = ResourceLoader.animations[0];
                    player.multiFrame = true;
                    player.setSequence(player.frames[player.tag]);
                    player.viewport = map;
                    // The map name comes from the save. placePlayer is false, so the saved player
                    // is kept.
                    enterMap(saveDesc, false);
                } else {
                    try {
                        // On failure the "空记录" message is shown. After a second, two synthetic key
                        // presses with code 0 page it away, with a repaint in between so drawScene
                        // uses up the first page turn.
                        repaintNow();
                        Thread.sleep(1000);
                        keyPressed(0);
                        repaintNow();
                        keyPressed(0);
                    } catch (Exception e) {
                    }
                }

            } else if ("save".equals(menu.title)) {
                int index = Integer.parseInt(Script.split(menuItem, 1, 1, "."));
                saveGame(index);
                dialogStack.removeElement(menu);
            } else if ("gameMenu".equals(menu.title)) {
                int index;

                if (menuItem.startsWith("0.0")) {
                    openSubMenu("使用.1", null);
                } else if (menuItem.startsWith("0.1.") && menuItem.length() == 7) {
                    index = Integer.parseInt(Script.split(menuItem, 2, 1, "."));
					int t = Integer.parseInt(Script.split(menuItem, 3, 1, "."));
					openSubMenu("装上." + index + "." + t, null);
				}
				else if (menuItem.startsWith("0.2.") && menuItem.length() == 7)
				{
					index = Integer.parseInt(Script.split(menuItem, 2, 1, "."));
					int t = Integer.parseInt(Script.split(menuItem, 3, 1, "."));
					openSubMenu("带领." + index + "." + t, null);
				}
				else if (menuItem.startsWith("0.3."))
				{
					index = Integer.parseInt(Script.split(menuItem, 2, 1, "."));
					openSubMenu("施展." + index + ".1", null);
				}
				else if (menuItem.startsWith("0.4."))
				{
					// The number after "0.4." is the party index; setting detailUnit opens the
					// detail panel.
					detailUnit = (Unit) party.elementAt(Integer.parseInt(menuItem.substring(4)));
				}
				else if (menuItem.equals("0.5.1"))
				{
					openSaveLoad("save");
				}
				else if (menuItem.equals("0.5.2"))
				{
					openSaveLoad("load");
				}
				else if (menuItem.equals("0.5.0"))
				{
					if (menu.subMenu.subMenu != null)
						menu.subMenu.subMenu.selected = GameMIDlet.isMusicOn() ? 0 : 1;
				}
				else if (menuItem.equals("0.5.0.0"))
				{
					GameMIDlet.setMusicOn(true);
					menu.handleKey(menu.actionKey);
					GameMIDlet.playTrack(-1, -1);
				}
				else if (menuItem.equals("0.5.0.1"))
				{
					GameMIDlet.setMusicOn(false);
					menu.handleKey(menu.actionKey);
				}
				else if (menuItem.equals("0.5.3"))
				{
					resetGame();
				}
            } else if (menu.title.startsWith("装上")) {
                int index = Integer.parseInt(Script.split(menu.title, 1, 1, "."));
                Unit unit = (Unit) party.elementAt(index);
                int slot = Integer.parseInt(Script.split(menu.title, 2, 1, "."));
                // Equips the first word of the selected entry into the slot from the title, takes
                // one from the inventory, refreshes the game menu and closes this list.
                String key = Script.words(menu.getSelected(), 0, 1);

                if (key != null) {
                    unit.equip(key, slot);
                    inventory.add(key, -1);
                    openGameMenu();
                    dialogStack.removeElement(menu);
                }
            } else if (menu.title.startsWith("带领")) {
                int index = Integer.parseInt(Script.split(menu.title, 1, 1, "."));
                Unit unit = (Unit) party.elementAt(index);
                String s = Script.words(menu.getSelected(), 0, 1);

                if (s != null) {
                    // Slot 3 holds the troop type.
                    unit.equip(s, 3);
                    inventory.add(s, -1);
                    openGameMenu();
                    dialogStack.removeElement(menu);
                }
            } else if (menu.title.startsWith("使用")) {
                String name = Script.words(menu.getSelected(), 0, 1);

                if (name != null) {
                    String item = ResourceLoader.getInfo(name);
                    // In an item's info, field 28 forbids use in battle, field 27 makes the item
                    // act on the whole team, and field 29 makes it act on enemies.
                    boolean useToEnemy = Unit.getField(item, 29) != null;

                    if (inBattle) {
						if (Unit.getField(item, 28) != null) {
							showMessage("<PD>.战斗中无法使用.");
							return;
						}

                        if (Unit.getField(item, 27) != null) {
                            groupMode = true;
                        }

                        dialogStack.removeElement(menu);
                        selectedItem = name;

                        if (!useToEnemy) {
                            targetIndex = battleUnits.size() / 2;
                            targetingAllies = true;

                            // Revive items put back living-list gaps: dead members not benched are
                            // re-inserted in x order so they can be targeted.
                            if ("复活".equals(Unit.getField(item, 25))) {
                                for (int i = 0; i < party.size(); ++i) {
                                    Unit u = (Unit) party.elementAt(i);

									// 是否在列表中并且定位位置
									if (battleUnits.indexOf(u) == -1 && !u.outOfBattle)
									{
										insertSprite(u);
                                        targetIndex = battleUnits.indexOf(u);
                                    }
                                }
                            }
                        } else {
                            targetIndex = enemies.size() / 2;
                            targetingEnemies = true;
                        }
                    } else {
                        if (useToEnemy) {
                            showMessage("<PD>.只能对敌人使用.");
                            return;
                        } else if (Unit.getField(item, 27) != null) {
                            // Outside battle, a team item is applied to every party member, one is
                            // used, and the list is rebuilt in place.
                            for (int i = 0; i < party.size(); i++) {
                                Unit u = (Unit) party.elementAt(i);
                                u.applyItem(null, item);
                            }

                            addItem(name, -1, false);
                            openSubMenu(menu.title, menu);
                            return;
                        }

                        openSelectMenu("team.使用." + name, menu);
                    }
                }
            } else if (menu.title.startsWith("施展")) {
                String sk = Script.words(menu.getSelected(), 0, 1);
                int i = Integer.parseInt(Script.split(menu.title, 1, 1, "."));
                Unit unit = (Unit) party.elementAt(i);
                int[] cost = unit.getCost(UnitAction.lookupSkill(sk));

                // 计谋能力判断
                if (unit.getAttr(10, 2) < -cost[10]) {
                    showMessage("<PD>." + unit.name + "计谋值不够.");
                    return;
                }

                // 兵力判断
                if (unit.getAttr(9, 2) <= -cost[9]) {
                    showMessage("<PD>." + unit.name + "兵力不够.");
                    return;
                }

                if (inBattle) {
                    dialogStack.removeElement(menu);
                    selectedItem = sk;
                    String item = ResourceLoader.getInfo(sk);

                    if (Unit.getField(item, 29) == null) {
                        targetIndex = battleUnits.size() / 2;
                        targetingAllies = true;
                        // 复活类计谋把不在列表中的队员放回列表
                        if ("复活".equals(Unit.getField(item, 25))) {
                            for (int j = 0; j < party.size(); ++j) {
                                Unit u = (Unit) party.elementAt(j);

                                if (battleUnits.indexOf(u) == -1 && !u.outOfBattle) {
                                    insertSprite(u);
                                    targetIndex = battleUnits.indexOf(u);
                                }
                            }
                        }
                    } else {
                        targetIndex = enemies.size() / 2;
                        targetingEnemies = true;
                    }
                } else {
                    // 敌我判断
                    boolean useToEnemy = Unit.getField(ResourceLoader.getInfo(sk), 29) != null;

                    if (useToEnemy) {
                        showMessage("<PD>.只能战斗中使用.");
                        return;
                    } else {
                        // Outside battle, a beneficial skill asks 单个 (one member) or 全体 (whole
                        // team); the answer arrives as an "SOA" menu.
                        Menu submenu = new Menu("SOA.施展." + sk, this);
                        String[][] options = {{"0", "单个", "全体"}};
                        submenu.setItems(options, 88, 104, true);
                        submenu.parent = menu;
                        dialogStack.addElement(submenu);
                    }
                }
            } else if (menu.title.startsWith("team")) {
                int index = Integer.parseInt(Script.split(menuItem, 1, 1, "."));
                Unit unit = (Unit) party.elementAt(index);
                String key = Script.split(menu.title, 1, 1, ".");

                if ("使用".equals(key)) {
                    String sk = Script.split(menu.title, 2, 1, ".");
                    String item = ResourceLoader.getInfo(sk);

                    // Dead members accept only items whose field 25 is "复活"; afterwards the parent
                    // list is refreshed.
                    if (unit.getAttr(9, 2) > 0 || "复活".equals(Unit.getField(item, 25))) {
                        unit.applyItem(null, item);
                        inventory.add(sk, -1);
                        openSubMenu(menu.parent.title, menu.parent);
                    } else {
                        showMessage("<PD>.请先复活.");
                        return;
                    }
                } else if ("施展".equals(key)) {
                    String sk = Script.split(menu.title, 2, 1, ".");
                    String item = ResourceLoader.getInfo(sk);

                    if (unit.getAttr(9, 2) > 0 || "复活".equals(Unit.getField(item, 25))) {
                        int index2 = Integer.parseInt(Script.split(menu.parent.title, 1, 1, "."));
                        Unit caster = (Unit) party.elementAt(index2);
                        // The effect is computed by the caster for this member; applying the skill
                        // record to the caster then pays its cost.
                        unit.applyEffect(caster.computeEffect(unit, item));
                        caster.applyItem(null, UnitAction.lookupSkill(sk));
                    } else {
                        showMessage("<PD>.请先复活.");
                        return;
                    }
                }

                dialogStack.removeElement(menu);
            } else if (menu.title.startsWith("SOA")) {
                // "0.0" is 单个, which opens the member picker. Any other choice applies the skill
                // to the whole team.
                if (!menuItem.equals("0.0")) {
                    String item = Script.split(menu.title, 2, 1, ".");
                    String realItem = ResourceLoader.getInfo(item);

                    if (Unit.getField(realItem, 25) != null) {
                        showMessage("<PD>.只能对单个使用.");
                        return;
                    }

                    int index = Integer.parseInt(Script.split(menu.parent.title, 1, 1, "."));
                    int count = countAlive(party);
                    Unit unit = (Unit) party.elementAt(index);

                    for (int i = 0; i < party.size(); ++i) {
                        Unit ally = (Unit) party.elementAt(i);

						if (ally.getAttr(9, 2) > 0)
							ally.applyEffect(unit.computeEffect(ally, realItem) * UnitAction.percentTable[count - 1] / 100);
                    }

                    unit.applyItem(null, UnitAction.lookupSkill(item));
                } else {
                    openSelectMenu("team" + menu.title.substring("SOA".length()), menu.parent);
                }

                dialogStack.removeElement(menu);
            } else if (menu.title.startsWith("购买")) {
                String selected = menu.getSelected();
                String item = Script.words(selected, 0, 1);
                selected = Script.words(selected, 1, 1);
                // The second word is the price followed by one unit character, which is dropped
                // before parsing.
                int cost = Integer.parseInt(selected.substring(0, selected.length() - 1));

                if (addItem("白银", -cost, true) >= 0) {
                    addItem(item, 1, true);
                }
            } else if (menu.title.startsWith("出售")) {
                String item = menu.getSelected();
                String name = Script.words(item, 0, 1);
                String cost = ResourceLoader.getInfo(name);
                int i = cost.indexOf("两");

                if (i == -1) {
                    showMessage(".无法出售.");
                    return;
                }

                cost = Script.words(cost, 1, 1);
                cost = cost.substring(0, cost.length() - 1);
                // Items sell for half their price, rounded up: a price of 15 gives 8. Info without
                // "两" cannot be sold.
                addItem("白银", (Integer.parseInt(cost) + 1) / 2, true);
                addItem(name, -1, false);
                openSubMenu(menu.title, menu);
            } else if (menu.title.startsWith("selMenu")) {
                int i = Integer.parseInt(Script.split(menuItem, 1, 1, "."));
                String line = choiceTexts[i];
                runScript(line);
                dialogStack.removeElement(menu);
            }
        }
    }

	/**
	 * Runs effect scripts. Those marked active run every frame; when firePressed is set, all of
	 * them run once and the flag and held key are then cleared.
	 */
	private void updateEffects()
	{
        boolean allNotify = firePressed;

        for (int i = 0; i < effects.size(); ++i) {
            Script s = (Script) effects.elementAt(i);

            if (allNotify || s.active) {
                s.execute();
            }
        }

        if (allNotify) {
            keyCode = 0;
			firePressed = false;
		}
	}

	/**
	 * Builds the entry list for a title prefix and shows it in a new menu, or refills lastMenu
	 * when one is given. Item lists are filtered through the inventory; skill lists are the unit's
	 * own skills. A lastMenu titled "施展" is left as it is.
	 */
	private void openSubMenu(String title, Menu lastMenu)
	{
		if (lastMenu != null && lastMenu.title.startsWith("施展"))
			return;

		String[][] items = null;
		String[][] workingItems = null;

		if (title.startsWith("使用"))
		{
			items = new String[][] { ResourceLoader.usableItems };
		}
		else if (title.startsWith("出售"))
		{
			items = ResourceLoader.catalog[0];
		}
		else if (title.startsWith("装上"))
		{
			int i = Integer.parseInt(Script.split(title, 1, 1, "."));
			int slot = Integer.parseInt(Script.split(title, 2, 1, "."));
			Unit unit = (Unit) party.elementAt(i);
			// Bits 8-15 of each equipped item's catalog index give its category row, used below to
			// keep two slots from sharing one.
			int s0 = ResourceLoader.indexOf(unit.equipment[0]) >> 8 & 0xff;
			int s1 = ResourceLoader.indexOf(unit.equipment[1]) >> 8 & 0xff;
			int s2 = ResourceLoader.indexOf(unit.equipment[2]) >> 8 & 0xff;
			int[] ss = { s0, s1, s2 };
			items = new String[ResourceLoader.catalog[0].length - 2][];
			int m = 0;

			for (int i1 = 0; i1 < items.length; ++i1)
			{
				boolean intersect = false;

				for (int i2 = 0; i2 < ss.length; i2++)
				{
					// Candidate rows are catalog rows from 2 on. The first candidate is dropped
					// when the slot being changed holds an item from row 2; every other row is
					// dropped when another slot holds an item from it. Dropped rows leave null
					// entries at the end of items.
					if (i1 == 0 ? ss[slot] == 0x02 : i1 + 2 == ss[i2] && i2 != slot)
					{
						intersect = true;
					}
				}

				if (!intersect)
					items[m++] = ResourceLoader.catalog[0][i1 + 2];
			}
		}
		else if (title.startsWith("带领"))
		{
			items = new String[][] { ResourceLoader.catalog[0][0] };
		}
		else if (title.startsWith("施展"))
		{
			int i = Integer.parseInt(Script.split(title, 1, 1, "."));
			Unit unit = (Unit) party.elementAt(i);
			workingItems = new String[][] { unit.skills };
		}

		if (workingItems == null)
		{
			workingItems = new String[][] { inventory.list(items, true, false) };
		}

		Menu menu = lastMenu;

		if (lastMenu == null)
		{
			menu = new Menu(title, this);
			showMenu(menu);
		}

		menu.setItems(workingItems, originX + viewWidth / 2, 8 + originY, true);
	}

	/**
	 * Sets up a battle from a string of two-digit enemy ids. The party stands in a row at y 158
	 * with the leader in the middle, and enemies are spread evenly at y 50. Their animations are
	 * loaded, and the tiled ground is drawn once into the map's front buffer, which drawScene uses
	 * as the battle background.
	 */
	private void startBattle(String enemyIds)
	{
		GameMIDlet.playTrack(-2, -1);
        effectSprite.animated = false;
        turnCount = 0;
        dialogStack.removeAllElements();
        fadeTimer = 12;
        fadeMax = fadeTimer;
        fading = true;
        sceneBusy = true;
        slotWidth = 44;

        // 我方站在下方
        int playerCount = party.size();

        for (int i = 0; i < playerCount; ++i) {
            Unit unit = (Unit) party.elementAt(i);
            // Slots are 44 wide. Parties of one or two are moved one slot right to sit near the
            // centre: two members stand at 66 and 110, three at 22, 66 and 110.
            int x = slotWidth * (playerCount <= 2 ? i + 1 : i) + slotWidth / 2;
            unit.setBattlePosition(x, 158);
            insertSprite(unit);
        }

        // The leader is leftmost after sorting, so swapping x with the middle unit and reinserting
        // both puts the leader at the centre. Example: with three members the leader moves from 22
        // to 66.
        if (battleUnits.size() > 2) {
            // 第一位与中间位交换位置
            Unit a = (Unit) battleUnits.elementAt(0);
            Unit b = (Unit) battleUnits.elementAt((battleUnits.size() - 1) / 2);
			int tmp = b.battleSprite.positionX;
			b.battleSprite.positionX = a.battleSprite.positionX;
			a.battleSprite.positionX = tmp;
			battleUnits.removeElement(a);
			battleUnits.removeElement(b);
            insertSprite(a);
            insertSprite(b);
        }

        // 敌人横向排在上方，每个编号占两位
        int enemyCount = enemyIds.length() / 2;
        animIds = new int[enemyCount];
        // Each enemy is centred in an equal share of the 176-pixel width. Example: 2 enemies stand
        // at x 44 and 132.
        int enemySlot = 176 / enemyCount;

        for (int i = 0; i < enemyCount; ++i) {
            int id = Integer.parseInt(enemyIds.substring(i * 2, i * 2 + 2));
            Unit unit = new Unit(-id);
            unit.setBattlePosition(enemySlot * i + enemySlot / 2, 50);
            // Enemy units have negative ids, so this stores the parsed id plus one.
            animIds[i] = -unit.id + 1;
            insertSprite(unit);
        }

		inBattle = true;
		ResourceLoader.loadAnimations("/ani.dat", animIds, true);
		centerSprite.frames = ResourceLoader.animations[83];
		centerSprite.setSequence(centerSprite.frames[centerSprite.tag]);
		centerSprite.multiFrame = true;
        centerSprite.setPosition(88, 114);
        Graphics g = map.frontBuffer.getGraphics();

        if (groundImage == null) {
            try {
                groundImage = Image.createImage("/ground.png");
            } catch (Exception e) {
            }
        }

        int imageWidth = groundImage.getWidth();
        int imageHeight = groundImage.getHeight();

        // Rounds up so that the tiles cover the whole 176×208 screen.
        for (int i = 0; i < (176 + imageWidth - 1) / imageWidth; ++i) {
            for (int j = 0; j < (208 + imageHeight - 1) / imageHeight; ++j) {
                g.drawImage(groundImage, i * imageWidth, j * imageHeight, Graphics.LEFT | Graphics.TOP);
            }
        }

        sceneBusy = false;
        GameMIDlet.playTrack(3, -1);
    }

	/**
	 * Switches maps. It clears menus, effects and sprites, keeping only the player at index 0,
	 * loads the level, and centres the view on the player. Unless placePlayer is false, the player
	 * is moved to the tile and facing in words 1-3 of mapSettings.
	 */
	private void enterMap(String mapSettings, boolean placePlayer)
	{
		// Cleared before loading, so the music check below sees only a table set while this level
		// loads.
		TileMapView.encounterTable = null;
		dialogStack.removeAllElements();
		keyCode = 0;
		mapStepCount = 0;
		sceneBusy = true;
        fadeTimer = 8 * 2;
        fadeMax = fadeTimer;
        fading = true;
        String mapName = Script.words(mapSettings, 0, 1);
        npcs.removeAllElements();
        npcs.addElement(player); // 主角永远在第一个
        effects.removeAllElements();
        System.gc();
		map.loadLevel(this, mapName);

		// 设置角色坐标和朝向
		if (player != null && placePlayer)
		{
            int x = Integer.parseInt(Script.words(mapSettings, 1, 1));
            int y = Integer.parseInt(Script.words(mapSettings, 2, 1));
			// Tile coordinates become pixels, 16 per tile, offset by half a tile.
			player.setPosition((x << 4) - 8, (y << 4) - 8);
            player.tag = Integer.parseInt(Script.words(mapSettings, 3, 1));
			player.setSequence(player.frames[player.tag]);
		}

		// 以主角为屏幕中心
        map.setScroll(player.positionX - 88, player.positionY - 104);
		map.snapshotReady = false;

		sceneBusy = false;
		// 根据地图是否可遇敌选择音乐
        int track = 1;

		if (TileMapView.encounterTable != null)
		{
			track = 2;
		}

        GameMIDlet.playTrack(track, -1);
    }

	/**
	 * Offers the four save slots. The chosen item id "0.k" is turned into slot k and then record 2
	 * + k.
	 */
	private void openSaveLoad(String title)
	{
		Menu menu = new Menu(title, this);
		String[][] items = { { "0", "存档壹", "存档贰", "存档叁", "存档肆" } };

		for (int i = 1; i < items[0].length; i++)
		{
			items[0][i] = "load".equals(title) ? "读取-" + items[0][i] : "保存-" + items[0][i];
		}

		menu.setItems(items, 88, 74, true);
		dialogStack.addElement(menu);
	}

	private void showMenu(Menu menu)
	{
		// Starts with no entry selected and pushes the menu on top of the stack.
		menu.setSelection(-1);
		menu.setStyle(true, 7);
		dialogStack.addElement(menu);
	}

	/**
	 * Builds or refreshes the game menu. Rows hold: the top level, the system submenu, the music
	 * switch, party name lists for equipment, troops, skills and status, then four equipment rows
	 * ("0.1.i") and four troop rows ("0.2.i"). Rows past the party size stay empty. A gameMenu
	 * already open is refilled instead of being stacked twice.
	 */
	private void openGameMenu()
	{
        String[][] items = {
            { "0", "道具", "装备", "兵种", "计谋", "状态", "系统" },
            { "0.5", "音乐", "存档", "读档", "退出" },
            { "0.5.0", "开", "关" },
            buildPartyMenu("0.1"), buildPartyMenu("0.2"), buildPartyMenu("0.3"), buildPartyMenu("0.4"),
            new String[4], new String[4], new String[4], new String[4],
            new String[2], new String[2], new String[2], new String[2] };

        for (int i = 0; i < party.size(); ++i) {
			Unit u = (Unit) party.elementAt(i);
			items[7 + i][0] = "0.1." + i;
			items[7 + i][1] = u.equipment[0];
			items[7 + i][2] = u.equipment[1];
			items[7 + i][3] = u.equipment[2];
			items[11 + i][0] = "0.2." + i;
			items[11 + i][1] = Script.words(u.equipment[3], 0, 1);
		}

		for (int i = 0; i < dialogStack.size(); i++)
		{
			Menu menu = (Menu) dialogStack.elementAt(i);

			if ("gameMenu".equals(menu.title))
			{
				menu.replaceItems(items);
				return;
			}
		}

		Menu menu = new Menu("gameMenu", this);
        menu.setItems(items, 0 + 5 * 2 + 4, 20 + 4, false);
		dialogStack.addElement(menu);
	}

	/**
	 * Returns the header followed by each party member's name, so item k + 1 stands for party
	 * index k.
	 */
	private String[] buildPartyMenu(String menuHeader)
	{
        int count = party.size();
		String[] result = new String[count + 1];
		result[0] = menuHeader;

		for (int i = 0; i < count; i++)
		{
			Unit u = (Unit) party.elementAt(i);
			result[i + 1] = u.name;
		}

		return result;
	}

	/**
	 * Clears all game state. needsReset makes the next updateGame drop the map and show the title
	 * screen.
	 */
	private void resetGame()
	{
		silver = 0;
		inventory = new Inventory("0");
		flags = new byte[flags.length];
		dialogQueue.removeAllElements();
		dialogText = null;
		effects.removeAllElements();
		party.removeAllElements();
		npcs.removeAllElements();
		player = null;
        fadeTimer = 10;
        fadeMax = fadeTimer;
        fading = true;
        needsReset = true;
    }

    /**
     * On the game thread, this loads fonts, sprites and common animations between splash images
     * and then loops. Each iteration updates and paints while the canvas is visible, then sleeps
     * what is left of the 80 ms frame. Other threads are wait-script runners: they sleep until no
     * battle (or no battle below the turn target), fade or message is in progress, then hand the
     * script to readyScript for the game thread.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();

        if (currentThread == gameThread) {
            splashImage = null;

            try {
                splashImage = Image.createImage("/mt.png");
            } catch (Exception ex) {
            }

            repaintNow();
            ResourceLoader.loadAnimations("/ani.dat", null, true);
            Image actionBarImage = ResourceLoader.loadImage("flag.png");
            actionBar.setImage(actionBarImage, 7);
            numberSprite = new Sprite();
            Image numberImage = ResourceLoader.loadImage("shuzi.png");
            // The digit image is three colour rows high; the first row sets the frame size and 10
            // frames.
            numberSprite.setImageRegion(numberImage, 0, 0, numberImage.getWidth(), numberImage.getHeight() / 3, 10);
            splashImage = null;

            try {
                Thread.sleep(300);
                splashImage = Image.createImage("/bx.png");
            } catch (Exception ex) {
            }

            repaintNow();
            nameSprite = new Sprite();
            Image nameImage = ResourceLoader.loadImage("name.png");
            nameSprite.setImageRegion(nameImage, 0, 0, nameImage.getWidth(), nameImage.getHeight() / 2, 4);
            commandSprite = new Sprite();
            Image commandImage = ResourceLoader.loadImage("command.png");
            commandSprite.setImageRegion(commandImage, 0, 0, commandImage.getWidth(), commandImage.getHeight(), 7);
			splashImage = null;

			try
			{
				Thread.sleep(300);
				splashImage = Image.createImage("/co.png");
				repaintNow();
				Thread.sleep(300);
			}
			catch (Exception ex)
			{
			}

			// 加载通用动画
			ResourceLoader.loadAnimations("/ani.dat", new int[] { 0, 1, 2, 3, 4, 51, 72, 80, 83, 84 }, true);
			effectSprite.frames = ResourceLoader.animations[82];
			effectSprite.setPosition(6, 206);
			effectSprite.setSequence(effectSprite.frames[effectSprite.tag]);
			effectSprite.multiFrame = true;
			effectSprite.animated = true;
			inputLocked = false;

			// The loop ends only when gameThread no longer points at this thread, which the exit
			// menu item does.
			while (currentThread == gameThread)
			{
				frameTime = System.currentTimeMillis();

                if (visible) {
                    if (!exiting) {
                        updateGame();
                    }

                    repaintNow();
                }

                long sleepMillis = frameDelay + frameTime - System.currentTimeMillis();

                if (sleepMillis > 0) {
                    try {
                        Thread.sleep(sleepMillis);
                    } catch (Exception e) {
                    }
                }
            }

            return;
        }

        String script = waitScript;

		// Scripts shorter than four characters are not waited for.
		if (script == null || script.length() < 4)
			return;

		scriptRunning = true;

		// 等待战斗结束或达到指定回合后再执行脚本
		// 全军覆没后不再等待，runScript 丢弃脚本
		while (!gameOver && ((waitTurns == 0 ? inBattle : inBattle && turnCount < waitTurns) || fading || dialogText != null))
		{
			try
			{
				Thread.sleep(80);
			}
			catch (Exception e)
			{
			}
		}

		waitTurns = 0;
		readyScript = script;
		scriptRunning = false;
	}

	/**
	 * Writes one party member in the layout readPlayer reads. Only column 0 of each attribute is
	 * stored, and skills are stored from index 1 on as catalog indexes. Write errors are silently
	 * ignored.
	 */
	private static void writePlayer(DataOutputStream out, Unit p)
	{
		if (p == null)
			return;

		try
		{
			out.writeShort(p.id);
			out.writeShort(p.tag);
			out.writeInt(p.positionX);
			out.writeInt(p.positionY);
			out.writeInt(p.exp);
			int attrCount = p.attributes.length;
			out.writeInt(attrCount);

			for (int i = 0; i < attrCount; i++)
			{
				out.writeShort(p.attributes[i][0]);
			}

			int skillCount = p.skills.length - 1;
			out.writeInt(skillCount);

			for (int i = 0; i < skillCount; i++)
			{
				out.writeInt(ResourceLoader.indexOf(p.skills[i + 1]));
			}

			// 保存武将栏
			String[] s = p.equipment;
			out.writeInt(s.length);

			for (int i = 0; i < s.length; i++)
			{
				out.writeUTF(s[i]);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Writes resource name, map name, silver, the inventory list, flags and party into record 2 +
	 * index, then reports success or failure with messages.
	 */
	private boolean saveGame(int index)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeUTF(ResourceLoader.resourceName);
			out.writeUTF(map.mapName); // 当前地图及位置
			out.writeInt(silver);
			String[] entries = inventory.list(ResourceLoader.catalog[0], true, true);
			out.writeInt(entries.length);
			out.writeUTF(entries[0]);

			for (int i = 1; i < entries.length; i++)
			{
				String item = entries[i];
				String name = Script.words(item, 0, 1);
				// The third word of an inventory entry is its count; without one, 99 is stored.
				String c = Script.words(item, 2, 1);
				int count = 99;

				if (c != null)
				{
					count = Integer.parseInt(c);
				}

				// Only the low 16 bits of the catalog index are written, which loadGame reads back
				// as table 0.
				out.writeShort(ResourceLoader.indexOf(name));
				out.writeShort(count);
			}

			out.write(flags);
			out.writeInt(party.size());

			for (int i = 0; i < party.size(); i++)
			{
				Unit p = (Unit) party.elementAt(i);
				writePlayer(out, p);
			}

			out.close();
			GameMIDlet.writeRecord(2 + index, bos.toByteArray());
		}
		catch (Exception e)
		{
			showMessage("<PD>.保存失败.");
			showMessage("<PD>.请重新保存.");
			return false;
		}

		showMessage("<PD>.保存成功.");
		return true;
	}

	/**
	 * Opens a party picker whose item "0.i" stands for party index i; lastMenu becomes its parent
	 * so the action can refresh the list it came from.
	 */
	private void openSelectMenu(String title, Menu lastMenu)
	{
		String[] members = buildPartyMenu("0");
		Menu menu = new Menu(title, this);
		menu.setSelection(0);
		menu.setStyle(true, 6);
        menu.setItems(new String[][]{members}, 88, 84, true);
        menu.parent = lastMenu;
        dialogStack.addElement(menu);
    }

	/**
	 * Lists a shop's goods by catalog index. Each entry is cut just after "两", keeping the name
	 * and price that the 购买 handler reads.
	 */
	private void openShop(int shopIndex)
	{
		String[][] items = new String[1][ResourceLoader.shops[shopIndex][0].length + 1];
		items[0][0] = "0";
		int count = ResourceLoader.shops[shopIndex][0].length;

        for (int i = 0; i < count; i++) {
            int index = ResourceLoader.shops[shopIndex][0][i];
            String item = ResourceLoader.catalog[index >> 16 & 0xff][index >> 8
				& 0xff][index & 0xff];
			int p = item.indexOf("两");
			items[0][i + 1] = item.substring(0, p + 1);
		}

		Menu menu = new Menu("购买 " + shopIndex, this);
        menu.setItems(items, originX + viewWidth / 2, 8 + originY, true);
        showMenu(menu);
    }

	/**
	 * Draws the loading screen while loadingText is set, and nothing while sceneBusy. Otherwise it
	 * draws the scene and applies the fade overlay, counting fadeTimer down once per paint.
	 */
	public final void paint(Graphics g)
	{
        g.setFont(smallFont);

		if (loadingText != null)
		{
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
            int progress = -1;

            if ((progress = ResourceLoader.getProgress()) != -1) {
                g.setColor(0x776622);
                // Progress is a percent of the 116-pixel bar.
                g.fillRoundRect(31, 144, 116 * progress / 100, 4, 6, 6);
            }

            g.setColor(0xFFFFFF);
            g.drawString(loadingText, 88, 138, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }

        if (sceneBusy)
            return;

        // The scene is redrawn only in the second half of a fade. During the first half the
        // previous frame stays on screen and darkens.
        if (fadeTimer <= fadeMax / 2) {
            g.setColor(map == null && dialogStack.size() == 0 && npcs.size() != 0 ? 0xFFFFFF : 0);
            g.fillRect(0, 0, 176, 208);
            drawScene(g);
        }

        if (fading) {
            int half = fadeMax / 2;
            // Darkness rises while the timer is in its first half and falls afterwards, 11 alpha
            // steps per unit. Example with fadeMax 12: timer 7 gives alpha 55, timer 6 gives 132
            // and timer 1 gives 22.
            int alpha = fadeTimer > half ? fadeMax - fadeTimer : fadeTimer * 2;
            fillQuad(g, (alpha * 11) << 24, 0, 0, 176, 208);
            fadeTimer--;

            if (fadeTimer <= 0)
                fading = false;
        }
    }

	public final void showNotify()
	{
		// Resumes game updates and key handling after the canvas becomes visible.
		visible = true;
	}
}
