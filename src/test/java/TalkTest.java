import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest {

	/** Job 11: facing an NPC and pressing FIRE shows its dialog; FIRE ends it and walking resumes. */
	@Test
	public void anNpcTalks() throws Exception {
		Game.startFromSave(0, 0, 0);
		Game.press(Game.RIGHT);
		Game.press(Game.UP, 10);
		assertEquals(17, Game.row());
		assertEquals(12, Game.column());
		Game.press(Game.FIRE);
		assertTrue(Game.z("busy"));
		assertEquals(10, Game.i("dialogBase"));
		assertEquals(((String[]) Game.get("dialogLines"))[10], Game.get("currentText"));
		Game.press(Game.FIRE);
		assertFalse(Game.z("busy"));
		assertTrue(Game.z("dispatchEnabled"));
	}
}
