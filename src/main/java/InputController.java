/**
 * Turns touch events into emulated key presses and list selections for the game, one screen layout
 * per game state. The public onPress, onDrag and onRelease methods only record the pointer and a
 * phase and forward them to TouchDispatcher. The work happens in update(), which first waits out
 * any frame delay and sends key releases queued by the previous call. When the game's state or
 * sub-state changes, it rebuilds the buttons, list regions, slots and soft keys. It then hit-tests
 * the pointer against buttons, then regions, slots and widgets, and finally runs the drag gesture
 * and the virtual pad. Keys reach the game only through pressKey and releaseKey, and most state is
 * static and shared with the instance getInstance creates.
 */
public final class InputController {
	/**
	 * Last state seen by hasModeChanged. The constructor sets all three to -1, so the first
	 * update() counts as a change unless the game state is itself -1.
	 */
	public int lastMode;
	public int lastSubMode;
	public int lastExtraState;
	/**
	 * Result of hasModeChanged for the current update(). When true, everything is torn down and
	 * the current screen's layout method runs.
	 */
	public boolean modeChanged;
	/**
	 * One flag per buttonTable row. queueRelease sets the row whose key code matches, and the next
	 * update() sends that release, so a tapped key stays down until then.
	 */
	private boolean[] pendingReleases = new boolean[14];
	/**
	 * Lets update() skip the 14-row scan when nothing is queued.
	 */
	private boolean hasPendingRelease;   
	/**
	 * While true, update() only counts delayFrames down and returns early, so no layout,
	 * hit-testing or pad handling happens during the wait.
	 */
	public boolean delayActive;   
	/**
	 * The delayed action fires once this drops below zero. A value of 3 goes 3→2→1→0→-1, so the
	 * action runs on the fourth update().
	 */
	public static int delayFrames;   
	/**
	 * 1 runs commitPendingButton for a delayed button; 2 runs releaseSelectedKey for a delayed
	 * region tap.
	 */
	public int delayAction;   
	/**
	 * True only while update() runs its hit tests. handleButtonTouch, hitTestRegion,
	 * updateSlotFocus and updateWidgetFocus return at once outside that window.
	 */
	private boolean inUpdate;   
	/**
	 * Screen handlers do their slot and drag bookkeeping only while this is negative. update()
	 * lowers it by one on calls without a mode change and stops at -1; resetTouchState sets it to
	 * -1.
	 */
	public int cooldown;   
	/**
	 * When set, the current screen's layout and soft keys are rebuilt on the next update() without
	 * a mode change; the flag is cleared once used.
	 */
	public boolean forceRedraw;   
	// per button: x, y, width, height, key code, state (0 off, 1 shown, 2 pressed), type, press delay
	private static int[][] buttonTable; 
	/**
	 * Row index of a delayed button press, read by commitPendingButton when the delay ends.
	 */
	public int currentButton;  
	public int delayedState;   
	/**
	 * Bit 1 resets the touch, bit 2 writes delayedState into the button's state column, bit 4
	 * queues the key release. Both delayed paths set 7.
	 */
	public int actionMask;
	/**
	 * A button keeps reading as held for one more handleButtonTouch call after lockButton. That is
	 * because decayButtonLock drops lockCounter from 1 to 0 at the start of the next call.
	 */
	public static int lockedButton;
	public static int lockCounter;

	/**
	 * Number of used entries in regionData. It is capped at 20, the array's 100 ints divided by
	 * five per region.
	 */
	public int regionCount;    
	// per region: x, y, width, height, key code
	public int[] regionData;   
	/**
	 * Region under the pointer at the last press or move, or -1. A release fires a region only if
	 * it lands on this same region.
	 */
	public int hoveredRegion;   
	/**
	 * When positive, a region tap waits this many frames before its key is sent. clearTouchRegions
	 * resets it to 0.
	 */
	public int pendingDelay;   
	/**
	 * Key code kept for releaseSelectedKey while that wait runs.
	 */
	public int pendingKey;   
	// per slot: id, x, y, width, height, flags (1 used, 2 enabled, 4 held)
	private static int[] slotData;
	private static int slotCount;
	/**
	 * Phase seen by the last updateSlotFocus call. It lets an idle phase clear the held bits once
	 * instead of on every update.
	 */
	private int previousTouchPhase;   
	/**
	 * Pointer position copied by updateSlotFocus; computeKeyFromTouch reads it.
	 */
	private int eventX;   
	private int eventY;   
	/**
	 * Index, not id, of the slot holding the pointer in this update, or -1.
	 */
	private int hitSlot;   
	/**
	 * hitSlot as of the previous screen handler. When they differ, the screen handler calls
	 * finishKeyPress and takes the new value.
	 */
	private int activeSlot;   
	/**
	 * Id of the slot a release landed in, or -1. Each screen handler consumes it once.
	 */
	private int releasedSlot;   
	private int widgetCount;   
	/**
	 * Array of 20 built by the constructor. Only the first widgetCount entries are hit-tested.
	 */
	private TouchRegion[] widgets;   
	/**
	 * Phase last handled by updateWidgetFocus, -1 when idle. A second release in a row is skipped.
	 */
	private int widgetMode;   
	private TouchRegion hoveredWidget;   
	private TouchRegion foundWidget;   
	/**
	 * Where the current drag began. dragX/dragY hold its latest point, and dragState is 0 while
	 * moving, 1 once ended and -1 after reset.
	 */
	private int dragStartX;
	private int dragStartY;
	private int dragState;   
	private int dragX;
	private int dragY;
	private boolean dragging;   
	/**
	 * nextDragRect is recomputed on every drag update as a rectangle with non-negative size.
	 * dragRect receives a copy only when a drag ends on release.
	 */
	private int[] dragRect;
	private int[] nextDragRect;
	/**
	 * Read by updateSoftKeys to decide whether soft-key buttons 12 and 13 are shown.
	 */
	private boolean showPrimaryPanel;   
	private boolean showSecondaryPanel;   
	/**
	 * Picks where updateSoftKeys places button 12: true puts it top-left at 40x40, false
	 * bottom-left at y 210.
	 */
	private boolean layoutDirty;   
	/**
	 * Read in groups of three by computeKeyFromTouch, starting at index 0, 3, 6 or 9 depending on
	 * the quadrant.
	 */
	public static final int[] digitCodes = { 54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54 };
	/**
	 * Enables the virtual-pad handling in updateKeyHold and finishKeyPress. update() clears it on
	 * every mode change.
	 */
	public static boolean keyModeActive;
	/**
	 * Key computed from the pad in this update, or -1. heldKeyCode is the pad key currently
	 * pressed, -1 for none.
	 */
	public static int pendingKeyCode;
	public static int heldKeyCode;
	/**
	 * 0 makes updateKeyHold hold the pad key for as long as the pad slot is touched. Any other
	 * value makes finishKeyPress send a single tap instead.
	 */
	public static int stage;
	/**
	 * Switches computeKeyFromTouch from three key choices per quadrant to two.
	 */
	public static boolean wideAngleMode;
	/**
	 * pressKey sets it and releaseKey clears it. It reflects only the last call, not how many keys
	 * are down.
	 */
	public static boolean keyHeld;   
	/**
	 * Last selection value written by applyInputValue. selectionChanged is raised only when a new
	 * value differs from it.
	 */
	public static int lastSentValue;
	public static int lastValue;
	// 2 = pressed, 0 = moved, 1 = released, -1 = idle
	public static int touchPhase;
	public static InputController instance;
	/**
	 * Latest pointer position. -9999 means none and lies outside every rectangle the layouts set
	 * up.
	 */
	public static int pointerX;
	public static int pointerY;

