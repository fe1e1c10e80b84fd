import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignTest {

	/**
	 * Plays rounds until the game leaves the fight: the opponent is knocked out in the first wins
	 * matches, the player after that. Records each match's opponent.
	 */
	static void play(int wins, int[] opponents) throws Exception {
		while (Game.i("screenState") == 2) {
			Game.await("a round or the match's end", () -> Game.i("gameState") == 3 || Game.i("screenState") != 2, 30000);
			if (Game.i("screenState") != 2) {
				break;
			}
			SpriteAnimation player = Game.sprite("playerSprite");
			SpriteAnimation enemy = Game.sprite("enemySprite");
			opponents[Game.i("roundIndex")] = enemy.resourceIndex;
			if (enemy.resourceIndex == player.resourceIndex) {
				// The mirror match: the enemy plays with the player's own sprite data.
				assertSame(player.frames, enemy.frames);
				assertSame(player.boxes, enemy.boxes);
			}
			if (Game.i("roundIndex") < wins) {
				enemy.health = 0;
			} else {
				player.health = 0;
			}
			Game.await("the round's end", () -> Game.i("gameState") != 3, 30000);
		}
		Game.await("the rankings", () -> Game.get("rankSprite") != null, 5000);
	}

	@Test
	public void eightWinsShowTheResultAndRankTheTotal() throws Exception {
		Game.startAtMenu();
		Game.set("frameDelayMs", 10);
		Game.fightAs(1);
		assertNull(Game.get("playerPartner"));
		int[] opponents = new int[8];
		play(8, opponents);
		assertArrayEquals(new int[] {2, 2}, new int[] {opponents[3], opponents[7]});
		assertEquals(8, Game.i("roundIndex"));
		assertEquals(6, Game.i("screenState"));
		int total = Game.i("totalScore");
		assertTrue(total > 0);
		assertArrayEquals(new int[] {2, total}, ((int[][]) Game.get("rankings"))[0]);
	}
}
