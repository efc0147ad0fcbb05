import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 and 4, in the order a new game runs them, and loadText on trop.txt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/** loadText skips the blocks before the index and returns that block's lines. */
	@Test
	public void test0LoadTextReadsStageOne() throws Exception {
		Method loadText = GameCanvas.class.getDeclaredMethod("loadText", String.class, int.class, int[].class);
		loadText.setAccessible(true);
		String[] lines = (String[]) loadText.invoke(Game.canvas, "trop.txt", 1, new int[] { 938, 791, 581 });
		List<String> file = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(GameCanvas.class.getResourceAsStream("/trop.txt"), "UTF-8"));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			file.add(line);
		}
		assertArrayEquals(file.subList(7, 14).toArray(), lines);
		assertEquals(37, lines[6].length());
	}

	/** Job 3: title entry 0 fades out, loads the game's images and scrolls the stage-0 text. */
	@Test
	public void test1IntroScrollsStageZero() throws Exception {
		Game.press(Game.FIRE);
		Game.waitFor("the intro", 10000, () -> Game.i("phase") == 2 && Game.z("fadeDone", 1));
		assertEquals(0, Game.i("currentStage"));
		String[] lines = (String[]) Game.get("stageLines");
		assertEquals(7, lines.length);
		assertEquals(44, lines[0].length());
		for (String name : new String[] { "backImages", "chaImages", "mchaImages", "effectImages", "mapImages" }) {
			for (Object image : (Object[]) Game.get(name)) {
				assertNotNull(name, image);
			}
		}
		int x = Game.i("scrollMinX");
		Game.waitFor("the text to scroll", 2000, () -> Game.i("scrollMinX") > x);
		Game.skipText();
		assertEquals(4, Game.i("phase"));
		assertEquals("司徒风云", ((String[]) Game.get("fullNames"))[Game.i("currentPattern", 0) + 2]);
	}

	/**
	 * Job 4: the prologue's scripted exchange and dialogs; won, the stage-1 text (lines of 37
	 * characters, scrolled to their first character) and the first map.
	 */
	@Test
	public void test2PrologueWonLeadsToTheFirstMap() throws Exception {
		Game.readDialog();
		assertEquals(0, Game.i("dialogBase"));
		assertEquals(4, Game.i("lineIndex"));
		Game.waitFor("the scripted exchange", 10000, () -> Game.i("battleState") == 5);
		Game.readDialog();
		assertEquals(5, Game.i("dialogEntry"));
		Game.fight(true);
		assertEquals(6, Game.i("dialogEntry"));
		assertEquals(1, Game.i("currentStage"));
		Game.skipText();
		assertEquals(0, Game.i("dialogCharOffset"));
		Game.waitForMap();
		assertEquals(0, Game.i("mapIndex"));
		assertTrue(Game.z("hasReserve", 0));
		assertEquals(120, Game.stat(2, 3));
		assertEquals("长安", Game.get("currentText"));
	}
}
