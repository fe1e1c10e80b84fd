/*
 * Both tests share one game started once, so the second reads whatever table the first left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class RankingsTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.startAtMenu();
	}

	@Test
	public void rankingsShowTheStoredRowsAndAKeyReturnsAfterTheDelay() throws Exception {
		// 99999 tops the table as role 3 and must show in row 0.
		Game.call("insertRanking", 3, 99999);
		Game.tap(-2);
		Game.tap(-5);
		Game.await("the rankings", () -> Game.get("rankSprite") != null, 5000);
		int[][] shown = (int[][]) Game.get("rankings");
		assertArrayEquals(new int[] {3, 99999}, shown[0]);
		// The key leaves screenState at 6 at first; the menu returns only after a delay.
		Game.press(53);
		assertEquals(6, Game.i("screenState"));
		Game.await("the menu", () -> Game.i("screenState") == 1, 5000);
	}

	@Test
	public void aScoreEntersOnlyWhenItBeatsAnEntryAndTiesRankBelow() throws Exception {
		// A score equal to row 1's goes in below it, at row 2, pushing the last row out. A score
		// equal to the last row's is not stored, and one point more replaces that row.
		int[][] t = (int[][]) Game.call("loadRankings");
		Game.call("insertRanking", 5, t[1][1]);
		int[][] tie = (int[][]) Game.call("loadRankings");
		assertArrayEquals(new int[][] {t[0], t[1], {5, t[1][1]}, t[2]}, tie);
		Game.call("insertRanking", 4, tie[3][1]);
		assertArrayEquals(tie, (int[][]) Game.call("loadRankings"));
		Game.call("insertRanking", 4, tie[3][1] + 1);
		assertArrayEquals(new int[][] {tie[0], tie[1], tie[2], {4, tie[3][1] + 1}}, (int[][]) Game.call("loadRankings"));
	}
}
