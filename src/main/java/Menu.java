/*
 * Draws and drives a cascade of popup lists built from path rows. GameScreen hands keys to the
 * root, which forwards them down the subMenu chain to the innermost open menu. FIRE there builds a
 * child Menu that shares the same rows and root, and it reports the chosen path to the screen
 * through the root. replaceItems fills row and index, so it must run before keys or paint. paint
 * draws the root first and then places and draws each open child beside it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A list of labels read from path rows: rows[k][0] is the row's path ("0", "0.4", "0.5.0"),
 * the rest its labels. A menu shows one row; the label at row index j has path
 * path + "." + (j-1). FIRE on a label whose path names a row opens that row as a submenu
 * (a Menu of the same title, beside this one) and reports the path to the screen.
 */
final class Menu
{
	String title;
	Menu parent; // set by GameScreen only
	Menu subMenu;
	int selected;
	int actionKey = -7;
	boolean isPopup = true;
	boolean framed = true;

	private final GameScreen screen;
	private Menu owner; // the menu this submenu opened from, null for a root
	private Menu root;
	private String path = "0";
	private String[][] rows;
	private String[] row; // the row this menu shows
	private int[] index = new int[0]; // row index of each shown label
	private int x, y;
	private boolean centred;
	private int rowsShown; // 0: all rows show
	private int top; // first visible label

	Menu(String title, GameScreen screen)
	{
		this.title = title;
		this.screen = screen;
		root = this;
	}

	void setItems(String[][] rows, int x, int y, boolean centred)
	{
		this.x = x;
		this.y = y;
		this.centred = centred;
		replaceItems(rows);
	}

	// New rows for this menu and its open submenus; cursors kept, clamped.
	void replaceItems(String[][] rows)
	{
		this.rows = rows;
		row = null;
		int n = 0;

		for (int k = 0; rows != null && k < rows.length; k++)
		{
			String[] r = rows[k];

			// Only the first row whose [0] equals path is used; later rows with the same path are
			// ignored.
			if (r != null && r.length > 0 && path.equals(r[0]))
			{
				row = r;
				break;
			}
		}

		// Null labels are skipped, so index maps each shown position to its row index: the row
		// {"0","A",null,"B"} gives index {1,3}.
		for (int j = 1; row != null && j < row.length; j++)
		{
			if (row[j] != null)
				n++;
		}

		index = new int[n];
		n = 0;

		for (int j = 1; row != null && j < row.length; j++)
		{
			if (row[j] != null)
				index[n++] = j;
		}

		// The new row may hold fewer labels. On an empty row, selected first drops to -1 and then
		// settles at 0.
		clamp();

		if (subMenu != null)
		{
			// The recursion re-resolves each open child's path against the new rows, so the whole
			// chain is refreshed at once.
			subMenu.replaceItems(rows);

			// A submenu whose row is gone closes.
			if (subMenu.index.length == 0)
				subMenu = null;
		}
	}

	void handleKey(int key)
	{
		if (subMenu != null)
		{
			subMenu.handleKey(key);
			return;
		}

		if (key == actionKey)
		{
			// The action key closes only the innermost menu: a child detaches itself from its
			// owner, and only the root asks the screen to close.
			if (owner != null)
				owner.subMenu = null;
			else
				screen.onMenuAction(this, "CLOSE");

			return;
		}

		int n = index.length;

		if (n == 0)
			return;

		clamp();
		int action = screen.getGameAction(key);

		if (action == Canvas.UP)
		{
			// The cursor wraps around: with 3 labels, UP from 0 gives (0 + 2) % 3 = 2.
			selected = (selected + n - 1) % n;
		}
		else if (action == Canvas.DOWN)
		{
			selected = (selected + 1) % n;
		}
		else if (action == Canvas.FIRE)
		{
			// The path uses the label's row index minus 1, not the cursor position, so null labels
			// keep their numbers: picking B in {"0","A",null,"B"} gives "0.2".
			String p = path + "." + (index[selected] - 1);
			Menu m = new Menu(title, screen);
			m.owner = this;
			m.root = root;
			m.path = p;
			m.replaceItems(rows);

			// Only a row with labels opens.
			if (m.index.length != 0)
				subMenu = m;

			// The path is reported even when no submenu opened, so leaf labels reach the screen
			// too. Passing root means the screen always sees the same menu object, whichever level
			// fired.
			screen.onMenuAction(root, p);
		}
	}