	/**
	 * Only records the press. Hit-testing waits for update(), so a press and a release arriving
	 * between two updates leave only the release phase visible.
	 */
	public final void onPress(int touchX, int touchY) {
		pointerX = touchX;
		pointerY = touchY;
		touchPhase = 2;
		TouchDispatcher.onPress(pointerX, pointerY);
	}

	public final void onDrag(int touchX, int touchY) {
		pointerX = touchX;
		pointerY = touchY;
		touchPhase = 0;
		TouchDispatcher.onDrag(pointerX, pointerY);
	}

	public final void onRelease(int touchX, int touchY) {
		pointerX = touchX;
		pointerY = touchY;
		touchPhase = 1;
		TouchDispatcher.onRelease(pointerX, pointerY);
	}

	/**
	 * Buttons 2 and 8 span x 170–230, one at the top and one at y 190.
	 */
	private void layoutIntroScreen() {
		showButton(2, 170, 0, 60, 60);
		showButton(8, 170, 190, 60, 60);
		setPanelFlags(false, true);
	}

	private void layoutMenuPanelA() {
		// Two 138x30 rows, at y 120 and y 150.
		addRegionRow(2, 130, 120, 138, 30, 0, 30, 53);
	}

	private void layoutMenuPanelB() {
		addRegionRow(2, 130, 120, 138, 30, 0, 30, 53);
	}

	private void layoutStageSelect() {
		// Enables buttons 2, 8, 4 and 5 with zero size. updateStageSelect later moves them into
		// place with setButtonBounds, which keeps the enabled state.
		showButton(2, 0, 0, 0, 0);
		showButton(8, 0, 0, 0, 0);
		showButton(4, 0, 0, 0, 0);
		showButton(5, 0, 0, 0, 0);
		showButton(6, 360, 0, 40, 40);
		showButton(0, 175, 200, 50, 40);
		// Four 150x20 rows starting at y 110, one every 20 pixels.
		addRegionRow(4, 100, 110, 150, 20, 0, 20, 53);
		layoutDirty = false;
		setPanelFlags(true, true);
	}

	private void updateStageSelect() {
		// The flag is consumed here, so the region rows are rebuilt only after the game reports a
		// list change.
		if (GameState.listChanged) {
			GameState.listChanged = false;
			if (GameState.selectPage == 3) {
				if (GameState.pageCount > 1) {
					setButtonBounds(2, 170, 30, 60, 40);
					setButtonBounds(8, 170, 170, 60, 40);
				}
				addRegionRow(3, 17, 70, 366, 30, 0, 30, 53);
			} else {
				setButtonBounds(2, 0, 0, 0, 0);
				setButtonBounds(8, 0, 0, 0, 0);
			}
			if (GameState.selectPage == 0) {
				addRegionRow(4, 100, 110, 150, 20, 0, 20, 53);
			} else if (GameState.selectPage == 2) {
				addRegionRow(2, 150, 40, 50, 50, 50, 0, 42);
			} else if (GameState.selectPage == 1) {
				if (!GameState.itemListShown) {
					addRegionRow(6, 240, 45, 150, 25, 0, 25, 53);
				} else {
					// Caps the rows at three: 5 items give 3 rows, 2 items give 2.
					GameState.visibleRows = GameState.listItems.length > 3 ? 3 : GameState.listItems.length;
					addRegionRow(GameState.visibleRows, 120, 80, 160, 25, 0, 25, 53);
					if (GameState.listItems.length > 1) {
						setButtonBounds(2, 180, 40, 40, 40);
						setButtonBounds(8, 180, 160, 40, 40);
					}
				}
			}
		}
		// When not touch-selecting, buttons 4 and 6 sit in the top corners and 5 shrinks to
		// nothing. On page 2 with an option chosen, 4 and 6 flank a 50x50 button 5.
		if (!GameState.touchSelecting) {
			setButtonBounds(4, 0, 0, 40, 40);
			setButtonBounds(6, 360, 0, 40, 40);
			setButtonBounds(5, 0, 0, 0, 0);
		} else if (GameState.selectPage == 2 && GameState.optionChosen) {
			setButtonBounds(4, 50, 55, 40, 40);
			setButtonBounds(5, 175, 40, 50, 50);
			setButtonBounds(6, 310, 55, 40, 40);
		} else {
			setButtonBounds(4, 0, 0, 0, 0);
			setButtonBounds(6, 0, 0, 0, 0);
			setButtonBounds(5, 0, 0, 0, 0);
		}
		// The primary soft key shows only on page 0 while touch-selecting.
		if (GameState.selectPage == 0 && GameState.touchSelecting) {
			setPanelFlags(true, true);
		} else {
			setPanelFlags(false, true);
		}
	}

	private void layoutResultsScreen() {
		setPanelFlags(false, true);
		addRegionRow(5, 130, 45, 138, 30, 0, 30, 53);
	}

	private void layoutPauseScreen() {
		layoutDirty = false;
		setPanelFlags(false, true);
	}

	private void layoutLoadingScreen() {
		setPanelFlags(true, false);
	}

	private void layoutBriefingScreen() {
		addRegionRow(2, 130, 120, 138, 27, 0, 27, 53);
	}

	private void layoutOptionsScreen() {
		layoutDirty = false;
		setPanelFlags(true, true);
	}

	private void layoutShopScreen() {
		showButton(4, 140, 196, 40, 40);
		showButton(6, 215, 196, 40, 40);
		setPanelFlags(false, true);
	}

	private void layoutTutorialScreen() {
		showButton(10, 0, 210, 40, 30);
		setPanelFlags(true, true);
	}

	private void layoutCharacterSelect() {
		// Sub-states 29, 30, 32 and 33 get a full-width button 5 band instead of list rows; 33
		// leaves the panel flags untouched.
		if (GameState.currentSubState != 29 && GameState.currentSubState != 30 && GameState.currentSubState != 32 && GameState.currentSubState != 33) {
			if (GameState.currentSubState == 0) {
				addRegionRow(4, 130, 71, 138, 25, 0, 30, 53);
				showButton(1, 0, 0, 50, 50);
				showButton(3, 160, 0, 80, 30);
				showButton(7, 350, 0, 50, 50);
				showButton(2, 175, 35, 50, 40);
				showButton(8, 175, 185, 50, 40);
			} else if (GameState.currentSubState == 24 || GameState.currentSubState == 25 || GameState.currentSubState == 26 || GameState.currentSubState == 23) {
				addRegionRow(2, 130, 120, 138, 27, 0, 27, 53);
			} else if (GameState.currentSubState == 28) {
				layoutDirty = false;
				setPanelFlags(false, true);
				addRegionRow(5, 130, 45, 138, 30, 0, 30, 53);
			}
		} else {
			if (GameState.currentSubState != 33) {
				layoutDirty = true;
				setPanelFlags(true, true);
			}
			// Band 400 wide and 80 tall at y 60.
			showButton(5, 0, 60, 400, 80);
		}
	}

