/*
 * Wins the first match through CampaignTest.play with one win, then loses the second. The game
 * goes straight to the rankings, with role 0's total in the fourth row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LostMatchTest {

	@Test
	public void aLostMatchRanksTheTotalAtOnce() throws Exception {
		Game.startAtMenu();
		Game.set("frameDelayMs", 10);
		Game.fightAs(0);
		CampaignTest.play(1, new int[8]);
		assertEquals(6, Game.i("screenState"));
		assertEquals(1, Game.i("roundIndex"));
		assertEquals(5, Game.i("gameState"));
		int[][] shown = (int[][]) Game.get("rankings");
		assertArrayEquals(new int[] {0, Game.i("totalScore")}, shown[3]);
	}
}
