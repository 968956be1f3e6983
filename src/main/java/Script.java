/**
 * 脚本：把命令串拆成词，并保存地图上的触发脚本。
 * "on X Y 命令串" 在主角走到格子 X,Y 时执行；"名字 命令串" 在主角按 FIRE 面对名为该名字的 NPC 时执行。
 * 格子从 1 数起：格子 X 覆盖像素 (X-1)*16 .. X*16-1。
 */
public final class Script {

	private final Unit player;	// 主角
	private final String text;	// 触发条件加命令串
	boolean active;				// 为真时每帧执行（on 脚本）
	private boolean inside;		// 上一帧主角是否已在触发格子上

	// 朝向 0 下、1 上、2 左、3 右 时前方格子的偏移
	static final int[] DX = {0, 0, -1, 1};
	/**
	 * Indexed by Unit.tag; Unit.move uses the same tables to step and probe ahead.
	 */
	static final int[] DY = {1, -1, 0, 0};

	public Script(Unit player, String text) {
		this.player = player;
		this.text = text;
	}

	/** 从第 first 个词起取 count 个词，以一个空格连接；没有第 first 个词时返回 null */
	public static String words(String s, int first, int count) {
		return split(s, first, count, " ");
	}

	/** 从第 first 个词起的全部词（命令串的剩余部分），没有时返回 null */
	public static String wordsFrom(String s, int first) {
		// A count equal to the string's length is always at least the number of words left, so the
		// rest of the string is taken.
		return split(s, first, s == null ? 0 : s.length(), " ");
	}

	/** 同 words，但以 sep 分隔；开头和连续的分隔符不多分出词 */
	public static String split(String s, int first, int count, String sep) {
		if (s == null)
			return null;
		StringBuffer out = null;
		int n = 0;
		// The scan stops as soon as first + count words have been seen.
		for (int i = 0, len = s.length(); i < len && n < first + count;) {
			// Leading and repeated separators are stepped over without counting, so split("a||b",
			// 1, 1, "|") gives "b".
			if (s.startsWith(sep, i)) {
				i += sep.length();
				continue;
			}
			int end = s.indexOf(sep, i);
			if (end < 0)
				end = len;
			if (n++ >= first) {
				if (out == null)
					out = new StringBuffer();
				else
					out.append(sep);
				out.append(s.substring(i, end));
			}
			i = end;
		}
		return out == null ? null : out.toString();
	}

	/** 每帧（on 脚本）或按 FIRE 时执行 */
	public void execute() {
		GameScreen screen = GameScreen.instance;
		// 主角脚下的格子
		int col = (player.positionX >> 4) + 1;
		// >> 4 gives the 0-based tile and + 1 makes it 1-based, matching the script's coordinates.
		int row = (player.positionY >> 4) + 1;
		if (active) {
			boolean on = col == Integer.parseInt(words(text, 1, 1)) && row == Integer.parseInt(words(text, 2, 1));
			// inside remembers the previous frame, so the command string runs once on entering the
			// tile, not on every frame spent standing there.
			boolean arrived = on && !inside;
			inside = on;
			if (arrived)
				screen.runScript(wordsFrom(text, 3));
			return;
		}
		// 主角面对的格子（内缩一像素，只伸进该格一像素的脚不算）
		int x = (col - 1 + DX[player.tag]) << 4;
		int y = (row - 1 + DY[player.tag]) << 4;
		// The 14×14 probe is inset by one pixel on each side of the 16 px tile in front.
		Sprite npc = screen.findNpcAt(x + 1, y + 1, 14, 14);
		if (npc != null && words(text, 0, 1).equals(npc.name))
			screen.runScript(wordsFrom(text, 1));
	}
}
