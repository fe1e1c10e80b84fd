/*
 * Sets up each case directly through the canvas's fields and the shared sprites, then steps
 * updates, presses keys or calls resolveHits. The sprites are static and shared across tests, so
 * newRound must restore a like starting state before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fight's rules, played one update at a time with the loop stopped as pauseApp stops it. */
public class FightRulesTest {

	static SpriteAnimation player;
	static SpriteAnimation enemy;

	@BeforeClass
	public static void start() throws Exception {
		Game.startAtMenu();
		Game.fightAs(0);
		Game.pause();
		player = Game.sprite("playerSprite");
		enemy = Game.sprite("enemySprite");
	}

	@Before
	public void newRound() throws Exception {
		Game.set("random", new Random(1));
		// Leaving state 4 frees nothing, so state 2 starts a new round with the same sprites.
		Game.set("gameState", 4);
		// States 2 then 3 start a fresh round. The lines after this put both fighters in action 0,
		// stop the partner, and zero the player's meter, the wins, the bonuses and the key buffer.
		Game.call("setBattleState", 2);
		Game.call("setBattleState", 3);
		player.changeAction(0, true);
		enemy.changeAction(0, true);
		SpriteAnimation partner = Game.sprite("playerPartner");
		partner.hitActive = 0;
		partner.setAction(0);
		player.counter = 0;
		player.roundWins = 0;
		enemy.roundWins = 0;
		player.timeBonus = 0;
		player.healthBonus = 0;
		Game.set("keyBufferCount", 0);
	}

	private static void keys(int... keys) {
		for (int key : keys) {
			Game.press(key);
		}
	}

	/**
	 * Steps at most 100 updates while gameState is 3, the fight, and then requires the round to
	 * have ended in state 4.
	 */
	private static void playUntilRoundEnds() throws Exception {
		for (int n = 0; n < 100 && Game.i("gameState") == 3; n++) {
			Game.step(1);
		}
		assertEquals(4, Game.i("gameState"));
	}

	@Test
	public void roundsAreDecidedOnHealthAsWinLossOrDraw() throws Exception {
		// A knockout with 37 left and health 60 gives result 1, one round win, and 37 and 60 as
		// the time and health bonuses.
		Game.set("roundTimeLeft", 37);
		player.health = 60;
		enemy.health = 0;
		playUntilRoundEnds();
		assertEquals(1, Game.i("roundResult"));
		assertEquals(1, player.roundWins);
		assertEquals(37, player.timeBonus);
		assertEquals(60, player.healthBonus);

		newRound();
		Game.set("roundTimeLeft", 37);
		enemy.health = 0;
		playUntilRoundEnds();
		// A win on full health counts both bonuses twice.
		assertEquals(74, player.timeBonus);
		assertEquals(200, player.healthBonus);

		newRound();
		player.health = 0;
		playUntilRoundEnds();
		// 2 marks the enemy's win; 3, a double knockout, adds to neither side's wins.
		assertEquals(2, Game.i("roundResult"));
		assertEquals(1, enemy.roundWins);

		newRound();
		player.health = 0;
		enemy.health = 0;
		playUntilRoundEnds();
		assertEquals(3, Game.i("roundResult"));
		assertEquals(0, player.roundWins + enemy.roundWins);
	}

	@Test
	public void whenTheClockRunsOutTheRoundGoesToTheHealthier() throws Exception {
		// There is no knockout here, so the clock runs out during the steps and health 30 against
		// 90 gives result 2.
		Game.set("roundTimeLeft", 1);
		Game.set("tickCounter", 4);
		player.health = 30;
		enemy.health = 90;
		playUntilRoundEnds();
		assertEquals(0, Game.i("roundTimeLeft"));
		assertEquals(2, Game.i("roundResult"));
	}

	@Test
	public void aMatchIsBestOfThreeAndDrawsDoNotCount() throws Exception {
		// Each row holds player wins to add, enemy wins to add, and the state expected after one
		// update: 2 at 1-0, at 1-0 again after a draw, and at 1-1; then 5 at 2-2.
		int[][] rounds = {{1, 0, 2}, {0, 0, 2}, {0, 1, 2}, {1, 1, 5}};
		for (int[] round : rounds) {
			player.roundWins += round[0];
			enemy.roundWins += round[1];
			Game.set("gameState", 4);
			Game.set("roundTimer", 0);
			Game.step(1);
			assertEquals(round[2], Game.i("gameState"));
		}
	}