	// The label under the cursor of the innermost open menu.
	String getSelected()
	{
		Menu m = this;

		while (m.subMenu != null)
			m = m.subMenu;

		if (m.selected < 0 || m.selected >= m.index.length)
			return null;

		return m.row[m.index[m.selected]];
	}

	// A negative value marks a panel list (not a popup) with the cursor on the first label.
	void setSelection(int i)
	{
		if (i < 0)
		{
			isPopup = false;
			i = 0;
		}

		selected = i;
	}

	void setStyle(boolean framed, int rowsShown)
	{
		this.framed = framed;
		this.rowsShown = rowsShown;
	}

	void paint(Graphics g)
	{
		int n = index.length;

		if (n == 0)
			return;

		clamp();
		int shown = visibleRows();

		// The first visible row follows the cursor.
		if (selected < top)
			top = selected;

		// With 10 labels, 4 shown and the cursor on 6, top becomes 6 - 4 + 1 = 3.
		if (selected >= top + shown)
			top = selected - shown + 1;

		// This keeps the window full after the label list has shrunk.
		if (top > n - shown)
			top = n - shown;

		Font f = GameScreen.smallFont;
		int[] c = GameScreen.colors;
		int w = boxWidth();
		// Each row is 14 px high, with a 2 px pad at the top and at the bottom.
		int h = shown * 14 + 4;
		int left = centred ? x - w / 2 : x;
		g.setFont(f);
		g.setColor(c[0]);
		g.fillRect(left, y, w, h);

		if (framed)
		{
			g.setColor(c[1]);
			g.drawRect(left, y, w - 1, h - 1);
		}

		for (int k = 0; k < shown; k++)
		{
			int i = top + k;
			int ry = y + 2 + k * 14;

			if (i == selected)
			{
				g.setColor(c[1]);
				g.fillRect(left + 2, ry, w - 4, 14);
			}

			g.setColor(c[3]);
			g.drawString(row[index[i]], left + 6, ry + (14 - f.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}

		// Small marks when rows are hidden above or below.
		g.setColor(c[3]);

		if (top > 0)
			g.fillTriangle(left + w - 6, y + 5, left + w - 4, y + 3, left + w - 2, y + 5);

		if (top + shown < n)
			g.fillTriangle(left + w - 6, y + h - 6, left + w - 4, y + h - 4, left + w - 2, y + h - 6);

		if (subMenu != null)
		{
			// Beside this box, level with the cursor row; to the left when it would pass the screen.
			Menu s = subMenu;
			int sw = s.boxWidth();
			s.centred = false;
			// s.x and s.y are overwritten on every paint, so a submenu always follows its owner's
			// box and cursor row.
			s.x = left + w;

			if (s.x + sw > 176)
				s.x = left - sw;

			s.y = y + (selected - top) * 14;
			int sh = s.visibleRows() * 14 + 4;

			if (s.y + sh > 208)
				s.y = 208 - sh;

			s.paint(g);
		}
	}

	private int visibleRows()
	{
		int n = index.length;
		// A rowsShown of 0, or one at least n, shows every label.
		return rowsShown > 0 && rowsShown < n ? rowsShown : n;
	}

	private int boxWidth()
	{
		int w = 0;

		for (int i = 0; i < index.length; i++)
			w = Math.max(w, GameScreen.smallFont.stringWidth(row[index[i]]));

		// The 12 px margin covers the 6 px text inset and the scroll marks drawn at the right
		// edge.
		return w + 12;
	}

	// Keeps the cursor on a label (GameScreen also sets selected directly).
	private void clamp()
	{
		if (selected >= index.length)
			selected = index.length - 1;

		if (selected < 0)
			selected = 0;
	}
}
