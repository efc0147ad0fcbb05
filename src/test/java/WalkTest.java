import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest {

	/** Job 9: arrows move the hero in 16-px steps, the partner follows, a wall stops, the view scrolls. */
	@Test
	public void walkingStepsAndStops() throws Exception {
		Game.startFromSave(0, 0, 0);
		assertEquals("长安", Game.get("currentText"));
		assertEquals(176, Game.i("charY", 0));
		Game.press(Game.UP);
		assertEquals(160, Game.i("charY", 0));
		assertEquals(176, Game.i("charY", 1));
		Game.press(Game.DOWN);
		assertEquals(176, Game.i("charY", 0));
		Game.press(Game.DOWN);
		assertEquals(176, Game.i("charY", 0));
		Game.press(Game.LEFT);
		assertEquals(112, Game.i("charX", 0));
		assertEquals(7, Game.i("viewCol"));
		Game.press(Game.UP, 5);
		assertEquals(112, Game.i("charY", 0));
		assertEquals(16, Game.i("viewY"));
		assertEquals(144, Game.i("charY", 1));
	}
}
