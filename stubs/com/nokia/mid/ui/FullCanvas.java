/*
 * A small stand-in for the phone's Nokia UI API (com.nokia.mid.ui), written for running the game
 * in MicroEmulator. Only the members the game uses are here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that covers the whole screen, with no title or command area. */
public abstract class FullCanvas extends Canvas {
	/**
	 * addCommand is inherited unchanged here, while Nokia's FullCanvas refuses commands.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
