/*
 * Walks the select cursor with the arrow keys, then confirms a role and checks the fight starts
 * with it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SelectTest {

	@Test
	public void cursorSkipsTheEmptySlotsAndConfirmStartsTheFightWithThatRole() throws Exception {
		Game.startAtMenu();
		Game.tap(-5);
		Game.await("character select", () -> Game.i("screenState") == 9, 5000);
		// Each pair is a key and the index expected after it. Right from 0 skips to 2, and left
		// from 2 goes back to 0; it stops at 4 and 0. Down gives 0 to 3 and 2 to 4, and up undoes
		// each.
		int[][] moves = {{-4, 2}, {-4, 3}, {-4, 4}, {-4, 4}, {-3, 3}, {-3, 2}, {-3, 0}, {-3, 0},
				{-2, 3}, {-1, 0}, {-4, 2}, {-2, 4}, {-1, 2}};
		for (int[] move : moves) {
			Game.tap(move[0]);
			assertEquals(move[1], Game.i("selectIndex"));
		}
		Game.tap(-7);
		Game.await("the menu", () -> Game.i("screenState") == 1, 5000);
		Game.tap(-5);
		Game.await("character select", () -> Game.i("screenState") == 9, 5000);
		// After re-entering, two rights reach index 3, which becomes the player's resourceIndex.
		Game.tap(-4);
		Game.tap(-4);
		Game.tap(53);
		Game.await("the opponent's intro", () -> Game.i("screenState") == 2 && Game.i("gameState") == 1, 10000);
		assertEquals(3, Game.sprite("playerSprite").resourceIndex);
		assertNotNull(Game.sprite("playerPartner"));
	}
}
