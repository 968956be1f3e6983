/*
 * Renders a map of 16-pixel tiles into a 176×208 view and keeps its scroll offset. loadLevel picks
 * a tile atlas from the first character of the map name, reads the tile grid from map.lib, then
 * runs that map's scripts from msg.lib on the game screen. draw keeps two 192×224 images; after
 * one full render it only shifts the last frame by the scroll delta and repaints the exposed edge
 * strips, and clearing snapshotReady forces a full render again. Tile bytes encode an atlas index
 * plus a flip or rotation, and flagData swaps or selects tiles at draw time.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {
	private byte[][] tileData;		// 地图瓦片数据 [row][col]
	/**
	 * Both columns hold one-based tile numbers and are compared after subtracting 1.
	 */
	byte[][] flagData;		// 瓦片替换表: [0]=原始瓦片, [1]=替换瓦片
	byte[][] attributeData;// 瓦片属性表

	Image[] tileImages;		// 瓦片图集（16×16 每项）
	int mapPixelWidth;		// 地图像素宽度
	int mapPixelHeight;		// 地图像素高度

	private int maxScrollX;	// 最大滚动 X 偏移
	private int maxScrollY;	// 最大滚动 Y 偏移

	int scrollX;			// 当前水平滚动像素偏移
	int scrollY;			// 当前垂直滚动像素偏移

	/**
	 * Scrolling starts when the tracked point is within 73 px of the left or right view edge, or
	 * within 86 px of the top or bottom.
	 */
	private int scrollMarginX = 73;	// 水平滚动边距
	private int scrollMarginY = 86; // 垂直滚动边距

	private int mapColumns;			// 地图列数
	private int mapRows;			// 地图行数

	String mapName;			// 当前地图名称
	/**
	 * Tile indices at or above tileCount stand for transformed variants, five per base tile.
	 */
	int tileCount;			// 未变换瓦片数量

	static String encounterTable;	// 遇敌区域表，没有时本地图不遇敌

	private int lastX;		// 上次绘制时的滚动 X
	private int lastY;		// 上次绘制时的滚动 Y

	private Image backBuffer;		// 后备缓冲

	Image frontBuffer;		// 前端缓冲

	/**
	 * Clearing it makes the next draw repaint the whole front buffer instead of shifting it.
	 */
	boolean snapshotReady = false;	// 快照是否已就绪

	/**
	 * Incremented by each loadMessages call so a running script loop can tell that a newer load
	 * began.
	 */
	private static int loadSerial;

