/*
 * Times the title screen, which must last more than 500 ms before the menu, and checks the seeded
 * rankings' first and fourth scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class StartTest {

	@Test
	public void titlePlaysOnceThenMenuAndRankingsAreSeeded() throws Exception {
		Game.start();
		Game.await("the title", () -> Game.i("screenState") == 0 && Game.get("titleSprite") != null, 10000);
		long shown = System.currentTimeMillis();
		Game.await("the main menu", () -> Game.i("screenState") == 1, 10000);
		long played = System.currentTimeMillis() - shown;
		assertTrue("the title played for " + played + " ms", played > 500);
		int[][] ranks = (int[][]) Game.call("loadRankings");
		assertEquals(1000, ranks[0][1]);
		assertEquals(700, ranks[3][1]);

		// A pack read through a stream that hands out one byte a read loads as the whole file does.
		SpriteAnimation whole = new SpriteAnimation();
		whole.loadFromResource("/ui.bin", 0);
		SpriteAnimation trickled = new SpriteAnimation();
		DataInputStream in = new DataInputStream(new FilterInputStream(StartTest.class.getResourceAsStream("/ui.bin")) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		// Java reads the left operand first, so the first byte is the low one: this skips two
		// bytes, then a 16-bit little-endian length, then that many bytes, to reach the frame
		// data.
		in.skipBytes(2);
		in.skipBytes(in.read() + (in.read() << 8));
		trickled.loadFrames(in);
		// Equal image width and frame count show that loadFrames keeps reading until each field is
		// filled.
		assertEquals(whole.image.getWidth(), trickled.image.getWidth());
		assertEquals(whole.frames.length, trickled.frames.length);
	}
}
