/*
 * Runs a game canvas's per-frame logic and drawing, using static state that all its methods share.
 * updateFrame first handles any scripted command stored in endY by setCommand, which can skip or
 * limit the normal update. Otherwise it ticks, thinks, moves and prunes the active entities, fires
 * screen-cell triggers, and finishes with updateCamera. The camera eases toward a target chosen by
 * resetCamera or setFocus, stops at solid tiles, and writes the view rectangle into slotValues,
 * which the visibility and trigger tests read on later frames. render then draws the background,
 * the depth-sorted objects from buildDrawList under a camera translation, and the HUD, effect,
 * spotlight and touch-control overlays.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas holding the world state, the camera, the per-frame update and the drawing of the scene and HUD.
 */
public final class GameState extends Canvas implements Runnable {
    public static int state;
    public static boolean backgroundDrawn = false;
    public static InputController inputHandler;
    public static boolean isZoomed = false;
    public static boolean musicOn = false;
    public static byte saveSlot = 0;
    public static int kindNone = 0;
    public static int LEFT_CTRL = 1;
    public static int ITEM_ID_COL = 0;
    public static int SLOT_TYPE_4 = 1;
    public static int MAX_CHARS = 0;
    public static int difficulty = 0;
    public static int counterD = 0;
    public static int counterR = 0;
    public static int counterV = 2;
    public static short hpPerVit = 25;
    public static int HERO_CLASS_IDX = 0;
    public static byte[][] saveData = (byte[][]) null;
    public static int[] keyStates = new int[4];
    public static int centerX = 200;
    public static int hitCount = 0;
    public static int missCount = 0;
    public static int combo = 0;
    public static int lastX = 0;
    public static boolean musicEnabled = true;
    public static int confirmButton = 0;
    public static int cancelButton = 1;
    public static int cursorSlot = 0;
    public static int gridStep = 1;
    public static int dirIndex = 0;
    public static byte[][] dirState = {{-1, 1}, {-1, 1}};
    public static int gridAnchorX = 0;
    public static int combatTarget = 0;
    public static int keyDownCode = 36;
    public static int keyRightCode = 34;
    public static byte[][][] bitmapPlanes;
    public static int lastSpawnTick;
    public static GlyphMap glyphMap = new GlyphMap();
    public static int nextScreen = -1;
    public static Sprite[] sprites = new Sprite[60];
    public static int originX;
    public static int originY;
    public static GameWorld hero;
    public static Actor exitPortal;
    public static Actor bottomLayer;
    public static Random random = new Random();
    public static Vector activeEntities = new Vector<>(20);
    public static Vector removedObjects = new Vector<>(10);
    public static int activeEffect = -1;
    public static String[] stringTable;
    public static Graphics mainGraphics;
    public static DataInputStream inputStream;
    /**
     * One row of 30 shorts per entry in profileNames; render reads columns 8 and 9 of the saveSlot
     * row as the caps for hero energy and stamina.
     */
    public static short[][] playerStats = new short[GameState.profileNames.length][30];
    public static int blinkTick;
    public static MIDlet midlet;
    public static int ammoCount;
    /**
     * Top-left corner of the visible play area in world pixels; it is clamped each frame to
     * comboCount..maxCameraX and menuOffset..bonusStage.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * enemySpeed and shotCount hold the camera's target X and Y. resetCamera and updateCamera set
     * them to the focused object's position minus 200 and 100, so that object sits mid-view.
     */
    public static int enemySpeed;
    public static int shotCount;
    /**
     * shieldTicks and powerLevel are the camera's current X and Y velocities in pixels per frame.
     * Each changes by 3 per frame and is capped at ±maxStepX or ±endX.
     */
    public static int shieldTicks;
    public static int powerLevel;
    public static int comboCount;
    public static int maxCameraX;
    public static int menuOffset;
    public static int bonusStage;
    public static GameObject activeObject;
    public static GameObject nextMenu;
    public static boolean cameraDirty;
    public static Actor cameraTarget;
    /**
     * View rectangle in 8.8 fixed point: left, top, right and bottom, in that order. updateCamera
     * rebuilds it from cameraX/cameraY, and the terrain and overlap tests read it.
     */
    public static int[] slotValues = new int[4];
    public static int cameraDriftX;
    public static int actionArg;
    public static int actionSet;
    /**
     * Frames left before the camera returns to the hero; it counts down only while the camera is
     * at rest.
     */
    public static int focusTimer;
    /**
     * maxStepX and endX cap the horizontal and vertical camera speed. They are set to 11 at the
     * start of each tracking frame, or 9/22 by resetCamera, and shrink as the target gets close.
     */
    public static int maxStepX;
    public static int endX;
    /**
     * endY is the running scripted command (0 means none), and moveCount is its argument, often
     * the id of an object passed to findObject.
     */
    public static int endY;
    public static int moveCount;
    /**
     * Per-command counter cleared by setCommand. Command 6 uses it as a frame count, commands
     * 18/19 as the spotlight level, and the effect intro as its step 0..2.
     */
    private static int fadeLevel2;
    public static int cursorRow = -1;
    public static boolean dirtyFlag;
    public static boolean flagI;
    public static int cursorCol = -1;
    public static int popupTimer;
    public static int colSpan;
    public static Vector dirtyRegions = new Vector<>(10);
    public static int foodCount;
    public static boolean dirty = true;
    public static GameObject[] allObjects;
    public static int objectCount;
    /**
     * Each row holds bounds that are tested with GameObject overlap and containment, and element 4
     * is set to 65536 while the cell overlaps the view, so its triggers fire only when it enters
     * or leaves.
     */
    public static int[][] cellStates;
    public static int cellCount;