public TileMapView() {

}

    /**
     * Moves at most one step per axis to keep point (ofsX, ofsY) inside the margins, then clamps
     * through setScroll. Example: scrollX 0, step 4, ofsX 120 exceeds 176 - 73 + 0 = 103, so
     * scrollX becomes 4 if maxScrollX allows it.
     */
    public final void scrollBy(int ofsX, int ofsY, int scrollStepX, int scrollStepY) {
	// The point's y is raised by 12 before it is compared with the vertical margins.
	ofsY -= 12;
	int sx = scrollX;
	int sy = scrollY;
	if (sx - scrollStepX >= 0 && ofsX < scrollMarginX + sx)
	    sx -= scrollStepX;
	else if (sx + scrollStepX <= maxScrollX && ofsX > 176 - scrollMarginX + sx)
	    sx += scrollStepX;
	if (sy - scrollStepY >= 0 && ofsY < scrollMarginY + sy)
	    sy -= scrollStepY;
	else if (sy + scrollStepY <= maxScrollY && ofsY > 208 - scrollMarginY + sy)
	    sy += scrollStepY;
	setScroll(sx, sy);
    }

	// 瓦片变换：水平翻转、垂直翻转、旋转 90/180/270
	static final int[] tileTransforms = new int[]{DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL,
			DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_180, DirectGraphics.ROTATE_270};

	/** 绘制矩形瓦片区域；applyFlags 为真时只绘制替换表中的瓦片，否则按替换表换图后绘制 */
	private synchronized void drawTileRegion(Graphics g, boolean applyFlags, int startCol, int startRow, int scrollStepX, int scrollStepY) {
		Image[] images = tileImages;
		byte[][] mapData = tileData;
		if (mapData == null || images == null) return;
		// Cell (c, r) of the view maps to map cell (c + scrollX/16, r + scrollY/16) and is drawn
		// shifted left and up by the sub-tile remainder.
		int colOffset = scrollX / 16;
		int rowOffset = scrollY / 16;
		int pixelOffX = scrollX % 16;
		int pixelOffY = scrollY % 16;
		int tileIndex = 0;
		int transform = 0;
		boolean drawable;
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		for (int r = startRow, rEnd = startRow + scrollStepY; r < rEnd; r++) {
			for (int c = startCol, cEnd = startCol + scrollStepX; c < cEnd; c++) {
				int col =  c + colOffset;
				int row =  r + rowOffset;
				// Cells outside the map are filled black, giving a dark border around maps smaller
				// than the view.
				if (col < 0 || col >= mapData[0].length || row < 0 || row >= mapData.length) {
					g.setColor(0);
					g.fillRect(c * 16 - pixelOffX, r * 16 - pixelOffY, 16, 16);
					continue;
				}
				// Map bytes are read unsigned and are one-based; 0 is an empty cell and nothing is
				// drawn.
				tileIndex = (255 & mapData[row][col]) - 1;
				if (mapData[row][col] != 0) {
					// Example with tileCount 100: byte 108 gives index 107, which is 7 past
					// tileCount, so transform is tileTransforms[7 % 5] = ROTATE_90 and the base
					// tile is 7 / 5 = 1.
					if (tileIndex >= tileCount) {
						transform = tileTransforms[(tileIndex -= tileCount) % 5];
						tileIndex /= 5;
					} else
						transform = 0;
					// In the overlay pass only tiles listed in flagData are drawn; in the normal
					// pass every tile is drawn, but a listed one is swapped for its replacement.
					// The first matching row wins.
					drawable = !applyFlags;
					for (int i = 0; i < flagData.length; i++) {
						if (tileIndex != flagData[i][0] - 1)
							continue;
						if (applyFlags)
							drawable = true;
						else
							tileIndex = flagData[i][1] - 1;
						break;
					}
					// A replacement number of 0 becomes -1 and draws nothing.
					if (drawable && tileIndex >= 0) {
						dg.drawImage(images[tileIndex], c * 16 - pixelOffX, r * 16 - pixelOffY, Graphics.TOP | Graphics.LEFT, transform);
					}
				}
			}
		}
	}

	/** 绘制地图瓦片层，applyFlags 为真时直接绘制替换表中盖在精灵上的瓦片；否则使用双缓冲增量滚动优化 */
	public final synchronized void draw(Graphics g, boolean applyFlags) {
		if (tileData == null || tileImages == null) return;
		int drawW, drawH;
		if (applyFlags) {
			// The overlay pass paints the full 12×14 grid straight onto g and leaves both buffers
			// alone.
			drawTileRegion(g, applyFlags, 0, 0, 12, 14);
			return;
		}
		{
			// Each buffer is one tile wider and taller than the view, so a partly scrolled edge
			// tile still fits.
			if (frontBuffer == null || backBuffer == null) {
				frontBuffer = Image.createImage(192, 224);
				backBuffer = Image.createImage(192, 224);
			}
			Graphics bg, fbg;
			if (!snapshotReady) {
				lastX = scrollX;
				lastY = scrollY;
				bg = backBuffer.getGraphics();
				bg.setColor(0);
				bg.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
				fbg = frontBuffer.getGraphics();
				fbg.setColor(0);
				fbg.fillRect(0, 0, frontBuffer.getWidth(), frontBuffer.getHeight());
				drawTileRegion(fbg, applyFlags, 0, 0, 12, 14);
				snapshotReady = true;
			} else if (lastX != scrollX || lastY != scrollY) {
				drawW = scrollX - lastX;
				drawH = scrollY - lastY;
				// Strip widths come from the pixel delta rounded up to quarters: a 4 px move gives
				// (3 + 4) / 4 = 1 tile, a 20 px move gives 5.
				int tileColSpan = (3 + Math.abs(drawW)) / 4;
				int tileRowSpan = (3 + Math.abs(drawH)) / 4;
				lastX = scrollX;
				lastY = scrollY;
				Graphics bbg = backBuffer.getGraphics();
				// Clear, shift the previous frame by the scroll delta and repaint only the exposed
				// edges. Then swap the buffers so the next frame copies from the newest image.
				bbg.setColor(0);
				bbg.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
				// Drawing the old frame at minus the delta moves its content against the scroll;
				// scrolling right by 4 px shifts it 4 px left.
				bbg.drawImage(frontBuffer, -drawW, -drawH, Graphics.TOP | Graphics.LEFT);
				// A negative delta exposes the left or top edge, a positive one the right or
				// bottom; both axes can be repainted in the same frame.
				if (drawW < 0) {
					drawTileRegion(bbg, applyFlags, 0, 0, tileColSpan, 14);
				} else if (drawW > 0) {
					drawTileRegion(bbg, applyFlags, 12 - tileColSpan, 0, tileColSpan, 14);
				}
				if (drawH < 0) {
					drawTileRegion(bbg, applyFlags, 0, 0, 12, tileRowSpan);
				} else if (drawH > 0) {
					drawTileRegion(bbg, applyFlags, 0, 14 - tileRowSpan, 12, tileRowSpan);
				}
				Image tmp = frontBuffer;
				frontBuffer = backBuffer;
				backBuffer = tmp;
			}
			// With the scroll unchanged, the previous front buffer is shown as it is.
			g.drawImage(frontBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** 获取指定格子坐标的瓦片值，越界返回 -1 */
	public final int getTile(int tileCol, int tileRow) {
		// Width is taken from row 0, so map data must already be loaded; the result is the raw
		// unsigned byte, including transform-encoded values.
		if (tileCol < 0 || tileRow < 0 || tileCol >= tileData[0].length || tileRow >= tileData.length) return -1;
		return tileData[tileRow][tileCol] & 255;
	}

	/** 加载瓦片图集，根据地图名称判断是否需要切换不同的瓦片图集 */
	private void loadTileset(String mapName) {
		int prevTileset = -1;
		if (this.mapName != null) {
			// Names starting with a digit use atlas 1 and others use atlas 0. The atlas is rebuilt
			// only when none is loaded or that choice differs from the previous map's.
			prevTileset = this.mapName.charAt(0) - '0';
		}
		int currTileset = mapName.charAt(0) - '0';
		boolean prevIsDigit = prevTileset >= 0 && prevTileset <= 9;
		boolean currIsDigit = currTileset >= 0 && currTileset <= 9;
		if (tileImages == null || prevIsDigit != currIsDigit) {
			// Music is stopped (index -2) while the atlas is rebuilt.
			GameMIDlet.playTrack(-2, -1);
			int idx = currIsDigit ? 1 : 0;
			String imagePath = "ychip" + idx + ".png";
			tileImages = null;
			Image sourceTiles = ResourceLoader.loadImage(imagePath);
			// The atlas is cut row by row into 16×16 images, so tile index = row * numTilesX +
			// col; pixels beyond a multiple of 16 are dropped.
			int numTilesX = sourceTiles.getWidth() / 16;
			int numTilesY = sourceTiles.getHeight() / 16;
			int numTiles = numTilesX * numTilesY;
			Image[] tileArray = new Image[numTiles];
			int tileIdx = 0;
			GameScreen.loadingText = "\u52a0\u8f7d\u5730\u56fe....";
			GameScreen.instance.repaintNow();
			ResourceLoader.progressTotal = numTiles;
			ResourceLoader.loading = true;
			for (int row = 0; row < numTilesY; row++) {
				for (int col = 0; col < numTilesX; col++) {
					tileArray[tileIdx] = DirectUtils.createImage(16, 16, 0);
					Graphics tileG = tileArray[tileIdx].getGraphics();
					tileG.drawImage(sourceTiles, -col * 16, -row * 16, Graphics.TOP | Graphics.LEFT);
					tileIdx++;
				}
				// Progress is published once per atlas row and the screen repainted right away.
				ResourceLoader.progressDone = tileIdx;
				GameScreen.instance.repaintNow();
			}
			tileImages = tileArray;
			ResourceLoader.loading = false;
			GameScreen.loadingText = null;
			// The flag and attribute tables are replaced only together with the atlas; otherwise
			// the previous tables stay.
			flagData = ResourceLoader.flagTables[idx];
			attributeData = ResourceLoader.attributeTables[idx];
			return;
		}
	}

	/** 加载关卡完整数据：图集、地图数据、消息 */
	public final synchronized void loadLevel(GameScreen screen, String mapName) {
		// The atlas is chosen before mapName is updated, because loadTileset compares against the
		// previous name.
		loadTileset(mapName);
		this.mapName = mapName;
		// Scripts run only when the map data loaded.
		if (loadMapData(mapName)) {
			loadMessages(screen, "/msg.lib", mapName);
		}
	}

	/** 从 map.lib 读取指定地图的二进制数据（含 fallback 以去掉最后一位字符再找） */
	private boolean loadMapData(String mapName) {
		int[] size = new int[1];
		InputStream is;
		// When the exact name has no entry, the name without its last character is tried; for
		// "12a" that is "12.map".
		if ((is = ResourceLoader.openEntry("/map.lib", mapName + ".map", size)) == null
				&& (is = ResourceLoader.openEntry("/map.lib", mapName.substring(0, mapName.length() - 1) + ".map", size)) == null) {
			return false;
		}
		try {
			// The header is three little-endian 16-bit values: tile count, columns and rows,
			// followed by rows × columns tile bytes.
			tileCount = is.read() | is.read() << 8;
			mapColumns = is.read() | is.read() << 8;
			mapRows = is.read() | is.read() << 8;
			mapPixelWidth = mapColumns * 16;
			mapPixelHeight = mapRows * 16;
			maxScrollX = mapPixelWidth - 176;
			maxScrollY = mapPixelHeight - 208;
			// For a map smaller than the view the limit is negative and halved: 10 columns give
			// 160 - 176 = -16, halved to -8, so setScroll sets scrollX to -8 and the map sits 8 px
			// in from each side.
			if (maxScrollX < 0) maxScrollX /= 2;
			if (maxScrollY < 0) maxScrollY /= 2;
			tileData = new byte[mapRows][mapColumns];
			for (int r = 0; r < mapRows; r++)
				new DataInputStream(is).readFully(tileData[r]);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}
	// 地图消息
	private static void loadMessages(GameScreen screen, String path, String mapName) {
		int mySerial = ++loadSerial;
		// msg.lib starts with a short, then a UTF index string in which each " name.msg" is
		// preceded by a two-character group number.
		DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path));
		try {
			dis.readShort();
			String list = dis.readUTF();
			int pos = list.indexOf(" " + mapName + ".msg");
			if (pos != -1) {
				// If the index holds " 3 town.msg", the two characters before " town.msg" are "
				// 3", which trims to group 3.
				int groupIndex = Integer.parseInt(list.substring(pos - 2, pos).trim());
				dis.readShort();
				// 跳过之前的地图组
				for (int g = 0; g < groupIndex; g++) {
					// Each group is a short message count followed by messages each prefixed with
					// a short length; skipped ones are read into throwaway arrays.
					int count = dis.readShort();
					for (int m = 0; m < count; m++) {
						dis.readFully(new byte[dis.readShort()]);
					}
				}
			}
			// 读取当前地图脚本（索引中没有的地图没有脚本），有新的加载开始时中止
			for (int count = pos != -1 ? dis.readShort() : 0; count-- > 0 && loadSerial == mySerial;) {
				screen.runScript(dis.readUTF());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			dis.close();
		} catch (Exception e) {}
	}

	public final synchronized void setScroll(int x, int y) {
		// Values are snapped toward zero to multiples of 4 before clamping; a negative upper limit
		// from a small map overrides the 0 floor.
		x = x / 4 * 4;
		y = y / 4 * 4;
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		if (x > maxScrollX) x = maxScrollX;
		if (y > maxScrollY) y = maxScrollY;
		scrollX = x;
		scrollY = y;
	}
}