	/**
	 * Gameplay buttons 11, 0 and 10 are always shown, and the 100x50 row of 1, 3, 7 and 9 only
	 * when the game asks for the touch pad.
	 */
	private void layoutGameplayHud() {
		showButton(11, 360, 110, 40, 40);
		showButton(0, 275, 200, 40, 40);
		showButton(10, 310, 0, 40, 40);
		if (GameState.showTouchPad) {
			showButton(1, 0, 50, 100, 50);
			showButton(3, 100, 50, 100, 50);
			showButton(7, 200, 50, 100, 50);
			showButton(9, 300, 50, 100, 50);
		}
		// Moves soft key 12 to the top-left corner in updateSoftKeys.
		layoutDirty = true;
		registerSlot(5, 315, 155, 50, 50);
		setPanelFlags(true, true);
		// enterStage clears keyModeActive, so setKeyModeActive(true) must come after it or the pad
		// stays off.
		enterStage(0);
		setKeyModeActive(true);
	}

	private void updateGameplay() {
		// Slot 5 sends key 20 as a press and release in the same call, once per update for as long
		// as the slot is held.
		if (isSlotHeld(5)) {
			pressKey(20);
			releaseKey(20);
		}
		// Runs before this update's updateSlotFocus, so it sees the slot flags from the previous
		// update. The call at the end of update() sees the fresh ones.
		updateKeyHold();
	}

	private void layoutMapScreen() {
		showButton(5, 0, 0, 400, 240);
	}

	private void layoutBonusScreen() {
		// addRegionRow clears first and lays two 100x70 regions at x 160 and 260. The loop adds
		// two more below them at y 100.
		addRegionRow(2, 160, 30, 100, 70, 100, 0, 53);
		for (int i = 0; i < 2; i++)
			addTouchRegion(160 + i * 100, 100, 100, 70, 53);
		// Each optional region depends on what TouchDispatcher reports for the screen. The total
		// stays well under the 20-region cap.
		if (TouchDispatcher.hasLeftButton())
			addTouchRegion(5, 195, 100, 40, 53);
		if (TouchDispatcher.hasCenterButton())
			addTouchRegion(115, 195, 110, 195, 53);
		addTouchRegion(310, 200, 40, 40, 53);
		addTouchRegion(360, 200, 40, 40, 53);
	}

	private void layoutSettingsScreen() {
		showButton(2, 180, 40, 40, 40);
		showButton(8, 180, 170, 40, 40);
		showButton(4, 0, 0, 40, 40);
		showButton(6, 360, 0, 40, 40);
		// Three 25-tall rows at y 85, 115 and 145, leaving 5-pixel gaps between them.
		addRegionRow(3, 132, 85, 138, 25, 0, 30, 53);
		layoutDirty = false;
		setPanelFlags(true, true);
	}

	private void updateSettings() {
		if (GameState.listChanged) {
			GameState.listChanged = false;
			GameState.visibleRows = GameState.listItems.length > 3 ? 3 : GameState.listItems.length;
			addRegionRow(GameState.visibleRows, 132, 85, 138, 25, 0, 30, 53);
		}
		if (GameState.touchSelecting) {
			setButtonBounds(4, 50, 40, 40, 40);
			setButtonBounds(6, 310, 40, 40, 40);
			// Scroll arrows appear only when there are more items than the three visible rows.
			if (GameState.listItems.length > 3) {
				setButtonBounds(2, 180, 40, 40, 40);
				setButtonBounds(8, 180, 170, 40, 40);
			} else {
				setButtonBounds(2, 0, 0, 0, 0);
				setButtonBounds(8, 0, 0, 0, 0);
			}
		} else {
			setButtonBounds(4, 0, 0, 40, 40);
			setButtonBounds(6, 360, 0, 40, 40);
			setButtonBounds(2, 0, 0, 0, 0);
			setButtonBounds(8, 0, 0, 0, 0);
		}
	}

	private void layoutPlayerSelect() {
		int rows;
		if (!GameState.hasThirdOption())
			rows = 2;
		else
			rows = 3;
		// Centres the rows around y 120. Two rows give (240 − 30) / 2 − 15 = 90, so rows at 90 and
		// 120. Three rows give (240 − 60) / 2 − 15 = 75.
		int startY = (240 - (rows - 1) * 30) / 2 - 15;
		addRegionRow(rows, 130, startY, 138, 30, 0, 30, 53);
		setPanelFlags(false, true);
	}

	private void layoutGalleryScreen() {
		addRegionRow(2, 130, 120, 138, 27, 0, 27, 53);
	}

	private void layoutCreditsScreen() {
		addRegionRow(2, 130, 120, 138, 30, 0, 30, 53);
	}

	private void layoutOverlayScreen() {
		setPanelFlags(false, true);
		addRegionRow(4, 130, 65, 138, 30, 0, 30, 53);
	}

	private void layoutDialogScreen() {
		addRegionRow(3, 130, 90, 138, 30, 0, 30, 53);
		setPanelFlags(false, true);
	}

	private void layoutHelpScreen() {
		addRegionRow(2, 130, 120, 138, 30, 0, 30, 53);
	}

	private void layoutFullScreen() {
		showButton(5, 0, 0, 400, 240);
	}

	/**
	 * Setting the phase to -1 here also makes any hit test still to run in this update return
	 * early, so one touch fires at most one thing.
	 */
	private void resetTouchState() {
		pointerX = -9999;
		pointerY = -9999;
		touchPhase = -1;
		cooldown = -1;
	}

	/**
	 * getExtraState always returns -1, so in practice only state and sub-state changes count.
	 */
	private boolean hasModeChanged() {
		int mode = getGameMode();
		int subMode = getSubMode();
		int extraState = getExtraState();

		if (mode != lastMode || extraState != lastExtraState || subMode != lastSubMode) {
			lastMode = mode;
			lastSubMode = subMode;
			lastExtraState = extraState;
			return true;
		}
		return false;
	}

