import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static final byte FRAME_COUNT = 4;

    private static final byte maxPhase = 7;

    /** 横坐标偏移*/
    private final int offsetX = (canvasWidth - 176) >> 1;

    /**
     * Indexed by card value, so cards must stay within 0 to 8.
     */
    private static final byte[] charFrames = new byte[]{1, 2, 5, 6, 3, 3, 3, 4, 4};

    /** 地图宽度*/
    private static final int[] mapWidths = new int[]{24, 24, 22, 24, 23};

    private static final String[] sideNames = new String[]{"唐斩", "唐斩", "司徒", "杂兵", "哨兵", "兵队长", "护法", "教主", "晴明"};

    /** 场景名*/
    private static final String[] stageNames = new String[]{"长安", "洛阳", "关口", "教坛", "魔教教殿"};

    /**
     * Indices 0 and 1 belong to the active sides and 2 and 3 to their reserves. Tick movement and
     * swaps pair side with side + 2.
     */
    private static int[] barValues = new int[4];

    /** 兵种数据数组*/
    private static int[][] unitStats = new int[4][11];

    private static int[] actionCounts = new int[4];

    /** 血数据*/
    private static int[] currentHp = new int[4];

    /**
     * There is one card per step, and phase2 (0 to 2) selects the slot.
     */
    private static int[][] handCards = new int[2][3];

    /** 即时类命令计数*/
    private static int[] actionTimers = new int[2];

    private static int[] levelScores = new int[2];

    private static boolean[] firstVisit = new boolean[2];

    private static int battleWins;

    /** 主角X*/
    private static int[] charX = new int[2];

    /** 主角Y*/
    private static int[] charY = new int[2];

    /** 主角朝向*/
    private static int[] charDir = new int[2];

    private static int blinkPhase;

    /** 主角动*/
    private static boolean moving;

    /** 经验阈值*/
    private static int[] energy = new int[2];

    private static int[] choiceOrder = new int[2];

    /** 经验*/
    private static int[] experience = new int[2];

    /** 角色名偏移*/
    private static int nameOffset;

    /** 金钱*/
    private static int gold;

    private static int[] currentPattern = new int[2];

    /** 经验获*/
    private static int expGain;

    /** 金钱获*/
    private static int rewardGold;

    private static int bonusPoints;

    /** 介绍*/
    private static int introTimer;

    /** 时间*/
    private static int delayTimer;

    private static int battleCount;

    private static int pendingHits;

    private static int phase2;

    private static int cursorRow2;

    /** 指*/
    private static int[] commands = new int[2];

    private static int lastAction;

    private static int animFrame;

    private static boolean active;

    private static int advantage;

    /** 地图*/
    private static int[] mapTiles;

    /** 场景*/
    private static int mapIndex;

    private static int cursorCol;

    private static int cursorRow;

    /** X起始地图*/
    private static int cursorPixelX;

    /** Y起始地图*/
    private static int baseY;

    private static int hintIndex;

    /** 占领了城*/
    private static int capturedMask;

    /** 特效*/
    private static int flags;

    private static int timer;

    private static int battleState;

    private static int[] actionCode = new int[4];

    private static boolean busy;

    private static int dialogTick;

    private static int nextState;

    private static String[] dialogLines;

    private static int dialogCharOffset;

    private static int menuChoice;

    /** 字符宽度*/
    private static int charWidth;

    /** 文本*/
    private static String currentText;

    private static int scrollMinX;

    private static int phase;

    private static boolean[] drawn = new boolean[2];

    private static boolean dispatchEnabled;

    private static boolean actionEnabled;

    private static int flashPhase;
    Random random = new Random();

    private static long lastFlashTime;

    private static long lastTickTime2;

    public static boolean[] dialogVisible = new boolean[]{false, false};

    /**
     * The per-frame update only runs once drawn[1] is set. Blinking follows its own timer, the
     * intro runs first, and then the current phase is advanced.
     */
    private final void updateState() {
        if (!drawn[1]) {
            return;
        }
        if (flags != 0) {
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
        // The intro takes five frames of 8, and the title text is set once on the frame it reaches
        // 40.
        if (introTimer < 40) {
            introTimer += 8;
            if (introTimer >= 40) {
                if (phase == 3) {
                    currentText = stageNames[mapIndex];
                }
                if (phase == 4) {
                    currentText = battleState == 0 ? sideNames[nameOffset] + " 对 " + sideNames[currentPattern[0] + 2] : "回合结束";
                }
            }
        } else {
            switch (phase) {
                case 2:
                    if (System.currentTimeMillis() - lastTickTime2 > 80L) {
                        lastTickTime2 = System.currentTimeMillis();
                        scrollMinX += 4;
                        // The text scrolls 4 pixels every 80 ms. Each wrap pulls it back by 1.5
                        // character widths, so 12-pixel characters give 18.
                        if (scrollMinX >= 0 && dialogCharOffset > 0) {
                            scrollMinX -= charWidth + (charWidth >> 1);
                            dialogCharOffset -= 2;
                        } else if (scrollMinX >= (offsetX + 176)) {
                            switch (menuChoice) {
                                case 0:
                                    startBattle(0, 0);
                                    unitStats[1][3] = 100;
                                    unitStats[1][1] = 100;
                                    for (int i = 3; i >= 0; i--) {
                                        --unitStats[1][4 + i];
                                    }
                                    lastAction = 208;
                                    animFrame = 1;
                                    actionEnabled = false;
                                    active = false;
                                    actionCounts[0] = 5;
                                    flags |= 1;
                                    timer = 500;
                                    break;
                                case 1:
                                    nameOffset = 1;
                                    hintIndex = 1;
                                    firstVisit[0] = true;
                                    for (int i = 1; i >= 0; i--) {
                                        // i << 1 copies template 0 into row 0 and template 1 into
                                        // row 2.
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
                            dialogLines = null;
                            // dialogLines is released before the collection so its strings can be
                            // reclaimed.
                            System.gc();
                        }
                    }
                    break;
                case 3:
                    if (hintIndex > 0) {
                        blinkPhase ^= 1;
                        if (hintIndex != 2) {
                            charY[0] -= 8;
                            charY[1] = charY[0] + 32;
                        }

                        if (hintIndex == 2) {
                            charY[0] += 8;
                            charY[1] = charY[0] - 32;
                        }

                        // The character slides 8 pixels per frame until it passes 176 going up, or
                        // 48 going down. The second character is kept 32 pixels behind it.
                        if (hintIndex != 2 && charY[0] <= 176 || hintIndex == 2 && charY[0] >= 48) {
                            hintIndex = 0;
                            showMessage(0, 20, "");
                        }

                        return;
                    }

                    if (delayTimer > 0) {
                        // The timer counts down by 2, so it only reaches exactly 0 when it starts
                        // even.
                        delayTimer -= 2;
                        if (delayTimer == 0) {
                            dispatchEnabled = true;
                            actionEnabled = true;
                            dialogVisible[0] = true;
                        }

                        return;
                    }

                    // Tiles are 32 pixels, and the +1 offsets past the map border. For example,
                    // charY 70 pixels below baseY gives row cursorRow + 3.
                    int tile = mapTiles[mapWidths[mapIndex] * (cursorRow + 1 + (charY[0] - baseY >> 5)) + (cursorCol + 1 + (charX[0] - cursorPixelX >> 5))];
                    // Nothing happens unless the tile is 11 to 13, or the character walks off the
                    // bottom while facing 2, or off the top while facing 0.
                    if (busy || (11 > tile || tile > 13) && (charY[0] < 208 + baseY || charDir[0] != 2) && (charY[0] > -16 - baseY || charDir[0] != 0)) {
                        return;
                    }

                    moving = false;
                    if (11 <= tile && tile < 14) {
                        // Tile 11 gives 28, tile 12 gives 38 and tile 13 gives 48.
                        dialogTick = 28 + 10 * (tile - 11);
                        nextState = 0;
                        showStageTitle();
                    } else {
                        clearFlags();
                    }
                    break;
                case 4:
                    if (animFrame != 0) {
                        // The step is 4 - 8*(animFrame - 1): animFrame 1 counts lastAction down by
                        // 4 from 208 to 0, animFrame 2 counts it up by 4 from 0 to 208. The
                        // equality test below only ends the animation if the start value is a
                        // multiple of 4 away from its target.
                        lastAction -= 4 - (animFrame - 1 << 3);
                        if (lastAction == (animFrame == 1 ? 0 : 208)) {
                            if (animFrame == 1) {
                                showStageTitle();
                            }

                            if (animFrame == 2) {
                                loadStage(mapIndex == 4 ? 2 : 1);
                            }

                            animFrame = 0;
                            lastAction = 0;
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
                            if (delayTimer > 0) {
                                delayTimer -= 2;
                                // The result text appears when the timer reaches 16, which needs
                                // an even start value of at least 16. Resolution happens at 0, and
                                // only for nonzero states.
                                if (delayTimer == 16) {
                                    currentText = (new String[]{"回合开始", "", "胜者\u3000" + classNames[currentPattern[0] + 2], "胜者\u3000" + classNames[choiceOrder[0] + nameOffset], "打平"})[battleState];
                                } else if (battleState != 0 && delayTimer == 0) {
                                    if (battleState == 3) {
                                        if (dialogTick == 0) {
                                            nextState = 6;
                                            showStageTitle();
                                            active = false;
                                            actionCounts[1] = 0;
                                        } else if (mapIndex == 4) {
                                            battleState = 11;
                                            active = false;
                                            firstVisit[0] = true;
                                            actionCounts[1] = 0;
                                        } else {
                                            phase = 5;
                                            if (choiceOrder[0] != 0) {
                                                if (unitStats[2][1] > 0) {
                                                    int swap = choiceOrder[0];
                                                    choiceOrder[0] = choiceOrder[1];
                                                    choiceOrder[1] = swap;
                                                }

                                                swapUnits(0);
                                            }

                                            if (currentPattern[0] < 6) {
                                                int col = cursorCol + 1 + (charX[0] - cursorPixelX >> 5);
                                                int row = cursorRow + 1 + (charY[0] - baseY - 8 >> 5);
                                                if (mapTiles[mapWidths[mapIndex] * row + col] == 21) {
                                                    // One bit per map: for example, map 2 sets bit 4.
                                                    capturedMask |= 1 << mapIndex;
                                                    loadMap();
                                                }

                                                // The cleared tile takes the value of the tile below
                                                // it. Its row is measured 8 pixels higher than the
                                                // walk test uses.
                                                mapTiles[mapWidths[mapIndex] * row + col] = mapTiles[mapWidths[mapIndex] * (row + 1) + col];
                                            }

                                            cursorRow2 = 24;
                                            gold += rewardGold;
                                            if (gold > 9999) {
                                                gold = 9999;
                                            }

                                            battleState = 0;
                                            dialogTick = 0;
                                            ++battleWins;
                                            if (battleWins > 1000) {
                                                battleWins = 1000;
                                            }

                                            // Unit 2 is handled before unit 0, and unit >> 1 maps
                                            // them to index 1 and 0 of experience and energy.
                                            for (int unit = 2; unit >= 0; unit -= 2) {
                                                if (unitStats[unit][1] > 0) {
                                                    experience[unit >> 1] += expGain;
                                                    if (experience[unit >> 1] > 999) {
                                                        experience[unit >> 1] = 999;
                                                    }

                                                    if (experience[unit >> 1] >= energy[unit >> 1] && unitStats[unit][0] < 10) {
                                                        // Several levels can be gained from one award. The
                                                        // loop stops once the level reaches 11, without
                                                        // raising energy or maximum HP for that last level.
                                                        while (experience[unit >> 1] >= energy[unit >> 1]) {
                                                            ++unitStats[unit][0];
                                                            for (int stat = 2; stat >= 0; stat--) {
                                                                // The >>> 1 clears the sign bit so the remainder is
                                                                // 0 to 2. Each of columns 6 to 8 gains 3 to 5, plus
                                                                // 1 for unit 2.
                                                                unitStats[unit][6 + stat] += ((random.nextInt() >>> 1) % 3) + 3 + (unit >> 1);
                                                            }

                                                            if (unitStats[unit][0] >= 11) {
                                                                break;
                                                            }

                                                            // Shift binds after the add, so energy grows by
                                                            // (level + 2) * 8. Reaching level 3 adds 40.
                                                            energy[unit >> 1] += unitStats[unit][0] + 2 << 3;
                                                            // Maximum HP grows by level * 16, plus 0 to 7, plus
                                                            // 8 for unit 2, capped at 999.
                                                            unitStats[unit][3] += (unitStats[unit][0] << 4) + ((random.nextInt() >>> 1) % 8) + (unit << 2);
                                                            if (unitStats[unit][3] > 999) {
                                                                unitStats[unit][3] = 999;
                                                            }
                                                        }

                                                        unitStats[unit][1] = unitStats[unit][3];
                                                        // battleState was reset to 0 above, so it ends up
                                                        // with bit 1 for unit 0 and bit 4 for unit 2 when a
                                                        // level was gained.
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
                        case 5: {
                            if (delayTimer > 0) {
                                delayTimer -= 2;
                                return;
                            }

                            boolean animating = false;

                            for (int side = 1; side >= 0; --side) {
                                // currentHp is the displayed HP, draining toward the real value in
                                // column 1 by a 32nd of the maximum per tick. Zero means no drain
                                // is pending, which is why hits below reload it from the real HP
                                // first.
                                if (currentHp[side] > unitStats[side][1] || commands[side] > 0 && unitStats[side][2] > 0) {
                                    if (currentHp[side] > unitStats[side][1]) {
                                        currentHp[side] -= unitStats[side][3] >> 5;
                                        if (currentHp[side] <= unitStats[side][1]) {
                                            currentHp[side] = 0;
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

                            // While HP or gauge drains are still running, the round does not end.
                            if (animating && phase2 == 3) {
                                return;
                            }

                            if (phase2 < 3) {
                                // Each tick is at least 60 ms. The switch below acts on ticks 1,
                                // 3, 5 and 8, and tick 8 starts the next step.
                                if (System.currentTimeMillis() - lastTickTime2 <= 60L) {
                                    return;
                                }

                                lastTickTime2 = System.currentTimeMillis();
                                ++pendingHits;

                                for (int side = 1; side >= 0; --side) {
                                    if (levelScores[side] > 0) {
                                        // The step is +L for side 0 and -L for side 1, because
                                        // L*side*2 is 0 or 2L. So bar 0 moves by -L and bar 2 by
                                        // +L, while bar 1 moves by +L and bar 3 by -L.
                                        barValues[side] -= levelScores[side] - (levelScores[side] * side << 1);
                                        barValues[side + 2] += levelScores[side] - (levelScores[side] * side << 1);
                                    }
                                }
                            }

                            if (phase2 == 3) {
                                battleState = 0;
                                phase2 = 0;
                                battleCount = 0;
                                actionEnabled = true;
                                flags = 0;

                                for (int card = 2; card >= 0; --card) {
                                    handCards[1][card] = 0;
                                }

                                // In map 4 against pattern 0, the round ends into state 5 once
                                // side 1 is at or below half HP while side 0 still stands.
                                if (mapIndex == 4 && currentPattern[0] == 0 && unitStats[1][1] <= unitStats[1][3] >> 1 && unitStats[0][1] > 0) {
                                    actionEnabled = false;
                                    active = false;
                                    nextState = 5;
                                    showStageTitle();
                                } else {
                                    for (int side = 1; side >= 0; --side) {
                                        commands[side] = 0;
                                        if (unitStats[side][1] <= 0) {
                                            // Side 1 is handled before side 0, so a double
                                            // knockout gives 3 and then 4. Only side 0 down gives
                                            // 2, only side 1 down gives 3, both down gives 4.
                                            // These are the indices into the result text chosen
                                            // when delayTimer reaches 16.
                                            battleState = (battleState == 3) ? 4 : (2 + side);
                                        } else {
                                            // Each round adds 4 to column 2, and 8 more when HP is
                                            // at or below a quarter of the maximum, capped at 100.
                                            // For example, with a maximum of 200 the threshold is
                                            // 50.
                                            unitStats[side][2] += 4;
                                            // Points banked by command 10 go to side 1 only
                                            // against pattern 6.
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

                                            if (firstVisit[side]) {
                                                // A waiting reserve regains 1% of its maximum HP per
                                                // round, so a maximum of 250 gives 2 per round.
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

                                if (dialogTick == 0 && nextState == 0) {
                                    nextState = 5;
                                    showStageTitle();
                                }
                            }

                            // At tick 5, each side that moved swaps bar slots and units with its
                            // reserve. A reserve left at zero HP loses its firstVisit mark.
                            if (pendingHits == 5) {
                                for (int side = 1; side >= 0; --side) {
                                    if (levelScores[side] > 0) {
                                        int pos = barValues[side];
                                        barValues[side] = barValues[side + 2];
                                        barValues[side + 2] = pos;
                                        if (unitStats[side][1] <= 0) {
                                            firstVisit[side] = false;
                                        }

                                        swapUnits(side);
                                        levelScores[side] = 0;
                                        if (side == 0) {
                                            int swap = choiceOrder[0];
                                            choiceOrder[0] = choiceOrder[1];
                                            choiceOrder[1] = swap;
                                        }

                                        if (side != 0) {
                                            int swap = currentPattern[0];
                                            currentPattern[0] = currentPattern[1];
                                            currentPattern[1] = swap;
                                        }

                                        actionCounts[side] = 1;
                                        actionCounts[side + 2] = 0;
                                        handCards[side][phase2] = 0;
                                    }
                                }
                            }

                            for (int side = 0; side < 2; ++side) {
                                int other = 1 - side;
                                switch (pendingHits) {
                                    case 1:
                                        if (commands[side] > 0) {
                                            int levelBonus = (unitStats[side][0] - unitStats[other][0]) * 3;
                                            if (levelBonus < 0) {
                                                levelBonus = 0;
                                            }

                                            switch (commands[side]) {
                                                case 1:
                                                    unitStats[other][10] = 1;
                                                    actionTimers[other] = 4 + levelBonus;
                                                    // commands[side] is 1 here, so integer division
                                                    // gives 0 and this sets bit 1.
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
                                                    actionTimers[side] = 4 + levelBonus;
                                                    flags |= 1 << side;
                                                    break;
                                                case 8:
                                                    unitStats[other][10] = 3;
                                                    unitStats[side][1] += unitStats[other][3] >> 4;
                                                    if (unitStats[side][1] > unitStats[side][3]) {
                                                        unitStats[side][1] = unitStats[side][3];
                                                    }

                                                    if (currentHp[other] == 0) {
                                                        currentHp[other] = unitStats[other][1];
                                                    } else {
                                                        currentHp[other] += unitStats[other][3] >> 4;
                                                        if (currentHp[other] > unitStats[other][3]) {
                                                            currentHp[other] = unitStats[other][3];
                                                        }
                                                    }

                                                    unitStats[other][1] -= unitStats[other][3] >> 4;
                                                    actionTimers[other] = 1;
                                                    flags |= 2;
                                                    break;
                                                case 10:
                                                    unitStats[other][10] = 4;
                                                    bonusPoints += 16;
                                                    unitStats[other][2] -= 16;
                                                    if (unitStats[other][2] < 0) {
                                                        unitStats[other][2] = 0;
                                                    }

                                                    actionTimers[other] = 1;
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

                                        // Status effects 1, 3 and 4 force card 8 for this step.
                                        // The effect clears when its timer runs out.
                                        if (unitStats[other][1] > 0 && unitStats[other][10] > 0) {
                                            if (unitStats[other][10] == 1 || unitStats[other][10] >= 3) {
                                                handCards[other][phase2] = 8;
                                            }

                                            if (--actionTimers[other] == 0) {
                                                unitStats[other][10] = 0;
                                            }
                                        }

                                        if (side == 0) {
                                            // The precedence is ((bar1 - bar0) >> 4) minus both
                                            // column-9 values. For example, bars at 176 and 48
                                            // give 128 >> 4 = 8 before the subtraction.
                                            advantage = (barValues[1] - barValues[0] >> 4) - (unitStats[0][9] + unitStats[1][9]);
                                        }

                                        if (handCards[side][phase2] == 4) {
                                            int shift = unitStats[side][9] - unitStats[side + 2][9] << 3;
                                            if (side == 0) {
                                                barValues[side] += shift;
                                            }

                                            if (side != 0) {
                                                barValues[side] -= shift;
                                            }

                                            // Movement runs on ticks 2 to 5 before the swap at
                                            // tick 5, so four steps of a quarter of the gap close
                                            // it. For a gap of 100 the step is 25, and four steps
                                            // cover 100. A gap that is not a multiple of 4 leaves
                                            // up to 3 pixels uncovered.
                                            levelScores[side] = Math.abs(barValues[side] - barValues[side + 2]) >> 2;
                                            actionCounts[side] = 3;
                                            if (unitStats[side][1] <= 0) {
                                                actionCounts[side] = 4;
                                            }

                                            actionCounts[side + 2] = 1;
                                        }
                                        break;
                                    case 3:
                                        if ((levelScores[side] | levelScores[other]) == 0) {
                                            advantage = (barValues[1] - barValues[0] >> 4) - (unitStats[0][9] + unitStats[1][9]);
                                        }

                                        if (handCards[side][phase2] == 5 && (advantage >= 2 || side == 0 && handCards[1][phase2] == 6 && barValues[1] != 176)) {
                                            // 16 - (side << 5) is +16 for side 0 and -16 for side
                                            // 1, so card 5 moves each bar toward the other. Card 6
                                            // below moves it away, bounded by 0 and 176.
                                            barValues[side] += 16 - (side << 5);
                                        }

                                        if (handCards[side][phase2] == 6 && (side == 0 && barValues[0] > 0 || side == 1 && barValues[1] < 176)) {
                                            barValues[side] -= 16 - (side << 5);
                                        }

                                        // charFrames has nine entries, so card values must stay
                                        // within 0 to 8.
                                        actionCounts[side] = charFrames[handCards[side][phase2]];
                                        break;
                                    case 5:
                                        if (handCards[side][phase2] == 0 || handCards[side][phase2] == 2) {
                                            if (commands[side] > 0 && (commands[side] <= 2 || commands[side] == 4 || commands[side] == 8 || commands[side] == 10)) {
                                                break;
                                            }

                                            advantage = (barValues[1] - barValues[0] >> 4) - (unitStats[0][9] + unitStats[1][9]);
                                            if (commands[other] == 0 && advantage - unitStats[side][9] <= 0) {
                                                if (commands[side] == 0 && handCards[side][phase2] == 0 && handCards[other][phase2] == 1) {
                                                    actionCounts[side] = 4;
                                                    handCards[side][phase2] = 8;
                                                    if (phase2 <= 1) {
                                                        handCards[side][phase2 + 1] = 8;
                                                    }
                                                } else if (unitStats[other][10] != 2) {
                                                    actionCounts[other] = 4;
                                                    unitStats[other][2] += 8;
                                                    if (unitStats[other][2] > 100) {
                                                        unitStats[other][2] = 100;
                                                    }

                                                    // The formula is (atk4 + atk6 - (def5 + def7)/2) /
                                                    // 2. For example, 20 + 10 against 12 + 8 gives (30 -
                                                    // 10) >> 1 = 10. A result of zero or less becomes a
                                                    // random 2 to 4.
                                                    int damage = (unitStats[side][4] + unitStats[side][6] - (unitStats[other][5] + unitStats[other][7] >> 1) >> 1);
                                                    if (damage <= 0) {
                                                        damage = ((random.nextInt() >>> 1) % 3) + 2;
                                                    }

                                                    // An advantage of 2 doubles the damage, 1 triples it
                                                    // and 0 quadruples it. A negative advantage
                                                    // multiplies by more than 4.
                                                    if (advantage <= 2) {
                                                        damage *= 4 - advantage;
                                                    }

                                                    if (handCards[other][phase2] == 8) {
                                                        damage = damage * 3 >> 1;
                                                    }

                                                    // Only half the damage reaches HP. With a command
                                                    // active and card 2 this half is tripled, and every
                                                    // card of the opponent becomes 8.
                                                    int hit = damage >> 1;
                                                    if (commands[side] > 0) {
                                                        if (handCards[side][phase2] == 2) {
                                                            hit *= 3;
                                                        }

                                                        for (int card = 2; card >= 0; --card) {
                                                            handCards[other][card] = 8;
                                                        }
                                                    }

                                                    // If no drain is pending, the display starts from
                                                    // the real HP before the hit lands. Otherwise the
                                                    // hit is added to what is still being drained,
                                                    // capped at the maximum.
                                                    if (currentHp[other] == 0) {
                                                        currentHp[other] = unitStats[other][1];
                                                    } else {
                                                        currentHp[other] += hit;
                                                        if (currentHp[other] > unitStats[other][3]) {
                                                            currentHp[other] = unitStats[other][3];
                                                        }
                                                    }

                                                    unitStats[other][1] -= hit;
                                                }
                                            }
                                        }

                                        if (unitStats[other][1] <= 0) {
                                            unitStats[other][1] = 0;

                                            for (int card = 2; card >= 0; --card) {
                                                handCards[other][card] = 8;
                                            }

                                            // Jumping phase2 to 2 makes the step advance at tick 8
                                            // reach 3 and end the round. The exception is a
                                            // reserve in firstVisit, where tick 8 pulls phase2
                                            // back instead.
                                            if (commands[side] == 0 && !firstVisit[other]) {
                                                phase2 = 2;
                                            }
                                        }
                                        break;
                                    case 8:
                                        if ((phase2 == 2 && unitStats[side][10] != 1 || handCards[side][phase2] != 8 && (flags & 1 << side) == 0) && unitStats[side][1] > 0) {
                                            actionCounts[side] = 0;
                                        }

                                        if (unitStats[side][1] <= 0 && firstVisit[side]) {
                                            // On a knockout with a reserve, card 4 goes into the
                                            // next slot so the swap happens on the following step.
                                            // phase2 is at most 1 here, so the index stays within
                                            // 0 to 2.
                                            if (phase2 == 2) {
                                                phase2 = 1;
                                                handCards[other][2] = 1;
                                            }

                                            handCards[side][phase2 + 1] = 4;
                                        }

                                        // Only side 1 resets the tick count and advances phase2.
                                        // Advancing on side 0 would change the slot that side 1
                                        // reads later in this same loop.
                                        if (side != 0) {
                                            pendingHits = 0;
                                            ++phase2;
                                            if (phase2 < 3 && commands[1] == 0 && unitStats[1][1] > 0 && handCards[1][phase2] != 8) {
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
                        case 6:
                            if (barValues[2] < 80) {
                                barValues[2] += 8;
                            } else {
                                nextState = 5;
                                showStageTitle();
                            }
                            break;
                        case 7:
                            if (scrollMinX < 48) {
                                scrollMinX += 4;
                            } else {
                                battleState = 8;
                                if (flags == 0) {
                                    firstVisit[0] = true;
                                    // The new bar 2 sits 64 pixels left of the old bar 1, and
                                    // cursorRow2 follows it 44 pixels further on.
                                    barValues[2] = barValues[1] - 64;
                                    barValues[1] = 288;
                                    currentPattern[0] = 5;
                                    actionCounts[2] = 0;
                                    cursorRow2 = barValues[2] + 44;
                                } else {
                                    firstVisit[1] = true;
                                    currentPattern[1] = 0;
                                    barValues[2] = -80;
                                    barValues[3] = 144;
                                }
                            }
                            break;
                        case 8:
                            if (scrollMinX > 0) {
                                scrollMinX -= 2;
                            } else {
                                if (flags == 0) {
                                    nextState = 11;
                                } else {
                                    nextState = 7;
                                    flags = 0;
                                }

                                showStageTitle();
                            }
                            break;
                        case 9:
                            if (barValues[1] < 288) {
                                barValues[1] += 16;
                            } else {
                                for (int side = 1; side >= 0; --side) {
                                    firstVisit[side] = false;
                                }

                                barValues[1] = 144;
                                currentPattern[0] = 0;
                                active = true;
                                showMessage(0, 32, "");
                                battleState = 0;
                                // This restores row 1 from the copy that state 10 saved in row 2.
                                System.arraycopy(unitStats[2], 0, unitStats[1], 0, 11);
                            }
                            break;
                        case 10:
                            if (barValues[0] > 48) {
                                barValues[0] -= 16;
                            }

                            if (barValues[1] > 176) {
                                barValues[1] -= 16;
                            }

                            if (barValues[2] > -80) {
                                barValues[2] -= 16;
                            }

                            if (barValues[0] <= 48 && barValues[1] <= 176 && barValues[2] <= -80) {
                                currentPattern[0] = 5;
                                active = true;
                                showMessage(0, 32, "");
                                battleState = 0;
                                // The current side 1 is saved in row 2 before template 6 replaces
                                // it. State 9 copies it back.
                                System.arraycopy(unitStats[1], 0, unitStats[2], 0, 11);
                                System.arraycopy(unitTemplates[6], 0, unitStats[1], 0, 11);
                            }
                            break;
                        case 11:
                            if (barValues[1] > 176) {
                                // Bar 1 moves in steps of 16 and settles only if it starts a
                                // multiple of 16 away from 176.
                                barValues[1] -= 16;
                            }

                            if (barValues[1] < 176) {
                                barValues[1] += 16;
                            }

                            if (choiceOrder[0] != 0) {
                                if (barValues[0] > -80) {
                                    barValues[0] -= 16;
                                }

                                if (barValues[2] < 48) {
                                    barValues[2] += 16;
                                }

                                if (barValues[0] <= -80 && barValues[2] >= 48) {
                                    choiceOrder[0] = 0;
                                }
                            } else if (barValues[1] >= 176) {
                                nextState = 15;
                                showStageTitle();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (cursorRow2 > 0) {
                        --cursorRow2;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
