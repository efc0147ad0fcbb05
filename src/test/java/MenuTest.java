/*
 * Opens the in-game menu with the left soft key, checks its row wrapping, the status pages and the
 * settings screen, and leaves through row 1 back to a walkable map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	/** Jobs 20 and 21: the in-game menu by the left soft key; 人物状态 and its pages; back to the map. */
	@Test
	public void inGameMenuAndStatus() throws Exception {
		Game.startFromSave(0, 25, 0);
		Game.press(Game.LEFT_SOFT);
		assertEquals(11, Game.i("phase"));
		Game.press(Game.UP);
		// From row 0, UP wraps to the last row, 4, and DOWN wraps back.
		assertEquals(4, Game.i("gameMenuRow"));
		Game.press(Game.DOWN);
		assertEquals(0, Game.i("gameMenuRow"));
		Game.press(Game.FIRE);
		assertEquals(6, Game.i("phase"));
		assertEquals(0, Game.i("statusHero"));
		Game.press(Game.RIGHT);
		assertEquals(1, Game.i("statusHero"));
		Game.press(Game.DOWN);
		assertEquals(1, Game.i("detailMode"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(11, Game.i("phase"));

		// DOWN twice from row 0 reaches row 2, which opens the settings (phase 9).
		Game.press(Game.DOWN, 2);
		Game.press(Game.FIRE);
		assertEquals(9, Game.i("phase"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(11, Game.i("phase"));
		// From row 2, UP reaches row 1, which returns to the map.
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(3, Game.i("phase"));
		assertTrue(Game.z("softKeyEnabled", 0));
		Game.press(Game.UP);
		// One step is 16 pixels, from the saved start at 176.
		assertEquals(160, Game.i("charY", 0));
	}
}
