/*
 * Draws and drives a four-tab character menu and its yes/no item prompts on a 400x240 canvas. All
 * state lives in static fields so the routines share it without instances. Each call to
 * drawMainScreen paints the tab contents only while needsRedraw is set, then paints touch buttons
 * and polls keys on every call. Input handlers change cursors, save data and needsRedraw, and
 * request another screen by setting nextScreen. The prompt methods wrap showChoiceDialog, which
 * returns -1 until an option is confirmed, and then act on the item held in currentLevel. saveSlot
 * picks the row of saveData and playerStats that every tab reads and edits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method is static, so all draw and input routines below work on one shared menu
 * state rather than on this canvas instance.
 */
public final class GameState extends Canvas implements Runnable {
    public static int gameMode;
    public static InputHandler input;
    public static boolean paused = false;
    public static boolean exiting = false;
    public static int keyIndex = 0;
    public static int[] keyCodes = {2, 8, 128, 2, 128, 8};
    public static byte saveSlot = 0;
    public static int stepSize = 1;
    public static int tickDelay = 5;
    public static int difficulty = 1;
    public static int equippedColumn = 3;
    /**
     * One row per slot type, indexed by counterT; the down key wraps counterT after
     * itemTable.length - 1, so rows 0 to 5 are reachable, and column 0 equals the row index.
     */
    public static int[][] itemTable = {{0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1},
            {4, 16, 1231, -1}, {5, 17, 1232, 0}};
    public static int screenCount = 3;
    /**
     * Current tab; the tab bar cycles it through 0 to 3, while the prompts and bag code also test
     * for 4 and 5 to pick wording, price and next screen.
     */
    public static int counterR = 0;
    /**
     * Selected stat row on tab 0; it is kept in 0 to 3 by the wrap check after the tab 0 key
     * handling.
     */
    public static int counterS = 0;
    /**
     * Selected itemTable row on tab 1 while the bag is closed.
     */
    public static int counterT = 0;
    /**
     * False while the tab bar has focus, so left and right switch tabs; true while keys act inside
     * the current tab.
     */
    public static boolean contentActive = true;
    public static boolean showDetails = false;
    /**
     * Selected entry of skillSlots on tab 2; it wraps in both directions.
     */
    public static int counterU = 0;
    public static int counterV = 0;
    /**
     * Selected entry of skillChoices while the choice list on tab 2 is open.
     */
    public static int counterW = 0;
    /**
     * On tab 2, true shows the skillChoices list instead of the slot row; the back key closes it
     * before anything else.
     */
    public static boolean listOpen = false;
    /**
     * On tab 1, true shows itemList; it is only set once listItemsOfType has returned a non-null
     * list.
     */
    public static boolean bagOpen = false;
    public static boolean inputConsumed = false;
    /**
     * Cursor into itemList; scrollTop is moved with it so the cursor stays inside the visible
     * window.
     */
    public static int counterX = 0;
    /**
     * Entries for the bag view; null when listItemsOfType finds nothing, and cleared when the bag
     * is closed with the back key.
     */
    public static int[] itemList = null;
    public static short menuRows = 5;
    public static short menuColumns = 2;
    /**
     * Column of a saveData row read as the class value; stat values sit in columns 1 to 4, the
     * free points in pointsColumn and the sprite variant in skinColumn.
     */
    public static int classColumn = 0;
    public static int pointsColumn = 6;
    public static int skinColumn = 11;
    public static byte[][] saveData = (byte[][]) null;
    /**
     * First visible bag row; the cursor code keeps counterX between scrollTop and scrollTop +
     * visibleRows - 1.
     */
    public static int scrollTop = 0;
    /**
     * Holds the item id that the buy and sell prompts act on; it is set just before requesting a
     * prompt screen and reset to -1 after a confirmed buy or sell.
     */
    public static int currentLevel = -1;
    public static int visibleRows;
    /**
     * Filled lazily the first time tab 2 is shown with the tab bar focused, and set back to null
     * when the menu is left, so it is rebuilt for the current class.
     */
    public static int[] skillChoices = null;
    /**
     * True once a free point has been spent since the last confirmation; leaving tab 0 then opens
     * the confirm dialog instead of returning to the tab bar.
     */
    public static boolean isDirty = false;
    /**
     * Per-stat record of spent points, decremented once per point, so it holds minus the points
     * added; the undo path adds it back to the stat and subtracts it from the free points.
     */
    public static int[] keyStates = new int[4];
    public static int page = 0;
    /**
     * Compared with confirmButton and cancelButton to choose which dialog drawMainScreen runs
     * while debugOverlay is set.
     */
    public static int dialogKind = -1;
    /**
     * While true, drawMainScreen only runs the dialog selected by dialogKind and returns before
     * drawing or handling the tabs.
     */
    public static boolean debugOverlay = false;
    public static int confirmButton = 0;
    public static int cancelButton = 1;
    /**
     * Two slots, so counterU only takes 0 and 1; slots are drawn 50 pixels apart starting at x
     * 175.
     */
    public static byte[][] skillSlots = {{-1, 1}, {-1, 1}};
    public static int pageCount = 0;
    public static int tabIcon = 30;
    public static int itemIcon = 42;
    public static int statsIcon = 40;
    /**
     * -1 while no change of screen is requested; handlers store a screen number here instead of
     * switching directly.
     */
    public static int nextScreen = -1;
    /**
     * Highlighted dialog option, 0 or 1; the bag sets it to 1 before a prompt so the second option
     * starts highlighted.
     */
    public static int actionPending;
    public static Sprite[] sprites = new Sprite[60];
    public static GameWorld hero;
    public static Graphics screen;
    /**
     * The tab contents and dialogs repaint only while this is true and clear it at once; handlers
     * set it again after any change.
     */
    public static boolean needsRedraw = true;
    public static String[] playerNames = {"XXX", "XXX", "XXX", "XXX"};
    public static byte classIndex = 0;
    /**
     * One row of 30 values per entry of playerNames, indexed by saveSlot like saveData.
     */
    public static short[][] playerStats = new short[GameState.playerNames.length][30];
    /**
     * Taken modulo the sprite's frame count in drawHud, so it can grow without bound.
     */
    public static int animFrame;
    public static MIDlet midlet;
    public static boolean dirty = true;

