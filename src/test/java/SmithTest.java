import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmithTest {

	/** Asks the smith to forge 唐斩's weapon and answers 是; returns the line that follows. */
	static int forgeWeapon() throws Exception {
		Game.answer(0);
		Game.waitForMenu(1, 10);
		Game.answer(0);
		Game.waitForMenu(2, 9);
		Game.answer(0);
		Game.waitForMenu(0, 7);
		return Game.i("dialogBase") + Game.i("dialogEntry");
	}

	/**
	 * Job 14: forging costs (level + 1) x 10, raises attack by 4-6 and the piece's level; refusals.
	 * Job 22 in a shop: the right soft key steps back from the hero menu to the smith's menu.
	 */
	@Test
	public void forgingRaisesTheWeapon() throws Exception {
		Game.start();
		Game.writeSave(0, 30, 0, Game.freshHeroes(), new int[][] { { 8, 0 }, { 0, 0 } });
		Game.continueGame();
		Game.enterDoor(Game.RIGHT, 3, 7);

		Game.answer(0);
		Game.waitForMenu(1, 10);
		Game.press(Game.RIGHT_SOFT);
		Game.waitForMenu(0, 7);
		assertEquals(39, forgeWeapon());
		assertEquals(30, Game.i("gold"));

		Game.set("gold", 200);
		int attack = Game.stat(0, 4);
		assertEquals(41, forgeWeapon());
		assertEquals(110, Game.i("gold"));
		assertEquals(9, ((int[][]) Game.get("forgeLevels"))[0][0]);
		assertTrue(Game.stat(0, 4) - attack >= 4 && Game.stat(0, 4) - attack <= 6);

		assertEquals(40, forgeWeapon());
		assertEquals(110, Game.i("gold"));
	}
}
