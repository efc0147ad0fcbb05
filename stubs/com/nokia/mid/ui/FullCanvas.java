/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves. It is not Nokia's
 * code: GameCanvas only extends it, so it is a Canvas that fills the whole screen, nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
