import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布，继承自 {@code FullCanvas} 并实现 {@code Runnable}。
 *
 * <p>负责绘制、场景切换时的资源载入以及 RMS 存档。</p>
 *
 * @see Runnable
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * 对 MIDlet 主类的引用。
     */
    private kengo2_p3 midlet;

    /**
     * 设备显示对象，在构造时由外部传入。
     */
    private Display display = null;

    /**
     * 离屏缓冲图像，绘制操作先在此 Image 上完成。
     */
    private Image backBuffer = null;

    /**
     * 后备缓冲区图像的 Graphics 对象，绑定到 backBuffer 上，
     * 用于执行实际的绘制命令（drawImage、fillRect 等）。
     */
    private Graphics graphics = null;

    /**
     * 标题图像数组，共 11 张，从 /title/ 目录载入。
     */
    private static Image[] titleImages = new Image[11];

    /**
     * 背景图像数组，共 9 张，由 back0~back8 载入。
     */
    private static Image[] backImages = new Image[9];

    /**
     * 角色图像数组，共 45 张，由 cha0~cha44 载入。
     */
    private static Image[] chaImages = new Image[45];

    /**
     * 地图图像数组，共 12 张，由 map0~map11 载入。
     */
    private static Image[] mapImages = new Image[12];

    /**
     * 地图角色图像数组，共 26 张，由 mcha0~mcha25 载入。
     */
    private static Image[] effectImages = new Image[26];

    /**
     * 特效图像数组，共 11 张，由 effect0~effect10 载入。
     */
    private static Image[] effectImages2 = new Image[11];

    /**
     * 背景图像尺寸表，每张图两个值（宽、高），
     * 与 {@code backImages} 数组一一对应。
     */
    private static final int[] backPositions = {
        176, 31, 176, 48, 176, 64, 176, 64, 176, 208, 176, 64, 176, 48, 66, 48, 176, 68
    };

    /**
     * 特效图像尺寸表，每张图两个值（宽、高），
     * 与 {@code effectImages2} 数组一一对应。
     */
    private static final int[] effectPositions = {
        73, 75, 79, 80, 25, 50, 25, 50, 25, 50, 25, 50, 58, 66, 59, 66, 86, 86, 91, 90, 128, 60
    };

    private static final byte FRAME_COUNT = 4;

    private static final byte STATE_NORMAL = 0;

    /**
     * 画布宽度（像素），在构造时通过 getWidth() 获取并缓存。
     */
    private final int canvasWidth = getWidth();

    /**
     * 画布高度（像素），在构造时通过 getHeight() 获取并缓存。
     */
    private final int canvasHeight = getHeight();

    /**
     * 水平偏移量，用于将 176 像素宽的逻辑画面在大分辨率屏幕上居中显示。
     */
    private final int offsetX = (canvasWidth - 176) >> 1;

    /**
     * 垂直偏移量，用于将 208 像素高的逻辑画面在大分辨率屏幕上居中显示。
     */
    private final int offsetY = (canvasHeight - 208) >> 1;

    /**
     * 画布水平中心坐标。
     */
    private final int centerX = (canvasWidth >> 1);

    /**
     * 画布垂直中心坐标。
     */
    private final int centerY = (canvasHeight >> 1);

    private static final byte[] spriteFrameIndex = {1, 2, 5, 6, 3, 3, 3, 4, 4};

    /**
     * 各地图的宽度，按地图编号索引。
     */
    private static final int[] mapWidths = {24, 24, 22, 24, 23};

    /** 对话框文本内容行数组。 */
    private static String[] dialogLines2;

    private static int[] statusVal = new int[4];

    private static int[][] unitStats = new int[4][11];

    private static int[] counters = new int[2];

    private static boolean[] firstVisit = new boolean[2];

    private static int battleWins;

    /** 角色坐标。 */
    private static int[] charX = new int[2];

    private static int[] charY = new int[2];

    private static int[] charDir = new int[2];

    private static boolean moving;

    private static int[] energy = new int[2];

    private static int[][] statusValues = new int[2][2];

    private static int[] statusVal2 = new int[2];

    private static int spriteOffset;

    private static int gold;

    private static int[] currentPattern = new int[2];

    private static int cursor;

    private static int floorOffset;

    private static int statusY;

    private static int animFrame;

    private static boolean active;

    private static int mapIndex;

    private static int cursorCol;

    private static int cursorRow;

    private static int cursorPixelX;

    private static int baseY;

    private static int hintIndex;

    private static int capturedMask;

    private static int flags;

    private static int timer;

    private static int battleState;

    private static int[] dispatchRoute = new int[4];

    private static int curIndex;

    private static int menuScrollOff;

    private static boolean busy;

    private static int dialogTick;

    private static int nextState;

    /**
     * The back buffer covers the whole canvas rather than the 176x208 logical area, so fillRect
     * over canvasWidth x canvasHeight also clears the margins.
     */
    public GameCanvas(Display display, kengo2_p3 midlet) {
        this.display = display;
        this.midlet = midlet;
        // Font.getFont(0, 0, 8) asks for the system face, plain style and small size.
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        charWidth = font.charWidth('\u674e');
        // The width of the sample glyph sets the line layout. It is raised to at least 12, so 176
        // / 12 gives at most 14 characters per line.
        if (charWidth < 12)
            charWidth = 12;
        charsPerLine = 176 / charWidth;
        currentText = "";
        for (int i = 1; i >= 0; i--)
            drawn[i] = true;
        this.backBuffer = Image.createImage(this.canvasWidth, this.canvasHeight);
        this.graphics = this.backBuffer.getGraphics();
    }

    /**
     * Returns null when "/name.png" is missing or cannot be decoded, so callers must allow null
     * entries in the image arrays.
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

        // Anchor 3 is HCENTER | VCENTER, and adding half the image size makes (x, y) the top-left
        // corner inside the centred area. For a 176-wide image at x 0 on a 240-wide screen
        // (offsetX 32), the centre lands at 32 + 88 = 120.
        this.graphics.drawImage(image, this.offsetX + x + (image.getWidth() >> 1), this.offsetY + y + (image.getHeight() >> 1), 3);
    }

    private static Font font;

    private static int fontHeight;

    private static int charWidth;

    private static int charsPerLine;

    private static String currentText;

    private static int phase;
    private static boolean[] drawn = new boolean[2];
    private static boolean dispatchEnabled;
    private static boolean actionEnabled;
    private static int fade;

    Random rng = new Random();

    private RecordStore recordStore = null;

    public static boolean[] dialogVisible = new boolean[2];

    /** 操作说明与版权信息文本。 */
    String[] helpText = {"左软键：游戏中调", "出菜单。",
            "右软键：游戏战斗", "中命令取消。",
            "方向键上下左右或", "数字键2、8、4",
            "、6：控制人物上下", "左右走动。",
            "数字键5：确定。", "方向键：控制菜单",
            "光标移动。", "版权所有：示例工作室",
            "发行商:", "样例传媒", "客服电话:", "000-00000000",
            "客服E-mail:", "support@mail.example"};

    private static Image sharedImage = null;

    boolean pending = false;

    byte selectedIndex;

    byte subIndex;

    boolean started = false;

    public static Player player = null;

    /**
     * loadRecords must read fields in this exact order: unitStats rows 2 then 0, each from column
     * 10 down to 0 (22 ints). Next, for i = 1 then 0: energy, statusVal2, statusValues[i][1] and
     * [i][0] (8 ints). Last come gold, battleWins, mapIndex, capturedMask and spriteOffset. The
     * total is 35 ints, or 140 bytes.
     */
    private boolean saveRecords() {
        try {
            recordStore = RecordStore.openRecordStore("RMSSave", true);
            byte recordId = 1;

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            int i;
            // Only rows 2 and 0 of unitStats are stored, because i steps by 2.
            for (i = 2; i >= 0; i -= 2) {
                for (byte j = 10; j >= 0; j--) {
                    dataOutputStream.writeInt(unitStats[i][j]);
                }
            }
            for (i = 1; i >= 0; i--) {
                dataOutputStream.writeInt(energy[i]);
                dataOutputStream.writeInt(statusVal2[i]);
                for (byte j = 1; j >= 0; j--) {
                    dataOutputStream.writeInt(statusValues[i][j]);
                }
            }
            dataOutputStream.writeInt(gold);
            dataOutputStream.writeInt(battleWins);
            dataOutputStream.writeInt(mapIndex);
            dataOutputStream.writeInt(capturedMask);
            dataOutputStream.writeInt(spriteOffset);
            dataOutputStream.close();
            byteArrayOutputStream.close();
            byte[] data = byteArrayOutputStream.toByteArray();
            // In a new store the first added record gets id 1, which setRecord overwrites and
            // loadRecords reads. Free space is checked only for that first add, and this is the
            // only path that returns false.
            if (recordStore.getNumRecords() == 0) {
                if (recordStore.getSizeAvailable() < data.length)
                    return false;
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception exception) {
        } finally {
            if (recordStore != null)
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {}
        }
        return true;
    }

    /**
     * Returns false when the store cannot be opened or holds no record. The finally block still
     * closes a store that was opened.
     */
    private boolean loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore("RMSSave", false);
            if (recordStore.getNumRecords() == 0)
                return false;
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // firstVisit[0] stays true only if both stored rows have unitStats[i][1] above zero.
            firstVisit[0] = true;
            int i;
            for (i = 2; i >= 0; i -= 2) {
                for (byte j = 10; j >= 0; j--) {
                    unitStats[i][j] = dataInputStream.readInt();
                }
                if (unitStats[i][1] <= 0)
                    firstVisit[0] = false;
            }
            for (i = 1; i >= 0; i--) {
                energy[i] = dataInputStream.readInt();
                statusVal2[i] = dataInputStream.readInt();
                for (byte j = 1; j >= 0; j--) {
                    statusValues[i][j] = dataInputStream.readInt();
                }
            }
            gold = dataInputStream.readInt();
            battleWins = dataInputStream.readInt();
            mapIndex = dataInputStream.readInt();
            capturedMask = dataInputStream.readInt();
            spriteOffset = dataInputStream.readInt();
            dataInputStream.close();
            byteArrayInputStream.close();
            // loadMap runs only after mapIndex and the other fields are restored.
            loadMap();
        } catch (Exception exception) {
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
     * Each call adds 32, so from 0 fade reaches 255 on the eighth call (224 + 32 = 256, clamped).
     * While fade stays at 255, every later call reruns the branch below.
     */
    private void fadeIn() {
        /* 过渡计数递增至 255 后显示载入提示，并按当前阶段载入资源 */
        fade += 32;
        if (fade > 255)
            fade = 255;
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        if (fade == 255) {
            graphics.setColor(16777215);
            graphics.drawString("载入中...", centerX, centerY, 16 | 1);
            // Asks for the loading text to be shown before the slow image loads later in this
            // call.
            repaint();
            drawn[0] = true;
            battleState = 0;
            // Pattern 6 switches to phase 3 with dialogTick 28 and cursor -1, so case 3 takes its
            // dialogTick 28 branch with nextState 4. It also restores unitStats[i][1] from [i][3]
            // and clears [i][2], for rows 2 and 0 only.
            if (currentPattern[0] == 6) {
                phase = 3;
                flags |= 0x2;
                timer = 300;
                dialogTick = 28;
                cursor = -1;
                currentPattern[0] = 0;
                for (int i = 2; i >= 0; i -= 2) {
                    unitStats[i][1] = unitStats[i][3];
                    unitStats[i][2] = 0;
                }
            }
            switch (phase) {
                case 1:
                    // Frees unreferenced memory before five image sets are loaded in one go.
                    System.gc();
                    for (int m = backImages.length - 1; m >= 0; m--)
                        backImages[m] = loadImage("back" + m, backPositions[m << 1], backPositions[(m << 1) + 1]);
                    for (int m = chaImages.length - 1; m >= 0; m--)
                        chaImages[m] = loadImage("cha" + m, spritePositions[m << 1], spritePositions[(m << 1) + 1]);
                    for (int m = effectImages2.length - 1; m >= 0; m--)
                        effectImages2[m] = loadImage("effect" + m, effectPositions[m << 1], effectPositions[(m << 1) + 1]);
                    for (int m = mapImages.length - 1; m >= 0; m--)
                        mapImages[m] = loadImage("map" + m, 32, 32);
                    for (int m = effectImages.length - 1; m >= 0; m--)
                        effectImages[m] = loadImage("mcha" + m, 32, 32);
                    // When the current route entry is 0, loadStage(1) takes over and the phase 3
                    // setup after the switch is skipped.
                    if (dispatchRoute[curIndex] == 0) {
                        loadStage(1);
                        return;
                    }
                    break;
                case 2:
                case 5:
                    break;
                case 3:
                    /* 剧情节点触发战斗，否则按角色越出画面的方向切换地图 */
                    if (dialogTick == 28) {
                        if (cursor == 0) {
                            dialogTick = 120;
                            nextState = 0;
                        } else {
                            nextState = 4;
                            // (rng.nextInt() >>> 1) is never negative, so % 2 gives 0 or 1 and
                            // each line is chosen about half the time. The line goes to index 32,
                            // which is 28 + nextState.
                            dialogLines2[28 + nextState] = (rng.nextInt() >>> 1) % 2 == 0 ? "唐斩「呼~~~~（打呼噜）大哥~~~~呼~~~~" : "司徒「把东西放在这里吧。";
                        }
                        showStageTitle();
                        loadMap();
                        return;
                    }
                    // Only dialogTick 59, 60 to 97, 98 and 120 start a battle. Any other value of
                    // 59 or more returns with no action.
                    if (dialogTick >= 59) {
                        if (dialogTick == 59)
                            startBattle(1, 1);
                        if (59 < dialogTick && dialogTick < 98)
                            startBattle(3 + mapIndex, 1);
                        if (dialogTick == 98) {
                            startBattle(6, 2);
                            statusY = 208;
                            animFrame = 1;
                            actionEnabled = false;
                            active = false;
                            nextState = 3;
                            statusVal[0] = 32;
                            statusVal[1] = 208;
                        }
                        if (dialogTick == 120)
                            startBattle(7, 3);
                        return;
                    }
                    moving = true;
                    // Leaving through the top edge moves to the next map and places both
                    // characters at y 208, facing direction 0.
                    if (charY[0] < 0) {
                        if (mapIndex < 12)
                            mapIndex++;
                        for (int m = 1; m >= 0; m--) {
                            charX[m] = 112;
                            charY[m] = 208;
                            charDir[m] = 0;
                        }
                        // Subtraction binds before the shift. For width 24, cursorCol is (24 - 8)
                        // >> 1 = 8 and cursorRow is 24 - 9 = 15.
                        cursorCol = mapWidths[mapIndex] - 8 >> 1;
                        cursorRow = mapWidths[mapIndex] - 9;
                        hintIndex = 1;
                    } else if (charY[0] >= 208 + baseY) {
                        mapIndex--;
                        if (mapIndex < 0)
                            mapIndex = 0;
                        for (int m = 1; m >= 0; m--) {
                            charX[m] = 112;
                            charY[m] = baseY;
                            charDir[m] = 2;
                        }
                        cursorCol = (mapIndex == 2) ? 7 : 8;
                        cursorRow = 0;
                        hintIndex = 2;
                    }
                    // % binds before <<, so this is 16 for an even map width and 0 for an odd one:
                    // 24 gives 16 and 23 gives 0.
                    cursorPixelX = 16 - (mapWidths[mapIndex] % 2 << 4);
                    baseY = 0;
                    loadMap();
                    return;
                case 4:
                    // Phase 7 is handled on the next call, since fade is still 255.
                    phase = 7;
                    return;
                case 7:
                case 8:
                    try {
                        // Game images are dropped and memory is collected before the 11 title
                        // images load, so both sets are never held together.
                        for (int m = backImages.length - 1; m >= 0; m--)
                            backImages[m] = null;
                        for (int m = chaImages.length - 1; m >= 0; m--)
                            chaImages[m] = null;
                        for (int m = effectImages2.length - 1; m >= 0; m--)
                            effectImages2[m] = null;
                        for (int m = mapImages.length - 1; m >= 0; m--)
                            mapImages[m] = null;
                        for (int m = effectImages.length - 1; m >= 0; m--)
                            effectImages[m] = null;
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
            phase = 3;
            flags |= 0x2;
            timer = 300;
        }
    }

    /**
     * Each call subtracts 32, so from 255 fade reaches 0 on the eighth call (31 - 32 = -1,
     * clamped).
     */
    private void fadeOut() {
        /* 过渡计数递减至 0 后恢复操作 */
        fade -= 32;
        if (fade < 0)
            fade = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        if (fade == 0) {
            drawn[1] = true;
            fade = 0;
            actionEnabled = true;
            if (phase == 4 && animFrame == 0)
                showMessage(0, 16, "");
            // Dispatch is enabled only when not busy and no map hint is pending. A pending hint
            // keeps it off.
            if (!busy) {
                dispatchEnabled = true;
                if (hintIndex > 0) {
                    dispatchEnabled = false;
                } else if (phase == 3) {
                    dialogVisible[0] = true;
                }
            }
        }
    }

}
