import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Codes run 0 to 11 and 16 to 20, leaving 12 to 15 unassigned. All are below 64, so each fits
	 * as a bit position in a long such as keyState.
	 */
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
	 * Stays null until a thread is created. The class implements Runnable so it can serve as that
	 * thread's body.
	 */
	private Thread gameThread   = null;
	private Display display     = null;

	/**
	 * The input masks are static, so they are shared by every GameCanvas and survive the creation
	 * of a new instance.
	 */
	private static long keyState      = 0;
	private static long actionState;
	private static long releasedState;

	private static long frameTime;

	//////////////////////////////////////////////////////////////////////////////////////
	// Graphics
	private Image backBuffer     = null;
	private Graphics graphics    = null;

	/**
	 * Elements start null, and each slot must be loaded before it is drawn.
	 */
	private static Image[] titleImages   = new Image[11];
	private static Image[] backImages    = new Image[9];
	private static Image[] chaImages     = new Image[45];
	private static Image[] mapImages     = new Image[12];
	private static Image[] effectImages  = new Image[26];
	private static Image[] effectImages2 = new Image[11];

	//////////////////////////////////////////////////////////////////////////////////////
	// Panel size table (18 entries)
	private static final int[] PANEL_SIZES = {
		176, 31, 176, 48, 176, 64, 176, 64, 176, 208, 176, 64, 176, 48, 66, 48, 176, 68
	};

	//////////////////////////////////////////////////////////////////////////////////////
	// Frame size table (90 entries)
	private static final int[] FRAME_WIDTHS = {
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
	// Sprite table (22 entries)
	private static final int[] SPRITE_OFFSETS = {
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
	// Cost table (5 entries)
	private static final int[] COST_TABLE = { 578, 578, 486, 578, 531 };

	/**
	 * Byte constants; any new value must stay within -128 to 127 to compile without a cast.
	 */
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
	/**
	 * stateEnd and stateExit share the value 11, so they cannot both appear as case labels in one
	 * switch.
	 */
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

	/**
	 * A byte holds at most 127, so raising this limit past that needs a wider type.
	 */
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
	
	/**
	 * These even values equal GROUP_A, GROUP_C, GROUP_E and GROUP_G, so a comparison against them
	 * cannot tell the two sets apart.
	 */
	private static final byte GROUP_J = 0;
	private static final byte GROUP_K = 2;
	private static final byte GROUP_L = 4;
	private static final byte GROUP_M = 6;

	//////////////////////////////////////////////////////////////////////////////////////
	// Numeric constants
	private static final int ZERO         =   0;
	/**
	 * Colors are packed as 0xRRGGBB, the form Graphics.setColor(int) accepts.
	 */
	private static final int COLOR_WHITE      = 0xffffff;
	private static final int COLOR_GREY      = 0x808080;  // 128, 128, 128
	private static final int COLOR_SILVER     = 0xA52A2A;  // 165, 42, 42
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
	 * Field initializers run in textual order during construction. canvasWidth and canvasHeight
	 * must stay above the offset and center fields that read them, or those fields would see 0.
	 */
	private final int canvasHeight = getHeight();

	/**
	 * Logical panel size; the same 176 and 208 appear in PANEL_SIZES.
	 */
	private static final int PANEL_WIDTH   = 176;
	private static final int PANEL_HEIGHT   = 208;

	/**
	 * Centres the fixed 176x208 panel on the screen. A 240-wide screen gives (240 - 176) >> 1 =
	 * 32. A screen narrower than the panel gives a negative offset, and the arithmetic shift
	 * rounds down, so 170 gives -3.
	 */
	private final int offsetX    = (this.canvasWidth - PANEL_WIDTH) >> 1;
	private final int offsetY    = (this.canvasHeight - PANEL_HEIGHT) >> 1;
	/**
	 * Halves the screen size; a 176x208 screen gives 88 and 104.
	 */
	private final int centerX   = this.canvasWidth  >> 1;
	private final int centerY  = this.canvasHeight >> 1;

	//////////////////////////////////////////////////////////////////////////////////////
	// Lookup tables
	private static final byte[] charFrames = {
			1, 2, 5, 6, 3, 
			3, 3, 4, 4
	};

	/**
	 * Nine entries, like charFrames. Indexes 0 to 2 map to 0, 3 to 5 map to 1, 6 and 7 map to 2,
	 * and 8 maps to 3.
	 */
	private static final int[] frameIndexMap = {
			0, 0, 0, 
			1, 1, 1, 
			2, 2, 3
	};

	private static final byte[][] layoutTable = {
			{  4,  6,  1 }, {  5,  2, 0 },
			{  4,  2, 0 }, {  4,  3, 0 }
	};

	/**
	 * Seven entries, as in levelOffsets; neither table decreases along its index.
	 */
	private static final byte[] moveTicks = {
			3, 5, 5, 6, 6, 7, 9
	};

	private static final byte[] levelOffsets = {
			13, 20, 20, 26, 26, 32, 39
	};

	/**
	 * Sixteen entries. -1 is not a valid array index, so any value read from here has to be
	 * checked before it is used as one.
	 */
	private static final byte[] spawnPairs = {
			 0, -1,  1, -1,  1,  1, 
			 2,  2,  3,  3,  4,  3, 
			 5, -1,  6, -1
	};

	private static final int[] tropOffsets = {
			938, 791, 581
	};

	private static final int[][] moveTable = {
			{  2,  2, 2 }, {  2,  2, 2 }, 
			{  0,  0, 2 }, {  3,  3, 3 }, 
			{  5,  0, 2 }, {  5,  0, 2 }, 
			{  5,  0, 2 }, {  3,  3, 3 }, 
			{  2,  2, 2 }, {  2,  2, 2 }
	};

	/**
	 * Five entries, the same count as stageNames and COST_TABLE.
	 */
	private static final int[] mapWidths = {
			24, 24, 22, 24, 23
	};

	/**
	 * Eight rows of 11 values, the same width as the inner arrays of unitStats, so a row can be
	 * copied into a unit slot without going out of bounds. In every row column 1 equals column 3,
	 * and the last column is 0.
	 */
	private static final int[][] equipStats = {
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
	 * Has no initializer, so it stays null until assigned; the same holds for dialogLines,
	 * mapTiles and font.
	 */
	private static String[] dialogLines2 ;
	private static final int[] resourceKey = { 6526 };

	//////////////////////////////////////////////////////////////////////////////////////
	// UI 文本
	private static final String[] skillNames = {
	    "圣剑镇魂", "九天回魂", "绝命升龙", "霸王枪斩",
	     "魔魅杀斩", "魔神罗刹",
	     "魔炎狱动", "吸星大法", "式神翔破", "阴阳气唱"
	};

	/**
	 * Nine entries, the same count as enemyNames. Each entry is a part of the enemyNames entry at
	 * the same index, so the two arrays must be edited together.
	 */
	private static final String[] sideNames = {
	    "唐斩", "唐斩", "司徒", "杂兵", "哨兵", "兵队长",
	    "护法", "教主", "晴明"
	};

	/**
	 * Rows 3, 4 and 10 read skillNames and sideNames through a null cast. A static field is
	 * resolved by its type, so this never throws on the null. Static initializers run in textual
	 * order, so both arrays must stay declared above this one. If they were moved below, they
	 * would still be null here and indexing them would throw.
	 */
	private static final String[][] menuItems = {
	    { "开始游戏start", "继续游戏continue", "游戏设置setting", "游戏帮助help", "退出游戏exit" },
	    { "攻击", "防御", "移动", "必杀", "换人" },
	    { "近身", "远离" },
	    { ((GameCanvas)null).skillNames[0], ((GameCanvas)null).skillNames[1] },
	    { ((GameCanvas)null).skillNames[2], ((GameCanvas)null).skillNames[3] },
	    { "开始", "返回" },
	    { "住宿", "记录", "离开" },
	    { "武器", "防具", "离开" },
	    { "复活", "修炼", "离开" },
	    { "是\u3000", "不是" },
	    { ((GameCanvas)null).sideNames[1], ((GameCanvas)null).sideNames[2] },
	    { "腕力", "耐久", "智力" }
	};

	/**
	 * Fourteen ranks: ten numbered grades followed by four titles, so valid indexes run 0 to 13.
	 */
	private static final String[] rankNames = {
	    "初级", "二级", "三级", "四级", "五级", "六级", "七级", "八级", "九级", "十级",
	    "龙神", "鬼神", "魔神", "阴阳師"
	};

	/**
	 * Index 0 holds the numeral for one and index 9 the numeral for ten.
	 */
	private static final String[] numeralNames = {
	    "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"
	};

	private static final String[] enemyNames = {
	    "唐斩", "唐斩", "司徒风云", "魔教杂兵", "魔教哨兵", "魔教兵队长",
	    "魔教护法", "魔教教主", "安倍晴明"
	};

	private static final String[] stageNames = {
	    "长安", "洛阳", "关口", "教坛", "魔教教殿"
	};

	private static final String[][] equipmentNames = {
	    { "圣剑", "金枪" },
	    { "软甲", "玉衣" },
	};

	//////////////////////////////////////////////////////////////////////////////////////
	// Runtime state
	private static int[] barValues   = new int[4];
	/**
	 * Runtime state is static, and its arrays are built once when the class loads. Constructing
	 * another canvas does not reset it.
	 */
	private static int[][] unitStats = new int[4][11];
	private static int[] actionCounts   = new int[4];
	private static int[] currentHp       = new int[4];
	private static int[][] handCards = new int[2][3];
	private static int[] actionTimers       = new int[2];

	private static int[] levelScores = new int[2];
	private static boolean[] firstVisit = new boolean[2];
	private static int battleWins;

	private static int[] charX    = new int[2];
	private static int[] charY   = new int[2];
	private static int[] charDir        = new int[2];
	private static int blinkPhase;
	private static boolean moving;
	private static int[] energy       = new int[2];
	private static int[][] slotValues = new int[2][2];
	private static int[] choiceOrder   = new int[2];
	private static int[] experience        = new int[2];
	private static int nameOffset;
	private static int gold;
	private static int[] currentPattern = new int[2];
	private static int expGain;
	private static int rewardGold;
	private static int cursor;
	private static int bonusPoints;
	private static int introTimer;
	private static int delayTimer;
	private static int battleCount;
	private static int pendingHits;
	private static int phase2;
	private static int cursorRow2;
	private static int[] commands = new int[2];
	private static int lastAction;
	private static int animFrame;
	private static boolean active;
	private static int menuRow;
	private static int advantage;
	private static int[] mapTiles;
	private static int mapIndex;
	private static int cursorCol;
	private static int cursorRow;
	private static int cursorPixelX;
	private static int baseY;
	private static int cornerTileA;
	private static int cornerTileB;
	private static int hintIndex;
	private static int capturedMask;
	private static int bestStage;
	private static int detailMode;
	private static int flashTicks;
	private static int flags;
	private static int timer;
	private static int battleState;
	private static int[] choiceResult    = new int[4];
	private static int[] actionCode        = new int[4];
	private static int[] menuSelections = new int[4];
	private static int curIndex;
	private static int menuItemCount;
	private static boolean busy;
	private static int dialogTick;
	private static int nextState;
	private static int dialogLine;
	private static int dialogLineCount;
	private static String[] dialogLines;
	private static int dialogCharOffset;
	private static int lineStart;
	private static Font font;
	private static int fontHeight;
	private static int charWidth;
	private static int charsPerLine;
	private static int lineIndex;
	private static String currentText;
	private static int scrollMinX;
	private static int scrollMinY;
	private static int phase;
	private static boolean[] drawn = new boolean[2];
	private static boolean dispatchEnabled;
	private static boolean actionEnabled;
	private static int randomRoll;
	private static int flashPhase;
	private static int fade;
	/**
	 * Unlike the surrounding state, the random generator belongs to each instance.
	 */
	Random random = new Random();
	private static long lastTickTime;
	private static long lastFlashTime;
	private static long lastTickTime2;
	
	private RecordStore recordStore = null;
	
	public static boolean[] dialogVisible	= new boolean[2];
	
	boolean flagVisible = true;
	
	/**
	 * Help pages count from 1, not 0.
	 */
	int helpPage = 1;
	
}