    /**
     * Draws the hero in the skin variant stored in the save row, looping the animation by
     * animFrame modulo the frame count, and, while content has focus, an icon with the value of
     * playerStats column 21.
     */
    private static void drawHud(Graphics g, int x, int y) {
        Sprite heroSprite = sprites[0];
        // The sheet is a static shared by all sprites, so it must point at the hero's sheet before
        // this draw.
        Sprite.sheet = hero.sheet;
        heroSprite.setVariant(saveData[saveSlot][skinColumn]);
        heroSprite.drawFrame(screen, 2, animFrame % heroSprite.getFrameCount(2), x, y, 0, 0, 0);
        if (contentActive) {
            sprites[6].drawFrame(screen, 17, 0, 45, 60, 0, 0, 0);
            drawAlignedText(g, "" + playerStats[saveSlot][21], 48, 75, 3, 0, 8);
        }
    }

    /**
     * Returns -1 until the confirm key is pressed, then 1 if the first option is highlighted and 0
     * if the second is. For example with actionPending 1, confirming returns 0. The dialog is
     * painted only when needsRedraw is set, but keys are read on every call.
     */
    private static int showChoiceDialog(Graphics g, String message, int option1Text, int option2Text) {
        if (needsRedraw) {
            needsRedraw = false;

            // Draw dialog background
            g.setColor(0);
            g.fillRect(0, 0, 400, 240);

            // Draw dialog sprite
            sprites[24].drawFrame(g, 92, 0, 200, 120, 0, 0, 0);

            // Draw message text, wrapped to a width of 305
            drawWrappedText(g, message, 200, 65, 17, 1, 0, 305, 0, 255);

            // Draw option buttons, the highlighted one uses frame 70
            sprites[24].drawFrame(g, actionPending == 0 ? 70 : 55, 0, 200, 137, 0, 0, 0);
            sprites[24].drawFrame(g, actionPending == 1 ? 70 : 55, 0, 200, 165, 0, 0, 0);

            // Draw option text
            drawAlignedText(g, lookupString(option1Text), 200, 133, 3, 1, 0);
            drawAlignedText(g, lookupString(option2Text), 200, 164, 3, 1, 0);
        }

        // Handle input
        if (wasKeyPressed(3332)) {
            // Move the highlight to the other option
            playEvent(17);
            // Toggles between the two options: from 1 the increment gives 2 and the modulo gives
            // 0.
            actionPending = ++actionPending % 2;
            markDirty();
        } else if (wasKeyPressed(81952)) {
            // Confirm the highlighted option
            playEvent(18);
            // Marks the key as used so the same press is not handled again after the dialog
            // closes.
            inputConsumed = true;
            return actionPending == 0 ? 1 : 0;
        }

        return -1;  // No selection yet
    }

