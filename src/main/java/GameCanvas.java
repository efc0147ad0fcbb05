/*
 * Runs a turn-based role-playing game on one full-screen canvas with its own thread. run shows
 * logo screens, loads music, then calls tick at most every 200 ms: dispatchActions turns keys into
 * calls to the move handlers and update, updateState advances timers and animations, and
 * drawScreen paints an off-screen image that paint copies out. Nearly all state is static and
 * shared: phase picks the screen, battleState its sub-mode, and busy with dialogBase and
 * dialogEntry the open dialog. clearFlags starts a screen change: drawScreen then runs fadeIn,
 * which loads resources and picks the next phase, and fadeOut, which re-enables input.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so the game draws over the whole screen, and implements Runnable so start can
 * hand this object to its own thread. keyPressed and keyReleased arrive on the platform's event
 * thread while the loop runs on the game thread, so the key bit fields they share with
 * dispatchActions are only touched inside methods synchronized on this object.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	private static final int ACTION_UP     = 0;
	private static final int ACTION_DOWN   = 1;
	private static final int ACTION_LEFT   = 2;
	private static final int ACTION_RIGHT  = 3;
	private static final int ACTION_FIRE   = 4;
	private static final int ACTION_ITEM   = 5;
	private static final int ACTION_SKILL  = 6;
	private static final int ACTION_BACK   = 7;
	private static final int ACTION_MENU   = 8;
	private static final int ACTION_OK     = 9;
	private static final int ACTION_CANCEL = 10;
	private static final int KEY_POUND     = 11;
	private static final int CMD_EXTRA_1   = 16;
	private static final int CMD_EXTRA_2   = 17;
	private static final int CMD_EXTRA_3   = 18;
	private static final int CMD_EXTRA_4   = 19;
	private static final int CMD_EXTRA_5   = 20;

	//////////////////////////////////////////////////////////////////////////////////////
	// Game references
	private kengo2_p3 midlet;
	/**
	 * Null until start creates the thread; start checks it, so a second call does not begin a
	 * second game loop on the same canvas.
	 */
	private Thread gameThread   = null;
	/**
	 * The display that start makes this canvas current on before the thread begins.
	 */
	private Display display     = null;

	/**
	 * Bits of keys now held: keyPressed sets them and keyReleased clears them. Numeric keys use
	 * the low bits 0x4, 0x10, 0x20, 0x40 and 0x100, game actions the high bits 0x10000 to
	 * 0x100000. dispatchActions folds both families into actionState every tick, so a key that
	 * stays down acts again on each tick.
	 */
	private static long keyState      = 0;
	/**
	 * Action bits for the current tick: 0x20000 leads to moveBackward, 0x80000 to moveForward,
	 * 0x10000 to moveUp, 0x40000 to moveDown and 0x100000 to update. It gathers presses since the
	 * last tick plus held keys, and dispatchActions clears it once they have been handled.
	 */
	private static long actionState;
	/**
	 * Release bits gathered since the last tick; keyReleased copies the set into frameKeys, and
	 * dispatchActions clears it at the end of each tick.
	 */
	private static long releasedState;

	/**
	 * The press or release set seen this tick. update pages the dialog only when bit 0x100000 is
	 * in it, so a confirm key that is merely held turns no further pages after the tick that saw
	 * its press or release.
	 */
	private static long frameKeys;

	//////////////////////////////////////////////////////////////////////////////////////
	// Graphics
	private Image backBuffer     = null;
	/**
	 * Graphics of the back buffer. Every drawing method except paint writes here rather than to
	 * the screen, and drawScreen resets its clip to the 176 by 208 panel each frame.
	 */
	private Graphics graphics    = null;

	/**
	 * Filled from /title/N.png by run and again by fadeIn when the game-over or end screen returns
	 * to the title. The title screen draws 0, 1, 2 plus the selected item (2 to 6), 7 and 8; run
	 * also places 9 and 10 on the first title frame.
	 */
	private static Image[] titleImages   = new Image[11];
	/**
	 * Loaded by fadeIn when play starts and set back to null before the title returns; the battle
	 * and scroll screens pick entries through backdropLayers and the fixed indexes 4, 7 and 8.
	 */
	private static Image[] backImages    = new Image[9];
	/**
	 * Battle figures. A player unit uses heroOrder times 6 plus its pose, an enemy enemyImageBase
	 * of its pattern plus its pose; CHA_SIZES holds one width and height pair per image, read at
	 * index << 1 and (index << 1) + 1.
	 */
	private static Image[] chaImages     = new Image[45];
	/**
	 * Map tiles, indexed directly by tile values 0 to 11 once drawScreen has folded 12 and 13 into
	 * 11 and replaced overlay tiles by the tile below them.
	 */
	private static Image[] mapImages     = new Image[12];
	/**
	 * Map sprites: 0 to 15 are walking frames, eight per hero (direction plus blinkPhase), 16 and
	 * 17 a fallen hero, and 18 to 25 the animated overlay tiles with two frames each.
	 */
	private static Image[] mchaImages  = new Image[26];
	/**
	 * Battle effects: heroOrder * 2 + blinkPhase while flags bit 0 is set, 4 + flashPhase for
	 * enemy pattern 0 while bit 1 is set, 6 or 7 for pattern 5 and 8 or 9 for pattern 6, and 10
	 * for the extra image of pattern 6.
	 */
	private static Image[] effectImages = new Image[11];

	//////////////////////////////////////////////////////////////////////////////////////
	// Sizes of the back images, width then height (18 entries)
	private static final int[] BACK_SIZES = {
		176, 31, 176, 48, 176, 64, 176, 64, 176, 208, 176, 64, 176, 48, 66, 48, 176, 68
	};

	//////////////////////////////////////////////////////////////////////////////////////
	// Sizes of the cha images, width then height (90 entries)
	private static final int[] CHA_SIZES = {
		50, 66, 64, 66, 48, 64, 50, 64, 54, 64,
		66, 64, 68, 68, 96, 64, 68, 68, 68, 68,
		68, 68, 96, 72, 68, 68, 68, 68, 96, 64,
		68, 68, 68, 68, 68, 68, 96, 72, 68, 68,
		50, 64, 64, 64, 50, 64, 50, 64, 50, 64,
		64, 64, 52, 64, 64, 64, 50, 68, 48, 64,
		52, 64, 64, 64, 48, 70, 64, 68, 54, 68,
		48, 66, 48, 64, 64, 72, 64, 72, 48, 72,
		80, 72, 54, 72, 52, 72, 58, 72, 64, 72
	};

	//////////////////////////////////////////////////////////////////////////////////////
	// Sizes of the effect images, width then height (22 entries)
	private static final int[] EFFECT_SIZES = {
		73, 75, 79, 80, 25, 50, 25, 50, 25, 50,
		25, 50, 58, 66, 59, 66, 86, 86, 91, 90,
		128, 60
	};

	//////////////////////////////////////////////////////////////////////////////////////
	// Sprite data table (90 entries)
	private static final int[] SPRITE_TIMES = {
		309, 469, 723, 601, 593, 255, 340, 358, 520, 358,
		353, 397, 393, 476, 595, 449, 470, 484, 689, 462,
		480, 600, 460, 470, 487, 693, 385, 490, 383, 373,
		394, 491, 381, 441, 377, 370, 403, 457, 428, 483,
		446, 426, 447, 600, 452, 195, 192, 378, 371, 249,
		245, 159, 169, 178, 195, 219, 224, 198, 169, 182,
		180, 204, 172, 225, 227, 225, 223, 226, 219, 233,
		227, 243, 241, 250, 248, 249, 240, 248, 240, 179,
		181, 232, 232, 247, 245, 246, 246, 259, 258, 1030
	};

	//////////////////////////////////////////////////////////////////////////////////////
	// Game constants
	private static final int LIMIT_TIME = 31709;

	//////////////////////////////////////////////////////////////////////////////////////
	// Byte size of each map record in /map (5 entries)
	private static final int[] MAP_SIZES = { 578, 578, 486, 578, 531 };

	private static final byte PHASE_START       =   0;
	private static final byte PHASE_RUN         =   7;
	private static final byte PHASE_PAUSE      =  45;
	private static final byte PHASE_END        =  51;
	private static final byte PHASE_FINAL      =  63;
	private static final byte PHASE_LAST       =  89;

	private static final byte FRAME_IDLE      =  0;
	private static final byte FRAME_WALK_1    =  1;
	private static final byte FRAME_WALK_2    =  2;
	private static final byte FRAME_3      	=  3;
	private static final byte FRAME_COUNT   	=  4;
	private static final byte FRAME_5         =  5;
	private static final byte FRAME_6     	=  6;
	private static final byte FRAME_7         =  7;
	private static final byte FRAME_8      	=  8;
	private static final byte FRAME_18      	= 18;

	private static final byte STATE_NORMAL          =   0;
	private static final byte STATE_PAUSED          =   1;
	private static final byte STATE_2               =   2;
	private static final byte STATE_3               =   3;
	private static final byte STATE_4               =   4;
	private static final byte STATE_5               =   5;
	private static final byte STATE_6               =   6;
	private static final byte STATE_LEVEL             =   7;
	private static final byte STATE_8             =   8;
	private static final byte STATE_9              =   9;
	private static final byte STATE_OVER               =  10;
	private static final byte STATE_11               			=  11;

	private static final byte MOVE_0     =  0;
	private static final byte MOVE_1        =  1;
	private static final byte MOVE_2		 =  2;
	private static final byte MOVE_3     =  3;
	private static final byte MOVE_4         =  4;
	private static final byte MOVE_5			=  5;
	private static final byte MOVE_6    =  6;
	private static final byte MOVE_7      =  7;
	private static final byte MOVE_8     =  8;
	private static final byte MOVE_9 			=  9;
	private static final byte MOVE_10 			=  10;

	private static final byte ICON_1        =  1;
	private static final byte ICON_2  		=  2;
	private static final byte ICON_3     =  3;
	private static final byte ICON_4      =  4;

	private static final byte stateIdle   		=  0;
	private static final byte stateActive       =  1;
	private static final byte stateAim 		=  2;
	private static final byte stateAttack   =  3;
	private static final byte stateGuard	 			=  5;
	private static final byte stateHit               =  6;
	private static final byte stateDie     =  7;
	private static final byte stateWin     =  8;
	private static final byte stateLose  		=  9;
	private static final byte stateRest   		=  10;
	private static final byte stateEnd   		=  11;
	private static final byte stateExit   =  11;
	private static final byte stateX12           =  12;
	private static final byte stateX13           =  13;
	private static final byte stateX14         =  14;
	private static final byte stateX17         =  17;
	private static final byte stateX20             =  20;
	private static final byte stateX21               			=  21;
	private static final byte stateX22     =  22;
	
	private static final byte SLOT_0 				=  0;
	private static final byte SLOT_1 					=  1;
	private static final byte SLOT_2 		=  2;

	private static final byte VALUE_0 								=  0;
	private static final byte VALUE_10 					=  10;
	private static final byte VALUE_16 			=  16;
	private static final byte VALUE_22     			=  22;
	private static final byte VALUE_28       			=  28;
	private static final byte VALUE_38 			=  38;
	private static final byte VALUE_48   								=  48;
	private static final byte VALUE_59 					=  59;
	private static final byte VALUE_68          			=  68;
	private static final byte VALUE_98 			=  98;

	private static final byte timeLimit  			= 120;

	private static final byte KIND_0 		=  0;
	private static final byte KIND_1     			=  1;
	private static final byte KIND_3   =  3;
	private static final byte KIND_6 			=  6;
	private static final byte KIND_7 				=  7;
	private static final byte MODE_0 = 	0;
	private static final byte MODE_1 = 	1;
	private static final byte KIND_A = 	0;
	private static final byte KIND_B = 	1;
	private static final byte KIND_C = 	2;
	private static final byte KIND_D = 	3;
	private static final byte KIND_E = 	4;
	private static final byte KIND_F = 	5;
	private static final byte KIND_G = 	6;
	private static final byte KIND_H = 	7;
	private static final byte KIND_I = 	8;
	private static final byte KIND_J = 	9;
	private static final byte KIND_K = 	10;
	private static final byte KIND_L = 	11;

	private static final byte TYPE_0   =  0;
	private static final byte TYPE_1  				=  1;
	private static final byte TYPE_2          			=  2;
	private static final byte TYPE_3 				=  3;
	private static final byte TYPE_4   =  4;
	private static final byte TYPE_5 					=  5;
	private static final byte TYPE_6  			=  6;
	
	private static final byte GROUP_A = 0;
	private static final byte GROUP_B = 1;
	private static final byte GROUP_C = 2;
	private static final byte GROUP_D = 3;
	private static final byte GROUP_E = 4;
	private static final byte GROUP_F = 5; 
	private static final byte GROUP_G = 6; 
	private static final byte GROUP_H = 7; 
	private static final byte GROUP_I = 8; 
	
	private static final byte GROUP_J = 0;
	private static final byte GROUP_K = 2;
	private static final byte GROUP_L = 4;
	private static final byte GROUP_M = 6;

	//////////////////////////////////////////////////////////////////////////////////////
	// Numeric constants
	private static final int ZERO         =   0;
	private static final int COLOR_WHITE      = 0xffffff;
	private static final int COLOR_GREY      = 0x808080;  // 128, 128, 128
	private static final int COLOR_BROWN     = 0xA52A2A;  // 165, 42, 42
	private static final int COLOR_CREAM        = 0xFFF8DC;  // 255, 248, 220
	private static final int COLOR_GREEN       = 0x008000;
	private static final int COLOR_LAVENDER      = 0xF28CBB;  // 242, 140, 187
	private static final int COLOR_DARK   = 0x880641;  // 136, 6, 65
	private static final int COLOR_MAGENTA      = 0xff00ff;
	private static final int COLOR_PINK      = 0xF6164F;  // 246, 22, 79

	private static final int MAX_TIME     = 99999;

	//////////////////////////////////////////////////////////////////////////////////////
	// Canvas dimension lookups
	private final int canvasWidth = getWidth();
	/**
	 * Field initialisers run in declaration order, so canvasWidth and canvasHeight are read from
	 * getWidth and getHeight before offsetX, offsetY, centerX and centerY below use them; moving
	 * those fields above would leave them computed from zero.
	 */
	private final int canvasHeight = getHeight();

	/**
	 * Logical panel size; the same 176 and 208 appear in BACK_SIZES.
	 */
	private static final int PANEL_WIDTH   = 176;
	private static final int PANEL_HEIGHT   = 208;

	/**
	 * Left edge of the centred panel. On a screen narrower than 176 the value is negative: a width
	 * of 170 gives -6 >> 1 = -3, and drawing is shifted left to match.
	 */
	private final int offsetX    = (this.canvasWidth - PANEL_WIDTH) >> 1;
	/**
	 * Top edge of the panel; a 320-pixel-high screen gives (320 - 208) >> 1 = 56.
	 */
	private final int offsetY    = (this.canvasHeight - PANEL_HEIGHT) >> 1;
	/**
	 * Screen centres used for the loading text, messages, card boxes and the game-over letters,
	 * unlike offsetX and offsetY which place content relative to the panel.
	 */
	private final int centerX   = this.canvasWidth  >> 1;
	private final int centerY  = this.canvasHeight >> 1;

	//////////////////////////////////////////////////////////////////////////////////////
	// Lookup tables
	private static final byte[] cardPoses = {
			1, 2, 5, 6, 3, 
			3, 3, 4, 4
	};

	/**
	 * Nine entries, like cardPoses. Indexes 0 to 2 map to 0, 3 to 5 map to 1, 6 and 7 map to 2,
	 * and 8 maps to 3.
	 */
	private static final int[] overlayFrames = {
			0, 0, 0, 
			1, 1, 1, 
			2, 2, 3
	};

	/**
	 * One row per backdrop value passed to startBattle, each naming three backImages drawn in
	 * order as parts 0, 1 and 2. Layer 4 as part 0 is drawn at y 0 with images 8 and 7 laid over
	 * it, and layer 6 as part 1 at y 96.
	 */
	private static final byte[][] backdropLayers = {
			{  4,  6,  1 }, {  5,  2, 0 },
			{  4,  2, 0 }, {  4,  3, 0 }
	};

	/**
	 * Seven entries, as in enemyImageBase; neither table decreases along its index.
	 */
	private static final byte[] enemySkills = {
			3, 5, 5, 6, 6, 7, 9
	};

	/**
	 * First chaImages index of each enemy pattern, to which the pose is added: pattern 3 in pose 2
	 * uses image 26 + 2 = 28.
	 */
	private static final byte[] enemyImageBase = {
			13, 20, 20, 26, 26, 32, 39
	};

	/**
	 * Two enemy patterns per battle number, read at (battle << 1) + slot; -1 leaves that slot
	 * empty. Battle 2 gives patterns 1 and 1, two enemies, while battle 7 gives pattern 6 alone.
	 */
	private static final byte[] spawnPairs = {
			 0, -1,  1, -1,  1,  1, 
			 2,  2,  3,  3,  4,  3, 
			 5, -1,  6, -1
	};

	/**
	 * Byte lengths of the three sections of trop.txt stored back to back; loadText adds up the
	 * earlier ones to skip to the section loadStage asks for.
	 */
	private static final int[] tropSizes = {
			938, 791, 581
	};

	/**
	 * Card codes that a special command puts into all three card slots of its side, read at row
	 * commands - 1; there are ten rows, one per skillNames entry.
	 */
	private static final int[][] skillCards = {
			{  2,  2, 2 }, {  2,  2, 2 }, 
			{  0,  0, 2 }, {  3,  3, 3 }, 
			{  5,  0, 2 }, {  5,  0, 2 }, 
			{  5,  0, 2 }, {  3,  3, 3 }, 
			{  2,  2, 2 }, {  2,  2, 2 }
	};

	/**
	 * Five entries, the same count as stageNames and MAP_SIZES.
	 */
	private static final int[] mapWidths = {
			24, 24, 22, 24, 23
	};

	/**
	 * Starting stats, 11 columns each, copied whole into unitStats rows. Rows 0 and 1 are the two
	 * heroes, and row 1 + pattern an enemy, so row 1 serves both hero 1 and pattern 0. Column 0
	 * acts as the level, 1 as current HP, 2 as a 0 to 100 gauge, 3 as maximum HP, 4 to 8 as values
	 * for damage and choices, 9 as a reach term and 10 as a status code.
	 */
	private static final int[][] unitTemplates = {
			{  0, 100,   0, 100,  8,  8,  8,  8, 12, 2, 0 },
			{  0, 120,   0, 120, 10,  9,  9,  9, 10, 3, 0 },
			{  0, 100,   0, 100,  9,  8,  9,  8,  6, 2, 0 },
			{  2, 160, 100, 160, 14, 14, 15, 15, 16, 2, 0 },
			{  4, 240, 100, 240, 24, 24, 22, 20, 22, 2, 0 },
			{  7, 520, 100, 520, 42, 42, 38, 30, 38, 2, 0 },
			{  9, 720, 100, 720, 46, 44, 50, 50, 52, 2, 0 },
			{ 10, 830, 100, 830, 52, 50, 56, 56, 58, 2, 0 }
	};

	/**
	 * Has no initializer, so it stays null until assigned; the same holds for stageLines,
	 * mapTiles and font.
	 */
	private static String[] dialogLines ;
	/**
	 * Byte length of the one section of com.txt, which the loading screen reads into dialogLines.
	 */
	private static final int[] comSizes = { 6526 };

	//////////////////////////////////////////////////////////////////////////////////////
	// UI 文本
	private static final String[] skillNames = {
	    "圣剑镇魂", "九天回魂", "绝命升龙", "霸王枪斩",
	     "魔魅杀斩", "魔神罗刹",
	     "魔炎狱动", "吸星大法", "式神翔破", "阴阳气唱"
	};

	/**
	 * Nine entries, the same count as fullNames. Each entry is a part of the fullNames entry at
	 * the same index, so the two arrays must be edited together.
	 */
	private static final String[] shortNames = {
	    "唐斩", "唐斩", "司徒", "杂兵", "哨兵", "兵队长",
	    "护法", "教主", "晴明"
	};

	/**
	 * Rows 3, 4 and 10 read skillNames and shortNames, so both arrays must stay declared above
	 * this one.
	 */
	private static final String[][] menuItems = {
	    { "开始游戏start", "继续游戏continue", "游戏设置setting", "游戏帮助help", "退出游戏exit" },
	    { "攻击", "防御", "移动", "必杀", "换人" },
	    { "近身", "远离" },
	    { skillNames[0], skillNames[1] },
	    { skillNames[2], skillNames[3] },
	    { "开始", "返回" },
	    { "住宿", "记录", "离开" },
	    { "武器", "防具", "离开" },
	    { "复活", "修炼", "离开" },
	    { "是\u3000", "不是" },
	    { shortNames[1], shortNames[2] },
	    { "腕力", "耐久", "智力" }
	};

	/**
	 * Indexed by level; entries from 10 up are reached through the +1 shifts in drawScreen and,
	 * for enemy patterns 5 and 6, as 12 + (pattern - 5).
	 */
	private static final String[] rankNames = {
	    "初级", "二级", "三级", "四级", "五级", "六级", "七级", "八级", "九级", "十级",
	    "龙神", "鬼神", "魔神", "阴阳師"
	};

	/**
	 * Indexed by forgeLevels, which update stops at 9, so the last entry is the highest level ever
	 * shown.
	 */
	private static final String[] numeralNames = {
	    "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"
	};

	/**
	 * The player side reads heroOrder[0] + nameOffset, the enemy side currentPattern + 2.
	 */
	private static final String[] fullNames = {
	    "唐斩", "唐斩", "司徒风云", "魔教杂兵", "魔教哨兵", "魔教兵队长",
	    "魔教护法", "魔教教主", "安倍晴明"
	};

	/**
	 * One per mapIndex, shown in the message band each time a map is entered.
	 */
	private static final String[] stageNames = {
	    "长安", "洛阳", "关口", "教坛", "魔教教殿"
	};

	/**
	 * Indexed [item][hero]: item 0 or 1 from the forge menu choice, hero 0 or 1.
	 */
	private static final String[][] equipmentNames = {
	    { "圣剑", "金枪" },
	    { "软甲", "玉衣" },
	};

	//////////////////////////////////////////////////////////////////////////////////////
	// Runtime state
	private static int[] unitX   = new int[4];
	/**
	 * Live stats in the unitTemplates column layout. Rows 0 and 2 are the player's active and
	 * reserve unit, rows 1 and 3 the enemy's; swapUnits exchanges row i with i + 2. Outside battle
	 * row 0 belongs to hero 0 and row 2 to hero 1, which is the layout the save and status screen
	 * rely on.
	 */
	private static int[][] unitStats = new int[4][11];
	/**
	 * Pose per unit slot, added to the slot's chaImages base; the shown code sets values from 0 to
	 * 6.
	 */
	private static int[] poses   = new int[4];
	/**
	 * Value of the pink bar drawn behind each HP bar; 0 while no drain is being shown.
	 */
	private static int[] shownHp       = new int[4];
	/**
	 * Three card codes per side for the round. The player's come from menu 1 choices or, from menu
	 * 2, as 5 and 6; code 8 is forced by status effects and knockouts, deals no damage and makes
	 * damage taken half again as large. Codes index cardPoses, so they stay within 0 to 8.
	 */
	private static int[][] handCards = new int[2][3];
	/**
	 * Slots left on the status code in column 10 of each side's active row; counted down at tick 1
	 * of every slot.
	 */
	private static int[] effectTimers       = new int[2];

	/**
	 * Pixels per step while a side swaps its active and reserve units, a quarter of their
	 * distance; set back to 0 when the swap completes at tick 5.
	 */
	private static int[] swapSteps = new int[2];
	/**
	 * True when the side has a second unit in row side + 2. For the player it also adds the last
	 * entry of battle menu 1 and makes the reserve's figure and bars appear.
	 */
	private static boolean[] hasReserve = new boolean[2];
	/**
	 * Win counter shown on the results and status screens, stopped at 1000 and saved with the
	 * game.
	 */
	private static int battleWins;

	/**
	 * Map pixel positions of the leader [0] and the follower [1]; each step places the follower 32
	 * pixels behind the leader, or 16 when the tile behind is not walkable.
	 */
	private static int[] charX    = new int[2];
	private static int[] charY   = new int[2];
	/**
	 * Direction per character as a sprite offset: 0 up, 2 down, 4 left, 6 right, each the first of
	 * a two-frame walking pair in mchaImages.
	 */
	private static int[] charDir        = new int[2];
	/**
	 * Toggled by each map step and, while flags bit 0 is set, by the flash timer; it picks the
	 * second frame of a sprite pair.
	 */
	private static int blinkPhase;
	/**
	 * Hides both map characters when a shop or edge transition starts and shows them again on the
	 * new map.
	 */
	private static boolean partyVisible;
	/**
	 * Experience needed for the next level per hero; starts at 16 and grows by (level + 2) * 8 for
	 * each level gained.
	 */
	private static int[] nextLevelExp       = new int[2];
	/**
	 * Forge level per hero and item [hero][item], 0 to 9, raised in the forge and saved.
	 */
	private static int[][] forgeLevels = new int[2][2];
	/**
	 * Which hero fills each player slot; resetState sets 0 and 1. heroOrder[0] picks the walking
	 * sprites, battle figures, name, effect images and special submenu.
	 */
	private static int[] heroOrder   = new int[2];
	/**
	 * Experience per hero, capped at 999 each time battle experience is added.
	 */
	private static int[] experience        = new int[2];
	/**
	 * 0 until the stage 1 scroll text ends, then 1; added to heroOrder[0] to pick the player's
	 * name in fullNames.
	 */
	private static int nameOffset;
	/**
	 * Spent in the shops and raised by battle rewards, capped at 9999 when a reward is added.
	 */
	private static int gold;
	/**
	 * Enemy pattern of enemy slots 1 and 3 (entries 0 and 1). It indexes enemySkills,
	 * enemyImageBase, fullNames from 2 and unitTemplates from 1; the scripted scenes also set it
	 * directly.
	 */
	private static int[] currentPattern = new int[2];
	/**
	 * Experience and gold granted on a win, set by startBattle and shown on the results screen.
	 */
	private static int expGain;
	private static int rewardGold;
	/**
	 * -1 until rolled. update rolls 0 to 9 each time the inn's confirm menu opens, and fadeIn
	 * turns a 0 into the night block 120 once the stay fades out.
	 */
	private static int nightRoll;
	/**
	 * Gauge points taken by command 10, which enemy pattern 6 adds back to its own gauge at the
	 * next round end.
	 */
	private static int bonusPoints;
	/**
	 * Height of the message band; updateState grows it by 8 per tick up to 40, and no phase logic
	 * runs until it gets there.
	 */
	private static int introTimer;
	/**
	 * Message countdown; updateState lowers it by 2 per tick, and drawMessage draws only while it
	 * is above 0.
	 */
	private static int delayTimer;
	/**
	 * Cards chosen this turn, 0 to 3; reaching 3 opens the start-or-back menu.
	 */
	private static int cardCount;
	/**
	 * Sub-step within the current card slot; resolution acts at 1, 3, 5 and 8 and sets it back to
	 * 0 at 8.
	 */
	private static int stepTick;
	/**
	 * Card slot being resolved, 0 to 2; reaching 3 ends the round.
	 */
	private static int cardSlot;
	/**
	 * Countdown of the results screen from 24, and the circle's x centre in battle states 7 and 8.
	 */
	private static int cursorRow2;
	/**
	 * Special command per side: 0 for none, otherwise skillCards row + 1 and skillNames index + 1.
	 */
	private static int[] commands = new int[2];
	/**
	 * Vertical offset of the whole battle scene in pixels; 208 places it fully below the panel.
	 */
	private static int sceneY;
	/**
	 * 0 when the scene is still, 1 while it slides in, 2 while it slides out.
	 */
	private static int sceneSlide;
	/**
	 * Shows the names, ranks, HP and gauge bars in battle.
	 */
	private static boolean barsVisible;
	/**
	 * Row of backdropLayers used for the current battle.
	 */
	private static int backdrop;
	/**
	 * Reach term between the fighters: ((unitX[1] - unitX[0]) >> 4) minus both column-9 values; a
	 * side can strike when advantage minus its own column 9 is 0 or less. Units at 48 and 112 give
	 * 64 >> 4 = 4, minus 2 + 2 = 0, so both reach.
	 */
	private static int advantage;
	/**
	 * Tile grid of the current map, row-major, mapWidths[mapIndex] tiles per row; rebuilt by
	 * loadMap and patched in place after a won fight.
	 */
	private static int[] mapTiles;
	/**
	 * Current map, 0 to 4; it indexes mapWidths, MAP_SIZES, stageNames and the capturedMask bits.
	 */
	private static int mapIndex;
	/**
	 * Tile column and row at the view's top-left corner, moved one tile at a time by the walking
	 * handlers.
	 */
	private static int viewCol;
	private static int viewRow;
	/**
	 * Pixel scroll within the current tile in steps of 16; two steps fold into viewCol or viewRow
	 * and the offset returns to 0.
	 */
	private static int viewX;
	private static int viewY;
	/**
	 * Tiles last probed by the walking or confirm code; shared scratch that each probe overwrites
	 * before reading.
	 */
	private static int cornerTileA;
	private static int cornerTileB;
	/**
	 * Walk-in animation: 1 enters from the bottom edge moving up, 2 from the top moving down, 0
	 * none.
	 */
	private static int slideIn;
	/**
	 * One bit per map, read only for maps 0 to 2, set after the fight on tile 21 is won, so
	 * loadMap turns that tile into plain ground.
	 */
	private static int capturedMask;
	/**
	 * Cost of the pending shop action, compared with gold when the player confirms.
	 */
	private static int price;
	/**
	 * Page of the status screen, toggled by the up and down keys.
	 */
	private static int detailMode;
	/**
	 * Hero shown on the status screen, toggled by the left and right keys.
	 */
	private static int statusHero;
	/**
	 * Bit 0 makes the flash timer toggle blinkPhase and bit 1 flashPhase; in battle the same bits
	 * also show the effect images.
	 */
	private static int flags;
	/**
	 * Interval in milliseconds of the flash timer driven by flags.
	 */
	private static int timer;
	/**
	 * Sub-mode of the current phase. On the map 0 means walking and 1 a menu; in battle it runs 0
	 * to 11 through messages, commands, resolution and scripted scenes; on the results screen its
	 * bits mark which heroes gained a level.
	 */
	private static int battleState;
	/**
	 * Menu stack of up to four levels indexed by menuLevel: the selected item, the menuItems row
	 * and the lowest item the choice wraps to, which openMenu and resetState set to 0.
	 */
	private static int[] choiceResult    = new int[4];
	private static int[] menuKind        = new int[4];
	private static int[] menuFirstChoice = new int[4];
	/**
	 * Top open level of the menu stack; openMenu sets it and the back command lowers it.
	 */
	private static int menuLevel;
	/**
	 * Number of items in the top menu, the upper wrap limit used by the move handlers.
	 */
	private static int menuItemCount;
	/**
	 * True while a dialog box is open; walking, menus and most battle steps wait while it is set.
	 */
	private static boolean busy;
	/**
	 * The dialogLines index of the current line is dialogBase + dialogEntry + lineIndex:
	 * dialogBase selects a block, dialogEntry a place in it, and update's closing code switches on
	 * both.
	 */
	private static int dialogBase;
	private static int dialogEntry;
	/**
	 * 1-based page of the current line, two display rows per page, and the page count computed
	 * when the line was loaded.
	 */
	private static int dialogLine;
	private static int dialogLineCount;
	/**
	 * Lines of the trop.txt section shown by the scroll text; released when the scroll ends.
	 */
	private static String[] stageLines;
	/**
	 * Character index in each stage line where the first scroll column starts; moves back by 2
	 * each time the text wraps.
	 */
	private static int dialogCharOffset;
	/**
	 * Section of trop.txt being shown; picks what happens when the scroll ends.
	 */
	private static int currentStage;
	private static Font font;
	/**
	 * Set once in the constructor from font; charWidth is at least 12 and charsPerLine is 176 /
	 * charWidth.
	 */
	private static int fontHeight;
	private static int charWidth;
	private static int charsPerLine;
	/**
	 * Lines of the current dialog block already shown.
	 */
	private static int lineIndex;
	/**
	 * Shared text buffer: dialog lines, message text and card letters all pass through it, so
	 * drawing the card boxes or the game-over screen overwrites whatever it held.
	 */
	private static String currentText;
	/**
	 * Reused scratch: the scroll position in phase 2, the circle radius in battle states 7 and 8,
	 * and x and y drawing cursors for the bars, results and status screens.
	 */
	private static int scrollMinX;
	private static int scrollMinY;
	/**
	 * Screen being run: 0 loading, 1 title, 2 scroll text, 3 map, 4 battle, 5 results, 6 status, 7
	 * game over, 8 end, 9 settings, 10 help, 11 in-game menu.
	 */
	private static int phase;
	/**
	 * [0] is set when fadeIn finishes and [1] when fadeOut finishes. clearFlags clears both to
	 * start a transition, and updateState and update do nothing until [1] is set again.
	 */
	private static boolean[] fadeDone = new boolean[2];
	/**
	 * dispatchEnabled lets the direction keys reach the move handlers; actionEnabled lets the
	 * confirm key reach update.
	 */
	private static boolean dispatchEnabled;
	private static boolean actionEnabled;
	/**
	 * Roll from 0 to 31 that planEnemyMove compares with fixed thresholds to pick the enemy's
	 * card.
	 */
	private static int randomRoll;
	/**
	 * Second animation frame flag, toggled by flags bit 1 and added to overlay and effect image
	 * indexes.
	 */
	private static int flashPhase;
	/**
	 * Fade level 0 to 255, changed by 32 per frame: eight calls of fadeIn reach 255 (the eighth
	 * gives 256, clamped) and eight of fadeOut reach 0.
	 */
	private static int fade;
	Random random = new Random();
	/**
	 * Times of the last tick, flash toggle and animation step, compared with
	 * System.currentTimeMillis.
	 */
	private static long lastTickTime;
	private static long lastFlashTime;
	private static long lastStepTime;
	
	/**
	 * Held open only inside saveRecords and loadRecords, which close it in their finally blocks.
	 */
	private RecordStore recordStore = null;
	
	/**
	 * [0] lets key -6 open the in-game menu, [1] lets key -7 step back through handleCommand.
	 */
	public static boolean[] softKeyEnabled	= new boolean[2];
	
	/**
	 * Toggled in settings; playMusic starts or stops the player to match on every pass of the
	 * loop.
	 */
	boolean soundOn = true;
	
	/**
	 * 1-based help page; eight helpText lines per page, so its 18 lines give pages 1 to 3.
	 */
	int helpPage = 1;

	/** 操作说明与版权信息文本。 */
	String[] helpText = {"左软键：游戏中调", "出菜单。",
	        "右软键：游戏战斗", "中命令取消。",
	        "方向键上下左右或", "数字键2、8、4",
	        "、6：控制人物上下", "左右走动。",
	        "数字键5：确定。", "方向键：控制菜单",
	        "光标移动。", "版权所有：示例工作室",
	        "发行商:", "样例传媒", "客服电话:", "000-00000000",
	        "客服E-mail:", "support@mail.example"};

	private static int[] counters = new int[2];
	private static int floorOffset;
	private static final byte maxPhase = 7;
	private static final byte DIR_DOWN = 0;
	private static final int MAX_TILE_VALUE = 32768;
	private static final byte BAR_HEIGHT = 3;
	private static final byte MAX_LEVEL = 7;
	private static final byte STATE_PLAYER_DIE = 10;

	/**
	 * Logo image shown during start-up; set to null before the title images load.
	 */
	private static Image logo = null;
	/**
	 * Set by handleCommand type 1; run's loop ends on its next test.
	 */
	boolean exitRequested = false;
	/**
	 * Phase that key -7 returns to when it leaves settings or help.
	 */
	byte returnPhase;
	/**
	 * Selected row 0 to 4 of the in-game menu; row 0 opens the status screen, rows 1 to 4 reuse
	 * title menu texts.
	 */
	byte gameMenuRow;
	/**
	 * Set by hideNotify; run then only draws the pause screen, and keyPressed waits for key -7.
	 */
	boolean paused = false;
	/**
	 * Looping MIDI player created by loadMusic; stays null if creation fails, which playMusic and
	 * hideNotify check.
	 */
	public static Player musicPlayer = null;

    /**
     * Measures the small system font once: charWidth is the width of one wide sample character,
     * raised to at least 12, and charsPerLine how many fit across 176 pixels, 14 at width 12. The
     * back buffer is sized to the whole canvas.
     */
    public GameCanvas(Display display, kengo2_p3 midlet) {
        this.display = display;
        this.midlet = midlet;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        // Dialog paging and the scroll columns assume every character has this width.
        charWidth = font.charWidth('\u674e');
        if (charWidth < 12)
            charWidth = 12;
        charsPerLine = PANEL_WIDTH / charWidth;
        currentText = "";
        // Both fade flags start true so no transition runs until the first clearFlags.
        for (int i = 1; i >= 0; i--)
            fadeDone[i] = true;
        this.backBuffer = Image.createImage(this.canvasWidth, this.canvasHeight);
        this.graphics = this.backBuffer.getGraphics();
    }

    /**
     * Loads /name.png from the application's resources; any exception leaves the result null, and
     * the caller stores that null into its array.
     */
    private Image loadImage(String name, int width, int height) {
        Image image = null;
        try {
            image = Image.createImage("/" + name + ".png");
        } catch (Exception exception) {
        }
        return image;
    }

    private void drawSprite(Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor, boolean flipX, boolean flipY) {

        // Centred on (x, y) plus half the image size, so (x, y) is the top-left
        // corner inside the centred area. For a 176-wide image at x 0 on a 240-wide screen
        // (offsetX 32), the centre lands at 32 + 88 = 120.
        this.graphics.drawImage(image, this.offsetX + x + (image.getWidth() >> 1), this.offsetY + y + (image.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * loadRecords must read fields in this exact order: unitStats rows 2 then 0, each from column
     * 10 down to 0 (22 ints). Next, for i = 1 then 0: nextLevelExp, experience, forgeLevels[i][1] and
     * [i][0] (8 ints). Last come gold, battleWins, mapIndex, capturedMask and nameOffset. The
     * total is 35 ints, or 140 bytes.
     */
    private boolean saveRecords() {
        try {
            // The second argument creates the store on the first save.
            recordStore = RecordStore.openRecordStore("RMSSave", true);
            byte recordId = 1;

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            int i;
            // Rows 2 then 0 are written, the two heroes' own rows outside battle; the enemy rows
            // are not saved.
            for (i = 2; i >= 0; i -= 2) {
                for (byte j = 10; j >= 0; j--) {
                    dataOutputStream.writeInt(unitStats[i][j]);
                }
            }
            for (i = 1; i >= 0; i--) {
                dataOutputStream.writeInt(nextLevelExp[i]);
                dataOutputStream.writeInt(experience[i]);
                for (byte j = 1; j >= 0; j--) {
                    dataOutputStream.writeInt(forgeLevels[i][j]);
                }
            }
            dataOutputStream.writeInt(gold);
            dataOutputStream.writeInt(battleWins);
            dataOutputStream.writeInt(mapIndex);
            dataOutputStream.writeInt(capturedMask);
            dataOutputStream.writeInt(nameOffset);
            // Closing the DataOutputStream flushes it into the byte array before toByteArray reads
            // it.
            dataOutputStream.close();
            byteArrayOutputStream.close();
            byte[] data = byteArrayOutputStream.toByteArray();
            // In a new store the first added record gets id 1, which setRecord overwrites and
            // loadRecords reads. Free space is checked only for that first add; a store that
            // cannot be written returns false as well.
            if (recordStore.getNumRecords() == 0) {
                if (recordStore.getSizeAvailable() < data.length)
                    return false;
                recordStore.addRecord(data, 0, data.length);
            } else {
                // Later saves overwrite record 1 in place, so the store never grows past one
                // record.
                recordStore.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception exception) {
            return false;
        } finally {
            // Runs on every exit from the try, including the early false return when space is
            // short.
            if (recordStore != null)
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {}
        }
        return true;
    }

    /**
     * Returns false when the store cannot be opened, holds no record or cannot be read whole. The
     * finally block still closes a store that was opened.
     */
    private boolean loadRecords() {
        try {
            // false here means a store that does not exist throws, and the catch turns that into a
            // false result.
            recordStore = RecordStore.openRecordStore("RMSSave", false);
            if (recordStore.getNumRecords() == 0)
                return false;
            // Reads record 1, the one saveRecords writes; a record shorter than 140 bytes makes a
            // readInt throw, which returns false.
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // hasReserve[0] stays true only if both stored rows have unitStats[i][1] above zero.
            hasReserve[0] = true;
            int i;
            for (i = 2; i >= 0; i -= 2) {
                for (byte j = 10; j >= 0; j--) {
                    unitStats[i][j] = dataInputStream.readInt();
                }
                if (unitStats[i][1] <= 0)
                    hasReserve[0] = false;
            }
            for (i = 1; i >= 0; i--) {
                nextLevelExp[i] = dataInputStream.readInt();
                experience[i] = dataInputStream.readInt();
                for (byte j = 1; j >= 0; j--) {
                    forgeLevels[i][j] = dataInputStream.readInt();
                }
            }
            gold = dataInputStream.readInt();
            battleWins = dataInputStream.readInt();
            mapIndex = dataInputStream.readInt();
            capturedMask = dataInputStream.readInt();
            nameOffset = dataInputStream.readInt();
            dataInputStream.close();
            byteArrayInputStream.close();
            // The loaded mapIndex and capturedMask decide which map and which fight tiles loadMap
            // builds, so it runs after both are read.
            loadMap();
        } catch (Exception exception) {
            return false;
        } finally {
            /* 从未打开过存档时返回 false */
            if (recordStore == null)
                return false;
            try {
                recordStore.closeRecordStore();
            } catch (Exception exception) {}
        }
        return true;
    }

    /**
     * Called by drawScreen each frame until fadeDone[0] is set. It paints black, and once fade
     * reaches 255 it finishes the transition started by clearFlags: it picks the next phase from
     * the current one and loads or releases what that phase needs.
     */
    private void fadeIn() {
        /* 过渡计数递增至 255 后显示载入提示，并按当前阶段载入资源 */
        fade += 32;
        if (fade > 255)
            fade = 255;
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        if (fade == 255) {
            graphics.setColor(COLOR_WHITE);
            graphics.drawString("载入中...", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
            repaint();
            // With fadeDone[0] set, drawScreen calls fadeOut from the next frame on.
            fadeDone[0] = true;
            // battleState 0 leaves any menu mode, so the new screen starts in its plain mode.
            battleState = 0;
            // Pattern 6 switches to phase 3 with dialogBase 28 and nightRoll -1, so case 3 takes its
            // dialogBase 28 branch with dialogEntry 4. It also restores unitStats[i][1] from [i][3]
            // and clears [i][2], for rows 2 and 0 only.
            if (currentPattern[0] == 6) {
                phase = 3;
                flags |= 0x2;
                timer = 300;
                dialogBase = 28;
                nightRoll = -1;
                currentPattern[0] = 0;
                for (int i = 2; i >= 0; i -= 2) {
                    unitStats[i][1] = unitStats[i][3];
                    unitStats[i][2] = 0;
                }
            }
            switch (phase) {
                case 1:
                    // Leaving the title: memory is collected first, then the battle, effect and
                    // map images are loaded.
                    System.gc();
                    for (int m = backImages.length - 1; m >= 0; m--)
                        backImages[m] = loadImage("back" + m, BACK_SIZES[m << 1], BACK_SIZES[(m << 1) + 1]);
                    for (int m = chaImages.length - 1; m >= 0; m--)
                        chaImages[m] = loadImage("cha" + m, CHA_SIZES[m << 1], CHA_SIZES[(m << 1) + 1]);
                    for (int m = effectImages.length - 1; m >= 0; m--)
                        effectImages[m] = loadImage("effect" + m, EFFECT_SIZES[m << 1], EFFECT_SIZES[(m << 1) + 1]);
                    for (int m = mapImages.length - 1; m >= 0; m--)
                        mapImages[m] = loadImage("map" + m, 32, 32);
                    for (int m = mchaImages.length - 1; m >= 0; m--)
                        mchaImages[m] = loadImage("mcha" + m, 32, 32);
                    // A new game (title entry 0) starts with the stage 0 intro, and the phase 3
                    // setup after the switch is skipped.
                    if (choiceResult[menuLevel] == 0) {
                        loadStage(0);
                        return;
                    }
                    break;
                case 2:
                // The scroll text and the results screen both reach the map through the shared
                // setup after the switch.
                case 5:
                    break;
                case 3:
                    /* 剧情节点触发战斗，否则按角色越出画面的方向切换地图 */
                    if (dialogBase == 28) {
                        // A nightRoll of 0, rolled when the inn's confirm menu opened, turns the
                        // stay into the night block 120.
                        if (nightRoll == 0) {
                            dialogBase = 120;
                            dialogEntry = 0;
                        } else {
                            dialogEntry = 4;
                            // (random.nextInt() >>> 1) is never negative, so % 2 gives 0 or 1 and
                            // each line is chosen about half the time. The line goes to index 32,
                            // which is 28 + dialogEntry.
                            dialogLines[28 + dialogEntry] = (random.nextInt() >>> 1) % 2 == 0 ? "唐斩「呼~~~~（打呼噜）大哥~~~~呼~~~~" : "司徒「把东西放在这里吧。";
                        }
                        startDialog();
                        loadMap();
                        return;
                    }
                    // Only dialogBase 59, 60 to 97, 98 and 120 start a battle. Any other value of
                    // 59 or more returns with no action.
                    if (dialogBase >= 59) {
                        if (dialogBase == 59)
                            startBattle(1, 1);
                        if (59 < dialogBase && dialogBase < 98)
                            startBattle(3 + mapIndex, 1);
                        if (dialogBase == 98) {
                            // Battle 6 starts hidden below the panel with bars off and dialog
                            // entry 3 queued, the fighters placed at 32 and 208 for the scripted
                            // scene.
                            startBattle(6, 2);
                            sceneY = 208;
                            sceneSlide = 1;
                            actionEnabled = false;
                            barsVisible = false;
                            dialogEntry = 3;
                            unitX[0] = 32;
                            unitX[1] = 208;
                        }
                        if (dialogBase == 120)
                            startBattle(7, 3);
                        return;
                    }
                    partyVisible = true;
                    // Leaving through the top edge moves to the next map (the last of the five
                    // stays) and places both characters at y 208, facing direction 0.
                    if (charY[0] < 0) {
                        if (mapIndex < 4)
                            mapIndex++;
                        for (int m = 1; m >= 0; m--) {
                            charX[m] = 112;
                            charY[m] = 208;
                            charDir[m] = 0;
                        }
                        // Subtraction binds before the shift. For width 24, viewCol is (24 - 8)
                        // >> 1 = 8 and viewRow is 24 - 9 = 15.
                        viewCol = mapWidths[mapIndex] - 8 >> 1;
                        viewRow = mapWidths[mapIndex] - 9;
                        slideIn = 1;
                    } else if (charY[0] >= 208 + viewY) {
                        // Leaving through the bottom edge goes back one map, never below 0, and
                        // places the party at the top facing down with the view at row 0.
                        mapIndex--;
                        if (mapIndex < 0)
                            mapIndex = 0;
                        for (int m = 1; m >= 0; m--) {
                            charX[m] = 112;
                            charY[m] = viewY;
                            charDir[m] = 2;
                        }
                        viewCol = (mapIndex == 2) ? 7 : 8;
                        viewRow = 0;
                        slideIn = 2;
                    }
                    // An even map width gets a 16-pixel scroll offset and an odd one none: width
                    // 24 gives 16, width 23 gives 0.
                    viewX = 16 - (mapWidths[mapIndex] % 2 << 4);
                    viewY = 0;
                    loadMap();
                    return;
                // A transition started while phase is 4 leads to the game-over screen; a won
                // battle reaches the results screen by setting phase directly.
                case 4:
                    phase = 7;
                    return;
                // The game-over and end screens return to the title: battle images are dropped
                // before the title images load, and resetState then sets phase 1.
                case 7:
                case 8:
                    try {
                        for (int m = backImages.length - 1; m >= 0; m--)
                            backImages[m] = null;
                        for (int m = chaImages.length - 1; m >= 0; m--)
                            chaImages[m] = null;
                        for (int m = effectImages.length - 1; m >= 0; m--)
                            effectImages[m] = null;
                        for (int m = mapImages.length - 1; m >= 0; m--)
                            mapImages[m] = null;
                        for (int m = mchaImages.length - 1; m >= 0; m--)
                            mchaImages[m] = null;
                        System.gc();
                        for (int m = 0; m < titleImages.length; m++)
                            titleImages[m] = Image.createImage("/title/" + m + ".png");
                        resetState();
                    } catch (Exception exception) {
                        System.out.println("dddddddd:");
                    }
                    return;
                default:
                    return;
            }
            // Shared map entry for the title, scroll text and results: flags bit 1 with a 300 ms
            // timer animates the overlay tiles.
            phase = 3;
            flags |= 0x2;
            timer = 300;
        }
    }

    /**
     * Called by drawScreen each frame after fadeIn finishes. When fade reaches 0 it sets
     * fadeDone[1], which lets updateState and update run again, and turns the confirm key back on.
     */
    private void fadeOut() {
        /* 过渡计数递减至 0 后恢复操作 */
        fade -= 32;
        if (fade < 0)
            fade = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        if (fade == 0) {
            fadeDone[1] = true;
            fade = 0;
            actionEnabled = true;
            // A battle entered without a scene slide starts its opening message here.
            if (phase == 4 && sceneSlide == 0)
                showMessage(0, 16, "");
            // Dispatch is enabled only when not busy and no map slide-in is pending. A pending
            // slide-in keeps it off.
            if (!busy) {
                dispatchEnabled = true;
                if (slideIn > 0) {
                    dispatchEnabled = false;
                } else if (phase == 3) {
                    softKeyEnabled[0] = true;
                }
            }
        }
    }


	// 重新加载地图
	private final void loadMap() {
		// The old grid is dropped before the collection so its memory can serve the new one.
		mapTiles = null;
		DataInputStream inputStream = null; //读取资源用
		System.gc();  //清除无用的对象
		mapTiles = new int[mapWidths[mapIndex] * mapWidths[mapIndex]];
		byte[] mapData = new byte[mapTiles.length + 2];
		
		// 读取地图文件
		try {
			int calculatedOffset = 0;
			inputStream = new DataInputStream(this.getClass().getResourceAsStream("/map"));
			// 跳过前面各张地图的数据
			for (int i = mapIndex - 1; i >= 0; i--) {
				// mapIndex 2 skips 578 + 578 = 1156 bytes.
				calculatedOffset += MAP_SIZES[i];
			}
			// skip and read may take fewer bytes than asked, so both are read in full.
			inputStream.readFully(new byte[calculatedOffset]);
			// Each map record is 2 header bytes plus width squared tile bytes, e.g. 24*24+2 = 578;
			// on a read failure the rest of the buffer stays zero, so those tiles become 0.
			inputStream.readFully(mapData, 0, MAP_SIZES[mapIndex]);
		} catch (Exception ioException) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception closeException) {
				}
			}
		}

		// 前两个字节之后才是地图格子
		for (int h = mapTiles.length - 1; h >= 0; h--) {
			// The two header bytes are skipped; each tile is one signed byte.
			mapTiles[h] = mapData[2 + h];
			// Tile 21 marks a fight on maps 0 to 2; once that map's bit is in capturedMask the
			// tile becomes ground tile 0.
			if (mapTiles[h] == 21 && mapIndex <= 2) {
				if ((capturedMask & 1 << mapIndex) != 0) {
					mapTiles[h] = 0;
				}
			}
		}

		// 清理临时变量
		inputStream = null;
		System.gc();
	}
	
	// 读取文本资源的第 index 段,返回其各行
	private final String[] loadText(String name, int index, int[] sizes) {
		String text = "";
		DataInputStream inputStream = null; //读取资源用
		// Buffer the size of the section; only the length bytes actually read are decoded.
		byte[] textData = new byte[sizes[index]];

		// 读取文本文件
		try {
			int calculatedOffset = 0;
			inputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
			// 跳过前面各段的数据
			for (int i = index - 1; i >= 0; i--) {
				calculatedOffset += sizes[i];
			}
			inputStream.readFully(new byte[calculatedOffset]);
			// 读取本段,最多 sizes[index] 字节
			int length = 0;
			int count = 0;
			// Reads until the section is full or the stream ends, when read returns -1; a
			// zero-byte read just loops again.
			while (count >= 0 && length < textData.length) {
				count = inputStream.read(textData, length, textData.length - length);
				if (count > 0) {
					length += count;
				}
			}
			// On any failure text stays empty and the method returns an empty array.
			text = new String(textData, 0, length, "UTF-8");
		} catch (Exception ioException) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception closeException) {
				}
			}
		}

		// 每行以 CR LF 结束
		Vector lines = new Vector();
		int start = 0;
		// Each CR LF ends a line; text after the last CR LF is kept, and a trailing CR LF adds no
		// empty line, so "ab", CR LF, "cd" gives two lines.
		for (int end = text.indexOf("\r\n"); end >= 0; end = text.indexOf("\r\n", start)) {
			lines.addElement(text.substring(start, end));
			start = end + 2;
		}
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
	// 重置游戏状态
	private final void resetState() {
		for (int i = 3; i >= 0; i--) {
			unitX[i] = 0;
			for (int j = 10; j >= 0; j--) {
				unitStats[i][j] = 0;
			}
			poses[i] = 0;
			shownHp[i] = 0;
		}

		for (int i = 1; i >= 0; i--) {
			for (int j = 2; j >= 0; j--) {
				handCards[i][j] = 0;
			}
			effectTimers[i] = 0;
			swapSteps[i] = 0;
			hasReserve[i] = false;
		}

		// Only hero 0 starts with stats; hero 1's row 2 stays zero until the stage 1 scroll text
		// copies its template.
		System.arraycopy(unitTemplates[0], 0, unitStats[0], 0, 11);

		// Hero 0 starts with a full gauge of 100.
		unitStats[0][2] = 100;
		blinkPhase = 0;
		partyVisible = true;
		battleWins = 0;

		for (int i = 1; i >= 0; i--) {
			charX[i] = (charY[i] = (charDir[i] = 0));
			nextLevelExp[i] = 16;
			for (int j = 1; j >= 0; j--) {
				forgeLevels[i][j] = 0;
			}
			// Identity order; startBattle swaps rows 0 and 2 when heroOrder[0] is not 0.
			heroOrder[i] = i;
			experience[i] = 0;
		}
		nameOffset = 0;

		gold = 0;
		for (int i = 1; i >= 0; i--) {
			currentPattern[i] = 0;
		}
		expGain = 0;
		rewardGold = 0;

		// 夜间事件尚未掷骰
		nightRoll = -1;

		bonusPoints = 0;
		introTimer = 0;
		delayTimer = 0;
		cardCount = 0;
		stepTick = 0;
		cardSlot = 0;
		cursorRow2 = 0;

		for (int i = 1; i >= 0; i--) {
			commands[i] = 0;
		}

		sceneY = 0;
		sceneSlide = 0;
		barsVisible = false;
		backdrop = 0;
		advantage = 0;
		mapIndex = 0;

		viewRow = 0;
		viewCol = 0;
		viewY = 0;
		viewX = 0;

		cornerTileB = 0;
		cornerTileA = 0;

		slideIn = 0;
		capturedMask = 0;
		price = 0;

		// mapIndex and capturedMask were reset above, so map 0 is built with all its fight tiles.
		loadMap();

		detailMode = 0;
		statusHero = 0;
		flags = 0;
		timer = 0;
		// battleState 1 puts the title into menu mode, so the left and right keys move its choice.
		battleState = 1;

		menuLevel = 0;
		choiceResult[menuLevel] = 0;
		menuKind[menuLevel] = 0;
		menuFirstChoice[menuLevel] = 0;
		menuItemCount = 0;	

		// openMenu reads hasReserve[0], so it must come after hasReserve is cleared.
		openMenu(0, 0);

		busy = false;

		dialogBase = 0;
		dialogEntry = 0;	

		dialogLine = 0;
		dialogLineCount = 0;
		dialogCharOffset = 0;

		currentStage = 0;
		// phase 1 is the title; the loading screen relies on this to run only once.
		phase = 1;

		dispatchEnabled = true;
		actionEnabled = true;
		
		randomRoll = 0;
		flashPhase = 0;
		fade = 0;
	}
	
	// 绘制面板
	private final void drawPanel(int x, int y, int w, int h, int color) {
		// Splits a 24-bit colour into channels: cream 0xFFF8DC gives 255, 248 and 220.
		int r = (color & ~0xFFFF) >> 16;
		int g = (color & ~0xFF00FF) >> 8;
		int b = color & ~0xFFFF00;

		graphics.setColor(r, g, b);
		// Band height is h >> 3, and the loop steps by it, so h must be at least 8. Height 42
		// gives bands of 5 and a last band trimmed to 2 at row 40.
		int rowHeight = h >> 3;

		// 由上到下逐段变暗的渐变
		for (int row = 0; row <= h + rowHeight; row += rowHeight) {
			// Each band is darkened before it is filled, so even the top band is 8 darker than the
			// given colour.
			r -= 8;
			if (r < 0) {
				r = 0;
			}
			g -= 8;
			if (g < 0) {
				g = 0;
			}
			b -= 8;
			if (b < 0) {
				b = 0;
			}
			if (row + rowHeight >= h) {
				rowHeight = h - row;
			}
			graphics.setColor(r, g, b);
			graphics.fillRect(x, y + row, w, rowHeight);
			if (row + rowHeight >= h) {
				break;
			}
		}
		graphics.setColor(COLOR_BROWN);
		graphics.drawRect(x, y, w - 1, h - 1);
	}
	
	// 绘制菜单
	private final void drawMenu(int startX, int startY) {
		int i;
		for (i = 0; i <= menuLevel; i++) {
			int b = menuItems[menuKind[i]].length; 
			// The title menu (kind 0) is drawn 50 pixels higher.
			if (menuKind[i] == 0) {
				startY -= 50;
			}
			
			if (i == 0 && menuKind[0] == 1) {
				// The top menu of code 1 shows one item fewer until hasReserve[0] is set, matching
				// the count in openMenu.
				if (!hasReserve[0]) {
					b--;
				}
			}
					
			drawPanel(
				startX, 
				startY, 
				font.stringWidth(menuItems[menuKind[i]][0]) + 4, 
				(fontHeight + 1) * b + 4, 
				COLOR_CREAM);
			
				// 选中项为黑色,其余为灰色
				for (int j = b - 1; j >= 0; j--) {
					graphics.setColor(j == choiceResult[i] ? 0x000000 : COLOR_GREY);
					graphics.drawString(						
							menuItems[menuKind[i]][j], 
							startX + 2, 
							startY + 2 + (fontHeight + 1) * j, 
							0);
				}
				// The next level starts at the panel's right edge minus 2 and half a character, so
				// panels overlap slightly.
				startX += font.stringWidth(menuItems[menuKind[i]][0]) + 2 - (charWidth >> 1);
		}
	}
	
	// 清除标志
	private final void clearFlags() {
		for (int i = 1; i >= 0; i--) {
			fadeDone[i] = false;
		}
		dispatchEnabled = false;
		actionEnabled = false;
		softKeyEnabled[0] = false;
	}
	
	// 显示阶段标题
	private final void startDialog() {
		busy = true;
		actionEnabled = true;
		dispatchEnabled = false;
		lineIndex = 0;
		dialogLine = 1;
		battleState = 0;
		// A line containing "a" is its block's last line and carries one extra character that
		// drawScreen skips, which is why its length is reduced by one.
		currentText = dialogLines[dialogBase + dialogEntry + lineIndex];
		// Pages are half the number of 176-pixel rows plus one: 30 characters at width 12 fill 360
		// / 176 = 2 rows, 2 >> 1 is 1, so 2 pages.
		dialogLineCount = (currentText.indexOf("a") >= 0 ? currentText.length() - 1 : currentText.length()) * charWidth / PANEL_WIDTH >> 1;
		dialogLineCount++;
		softKeyEnabled[0] = false;
	}
	
	// 加载关卡
	private final void loadStage(int stageId) {
		phase = 2;
		currentStage = stageId;
		stageLines = loadText("trop.txt", stageId, tropSizes);
		dialogCharOffset = stageLines[0].length() - 16;
		// The text starts eight columns of 1.5 character widths left of the panel: width 12 gives
		// -(offsetX + 144).
		scrollMinX = -(offsetX + (charWidth + (charWidth >> 1) << 3));
		// Seven rows are centred on y 104: font height 12 gives 104 - (13 * 7 >> 1) = 59.
		scrollMinY = 104 - ((fontHeight + 1) * 7 >> 1);
	}
	
	// 开始战斗
	private final void startBattle(int battle, int backdropRow) {
		phase = 4;
		battleState = 0;
		busy = false;
		barsVisible = true;
		flags = 0;
		backdrop = backdropRow;
		for (int i = 3; i >= 0; i--) {
			poses[i] = 0;
			shownHp[i] = 0;
		}
		rewardGold = 0;
		expGain = 0;
		stepTick = 0;

		cardSlot = 0;
		
		cardCount = 0;
		unitX[0] = 48;
		unitX[1] = 176;
		// Outside battle the rows follow the heroes, so when hero 1 is active its row 2 is swapped
		// into row 0; the win path in updateState swaps it back.
		if (heroOrder[0] != 0)
		{
			swapUnits(0);
		}
		
		for (int i = 10; i >= 0; i--) {
			unitStats[3][i] = 0;
		}
		for (int e = 0; e < 2; e++) {
			if (spawnPairs[(battle << 1) + e] >= 0) {
				currentPattern[e] = spawnPairs[(battle << 1) + e];
				
				// Slot 0 fills row 1 and slot 1 row 3, from unitTemplates row 1 + pattern.
				System.arraycopy(unitTemplates[1 + currentPattern[e]], 0, unitStats[1 + (e << 1)], 0, 11);
				if (e != 0) {
					hasReserve[1] = true;
				}				
				// Pattern 1 scales with the hero. Example: hero level 2 on map 0 rolls 1 to 3, the
				// cap is (0 + 1) * 2 + 1 = 3, and at level 3 the enemy gains three rounds of 3 or
				// 4 per stat in columns 6 to 8 and 48 maximum HP per round, 144 in all, then
				// starts at full HP.
				if (currentPattern[e] == 1) {
					int row = 1 + (e << 1);
					
					// 等级在主角上下浮动一级
					unitStats[row][0] = unitStats[0][0] + ((random.nextInt() >>> 1) % 3 - 1);
					
					// The second enemy takes the first enemy's level before the caps below,
					// replacing its own roll.
					if (e != 0) {
						unitStats[3][0] = unitStats[1][0];
					}
					if (unitStats[row][0] > ((mapIndex + 1 << 1) + 1)) {
						unitStats[row][0] = ((mapIndex + 1 << 1) + 1);
					}
					if (unitStats[row][0] < 0) {
						unitStats[row][0] = 0;
					}

					if (unitStats[row][0] > 9) {
						unitStats[row][0] = 9;
					}

					if (unitStats[row][0] < unitStats[0][0]) {
						// Reassigning battle changes the spawnPairs entry read for the second slot and
						// the battle == 7 test after it.
						battle = 2;
					}
					
					for (int level = unitStats[row][0] - 1; level >= 0; level--) {
						for (int stat = 2; stat >= 0; stat--) {
							unitStats[row][6 + stat] += ((random.nextInt() >>> 1) % 2 + 3);
						}
						unitStats[row][3] += (unitStats[row][0] << 4);
					}
					
					unitStats[row][1] = unitStats[row][3];
					
					// Columns 4 and 5 gain 4 per level: level 3 adds 12.
					unitStats[row][4] += (unitStats[row][0] << 2);
					unitStats[row][5] += (unitStats[row][0] << 2);
					
					// Each scaled enemy adds to the reward: level 3 gives 5 experience and 10
					// gold.
					expGain += 2 + unitStats[row][0];
					rewardGold += 4 + (unitStats[row][0] << 1);
				} else if (battle == 7) {
					expGain = 48;
					rewardGold = 999;
				} else {
					// Fixed rewards by map: mapIndex 2 gives 3 << 3 = 24 experience and 3 << 5 =
					// 96 gold.
					expGain = mapIndex + 1 << 3;
					rewardGold = mapIndex + 1 << 5;
				}
			}
			// Reserves wait off-screen, the player's at -80 and the enemy's at 288, until a swap
			// walks them in.
			if (hasReserve[e]) {
				unitX[2] = -80;
				unitX[3] = 288;
			}
		}
	}
	
	// 打开菜单
	private final void openMenu(int level, int kind) {
		battleState = 1;
		dispatchEnabled = true;


		menuLevel = level;
		menuKind[menuLevel] = kind;
		choiceResult[menuLevel] = kind == 9 ? 1 : 0;
		menuFirstChoice[menuLevel] = 0;
		menuItemCount = menuItems[menuKind[menuLevel]].length;
		if (menuLevel == 0 && !hasReserve[0] && menuKind[0] == 1) {
			menuItemCount--;
		}
	}
	
	// 显示消息
	private final void showMessage(int duration, int speed, String text) {
		this.introTimer = duration;
		this.delayTimer = speed;
		this.currentText = text;
		this.softKeyEnabled[0] = false;
	}
	
	// 绘制消息
	private final void drawMessage(boolean isHorizontal) {
		if (delayTimer > 0) {
			graphics.setColor(COLOR_CREAM);
			if (isHorizontal) {
				graphics.fillRect(0, centerY - (introTimer >> 1), canvasWidth, introTimer);
			} else {
				graphics.fillRect(centerX - 20, 0, 40, canvasHeight);
			}
			graphics.setColor(0x000000);
			if (!isHorizontal) {
				// 竖排逐字显示
				for (int i = 0; i < 10 - delayTimer >> 1; i++) {
					graphics.drawString(
						currentText.substring(i, i + 1), 
						centerX, 
						centerY - (fontHeight << 1) + (fontHeight + 1) * i,
						Graphics.TOP | Graphics.HCENTER);	
				}				
			} else {
				graphics.drawString(
					currentText, 
					centerX, 
					centerY + (fontHeight >> 1) - 15,
					Graphics.HCENTER | Graphics.TOP);
			}
		}
	}
	
	// 交换单位
	private final void swapUnits(int unitIndex) {
		int[] temp = new int[11];
		System.arraycopy(unitStats[unitIndex], 0, temp, 0, 11);
		System.arraycopy(unitStats[unitIndex + 2], 0, unitStats[unitIndex], 0, 11);
		System.arraycopy(temp, 0, unitStats[unitIndex + 2], 0, 11);
	}
	
	// 计划敌人行动
	private final void planEnemyMove() {
		// Example: units at x 48 and 176 give 128>>4 = 8 before the stat 9 terms are subtracted.
		advantage = (unitX[1] - unitX[0] >> 4) - (unitStats[0][9] + unitStats[1][9]);
		// Example: pattern 0 starts at command 3, whose cards are 0, 0 and 2; a roll of 0 of 3
		// moves it to command 4 with cards 3, 3 and 3.
		if (cardSlot == 0 && unitStats[1][2] == 100) {
			commands[1] = enemySkills[currentPattern[0]];
			// Each failed roll moves the command to the next skillCards row; enemySkills is at most
			// 9, so the row stays within the ten rows.
			if (currentPattern[0] != 0 || (random.nextInt() >>> 1) % 3 != 0) {
				if (currentPattern[0] != 5 || (random.nextInt() >>> 1) % unitStats[1][3] >= unitStats[1][3]
						- unitStats[1][1]) {
					// Pattern 6 raises its column 9 to 6 before the reach test; tick 8 of every
					// slot sets it back to 2.
					if (currentPattern[0] != 6 || unitStats[0][2] <= 50 || (random.nextInt() >>> 1) % 2 != 0) {
						if (currentPattern[0] == 6) {
							unitStats[1][9] = 6;
						}
						// A command is dropped when the hero stands outside the enemy's reach.
						if (advantage - unitStats[1][9] > 0) {
							commands[1] = 0;
						}
					} else {
						commands[1]++;
					}
				} else {
					commands[1]++;
				}
			} else {
				commands[1]++;
			}
			if (commands[1] != 0) {
				for (int card = 2; card >= 0; card--) {
					handCards[1][card] = skillCards[commands[1] - 1][card];
				}
				// 双方都有指令时,只保留一方的
				if (commands[0] != 0) {
					// The side with the lower level loses its special: a weaker hero gets all 6 or
					// all 1 depending on column 8, otherwise, equal levels included, the enemy's
					// command is cleared.
					int selectedPlayer = 1;
					if (unitStats[0][0] < unitStats[1][0]) {
						if (unitStats[1][8] < unitStats[0][8]) {
							for (int card = 2; card >= 0; card--) {
								handCards[0][card] = 6;
							}
						} else {
							for (int card = 2; card >= 0; card--) {
								handCards[0][card] = 1;
							}
						}
						selectedPlayer = 0;
					}
					commands[selectedPlayer] = 0;
				}
			}
		}
		if (commands[1] == 0) {
			// If the enemy command was just dropped, only slot cardSlot is replaced; the other slots
			// keep the skillCards row.
			handCards[1][cardSlot] = 0;
			randomRoll = (random.nextInt() >>> 1) % 32;

			// A healthier reserve or one with a full gauge swaps in (card 4) on half the rolls. In
			// reach, rolls below 20 give card 1, below 8 card 6 when not at 176, and a higher
			// column 8 answers the hero's 0, 1 or 8 with 1, 6 or 0 on half the rolls. Out of
			// reach, rolls below 24 give card 5.
			if (hasReserve[1] && (unitStats[1][1] < unitStats[3][1] || unitStats[3][2] == 100) && randomRoll < 16) {
				handCards[1][cardSlot] = 4;
			} else if (advantage - unitStats[1][9] <= 0) {
				if (randomRoll < 20) {
					handCards[1][cardSlot] = 1;
				}
				if (randomRoll < 8 && unitX[1] < 176) {
					handCards[1][cardSlot] = 6;
				}
				if (unitStats[0][8] < unitStats[1][8] && randomRoll < 16) {
					switch (handCards[0][cardSlot]) {
						case 0:
							handCards[1][cardSlot] = 1;
							break;
						case 1:
							handCards[1][cardSlot] = 6;
							break;
						case 8:
							handCards[1][cardSlot] = 0;
							break;
					}
				}
			} else if (randomRoll < 24) {
				handCards[1][cardSlot] = 5;
			}
		}
	}

    /**
     * Handles the confirm key, called by dispatchActions when actionEnabled is set and the key was
     * pressed or held this tick. With a dialog open it pages through the block and, at its last
     * line, acts on dialogBase and dialogEntry; otherwise it acts on the current phase and
     * battleState.
     */
    private final void update() {
        // Nothing runs until fadeDone[1] has been set.
        if (fadeDone[1] == false) {
            return;
        }
        if (GameCanvas.battleState == 0 && busy) {
            // dialogLine is only incremented while bit 20 of frameKeys is set, because the &&
            // short-circuits. The line counter therefore pauses whenever that bit is clear.
            if ((frameKeys & 1048576L) != 0L && dialogLine++ >= dialogLineCount) {
                // a line containing "a" is the last line of the current dialog
                if (currentText.indexOf("a") >= 0) {
                    // dialogBase is the base offset of the finished dialog block inside
                    // dialogLines. dialogEntry selects the entry within that block.
                    switch(dialogBase) {
                        // Block 98, the scripted final fight: entry 15 slides the scene out, 0
                        // fades while keeping the box, 3, 7 and 11 set poses and start scene
                        // states 6, 9 and 10, and 5 starts state 7 with its circle.
                        case 98: {
                            busy = false;
                            switch(dialogEntry) {
                                case 15: {
                                    sceneY = 0;
                                    sceneSlide = 2;
                                    break;
                                }
                                case 0: {
                                    clearFlags();
                                    busy = true;
                                    break;
                                }
                                case 3: {
                                    poses[1] = 6;
                                    flags |= 2;
                                    timer = 500;
                                    poses[2] = 4;
                                    battleState = 6;
                                    break;
                                }
                                case 7: {
                                    poses[2] = 3;
                                    poses[1] = 3;
                                    poses[0] = 3;
                                    battleState = 9;
                                    break;
                                }
                                case 11: {
                                    poses[1] = 3;
                                    battleState = 10;
                                    break;
                                }
                                case 5: {
                                    scrollMinX = 0;
                                    battleState = 7;
                                    // A zero flags gives unitX[1] - 20. The break skips the
                                    // 128 below.
                                    if (flags == 0) {
                                        cursorRow2 = unitX[1] - 20;
                                        break;
                                    }
                                    cursorRow2 = 128;
                                }
                            }
                            break;
                        }
                        // Block 0, the first battle's script: entry 0 gives the hero card 6
                        // against the enemy's 0 in the last slot and starts resolution, 5 shows
                        // the bars with a message, and 6 slides the scene out.
                        case 0: {
                            busy = false;
                            switch (dialogEntry) {
                                case 0: {
                                    actionEnabled = false;
                                    flags = 0;
                                    blinkPhase = 0;
                                    battleState = 5;
                                    cardSlot = 2;
                                    // cardSlot is set to 2 first, so only the last of the three hand
                                    // slots is overwritten.
                                    handCards[0][cardSlot] = 6;
                                    handCards[1][cardSlot] = 0;
                                    break;
                                }
                                case 5: {
                                    barsVisible = true;
                                    showMessage(0, 32, "");
                                    break;
                                }
                                case 6: {
                                    sceneY = 0;
                                    sceneSlide = 2;
                                    break;
                                }
                            }
                            break;
                        }
                        // Encounter blocks: entry 0 asks yes or no, entry 3 (yes) fades so fadeIn
                        // starts the battle, and entries 8 (no) and 9 just close the box.
                        case 59:
                        case 68:
                        case 78:
                        case 88: {
                            switch (dialogEntry) {
                                case 0:
                                    openMenu(0, 9);
                                    break;
                                case 8:
                                case 9:
                                    busy = false;
                                    break;
                                case 3:
                                    clearFlags();
                                    break;
                            }
                            break;
                        }
                        // Block 120, the night event: entry 0 asks, 1 fades into battle 7 through
                        // fadeIn, and 2 fades back to the inn block 28 with fade already at 255,
                        // so fadeIn completes on its next call.
                        case 120: {
                            switch (dialogEntry) {
                                case 1: {
                                    clearFlags();
                                    break;
                                }
                                case 0: {
                                    openMenu(0, 9);
                                    break;
                                }
                                case 2: {
                                    busy = false;
                                    // Resetting dialogBase to 28 makes later lookups use the block
                                    // that starts at 28.
                                    dialogBase = 28;
                                    clearFlags();
                                    fade = 255;
                                    nightRoll = -1;
                                }
                            }
                            break;
                        }
                        case 28:
                        case 38:
                        case 48: {
                            // Bases 28, 38 and 48 open menus 6, 7 and 8. For example, (48 - 28) /
                            // 10 = 2 gives 6 + 2 = 8. These match the menuKind 6, 7 and 8
                            // handled further down.
                            // As in battle, the right soft key steps back through the shop's menus.
                            softKeyEnabled[1] = true;
                            // Entries 0 to 5 of a shop block reopen its top menu with price 0, so
                            // recording at the inn costs nothing.
                            if (0 <= dialogEntry && dialogEntry <= 5) {
                                price = 0;
                                openMenu(0, 6 + (dialogBase - 28) / 10);
                            }
                            // Entry 6 leaves the shop: the party steps 16 pixels down facing down
                            // and reappears, and dialogBase 0 ends the shop.
                            if (6 == dialogEntry) {
                                for (byte i = 1; i >= 0; i--) {
                                    charDir[i] = 2;
                                }
                                charY[0] += 16;
                                charY[1] = charY[0];
                                partyVisible = true;
                                busy = false;
                                dialogBase = 0;
                            }
                            if (28 == dialogBase) {
                                // A paid stay fades, then restores HP and clears column 2 of each
                                // living hero; fallen heroes stay at 0 HP.
                                if (8 == dialogEntry) {
                                    clearFlags();
                                    for (byte row = 2; row >= 0; row -= 2) {
                                        if (unitStats[row][1] <= 0) continue;
                                        unitStats[row][1] = unitStats[row][3];
                                        unitStats[row][2] = 0;
                                    }
                                }
                                // Both the stay offer and the record prompt ask yes or no, and
                                // each time that menu opens nightRoll is rolled again.
                                if (7 == dialogEntry || 9 == dialogEntry) {
                                    openMenu(1, 9);
                                    nightRoll = (random.nextInt() >>> 1) % 10;
                                }
                            }
                            // Only bases 38 and 48 go on to the dialogEntry switch below.
                            if (dialogBase != 38 && dialogBase != 48) {
                                break;
                            }
                            // Forge and revival blocks: entry 9 asks for a stat, 8 asks to confirm
                            // on the next menu level, 7 asks for a hero.
                            switch (dialogEntry) {
                                default: {
                                    break;
                                }
                                case 9: {
                                    openMenu(2, 11);
                                    break;
                                }
                                case 8: {
                                    openMenu(1 + menuLevel, 9);
                                    break;
                                }
                                case 7: {
                                    openMenu(1, 10);
                                    break;
                                }
                                case 10: {
									// Entry 10 writes the revival shop's result line to index 53
									// (48 + 5) and shows it at once; the return keeps the closing
									// code below from running.
									dialogEntry = 5;
									currentText = new StringBuffer().append("a").append("\u5e84\u4e3b\u300c\u6069\u2026")
											.toString();
									if (choiceResult[0] == 0) {
										dialogLines[48 + dialogEntry] = new StringBuffer().append(currentText)
												.append("\u501f\u52a9\u4e5d\u8f6c\u8fd8\u9b42\u4e39\u7684\u795e\u5947\u836f\u529b\u590d\u6d3b\u3002")
												.toString();
                                    } else {
                                        dialogLines[48 + dialogEntry] = new StringBuffer().append(currentText).append(menuItems[10][choiceResult[1]]).append("\u4f60\u7684").append(menuItems[11][choiceResult[2]]).append("\u5df2\u7ecf\u8fbe\u5230").append(unitStats[choiceResult[1] << 1][6 + choiceResult[2]]).append("\u4e86\uff01").toString();
                                    }
                                    startDialog();
                                    return;
                                }
                            }
                            break;
                        }
                        default: {
                            busy = false;
                            break;
                        }
                    }
                    if (!busy) {
                        dispatchEnabled = true;
                        if (phase == 3) {
                            softKeyEnabled[0] = true;
                        }
                    }
                    // Keeps the last page showing while a menu opened above still has busy set.
                    dialogLine = dialogLineCount;
                } else {
                    // Moves to the next line of the block. A 20-character line at width 12 gives
                    // 240 / 176 = 1, 1 >> 1 = 0, so 1 page.
                    lineIndex++;
                    currentText = dialogLines[dialogBase + dialogEntry + lineIndex];
                    int length = currentText.indexOf("a") >= 0 ? currentText.length() - 1 : currentText.length();
                    dialogLineCount = (length * charWidth / PANEL_WIDTH >> 1) + 1;
                    dialogLine = 1;
                }
            }
        } else {
            switch (phase) {
                case 1: {
                    // Title choices: 4 exits, 3 opens help, 2 settings, 1 continues a save and 0
                    // starts a new game; 0 and a successful load both fall through to the fade
                    // into play.
                    if (choiceResult[menuLevel] == 4) {
                        handleCommand(1, this);
                        return;
                    }
                    if (choiceResult[menuLevel] == 3) {
                        phase = 10;
                        returnPhase = 1;
                        return;
                    }
                    if (choiceResult[menuLevel] == 2) {
                        phase = 9;
                        returnPhase = 1;
                        return;
                    }
                    if (choiceResult[menuLevel] == 1 && !loadRecords()) {
                        return;
                    }
                    // The party is placed at the bottom of the map facing up, ready for slideIn to
                    // walk it in once the fade finishes.
                    clearFlags();
                    for (int i = 1; i >= 0; i--) {
                        charX[i] = 112;
                        charY[i] = 208;
                        charDir[i] = 0;
                    }
                    viewCol = mapWidths[mapIndex] - 8 >> 1;
                    viewRow = mapWidths[mapIndex] - 9;
                    viewX = 16;
                    viewY = 0;
                    slideIn = 1;
                    break;
                }
                case 2: {
                    // The confirm key jumps the scroll 32 pixels ahead.
                    scrollMinX += 32;
                    lastFlashTime = 0L;
                    break;
                }
                case 3: {
                    if (battleState == 0) {
                        // Confirm while facing up looks at the two tiles ahead; tiles from 14 up
                        // are interactive, with 21 and 20 opening encounter blocks, 22 the final
                        // block 98 and the rest a character's lines.
                        if (charDir[0] == 0) {
                            // map tiles under the left and right edges of the character
                            cornerTileA = mapTiles[mapWidths[mapIndex] * (viewRow + 1 + (charY[0] - viewY - 8 >> 5)) + (viewCol + 1 + (charX[0] - viewX - 12 >> 5))];
                            cornerTileB = mapTiles[mapWidths[mapIndex] * (viewRow + 1 + (charY[0] - viewY - 8 >> 5)) + (viewCol + 1 + (charX[0] - viewX + 12 >> 5))];
                            if (cornerTileA >= 14 && cornerTileB >= 14) {
                                dialogEntry = 0;
                                switch (cornerTileA) {
                                    case 21: {
                                        // Maps 0, 1 and 2 give blocks 68, 78 and 88.
                                        dialogBase = 68 + GameCanvas.mapIndex * 10;
                                        break;
                                    }
                                    case 20: {
                                        dialogBase = 59;
                                        break;
                                    }
                                    case 22: {
                                        dialogBase = 98;
                                        break;
                                    }
                                    default: {
                                        // Across mapIndex 0 to 4 this gives bases 10, 16, 22, 22
                                        // and 34. Tile 14 upward then selects an entry through
                                        // dialogEntry.
                                        dialogBase = 10 + (GameCanvas.mapIndex == 3 ? 12 : GameCanvas.mapIndex * 6);
                                        dialogEntry = cornerTileA - 14;
                                    }
                                }
                                // While hasReserve[0] is false, tile 21 opens entry 9 of its block
                                // instead.
                                if (!hasReserve[0]) {
                                    if (21 <= cornerTileA && cornerTileA < 22) {
                                        dialogEntry = 9;
                                    }
                                    if (cornerTileA == 98) {
                                        dialogEntry = 21;
                                    }
                                }
                                startDialog();
                            }
                        }
                        break;
                    }
                    if (battleState == 1) {
                        switch (menuKind[menuLevel]) {
                            case 9: {
                                // A break inside this switch leaves only the inner switch. The
                                // dialogBase checks after it still run and can replace dialogEntry.
                                switch (menuKind[0]) {
                                    case 6:
                                    case 7:
                                    case 8: {
                                        // Confirm menus of the three shops: yes with too little
                                        // gold gives entry 1, and no gives entry 0, which reopens
                                        // the shop menu.
                                        if (choiceResult[menuLevel] == 0) {
                                            if (gold < price) {
                                                dialogEntry = 1;
                                                break;
                                            }
                                        } else if (choiceResult[menuLevel] != 0) {
                                            dialogEntry = 0;
                                            break;
                                        }
                                        // Inn: yes to a stay pays and gives entry 8; yes to record
                                        // saves and gives 2 on success or 3 on failure.
                                        if (menuKind[0] == 6) {
                                            if (choiceResult[0] == 0) {
                                                gold -= price;
                                                dialogEntry = 8;
                                            }
                                            if (choiceResult[0] != 0 && choiceResult[1] == 0) {
                                                dialogEntry = saveRecords() ? 2 : 3;
                                            }
                                        }
                                        if (menuKind[0] == 7) {
                                            // Forge: a level-9 item gives entry 2; otherwise it
                                            // costs price, adds 4 to 6 to column 4 + item of the
                                            // hero's row and raises the forge level.
                                            if (forgeLevels[choiceResult[1]][choiceResult[0]] == 9) {
                                                dialogEntry = 2;
                                            } else {
                                                gold -= price;
                                                unitStats[choiceResult[1] << 1][4 + choiceResult[0]] += (random.nextInt() >>> 1) % 3 + 4;
                                                forgeLevels[choiceResult[1]][choiceResult[0]]++;
                                                dialogEntry = 3;
                                            }
                                        }
                                        if (menuKind[0] == 8) {
                                            // Revival: costs price, sets HP to maximum and marks
                                            // the player as having a reserve again.
                                            if (choiceResult[0] == 0) {
                                                gold -= price;
                                                unitStats[choiceResult[1] << 1][1] = unitStats[choiceResult[1] << 1][3];
                                                hasReserve[0] = true;
                                                // Swaps the two heroOrder entries unless entry 0
                                                // is already 0.
                                                if (heroOrder[0] != 0) {
                                                    int swap = heroOrder[0];
                                                    heroOrder[0] = heroOrder[1];
                                                    heroOrder[1] = swap;
                                                }
                                                dialogEntry = 10;
                                            }
                                            // Training: a stat at 99 gives entry 2; otherwise it
                                            // costs price and adds 3 to 5, stopping at 99.
                                            if (choiceResult[0] != 0) {
                                                if (unitStats[choiceResult[1] << 1][6 + choiceResult[2]] == 99) {
                                                    dialogEntry = 2;
                                                    break;
                                                }
                                                gold -= price;
                                                unitStats[choiceResult[1] << 1][6 + choiceResult[2]] += (random.nextInt() >>> 1) % 3 + 3;
                                                if (unitStats[choiceResult[1] << 1][6 + choiceResult[2]] > 99) {
                                                    unitStats[choiceResult[1] << 1][6 + choiceResult[2]] = 99;
                                                }
                                                dialogEntry = 10;
                                            }
                                        }
                                        break;
                                    }
                                }
                                // This runs for every menuKind[0]. When dialogBase is 120 or at
                                // least 59, dialogEntry is replaced by the value below.
                                if (dialogBase == 120) {
                                    dialogEntry = 1 + choiceResult[0];
                                    break;
                                }
                                if (dialogBase < 59) break;
                                dialogEntry = 3 + 5 * choiceResult[0];
                                break;
                            }
                            case 6: 
                            case 7: 
                            case 8: {
                                if (choiceResult[0] == 2) {
                                    dialogEntry = 6;
                                    break;
                                }
                                if (menuKind[menuLevel] == 6) {
                                    if (choiceResult[0] == 0) {
                                        dialogEntry = 7;
                                        price = 3 + GameCanvas.mapIndex;
                                        dialogLines[28 + dialogEntry] = new StringBuffer().append("\u5e97\u4e3b\u300c\u4e00\u665a\u4e0a").append(price).append("\u4e24\u94f6\u5b50\uff0c\u4f4f\u5417\uff1f").toString();
                                        break;
                                    }
                                    dialogEntry = 9;
                                    break;
                                }
                                dialogEntry = 7;
                                break;
                            }
                            case 11: {
                                dialogEntry = 8;
                                price = 3 + (unitStats[choiceResult[1] << 1][6 + choiceResult[2]] >> 2);
                                dialogLines[48 + dialogEntry] = new StringBuffer().append("a\u5e84\u4e3b\u300c\u660e\u767d\u4e86\uff0c\u90a3\u5c31\u4ed8").append(price).append("\u4e24\u94f6\u5b50\u5427\uff01").toString();
                                break;
                            }
                            case 10: {
                                if (menuKind[0] == 7) {
                                    dialogEntry = 8;
                                    // Forge price is 10 per next level, so level 2 costs 30; the
                                    // offer line, index 46, names the item and its current level.
                                    price = (forgeLevels[choiceResult[1]][choiceResult[0]] + 1) * 10;
                                    dialogLines[38 + dialogEntry] = new StringBuffer().append("a\u94c1\u5320\u300c\u300e").append(equipmentNames[choiceResult[0]][choiceResult[1]]).append("\u300f").append(numeralNames[forgeLevels[choiceResult[1]][choiceResult[0]]]).append("\u7684\u8bdd").append(price).append("\u4e24\u94f6\u5b50\uff0c\u600e\u4e48\u6837\uff1f\u953b\u9020\u5417\uff1f").toString();
                                }
                                if (menuKind[0] == 8) {
                                    currentText = "\u5e84\u4e3b\u300c\u8fd9\u4e2a\u4eba";
                                    if (choiceResult[0] == 0) {
                                        // Revival of a living hero gives entry 3 with a line
                                        // saying so; a fallen one is priced at 3 + 2 * level, so
                                        // level 4 costs 11.
                                        if (unitStats[choiceResult[1] << 1][1] > 0) {
                                            dialogEntry = 3;
                                            dialogLines[48 + dialogEntry] = new StringBuffer().append(currentText).append("\u6d3b\u7740!!").toString();
                                        } else {
                                            dialogEntry = 8;
                                            price = 3 + (unitStats[choiceResult[1] << 1][0] << 1);
                                            dialogLines[48 + dialogEntry] = new StringBuffer().append("a\u5e84\u4e3b\u300c\u660e\u767d\u4e86\uff0c\u90a3\u5c31\u4ed8").append(price).append("\u4e24\u94f6\u5b50\u5427\uff01").toString();
                                        }
                                    }
                                    if (choiceResult[0] == 1) {
                                        // Training needs a living hero; a fallen one gives entry
                                        // 3.
                                        if (unitStats[choiceResult[1] << 1][1] <= 0) {
                                            dialogEntry = 3;
                                            dialogLines[48 + dialogEntry] = new StringBuffer().append(currentText).append("\u6b7b\u4e86!!").toString();
                                            break;
                                        }
                                        dialogEntry = 9;
                                    }
                                }
                            }
                        }
                        // Every battleState 1 branch above ends by starting the dialog chosen
                        // through dialogBase and dialogEntry.
                        startDialog();
                    }
                    break;
                }
                case 4: {
                    // Once the opening message has run out, confirm opens command menu 1 with the
                    // back key on.
                    if (battleState == 0 && sceneSlide == 0) {
                        if (delayTimer == 0) {
                            openMenu(0, 1);
                            softKeyEnabled[1] = true;
                        }
                        break;
                    }
                    if (battleState == 1) {
                        if (menuKind[0] == 1) {
                            if (menuLevel == 0 && (choiceResult[0] == 2 || choiceResult[0] == 3)) {
                                // This works out to choiceResult[0] + (choiceResult[0] == 3 ?
                                // heroOrder[0] : 0). Choice 2 opens menu 2, and choice 3 opens
                                // menu 3 or 3 + heroOrder[0].
                                openMenu(1, 2 + choiceResult[0] - 2 + (choiceResult[0] == 3 ? heroOrder[0] : 0));
                                break;
                            }
                            // Each confirm adds one card until three are chosen; a submenu choice
                            // also returns to the top menu.
                            if (cardCount < 3) {
                                if (menuLevel == 0) {
                                    handCards[0][cardCount] = choiceResult[0];
                                    if (choiceResult[0] == 5) {
                                        handleCommand(1, this);
                                    }
                                } else {
                                    if (choiceResult[0] == 2) {
                                        // Menu 2's two items become cards 5 and 6.
                                        handCards[0][cardCount] = 5 + choiceResult[menuLevel];
                                    }
                                    if (choiceResult[0] == 3) {
                                        if (cardCount != 0) {
                                            return;
                                        }
                                        // A special needs the first card slot and a full gauge;
                                        // otherwise the confirm does nothing.
                                        if (unitStats[0][2] < 100) {
                                            return;
                                        }
                                        // The result is always at least 1, so commands[0] - 1 is a
                                        // valid skillCards row. It is also what skillNames is
                                        // later looked up with.
                                        commands[0] = choiceResult[1] + (heroOrder[0] << 1) + 1;
                                        for (int i = 2; i >= 0; i--) {
                                            handCards[0][i] = skillCards[commands[0] - 1][i];
                                        }
                                        // Setting cardCount to 2 lets the increment below reach
                                        // 3, so the special command uses up the whole turn.
                                        cardCount = 2;
                                    }
                                    menuLevel = 0;
                                    menuItemCount = menuItems[menuKind[menuLevel]].length;
                                    // Before hasReserve[0] is set, the last entry of menu 1 is not
                                    // offered.
                                    if (!hasReserve[0] && menuKind[0] == 1) {
                                        menuItemCount--;
                                    }
                                }
                                // The third card opens menu 5 to start or go back, with the back
                                // key turned off.
                                if (++cardCount == 3) {
                                    openMenu(0, 5);
                                    softKeyEnabled[1] = false;
                                }
                            }
                            break;
                        }
                        if (menuKind[0] == 5) {
                            // Start: the enemy plans unless its status is 1, resolution (state 5)
                            // begins, and each side's special name is shown.
                            if (choiceResult[menuLevel] == 0) {
                                dispatchEnabled = false;
                                actionEnabled = false;
                                if (unitStats[1][10] != 1) {
                                    planEnemyMove();
                                }
                                battleState = 5;
                                for (int i = 1; i >= 0; i--) {
                                    if (commands[i] > 0) {
                                        showMessage(40, 20, skillNames[commands[i] - 1]);
                                    }
                                }
                                break;
                            }
                            // Back clears the special and all cards and reopens menu 1.
                            if (choiceResult[menuLevel] == 1) {
                                commands[0] = 0;
                                delayTimer = 0;
                                cardCount = 0;
                                openMenu(0, 1);
                                softKeyEnabled[1] = true;
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    // The results screen leaves for the map once its countdown has reached 0.
                    if (cursorRow2 == 0) {
                        clearFlags();
                    }
                    break;
                }
                // The game-over and end screens fade back to the title.
                case 7: 
                case 8: {
                    try {
                        clearFlags();
                        break;
                    } catch (Exception e) {
                        System.out.println("llllllll");
                        break;
                    }
                }
                case 11: {
                    // In-game menu rows: 0 status screen, 1 back to the map when no menu is open,
                    // 2 settings, 3 help, 4 exit.
                    switch (gameMenuRow) {
                        case 0: {
                            phase = 6;
                            break;
                        }
                        case 1: {
                            if (battleState == 0) {
                                phase = 3;
                                softKeyEnabled[1] = false;
                                softKeyEnabled[0] = true;
                            }
                            break;
                        }
                        case 2: {
                            phase = 9;
                            returnPhase = 11;
                            break;
                        }
                        case 3: {
                            phase = 10;
                            returnPhase = 11;
                            break;
                        }
                        case 4: {
                            handleCommand(1, this);
                            break;
                        }
                    }
                    break;
                }
           	}
        }
    }

	/**
	 * Up key (2 or UP). In a menu other than the title it steps the choice back; on the map it
	 * walks up, on the status screen flips the page, and in the in-game menu moves the row up.
	 */
	private final void moveBackward() {

		if (battleState == 1) {

			if (phase != 1) {

				// The choice wraps within menuFirstChoice[menuLevel] .. menuItemCount - 1. Example:
				// lower bound 1 and count 4, so stepping below 1 gives 3. In battle these handlers
				// act only when phase is not 1; moveUp and moveDown act only when it is 1.
				choiceResult[menuLevel]--;

				if (choiceResult[menuLevel]
						< menuFirstChoice[menuLevel]) {

					choiceResult[menuLevel] = menuItemCount - 1;

				}

			}

		}

		if (battleState == 0) {

			switch (phase) {

				case 3: {

					// Tiles are 32 pixels, so >> 5 turns a pixel offset into a tile count, and the
					// +1 shifts one tile into the map. The shift floors negative values too: (-4)
					// >> 5 is -1. Example: charY 120 and viewY 0 give (120 - 0 - 8) >> 5 = 3, so
					// the row is viewRow + 4. The two columns are sampled 12 pixels on either
					// side of charX.
					int charTileRow = viewRow + 1 + (charY[0] - viewY - 8 >> 5);
					int charTileColLeft = viewCol + 1 + (charX[0] - viewX - 12 >> 5);
					int charTileColRight = viewCol + 1 + (charX[0] - viewX + 12 >> 5);
					cornerTileA = mapTiles[mapWidths[mapIndex] * charTileRow + charTileColLeft];
					cornerTileB = mapTiles[mapWidths[mapIndex] * charTileRow + charTileColRight];

					// Walking up passes tiles 0 to 2 and door tiles 11 to 13; the other directions
					// pass only 0 to 2, so doors are entered from below.
					if ((cornerTileA <= 2 && cornerTileB <= 2) || (11 <= cornerTileA && cornerTileA <= 13 && 11 <= cornerTileB && cornerTileB <= 13)) {

						// Past 112 pixels the character itself moves. At the map edge (viewRow
						// 0, no offset) it also moves. Otherwise the view scrolls by 16, and two
						// scroll steps (32 pixels, one tile) are folded into viewRow with viewY
						// reset to 0.
						if (charY[0] > 112) {

							charY[0] -= 16;

						} else if (viewRow <= 0 && viewY == 0) {

							charY[0] -= 16;

						} else {

							viewY += 16;

							if (viewRow > 0 && viewY >= 32) {

								viewY = 0;
								viewRow--;

							}

						}

						// The follower trails 32 pixels below, or 16 when the tile behind is not
						// walkable.
						charX[1] = charX[0];
						charY[1] = charY[0] + 32;
						cornerTileA = mapTiles[mapWidths[mapIndex] * (charTileRow + 1) + charTileColLeft];
						cornerTileB = mapTiles[mapWidths[mapIndex] * (charTileRow + 1) + charTileColRight];

						if (cornerTileA > 2 || cornerTileB > 2) {

							charY[1] -= 16;

						}

					}

					// The follower takes the leader's previous direction before the leader turns.
					charDir[1] = charDir[0];
					charDir[0] = 0;
					blinkPhase ^= 1;
					break;

				}

				case 6: {

					detailMode ^= 1;
					break;

				}

				case 11: {

					// Wraps from row 0 to row 4.
					gameMenuRow--;

					if (gameMenuRow < 0) {

						gameMenuRow = 4;

					}

					break;

				}

			}

		}

	}

	/**
	 * Down key (8 or DOWN), the mirror of moveBackward: menu choices step forward and wrap to
	 * menuFirstChoice, the map character walks down, the status page flips and the in-game menu
	 * row moves down.
	 */
	private final void moveForward() {

		if (battleState == 1) {

			if (phase != 1) {

				choiceResult[menuLevel]++;

				if (choiceResult[menuLevel] >= menuItemCount) {

					choiceResult[menuLevel] = menuFirstChoice[menuLevel];

				}

			}

		}

		if (battleState == 0) {

			switch (phase) {

				case 3: {

					// Probes the row 16 pixels below the character, since charY + 8 - viewY + 8 is
					// charY - viewY + 16.
					int charTileRow = viewRow + 1 + (charY[0] + 8 - viewY + 8 >> 5);
					int charTileColLeft = viewCol + 1 + (charX[0] - viewX - 12 >> 5);
					int charTileColRight = viewCol + 1 + (charX[0] - viewX + 12 >> 5);
					cornerTileA = mapTiles[mapWidths[mapIndex] * charTileRow + charTileColLeft];
					cornerTileB = mapTiles[mapWidths[mapIndex] * charTileRow + charTileColRight];

					// Walking down passes only tiles 0 to 2.
					if (cornerTileA <= 2 && cornerTileB <= 2) {

						// The character moves until y 112, then the view scrolls until viewRow
						// reaches width - 9 (15 on a 24-wide map, where fadeIn places an entry
						// from below); after that the character walks on toward the bottom edge.
						if (charY[0] < 112) {

							charY[0] += 16;

						} else if (viewRow >= mapWidths[mapIndex] - 8 - 1 && viewY == 0) {

							charY[0] += 16;

						} else {

							viewY -= 16;

							if (viewRow < mapWidths[mapIndex] - 8 - 1 && viewY <= -32) {

								viewY = 0;
								viewRow++;

							}

						}

						charX[1] = charX[0];
						// The follower trails 32 pixels above, or 16 when its tile blocks.
						charY[1] = charY[0] - 32;
						cornerTileA = mapTiles[mapWidths[mapIndex] * (charTileRow - 1) + charTileColLeft];
						cornerTileB = mapTiles[mapWidths[mapIndex] * (charTileRow - 1) + charTileColRight];

						if (cornerTileA > 2 || cornerTileB > 2) {

							charY[1] += 16;

						}

					}

					charDir[1] = charDir[0];
					charDir[0] = 2;
					blinkPhase ^= 1;
					break;

				}

				case 6: {

					detailMode ^= 1;
					break;

				}

				case 11: {

					gameMenuRow++;

					if (gameMenuRow > 4) {

						gameMenuRow = 0;

					}

					break;

				}

			}

		}

	}

	/**
	 * Left key (4 or LEFT). On the title it steps the choice back; elsewhere it walks left on the
	 * map, switches hero on the status screen, toggles sound in settings and turns back a help
	 * page.
	 */
	private final void moveUp() {

		if (battleState == 1) {

			if (phase == 1) {

				choiceResult[menuLevel]--;

				if (choiceResult[menuLevel]
						< menuFirstChoice[menuLevel]) {

					choiceResult[menuLevel] = menuItemCount - 1;

				}

			}

		}

		switch (phase) {

			case 3: {

				if (battleState == 0) {

					// Probes the column 24 pixels left of charX at the character's row and 12
					// pixels lower, so both tiles beside the body must be walkable.
					int charTileRowMid = viewRow + 1 + (charY[0] - viewY >> 5);
					int charTileRowBot = viewRow + 1 + (charY[0] - viewY + 12 >> 5);
					int charTileCol = viewCol + 1 + (charX[0] - 16 - viewX - 8 >> 5);
					cornerTileA = mapTiles[mapWidths[mapIndex] * charTileRowMid + charTileCol];
					cornerTileB = mapTiles[mapWidths[mapIndex] * charTileRowBot + charTileCol];

					if (cornerTileA <= 2 && cornerTileB <= 2) {

						if (charX[0] > 112) {

							charX[0] -= 16;

						} else if (viewCol <= 0 && viewX == 0) {

							charX[0] -= 16;

						} else {

							viewX += 16;

							if (viewCol > 0 && viewX >= 32) {

								viewX = 0;
								viewCol--;

							}

						}

						charX[1] = charX[0] + 32;
						charY[1] = charY[0];
						// The follower 32 pixels to the right is pulled 16 closer when its tile
						// blocks.
						cornerTileA = mapTiles[mapWidths[mapIndex] * charTileRowMid + (viewCol + 1 + (charX[1] - viewX >> 5))];
						cornerTileB = mapTiles[mapWidths[mapIndex] * charTileRowBot + (viewCol + 1 + (charX[1] - viewX >> 5))];

						if (cornerTileA > 2 || cornerTileB > 2) {

							charX[1] -= 16;

						}

					}

					charDir[1] = charDir[0];
					charDir[0] = 4;
					blinkPhase ^= 1;

				}

				break;

			}

			case 6: {

				statusHero ^= 1;
				break;

			}

			case 9: {

				soundOn = !soundOn;
				// Starts or stops the music at once to match the new setting.
				playMusic();
				break;

			}

			case 10: {

				if (helpPage <= 1) {

					helpPage = 1;

				} else {

					helpPage--;

				}

				break;

			}

			default: {

			}

		}

	}

	/**
	 * Right key (6 or RIGHT), the mirror of moveUp: next title choice, walking right, hero switch,
	 * sound toggle and next help page.
	 */
	private final void moveDown() {

		if (battleState == 1) {

			if (phase == 1) {

				choiceResult[menuLevel]++;

				if (choiceResult[menuLevel] >= menuItemCount) {

					choiceResult[menuLevel] = menuFirstChoice[menuLevel];

				}

			}

		}

		switch (phase) {

			case 3: {

				if (battleState == 0) {

					int charTileRowMid = viewRow + 1 + (charY[0] - viewY >> 5);
					int charTileRowBot = viewRow + 1 + (charY[0] - viewY + 12 >> 5);
					// Probes the column 24 pixels right of charX; the view stops scrolling at
					// column width - 9.
					int charTileCol = viewCol + 1 + (charX[0] + 16 - viewX + 8 >> 5);
					cornerTileA = mapTiles[mapWidths[mapIndex] * charTileRowMid + charTileCol];
					cornerTileB = mapTiles[mapWidths[mapIndex] * charTileRowBot + charTileCol];

					if (cornerTileA <= 2 && cornerTileB <= 2) {

						if (charX[0] < 112) {

							charX[0] += 16;

						} else if (viewCol >= mapWidths[mapIndex] - 8 - 1 && viewX == 0) {

							charX[0] += 16;

						} else {

							viewX -= 16;

							if (viewCol < mapWidths[mapIndex] - 8 - 1 && viewX <= -32) {

								viewX = 0;
								viewCol++;

							}

						}

						charX[1] = charX[0] - 32;
						charY[1] = charY[0];
						cornerTileA = mapTiles[mapWidths[mapIndex] * charTileRowMid + (viewCol + 1 + (charX[1] - viewX - 16 >> 5))];
						cornerTileB = mapTiles[mapWidths[mapIndex] * charTileRowBot + (viewCol + 1 + (charX[1] - viewX - 16 >> 5))];

						if (cornerTileA > 2 || cornerTileB > 2) {

							charX[1] += 16;

						}

					}

					charDir[1] = charDir[0];
					charDir[0] = 6;
					blinkPhase ^= 1;

				}

				break;

			}

			case 6: {

				statusHero ^= 1;
				break;

			}

			case 9: {

				soundOn = !soundOn;
				playMusic();
				break;

			}

			case 10: {

				// The last page is 18 / 8 + 1 = 3.
				if (helpPage < helpText.length / 8 + 1) {

					helpPage++;

				} else {

					helpPage = helpText.length / 8 + 1;

				}

				break;

			}

			default: {

			}

		}

	}

	/**
	 * Copies the finished back buffer; all drawing happens on the game thread, so each repaint
	 * shows the latest complete frame.
	 */
	public void paint(Graphics g) {

		g.drawImage(backBuffer, 0, 0, 0);

	}


    /**
     * The per-frame update only runs once fadeDone[1] is set. Blinking follows its own timer, the
     * intro runs first, and then the current phase is advanced.
     */
    private final void updateState() {
        if (!fadeDone[1]) {
            return;
        }
        if (flags != 0) {
            // Every timer milliseconds the flag bits toggle their frames; the timer is 500 for
            // battle effects and 300 on the map.
            if (System.currentTimeMillis() - lastFlashTime > timer) {
                lastFlashTime = System.currentTimeMillis();
                if ((flags & 1) != 0) {
                    blinkPhase ^= 1;
                }
                if ((flags & 2) != 0) {
                    flashPhase ^= 1;
                }
            }
        }
        // While the band grows the phase logic waits; at 40 the text is chosen: the map name, or
        // in battle the two fighters' short names when battleState is 0 and a fixed text
        // otherwise.
        if (introTimer < 40) {
            introTimer += 8;
            if (introTimer >= 40) {
                if (phase == 3) {
                    currentText = stageNames[mapIndex];
                }
                if (phase == 4) {
                    currentText = battleState == 0 ? shortNames[nameOffset] + " 对 " + shortNames[currentPattern[0] + 2] : "回合结束";
                }
            }
        } else {
            switch (phase) {
                case 2:
                    if (System.currentTimeMillis() - lastStepTime > 80L) {
                        lastStepTime = System.currentTimeMillis();
                        scrollMinX += 4;
                        // The text scrolls 4 pixels every 80 ms. Each wrap pulls it back by 1.5
                        // character widths, so 12-pixel characters give 18. An odd offset stops
                        // at 0 too, as drawScreen reads the line from dialogCharOffset on.
                        if (scrollMinX >= 0 && dialogCharOffset > 0) {
                            scrollMinX -= charWidth + (charWidth >> 1);
                            dialogCharOffset = Math.max(dialogCharOffset - 2, 0);
                        } else if (scrollMinX >= (offsetX + PANEL_WIDTH)) {
                            // End of each scroll text: section 0 starts the first battle, section
                            // 1 adds the second hero, and section 2 ends the game.
                            switch (currentStage) {
                                case 0:
                                    // First battle: the enemy gets 100 HP and one point less in
                                    // columns 4 to 7, the scene slides in from below, and the hero
                                    // blinks in pose 5.
                                    startBattle(0, 0);
                                    unitStats[1][3] = 100;
                                    unitStats[1][1] = 100;
                                    for (int i = 3; i >= 0; i--) {
                                        --unitStats[1][4 + i];
                                    }
                                    sceneY = 208;
                                    sceneSlide = 1;
                                    actionEnabled = false;
                                    barsVisible = false;
                                    poses[0] = 5;
                                    flags |= 1;
                                    timer = 500;
                                    break;
                                case 1:
                                    // The second hero joins: both rows are refilled from templates
                                    // 0 and 1, and the fade goes through fadeIn's case 2 to the
                                    // map with a walk-in.
                                    nameOffset = 1;
                                    slideIn = 1;
                                    hasReserve[0] = true;
                                    for (int i = 1; i >= 0; i--) {
                                        System.arraycopy(unitTemplates[i], 0, unitStats[i << 1], 0, 11);
                                    }
                                    clearFlags();
                                    break;
                                case 2:
                                    phase = 8;
                                    break;
                                default:
                                    break;
                            }
                            stageLines = null;
                            // stageLines is released before the collection so its strings can be
                            // reclaimed.
                            System.gc();
                        }
                    }
                    break;
                case 3:
                    // Walk-in moves both characters 8 pixels per tick; from y 208 it stops at 176
                    // after 4 ticks, from the top at 48 after 6, then the map name band opens.
                    if (slideIn > 0) {
                        blinkPhase ^= 1;
                        if (slideIn != 2) {
                            charY[0] -= 8;
                            charY[1] = charY[0] + 32;
                        }

                        if (slideIn == 2) {
                            charY[0] += 8;
                            charY[1] = charY[0] - 32;
                        }

                        if (slideIn != 2 && charY[0] <= 176 || slideIn == 2 && charY[0] >= 48) {
                            slideIn = 0;
                            showMessage(0, 20, "");
                        }

                        return;
                    }

                    // After the band, a delay of 20 lasts 10 ticks, and only then are walking,
                    // menus and key -6 enabled.
                    if (delayTimer > 0) {
                        delayTimer -= 2;
                        if (delayTimer == 0) {
                            dispatchEnabled = true;
                            actionEnabled = true;
                            softKeyEnabled[0] = true;
                        }

                        return;
                    }

                    // Tiles are 32 pixels, and the +1 offsets past the map border. For example,
                    // charY 70 pixels below viewY gives row viewRow + 3.
                    int tile = mapTiles[mapWidths[mapIndex] * (viewRow + 1 + (charY[0] - viewY >> 5)) + (viewCol + 1 + (charX[0] - viewX >> 5))];
                    if (busy || (11 > tile || tile > 13) && (charY[0] < 208 + viewY || charDir[0] != 2) && (charY[0] > -16 - viewY || charDir[0] != 0)) {
                        return;
                    }

                    partyVisible = false;
                    // Door tiles 11, 12 and 13 open the inn, forge and revival blocks 28, 38 and
                    // 48; an edge fades so fadeIn can switch maps.
                    if (11 <= tile && tile < 14) {
                        dialogBase = 28 + 10 * (tile - 11);
                        dialogEntry = 0;
                        startDialog();
                    } else {
                        clearFlags();
                    }
                    break;
                case 4:
                    if (sceneSlide != 0) {
                        // The step is 4 - 8*(sceneSlide - 1): sceneSlide 1 counts sceneY down by
                        // 4 from 208 to 0, sceneSlide 2 counts it up by 4 from 0 to 208. The
                        // equality test below only ends the animation if the start value is a
                        // multiple of 4 away from its target.
                        sceneY -= 4 - (sceneSlide - 1 << 3);
                        if (sceneY == (sceneSlide == 1 ? 0 : 208)) {
                            if (sceneSlide == 1) {
                                startDialog();
                            }

                            if (sceneSlide == 2) {
                                // Sliding out loads the next scroll text: section 2 after the last
                                // map, section 1 otherwise.
                                loadStage(mapIndex == 4 ? 2 : 1);
                            }

                            sceneSlide = 0;
                            sceneY = 0;
                        }

                        return;
                    }

                    if (busy) {
                        return;
                    }

                    switch (battleState) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                            // Messages of states 0 and 2 to 4: at 16 the text is picked by
                            // battleState (opening, enemy winner, hero winner, draw), and at 0 a
                            // finished battle moves on.
                            if (delayTimer > 0) {
                                delayTimer -= 2;
                                if (delayTimer == 16) {
                                    currentText = (new String[]{"回合开始", "", "胜者\u3000" + fullNames[currentPattern[0] + 2], "胜者\u3000" + fullNames[heroOrder[0] + nameOffset], "打平"})[battleState];
                                } else if (battleState != 0 && delayTimer == 0) {
                                    if (battleState == 3) {
                                        // With dialogBase 0, the battle opened by the first scroll
                                        // text, the script continues; a win on the last map starts
                                        // scene state 11; any other win goes to the results
                                        // screen.
                                        if (dialogBase == 0) {
                                            dialogEntry = 6;
                                            startDialog();
                                            barsVisible = false;
                                            poses[1] = 0;
                                        } else if (mapIndex == 4) {
                                            battleState = 11;
                                            barsVisible = false;
                                            hasReserve[0] = true;
                                            poses[1] = 0;
                                        } else {
                                            phase = 5;
                                            // When heroOrder[0] is not 0 the rows are swapped back
                                            // into hero order; heroOrder itself is swapped only if
                                            // row 2 has HP left.
                                            if (heroOrder[0] != 0) {
                                                if (unitStats[2][1] > 0) {
                                                    int swap = heroOrder[0];
                                                    heroOrder[0] = heroOrder[1];
                                                    heroOrder[1] = swap;
                                                }

                                                swapUnits(0);
                                            }

                                            // Patterns below 6 clear the tile that started the
                                            // fight by copying the tile below it; a tile 21 also
                                            // sets the map's capturedMask bit first.
                                            if (currentPattern[0] < 6) {
                                                int col = viewCol + 1 + (charX[0] - viewX >> 5);
                                                int row = viewRow + 1 + (charY[0] - viewY - 8 >> 5);
                                                if (mapTiles[mapWidths[mapIndex] * row + col] == 21) {
                                                    capturedMask |= 1 << mapIndex;
                                                    loadMap();
                                                }

                                                mapTiles[mapWidths[mapIndex] * row + col] = mapTiles[mapWidths[mapIndex] * (row + 1) + col];
                                            }

                                            // The results screen counts cursorRow2 down from 24,
                                            // one line appearing every 4 ticks from 20 on.
                                            cursorRow2 = 24;
                                            gold += rewardGold;
                                            if (gold > 9999) {
                                                gold = 9999;
                                            }

                                            battleState = 0;
                                            dialogBase = 0;
                                            ++battleWins;
                                            if (battleWins > 1000) {
                                                battleWins = 1000;
                                            }

                                            // Unit 2 is handled before unit 0, and unit >> 1 maps
                                            // them to index 1 and 0 of experience and nextLevelExp.
                                            for (int unit = 2; unit >= 0; unit -= 2) {
                                                if (unitStats[unit][1] > 0) {
                                                    experience[unit >> 1] += expGain;
                                                    if (experience[unit >> 1] > 999) {
                                                        experience[unit >> 1] = 999;
                                                    }

                                                    if (experience[unit >> 1] >= nextLevelExp[unit >> 1] && unitStats[unit][0] < 10) {
                                                        // Several levels can be gained from one award. The
                                                        // loop stops once the level reaches 11, without
                                                        // raising nextLevelExp or maximum HP for that last level.
                                                        while (experience[unit >> 1] >= nextLevelExp[unit >> 1]) {
                                                            // Example: level 0 with 20 experience against 16
                                                            // reaches level 1, and the threshold becomes 16 + 3
                                                            // * 8 = 40, which stops the loop.
                                                            ++unitStats[unit][0];
                                                            for (int stat = 2; stat >= 0; stat--) {
                                                                // Unit 2 gains one point more per stat than unit 0.
                                                                unitStats[unit][6 + stat] += ((random.nextInt() >>> 1) % 3) + 3 + (unit >> 1);
                                                            }

                                                            if (unitStats[unit][0] >= 11) {
                                                                break;
                                                            }

                                                            // Shift binds after the add, so nextLevelExp grows by
                                                            // (level + 2) * 8. Reaching level 3 adds 40.
                                                            nextLevelExp[unit >> 1] += unitStats[unit][0] + 2 << 3;
                                                            // Maximum HP grows by 16 per new level plus 0 to 7,
                                                            // plus 8 for unit 2, capped at 999.
                                                            unitStats[unit][3] += (unitStats[unit][0] << 4) + ((random.nextInt() >>> 1) % 8) + (unit << 2);
                                                            if (unitStats[unit][3] > 999) {
                                                                unitStats[unit][3] = 999;
                                                            }
                                                        }

                                                        unitStats[unit][1] = unitStats[unit][3];
                                                        // Marks the level-up for the results screen: unit 0
                                                        // sets bit 1, unit 2 bit 4.
                                                        battleState |= 1 << unit;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        clearFlags();
                                    }
                                }
                            }
                            break;
                        // Round resolution. Each 60 ms step raises stepTick; at ticks 1, 3, 5 and
                        // 8 both sides play their card for cardSlot, and tick 8 moves to the next
                        // slot. After slot 2 the round closes once the HP bars finish draining.
                        case 5: {
                            if (delayTimer > 0) {
                                delayTimer -= 2;
                                return;
                            }

                            boolean animating = false;

                            for (int side = 1; side >= 0; --side) {
                                // shownHp is the displayed HP, draining toward the real value in
                                // column 1 by a 32nd of the maximum per tick. Zero means no drain
                                // is pending, which is why hits below reload it from the real HP
                                // first.
                                if (shownHp[side] > unitStats[side][1] || commands[side] > 0 && unitStats[side][2] > 0) {
                                    if (shownHp[side] > unitStats[side][1]) {
                                        shownHp[side] -= unitStats[side][3] >> 5;
                                        if (shownHp[side] <= unitStats[side][1]) {
                                            shownHp[side] = 0;
                                        }
                                    }

                                    if (commands[side] > 0) {
                                        unitStats[side][2] -= 4;
                                        if (unitStats[side][2] < 0) {
                                            unitStats[side][2] = 0;
                                        }
                                    }

                                    animating = true;
                                }
                            }

                            if (animating && cardSlot == 3) {
                                return;
                            }

                            if (cardSlot < 3) {
                                if (System.currentTimeMillis() - lastStepTime <= 60L) {
                                    return;
                                }

                                lastStepTime = System.currentTimeMillis();
                                ++stepTick;

                                for (int side = 1; side >= 0; --side) {
                                    if (swapSteps[side] > 0) {
                                        // The step is +L for side 0 and -L for side 1, because
                                        // L*side*2 is 0 or 2L. So unitX[0] moves by -L and unitX[2] by
                                        // +L, while unitX[1] moves by +L and unitX[3] by -L.
                                        unitX[side] -= swapSteps[side] - (swapSteps[side] * side << 1);
                                        unitX[side + 2] += swapSteps[side] - (swapSteps[side] * side << 1);
                                    }
                                }
                            }

                            // Round close: the enemy's cards are cleared, and the player may
                            // choose again.
                            if (cardSlot == 3) {
                                battleState = 0;
                                cardSlot = 0;
                                cardCount = 0;
                                actionEnabled = true;
                                flags = 0;

                                for (int card = 2; card >= 0; --card) {
                                    handCards[1][card] = 0;
                                }

                                // On the last map the pattern-0 enemy at half HP or less, with the
                                // hero alive, interrupts with dialog entry 5.
                                if (mapIndex == 4 && currentPattern[0] == 0 && unitStats[1][1] <= unitStats[1][3] >> 1 && unitStats[0][1] > 0) {
                                    actionEnabled = false;
                                    barsVisible = false;
                                    dialogEntry = 5;
                                    startDialog();
                                } else {
                                    for (int side = 1; side >= 0; --side) {
                                        commands[side] = 0;
                                        // A side at 0 HP ends the battle: state 3 if the enemy
                                        // falls, 2 if the hero falls, 4 if both do.
                                        if (unitStats[side][1] <= 0) {
                                            battleState = (battleState == 3) ? 4 : (2 + side);
                                        } else {
                                            // Survivors gain 4 gauge per round, 8 more at a
                                            // quarter HP or less, capped at 100; a reserve heals 1
                                            // percent of its maximum, 2 HP at 240.
                                            unitStats[side][2] += 4;
                                            if (side == 1 && currentPattern[0] == 6 && bonusPoints > 0) {
                                                unitStats[side][2] += bonusPoints;
                                                bonusPoints = 0;
                                            }

                                            if (unitStats[side][1] <= unitStats[side][3] >> 2) {
                                                unitStats[side][2] += 8;
                                            }

                                            if (unitStats[side][2] > 100) {
                                                unitStats[side][2] = 100;
                                            }

                                            if (hasReserve[side]) {
                                                unitStats[side + 2][1] += unitStats[side + 2][3] / 100;
                                                if (unitStats[side + 2][1] > unitStats[side + 2][3]) {
                                                    unitStats[side + 2][1] = unitStats[side + 2][3];
                                                }
                                            }
                                        }
                                    }

                                    if (battleState != 0) {
                                        showMessage(0, 32, "");
                                        return;
                                    }
                                }

                                // The first battle's opening round leads on to its next script
                                // line.
                                if (dialogBase == 0 && dialogEntry == 0) {
                                    dialogEntry = 5;
                                    startDialog();
                                }
                            }

                            // At tick 5, each side that moved swaps positions and units with its
                            // reserve. A reserve left at zero HP loses its hasReserve mark.
                            if (stepTick == 5) {
                                for (int side = 1; side >= 0; --side) {
                                    if (swapSteps[side] > 0) {
                                        int pos = unitX[side];
                                        unitX[side] = unitX[side + 2];
                                        unitX[side + 2] = pos;
                                        if (unitStats[side][1] <= 0) {
                                            hasReserve[side] = false;
                                        }

                                        swapUnits(side);
                                        swapSteps[side] = 0;
                                        if (side == 0) {
                                            int swap = heroOrder[0];
                                            heroOrder[0] = heroOrder[1];
                                            heroOrder[1] = swap;
                                        }

                                        if (side != 0) {
                                            int swap = currentPattern[0];
                                            currentPattern[0] = currentPattern[1];
                                            currentPattern[1] = swap;
                                        }

                                        poses[side] = 1;
                                        poses[side + 2] = 0;
                                        handCards[side][cardSlot] = 0;
                                    }
                                }
                            }

                            for (int side = 0; side < 2; ++side) {
                                int other = 1 - side;
                                switch (stepTick) {
                                    case 1:
                                        if (commands[side] > 0) {
                                            // A status lasts 4 slots plus 3 per level ahead of the
                                            // target: level 5 against 3 gives 10.
                                            int levelBonus = (unitStats[side][0] - unitStats[other][0]) * 3;
                                            if (levelBonus < 0) {
                                                levelBonus = 0;
                                            }

                                            switch (commands[side]) {
                                                // Command 1 puts status 1 on the target and sets
                                                // flags bit 0; 2 heals an eighth of maximum HP; 4
                                                // puts status 2 on the user; 8 puts status 3 on the
                                                // target and drains a sixteenth of its maximum HP;
                                                // 10 puts status 4 on the target and takes 16 gauge;
                                                // 9 only flashes.
                                                case 1:
                                                    unitStats[other][10] = 1;
                                                    effectTimers[other] = 4 + levelBonus;
                                                    flags |= 1 << (commands[side] / 10);
                                                    break;
                                                case 2:
                                                    unitStats[side][1] += unitStats[side][3] >> 3;
                                                    if (unitStats[side][1] > unitStats[side][3]) {
                                                        unitStats[side][1] = unitStats[side][3];
                                                    }

                                                    flags |= 1;
                                                    break;
                                                case 4:
                                                    unitStats[side][10] = 2;
                                                    effectTimers[side] = 4 + levelBonus;
                                                    flags |= 1 << side;
                                                    break;
                                                case 8:
                                                    unitStats[other][10] = 3;
                                                    unitStats[side][1] += unitStats[other][3] >> 4;
                                                    if (unitStats[side][1] > unitStats[side][3]) {
                                                        unitStats[side][1] = unitStats[side][3];
                                                    }

                                                    if (shownHp[other] == 0) {
                                                        shownHp[other] = unitStats[other][1];
                                                    } else {
                                                        shownHp[other] += unitStats[other][3] >> 4;
                                                        if (shownHp[other] > unitStats[other][3]) {
                                                            shownHp[other] = unitStats[other][3];
                                                        }
                                                    }

                                                    unitStats[other][1] -= unitStats[other][3] >> 4;
                                                    effectTimers[other] = 1;
                                                    flags |= 2;
                                                    break;
                                                case 10:
                                                    unitStats[other][10] = 4;
                                                    bonusPoints += 16;
                                                    unitStats[other][2] -= 16;
                                                    if (unitStats[other][2] < 0) {
                                                        unitStats[other][2] = 0;
                                                    }

                                                    effectTimers[other] = 1;
                                                    // falls through to set the flash flag
                                                case 9:
                                                    flags |= 2;
                                                    break;
                                                default:
                                                    break;
                                            }

                                            if (flags != 0) {
                                                timer = 500;
                                            }
                                        }

                                        // A living target with status 1, 3 or 4 loses this slot to
                                        // card 8; the status ends when its count reaches 0.
                                        if (unitStats[other][1] > 0 && unitStats[other][10] > 0) {
                                            if (unitStats[other][10] == 1 || unitStats[other][10] >= 3) {
                                                handCards[other][cardSlot] = 8;
                                            }

                                            if (--effectTimers[other] == 0) {
                                                unitStats[other][10] = 0;
                                            }
                                        }

                                        if (side == 0) {
                                            // The precedence is ((bar1 - bar0) >> 4) minus both
                                            // column-9 values. For example, units at x 176 and 48
                                            // give 128 >> 4 = 8 before the subtraction.
                                            advantage = (unitX[1] - unitX[0] >> 4) - (unitStats[0][9] + unitStats[1][9]);
                                        }

                                        // Card 4 starts a swap split into four steps. With equal
                                        // column 9 values no shift applies: a player at 48 and
                                        // reserve at -80 move 32 per step on ticks 2 to 5 and then
                                        // exchange places and stats.
                                        if (handCards[side][cardSlot] == 4) {
                                            int shift = unitStats[side][9] - unitStats[side + 2][9] << 3;
                                            if (side == 0) {
                                                unitX[side] += shift;
                                            }

                                            if (side != 0) {
                                                unitX[side] -= shift;
                                            }

                                            swapSteps[side] = Math.abs(unitX[side] - unitX[side + 2]) >> 2;
                                            poses[side] = 3;
                                            if (unitStats[side][1] <= 0) {
                                                poses[side] = 4;
                                            }

                                            poses[side + 2] = 1;
                                        }
                                        break;
                                    case 3:
                                        // advantage is refreshed unless a swap is moving the
                                        // fighters.
                                        if ((swapSteps[side] | swapSteps[other]) == 0) {
                                            advantage = (unitX[1] - unitX[0] >> 4) - (unitStats[0][9] + unitStats[1][9]);
                                        }

                                        // Card 5 moves 16 toward the other only while advantage is
                                        // 2 or more, or for the player when the enemy plays 6 away
                                        // from 176.
                                        if (handCards[side][cardSlot] == 5 && (advantage >= 2 || side == 0 && handCards[1][cardSlot] == 6 && unitX[1] != 176)) {
                                            // 16 - (side << 5) is +16 for side 0 and -16 for side
                                            // 1, so card 5 moves each unit toward the other. Card 6
                                            // below moves it away, bounded by 0 and 176.
                                            unitX[side] += 16 - (side << 5);
                                        }

                                        if (handCards[side][cardSlot] == 6 && (side == 0 && unitX[0] > 0 || side == 1 && unitX[1] < 176)) {
                                            unitX[side] -= 16 - (side << 5);
                                        }

                                        // cardPoses has nine entries, so card values must stay
                                        // within 0 to 8.
                                        poses[side] = cardPoses[handCards[side][cardSlot]];
                                        break;
                                    case 5:
                                        // Cards 0 and 2 strike unless the side runs command 1, 2,
                                        // 4, 8 or 10.
                                        if (handCards[side][cardSlot] == 0 || handCards[side][cardSlot] == 2) {
                                            if (commands[side] > 0 && (commands[side] <= 2 || commands[side] == 4 || commands[side] == 8 || commands[side] == 10)) {
                                                break;
                                            }

                                            advantage = (unitX[1] - unitX[0] >> 4) - (unitStats[0][9] + unitStats[1][9]);
                                            // A strike needs the target to have no special and the
                                            // attacker to be in reach. Card 0 met by card 1
                                            // without a special stuns the attacker for this slot
                                            // and the next.
                                            if (commands[other] == 0 && advantage - unitStats[side][9] <= 0) {
                                                if (commands[side] == 0 && handCards[side][cardSlot] == 0 && handCards[other][cardSlot] == 1) {
                                                    poses[side] = 4;
                                                    handCards[side][cardSlot] = 8;
                                                    if (cardSlot <= 1) {
                                                        handCards[side][cardSlot + 1] = 8;
                                                    }
                                                } else if (unitStats[other][10] != 2) {
                                                    // Status 2 on the target blocks the hit; otherwise
                                                    // the target gains 8 gauge.
                                                    poses[other] = 4;
                                                    unitStats[other][2] += 8;
                                                    if (unitStats[other][2] > 100) {
                                                        unitStats[other][2] = 100;
                                                    }

                                                    // Example: attacker columns 4 and 6 of 8 and 8,
                                                    // target columns 5 and 7 of 9 and 9: (16 - (18 >>
                                                    // 1)) >> 1 = 3; at advantage 0 it becomes 12, and
                                                    // the hit taken is half, 6.
                                                    int damage = (unitStats[side][4] + unitStats[side][6] - (unitStats[other][5] + unitStats[other][7] >> 1) >> 1);
                                                    if (damage <= 0) {
                                                        damage = ((random.nextInt() >>> 1) % 3) + 2;
                                                    }

                                                    if (advantage <= 2) {
                                                        damage *= 4 - advantage;
                                                    }

                                                    if (handCards[other][cardSlot] == 8) {
                                                        damage = damage * 3 >> 1;
                                                    }

                                                    int hit = damage >> 1;
                                                    if (commands[side] > 0) {
                                                        if (handCards[side][cardSlot] == 2) {
                                                            // A special's card 2 hits three times as hard, and
                                                            // any special strike fills the target's hand with
                                                            // card 8.
                                                            hit *= 3;
                                                        }

                                                        for (int card = 2; card >= 0; --card) {
                                                            handCards[other][card] = 8;
                                                        }
                                                    }

                                                    if (shownHp[other] == 0) {
                                                        shownHp[other] = unitStats[other][1];
                                                    } else {
                                                        shownHp[other] += hit;
                                                        if (shownHp[other] > unitStats[other][3]) {
                                                            shownHp[other] = unitStats[other][3];
                                                        }
                                                    }

                                                    unitStats[other][1] -= hit;
                                                }
                                            }
                                        }

                                        // HP never stays below 0, and a fallen unit plays card 8
                                        // for the rest of the round.
                                        if (unitStats[other][1] <= 0) {
                                            unitStats[other][1] = 0;

                                            for (int card = 2; card >= 0; --card) {
                                                handCards[other][card] = 8;
                                            }

                                            // Jumping cardSlot to 2 makes the step advance at tick 8
                                            // reach 3 and end the round. The exception is a
                                            // side with hasReserve set, where tick 8 pulls cardSlot
                                            // back instead.
                                            if (commands[side] == 0 && !hasReserve[other]) {
                                                cardSlot = 2;
                                            }
                                        }
                                        break;
                                    case 8:
                                        // A living unit returns to pose 0 in the last slot without
                                        // status 1, or when its card is not 8 and its flags bit is
                                        // clear.
                                        if ((cardSlot == 2 && unitStats[side][10] != 1 || handCards[side][cardSlot] != 8 && (flags & 1 << side) == 0) && unitStats[side][1] > 0) {
                                            poses[side] = 0;
                                        }

                                        if (unitStats[side][1] <= 0 && hasReserve[side]) {
                                            // On a knockout with a reserve, card 4 goes into the
                                            // next slot so the swap happens on the following step.
                                            // cardSlot is at most 1 here, so the index stays within
                                            // 0 to 2.
                                            if (cardSlot == 2) {
                                                cardSlot = 1;
                                                handCards[other][2] = 1;
                                            }

                                            handCards[side][cardSlot + 1] = 4;
                                        }

                                        // Only side 1 resets the tick count and advances cardSlot.
                                        // Advancing on side 0 would change the slot that side 1
                                        // reads later in this same loop.
                                        if (side != 0) {
                                            stepTick = 0;
                                            ++cardSlot;
                                            if (cardSlot < 3 && commands[1] == 0 && unitStats[1][1] > 0 && handCards[1][cardSlot] != 8) {
                                                planEnemyMove();
                                            }
                                        }

                                        if (currentPattern[0] == 6) {
                                            unitStats[1][9] = 2;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        // Scripted scene states: 6 walks the player reserve in to x 80 and shows
                        // entry 5, 7 grows the circle to radius 48 and places new units, and 8
                        // shrinks it and shows entry 11 or 7.
                        case 6:
                            if (unitX[2] < 80) {
                                unitX[2] += 8;
                            } else {
                                dialogEntry = 5;
                                startDialog();
                            }
                            break;
                        case 7:
                            if (scrollMinX < 48) {
                                scrollMinX += 4;
                            } else {
                                battleState = 8;
                                if (flags == 0) {
                                    hasReserve[0] = true;
                                    // The new unitX[2] sits 64 pixels left of the old unitX[1], and
                                    // cursorRow2 follows it 44 pixels further on.
                                    unitX[2] = unitX[1] - 64;
                                    unitX[1] = 288;
                                    currentPattern[0] = 5;
                                    poses[2] = 0;
                                    cursorRow2 = unitX[2] + 44;
                                } else {
                                    hasReserve[1] = true;
                                    currentPattern[1] = 0;
                                    unitX[2] = -80;
                                    unitX[3] = 144;
                                }
                            }
                            break;
                        case 8:
                            if (scrollMinX > 0) {
                                scrollMinX -= 2;
                            } else {
                                if (flags == 0) {
                                    dialogEntry = 11;
                                } else {
                                    dialogEntry = 7;
                                    flags = 0;
                                }

                                startDialog();
                            }
                            break;
                        // State 9 runs the enemy off to 288, then clears both reserves, copies row
                        // 2 into row 1 and sets the enemy at 144 as pattern 0.
                        case 9:
                            if (unitX[1] < 288) {
                                unitX[1] += 16;
                            } else {
                                for (int side = 1; side >= 0; --side) {
                                    hasReserve[side] = false;
                                }

                                unitX[1] = 144;
                                currentPattern[0] = 0;
                                barsVisible = true;
                                showMessage(0, 32, "");
                                battleState = 0;
                                System.arraycopy(unitStats[2], 0, unitStats[1], 0, 11);
                            }
                            break;
                        // State 10 walks everyone back to the start places, then moves the enemy
                        // into row 2 and loads template 6 into row 1 as pattern 5.
                        case 10:
                            if (unitX[0] > 48) {
                                unitX[0] -= 16;
                            }

                            if (unitX[1] > 176) {
                                unitX[1] -= 16;
                            }

                            if (unitX[2] > -80) {
                                unitX[2] -= 16;
                            }

                            if (unitX[0] <= 48 && unitX[1] <= 176 && unitX[2] <= -80) {
                                currentPattern[0] = 5;
                                barsVisible = true;
                                showMessage(0, 32, "");
                                battleState = 0;
                                System.arraycopy(unitStats[1], 0, unitStats[2], 0, 11);
                                System.arraycopy(unitTemplates[6], 0, unitStats[1], 0, 11);
                            }
                            break;
                        // State 11 recentres the enemy; if heroOrder[0] is not 0 it walks the
                        // front unit out and row 2's in and sets heroOrder[0] to 0, else it shows
                        // entry 15.
                        case 11:
                            if (unitX[1] > 176) {
                                // unitX[1] moves in steps of 16 and settles only if it starts a
                                // multiple of 16 away from 176.
                                unitX[1] -= 16;
                            }

                            if (unitX[1] < 176) {
                                unitX[1] += 16;
                            }

                            if (heroOrder[0] != 0) {
                                if (unitX[0] > -80) {
                                    unitX[0] -= 16;
                                }

                                if (unitX[2] < 48) {
                                    unitX[2] += 16;
                                }

                                if (unitX[0] <= -80 && unitX[2] >= 48) {
                                    heroOrder[0] = 0;
                                }
                            } else if (unitX[1] >= 176) {
                                dialogEntry = 15;
                                startDialog();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    // One results line appears every 4 of these ticks.
                    if (cursorRow2 > 0) {
                        --cursorRow2;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Paints the current phase into the back buffer, then the dialog box, any menu and the fade
     * overlay. Settings and help return early without those layers.
     */
    private final void drawScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        // The clip keeps everything drawn below inside the 176 by 208 panel.
        graphics.setClip(offsetX, offsetY, PANEL_WIDTH, PANEL_HEIGHT);

        switch (phase) {
            // loading screen
            case 0:
                // Loading screen: shows text, reads com.txt into dialogLines and calls resetState,
                // which sets phase 1 so this runs once.
                graphics.setFont(font);
                graphics.setColor(COLOR_WHITE);
                graphics.drawString("载入中...", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
                repaint();
                dialogLines = loadText("com.txt", 0, comSizes);
                resetState();
                break;

            // title screen
            case 1:
                try {
                    graphics.drawImage(titleImages[0], canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(titleImages[1], canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    // Image 2 plus the selected item highlights one of the five title choices.
                    graphics.drawImage(titleImages[2 + choiceResult[0]], canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(titleImages[7], (canvasWidth >> 1) - 35, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(titleImages[8], (canvasWidth >> 1) + 35, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception ex) {
                    System.out.println("jjjjjjjjjjjjj");
                }
                break;

            // scrolling text, faded in and out towards the edges
            case 2:
                int red = 0;
                int green = 0;
                int blue = 0;
                drawSprite(backImages[4], 0, 0, 99999, 99999, 99999, 99999, 99999, false, false);
                if (scrollMinX < offsetX + PANEL_WIDTH) {
                    int lastIndex = stageLines.length - 1;
                    int stepX = charWidth + (charWidth >> 1);

                    for (int row = lastIndex; row >= 0; --row) {
                        int rowY = scrollMinY + (fontHeight + 1) * row;

                        for (int col = 7; col >= 0; --col) {
                            int colX = scrollMinX + stepX * col;
                            // Columns fade in on the left and out on the right: with a step of 18,
                            // x 0 gives red 36 + 72 = 108 and x 160 gives 36 + 64 = 100; a
                            // negative channel skips the column.
                            if (colX < 56) {
                                red = 36 + (colX + stepX << 2);
                                green = 28 + (colX + stepX << 2);
                                blue = 96 + (colX + stepX << 2);
                            }

                            if (56 <= colX) {
                                red = 36 + (176 - colX << 2);
                                green = 28 + (176 - colX << 2);
                                blue = 96 + (176 - colX << 2);
                            }

                            if (red >= 0 && green >= 0 && blue >= 0) {
                                if (red > 255) {
                                    red = 255;
                                }

                                if (green > 255) {
                                    green = 255;
                                }

                                if (blue > 255) {
                                    blue = 255;
                                }

                                graphics.setColor(red, green, blue);
                                // Each column draws two characters of its row, starting at
                                // dialogCharOffset + col * 2.
                                graphics.drawString(
                                        stageLines[row].substring(dialogCharOffset + (col << 1),
                                                dialogCharOffset + (col << 1) + 2),
                                        offsetX + colX, offsetY + rowY, 0);
                            }
                        }
                    }
                }
                break;

            // map
            case 3:
                // The grid starts 32 pixels left of and above the panel plus the scroll, so 9
                // columns and rows of 32 cover 176 by 208 at any offset.
                int originX = -16 + viewX;
                int originY = -16 + viewY;

                for (int row = 8; row >= 0; --row) {
                    for (int col = 8; col >= 0; --col) {
                        // the map is stored row-major with mapWidths[mapIndex] tiles per row.
                        // viewRow+8 and viewCol+8 must stay inside the map.
                        int tile = mapTiles[mapWidths[mapIndex] * (viewRow + row) + (viewCol + col)];
                        int overlay = -1;
                        // The three door tiles share image 11.
                        if (11 <= tile && tile <= 13) {
                            tile = 11;
                        }

                        // tiles from 14 up are overlays drawn over the tile one row below
                        if (tile >= 14) {
                            overlay = overlayFrames[tile - 14];
                            tile = mapTiles[mapWidths[mapIndex] * (viewRow + row + 1) + (viewCol + col)];
                        }

                        drawSprite(mapImages[tile], originX + (col << 5) - 16, originY + (row << 5) - 16, 99999, 99999,
                                99999, 99999, 99999, false, false);
                        if (overlay >= 0) {
                            // each overlay frame has two images starting at 18. Frame 3 with
                            // flashPhase 1 gives 18+6+1=25, the last slot of mchaImages.
                            drawSprite(mchaImages[18 + (overlay << 1) + flashPhase], originX + (col << 5) - 16,
                                    originY + (row << 5) - 16, 99999, 99999, 99999, 99999, 99999, false, false);
                        }
                    }
                }

                if (partyVisible) {
                    // the character further down is drawn last
                    for (int side = 1; side >= 0; --side) {
                        int slot = side;
                        if (charY[0] < charY[1]) {
                            slot = 1 - side;
                        }

                        // each character has eight sprites. For example, heroOrder 1, charDir 4
                        // and blinkPhase 1 give sprite 13.
                        int sprite = (heroOrder[slot] << 3) + charDir[slot] + blinkPhase;
                        if (unitStats[heroOrder[slot] << 1][1] <= 0) {
                            // A fallen hero's sprite is 16 facing up or down and 17 facing left or
                            // right.
                            sprite = 16 + (charDir[slot] >> 2);
                        }

                        drawSprite(mchaImages[sprite], charX[slot] - 16 - 8, charY[slot] - 16, 99999, 99999, 99999,
                                99999, 99999, false, false);
                    }
                }

                drawMessage(true);
                // on the tick when dialogBase is exactly 120, the whole screen is overwritten.
                if (busy && dialogBase == 120) {
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                }
                break;

            // battle
            case 4:
                // sceneY shifts the whole battle scene vertically, and when it is non-zero the
                // background is also drawn one screen height above.
                if (sceneY != 0) {
                    drawSprite(backImages[4], 0, sceneY - 208, 99999, 99999, 99999, 99999, 99999, false, false);
                }

                for (int part = 0; part < 3; ++part) {
                    // backdrop picks one of four rows of three background layers. The parts land at
                    // y 64, 64 and 128 unless one of the special cases below applies.
                    byte layer = backdropLayers[backdrop][part];
                    scrollMinY = 64 + (part >> 1 << 6);
                    if (part == 0 && layer == 4) {
                        scrollMinY = 0;
                    }

                    if (part == 1 && layer == 6) {
                        scrollMinY = 96;
                    }

                    drawSprite(backImages[layer], 0, scrollMinY + sceneY, 99999, 99999, 99999, 99999, 99999, false,
                            false);
                    if (part == 0 && layer == 4) {
                        drawSprite(backImages[8], 0, 48 + sceneY, 99999, 99999, 99999, 99999, 99999, false, false);
                        drawSprite(backImages[7], 112, 64 + sceneY, 99999, 99999, 99999, 99999, 99999, false,
                                false);
                    }
                }

                for (int slot = 0; slot <= 2; slot += 2) {
                    if (hasReserve[0] || slot != 2) {
                        // player units use the even slots 0 and 2. Slot 2 is shown only when
                        // hasReserve[0] is set, and each heroOrder owns six character images.
                        int index = heroOrder[slot >> 1] * 6 + poses[slot];
                        // Figures stand on a baseline: y is 212 plus sceneY minus the table height
                        // and the loaded image's height.
                        drawSprite(chaImages[index], unitX[slot],
                                152 - CHA_SIZES[(index << 1) + 1] + sceneY + 60 - chaImages[index].getHeight(),
                                99999, 99999, 99999, 99999, 99999, false, false);
                    }
                }

                if ((flags & 1) != 0) {
                    int idx = (heroOrder[0] << 1) + blinkPhase;
                    if (heroOrder[0] == 0) {
                        drawSprite(effectImages[idx], unitX[0], 152 - EFFECT_SIZES[(idx << 1) + 1] + sceneY,
                                99999, 99999, 99999, 99999, 99999, false, false);
                    } else {
                        drawSprite(effectImages[idx], unitX[0] - 8,
                                164 - EFFECT_SIZES[(idx << 1) + 1] + sceneY, 99999, 99999, 99999, 99999, 99999,
                                false, false);
                    }
                }

                for (int slot = 0; slot <= 2; slot += 2) {
                    if (hasReserve[1] || slot + 1 != 3) {
                        // enemy images start at enemyImageBase[currentPattern] and use the odd slots
                        // 1 and 3.
                        int index = enemyImageBase[currentPattern[slot >> 1]] + poses[slot + 1];
                        // Enemies are placed by their right edge: x is unitX minus the image width
                        // from CHA_SIZES.
                        drawSprite(chaImages[index], unitX[slot + 1] - CHA_SIZES[index << 1],
                                152 - CHA_SIZES[(index << 1) + 1] + sceneY + 60 - chaImages[index].getHeight(),
                                99999, 99999, 99999, 99999, 99999, false, false);
                    }
                }

                if ((flags & 2) != 0) {
                    int idx = 4 + flashPhase;
                    if (currentPattern[0] == 0) {
                        drawSprite(effectImages[idx], unitX[1] - EFFECT_SIZES[idx << 1] + 8,
                                164 - EFFECT_SIZES[(idx << 1) + 1] + sceneY, 99999, 99999, 99999, 99999, 99999,
                                false, false);
                    }

                    if (currentPattern[0] >= 5) {
                        int index = idx + (currentPattern[0] - 4 << 1);
                        drawSprite(effectImages[index], unitX[1] - EFFECT_SIZES[index << 1]
                                + (currentPattern[0] - 5 << 3), 152 - EFFECT_SIZES[(index << 1) + 1] + sceneY,
                                99999, 99999, 99999, 99999, 99999, false, false);
                        if (currentPattern[0] == 6 && commands[1] == 9 && 0 < stepTick && stepTick < 6) {
                            // the extra image moves 16 px further left for each stepTick value
                            // from 1 to 5.
                            drawSprite(effectImages[10], unitX[1] - 64 - (stepTick - 1 << 4), 86, 99999, 99999,
                                    99999, 99999, 99999, false, false);
                        }
                    }
                }

                graphics.setColor(0);
                // The lower 64 pixels are cleared for the enemy's bars.
                graphics.fillRect(offsetX, offsetY + PANEL_HEIGHT - 64 + sceneY, 208, 64);
                if (barsVisible) {
                    graphics.setColor(0);
                    graphics.fillRect(offsetX, offsetY, PANEL_WIDTH, 34);
                    scrollMinX = offsetX + 4;

                    // status bars of both sides
                    for (int side = 1; side >= 0; --side) {
                        int rowHeight = 4;
                        // With a reserve the bars are 3 pixels high instead of 4, and the
                        // reserve's half-width bars sit 20 and 26 pixels lower.
                        if (hasReserve[side]) {
                            rowHeight = 3;
                        }

                        int value = unitStats[side][0];
                        graphics.setColor(COLOR_WHITE);
                        if (side == 0) {
                            // at level 10 and above the name index moves on by one, except for
                            // heroOrder 0 on the player side and pattern 0 on the enemy side.
                            if (value >= 10 && heroOrder[0] != 0) {
                                ++value;
                            }

                            // The player's name sits at the top and the enemy's 64 pixels above
                            // the bottom; without a reserve both are 2 pixels lower.
                            scrollMinY = offsetY + 2 + (rowHeight - 3 << 1);
                            graphics.drawString(fullNames[heroOrder[0] + nameOffset], scrollMinX, scrollMinY, 0);
                        }

                        if (side != 0) {
                            if (currentPattern[0] >= 5) {
                                value = 12 + (currentPattern[0] - 5);
                            } else if (value >= 10 && currentPattern[0] == 0) {
                                ++value;
                            }

                            scrollMinY = offsetY + PANEL_HEIGHT - 64 + 2 + (rowHeight - 3 << 1);
                            graphics.drawString(fullNames[currentPattern[0] + 2], scrollMinX, scrollMinY, 0);
                        }

                        graphics.drawString(rankNames[value], offsetX + PANEL_WIDTH - 4, scrollMinY, Graphics.RIGHT | Graphics.TOP);
                        scrollMinY += fontHeight + (rowHeight - 2);
                        graphics.drawRect(scrollMinX, scrollMinY, 168, rowHeight);
                        graphics.drawRect(scrollMinX, scrollMinY + rowHeight + 2, 168, rowHeight);
                        if (hasReserve[side]) {
                            graphics.drawRect(scrollMinX, scrollMinY + 20, 84, 4);
                            graphics.drawRect(scrollMinX, scrollMinY + 26, 84, 4);
                        }

                        graphics.setColor(COLOR_GREEN);
                        graphics.fillRect(scrollMinX, scrollMinY, 168, rowHeight);
                        if (hasReserve[side]) {
                            graphics.fillRect(scrollMinX, scrollMinY + 20, 84, 4);
                        }

                        graphics.setColor(COLOR_PINK);
                        // column 3 of unitStats is the divisor for both bars and must not be zero.
                        // The shownHp bar is drawn first, and the column 1 bar is painted over
                        // it.
                        graphics.fillRect(scrollMinX, scrollMinY, shownHp[side] * 168 / unitStats[side][3], rowHeight);
                        if (hasReserve[side]) {
                            graphics.fillRect(scrollMinX, scrollMinY + 20,
                                    shownHp[side + 2] * 84 / unitStats[side + 2][3], 4);
                        }

                        // The HP bar runs from green at full to yellow at zero: half HP gives red
                        // 128.
                        graphics.setColor(255 - 255 * unitStats[side][1] / unitStats[side][3], 255, 0);
                        graphics.fillRect(scrollMinX, scrollMinY, unitStats[side][1] * 168 / unitStats[side][3],
                                rowHeight);
                        if (hasReserve[side]) {
                            graphics.setColor(
                                    255 - 255 * unitStats[side + 2][1] / unitStats[side + 2][3], 255,
                                    0);
                            graphics.fillRect(scrollMinX, scrollMinY + 20,
                                    unitStats[side + 2][1] * 84 / unitStats[side + 2][3], 4);
                        }

                        graphics.setColor(COLOR_DARK);
                        graphics.fillRect(scrollMinX, scrollMinY + rowHeight + 2, 168, rowHeight);
                        if (hasReserve[side]) {
                            graphics.fillRect(scrollMinX, scrollMinY + 26, 84, 4);
                        }

                        graphics.setColor(unitStats[side][2] == 100 ? COLOR_MAGENTA : COLOR_LAVENDER);
                        // The gauge bar turns magenta when it is full at 100.
                        graphics.fillRect(scrollMinX, scrollMinY + rowHeight + 2, unitStats[side][2] * 168 / 100,
                                rowHeight);
                        if (hasReserve[side]) {
                            graphics.setColor(unitStats[side + 2][2] == 100 ? COLOR_MAGENTA : COLOR_LAVENDER);
                            graphics.fillRect(scrollMinX, scrollMinY + 26, unitStats[side + 2][2] * 84 / 100, 4);
                        }
                    }
                }

                switch (battleState) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        drawMessage(true);
                        break;

                    case 1:
                        // cardCount boxes of 32 px start at centerX-48, so three boxes span 96
                        // px centred on the screen.
                        for (int slot = cardCount - 1; slot >= 0; --slot) {
                            // Each chosen card shows one character: the first of its menu text, or
                            // a fixed character while a special is set.
                            drawPanel(centerX - 48 + 32 * slot, centerY - 16, 32, 32, COLOR_CREAM);
                            if (commands[0] > 0) {
                                currentText = "必";
                            } else if (handCards[0][slot] != 5 && handCards[0][slot] != 6) {
                                currentText = menuItems[1][handCards[0][slot]].substring(0, 1);
                            } else {
                                currentText = menuItems[2][handCards[0][slot] - 5].substring(0, 1);
                            }

                            graphics.setColor(0);
                            graphics.drawString(currentText, centerX - 48 + 32 * slot + 16,
                                    centerY + (fontHeight >> 1) - 15, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;

                    case 5:
                        drawMessage(false);
                        break;

                    case 7:
                    case 8:
                        graphics.setColor(0);
                        // A filled circle of radius scrollMinX centred at x cursorRow2, y 144.
                        graphics.fillArc(cursorRow2 - scrollMinX, 144 - scrollMinX, scrollMinX << 1, scrollMinX << 1, 0,
                                360);
                        break;

                    default:
                        break;
                }
                break;

            // battle result, revealed line by line as cursorRow2 counts down
            case 5:
                // The results lines appear as cursorRow2 passes 20, 16, 12, 8 and 4.
                drawPanel(offsetX + 2, offsetY + 2, 172, 204, COLOR_CREAM);
                graphics.setColor(0);
                scrollMinX = offsetX + PANEL_WIDTH - 8;
                if (cursorRow2 <= 20) {
                    graphics.drawString("战绩", offsetX + 8, offsetY + 8, 0);
                    graphics.drawString(battleWins + "胜", scrollMinX, offsetY + 8, Graphics.RIGHT | Graphics.TOP);
                    if (cursorRow2 <= 16) {
                        graphics.drawString("经验值", offsetX + 8, offsetY + 40, 0);
                        graphics.drawString("+" + expGain, scrollMinX, offsetY + 40, Graphics.RIGHT | Graphics.TOP);
                        if (cursorRow2 <= 12) {
                            graphics.drawString("获得金额", offsetX + 8, offsetY + 72, 0);
                            graphics.drawString(rewardGold + "两", scrollMinX, offsetY + 72, Graphics.RIGHT | Graphics.TOP);

                            for (int side = 2; side >= 0; side -= 2) {
                                if ((battleState & 1 << side) != 0 && cursorRow2 <= 8) {
                                    graphics.drawString("级别上升!!", offsetX + 8, offsetY + 104, 0);
                                    if (cursorRow2 <= 4) {
                                        // For hero 1 at level 10 and up the rank name is one entry
                                        // further, as on the status screen and the battle bars.
                                        if (unitStats[side][0] >= 10 && heroOrder[side >> 1] != 0) {
                                            graphics.drawString(shortNames[(side >> 1) + 1] + "是" + rankNames[unitStats[side][0] + 1] + "级别上升",
                                                    offsetX + 8, offsetY + 136 + (side << 4), 0);
                                        } else {
                                            graphics.drawString(shortNames[(side >> 1) + 1] + "是" + rankNames[unitStats[side][0]] + "级别上升",
                                                    offsetX + 8, offsetY + 136 + (side << 4), 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            // character status
            case 6:
                drawPanel(offsetX + 2, offsetY + 2, 174, 206, COLOR_CREAM);
                scrollMinX = offsetX + 4;
                scrollMinY = offsetY + 4;
                graphics.setColor(0);
                if (detailMode == 0) {
                    // the first six labels are drawn on the left and the next six are
                    // right-aligned on the same rows. forgeLevels entries must stay within 0 to 9
                    // to index numeralNames.
                    String[] labels = { fullNames[statusHero + 1], "级别", "战绩", "所持金",
                            "武器『" + equipmentNames[0][statusHero] + "』", "防具『" + equipmentNames[1][statusHero] + "』", "",
                            rankNames[unitStats[statusHero << 1][0]
                                    + (unitStats[statusHero << 1][0] >= 10 && statusHero != 0 ? 1 : 0)],
                            battleWins + "胜", gold + "两", numeralNames[forgeLevels[statusHero][0]],
                            numeralNames[forgeLevels[statusHero][1]] };

                    // Labels 0 to 5 go on the left and 6 to 11 on the right of the same rows, 32
                    // pixels apart.
                    for (int row = 0; row < 6; ++row) {
                        graphics.drawString(labels[row], scrollMinX, scrollMinY, 0);
                        graphics.drawString(labels[6 + row], offsetX + PANEL_WIDTH - 8, scrollMinY, Graphics.TOP | Graphics.RIGHT);
                        scrollMinY += 32;
                    }
                } else {
                    graphics.drawString(fullNames[statusHero + 1], scrollMinX, scrollMinY, 0);
                    scrollMinY += 32;
                    graphics.drawString(
                            "体力 " + unitStats[statusHero << 1][1] + "/" + unitStats[statusHero << 1][3],
                            scrollMinX, scrollMinY, 0);
                    scrollMinY += 32;
                    graphics.drawRect(scrollMinX, scrollMinY, 168, 8);
                    graphics.setColor(COLOR_GREEN);
                    graphics.fillRect(scrollMinX, scrollMinY, 168, 8);
                    graphics.setColor(255 - 255 * unitStats[statusHero << 1][1] / unitStats[statusHero << 1][3],
                            255, 0);
                    graphics.fillRect(scrollMinX, scrollMinY, unitStats[statusHero << 1][1] * 168
                            / unitStats[statusHero << 1][3], 8);
                    scrollMinY += 12;
                    graphics.setColor(0);
                    graphics.drawString("必杀 " + unitStats[statusHero << 1][2] + "/100", scrollMinX,
                            scrollMinY, 0);
                    scrollMinY += 32;
                    graphics.drawRect(scrollMinX, scrollMinY, 168, 8);
                    graphics.setColor(COLOR_DARK);
                    graphics.fillRect(scrollMinX, scrollMinY, 168, 8);
                    graphics.setColor(unitStats[statusHero << 1][2] == 100 ? COLOR_MAGENTA : COLOR_LAVENDER);
                    graphics.fillRect(scrollMinX, scrollMinY, unitStats[statusHero << 1][2] * 168 / 100, 8);
                    scrollMinY += 12;
                    graphics.setColor(0);
                    graphics.drawString("腕力 " + unitStats[statusHero << 1][6], scrollMinX, scrollMinY, 0);
                    graphics.drawString("耐久 " + unitStats[statusHero << 1][7], scrollMinX, scrollMinY + 32, 0);
                    graphics.drawString("智力 " + unitStats[statusHero << 1][8], scrollMinX, scrollMinY + 64, 0);
                    graphics.drawString("经验 " + experience[statusHero], centerX, scrollMinY, 0);
                    graphics.drawString("级别 " + nextLevelExp[statusHero], centerX, scrollMinY + 32, 0);
                }
                break;

            // game over
            case 7:
                // Game over: 26 bands of 8 pixels darken from pink 246, 22, 79, and the four
                // characters are drawn in greys from 223 down to 127.
                try {
                    red = 246;
                    green = 22;
                    blue = 79;

                    for (int step = 0; step < PANEL_HEIGHT; step += 8) {
                        red -= 8;
                        if (red < 0) {
                            red = 0;
                        }

                        green -= 8;
                        if (green < 0) {
                            green = 0;
                        }

                        blue -= 8;
                        if (blue < 0) {
                            blue = 0;
                        }

                        graphics.setColor(red, green, blue);
                        graphics.fillRect(offsetX, offsetY + step, PANEL_WIDTH, 8);
                    }

                    currentText = "游戏结束";
                    int fadeR = 255;
                    int fadeG = 255;
                    int fadeB = 255;

                    for (int letter = 0; letter < 4; ++letter) {
                        fadeR -= 32;
                        fadeG -= 32;
                        fadeB -= 32;
                        graphics.setColor(fadeR, fadeG, fadeB);
                        graphics.drawString(currentText.substring(letter, letter + 1), centerX,
                                centerY - (fontHeight + 8 << 1) + (fontHeight + 8) * letter, Graphics.TOP | Graphics.HCENTER);
                    }
                } catch (Exception ex) {
                    System.out.println("hhhhhhh");
                }
                break;

            // end screen
            case 8:
                // The end screen shows the scroll background with one centred character.
                drawSprite(backImages[4], 0, 0, 99999, 99999, 99999, 99999, 99999, false, false);
                graphics.setColor(COLOR_WHITE);
                graphics.drawString("完", centerX, centerY - (fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
                break;

            // settings
            case 9:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(offsetX, offsetY, PANEL_WIDTH, PANEL_HEIGHT);
                graphics.setColor(0);
                graphics.drawString("游戏设置", canvasWidth >> 1, offsetY + 20, Graphics.TOP | Graphics.HCENTER);
                // Settings shows a label and the current sound state; left and right toggle it
                // through moveUp and moveDown.
                graphics.drawString("声音", (canvasWidth >> 1) - charWidth * 3, offsetY + (fontHeight << 2) + 20, 0);
                if (soundOn) {
                    graphics.drawString("<-开->", canvasWidth >> 1, offsetY + (fontHeight << 2) + 20, 0);
                } else {
                    graphics.drawString("<-关->", canvasWidth >> 1, offsetY + (fontHeight << 2) + 20, 0);
                }
                // Settings draws its own screen and returns, so the dialog, menu and fade layers
                // are skipped.
                return;

            // help, eight lines per page
            case 10:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(offsetX, offsetY, PANEL_WIDTH, PANEL_HEIGHT);
                graphics.setColor(0);
                graphics.drawString("<- 游戏帮助 ->", canvasWidth >> 1, offsetY + 20, Graphics.TOP | Graphics.HCENTER);

                // Eight lines per page; the last page shows the rest, so page 3 shows 18 - 16 = 2.
                for (int line = 0; line < (helpPage * 8 < helpText.length ? 8 : helpText.length - (helpPage - 1) * 8); ++line) {
                    graphics.drawString(helpText[(helpPage - 1) * 8 + line], (canvasWidth >> 1) - charWidth * 4,
                            offsetY + 40 + (fontHeight + 2) * line, Graphics.TOP | Graphics.LEFT);
                }
                return;

            // in-game menu
            case 11:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(offsetX, offsetY, PANEL_WIDTH, PANEL_HEIGHT);

                for (int row = 0; row <= 4; ++row) {
                    if (gameMenuRow == row) {
                        graphics.setColor(255, 0, 0);
                        // The selected row is marked by a red box behind its text.
                        graphics.fillRect((canvasWidth >> 1) - charWidth * 2 - 1,
                                (canvasHeight >> 1) - fontHeight * (3 - row) - 1, charWidth * 4 + 2, fontHeight + 2);
                    }

                    graphics.setColor(0);
                    if (row == 0) {
                        graphics.drawString("人物状态", (canvasWidth >> 1) - charWidth * 2,
                                (canvasHeight >> 1) - fontHeight * 3, 0);
                    } else {
                        graphics.drawString(menuItems[0][row], (canvasWidth >> 1) - charWidth * 2,
                                (canvasHeight >> 1) - fontHeight * (3 - row), 0);
                    }
                }
                break;

            default:
                break;
        }

        // dialog box, two lines of the current text per page
        if (busy) {
            // The dialog box is drawn 24 pixels lower, and the offset is removed afterwards.
            graphics.translate(0, 24);
            if (dialogLine <= dialogLineCount) {
                drawPanel(offsetX, offsetY + PANEL_HEIGHT - 64 - 2, PANEL_WIDTH, 42, COLOR_CREAM);
                graphics.setColor(0);

                for (int line = 1; line >= 0; --line) {
                    // Each page shows two rows of charsPerLine characters: page 2, row 1 at 14 per
                    // row starts at (4 - 2) * 14 + 14 = 42, plus 1 when the line carries the
                    // marker.
                    int start = ((dialogLine << 1) - 2) * charsPerLine + charsPerLine * line;
                    if (currentText.indexOf("a") >= 0) {
                        ++start;
                    }

                    if (start < currentText.length()) {
                        if (currentText.length() - start < charsPerLine) {
                            graphics.drawSubstring(currentText, start, currentText.length() - start, offsetX + 2,
                                    offsetY + PANEL_HEIGHT - 64 + (fontHeight + 1) * line, 0);
                        } else {
                            graphics.drawSubstring(currentText, start, charsPerLine, offsetX + 2,
                                    offsetY + PANEL_HEIGHT - 64 + (fontHeight + 1) * line, 0);
                        }
                    }
                }
            }

            graphics.translate(0, -24);
        }

        // Menus are drawn over the map and battle; the title and results screens draw their own
        // content.
        if (phase != 1 && phase != 5 && battleState == 1) {
            drawMenu(offsetX, offsetY);
        }

        // the fade-in runs until fadeDone[0] is set, then the fade-out runs until fadeDone[1] is set.
        // Only the fade-in has its exceptions caught.
        if (!fadeDone[0]) {
            try {
                fadeIn();
            } catch (Exception ex) {
                System.out.println("kkkkkkkk");
            }
        } else if (!fadeDone[1]) {
            fadeOut();
        }
    }

	  /**
	   * One frame: input, then state, then drawing, then repaint. A drawing exception is dropped
	   * so one bad frame does not end the loop.
	   */
	  private final void tick()
	  {
	    dispatchActions();
	    updateState();
	    try
	    {
	      drawScreen();
	    }
	    catch (Exception e) {}
	    repaint();
	  }
	  
	  public void run()
	  {
	    try
	    {
	      for (int k = 0; k < 4; k++)
	      {
	        try
	        {
	          if (k == 3)
	          {
	            logo = null;
	            for (int t = 0; t < titleImages.length; t++) {
	              titleImages[t] = Image.createImage("/title/" + t + ".png");
	            }
	            this.graphics.drawImage(titleImages[0], this.canvasWidth >> 1, this.canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	            
	            this.graphics.drawImage(titleImages[1], this.offsetX + PANEL_WIDTH - titleImages[1].getWidth() - 10, this.offsetY, 0);
	            
	            this.graphics.drawImage(titleImages[9], this.offsetX + PANEL_WIDTH - titleImages[9].getWidth(), this.offsetY + 10, 0);
	            
	            this.graphics.drawImage(titleImages[10], this.offsetX, this.offsetY + PANEL_HEIGHT - titleImages[10].getHeight(), 0);
	          }
	          else
	          {
	            logo = Image.createImage("/logo" + k + ".png");
	            this.graphics.setColor(255, 255, 255);
	            this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
	            this.graphics.drawImage(logo, this.canvasWidth >> 1, this.canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	          }
	        }
	        catch (IOException pe) {}
	        repaint();
	        try
	        {
	          if (k == 2) {
	            Thread.sleep(1000L);
	          } else {
	            Thread.sleep(2000L);
	          }
	        }
	        catch (InterruptedException e) {}
	      }
	      loadMusic();
	      while (!this.exitRequested)
	      {
	        if (this.paused)
	        {
	          this.graphics.setColor(255, 255, 255);
	          this.graphics.fillRect(this.offsetX, this.offsetY, PANEL_WIDTH, PANEL_HEIGHT);
	          this.graphics.setColor(0);
	          this.graphics.drawString("暂停", this.canvasWidth >> 1, this.canvasHeight >> 1, Graphics.HCENTER | Graphics.TOP);
	          repaint();
	          try
	          {
	            Thread.sleep(50L);
	          }
	          catch (InterruptedException e) {}
	        }
	        else
	        {
	          // Started (or resumed) only while not paused, so the pause keeps the music stopped.
	          playMusic();
	          Thread.yield();
	          if (System.currentTimeMillis() - lastTickTime >= 200L)
	          {
	            lastTickTime = System.currentTimeMillis();
	            try
	            {
	              tick();
	            }
	            catch (Exception e) {}
	          }
	        }
	      }
	      return;
	    }
	    catch (Exception e)
	    {
	      // The game thread ends here, so the failure is reported.
	      e.printStackTrace();
	    }
	  }
	  
	  // Folds held keys (direction bits and numeric-key bits) into this frame's actions
	  private final synchronized void dispatchActions()
	  {
	    if ((0L != (keyState & 0x20000L)) || (0L != (keyState & 0x4L))) {
	      actionState |= 0x20000L;
	    }
	    if ((0L != (keyState & 0x80000L)) || (0L != (keyState & 0x100L))) {
	      actionState |= 0x80000L;
	    }
	    if ((0L != (keyState & 0x10000L)) || (0L != (keyState & 0x10L))) {
	      actionState |= 0x10000L;
	    }
	    if ((0L != (keyState & 0x40000L)) || (0L != (keyState & 0x40L))) {
	      actionState |= 0x40000L;
	    }
	    if ((0L != (keyState & 0x100000L)) || (0L != (keyState & 0x20L))) {
	      actionState |= 0x100000L;
	    }
	    if (dispatchEnabled) {
	      if ((actionState & 0x20000L) != 0L) {
	        moveBackward();
	      } else if ((actionState & 0x80000L) != 0L) {
	        moveForward();
	      } else if ((actionState & 0x10000L) != 0L) {
	        moveUp();
	      } else if ((actionState & 0x40000L) != 0L) {
	        moveDown();
	      }
	    }
	    if ((actionEnabled) && (
	      (actionState & 0x100000L) != 0L)) {
	      update();
	    }
	    // The per-frame sets are cleared, so a press seen by keyPressed acts on at most one tick
	    // unless the key is still held. keyPressed and keyReleased wait while this runs, so no
	    // press is cleared unseen.
	    releasedState = 0L;
	    actionState = 0L;
	    frameKeys = 0L;
	  }
	  
	  public synchronized void keyPressed(int keyCode)
	  {
	    int action = 0;
	    if (this.paused)
	    {
	      if (keyCode == -7) {
	        this.paused = false;
	      }
	      return;
	    }
	    if (keyCode == -6) {
	      if (softKeyEnabled[0]) {
	        handleCommand(2, this);
	      } else {
	        keyCode = -5;
	      }
	    } else if (keyCode == -7) {
	      switch (phase)
	      {
	      case 9: 
	      case 10: 
	        phase = this.returnPhase;
	        return;
	      default: 
	        if (softKeyEnabled[1]) {
	          handleCommand(3, this);
	        }
	        break;
	      }
	    }
	    switch (keyCode)
	    {
	    case KEY_NUM2: 
	      keyState |= 4L;
	      frameKeys = (actionState |= 0x20000L);
	      break;
	    case KEY_NUM8: 
	      keyState |= 256L;
	      frameKeys = (actionState |= 0x80000L);
	      break;
	    case KEY_NUM4: 
	      keyState |= 16L;
	      frameKeys = (actionState |= 0x10000L);
	      break;
	    case KEY_NUM6: 
	      keyState |= 64L;
	      frameKeys = (actionState |= 0x40000L);
	      break;
	    case KEY_NUM5: 
	      keyState |= 32L;
	      frameKeys = (actionState |= 0x100000L);
	      break;
	    default: 
	      try
	      {
	        action = getGameAction(keyCode);
	      }
	      catch (Exception e) {}
	      switch (action)
	      {
	      case FIRE: 
	        keyState |= 0x100000L;
	        frameKeys = (actionState |= 0x100000L);
	        break;
	      case DOWN: 
	        keyState |= 0x80000L;
	        frameKeys = (actionState |= 0x80000L);
	        break;
	      case LEFT: 
	        keyState |= 0x10000L;
	        frameKeys = (actionState |= 0x10000L);
	        break;
	      case RIGHT: 
	        keyState |= 0x40000L;
	        frameKeys = (actionState |= 0x40000L);
	        break;
	      case UP: 
	        keyState |= 0x20000L;
	        frameKeys = (actionState |= 0x20000L);
	        break;
	      }
	      break;
	    }
	  }
	  
	  public synchronized void keyReleased(int keyCode)
	  {
	    int action = 0;
	    if (this.paused) {
	      return;
	    }
	    if (keyCode == -6) {
	      keyCode = -5;
	    }
	    switch (keyCode)
	    {
	    case KEY_NUM2: 
	      keyState &= ~4L;
	      frameKeys = (releasedState |= 0x20000L);
	      break;
	    case KEY_NUM8: 
	      keyState &= ~0x100L;
	      frameKeys = (releasedState |= 0x80000L);
	      break;
	    case KEY_NUM4: 
	      keyState &= ~0x10L;
	      frameKeys = (releasedState |= 0x10000L);
	      break;
	    case KEY_NUM6: 
	      keyState &= ~0x40L;
	      frameKeys = (releasedState |= 0x40000L);
	      break;
	    case KEY_NUM5: 
	      keyState &= ~0x20L;
	      frameKeys = (releasedState |= 0x100000L);
	      break;
	    default: 
	      try
	      {
	        action = getGameAction(keyCode);
	      }
	      catch (Exception e) {}
	      switch (action)
	      {
	      case FIRE: 
	        keyState &= ~0x100000L;
	        frameKeys = (releasedState |= 0x100000L);
	        break;
	      case DOWN: 
	        keyState &= ~0x80000L;
	        frameKeys = (releasedState |= 0x80000L);
	        break;
	      case LEFT: 
	        keyState &= ~0x10000L;
	        frameKeys = (releasedState |= 0x10000L);
	        break;
	      case RIGHT: 
	        keyState &= ~0x40000L;
	        frameKeys = (releasedState |= 0x40000L);
	        break;
	      case UP: 
	        keyState &= ~0x20000L;
	        frameKeys = (releasedState |= 0x20000L);
	        break;
	      }
	      break;
	    }
	  }
	  
	  public void handleCommand(int type, Displayable displayable)
	  {
	    if (type == 1)
	    {
	      try
	      {
	        this.midlet.notifyDestroyed();
	      }
	      catch (Exception e) {}
	      this.exitRequested = true;
	    }
	    else if (type == 2)
	    {
	      phase = 11;
	      detailMode = 0;
	      softKeyEnabled[0] = false;
	      softKeyEnabled[1] = true;
	    }
	    else if (type == 3)
	    {
	      // Back steps out of one level per call, in this order: the menu index, then cardCount,
	      // then battleState, and finally phase 6 goes to phase 11.
	      if (menuLevel > 0)
	      {
	        menuLevel -= 1;
	        menuItemCount = menuItems[menuKind[menuLevel]].length;
	        // When hasReserve[0] is false and the top menu is code 1, that menu shows one item
	        // fewer.
	        if ((!hasReserve[0]) && (menuKind[0] == 1)) {
	          menuItemCount -= 1;
	        }
	      }
	      else if (cardCount > 0)
	      {
	        cardCount -= 1;
	      }
	      else if (battleState > 0)
	      {
	        battleState -= 1;
	        if ((battleState == 0) && (phase != 6) && (phase != 11)) {
	          softKeyEnabled[1] = false;
	        }
	      }
	      else if (phase == 6)
	      {
	        phase = 11;
	      }
	    }
	  }
	  
	  public void start()
	  {
	    if (this.gameThread == null)
	    {
	      this.display.setCurrent(this);
	      this.gameThread = new Thread(this);
	      this.gameThread.start();
	    }
	  }
	  
	  // Called by the MIDlet's pauseApp: the game pauses as when the canvas is hidden.
	  public void pause()
	  {
	    hideNotify();
	  }
	  
	  protected void hideNotify()
	  {
	    // Only a running player is stopped. The pause flag is set in every case.
	    if ((this.soundOn) && (musicPlayer != null) && 
	      (musicPlayer.getState() == Player.STARTED)) {
	      try
	      {
	        musicPlayer.stop();
	      }
	      catch (MediaException e) {}
	    }
	    this.paused = true;
	  }
	  
	  private final void loadMusic()
	  {
	    try
	    {
	      musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/0.mid"), "audio/midi");
	      
	      musicPlayer.setLoopCount(-1);
	    }
	    catch (MediaException e) {}
	    catch (IOException e) {}
	    System.out.println("load sound success!!");
	  }
	  
	  private final void playMusic()
	  {
	    try
	    {
	      if (musicPlayer != null) {
	        if (this.soundOn)
	        {
	          if (musicPlayer.getState() != Player.STARTED)
	          {
	            musicPlayer.realize();
	            musicPlayer.start();
	          }
	        }
	        else if (musicPlayer.getState() == Player.STARTED)
	        {
	          musicPlayer.setMediaTime(0L);
	          musicPlayer.stop();
	        }
	      }
	    }
	    catch (Exception e) {}
	  }
}
