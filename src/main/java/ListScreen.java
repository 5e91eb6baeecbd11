import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListScreen {

	public static final void setVisibleStart(int aVisibleStart) {
		GameCanvas.scrollStart = aVisibleStart;
		// sequenceData holds pairs, and the odd slot of pair i is its group number. The visible
		// window runs from aVisibleStart up to, but not including, the first entry with a higher
		// group. For example, with groups 0,0,1,1,2 and a start of 2, scrollEnd becomes 4.
		int tGroup = GameCanvas.sequenceData[(GameCanvas.scrollStart << 1) + 1];
		for (int i = GameCanvas.scrollStart; i < GameCanvas.sequenceCount; i++) {
			if (GameCanvas.sequenceData[(i << 1) + 1] > tGroup) {
				GameCanvas.scrollEnd = i;
				return;
			}
		}

		// Nothing after the start belongs to a later group, so the window runs to the end of the
		// sequence.
		GameCanvas.scrollEnd = GameCanvas.sequenceCount;
	}

	/**
	 * This mirrors setVisibleStart from the other end. scrollStart becomes the first entry of the
	 * same group as entry aVisibleEnd-1, so aVisibleEnd must be at least 1.
	 */
	public static final void setVisibleEnd(int aVisibleEnd) {
		GameCanvas.scrollEnd = aVisibleEnd;
		// (scrollEnd << 1) - 1 is the group slot of entry scrollEnd-1, which is the last entry
		// inside the window.
		int tGroup = GameCanvas.sequenceData[(GameCanvas.scrollEnd << 1) - 1];
		for (int i = GameCanvas.scrollEnd; i-- > 0;) {
			if (GameCanvas.sequenceData[(i << 1) + 1] < tGroup) {
				GameCanvas.scrollStart = i + 1;
				return;
			}
		}

		// Every entry before the end shares the last entry's group, so the window starts at 0.
		GameCanvas.scrollStart = 0;
	}

	// Moves the cursor through a grid; the masks test the key bits held in inputHistory[4].
	public static final void advanceCursor(int aTotalCount, int rowsPerPage, int columnCount, boolean clampToLast) {
		if ((GameCanvas.inputHistory[4] & 0x2008) != 0) {
			// Stepping past a column's last row wraps to the top of the same column.
			if (++GameCanvas.menuSelection % rowsPerPage == 0) {
				GameCanvas.menuSelection -= rowsPerPage;
			} else if (GameCanvas.menuSelection >= aTotalCount) {
				// In a partly filled last column, stepping past the last item also returns to that
				// column's top. For example, with 10 items and 4 rows, index 9 steps to 10, then
				// 10 - 10 % 4 gives 8.
				GameCanvas.menuSelection -= aTotalCount % rowsPerPage;
			}
		} else if ((GameCanvas.inputHistory[4] & 0x804) != 0) {
			if (GameCanvas.menuSelection % rowsPerPage != 0) {
				GameCanvas.menuSelection--;
			} else if ((GameCanvas.menuSelection += rowsPerPage - 1) >= aTotalCount) {
				GameCanvas.menuSelection = aTotalCount - 1;
			}
		} else if ((GameCanvas.inputHistory[4] & 0x8203) != 0) {
			if ((GameCanvas.inputHistory[4] & 0x201) != 0) {
				if (GameCanvas.menuSelection >= rowsPerPage) {
					if ((GameCanvas.menuSelection -= rowsPerPage) < GameCanvas.scrollStart) {
						GameCanvas.scrollStart -= rowsPerPage;
					}
				} else {
					// Moving left from the first column wraps to the same row of the last column.
					if ((GameCanvas.menuSelection += rowsPerPage * (columnCount - 1)) >= aTotalCount) {
						// When that row does not exist in the last column, the cursor goes to the
						// last item if clampToLast is set or the grid is wider than four columns.
						// Otherwise it drops back one column.
						if (clampToLast || columnCount > 4) {
							GameCanvas.menuSelection = aTotalCount - 1;
						} else {
							GameCanvas.menuSelection -= rowsPerPage;
						}
					}
					if (columnCount > 4) {
						// This scrolls so that the last four columns are in view.
						GameCanvas.scrollStart = (columnCount - 4) * rowsPerPage;
					}
				}
			} else {
				if ((GameCanvas.menuSelection += rowsPerPage) < aTotalCount) {
					// Moving right past the visible columns scrolls the window by one column.
					if (GameCanvas.menuSelection >= GameCanvas.scrollEnd) {
						GameCanvas.scrollStart += rowsPerPage;
					}
				} else {
					if (clampToLast || columnCount > 4) {
						// The target lies beyond the items but still inside the last column, so
						// the cursor goes to the last item. A target past every column wraps to
						// the same row of the first column.
						if (GameCanvas.menuSelection < columnCount * rowsPerPage) {
							GameCanvas.menuSelection = aTotalCount - 1;
							if (columnCount > 4) {
								GameCanvas.scrollStart = (columnCount - 4) * rowsPerPage;
							}
						} else {
							GameCanvas.menuSelection %= rowsPerPage;
							GameCanvas.scrollStart = 0;
						}
					} else {
						GameCanvas.menuSelection %= rowsPerPage;
						GameCanvas.scrollStart = 0;
					}
				}
			}

			// The window always spans four columns' worth of items from scrollStart.
			GameCanvas.scrollEnd = GameCanvas.scrollStart + (rowsPerPage << 2);
		}
	}

	/**
	 * The title bar is drawn symmetrically. A dark pill of width aWidth with end caps sits aX from
	 * the left edge, and a mirrored copy sits aX from the right edge of the 176-pixel width. Both
	 * pills are built from the same 11x15 cap image, flipped with the Sprite transform codes.
	 */
	public static final void drawTitleBar(int y, int aX, int aWidth) {
		GameCanvas.graphics.setColor(204, 204, 204);
		GameCanvas.graphics.fillRect(0, y, 176, 15);
		GameCanvas.graphics.setColor(119, 119, 119);
		GameCanvas.graphics.fillRect(0, y, 176, 1);
		GameCanvas.graphics.fillRect(0, y + 15 - 1, 176, 1);
		GameCanvas.graphics.setColor(34, 34, 34);
		GameCanvas.graphics.drawImage(GameCanvas.imageBackdrop, aX, y, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.fillRect(aX + 11, y + 2, aWidth, 11);
		GameCanvas.graphics.drawRegion(GameCanvas.imageBackdrop, 0, 0, 11, 15, 3, (aX + 11) + aWidth, y, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.drawRegion(GameCanvas.imageBackdrop, 0, 0, 11, 15, 2, 165 - aX, y, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.fillRect((165 - aX) - aWidth, y + 2, aWidth, 11);
		GameCanvas.graphics.drawRegion(GameCanvas.imageBackdrop, 0, 0, 11, 15, 1, (154 - aX) - aWidth, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawDivider(int y) {
		GameCanvas.graphics.setColor(153, 17, 17);
		GameCanvas.graphics.fillRect(0, y, 176, 3);
		GameCanvas.graphics.setColor(238, 238, 238);
		GameCanvas.graphics.fillRect(0, y + 1, 176, 1);
	}

	/**
	 * This draws a 12-pixel-high bar. palette 1 is the bright palette, 2 is the dim palette and
	 * anything else is the default. When rightAlign is false the bar starts at x. When it is true
	 * the bar ends at x and is mirrored. inset is extra width for a darker lower section, and
	 * the start cap is drawn where that section ends.
	 */
	public static final void drawProgressBar(int palette, int x, int y, int barWidth, int inset, boolean rightAlign) {
		Image tStartImage;
		Image tEndImage;
		int tBackgroundColor = 0;
		int tOutlineColor = 0;
		int tFillColor = 0;
		int tHighlightColor = 0;
		int tShadowColor = 0;
		switch (palette) {
			case 1: {
				tStartImage = GameCanvas.imageBack;
				tEndImage = GameCanvas.imageButton;
				tBackgroundColor = 0xEEEEEE;
				tOutlineColor = 0x991111;
				tFillColor = 0xCC0011;
				tHighlightColor = 0xEE0000;
				tShadowColor = 0x660000;
				break;
			}
			case 2: {
				tStartImage = GameCanvas.imageMenuBar;
				tEndImage = GameCanvas.imageGrid;
				tBackgroundColor = 0x111111;
				tOutlineColor = 0x444444;
				tFillColor = 0x555555;
				tHighlightColor = 0x666666;
				tShadowColor = 0x333333;
				break;
			}
			default: {
				tStartImage = GameCanvas.imageOverlay;
				tEndImage = GameCanvas.imageOverlay2;
				tBackgroundColor = 0x222222;
				tOutlineColor = 0xAAAAAA;
				tFillColor = 0xCCCCCC;
				tHighlightColor = 0xFFFFFF;
				tShadowColor = 0x777777;
				break;
			}
		}

		// The total width is the bar plus the lower section, so an inset of 0 gives a plain bar
		// of barWidth.
		int tTotalWidth = barWidth + inset;
		int tOffset = 0;
		int tLeft = x;
		// When right aligned, the whole strip is shifted left so it ends at x, and the lower
		// section hangs from x back by inset.
		if (rightAlign) {
			tOffset = inset;
			tLeft -= tTotalWidth;
		}

		GameCanvas.graphics.setColor(tBackgroundColor);
		GameCanvas.graphics.fillRect(tLeft, y, tTotalWidth, 1);
		GameCanvas.graphics.setColor(tOutlineColor);
		GameCanvas.graphics.fillRect(tLeft, y + 1, tTotalWidth, 8);
		GameCanvas.graphics.setColor(tFillColor);
		GameCanvas.graphics.fillRect(tLeft, y + 3, tTotalWidth, 5);
		GameCanvas.graphics.setColor(tHighlightColor);
		GameCanvas.graphics.fillRect(tLeft, y + 4, tTotalWidth, 2);
		GameCanvas.graphics.setColor(tOutlineColor);
		GameCanvas.graphics.fillRect(x - tOffset, y + 5, inset, 1);
		GameCanvas.graphics.setColor(tShadowColor);
		GameCanvas.graphics.fillRect(x - tOffset, y + 6, inset, 5);
		GameCanvas.graphics.fillRect(tLeft, y + 9, tTotalWidth, 2);
		GameCanvas.graphics.setColor(tBackgroundColor);
		GameCanvas.graphics.fillRect(tLeft, y + 11, tTotalWidth, 1);
		if (!rightAlign) {
			GameCanvas.graphics.drawImage(tStartImage, tLeft + inset, y, Graphics.TOP | Graphics.LEFT);
			GameCanvas.graphics.drawImage(tEndImage, tLeft + tTotalWidth, y, Graphics.TOP | Graphics.LEFT);
		} else {
			// The mirrored caps are the same images flipped. They are 13 and 10 pixels wide, so
			// they are placed by their widths to the left of their anchor points.
			GameCanvas.graphics.drawRegion(tStartImage, 0, 0, 13, 12, 2, x - 13 - inset, y, Graphics.TOP | Graphics.LEFT);
			GameCanvas.graphics.drawRegion(tEndImage, 0, 0, 10, 12, 2, tLeft - 10, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * The up arrow appears only when rows are scrolled off the top, and the down arrow only when
	 * rows remain below. The up arrow is the same image drawn flipped.
	 */
	public static final void drawScrollArrows(int itemCount, int panelWidth, int topArrowY, int bottomArrowY, int anchor) {
		if (GameCanvas.scrollStart > 0) {
			GameCanvas.graphics.drawRegion(GameCanvas.imageScrollArrow, 0, 0, 9, 8, 1, panelWidth, topArrowY, Graphics.TOP | anchor);
		}

		if (GameCanvas.scrollEnd < itemCount) {
			GameCanvas.graphics.drawImage(GameCanvas.imageScrollArrow, panelWidth, bottomArrowY, Graphics.TOP | anchor);
		}

	}

	/**
	 * tabImage holds two 8x6 frames side by side, and the second frame marks the selected tab. The
	 * left tab picks its frame by clipping and shifting. The right tab uses drawRegion with a
	 * mirror transform.
	 */
	public static final void drawTab(int tabIndex, int leftX, int rightX, int y) {
		int tTabOffset = 0;
		if (tabIndex == GameCanvas.menuSelection) {
			tTabOffset = 1;
		}

		GameCanvas.graphics.setClip(leftX, y, 8, 6);
		GameCanvas.graphics.drawImage(GameCanvas.tabImage, leftX - (tTabOffset << 3), y, Graphics.TOP | Graphics.LEFT);
		// The clip is restored to the full 176x220 screen, which later drawing depends on.
		GameCanvas.graphics.setClip(0, 0, 176, 220);
		GameCanvas.graphics.drawRegion(GameCanvas.tabImage, tTabOffset << 3, 0, 8, 6, 2, rightX, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The top and bottom 42 rows fade from endColor at the screen edges toward startColor. The
	 * middle band is solid startColor. backgroundColor is set to startColor so that later row
	 * clears match the middle band.
	 */
	public static final void drawGradientBackground(int startColor, int endColor) {
		GameCanvas.backgroundColor = startColor;
		int tStartRed = (endColor >> 16) & 255;
		int tStartGreen = (endColor >> 8) & 255;
		int tStartBlue = endColor & 255;
		int tRedDiff = ((startColor >> 16) & 255) - tStartRed;
		int tGreenDiff = ((startColor >> 8) & 255) - tStartGreen;
		int tBlueDiff = (startColor & 255) - tStartBlue;

		for (int tLine = 0; tLine < 42; ++tLine) {
			// tDelta is a fraction out of 256 and only goes from 0 to 249, since (41 << 8) / 42 =
			// 249. The fade therefore stops just short of startColor before the solid band begins.
			int tDelta = (tLine << 8) / 42;
			GameCanvas.graphics.setColor(tStartRed + (tDelta * tRedDiff >> 8), tStartGreen + (tDelta * tGreenDiff >> 8), tStartBlue + (tDelta * tBlueDiff >> 8));
			GameCanvas.graphics.fillRect(0, tLine, 176, 1);
			GameCanvas.graphics.fillRect(0, 219 - tLine, 176, 1);
		}

		GameCanvas.graphics.setColor(startColor);
		// 42 + 136 = 178 = 220 - 42, so the solid band exactly fills the gap between the two
		// fades.
		GameCanvas.graphics.fillRect(0, 42, 176, 136);
	}

	public static final void drawBackground() {
		GameCanvas.backgroundColor = 0xCCCCCC;
		// The band's bottom border sits under menuCount rows of 12 pixels each.
		drawRowBand(GameCanvas.menuTop, GameCanvas.menuTop + GameCanvas.menuCount * 12, (byte) 0);
	}

	public static final void drawLabelRow(int textId, int y) {
		GameCanvas.setFont(GameCanvas.fontSmall, GameCanvas.charMapB);
		GameCanvas.drawText(GameCanvas.stringTable[textId], 88, y, Graphics.VCENTER | Graphics.HCENTER);
		// The big font is restored because other drawing assumes it is active.
		GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);
	}

	public static final void drawHeaderRow(int textId) {
		// The header sits above the list: 15 for the bar, 3 for the border, and either the title
		// row height plus 10 or another 3 when there is no title row.
		int tListY = GameCanvas.menuTop - 15;
		tListY -= 3;
		if (GameCanvas.textBoxHeight != 0) {
			tListY -= GameCanvas.textBoxHeight + 8 + 2;
		} else {
			tListY -= 3;
		}

		drawTitleBar(tListY, 5, 11);
		GameCanvas.setFont(GameCanvas.fontSmall, GameCanvas.charMapB);
		GameCanvas.drawText(GameCanvas.stringTable[textId], 88, tListY + 7, Graphics.VCENTER | Graphics.HCENTER);
		GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);
	}

	public static final void setMode(int aMode) {
		// The mode lives in the low two bits of entry 203. & -4 clears them, so aMode must be
		// between 0 and 3.
		GameCanvas.stateTable[203] = (short) (GameCanvas.stateTable[203] & -4 | aMode);
	}

	/**
	 * Each entry takes three shorts in stateTable: the text id, the value label base, and the
	 * flags. Within the flags, bit 15 is locked, bit 0 means the row shows a value, bits 11 to 14
	 * index flagsData, and bits 4 to 10 hold the next state (the option count on value rows).
	 */
	public static final void setLevel(int aIndex, int aNextState) {
		aIndex = (aIndex * 3) + 2;
		// 63503 is 0xF80F, which clears bits 4 to 10 before the next state is shifted in. A value of
		// 128 or more would spill into the flagsData index bits.
		GameCanvas.stateTable[aIndex] = (short) (GameCanvas.stateTable[aIndex] & 63503 | aNextState << 4);
	}

	public static final void setValue(int aIndex, int aValue) {
		GameCanvas.stateTable[aIndex * 3] = (short) aValue;
	}

	public static final void setLocked(int aIndex, boolean aLocked) {
		aIndex = (aIndex * 3) + 2;
		if (aLocked) {
			// Bit 15 is the locked flag. The cast to short keeps it, so a locked flags word is
			// negative.
			GameCanvas.stateTable[aIndex] = (short) (GameCanvas.stateTable[aIndex] | 32768);
		} else {
			GameCanvas.stateTable[aIndex] = (short) (GameCanvas.stateTable[aIndex] & 32767);
		}

	}

	public static final void setNextStateBySave(int aIndex, byte aSaveBit) {
		if ((GameCanvas.progressFlags & aSaveBit) == 0) {
			setLevel(aIndex, 24);
		} else {
			setLevel(aIndex, 25);
		}

	}

	/**
	 * A currentMenuData that starts with -1 is a compact form: [-1, count, entry]. It is expanded
	 * into count rows that all point at the same entry. drawRows then shows consecutive texts for
	 * them. aTop == -1 centres the list vertically; any other value is taken as menuTop.
	 */
	public static final void initList(int aTop) {
		if (GameCanvas.currentMenuData[0] == -1) {
			GameCanvas.demoFlag = true;
			GameCanvas.menuCount = GameCanvas.currentMenuData[1];
			int tSharedEntry = GameCanvas.currentMenuData[2];
			GameCanvas.currentMenuData = new short[GameCanvas.menuCount];

			for (int i = 0; i < GameCanvas.menuCount; ++i) {
				GameCanvas.currentMenuData[i] = (short) tSharedEntry;
			}
		} else {
			GameCanvas.demoFlag = false;
			GameCanvas.menuCount = GameCanvas.currentMenuData.length;
		}

		GameCanvas.paletteData = new byte[GameCanvas.menuCount];
		GameCanvas.menuSelection = 0;

		for (int i = 0; i < GameCanvas.menuCount; ++i) {
			int tStateBase = GameCanvas.currentMenuData[i] * 3;
			// Only the row currently holding the selection is examined. A locked row pushes the
			// selection on to the next row, so the first unlocked row ends up selected.
			if (GameCanvas.menuSelection == i) {
				if ((GameCanvas.stateTable[tStateBase + 2] & 32768) != 0) {
					++GameCanvas.menuSelection;
				} else if ((GameCanvas.stateTable[tStateBase + 2] & 1) != 0) {
					// The stored inset matches drawRows: 4 for rows with a value and 20 for the
					// others. The row therefore starts out already drawn as selected.
					GameCanvas.paletteData[i] = 4;
					continue;
				} else {
					GameCanvas.paletteData[i] = 20;
					continue;
				}
			}

			GameCanvas.paletteData[i] = 0;
		}

		if (GameCanvas.menuSelection >= GameCanvas.menuCount) {
			// Every row is locked, so softKeyIndex is set to -1.
			GameCanvas.softKeyIndex = -1;
		}

		GameCanvas.scrollStart = 0;
		int tVisibleCount;
		if (GameCanvas.menuCount > 10) {
			GameCanvas.scrollEnd = GameCanvas.scrollStart + 10;
			tVisibleCount = 10;
		} else {
			GameCanvas.scrollEnd = GameCanvas.menuCount;
			tVisibleCount = GameCanvas.menuCount;
		}

		if (aTop == -1) {
			// Shift binds looser than minus, so this is (220 - rows * 12) / 2. For example, 10
			// rows give (220 - 120) / 2 = 50.
			GameCanvas.menuTop = 220 - tVisibleCount * 12 >> 1;
		} else {
			GameCanvas.menuTop = aTop;
		}

	}

	public static final void drawHeaderIfVisible() {
		if (GameCanvas.demoMode) {
			drawProgressBar(0, 176, 46, 90, 0, true);
			GameCanvas.drawText(GameCanvas.stringTable[115], 164, 52, Graphics.VCENTER | Graphics.RIGHT);
		}
	}

	/**
	 * Rows are 12 pixels high starting at menuTop. Locked rows use the dim palette, the selected row
	 * the bright palette, and the rest the default. The selected row's bar is indented by its
	 * inset, and the text shifts right by the same amount.
	 */
	public static final void drawRows(String[] stringData) {
		String[] tStringData = GameCanvas.stringTable;
		int y = GameCanvas.menuTop;

		for (int i = GameCanvas.scrollStart; i < GameCanvas.scrollEnd; ++i) {
			int tStateBase = GameCanvas.currentMenuData[i] * 3;
			int tSelectedInset = 0;
			int tBarWidth = 0;
			byte tInset = GameCanvas.paletteData[i];
			byte tPalette = 0;

			if ((GameCanvas.stateTable[tStateBase + 2] & 1) != 0) {
				tBarWidth = 162;
				tSelectedInset = 4;
			} else {
				tBarWidth = 131;
				tSelectedInset = 20;
			}

			if ((GameCanvas.stateTable[tStateBase + 2] & 32768) != 0) {
				tPalette = 2;
			} else if (i == GameCanvas.menuSelection) {
				tInset = (byte) tSelectedInset;
				tPalette = 1;
			} else {
				tInset = 0;
				tPalette = 0;
			}

			// Unless a full redraw is requested (any dirtyFlags bit above bit 0), only the
			// selected and hovered rows are repainted. This keeps partial frames cheap.
			if ((GameCanvas.dirtyFlags & -2) != 0 || i == GameCanvas.menuSelection || i == GameCanvas.previousSelection) {
				GameCanvas.graphics.setColor(GameCanvas.backgroundColor);
				GameCanvas.graphics.fillRect(0, y, 176, 12);
				drawProgressBar(tPalette, 0, y, tBarWidth, tInset, false);
				int textId = GameCanvas.stateTable[tStateBase];
				if (GameCanvas.demoFlag) {
					// In the expanded compact form every row shares one entry, so each row's text
					// is the entry's text id plus the row number.
					textId += i;
				}

				GameCanvas.drawText(tStringData[textId], tInset + 12, y + 6, Graphics.VCENTER | Graphics.LEFT);
				if ((GameCanvas.stateTable[tStateBase + 2] & 1) != 0) {
					drawTab(i, 77, 157, y + 3);
					String tValueLabel = null;
					int tValueOffset = GameCanvas.stateTable[tStateBase + 2] >> 11 & 15;
					// A label base of -1 means the value is shown as a number. Otherwise the value
					// picks a string counted from that base.
					if (GameCanvas.stateTable[tStateBase + 1] != -1) {
						tValueLabel = tStringData[GameCanvas.stateTable[tStateBase + 1] + GameCanvas.flagsData[tValueOffset]];
					} else {
						tValueLabel = String.valueOf(GameCanvas.flagsData[tValueOffset]);
					}

					GameCanvas.drawText(tValueLabel, 121, y + 6, Graphics.VCENTER | Graphics.HCENTER);
				}
			}

			// The inset drawn this frame is kept in paletteData, and is 0 for rows that are not
			// selected.
			GameCanvas.paletteData[i] = tInset;
			y += 12;
		}

		if (GameCanvas.menuCount > 10) {
			drawScrollArrows(GameCanvas.menuCount, 166, GameCanvas.menuTop - 8, y, Graphics.LEFT);
		}

	}

	/**
	 * bottomY is used as the y of the lower border, not as a height. Bit 0 of iconFlags adds
	 * the icon at the bottom left and bit 1 adds the rotated icon at the top right.
	 */
	public static final void drawRowBand(int y, int bottomY, byte iconFlags) {
		GameCanvas.graphics.setColor(238, 238, 238);
		GameCanvas.graphics.fillRect(0, y - 3, 176, 1);
		GameCanvas.graphics.fillRect(0, bottomY + 2, 176, 1);
		GameCanvas.graphics.setColor(153, 17, 17);
		GameCanvas.graphics.fillRect(0, y - 2, 176, 2);
		GameCanvas.graphics.fillRect(0, bottomY, 176, 2);
		if ((iconFlags & 1) != 0) {
			GameCanvas.graphics.drawImage(GameCanvas.bandIcons, 0, bottomY + 3, Graphics.BOTTOM | Graphics.LEFT);
		}

		if ((iconFlags & 2) != 0) {
			GameCanvas.graphics.drawRegion(GameCanvas.bandIcons, 0, 0, 12, 12, 3, 164, y - 3, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * imageRoster is a vertical strip of 9-pixel frames, and value picks the frame shown inside the
	 * 16x10 box.
	 */
	public static final void drawColorBox(int x, int y, int value, int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawRect(x, y, 16, 10);
		GameCanvas.graphics.setClip(x + 1, y + 1, 15, 9);
		GameCanvas.graphics.drawImage(GameCanvas.imageRoster, x + 1, y + 1 - value * 9, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.setClip(0, 0, 176, 220);
	}

	/**
	 * panelFlags 4 puts the panel on the left in red and any other value puts it on the right in
	 * blue. It is also used as the text anchor, so it must be a valid Graphics anchor bit.
	 */
	public static final void drawDetailPanel(int side, int y, int panelFlags, boolean teamAtCursor, boolean withStats) {
		int tX = 0;
		int tTextAlign = 0;
		int tColor = 0;
		if (panelFlags == 4) {
			tX = 10;
			tTextAlign = 32;
			tColor = 0xCC0011;
		} else {
			tX = 149;
			tTextAlign = 144;
			tColor = 0x22DDFF;
		}

		int tPackedStats = 0;
		String tTeamName;
		if (teamAtCursor) {
			drawColorBox(tX, y, GameCanvas.teamData[GameCanvas.menuSelection * 5 + 1], 0x777777);
			tTeamName = GameCanvas.teamNames[(GameCanvas.menuSelection << 1) + 1];
			tPackedStats = GameCanvas.teamData[GameCanvas.menuSelection * 5 + 3];
		} else {
			GameCanvas.graphics.drawImage(side == 0 ? GameCanvas.imageFlagA : GameCanvas.imageFlagB, tX, y, Graphics.TOP | Graphics.LEFT);
			tTeamName = GameCanvas.shortNames[(side << 1) + 1];
			tPackedStats = GameCanvas.teamSlots[side][3];
		}

		GameCanvas.drawText(tTeamName, tTextAlign, y + 5, Graphics.VCENTER | panelFlags);
		if (withStats) {
			int tStats = tPackedStats;
			GameCanvas.graphics.setColor(tColor);
			// Five stats are packed as 4-bit fields and mapped to radius 3 * v + 19, which ranges
			// from 19 to 64. radarAxes holds axis directions scaled by 64, hence the >> 6. The
			// walk starts from axis 4 so that the last line closes the polygon.
			int tStatValue = 3 * (tStats >> 16 & 15) + 19;
			int tLastX = 88 + (tStatValue * GameCanvas.radarAxes[4][1] >> 6);
			int tLastY = 81 + (tStatValue * GameCanvas.radarAxes[4][2] >> 6);

			for (int i = 0; i < 5; ++i) {
				tStatValue = 3 * (tStats >> (i << 2) & 15) + 19;
				int tX2 = 88 + (tStatValue * GameCanvas.radarAxes[i][1] >> 6);
				int tY2 = 81 + (tStatValue * GameCanvas.radarAxes[i][2] >> 6);
				GameCanvas.graphics.drawLine(tLastX, tLastY, tX2, tY2);
				tLastX = tX2;
				tLastY = tY2;
			}
		}

	}

	public static final void drawFrame(int x, int y, int width, int height) {
		GameCanvas.graphics.setColor(34, 34, 34);
		GameCanvas.graphics.fillRect(x, y, width, height);
		GameCanvas.graphics.setColor(238, 238, 238);
		GameCanvas.graphics.drawRect(x - 2, y - 3, width + 3, height + 5);
		GameCanvas.graphics.setColor(204, 0, 17);
		GameCanvas.graphics.drawRect(x - 1, y - 2, width + 1, height + 3);
		GameCanvas.graphics.fillRect(x - 1, y - 1, width + 1, 1);
		GameCanvas.graphics.fillRect(x - 1, y + height, width + 1, 1);
	}

	public static final void drawRadarChart() {
		GameCanvas.graphics.drawImage(GameCanvas.imageRadarChart, 88, 81, Graphics.VCENTER | Graphics.HCENTER);

		for (int i = 0; i < 5; ++i) {
			GameCanvas.drawText(GameCanvas.stringTable[GameCanvas.radarAxes[i][0]], 88 + GameCanvas.radarAxes[i][1] + GameCanvas.radarAxes[i][3], 81 + GameCanvas.radarAxes[i][2] + GameCanvas.radarAxes[i][4], Graphics.BOTTOM | Graphics.HCENTER);
		}

	}

	private static void drawComparison(UnitSprite aPrevPlayer, UnitSprite aCurrentPlayer) {
		// When this holds, the third axis shows stats[5] and label 50 instead of the usual third
		// stat.
		boolean vKeeperStats = (aPrevPlayer != null && (aPrevPlayer.playerIndex == 0 || ((aCurrentPlayer == null || aCurrentPlayer == aPrevPlayer) && aPrevPlayer.playerIndex >= 11 && aPrevPlayer.roleMask == 1))) || (aCurrentPlayer != null && (aCurrentPlayer.playerIndex == 0 || (aPrevPlayer == null && aCurrentPlayer.playerIndex >= 11 && aCurrentPlayer.roleMask == 1)));
		GameCanvas.graphics.drawImage(GameCanvas.imageComparisonChart, 145, 100, Graphics.VCENTER | Graphics.HCENTER);

		for (int i = 0; i < 5; ++i) {
			int tLabelId;
			if (i == 2 && vKeeperStats) {
				tLabelId = 50;
			} else {
				tLabelId = GameCanvas.radarAxes[i][0];
			}

			GameCanvas.drawText(GameCanvas.stringTable[tLabelId], 145 + GameCanvas.radarAxes[i][5] + GameCanvas.radarAxes[i][7], 100 + GameCanvas.radarAxes[i][6] + GameCanvas.radarAxes[i][8], Graphics.BOTTOM | Graphics.HCENTER);
		}

		UnitSprite tUnit = aPrevPlayer;
		GameCanvas.graphics.setColor(221, 0, 17);

		// Draws the previous unit's polygon first, then the current one in the highlight colour.
		while (true) {
			if (tUnit != null) {
				int tStatValue = 3 * tUnit.stats[4] + 19;
				int tLastX = 145 + (tStatValue * GameCanvas.radarAxes[4][5] >> 6);
				int tLastY = 100 + (tStatValue * GameCanvas.radarAxes[4][6] >> 6);

				for (int i = 0; i < 5; ++i) {
					byte tStatValue2;
					if (i == 2 && vKeeperStats) {
						tStatValue2 = tUnit.stats[5];
					} else {
						tStatValue2 = tUnit.stats[i];
					}

					int tStatScaled = 3 * tStatValue2 + 19;
					int tX2 = 145 + (tStatScaled * GameCanvas.radarAxes[i][5] >> 6);
					int tY2 = 100 + (tStatScaled * GameCanvas.radarAxes[i][6] >> 6);
					GameCanvas.graphics.drawLine(tLastX, tLastY, tX2, tY2);
					tLastX = tX2;
					tLastY = tY2;
				}
			}

			if (tUnit == aCurrentPlayer) {
				return;
			}

			tUnit = aCurrentPlayer;
			GameCanvas.graphics.setColor(GameCanvas.highlightColor);
		}

	}

	/**
	 * centerX and centerY are the centre of the pitch drawing. The four drawRegion
	 * calls mirror one 38x25 quarter into a full shape. formation holds 11 triples of (dx, dy,
	 * colour), and secondSide mirrors dx and reads players from 16 onward.
	 */
	public static final void drawFormation(int[] formation, int centerX, int centerY, int blinkMask, boolean secondSide) {
		GameCanvas.graphics.drawRegion(GameCanvas.imageFormationPitch, 0, 0, 38, 25, 0, centerX + 1, centerY + 1, Graphics.BOTTOM | Graphics.RIGHT);
		GameCanvas.graphics.drawRegion(GameCanvas.imageFormationPitch, 0, 0, 38, 25, 2, centerX, centerY + 1, Graphics.BOTTOM | Graphics.LEFT);
		GameCanvas.graphics.drawRegion(GameCanvas.imageFormationPitch, 0, 0, 38, 25, 1, centerX + 1, centerY, Graphics.TOP | Graphics.RIGHT);
		GameCanvas.graphics.drawRegion(GameCanvas.imageFormationPitch, 0, 0, 38, 25, 3, centerX, centerY, Graphics.TOP | Graphics.LEFT);
		int tPlayerBase;
		if (!secondSide) {
			tPlayerBase = 0;
		} else {
			tPlayerBase = 16;
		}

		int tIconIdx = 0;

		for (int i = 0; i < 11; ++i) {
			int tOffsetX = centerX - 3;
			if (secondSide) {
				tOffsetX -= formation[tIconIdx++];
			} else {
				tOffsetX += formation[tIconIdx++];
			}

			int tOffsetY = centerY - 3 - formation[tIconIdx++];
			int tIconVariant;
			// When bit i of blinkMask is set, that icon blinks to variant 4 in step with bit 2 of
			// frameCounter.
			if ((GameCanvas.frameCounter & 4) != 0 || (blinkMask & 1 << i) == 0) {
				tIconVariant = GameCanvas.roleGroup(formation[tIconIdx]);
			} else {
				tIconVariant = 4;
			}

			++tIconIdx;
			GameCanvas.graphics.setClip(tOffsetX, tOffsetY, 7, 7);
			GameCanvas.graphics.drawImage(GameCanvas.imageRoleMarkers, tOffsetX - tIconVariant * 7, tOffsetY, Graphics.TOP | Graphics.LEFT);
			if (GameCanvas.players[tPlayerBase + i].inactive) {
				GameCanvas.graphics.setColor(0, 0, 0);
				GameCanvas.graphics.drawLine(tOffsetX, tOffsetY, tOffsetX + 7, tOffsetY + 7);
			}
		}

		GameCanvas.graphics.setClip(0, 0, 176, 220);
	}

	private static void drawRoleBadge(int roleMask, int x, int y) {
		GameCanvas.graphics.setColor(51, 68, 51);
		GameCanvas.graphics.fillRect(x, y, 22, 12);
		GameCanvas.graphics.setColor(GameCanvas.roleColors[GameCanvas.roleGroup(roleMask)]);
		GameCanvas.graphics.fillRect(x, y + 10, 22, 2);
		GameCanvas.drawText(GameCanvas.stringTable[GameCanvas.roleLabelId(roleMask)], x + 11, y + 6, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * This moves through 16 rows with an 11-row window. Moving up from the first row wraps to row
	 * 15 with window 5 to 16, and moving down from the last row wraps back to 0 to 11.
	 */
	public static final void advanceSelection() {
		if ((GameCanvas.inputHistory[4] & 0x201) != 0) {
			--GameCanvas.menuSelection;
			if (GameCanvas.menuSelection < GameCanvas.scrollStart) {
				if (GameCanvas.scrollStart > 0) {
					--GameCanvas.scrollStart;
					--GameCanvas.scrollEnd;
				} else {
					GameCanvas.scrollEnd = 16;
					GameCanvas.scrollStart = 5;
					GameCanvas.menuSelection = GameCanvas.scrollEnd - 1;
				}
			}
		} else if ((GameCanvas.inputHistory[4] & 0x8002) != 0) {
			++GameCanvas.menuSelection;
			if (GameCanvas.menuSelection >= GameCanvas.scrollEnd) {
				if (GameCanvas.scrollEnd < 16) {
					++GameCanvas.scrollStart;
					++GameCanvas.scrollEnd;
				} else {
					GameCanvas.scrollStart = 0;
					GameCanvas.scrollEnd = 11;
					GameCanvas.menuSelection = 0;
				}
			}
		}

	}

	public static final void drawSquadPanel(boolean vSwapScreen) {
		int i;
		if (GameCanvas.dirtyFlags != 0) {
			drawTitleBar(18, 17, 23);
			drawDetailPanel(0, 20, 8, false, false);
			GameCanvas.graphics.setColor(238, 238, 238);
			GameCanvas.graphics.fillRect(3, 72, 111, 134);
			drawScrollArrows(16, 110, 64, 206, Graphics.RIGHT);
			drawFrame(116, 75, 57, 50);
			if (vSwapScreen && GameCanvas.pendingIndex != -1) {
				drawComparison(GameCanvas.players[GameCanvas.pendingIndex], GameCanvas.players[GameCanvas.menuSelection]);
			} else {
				drawComparison(null, GameCanvas.players[GameCanvas.menuSelection]);
			}

			GameCanvas.graphics.setColor(204, 204, 204);
			GameCanvas.graphics.fillRect(128, 146, 33, 58);
			GameCanvas.graphics.setColor(238, 238, 238);
			GameCanvas.graphics.drawRect(128, 145, 32, 59);
			i = 148;
			drawRoleBadge(GameCanvas.players[GameCanvas.menuSelection].roleMask, 133, i);

			int tBit = 0;
			int tSlotCount = 0;

			// Shows up to three further role bits, padding with empty slots.
			while (tSlotCount < 3) {
				int tRoleBit;
				if (tBit >= 8) {
					i += 14;
					GameCanvas.graphics.setColor(119, 119, 119);
					GameCanvas.graphics.fillRect(133, i, 22, 12);
					++tSlotCount;
				} else {
					tRoleBit = GameCanvas.players[GameCanvas.menuSelection].secondaryRoles & 1 << tBit;
					if (tRoleBit != 0) {
						i += 14;
						drawRoleBadge(tRoleBit, 133, i);
						++tSlotCount;
					}
				}

				++tBit;
			}
		}

		i = 73;

		for (int tRowIndex = GameCanvas.scrollStart; tRowIndex < GameCanvas.scrollEnd; ++tRowIndex) {
			if (GameCanvas.dirtyFlags != 0) {
				int tRowBgColor = 0x777777;
				if ((tRowIndex & 1) != 0) {
					tRowBgColor = 0x444444;
				}

				int tRowFgColor;
				if (GameCanvas.menuSelection != tRowIndex) {
					if (vSwapScreen && GameCanvas.pendingIndex == tRowIndex) {
						tRowFgColor = 0xDD0011;
					} else if ((tRowIndex & 1) != 0) {
						// Rows 0 to 10 and rows from 11 on use different tints.
						if (tRowIndex < 11) {
							tRowFgColor = 0x777777;
						} else {
							tRowFgColor = 0x668866;
						}
					} else if (tRowIndex < 11) {
						tRowFgColor = 0xCCCCCC;
					} else {
						tRowFgColor = 0x99DD88;
					}
				} else {
					tRowFgColor = GameCanvas.highlightColor;
					UnitSprite tPartner;
					if (vSwapScreen && (tPartner = GameCanvas.players[GameCanvas.menuSelection].substitutionPartner) != null) {
						GameCanvas.graphics.setColor(238, 238, 238);
						GameCanvas.graphics.fillRect(79, 47, 95, 14);
						drawRoleBadge(tPartner.roleMask, 80, 48);
						if (GameCanvas.menuSelection < 11) {
							GameCanvas.graphics.setColor(153, 221, 136);
						} else {
							GameCanvas.graphics.setColor(204, 204, 204);
						}

						GameCanvas.graphics.fillRect(103, 48, 70, 12);
						GameCanvas.drawText(tPartner.name, 138, 54, Graphics.VCENTER | Graphics.HCENTER);
					}
				}

				GameCanvas.graphics.setColor(tRowBgColor);
				GameCanvas.graphics.fillRect(4, i, 11, 12);
				if (tRowIndex < 11) {
					drawRoleBadge(GameCanvas.formationLayoutA[tRowIndex * 3 + 2], 16, i);
				} else {
					drawRoleBadge(GameCanvas.players[tRowIndex].roleMask, 16, i);
				}

				GameCanvas.graphics.setColor(tRowFgColor);
				GameCanvas.graphics.fillRect(39, i, 74, 12);
				GameCanvas.drawText(GameCanvas.players[tRowIndex].name, 42, i + 6, Graphics.VCENTER | Graphics.LEFT);
			}

			if (vSwapScreen) {
				byte tStatusFlags = GameCanvas.players[tRowIndex].cardFlags;
				int tMarkers;
				// Bits of tMarkers drive the markers below. Bits 1 and 2 show the first
				// marker, red if bit 1 is set and yellow otherwise, and bit 0 makes it blink. Bit
				// 4 shows the second marker and bit 3 makes it blink. For example, 29 shows both
				// markers blinking and 4 shows a steady yellow one.
				if (tStatusFlags == 0) {
					tMarkers = 0;
				} else if ((tStatusFlags & 16) != 0) {
					tMarkers = 2;
				} else if ((tStatusFlags & 4) != 0) {
					tMarkers = 3;
				} else if ((tStatusFlags & 3) == 0) {
					tMarkers = 4;
				} else if ((tStatusFlags & 8) != 0) {
					tMarkers = 21;
				} else if ((tStatusFlags & 3) == 3) {
					tMarkers = 29;
				} else {
					tMarkers = 5;
				}

				if ((tMarkers & 6) != 0) {
					if ((tMarkers & 1) != 0 && (GameCanvas.frameCounter & 6) == 0) {
						GameCanvas.graphics.setColor(0, 0, 0);
					} else if ((tMarkers & 2) != 0) {
						GameCanvas.graphics.setColor(255, 0, 0);
					} else {
						GameCanvas.graphics.setColor(255, 221, 0);
					}

					// (12 - fontLineHeight) >> 1 centres the marker vertically in the 12-pixel
					// row.
					GameCanvas.graphics.fillRect(105, i + (12 - GameCanvas.fontLineHeight >> 1), 6, GameCanvas.fontLineHeight);
					GameCanvas.graphics.setColor(0, 0, 0);
					GameCanvas.graphics.drawRect(105, i + (12 - GameCanvas.fontLineHeight >> 1), 5, GameCanvas.fontLineHeight - 1);
				}

				if ((tMarkers & 16) != 0) {
					if ((tMarkers & 8) != 0 && (GameCanvas.frameCounter & 6) == 0) {
						GameCanvas.graphics.setColor(0, 0, 0);
					} else {
						GameCanvas.graphics.setColor(255, 221, 0);
					}

					GameCanvas.graphics.fillRect(103, i + (12 - GameCanvas.fontLineHeight >> 1) + 2, 6, GameCanvas.fontLineHeight);
					GameCanvas.graphics.setColor(0, 0, 0);
					GameCanvas.graphics.drawRect(103, i + (12 - GameCanvas.fontLineHeight >> 1) + 2, 5, GameCanvas.fontLineHeight - 1);
				}
			}

			i += 12;
		}

	}

	public static final void drawScoreline() {
		drawTitleBar(34, 17, 23);
		drawDetailPanel(0, 36, 4, false, false);
		drawDetailPanel(1, 36, 8, false, false);
		GameCanvas.drawText("-", 88, 41, Graphics.VCENTER | Graphics.HCENTER);
		GameCanvas.setFont(GameCanvas.fontSmall, GameCanvas.charMapB);
		GameCanvas.drawText(String.valueOf(GameEngine.scoreBoard[0]), 83, 41, Graphics.VCENTER | Graphics.RIGHT);
		GameCanvas.drawText(String.valueOf(GameEngine.scoreBoard[1]), 93, 41, Graphics.VCENTER | Graphics.LEFT);
		GameCanvas.setFont(GameCanvas.fontBig, GameCanvas.charMapA);
	}

	public static final void drawTitle(String text, int y) {
		GameCanvas.graphics.setColor(204, 204, 204);
		GameCanvas.graphics.fillRect(0, y, 176, GameCanvas.textBoxHeight);
		drawRowBand(y, y + GameCanvas.textBoxHeight, (byte) 0);
		GameCanvas.drawWrappedText(text, '|', 88, y + (GameCanvas.textBoxHeight >> 1), Graphics.VCENTER | Graphics.HCENTER, -1);
	}

	/**
	 * top is the top y of the row. The return value is the y below the 19-pixel row and its
	 * 1-pixel separator, that is top + 20.
	 */
	public static final int drawRowHeader(int top, int rank, int rightInt, String leftText, String strRight, int leftColor, int rightColor) {
		int i = top;
		GameCanvas.graphics.setColor(leftColor);
		GameCanvas.graphics.fillRect(0, i, 130, 19);
		GameCanvas.graphics.setColor(rightColor);
		GameCanvas.graphics.fillRect(130, i, 46, 19);
		GameCanvas.drawText(rank + " .", 19, i + 9, Graphics.VCENTER | Graphics.RIGHT);
		drawColorBox(24, i + 4, rightInt, 0);
		GameCanvas.drawText(leftText, 49, i + 9, Graphics.VCENTER | Graphics.LEFT);
		GameCanvas.drawText(strRight, 153, i + 9, Graphics.VCENTER | Graphics.HCENTER);
		i += 19;
		GameCanvas.graphics.setColor(34, 34, 34);
		GameCanvas.graphics.fillRect(0, i++, 176, 1);
		return i;
	}

	public static final void drawShootoutScore() {
		if (GameEngine.phase > 3) {
			drawProgressBar(0, 176, 50, 76, 0, true);
			// & 0xff reads the low byte of each score as 0 to 255. In phase 5 the extra scores are
			// added to it.
			int score1 = GameEngine.scoreBoard[2] & 0xff;
			int score2 = GameEngine.scoreBoard[3] & 0xff;
			if (GameEngine.phase == 5) {
				score1 += GameEngine.scoreBoard[4];
				score2 += GameEngine.scoreBoard[5];
			}

			String s1 = String.valueOf(score1);
			String s2 = String.valueOf(score2);
			String s3 = "-";
			GameCanvas.drawText(s3, 128, 56, Graphics.VCENTER | Graphics.HCENTER);
			GameCanvas.drawText(s1, 128 - 5, 56, Graphics.VCENTER | Graphics.RIGHT);
			GameCanvas.drawText(s2, 128 + 5, 56, Graphics.VCENTER | Graphics.LEFT);
			// The brackets are placed just outside each score's measured width, so they keep
			// hugging the numbers as those grow.
			GameCanvas.drawText("( ", 128 - 5 - GameCanvas.textHeight(s1), 56, Graphics.VCENTER | Graphics.RIGHT);
			GameCanvas.drawText(" ) " + GameCanvas.stringTable[244], 128 + 5 + GameCanvas.textHeight(s2), 56, Graphics.VCENTER | Graphics.LEFT);
		}

	}
}