	public final void update() {
		// A pending delay freezes everything else until its action has run.
		if (delayActive) {
			delayFrames--;
			if (delayFrames < 0) {
				delayActive = false;
				if (delayAction == 1)
					commitPendingButton();
				else if (delayAction == 2)
					releaseSelectedKey();
			}
			return;
		}

		// Releases queued in the previous update go out first, so a tapped key is pressed in one
		// update and released in the next.
		if (hasPendingRelease) {
			hasPendingRelease = false;
			for (int i = 0; i < 14; i++) {
				if (pendingReleases[i]) {
					releaseKey(buttonTable[i][4]);
					touchPhase = -1;
					pendingReleases[i] = false;
				}
			}
		}

		modeChanged = hasModeChanged();
		// Teardown order matters: panel flags and buttons are cleared before the screen's layout
		// sets them again, and the pad is switched off unless the gameplay layout turns it back
		// on.
		if (modeChanged) {
			resetTouchState();
			clearTouchRegions();
			resetButtonFlags();
			clearSlots();
			clearWidgets();
			refreshGameState();
			setPanelFlags(false, false);
			clearAllButtons();
			stopDragging();
			resetDragState();
			setKeyModeActive(false);
		} else if (cooldown >= 0)
			cooldown--;

		// Every case follows one pattern: on a change or forceRedraw, run the layout and then
		// updateSoftKeys, which reads the panel flags the layout set. Then, once cooldown is
		// negative, finish slot presses and clear ended drags. States not listed get no layout, so
		// their buttons stay cleared.
		switch (lastMode) {
		case 22:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutIntroScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				// When the slot under the pointer changes, the previous one is finished, which
				// sends a pad tap in non-zero stages, and the new one becomes active.
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				// A release inside a slot finishes it once, then the marker is cleared.
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				// A drag that ended in the previous update has its coordinates reset here;
				// dragRect keeps the copied rectangle.
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 25:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutBriefingScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 7:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutMenuPanelA();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 38:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutMenuPanelB();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 33:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutStageSelect();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				// Runs before the slot handling on every update past the cooldown, so button
				// positions follow the game's page and list state.
				updateStageSelect();
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 31:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutGalleryScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 39:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutCreditsScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 28:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutOverlayScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 29:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutDialogScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 34:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutShopScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 23:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutResultsScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 3:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutCharacterSelect();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 30:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutTutorialScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 40:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutPauseScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 10:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutOptionsScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 8:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutFullScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 35:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutPlayerSelect();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 27:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutLoadingScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 0:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutBonusScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 1:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutMapScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 2:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutGameplayHud();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				// Sends the slot-5 key and the pad hold before the slot bookkeeping.
				updateGameplay();
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 36:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutSettingsScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				// Same refresh role as updateStageSelect, for the settings list and its arrows.
				updateSettings();
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		case 37:
			if (modeChanged || forceRedraw) {
				forceRedraw = false;
				layoutHelpScreen();
				updateSoftKeys();
			}
			if (cooldown < 0) {
				if (activeSlot != hitSlot) {
					if (activeSlot >= 0)
						finishKeyPress();
					activeSlot = hitSlot;
				}
				if (releasedSlot >= 0) {
					finishKeyPress();
					releasedSlot = -1;
				}
				if (dragging && dragState == 1)
					resetDragState();
			}
			break;
		default:
			break;
		}

		// Buttons are tested before regions. A button that fires directly calls resetTouchState,
		// so hitTestRegion then sees phase -1 and does nothing.
		inUpdate = true;
		if (touchPhase != -1) {
			handleButtonTouch(pointerX, pointerY);
			hitTestRegion(pointerX, pointerY);
		}
		// Slots and widgets are still visited when idle, so they can drop their held and hover
		// state.
		if (slotCount > 0)
			updateSlotFocus(pointerX, pointerY);
		updateWidgetFocus(pointerX, pointerY);
		inUpdate = false;

		if (dragging)
			updateDragGesture(pointerX, pointerY);
		// The pad runs last, after updateSlotFocus has set this update's held bits and
		// eventX/eventY.
		if(keyModeActive)
		{
			updateKeyHold();
		}
	}

	/**
	 * Marks the first button row whose key code matches. A key with no row, such as 20 from slot
	 * 5, queues nothing.
	 */
	private void queueRelease(int keyCode) {
		for (int i = 0; i < 14; i++) {
			if (buttonTable[i][4] == keyCode) {
				hasPendingRelease = true;
				pendingReleases[i] = true;
				return;
			}
		}
	}

	/**
	 * With actionMask 7 this does what the undelayed path does: press, reset the touch, put the
	 * state back to 1, and queue the release.
	 */
	private void commitPendingButton() {
		int button = currentButton;
		pressKey(buttonTable[button][4]);
		if ((actionMask & 1) != 0)
			resetTouchState();
		if ((actionMask & 2) != 0)
			buttonTable[button][5] = delayedState;
		if ((actionMask & 4) != 0)
			queueRelease(buttonTable[button][4]);
	}

	/**
	 * True for state 1 (shown) and 2 (pressed).
	 */
	private static boolean isButtonEnabled(int index) {
		if (buttonTable[index][5] > 0)
			return true;
		return false;
	}

	private static void clearButtonState(int index) {
		buttonTable[index][5] = 0;
	}

	/**
	 * Sets the state to 1 but leaves the key code and press delay columns as they were.
	 */
	private static void configureButton(int index, int x, int y, int w, int h, int type) {
		buttonTable[index][0] = x;
		buttonTable[index][1] = y;
		buttonTable[index][2] = w;
		buttonTable[index][3] = h;
		buttonTable[index][5] = 1;
		buttonTable[index][6] = type;
	}

	private void showButton(int index, int x, int y, int w, int h) {
		configureButton(index, x, y, w, h, 1);
	}

	private void clearAllButtons() {
		for (int i = 0; i < buttonTable.length; i++)
			clearButtonState(i);
	}

	/**
	 * Scans from the last row down, so higher rows, including soft keys 12 and 13, win where
	 * buttons overlap. handled lets only one button take the touch; every other enabled button
	 * drops back to state 1.
	 */
	private void handleButtonTouch(int touchX, int touchY) {
		decayButtonLock();
		if (!inUpdate)
			return;
		if (touchPhase == -1)
			return;
		int handled = 0;
		for (int index = buttonTable.length - 1; index >= 0; index--) {
			int type = buttonTable[index][6];
			if (!isButtonEnabled(index))
				continue;
			switch (type) {
			case 2:
				// Edges are inclusive here: x 0 with width 40 accepts 0 through 40, unlike
				// containsPoint.
				if (handled == 0 && touchX >= buttonTable[index][0] && touchX <= buttonTable[index][0] + buttonTable[index][2]
						&& touchY >= buttonTable[index][1] && touchY <= buttonTable[index][1] + buttonTable[index][3]) {
					handled = 1;
					// Type 2 fires on the press itself.
					if (touchPhase == 2) {
						if (buttonTable[index][7] > 0) {
							delayActive = true;
							delayAction = 1;
							delayFrames = buttonTable[index][7];
							currentButton = index;
							delayedState = 1;
							actionMask = 7;
						} else {
							pressKey(buttonTable[index][4]);
							resetTouchState();
							queueRelease(buttonTable[index][4]);
							buttonTable[index][5] = 1;
						}
					}
					// After an undelayed fire, resetTouchState has set the phase to -1, so this is
					// skipped and the button stays at state 1. A delayed press still shows as
					// pressed.
					if (touchPhase == 2 || touchPhase == 0) {
						lockButton(index);
						buttonTable[index][5] = 2;
					}
				} else
					buttonTable[index][5] = 1;
				break;
			// Type 1 fires its key on phase 1 (the value onRelease sets). Phases 2 and 0 only show
			// it as pressed.
			case 1:
				if (handled == 0 && touchX >= buttonTable[index][0] && touchX <= buttonTable[index][0] + buttonTable[index][2]
						&& touchY >= buttonTable[index][1] && touchY <= buttonTable[index][1] + buttonTable[index][3]) {
					handled = 1;
					if (touchPhase == 1) {
						if (buttonTable[index][7] > 0) {
							delayActive = true;
							delayAction = 1;
							delayFrames = buttonTable[index][7];
							currentButton = index;
							delayedState = 1;
							actionMask = 7;
						} else {
							pressKey(buttonTable[index][4]);
							resetTouchState();
							buttonTable[index][5] = 1;
							queueRelease(buttonTable[index][4]);
							lockButton(index);
							// Leaves only the switch. The loop goes on with handled set, so the
							// remaining buttons just return to state 1.
							break;
						}
					} else if (touchPhase == 2 || touchPhase == 0) {
						lockButton(index);
						buttonTable[index][5] = 2;
					}
				} else
					buttonTable[index][5] = 1;
				break;
			// Type 0 holds its key while touched: it presses on entry and releases on lift or when
			// the pointer leaves.
			case 0:
				if (handled == 0 && touchX >= buttonTable[index][0] && touchX <= buttonTable[index][0] + buttonTable[index][2]
						&& touchY >= buttonTable[index][1] && touchY <= buttonTable[index][1] + buttonTable[index][3]) {
					handled = 1;
					if (touchPhase == 1) {
						releaseKey(buttonTable[index][4]);
						touchPhase = -1;
						buttonTable[index][5] = 1;
						resetTouchState();
					} else if (touchPhase == 2 || touchPhase == 0) {
						// Checking for state 2 stops repeated move events from pressing the key
						// again.
						if (buttonTable[index][5] != 2)
							pressKey(buttonTable[index][4]);
						lockButton(index);
						buttonTable[index][5] = 2;
					}
				} else {
					// Sliding off a held type-0 button releases its key.
					if (buttonTable[index][5] == 2)
						releaseKey(buttonTable[index][4]);
					buttonTable[index][5] = 1;
				}
				break;
			}
		}
	}

