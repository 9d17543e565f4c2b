// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas): no registry serves it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen, so the soft keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
