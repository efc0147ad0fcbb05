import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet kengo2_p3 in MicroEmulator without a display, presses its keys
 * through GameCanvas.keyPressed/keyReleased and reads the game's own fields. Each test class runs
 * in a JVM of its own (see pom.xml), as the game's state is static.
 */
final class Game {
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameCanvas canvas;

	/** Starts the MIDlet and waits for the title menu (phase 1) past the logos. */
	static void start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "kengo2_p3" });
		waitFor("the canvas", 10000, () -> MIDletBridge.getCurrentMIDlet() != null
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		waitFor("the title", 20000, () -> i("phase") == 1 && z("fadeDone", 1));
	}

	/** Both heroes as the prologue leaves them: rows 0 and 1 of unitTemplates, copied. */
	static int[][] freshHeroes() throws Exception {
		int[][] templates = (int[][]) get("unitTemplates");
		return new int[][] { templates[0].clone(), templates[1].clone() };
	}

	/** Writes a saved game with fresh heroes and no forged pieces; see the longer form. */
	static void writeSave(int map, int gold, int captured) throws Exception {
		writeSave(map, gold, captured, freshHeroes(), new int[2][2]);
	}

	/**
	 * Writes a saved game in the record format of saveRecords: the two heroes' stat rows, their
	 * forged piece levels ([hero][weapon, armour]), the map, gold and captured maps.
	 */
	static void writeSave(int map, int gold, int captured, int[][] heroes, int[][] pieces) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int hero = 1; hero >= 0; hero--) {
			for (int column = 10; column >= 0; column--) {
				out.writeInt(heroes[hero][column]);
			}
		}
		for (int hero = 1; hero >= 0; hero--) {
			out.writeInt(16);
			out.writeInt(0);
			out.writeInt(pieces[hero][1]);
			out.writeInt(pieces[hero][0]);
		}
		for (int value : new int[] { gold, 0, map, captured, 1 }) {
			out.writeInt(value);
		}
		byte[] data = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore("RMSSave", true);
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	/** From the title, picks 继续游戏 and waits until the saved game's map can be walked. */
	static void continueGame() throws Exception {
		choose(1);
		press(FIRE);
		waitForMap();
	}

	/** Starts the MIDlet with a saved game on the given map and continues it. */
	static void startFromSave(int map, int gold, int captured) throws Exception {
		start();
		writeSave(map, gold, captured);
		continueGame();
	}

	/** Presses and releases a key, then waits until a tick of the game loop has taken it. */
	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		waitFor("the key to be taken", 2000, () -> ((Long) get("actionState")) == 0);
	}

	static void press(int key, int times) throws Exception {
		for (int n = 0; n < times; n++) {
			press(key);
		}
	}

	/** Waits for the game loop to run the given number of ticks. */
	static void ticks(int count) throws Exception {
		for (int n = 0; n < count; n++) {
			long last = (Long) get("lastTickTime");
			waitFor("a tick", 2000, () -> (Long) get("lastTickTime") != last);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + ": phase " + i("phase") + ", battleState "
						+ i("battleState") + ", busy " + z("busy") + ", dialog " + i("dialogBase") + "+" + i("dialogEntry"));
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the map is shown and the party can walk (phase 3, the slide-in over). */
	static void waitForMap() throws Exception {
		waitFor("the map", 30000, () -> i("phase") == 3 && z("dispatchEnabled") && !z("busy")
				&& i("slideIn") == 0 && i("delayTimer") == 0 && z("fadeDone", 1));
	}

	/** From the start of 长安 (map 0), walks into the inn's door and reads its greeting. */
	static void enterInn() throws Exception {
		enterDoor(LEFT, 3, 6);
	}

	/**
	 * From the start of 长安, walks up to the row below the doors, sideways by the given steps
	 * and up into the door; reads the greeting and waits for the menu (6 inn, 7 smith, 8 temple).
	 */
	static void enterDoor(int side, int steps, int menu) throws Exception {
		press(UP, 3);
		press(side, steps);
		press(UP);
		readDialog();
		waitForMenu(0, menu);
	}

	/** From the start of a map, walks up the road to face the encounter tile, and presses FIRE. */
	static void meetEncounter() throws Exception {
		press(LEFT);
		press(UP, 9);
		press(LEFT, 2);
		press(UP);
		press(FIRE);
	}

	/** Reads a challenge (encounter, guard or night), answers 是 and waits for the battle to start. */
	static void acceptBattle() throws Exception {
		readDialog();
		waitForMenu(0, 9);
		answer(0);
		waitFor("the battle", 10000, () -> i("phase") == 4);
	}

	/** Waits for a menu of the given kind (menuKind) to open at a level. */
	static void waitForMenu(int level, int kind) throws Exception {
		waitFor("menu " + kind, 30000, () -> i("battleState") == 1 && i("menuLevel") == level && i("menuKind", level) == kind);
	}

	/** Scrolls a stage's text (phase 2) on with FIRE until it ends. */
	static void skipText() throws Exception {
		while (i("phase") == 2) {
			press(FIRE);
		}
	}

	/** Waits for a dialog line to show, then pages it with FIRE until that dialog has ended. */
	static void readDialog() throws Exception {
		waitFor("a dialog", 30000, () -> z("busy") && i("battleState") == 0);
		while (z("busy") && i("battleState") == 0) {
			press(FIRE);
		}
	}

	/** Moves the cursor of the open menu level to a row, by RIGHT on the title and DOWN elsewhere. */
	static void choose(int row) throws Exception {
		int level = i("menuLevel");
		for (int n = 0; i("choiceResult", level) != row; n++) {
			if (n == 12) {
				throw new AssertionError("no row " + row + " in menu " + i("menuKind", level));
			}
			press(i("phase") == 1 ? RIGHT : DOWN);
		}
	}

	/** In a shop or inn menu, picks a row with FIRE and reads the dialog that answers it. */
	static void answer(int row) throws Exception {
		choose(row);
		press(FIRE);
		readDialog();
	}

	/**
	 * In the battle menu (攻击 0, 防御 1, 移动 2, 必杀 3, 换人 4) plays three cards, 5 and 6 standing
	 * for 移动 近身 and 远离, then picks 开始.
	 */
	static void playCards(int... cards) throws Exception {
		for (int card : cards) {
			choose(card < 5 ? card : 2);
			press(FIRE);
			if (card >= 5) {
				choose(card - 5);
				press(FIRE);
			}
		}
		waitFor("开始/返回", 2000, () -> i("menuKind", 0) == 5);
		choose(0);
		press(FIRE);
	}

	/**
	 * Fights the battle on screen to its end: pages its dialogs, opens the menu after each round
	 * and closes in on the enemy before attacking. With toWin, at each battle menu the enemies'
	 * HP is set to 1 and the standing heroes' to 999, so the heroes' first hit decides it.
	 * Returns when the battle scene is left.
	 */
	static void fight(boolean toWin) throws Exception {
		long end = System.currentTimeMillis() + 240000;
		while (i("phase") == 4) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the battle did not end");
			}
			if (!z("actionEnabled")) {
				ticks(1);
			} else if (i("battleState") == 1 && i("menuKind", 0) == 1 && i("menuLevel") == 0 && i("cardCount") == 0) {
				for (int row = 0; toWin && row <= 3; row++) {
					if (stat(row, 1) > 0) {
						((int[][]) get("unitStats"))[row][1] = row % 2 == 0 ? 999 : 1;
					}
				}
				int gap = i("unitX", 1) - i("unitX", 0);
				if (gap >= 128) {
					playCards(5, 5, 0);
				} else if (gap > 112) {
					playCards(5, 0, 0);
				} else {
					playCards(0, 0, 0);
				}
			} else if (i("battleState") == 0 && (z("busy") || i("delayTimer") == 0 && i("sceneSlide") == 0)) {
				press(FIRE);
			} else {
				ticks(1);
			}
		}
	}

	/** The map row of the hero's tile, as updateState reads it. */
	static int row() throws Exception {
		return i("viewRow") + 1 + ((i("charY", 0) - i("viewY")) >> 5);
	}

	/** The map column of the hero's tile, as updateState reads it. */
	static int column() throws Exception {
		return i("viewCol") + 1 + ((i("charX", 0) - i("viewX")) >> 5);
	}

	/** Waits for the battle results (phase 5) to finish showing, then leaves them with FIRE. */
	static void leaveResults() throws Exception {
		waitFor("the results", 30000, () -> i("phase") == 5 && i("cursorRow2") == 0);
		press(FIRE);
	}

	/** Opens the battle menu once the round's message is over. */
	static void openBattleMenu() throws Exception {
		waitFor("the round to start", 30000, () -> i("battleState") == 0 && !z("busy") && i("delayTimer") == 0
				&& i("sceneSlide") == 0 && z("actionEnabled"));
		press(FIRE);
		waitForMenu(0, 1);
	}

	static Object get(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	static void set(String name, Object value) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(canvas, value);
	}

	static int i(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static int i(String name, int index) throws Exception {
		return ((int[]) get(name))[index];
	}

	static boolean z(String name) throws Exception {
		return (Boolean) get(name);
	}

	static boolean z(String name, int index) throws Exception {
		return ((boolean[]) get(name))[index];
	}

	static int stat(int row, int column) throws Exception {
		return ((int[][]) get("unitStats"))[row][column];
	}
}
