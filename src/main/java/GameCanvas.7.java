import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private Graphics graphics = null;
    private static Image[] titleImages = new Image[11];
    private static Image[] backImages = new Image[9];
    private static Image[] chaImages = new Image[45];
    private static Image[] mapImages = new Image[12];
    private static Image[] effectImages = new Image[26];
    private static Image[] effectImages2 = new Image[11];
    /**
     * this holds x,y pairs for effectImages2, read at index<<1 and (index<<1)+1, so its 22 values
     * cover the 11 images.
     */
    private static final int[] effectPositions = { 73, 75, 79, 80, 25, 50, 25, 50, 25, 50, 25, 50, 58, 66, 59, 66, 86, 86,
            91, 90, 128, 60 };
    private static final byte FRAME_COUNT = 4;
    private static final byte STATE_NORMAL = 0;
    private static final byte STATE_PAUSED = 1;
    private final int canvasWidth = getWidth();
    private final int canvasHeight = getHeight();
    /**
     * the subtraction binds before the shift, so this is (width-176)/2. A 240-wide screen gives
     * 32, and a narrower screen gives a negative offset.
     */
    private final int offsetX = canvasWidth - 176 >> 1;
    private final int offsetY = canvasHeight - 208 >> 1;
    private final int centerX = canvasWidth >> 1;
    private final int centerY = canvasHeight >> 1;
    /**
     * this maps overlay tiles 14 to 22 to overlay frames 0 to 3.
     */
    private static final int[] frameIndexMap = { 0, 0, 0, 1, 1, 1, 2, 2, 3 };
    private static final byte[][] layoutTable = { { 4, 6, 1 }, { 5, 2, 0 }, { 4, 2, 0 }, { 4, 3, 0 } };
    /**
     * each entry is the first chaImages index for one enemy pattern.
     */
    private static final byte[] levelOffsets = { 13, 20, 20, 26, 26, 32, 39 };
    /**
     * each entry is the tiles per map row for each mapIndex.
     */
    private static final int[] mapWidths = { 24, 24, 22, 24, 23 };
    private static String[] dialogLines2;
    private static final int[] resourceKey = { 6526 };
    private static final String[] sideNames = { "唐斩", "唐斩", "司徒", "杂兵", "哨兵", "兵队长", "护法", "教主", "晴明" };
    private static final String[] numeralNames = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
    private static final String[][] equipmentNames = { { "圣剑", "金枪" }, { "软甲", "玉衣" } };
    private static int[] barValues = new int[4];
    /**
     * even rows belong to the player side and odd rows to the enemy side. Column 3 divides the bar
     * widths.
     */
    private static int[][] unitStats = new int[4][11];
    private static int[] actionCounts = new int[4];
    private static int[] currentHp = new int[4];
    private static int[][] handCards = new int[2][3];
    private static int[] levelScores = new int[2];
    private static boolean[] firstVisit = new boolean[2];
    private static int battleWins;
    private static int[] charX = new int[2];
    private static int[] charY = new int[2];
    private static int[] charDir = new int[2];
    private static int blinkPhase;
    private static boolean moving;
    private static int[] energy = new int[2];
    private static int[][] slotValues = new int[2][2];
    private static int[] choiceOrder = new int[2];
    private static int[] experience = new int[2];
    private static int nameOffset;
    private static int gold;
    private static int[] currentPattern = new int[2];
    private static int expGain;
    private static int rewardGold;
    private static int battleCount;
    private static int pendingHits;
    private static int cursorRow2;
    private static int[] commands = new int[2];
    private static int lastAction;
    private static boolean active;
    private static int menuRow;
    private static int[] mapTiles;
    private static int mapIndex;
    private static int cursorCol;
    private static int cursorRow;
    private static int cursorPixelX;
    private static int baseY;
    private static int detailMode;
    private static int flashTicks;
    private static int flags;
    private static int battleState;
    private static int[] choiceResult = new int[4];
    private static int menuItemCount;
    private static boolean busy;
    private static int dialogTick;
    private static int dialogLine;
    private static int dialogLineCount;
    private static String[] dialogLines;
    private static int dialogCharOffset;
    private static Font font;
    private static int fontHeight;
    private static int charWidth;
    private static int charsPerLine;
    private static String currentText;
    private static int scrollMinX;
    private static int scrollMinY;
    private static int phase;
    private static boolean[] drawn = new boolean[2];
    private static int flashPhase;
    boolean flagVisible = true;
    int helpPage = 1;
    byte selectedItem;

    /**
     * this paints one frame for the current phase, then draws the dialog box, the command menu and
     * the fades on top.
     */
    private final void drawScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        // the whole screen is cleared black first, then all drawing is clipped to the centred
        // 176x208 area.
        graphics.setClip(offsetX, offsetY, 176, 208);

        switch (phase) {
            // loading screen
            case 0:
                graphics.setFont(font);
                graphics.setColor(16777215);
                graphics.drawString("载入中...", centerX, centerY, 16 | 1);
                repaint();
                dialogLines2 = loadText("com.txt", 0, resourceKey);
                resetState();
                break;

            // title screen
            case 1:
                try {
                    graphics.drawImage(titleImages[0], canvasWidth >> 1, canvasHeight >> 1, 3);
                    graphics.drawImage(titleImages[1], canvasWidth >> 1, canvasHeight >> 1, 3);
                    // 2+choiceResult[0] must stay below the 11 title images.
                    graphics.drawImage(titleImages[2 + choiceResult[0]], canvasWidth >> 1, canvasHeight >> 1, 3);
                    graphics.drawImage(titleImages[7], (canvasWidth >> 1) - 35, canvasHeight >> 1, 3);
                    graphics.drawImage(titleImages[8], (canvasWidth >> 1) + 35, canvasHeight >> 1, 3);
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
                if (scrollMinX < offsetX + 176) {
                    int lastIndex = dialogLines.length - 1;
                    // each column draws two characters 1.5 character widths apart, so a row uses
                    // 16 characters from dialogCharOffset. Every line must be at least that long,
                    // or substring throws.
                    int stepX = charWidth + (charWidth >> 1);

                    for (int row = lastIndex; row >= 0; --row) {
                        int rowY = scrollMinY + (fontHeight + 1) * row;

                        for (int col = 7; col >= 0; --col) {
                            int colX = scrollMinX + stepX * col;
                            // brightness rises towards colX 56 and falls towards 176. For example,
                            // colX 100 gives red 36+76*4=340, which is clamped to 255.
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

                            // green has the smallest base, so it turns negative first. A pair
                            // whose colour goes negative, roughly past either edge, is not drawn
                            // at all.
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
                                graphics.drawString(
                                        dialogLines[row].substring(dialogCharOffset + (col << 1),
                                                dialogCharOffset + (col << 1) + 2),
                                        offsetX + colX, offsetY + rowY, 0);
                            }
                        }
                    }
                }
                break;

            // map
            case 3:
                // tiles are 32 px (col<<5), so 9x9 tiles cover 288 px and spill over both edges of
                // the 176x208 clip.
                int originX = -16 + cursorPixelX;
                int originY = -16 + baseY;

                for (int row = 8; row >= 0; --row) {
                    for (int col = 8; col >= 0; --col) {
                        // the map is stored row-major with mapWidths[mapIndex] tiles per row.
                        // cursorRow+8 and cursorCol+8 must stay inside the map.
                        int tile = mapTiles[mapWidths[mapIndex] * (cursorRow + row) + (cursorCol + col)];
                        int overlay = -1;
                        // tiles 11, 12 and 13 all draw with the same image.
                        if (11 <= tile && tile <= 13) {
                            tile = 11;
                        }

                        // tiles from 14 up are overlays drawn over the tile one row below
                        if (tile >= 14) {
                            overlay = frameIndexMap[tile - 14];
                            tile = mapTiles[mapWidths[mapIndex] * (cursorRow + row + 1) + (cursorCol + col)];
                        }

                        drawSprite(mapImages[tile], originX + (col << 5) - 16, originY + (row << 5) - 16, 99999, 99999,
                                99999, 99999, 99999, false, false);
                        if (overlay >= 0) {
                            // each overlay frame has two images starting at 18. Frame 3 with
                            // flashPhase 1 gives 18+6+1=25, the last slot of effectImages.
                            drawSprite(effectImages[18 + (overlay << 1) + flashPhase], originX + (col << 5) - 16,
                                    originY + (row << 5) - 16, 99999, 99999, 99999, 99999, 99999, false, false);
                        }
                    }
                }

                if (moving) {
                    // the character further down is drawn last
                    for (int side = 1; side >= 0; --side) {
                        int slot = side;
                        // when charY[0] < charY[1], slot 0 is drawn first and slot 1 last, so the
                        // lower character overlaps the upper one.
                        if (charY[0] < charY[1]) {
                            slot = 1 - side;
                        }

                        // each character has eight sprites. For example, choiceOrder 1, charDir 4
                        // and blinkPhase 1 give sprite 13.
                        int sprite = (choiceOrder[slot] << 3) + charDir[slot] + blinkPhase;
                        // once column 1 of the character's stat row is at or below zero, one of
                        // the two sprites at 16 and 17 is used instead.
                        if (unitStats[choiceOrder[slot] << 1][1] <= 0) {
                            sprite = 16 + (charDir[slot] >> 2);
                        }

                        drawSprite(effectImages[sprite], charX[slot] - 16 - 8, charY[slot] - 16, 99999, 99999, 99999,
                                99999, 99999, false, false);
                    }
                }

                drawMessage(true);
                // on the tick when dialogTick is exactly 120, the whole screen is overwritten.
                if (busy && dialogTick == 120) {
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                }
                break;

            // battle
            case 4:
                // lastAction shifts the whole battle scene vertically, and when it is non-zero the
                // background is also drawn one screen height above.
                if (lastAction != 0) {
                    drawSprite(backImages[4], 0, lastAction - 208, 99999, 99999, 99999, 99999, 99999, false, false);
                }

                for (int part = 0; part < 3; ++part) {
                    // menuRow picks one of four rows of three background layers. The parts land at
                    // y 64, 64 and 128 unless one of the special cases below applies.
                    byte layer = layoutTable[menuRow][part];
                    scrollMinY = 64 + (part >> 1 << 6);
                    if (part == 0 && layer == 4) {
                        scrollMinY = 0;
                    }

                    if (part == 1 && layer == 6) {
                        scrollMinY = 96;
                    }

                    drawSprite(backImages[layer], 0, scrollMinY + lastAction, 99999, 99999, 99999, 99999, 99999, false,
                            false);
                    if (part == 0 && layer == 4) {
                        drawSprite(backImages[8], 0, 48 + lastAction, 99999, 99999, 99999, 99999, 99999, false, false);
                        drawSprite(backImages[7], 112, 64 + lastAction, 99999, 99999, 99999, 99999, 99999, false,
                                false);
                    }
                }

                for (int slot = 0; slot <= 2; slot += 2) {
                    if (firstVisit[0] || slot != 2) {
                        // player units use the even slots 0 and 2. Slot 2 is shown only when
                        // firstVisit[0] is set, and each choiceOrder owns six character images.
                        int index = choiceOrder[slot >> 1] * 6 + actionCounts[slot];
                        // sprites are bottom-aligned by subtracting the image height and the
                        // per-image vertical offset.
                        drawSprite(chaImages[index], barValues[slot],
                                152 - chaOffsets[(index << 1) + 1] + lastAction + 60 - chaImages[index].getHeight(),
                                99999, 99999, 99999, 99999, 99999, false, false);
                    }
                }

                // bit 1 of flags shows the player effect and bit 2 shows the enemy effect.
                if ((flags & 1) != 0) {
                    int idx = (choiceOrder[0] << 1) + blinkPhase;
                    if (choiceOrder[0] == 0) {
                        drawSprite(effectImages2[idx], barValues[0], 152 - effectPositions[(idx << 1) + 1] + lastAction,
                                99999, 99999, 99999, 99999, 99999, false, false);
                    } else {
                        drawSprite(effectImages2[idx], barValues[0] - 8,
                                164 - effectPositions[(idx << 1) + 1] + lastAction, 99999, 99999, 99999, 99999, 99999,
                                false, false);
                    }
                }

                for (int slot = 0; slot <= 2; slot += 2) {
                    if (firstVisit[1] || slot + 1 != 3) {
                        // enemy images start at levelOffsets[currentPattern] and use the odd slots
                        // 1 and 3.
                        int index = levelOffsets[currentPattern[slot >> 1]] + actionCounts[slot + 1];
                        drawSprite(chaImages[index], barValues[slot + 1] - chaOffsets[index << 1],
                                152 - chaOffsets[(index << 1) + 1] + lastAction + 60 - chaImages[index].getHeight(),
                                99999, 99999, 99999, 99999, 99999, false, false);
                    }
                }

                if ((flags & 2) != 0) {
                    int idx = 4 + flashPhase;
                    if (currentPattern[0] == 0) {
                        drawSprite(effectImages2[idx], barValues[1] - effectPositions[idx << 1] + 8,
                                164 - effectPositions[(idx << 1) + 1] + lastAction, 99999, 99999, 99999, 99999, 99999,
                                false, false);
                    }

                    if (currentPattern[0] >= 5) {
                        // pattern 5 uses images 6 and 7 and pattern 6 uses 8 and 9, each shifted
                        // right by (pattern-5)*8 px.
                        int index = idx + (currentPattern[0] - 4 << 1);
                        drawSprite(effectImages2[index], barValues[1] - effectPositions[index << 1]
                                + (currentPattern[0] - 5 << 3), 152 - effectPositions[(index << 1) + 1] + lastAction,
                                99999, 99999, 99999, 99999, 99999, false, false);
                        if (currentPattern[0] == 6 && commands[1] == 9 && 0 < pendingHits && pendingHits < 6) {
                            // the extra image moves 16 px further left for each pendingHits value
                            // from 1 to 5.
                            drawSprite(effectImages2[10], barValues[1] - 64 - (pendingHits - 1 << 4), 86, 99999, 99999,
                                    99999, 99999, 99999, false, false);
                        }
                    }
                }

                graphics.setColor(0);
                // this strip is 208 wide, but the clip cuts it to the 176 px area.
                graphics.fillRect(offsetX, offsetY + 208 - 64 + lastAction, 208, 64);
                if (active) {
                    graphics.setColor(0);
                    graphics.fillRect(offsetX, offsetY, 176, 34);
                    scrollMinX = offsetX + 4;

                    // status bars of both sides
                    for (int side = 1; side >= 0; --side) {
                        // a side showing a second unit gets 3 px bars instead of 4 to make room
                        // for it.
                        int rowHeight = 4;
                        if (firstVisit[side]) {
                            rowHeight = 3;
                        }

                        int value = unitStats[side][0];
                        graphics.setColor(16777215);
                        if (side == 0) {
                            // at level 10 and above the name index moves on by one, except for
                            // choiceOrder 0 on the player side and pattern 0 on the enemy side.
                            if (value >= 10 && choiceOrder[0] != 0) {
                                ++value;
                            }

                            scrollMinY = offsetY + 2 + (rowHeight - 3 << 1);
                            graphics.drawString(characterNames[choiceOrder[0] + nameOffset], scrollMinX, scrollMinY, 0);
                        }

                        if (side != 0) {
                            if (currentPattern[0] >= 5) {
                                value = 12 + (currentPattern[0] - 5);
                            } else if (value >= 10 && currentPattern[0] == 0) {
                                ++value;
                            }

                            scrollMinY = offsetY + 208 - 64 + 2 + (rowHeight - 3 << 1);
                            graphics.drawString(characterNames[currentPattern[0] + 2], scrollMinX, scrollMinY, 0);
                        }

                        graphics.drawString(levelNames[value], offsetX + 176 - 4, scrollMinY, 8 | 16);
                        scrollMinY += fontHeight + (rowHeight - 2);
                        graphics.drawRect(scrollMinX, scrollMinY, 168, rowHeight);
                        graphics.drawRect(scrollMinX, scrollMinY + rowHeight + 2, 168, rowHeight);
                        if (firstVisit[side]) {
                            graphics.drawRect(scrollMinX, scrollMinY + 20, 84, 4);
                            graphics.drawRect(scrollMinX, scrollMinY + 26, 84, 4);
                        }

                        graphics.setColor(32768);
                        graphics.fillRect(scrollMinX, scrollMinY, 168, rowHeight);
                        if (firstVisit[side]) {
                            graphics.fillRect(scrollMinX, scrollMinY + 20, 84, 4);
                        }

                        graphics.setColor(16127567);
                        // column 3 of unitStats is the divisor for both bars and must not be zero.
                        // The currentHp bar is drawn first, and the column 1 bar is painted over
                        // it.
                        graphics.fillRect(scrollMinX, scrollMinY, currentHp[side] * 168 / unitStats[side][3], rowHeight);
                        if (firstVisit[side]) {
                            graphics.fillRect(scrollMinX, scrollMinY + 20,
                                    currentHp[side + 2] * 84 / unitStats[side + 2][3], 4);
                        }

                        // the colour runs from yellow when column 1 is empty to pure green when it
                        // equals column 3. Multiplying before dividing keeps the integer
                        // precision.
                        graphics.setColor(255 - 255 * unitStats[side][1] / unitStats[side][3], 255, 0);
                        graphics.fillRect(scrollMinX, scrollMinY, unitStats[side][1] * 168 / unitStats[side][3],
                                rowHeight);
                        if (firstVisit[side]) {
                            graphics.setColor(
                                    255 - 255 * unitStats[side + 2][1] / unitStats[side + 2][3], 255,
                                    0);
                            graphics.fillRect(scrollMinX, scrollMinY + 20,
                                    unitStats[side + 2][1] * 84 / unitStats[side + 2][3], 4);
                        }

                        graphics.setColor(8914497);
                        graphics.fillRect(scrollMinX, scrollMinY + rowHeight + 2, 168, rowHeight);
                        if (firstVisit[side]) {
                            graphics.fillRect(scrollMinX, scrollMinY + 26, 84, 4);
                        }

                        // column 2 is a 0 to 100 gauge and switches colour when it is exactly
                        // full.
                        graphics.setColor(unitStats[side][2] == 100 ? 16711935 : 15895739);
                        graphics.fillRect(scrollMinX, scrollMinY + rowHeight + 2, unitStats[side][2] * 168 / 100,
                                rowHeight);
                        if (firstVisit[side]) {
                            graphics.setColor(unitStats[side + 2][2] == 100 ? 16711935 : 15895739);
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
                        // battleCount boxes of 32 px start at centerX-48, so three boxes span 96
                        // px centred on the screen.
                        for (int slot = battleCount - 1; slot >= 0; --slot) {
                            drawPanel(centerX - 48 + 32 * slot, centerY - 16, 32, 32, 16775388);
                            if (commands[0] > 0) {
                                currentText = "必";
                            } else if (handCards[0][slot] != 5 && handCards[0][slot] != 6) {
                                currentText = menuTexts[1][handCards[0][slot]].substring(0, 1);
                            } else {
                                currentText = menuTexts[2][handCards[0][slot] - 5].substring(0, 1);
                            }

                            graphics.setColor(0);
                            graphics.drawString(currentText, centerX - 48 + 32 * slot + 16,
                                    centerY + (fontHeight >> 1) - 15, 16 | 1);
                        }
                        break;

                    case 5:
                        drawMessage(false);
                        break;

                    case 7:
                    case 8:
                        graphics.setColor(0);
                        // here scrollMinX serves as the radius of a filled circle centred at
                        // (cursorRow2, 144).
                        graphics.fillArc(cursorRow2 - scrollMinX, 144 - scrollMinX, scrollMinX << 1, scrollMinX << 1, 0,
                                360);
                        break;

                    default:
                        break;
                }
                break;

            // battle result, revealed line by line as cursorRow2 counts down
            case 5:
                drawPanel(offsetX + 2, offsetY + 2, 172, 204, 16775388);
                graphics.setColor(0);
                scrollMinX = offsetX + 176 - 8;
                // each line appears once cursorRow2 falls to 20, 16, 12, 8 and then 4.
                if (cursorRow2 <= 20) {
                    graphics.drawString("战绩", offsetX + 8, offsetY + 8, 0);
                    graphics.drawString(battleWins + "胜", scrollMinX, offsetY + 8, 8 | 16);
                    if (cursorRow2 <= 16) {
                        graphics.drawString("经验值", offsetX + 8, offsetY + 40, 0);
                        graphics.drawString("+" + expGain, scrollMinX, offsetY + 40, 8 | 16);
                        if (cursorRow2 <= 12) {
                            graphics.drawString("获得金额", offsetX + 8, offsetY + 72, 0);
                            graphics.drawString(rewardGold + "两", scrollMinX, offsetY + 72, 8 | 16);

                            for (int side = 2; side >= 0; side -= 2) {
                                // battleState is read as bits here, with bit 0 for the unit in
                                // slot 0 and bit 2 for the unit in slot 2. Each unit's line sits
                                // 32 px apart.
                                if ((battleState & 1 << side) != 0 && cursorRow2 <= 8) {
                                    graphics.drawString("级别上升!!", offsetX + 8, offsetY + 104, 0);
                                    if (cursorRow2 <= 4) {
                                        if (unitStats[side][0] >= 10 && choiceOrder[side >> 1] != 0) {
                                            graphics.drawString(sideNames[(side >> 1) + 1] + "是" + levelNames[unitStats[side][0] + 1] + "级别上升",
                                                    offsetX + 8, offsetY + 136 + (side << 4), 0);
                                        } else {
                                            graphics.drawString(sideNames[(side >> 1) + 1] + "是" + levelNames[unitStats[side][0]] + "级别上升",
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
                drawPanel(offsetX + 2, offsetY + 2, 174, 206, 16775388);
                scrollMinX = offsetX + 4;
                scrollMinY = offsetY + 4;
                graphics.setColor(0);
                if (detailMode == 0) {
                    // the first six labels are drawn on the left and the next six are
                    // right-aligned on the same rows. slotValues entries must stay within 0 to 9
                    // to index numeralNames.
                    String[] labels = { characterNames[flashTicks + 1], "级别", "战绩", "所持金",
                            "武器『" + equipmentNames[0][flashTicks] + "』", "防具『" + equipmentNames[1][flashTicks] + "』", "",
                            levelNames[unitStats[flashTicks << 1][0]
                                    + (unitStats[flashTicks << 1][0] >= 10 && flashTicks != 0 ? 1 : 0)],
                            battleWins + "胜", gold + "两", numeralNames[slotValues[flashTicks][0]],
                            numeralNames[slotValues[flashTicks][1]] };

                    for (int row = 0; row < 6; ++row) {
                        graphics.drawString(labels[row], scrollMinX, scrollMinY, 0);
                        graphics.drawString(labels[6 + row], offsetX + 176 - 8, scrollMinY, 16 | 8);
                        scrollMinY += 32;
                    }
                } else {
                    graphics.drawString(characterNames[flashTicks + 1], scrollMinX, scrollMinY, 0);
                    scrollMinY += 32;
                    graphics.drawString(
                            "体力 " + unitStats[flashTicks << 1][1] + "/" + unitStats[flashTicks << 1][3],
                            scrollMinX, scrollMinY, 0);
                    scrollMinY += 32;
                    graphics.drawRect(scrollMinX, scrollMinY, 168, 8);
                    graphics.setColor(32768);
                    graphics.fillRect(scrollMinX, scrollMinY, 168, 8);
                    graphics.setColor(255 - 255 * unitStats[flashTicks << 1][1] / unitStats[flashTicks << 1][3],
                            255, 0);
                    graphics.fillRect(scrollMinX, scrollMinY, unitStats[flashTicks << 1][1] * 168
                            / unitStats[flashTicks << 1][3], 8);
                    scrollMinY += 12;
                    graphics.setColor(0);
                    graphics.drawString("必杀 " + unitStats[flashTicks << 1][2] + "/100", scrollMinX,
                            scrollMinY, 0);
                    scrollMinY += 32;
                    graphics.drawRect(scrollMinX, scrollMinY, 168, 8);
                    graphics.setColor(8914497);
                    graphics.fillRect(scrollMinX, scrollMinY, 168, 8);
                    graphics.setColor(unitStats[flashTicks << 1][2] == 100 ? 16711935 : 15895739);
                    graphics.fillRect(scrollMinX, scrollMinY, unitStats[flashTicks << 1][2] * 168 / 100, 8);
                    scrollMinY += 12;
                    graphics.setColor(0);
                    graphics.drawString("腕力 " + unitStats[flashTicks << 1][6], scrollMinX, scrollMinY, 0);
                    graphics.drawString("耐久 " + unitStats[flashTicks << 1][7], scrollMinX, scrollMinY + 32, 0);
                    graphics.drawString("智力 " + unitStats[flashTicks << 1][8], scrollMinX, scrollMinY + 64, 0);
                    graphics.drawString("经验 " + experience[flashTicks], centerX, scrollMinY, 0);
                    graphics.drawString("级别 " + energy[flashTicks], centerX, scrollMinY + 32, 0);
                }
                break;

            // game over
            case 7:
                try {
                    red = 246;
                    green = 22;
                    blue = 79;

                    // this draws 26 bands of 8 px, each 8 darker per channel. Red ends at
                    // 246-208=38, while green reaches zero after three bands and blue after ten.
                    for (int step = 0; step < 208; step += 8) {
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
                        graphics.fillRect(offsetX, offsetY + step, 176, 8);
                    }

                    currentText = "游戏结束";
                    int fadeR = 255;
                    int fadeG = 255;
                    int fadeB = 255;

                    // the four characters are stacked vertically around centerY, each 32 darker,
                    // giving 223, 191, 159 and 127.
                    for (int letter = 0; letter < 4; ++letter) {
                        fadeR -= 32;
                        fadeG -= 32;
                        fadeB -= 32;
                        graphics.setColor(fadeR, fadeG, fadeB);
                        graphics.drawString(currentText.substring(letter, letter + 1), centerX,
                                centerY - (fontHeight + 8 << 1) + (fontHeight + 8) * letter, 16 | 1);
                    }
                } catch (Exception ex) {
                    System.out.println("hhhhhhh");
                }
                break;

            // end screen
            case 8:
                drawSprite(backImages[4], 0, 0, 99999, 99999, 99999, 99999, 99999, false, false);
                graphics.setColor(16777215);
                graphics.drawString("完", centerX, centerY - (fontHeight >> 1), 16 | 1);
                break;

            // settings
            case 9:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(offsetX, offsetY, 176, 208);
                graphics.setColor(0);
                graphics.drawString("游戏设置", canvasWidth >> 1, offsetY + 20, 16 | 1);
                graphics.drawString("声音", (canvasWidth >> 1) - charWidth * 3, offsetY + (fontHeight << 2) + 20, 0);
                if (flagVisible) {
                    graphics.drawString("<-开->", canvasWidth >> 1, offsetY + (fontHeight << 2) + 20, 0);
                } else {
                    graphics.drawString("<-关->", canvasWidth >> 1, offsetY + (fontHeight << 2) + 20, 0);
                }
                // the settings and help screens return here, so they skip the dialog box, the
                // command menu and the fades.
                return;

            // help, eight lines per page
            case 10:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(offsetX, offsetY, 176, 208);
                graphics.setColor(0);
                graphics.drawString("<- 游戏帮助 ->", canvasWidth >> 1, offsetY + 20, 16 | 1);

                // a page shows eight lines unless it holds the end of the list. For example, 20
                // lines leave 4 on page 3.
                for (int line = 0; line < (helpPage * 8 < helpLines.length ? 8 : helpLines.length - (helpPage - 1) * 8); ++line) {
                    graphics.drawString(helpLines[(helpPage - 1) * 8 + line], (canvasWidth >> 1) - charWidth * 4,
                            offsetY + 40 + (fontHeight + 2) * line, 16 | 4);
                }
                return;

            // in-game menu
            case 11:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(offsetX, offsetY, 176, 208);

                for (int row = 0; row <= 4; ++row) {
                    if (selectedItem == row) {
                        graphics.setColor(255, 0, 0);
                        // the highlight is 1 px larger on every side than the text cell of the
                        // selected row.
                        graphics.fillRect((canvasWidth >> 1) - charWidth * 2 - 1,
                                (canvasHeight >> 1) - fontHeight * (3 - row) - 1, charWidth * 4 + 2, fontHeight + 2);
                    }

                    graphics.setColor(0);
                    if (row == 0) {
                        graphics.drawString("人物状态", (canvasWidth >> 1) - charWidth * 2,
                                (canvasHeight >> 1) - fontHeight * 3, 0);
                    } else {
                        graphics.drawString(menuTexts[0][row], (canvasWidth >> 1) - charWidth * 2,
                                (canvasHeight >> 1) - fontHeight * (3 - row), 0);
                    }
                }
                break;

            default:
                break;
        }

        // dialog box, two lines of the current text per page
        if (busy) {
            // the dialog box is drawn 24 px lower than its nominal position, and the matching
            // translate below must stay paired with this one.
            graphics.translate(0, 24);
            if (dialogLine <= dialogLineCount) {
                drawPanel(offsetX, offsetY + 208 - 64 - 2, 176, 42, 16775388);
                graphics.setColor(0);

                for (int line = 1; line >= 0; --line) {
                    int start = ((dialogLine << 1) - 2) * charsPerLine + charsPerLine * line;
                    // any text containing "a" has both line starts moved one character on.
                    if (currentText.indexOf("a") >= 0) {
                        ++start;
                    }

                    if (start < currentText.length()) {
                        // the last line of the text may be shorter than charsPerLine, so only the
                        // remaining characters are drawn.
                        if (currentText.length() - start < charsPerLine) {
                            graphics.drawSubstring(currentText, start, currentText.length() - start, offsetX + 2,
                                    offsetY + 208 - 64 + (fontHeight + 1) * line, 0);
                        } else {
                            graphics.drawSubstring(currentText, start, charsPerLine, offsetX + 2,
                                    offsetY + 208 - 64 + (fontHeight + 1) * line, 0);
                        }
                    }
                }
            }

            graphics.translate(0, -24);
        }

        // the command menu is drawn over everything whenever battleState is 1, except on the title
        // and result screens.
        if (phase != 1 && phase != 5 && battleState == 1) {
            drawMenu(offsetX, offsetY);
        }

        // the fade-in runs until drawn[0] is set, then the fade-out runs until drawn[1] is set.
        // Only the fade-in has its exceptions caught.
        if (!drawn[0]) {
            try {
                fadeIn();
            } catch (Exception ex) {
                System.out.println("kkkkkkkk");
            }
        } else if (!drawn[1]) {
            fadeOut();
        }
    }
}