    /**
     * Builds the question from string ids, the item name and a price: half the item price when
     * counterR is 5, otherwise 30 percent with integer division. For a price of 250 that is 125 or
     * 7500 / 100 = 75. Confirming sells currentLevel; either answer then requests screen 36 when
     * counterR is 5 and screen 33 otherwise.
     */
    private static void drawUpgradePrompt(Graphics g) {
        int result = showChoiceDialog(
            g,
            (counterR == 5
                ? lookupString(1205)
                : lookupString(1211))
            + " "
            + lookupString(getItemNameId(currentLevel))
            + " "
            + lookupString(1265)
            + " "
            + (counterR == 5
                ? getItemPrice(currentLevel) >> 1
                : getItemPrice(currentLevel) * 30 / 100)
            + " "
            + lookupString(1143)
            + "?",
            counterR == 5 ? 1205 : 1211,
            1004
        );

        if (result == 0 || result == 1) {
            if (result == 1) {
                if (counterR == 5) {
                    // The flag passed to sellItem is true only in the counterR 5 case, matching
                    // the half-price figure shown in the question.
                    sellItem(currentLevel, true);
                } else {
                    sellItem(currentLevel, false);
                }

                currentLevel = -1;
                // Rebuilds the list after the sale; when nothing of that type is left the result
                // is null and the bag is closed so it is not drawn from an empty list.
                itemList = listItemsOfType(counterT, counterR != 4);

                if (itemList == null) {
                    bagOpen = false;
                }

                // Puts the cursor and scroll window back at a valid start, since the old counterX
                // may be past the end of the new list.
                resetScroll();
            }

            if (counterR == 5) {
                nextScreen = 36;
            } else {
                nextScreen = 33;
            }

            markDirty();
        }
    }

    /**
     * Asks about buying currentLevel at its full price; confirming buys it and clears
     * currentLevel, and either answer requests screen 36.
     */
    private static void drawBuyPrompt(Graphics g) {
        int result = showChoiceDialog(
            g,
            lookupString(1204)
            + " "
            + lookupString(getItemNameId(currentLevel))
            + " "
            + lookupString(1265)
            + " "
            + getItemPrice(currentLevel)
            + " "
            + lookupString(1143)
            + "?",
            1204,
            1004
        );

        if (result == 1 || result == 0) {
            if (result == 1) {
                buyItem(currentLevel);
                currentLevel = -1;
            }
            nextScreen = 36;
            markDirty();
        }
    }

    /**
     * Hands focus back to the tab bar and zeroes the cursors of tabs 0, 1 and 3; counterU and
     * counterW keep their values.
     */
    private static void resetSelection() {
        contentActive = false;
        counterS = 0;
        counterT = 0;
        page = 0;
        playEvent(16);
        markDirty();
    }

