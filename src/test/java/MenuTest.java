/*
 * Up at the top stays at 0. From there, -2, 8, -4 and 6 reach index 4, and a fifth move stays
 * there; 2, -3 and 4 come back to 1, and 9 opens the rankings.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

	@Test
	public void keysMoveWithinTheFiveItemsAndNineChooses() throws Exception {
		Game.startAtMenu();
		Game.tap(-1);
		assertEquals(0, Game.i("menuIndex"));
		for (int key : new int[] {-2, 56, -4, 54, -2}) {
			Game.tap(key);
		}
		assertEquals(4, Game.i("menuIndex"));
		for (int key : new int[] {50, -3, 52}) {
			Game.tap(key);
		}
		assertEquals(1, Game.i("menuIndex"));
		Game.tap(57);
		Game.await("the rankings", () -> Game.i("screenState") == 6, 5000);
	}
}