	public static boolean isButtonHeld(int index) {
		// A type-1 tap sets state 1 right after firing. The lock keeps it reading as held until
		// the next handleButtonTouch call.
		if (buttonTable[index][5] == 2 || (index == lockedButton && buttonTable[index][5] == 1 && lockCounter > 0))
			return true;
		return false;
	}

	/**
	 * Moves a button without touching its state, so a cleared button stays hidden and an enabled
	 * one stays enabled.
	 */
	private static void setButtonBounds(int index, int x, int y, int w, int h) {
		buttonTable[index][0] = x;
		buttonTable[index][1] = y;
		buttonTable[index][2] = w;
		buttonTable[index][3] = h;
	}

	private static void resetButtonFlags() {
		for (int row = 0; row < buttonTable.length; row++)
			for (int col = 0; col < buttonTable[row].length; col++)
				if (col != 4)
					buttonTable[row][col] = 0;
	}

	private static void lockButton(int index) {
		lockedButton = index;
		lockCounter = 1;
	}

	private static void decayButtonLock() {
		if (lockCounter > 0) {
			lockCounter--;
			if (lockCounter == 0)
				lockedButton = -1;
		}
	}

	private void clearTouchRegions() {
		regionCount = 0;
		hoveredRegion = -1;
		pendingDelay = 0;
	}

	/**
	 * Replaces all regions. For example, (3, 132, 85, 138, 25, 0, 30) gives rows at y 85, 115 and
	 * 145.
	 */
	private void addRegionRow(int count, int startX, int startY, int width, int height, int stepX, int stepY, int kind) {
		clearTouchRegions();
		int rowX = startX, rowY = startY;
		for (int row = 0; row < count; row++) {
			addTouchRegion(rowX, rowY, width, height, kind);
			rowX += stepX;
			rowY += stepY;
		}
		hoveredRegion = -1;
	}

	private void addTouchRegion(int x, int y, int w, int h, int kind) {
		// Regions past the 20th are dropped.
		if (regionCount < 20) {
			int offset = regionCount * 5;
			regionData[offset + 0] = x;
			regionData[offset + 1] = y;
			regionData[offset + 2] = w;
			regionData[offset + 3] = h;
			regionData[offset + 4] = kind;
			regionCount++;
		}
	}

	/**
	 * The first matching region in list order wins. This test includes the left and top edges but
	 * excludes the right and bottom ones.
	 */
	private int hitTestRegion(int x, int y) {
		if (!inUpdate)
			return -1;
		if (touchPhase == -1)
			return -1;
		int hit = -1, offset = 0;
		for (int i = 0; i < regionCount; i++) {
			int rx = regionData[offset + 0], ry = regionData[offset + 1], rw = regionData[offset + 2], rh = regionData[offset + 3];
			offset += 5;
			if (x >= rx && y >= ry && x < (rx + rw) && y < (ry + rh)) {
				hit = i;
				break;
			}
		}
		if (hit >= 0) {
			switch (touchPhase) {
			// Press and move only select, through applyInputValue. The key is sent on release.
			case 0:
			case 2:
				hoveredRegion = hit;
				applyInputValue(hit);
				break;
			case 1:
				// A release over a different region than the one pressed cancels the touch.
				if (hoveredRegion != hit) {
					resetTouchState();
				} else {
					int rx = regionData[hit * 5 + 0], ry = regionData[hit * 5 + 1], rw = regionData[hit * 5 + 2], rh = regionData[hit * 5 + 3];
					// Rechecks with strict edges, so a release exactly on a region's left or top
					// edge sends nothing.
					if (pointerX > rx && pointerY > ry && pointerX < (rx + rw) && pointerY < (ry + rh)) {
						// Clearing lastSentValue makes the next press report a selection change
						// even for the same row.
						resetPressState();
						if (pendingDelay > 0) {
							delayActive = true;
							delayAction = 2;
							delayFrames = pendingDelay;
							pendingKey = regionData[hit * 5 + 4];
						} else {
							pressKey(regionData[hit * 5 + 4]);
							queueRelease(regionData[hit * 5 + 4]);
						}
					}
				}
				break;
			}
		} else if (hoveredRegion >= 0) {
			hoveredRegion = hit;
			resetSelection();
		}
		return hit;
	}

	/**
	 * Sends the delayed region key as a tap: pressed now, released through the queue in the next
	 * update.
	 */
	private void releaseSelectedKey() {
		pressKey(pendingKey);
		queueRelease(pendingKey);
	}

	/**
	 * Reuses the slot with the same id, else the first unused one, else appends while under 20.
	 * The stored slot gets flags 3 (used and enabled, not held), and the list is re-sorted.
	 */
	private void registerSlot(int id, int x, int y, int w, int h) {
		int slot = -1, offset = 0;
		for (int s = 0; s < slotCount; s++) {
			if (slotData[offset + 0] == id) {
				slot = s;
				break;
			}
			offset += 6;
		}
		if (slot == -1) {
			int free = 0;
			for (int s = 0; s < slotCount; s++) {
				if ((slotData[free + 5] & 0x1) == 0) {
					slot = s;
					break;
				}
				free += 6;
			}
		}
		if (slot == -1 && slotCount < 20) {
			slot = slotCount;
			slotCount++;
		}
		if (slot >= 0) {
			int base = slot * 6;
			slotData[base + 0] = id;
			slotData[base + 1] = x;
			slotData[base + 2] = y;
			slotData[base + 3] = w;
			slotData[base + 4] = h;
			slotData[base + 5] = 3;
		}
		sortSlots();
	}

