import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
	//static fields
	private static int[] key2;
	private static int imageWidth;
	private static int tickUnit;
	private static byte[] iendType = "IEND".getBytes();
	private static byte[] chunkTypeChars = "IDAT".getBytes();
	private static byte[] chunkMagic = new byte[4096];
	private static byte[] chunkData = new byte[4905];
	private static int chunkStart;
	private static byte[] chunkBuffer = new byte[4905];
	private static Font font = Font.getFont(64, 1, 0);
	private static Font cTinyStatic = Font.getFont(0, 0, 8);
	private static int textFlags;
	private static Graphics screenGraphics = null;
	private static int displayWidth;
	private static int displayHeight;
	private static int itemHeight;
	private static int itemOffset;
	private static int viewStart;
	private static int animEventCount;
	private static int frameTick;
	private static boolean selectionChanged;
	private static int selectStart;
	private static byte[] settings;
	private static short[] menuData;
	private static int[] layoutData;
	private static boolean screenActive;
	private static boolean hideOverlay;
	private static int dataOffset;
	private static Hashtable cache = null;
	private static String[] langStr = new String[246];
	private static int totalKeys = 0;
	private static Graphics bufferGraphics;
	private static ByteArrayOutputStream byteOut;
	private static DataOutputStream dataOut;
	private static boolean gameStarted;
	private static boolean gameOver;
	private static GameMidlet midlet;
	private static boolean menuDrawn;
	private static boolean inputLocked;
	private static boolean waitingForKey;
	private static boolean textViewActive;
	private static boolean keyAllowed;
	private static boolean stackEnabled;
	private static int[] menuStack = new int[8];
	private static int[] selectionStack = new int[8];
	private static int[] visibleItems = new int[10];
	private static int menuDepth;
	private static int selectedIndex;
	private static int itemCount;
	private static int menuType;
	private static int titleId;
	private static int firstVisible;
	private static int visibleCount;
	private static int cursorY;
	private static byte[] settingsCopy;
	private static int pageIndex;
	private static String userId;
	private static int hoverOption;
	private static String[] textLines;
	private static int scrollPos;
	private static int scrollLimit;
	private static boolean scrollBarPending;
	private static short[] lineOffsets = new short[250];
	private static short[] lineStarts = new short[250];
	private static int lineCount;
	private static int pageCount;
	private static int textHandle;
	private static int pageX;
	private static int pageHandle;
	private static int currentLine;
	private static short[] slotData;
	private static int bonusCounter;
	private static int bonusState;
	private static boolean firstEntry;
	private static boolean hintVisible;
	private static boolean pendingUnlock;
	private static boolean unlockShown;
	private static boolean extrasVisited;
	private static boolean tutorialPending;
	private static int panelTop;
	private static int panelMid;
	private static int panelBottom;
	private static int optionSelection;
	private static boolean listOpened;
	private static Profile[] profiles;

	//menu input
	private static void handleMenuKey(int keys) {
		if (inputLocked) {
			return;
		}
		if (textViewActive) {
			if (isKey(keys, 262162)) {
				runAction(12, 1);
			}
			if (isKey(keys, 4)) {
				runAction(13, 1);
			}
			if (isKey(keys, 131086) && --pageIndex < 0) {
				pageIndex = 0;
			}
			if (isKey(keys, 131088) && ++pageIndex >= pageCount - 1) {
				pageIndex = pageCount - 1;
			}
			return;
		}
		if (waitingForKey) {
			if (keyAllowed && isKey(keys, 327704)) {
				waitingForKey = false;
				setMode(1);
				reloadMenu();
				requestRepaint();
			}
			return;
		}
		switch (menuType) {
			case 0:
				{
					int step = 0;
					if (isKey(keys, 131086)) {
						step = -1;
					}
					if (isKey(keys, 131088)) {
						step = 1;
					}
					// keep moving until an entry with state 0 is reached
					while (step != 0) {
						selectionChanged = true;
						selectStart = viewStart;
						if ((selectedIndex += step) < 0) {
							selectedIndex = itemCount - 1;
						}
						if (selectedIndex >= itemCount) {
							selectedIndex = 0;
						}
						// Each menu item uses four shorts at 551 + item * 4: kind, setting index,
						// state, text id. State 0 is selectable, 1 is drawn greyed and skipped
						// here, and 2 is never listed.
						if (menuData[551 + ((visibleItems[selectedIndex] << 2) + 2)] == 0) {
							step = 0;
						}
					}
					int item = visibleItems[selectedIndex];
					// Only select or one of the two side keys triggers the item. Select takes
					// priority and gives mode 1; the others give mode 2 or 3.
					if (!isKey(keys, 262162) && !isKey(keys, 131101) && !isKey(keys, 131103)) {
						break;
					}
					int mode = 1;
					if (!isKey(keys, 262162)) {
						if (isKey(keys, 131101)) {
							mode = 2;
						} else if (isKey(keys, 131103)) {
							mode = 3;
						}
					}
					runAction(item, mode);
					break;
				}
			case 1:
			case 4:
				{
					int screen = stackEnabled ? menuStack[menuDepth] : 0;
					if (screen == 6) {
						if (isKey(keys, 131088)) {
							if (currentLine < lineCount - 1) {
								scrollText(2);
							}
						} else if (isKey(keys, 131086)) {
							if (currentLine > 0 || scrollPos > 0) {
								scrollText(4);
							}
						} else if (isKey(keys, 4)) {
							popMenu();
						} else if (isKey(keys, 262162)) {
							if (screen == 6) {
								openStoreLink();
							} else {
								exitGame();
							}
						}
						return;
					}
					if (menuType == 4) {
						// Offset 5 of a text menu's entry holds the follow-up menu, with -1 for
						// none. Popping first makes the follow-up replace the current screen
						// instead of stacking above it.
						short target = menuData[379 + (menuData[525 + menuStack[menuDepth]] + 5)];
						if (isKey(keys, 262162)) {
							popMenu();
							if (target != -1) {
								pushMenu(target);
							}
						}
						return;
					}
					break;
				}
			case 2:
				if (menuDepth >= 0) {
					if (acceptsKey(keys)) {
						if (isKey(keys, 3)) {
							onSoftKey(1);
						}
						if (isKey(keys, 4)) {
							onSoftKey(2);
						}
						if ((stackEnabled ? menuStack[menuDepth] : 0) == 14) {
							int direction = 0;
							if (isKey(keys, 131076)) {
								direction = -1;
							} else if (isKey(keys, 131078)) {
								direction = 1;
							}
							// The option cursor wraps within 0..6, so seven options are assumed.
							if (direction < 0) {
								if (--optionSelection < 0) {
									optionSelection = 6;
								}
							} else if (direction > 0 && ++optionSelection >= 7) {
								optionSelection = 0;
							}
							if (direction != 0) {
								applyOption(optionSelection);
							}
						}
					}
				}
				if (isKey(keys, 131086) || isKey(keys, 131088)) {
					selectionChanged = true;
					selectStart = viewStart;
				}
				return;
			default:
				break;
		}
		// Back at the root runs action 9 while a game is running and action 5 before one starts.
		// In a submenu it runs action 11.
		if (isKey(keys, 4)) {
			if (menuDepth == 0) {
				if (gameStarted) {
					runAction(9, 1);
					return;
				}
				runAction(5, 1);
				return;
			}
			runAction(11, 1);
		}
	}

	//builds the menu on top of the stack
	private static void openMenu() {
		// menuData[525 + menuId] is the offset of the menu's entry from 379. The entry holds type,
		// title and count, then item ids or content fields.
		int menuId = menuStack[menuDepth];
		short entry = menuData[menuId + 525];
		menuType = menuData[379 + entry];
		titleId = menuData[379 + (entry + 1)];
		itemCount = 0;
		firstVisible = 0;
		setTextMode(0, false);
		int rowHeight = fontHeight(0);
		// Rows fit between the title band (9 + font height) and the soft-key band (148 - font
		// height). With a 13 px font: (148 - 13 - 22) / 13 = 8 rows.
		visibleCount = (148 - fontHeight(0) - (9 + fontHeight(0))) / rowHeight;
		while (firstVisible > selectedIndex) {
			firstVisible--;
		}
		// Scrolls the window just far enough that the restored selection is on screen.
		while (firstVisible + visibleCount <= selectedIndex) {
			firstVisible++;
		}
		requestRepaint();
		if (screenActive) {
			if (firstEntry) {
				firstEntry = false;
				bonusCounter = 0;
				if (settings[2] == 0 && bonusState == 0) {
					tutorialPending = true;
				}
			}
			// These indices follow the item layout. For example 561 is the state of item 2 (551 +
			// 2 * 4 + 2).
			menuData[618] = 144;
			menuData[621] = 0;
			int screenId = getScreenId();
			if (gameOver || !gameStarted) {
				hintVisible = false;
			}
			if (!gameStarted) {
				setSoftKeyMode(1);
			} else {
				setSoftKeyMode(3);
			}
			if (screenId == 0) {
				menuData[753] = 0;
				menuData[581] = 0;
				menuData[561] = 0;
			}
			if (screenId == 2) {
				menuData[753] = 2;
				menuData[581] = 2;
				short root = menuData[526];
				int shownCount = 0;
				for (int k = 3; k < menuData[379 + (root + 2)] + 3; k++) {
					short item;
					if ((item = menuData[379 + (root + k)]) != -1 && menuData[551 + ((item << 2) + 2)] != 2) {
						shownCount++;
					}
				}
				// If every root item is hidden, item 2 (state at 561) is hidden as well.
				if (shownCount == 0) {
					menuData[561] = 2;
				}
			}
			if (screenId == 25) {
				boolean anyUsed = false;
				for (int slot = 0; slot < 6; slot++) {
					if (isSlotUsed(slot)) {
						anyUsed = true;
						break;
					}
				}
				if (!anyUsed) {
					menuData[770] = 192;
					menuData[769] = 1;
				} else {
					menuData[770] = 184;
					menuData[769] = 0;
				}
			}
			if (titleId > 0) {
				setTitle(langStr[titleId], true);
			} else {
				setTitle((String) null, true);
			}
			setLayout(true, true);
			setTextMode(0, true);
			if ((stackEnabled ? menuStack[menuDepth] : 0) == 14) {
				panelMid = (panelTop = 9 + fontHeight(0)) + fontHeight(32770) + 2;
				panelBottom = 148 - fontHeight(0) - 2;
				applyOption(0);
				hoverOption = -1;
			}
			switch (screenId) {
				case 0:
					if (settings[2] == 0) {
						menuData[613] = 2;
						setItemState(16, 3, 0);
						setItemState(17, 3, 0);
						break;
					}
					menuData[613] = 0;
					setItemState(16, 3, 1);
					setItemState(17, 3, 1);
					break;
				case 2:
					listOpened = true;
					break;
				case 3:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
					setTextMode(-5, true);
					break;
				case 7:
					menuData[749] = (short) (settings[12] == 0 ? 1 : 0);
					menuData[745] = (short) (settings[13] == 0 ? 1 : 0);
					selectedIndex = settings[3];
					break;
				default:
					break;
			}
			// settings[14] is raised to 2 and saved before action 15 runs, so the unlock notice
			// appears once.
			if (settings[2] != 0 && pendingUnlock && settings[14] <= 1) {
				settings[14] = 2;
				saveSettings();
				unlockShown = true;
				runAction(15, 1);
			}
			pendingUnlock = false;
			if (!extrasVisited && screenId == 10) {
				extrasVisited = true;
			}
			if (screenId == 9) {
				// Requires profiles[0] and its name to be set whenever screen 9 opens.
				langStr[240] = langStr[149] + ": " + profiles[0].name.toUpperCase();
			}
		}
		if (menuType == 0) {
			int firstEnabled = -1;
			for (int k = 3; k < menuData[379 + (entry + 2)] + 3; k++) {
				short item;
				// visibleItems holds 10 ids, so a list menu can show at most 10 non-hidden items.
				if ((item = menuData[379 + (entry + k)]) != -1 && menuData[551 + ((item << 2) + 2)] != 2) {
					visibleItems[itemCount] = item;
					if (firstEnabled == -1 && menuData[551 + ((item << 2) + 2)] == 0) {
						firstEnabled = itemCount;
					}
					itemCount++;
				}
			}
			// A restored selection that now points at a greyed item moves to the first selectable
			// one. It stays put if none exists.
			if (menuData[551 + ((visibleItems[selectedIndex] << 2) + 2)] != 0 && firstEnabled > -1) {
				selectedIndex = firstEnabled;
			}
		} else if (menuType == 1 || menuType == 4) {
			String text = "";
			short contentType = menuData[379 + (entry + 2)];
			short contentId = menuData[379 + (entry + 3)];
			switch (contentType) {
				case 1:
					text = langStr[contentId];
					if (menuId == 3) {
						text = text + "\n\n" + langStr[116];
					}
					break;
				case 2:
					if (contentId < 256) {
						text = formatText(contentId);
					}
					break;
				case 3:
					if (contentId < 256) {
						StringBuffer buffer = new StringBuffer();
						buffer.append('\u0019');
						buffer.append("60:\n");
						switch (contentId) {
							case 0:
								buffer.append(langStr[135]);
								buffer.append(langStr[136]);
								break;
							case 1:
								buffer.append(langStr[96]);
								break;
							case 2:
								buffer.append(langStr[97]);
								break;
							case 3:
								buffer.append(langStr[98]);
								break;
							case 4:
								buffer.append(langStr[99]);
								break;
							case 5:
								buffer.append(langStr[100]);
								break;
							default:
								break;
						}
						buffer.append('\u0019');
						buffer.append("60:\n");
						text = buffer.toString();
					}
					break;
				default:
					break;
			}
			layoutText(0, text, 4, 9 + fontHeight(0), 120, 148 - fontHeight(0) - (9 + fontHeight(0)), 0, 0, 12, false);
			setTextMode(-1, false);
			// A text menu counts as one item.
			itemCount++;
		}
		updateCursor();
	}

	private static void pushMenu(int menuId) {
		// Saves the selection of the level being left so popMenu can restore it. menuStack holds 8
		// levels.
		if (menuDepth >= 0) {
			selectionStack[menuDepth] = selectedIndex;
		}
		menuDepth++;
		menuStack[menuDepth] = menuId;
		selectedIndex = 0;
		openMenu();
		// The 42-setting snapshot is refreshed after the new menu opens. Option rows draw from
		// this copy.
		for (int k = 0; k < 42; k++) {
			settingsCopy[k] = settings[k];
		}
	}

	private static void popMenu() {
		// Requires menuDepth > 0. At the root the index would become -1.
		menuDepth--;
		selectedIndex = selectionStack[menuDepth];
		openMenu();
	}

	private static int indexOfItem(int menuId, int item) {
		short entry = menuData[menuId + 525];
		for (int k = 0; k < menuData[379 + (entry + 2)]; k++) {
			if (menuData[379 + (entry + 3 + k)] == item) {
				return k;
			}
		}
		return -1;
	}

	private static String optionLabel(int item, int value) {
		if (item == 32) {
			switch (value) {
				case 0:
					return langStr[162];
				case 1:
					return langStr[163];
				case 2:
					return langStr[92];
				default:
					break;
			}
		} else if (item == 33) {
			// Item 33 shows its value 1-based, so 0 displays as "1".
			return "" + (value + 1);
		}
		return "";
	}

	private static void addSetting(int index, int delta) {
		// A delta of 65536 means "add one".
		if (delta == 65536) {
			settings[index]++;
		} else {
			settings[index] += delta;
		}
		// The byte add wraps before clamping. 127 + 1 becomes -128 and is then clamped to 0.
		if (index == 41) {
			byte value;
			if ((value = settings[41]) < 0) {
				value = 0;
			} else if (value > 2) {
				value = 2;
			}
			settings[41] = (byte) value;
		} else if (index == 6) {
			byte value;
			if ((value = settings[6]) < 0) {
				value = 0;
			} else if (value > 5) {
				value = 5;
			}
			settings[6] = (byte) value;
		}
		// The snapshot is kept in step so the edited value shows at once.
		settingsCopy[index] = settings[index];
	}

	private static void openStoreLink() {
		// The game exits only when openUrl reports success.
		if (openUrl(((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL"))) {
			exitGame();
		}
	}

	private static void updateCursor() {
		if (menuType == 0) {
			int rowHeight = fontHeight(0);
			cursorY = 9 + fontHeight(0) + (selectedIndex - firstVisible) * rowHeight;
			int listHeight;
			if ((listHeight = itemCount * rowHeight) < 148 - fontHeight(0) - (9 + fontHeight(0))) {
				// A list shorter than the area is centred vertically. 3 rows of 13 px: (113 - 39)
				// >> 1 = 37 px down.
				cursorY += 148 - fontHeight(0) - (9 + fontHeight(0)) - listHeight >> 1;
			}
		} else {
			cursorY = -1;
		}
		if (textViewActive) {
			cursorY = -1;
		}
	}

	//draws each arrow twice: a black shadow, then the colored arrow one pixel off
	private static void drawScrollArrows(boolean canScrollUp, boolean canScrollDown) {
		if (hideOverlay) {
			return;
		}
		// This is (font height + 1) >> 1. A 13 px font gives size 7 and baseY 142.
		int size = 149 - (148 - fontHeight(0)) >> 1;
		int baseY = 149 - size;
		bufferGraphics.setColor(0);
		if (canScrollUp) {
			fillTriangle(64 - size, baseY - 1, 64, baseY - size - 1, size + 64, baseY - 1);
		}
		if (canScrollDown) {
			fillTriangle(64 - size, baseY + 1, 64, baseY + size + 1, size + 64, baseY + 1);
		}
		// The coloured pass is one pixel up and, through the 65 x offsets, one pixel right of the
		// shadow.
		baseY--;
		bufferGraphics.setColor(2457547);
		if (canScrollUp) {
			fillTriangle(65 - size, baseY - 1, 65, baseY - size - 1, size + 65, baseY - 1);
		}
		if (canScrollDown) {
			fillTriangle(65 - size, baseY + 1, 65, baseY + size + 1, size + 65, baseY + 1);
		}
	}

	private static void drawScrollBar(int first, int shown, int total) {
		bufferGraphics.setColor(9820398);
		int trackHeight;
		// total must be non-zero. The thumb height rounds up so a thin thumb never vanishes. Track
		// 108, first 2, shown 8, total 12: top 18, height 72.
		int thumbTop = (trackHeight = 148 - fontHeight(0) - (9 + fontHeight(0)) - 5) * first / total;
		int thumbHeight = trackHeight * shown / total + (trackHeight * shown % total == 0 ? 0 : 1);
		// A circle at each end plus the rectangle between them forms a rounded thumb.
		bufferGraphics.fillArc(122, 9 + fontHeight(0) + thumbTop, 5, 5, 0, 360);
		bufferGraphics.fillArc(122, 9 + fontHeight(0) + thumbTop + thumbHeight, 5, 5, 0, 360);
		bufferGraphics.fillRect(122, 9 + fontHeight(0) + thumbTop + 2, 5, thumbHeight);
	}

	private static void drawSoftKeys(int rightLabel, int leftLabel) {
		if (hideOverlay) {
			return;
		}
		// Label id -1 draws nothing. Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT.
		textFlags = 0;
		bufferGraphics.setColor(2457547);
		if (leftLabel != -1) {
			drawString(0, langStr[leftLabel], 2, 148 - fontHeight(0), 20);
		}
		if (rightLabel != -1) {
			drawString(0, langStr[rightLabel], 126, 148 - fontHeight(0), 24);
		}
	}

	private static void paintMenu() {
		clearArea(0, 0, 128, 149);
		if (textViewActive) {
			updateScroll();
			int handle = pageHandle;
			bufferGraphics.setColor(0);
			drawTextBlock(0, pageX, handle, scrollPos >> 10);
			drawScrollArrows(currentLine > 0 || scrollPos > 0, currentLine < lineCount - 1);
			drawSoftKeys(1, 2);
			return;
		}
		if (waitingForKey) {
			drawSoftKeys(114, -1);
			return;
		}
		menuDrawn = true;
		updateScroll();
		int rowY = 9 + fontHeight(0);
		int rightLabel = -1;
		int leftLabel;
		// Left soft key: 5 in a submenu, 8 with a game running, 7 before one starts.
		if (menuDepth > 0) {
			leftLabel = 5;
		} else if (gameStarted) {
			leftLabel = 8;
		} else {
			leftLabel = 7;
		}
		switch (menuType) {
			case 0:
				{
					int listHeight;
					if ((listHeight = itemCount * fontHeight(0)) < 148 - fontHeight(0) - (9 + fontHeight(0))) {
						rowY = 9 + fontHeight(0) + (148 - fontHeight(0) - (9 + fontHeight(0)) >> 1) - (listHeight >> 1);
					}
					for (int item = firstVisible; item < itemCount && item - firstVisible < visibleCount; item++) {
						int base = visibleItems[item] << 2;
						short kind = menuData[base + 551];
						short settingIndex = menuData[551 + (base + 1)];
						short state = menuData[551 + (base + 2)];
						short textId = menuData[551 + (base + 3)];
						String label = langStr[textId];
						int color = 2457547;
						if (kind == 4) {
							String prefix = label + " : ";
							if (settings[settingIndex] == 1) {
								label = prefix + langStr[9];
							} else {
								label = prefix + langStr[10];
							}
						}
						if (kind == 6) {
							String prefix = label + " : ";
							label = prefix + optionLabel(visibleItems[item], settingsCopy[settingIndex]);
						}
						// A greyed item keeps its grey colour even when selected and sets no right
						// soft key.
						if (state == 1) {
							color = 13886965;
						} else if (item == selectedIndex) {
							color = 16777215;
							if (kind == 4) {
								rightLabel = 6;
							} else if (kind == 5) {
								rightLabel = settings[settingIndex] != 0 ? 10 : 9;
							} else {
								rightLabel = 4;
							}
						}
						textFlags = 17798;
						bufferGraphics.setColor(color);
						drawString(0, label, 64, rowY, 17);
						if ((kind == 5 || kind == 6) && item == selectedIndex) {
							// base >> 2 is the item id, and base >> 2 << 2 equals base. The width
							// gets 5 px of padding.
							int labelWidth = stringWidth(0,
									langStr[menuData[551 + ((base >> 2 << 2) + 3)]]
									+ (kind == 6 ? " : " + optionLabel(base >> 2, settingsCopy[settingIndex]) : ""))
									+ 1 + 2 + 2;
							if (!hideOverlay) {
								// arrows on both sides of the selected option value
								int centerY = rowY + (fontHeight(0) >> 1);
								int half = fontHeight(0) >> 1;
								int halfWidth = labelWidth >> 1;
								int left = 64 - halfWidth;
								int right = halfWidth + 64;
								// The arrow size is forced odd.
								int arrowSize = (half & 1) != 0 ? half : half + 1;
								boolean clipped = false;
								if (left - arrowSize < 0) {
									left = arrowSize;
									clipped = true;
								}
								if (right + arrowSize >= 128) {
									right = 128 - arrowSize;
									clipped = true;
								}
								// An arrow pushed inward by the screen edge is drawn only on
								// frames where the selection changed.
								if (!clipped || selectionChanged) {
									bufferGraphics.setColor(2457547);
									fillTriangle(left - 1, centerY - half, left - arrowSize, centerY, left - 1, centerY + half);
									fillTriangle(right + 1, centerY - half, right + arrowSize, centerY, right + 1, centerY + half);
								}
							}
						}
						rowY += fontHeight(0);
					}
					if (itemCount > visibleCount) {
						drawScrollBar(firstVisible, visibleCount, itemCount);
					}
					drawSoftKeys(rightLabel, leftLabel);
					return;
				}
			case 1:
			case 4:
				bufferGraphics.setColor(2457547);
				drawTextBlock(0, 4, textHandle, scrollPos >> 10);
				if (scrollBarPending) {
					// Scroll values are fixed point with 10 fraction bits. The total is the last
					// line's offset plus one view height.
					drawScrollBar(scrollPos, 148 - fontHeight(0) - (9 + fontHeight(0)) << 10, (lineOffsets[lineCount - 1] << 10) + (148 - fontHeight(0) - (9 + fontHeight(0)) << 10));
					scrollBarPending = false;
				}
				drawScrollArrows(currentLine > 0 || scrollPos > 0, currentLine < lineCount - 1);
				if (menuType == 4) {
					drawSoftKeys(menuData[379 + (menuData[525 + menuStack[menuDepth]] + 4)], -1);
					return;
				}
				drawSoftKeys(-1, leftLabel);
				return;
			case 2:
				{
					int menuId = menuStack[menuDepth];
					if ((stackEnabled ? menuStack[menuDepth] : 0) == 14) {
						drawOptionPanel();
					}
					int right = 4;
					int left = 5;
					if (getScreenId() == 0) {
						left = 7;
					}
					if (menuId == 14) {
						right = -1;
					}
					drawSoftKeys(right, left);
					break;
				}
			default:
				break;
		}
	}

	private static boolean saveUserId() {
		if (userId == null) {
			return false;
		}
		try {
			byteOut = new ByteArrayOutputStream();
			(dataOut = new DataOutputStream(byteOut)).writeUTF(userId);
			byte[] data = byteOut.toByteArray();
			// The stream fields are cleared after use. A null id or any exception returns false
			// without writing.
			byteOut = null;
			dataOut = null;
			writeRecord("p_uid_uid", data);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
