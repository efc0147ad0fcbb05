import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InnTest {

	/** Picks 住宿 and answers 是 to the price, with the night's roll (0: the night event) set. */
	static void rest(int roll) throws Exception {
		Game.answer(0);
		Game.waitForMenu(1, 9);
		Game.set("nightRoll", roll);
		Game.choose(0);
		Game.press(Game.FIRE);
	}

	/** Job 12: a night costs 3 + map, HP is restored and the morning line shows; short of gold, refused. */
	@Test
	public void restingCostsGoldAndRestoresHp() throws Exception {
		Game.startFromSave(0, 10, 0);
		((int[][]) Game.get("unitStats"))[0][1] = 10;
		((int[][]) Game.get("unitStats"))[2][1] = 10;
		Game.enterInn();
		rest(1);
		assertTrue(((String[]) Game.get("dialogLines"))[35].contains("3"));
		Game.readDialog();
		assertEquals(32, Game.i("dialogBase") + Game.i("dialogEntry"));
		Game.waitForMenu(0, 6);
		assertEquals(7, Game.i("gold"));
		assertEquals(100, Game.stat(0, 1));
		assertEquals(120, Game.stat(2, 1));

		Game.set("gold", 2);
		rest(1);
		Game.readDialog();
		assertEquals(29, Game.i("dialogBase") + Game.i("dialogEntry"));
		Game.waitForMenu(0, 6);
		assertEquals(2, Game.i("gold"));
	}
}