	private static void clearSlots() {
		slotCount = 0;
	}

	/**
	 * Exchange sort on the id column over whole six-int records, so findSlotIndex's binary search
	 * holds after each registerSlot.
	 */
	private static void sortSlots() {
		int offset = 0;
		int[] temp = new int[6];
		for (int slot = 0; slot < slotCount - 1; slot++) {
			int next = offset + 6;
			for (int other = slot + 1; other < slotCount; other++) {
				if (slotData[offset + 0] > slotData[next + 0]) {
					System.arraycopy(slotData, offset, temp, 0, 6);
					System.arraycopy(slotData, next, slotData, offset, 6);
					System.arraycopy(temp, 0, slotData, next, 6);
				}
				next += 6;
			}
			offset += 6;
		}
	}

	/**
	 * Binary search on ids that returns the slot index. With ids [5, 10000], looking up 10000
	 * gives mid 1 and returns 1; an absent id returns -1.
	 */
	private static int findSlotIndex(int id) {
		int low = 0, high = slotCount, ignored = 0;
		while (high > low) {
			int mid = low + ((high - low) >> 1), key = slotData[mid * 6 + 0];
			if (id > key) {
				low = mid + 1;
				continue;
			}
			if (id >= key) {
				return mid;
			}
			high = mid;
		}
		return -1;
	}

	private static boolean hasSlotFlag(int id, int flag) {
		int slot;
		if ((slot = findSlotIndex(id)) < 0)
			return false;
		if ((slotData[slot * 6 + 5] & flag) != 0)
			return true;
		return false;
	}

	public static boolean isSlotHeld(int id) {
		return hasSlotFlag(id, 4);
	}