    /**
     * Starts a command and resets fadeLevel2. A few commands need setup here; the rest are run
     * frame by frame in updateFrame.
     */
    public static void setCommand(byte command, int arg) {
        endY = command;
        moveCount = arg;
        fadeLevel2 = 0;
        if (endY == 18) {
            // Command 18 counts fadeLevel2 down from 200 in steps of 5 in updateFrame, and render
            // uses it as the spotlight level.
            fadeLevel2 = 200;
            return;
        }
        if (endY == 10) {
            return;
        }
        if (endY == 11) {
            setKeyLock(-1, 3);
            return;
        }
        if (endY == 6) {
            setScriptValue(activeEffect, 3, 8, 0);
            // The value read at (2,1) picks between two sets of values written into the active
            // effect's script; width serves only as a flag for that choice.
            short scriptValue = getScriptValue(activeEffect, 2, 1);
            int width = -1;
            switch (scriptValue) {
                case 1061:
                    width = 36;
                    break;
            }
            if (width >= 0) {
                setScriptValue(activeEffect, 2, 2, 44);
                setScriptValue(activeEffect, 3, 2, 44);
                setScriptValue(activeEffect, 3, 7, 334);
            } else {
                setScriptValue(activeEffect, 2, 2, 22);
                setScriptValue(activeEffect, 3, 2, 22);
                setScriptValue(activeEffect, 3, 7, 356);
            }
        }
    }

