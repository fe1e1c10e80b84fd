/*
 * Stores a score of 5000, then pauses the app: pauseApp must end the host thread and freeze
 * frameTick. startApp on a new thread must resume the menu with that ranking first, and destroyApp
 * must end that thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PlatformTest {

	@Test
	public void pauseAppStopsTheLoopStartAppResumesItDestroyAppEndsIt() throws Exception {
		Game.startAtMenu();
		Game.call("insertRanking", 4, 5000);
		Game.pause();
		assertFalse(Game.host.isAlive());
		int tick = Game.i("frameTick");
		Thread.sleep(300);
		assertEquals(tick, Game.i("frameTick"));
		Thread resumed = new Thread(Game.midlet::startApp);
		resumed.start();
		Game.await("the loop to run again", () -> Game.i("frameTick") > tick + 2, 5000);
		assertEquals(1, Game.i("screenState"));
		assertEquals(5000, ((int[][]) Game.call("loadRankings"))[0][1]);
		Game.midlet.destroyApp(true);
		resumed.join(5000);
		assertFalse(resumed.isAlive());
	}
}
