/*
 * Loads text-encoded game data into static tables that the rest of the game reads directly. It
 * handles three kinds of source: an animation table (images, packed frame words, frame groups and
 * per-id sequences), a resource set, and raw entries from a library file. The resource set fills
 * the item catalog, shops, unit lines, level and rate tables, colours, and tile tables. Every
 * parser splits text with Script.split and Script.words, so repeated separators count as one.
 * Catalog positions are packed as group<<16 | row<<8 | column by indexOf and unpacked by getInfo.
 * loadResource must have run before any catalog lookup.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** 资源：动画表 /ani.dat、图片、资源集（如 /zj.res）和库文件（如 /map.lib）中的条目 */
public final class ResourceLoader {

	static Image[] images;			// 动画用图片
	static int[] frameInfo;			// 每帧两个整数：图片与偏移，变换与宽高
	static int[][] frameGroups;		// 帧组：每项一个部件
	static int[][][] animations;	// [动画][序列][项]

	static boolean loading;			// 正在加载（显示进度条）
	static int progressDone;		// 已加载数
	static int progressTotal;		// 总数

	static String resourceName;		// 已加载的资源集
	static String[][][] catalog;	// [组][行][列]：记录，首词为名称，次词为价格（可出售时）
	static int[][][] shops;			// [商店][0][k]：目录索引
	static String[] usableItems;	// 行囊中可使用的道具（目录的一行）
	static String[] units;			// 人物表，按编号排列
	static int[] panelColors;		// 面板颜色，同 GameScreen.colors
	static byte[][][] flagTables = new byte[2][][];			// 每个图集：画在精灵之上的瓦片及其替换瓦片
	static byte[][][] attributeTables = new byte[2][][];	// 每个图集：不能进入的瓦片
	static int npc0FrameCount;		// ynpc0.png 的帧数
	static int npc1FrameCount;		// ynpc1.png 的帧数

	/** 加载中的百分比，否则 -1 */
	static int getProgress() {
		// This uses integer division: 3 of 8 done gives 37.
		return loading && progressTotal > 0 ? progressDone * 100 / progressTotal : -1;
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (Exception e) {
			return null;
		}
	}

