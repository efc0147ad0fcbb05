import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	private Image backBuffer = null;

	private static final byte FRAME_COUNT = 4;

	private static final byte STATE_LEVEL = 7;

	private static final byte STATE_OVER = 10;

	private static final int MAX_TILE_VALUE = 32768;
	private static final int[] mapWidths
			= {24, 24, 22, 24, 23};
	private static int[] charX = new int[2];
	private static int[] charY = new int[2];
	private static int[] charDir = new int[2];
	private static int blinkPhase;
	private static int[] choiceOrder = new int[2];
	private static int[] mapTiles;
	private static int mapIndex;
	private static int cursorCol;
	private static int cursorRow;
	private static int cursorPixelX;
	private static int baseY;
	private static int cornerTileA;
	private static int cornerTileB;
	private static int detailMode;
	private static int flashTicks;
	private static int battleState;
	private static int[] choiceResult = new int[4];
	private static int[] menuSelections = new int[4];
	private static int curIndex;
	private static int menuItemCount;
	private static int phase;
	boolean flagVisible = true;
	int helpPage = 1;
	byte animFrame2;

	private final void moveBackward() {

		if (battleState == 1) {

			if (phase != 1) {

				// The choice wraps within menuSelections[curIndex] .. menuItemCount - 1. Example:
				// lower bound 1 and count 4, so stepping below 1 gives 3. In battle these handlers
				// act only when phase is not 1; moveUp and moveDown act only when it is 1.
				choiceResult[curIndex]--;

				if (choiceResult[curIndex]
						< menuSelections[curIndex]) {

					choiceResult[curIndex] = menuItemCount - 1;

				}

			}

		}

		if (battleState == 0) {

			switch (phase) {

				case 3: {

					// Tiles are 32 pixels, so >> 5 turns a pixel offset into a tile count, and the
					// +1 shifts one tile into the map. The shift floors negative values too: (-4)
					// >> 5 is -1. Example: charY 120 and baseY 0 give (120 - 0 - 8) >> 5 = 3, so
					// the row is cursorRow + 4. The two columns are sampled 12 pixels on either
					// side of charX.
					int charTileRow = cursorRow + 1 + (charY[0] - baseY - 8 >> 5);
					int charTileColLeft = cursorCol + 1 + (charX[0] - cursorPixelX - 12 >> 5);
					int charTileColRight = cursorCol + 1 + (charX[0] - cursorPixelX + 12 >> 5);
					cornerTileA = mapTiles[mapWidths[mapIndex] * charTileRow + charTileColLeft];
					cornerTileB = mapTiles[mapWidths[mapIndex] * charTileRow + charTileColRight];

					// A step is allowed only when both sampled tiles are 2 or less. In this
					// direction only, a pair of tiles both in 11..13 also lets the step through.
					if ((cornerTileA <= 2 && cornerTileB <= 2) || (11 <= cornerTileA && cornerTileA <= 13 && 11 <= cornerTileB && cornerTileB <= 13)) {

						// Past 112 pixels the character itself moves. At the map edge (cursorRow
						// 0, no offset) it also moves. Otherwise the view scrolls by 16, and two
						// scroll steps (32 pixels, one tile) are folded into cursorRow with baseY
						// reset to 0.
						if (charY[0] > 112) {

							charY[0] -= 16;

						} else if (cursorRow <= 0 && baseY == 0) {

							charY[0] -= 16;

						} else {

							baseY += 16;

							if (cursorRow > 0 && baseY >= 32) {

								baseY = 0;
								cursorRow--;

							}

						}

						// The follower is placed one tile (32 pixels) behind. If either tile under
						// it is blocked, it is pulled in to half a tile.
						charX[1] = charX[0];
						charY[1] = charY[0] + 32;
						cornerTileA = mapTiles[mapWidths[mapIndex] * (charTileRow + 1) + charTileColLeft];
						cornerTileB = mapTiles[mapWidths[mapIndex] * (charTileRow + 1) + charTileColRight];

						if (cornerTileA > 2 || cornerTileB > 2) {

							charY[1] -= 16;

						}

					}

					// The old direction is kept in charDir[1]. The four walking handlers set the
					// codes 0, 2, 4 and 6.
					charDir[1] = charDir[0];
					charDir[0] = 0;
					// Toggled on every press, even when the step is blocked.
					blinkPhase ^= 1;
					break;

				}

				case 6: {

					detailMode ^= 1;
					break;

				}

				case 11: {

					// Cycles over 0..4, five values, independent of FRAME_COUNT.
					animFrame2--;

					if (animFrame2 < 0) {

						animFrame2 = 4;

					}

					break;

				}

			}

		}

	}

	private final void moveForward() {

		if (battleState == 1) {

			if (phase != 1) {

				choiceResult[curIndex]++;

				if (choiceResult[curIndex] >= menuItemCount) {

					choiceResult[curIndex] = menuSelections[curIndex];

				}

			}

		}

		if (battleState == 0) {

			switch (phase) {

				case 3: {

					int charTileRow = cursorRow + 1 + (charY[0] + 8 - baseY + 8 >> 5);
					int charTileColLeft = cursorCol + 1 + (charX[0] - cursorPixelX - 12 >> 5);
					int charTileColRight = cursorCol + 1 + (charX[0] - cursorPixelX + 12 >> 5);
					cornerTileA = mapTiles[mapWidths[mapIndex] * charTileRow + charTileColLeft];
					cornerTileB = mapTiles[mapWidths[mapIndex] * charTileRow + charTileColRight];

					if (cornerTileA <= 2 && cornerTileB <= 2) {

						if (charY[0] < 112) {

							charY[0] += 16;

						} else if (cursorRow >= mapWidths[mapIndex] - 8 - 1 && baseY == 0) {

							charY[0] += 16;

						} else {

							baseY -= 16;

							if (cursorRow < mapWidths[mapIndex] - 8 - 1 && baseY <= -32) {

								baseY = 0;
								cursorRow++;

							}

						}

						charX[1] = charX[0];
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

					animFrame2++;

					if (animFrame2 > 4) {

						animFrame2 = 0;

					}

					break;

				}

			}

		}

	}

	private final void moveUp() {

		if (battleState == 1) {

			if (phase == 1) {

				choiceResult[curIndex]--;

				if (choiceResult[curIndex]
						< menuSelections[curIndex]) {

					choiceResult[curIndex] = menuItemCount - 1;

				}

			}

		}

		switch (phase) {

			case 3: {

				if (battleState == 0) {

					// This handler moves along x in 16-pixel steps. It samples rows at the
					// character's y and 12 pixels lower, in a column 24 pixels to the left.
					int charTileRowMid = cursorRow + 1 + (charY[0] - baseY >> 5);
					int charTileRowBot = cursorRow + 1 + (charY[0] - baseY + 12 >> 5);
					int charTileCol = cursorCol + 1 + (charX[0] - 16 - cursorPixelX - 8 >> 5);
					cornerTileA = mapTiles[mapWidths[mapIndex] * charTileRowMid + charTileCol];
					cornerTileB = mapTiles[mapWidths[mapIndex] * charTileRowBot + charTileCol];

					if (cornerTileA <= 2 && cornerTileB <= 2) {

						if (charX[0] > 112) {

							charX[0] -= 16;

						} else if (cursorCol <= 0 && cursorPixelX == 0) {

							charX[0] -= 16;

						} else {

							cursorPixelX += 16;

							if (cursorCol > 0 && cursorPixelX >= 32) {

								cursorPixelX = 0;
								cursorCol--;

							}

						}

						charX[1] = charX[0] + 32;
						charY[1] = charY[0];
						cornerTileA = mapTiles[mapWidths[mapIndex] * charTileRowMid + (cursorCol + 1 + (charX[1] - cursorPixelX >> 5))];
						cornerTileB = mapTiles[mapWidths[mapIndex] * charTileRowBot + (cursorCol + 1 + (charX[1] - cursorPixelX >> 5))];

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

				flashTicks ^= 1;
				break;

			}

			case 9: {

				flagVisible = !flagVisible;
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

	private final void moveDown() {

		if (battleState == 1) {

			if (phase == 1) {

				choiceResult[curIndex]++;

				if (choiceResult[curIndex] >= menuItemCount) {

					choiceResult[curIndex] = menuSelections[curIndex];

				}

			}

		}

		switch (phase) {

			case 3: {

				if (battleState == 0) {

					int charTileRowMid = cursorRow + 1 + (charY[0] - baseY >> 5);
					int charTileRowBot = cursorRow + 1 + (charY[0] - baseY + 12 >> 5);
					int charTileCol = cursorCol + 1 + (charX[0] + 16 - cursorPixelX + 8 >> 5);
					cornerTileA = mapTiles[mapWidths[mapIndex] * charTileRowMid + charTileCol];
					cornerTileB = mapTiles[mapWidths[mapIndex] * charTileRowBot + charTileCol];

					if (cornerTileA <= 2 && cornerTileB <= 2) {

						if (charX[0] < 112) {

							charX[0] += 16;

						} else if (cursorCol >= mapWidths[mapIndex] - 8 - 1 && cursorPixelX == 0) {

							charX[0] += 16;

						} else {

							cursorPixelX -= 16;

							if (cursorCol < mapWidths[mapIndex] - 8 - 1 && cursorPixelX <= -32) {

								cursorPixelX = 0;
								cursorCol++;

							}

						}

						charX[1] = charX[0] - 32;
						charY[1] = charY[0];
						cornerTileA = mapTiles[mapWidths[mapIndex] * charTileRowMid + (cursorCol + 1 + (charX[1] - cursorPixelX - 16 >> 5))];
						cornerTileB = mapTiles[mapWidths[mapIndex] * charTileRowBot + (cursorCol + 1 + (charX[1] - cursorPixelX - 16 >> 5))];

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

				flashTicks ^= 1;
				break;

			}

			case 9: {

				flagVisible = !flagVisible;
				playMusic();
				break;

			}

			case 10: {

				// There are eight help entries per page. Example: 20 entries give 20 / 8 + 1 = 3
				// pages, and helpPage is clamped to 3.
				if (helpPage < helpTexts.length / 8 + 1) {

					helpPage++;

				} else {

					helpPage = helpTexts.length / 8 + 1;

				}

				break;

			}

			default: {

			}

		}

	}

	public void paint(Graphics g) {

		// paint only copies backBuffer to the screen at 0,0.
		g.drawImage(backBuffer, 0, 0, 0);

	}

}
