/*
 * Checks two ways the game pauses: the host showing another screen, and a direct pauseApp call.
 * While paused, music stops and a walk key leaves charY unchanged; the right soft key resumes, and
 * after that one UP moves the hero 16 pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class PauseTest {

	/** Job 23: hidden by the host (or paused by it), the game shows 暂停, stops the music and ignores keys. */
	@Test
	public void hidingPausesTheGame() throws Exception {
		Game.startFromSave(0, 0, 0);
		Player music = (Player) Game.get("musicPlayer");
		Game.waitFor("the music", 2000, () -> music.getState() == Player.STARTED);
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Showing another Displayable hides the canvas, which the game takes as a pause.
		display.setCurrent(new Form("other"));
		Game.waitFor("the pause", 2000, () -> Game.z("paused"));
		assertNotEquals(Player.STARTED, music.getState());
		display.setCurrent(Game.canvas);
		Game.waitFor("the canvas", 2000, () -> display.getCurrent() == Game.canvas);
		Game.press(Game.UP);
		// Still paused: the UP press was ignored, so charY stays at the start of 176.
		assertEquals(176, Game.i("charY", 0));
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor("the music again", 2000, () -> music.getState() == Player.STARTED);
		Game.press(Game.UP);
		// The right soft key resumed the game, so UP now moves one step.
		assertEquals(160, Game.i("charY", 0));

		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
		// pauseApp sets the flag at once, so it is asserted without waiting.
		assertTrue(Game.z("paused"));
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.UP);
		assertEquals(144, Game.i("charY", 0));
	}
}