	/** 读取 UTF-8 文本资源，不存在时返回 null */
	private static String readText(String path) {
		InputStream is = new Object().getClass().getResourceAsStream(path);
		if (is == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// The copy stops when read returns -1 at the end of the stream (or 0).
			for (int n; (n = is.read(buf)) > 0;)
				out.write(buf, 0, n);
			is.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** 以 sep 分隔的部分的个数 */
	static int count(String s, String sep) {
		int n = 0;
		// Each pass re-splits from the start, asking for part n until split returns null. "a  b"
		// gives 2, and a null string gives 0.
		while (Script.split(s, n, 1, sep) != null)
			n++;
		return n;
	}

	/** 文本中以空格分隔的数 */
	private static int[] ints(String s, int radix) {
		// The colour table is read with radix 16; everything else uses radix 10.
		int[] result = new int[count(s, " ")];
		for (int i = 0; i < result.length; i++)
			result[i] = Integer.parseInt(Script.words(s, i, 1), radix);
		return result;
	}

	/** 以空格分隔的瓦片表，每组 width 个数 */
	private static byte[][] tiles(String s, int width) {
		int[] v = ints(s, 10);
		// The values fill rows in order: width 2 with "3 4 5 6" gives {3,4},{5,6}.
		byte[][] result = new byte[v.length / width][width];
		for (int i = 0; i < v.length; i++)
			result[i / width][i % width] = (byte) v[i];
		return result;
	}

	/**
	 * 从动画表加载（load 为真）或释放 ids 中的动画，ids 为 null 时为全部。文本每行一项：
	 * "img 序号 文件名"、"frame 图片 x y 变换 宽 高"、"group 部件..."、"ani 编号 序列|序列..."；
	 * 部件为 "帧,dx,dy"（dx、dy 可省），序列中的项为部件或 "g帧组"。
	 */
	static void loadAnimations(String path, int[] ids, boolean load) {
		String text = readText(path);
		int lines = count(text, "\n");
		Vector info = new Vector();
		Vector groups = new Vector();
		Vector names = new Vector();
		// 敌人编号小于 100（GameScreen 按两位读取），动画编号为其加 1
		if (animations == null)
			animations = new int[128][][];
		for (int l = 0; l < lines; l++) {
			String line = Script.split(text, l, 1, "\n");
			String key = Script.words(line, 0, 1);
			if ("img".equals(key)) {
				names.addElement(Script.words(line, 2, 1));
			} else if ("frame".equals(key)) {
				int[] v = ints(Script.wordsFrom(line, 1), 10);
				// The first word is image<<24 | (x+2048)<<12 | (y+2048); the offsets are biased by
				// 2048 so that -2048..2047 fit in 12 bits. The second word is transform<<24 |
				// width<<12 | height.
				info.addElement(new int[]{v[0] << 24 | (v[1] + 2048) << 12 | (v[2] + 2048), v[3] << 24 | v[4] << 12 | v[5]});
			} else if ("group".equals(key)) {
				groups.addElement(parts(Script.wordsFrom(line, 1)));
			} else if ("ani".equals(key)) {
				int id = Integer.parseInt(Script.words(line, 1, 1));
				boolean listed = ids == null;
				// With ids given, only "ani" lines whose id is listed are touched; the other slots
				// keep what earlier calls stored.
				for (int i = 0; !listed && i < ids.length; i++)
					listed = ids[i] == id;
				if (!listed)
					continue;
				int[][] seqs = null;
				// When releasing, seqs stays null, so the listed slots are cleared.
				if (load) {
					String rest = Script.wordsFrom(line, 2);
					seqs = new int[count(rest, "|")][];
					for (int i = 0; i < seqs.length; i++)
						seqs[i] = parts(Script.split(rest, i, 1, "|"));
				}
				animations[id] = seqs;
			}
		}
		// Images are created only on the first call. frameInfo and frameGroups, by contrast, are
		// rebuilt from this file on every call.
		if (images == null) {
			images = new Image[names.size()];
			for (int i = 0; i < images.length; i++)
				images[i] = loadImage((String) names.elementAt(i));
		}
		frameInfo = new int[info.size() * 2];
		for (int i = 0; i < info.size(); i++)
			System.arraycopy((int[]) info.elementAt(i), 0, frameInfo, i * 2, 2);
		frameGroups = new int[groups.size()][];
		groups.copyInto(frameGroups);
	}

	/** 部件或帧组引用，按 Sprite.paintSequence 的编码 */
	private static int[] parts(String s) {
		int[] result = new int[count(s, " ")];
		for (int i = 0; i < result.length; i++) {
			String p = Script.words(s, i, 1);
			if (p.startsWith("g")) {
				// The top bit marks a frame-group reference, and the low bits hold the group
				// number.
				result[i] = 0x80000000 | Integer.parseInt(p.substring(1));
				continue;
			}
			int[] v = new int[3];
			// A missing dx or dy stays 0: "5" reads as {5,0,0}.
			for (int k = 0; k < 3 && Script.split(p, k, 1, ",") != null; k++)
				v[k] = Integer.parseInt(Script.split(p, k, 1, ","));
			// The word is frame<<20 | (dx+512)<<10 | (dy+512), with the offsets biased into 10
			// bits. For example, "3,-4,2" gives 3<<20 | 508<<10 | 514.
			result[i] = v[0] << 20 | (v[1] + 512) << 10 | (v[2] + 512);
		}
		return result;
	}

	/**
	 * 加载资源集（文本，每行一项）：group/row/item 组成目录，shop 为一家商店的道具名，unit 为一个人物，
	 * levels、rates、colors、npc、over0/over1、block0/block1 为各表。
	 */
	static boolean loadResource(String path) {
		String text = readText(path);
		if (text == null)
			return false;
		Vector groups = new Vector();
		Vector group = null;
		Vector row = null;
		Vector shopNames = new Vector();
		Vector unitLines = new Vector();
		int lines = count(text, "\n");
		for (int l = 0; l < lines; l++) {
			String line = Script.split(text, l, 1, "\n");
			String key = Script.words(line, 0, 1);
			String rest = Script.wordsFrom(line, 1);
			// Order matters in the file: an item goes into the latest row, and a row into the
			// latest group, so a "group" line must come before its "row" lines and a "row" before
			// its items.
			if ("group".equals(key))
				groups.addElement(group = new Vector());
			else if ("row".equals(key))
				group.addElement(row = new Vector());
			else if ("item".equals(key))
				row.addElement(rest);
			else if ("shop".equals(key))
				shopNames.addElement(rest);
			else if ("unit".equals(key))
				unitLines.addElement(rest);
			else if ("levels".equals(key))
				Unit.levelExp = ints(rest, 10);
			else if ("rates".equals(key))
				Unit.expRates = ints(rest, 10);
			else if ("colors".equals(key))
				panelColors = ints(rest, 16);
			else if ("npc".equals(key)) {
				npc0FrameCount = Integer.parseInt(Script.words(rest, 0, 1));
				npc1FrameCount = Integer.parseInt(Script.words(rest, 1, 1));
			} else if (key.startsWith("over"))
				flagTables[key.charAt(4) - '0'] = tiles(rest, 2);
			else if (key.startsWith("block"))
				attributeTables[key.charAt(5) - '0'] = tiles(rest, 1);
		}
		catalog = new String[groups.size()][][];
		for (int g = 0; g < catalog.length; g++) {
			group = (Vector) groups.elementAt(g);
			catalog[g] = new String[group.size()][];
			for (int r = 0; r < catalog[g].length; r++) {
				row = (Vector) group.elementAt(r);
				catalog[g][r] = new String[row.size()];
				row.copyInto(catalog[g][r]);
			}
		}
		// Fixed positions: row 1 of group 0 is the usable-item row, and the rows of group 1 are
		// the techniques.
		usableItems = catalog[0][1];
		// 计谋在第 1 组，每行为计谋的记录和它的消耗
		UnitAction.techKeys = catalog[1];
		units = new String[unitLines.size()];
		unitLines.copyInto(units);
		shops = new int[shopNames.size()][1][];
		for (int i = 0; i < shops.length; i++) {
			String names = (String) shopNames.elementAt(i);
			shops[i][0] = new int[count(names, " ")];
			for (int k = 0; k < shops[i][0].length; k++)
				shops[i][0][k] = indexOf(Script.words(names, k, 1));
		}
		resourceName = path;
		return true;
	}

	/** 名称（参数的首词）对应的记录，没有时返回 null */
	static String getInfo(String name) {
		int i = indexOf(name);
		// Unpacks the group, row and column, 8 bits each.
		return i < 0 ? null : catalog[i >> 16 & 0xff][i >> 8 & 0xff][i & 0xff];
	}

	/** 名称（参数的首词）在目录中的位置：组<<16 | 行<<8 | 列，没有时返回 -1 */
	static int indexOf(String name) {
		name = Script.words(name, 0, 1);
		// A linear scan in group, row, column order; the first record whose first word matches
		// wins.
		for (int g = 0; name != null && g < catalog.length; g++)
			for (int r = 0; r < catalog[g].length; r++)
				for (int c = 0; c < catalog[g][r].length; c++)
					if (name.equals(Script.words(catalog[g][r][c], 0, 1)))
						return g << 16 | r << 8 | c;
		return -1;
	}

	/**
	 * 打开库文件中的一个条目，size[0] 为其长度；没有时返回 null。库文件以文本头开始：
	 * 每行 "名称 长度"，空行结束，其后按同样顺序是各条目的数据。
	 */
	static InputStream openEntry(String lib, String entry, int[] size) {
		InputStream is = new Object().getClass().getResourceAsStream(lib);
		if (is == null)
			return null;
		try {
			long skip = 0;
			boolean found = false;
			StringBuffer line = new StringBuffer();
			// The header is read byte by byte as chars. When the blank line ends it, the stream
			// sits at the start of the first entry's data.
			for (int c; (c = is.read()) != -1;) {
				if (c != '\n') {
					line.append((char) c);
					continue;
				}
				if (line.length() == 0)
					break;
				String header = line.toString();
				int n = Integer.parseInt(Script.words(header, 1, 1));
				line.setLength(0);
				// After a match, the remaining header lines are still read to reach the data
				// start, but their sizes are no longer added.
				if (found)
					continue;
				if (entry.equals(Script.words(header, 0, 1))) {
					size[0] = n;
					found = true;
				} else
					skip += n;
			}
			while (found && skip > 0)
				skip -= is.skip(skip);
			if (found)
				return is;
			is.close();
		} catch (Exception e) {
		}
		return null;
	}
}
