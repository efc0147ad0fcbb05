import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 13, 19 and 5 in the order a player meets them: save at the inn, lose, continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	static final int[][] PIECES = { { 3, 2 }, { 1, 0 } };

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		Game.writeSave(0, 60, 0, Game.freshHeroes(), PIECES);
		Game.continueGame();
	}

	/** Job 13: after a night (gold 57), 记录 and 是 write the state to RMS and show the saved line. */
	@Test
	public void test1SaveAtTheInn() throws Exception {
		Game.enterInn();
		InnTest.rest(1);
		Game.readDialog();
		Game.waitForMenu(0, 6);
		assertEquals(57, Game.i("gold"));
		Game.answer(1);
		Game.waitForMenu(1, 9);
		Game.answer(0);
		assertEquals(30, Game.i("dialogBase") + Game.i("dialogEntry"));
	}

	/** Job 19: leaving the inn for the encounter, the party falls (at 1 HP): game over, FIRE, a fresh title. */
	@Test
	public void test2LosingEndsTheGame() throws Exception {
		Game.waitForMenu(0, 6);
		Game.answer(2);
		Game.waitForMap();
		Game.press(Game.RIGHT, 2);
		Game.press(Game.UP, 6);
		Game.press(Game.LEFT, 2);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.acceptBattle();
		((int[][]) Game.get("unitStats"))[0][1] = 1;
		((int[][]) Game.get("unitStats"))[2][1] = 1;
		Game.fight(false);
		Game.waitFor("the game over", 30000, () -> Game.i("phase") == 7 && Game.z("actionEnabled"));
		Game.press(Game.FIRE);
		Game.waitFor("the title", 30000, () -> Game.i("phase") == 1 && Game.z("fadeDone", 1));
		assertEquals(0, Game.i("gold"));
		assertEquals(0, Game.i("mapIndex"));
		assertEquals(0, ((int[][]) Game.get("forgeLevels"))[0][0]);
		assertEquals(0, Game.stat(2, 3));
		assertFalse(Game.z("hasReserve", 0));
	}

	/** Job 5 with a save: continue reads RMSSave back: map, gold, party, pieces; the map shows. */
	@Test
	public void test3ContinueRestoresTheSave() throws Exception {
		Game.continueGame();
		assertEquals(0, Game.i("mapIndex"));
		assertEquals(57, Game.i("gold"));
		assertEquals(100, Game.stat(0, 1));
		assertEquals(120, Game.stat(2, 3));
		assertTrue(Game.z("hasReserve", 0));
		assertArrayEquals(PIECES, (int[][]) Game.get("forgeLevels"));
		assertEquals(16, Game.i("nextLevelExp", 0));
	}
}
