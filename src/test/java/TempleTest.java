import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TempleTest {

	/**
	 * Picks 复活 (0) or 修炼 (1), a hero and for 修炼 the stat, answers 是 to the price and returns
	 * the line that follows.
	 */
	static int serve(int service, int hero, int stat) throws Exception {
		Game.answer(service);
		Game.waitForMenu(1, 10);
		Game.answer(hero);
		if (service == 1) {
			Game.waitForMenu(2, 11);
			Game.answer(stat);
		}
		Game.waitFor("是/不是", 10000, () -> Game.i("battleState") == 1 && Game.i("menuKind", Game.i("menuLevel")) == 9);
		Game.answer(0);
		Game.waitForMenu(0, 8);
		return Game.i("dialogBase") + Game.i("dialogEntry");
	}

	/** Job 15: revive a fallen hero for gold; train a stat by 3-5, capped at 99, refused at 99. */
	@Test
	public void templeRevivesAndTrains() throws Exception {
		Game.start();
		int[][] heroes = Game.freshHeroes();
		heroes[0][6] = 95;
		heroes[1][1] = 0;
		Game.writeSave(0, 100, 0, heroes, new int[2][2]);
		Game.continueGame();
		Game.enterDoor(Game.RIGHT, 7, 8);

		serve(0, 1, 0);
		assertEquals(120, Game.stat(2, 1));
		assertEquals(97, Game.i("gold"));
		assertTrue(Game.z("hasReserve", 0));

		serve(1, 0, 0);
		assertTrue(Game.stat(0, 6) >= 98);
		assertEquals(97 - (3 + (95 >> 2)), Game.i("gold"));
		if (Game.stat(0, 6) < 99) {
			serve(1, 0, 0);
		}
		assertEquals(99, Game.stat(0, 6));
		int gold = Game.i("gold");
		assertEquals(50, serve(1, 0, 0));
		assertEquals(gold, Game.i("gold"));
	}
}
