/*
 * A small stand-in for the phone's Nokia UI API (com.nokia.mid.ui), written for running the game
 * in MicroEmulator. Only the members the game uses are here, built on MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Extra drawing on a Graphics: flipped or rotated images and translucent polygons. */
public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	/** Nokia rotations are counter-clockwise. */
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	/**
	 * In the Nokia API, DirectGraphics is an interface; here it is a class wrapping one Graphics.
	 */
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** Draws the whole image with one manipulation: 0, one flip or one rotation. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform;
		switch (manipulation) {
		case 0:
			transform = Sprite.TRANS_NONE;
			break;
		case FLIP_HORIZONTAL:
			transform = Sprite.TRANS_MIRROR;
			break;
		case FLIP_VERTICAL:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case ROTATE_90: // MIDP rotations are clockwise
			transform = Sprite.TRANS_ROT270;
			break;
		case ROTATE_180:
			transform = Sprite.TRANS_ROT180;
			break;
		case ROTATE_270:
			transform = Sprite.TRANS_ROT90;
			break;
		// A flip combined with a rotation throws here, while the Nokia API accepts such
		// combinations.
		default:
			throw new IllegalArgumentException("manipulation " + manipulation);
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/** Fills the polygon with an ARGB colour, blended over what is already drawn. */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
			int argbColor) {
		if (nPoints < 3)
			return;
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE;
		int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			x0 = Math.min(x0, xPoints[xOffset + i]);
			x1 = Math.max(x1, xPoints[xOffset + i]);
			y0 = Math.min(y0, yPoints[yOffset + i]);
			y1 = Math.max(y1, yPoints[yOffset + i]);
		}
		x0 = Math.max(x0, g.getClipX());
		y0 = Math.max(y0, g.getClipY());
		x1 = Math.min(x1, g.getClipX() + g.getClipWidth());
		y1 = Math.min(y1, g.getClipY() + g.getClipHeight());
		int w = x1 - x0, h = y1 - y0;
		if (w <= 0 || h <= 0)
			return;
		int[] rgb = new int[w * h];
		for (int row = 0; row < h; row++) {
			double cy = y0 + row + 0.5;
			for (int col = 0; col < w; col++) {
				double cx = x0 + col + 0.5;
				boolean inside = false;
				// Even-odd rule: count the edges crossed by a ray from the pixel centre to the right.
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
					int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
					int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
					if ((yi > cy) != (yj > cy) && cx < xi + (xj - xi) * (cy - yi) / (yj - yi))
						inside = !inside;
				}
				if (inside)
					rgb[row * w + col] = argbColor;
			}
		}
		// MicroEmulator's drawRGB copies pixels without blending; an ARGB image blends.
		g.drawImage(Image.createRGBImage(rgb, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
	}
}