	@Test
	public void keyCombosStartTheSpecialsAndRageNeedsAFullMeter() throws Exception {
		// The keys are the digit codes 54 for 6, 53 for 5, 52 for 4, 56 for 8, 55 for 7 and 50 for
		// 2.
		player.x = 20;
		enemy.x = 108;
		keys(54, 54, 53);
		assertEquals(21, player.getAction());

		player.changeAction(0, true);
		keys(52, 52, 53);
		assertEquals(20, player.getAction());
		assertEquals(1, Game.sprite("playerPartner").hitActive);

		player.changeAction(0, true);
		keys(56, 56, 55);
		// With counter at 0, 8, 8, 7 does not give action 22; with counter at 40 it does.
		assertNotEquals(22, player.getAction());
		player.changeAction(0, true);
		player.counter = 40;
		keys(56, 56, 55);
		assertEquals(22, player.getAction());

		// A third direction empties the buffer: what follows is a plain slash.
		player.changeAction(0, true);
		keys(54, 54, 54, 53);
		assertEquals(3, player.getAction());
	}

	@Test
	public void aJumpRisesAndLandsAndDownCrouches() throws Exception {
		// Key 2 starts action 12. y goes negative while category is 2 and returns to 0 within 20
		// updates, then key 8 sets category 1.
		keys(50);
		assertEquals(12, player.getAction());
		Game.step(2);
		assertTrue(player.y < 0);
		for (int n = 0; n < 20 && player.category == 2; n++) {
			Game.step(1);
		}
		assertEquals(0, player.y);
		assertEquals(0, player.category);
		keys(56);
		assertEquals(1, player.category);
	}

	@Test
	public void walkingAwayGuardsAndAnOpenHitCostsTheMoveDamage() throws Exception {
		// The enemy at 70 faces the player at 40 in action 3, frame 1. Against a player in action
		// 2 the hit is guarded: action 6, health 99, counter 1.
		player.x = 40;
		enemy.x = 70;
		enemy.facing = -1;
		player.changeAction(2, true);
		enemy.changeAction(3, true);
		enemy.setFrame(1);
		Game.call("resolveHits", enemy, player, Game.get("enemyPartner"));
		assertEquals(6, player.getAction());
		assertEquals(99, player.health);
		assertEquals(1, player.counter);

		player.x = 40;
		player.changeAction(0, true);
		enemy.changeAction(0, true);
		enemy.changeAction(3, true);
		enemy.setFrame(1);
		Game.call("resolveHits", enemy, player, Game.get("enemyPartner"));
		assertEquals(5, player.getAction());
		// Standing in action 0, the player takes the same hit: action 5 and 7 more damage, leaving
		// 92.
		assertEquals(99 - 7, player.health);
	}

	@Test
	public void thePartnersProjectileHitsTheEnemy() throws Exception {
		player.x = 20;
		enemy.x = 44;
		keys(52, 52, 53);
		SpriteAnimation partner = Game.sprite("playerPartner");
		for (int n = 0; n < 6 && partner.getAction() == 0; n++) {
			Game.step(1);
		}
		// The projectile bursts (action 1) where it hits.
		assertEquals(1, partner.getAction());
		assertTrue(enemy.health < 100);
	}

	@Test
	public void theEnemysMeterEmptiesWhenItsOwnCountdownEnds() throws Exception {
		// meterTimer at 2 runs out within one update, and the counter drops from 40 to 0.
		enemy.counter = 40;
		enemy.meterTimer = 2;
		Game.step(1);
		assertEquals(0, enemy.counter);
	}

	@Test
	public void aPlayerOnEitherSidePushesTheEnemyOff() throws Exception {
		// From four apart, the enemy is pushed to 3 further off: from 64 to 67 on the right, or
		// from 60 to 57 on the left.
		player.x = 60;
		enemy.x = 64;
		Game.step(1);
		assertEquals(67, enemy.x);
		player.x = 64;
		enemy.x = 60;
		Game.step(1);
		assertEquals(57, enemy.x);
	}
}
