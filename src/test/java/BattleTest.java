import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 22 and 16 in an encounter's battle, from a saved game on 长安. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	@BeforeClass
	public static void meetTheEncounter() throws Exception {
		Game.startFromSave(0, 0, 0);
		Game.meetEncounter();
		assertEquals(59, Game.i("dialogBase"));
		Game.acceptBattle();
		assertEquals("魔教杂兵", ((String[]) Game.get("fullNames"))[Game.i("currentPattern", 0) + 2]);
	}

	/** Job 22: the right soft key steps back a menu level, then a card, then closes the menu. */
	@Test
	public void test1BackKeyStepsBack() throws Exception {
		Game.openBattleMenu();
		Game.choose(2);
		Game.press(Game.FIRE);
		Game.waitForMenu(1, 2);
		Game.press(Game.RIGHT_SOFT);
		Game.waitForMenu(0, 1);
		Game.choose(0);
		Game.press(Game.FIRE);
		assertEquals(1, Game.i("cardCount"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.i("cardCount"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.i("battleState"));
	}

	/** Job 16: three cards and 开始; the enemy plans its cards, the round resolves and HP falls. */
	@Test
	public void test2CardsResolveARound() throws Exception {
		int enemyHp = Game.stat(1, 3);
		for (int round = 0; round < 10 && Game.stat(0, 1) == 100 && Game.stat(1, 1) == enemyHp; round++) {
			Game.openBattleMenu();
			Game.playCards(5, 5, 0);
			assertArrayEquals(new int[] { 5, 5, 0 }, ((int[][]) Game.get("handCards"))[0]);
			assertEquals(5, Game.i("battleState"));
			Game.waitFor("the round", 30000, () -> Game.i("battleState") != 5);
		}
		assertTrue(Game.stat(0, 1) < 100 || Game.stat(1, 1) < enemyHp);
	}
}