    /**
     * Runs in a fixed order each call: a pending dialog, the tab contents when needsRedraw is set,
     * the touch buttons, the back key, then either tab switching or the keys of the focused tab.
     */
    private static void drawMainScreen(Graphics g) {
        // Confirmation dialog for changed stat points
        if (debugOverlay) {
            // Result 1 keeps the spent points and only clears the undo record; result 0 restores
            // them; -1 leaves the dialog open for the next call.
            if (dialogKind == confirmButton) {
                int result = updateMenu(g, true);
                if (result == 1) {
                    isDirty = false;
                    for (int i = 0; i < keyStates.length; i++) {
                        keyStates[i] = 0;
                    }
                    resetSelection();
                    return;
                }
                if (result == 0) {
                    // Undo the point changes
                    isDirty = false;
                    for (int i = 0; i < keyStates.length; i++) {
                        // Undo trace: two points spent on stat 0 leave keyStates[0] at -2, so
                        // column 1 drops by 2 and the free points rise by 2.
                        saveData[saveSlot][i + 1] += keyStates[i];
                        saveData[saveSlot][pointsColumn] -= keyStates[i];
                        keyStates[i] = 0;
                    }
                    // Derived hero values depend on the stats just restored, so they are
                    // recomputed before focus returns to the tab bar.
                    recalcHeroStats();
                    resetSelection();
                    return;
                }
            } else if (dialogKind == cancelButton) {
                // The result of this dialog is not used here.
                updateMenu(g, false);
            }
            return;
        }

        if (needsRedraw) {
            needsRedraw = false;

            // Resets the clip to the whole 400x240 screen so an earlier clip cannot cut off the
            // gradient and text.
            g.setClip(0, 0, 400, 240);

            fillGradient(g, 0, 0, 400, 240, 2234896, 5391404, false, false);

            // Each tab title is a consecutive string id, so tabs 0 to 3 use ids 1104 to 1107.
            drawAlignedText(g, lookupString(1104 + counterR), 200, 13, 17, 1, 0);

            g.setColor(16777215);
            // The content frame drawn next is white while content has focus; when the tab bar has
            // focus the title gets the white outline and the frame switches to the darker color.
            if (!contentActive) {
                g.drawRoundRect(133, 5, 135, 25, 6, 6);
                g.setColor(2103312);
            }

            g.drawRoundRect(15, 38, 370, 155, 10, 10);

            switch (counterR) {
            case 0:
                // The details page lists playerStats columns 22 to 27 in label and value rows; the
                // normal page shows the class, paired values, level and stats.
                if (showDetails) {
                    drawAlignedText(g, lookupString(1192), 200, 70, 3, 1, 0);
                    drawAlignedText(g, lookupString(1268), 20, 85, 6, 0, 8);
                    drawAlignedText(g, "" + playerStats[saveSlot][25], 380, 85, 10, 0, 8);
                    drawAlignedText(g, lookupString(1194), 20, 95, 6, 0, 8);
                    drawAlignedText(g, "" + playerStats[saveSlot][23], 380, 95, 10, 0, 8);
                    drawAlignedText(g, lookupString(1195), 200, 105, 3, 1, 0);
                    drawAlignedText(g, lookupString(1196), 20, 120, 6, 0, 8);
                    drawAlignedText(g, "" + playerStats[saveSlot][24], 380, 120, 10, 0, 8);
                    drawAlignedText(g, lookupString(1197), 20, 130, 6, 0, 8);
                    drawAlignedText(g, "" + playerStats[saveSlot][22], 380, 130, 10, 0, 8);
                    drawAlignedText(g, lookupString(1199), 200, 140, 3, 1, 0);
                    drawAlignedText(g, lookupString(1200), 20, 155, 6, 0, 8);
                    drawAlignedText(g, "" + playerStats[saveSlot][26], 380, 155, 10, 0, 8);
                    drawAlignedText(g, lookupString(1201), 20, 165, 6, 0, 8);
                    drawAlignedText(g, "" + playerStats[saveSlot][27], 380, 165, 10, 0, 8);
                } else {
                    drawAlignedText(g, playerNames[classIndex].toUpperCase(), 30, 55, 6, 0, 1);

                    drawAlignedText(g, lookupString(1144), 200, 55, 3, 0, 1);

                    // The class line uses id 1186 plus the class value, plus 3 from level 10 on;
                    // class 1 at level 12 gives 1190. The leading newline places it under the
                    // header drawn at the same anchor.
                    drawAlignedText(g, "\n" +
                              lookupString(1186 +
                                  saveData[saveSlot][classColumn] +
                                  (hero.level >= 10 ? 3 : 0)),
                              200, 55, 3, 0, 1);

                    drawAlignedText(g, lookupString(1012) + ":", 30, 70, 6, 0, 8);

                    drawAlignedText(g, playerStats[saveSlot][3] + "/"
                              + playerStats[saveSlot][8],
                              70, 70, 3, 0, 8);

                    drawAlignedText(g, lookupString(1013) + ":", 30, 85, 6, 0, 8);

                    drawAlignedText(g, playerStats[saveSlot][4] + "/"
                              + playerStats[saveSlot][9],
                              70, 85, 3, 0, 8);

                    sprites[13].drawFrame(g, 19, 0, 280, 75, 0, 0, 3);

                    drawAlignedText(g, "" + hero.level, 300, 69, 3, 1, 0);

                    // The pair from columns 10 and 11 is shown only below level 30.
                    if (hero.level < 30) {
                        drawAlignedText(g, "" + lookupString(1014), 200, 85, 3, 0, 8);

                        drawAlignedText(g, "\n" + playerStats[saveSlot][10] + "/"
                                  + playerStats[saveSlot][11],
                                  200, 85, 3, 0, 8);
                    }

                    if (saveData[saveSlot][pointsColumn] > 0) {
                        drawWrappedText(g, lookupString(1145), 340, 120, 3, 0, 8, 50, 0, 255);

                        drawAlignedText(g, "" + saveData[saveSlot][pointsColumn], 340, 145, 3, 1, 0);
                    }

                    // Four stat rows 20 pixels apart from y 125, with values from saveData columns
                    // 1 to 4; the label of the focused row is skipped here and drawn after the
                    // loop with a different last argument.
                    for (int i = 0; i < 4; i++) {
                        sprites[28].drawFrame(g, 7, 0, 100, 125 + i * 20, 0, 0, 6);

                        if (counterS != i || !contentActive) {
                            drawAlignedText(g, lookupString(1112 + i), 105,
                                      125 + i * 20 + 3 - 12, 6, 0, 4);
                        }

                        drawAlignedText(g, "" + saveData[saveSlot][i + 1],
                                  220, 125 + i * 20 - 12, 3, 0, 8);

                        // The sprite beside each row appears only while there are free points to
                        // spend.
                        if (saveData[saveSlot][pointsColumn] > 0) {
                            sprites[28].drawFrame(g, 8, 0, 240, 120 + i * 20, 0, 0, 3);
                        }
                    }
                }

                if (contentActive && !showDetails) {
                    drawAlignedText(g, lookupString(1112 + counterS), 105,
                              125 + counterS * 20 + 3 - 12, 6, 0, 1);
                }

                break;

            case 1:
                if (!bagOpen) {
                    drawSlotList(g, false);
                    drawHud(g, 50, 150);
                    break;
                }
                drawBagList(g, -20);
                drawHud(g, 50, 150);
                if (hasUsableCopy(itemList[counterX])) {
                }
                break;

            case 2:
                if (!listOpen) {
                    // The selected slot gets an extra frame drawn first, so the slot sprite is
                    // painted on top of it.
                    for (int i = 0; i < skillSlots.length; i++) {
                        if (i == counterU) {
                            sprites[28].drawFrame(g, 23, 0, 175 + i * 50, 65, 0, 0, 0);
                        }

                        sprites[28].drawFrame(g, getQuestSprite(getDirState(i)), 0, 175 + i * 50,
                            65, 0, 0, 0);
                    }

                    // -1 from getDirState marks an empty slot, which shows a single message
                    // instead of a name and description.
                    if (getDirState(counterU) == -1) {
                        drawAlignedText(g, lookupString(1266), 200, 140, 3, 0, 8);
                    } else {
                        drawAlignedText(g,
                            lookupString(getQuestX(getDirState(counterU))),
                            200, 105, 3, 0, 8);

                        drawWrappedText(g,
                            lookupString(getQuestY(getDirState(counterU))),
                            200, 160, 3, 0, 8, 360, 0, 255);
                    }

                    drawAlignedText(g, lookupString(1142), 200, 90, 17, 0, 0);
                }

                if (listOpen) {
                    // Whether the highlighted choice is allowed for this class and level picks the
                    // header message, its color, the sprite palette and the description color.
                    boolean available = isQuestAtLevel(
                        saveData[saveSlot][classColumn],
                        hero.level,
                        skillChoices[counterW]
                    );

                    int messageId = 1024;
                    int color = 4;

                    if (!available) {
                        messageId = 1275;
                        color = 7;
                    }

                    drawWrappedText(g, lookupString(messageId), 200, 90, 17, 0, color, 360, 0, 255);

                    sprites[28].palette = available ? 0 : 1;
                    sprites[28].drawFrame(g, getQuestSprite(skillChoices[counterW]), 0, 200, 65, 0, 0, 0);

                    drawAlignedText(g, lookupString(getQuestX(skillChoices[counterW])), 200, 105, 3, 0, 8);

                    drawAlignedText(g, lookupString(1207) + ": " +
                              getQuestLevel(skillChoices[counterW]),
                              200, 120, 3, 0, 4);

                    drawWrappedText(g, lookupString(getQuestY(skillChoices[counterW])),
                              200, 160, 3, 0, available ? 8 : 6, 360, 0, 255);

                    // The palette is a field of the shared sprite, so it is set back to 0 to keep
                    // other drawings of sprite 28 unaffected.
                    sprites[28].palette = 0;
                }

                break;

            case 3:
                drawQuestList(g);
                break;

            default:
                break;
            }
        }
        // Everything from here on runs on every call, not only when needsRedraw is set, so the
        // pressed and unpressed button images follow the touch state.
        drawMenuIcon(2, tabIcon);
        if (contentActive && counterR == 0) {
            if (!showDetails) {
                drawMenuIcon(0, statsIcon);
            }

            // Frame 95 is used while input 0 is held and touch is active, frame 94 otherwise.
            if (InputHandler.isHeld(0) && isTouchActive()) {
                sprites[24].drawFrame(g, 95, 0, 200, 220, 0, 0, 3);
            } else {
                sprites[24].drawFrame(g, 94, 0, 200, 220, 0, 0, 3);
            }

            drawAlignedText(g, lookupString(showDetails ? 1203 : 1202), 200, 220, 3, 0, 8);
        }

        if (counterR == 1) {
            if (bagOpen) {
                if (hasUsableCopy(itemList[counterX])) {
                    drawMenuIcon(0, itemIcon);
                }

                // The two images for moving through the list appear only when there is more than
                // one entry to move between.
                if (itemList.length > 1) {
                    if (InputHandler.isHeld(2) && isTouchActive()) {
                        sprites[30].drawImage(screen, 10, 200, 70, 0);
                    } else {
                        sprites[30].drawImage(screen, 9, 200, 70, 0);
                    }

                    if (InputHandler.isHeld(8) && isTouchActive()) {
                        sprites[30].drawImage(screen, 16, 200, 170, 0);
                    } else {
                        sprites[30].drawImage(screen, 15, 200, 170, 0);
                    }
                }
            } else if (contentActive) {
                if (InputHandler.isHeld(0) && isTouchActive()) {
                    sprites[24].drawFrame(g, 95, 0, 200, 220, 0, 0, 3);
                } else {
                    sprites[24].drawFrame(g, 94, 0, 200, 220, 0, 0, 3);
                }

                drawAlignedText(g, lookupString(1276), 200, 220, 3, 0, 0);
            }
        }

        // With the tab bar focused, two image pairs are drawn at the top corners, each switching
        // to its pressed frame while its input is held.
        if (!contentActive) {
            if (InputHandler.isHeld(4) && isTouchActive()) {
                sprites[30].drawImage(screen, 22, 20, 20, 0);
            } else {
                sprites[30].drawImage(screen, 21, 20, 20, 0);
            }

            if (InputHandler.isHeld(6) && isTouchActive()) {
                sprites[30].drawImage(g, 24, 380, 20, 0);
            } else {
                sprites[30].drawImage(g, 23, 380, 20, 0);
            }
        }
        if (listOpen) {
            if (InputHandler.isHeld(4) && isTouchActive()) {
                sprites[30].drawImage(screen, 22, 70, 70, 0);
            } else {
                sprites[30].drawImage(screen, 21, 70, 70, 0);
            }

            if (InputHandler.isHeld(6) && isTouchActive()) {
                sprites[30].drawImage(g, 24, 330, 70, 0);
            } else {
                sprites[30].drawImage(g, 23, 330, 70, 0);
            }
        }
        // The page images of tab 3 appear only when there is more than one page and the tab
        // content has focus.
        if (pageCount > 1 && counterR == 3 && contentActive) {
            if (InputHandler.isHeld(2) && isTouchActive()) {
                sprites[30].drawImage(screen, 10, 200, 50, 0);
            } else {
                sprites[30].drawImage(screen, 9, 200, 50, 0);
            }

            if (InputHandler.isHeld(8) && isTouchActive()) {
                sprites[30].drawImage(screen, 16, 200, 180, 0);
            } else {
                sprites[30].drawImage(screen, 15, 200, 180, 0);
            }
        }
        // The back key steps out one level at a time: it closes the choice list, or leaves the
        // menu when the tab bar has focus, or returns focus to the tab bar; with the bag open
        // nothing happens here, as the tab 1 handler closes the bag.
        if (wasKeyPressed(32768)) {
            if (listOpen) {
                listOpen = false;
                markDirty();
                playEvent(16);
            } else if (!contentActive) {
                playEvent(16);
                // Leaving the menu requests screen 2, resets the tab and the cached choices, and
                // recomputes hero values after any changes made here.
                nextScreen = 2;
                counterR = 0;
                skillChoices = null;
                resetSelection();
                dirty = true;
                recalcHeroStats();
            } else if (!bagOpen) {
                // Unconfirmed point changes on tab 0 open the confirm dialog instead of leaving
                // straight away.
                if (counterR == 0 && isDirty) {
                    setPendingAction(1259, confirmButton);
                } else {
                    resetSelection();
                }

                markDirty();
                playEvent(16);
            }
        }
        if (!contentActive) {
            // Switch between the tabs
            if (wasKeyPressed(4112)) {
                playEvent(17);
                inputConsumed = true;

                // Tabs wrap: going left from 0 gives 3 and going right from 3 gives 0.
                if (counterR > 0) {
                    counterR--;
                } else {
                    counterR = 3;
                }

                markDirty();
            }
            else if (wasKeyPressed(8256)) {
                playEvent(17);
                inputConsumed = true;

                if (counterR < 3) {
                    counterR++;
                } else {
                    counterR = 0;
                }

                markDirty();
            }
            // The choice list for tab 2 is built once for the current class; returning skips the
            // rest of this call.
            if (counterR == 2 && skillChoices == null) {
                skillChoices = findQuestIndices(saveData[saveSlot][classColumn], -1);
                counterW = 0;
                return;
            }
        }
        else if (contentActive) {
            if (counterR == 0) {
                if (wasKeyPressed(1028)) {
                    if (!showDetails) {
                        // Moving up from the first stat row hands focus back to the tab bar, going
                        // through the confirm dialog when points have been spent.
                        if (counterS == 0) {
                            if (isDirty) {
                                setPendingAction(1259, confirmButton);
                                markDirty();
                            } else {
                                resetSelection();
                            }
                        } else {
                            counterS--;
                            needsRedraw = true;
                            playEvent(17);
                        }
                    }
                }
                else if (wasKeyPressed(2304)) {
                    if (!showDetails) {
                        // There is no bound here; the check after this key handling wraps 4 back
                        // to 0.
                        counterS++;
                        needsRedraw = true;
                        playEvent(17);
                    }
                }
                else if (wasKeyPressed(16416)) {
                    // Spend a free point on the selected stat
                    if (saveData[saveSlot][pointsColumn] > 0 && !showDetails) {
                        saveData[saveSlot][counterS + 1]++;
                        saveData[saveSlot][pointsColumn]--;
                        keyStates[counterS]--;
                        playEvent(18);
                        isDirty = true;
                        recalcHeroStats();
                        needsRedraw = true;
                    }
                }
                else if (wasKeyPressed(1)) {
                    playEvent(18);
                    showDetails = !showDetails;
                    markDirty();
                }
                else if (wasKeyPressed(65536) && !showDetails) {
                    // Each stat row has its own dialog string, id 1260 plus the row.
                    setPendingAction(1260 + counterS, cancelButton);
                    markDirty();
                }
                // Wraps the stat cursor after moving past the last of the four rows.
                if (!showDetails && counterS > 3) {
                    counterS = 0;
                    return;
                }
            }
            else if (counterR == 1) {
                if (wasKeyPressed(1028)) {
                    playEvent(17);
                    if (!bagOpen) {
                        // Moving up from the first slot row leaves the tab content for the tab
                        // bar.
                        if (counterT == 0) {
                            resetSelection();
                            markDirty();
                            return;
                        }
                        counterT--;
                        needsRedraw = true;
                        return;
                    }
                    counterX--;
                    // Wrapping to the last entry also moves the window so it ends on it; with 8
                    // entries and 5 visible rows, counterX becomes 7 and scrollTop 3.
                    if (counterX < 0) {
                        counterX = itemList.length - 1;
                        scrollTop = Math.max(0, itemList.length - visibleRows);
                    }
                    // Scrolls up one row when the cursor moves above the window.
                    if (counterX < scrollTop) {
                        scrollTop = counterX;
                    }
                    needsRedraw = true;
                    return;
                }
                if (wasKeyPressed(2304)) {
                    playEvent(17);
                    if (!bagOpen) {
                        counterT++;
                        if (counterT > itemTable.length - 1) {
                            counterT = 0;
                        }
                        needsRedraw = true;
                        return;
                    }
                    counterX++;
                    // Wrapping past the last entry returns both the cursor and the window to the
                    // top.
                    if (counterX > itemList.length - 1) {
                        counterX = 0;
                        scrollTop = 0;
                    }
                    // Scrolls down one row when the cursor passes the window; with scrollTop 0 and
                    // 5 visible rows, moving to 5 makes scrollTop 1.
                    if (counterX >= scrollTop + visibleRows) {
                        scrollTop++;
                    }
                    needsRedraw = true;
                    return;
                }
                if (wasKeyPressed(16416)) {
                    playEvent(18);
                    if (bagOpen) {
                        // Confirming the entry already stored in the row's equipped column
                        // unequips it; any other entry is equipped. Either way the bag closes.
                        if (itemTable[counterT][equippedColumn] == itemList[counterX]) {
                            unequipItem(itemList[counterX]);
                        } else {
                            equipItem(itemList[counterX]);
                        }
                        bagOpen = false;
                        inputConsumed = true;
                        markDirty();
                        return;
                    }
                    // With the bag closed, confirm lists the items of the selected row type; if
                    // there are none the bag stays closed.
                    itemList = listItemsOfType(counterT, true);
                    if (itemList != null) {
                        bagOpen = true;
                        inputConsumed = true;
                        resetScroll();
                    }
                    markDirty();
                    return;
                }
                if (wasKeyPressed(1)) {
                    if (contentActive && !bagOpen) {
                        playEvent(18);
                        // Only available from the slot list, with the bag closed.
                        refreshBestResults();
                        markDirty();
                        System.out.println("Auto equip item--------------------------------Done");
                        return;
                    }
                }
                else if (wasKeyPressed(65536)) {
                    // Opens a prompt for the highlighted entry: screen 38 when counterR is 4 and
                    // canAfford allows it, otherwise screen 37 only if hasUsableCopy is true.
                    if (bagOpen) {
                        if (itemList == null) {
                            return;
                        }

                        if (counterR == 4 && !canAfford(itemList[counterX])) {
                            return;
                        }

                        actionPending = 1;

                        if (counterR == 4) {
                            playEvent(18);
                            nextScreen = 38;
                        } else {
                            if (!hasUsableCopy(itemList[counterX])) {
                                return;
                            }

                            playEvent(18);
                            nextScreen = 37;
                        }

                        // The prompt methods read the chosen item from currentLevel.
                        currentLevel = itemList[counterX];
                        markDirty();
                        return;
                    }
                }
                else if (wasKeyPressed(32768)) {
                    // Closing the bag drops the list so it is rebuilt from the current inventory
                    // next time.
                    playEvent(16);
                    inputConsumed = true;
                    bagOpen = false;
                    itemList = null;
                    markDirty();
                    return;
                }
            }
            else if (counterR == 2) {
                // Left and right move through the choice list while it is open, and through the
                // slots otherwise, wrapping at both ends.
                if (wasKeyPressed(4112)) {
                    playEvent(17);
                    if (listOpen) {
                        counterW--;
                        if (counterW < 0) {
                            counterW = skillChoices.length - 1;
                        }
                    } else {
                        counterU--;
                        if (counterU < 0) {
                            counterU = skillSlots.length - 1;
                        }
                    }
                    needsRedraw = true;
                    return;
                }
                if (wasKeyPressed(8256)) {
                    playEvent(17);
                    if (listOpen) {
                        counterW++;
                        counterW %= skillChoices.length;
                    } else {
                        counterU++;
                        counterU %= skillSlots.length;
                    }
                    needsRedraw = true;
                    return;
                }
                // Leaving tab 2 also closes the choice list so the next visit starts at the slot
                // row.
                if (wasKeyPressed(1028)) {
                    resetSelection();
                    listOpen = false;
                    return;
                }
                if (wasKeyPressed(262144)) {
                    playEvent(18);
                    listOpen = true;
                    markDirty();
                    return;
                }
                // A choice is stored in the selected slot only when it is allowed for the current
                // class and level; unavailable choices leave the list open.
                if (wasKeyPressed(16416) && listOpen &&
                    isQuestAtLevel(
                        saveData[saveSlot][classColumn],
                        hero.level,
                        skillChoices[counterW]
                    )) {
                    setDirState(counterU, skillChoices[counterW]);
                    listOpen = false;
                    // This sets dirty, a flag separate from isDirty, so the point-change confirm
                    // dialog is not triggered by slot changes.
                    dirty = true;
                    markDirty();
                    playEvent(18);
                    return;
                }
            }
            else if (counterR == 3) {
                // Tab 3 draws its scrolling text on every call, not only when needsRedraw is set.
                drawScrollingText(g);

                if (wasKeyPressed(1028)) {
                    playEvent(17);
                    // updateSettings runs before each page change in either direction.
                    updateSettings();

                    // Moving up from the first page returns focus to the tab bar instead of
                    // wrapping.
                    if (page == 0) {
                        resetSelection();
                    } else {
                        page--;
                        needsRedraw = true;
                    }
                }
                else if (wasKeyPressed(2304)) {
                    playEvent(17);
                    updateSettings();
                    page++;
                    needsRedraw = true;
                }
                // Wraps to the first page after the last; when pageCount is 0 or 1 this holds page
                // at 0.
                if (page > pageCount - 1) {
                    page = 0;
                }
            }
        }
    }
}
