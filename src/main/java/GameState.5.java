/*
 * Runs tick-based scripted scenes made of camera and entity keyframes, along with the paged dialog
 * those scenes open. Each script is a list of rows in questData. Its clock lives in scratchBuffer
 * and its flag bits in questFlags, all indexed alike and shared as static state. updateScripts
 * advances every live script one tick. It runs the commands of keyframes that match the current
 * tick and moves the camera or an entity a step toward the next target. A dialog command fills the
 * dialog fields and returns -1, after which updateDialog lays out, pages and closes the text
 * through closeDialog. finishScript ends a script and restores its entities, and skipCutscene
 * drives frames with skippingScene set until the camera sequence stops.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameState extends Canvas implements Runnable {

    public static int activeScreen;

    public static boolean backgroundDrawn = false;

    public static boolean watchMirror = false;

    public static int initialSprite = 2;

    public static int heroSprite = 3;

    public static final byte[][] mirrorAnim = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    public static int globalTimer = 0;

    public static boolean autoAdvance = false;

    public static int maxLives = 2;

    public static byte spriteFlip = 0;

    public static short animSpeed = 5;

    public static short charHeight = 2;

    public static int playerClassIdx = 0;

    public static int playerLevelIdx = 1;

    public static int playerHpIdx = 2;

    public static int playerMpIdx = 3;

    public static int mirrorDirection = 11;

    public static byte[] playerDataTemplate = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};

    public static boolean optionEnabled = true;

    public static int enemyCount = 1;

    public static byte[] enemyType = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    /**
     * Set from the operand of commands 133 to 136 and passed on to triggerEvent.
     */
    public static int shiftFlag = 0;

    /**
     * Neither level field is changed by the shown code; lowerLevel is passed to showButtonHint
     * while the camera script runs.
     */
    public static int upperLevel = 38;

    public static int lowerLevel = 36;

    /** Script data: one list of command rows per script. */
    public static byte[][][] questData;

    /**
     * Only its length is read here, and that length is the number of scripts that updateScripts
     * walks, so questData, scratchBuffer and questFlags must have at least that many entries.
     */
    public static short[] questIds;

    /** Per-script clock; negative once the script has finished. */
    public static short[] scratchBuffer;

    /**
     * Bit 2 keeps a script out of the pending count and makes it released once it finishes;
     * finishing sets bit 4 and clears bit 1.
     */
    public static byte[] questFlags;

    /**
     * Overwritten by action 23 of command 38 with that command's value.
     */
    public static int totalQuestCount;

    /**
     * Counts the camera rows run in the current updateScripts tick, starting from 0; finishScript
     * switches the camera to mode 2 only while this is at most 1.
     */
    public static int currentQuestIdx;

    /**
     * First line index of the last dialog that command 137 opened; together with dialogPageCount
     * it keeps the same command from restarting a dialog that is already showing.
     */
    public static int lastChapterSound = -1;

    /**
     * Index of the dialog line on screen, or -1 when no dialog is set up; it runs from the first
     * line up to dialogPageCount - 1.
     */
    public static int dialogState = -1;

    /**
     * Upper bound of the dialog lines: paging stops and the dialog closes when dialogState reaches
     * this value minus one.
     */
    public static int dialogPageCount = -1;

    /**
     * Scroll offset inside the current line's text, moved in steps of 3 and sent to the effect
     * each frame.
     */
    public static int dialogScroll = 0;

    /**
     * Half of textLineCount after layout; once dialogScroll + 3 reaches it, the next key press
     * goes to the next line.
     */
    public static int dialogScrollMax = 0;

    /** Current dialog speaker; "NPC", "MC" or "". */
    public static String dialogSpeaker = "";

    public static boolean dialogLoaded = false;

    /**
     * Set by command 137 and consumed by the next updateDialog, which then lays out the first line
     * exactly once.
     */
    public static boolean dialogReady = false;

    /**
     * closeDialog sets it to 2 and action 18 of command 38 sets it to 40; skipCutscene keeps
     * looping only while it stays 2.
     */
    public static int nextScreen = -1;

    public static boolean firstUpdateDone;

    public static int screenTimer;

    /**
     * Slot 8 is compared with an entity's sprite to decide when a scripted action also calls
     * setHeroMode(4).
     */
    public static Sprite[] spriteCounter = new Sprite[60];

    /**
     * Receives event 26 whenever a script opens a dialog through command 38 or 39.
     */
    public static GameWorld heroWorld;

    public static Random rng = new Random();

    /**
     * Holds entities whose flags gained 0x10; commands add an entity only if it is not already
     * present, so each appears at most once.
     */
    public static Vector deactivatedWorlds = new Vector(10);

    /**
     * Handle returned by passThrough(6) when a dialog is shown; closeDialog sets it back to -1.
     */
    public static int activeEffect = -1;

    public static int frameSkip;

    /**
     * Cleared by action 18 of command 38 before the save and screen change.
     */
    public static boolean sceneRunning = false;

    /**
     * A pending skip that command 137 honours only while skipBlocked is false; it then finishes
     * the script and clears both flags.
     */
    public static boolean skipRequested = false;

    /**
     * Toggled by command 138, so a pair of such commands blocks skipping between them.
     */
    public static boolean skipBlocked = false;

    public static int sceneCounter = 0;

    public static DataInputStream dataStream;

    public static Sprite selectedSprite = null;

    public static short[][] textOffsets = new short[GameState.stringTable.length][30];

    /**
     * Scales the countdown decrement of command 39 action 7: each tick subtracts extra *
     * frameTime.
     */
    public static long frameTime;

    /**
     * Set when a single camera step moves 400 or more horizontally or 201 or more vertically; it
     * is never cleared in the shown code.
     */
    public static boolean cameraJump;

    /**
     * 1 while a camera row is being run, 2 after finishScript ends a script while at most one
     * camera row has run this tick.
     */
    public static int cameraMode;

    public static int cameraX;

    public static int cameraY;

    public static int sceneStep;

    /**
     * True only inside skipCutscene: dialogs then close at once and command 124 spawns nothing.
     */
    public static boolean skippingScene;

    /**
     * Cleared by command 126 and at the end of skipCutscene.
     */
    public static boolean cutsceneBlocking;

    /**
     * Id of the running countdown set by command 39 action 7, with countdownTime holding the time
     * left.
     */
    public static int countdownId = -1;

    public static int countdownTime;

    public static int sceneParam;

    public static boolean dialogClosed = true;

    /**
     * Read right after layoutText to size the scroll range of the dialog.
     */
    public static int textLineCount;

    /**
     * Ends a script and restores the entities it controlled.
     */
    private static void finishScript(int idx) {
        // A negative clock means the script is already finished, so a second call does nothing and
        // rows are not restored twice.
        if (scratchBuffer[idx] < 0) {
            return;
        }
        byte[][] rows = questData[idx];
        // -2 keeps updateScripts from running the script again, since it skips every negative
        // clock.
        scratchBuffer[idx] = -2;
        questFlags[idx] |= 4;
        questFlags[idx] &= ~1;
        // Every row is walked, not just the ones that ran, because each row type has its own
        // restore step.
        for (int r = 0; r < rows.length; r++) {
            byte[] row = rows[r];
            byte type = row[0];
            switch (type) {
                case 1:
                    // Relies on currentQuestIdx having been counted by updateScripts; when called
                    // in the middle of a tick, only the camera rows run so far are counted.
                    if (currentQuestIdx <= 1) {
                        cameraMode = 2;
                    }
                    break;
                case 2: {
                    Entity entity = findEntity(readShort(row, 2));
                    if (entity == null) {
                        break;
                    }
                    // Clears the 0x40000000 bit that updateScripts sets on each scripted entity,
                    // then sends event 25 to the entity itself.
                    entity.flags &= 0xbfffffff;
                    entity.sendEvent(entity, 25, 0, 0, 0);
                    break;
                }
                case 3: {
                    short id = readShort(row, 2);
                    // Without flag 2, the row's id bytes are overwritten with the entity's sprite
                    // id, so any later read of this row looks up that id instead.
                    if ((questFlags[idx] & 2) == 0) {
                        Entity entity = findEntity(id);
                        if (entity == null) {
                            break;
                        }
                        writeShort(row, 2, (short) entity.sprite.id);
                        entity.setVisible(true);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Besides closing the box, nextScreen = 2 is the condition skipCutscene loops on, and
     * sceneCounter and screenTimer restart from zero.
     */
    private static void closeDialog() {
        activeEffect = -1;
        nextScreen = 2;
        screenTimer = 0;
        playSound(18);
        sceneCounter = 0;
        dialogClosed = true;
    }

    /**
     * Writes one of three values into slot (4, 1) of the active effect, chosen by exact speaker
     * name; an empty or unknown speaker gets the last one.
     */
    private static void applySpeakerColor() {
        if (dialogSpeaker.equals("NPC")) {
            setScriptValue(activeEffect, 4, 1, 1269);
            return;
        }
        if (dialogSpeaker.equals("MC")) {
            setScriptValue(activeEffect, 4, 1, 1061);
            return;
        }
        setScriptValue(activeEffect, 4, 1, 27);
    }

    private static void updateDialog() {
        // While a scene is being skipped, any dialog closes on its first update without showing
        // text.
        if (skippingScene) {
            closeDialog();
            return;
        }
        if (dialogReady) {
            dialogReady = false;
            // A line is "speaker#text"; without '#' the whole line is text
            String line = getDialogText(dialogState);
            // For "NPC#Hi" the speaker is "NPC" and the text "Hi"; with no '#', sep is -1, so the
            // speaker is empty and substring(0) keeps the whole line.
            int sep = line.indexOf("#", 0);
            if (sep != -1) {
                dialogSpeaker = line.substring(0, sep);
            } else {
                dialogSpeaker = "";
            }
            // 270 is the layout width, and the same value is sent to slot (3, 7) below, so the two
            // must change together.
            layoutText(line.substring(sep + 1, line.length()), 270, 0);
            dialogScroll = 0;
            dialogScrollMax = textLineCount / 2;
        }
        // 16416 is the key mask that pages forward; 32768 skips, but only while a camera script is
        // running.
        if (isKeyPressed(16416)) {
            clearKeys();
            // With dialogScrollMax 5, the first press moves scroll from 0 to 3 and the next press,
            // since 3 + 3 >= 5, goes to the following line.
            if (dialogScroll + 3 >= dialogScrollMax) {
                // The last line is dialogPageCount - 1, so a press there closes the dialog instead
                // of loading a line past the range.
                if (dialogState == dialogPageCount - 1) {
                    closeDialog();
                    return;
                }
                dialogState++;
                // Same parsing as for the first line, repeated here for the line just reached by
                // paging.
                String line = getDialogText(dialogState);
                int sep = line.indexOf("#", 0);
                if (sep != -1) {
                    dialogSpeaker = line.substring(0, sep);
                } else {
                    dialogSpeaker = "";
                }
                layoutText(line.substring(sep + 1, line.length()), 270, 0);
                dialogScroll = 0;
                dialogScrollMax = textLineCount / 2;
                playSound(17);
            } else {
                dialogScroll += 3;
                playSound(17);
            }
        } else if (isKeyPressed(32768) && cameraMode == 1) {
            clearKeys();
            closeDialog();
            skipCutscene();
            playSound(18);
            return;
        }
        // Runs on every frame the dialog stays open: it fetches the effect again and pushes line
        // index, scroll and layout values so the display follows the current state.
        dialogLoaded = true;
        activeEffect = passThrough(6);
        applySpeakerColor();
        setScriptValue(activeEffect, 3, 1, dialogState);
        setScriptValue(activeEffect, 3, 2, 20);
        setScriptValue(activeEffect, 3, 6, 8);
        setScriptValue(activeEffect, 3, 3, 40);
        setScriptValue(activeEffect, 3, 9, 3);
        setScriptValue(activeEffect, 3, 7, 270);
        setScriptValue(activeEffect, 3, 8, dialogScroll);
        if (cameraMode == 1) {
            // The hint only appears during a camera script, the same condition under which the
            // skip key is accepted.
            showButtonHint(2, lowerLevel);
        }
    }

    /**
     * Resetting dialogPageCount lets command 137 start the same dialog again, because its
     * duplicate check needs both bounds to match, unless the last bound is -1.
     */
    private static void resetDialog() {
        dialogState = -1;
        dialogPageCount = -1;
        dialogScroll = 0;
    }

    /**
     * Runs frames until the scripted camera sequence is over.
     */
    private static void skipCutscene() {
        // The flag makes each updateFrame close dialogs at once and suppress command 124, so the
        // scene runs to its end without user input.
        skippingScene = true;
        // Stops when the camera script is no longer in mode 1, for example after finishScript sets
        // mode 2, or when a command changes nextScreen, for example to 40.
        while (cameraMode == 1 && nextScreen == 2) {
            updateFrame();
            frameSkip = 0;
        }
        skippingScene = false;
        // Cleared here too because command 126, which also clears it, may not have been reached
        // during the skip.
        cutsceneBlocking = false;
        closeDialog();
    }

    /**
     * Advances every running script by one tick.
     * Each row is a keyframe list: frame number, command count, commands.
     * Row type 1 drives the camera, types 2 and 3 drive an entity.
     *
     * @return the number of running scripts without flag 2, or -1 when a dialog was started
     */
    private static int updateScripts() {
        // Early returns from action 18 give the count so far; the dialog command returns -1
        // instead.
        int pending = 0;
        // Reset every tick so it counts only the camera rows run in this tick.
        currentQuestIdx = 0;
        int count = questIds.length;
        for (int scriptIdx = 0; scriptIdx < count; scriptIdx++) {
            if (scratchBuffer[scriptIdx] < 0) {
                continue;
            }
            if ((questFlags[scriptIdx] & 2) == 0) {
                pending++;
            }
            // Stays true only if no row has a keyframe later than the current tick, in which case
            // the script is finished after its rows run.
            boolean done = true;
            byte[][] rows = questData[scriptIdx];
            // Post-increment: time is the tick being run while the stored clock already holds the
            // next one, so a fresh clock of 0 runs tick 0 and stores 1.
            short time = scratchBuffer[scriptIdx]++;
            for (byte[] row : rows) {
                byte type = row[0];
                Entity entity = null;
                switch (type) {
                    case 2:
                    case 3: {
                        // Rows 2 and 3 keep an entity id in bytes 2 and 3; if it is not found, the
                        // break leaves the whole row unprocessed this tick and it cannot clear
                        // done.
                        if ((entity = findEntity(readShort(row, 2))) == null) {
                            break;
                        }
                        // Marks the entity as scripted; finishScript clears this bit again for
                        // type 2 rows.
                        entity.flags |= 0x40000000;
                        if ((entity.flags & 0x10000) == 0) {
                            entity.stop();
                        }
                    }
                    // fall through
                    default: {
                        // The last two bytes of a row hold the offset of the current keyframe
                        int pos = readShort(row, row.length - 2);
                        // The keyframe data ends before the two offset bytes, which are not a
                        // keyframe.
                        int end = row.length - 2;
                        int targetX = 0;
                        int targetY = 0;
                        // -1 means no target was found, and nothing moves this tick.
                        short targetFrame = -1;
                        while (pos < end) {
                            short frame = readShort(row, pos);
                            // Any keyframe later than now keeps the script alive; when it falls on
                            // the next tick its offset is saved, so with a keyframe at 10 and time
                            // 9, tick 10 starts the walk there.
                            if (time < frame) {
                                done = false;
                                if (time + 1 == frame) {
                                    writeShort(row, row.length - 2, (short) pos);
                                }
                            }
                            // Keyframe layout is frame (2 bytes), command count (1 byte), then
                            // each command as an opcode byte and its operands.
                            pos += 2;
                            byte commands = row[pos++];
                            boolean hasTarget = false;
                            // Operands are read even when the keyframe does not match the tick,
                            // because pos must stay aligned with the next command.
                            for (int c = 0; c < commands; c++) {
                                int op = row[pos++] & 0xff;
                                switch (op) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        short x = readShort(row, pos);
                                        pos += 2;
                                        short y = readShort(row, pos);
                                        pos += 2;
                                        // Position commands carry x and y and count for the
                                        // current or any future keyframe; the first such keyframe
                                        // becomes the target.
                                        if (frame >= time) {
                                            targetX = x;
                                            targetY = y;
                                            // Opcode 12 shifts its point by (-200, -100), so (600,
                                            // 300) becomes a target of (400, 200).
                                            if (op == 12) {
                                                targetX -= 200;
                                                targetY -= 100;
                                            }
                                            targetFrame = frame;
                                            hasTarget = true;
                                        }
                                        break;
                                    }
                                    case 22:
                                    case 42: {
                                        int action = row[pos++] & 0xff;
                                        if (frame == time) {
                                            // setAction is called only when the action differs, so
                                            // repeated keyframes with the same action do not
                                            // restart it.
                                            if (action != entity.action) {
                                                entity.setAction(action);
                                            }
                                            if (entity.sprite == spriteCounter[8] && (action == 3 || action == 4)) {
                                                setHeroMode(4);
                                            }
                                        }
                                        break;
                                    }
                                    case 23:
                                    case 43: {
                                        int mask = readInt(row, pos);
                                        pos += 4;
                                        if (frame == time) {
                                            // Bit 0x800000 in the mask stands for bit 8 here, so
                                            // 0x800001 is applied as 0x9.
                                            if ((mask & 0x800000) != 0) {
                                                mask = (mask & ~0x800000) | 8;
                                            }
                                            entity.flags |= mask;
                                        }
                                        break;
                                    }
                                    case 24:
                                    case 44: {
                                        int mask = readInt(row, pos);
                                        pos += 4;
                                        if (frame == time) {
                                            if ((mask & 0x800000) != 0) {
                                                mask = (mask & ~0x800000) | 8;
                                            }
                                            entity.flags &= ~mask;
                                        }
                                        break;
                                    }
                                    // Commands 32 and 106 carry one 2-byte operand that is skipped
                                    // and not used.
                                    case 32:
                                        pos += 2;
                                        break;
                                    case 38: {
                                        int action = readShort(row, pos);
                                        pos += 2;
                                        short value = readShort(row, pos);
                                        pos += 2;
                                        if (frame == time) {
                                            // A negative action selects the same case as its
                                            // positive value, so -7 runs action 7.
                                            if (action < 0) {
                                                action = -action;
                                            }
                                            switch (action) {
                                                case 1:
                                                    activeEffect = passThrough(6);
                                                    setScriptValue(activeEffect, 3, 1, value);
                                                    // For an entity of type 8 its params[11] also goes
                                                    // into slot (2, 1) of the dialog effect.
                                                    if (entity != null && entity.type == 8) {
                                                        setScriptValue(activeEffect, 2, 1, entity.params[11]);
                                                    }
                                                    openMenu((byte) 6, value);
                                                    heroWorld.sendEvent(null, 26, 0, 0, 0);
                                                    break;
                                                case 2:
                                                    openMenu((byte) 4, -1);
                                                    break;
                                                case 3:
                                                    closeScene();
                                                    break;
                                                case 7:
                                                    spawnEntity(value);
                                                    break;
                                                case 8: {
                                                    Entity target;
                                                    if ((target = loadEntity(value, false)) != null) {
                                                        target.flags |= 0x80;
                                                    }
                                                    break;
                                                }
                                                case 14:
                                                    openMenu((byte) 18, value);
                                                    break;
                                                case 15:
                                                    openMenu((byte) 19, value);
                                                    break;
                                                case 17: {
                                                    int other;
                                                    if ((other = findScript(value)) >= 0) {
                                                        finishScript(other);
                                                    }
                                                    break;
                                                }
                                                // Returns at once, so the remaining commands, rows
                                                // and scripts are not run this tick and the done
                                                // check is skipped; the clock has already advanced.
                                                case 18:
                                                    saveProgress();
                                                    sceneRunning = false;
                                                    nextScreen = 40;
                                                    firstUpdateDone = true;
                                                    playSound(7);
                                                    clearKeys();
                                                    return pending;
                                                case 21:
                                                    sceneParam = value;
                                                    break;
                                                case 23:
                                                    totalQuestCount = value;
                                                    break;
                                                case 24:
                                                    if (value == -1) {
                                                        setStoryFlag(14, 1);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                    case 39: {
                                        short action = readShort(row, pos);
                                        pos += 2;
                                        short value = readShort(row, pos);
                                        pos += 2;
                                        short extra = readShort(row, pos);
                                        pos += 2;
                                        if (frame == time) {
                                            // Only actions 1, 3, 4 and 5 act on the exact keyframe
                                            // tick; action 7 is handled below.
                                            switch (action) {
                                                case 1:
                                                    activeEffect = passThrough(6);
                                                    setScriptValue(activeEffect, 2, 1, extra);
                                                    setScriptValue(activeEffect, 3, 1, value);
                                                    openMenu((byte) 6, value);
                                                    heroWorld.sendEvent(null, 26, 0, 0, 0);
                                                    break;
                                                case 3: {
                                                    Entity target;
                                                    if ((target = findEntity(value)) != null) {
                                                        target.flags |= extra;
                                                        // Only an entity that also has flag 0x10000 and is
                                                        // not yet listed is added to deactivatedWorlds.
                                                        if (extra == 16 && (target.flags & 0x10000) != 0
                                                                && !deactivatedWorlds.contains(target)) {
                                                            deactivatedWorlds.addElement(target);
                                                        }
                                                    }
                                                    break;
                                                }
                                                case 4: {
                                                    Entity target;
                                                    if ((target = findEntity(value)) != null) {
                                                        target.flags &= ~extra;
                                                    }
                                                    break;
                                                }
                                                case 5: {
                                                    Entity target;
                                                    if ((target = findEntity(value)) instanceof GameWorld) {
                                                        ((GameWorld) target).setMode(0);
                                                        ((GameWorld) target).setMode(extra);
                                                    }
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                        // Runs on every tick from the keyframe on: the first tick
                                        // resets the time to 260000 and each tick subtracts extra
                                        // * frameTime, so extra 1 and frameTime 50 leave 259950
                                        // after the first tick.
                                        if (time >= frame && action == 7) {
                                            countdownId = value;
                                            if (frame == time) {
                                                countdownTime = 260000;
                                            }
                                            countdownTime = (int) (countdownTime - extra * frameTime);
                                        }
                                        break;
                                    }
                                    case 101: {
                                        short value = readShort(row, pos);
                                        pos += 2;
                                        if (frame == time) {
                                            spawnEntity(value);
                                        }
                                        break;
                                    }
                                    case 102: {
                                        short value = readShort(row, pos);
                                        pos += 2;
                                        Entity target;
                                        if (frame == time && (target = loadEntity(value, false)) != null) {
                                            target.flags |= 0x80;
                                        }
                                        break;
                                    }
                                    case 103: {
                                        short value = readShort(row, pos);
                                        pos += 2;
                                        if (frame == time) {
                                            playSound(value);
                                        }
                                        break;
                                    }
                                    case 104:
                                        pos += 2;
                                        if (frame == time) {
                                            saveProgress();
                                        }
                                        break;
                                    case 106:
                                        pos += 2;
                                        break;
                                    case 107:
                                        // Commands 107 to 109 have no operands and act on the
                                        // keyframe tick only.
                                        if (frame == time) {
                                            entity.flags |= 0x800;
                                        }
                                        break;
                                    case 108:
                                        if (frame == time) {
                                            entity.setVisible(false);
                                            entity.flags |= 0x80;
                                        }
                                        break;
                                    case 109:
                                        if (frame == time) {
                                            entity.kill();
                                        }
                                        break;
                                    case 110: {
                                        short value = readShort(row, pos);
                                        pos += 2;
                                        if (frame == time) {
                                            entity.sendEvent(null, 22, 0, 0, value);
                                        }
                                        break;
                                    }
                                    case 111: {
                                        short value = readShort(row, pos);
                                        pos += 2;
                                        if (frame == time) {
                                            entity.flags |= value;
                                            // Unlike command 39 action 3, this adds the entity
                                            // without checking flag 0x10000.
                                            if ((value & 0x10) != 0 && !deactivatedWorlds.contains(entity)) {
                                                deactivatedWorlds.addElement(entity);
                                            }
                                        }
                                        break;
                                    }
                                    case 112: {
                                        short value = readShort(row, pos);
                                        pos += 2;
                                        if (frame == time) {
                                            entity.flags &= ~value;
                                            if ((value & 0x10) != 0) {
                                                deactivatedWorlds.removeElement(entity);
                                            }
                                        }
                                        break;
                                    }
                                    case 113: {
                                        short value = readShort(row, pos);
                                        pos += 2;
                                        // Acts only on keyframes already past; with frame 5, time
                                        // 7 and value 4 the factor is -1, so the target x is 4
                                        // pixels left of the current x.
                                        if (frame < time) {
                                            targetX = (entity.x >> 8) + value * (frame - time + 1);
                                            targetY = entity.y >> 8;
                                            targetFrame = time;
                                            hasTarget = true;
                                        }
                                        break;
                                    }
                                    case 114: {
                                        short value = readShort(row, pos);
                                        pos += 2;
                                        if (frame < time) {
                                            targetX = entity.x >> 8;
                                            targetY = (entity.y >> 8) + value;
                                            // targetFrame equal to time makes the divisor below 1,
                                            // so the entity reaches y + value in this single tick.
                                            targetFrame = time;
                                            hasTarget = true;
                                        }
                                        break;
                                    }
                                    case 115:
                                        // Targets the current position, so the camera or entity
                                        // holds still until this keyframe's frame.
                                        if (frame >= time) {
                                            if (type == 1) {
                                                targetX = cameraX;
                                                targetY = cameraY;
                                            } else {
                                                targetX = entity.x >> 8;
                                                targetY = entity.y >> 8;
                                            }
                                            targetFrame = frame;
                                            hasTarget = true;
                                        }
                                        break;
                                    case 117:
                                        if (frame == time) {
                                            entity.flags |= 0x200000;
                                        }
                                        break;
                                    case 118:
                                        if (frame == time) {
                                            entity.flags &= ~0x200000;
                                        }
                                        break;
                                    case 121: {
                                        short value = readShort(row, pos);
                                        pos += 2;
                                        if (frame == time) {
                                            ((Creature) entity).setMode(value);
                                        }
                                        break;
                                    }
                                    case 124: {
                                        short effect = readShort(row, pos);
                                        pos += 2;
                                        short value = readShort(row, pos);
                                        pos += 2;
                                        // The entity's id is passed only while its flag 8 is
                                        // clear, otherwise -1.
                                        if (frame == time && !skippingScene) {
                                            spawnEffect(7, (entity.flags & 8) == 0 ? entity.id : -1, effect, 0, 0, value, 1);
                                        }
                                        break;
                                    }
                                    case 125: {
                                        short dx = readShort(row, pos);
                                        pos += 2;
                                        short dy = readShort(row, pos);
                                        pos += 2;
                                        // The offset is measured from the position on each tick,
                                        // so every tick moves about dx or dy divided by the ticks
                                        // left rather than ending at one fixed point.
                                        if (frame >= time) {
                                            targetX = (entity.x >> 8) + dx;
                                            targetY = (entity.y >> 8) + dy;
                                            targetFrame = frame;
                                            hasTarget = true;
                                        }
                                        break;
                                    }
                                    case 126:
                                        // Runs whenever the keyframe is walked, whatever its
                                        // frame.
                                        cutsceneBlocking = false;
                                        break;
                                    case 127:
                                        if (frame == time) {
                                            startTransition();
                                        }
                                        break;
                                    case 128:
                                        if (frame == time) {
                                            GameWorld.modeToggle = !GameWorld.modeToggle;
                                        }
                                        break;
                                    case 129:
                                        if (frame == time) {
                                            GameWorld.viewToggle = !GameWorld.viewToggle;
                                        }
                                        break;
                                    case 133:
                                    case 134:
                                        // Acts on every walk, not just on the keyframe tick: it
                                        // saves the offset past this command as the resume point
                                        // and marks a target so the walk stops at this keyframe.
                                        shiftFlag = readShort(row, pos);
                                        pos += 2;
                                        triggerEvent(shiftFlag, 0);
                                        writeShort(row, row.length - 2, (short) pos);
                                        hasTarget = true;
                                        playSound(8);
                                        break;
                                    case 135:
                                    case 136:
                                        shiftFlag = readShort(row, pos);
                                        // A second 2-byte operand is skipped without being read.
                                        pos += 2;
                                        pos += 2;
                                        triggerEvent(shiftFlag, 1);
                                        break;
                                    case 137: {
                                        // A honoured skip ends this script and returns -1 before
                                        // the dialog bounds are even read.
                                        if (skipRequested && !skipBlocked) {
                                            finishScript(scriptIdx);
                                            skipBlocked = false;
                                            skipRequested = false;
                                            return -1;
                                        }
                                        short firstLine = readShort(row, pos);
                                        pos += 2;
                                        short lastLine = readShort(row, pos);
                                        pos += 2;
                                        // The same bounds as the dialog already opened mean it is
                                        // showing, so the command does nothing more.
                                        if (firstLine == lastChapterSound && lastLine == dialogPageCount) {
                                            break;
                                        }
                                        lastChapterSound = firstLine;
                                        dialogPageCount = lastLine;
                                        dialogState = lastChapterSound;
                                        clearKeys();
                                        startTimer(30);
                                        dialogReady = true;
                                        // Returning -1 stops this tick for all scripts, so rows
                                        // after the dialog command run on the next update.
                                        return -1;
                                    }
                                    case 138:
                                        skipBlocked = !skipBlocked;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Keyframes without a position target do not stop the walk; the first
                            // keyframe that sets one ends it at the break below.
                            if (!hasTarget) {
                                continue;
                            }
                            // If the target keyframe is this tick and more follow, the row is not
                            // done, and the next keyframe's offset is saved when it falls on the
                            // next tick.
                            if (time == frame && pos < end) {
                                done = false;
                                if (time + 1 == readShort(row, pos)) {
                                    writeShort(row, row.length - 2, (short) pos);
                                }
                            }
                            break;
                        }
                        // Move the camera or the entity toward the target, one step per tick
                        if (type == 1) {
                            currentQuestIdx++;
                            cameraMode = 1;
                            if (targetFrame >= 0) {
                                // The remaining distance is split over the ticks left including
                                // this one: camera x 0, target 300, targetFrame 12 and time 10
                                // give 3 ticks and a step of 100; on the target tick the divisor
                                // is 1, so the camera lands exactly.
                                int stepX = (targetX - cameraX) / (targetFrame - time + 1);
                                int stepY = (targetY - cameraY) / (targetFrame - time + 1);
                                if (stepX >= 400 || stepX <= -400 || stepY >= 201 || stepY <= -201) {
                                    cameraJump = true;
                                }
                                cameraX += stepX;
                                cameraY += stepY;
                            }
                        } else if (entity != null && targetFrame >= 0) {
                            // Entity positions keep 8 fractional bits, as the >> 8 reads above
                            // show, so targets are shifted up before the same remaining-ticks
                            // division is applied.
                            int fixedX = targetX << 8;
                            int fixedY = targetY << 8;
                            entity.x += (fixedX - entity.x) / (targetFrame - time + 1);
                            entity.y += (fixedY - entity.y) / (targetFrame - time + 1);
                            entity.updatePosition();
                        }
                        break;
                    }
                }
            }
            // A finished script with flag 2 is also released right after finishScript restores its
            // entities.
            if (done) {
                finishScript(scriptIdx);
                if ((questFlags[scriptIdx] & 2) != 0) {
                    releaseScript(scriptIdx);
                }
            }
        }
        return pending;
    }
}
