import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	/** Job 8: title entry 4 destroys the MIDlet and ends the game loop. */
	@Test
	public void exitEndsTheGame() throws Exception {
		Game.start();
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		assertTrue(Game.z("exitRequested"));
		Thread loop = (Thread) Game.get("gameThread");
		loop.join(2000);
		assertFalse(loop.isAlive());
	}
}
