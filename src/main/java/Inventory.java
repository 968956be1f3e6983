/*
 * Keeps item counts as two parallel lists, names and counts, keyed by the first word of a catalog
 * record. add accepts only names that ResourceLoader's catalog knows. list turns the held items
 * into menu rows, following the order of the given catalog rows.
 */
import java.util.Vector;

/** 行囊：道具名（记录的首词）与数量 */
public final class Inventory {

	private final String header;	// 菜单行的路径
	Vector names = new Vector();	// 道具名
	int[] counts = new int[0];		// 与 names 对应的数量

	public Inventory(String header) {
		this.header = header;
	}

	/** 增减道具（按首词），返回新数量；目录中没有的名称或数量不够时返回 -1，数量不变 */
	public int add(String name, int n) {
		// Only the first word is kept, so a full catalog record and its bare name share one slot.
		name = Script.words(name, 0, 1);
		if (ResourceLoader.getInfo(name) == null)
			return -1;
		int i = names.indexOf(name);
		if (i < 0) {
			names.addElement(name);
			// counts grows by one with each new name, so counts[i] stays aligned with names index
			// i. A new name starts at 0 and stays in names even when the check below rejects n.
			int[] c = new int[names.size()];
			System.arraycopy(counts, 0, c, 0, counts.length);
			counts = c;
			i = counts.length - 1;
		}
		// For example, a count of 1 with n = -2 gives -1, so the call returns -1 and leaves the
		// count at 1.
		if (counts[i] + n < 0)
			return -1;
		return counts[i] += n;
	}

	/**
	 * 菜单行：[0] 为路径，其后是 rows 中行囊持有的每个目录项 "名称 × 数量"（showCount 为假时只有名称）。
	 * keepEmpty 为真时数量为 0 的道具也列出。
	 */
	public String[] list(String[][] rows, boolean showCount, boolean keepEmpty) {
		Vector v = new Vector();
		v.addElement(header);
		for (int r = 0; r < rows.length; r++) {
			// Null rows are skipped, and labels the bag has never held are left out.
			for (int c = 0; rows[r] != null && c < rows[r].length; c++) {
				String name = Script.words(rows[r][c], 0, 1);
				int i = names.indexOf(name);
				if (i >= 0 && (counts[i] > 0 || keepEmpty))
					v.addElement(showCount ? name + " × " + counts[i] : name);
			}
		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}
}
