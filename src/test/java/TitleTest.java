import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 5 (no save), 6 and 7: the title menu and the screens it opens. Each ends on the title. */
public class TitleTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@After
	public void backOnTheTitle() throws Exception {
		assertEquals(1, Game.i("phase"));
	}

	/** Job 2: LEFT/RIGHT step over the five entries of menuItems[0], wrapping at both ends. */
	@Test
	public void titleMenuWraps() throws Exception {
		Game.choose(0);
		Game.press(Game.LEFT);
		assertEquals(4, Game.i("choiceResult", 0));
		Game.press(Game.RIGHT);
		assertEquals(0, Game.i("choiceResult", 0));
		Game.press(Game.RIGHT, 3);
		assertEquals(3, Game.i("choiceResult", 0));
	}

	/** Job 5 without a save: continue finds no record and the title stays. */
	@Test
	public void continueWithoutASaveStaysOnTheTitle() throws Exception {
		Game.choose(1);
		Game.press(Game.FIRE);
		Game.ticks(5);
		assertEquals(1, Game.i("phase"));
		assertTrue(Game.z("fadeDone", 0));
	}

	/** Job 6: sound 开/关 by LEFT/RIGHT starts and stops the music; the right soft key returns. */
	@Test
	public void settingsToggleTheSound() throws Exception {
		Game.choose(2);
		Game.press(Game.FIRE);
		Game.waitFor("the settings", 2000, () -> Game.i("phase") == 9);
		Player music = (Player) Game.get("musicPlayer");
		Game.waitFor("the music", 2000, () -> music.getState() == Player.STARTED);
		Game.press(Game.LEFT);
		assertFalse(Game.z("soundOn"));
		Game.waitFor("the music to stop", 2000, () -> music.getState() != Player.STARTED);
		Game.press(Game.RIGHT);
		assertTrue(Game.z("soundOn"));
		Game.waitFor("the music again", 2000, () -> music.getState() == Player.STARTED);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(1, Game.i("phase"));
	}

	/** Job 7: help pages of helpText turn with LEFT/RIGHT, clamped to the first and last page. */
	@Test
	public void helpPagesClamp() throws Exception {
		Game.choose(3);
		Game.press(Game.FIRE);
		Game.waitFor("the help", 2000, () -> Game.i("phase") == 10);
		Game.press(Game.LEFT);
		assertEquals(1, Game.i("helpPage"));
		Game.press(Game.RIGHT, 5);
		assertEquals(3, Game.i("helpPage"));
		Game.press(Game.LEFT);
		assertEquals(2, Game.i("helpPage"));
		Game.press(Game.RIGHT_SOFT);
	}
}
