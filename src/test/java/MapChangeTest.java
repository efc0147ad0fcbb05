import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapChangeTest {

	/** Job 10: off the bottom edge the previous map loads, off the top edge the next one. */
	@Test
	public void edgesChangeTheMap() throws Exception {
		Game.startFromSave(1, 0, 1);
		assertEquals("洛阳", Game.get("currentText"));
		Game.press(Game.DOWN, 2);
		Game.waitForMap();
		assertEquals(0, Game.i("mapIndex"));
		assertEquals(0, Game.i("viewRow"));
		assertEquals(48, Game.i("charY", 0));
		int[] tiles = (int[]) Game.get("mapTiles");
		assertEquals(24 * 24, tiles.length);
		Game.press(Game.UP, 4);
		Game.waitForMap();
		assertEquals(1, Game.i("mapIndex"));
		assertEquals(176, Game.i("charY", 0));
		assertEquals(15, Game.i("viewRow"));
	}
}
