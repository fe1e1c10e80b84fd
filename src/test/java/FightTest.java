/*
 * Walks right with -4 until the enemy is within 36, then presses 5 every 50 ms until a slash
 * lands. The player then stands still until the enemy hits back, and the test checks that the
 * round clock has dropped below 99.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {

	@Test
	public void slashesLandTheEnemyStrikesBackAndTheClockRuns() throws Exception {
		Game.startAtMenu();
		Game.fightAs(0);
		SpriteAnimation player = Game.sprite("playerSprite");
		SpriteAnimation enemy = Game.sprite("enemySprite");
		Game.canvas.keyPressed(-4);
		Game.await("the enemy in reach", () -> enemy.x - player.x <= 36, 10000);
		Game.canvas.keyReleased(-4);
		Game.await("a slash to land", () -> {
			Game.press(53);
			Thread.sleep(50);
			return enemy.health < 100;
		}, 10000);
		// The damage taken fills the meter.
		assertEquals(100 - enemy.health, enemy.counter);
		Game.await("the enemy to hit a player standing still", () -> player.health < 100, 30000);
		assertTrue(Game.i("roundTimeLeft") < 99);
	}
}
