import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

/**
 * Full-screen canvas. All game state sits in static fields, so every instance reads and writes the
 * same state. Only flagByteA, animFrame2 and random belong to an instance.
 */
public final class GameCanvas
extends FullCanvas
implements Runnable {
    private static long frameTime = 0L;
    private static final int[] effectPositions = new int[]{73, 75, 79, 80, 25, 50, 25, 50, 25, 50, 25, 50, 58, 66, 59, 66, 86, 86, 91, 90, 128, 60};
    private static final byte FRAME_COUNT = 4;
    private static final byte DIR_DOWN = 0;
    private static final byte maxPhase = 7;
    /**
     * The meaning of each entry is not spelled out here.
     */
    private static final byte[] charFrames = new byte[]{1, 2, 5, 6, 3, 3, 3, 4, 4};
    /**
     * Rows are indexed by commands[0] - 1, so commands[0] must be 1 to 10. Each row fills all
     * three handCards[0] slots.
     */
    private static final int[][] moveTable = new int[][]{{2, 2, 2}, {2, 2, 2}, {0, 0, 2}, {3, 3, 3}, {5, 0, 2}, {5, 0, 2}, {5, 0, 2}, {3, 3, 3}, {2, 2, 2}, {2, 2, 2}};
    /**
     * Row length of mapTiles for each mapIndex, so mapIndex must stay 0 to 4. A tile lookup is
     * width * row + column.
     */
    private static final int[] mapWidths = new int[]{24, 24, 22, 24, 23};
    private static String[] dialogLines2;
    /**
     * Indexed by slotValues, which the forge refuses to raise past 9, so indexes 0 to 9 cover
     * every reachable value.
     */
    private static final String[] numeralNames = new String[]{"\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d", "\u5341"};
    private static final String[][] equipmentNames = new String[][]{{"\u5723\u5251", "\u91d1\u67aa"}, {"\u8f6f\u7532", "\u7389\u8863"}};
    private static int[] barValues = new int[4];
    /**
     * Only rows 0 and 2 are reached through the choiceResult[1] << 1 indexing. Column 10 of row 1
     * decides whether planEnemyMove runs.
     */
    private static int[][] unitStats = new int[4][11];
    private static int[] actionCounts = new int[4];
    private static int[][] handCards = new int[2][3];
    private static boolean[] firstVisit = new boolean[2];
    private static int[] charX = new int[2];
    private static int[] charY = new int[2];
    private static int[] charDir = new int[2];
    private static int blinkPhase;
    private static boolean moving;
    private static int[][] slotValues = new int[2][2];
    private static int[] choiceOrder = new int[2];
    private static int gold;
    private static int cursor;
    private static int delayTimer;
    private static int battleCount;
    private static int phase2;
    private static int cursorRow2;
    private static int[] commands = new int[2];
    private static int lastAction;
    private static int animFrame;
    private static boolean active;
    private static int[] mapTiles;
    private static int mapIndex;
    private static int cursorCol;
    private static int cursorRow;
    private static int cursorPixelX;
    private static int baseY;
    private static int cornerTileA;
    private static int cornerTileB;
    private static int charAction;
    private static int bestStage;
    private static int flags;
    private static int timer;
    private static int battleState;
    private static int[] choiceResult = new int[4];
    private static int[] actionCode = new int[4];
    private static int curIndex;
    private static int menuItemCount;
    private static boolean busy;
    private static int dialogTick;
    private static int nextState;
    private static int dialogLine;
    private static int dialogLineCount;
    private static int charWidth;
    private static int lineIndex;
    private static String currentText;
    private static int scrollMinX;
    private static int phase;
    private static boolean[] drawn = new boolean[2];
    private static boolean dispatchEnabled;
    private static boolean actionEnabled;
    private static int fade;
    Random random = new Random();
    private static long lastFlashTime;
    public static boolean[] dialogVisible = new boolean[2];
    byte flagByteA;
    byte animFrame2;

    /**
     * Advances one step of game logic. While battleState is 0 and busy is set, it pages dialog
     * text and acts when a dialog ends. Otherwise it acts on the menu choice for the current
     * phase.
     */
    private final void update() {
        // Nothing runs until drawn[1] has been set.
        if (drawn[1] == false) {
            return;
        }
        if (GameCanvas.battleState == 0 && busy) {
            // dialogLine is only incremented while bit 20 of frameTime is set, because the &&
            // short-circuits. The line counter therefore pauses whenever that bit is clear.
            if ((frameTime & 1048576L) != 0L && dialogLine++ >= dialogLineCount) {
                // a line containing "a" is the last line of the current dialog
                if (currentText.indexOf("a") >= 0) {
                    // dialogTick is the base offset of the finished dialog block inside
                    // dialogLines2. nextState selects the entry within that block.
                    switch(dialogTick) {
                        case 98: {
                            busy = false;
                            switch(nextState) {
                                case 15: {
                                    lastAction = 0;
                                    animFrame = 2;
                                    break;
                                }
                                case 0: {
                                    clearFlags();
                                    busy = true;
                                    break;
                                }
                                case 3: {
                                    actionCounts[1] = 6;
                                    flags |= 2;
                                    timer = 500;
                                    actionCounts[2] = 4;
                                    battleState = 6;
                                    break;
                                }
                                case 7: {
                                    actionCounts[2] = 3;
                                    actionCounts[1] = 3;
                                    actionCounts[0] = 3;
                                    battleState = 9;
                                    break;
                                }
                                case 11: {
                                    actionCounts[1] = 3;
                                    battleState = 10;
                                    break;
                                }
                                case 5: {
                                    scrollMinX = 0;
                                    battleState = 7;
                                    // A zero flags gives barValues[1] - 20. The break skips the
                                    // 128 below.
                                    if (flags == 0) {
                                        cursorRow2 = barValues[1] - 20;
                                        break;
                                    }
                                    cursorRow2 = 128;
                                }
                            }
                            break;
                        }
                        case 0: {
                            busy = false;
                            switch (nextState) {
                                case 0: {
                                    actionEnabled = false;
                                    flags = 0;
                                    blinkPhase = 0;
                                    battleState = 5;
                                    phase2 = 2;
                                    // phase2 is set to 2 first, so only the last of the three hand
                                    // slots is overwritten.
                                    handCards[0][phase2] = 6;
                                    handCards[1][phase2] = 0;
                                    break;
                                }
                                case 5: {
                                    active = true;
                                    showMessage(0, 32, "");
                                    break;
                                }
                                case 6: {
                                    lastAction = 0;
                                    animFrame = 2;
                                    break;
                                }
                            }
                            break;
                        }
                        case 59:
                        case 68:
                        case 78:
                        case 88: {
                            switch (nextState) {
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
                        case 120: {
                            switch (nextState) {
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
                                    // Resetting dialogTick to 28 makes later lookups use the block
                                    // that starts at 28.
                                    dialogTick = 28;
                                    clearFlags();
                                    fade = 255;
                                    cursor = -1;
                                }
                            }
                            break;
                        }
                        case 28:
                        case 38:
                        case 48: {
                            // Bases 28, 38 and 48 open menus 6, 7 and 8. For example, (48 - 28) /
                            // 10 = 2 gives 6 + 2 = 8. These match the actionCode 6, 7 and 8
                            // handled further down.
                            if (0 <= nextState && nextState <= 5) {
                                bestStage = 0;
                                openMenu(0, 6 + (dialogTick - 28) / 10);
                            }
                            if (6 == nextState) {
                                // Both characters are turned to direction 2 and placed on the same
                                // row, 16 pixels lower than character 0 was.
                                for (byte b = 1; b >= 0; b = (byte)(b - 1)) {
                                    charDir[b] = 2;
                                }
                                charY[0] += 16;
                                charY[1] = charY[0];
                                moving = true;
                                busy = false;
                                dialogTick = 0;
                            }
                            if (28 == dialogTick) {
                                if (8 == nextState) {
                                    clearFlags();
                                    // The step of 2 visits only rows 2 and 0. A row with [1] <= 0
                                    // is skipped, so its [1] and [2] stay unchanged.
                                    for (byte b = 2; b >= 0; b = (byte)(b - 2)) {
                                        if (unitStats[b][1] <= 0) continue;
                                        int[] nArray = unitStats[b];
                                        nArray[1] = unitStats[b][3];
                                        int[] nArray2 = unitStats[b];
                                        nArray2[2] = 0;
                                    }
                                }
                                if (7 == nextState || 9 == nextState) {
                                    openMenu(1, 9);
                                    // The unsigned shift clears the sign bit, so the remainder is
                                    // always 0 to 9.
                                    cursor = (random.nextInt() >>> 1) % 10;
                                }
                            }
                            // Only bases 38 and 48 go on to the nextState switch below.
                            if (dialogTick != 38 && dialogTick != 48) {
                                break;
                            }
                            switch (nextState) {
                                default: {
                                    break;
                                }
                                case 9: {
                                    openMenu(2, 11);
                                    break;
                                }
                                case 8: {
                                    openMenu(1 + curIndex, 9);
                                    break;
                                }
                                case 7: {
                                    openMenu(1, 10);
                                    break;
                                }
                                case 10: {
									// The text is stored at index 48 + 5 = 53.
									nextState = 5;
									currentText = new StringBuffer().append("a").append("\u5e84\u4e3b\u300c\u6069\u2026")
											.toString();
									if (choiceResult[0] == 0) {
										dialogLines2[48 + nextState] = new StringBuffer().append(currentText)
												.append("\u501f\u52a9\u4e5d\u8f6c\u8fd8\u9b42\u4e39\u7684\u795e\u5947\u836f\u529b\u590d\u6d3b\u3002")
												.toString();
                                    } else {
                                        dialogLines2[48 + nextState] = new StringBuffer().append(currentText).append(menuTexts[10][choiceResult[1]]).append("\u4f60\u7684").append(menuTexts[11][choiceResult[2]]).append("\u5df2\u7ecf\u8fbe\u5230").append(unitStats[choiceResult[1] << 1][6 + choiceResult[2]]).append("\u4e86\uff01").toString();
                                    }
                                    showStageTitle();
                                    // Returning here skips the dispatchEnabled and dialogLine
                                    // reset below. busy is also still true.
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
                    // The dialog has really ended only when some branch above cleared busy.
                    if (!busy) {
                        dispatchEnabled = true;
                        if (phase == 3) {
                            dialogVisible[0] = true;
                        }
                    }
                    // Pinning dialogLine to the count keeps the test above true on the next frame
                    // that has the bit set.
                    dialogLine = dialogLineCount;
                } else {
                    lineIndex++;
                    currentText = dialogLines2[dialogTick + nextState + lineIndex];
                    // The "a" marker is left out of the character count.
                    int n2 = currentText.indexOf("a") >= 0 ? currentText.length() - 1 : currentText.length();
                    // Rows needed for the line. For example, 40 characters at charWidth 12 gives
                    // 480 / 176 = 2, then 2 >> 1 = 1, plus 1 = 2. Any short line still gets 1.
                    dialogLineCount = (n2 * charWidth / 176 >> 1) + 1;
                    dialogLine = 1;
                }
            }
        } else {
            switch (phase) {
                case 1: {
                    if (choiceResult[curIndex] == 4) {
                        handleCommand(1, this);
                        return;
                    }
                    if (choiceResult[curIndex] == 3) {
                        phase = 10;
                        flagByteA = 1;
                        return;
                    }
                    if (choiceResult[curIndex] == 2) {
                        phase = 9;
                        flagByteA = 1;
                        return;
                    }
                    // If loading fails, the method returns with phase unchanged, so the same
                    // choice is handled again.
                    if (choiceResult[curIndex] == 1 && !loadGame()) {
                        return;
                    }
                    clearFlags();
                    // Both characters start at pixel (112, 208) with direction 0.
                    for (int i = 1; i >= 0; i--) {
                        charX[i] = 112;
                        charY[i] = 208;
                        charDir[i] = 0;
                    }
                    // Centres the start column on the map. A width of 24 gives column 8 and row
                    // 15. A width of 22 gives column 7 and row 13.
                    cursorCol = mapWidths[mapIndex] - 8 >> 1;
                    cursorRow = mapWidths[mapIndex] - 9;
                    cursorPixelX = 16;
                    baseY = 0;
                    charAction = 1;
                    break;
                }
                case 2: {
                    scrollMinX += 32;
                    lastFlashTime = 0L;
                    break;
                }
                case 3: {
                    if (battleState == 0) {
                        if (charDir[0] == 0) {
                            // map tiles under the left and right edges of the character
                            cornerTileA = mapTiles[mapWidths[mapIndex] * (cursorRow + 1 + (charY[0] - baseY - 8 >> 5)) + (cursorCol + 1 + (charX[0] - cursorPixelX - 12 >> 5))];
                            cornerTileB = mapTiles[mapWidths[mapIndex] * (cursorRow + 1 + (charY[0] - baseY - 8 >> 5)) + (cursorCol + 1 + (charX[0] - cursorPixelX + 12 >> 5))];
                            // An event starts only when both probed tiles are 14 or higher.
                            // Otherwise nothing happens this frame.
                            if (cornerTileA >= 14 && cornerTileB >= 14) {
                                nextState = 0;
                                switch (cornerTileA) {
                                    case 21: {
                                        // Across mapIndex 0 to 4 this gives bases 68, 78, 88, 98
                                        // and 108.
                                        dialogTick = 68 + GameCanvas.mapIndex * 10;
                                        break;
                                    }
                                    case 20: {
                                        dialogTick = 59;
                                        break;
                                    }
                                    case 22: {
                                        dialogTick = 98;
                                        break;
                                    }
                                    default: {
                                        // Across mapIndex 0 to 4 this gives bases 10, 16, 22, 22
                                        // and 34. Tile 14 upward then selects an entry through
                                        // nextState.
                                        dialogTick = 10 + (GameCanvas.mapIndex == 3 ? 12 : GameCanvas.mapIndex * 6);
                                        nextState = cornerTileA - 14;
                                    }
                                }
                                if (!firstVisit[0]) {
                                    // This range admits only tile 21.
                                    if (21 <= cornerTileA && cornerTileA < 22) {
                                        nextState = 9;
                                    }
                                    if (cornerTileA == 98) {
                                        nextState = 21;
                                    }
                                }
                                showStageTitle();
                            }
                        }
                        break;
                    }
                    if (battleState == 1) {
                        switch (actionCode[curIndex]) {
                            case 9: {
                                // A break inside this switch leaves only the inner switch. The
                                // dialogTick checks after it still run and can replace nextState.
                                switch (actionCode[0]) {
                                    case 6:
                                    case 7:
                                    case 8: {
                                        if (choiceResult[curIndex] == 0) {
                                            // Without enough gold, nothing is charged and the
                                            // dialog entry at index 1 is shown.
                                            if (gold < bestStage) {
                                                nextState = 1;
                                                break;
                                            }
                                        } else if (choiceResult[curIndex] != 0) {
                                            nextState = 0;
                                            break;
                                        }
                                        if (actionCode[0] == 6) {
                                            if (choiceResult[0] == 0) {
                                                gold -= bestStage;
                                                nextState = 8;
                                            }
                                            if (choiceResult[0] != 0 && choiceResult[1] == 0) {
                                                nextState = saveGame() ? 2 : 3;
                                            }
                                        }
                                        if (actionCode[0] == 7) {
                                            // A piece already at level 9 is refused with nothing
                                            // charged.
                                            if (slotValues[choiceResult[1]][choiceResult[0]] == 9) {
                                                nextState = 2;
                                            } else {
                                                gold -= bestStage;
                                                // Adds 4 to 6 to the stat column for that piece. The
                                                // chosen level then goes up by one.
                                                unitStats[choiceResult[1] << 1][4 + choiceResult[0]] += (random.nextInt() >>> 1) % 3 + 4;
                                                slotValues[choiceResult[1]][choiceResult[0]]++;
                                                nextState = 3;
                                            }
                                        }
                                        if (actionCode[0] == 8) {
                                            if (choiceResult[0] == 0) {
                                                gold -= bestStage;
                                                unitStats[choiceResult[1] << 1][1] = unitStats[choiceResult[1] << 1][3];
                                                firstVisit[0] = true;
                                                // Swaps the two choiceOrder entries unless entry 0
                                                // is already 0.
                                                if (choiceOrder[0] != 0) {
                                                    int n = choiceOrder[0];
                                                    choiceOrder[0] = choiceOrder[1];
                                                    choiceOrder[1] = n;
                                                }
                                                nextState = 10;
                                            }
                                            if (choiceResult[0] != 0) {
                                                // A stat already at 99 is refused with nothing
                                                // charged.
                                                if (unitStats[choiceResult[1] << 1][6 + choiceResult[2]] == 99) {
                                                    nextState = 2;
                                                    break;
                                                }
                                                gold -= bestStage;
                                                // Adds 3 to 5. The clamp below keeps the stat at
                                                // most 99, so for example 97 + 5 is stored as 99.
                                                unitStats[choiceResult[1] << 1][6 + choiceResult[2]] += (random.nextInt() >>> 1) % 3 + 3;
                                                if (unitStats[choiceResult[1] << 1][6 + choiceResult[2]] > 99) {
                                                    unitStats[choiceResult[1] << 1][6 + choiceResult[2]] = 99;
                                                }
                                                nextState = 10;
                                            }
                                        }
                                        break;
                                    }
                                }
                                // This runs for every actionCode[0]. When dialogTick is 120 or at
                                // least 59, nextState is replaced by the value below.
                                if (dialogTick == 120) {
                                    nextState = 1 + choiceResult[0];
                                    break;
                                }
                                if (dialogTick < 59) break;
                                nextState = 3 + 5 * choiceResult[0];
                                break;
                            }
                            case 6: 
                            case 7: 
                            case 8: {
                                // Choice 2 leads to entry 6, which shifts both characters down 16
                                // pixels once the dialog ends.
                                if (choiceResult[0] == 2) {
                                    nextState = 6;
                                    break;
                                }
                                if (actionCode[curIndex] == 6) {
                                    if (choiceResult[0] == 0) {
                                        nextState = 7;
                                        // The price for one night rises with the map: 3 for
                                        // mapIndex 0, up to 7 for mapIndex 4.
                                        bestStage = 3 + GameCanvas.mapIndex;
                                        dialogLines2[28 + nextState] = new StringBuffer().append("\u5e97\u4e3b\u300c\u4e00\u665a\u4e0a").append(bestStage).append("\u4e24\u94f6\u5b50\uff0c\u4f4f\u5417\uff1f").toString();
                                        break;
                                    }
                                    nextState = 9;
                                    break;
                                }
                                nextState = 7;
                                break;
                            }
                            case 11: {
                                nextState = 8;
                                // The price grows with the current stat. 40 costs 3 + 10 = 13, and
                                // 99 costs 3 + 24 = 27.
                                bestStage = 3 + (unitStats[choiceResult[1] << 1][6 + choiceResult[2]] >> 2);
                                dialogLines2[48 + nextState] = new StringBuffer().append("a\u5e84\u4e3b\u300c\u660e\u767d\u4e86\uff0c\u90a3\u5c31\u4ed8").append(bestStage).append("\u4e24\u94f6\u5b50\u5427\uff01").toString();
                                break;
                            }
                            case 10: {
                                if (actionCode[0] == 7) {
                                    nextState = 8;
                                    // The cost is 10 per level being reached. Level 0 costs 10 and
                                    // level 8 costs 90.
                                    bestStage = (slotValues[choiceResult[1]][choiceResult[0]] + 1) * 10;
                                    dialogLines2[38 + nextState] = new StringBuffer().append("a\u94c1\u5320\u300c\u300e").append(equipmentNames[choiceResult[0]][choiceResult[1]]).append("\u300f").append(numeralNames[slotValues[choiceResult[1]][choiceResult[0]]]).append("\u7684\u8bdd").append(bestStage).append("\u4e24\u94f6\u5b50\uff0c\u600e\u4e48\u6837\uff1f\u953b\u9020\u5417\uff1f").toString();
                                }
                                if (actionCode[0] == 8) {
                                    currentText = "\u5e84\u4e3b\u300c\u8fd9\u4e2a\u4eba";
                                    if (choiceResult[0] == 0) {
                                        if (unitStats[choiceResult[1] << 1][1] > 0) {
                                            nextState = 3;
                                            dialogLines2[48 + nextState] = new StringBuffer().append(currentText).append("\u6d3b\u7740!!").toString();
                                        } else {
                                            nextState = 8;
                                            // For example, a unitStats value of 5 in column 0
                                            // gives 3 + 10 = 13.
                                            bestStage = 3 + (unitStats[choiceResult[1] << 1][0] << 1);
                                            dialogLines2[48 + nextState] = new StringBuffer().append("a\u5e84\u4e3b\u300c\u660e\u767d\u4e86\uff0c\u90a3\u5c31\u4ed8").append(bestStage).append("\u4e24\u94f6\u5b50\u5427\uff01").toString();
                                        }
                                    }
                                    if (choiceResult[0] == 1) {
                                        if (unitStats[choiceResult[1] << 1][1] <= 0) {
                                            nextState = 3;
                                            dialogLines2[48 + nextState] = new StringBuffer().append(currentText).append("\u6b7b\u4e86!!").toString();
                                            break;
                                        }
                                        nextState = 9;
                                    }
                                }
                            }
                        }
                        // Every battleState 1 branch above ends by starting the dialog chosen
                        // through dialogTick and nextState.
                        showStageTitle();
                    }
                    break;
                }
                case 4: {
                    if (battleState == 0 && animFrame == 0) {
                        if (delayTimer == 0) {
                            openMenu(0, 1);
                            dialogVisible[1] = true;
                        }
                        break;
                    }
                    if (battleState == 1) {
                        if (actionCode[0] == 1) {
                            if (curIndex == 0 && (choiceResult[0] == 2 || choiceResult[0] == 3)) {
                                // This works out to choiceResult[0] + (choiceResult[0] == 3 ?
                                // choiceOrder[0] : 0). Choice 2 opens menu 2, and choice 3 opens
                                // menu 3 or 3 + choiceOrder[0].
                                openMenu(1, 2 + choiceResult[0] - 2 + (choiceResult[0] == 3 ? choiceOrder[0] : 0));
                                break;
                            }
                            // Three hand slots are filled, one per pass, before the confirm menu
                            // opens.
                            if (battleCount < 3) {
                                if (curIndex == 0) {
                                    handCards[0][battleCount] = choiceResult[0];
                                    if (choiceResult[0] == 5) {
                                        handleCommand(1, this);
                                    }
                                } else {
                                    if (choiceResult[0] == 2) {
                                        // The sub-menu choice is stored offset by 5 into the
                                        // current slot.
                                        handCards[0][battleCount] = 5 + choiceResult[curIndex];
                                    }
                                    if (choiceResult[0] == 3) {
                                        // The special command is accepted only as the first action
                                        // and only with unitStats[0][2] at 100 or more. Otherwise
                                        // the method returns and the menu stays open.
                                        if (battleCount != 0) {
                                            return;
                                        }
                                        if (unitStats[0][2] < 100) {
                                            return;
                                        }
                                        // The result is always at least 1, so commands[0] - 1 is a
                                        // valid moveTable row. It is also what commandNames is
                                        // later looked up with.
                                        commands[0] = choiceResult[1] + (choiceOrder[0] << 1) + 1;
                                        for (int i = 2; i >= 0; i--) {
                                            handCards[0][i] = moveTable[commands[0] - 1][i];
                                        }
                                        // Setting battleCount to 2 lets the increment below reach
                                        // 3, so the special command uses up the whole turn.
                                        battleCount = 2;
                                    }
                                    curIndex = 0;
                                    menuItemCount = menuTexts[actionCode[curIndex]].length;
                                    // Before firstVisit[0] is set, the last entry of menu 1 is not
                                    // offered.
                                    if (!firstVisit[0] && actionCode[0] == 1) {
                                        menuItemCount--;
                                    }
                                }
                                if (++battleCount == 3) {
                                    openMenu(0, 5);
                                    dialogVisible[1] = false;
                                }
                            }
                            break;
                        }
                        if (actionCode[0] == 5) {
                            if (choiceResult[curIndex] == 0) {
                                dispatchEnabled = false;
                                actionEnabled = false;
                                // A value of 1 in unitStats[1][10] skips planEnemyMove and keeps
                                // whatever commands[1] already holds.
                                if (unitStats[1][10] != 1) {
                                    planEnemyMove();
                                }
                                battleState = 5;
                                for (int i = 1; i >= 0; i--) {
                                    // A command of 0 means none, so no message is shown for it.
                                    if (commands[i] > 0) {
                                        showMessage(40, 20, commandNames[commands[i] - 1]);
                                    }
                                }
                                break;
                            }
                            // Choice 1 drops the special command and the hand count and reopens
                            // the action menu.
                            if (choiceResult[curIndex] == 1) {
                                commands[0] = 0;
                                delayTimer = 0;
                                battleCount = 0;
                                openMenu(0, 1);
                                dialogVisible[1] = true;
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    // clearFlags runs only once cursorRow2 has reached 0.
                    if (cursorRow2 == 0) {
                        clearFlags();
                    }
                    break;
                }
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
                    switch (animFrame2) {
                        case 0: {
                            phase = 6;
                            break;
                        }
                        case 1: {
                            // Returning to phase 3 is allowed only outside battle.
                            if (battleState == 0) {
                                phase = 3;
                                dialogVisible[1] = false;
                                dialogVisible[0] = true;
                            }
                            break;
                        }
                        case 2: {
                            phase = 9;
                            flagByteA = 11;
                            break;
                        }
                        case 3: {
                            phase = 10;
                            flagByteA = 11;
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
}
