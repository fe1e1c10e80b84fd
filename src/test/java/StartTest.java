import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
	}
}
