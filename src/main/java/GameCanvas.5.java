/*
 * Holds the game's shared state in static fields and runs two kinds of per-frame logic over it: a
 * keyframed script interpreter and a two-mode item list screen. updateScripts walks every running
 * script's tracks. It fires the opcodes whose keyframe matches the current frame, then moves the
 * camera or an entity a share of the way toward the next movement target. It saves each track's
 * read offset in the track's last two bytes, so the next call resumes there. paintTitle repaints
 * the list screen only while needRedraw is set, then reads key presses itself and changes the
 * category, item, mode or screenState. Both parts talk to the rest of the game only through these
 * statics and helper calls.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so the interpreter and the list screen read and write the same
 * process-wide state directly rather than through an object.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int currentLevel;
    public static int score;
    public static boolean paused = false;
    public static boolean gameOver = false;
    public static int menuIndex = 0;
    public static int[] categoryMasks = {2, 8, 128, 512, 2, 2};
    public static int lives = 2;
    public static int maxLives = 5;
    /**
     * Six rows that listCursor walks through in paintTitle, wrapping at both ends. The first value
     * of each row equals that row's index.
     */
    public static int[][] categoryTable = {{0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1},
            {4, 16, 1231, -1}, {5, 17, 1232, 0}};
    public static int difficulty = 3;
    public static int speed = 1;
    /**
     * paintTitle uses this as the list mode. The values 4 and 5 pick different item lists, title
     * strings and confirm actions, and leaving the screen writes 0.
     */
    public static int credits = 0;
    /**
     * Both listCursor and the list rebuilds keep this range: listCursor stays within 0 to
     * categoryTable.length - 1 because of the wrap in paintTitle, and resetMenu sets it back to 0.
     */
    public static int selection = 0;
    public static int listCursor = 0;
    /**
     * When true, paintTitle's keys move through categories and items and can confirm. When false,
     * they switch the mode between 4 and 5 or enter the list.
     */
    public static boolean inMenu = true;
    public static int hintIndex = 0;
    /**
     * Set only while paintTitle calls the item drawing helpers in modes 4 and 5, and cleared right
     * after those calls.
     */
    public static boolean listDrawing = false;
    /**
     * Cursor into itemList. It wraps at both ends and always moves together with scrollX.
     */
    public static int itemIndex = 0;
    /**
     * Item ids for the current category and mode, rebuilt by listItemsOfType. While it is null,
     * item movement and confirmation do nothing.
     */
    public static int[] itemList = null;
    public static int itemColumns = 2;
    public static byte pendingAction = 0;
    public static short statHealth = 14;
    public static short statAttack = 2;
    public static short statDefense = 5;
    public static short statAgility = 2;
    public static short statLuck = 2;
    public static int itemSpacing = 8;
    /**
     * First visible row of itemList. paintTitle keeps itemIndex between scrollX and scrollX +
     * visibleRows - 1.
     */
    public static int scrollX = 0;
    /**
     * Item id confirmed in paintTitle, set together with screenState 37 or 38.
     */
    public static int selectedItem = -1;
    public static int visibleRows;
    public static int listX = 0;
    public static int rowHeight = 8;
    public static int listY = 90;
    public static int highlighted = -1;
    public static int highlightTimer = 0;
    public static int pageCount = 1;
    public static int dialogueId = 0;
    public static int labelOk = 79;
    /**
     * labelBack, footerY and keyCodeExit are passed as the last argument to drawMenuButton in
     * paintTitle.
     */
    public static int labelBack = 76;
    public static int keyCodeExit = 84;
    public static int footerY = 91;
    /**
     * One entry per script, each an array of tracks. A track's first byte is its type, and its
     * last two bytes hold the offset where the next frame's scan starts. That offset is rewritten
     * in place as the script runs.
     */
    public static byte[][][] scripts;
    /**
     * Its length is the script count that updateScripts loops over. scripts, scriptFrames and
     * scriptFlags are indexed in parallel with it.
     */
    public static short[] scriptIds;
    /**
     * Current frame of each script. A negative value makes updateScripts skip the script, and each
     * update post-increments it.
     */
    public static short[] scriptFrames;
    /**
     * Bit 2 marks a script that is not counted in updateScripts' return value and is restarted
     * whenever it finishes.
     */
    public static byte[] scriptFlags;
    /**
     * Set to its argument by script action 23 of opcode 38.
     */
    public static int pendingTrigger;
    /**
     * Reset at the start of each updateScripts call, then counts the camera tracks processed in
     * that call.
     */
    public static int cameraScriptCount;
    /**
     * nextMap and nextSpawn are set by opcode 137 and compared against its arguments, so a
     * repeated request for the same destination is ignored. -1 means none has been requested yet.
     */
    public static int nextMap = -1;
    public static int loadedMap = -1;
    public static int nextSpawn = -1;
    public static String statusText = "";
    public static boolean textPending = false;
    /**
     * Raised by opcode 137 together with a 30-step fade, just before updateScripts returns -1.
     */
    public static boolean mapChangePending = false;
    /**
     * Screen selector. Script action 18 writes 40, and paintTitle writes 2, 37 or 38.
     */
    public static int screenState = -1;
    public static boolean levelEnded;
    /**
     * Set to 1 when an item is confirmed in paintTitle.
     */
    public static int actionCount;
    /**
     * Fixed table of 60 slots. The code here compares against slot 8 to recognise an entity's
     * sprite and draws the list screen's frame pieces from slot 28.
     */
    public static Sprite[] sprites = new Sprite[60];
    public static Player player;
    /**
     * Holds entities whose 0x10 flag a script set. Each is added at most once because of the
     * contains checks, and opcode 112 removes it when it clears that flag.
     */
    public static Vector activeEntities = new Vector<>(10);
    /**
     * Handle returned by openDialog(6) in the script actions, used by the setDialogParam calls
     * that follow it.
     */
    public static int dialogId = -1;
    public static boolean inCutscene = false;
    /**
     * skipRequested asks opcode 137 to abort its script, while skipLocked, toggled by opcode 138,
     * blocks that abort. Taking a skip clears both.
     */
    public static boolean skipRequested = false;
    public static boolean skipLocked = false;
    /**
     * paintTitle repaints the background, title and list only while this is set, and clears it
     * first. Any input that changes what is shown therefore sets it again.
     */
    public static boolean needRedraw = true;
    public static DataInputStream dataStream;
    public static Sprite overlaySprite = null;
    /**
     * One row of 29 shorts for each entry of playerNames.
     */
    public static short[][] playerStats = new short[GameCanvas.playerNames.length][29];
    /**
     * Scales the countdown of opcode 39 action 7: each frame subtracts arg2 * frameTime, cast back
     * to int.
     */
    public static long frameTime;
    public static GameCanvas instance;
    /**
     * cameraX and cameraY are moved by camera tracks. cameraJump is raised when one step reaches
     * 128 horizontally or 150 vertically, and nothing here clears it. cameraMode is set to 1
     * whenever a camera track runs.
     */
    public static boolean cameraJump;
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int loadProgress;
    /**
     * When set, opcode 124 spawns no effect.
     */
    public static boolean effectsDisabled;
    /**
     * Cleared by opcode 126 whenever a block containing it is parsed.
     */
    public static boolean hudVisible;
    /**
     * -1 means no countdown. Opcode 39 action 7 sets the id and keeps lowering countdownValue from
     * 260000.
     */
    public static int countdownId = -1;
    public static int countdownValue;
    /**
     * Set to its argument by script action 21 of opcode 38.
     */
    public static int pendingEvent;
    /**
     * Set back to true when the list screen is left through the 0x8000 key.
     */
    public static boolean canPaint = true;

    // Advances every running script by one frame. Returns the number of running
    // foreground scripts, or -1 when a map change or a skip interrupted them.
    private static int updateScripts() {
        // Counts only scripts without flag bit 2. It is the return value unless a map change or
        // skip returns -1 first.
        int running = 0;
        cameraScriptCount = 0;
        int count = scriptIds.length;
        for (int script = 0; script < count; script++) {
            // A negative frame means the script is idle and all of its tracks are skipped.
            if (scriptFrames[script] >= 0) {
                if ((scriptFlags[script] & 2) == 0) {
                    running++;
                }
                // Stays true only if no processed track has a keyframe still ahead. A track whose
                // entity cannot be found leaves it unchanged.
                boolean finished = true;
                byte[][] tracks = GameCanvas.scripts[script];
                // Post-increment: frame is this update's value, and the stored counter already
                // points at the next one. A script at 0 handles frame 0 now and frame 1 on the
                // next call.
                short frame = scriptFrames[script]++;
                for (byte[] track : tracks) {
                    // type 1 drives the camera, types 2 and 3 drive an entity
                    byte type = track[0];
                    // Stays null for tracks that are not type 2 or 3. That is why the movement
                    // step at the end uses cameraX and cameraY for type 1 instead of an entity.
                    Entity entity = null;
                    switch (type) {
                        case 2:
                        case 3:
                            {
                                // When the id does not resolve, this break leaves the switch and
                                // skips the whole track for this frame, leaving its saved offset
                                // untouched.
                                if ((entity = getEntity(readShort(track, 2))) == null) {
                                    break;
                                }
                                // Marks the entity as driven by a script.
                                entity.flags |= 0x40000000;
                                // onScriptStart runs on every frame this track is processed while
                                // bit 0x10000 of the entity's flags is clear.
                                if ((entity.flags & 0x10000) == 0) {
                                    entity.onScriptStart();
                                }
                            }
                        // Types 2 and 3 fall through into this block once their entity is
                        // resolved. Every other type, including camera type 1, enters it directly.
                        default:
                            {
                                // the last two bytes of a track hold the read position
                                int pos = readShort(track, track.length - 2);
                                // end stops the scan before the two offset bytes. Starting at the
                                // saved offset means blocks already passed are not read again.
                                int end = track.length - 2;
                                int targetX = 0;
                                int targetY = 0;
                                // targetFrame stays -1 unless an op supplies a movement target,
                                // and then the camera or entity is not moved this frame.
                                short targetFrame = -1;
                                // Each block is a 2-byte keyframe, a 1-byte op count, then the ops
                                // with their inline arguments. The loop walks blocks until one
                                // supplies a movement target.
                                while (pos < end) {
                                    short keyFrame = readShort(track, pos);
                                    // A keyframe still in the future keeps the script alive. When
                                    // it is exactly the next frame, this block's start is saved so
                                    // the next call begins here. For example, at frame 4 a block
                                    // keyed 5 is saved, but one keyed 9 is not.
                                    if (frame < keyFrame) {
                                        finished = false;
                                        if (frame + 1 == keyFrame) {
                                            writeShort(track, track.length - 2, (short) pos);
                                        }
                                    }
                                    pos += 2;
                                    byte opCount = track[pos++];
                                    boolean hasTarget = false;
                                    // Every op's arguments are consumed even when its keyframe is
                                    // not current, because that is the only way to reach the next
                                    // op or block.
                                    for (int op = 0; op < opCount; op++) {
                                        int opcode;
                                        // Masking with 0xff reads the opcode as unsigned, so
                                        // stored values above 127, such as 133 to 138, match their
                                        // cases.
                                        switch (opcode = track[pos++] & 0xff) {
                                            case 11:
                                            case 12:
                                            case 21:
                                            case 31:
                                            case 41:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    short arg2 = readShort(track, pos);
                                                    pos += 2;
                                                    // Absolute targets count for any block at or ahead
                                                    // of the current frame. The first one found becomes
                                                    // the point to reach at that keyframe, and opcode 12
                                                    // subtracts 64 from x and 75 from y first.
                                                    if (keyFrame >= frame) {
                                                        targetX = arg1;
                                                        targetY = arg2;
                                                        if (opcode == 12) {
                                                            targetX -= 64;
                                                            targetY -= 75;
                                                        }
                                                        targetFrame = keyFrame;
                                                        hasTarget = true;
                                                    }
                                                    break;
                                                }
                                            case 22:
                                            case 42:
                                                {
                                                    int newState = track[pos++] & 0xff;
                                                    // Fires only on the exact keyframe and skips
                                                    // setState when the entity is already in that state.
                                                    // Entering state 3 or 4 while drawn with sprites[8]
                                                    // also shows hint 4.
                                                    if (keyFrame == frame) {
                                                        if (newState != entity.state) {
                                                            entity.setState(newState);
                                                        }
                                                        if (entity.sprite == sprites[8] && (newState == 3 || newState == 4)) {
                                                            showHint(4);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 23:
                                            case 43:
                                                {
                                                    int mask = readInt(track, pos);
                                                    pos += 4;
                                                    if (keyFrame == frame) {
                                                        // Bit 0x800000 in the stored mask is replaced by bit
                                                        // 8 before use. For example, 0x800001 becomes 0x9
                                                        // and is then ORed into the flags.
                                                        if ((mask & 0x800000) != 0) {
                                                            mask = (mask & ~0x800000) | 8;
                                                        }
                                                        entity.flags |= mask;
                                                    }
                                                    break;
                                                }
                                            case 24:
                                            case 44:
                                                {
                                                    int mask = readInt(track, pos);
                                                    pos += 4;
                                                    if (keyFrame == frame) {
                                                        // Same bit translation as opcodes 23 and 43, but the
                                                        // resulting mask is cleared from the flags instead.
                                                        if ((mask & 0x800000) != 0) {
                                                            mask = (mask & ~0x800000) | 8;
                                                        }
                                                        entity.flags &= ~mask;
                                                    }
                                                    break;
                                                }
                                            case 32:
                                                // Only steps past a 2-byte argument.
                                                pos += 2;
                                                break;
                                            case 38:
                                                {
                                                    int action = readShort(track, pos);
                                                    pos += 2;
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        // Action ids are taken as absolute values, so -7
                                                        // behaves like 7.
                                                        if (action < 0) {
                                                            action = -action;
                                                        }
                                                        switch (action) {
                                                            case 1:
                                                                // Opens dialog 6 with arg1 as parameter 3, and for a
                                                                // type 8 entity also with its params[11] as
                                                                // parameter 2. The same arg1 is queued as event 6,
                                                                // and the player receives event 26.
                                                                dialogId = openDialog(6);
                                                                setDialogParam(dialogId, 3, 1, arg1);
                                                                if (entity != null && entity.type == 8) {
                                                                    setDialogParam(dialogId, 2, 1, entity.params[11]);
                                                                }
                                                                pushEvent((byte) 6, arg1);
                                                                player.handleEvent(null, 26, 0, 0, 0);
                                                                break;
                                                            case 2:
                                                                pushEvent((byte) 4, -1);
                                                                break;
                                                            case 3:
                                                                runSpecialEvent();
                                                                break;
                                                            case 7:
                                                                {
                                                                    activateEntity(arg1);
                                                                    break;
                                                                }
                                                            case 8:
                                                                {
                                                                    Entity target;
                                                                    if ((target = findEntityById(arg1, false)) != null) {
                                                                        target.flags |= 0x80;
                                                                    }
                                                                    break;
                                                                }
                                                            case 14:
                                                                pushEvent((byte) 18, arg1);
                                                                break;
                                                            case 15:
                                                                pushEvent((byte) 19, arg1);
                                                                break;
                                                            case 17:
                                                                {
                                                                    int index;
                                                                    // Stops the script with id arg1. A negative index,
                                                                    // meaning the id was not found, is ignored.
                                                                    if ((index = findScriptIndex(arg1)) >= 0) {
                                                                        stopScript(index);
                                                                    }
                                                                    break;
                                                                }
                                                            case 18:
                                                                {
                                                                    // Ends the level and returns at once. Later tracks
                                                                    // and scripts are not advanced in this call, and
                                                                    // this script's finished check is skipped.
                                                                    commitProgress();
                                                                    inCutscene = false;
                                                                    screenState = 40;
                                                                    levelEnded = true;
                                                                    playSound(7);
                                                                    requestRedraw();
                                                                    return running;
                                                                }
                                                            case 21:
                                                                pendingEvent = arg1;
                                                                break;
                                                            case 23:
                                                                pendingTrigger = arg1;
                                                                break;
                                                            case 24:
                                                                // Only the argument -1 raises counter 14 by one; any
                                                                // other value does nothing.
                                                                if (arg1 == -1) {
                                                                    adjustCounter(14, 1);
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 39:
                                                {
                                                    // Three shorts are always consumed. Actions 1, 3, 4
                                                    // and 5 fire only on the exact keyframe, while
                                                    // action 7 also keeps running on every later frame.
                                                    short action = readShort(track, pos);
                                                    pos += 2;
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    short arg2 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        switch (action) {
                                                            case 1:
                                                                dialogId = openDialog(6);
                                                                // Same as action 1 of opcode 38, except that
                                                                // parameter 2 comes from arg2 rather than from the
                                                                // entity.
                                                                setDialogParam(dialogId, 2, 1, arg2);
                                                                setDialogParam(dialogId, 3, 1, arg1);
                                                                pushEvent((byte) 6, arg1);
                                                                player.handleEvent(null, 26, 0, 0, 0);
                                                                break;
                                                            case 3:
                                                                {
                                                                    Entity target;
                                                                    if ((target = getEntity(arg1)) != null) {
                                                                        // ORs arg2 into the target's flags. Only when arg2
                                                                        // is exactly 16 and the target has bit 0x10000 is it
                                                                        // also added to activeEntities, and never twice.
                                                                        target.flags |= arg2;
                                                                    }
                                                                    if (arg2 == 16 && target != null
                                                                            && (target.flags & 0x10000) != 0
                                                                            && !activeEntities.contains(target)) {
                                                                        activeEntities.addElement(target);
                                                                    }
                                                                    break;
                                                                }
                                                            case 4:
                                                                {
                                                                    Entity target;
                                                                    if ((target = getEntity(arg1)) != null) {
                                                                        target.flags &= ~arg2;
                                                                    }
                                                                    break;
                                                                }
                                                            case 5:
                                                                {
                                                                    Entity target;
                                                                    // Only a Player target is affected. setAction(0) is
                                                                    // issued before the requested action.
                                                                    if ((target = getEntity(arg1)) instanceof Player) {
                                                                        ((Player) target).setAction(0);
                                                                        ((Player) target).setAction(arg2);
                                                                    }
                                                                    break;
                                                                }
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    // For example, with arg2 = 2 and frameTime = 40, the
                                                    // keyframe sets 260000 and subtracts 80, giving
                                                    // 259920. Each later frame subtracts another 80.
                                                    if (frame >= keyFrame && action == 7) {
                                                        countdownId = arg1;
                                                        if (keyFrame == frame) {
                                                            countdownValue = 260000;
                                                        }
                                                        countdownValue = (int) (countdownValue - arg2 * frameTime);
                                                    }
                                                    break;
                                                }
                                            case 101:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        // Same effect as action 7 of opcode 38, in an
                                                        // encoding with a single argument.
                                                        activateEntity(arg1);
                                                    }
                                                    break;
                                                }
                                            case 102:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    Entity target;
                                                    // Same effect as action 8 of opcode 38: the entity
                                                    // with id arg1, when found, gets flag 0x80.
                                                    if (keyFrame == frame && (target = findEntityById(arg1, false)) != null) {
                                                        target.flags |= 0x80;
                                                    }
                                                    break;
                                                }
                                            case 103:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        playSound(arg1);
                                                    }
                                                    break;
                                                }
                                            case 104:
                                                // Steps past its 2-byte argument; progress is
                                                // committed only on the exact keyframe.
                                                pos += 2;
                                                if (keyFrame == frame) {
                                                    commitProgress();
                                                }
                                                break;
                                            case 106:
                                                pos += 2;
                                                break;
                                            case 107:
                                                // Opcodes from here act on this track's own entity,
                                                // mostly only on the exact keyframe.
                                                if (keyFrame == frame) {
                                                    entity.flags |= 0x800;
                                                }
                                                break;
                                            case 108:
                                                if (keyFrame == frame) {
                                                    entity.setActive(false);
                                                    entity.flags |= 0x80;
                                                }
                                                break;
                                            case 109:
                                                if (keyFrame == frame) {
                                                    entity.stop();
                                                }
                                                break;
                                            case 110:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        // Passes arg1 to the entity as event 22.
                                                        entity.handleEvent(null, 22, 0, 0, arg1);
                                                    }
                                                    break;
                                                }
                                            case 111:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        // Sets the given flags. If they include 0x10, the
                                                        // entity also joins activeEntities unless it is
                                                        // already there.
                                                        entity.flags |= arg1;
                                                        if ((arg1 & 0x10) != 0 && !activeEntities.contains(entity)) {
                                                            activeEntities.addElement(entity);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 112:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        // Clears the given flags. Clearing 0x10 also takes
                                                        // the entity out of activeEntities.
                                                        entity.flags &= ~arg1;
                                                        if ((arg1 & 0x10) != 0) {
                                                            activeEntities.removeElement(entity);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 113:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    // Counts only for blocks whose keyframe has already
                                                    // passed. x is the entity's whole-pixel position
                                                    // plus arg1 times (keyFrame - frame + 1): keyframe 3
                                                    // at frame 5 gives a multiplier of -1.
                                                    if (keyFrame < frame) {
                                                        targetX = (entity.x >> 8) + arg1 * (keyFrame - frame + 1);
                                                        targetY = entity.y >> 8;
                                                        targetFrame = keyFrame;
                                                        hasTarget = true;
                                                    }
                                                    break;
                                                }
                                            case 114:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    // Vertical relative move for a passed keyframe.
                                                    // targetFrame is the current frame, so the step's
                                                    // divisor is 1, and the entity lands arg1 pixels
                                                    // away with its sub-pixel bits dropped.
                                                    if (keyFrame < frame) {
                                                        targetX = entity.x >> 8;
                                                        targetY = (entity.y >> 8) + arg1;
                                                        targetFrame = frame;
                                                        hasTarget = true;
                                                    }
                                                    break;
                                                }
                                            case 115:
                                                // Holds position: the target is where the camera or
                                                // entity already is, so it stays still until the
                                                // keyframe, and later blocks are not reached.
                                                if (keyFrame >= frame) {
                                                    if (type == 1) {
                                                        targetX = cameraX;
                                                        targetY = cameraY;
                                                    } else {
                                                        targetX = entity.x >> 8;
                                                        targetY = entity.y >> 8;
                                                    }
                                                    targetFrame = keyFrame;
                                                    hasTarget = true;
                                                }
                                                break;
                                            case 117:
                                                if (keyFrame == frame) {
                                                    // Opcodes 117 and 118 set and clear entity flag
                                                    // 0x200000 on the exact keyframe.
                                                    entity.flags |= 0x200000;
                                                }
                                                break;
                                            case 118:
                                                if (keyFrame == frame) {
                                                    entity.flags &= ~0x200000;
                                                }
                                                break;
                                            case 121:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame) {
                                                        ((Npc) entity).setBehavior(arg1);
                                                    }
                                                    break;
                                                }
                                            case 124:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    short arg2 = readShort(track, pos);
                                                    pos += 2;
                                                    if (keyFrame == frame && !effectsDisabled) {
                                                        // Spawns effect 7 tied to the entity's id, or to -1
                                                        // when entity flag 8 is set, unless effectsDisabled
                                                        // is on.
                                                        spawnEffect(7, (entity.flags & 8) == 0 ? entity.id : -1, arg1, 0, 0, arg2, 1);
                                                    }
                                                    break;
                                                }
                                            case 125:
                                                {
                                                    short arg1 = readShort(track, pos);
                                                    pos += 2;
                                                    short arg2 = readShort(track, pos);
                                                    pos += 2;
                                                    // Target relative to the entity's whole-pixel
                                                    // position as read on this frame, applied to any
                                                    // block at or ahead of the current frame.
                                                    if (keyFrame >= frame) {
                                                        targetX = (entity.x >> 8) + arg1;
                                                        targetY = (entity.y >> 8) + arg2;
                                                        targetFrame = keyFrame;
                                                        hasTarget = true;
                                                    }
                                                    break;
                                                }
                                            case 126:
                                                // Runs whenever the block is parsed, without a
                                                // keyframe check.
                                                hudVisible = false;
                                                break;
                                            case 127:
                                                if (keyFrame == frame) {
                                                    resumeControl();
                                                }
                                                break;
                                            case 128:
                                                if (keyFrame == frame) {
                                                    // Toggles, so two such keyframes restore the earlier
                                                    // value; opcode 129 does the same for scriptedInput.
                                                    Player.scriptedMode = !Player.scriptedMode;
                                                }
                                                break;
                                            case 129:
                                                if (keyFrame == frame) {
                                                    Player.scriptedInput = !Player.scriptedInput;
                                                }
                                                break;
                                            case 133:
                                            case 134:
                                                dialogueId = readShort(track, pos);
                                                pos += 2;
                                                // Runs whenever the block is parsed, with no
                                                // keyframe check. It stores the offset just past the
                                                // id as the track's resume point and ends the block
                                                // scan through hasTarget, without moving anything
                                                // unless an earlier op set a target.
                                                startDialogue(dialogueId, 0);
                                                writeShort(track, track.length - 2, (short) pos);
                                                hasTarget = true;
                                                playSound(8);
                                                break;
                                            case 135:
                                            case 136:
                                                dialogueId = readShort(track, pos);
                                                pos += 2;
                                                pos += 2;
                                                // Starts dialogue mode 1 after skipping a second
                                                // short, also with no keyframe check, and the scan
                                                // continues.
                                                startDialogue(dialogueId, 1);
                                                break;
                                            case 137:
                                                {
                                                    // Checked before the arguments are read. A pending
                                                    // skip that is not locked stops this script and
                                                    // returns -1 without any map change.
                                                    if (skipRequested && !skipLocked) {
                                                        stopScript(script);
                                                        skipLocked = false;
                                                        skipRequested = false;
                                                        return -1;
                                                    }
                                                    short map = readShort(track, pos);
                                                    pos += 2;
                                                    short spawn = readShort(track, pos);
                                                    pos += 2;
                                                    // A request for the destination already stored is
                                                    // ignored, and parsing continues with the next op.
                                                    if (map == nextMap && spawn == nextSpawn) {
                                                        break;
                                                    }
                                                    // Records the destination, starts a 30-step fade and
                                                    // returns -1 with mapChangePending set. Other tracks
                                                    // and scripts are not advanced in this call.
                                                    nextMap = map;
                                                    nextSpawn = spawn;
                                                    loadedMap = nextMap;
                                                    requestRedraw();
                                                    startFade(30);
                                                    mapChangePending = true;
                                                    return -1;
                                                }
                                            case 138:
                                                // Toggled each time the block is parsed, with no
                                                // keyframe check.
                                                skipLocked = !skipLocked;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Blocks without a target only fire their ops, and the scan
                                    // moves on to the next block.
                                    if (!hasTarget) {
                                        continue;
                                    }
                                    // A block due now that also has a target: the following block
                                    // becomes the resume point if it is keyed to the next frame,
                                    // because this one is not needed again.
                                    if (frame == keyFrame && pos < end) {
                                        finished = false;
                                        if (frame + 1 == readShort(track, pos)) {
                                            writeShort(track, track.length - 2, (short) pos);
                                        }
                                    }
                                    // The scan stops at the first block that supplies a target.
                                    break;
                                }
                                if (type == 1) {
                                    cameraScriptCount++;
                                    cameraMode = 1;
                                    if (targetFrame >= 0) {
                                        // The remaining distance is split evenly over the frames
                                        // left, counting this one. With the camera at 0, target
                                        // 100 at keyframe 10 and frame 6, the step is 100/5 = 20.
                                        // The next frame gives (100-20)/4 = 20, and at frame 10
                                        // the divisor is 1, so the camera lands on 100.
                                        int stepX = (targetX - cameraX) / (targetFrame - frame + 1);
                                        int stepY = (targetY - cameraY) / (targetFrame - frame + 1);
                                        // A single step of 128 or more horizontally, or 150 or
                                        // more vertically, raises cameraJump.
                                        if (stepX >= 128 || stepX <= -128 || stepY >= 150 || stepY <= -150) {
                                            cameraJump = true;
                                        }
                                        cameraX += stepX;
                                        cameraY += stepY;
                                    }
                                } else if (entity != null && targetFrame >= 0) {
                                    // Entity coordinates carry 8 fractional bits, so the pixel
                                    // target is shifted up to match. Pixel 10 becomes 2560, and
                                    // the same even split as the camera then applies.
                                    int fixedX = targetX << 8;
                                    int fixedY = targetY << 8;
                                    entity.x += (fixedX - entity.x) / (targetFrame - frame + 1);
                                    entity.y += (fixedY - entity.y) / (targetFrame - frame + 1);
                                    entity.updatePosition();
                                }
                                break;
                            }
                    }
                }
                // A script ends when none of its tracks had a future keyframe. A script with flag
                // bit 2 is stopped and then restarted right away, so it loops.
                if (finished) {
                    stopScript(script);
                    if ((scriptFlags[script] & 2) != 0) {
                        restartScript(script);
                    }
                }
            }
        }
        return running;
    }

    /**
     * Draws the two-mode item list screen and handles its input in the same call. The static
     * frame, title and list are repainted only while needRedraw is set, and the selection and
     * buttons are drawn on every call. Keys either browse categories and items while inMenu is
     * true, or otherwise switch credits between 4 and 5.
     */
    private static void paintTitle(Graphics g) {
        if (needRedraw) {
            needRedraw = false;
            // The clip and the gradient cover 128 by 160, the area all the other coordinates here
            // assume.
            g.setClip(0, 0, 128, 160);
            fillGradient(g, 0, 0, 128, 160, 2234896, 5391404, false, false);
            if (!inMenu) {
                sprites[28].drawFrame(g, 0, 0, 1, 5, 0, 0, 0);
                sprites[28].drawFrame(g, 1, 0, 122, 5, 0, 0, 0);
            }
            // credits is 4 or 5 here, which selects string 1204 or 1205.
            drawText(g, getString(1204 + (credits - 4)), 64, 5, 17, 1, 0);
            g.setColor(16777215);
            if (!inMenu) {
                g.drawRoundRect(6, 2, 113, 14, 6, 6);
                g.setColor(2103312);
            }
            g.drawRoundRect(2, 18, 124, 125, 10, 10);
            sprites[28].drawFrame(g, 0, 0, 30, 25, 0, 0, 0);
            sprites[28].drawFrame(g, 1, 0, 115, 25, 0, 0, 0);
            // Mode 4 shows the confirm button only for an affordable item, and mode 5 only when in
            // the list and the item is usable. listDrawing brackets the drawing helpers.
            switch (credits) {
                case 4:
                    listDrawing = true;
                    drawItemNames(g, -20);
                    drawItemInfo(g, 17, 120);
                    if (itemList != null && canAfford(itemList[itemIndex])) {
                        drawMenuButton(g, 2, footerY);
                    }
                    listDrawing = false;
                    break;
                case 5:
                    listDrawing = true;
                    drawItemNames(g, -20);
                    drawItemInfo(g, 17, 120);
                    if (inMenu && itemList != null && isUsable(itemList[itemIndex])) {
                        drawMenuButton(g, 2, keyCodeExit);
                    }
                    listDrawing = false;
                    break;
                default:
                    break;
            }
        }
        // Drawn outside the needRedraw block, so the selection is refreshed on every call.
        drawSelection(g, -20);
        drawMenuButton(g, 0, labelBack);
        if (!inMenu) {
            drawMenuButton(g, 2, footerY);
        }
        if (inMenu) { // listována kategorie
            // Both directions wrap across the categoryTable rows, reset scrolling and rebuild
            // itemList. The second argument is true in mode 5.
            if (isKeyJustPressed(0x1010)) {
                playSound(17);
                listCursor--;
                if (listCursor < 0) {
                    listCursor = categoryTable.length - 1;
                }
                resetScroll();
                itemList = listItemsOfType(listCursor, credits != 4);
                needRedraw = true;
            } else if (isKeyJustPressed(0x2040)) {
                playSound(17);
                listCursor++;
                if (listCursor > categoryTable.length - 1) {
                    listCursor = 0;
                }
                resetScroll();
                itemList = listItemsOfType(listCursor, credits != 4);
                needRedraw = true;
            }

            if (isKeyJustPressed(0x404)) {
                // listován seznam předmětů
                if (itemList != null) {
                    playSound(17);
                    // With 10 items and visibleRows 4, moving back from 0 wraps to 9 with scrollX
                    // 6, which shows items 6 to 9. Moving back from 6 with scrollX 6 then sets
                    // scrollX to 5.
                    itemIndex--;
                    if (itemIndex < 0) {
                        itemIndex = itemList.length - 1;
                        scrollX = itemList.length - visibleRows;
                    }
                    if (itemIndex < scrollX) {
                        scrollX = itemIndex;
                    }
                    needRedraw = true;
                }
            } else if (isKeyJustPressed(0x900)) {
                if (itemList != null) {
                    playSound(17);
                    // Moving forward from 3 with scrollX 0 reaches 4, which is past the window, so
                    // scrollX becomes 1. Moving forward from the last item returns to 0 with
                    // scrollX 0.
                    itemIndex++;
                    if (itemIndex > itemList.length - 1) {
                        itemIndex = 0;
                        scrollX = 0;
                    }
                    if (itemIndex >= scrollX + visibleRows) {
                        scrollX++;
                    }
                    needRedraw = true;
                }
            } else if (isKeyJustPressed(0x10000)) {
                // Confirm: mode 4 needs canAfford and leads to screenState 38, while mode 5 needs
                // isUsable and leads to 37. A failed check returns with no sound and no change.
                if (itemList == null) {
                    return;
                }
                if (credits == 4 && !canAfford(itemList[itemIndex])) {
                    return;
                }
                actionCount = 1;
                if (credits == 4) {
                    screenState = 38;
                } else {
                    if (!isUsable(itemList[itemIndex])) {
                        return;
                    }
                    screenState = 37;
                }
                playSound(18);
                selectedItem = itemList[itemIndex];
                needRedraw = true;
            }
        } else if (!isKeyJustPressed(0x10) && !isKeyJustPressed(0x1000)) {
            // Outside the list, either pair of side keys toggles the mode, and 0x14020 enters the
            // list.
            if (!isKeyJustPressed(0x40) && !isKeyJustPressed(0x2000)) {
                if (isKeyJustPressed(0x14020)) {
                    playSound(18);
                    inMenu = true;
                    resetScroll();
                    requestRedraw();
                }
            } else {
                playSound(17);
                // Increment, % 2, then + 4 flips the mode: 4 becomes 5 (4, 5, 1, 5) and 5 becomes
                // 4 (6, 0, 4).
                credits++;
                credits = credits % 2;
                credits = credits + 4;
                resetScroll();
                itemList = listItemsOfType(listCursor, credits != 4);
                needRedraw = true;
            }
        } else {
            playSound(17);
            // The decrement flips the same way: 4 gives 3, 1, 5, and 5 gives 4, 0, 4.
            credits--;
            credits = credits % 2;
            credits = credits + 4;
            resetScroll();
            itemList = listItemsOfType(listCursor, credits != 4);
            needRedraw = true;
        }

        // The 0x8000 key backs out. From the mode row it leaves the screen with screenState 2 and
        // credits 0. From the list it returns to the mode row at category 0, item 0. Both paths
        // play sound 16, and the second path plays it twice.
        if (isKeyJustPressed(0x8000)) {
            playSound(16);
            if (!inMenu) {
                screenState = 2;
                canPaint = true;
                credits = 0;
                requestRedraw();
                return;
            }

            inMenu = false;
            listCursor = 0;
            // The list is rebuilt for category 0, so it is ready when the list is entered again.
            itemList = listItemsOfType(listCursor, credits != 4);
            requestRedraw();
            playSound(16);
            itemIndex = 0;
        }
    }

    /**
     * Returns the screen to category 0 with the list that mode 4 uses, since false is what credits
     * != 4 gives when credits is 4. itemIndex and scrollX are left as they are.
     */
    public static void resetMenu() {
        listCursor = 0;
        itemList = listItemsOfType(listCursor, false);
    }
}