    /**
     * Moves the camera one frame toward its target and keeps it out of solid tiles (type 30) and
     * inside the level bounds. It then rebuilds slotValues. It runs from updateFrame every normal
     * frame and alone during command 9.
     */
    private static void updateCamera() {
        // When ammoCount is 1 all target tracking is skipped, and only drift, shake and clamping
        // apply.
        switch (ammoCount) {
            case 1:
                break;
            default:
                maxStepX = 11;
                endX = 11;
                // A cameraTarget with a non-zero animState moves the target itself; otherwise
                // resetCamera aims at the focused object.
                if (cameraTarget != null && cameraTarget.animState != 0) {
                    cameraTarget.applyMovement();
                } else {
                    resetCamera();
                }
                // A snap request jumps straight to the target and clears both velocities, so no
                // easing frames pass.
                if (cameraDirty) {
                    cameraX = enemySpeed;
                    cameraY = shotCount;
                    cameraDirty = false;
                    shieldTicks = powerLevel = 0;
                } else {
                    if (activeObject == hero) {
                        // In mode 2 the camera keeps easing and switches ammoCount back to 0 once
                        // it sits exactly on the target.
                        if (ammoCount == 2) {
                            if (cameraX == enemySpeed && cameraY == shotCount) {
                                ammoCount = 0;
                            }
                        } else if ((hero.animState == 0 || hero.animState == 156 || hero.animState == 111) && endY != 7) {
                            // More than one tick since hero.lastHitTick stops the camera. The
                            // break leaves the whole switch, so this frame's easing and the
                            // focusTimer countdown are skipped as well.
                            if (blinkTick - hero.lastHitTick > 1) {
                                shieldTicks = powerLevel = 0;
                                break;
                            }
                            // When the camera is already at rest, a hit within the last 8 ticks
                            // keeps it still instead of starting a new move.
                            if (shieldTicks == 0 && powerLevel == 0 && blinkTick - hero.lastHitTick < 8) {
                                break;
                            }
                            if (hero.moveState == 0 || hero.moveState == 156) {
                                enemySpeed = hero.worldX >> 8;
                                shotCount = (hero.worldY >> 8) - 10 - (hero.height >> 8);
                                enemySpeed -= 200;
                                shotCount -= 100;
                            }
                        }
                    }
                    int deltaX = enemySpeed - cameraX;
                    int deltaY = shotCount - cameraY;
                    // Near the target the speed cap drops to half the distance. For example, with
                    // delta 10 and cap 11, 10 <= 22, so the cap becomes 5 and the camera slows as
                    // it arrives.
                    if (Math.abs(deltaX) <= maxStepX * 2) {
                        if (Math.abs(deltaX) > 1) {
                            maxStepX = Math.abs(deltaX) / 2;
                        } else {
                            maxStepX = Math.abs(deltaX);
                        }
                    }
                    // Velocity changes by 3 per frame toward the target and is then clamped, so 0
                    // becomes 3, then 6, and so on up to the cap.
                    shieldTicks += deltaX > 0 ? 3 : -3;
                    shieldTicks = clamp(shieldTicks, -maxStepX, maxStepX);
                    if (shieldTicks != 0) {
                        int edgeIndex = shieldTicks > 0 ? 2 : 0;
                        int probe;
                        // Probes the leading vertical edge (right edge when moving right) shifted
                        // by the velocity, at both the top and bottom rows, against solid terrain
                        // type 30.
                        if (getTerrainAt(probe = slotValues[edgeIndex] + (shieldTicks << 8), slotValues[1]) == 30 || getTerrainAt(probe, slotValues[3]) == 30) {
                            int tile = probe >> 8;
                            // Snaps to the 22-pixel tile grid so the view stops next to the solid
                            // tile. For example, probe pixel 450 moving right gives 450 - 10 - 400
                            // = 40, which puts the right edge (cameraX+399) at 439, just left of
                            // the tile starting at 440.
                            cameraX = shieldTicks > 0 ? tile - tile % 22 - 400 : tile + 22 - (tile + 22) % 22;
                            shieldTicks = 0;
                        }
                    }
                    // The vertical axis repeats the horizontal logic, using endX as its cap and
                    // the top or bottom edge as the probe.
                    if (Math.abs(deltaY) <= endX * 2) {
                        if (Math.abs(deltaY) > 1) {
                            endX = Math.abs(deltaY) / 2;
                        } else {
                            endX = Math.abs(deltaY);
                        }
                    }
                    powerLevel += deltaY > 0 ? 3 : -3;
                    powerLevel = clamp(powerLevel, -endX, endX);
                    if (powerLevel != 0) {
                        int edgeIndex = powerLevel > 0 ? 3 : 1;
                        int probe = slotValues[edgeIndex] + (powerLevel << 8);
                        if (getTerrainAt(slotValues[0], probe) == 30 || getTerrainAt(slotValues[2], probe) == 30) {
                            int tile = probe >> 8;
                            // Moving down, 201 is subtracted so that the bottom edge (cameraY+200)
                            // lands one pixel above the solid tile row.
                            cameraY = powerLevel > 0 ? tile - tile % 22 - 201 : tile + 22 - (tile + 22) % 22;
                            powerLevel = 0;
                        }
                    }
                    cameraX += shieldTicks;
                    cameraY += powerLevel;
                }
                // The hold timer runs only while the camera is at rest and the focused Actor is in
                // phase 0. When it reaches zero, focus returns to the hero with a snap.
                if (focusTimer > 0 && shieldTicks == 0 && powerLevel == 0 && (!(activeObject instanceof Actor) || ((Actor) activeObject).phase == 0) && --focusTimer == 0) {
                    setFocus(hero, true, 0);
                }
                break;
        }
        // Shake: actionArg flips sign every frame and drops by one each time it turns positive.
        // From 3 the Y offsets are -3, 2, -2, 1, -1, 0, and then actionSet is cleared.
        if (actionSet != 0) {
            actionSet = -actionSet;
            actionArg = -actionArg;
            if (actionArg > 0) {
                actionArg--;
            }
            if (actionArg == 0) {
                actionSet = 0;
            }
        }
        cameraX += cameraDriftX;
        cameraY += actionArg;
        // Level bounds are applied after drift and shake, so neither can push the view outside
        // them.
        cameraX = clamp(cameraX, comboCount, maxCameraX);
        cameraY = clamp(cameraY, menuOffset, bonusStage);
        slotValues[0] = cameraX << 8;
        slotValues[1] = cameraY << 8;
        // The right and bottom edges are inclusive (399 and 200), giving a 400 by 201 view, which
        // matches the play area that render clips to.
        slotValues[2] = cameraX + 399 << 8;
        slotValues[3] = cameraY + 200 << 8;
    }

