/*
 * Opens help from the third menu item with 5. It checks that -1 at the top keeps position 0 and
 * that thirty presses of -2 stop at 27 - 7 = 20, then right soft goes back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

	@Test
	public void helpScrollsWithinItsEndsAndRightSoftGoesBack() throws Exception {
		Game.startAtMenu();
		Game.tap(-2);
		Game.tap(-2);
		Game.tap(53);
		Game.await("the help", () -> Game.i("subState") == 1, 5000);
		Game.tap(-1);
		assertEquals(0, Game.i("helpScrollPos"));
		for (int n = 0; n < 30; n++) {
			Game.tap(-2);
		}
		assertEquals(27 - 7, Game.i("helpScrollPos"));
		Game.tap(-7);
		Game.await("the menu", () -> Game.i("subState") == 0, 5000);
		assertEquals(1, Game.i("screenState"));
	}
}
