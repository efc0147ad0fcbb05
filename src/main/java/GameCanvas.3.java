import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	private Graphics graphics = null;
	private static final int[] mapSizes = new int[] {
			578, 578, 486, 578, 531
	};
	private static final byte FRAME_COUNT = 4;
	private static final byte STATE_PAUSED = 1;
	private static final byte stateIdle = 0;
	private static final byte maxPhase = 7;
	private final int canvasWidth = this.getWidth();
	private final int canvasHeight = this.getHeight();
	/**
	 * Left edge of a 176-pixel-wide area centred on the screen, e.g. 16 on a 208-pixel screen.
	 */
	private final int offsetX = (this.canvasWidth - 176) >> 1;
	private final int centerX = this.canvasWidth >> 1;
	private final int centerY = this.canvasHeight >> 1;
	private static final byte[] moveTicks = new byte[] {
			3, 5, 5, 6, 6, 7, 9
	};
	private static final byte[] spawnPairs = new byte[] {
			0, -1,
			1, -1,
			1, 1,
			2, 2,
			3, 3,
			4, 3,
			5, -1,
			6, -1
	};
	private static final int[] tropOffsets = new int[] {
			938, 791, 581
	};
	private static final int[][] moveTable = new int[][] {
			{
					2, 2, 2
			}
					,
			{
					2, 2, 2
			}
					,
			{
					0, 0, 2
			}
					,
			{
					3, 3, 3
			}
					,
			{
					5, 0, 2
			}
					,
			{
					5, 0, 2
			}
					,
			{
					5, 0, 2
			}
					,
			{
					3, 3, 3
			}
					,
			{
					2, 2, 2
			}
					,
			{
					2, 2, 2
			}
	};
	// 每张地图的边长(格数)
	private static final int[] mapWidths = new int[] {
			24, 24, 22, 24, 23
	};
	private static String[] dialogLines2;
	private static int[] barValues = new int[4];
	private static int[][] unitStats = new int[4][11];
	private static int[] actionCounts = new int[4];
	private static int[] currentHp = new int[4];
	private static int[][] handCards = new int[2][3];
	private static int[] actionTimers = new int[2];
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
	private static int[] choiceResult = new int[4];
	private static int[] actionCode = new int[4];
	private static int[] menuSelections = new int[4];
	private static int curIndex;
	private static int menuItemCount;
	private static boolean busy;
	private static int dialogTick;
	private static int nextState;
	private static int dialogLine;
	private static int dialogLineCount;
	private static String[] tropLines;
	private static int dialogCharOffset;
	private static int currentStage;
	private static Font font;
	private static int fontHeight;
	private static int charWidth;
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
	Random random = new Random();
	public static boolean[] dialogVisible = new boolean[2];
	
	// 重新加载地图
	private final void loadMap() {
		// The old tile array is dropped before collecting, so it can be freed before the new one
		// is allocated.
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
			for (int temp = mapIndex - 1; temp >= 0; temp--) {
				// The start of map n is the sum of the earlier record sizes, e.g. map 2 starts at
				// 578+578 = 1156.
				calculatedOffset += mapSizes[temp];
			}
			inputStream.skip(calculatedOffset);
			// Each map record is 2 header bytes plus width squared tile bytes, e.g. 24*24+2 = 578;
			// on a read failure the buffer stays zero, so every tile becomes 0.
			inputStream.read(mapData, 0, mapSizes[mapIndex]);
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
			mapTiles[h] = mapData[2 + h];
			// Tile 21 on the first three maps is cleared once that map's bit is set in
			// capturedMask.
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
	
	// 重置游戏状态
	private final void resetState() {
		for (int temp = 3; temp >= 0; temp--) {
			barValues[temp] = 0;
			for (int subTemp = 10; subTemp >= 0; subTemp--) {
				unitStats[temp][subTemp] = 0;
			}
			actionCounts[temp] = 0;
			currentHp[temp] = 0;
		}

		for (int temp = 1; temp >= 0; temp--) {
			for (int subTemp = 2; subTemp >= 0; subTemp--) {
				handCards[temp][subTemp] = 0;
			}
			actionTimers[temp] = 0;
			levelScores[temp] = 0;
			firstVisit[temp] = false;
		}

		System.arraycopy(unitTemplates[0], 0, unitStats[0], 0, 11);

		unitStats[0][2] = 100;
		blinkPhase = 0;
		moving = true;
		battleWins = 0;

		for (int temp = 1; temp >= 0; temp--) {
			charX[temp] = (charY[temp] = (charDir[temp] = 0));
			energy[temp] = 16;
			for (int subTemp = 1; subTemp >= 0; subTemp--) {
				slotValues[temp][subTemp] = 0;
			}
			// Identity order; startBattle swaps rows 0 and 2 when choiceOrder[0] is not 0.
			choiceOrder[temp] = temp;
			experience[temp] = 0;
		}
		nameOffset = 0;

		gold = 0;
		for (int temp = 1; temp >= 0; temp--) {
			currentPattern[temp] = 0;
		}
		expGain = 0;
		rewardGold = 0;

		// 光标初始位置
		cursor = -1;

		bonusPoints = 0;
		introTimer = 0;
		delayTimer = 0;
		battleCount = 0;
		pendingHits = 0;
		phase2 = 0;
		cursorRow2 = 0;

		for (int temp = 1; temp >= 0; temp--) {
			commands[temp] = 0;
		}

		lastAction = 0;
		animFrame = 0;
		active = false;
		menuRow = 0;
		advantage = 0;
		// mapIndex and capturedMask must be reset before loadMap reads them.
		mapIndex = 0;

		cursorRow = 0;
		cursorCol = 0;
		baseY = 0;
		cursorPixelX = 0;

		cornerTileB = 0;
		cornerTileA = 0;

		hintIndex = 0;
		capturedMask = 0;
		bestStage = 0;

		loadMap();

		detailMode = 0;
		flashTicks = 0;
		flags = 0;
		timer = 0;
		battleState = 1;

		curIndex = 0;
		choiceResult[curIndex] = 0;
		actionCode[curIndex] = 0;
		menuSelections[curIndex] = 0;
		menuItemCount = 0;	

		// openMenu reads firstVisit[0], so it must come after firstVisit is cleared.
		openMenu(0, 0);

		busy = false;

		dialogTick = 0;
		nextState = 0;	

		dialogLine = 0;
		dialogLineCount = 0;
		dialogCharOffset = 0;

		currentStage = 0;
		phase = 1;

		dispatchEnabled = true;
		actionEnabled = true;
		
		randomRoll = 0;
		flashPhase = 0;
		fade = 0;
	}
	
	// 绘制面板
	private final void drawPanel(int x, int y, int w, int h, int color) {
		// The channel masks keep the top byte, so a colour with anything above 0xFFFFFF yields a
		// negative red; 0xFFF8DC splits into 255, 248, 220.
		int r = (color & ~0xFFFF) >> 16;
		int g = (color & ~0xFF00FF) >> 8;
		int b = color & ~0xFFFF00;

		graphics.setColor(r, g, b);
		int rowHeight = h >> 3;

		// 由上到下逐段变暗的渐变
		for (int row = 0; row <= h + rowHeight; row += rowHeight) {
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
			// The last band is cut so the fill ends exactly at h.
			if (row + rowHeight >= h) {
				rowHeight = h - row;
			}
			graphics.setColor(r, g, b);
			graphics.fillRect(x, y + row, w, rowHeight);
			if (row + rowHeight >= h) {
				break;
			}
		}
		graphics.setColor(0xA52A2A);
		graphics.drawRect(x, y, w - 1, h - 1);
	}
	
	// 绘制菜单
	private final void drawMenu(int startX, int startY) {
		int i;
		for (i = 0; i <= curIndex; i++) {
			int b = menuTexts[actionCode[i]].length; 
			if (actionCode[i] == 0) {
				startY -= 50;
			}
			
			if (i == 0 && actionCode[0] == 1) {
				// The top menu of code 1 shows one item fewer until firstVisit[0] is set, matching
				// the count in openMenu.
				if (!firstVisit[0]) {
					b--;
				}
			}
					
			drawPanel(
				startX, 
				startY, 
				font.stringWidth(menuTexts[actionCode[i]][0]) + 4, 
				(fontHeight + 1) * b + 4, 
				0xFFF8DC);
			
				// 选中项为黑色,其余为灰色
				for (int j = b - 1; j >= 0; j--) {
					graphics.setColor(j == choiceResult[i] ? 0x000000 : 0x808080);
					graphics.drawString(						
							menuTexts[actionCode[i]][j], 
							startX + 2, 
							startY + 2 + (fontHeight + 1) * j, 
							0);
				}
				// Each submenu is drawn to the right of its parent, overlapping it by half a
				// character.
				startX += font.stringWidth(menuTexts[actionCode[i]][0]) + 2 - (charWidth >> 1);
		}
	}
	
	// 清除标志
	private final void clearFlags() {
		for (int i = 1; i >= 0; i--) {
			drawn[i] = false;
		}
		dispatchEnabled = false;
		actionEnabled = false;
		dialogVisible[0] = false;
	}
	
	// 显示阶段标题
	private final void showStageTitle() {
		busy = true;
		actionEnabled = true;
		dispatchEnabled = false;
		lineIndex = 0;
		dialogLine = 1;
		battleState = 0;
		currentText = dialogLines2[dialogTick + nextState + lineIndex];
		// One character is left out when the text contains "a"; e.g. 40 characters at width 12
		// give 480/176 = 2, halved to 1, then 2 lines.
		dialogLineCount = (currentText.indexOf("a") >= 0 ? currentText.length() - 1 : currentText.length()) * charWidth / 176 >> 1;
		dialogLineCount++;
		dialogVisible[0] = false;
	}
	
	// 加载关卡
	private final void loadStage(int stageId) {
		phase = 2;
		currentStage = stageId;
		tropLines = loadText("trop.txt", stageId, tropOffsets);
		// This is negative when the first line is shorter than 16 characters.
		dialogCharOffset = tropLines[0].length() - 16;
		// Example: width 12 and a 176-pixel screen give -(0 + 18*8) = -144.
		scrollMinX = -(offsetX + (charWidth + (charWidth >> 1) << 3));
		// Example: font height 14 gives 104 - 52 = 52.
		scrollMinY = 104 - ((fontHeight + 1) * 7 >> 1);
	}
	
	// 开始战斗
	private final void startBattle(int b, int rowCount) {
		phase = 4;
		battleState = 0;
		busy = false;
		active = true;
		flags = 0;
		menuRow = rowCount;
		int temp2 = 3;
		for (; temp2 >= 0; temp2--) {
			actionCounts[temp2] = 0;
			currentHp[temp2] = 0;
		}
		rewardGold = 0;
		expGain = 0;
		pendingHits = 0;

		phase2 = 0;
		
		battleCount = 0;
		barValues[0] = 48;
		barValues[1] = 176;
		if (choiceOrder[0] != 0)
		{
			swapUnits(0);
		}
		
		temp2 = 10;
		for (; temp2 >= 0; temp2--) {
			unitStats[3][temp2] = 0;
		}
		for (int e = 0; e < 2; e++) {
			// A -1 entry in spawnPairs leaves that slot empty; slot e fills unitStats row 1+2e.
			if (spawnPairs[(b << 1) + e] >= 0) {
				currentPattern[e] = spawnPairs[(b << 1) + e];
				
				System.arraycopy(unitTemplates[1 + currentPattern[e]], 0, unitStats[1 + (e << 1)], 0, 11);
				if (e != 0) {
					firstVisit[1] = true;
				}				
				if (currentPattern[e] == 1) {
					int temp3 = 1 + (e << 1);
					
					// 等级在主角上下浮动一级
					unitStats[temp3][0] = unitStats[0][0] + ((random.nextInt() >>> 1) % 3 - 1);
					
					if (e != 0) {
						// The second enemy takes the first enemy's level, replacing its own roll.
						unitStats[3][0] = unitStats[1][0];
					}
					// Level is capped at 2*(mapIndex+1)+1, e.g. 3 on the first map, then kept
					// within 0..9.
					if (unitStats[temp3][0] > ((mapIndex + 1 << 1) + 1)) {
						unitStats[temp3][0] = ((mapIndex + 1 << 1) + 1);
					}
					if (unitStats[temp3][0] < 0) {
						unitStats[temp3][0] = 0;
					}

					if (unitStats[temp3][0] > 9) {
						unitStats[temp3][0] = 9;
					}

					if (unitStats[temp3][0] < unitStats[0][0]) {
						// Reassigning b changes the spawnPairs entry read for the second slot and
						// the b == 7 test after it.
						b = 2;
					}
					
					for (int subTemp = unitStats[temp3][0] - 1; subTemp >= 0; subTemp--) {
						for (int subTemp2 = 2; subTemp2 >= 0; subTemp2--) {
							unitStats[temp3][6 + subTemp2] += ((random.nextInt() >>> 1) % 2 + 3);
						}
						// Max HP grows by level*16 on each of level passes, e.g. level 3 gives
						// 3*48 = 144.
						unitStats[temp3][3] += (unitStats[temp3][0] << 4);
					}
					
					// The enemy starts at full HP.
					unitStats[temp3][1] = unitStats[temp3][3];
					
					unitStats[temp3][4] += (unitStats[temp3][0] << 2);
					unitStats[temp3][5] += (unitStats[temp3][0] << 2);
					
					// Rewards add up over both slots, while the fixed branches below overwrite
					// them.
					expGain += 2 + unitStats[temp3][0];
					rewardGold += 4 + (unitStats[temp3][0] << 1);
				} else if (b == 7) {
					expGain = 48;
					rewardGold = 999;
				} else {
					expGain = mapIndex + 1 << 3;
					rewardGold = mapIndex + 1 << 5;
				}
			}
			if (firstVisit[e]) {
				barValues[2] = -80;
				barValues[3] = 288;
			}
		}
	}
	
	// 打开菜单
	private final void openMenu(int playerIndex, int choice) {
		battleState = 1;
		dispatchEnabled = true;


		curIndex = playerIndex;
		actionCode[curIndex] = choice;
		choiceResult[curIndex] = choice == 9 ? 1 : 0;
		menuSelections[curIndex] = 0;
		menuItemCount = menuTexts[actionCode[curIndex]].length;
		if (curIndex == 0 && !firstVisit[0] && actionCode[0] == 1) {
			menuItemCount--;
		}
	}
	
	// 显示消息
	private final void showMessage(int duration, int speed, String text) {
		this.introTimer = duration;
		this.delayTimer = speed;
		this.currentText = text;
		this.dialogVisible[0] = false;
	}
	
	// 绘制消息
	private final void drawMessage(boolean isHorizontal) {
		if (delayTimer > 0) {
			graphics.setColor(0xFFF8DC);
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
		// unitIndex must be 0 or 1, so that row unitIndex+2 exists.
		int[] temp = new int[11];
		System.arraycopy(unitStats[unitIndex], 0, temp, 0, 11);
		System.arraycopy(unitStats[unitIndex + 2], 0, unitStats[unitIndex], 0, 11);
		System.arraycopy(temp, 0, unitStats[unitIndex + 2], 0, 11);
	}
	
	// 计划敌人行动
	private final void planEnemyMove() {
		// Example: bars at 48 and 176 give 128>>4 = 8 before the stat 9 terms are subtracted.
		advantage = (barValues[1] - barValues[0] >> 4) - (unitStats[0][9] + unitStats[1][9]);
		if (phase2 == 0 && unitStats[1][2] == 100) {
			commands[1] = moveTicks[currentPattern[0]];
			// Each failed roll moves the command to the next moveTable row; moveTicks is at most
			// 9, so the row stays within the ten rows.
			if (currentPattern[0] != 0 || (random.nextInt() >>> 1) % 3 != 0) {
				// Stat 3 must be positive here, since it is used as a modulus.
				if (currentPattern[0] != 5 || (random.nextInt() >>> 1) % unitStats[1][3] >= unitStats[1][3]
						- unitStats[1][1]) {
					if (currentPattern[0] != 6 || unitStats[0][2] <= 50 || (random.nextInt() >>> 1) % 2 != 0) {
						if (currentPattern[0] == 6) {
							// This sets stat 9 to 6 and it stays set for later turns.
							unitStats[1][9] = 6;
						}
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
				for (int subTemp2 = 2; subTemp2 >= 0; subTemp2--) {
					handCards[1][subTemp2] = moveTable[commands[1] - 1][subTemp2];
				}
				// 双方都有指令时,只保留一方的
				if (commands[0] != 0) {
					int selectedPlayer = 1;
					// The side with the higher level keeps its command; if the player's level is
					// lower, its hand is filled with 6 or 1 by comparing stat 8.
					if (unitStats[0][0] < unitStats[1][0]) {
						if (unitStats[1][8] < unitStats[0][8]) {
							for (int subTemp = 2; subTemp >= 0; subTemp--) {
								handCards[0][subTemp] = 6;
							}
						} else {
							for (int subTemp = 2; subTemp >= 0; subTemp--) {
								handCards[0][subTemp] = 1;
							}
						}
						selectedPlayer = 0;
					}
					commands[selectedPlayer] = 0;
				}
			}
		}
		if (commands[1] == 0) {
			// If the enemy command was just dropped, only slot phase2 is replaced; the other slots
			// keep the moveTable row.
			handCards[1][phase2] = 0;
			randomRoll = (random.nextInt() >>> 1) % 32;

			if (firstVisit[1] && (unitStats[1][1] < unitStats[3][1] || unitStats[3][2] == 100) && randomRoll < 16) {
				handCards[1][phase2] = 4;
			} else if (advantage - unitStats[1][9] <= 0) {
				if (randomRoll < 20) {
					handCards[1][phase2] = 1;
				}
				// Later checks override earlier ones, and a roll of 20 or more with no counter
				// leaves card 0.
				if (randomRoll < 8 && barValues[1] < 176) {
					handCards[1][phase2] = 6;
				}
				if (unitStats[0][8] < unitStats[1][8] && randomRoll < 16) {
					switch (handCards[0][phase2]) {
						case 0:
							handCards[1][phase2] = 1;
							break;
						case 1:
							handCards[1][phase2] = 6;
							break;
						case 8:
							handCards[1][phase2] = 0;
							break;
					}
				}
			} else if (randomRoll < 24) {
				handCards[1][phase2] = 5;
			}
		}
	}
}
