/*
 * Runs a game's four-tab character menu and the small dialogs around it, keeping all menu state in
 * static fields that persist between frames. updateCharacterMenu is called once per frame: it
 * repaints only when needRedraw is set, then reads keys through isKeyPressed and changes tabs,
 * cursors and the hero's stat and equipment tables. A pending prompt, started with showConfirm and
 * read through updateConfirm, takes over the whole frame until it is answered. The buy and sell
 * dialogs read updateMenu the same way and end by setting screenState. The static initialiser sets
 * the tables and default cursors these methods start from.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static int frameCount2;

    public static boolean paused2;

    public static int cursorY;

    public static int[] keyMasks;

    /**
     * Row of levelData and playerStats for the hero shown in the menu.
     */
    public static byte heroIndex;

    public static int stateAfterInit;

    public static int buttonIndexCount;

    // Column of an itemTable2 row that holds the equipped item.
    public static int itemBeastIndex;

    /**
     * One row per equipment slot; the menu walks these rows with listCursor.
     */
    public static int[][] itemTable2;

    public static int itemCount;

    public static int optionIndex;

    public static int cursor;

    // Selected character menu tab.
    public static int credits;

    /**
     * Selected stat row on tab 0, kept within 0 to 3.
     */
    public static int statCursor;

    /**
     * Selected slot row of itemTable2 on tab 1.
     */
    public static int listCursor;

    // True while the content of a tab has the focus instead of the tab bar.
    public static boolean focused;

    /**
     * Switches tab 0 between the four stat rows and the details view.
     */
    public static boolean showDetails;

    /**
     * Selected skill slot, an index into branchTable.
     */
    public static int skillSlot;

    /**
     * Number of listed records above the two-row window, recomputed on every draw.
     */
    public static int recordScroll;

    /**
     * Index into skillList while choosingSkill is set.
     */
    public static int skillCursor;

    public static boolean choosingSkill;

    /**
     * True while tab 1 shows itemList for the slot at listCursor.
     */
    public static boolean inSubMenu;

    /**
     * Selected entry of itemList.
     */
    public static int itemIndex;

    public static int[] itemList;

    public static short animDelay;

    public static short fontScale;

    /**
     * Column of a levelData row passed to listSkills and canLearnSkill and used to pick the class
     * text.
     */
    public static int levelIndex;

    // Column of a levelData row that holds the unspent stat points.
    public static int IDX_BEST;

    /**
     * Per-hero bytes; columns 1 to 4 are the four stats shown and raised on tab 0.
     */
    public static byte[][] levelData;

    /**
     * First itemList entry shown; the key handlers keep itemIndex within visibleRows of it.
     */
    public static int listOffset;

    /**
     * Item of the open buy or sell dialog, -1 when none is open.
     */
    public static int chosenItemId;

    public static int visibleRows;

    public static int[] skillList;

    /**
     * Set when points were spent since the stat content was entered, so leaving it asks first.
     */
    public static boolean statsChanged;

    /**
     * Negative count of points put into each stat row, used to undo them on cancel.
     */
    public static int[] pendingCosts;

    /**
     * Selected record on tab 3, counted among the listed records only.
     */
    public static int cameraX;

    /**
     * Text id of the open prompt, -1 when none is open.
     */
    public static int cameraY;

    /**
     * Mode of the open prompt, compared against confirmCode and animStep.
     */
    public static int focusIndex;

    public static boolean awaitingConfirm;

    public static int confirmCode;

    public static int animStep;

    public static byte[][] branchTable;

    /**
     * Fallback numbers shown by drawRecordDetail, indexed by record.
     */
    public static final int[] charSpacing = {1, 1, 1, 1, 1, 8, 1, 1, 1, 5, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2};

    /**
     * One entry per record: -1 hides it, -2 draws it in another text style, and zero or more is a
     * count shown in its detail.
     */
    public static byte[] buttonStates;

    /**
     * Number of listed records, the upper bound for cameraX.
     */
    public static int completedCount;

    public static int menuTopY;

    public static int keyCodeExit;

    public static int footerY;

    public static int bottomY;

    /**
     * Set to leave the character menu or to open a dialog.
     */
    public static int screenState;

    public static int actionCount;

    public static Sprite[] sprites;

    public static Player2 player;

    /**
     * Set by any change that needs the menu panel repainted.
     */
    public static boolean needRedraw;

    public static String[] playerNames;

    /**
     * Index into playerNames for the name shown on tab 0.
     */
    public static byte debugFlag;

    public static short[][] playerStats;

    public static GameCanvas game;

    public static boolean canPaint;

    /**
     * Asks whether to sell chosenItemId, showing half the item price when credits is 5 and 30
     * percent otherwise; a price of 100 shows 50 or 30. A result of 1 calls sellItem and rebuilds
     * itemList for the type at listCursor, a result of 0 just closes, and both return screenState
     * to 36 or 33. Any other result keeps the dialog open for the next frame.
     */
    private static void showEquipDialog(Graphics graphics) {
        int r;
        if ((r = updateMenu(graphics, ((new StringBuffer().append((credits == 5) ? getString(1205) : getString(1211)).append(" ").append(getString(getItemNameId(chosenItemId))).append(" ").append(getString(1265)).append(" ").append((credits == 5) ? (getItemPrice(chosenItemId) >> 1) : ((getItemPrice(chosenItemId) * 30) / 100)).append(" ").append(getString(1143))).append("?").toString()), (credits == 5) ? 1205 : 1211, 1004)) == 0 || r == 1) {
            if (r == 1) {
                sellItem(chosenItemId, credits == 5);
                chosenItemId = -1;
                // A null list closes the submenu, so the next frame does not index an empty
                // itemList.
                itemList = listItemsOfType(listCursor, credits != 4);
                if (itemList == null) {
                    inSubMenu = false;
                }
                resetScroll();
            }
            if (credits == 5) {
                screenState = 36;
            } else {
                screenState = 33;
            }
            requestRedraw();
        }
    }

    /**
     * Same flow as the sale prompt, but at the full item price and calling buyItem on acceptance;
     * both answers return to screenState 36.
     */
    private static void showRemoveDialog(Graphics graphics) {
        int r;
        if ((r = updateMenu(graphics, (new StringBuffer().append(getString(1204)).append(" ").append(getString(getItemNameId(chosenItemId))).append(" ").append(getString(1265)).append(" ").append(getItemPrice(chosenItemId)).append(" ").append(getString(1143)).append("?").toString()), 1204, 1004)) == 1 || r == 0) {
            if (r == 1) {
                buyItem(chosenItemId);
                chosenItemId = -1;
            }
            screenState = 36;
            requestRedraw();
        }
    }

    /**
     * Gives the focus back to the tab bar and zeroes statCursor, listCursor and cameraX, so
     * re-entering any tab starts at its first row. Other cursors such as skillSlot and itemIndex
     * are kept.
     */
    private static void resetMenuFocus() {
        focused = false;
        statCursor = 0;
        listCursor = 0;
        cameraX = 0;
        playSound(16);
        requestRedraw();
    }

    /**
     * Per-frame handler of the menu tabs selected by credits: 0 draws stats, 1 equipment slots, 2
     * skills and 3 records. A pending prompt is handled first and returns early, so no menu keys
     * are read while it shows. The panel is drawn only when needRedraw is set, while the soft keys
     * and hints are drawn every frame. With focused false the keys cycle tabs; with focused true
     * they go to the tab's content.
     */
    private static void updateCharacterMenu(Graphics graphics) {
        if (awaitingConfirm) {
            // confirmCode marks the prompt about unsaved stat changes, which can be accepted;
            // animStep marks an information prompt drawn without the accept key.
            if (focusIndex == confirmCode) {
                int result;
                // Accepting keeps the spent points and only clears the pending record.
                if ((result = updateConfirm(graphics, true)) == 1) {
                    statsChanged = false;
                    for (int i = 0; i < pendingCosts.length; i++) {
                        pendingCosts[i] = 0;
                    }
                    resetMenuFocus();
                    return;
                }
                if (result == 0) {
                    // Give back the points spent since the menu was opened.
                    statsChanged = false;
                    // pendingCosts holds negative counts, so adding it lowers each stat and
                    // subtracting it refunds the points: after two points go into stat 0,
                    // pendingCosts[0] is -2, the stat drops by 2 and column IDX_BEST rises by 2.
                    for (int i = 0; i < pendingCosts.length; i++) {
                        levelData[GameCanvas.heroIndex][i + 1] += pendingCosts[i];
                        levelData[GameCanvas.heroIndex][IDX_BEST] -= pendingCosts[i];
                        pendingCosts[i] = 0;
                    }
                    // Stats are recomputed by updateStats after the refund, as after every change
                    // to levelData in this menu.
                    updateStats();
                    resetMenuFocus();
                    return;
                }
            } else if (focusIndex == animStep) {
                updateConfirm(graphics, false);
            }
            // An information prompt, or a prompt still waiting for an answer, ends the frame here.
            return;
        }
        // Cleared before drawing, so the panel is painted once per change; handlers set it or call
        // requestRedraw after moving a cursor.
        if (needRedraw) {
            needRedraw = false;
            graphics.setClip(0, 0, 128, 160);
            fillGradient(graphics, 0, 0, 128, 160, 2234896, 5391404, false, false);
            drawText(graphics, getString(1104 + credits), 64, 5, 17, 1, 0);
            if (!focused) {
                sprites[28].drawFrame(graphics, 0, 0, 1, 5, 0, 0, 0);
                sprites[28].drawFrame(graphics, 1, 0, 122, 5, 0, 0, 0);
            }
            // While the content has the focus the title frame is skipped and the panel frame stays
            // white; otherwise it is drawn in the darker colour.
            graphics.setColor(16777215);
            if (!focused) {
                graphics.drawRoundRect(6, 2, 113, 14, 6, 6);
                graphics.setColor(2103312);
            }
            graphics.drawRoundRect(2, 18, 124, 125, 10, 10);
            switch (credits) {
                case 0:
                    // The details view shows playerStats columns 22 to 27 under three headings.
                    if (showDetails) {
                        drawText(graphics, getString(1192), 64, 20, 3, 1, 0);
                        drawText(graphics, getString(1268), 5, 30, 6, 0, 8);
                        drawText(graphics, new StringBuffer().append("").append(playerStats[GameCanvas.heroIndex][25]).toString(), 113, 30, 10, 0, 8);
                        drawText(graphics, getString(1194), 5, 40, 6, 0, 8);
                        drawText(graphics, new StringBuffer().append("").append(playerStats[GameCanvas.heroIndex][23]).toString(), 113, 40, 10, 0, 8);
                        drawText(graphics, getString(1195), 64, 49, 3, 1, 0);
                        drawText(graphics, getString(1196), 5, 59, 6, 0, 8);
                        drawText(graphics, new StringBuffer().append("").append(playerStats[GameCanvas.heroIndex][24]).toString(), 113, 59, 10, 0, 8);
                        drawText(graphics, getString(1197), 5, 69, 6, 0, 8);
                        drawText(graphics, new StringBuffer().append("").append(playerStats[GameCanvas.heroIndex][22]).toString(), 113, 69, 10, 0, 8);
                        drawText(graphics, getString(1199), 64, 78, 3, 1, 0);
                        drawText(graphics, getString(1200), 5, 88, 6, 0, 8);
                        drawText(graphics, new StringBuffer().append("").append(playerStats[GameCanvas.heroIndex][26]).toString(), 113, 88, 10, 0, 8);
                        drawText(graphics, getString(1201), 5, 98, 6, 0, 8);
                        drawText(graphics, new StringBuffer().append("").append(playerStats[GameCanvas.heroIndex][27]).toString(), 113, 98, 10, 0, 8);
                    } else {
                        drawText(graphics, playerNames[debugFlag].toUpperCase(), 6, 20, 6, 0, 1);
                        drawText(graphics, getString(1144), 90, 20, 3, 0, 1);
                        // The class text id is 1186 plus the hero's levelIndex value, raised by 3
                        // once player.level reaches 10; a value of 1 at level 12 gives id 1190.
                        drawText(graphics,
                                new StringBuffer().append("\n")
                                .append(getString(1186 + levelData[GameCanvas.heroIndex][levelIndex] + (player.level >= 10 ? 3 : 0))).toString(), 90, 20, 3, 0,
                                1);
                        drawText(graphics, new StringBuffer().append(getString(1012)).append(":").toString(), 6, 45, 6, 0, 8);
                        // Shown as current/maximum pairs from playerStats columns 3 and 8, then 4
                        // and 9.
                        drawText(graphics,
                                new StringBuffer().append(playerStats[GameCanvas.heroIndex][3]).append("/").append(playerStats[GameCanvas.heroIndex][8]).toString(),
                                40, 45, 3, 0, 8);
                        drawText(graphics, new StringBuffer().append(getString(1013)).append(":").toString(), 6, 57, 6, 0, 8);
                        drawText(graphics,
                                new StringBuffer().append(playerStats[GameCanvas.heroIndex][4]).append("/").append(playerStats[GameCanvas.heroIndex][9]).toString(),
                                40, 57, 3, 0, 8);
                        sprites[13].drawFrame(graphics, 19, 0, 80, 52, 0, 0, 3);
                        drawText(graphics, new StringBuffer().append("").append(player.level).toString(), 100, 44, 3, 1, 0);
                        // Columns 10 and 11 are shown only below level 30.
                        if (player.level < 30) {
                            drawText(graphics, new StringBuffer().append("").append(getString(1014)).toString(), 90, 57, 3, 0, 8);
                            drawText(graphics,
                                    new StringBuffer().append("\n").append(playerStats[GameCanvas.heroIndex][10]).append("/")
                                    .append(playerStats[GameCanvas.heroIndex][11]).toString(), 90, 57, 3, 0, 8);
                        }
                        // The unspent-points box and the per-row markers appear only while column
                        // IDX_BEST is above zero.
                        if (levelData[GameCanvas.heroIndex][IDX_BEST] > 0) {
                            drawTextBox(graphics, getString(1145), 108, 95, 3, 0, 8, 30, 0, 255);
                            drawText(graphics, new StringBuffer().append("").append(levelData[GameCanvas.heroIndex][IDX_BEST]).toString(), 107, 120, 3, 1,
                                    0);
                        }
                        // Four stat rows 17 pixels apart, using levelData columns 1 to 4, which is
                        // statCursor plus one. The selected row's label is skipped here and
                        // redrawn after the loop in another style while the content has the focus.
                        for (int i = 0; i < 4; i++) {
                            sprites[28].drawFrame(graphics, 7, 0, 6, 86 + i * 17, 0, 0, 6);
                            if (statCursor != i || !focused) {
                                drawText(graphics, getString(1112 + i), 9, 86 + i * 17 - 6 - 0, 6, 0, 4);
                            }
                            drawText(graphics, new StringBuffer().append("").append(levelData[GameCanvas.heroIndex][i + 1]).toString(), 79,
                                    81 + i * 17 - 0, 3, 0, 8);
                            if (levelData[GameCanvas.heroIndex][IDX_BEST] > 0) {
                                sprites[28].drawFrame(graphics, 8, 0, 87, 87 + i * 17, 0, 0, 3);
                            }
                        }
                    }
                    if (focused && !showDetails) {
                        drawText(graphics, getString(1112 + statCursor), 9, 86 + statCursor * 17 - 6 - 0, 6, 0, 1);
                        drawSoftKey(graphics, 2, bottomY);
                    }
                    break;
                case 1:
                    if (!inSubMenu) {
                        drawEquipmentSlots(graphics, false);
                        drawEquipStats(graphics, 17, 130);
                        if (focused) {
                            drawText(graphics, getString(1276), 56, 150, 3, 0, 0);
                        }
                        break;
                    }
                    // The -20 offset is the same one passed to drawItemSelection in the key
                    // handling below.
                    drawItemList(graphics, -20);
                    drawEquipStats(graphics, 17, 120);
                    // itemIndex must be within itemList here; the key handlers keep it there by
                    // wrapping.
                    if (canEquip(itemList[itemIndex])) {
                        drawSoftKey(graphics, 2, keyCodeExit);
                    }
                    break;
                case 2:
                    if (!choosingSkill) {
                        // One icon per branchTable entry, 27 pixels apart, with the highlight
                        // frame drawn first behind the slot at skillSlot.
                        for (int i = 0; i < branchTable.length; i++) {
                            if (i == skillSlot) {
                                sprites[28].drawFrame(graphics, 23, 0, 55 + i * 27, 26, 0, 0, 0);
                            }
                            sprites[28].drawFrame(graphics, getSkillIconFrame(getLearnedSkill(i)), 0, 55 + i * 27, 26, 0, 0, 0);
                        }
                        sprites[28].drawFrame(graphics, 0, 0, 25, 23, 0, 0, 0);
                        sprites[28].drawFrame(graphics, 1, 0, 103, 23, 0, 0, 0);
                        // getLearnedSkill giving -1 shows a fixed hint text instead of a skill
                        // name and description.
                        if (getLearnedSkill(skillSlot) == -1) {
                            drawTextBox(graphics, getString(1266), 64, 97, 3, 0, 8, 123, 0, 255);
                        } else {
                            drawText(graphics, getString(getSkillNameId(getLearnedSkill(skillSlot))), 64, 62, 3, 0, 8);
                            drawTextBox(graphics, getString(getSkillDescriptionId(getLearnedSkill(skillSlot))), 64, 110, 3, 0, 8, 123, 0, 255);
                        }
                        drawText(graphics, getString(1142), 64, 41, 17, 0, 0);
                    }
                    if (choosingSkill) {
                        // learnable picks the header text, 1024 or 1275, the text colours, and
                        // palette 1 of sprites[28] for the icon.
                        boolean learnable = canLearnSkill(levelData[GameCanvas.heroIndex][levelIndex], player.level, skillList[skillCursor]);
                        int textId = 1024;
                        int color = 4;
                        if (!learnable) {
                            textId = 1275;
                            color = 7;
                        }
                        drawTextBox(graphics, getString(textId), 64, 41, 17, 0, color, 123, 0, 255);
                        sprites[28].drawFrame(graphics, 0, 0, 50, 23, 0, 0, 0);
                        sprites[28].drawFrame(graphics, 1, 0, 78, 23, 0, 0, 0);
                        sprites[28].paletteIndex = learnable ? 0 : 1;
                        sprites[28].drawFrame(graphics, getSkillIconFrame(skillList[skillCursor]), 0, 64, 26, 0, 0, 0);
                        drawText(graphics, getString(getSkillNameId(skillList[skillCursor])), 64, 62, 3, 0, 8);
                        drawText(graphics, new StringBuffer().append(getString(1207)).append(": ").append(getSkillCost(skillList[skillCursor])).toString(),
                                64, 72, 3, 0, 4);
                        drawTextBox(graphics, getString(getSkillDescriptionId(skillList[skillCursor])), 64, 110, 3, 0, learnable ? 8 : 6, 123, 0, 255);
                        // paletteIndex lives on the shared sprite, so it is reset to 0 or every
                        // later icon drawn from sprites[28] would keep palette 1.
                        sprites[28].paletteIndex = 0;
                    }
                    break;
                case 3:
                    drawRecordList(graphics);
                    break;
                default:
                    break;
            }
        }
        // This hint and the soft keys sit outside the needRedraw block and are drawn every frame.
        if (credits == 0 && focused) {
            drawText(graphics, getString(showDetails ? 1203 : 1202), 64, 150, 3, 0, 8);
        }
        drawSoftKey(graphics, 0, menuTopY);
        if (!focused) {
            drawSoftKey(graphics, 2, footerY);
        }
        // Mask 32768 backs out one level: from the skill chooser, from the tab bar out of the menu
        // to screenState 2, or from content to the tab bar, asking first when tab 0 has unsaved
        // stat changes. Inside the equipment submenu it is handled further down instead.
        if (isKeyPressed(32768)) {
            if (choosingSkill) {
                choosingSkill = false;
                requestRedraw();
                playSound(16);
            } else if (!focused) {
                playSound(16);
                // Leaving the menu resets the tab to 0 and drops skillList so it is rebuilt on the
                // next visit.
                screenState = 2;
                credits = 0;
                skillList = null;
                resetMenuFocus();
                canPaint = true;
                updateStats();
            } else if (!inSubMenu) {
                if (credits == 0 && statsChanged) {
                    showConfirm(1259, confirmCode);
                } else {
                    resetMenuFocus();
                }
                requestRedraw();
                playSound(16);
            }
        }
        if (!focused) {
            // Tabs wrap in both directions over 0 to 3.
            if (isKeyPressed(4112)) {
                playSound(17);
                if (credits > 0) {
                    credits--;
                } else {
                    credits = 3;
                }
                requestRedraw();
            } else if (isKeyPressed(8256)) {
                playSound(17);
                if (credits < 3) {
                    credits++;
                } else {
                    credits = 0;
                }
                requestRedraw();
            } else if (isKeyPressed(81952) || isKeyPressed(2304)) {
                playSound(18);
                focused = true;
                if (credits == 1) {
                    resetScroll();
                }
                needRedraw = true;
            }
            // The skill list is built the first time tab 2 is shown and kept until the menu is
            // left.
            if (credits == 2 && skillList == null) {
                skillList = listSkills(levelData[GameCanvas.heroIndex][levelIndex], -1);
                return;
            }
        } else if (focused) {
            if (credits == 0) {
                // Moving up from the first stat row leaves the content, with the same
                // unsaved-changes check as backing out.
                if (isKeyPressed(1028)) {
                    if (!showDetails) {
                        if (statCursor == 0) {
                            if (statsChanged) {
                                showConfirm(1259, confirmCode);
                                requestRedraw();
                            } else {
                                resetMenuFocus();
                            }
                        } else {
                            statCursor--;
                            needRedraw = true;
                            playSound(17);
                        }
                    }
                } else if (isKeyPressed(2304)) {
                    if (!showDetails) {
                        // statCursor may reach 4 here; the check after the key handling wraps it
                        // back to 0.
                        statCursor++;
                        needRedraw = true;
                        playSound(17);
                    }
                } else if (isKeyPressed(16416)) {
                    // Each press moves one unspent point into the selected stat and records it as
                    // -1 in pendingCosts, so a later cancel can undo it.
                    if (levelData[GameCanvas.heroIndex][IDX_BEST] > 0 && !showDetails) {
                        levelData[GameCanvas.heroIndex][statCursor + 1]++;
                        levelData[GameCanvas.heroIndex][IDX_BEST]--;
                        pendingCosts[statCursor]--;
                        playSound(18);
                        statsChanged = true;
                        updateStats();
                        needRedraw = true;
                    }
                } else if (isKeyPressed(1)) {
                    playSound(18);
                    showDetails = !showDetails;
                    requestRedraw();
                } else if (isKeyPressed(65536) && !showDetails) {
                    // Text ids 1260 to 1263 follow statCursor and open as an information prompt
                    // without the accept key.
                    showConfirm(1260 + statCursor, animStep);
                    requestRedraw();
                }
                if (!showDetails && statCursor > 3) {
                    statCursor = 0;
                    return;
                }
            } else if (credits == 1) {
                // In the submenu the selection is drawn every frame, on top of the list painted
                // under needRedraw.
                if (inSubMenu) {
                    drawItemSelection(graphics, -20);
                }
                if (isKeyPressed(1028)) {
                    playSound(17);
                    if (!inSubMenu) {
                        if (listCursor == 0) {
                            resetMenuFocus();
                            requestRedraw();
                            return;
                        }
                        listCursor--;
                        needRedraw = true;
                        return;
                    }
                    itemIndex--;
                    // Moving up from the first item wraps to the last and scrolls so it becomes
                    // the bottom visible row; 7 items with 5 visible rows give itemIndex 6 and
                    // listOffset 2.
                    if (itemIndex < 0) {
                        itemIndex = itemList.length - 1;
                        listOffset = itemList.length - visibleRows;
                    }
                    if (itemIndex < listOffset) {
                        listOffset = itemIndex;
                    }
                    needRedraw = true;
                    return;
                }
                if (isKeyPressed(2304)) {
                    playSound(17);
                    if (!inSubMenu) {
                        listCursor++;
                        // Slot rows wrap over the rows of itemTable2.
                        if (listCursor > itemTable2.length - 1) {
                            listCursor = 0;
                        }
                        needRedraw = true;
                        return;
                    }
                    itemIndex++;
                    // Moving down past the last item wraps to the top; otherwise the window
                    // scrolls one row once itemIndex reaches listOffset plus visibleRows.
                    if (itemIndex > itemList.length - 1) {
                        itemIndex = 0;
                        listOffset = 0;
                    }
                    if (itemIndex >= listOffset + visibleRows) {
                        listOffset++;
                    }
                    needRedraw = true;
                    return;
                }
                if (isKeyPressed(16416)) {
                    playSound(18);
                    if (inSubMenu) {
                        // Confirming the item already in the slot's equipped column unequips it;
                        // any other item is equipped.
                        if (itemTable2[listCursor][itemBeastIndex] == itemList[itemIndex]) {
                            unequipItem(itemList[itemIndex]);
                        } else {
                            equipItem(itemList[itemIndex]);
                        }
                        inSubMenu = false;
                        requestRedraw();
                        return;
                    }
                    // A null result leaves the submenu closed.
                    itemList = listItemsOfType(listCursor, true);
                    if (itemList != null) {
                        inSubMenu = true;
                        resetScroll();
                    }
                    requestRedraw();
                    return;
                }
                if (isKeyPressed(1)) {
                    if (focused && !inSubMenu) {
                        playSound(18);
                        // Mask 1 on the slot list fills every slot at once through autoEquip.
                        autoEquip();
                        requestRedraw();
                        System.out.println("Auto equip item--------------------------------Done");
                        return;
                    }
                } else if (isKeyPressed(65536)) {
                    if (inSubMenu) {
                        if (itemList == null) {
                            return;
                        }
                        if (credits == 4 && !isUsable(itemList[itemIndex])) {
                            return;
                        }
                        // The item is stored in chosenItemId and actionCount set to 1 before
                        // screenState switches to the dialog; items that canEquip rejects open
                        // nothing.
                        actionCount = 1;
                        if (credits == 4) {
                            playSound(18);
                            screenState = 38;
                        } else {
                            if (!canEquip(itemList[itemIndex])) {
                                return;
                            }
                            playSound(18);
                            screenState = 37;
                        }
                        chosenItemId = itemList[itemIndex];
                        requestRedraw();
                        return;
                    }
                } else if (isKeyPressed(32768)) {
                    // Backing out of the submenu also drops itemList, which is rebuilt on the next
                    // selection.
                    playSound(16);
                    inSubMenu = false;
                    itemList = null;
                    requestRedraw();
                    return;
                }
            } else if (credits == 2) {
                // These masks move skillCursor through skillList while choosing and skillSlot
                // through the slots otherwise, wrapping at both ends.
                if (isKeyPressed(4112)) {
                    playSound(17);
                    if (choosingSkill) {
                        skillCursor--;
                        if (skillCursor < 0) {
                            skillCursor = skillList.length - 1;
                        }
                    } else {
                        skillSlot--;
                        if (skillSlot < 0) {
                            skillSlot = branchTable.length - 1;
                        }
                    }
                    needRedraw = true;
                    return;
                }
                if (isKeyPressed(8256)) {
                    playSound(17);
                    if (choosingSkill) {
                        skillCursor++;
                        skillCursor %= skillList.length;
                    } else {
                        skillSlot++;
                        skillSlot %= branchTable.length;
                    }
                    needRedraw = true;
                    return;
                }
                if (isKeyPressed(1028)) {
                    resetMenuFocus();
                    choosingSkill = false;
                    return;
                }
                // Mask 262144 opens the chooser; learning then needs the confirm mask and
                // canLearnSkill to accept the hero's levelIndex value, the player level and the
                // highlighted skill.
                if (isKeyPressed(262144)) {
                    playSound(18);
                    choosingSkill = true;
                    requestRedraw();
                    return;
                }
                if (isKeyPressed(16416) && choosingSkill && canLearnSkill(levelData[GameCanvas.heroIndex][levelIndex], player.level, skillList[skillCursor])) {
                    // The chosen skill goes into the current skillSlot and the chooser closes.
                    learnSkill(skillSlot, skillList[skillCursor]);
                    choosingSkill = false;
                    canPaint = true;
                    requestRedraw();
                    playSound(18);
                    return;
                }
            } else if (credits == 3) {
                if (isKeyPressed(1028)) {
                    playSound(17);
                    // Moving up from the first record leaves the content.
                    if (cameraX == 0) {
                        resetMenuFocus();
                    } else {
                        cameraX--;
                        needRedraw = true;
                    }
                } else if (isKeyPressed(2304)) {
                    playSound(17);
                    cameraX++;
                    needRedraw = true;
                }
                // Moving down past completedCount - 1 wraps to 0; with completedCount 0 cameraX
                // stays at 0.
                if (cameraX > completedCount - 1) {
                    cameraX = 0;
                }
            }
        }
    }

    /**
     * Draws a two-row window over the buttonStates entries that are not -1, with cameraX as the
     * selected entry counted among those. The window starts at 0 while cameraX is below 2 and at
     * cameraX - 1 after that, keeping the selection on the lower row: cameraX 3 skips two listed
     * entries, draws the third and fourth, and highlights the fourth. The highlighted entry also
     * gets its detail text through drawRecordDetail.
     */
    private static void drawRecordList(Graphics graphics) {
        int shown = 0;
        int unusedCount = 0;
        int selectedRow;
        if (cameraX < 2) {
            recordScroll = 0;
            selectedRow = cameraX;
        } else {
            recordScroll = cameraX - 2 + 1;
            selectedRow = 1;
        }
        for (int i = 0; i < buttonStates.length; i++) {
            if (buttonStates[i] != -1) {
                if (shown < recordScroll) {
                    shown++;
                    continue;
                }
                String name = getString(1151 + i);
                if (selectedRow == shown - recordScroll) {
                    graphics.setColor(3163474);
                    graphics.fillRect(4, 32 + 20 * selectedRow - 0, 120, 20);
                    drawRecordDetail(graphics, i);
                }
                if (buttonStates[i] == -2) {
                    drawTextBox(graphics, name, 5, 33 + 20 * (shown - recordScroll), 0, 0, 1, 120, 0, 255);
                } else {
                    drawTextBox(graphics, name, 5, 33 + 20 * (shown - recordScroll), 0, 0, 0, 120, 0, 255);
                }
                shown++;
            }
            // Stops once two rows are drawn; the check runs for hidden entries too.
            if (shown - recordScroll == 2) {
                break;
            }
        }
        // Scroll arrows appear only with more than two records; the upper one is hidden on the
        // first record.
        if (completedCount > 2) {
            if (cameraX != 0) {
                sprites[24].drawFrame(graphics, 86, 0, 64, 28, 0, 0, 0);
            }
            sprites[24].drawFrame(graphics, 87, 0, 64, 78, 0, 0, 0);
        }
    }

    /**
     * Draws a divider and the text of record index, from ids starting at 1068. For indices 5, 9,
     * 10 and 30 it adds a number in brackets: the buttonStates value when it is zero or more, else
     * the charSpacing value at the same index, so index 9 with a negative state shows (5).
     */
    private static void drawRecordDetail(Graphics graphics, int index) {
        graphics.setColor(16777215);
        graphics.fillRect(5, 85, 120, 2);
        String text = getString(1068 + index);
        if (index == 5 || index == 9 || index == 10 || index == 30) {
            if (buttonStates[index] >= 0) {
                text = new StringBuffer().append(text).append(" (").append(buttonStates[index]).append(")").toString();
            } else {
                text = new StringBuffer().append(text).append(" (").append(charSpacing[index]).append(")").toString();
            }
        }
        drawTextBox(graphics, text, 64, 123, 3, 0, 8, 120, 0, 255);
    }

    /**
     * Starts a prompt: cameraY keeps the text id and focusIndex the mode that updateCharacterMenu
     * checks each frame.
     */
    private static void showConfirm(int textId, int mode) {
        cameraY = textId;
        awaitingConfirm = true;
        focusIndex = mode;
    }

    /**
     * Ends a prompt; focusIndex -1 matches neither mode.
     */
    private static void clearConfirm() {
        cameraY = -1;
        awaitingConfirm = false;
        focusIndex = -1;
    }

    // Returns 1 when accepted, 0 when cancelled and -1 while still waiting.
    private static int updateConfirm(Graphics graphics, boolean canAccept) {
        if (needRedraw) {
            needRedraw = true;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            sprites[24].drawFrame(graphics, 92, 0, 64, 80, 0, 0, 0);
            drawTextBox(graphics, getString(cameraY), 64, 80, 3, 0, 8, 120, 0, 255);
        }
        drawSoftKey(graphics, 0, menuTopY);
        if (canAccept) {
            drawSoftKey(graphics, 2, footerY);
        }
        // Cancel works even when canAccept is false, so information prompts can still be closed.
        if (isKeyPressed(32768)) {
            requestRedraw();
            clearConfirm();
            playSound(16);
            return 0;
        }
        // Accept needs canAccept; both exits clear the prompt state and request a repaint before
        // returning.
        if (isKeyPressed(65536) && canAccept) {
            playSound(18);
            requestRedraw();
            clearConfirm();
            return 1;
        }
        return -1;
    }

    // Equips in every slot the item with the highest price.
    private static void autoEquip() {
        // Each itemTable2 row is a slot; slots with no candidates keep their current item.
        for (int slot = 0; slot < itemTable2.length; slot++) {
            int[] candidates;
            if ((candidates = listItemsOfType(slot, true)) != null) {
                if (candidates.length == 1) {
                    itemTable2[slot][itemBeastIndex] = candidates[0];
                } else {
                    int bestPrice = getItemPrice(candidates[0]);
                    int bestItem = candidates[0];
                    for (int i = 1; i < candidates.length; i++) {
                        // The strict comparison keeps the earliest candidate when prices are
                        // equal.
                        if (bestPrice < getItemPrice(candidates[i])) {
                            bestPrice = getItemPrice(candidates[i]);
                            bestItem = candidates[i];
                        }
                    }
                    itemTable2[slot][itemBeastIndex] = bestItem;
                }
            }
        }
        updateStats();
    }

    /**
     * Column 9 of a skillTable row is the cost shown in the skill chooser.
     */
    private static int getSkillCost(int skillId) {
        return skillTable[skillId][9];
    }

    static {
        GameCanvas.paused2 = false;
        GameCanvas.cursorY = 0;
        GameCanvas.keyMasks = new int[]{2, 8, 128, 512, 2, 2};
        GameCanvas.heroIndex = 0;
        GameCanvas.stateAfterInit = 1;
        GameCanvas.buttonIndexCount = 5;
        GameCanvas.itemBeastIndex = 3;
        // Six slot rows; column 0 equals the row index and column 3 starts at -1, except the last
        // row, which starts with item 0.
        GameCanvas.itemTable2 = new int[][]{new int[]{0, 9, 1224, -1}, new int[]{1, 10, 1225, -1}, new int[]{2, 12, 1227, -1}, new int[]{3, 13, 1228, -1}, new int[]{4, 16, 1231, -1}, new int[]{5, 17, 1232, 0}};
        GameCanvas.itemCount = 0;
        GameCanvas.optionIndex = 1;
        GameCanvas.cursor = 0;
        GameCanvas.credits = 0;
        GameCanvas.statCursor = 0;
        GameCanvas.listCursor = 0;
        // focused starts true, so the first menu frame opens with the stat content focused rather
        // than the tab bar.
        GameCanvas.focused = true;
        GameCanvas.showDetails = false;
        GameCanvas.skillSlot = 0;
        GameCanvas.recordScroll = 0;
        GameCanvas.skillCursor = 0;
        GameCanvas.choosingSkill = false;
        GameCanvas.inSubMenu = false;
        GameCanvas.itemIndex = 0;
        GameCanvas.itemList = null;
        GameCanvas.animDelay = 5;
        GameCanvas.fontScale = 2;
        GameCanvas.levelIndex = 0;
        GameCanvas.IDX_BEST = 6;
        // levelData starts null and the menu indexes it without a check, so it must be filled
        // before updateCharacterMenu runs.
        GameCanvas.levelData = null;
        GameCanvas.listOffset = 0;
        GameCanvas.chosenItemId = -1;
        GameCanvas.skillList = null;
        GameCanvas.statsChanged = false;
        // One pending entry per stat row, matching statCursor 0 to 3.
        GameCanvas.pendingCosts = new int[4];
        GameCanvas.cameraX = 0;
        GameCanvas.focusIndex = -1;
        GameCanvas.awaitingConfirm = false;
        // confirmCode and animStep must differ, since focusIndex is compared against both.
        GameCanvas.confirmCode = 0;
        GameCanvas.animStep = 1;
        // Two entries give two skill slots; the menu reads only the length.
        GameCanvas.branchTable = new byte[][]{new byte[]{-1, 1}, new byte[]{-1, 1}};
        // All 35 record entries start at -1, so none is listed until set, matching completedCount
        // 0.
        GameCanvas.buttonStates = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        GameCanvas.completedCount = 0;
        // These four values are used here only as the last argument of drawSoftKey.
        GameCanvas.menuTopY = 76;
        GameCanvas.keyCodeExit = 84;
        GameCanvas.footerY = 91;
        GameCanvas.bottomY = 93;
        GameCanvas.screenState = -1;
        GameCanvas.sprites = new Sprite[60];
        GameCanvas.needRedraw = true;
        GameCanvas.playerNames = new String[]{"XXX", "XXX", "XXX", "XXX"};
        GameCanvas.debugFlag = 0;
        // One row of 29 shorts per name, indexed by heroIndex.
        GameCanvas.playerStats = new short[GameCanvas.playerNames.length][29];
        GameCanvas.canPaint = true;
    }

}
