import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {

	/** Job 24: the boss tile's scripted sequence and battles; won, the stage-2 text, 完, the title. */
	@Test
	public void theFinalBattleEndsTheGame() throws Exception {
		Game.startFromSave(4, 0, 7);
		Game.press(Game.UP, 19);
		Game.press(Game.FIRE);
		assertEquals(98, Game.i("dialogBase"));
		Game.readDialog();
		Game.waitFor("the boss scene", 30000, () -> Game.i("phase") == 4);
		Game.fight(true);
		assertEquals(2, Game.i("currentStage"));
		assertEquals(15, Game.i("dialogEntry"));
		Game.skipText();
		assertEquals(8, Game.i("phase"));
		Game.press(Game.FIRE);
		Game.waitFor("the title", 30000, () -> Game.i("phase") == 1 && Game.z("fadeDone", 1));
	}
}
