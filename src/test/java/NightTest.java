import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NightTest {

	/** Job 17: a roll of 0 brings the night dialog; 不是 leads to the morning, 是 to the battle and then it. */
	@Test
	public void theNightEvent() throws Exception {
		Game.startFromSave(0, 50, 0);
		Game.enterInn();
		InnTest.rest(0);
		Game.readDialog();
		assertEquals(120, Game.i("dialogBase"));
		Game.waitForMenu(0, 9);
		Game.answer(1);
		// 不是 ends the dialog before the fade to the inn, so the morning line may start after answer has read on;
		// battleState is still 0 only then.
		if (Game.i("battleState") == 0) {
			Game.readDialog();
		}
		Game.waitForMenu(0, 6);
		assertEquals(32, Game.i("dialogBase") + Game.i("dialogEntry"));

		InnTest.rest(0);
		Game.acceptBattle();
		assertEquals("安倍晴明", ((String[]) Game.get("fullNames"))[Game.i("currentPattern", 0) + 2]);
		Game.fight(true);
		Game.leaveResults();
		Game.readDialog();
		Game.waitForMenu(0, 6);
		assertEquals(32, Game.i("dialogBase") + Game.i("dialogEntry"));
		assertEquals(1, Game.i("battleWins"));
	}
}
