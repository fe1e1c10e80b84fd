/*
 * Left soft (-6) pauses the fight, and the clock holds for 700 ms; right soft resumes it. Select
 * also pauses: one item down opens help, right soft returns to the pause menu, and two more downs
 * then select quit to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pauseMenuResumesShowsHelpAndQuitsToTheMenu() throws Exception {
		Game.startAtMenu();
		Game.fightAs(0);
		Game.tap(-6);
		Game.await("the pause menu", () -> Game.i("subState") == 2, 5000);
		int clock = Game.i("roundTimeLeft");
		Thread.sleep(700);
		assertEquals(clock, Game.i("roundTimeLeft"));
		Game.tap(-7);
		Game.await("the fight to go on", () -> Game.i("subState") == 0, 5000);
		Game.await("the clock", () -> Game.i("roundTimeLeft") != clock, 5000);

		Game.tap(-5);
		Game.await("the pause menu", () -> Game.i("subState") == 2, 5000);
		Game.tap(-2);
		Game.tap(-5);
		Game.await("the help", () -> Game.i("subState") == 1, 5000);
		Game.tap(-7);
		Game.await("the pause menu again", () -> Game.i("subState") == 2, 5000);
		Game.tap(-2);
		Game.tap(-2);
		Game.tap(-5);
		Game.await("the main menu", () -> Game.i("screenState") == 1, 5000);
		assertEquals(0, Game.i("subState"));
	}
}