    /**
     * Sets the camera target to the focused object, offset by half the view (200, 100). It also
     * sets the speed caps: 22 for a non-hero focus or zoom, 9 when following the hero.
     */
    public static void resetCamera() {
        if (activeObject != hero && !isZoomed) {
            enemySpeed = activeObject.worldX >> 8;
            shotCount = (activeObject.worldY - activeObject.height >> 8) - 10;
            maxStepX = 22;
            endX = 22;
        } else {
            maxStepX = 9;
            endX = 9;
            enemySpeed = hero.getWorldX(5120) >> 8;
            shotCount = (hero.getWorldY(5120) >> 8) - 10 - (hero.height >> 8);
            if (isZoomed) {
                maxStepX = 22;
                endX = 22;
            }
        }
        enemySpeed -= 200;
        shotCount -= 100;
    }

    // Pushes the view out of solid terrain (tile type 30) horizontally and vertically.
    private static void resolveCollisions() {
        boolean topLeft = getTerrainAt(slotValues[0], slotValues[1]) == 30;
        boolean topRight = getTerrainAt(slotValues[2], slotValues[1]) == 30;
        boolean bottomLeft = getTerrainAt(slotValues[0], slotValues[3]) == 30;
        boolean bottomRight = getTerrainAt(slotValues[2], slotValues[3]) == 30;
        boolean pushForward;
        // Both left corners solid pushes the view right, and both right corners solid pushes it
        // left. The loop steps one 22-pixel tile (5632 in 8.8) at a time until a column is free at
        // both rows.
        if ((pushForward = topLeft && bottomLeft) || topRight && bottomRight) {
            int step = pushForward ? 5632 : -5632;
            int edge = step > 0 ? slotValues[0] : slotValues[2];
            int offset;
            for (offset = step; getTerrainAt(edge + offset, slotValues[1]) == 30 && getTerrainAt(edge + offset, slotValues[3]) == 30; offset += step) {
            }
            // Aligns the moved edge to the start of the free tile. For example, a left edge at
            // pixel 30 (7680) with a free tile at 44 gives 5632 - 2048 = 3584, which is 14 pixels,
            // so the left edge becomes 44.
            int shift = offset - (step > 0 ? edge % step : step + edge % step + 256);
            cameraX += shift >> 8;
            slotValues[0] += shift;
            slotValues[2] += shift;
        }
        // The vertical push uses the same stepping and alignment with the top and bottom rows.
        if ((pushForward = topLeft && topRight) || bottomLeft && bottomRight) {
            int step = pushForward ? 5632 : -5632;
            int edge = step > 0 ? slotValues[1] : slotValues[3];
            int offset;
            for (offset = step; getTerrainAt(slotValues[0], edge + offset) == 30 && getTerrainAt(slotValues[2], edge + offset) == 30; offset += step) {
            }
            int shift = offset - (step > 0 ? edge % step : step + edge % step + 256);
            cameraY += shift >> 8;
            slotValues[1] += shift;
            slotValues[3] += shift;
        }
    }

    public static boolean overlapsView(int[] bounds) {
        return GameObject.overlaps(bounds, slotValues);
    }

    /**
     * Changes which object the camera follows. A null target restores the previous focus saved in
     * nextMenu, or the hero if there is none. Any other new target saves the current one first.
     * Re-focusing the same object changes nothing, including snap and holdTicks.
     */
    public static void setFocus(GameObject target, boolean snap, int holdTicks) {
        if (target == null) {
            activeObject = nextMenu;
            cameraDirty = snap;
            if (activeObject == null) {
                activeObject = hero;
            }
            focusTimer = holdTicks;
            return;
        }
        if (target != activeObject) {
            nextMenu = activeObject;
            activeObject = target;
            cameraDirty = snap;
            focusTimer = holdTicks;
        }
    }

    /**
     * Applies min first and then max, so if min exceeds max the result is max.
     */
    public static int clamp(int value, int min, int max) {
        int raised;
        int result;
        return result = Math.min(raised = Math.max(value, min), max);
    }

