// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the
// game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	/**
	 * A DirectGraphics that draws on g, within g's clip.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {

			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				if (manipulation == FLIP_HORIZONTAL) {
					g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y,
							anchor);
				} else {
					g.drawImage(image, x, y, anchor);
				}
			}

			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
					int y, int width, int height, int manipulation, int format) {
				if (format != TYPE_USHORT_4444_ARGB) {
					throw new IllegalArgumentException("format " + format);
				}
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						int alpha = transparency ? (p >> 12) & 0xf : 0xf;
						// Each 4-bit channel n becomes the 8-bit n × 17: 0xf gives 0xff.
						argb[row * width + col] = (alpha * 17) << 24 | ((p >> 8) & 0xf) * 17 << 16
								| ((p >> 4) & 0xf) * 17 << 8 | (p & 0xf) * 17;
					}
				}
				// Graphics.drawRGB here ignores both alpha and clip; an image drawn with drawImage keeps both.
				g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
