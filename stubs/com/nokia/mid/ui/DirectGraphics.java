// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the
// game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 8192;

	int TYPE_USHORT_4444_ARGB = 4444;

	/**
	 * Draws image at x, y, mirrored left to right when manipulation is FLIP_HORIZONTAL.
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);

	/**
	 * Draws width × height pixels of the given format, row r starting at offset + r × scanlength.
	 * With transparency, a 4444 pixel's alpha nibble counts (0 leaves the screen as it was, 15 is
	 * opaque); without it every pixel is opaque.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