    /**
     * Runs one game frame. A pending command can replace the normal update entirely (commands 4, 6
     * and 9) or run before it.
     */
    private static void updateFrame() {
        if (endY != 0) {
            boolean tickFlagged = false;
            switch (endY) {
                case 4:
                    // Command 4 moves to command 5 and runs the argument object's act. It then
                    // ticks only objects with the 0x40010000 flags and returns, so the rest of the
                    // world is paused for that frame.
                    setCommand((byte) 5, moveCount);
                    if (moveCount > 0) {
                        findObject(moveCount).act();
                        tickFlagged = true;
                    }
                    break;
                case 5:
                    // Command 5 ends the command and breaks out of the switch, so the normal
                    // update still runs in the same frame.
                    setCommand((byte) 0, 0);
                    break;
                case 6:
                    fadeLevel2++;
                    // Command 6 waits until dirtyFlag is set, or until more than 4 frames have
                    // passed and processItem reports completion. Until then it returns with the
                    // world paused.
                    if (dirtyFlag || fadeLevel2 > 4 && processItem(passThrough(6), 3, getScriptValue(6, 3, 1)) != 0) {
                        setCommand((byte) 0, 0);
                        activeEffect = -1;
                        if (exitPortal != null) {
                            exitPortal.trigger(hero, 1, 0, 0, 0);
                            // The portal trigger may start a new command; in that case the normal
                            // update is skipped this frame.
                            if (endY != 0) {
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                    break;
                case 9:
                    // Command 9 only moves the camera and ends once both velocities are zero.
                    updateCamera();
                    if (shieldTicks == 0 && powerLevel == 0) {
                        setCommand((byte) 0, 0);
                    }
                    return;
                case 18:
                    // Fades run in steps of 5. Command 18 goes from 200 down past -44, about 50
                    // frames, while the world keeps updating.
                    if (fadeLevel2 > -44) {
                        fadeLevel2 -= 5;
                    } else {
                        setCommand((byte) 0, 0);
                    }
                    break;
                case 19:
                    if (fadeLevel2 < 200) {
                        fadeLevel2 += 5;
                    } else {
                        setCommand((byte) 0, 0);
                    }
                    break;
                default:
                    break;
            }
            if (tickFlagged) {
                for (int index = 0; index < objectCount; index++) {
                    GameObject obj;
                    if (((obj = allObjects[index]).flags & 0x40010000) != 0) {
                        obj.tick();
                    }
                }
                blinkTick++;
                return;
            }
        }
        blinkTick++;
        // The size is read once, so entities appended during ticking are not ticked until the next
        // frame.
        int size = activeEntities.size();
        for (int index = 0; index < size; index++) {
            GameObject entity;
            (entity = (GameObject) activeEntities.elementAt(index)).tick();
            entity.postTick();
        }
        updateTriggers();
        int count = activeEntities.size();
        for (int index = 0; index < count; index++) {
            GameObject entity;
            // Dead entities are removed unless their 0x8030000 flags equal exactly 65536. index
            // and count are decremented so the loop neither skips the next element nor reads past
            // the end.
            if (((entity = (GameObject) activeEntities.elementAt(index)).flags & 0x8030000) != 65536 && !entity.isAlive()) {
                removedObjects.removeElement(entity);
                activeEntities.removeElementAt(index--);
                count--;
            } else if ((entity.flags & 0x40000000) == 0 && (entity.flags & 0x10000) != 0) {
                boolean isActor;
                boolean canAct;
                // Only Actors prepare, think and move. While command 23 runs, GameConfig instances
                // and kind-13 objects are frozen. With musicOn set, kind-1 actors prepare but do
                // not think or move.
                if (canAct = (isActor = entity instanceof Actor) && (endY != 23 || !(entity instanceof GameConfig) && entity.kind != 13)) {
                    Actor actor;
                    (actor = (Actor) entity).prepare();
                    if (!musicOn || actor.kind != 1) {
                        actor.think();
                        actor.move();
                    }
                }
                if (endY != 23 || !(entity instanceof GameConfig) && entity.kind != 13) {
                    entity.act();
                }
            }
        }
        // The camera is updated after all entities have moved, so it follows this frame's
        // positions. The effect queue runs last.
        updateWorld();
        updateCamera();
        processEffectQueue();
    }

    /**
     * Fires cell triggers when the view enters or leaves a cell. Entry calls onEnter on objects
     * inside the cell; exit deactivates active entities inside it. The flag in element 4 makes
     * each transition fire once.
     */
    private static void updateTriggers() {
        for (int index = 0; index < cellCount; index++) {
            int[] bounds;
            if (overlapsView(bounds = cellStates[index])) {
                if (cellStates[index][4] == 0) {
                    cellStates[index][4] = 65536;
                    for (int objIndex = 0; objIndex < objectCount; objIndex++) {
                        GameObject obj;
                        if (((obj = allObjects[objIndex]).flags & 0x8030080) == 0) {
                            if (GameObject.containsPoint(obj.worldX, obj.worldY, bounds)) {
                                obj.onEnter();
                            }
                        }
                    }
                }
            } else if (cellStates[index][4] != 0) {
                cellStates[index][4] = 0;
                int size = activeEntities.size();
                for (int entityIndex = 0; entityIndex < size; entityIndex++) {
                    GameObject entity;
                    if (((entity = (GameObject) activeEntities.elementAt(entityIndex)).flags & 0x8000080) == 0) {
                        if (GameObject.containsPoint(entity.worldX, entity.worldY, bounds)) {
                            entity.setActive(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth order: a smaller worldY is drawn first, and on equal worldY the smaller height is
     * drawn first.
     */
    private static boolean isBefore(GameObject first, GameObject second) {
        if (first.worldY < second.worldY) {
            return true;
        }
        if (first.worldY == second.worldY && first.height < second.height) {
            return true;
        }
        return false;
    }

    // Collects the visible objects in draw order and draws them.
    private static void buildDrawList() {
        // dirtyRegions is reused as the draw list and has three bands. [0, firstEnd) holds 0x1000
        // objects, [firstEnd, sortedEnd) holds ordinary objects, both sorted by isBefore, and the
        // tail holds 0x800 objects sorted by worldY.
        colSpan = 0;
        dirtyRegions.removeAllElements();
        int firstEnd = 0;
        int sortedEnd = 0;
        for (int index = 0; index < objectCount; index++) {
            GameObject obj;
            if ((obj = allObjects[index]).sprite != null) {
                if ((obj.flags & 0x8000008) == 0) {
                    // Kind 15 is drawn even when its box lies outside the view.
                    if (obj.kind == 15 || overlapsView(obj.getBox())) {
                        int y = obj.worldY;
                        // 0x4000 objects are drawn at once, so they end up beneath every object in
                        // the sorted list.
                        if ((obj.flags & 0x4000) != 0) {
                            obj.draw(mainGraphics);
                        } else if ((obj.flags & 0x800) != 0) {
                            int slot = sortedEnd;
                            int size = dirtyRegions.size();
                            // Equal worldY values are inserted after existing ones, so the tail
                            // keeps the scan order.
                            for (; slot < size && y >= ((GameObject) dirtyRegions.elementAt(slot)).worldY; slot++) {
                            }
                            dirtyRegions.insertElementAt(obj, slot);
                        } else if ((obj.flags & 0x1000) != 0) {
                            int slot;
                            for (slot = 0; slot < firstEnd; slot++) {
                                if (isBefore(obj, (GameObject) dirtyRegions.elementAt(slot))) {
                                    break;
                                }
                            }
                            dirtyRegions.insertElementAt(obj, slot);
                            firstEnd++;
                            sortedEnd++;
                        } else {
                            int slot;
                            // The !isBefore scan also places ties after existing entries, so the
                            // insertion sort is stable.
                            for (slot = firstEnd; slot < sortedEnd && !isBefore(obj, (GameObject) dirtyRegions.elementAt(slot)); slot++) {
                            }
                            dirtyRegions.insertElementAt(obj, slot);
                            sortedEnd++;
                        }
                    }
                }
            }
        }
        int size = dirtyRegions.size();
        for (int index = 0; index < size; index++) {
            ((GameObject) dirtyRegions.elementAt(index)).draw(mainGraphics);
        }
    }

    /**
     * Draws the frame. The world layer is drawn under a camera translation; the HUD and overlays
     * are drawn in plain screen coordinates on the full 400 by 240 screen. Command 20 hides the
     * world layer.
     */
    private static void render() {
        if (endY != 20) {
            // While foodCount runs down, the play area is filled black in place of the background.
            // When it reaches zero, command 5 starts and fadeLevel2 is set to 255.
            if (foodCount > 0) {
                mainGraphics.setColor(0);
                mainGraphics.fillRect(0, 39, 400, 201);
                if (--foodCount == 0) {
                    setCommand((byte) 5, moveCount);
                    fadeLevel2 = 255;
                }
            } else {
                drawScrolledLayer(cameraX - originX, cameraY - originY, 0);
            }
            mainGraphics.setClip(0, 39, 400, 201);
            // The play area begins at screen Y 39, so world point (x, y) is drawn at (x - cameraX,
            // y - cameraY + 39). The translation is undone right after, before the HUD is drawn.
            mainGraphics.translate(-cameraX + 0, -cameraY + 39);
            buildDrawList();
            drawEffects(-1);
            mainGraphics.translate(cameraX - 0, cameraY - 39);
        }
        mainGraphics.setClip(0, 0, 400, 240);
        // While GameWorld.fading is set, energy and stamina refill each frame up to their caps in
        // playerStats. fading clears once both caps are reached.
        if (GameWorld.fading && endY == 0 && nextScreen == 2) {
            if (hero.energy < playerStats[saveSlot][8]) {
                hero.energy += GameWorld.fadeInStep;
            }
            if (hero.energy >= playerStats[saveSlot][8]) {
                hero.energy = playerStats[saveSlot][8];
            }
            if (hero.stamina < playerStats[saveSlot][9]) {
                hero.stamina += GameWorld.fadeOutStep;
            }
            if (hero.stamina >= playerStats[saveSlot][9]) {
                hero.stamina = playerStats[saveSlot][9];
            }
            if (hero.energy >= playerStats[saveSlot][8] && hero.stamina >= playerStats[saveSlot][9]) {
                GameWorld.fading = false;
            }
        }
        // lastSpawnTick grows by 4 per frame while ammoCount is 1, stopping somewhere from 39 to
        // 42, and shrinks by 4 otherwise. It keeps the bottom black strip and icons shown.
        if (ammoCount == 1 && lastSpawnTick < 39) {
            lastSpawnTick += 4;
        }
        renderHud(mainGraphics);
        if (lastSpawnTick > 0) {
            mainGraphics.setColor(-16777216);
            mainGraphics.fillRect(0, 230, 400, 10);
            if (ammoCount != 1) {
                lastSpawnTick -= 4;
                // Above 100 (a value set outside this method), the cursorRow string is shown. Once
                // the counter drops to zero, cursorRow is cleared and dirty is set.
                if (lastSpawnTick > 100) {
                    if (cursorRow >= 0) {
                        int anchor = 0;
                        drawWrappedText(mainGraphics, lookupString(cursorRow), 200, 81, anchor | 1 | 16, 1, 0, 356, 0, 255);
                    }
                } else if (lastSpawnTick <= 0) {
                    cursorRow = -1;
                    dirty = true;
                }
            } else if (lastSpawnTick >= 39) {
                if (flagI) {
                    drawMenuIcon(2, keyDownCode);
                }
            }
            drawMenuIcon(0, keyRightCode);
        }
        if (cursorCol > 0) {
            mainGraphics.setClip(0, 60, 400, 200);
            // The popup is drawn for a single frame, then cursorCol is reset. Its Y comes from
            // popupTimer divided by 1000.
            drawWrappedText(mainGraphics, lookupString(cursorCol), 200, popupTimer / 1000, 17, 1, 0, 378, 0, 50);
            mainGraphics.setClip(0, 0, 400, 240);
            cursorCol = -1;
        }
        if (activeEffect != -1) {
            mainGraphics.setClip(0, 0, 400, 240);
            int effect = activeEffect;
            // On fadeLevel2 steps 0 to 2 of a new portal, intro effects 18 to 20 replace the
            // active one. Setting bottomLayer to exitPortal at step 2 keeps this intro from
            // running again for the same portal.
            if (fadeLevel2 < 3 && bottomLayer != exitPortal) {
                if (fadeLevel2 == 0) {
                    effect = passThrough(18);
                } else if (fadeLevel2 == 1) {
                    effect = passThrough(19);
                } else if (fadeLevel2 == 2) {
                    effect = passThrough(20);
                    bottomLayer = exitPortal;
                }
                if (exitPortal != null) {
                    int screenX = (exitPortal.worldX >> 8) - cameraX;
                    int screenY;
                    if ((screenY = (exitPortal.worldY >> 8) - cameraY - 20) < 39) {
                        screenY = 39;
                    }
                    // Moves linearly from the portal's screen position toward (200, 0) as the step
                    // rises. For example, screenX 50 at step 1 gives 50 + 150/3 = 100.
                    setScriptValue(effect, 0, 1, screenX + (200 - screenX) * fadeLevel2 / 3);
                    setScriptValue(effect, 0, 2, screenY + (0 - screenY) * fadeLevel2 / 3);
                }
            }
            drawCommands(mainGraphics, effect);
        } else {
            bottomLayer = exitPortal;
        }
        if (endY == 18 || endY == 19) {
            int spotX;
            int spotY;
            // The spotlight is centred on the command's argument object, or on the middle of the
            // view (200, 100) when no object is given.
            if (moveCount > 0) {
                GameObject target;
                spotX = ((target = findObject(moveCount)).worldX >> 8) - cameraX;
                spotY = (target.worldY >> 8) - cameraY;
            } else {
                spotX = 200;
                spotY = 100;
            }
            drawSpotlight(mainGraphics, spotX, spotY, fadeLevel2);
        }
        // Screen 2 draws the touch-control overlay from sprites[30]. Each control uses its idle
        // frame, or the next frame when its key or button is held.
        if (nextScreen == 2) {
            if (InputController.isSlotHeld(5)) {
                sprites[30].drawFrame(mainGraphics, 7, 340, 180, 3);
            } else {
                sprites[30].drawFrame(mainGraphics, 6, 340, 180, 3);
            }
            sprites[30].drawFrame(mainGraphics, 8, 60, 180, 3);
            if (InputController.pendingKeyCode == 52) {
                sprites[30].drawFrame(mainGraphics, 22, 30, 180, 0);
            } else {
                sprites[30].drawFrame(mainGraphics, 21, 30, 180, 0);
            }
            if (InputController.pendingKeyCode == 54) {
                sprites[30].drawFrame(mainGraphics, 24, 90, 180, 0);
            } else {
                sprites[30].drawFrame(mainGraphics, 23, 90, 180, 0);
            }
            if (InputController.pendingKeyCode == 50) {
                sprites[30].drawFrame(mainGraphics, 10, 60, 150, 0);
            } else {
                sprites[30].drawFrame(mainGraphics, 9, 60, 150, 0);
            }
            if (InputController.pendingKeyCode == 56) {
                sprites[30].drawFrame(mainGraphics, 16, 60, 210, 0);
            } else {
                sprites[30].drawFrame(mainGraphics, 15, 60, 210, 0);
            }
            if (InputController.pendingKeyCode == 49) {
                sprites[30].drawFrame(mainGraphics, 12, 37, 157, 0);
            } else {
                sprites[30].drawFrame(mainGraphics, 11, 37, 157, 0);
            }
            if (InputController.pendingKeyCode == 51) {
                sprites[30].drawFrame(mainGraphics, 14, 83, 157, 0);
            } else {
                sprites[30].drawFrame(mainGraphics, 13, 83, 157, 0);
            }
            if (InputController.pendingKeyCode == 55) {
                sprites[30].drawFrame(mainGraphics, 20, 37, 203, 0);
            } else {
                sprites[30].drawFrame(mainGraphics, 19, 37, 203, 0);
            }
            if (InputController.pendingKeyCode == 57) {
                sprites[30].drawFrame(mainGraphics, 18, 83, 203, 0);
            } else {
                sprites[30].drawFrame(mainGraphics, 17, 83, 203, 0);
            }
            // An action button whose coin check fails shows frame 46. A dirState value of -1 in
            // row 1 means the second button has no action.
            if (hasEnoughCoins(dirState[0][dirIndex], hero)) {
                if (InputController.isButtonHeld(11) && isInputEnabled()) {
                    sprites[30].drawFrame(mainGraphics, levelConfigB[dirState[0][dirIndex]][0] + 1, 360, 110, 0);
                } else {
                    sprites[30].drawFrame(mainGraphics, levelConfigB[dirState[0][dirIndex]][0], 360, 110, 0);
                }
            } else {
                sprites[30].drawFrame(mainGraphics, 46, 360, 110, 0);
            }
            if (dirState[1][dirIndex] != -1 && hasEnoughCoins(dirState[1][dirIndex], hero)) {
                if (InputController.isButtonHeld(0) && isInputEnabled()) {
                    sprites[30].drawFrame(mainGraphics, levelConfigB[dirState[1][dirIndex]][0] + 1, 275, 200, 0);
                } else {
                    sprites[30].drawFrame(mainGraphics, levelConfigB[dirState[1][dirIndex]][0], 275, 200, 0);
                }
            } else {
                sprites[30].drawFrame(mainGraphics, 46, 275, 200, 0);
            }
            if (InputController.isButtonHeld(10) && isInputEnabled()) {
                sprites[30].drawFrame(mainGraphics, 45, 310, 0, 0);
            } else {
                sprites[30].drawFrame(mainGraphics, 44, 310, 0, 0);
            }
        }
    }

}
