/*
 * A small stand-in for the phone's Nokia UI API (com.nokia.mid.ui), written for running the game
 * in MicroEmulator. Only the members the game uses are here.
 *
 * MicroEmulator's mutable images are opaque, so createImage loses the alpha of the colour there:
 * an image made with colour 0 (fully transparent on the phone) comes out black.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

	/** A mutable image of the given size filled with the colour (its alpha is lost here). */
	public static Image createImage(int w, int h, int argb) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(argb & 0xFFFFFF);
		g.fillRect(0, 0, w, h);
		return img;
	}
}
