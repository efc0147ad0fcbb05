/*
 * Wins the guard's battle on 长安, checks the rewards and the cleared tile, then leaves by the top
 * edge and walks back, so the tiles are read again from a freshly loaded map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuardTest {

	/** Job 18: the guard won: results, gold and exp added, the tile cleared, still so when reloaded. */
	@Test
	public void aGuardWonStaysCleared() throws Exception {
		Game.startFromSave(0, 0, 0);
		Game.press(Game.LEFT);
		Game.press(Game.UP, 27);
		Game.press(Game.FIRE);
		assertEquals(68, Game.i("dialogBase"));
		Game.acceptBattle();
		Game.fight(true);
		Game.waitFor("the results", 5000, () -> Game.i("phase") == 5 && Game.i("cursorRow2") > 0 && Game.i("cursorRow2") < 24);
		int reward = Game.i("rewardGold");
		assertTrue(reward > 0);
		// The save began with 0 gold, so gold must now equal the reward exactly.
		assertEquals(reward, Game.i("gold"));
		for (int hero = 0; hero <= 1; hero++) {
			// Heroes 0 and 1 sit in unitStats rows 0 and 2 (hero << 1); a hero at 0 HP gains
			// nothing.
			assertEquals(Game.stat(hero << 1, 1) > 0 ? Game.i("expGain") : 0, Game.i("experience", hero));
		}
		assertEquals(1, Game.i("battleWins"));
		Game.leaveResults();
		Game.waitForMap();
		assertEquals(1, Game.i("capturedMask"));
		// mapTiles rows are 24 wide: 24 * 7 + 11 is row 7, column 11.
		assertEquals(1, ((int[]) Game.get("mapTiles"))[24 * 7 + 11]);
		// Pressing UP stops as soon as map 1 loads; after 30 presses the assertion below fails.
		for (int n = 0; n < 30 && Game.i("mapIndex") == 0; n++) {
			Game.press(Game.UP);
		}
		Game.waitForMap();
		assertEquals(1, Game.i("mapIndex"));
		Game.press(Game.DOWN, 2);
		Game.waitForMap();
		assertEquals(0, Game.i("mapIndex"));
		assertEquals(0, ((int[]) Game.get("mapTiles"))[24 * 7 + 11]);
		assertEquals(0, ((int[]) Game.get("mapTiles"))[24 * 7 + 12]);
	}
}
