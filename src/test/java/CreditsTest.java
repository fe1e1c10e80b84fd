/*
 * Enters the credits from the fourth menu item with left soft (-6), checks the version line, then
 * scrolls and returns to the menu with right soft (-7).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreditsTest {

	@Test
	public void creditsShowTheSuiteVersionAndScroll() throws Exception {
		Game.startAtMenu();
		for (int n = 0; n < 3; n++) {
			Game.tap(-2);
		}
		Game.tap(-6);
		Game.await("the credits", () -> Game.i("subState") == 3, 5000);
		assertEquals("版本：1.0.0", ((String[]) Game.get("creditLines"))[1]);
		for (int n = 0; n < 30; n++) {
			Game.tap(-2);
		}
		// Thirty presses of -2 from the top stop at 29 - 7 = 22, and one press of -1 from there
		// gives 21.
		assertEquals(29 - 7, Game.i("creditScrollPos"));
		Game.tap(-1);
		assertEquals(29 - 8, Game.i("creditScrollPos"));
		Game.tap(-7);
		Game.await("the menu", () -> Game.i("subState") == 0, 5000);
	}
}