	private void updateSlotFocus(int pointX, int pointY) {
		if (!inUpdate)
			return;
		if (slotCount == 0)
			return;
		int offset = 0;
		eventX = pointX;
		eventY = pointY;
		hitSlot = -1;
		releasedSlot = -1;
		switch (touchPhase) {
		// Idle: the held bit is cleared on all slots once, on the first idle update after a touch.
		case -1:
			if (previousTouchPhase != -1) {
				previousTouchPhase = -1;
				for (int s = 0; s < slotCount; s++) {
					slotData[offset + 5] &= 0xFFFFFFFB;
					offset += 6;
				}
			}
			break;
		// Release: the first used and enabled slot containing the point becomes releasedSlot, by
		// id. All held bits are cleared, and the touch is reset so nothing later acts on this
		// release.
		case 1:
			previousTouchPhase = touchPhase;
			for (int s = 0; s < slotCount; s++) {
				if (releasedSlot < 0 && (slotData[offset + 5] & 0x1) != 0 && (slotData[offset + 5] & 0x2) != 0
						&& containsPoint(pointX, pointY, slotData[offset + 1], slotData[offset + 2], slotData[offset + 3],
								slotData[offset + 4])) {
					releasedSlot = slotData[offset + 0];
				}
				slotData[offset + 5] &= 0xFFFFFFFB;
				offset += 6;
			}
			if (releasedSlot >= 0)
				resetTouchState();
			break;
		case 0:
		// Press or move: the first enabled slot containing the point gets the held bit and
		// hitSlot; every other slot loses it.
		case 2: {
			previousTouchPhase = touchPhase;
			int found = 0;
			for (int s = 0; s < slotCount; s++) {
				if ((slotData[offset + 5] & 0x1) != 0 && (slotData[offset + 5] & 0x2) != 0) {
					int rx = slotData[offset + 1];
					int ry = slotData[offset + 2];
					int rw = slotData[offset + 3];
					int rh = slotData[offset + 4];
					if (found != 0)
						slotData[offset + 5] &= 0xFFFFFFFB;
					else if (found == 0 && containsPoint(pointX, pointY, rx, ry, rw, rh)) {
						slotData[offset + 5] |= 0x4;
						found = 1;
						hitSlot = s;
					} else
						slotData[offset + 5] &= 0xFFFFFFFB;
				}
				offset += 6;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Press and move set hoveredWidget to the widget under the pointer, or null. A release inside
	 * an active widget leaves the hover unchanged, while a release elsewhere clears it.
	 */
	private void updateWidgetFocus(int touchX, int touchY) {
		if (!inUpdate)
			return;
		if (widgetCount == 0)
			return;
		foundWidget = null;
		if (touchPhase == -1) {
			widgetMode = -1;
			return;
		}
		// Once a release has been handled, further release phases are skipped until the phase
		// changes.
		if (touchPhase == 1 && widgetMode == 1)
			return;
		widgetMode = touchPhase;
		int blocked = 0;
		for (int i = 0; i < widgetCount; i++) {
			if (widgets[i] != null && widgets[i].isActive()) {
				int[] bounds = widgets[i].getBounds();
				if (containsPoint(touchX, touchY, bounds[0], bounds[1], bounds[2], bounds[3])) {
					if (touchPhase != 2 && touchPhase != 0) {
						blocked = 1;
						break;
					}
					foundWidget = widgets[i];
					break;
				}
			}
		}
		if (hoveredWidget != foundWidget && blocked == 0)
			hoveredWidget = foundWidget;
	}

	private void clearWidgets() {
		for (int i = 0; i < widgetCount; i++)
			widgets[i] = null;
		widgetCount = 0;
		foundWidget = null;
	}

	private void stopDragging() {
		dragging = false;
	}

	private void resetDragState() {
		dragStartX = -1;
		dragStartY = -1;
		dragState = -1;
		dragX = -1;
		dragY = -1;
	}

	private void copyDragRect() {
		for (int i = 0; i < dragRect.length; i++)
			dragRect[i] = nextDragRect[i];
	}

	/**
	 * A press starts a drag, and a move continues it or starts one if none is running. A release
	 * ends it, copies the rectangle and resets the touch; an idle phase ends it without copying.
	 */
	private void updateDragGesture(int touchX, int touchY) {
		if (!dragging)
			return;
		if (touchPhase == 2) {
			dragStartX = touchX;
			dragStartY = touchY;
			dragX = touchX;
			dragY = touchY;
			dragState = 0;
		} else if (touchPhase == 0) {
			if (dragState != 0) {
				dragStartX = touchX;
				dragStartY = touchY;
				dragX = touchX;
				dragY = touchY;
				dragState = 0;
			} else {
				dragX = touchX;
				dragY = touchY;
				dragState = 0;
			}
		} else if (touchPhase == 1) {
			if (dragState == 0) {
				dragX = touchX;
				dragY = touchY;
				copyDragRect();
				dragState = 1;
				resetTouchState();
			}
		} else if (dragState == 0) {
			dragX = touchX;
			dragY = touchY;
			dragState = 1;
		}
		// The rectangle always has non-negative size. A start of (100, 50) and current point (60,
		// 80) give x 60, y 50, width 40, height 30.
		nextDragRect[0] = dragStartX;
		nextDragRect[1] = dragStartY;
		nextDragRect[2] = dragX - dragStartX;
		nextDragRect[3] = dragY - dragStartY;
		if (dragStartX > dragX) {
			nextDragRect[0] = dragX;
			nextDragRect[2] = -nextDragRect[2];
		}
		if (dragStartY > dragY) {
			nextDragRect[1] = dragY;
			nextDragRect[3] = -nextDragRect[3];
		}
	}

	private void updateSoftKeys() {
		// Button 12 sits bottom-left and is 90 wide in state 10, 40 elsewhere. A dirty layout puts
		// it top-left at 40x40 instead, and hiding it clears the flag.
		if (!layoutDirty) {
			if (showPrimaryPanel)
				showButton(12, 0, 210, GameState.currentState == 10 ? 90 : 40, 30);
			else
				clearButtonState(12);
		} else if (showPrimaryPanel)
			showButton(12, 0, 0, 40, 40);
		else {
			clearButtonState(12);
			layoutDirty = false;
		}
		// Button 13 is at the top for state 2, and for state 3 except sub-state 28; otherwise it
		// is at y 210. In state 10 it starts at x 310 and is 90 wide.
		if (showSecondaryPanel)
			showButton(13, GameState.currentState == 10 ? 310 : 360,
					GameState.currentState == 2 || (GameState.currentState == 3 && GameState.currentSubState != 28) ? 0 : 210, GameState.currentState == 10 ? 90 : 40, 30);
		else
			clearButtonState(13);
	}

	private void setPanelFlags(boolean showPrimary, boolean showSecondary) {
		showPrimaryPanel = showPrimary;
		showSecondaryPanel = showSecondary;
	}

	/**
	 * Strict on all sides: x 0 with width 40 accepts 1 through 39.
	 */
	private static boolean containsPoint(int px, int py, int rx, int ry, int rw, int rh) {
		if (px > rx && py > ry && px < (rx + rw) && py < (ry + rh))
			return true;
		return false;
	}

	private void enterStage(int newStage) {
		keyModeActive = false;
		pendingKeyCode = -1;
		heldKeyCode = -1;
		stage = newStage;
		wideAngleMode = false;
		// Pad slot covering x -10 to 130 and y 110 to 250. Its centre (60, 180) is the point
		// computeKeyFromTouch measures from.
		registerSlot(10000, -10, 110, 140, 140);
	}

	private void updateKeyHold() {
		if(!keyModeActive)
		{
			return;
		}
		// Stage 0 holds the pad key. When the direction changes, the old key is released before
		// the new one is pressed, and lifting off the slot releases everything.
		if (keyModeActive) if (stage == 0) {
			if (isSlotHeld(10000)) {
				pendingKeyCode = computeKeyFromTouch();
				if (heldKeyCode != pendingKeyCode) {
					if (heldKeyCode >= 0)
						releaseKey(heldKeyCode);
					if (pendingKeyCode >= 0) {
						heldKeyCode = pendingKeyCode;
						pressKey(pendingKeyCode);
					}
				}
			} else {
				if (pendingKeyCode >= 0)
					releaseKey(pendingKeyCode);
				if (heldKeyCode >= 0)
					releaseKey(heldKeyCode);
				pendingKeyCode = -1;
				heldKeyCode = -1;
			}
		}
	}

	/**
	 * In non-zero stages, a finished slot press sends the pad key as one tap. pendingKeyCode is
	 * cleared either way.
	 */
	private void finishKeyPress() {
		if(!keyModeActive)
		{
			return;
		}
		if (keyModeActive && stage != 0) {
			pendingKeyCode = computeKeyFromTouch();
			if (pendingKeyCode >= 0) {
				pressKey(pendingKeyCode);
				queueRelease(pendingKeyCode);
			}
		}
		pendingKeyCode = -1;
	}

	private static void setKeyModeActive(boolean active) {
		keyModeActive = active;
	}

	// Maps the touch position around the virtual pad centre to a direction key code.
	private int computeKeyFromTouch() {
		// dx is the vertical offset and dy the horizontal one from the centre (60, 180). The
		// branches below rotate the offset into one quadrant and pick the group base 0, 3, 6 or 9.
		int dx = eventY - 180;
		int dy = eventX - 60;
		int ignored = 0;
		int region = 0;
		if (dy < 0 && dx < 0) {
			region = 6;
			dy = -dy;
			dx = -dx;
		} else if (dy < 0) {
			region = 3;
			int temp = -dy;
			dy = dx;
			dx = temp;
		} else if (dx < 0) {
			region = 9;
			int temp = -dx;
			dx = dy;
			dy = temp;
		}
		// Dead zone: within 10 on both axes gives -9999, which every caller treats as no key
		// because it is negative.
		if (dy < 10 && dx < 10)
			return -9999;
		if (dy != 0) {
			// ratio is 256 × (dx/dy)². With dx = dy, quotient is 256 and ratio is 256, so the
			// middle code is chosen. With dx = 10 and dy = 40, quotient is 64 and ratio is 16, so
			// the first code is chosen.
			int quotient, squared, ratio = (squared = (quotient = (dx << 8) / dy) * quotient) >> 8;
			if (!wideAngleMode) {
				if (ratio <= 54)
					return digitCodes[region];
				if (ratio <= 1200)
					return digitCodes[region + 1];
				return digitCodes[region + 2];
			} else {
				if (ratio <= 627)
					return digitCodes[region];
				return digitCodes[region + 2];
			}
		}
		// dy of 0 means a point on the axis, which takes the group's third code.
		return digitCodes[region + 2];
	}

	private static int getGameMode() {
		return GameState.currentState;
	}

	private static int getSubMode() {
		return GameState.currentSubState;
	}

	private static int getExtraState() {
		return -1;
	}

	/**
	 * Sends the key to the game canvas's keyPressed. releaseKey forwards to its keyReleased.
	 */
	private static void pressKey(int keyCode) {
		keyHeld = true;
		GloftDH3M.canvas.keyPressed(keyCode);
	}

	private static void refreshGameState() {
		GameState.resetInput();
	}

	private static void releaseKey(int keyCode) {
		GloftDH3M.canvas.keyReleased(keyCode);
		keyHeld = false;
	}

	/**
	 * Maps a region index to the selection field of the current state. Offset lists add the scroll
	 * offset: itemOffset 4 and the second row (1) select item 5. selectionChanged is raised only
	 * when the value differs from lastSentValue.
	 */
	private void applyInputValue(int value) {
		if (GameState.currentState == 7 || GameState.currentState == 25 || GameState.currentState == 31 || GameState.currentState == 39 || GameState.currentState == 38 || GameState.currentState == 37) {
			GameState.selectedIndex = identityValue(value);
			if (lastSentValue != GameState.selectedIndex) {
				GameState.selectionChanged = true;
				lastSentValue = GameState.selectedIndex;
			}
		} else if (GameState.currentState == 33) {
			GameState.touchSelecting = true;
			if (GameState.selectPage == 0) {
				GameState.selectedStage = identityValue(value);
				if (lastSentValue != GameState.selectedStage) {
					GameState.selectionChanged = true;
					lastSentValue = GameState.selectedStage;
				}
			} else if (GameState.selectPage == 2) {
				GameState.selectedOption = identityValue(value);
				if (lastSentValue != GameState.selectedOption) {
					GameState.selectionChanged = true;
					lastSentValue = GameState.selectedOption;
				}
			} else if (GameState.selectPage == 3) {
				// Page 3 writes no selection from the region. It only reports a change of
				// selectedPageItem.
				if (lastSentValue != GameState.selectedPageItem) {
					GameState.selectionChanged = true;
					lastSentValue = GameState.selectedPageItem;
				}
			} else if (GameState.selectPage == 1)
				if (!GameState.itemListShown) {
					GameState.selectedCategory = identityValue(value);
					if (lastSentValue != GameState.selectedCategory) {
						GameState.selectionChanged = true;
						lastSentValue = GameState.selectedCategory;
					}
				} else {
					GameState.selectedItem = GameState.itemOffset + identityValue(value);
					if (lastSentValue != GameState.selectedItem) {
						GameState.selectionChanged = true;
						lastSentValue = GameState.selectedItem;
					}
				}
		} else if (GameState.currentState == 36) {
			GameState.touchSelecting = true;
			GameState.selectedItem = GameState.itemOffset + identityValue(value);
			if (lastSentValue != GameState.selectedItem) {
				GameState.selectionChanged = true;
				lastSentValue = GameState.selectedItem;
			}
		} else if (GameState.currentState == 0) {
			GameState.menuSelection = identityValue(value);
			lastValue = GameState.menuSelection;
			if (lastSentValue != GameState.menuSelection) {
				GameState.selectionChanged = true;
				lastSentValue = GameState.menuSelection;
			}
		} else if (GameState.currentState == 23) {
			GameState.selectedEntry = GameState.selectedEntry = GameState.entryOffset + identityValue(value);
			if (lastSentValue != GameState.selectedEntry) {
				GameState.selectionChanged = true;
				lastSentValue = GameState.selectedEntry;
			}
		} else if (GameState.currentState == 29) {
			GameState.dialogChoice = (byte) identityValue(value);
			if (lastSentValue != GameState.dialogChoice) {
				GameState.selectionChanged = true;
				lastSentValue = GameState.dialogChoice;
			}
		}

		else if (GameState.currentState == 35) {
			GameState.playerChoice = identityValue(value);
			if (lastSentValue != GameState.playerChoice) {
				GameState.selectionChanged = true;
				lastSentValue = GameState.playerChoice;
			}
		} else if (GameState.currentState == 28) {
			// For this menu item, rows whose name equals the marker string are skipped. The index
			// is reversed: region 0 gives 4, region 3 gives 1.
			if (GameState.menuItemIds[GameState.menuSelection] == 0x402) {
				if (!GameState.entryNames[(byte) identityValue(value)].equals("XXX")) {
					GameState.selectedIndex = 4 - identityValue(value);
					GameState.selectedSlot = (byte) identityValue(value);
				}
			} else {
				GameState.selectedIndex = 4 - identityValue(value);
				GameState.selectedSlot = (byte) identityValue(value);
			}
			if (lastSentValue != GameState.selectedIndex) {
				GameState.selectionChanged = true;
				lastSentValue = GameState.selectedIndex;
			}
		} else if (GameState.currentState == 3) {
			if (GameState.currentSubState == 0) {
				GameState.selectedRow = GameState.rowOffset + identityValue(value);
				if (lastSentValue != GameState.selectedRow) {
					GameState.selectionChanged = true;
					lastSentValue = GameState.selectedRow;
				}
			} else if (GameState.currentSubState == 28) {
				GameState.selectedEntry = GameState.entryOffset + identityValue(value);
				if (lastSentValue != GameState.selectedEntry) {
					GameState.selectionChanged = true;
					lastSentValue = GameState.selectedEntry;
				}
			} else if (GameState.currentSubState == 24 || GameState.currentSubState == 25 || GameState.currentSubState == 23 || GameState.currentSubState == 26) {
				GameState.selectedIndex = identityValue(value);
				if (lastSentValue != GameState.selectedIndex) {
					GameState.selectionChanged = true;
					lastSentValue = GameState.selectedIndex;
				}
			}
		}
	}

	/**
	 * Lets the next selection count as new even if it repeats the last one.
	 */
	private static void resetPressState() {
		lastValue = -1;
		lastSentValue = -1;
	}

	private static void resetSelection() {
		lastValue = -1;
		lastSentValue = -1;
		GameState.selectionChanged = true;
		System.out.println("111111111111");
	}

	private static int identityValue(int value) {
		return value;
	}

	private InputController(GameState state) {
		lastMode = -1;
		lastSubMode = -1;
		lastExtraState = -1;
		modeChanged = true;
		// 100 ints give the 20 regions of five; 20 widgets match the region cap.
		pendingReleases = new boolean[14];
		hasPendingRelease = false;
		delayActive = false;
		delayAction = 0;
		inUpdate = false;
		cooldown = 0;
		forceRedraw = false;
		currentButton = -1;
		delayedState = -1;
		actionMask = 0;
		regionData = new int[100];
		pendingDelay = 0;
		pendingKey = 0;
		previousTouchPhase = -9999;
		eventX = -9999;
		eventY = -9999;
		hitSlot = -1;
		activeSlot = -1;
		releasedSlot = -1;
		widgets = new TouchRegion[20];
		widgetMode = -1;
		dragStartX = -9999;
		dragStartY = -9999;
		dragState = -1;
		dragX = -9999;
		dragY = -9999;
		dragging = false;
		dragRect = new int[4];
		nextDragRect = new int[4];
		showPrimaryPanel = false;
		showSecondaryPanel = false;
		layoutDirty = false;
		pointerX = -9999;
		pointerY = -9999;
	}

	/**
	 * Creates the instance on the first call. Later calls return it and ignore their argument.
	 */
	public static InputController getInstance(GameState state) {
		if (instance == null) {
			instance = new InputController(state);
		}
		return instance;
	}

	static {
		delayFrames = -1;
		// All rows start hidden, with state 0 and bounds -1. Only column 4, the key code each row
		// sends, differs between rows.
		buttonTable = new int[][] { { -1, -1, -1, -1, 48, 0, 0, 0 }, { -1, -1, -1, -1, 49, 0, 0, 0 }, { -1, -1, -1, -1, 50, 0, 0, 0 },
				{ -1, -1, -1, -1, 51, 0, 0, 0 }, { -1, -1, -1, -1, 52, 0, 0, 0 }, { -1, -1, -1, -1, 53, 0, 0, 0 },
				{ -1, -1, -1, -1, 54, 0, 0, 0 }, { -1, -1, -1, -1, 55, 0, 0, 0 }, { -1, -1, -1, -1, 56, 0, 0, 0 },
				{ -1, -1, -1, -1, 57, 0, 0, 0 }, { -1, -1, -1, -1, 35, 0, 0, 0 }, { -1, -1, -1, -1, 42, 0, 0, 0 },
				{ -1, -1, -1, -1, 21, 0, 0, 0 }, { -1, -1, -1, -1, 22, 0, 0, 0 } };
		lockedButton = -1;
		lockCounter = 0;
		// 120 ints give 20 slots of six.
		slotData = new int[120];
		slotCount = 0;
		keyModeActive = false;
		pendingKeyCode = -1;
		heldKeyCode = -1;
		stage = -1;
		wideAngleMode = false;
		keyHeld = false;
		lastSentValue = -1;
		lastValue = -1;
		touchPhase = -1;
	}
}
