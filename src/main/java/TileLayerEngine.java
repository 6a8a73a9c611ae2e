/*
 * Holds three groups of code that share only static state: a per-instance sprite animator, a
 * static sound queue and mixer, and a static tile-layer renderer. An instance plays a sequence of
 * a Frame sheet. setSequence picks the sequence, advance steps frames from accumulated
 * milliseconds and repeat counts, and draw renders the current frame with optional scale and
 * palette effects. Sound calls only enqueue five-int commands into per-channel ring buffers.
 * processQueue drains those buffers, run from a worker thread or from service, and drives one
 * MMAPI Player per channel. Layers need initLayers and then createLayer before paintLayers, which
 * first brings an off-screen wrapping buffer up to date and records dirty rectangles for
 * paintSpriteAt, then blits the buffer in up to four pieces.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class TileLayerEngine implements Runnable {
    private int offsetX;
    private int offsetY;
    /**
     * Internal transform code; setTransform and getTransform translate between it and the external
     * numbering.
     */
    private int transform;
    /**
     * Sprite sheet that the sequence and frame indices refer to.
     */
    Frame sheet;
    private int sequenceIndex;
    private int frameIndex;
    /**
     * Milliseconds accumulated on the current frame; advance subtracts frame durations from it and
     * setFrameIndex clears it.
     */
    public int elapsed;
    /**
     * Passes still to play after the current one. At 0 the sequence stops on its last frame, and a
     * negative value loops forever (setSequence with repeats -1 stores -2).
     */
    private int repeatsLeft;
    /**
     * True after reset and once a finite sequence has ended; while it is true advance does
     * nothing, and draw skips unless Settings.drawFinished is set.
     */
    private boolean pending;
    /**
     * Used by draw as the colour-effect parameter; -1 turns it off.
     */
    private int audioTrack;
    /**
     * Used by draw as the scale percentage for effect 13; -1 or 100 draws unscaled.
     */
    private int volume;
    /**
     * Milliseconds per frame-delay unit: with animationRate 20 it is 50, so a frame delay of 3
     * lasts 150 ms.
     */
    private static int frameMillis = 1000 / Settings.animationRate;
    /**
     * Palette index that draw uses in place of the sheet's own; -1 keeps the sheet palette.
     */
    private int layerOverride;
    /**
     * Sequence index meaning no sequence; the code treats every negative index as none.
     */
    private static int UNSET = -1;
    private static final int MAX_CHANNELS = Settings.soundChannels;
    /**
     * Percentage applied on top of each channel's volume; stored by applyVolumes.
     */
    private static int masterVolume;
    private static int soundCount;
    private static boolean mediaReady;
    /**
     * Encoded sound bytes per sound id, filled by loadSound; soundRates holds the matching entry
     * type that is later passed to Engine.mimeType.
     */
    private static byte[][] soundData;
    private static int[] soundRates;
    private static boolean unusedFlag = false;
    /**
     * One MMAPI Player per channel, or null while the channel is closed.
     */
    private static Player[] players;
    private static int[] channelSound;
    /**
     * Priority of the sound last started on the channel; prepareChannel compares new requests
     * against it.
     */
    private static int[] channelStartPos;
    /**
     * Per-channel state as the code sets it: 0 means no player, 1 prepared or stopped, 2 playing,
     * and 3 stopped by command 5 and able to be restarted by command 6.
     */
    private static int[] channelState;
    private static int[] channelVolume;
    private static int[] channelRepeat;
    private static Thread workerThread;
    /**
     * Instance used only as the Runnable of workerThread.
     */
    private static TileLayerEngine worker;
    // queue entries hold five ints: command, sound, priority, volume, loops
    private static int[] commandQueue;
    /**
     * Per-channel ring-buffer head slot and the number of entries queued in commandQueue.
     */
    private static int[] queueHead;
    private static int[] queueCount;
    /**
     * Set while processQueue runs in thread mode, so that a second caller returns instead of
     * draining the same queues at the same time.
     */
    private static boolean processing;
    /**
     * Reused buffer for dequeue: five command ints, then the queue count seen before removal.
     */
    private static int[] scratchCommand;
    private static short[] ADPCM_INDEX_ADJUST;
    private static short[] ADPCM_STEP_TABLE;
    /**
     * Set by initLayers; paintLayers and createLayer do nothing before it is set.
     */
    private static boolean initialized;
    private static int layerCount;
    private static int focusLayer;
    /**
     * Layer index that paintLayers leaves out when Settings.skipLayerEnabled is on.
     */
    private static int skipLayer;
    private static int frameCounter;
    /**
     * Ints per layer in layerData; index 15 holds the flag bits read by hasFlag.
     */
    private static final int LAYER_FIELDS;
    private static final int TILE_SLOTS;
    /**
     * Index 0 and 1 hold the view width and height; index 2 and 5 hold the tile width and height
     * used by the grid code.
     */
    private static int[] viewParams;
    /**
     * Per-layer fields. 0 and 1 must both be 1 for painting; 2 and 3 are the map size or cell
     * size; 4 is the sprite-set bit count or fill colour; 5 and 6 are the buffer origin or layer
     * size; 7 and 8 are the buffer size; 9 to 12 are the cached ranges; 13 and 14 are the camera;
     * 16 and 17 are extra offsets.
     */
    private static int[][] layerData;
    /**
     * Per layer, two planes of map bytes: plane 0 holds tile indices (one or two bytes per cell)
     * and plane 1 holds optional per-cell flags.
     */
    private static byte[][][] tileData;
    private static Image[][] layerImages;
    private static Graphics[][] layerGraphics;
    /**
     * Per layer, up to TILE_SLOTS rectangles {x, y, width, height} in buffer coordinates;
     * dirtyCount counts the filled ones.
     */
    private static int[][][] dirtyRects;
    private static int dirtyCount;
    /**
     * Tile sheet of each layer; with tile sprite sets, drawTiled replaces it cell by cell from
     * tileSpriteMap.
     */
    private static Frame[] layerSprites;
    private static Frame[][] tileSpriteMap;

    static {
        ADPCM_INDEX_ADJUST = new short[]{-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        ADPCM_STEP_TABLE = new short[]{7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        initialized = false;
        layerCount = Settings.layerCount;
        focusLayer = -1;
        skipLayer = -1;
        frameCounter = 0;
        LAYER_FIELDS = 18;
        TILE_SLOTS = Settings.maxDirtyRects;
    }

    /**
     * initSound uses this constructor for the worker, which only needs run().
     */
    TileLayerEngine() {
        this.reset();
    }

    /**
     * reset runs first so that pending is true and the setSequence call made by setSheet takes
     * effect.
     */
    TileLayerEngine(Frame sheet, int x, int y) {
        this.reset();
        this.offsetX = x;
        this.offsetY = y;
        this.setSheet(sheet);
    }

    final void reset() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.sequenceIndex = UNSET;
        this.frameIndex = 0;
        this.sheet = null;
        this.transform = 0;
        this.elapsed = 0;
        this.repeatsLeft = 1;
        this.layerOverride = -1;
        this.pending = true;
        if (Settings.spriteScaling) {
            this.volume = -1;
        }
        if (Settings.spriteColorEffect) {
            this.audioTrack = -1;
        }
    }

    final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    final Frame getSheet() {
        return this.sheet;
    }

    /**
     * With a sheet, choosing UNSET goes through setSequence, which clears pending; with null the
     * index is dropped directly and pending keeps its value.
     */
    final void setSheet(Frame sheet) {
        this.sheet = sheet;
        if (sheet != null) {
            this.setSequence(UNSET, -1);
        } else {
            this.sequenceIndex = UNSET;
        }
    }

    /**
     * Switching to UNSET first makes the second call see a changed index, so the sequence restarts
     * from frame 0 even when it is already the active one.
     */
    final void restartSequence(int sequence, int frame, boolean reset) {
        this.setSequence(UNSET, 1);
        this.setSequence(sequence, -1);
    }

    /**
     * Does nothing when the same sequence is already set, unless pending is true. repeats is the
     * total number of passes: 1 gives repeatsLeft 0 (play once), 3 gives 2, and -1 gives -2 (loop
     * forever).
     */
    final void setSequence(int sequenceIndex, int repeats) {
        if (this.pending || sequenceIndex != this.sequenceIndex) {
            this.sequenceIndex = sequenceIndex;
            this.setFrameIndex(0);
            this.repeatsLeft = repeats - 1;
            this.pending = false;
        }
    }

    final int getSequenceIndex() {
        return this.sequenceIndex;
    }

    /**
     * Returns -1 and changes nothing when no sequence is set. Indices greater than the length are
     * reduced by whole lengths: with 4 frames, 9 becomes 5 and then 1, while an index equal to the
     * length stays as it is.
     */
    final int setFrameIndex(int index) {
        if (this.sequenceIndex < 0) {
            return -1;
        }
        int count = this.getFrameCount();
        while (index > count) {
            index -= count;
        }
        this.frameIndex = index;
        this.elapsed = 0;
        return index;
    }

    final int getFrameIndex() {
        return this.frameIndex;
    }

    /**
     * Swaps external codes 1 and 2, 4 and 5, and 6 and 7; 0 and 3 map to themselves, and values
     * outside 0..7 leave the transform unchanged. getTransform applies the same swap back, so
     * setTransform(4) stores 5 and getTransform then returns 4.
     */
    final void setTransform(int value) {
        switch (value) {
            case 0: {
                this.transform = 0;
                break;
            }
            case 1: {
                this.transform = 2;
                break;
            }
            case 2: {
                this.transform = 1;
                break;
            }
            case 3: {
                this.transform = 3;
                break;
            }
            case 4: {
                this.transform = 5;
                break;
            }
            case 5: {
                this.transform = 4;
                break;
            }
            case 6: {
                this.transform = 7;
                break;
            }
            case 7: {
                this.transform = 6;
                break;
            }
        }
    }

    final int getTransform() {
        switch (this.transform) {
            case 0: {
                return 0;
            }
            case 2: {
                return 1;
            }
            case 1: {
                return 2;
            }
            case 3: {
                return 3;
            }
            case 5: {
                return 4;
            }
            case 4: {
                return 5;
            }
            case 7: {
                return 6;
            }
            case 6: {
                return 7;
            }
            // Reached only if transform holds a value that setTransform never stores.
            default: {
                return -1;
            }
        }
    }

    final int getFrameCount() {
        if (this.sequenceIndex >= 0) {
            return this.sheet.getSequenceLength(this.sequenceIndex);
        }
        return -1;
    }

    /**
     * Delay units times frameMillis; 0 when no sequence is set.
     */
    final int getFrameDuration() {
        if (this.sequenceIndex >= 0) {
            return this.sheet.getFrameDelay(this.sequenceIndex, this.frameIndex) * frameMillis;
        }
        return 0;
    }

    /**
     * True when no sequence is set. A looping sequence (repeatsLeft negative) reports false even
     * if pending is true; otherwise the method reports pending.
     */
    final boolean isUpdatePending() {
        if (this.sequenceIndex < 0) {
            return true;
        }
        if (this.repeatsLeft < 0) {
            return false;
        }
        return this.pending;
    }

    final void draw() {
        if (this.sequenceIndex < 0) {
            return;
        }
        if (!Settings.drawFinished && this.pending) {
            return;
        }
        // Scale effect 13 takes precedence and, when active, also carries the colour parameter;
        // otherwise effect 12 carries the colour alone. endEffects at the end closes whichever
        // effect was begun.
        if (Settings.spriteScaling || Settings.spriteColorEffect) {
            if (Settings.spriteScaling && this.volume != -1 && this.volume != 100) {
                Engine.beginEffect(13);
                Engine.setEffectScale(this.volume);
                if (Settings.spriteColorEffect && this.audioTrack != -1) {
                    Engine.setEffectParam(13, 2, this.audioTrack);
                }
            } else if (Settings.spriteColorEffect && this.audioTrack != -1) {
                Engine.beginEffect(12);
                Engine.setEffectParam(12, 1, this.audioTrack);
            }
        }
        if (Settings.drawHook) {
            // hook without effect
            TileLayerEngine self = this;
            TileLayerEngine other = this;
        }
        // The override palette is swapped in only for this draw and the previous palette is put
        // back, so later draws of the sheet use its own palette.
        if (this.layerOverride != -1) {
            final int palette = this.sheet.getPalette();
            this.sheet.setPalette(this.layerOverride);
            this.sheet.drawFrame(Engine.graphics, this.sequenceIndex, this.frameIndex, this.offsetX, this.offsetY, this.transform, 0, 0);
            this.sheet.setPalette(palette);
        }
        else {
            this.sheet.drawFrame(Engine.graphics, this.sequenceIndex, this.frameIndex, this.offsetX, this.offsetY, this.transform, 0, 0);
        }
        if (Settings.spriteScaling || Settings.spriteColorEffect) {
            Engine.endEffects();
        }
    }

    /**
     * Consumes stored time frame by frame. While the stored time covers the current frame's
     * duration, it moves one frame on, and at the end of a pass it wraps to frame 0 and counts
     * down repeatsLeft. The argument is added only after the loop, so time passed in this call
     * counts on the next call. Example: with 100 ms frames and 250 stored, it steps twice and
     * leaves 50.
     */
    final void advance(int elapsed) {
        if (this.pending || this.sequenceIndex < 0) {
            return;
        }
        int duration = this.getFrameDuration();
        // A zero duration never reduces the stored time, so the loop could keep stepping frames;
        // with stopOnZeroDuration the step stops here instead.
        if (Settings.stopOnZeroDuration && duration == 0) {
            return;
        }
        while (this.elapsed >= duration) {
            this.elapsed -= duration;
            if (this.frameIndex < this.sheet.getSequenceLength(this.sequenceIndex) - 1) {
                ++this.frameIndex;
            }
            else {
                // Last frame of the final pass: the sequence stays on it and is marked finished.
                if (this.repeatsLeft == 0) {
                    this.pending = true;
                    break;
                }
                if (this.repeatsLeft > 0) {
                    --this.repeatsLeft;
                }
                this.frameIndex = 0;
            }
            duration = this.getFrameDuration();
            if (Settings.stopOnZeroDuration && duration == 0) {
                break;
            }
        }
        this.elapsed += elapsed;
    }

    /**
     * Maps an index into 0..soundQueueLength-1 by adding or subtracting the length. Callers pass
     * values such as head+count (up to almost twice the length) and tail-i-1 (down to minus the
     * length).
     */
    private static final int wrapIndex(int index) {
        while (index >= Settings.soundQueueLength) {
            index -= Settings.soundQueueLength;
        }
        while (index < 0) {
            index += Settings.soundQueueLength;
        }
        return index;
    }

    /**
     * Offset in commandQueue of a channel's slot; each channel owns soundQueueLength five-int
     * entries. With a length of 4, channel 1 slot 2 starts at 1*4*5 + 2*5 = 30.
     */
    private static final int queueSlot(int channel, int slot) {
        return channel * Settings.soundQueueLength * 5 + slot * 5;
    }

    /**
     * Synchronized together with dequeue, because a worker thread may drain the queues while game
     * code fills them. Does nothing until initSound has set mediaReady.
     */
    private static synchronized void enqueue(int channel, int command, int sound, int priority, int volume, int loops) {
        if (!mediaReady) {
            return;
        }
        if (queueCount[channel] >= Settings.soundQueueLength) {
            // queue full: the oldest entry gives way to the new one
            queueHead[channel] = wrapIndex(queueHead[channel] + 1);
            --queueCount[channel];
        }
        final int tail = wrapIndex(queueHead[channel] + queueCount[channel]);
        // Walks the queued entries from newest to oldest. A matching entry is not removed: its
        // command is set to 0, which processQueue's switch ignores, so it still takes a slot and
        // counts. Commands 3 and 1 cancel an older one only when the queued priority is at least
        // the new one; any other command cancels older entries of its kind outright.
        for (int i = 0; i < queueCount[channel]; ++i) {
            final int slot = queueSlot(channel, wrapIndex(tail - i - 1));
            // drop an older queued command of the same kind
            if (commandQueue[slot] == command && (command != 3 && command != 1 || commandQueue[slot + 2] >= priority)) {
                commandQueue[slot] = 0;
            }
        }
        final int tailSlot = queueSlot(channel, tail);
        commandQueue[tailSlot] = command;
        commandQueue[tailSlot + 1] = sound;
        commandQueue[tailSlot + 2] = priority;
        commandQueue[tailSlot + 3] = volume;
        commandQueue[tailSlot + 4] = loops;
        ++queueCount[channel];
    }

    private static void enqueueCommand(int channel, int command, int sound, int priority, int volume, int loops) {
        enqueue(channel, command, sound, priority, volume, loops);
    }

    // fills command[0..4] with the next entry and command[5] with the count before removal
    private static synchronized void dequeue(int channel, int[] command) {
        command[5] = queueCount[channel];
        // When the queue is empty, command[0..4] keep their old values; callers check command[5]
        // before using them.
        if (queueCount[channel] > 0) {
            System.arraycopy(commandQueue, queueSlot(channel, queueHead[channel]), command, 0, 5);
            queueHead[channel] = wrapIndex(queueHead[channel] + 1);
            --queueCount[channel];
        }
    }

    /**
     * Must run before the other sound calls. Every channel array and the queue are allocated here,
     * and mediaReady, which gates enqueue and loadSound, is set only after that. With
     * Settings.soundThread a worker starts draining the queues at once; otherwise service must be
     * called to drain them.
     */
    static void initSound(int mode) {
        if (!Settings.soundEnabled) {
            return;
        }
        players = new Player[MAX_CHANNELS];
        channelSound = new int[MAX_CHANNELS];
        channelStartPos = new int[MAX_CHANNELS];
        channelState = new int[MAX_CHANNELS];
        channelVolume = new int[MAX_CHANNELS];
        channelRepeat = new int[MAX_CHANNELS];
        commandQueue = new int[MAX_CHANNELS * Settings.soundQueueLength * 5];
        queueHead = new int[MAX_CHANNELS];
        queueCount = new int[MAX_CHANNELS];
        scratchCommand = new int[6];
        for (int i = 0; i < MAX_CHANNELS; ++i) {
            channelSound[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }
        // Sound ids index soundData and soundRates, which have 45 slots each.
        soundCount = 45;
        soundData = new byte[soundCount][];
        soundRates = new int[soundCount];
        masterVolume = 100;
        mediaReady = true;
        if (Settings.soundThread) {
            worker = new TileLayerEngine();
            (workerThread = new Thread(worker)).start();
        }
    }

    /**
     * The sound id also serves as the entry number within the archive. A missing or empty entry
     * leaves earlier data in place. Engine.lastEntryType is read right after the read, so it
     * belongs to this entry.
     */
    static final void loadSound(final String archive, final int sound) {
        if (Settings.soundEnabled && mediaReady && sound >= 0) {
            Engine.openArchive(archive);
            final byte[] data = Engine.readArchiveEntry(sound);
            if (Settings.soundEnabled && mediaReady && data != null && data.length > 0) {
                TileLayerEngine.soundData[sound] = data;
                TileLayerEngine.soundRates[sound] = Engine.lastEntryType;
            }
        }
    }

    /**
     * Drops the bytes so that a later prepareChannel cannot build a new player for this id; a
     * player already built from them stays on its channel until closed.
     */
    static void releaseSound(int sound) {
        if (!Settings.soundEnabled || !mediaReady) {
            return;
        }
        if (sound < 0) {
            return;
        }
        soundData[sound] = null;
        Engine.freeMemory();
    }

    /**
     * Only queues command 3; processQueue builds and starts the player later. A volume of 0 or a
     * negative id queues nothing, and loops 0 becomes an endless loop when the sound starts.
     */
    static void playSound(int channel, int sound, int loops, int volume, int priority) {
        if (!Settings.soundEnabled) {
            return;
        }
        if (sound < 0 || volume == 0) {
            return;
        }
        enqueueCommand(channel, 3, sound, priority, volume, loops);
    }

    /**
     * Queues command 4 with no sound, priority or volume; processQueue then stops the player and,
     * with closeStoppedPlayers, also closes it.
     */
    static final void stopChannel(final int channel) {
        if (!Settings.soundEnabled) {
            return;
        }
        enqueueCommand(channel, 4, -1, -1, -1, -1);
    }

    /**
     * Leaves a realized, prefetched player for the sound on the channel and sets state 1. A
     * playing channel whose stored priority is lower than the request keeps playing and the
     * request is dropped: with stored priority 2, a request with 5 is refused but one with 1
     * replaces it. A channel that already holds the same sound with a live player is reused as it
     * is.
     */
    private static void prepareChannel(int channel, int sound, int priority) throws IOException, MediaException {
        if (!Settings.soundEnabled) {
            return;
        }
        if (channelState[channel] == 2 && channelStartPos[channel] < priority) {
            return;
        }
        if (channelSound[channel] == sound && channelState[channel] != 0) {
            return;
        }
        // closeChannel always empties the slot, so a new Player is built from the stored bytes
        // whenever a different sound is prepared; if those bytes were released, the channel stays
        // closed.
        closeChannel(channel);
        if (players[channel] == null) {
            if (soundData[sound] == null) {
                return;
            }
            players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), Engine.mimeType(soundRates[sound]));
        }
        if (players[channel] == null) {
            return;
        }
        // Takes the player through realize and prefetch now, so the later start in processQueue
        // has less work to do.
        players[channel].realize();
        players[channel].prefetch();
        channelState[channel] = 1;
        channelSound[channel] = sound;
    }

    /**
     * Stores the master percentage and reapplies it to every existing player, using the channel's
     * last play volume: level = channel * master / 100, so a channel at 80 with master 50 is set
     * to 40. Exceptions are swallowed per channel, so a player without a VolumeControl does not
     * stop the others.
     */
    static void applyVolumes(int level) {
        if (!Settings.soundEnabled) {
            return;
        }
        if (!mediaReady) {
            return;
        }
        masterVolume = level;
        try {
            for (int i = 0; i < MAX_CHANNELS; ++i) {
                final int channelLevel = channelVolume[i];
                if (Settings.soundEnabled && mediaReady && TileLayerEngine.players[i] != null) {
                    try {
                        if (TileLayerEngine.players[i] != null && Settings.volumeControl) {
                            ((VolumeControl)((Controllable)TileLayerEngine.players[i]).getControl("VolumeControl"))
                                    .setLevel(channelLevel * masterVolume * 100 / 10000);
                        }
                    }
                    catch (Exception ex) {}
                }
            }
        }
        catch (Exception ex2) {}
    }

    /**
     * In thread mode it only restarts the worker if the worker has died, because run drains the
     * queues. Without a thread it drains them on the caller's thread. Before initSound,
     * workerThread is null and nothing happens.
     */
    static void service() {
        if (Settings.soundThread) {
            if (workerThread == null) {
                return;
            }
            if (!workerThread.isAlive()) {
                (workerThread = new Thread(worker)).start();
            }
        }
        else {
            processQueue();
        }
    }

    /**
     * Drains each channel's queue in order and executes the commands: 1 prepares, 2 closes, 3
     * prepares and starts, 4 stops, 5 stops into state 3, and 6 starts again from state 3. An
     * exception from one command is swallowed and the next entry is handled.
     */
    private static void processQueue() {
        if (!Settings.soundEnabled) {
            return;
        }
        if (!mediaReady) {
            return;
        }
        // The check and the set share one lock, so the worker and a direct call (from stopAll
        // while paused) cannot both drain at once.
        if (Settings.soundThread) {
            synchronized (TileLayerEngine.class) {
                if (processing) {
                    return;
                }
                processing = true;
            }
        }
        for (int i = 0; i < MAX_CHANNELS; ++i) {
            dequeue(i, scratchCommand);
            if (scratchCommand[5] > 0) {
                // A channel recorded as playing may have reached its end by itself. Resetting it
                // to 1 lets a later play command start it, since the start below requires state 1.
                if (channelState[i] == 2) {
                    boolean started;
                    try {
                        started = isStarted(i);
                    }
                    catch (Exception ex) {
                        started = false;
                    }
                    if (!started) {
                        channelState[i] = 1;
                    }
                }
                // The dequeue at the end of the body refills scratchCommand; the loop ends once
                // dequeue reports an empty queue (count 0).
                while (scratchCommand[5] > 0) {
                    try {
                        switch (scratchCommand[0]) {
                            case 1: {
                                prepareChannel(i, scratchCommand[1], scratchCommand[2]);
                                break;
                            }
                            case 2: {
                                closeChannel(i);
                                break;
                            }
                            case 3: {
                                final int sound = scratchCommand[1];
                                final int priority = scratchCommand[2];
                                final int loops = scratchCommand[4];
                                final int volume = scratchCommand[3];
                                // Play commands are dropped while Engine.paused is set, both
                                // before and after preparing.
                                if (Settings.soundEnabled && !Engine.paused) {
                                    prepareChannel(i, sound, priority);
                                    if (!Engine.paused && channelState[i] == 1 && players[i] != null) {
                                        // A queued loop count of 0 means endless; MMAPI
                                        // setLoopCount(-1) repeats until the player is stopped.
                                        if (loops == 0) {
                                            players[i].setLoopCount(-1);
                                        }
                                        else {
                                            players[i].setLoopCount(loops);
                                        }
                                        // Same scaling as applyVolumes: volume 60 with master 50
                                        // gives 30.
                                        if (Settings.volumeControl) {
                                            ((VolumeControl)((Controllable)players[i]).getControl("VolumeControl"))
                                                    .setLevel(volume * masterVolume * 100 / 10000);
                                        }
                                        players[i].start();
                                        // The priority is kept in channelStartPos, which
                                        // prepareChannel checks against later requests while this
                                        // sound plays.
                                        channelState[i] = 2;
                                        channelVolume[i] = volume;
                                        channelRepeat[i] = loops;
                                        channelStartPos[i] = priority;
                                        channelSound[i] = sound;
                                    }
                                }
                                break;
                            }
                            case 4: {
                                if (players[i] != null) {
                                    players[i].stop();
                                    channelState[i] = 1;
                                    if (Settings.closeStoppedPlayers) {
                                        closeChannel(i);
                                    }
                                }
                                break;
                            }
                            // Acts only on a playing channel. State 3 marks the channel as stopped
                            // by this command so that command 6 can start it again, whereas
                            // command 4 leaves state 1.
                            case 5: {
                                if (channelState[i] == 2 && players[i] != null) {
                                    players[i].stop();
                                    channelState[i] = 3;
                                }
                                break;
                            }
                            case 6: {
                                if (channelState[i] == 3 && players[i] != null) {
                                    players[i].start();
                                    channelState[i] = 2;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    catch (Exception ex2) {}
                    dequeue(i, scratchCommand);
                }
            }
        }
        if (Settings.soundThread) {
            synchronized (TileLayerEngine.class) {
                processing = false;
            }
        }
    }

    /**
     * Worker loop: drains the queues, then sleeps 1000 / soundUpdateRate ms (50 ms at 20 updates
     * per second). It ends only when workerThread becomes null, and an interrupted sleep is
     * ignored.
     */
    public final void run() {
        while (workerThread != null) {
            processQueue();
            try {
                Thread.sleep(1000 / Settings.soundUpdateRate);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * 400 is Player.STARTED in MMAPI; any other player state, a missing player or an out-of-range
     * channel counts as not started.
     */
    protected static boolean isStarted(final int channel) {
        if (!Settings.soundEnabled) {
            return false;
        }
        if (!mediaReady) {
            return false;
        }
        return channel < MAX_CHANNELS && TileLayerEngine.players[channel] != null && TileLayerEngine.players[channel].getState() == 400;
    }

    /**
     * Stops, deallocates and closes the player, empties the slot and asks Engine to reclaim
     * memory. State 0 and sound -1 are set even when no player existed, so the next prepare always
     * builds a fresh player.
     */
    private static void closeChannel(int channel) throws MediaException {
        if (Settings.soundEnabled && mediaReady) {
            if (players[channel] != null) {
                players[channel].stop();
                players[channel].deallocate();
                players[channel].close();
                players[channel] = null;
                Engine.freeMemory();
            }
            channelState[channel] = 0;
            channelSound[channel] = -1;
        }
    }

    /**
     * Queues a stop for every channel, then drains the queues: through service when there is no
     * worker, or through processQueue directly when a worker exists and the game is paused.
     */
    static void stopAll() {
        for (int i = 0; i < MAX_CHANNELS; ++i) {
            stopChannel(i);
        }
        if (!Settings.soundThread) {
            service();
        }
        else if (Engine.paused) {
            processQueue();
        }
    }

    /**
     * Runs stopAll only when Settings.soundStopEnabled is on and swallows any exception. With a
     * worker and the game paused, the queues are drained once more after stopAll.
     */
    static void serviceAll() {
        if (Settings.soundStopEnabled) {
            try {
                stopAll();
                if (Settings.soundThread && Engine.paused) {
                    processQueue();
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Allocates the per-layer tables and sets the tile grid to 16 by 16 pixels; viewWidth and
     * viewHeight become the view size that paintLayers and createLayer use. Must run before
     * createLayer, which does nothing until initialized is set here.
     */
    static void initLayers(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
        viewParams = new int[8];
        layerData = new int[layerCount][LAYER_FIELDS];
        layerImages = new Image[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        tileData = new byte[layerCount][2][];
        layerSprites = new Frame[layerCount];
        if (Settings.tileSpriteSets) {
            tileSpriteMap = new Frame[layerCount][];
        }
        viewParams[2] = 16;
        viewParams[4] = 0;
        viewParams[5] = 16;
        viewParams[7] = 0;
        if (Settings.dirtyTracking) {
            dirtyRects = new int[layerCount][TILE_SLOTS][4];
        }
        viewParams[0] = viewWidth;
        viewParams[1] = viewHeight;
        initialized = true;
    }

    /**
     * Flags are bits in layerData[layer][15]; a combined value such as 273 tests true when any one
     * of its bits is set.
     */
    private static boolean hasFlag(final int layer, final int flag) {
        return (TileLayerEngine.layerData[layer][15] & flag) != 0x0;
    }

    private static final void setFlag(final int layer, final int flag, final boolean value) {
        TileLayerEngine.layerData[layer][15] |= flag;
    }

    /**
     * With flag 8, y counts up from the bottom of the layer: with field 6 at 480 and a view 320
     * high, y 40 becomes 480 - 320 - 40 = 120. getLayerY applies the same formula back.
     */
    private static final int flipY(int layer, int y) {
        if (hasFlag(layer, 8)) {
            return TileLayerEngine.layerData[layer][6] - TileLayerEngine.viewParams[1] - y;
        }
        return y;
    }

    /**
     * Paints layer 0 onto graphics at offset 0,0 through paintLayers.
     */
    static final void paint(final Graphics graphics, final int layer) {
        paintLayers(graphics, 0, 0, 0);
    }

    /**
     * Layer -1 paints every layer in order. A single layer is drawn only when its fields 0 and 1
     * are both 1. Without flag 4 the tiles are drawn straight to graphics; with it the off-screen
     * buffer is brought up to date first and then blitted. A null graphics updates the buffer
     * without blitting, which repaint relies on.
     */
    static void paintLayers(final Graphics graphics, int x, int y, final int layer) {
        if (!initialized) {
            return;
        }
        final int viewWidth = viewParams[0];
        final int viewHeight = viewParams[1];
        if (layer == -1) {
            for (int i = 0; i < layerCount; ++i) {
                if (!Settings.skipLayerEnabled || i != skipLayer) {
                    paintLayers(graphics, x, y, i);
                }
            }
            return;
        }
        final int[] data = layerData[layer];
        if (data[0] != 1 || data[1] != 1) {
            return;
        }
        // Fields 16 and 17 add an extra offset to the camera position held in fields 13 and 14.
        int scrollX = data[13] + data[16];
        int scrollY = data[14] + data[17];
        if (!hasFlag(layer, 4)) {
            if (graphics != null) {
                int tileX = scrollX;
                int tileY = scrollY;
                // Java division truncates toward zero, so a negative scroll is first pushed one
                // tile further: scrollX -5 with 16-pixel tiles gives -21 / 16 = -1, the column
                // under the left edge, where -5 / 16 would give 0.
                if (scrollX < 0) {
                    tileX = scrollX - TileLayerEngine.viewParams[2];
                }
                if (scrollY < 0) {
                    tileY = scrollY - TileLayerEngine.viewParams[5];
                }
                final int column = tileX / TileLayerEngine.viewParams[2];
                final int row = tileY / TileLayerEngine.viewParams[5];
                // Rounds the visible tile count up: a view 240 wide needs 15 tiles of 16 pixels,
                // and one 250 wide needs 16.
                int columns = viewWidth / TileLayerEngine.viewParams[2];
                if (columns * TileLayerEngine.viewParams[2] < viewWidth) {
                    ++columns;
                }
                int rows = viewHeight / TileLayerEngine.viewParams[5];
                if (rows * TileLayerEngine.viewParams[5] < viewHeight) {
                    ++rows;
                }
                // The screen position is the column's pixel start minus the scroll: scrollX 37
                // gives column 2 and x 32 - 37 = -5, so the first tile is partly off the left
                // edge.
                drawTiled(graphics, layer, column, row, columns, rows, column * TileLayerEngine.viewParams[2] - scrollX + x, row * TileLayerEngine.viewParams[5] - scrollY + y);
            }
            return;
        }
        // Saves the caller's clip when there is one, so it can be put back between and after the
        // pieces of the blit.
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        if (Engine.hasClip(graphics)) {
            clipX = Engine.getClipX(graphics);
            clipY = Engine.getClipY(graphics);
            clipWidth = Engine.getClipWidth(graphics);
            clipHeight = Engine.getClipHeight(graphics);
        }
        // Starting a new list here means the rectangles recorded by the refills and tile draws
        // below are exactly what changed this frame; paintSpriteAt then repaints only inside them.
        if (Settings.dirtyTracking && hasFlag(layer, 128)) {
            dirtyCount = 0;
        }
        // In this mode the buffer is data[7] by data[8] pixels, with its world origin at data[5],
        // data[6]. data[9] > 0 requests a full refill, and createLayer sets it.
        if (Settings.bufferedLayer && hasFlag(layer, 256)) {
            final int camX = data[13];
            final int camY = data[14];
            final int camWidth = TileLayerEngine.viewParams[0];
            final int camHeight = TileLayerEngine.viewParams[1];
            final int bufX = data[5];
            final int bufY = data[6];
            final int bufRight = bufX + data[7];
            final int bufBottom = bufY + data[8];
            final int cellWidth = data[2];
            final int cellHeight = data[3];
            final boolean rebuild = data[9] > 0;
            // Floor alignment for negative camera positions: camX -5 with 16-pixel cells becomes
            // -20, and -20 / 16 * 16 = -16, the start of the cell under the camera.
            int alignX = camX;
            if (camX < 0) {
                alignX = camX - (cellWidth - 1);
            }
            int alignY = camY;
            if (camY < 0) {
                alignY = camY - (cellHeight - 1);
            }
            // While the old buffer area still overlaps the camera, only the strips the camera has
            // moved into are filled; otherwise the whole buffer is refilled from the cell-aligned
            // camera position.
            if (!rebuild && Engine.rectsIntersect(bufX, bufY, bufRight - 1, bufBottom - 1, camX, camY, camX + camWidth - 1, camY + camHeight - 1)) {
                int fillLeft = 0;
                int fillWidth = 0;
                // Camera moved left past the buffer: fill from the aligned camera column up to the
                // old left edge at full buffer height, and move the origin there. fillLeft then
                // shifts the vertical strip right so the shared corner is not filled twice.
                if (camX < bufX) {
                    final int newX = alignX / cellWidth * cellWidth;
                    final int newY = alignY / cellHeight * cellHeight;
                    final int width = bufX - newX;
                    final int height = data[8];
                    fillLeft = width;
                    fillWidth = width;
                    data[5] = newX;
                    fillTiled(layer, newX, newY, width, height);
                }
                else if (camX + camWidth >= bufRight) {
                    final int newY = alignY / cellHeight * cellHeight;
                    final int width = ((camX + camWidth - bufRight) / cellWidth + 1) * cellWidth;
                    final int height = data[8];
                    fillWidth = width;
                    data[5] = alignX / cellWidth * cellWidth;
                    fillTiled(layer, bufRight, newY, fillWidth, height);
                }
                // The vertical strip spans the buffer width minus the part the horizontal strip
                // has already filled.
                if (camY < bufY) {
                    final int newX = alignX / cellWidth * cellWidth + fillLeft;
                    final int newY = alignY / cellHeight * cellHeight;
                    final int width = data[7] - fillWidth;
                    final int height = bufY - newY;
                    data[6] = newY;
                    fillTiled(layer, newX, newY, width, height);
                }
                else if (camY + camHeight >= bufBottom) {
                    final int newX = alignX / cellWidth * cellWidth + fillLeft;
                    final int width = data[7] - fillWidth;
                    final int height = ((camY + camHeight - bufBottom) / cellHeight + 1) * cellHeight;
                    data[6] = alignY / cellHeight * cellHeight;
                    fillTiled(layer, newX, bufBottom, width, height);
                }
                // data[10] is set to 0 after an edge update and to 1 after a full refill.
                data[10] = 0;
            }
            else {
                final int newX = alignX / cellWidth * cellWidth;
                final int newY = alignY / cellHeight * cellHeight;
                fillTiled(layer, newX, newY, data[7], data[8]);
                data[5] = newX;
                data[6] = newY;
                if (rebuild) {
                    data[9] = 0;
                }
                data[10] = 1;
            }
        }
        else {
            // Without the cell buffer, the wrapping buffer holds whole tiles, and fields 9 to 12
            // cache the first and last column and row it shows; only columns and rows that entered
            // the range are redrawn.
            int tileX = scrollX;
            int tileY = scrollY;
            if (scrollX < 0) {
                tileX = scrollX - TileLayerEngine.viewParams[2];
            }
            if (scrollY < 0) {
                tileY = scrollY - TileLayerEngine.viewParams[5];
            }
            final int firstColumn = tileX / TileLayerEngine.viewParams[2];
            final int firstRow = tileY / TileLayerEngine.viewParams[5];
            // The buffer fits data[7] / tileWidth columns and lastColumn is inclusive: a buffer
            // 272 wide with 16-pixel tiles spans firstColumn to firstColumn + 16.
            final int lastColumn = firstColumn + data[7] / TileLayerEngine.viewParams[2] - 1;
            final int lastRow = firstRow + data[8] / TileLayerEngine.viewParams[5] - 1;
            int rowFrom = 0;
            int rowTo = 0;
            // Chooses the rows to redraw. Moving up redraws from firstRow to just above the cached
            // first row, or all rows when the ranges no longer overlap; moving down redraws from
            // just below the cached last row to lastRow.
            if (data[10] != firstRow || data[12] != lastRow) {
                if (data[10] >= firstRow && data[12] >= lastRow) {
                    if (data[10] > lastRow) {
                        rowFrom = firstRow;
                        rowTo = lastRow;
                    }
                    else {
                        rowFrom = firstRow;
                        rowTo = data[10] - 1;
                    }
                }
                else if (data[12] < firstRow) {
                    rowFrom = firstRow;
                    rowTo = lastRow;
                }
                else {
                    rowFrom = data[12] + 1;
                    rowTo = lastRow;
                }
            }
            // Columns are chosen the same way. Example: cached columns 3 to 19 and new columns 4
            // to 20 fall into the last case, so only column 20 is drawn.
            if (data[9] != firstColumn || data[11] != lastColumn) {
                int columnFrom;
                int columnTo;
                if (data[9] >= firstColumn && data[11] >= lastColumn) {
                    if (data[9] > lastColumn) {
                        columnFrom = firstColumn;
                        columnTo = lastColumn;
                    }
                    else {
                        columnFrom = firstColumn;
                        columnTo = data[9] - 1;
                    }
                }
                else if (data[11] < firstColumn) {
                    columnFrom = firstColumn;
                    columnTo = lastColumn;
                }
                else {
                    columnFrom = data[11] + 1;
                    columnTo = lastColumn;
                }
                // The column strip leaves out the rows that the row strip below draws anyway; when
                // the rows moved up those rows are at the top, so the column strip starts below
                // them.
                int rowCount = lastRow - firstRow;
                int rowStart = firstRow;
                if (data[10] != firstRow || data[12] != lastRow) {
                    if (data[10] >= firstRow && data[12] >= lastRow) {
                        rowCount -= rowTo - rowFrom + 1;
                        rowStart += rowTo - rowFrom + 1;
                    }
                    else {
                        rowCount -= rowTo - rowFrom + 1;
                    }
                }
                if (rowCount >= 0) {
                    // drawTiled takes inclusive counts and draws count + 1 tiles, so columnTo -
                    // columnFrom covers columnFrom through columnTo.
                    drawTiled(TileLayerEngine.layerGraphics[layer][0], layer, columnFrom, rowStart, columnTo - columnFrom, rowCount, 0, 0);
                }
                data[9] = firstColumn;
                data[11] = lastColumn;
            }
            if (data[10] != firstRow || data[12] != lastRow) {
                // Draws the row strip across all columns, then updates the cache so the next frame
                // compares against this range.
                drawTiled(TileLayerEngine.layerGraphics[layer][0], layer, firstColumn, rowFrom, lastColumn - firstColumn, rowTo - rowFrom, 0, 0);
                data[10] = firstRow;
                data[12] = lastRow;
            }
        }
        if (graphics != null) {
            // On an axis without wrapping (none of bits 1, 16 and 256 for x), the scroll is
            // clamped to the layer size and the clamped amount moves the draw position instead, so
            // the layer edge stays put on screen. With wrapping, a negative scroll is lifted by
            // whole buffer widths.
            if (!hasFlag(layer, 273)) {
                if (scrollX < 0) {
                    x -= scrollX;
                    scrollX = 0;
                }
                else if (scrollX > data[5] - viewWidth) {
                    x -= scrollX - (data[5] - viewWidth);
                    scrollX = data[5] - viewWidth;
                }
            }
            else {
                while (scrollX < 0) {
                    scrollX += data[7];
                }
            }
            if (!hasFlag(layer, 290)) {
                if (scrollY < 0) {
                    y -= scrollY;
                    scrollY = 0;
                }
                else if (scrollY > data[6] - viewHeight) {
                    y -= scrollY - (data[6] - viewHeight);
                    scrollY = data[6] - viewHeight;
                }
            }
            else {
                while (scrollY < 0) {
                    scrollY += data[8];
                }
            }
            // srcX and endX are the buffer columns at the view's left and right edges. When endX >
            // srcX the view fits inside the buffer horizontally; otherwise it crosses the buffer's
            // right edge and is drawn in two pieces. Example: buffer 256, view 240 and scroll 100
            // give srcX 100 and endX 84, so 156 columns come from 100..255 and 84 from 0..83,
            // placed at screen x 156.
            final int srcX = scrollX % data[7];
            final int srcY = scrollY % data[8];
            final int endX = (scrollX + viewWidth) % data[7];
            final int endY = (scrollY + viewHeight) % data[8];
            // The saved clip is restored before each piece, because drawImageClip narrows it.
            Engine.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
            if (endX > srcX) {
                if (endY > srcY) {
                    drawImageClip(graphics, layer, srcX, srcY, viewWidth, viewHeight, 0 + x, 0 + y, clipX, clipY, clipWidth, clipHeight);
                }
                else {
                    drawImageClip(graphics, layer, srcX, srcY, viewWidth, viewHeight - endY, 0 + x, 0 + y, clipX, clipY, clipWidth, clipHeight);
                    Engine.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                    drawImageClip(graphics, layer, srcX, 0, viewWidth, endY, 0 + x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                }
            }
            else if (endY > srcY) {
                drawImageClip(graphics, layer, srcX, srcY, viewWidth - endX, viewHeight, 0 + x, 0 + y, clipX, clipY, clipWidth, clipHeight);
                Engine.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                drawImageClip(graphics, layer, 0, srcY, endX, viewHeight, viewWidth - endX + x, 0 + y, clipX, clipY, clipWidth, clipHeight);
            }
            else {
                // Both axes cross the buffer edges, so the view is put together from four corner
                // pieces.
                drawImageClip(graphics, layer, srcX, srcY, viewWidth - endX, viewHeight - endY, 0 + x, 0 + y, clipX, clipY, clipWidth, clipHeight);
                Engine.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                drawImageClip(graphics, layer, srcX, 0, viewWidth - endX, endY, 0 + x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                Engine.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                drawImageClip(graphics, layer, 0, srcY, endX, viewHeight - endY, viewWidth - endX + x, 0 + y, clipX, clipY, clipWidth, clipHeight);
                Engine.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                drawImageClip(graphics, layer, 0, 0, endX, endY, viewWidth - endX + x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
            }
            Engine.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Skips a piece that lies entirely outside the saved clip. Otherwise it narrows the clip to
     * the piece and draws the whole buffer shifted so that buffer point srcX, srcY lands at x, y;
     * 20 is TOP | LEFT anchoring.
     */
    private static void drawImageClip(final Graphics graphics, final int layer, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        if (x <= clipX + clipWidth && y <= clipY + clipHeight && x + width >= clipX && y + height >= clipY) {
            Engine.clipRect(graphics, x, y, width, height);
            Engine.drawImage(graphics, TileLayerEngine.layerImages[layer][0], x - srcX, y - srcY, 20);
        }
    }

    /**
     * Updates layer 0's buffer (refills, tile redraws and dirty list) without drawing to the
     * screen, because paintLayers skips the blit for a null Graphics.
     */
    static final void repaint(final int layer) {
        paintLayers(null, 0, 0, 0);
    }

    /**
     * Draws a block of map tiles starting at cell column, row. columns and rows are inclusive, so
     * the loops draw one more tile than each value. Into a wrapping buffer (flag 4), positions are
     * taken modulo the buffer size and wrap back to 0; on screen they start at x, y. Axes with
     * flag 1 or 2 repeat the map, and other axes are cut to it. With dirty tracking, the covered
     * buffer area is recorded.
     */
    private static void drawTiled(final Graphics graphics, final int layer, int column, int row, int columns, int rows, final int x, final int y) {
        final boolean wrapped = hasFlag(layer, 4);
        final boolean wrapX = hasFlag(layer, 1);
        final boolean wrapY = hasFlag(layer, 2);
        final int mapWidth = TileLayerEngine.layerData[layer][2];
        final int mapHeight = TileLayerEngine.layerData[layer][3];
        final int tileWidth = TileLayerEngine.viewParams[2];
        final int tileHeight = TileLayerEngine.viewParams[5];
        final int tileCount = mapWidth * mapHeight;
        int startX;
        int startY;
        if (wrapped) {
            // Buffer position of the first tile: the column's pixel x modulo the buffer width,
            // lifted into range when negative. Column -1 with 16-pixel tiles in a 272 buffer gives
            // -16 % 272 = -16, which becomes 256.
            startX = column * TileLayerEngine.viewParams[2] % TileLayerEngine.layerData[layer][7] + x;
            startY = row * TileLayerEngine.viewParams[5] % TileLayerEngine.layerData[layer][8] + y;
            if (startX < 0) {
                startX += TileLayerEngine.layerData[layer][7];
            }
            if (startY < 0) {
                startY += TileLayerEngine.layerData[layer][8];
            }
        }
        else {
            startX = x;
            startY = y;
        }
        if (wrapX) {
            while (column < 0) {
                column += mapWidth;
            }
            while (column >= mapWidth) {
                column -= mapWidth;
            }
        }
        else if (!hasFlag(layer, 16)) {
            if (column < 0) {
                startX -= column * tileWidth;
                columns += column;
                column = 0;
                if (wrapped && startX >= TileLayerEngine.layerData[layer][7]) {
                    startX = 0;
                }
            }
            if (column + columns >= mapWidth) {
                columns = mapWidth - column - 1;
            }
            if (columns < 0) {
                return;
            }
        }
        if (wrapY) {
            while (row < 0) {
                row += mapHeight;
            }
            while (row >= mapHeight) {
                row -= mapHeight;
            }
        }
        else if (!hasFlag(layer, 32)) {
            if (row < 0) {
                startY -= row * tileHeight;
                rows += row;
                row = 0;
                if (wrapped && startY >= TileLayerEngine.layerData[layer][8]) {
                    startY = 0;
                }
            }
            if (row + rows >= mapHeight) {
                rows = mapHeight - row - 1;
            }
            if (rows < 0) {
                return;
            }
        }
        int drawX = startX;
        int drawY = startY;
        // Mask for the low sprite-set bits: with data[4] at 2 the mask is 3, so a stored value of
        // 13 selects sprite set 1 and tile 3 (13 >> 2).
        final int spriteMask = (1 << TileLayerEngine.layerData[layer][4]) - 1;
        // Post-decrement compared with >= 0 runs the body rows + 1 times.
        while (rows-- >= 0) {
            drawX = startX;
            int remaining = columns;
            int currentColumn = column;
            while (remaining-- >= 0) {
                final int cell = currentColumn + row * mapWidth;
                // Cells past the end of the map are not drawn, but the draw position still
                // advances.
                if (cell < tileCount) {
                    boolean empty;
                    int tileIndex;
                    if (Settings.tileSpriteSets && TileLayerEngine.tileSpriteMap[layer] != null) {
                        tileIndex = readTileIndex(layer, 0, cell, true);
                        // 65535 in two-byte maps and 255 in one-byte maps mark an empty cell.
                        empty = tileIndex == 65535;
                        if (!empty) {
                            // low bits select the sprite set, the rest is the tile
                            TileLayerEngine.layerSprites[layer] = TileLayerEngine.tileSpriteMap[layer][tileIndex & spriteMask];
                            tileIndex >>= TileLayerEngine.layerData[layer][4];
                        }
                    }
                    else if (Settings.wideTiles) {
                        tileIndex = readTileIndex(layer, 0, cell, true);
                        empty = tileIndex == 65535;
                    }
                    else {
                        tileIndex = readTileIndex(layer, 0, cell, false);
                        empty = tileIndex == 255;
                    }
                    if (!empty) {
                        int tileFlags;
                        // Without a flags plane, every tile draws with flags 0.
                        if (TileLayerEngine.tileData[layer][1] == null) {
                            tileFlags = 0;
                        }
                        else {
                            tileFlags = readTileIndex(layer, 1, cell, false);
                        }
                        // Tile mode 0 draws the tile scaled to the grid cell. Other modes draw it
                        // at its own size, and with flipOffsetTiles, flag bits 1 and 2 move the
                        // position one tile right or down.
                        if (TileLayerEngine.layerSprites[layer].getTileMode() == 0) {
                            TileLayerEngine.layerSprites[layer].drawTileScaled(graphics, tileIndex, drawX, drawY, tileFlags, tileWidth, tileHeight);
                        }
                        else {
                            int tileX = drawX;
                            int tileY = drawY;
                            if (Settings.flipOffsetTiles) {
                                if ((tileFlags & 0x1) != 0x0) {
                                    tileX += tileWidth;
                                }
                                if ((tileFlags & 0x2) != 0x0) {
                                    tileY += tileHeight;
                                }
                            }
                            TileLayerEngine.layerSprites[layer].drawTile(graphics, tileIndex, tileX, tileY, tileFlags);
                        }
                    }
                }
                drawX += tileWidth;
                // Reaching the map's right edge ends the row unless x wraps, in which case drawing
                // continues from column 0.
                if (++currentColumn >= mapWidth) {
                    if (!wrapX) {
                        break;
                    }
                    currentColumn = 0;
                }
                // In the wrapping buffer, a tile that would start at or past the right edge is
                // drawn at x 0 instead.
                if (wrapped && drawX >= TileLayerEngine.layerData[layer][7]) {
                    drawX = 0;
                }
            }
            drawY += tileHeight;
            if (++row >= mapHeight) {
                if (!wrapY) {
                    break;
                }
                row = 0;
            }
            if (wrapped && drawY >= TileLayerEngine.layerData[layer][8]) {
                drawY = 0;
            }
        }
        // drawX and drawY end one tile past the last tile drawn. If that point is beyond startX,
        // the area is one span; if it wrapped back to or before startX, the area runs from startX
        // to the buffer edge plus a rest from 0 to drawX.
        if (Settings.dirtyTracking && hasFlag(layer, 128)) {
            int right;
            int restWidth;
            if (drawX > startX) {
                right = drawX;
                restWidth = 0;
            }
            else {
                right = TileLayerEngine.layerData[layer][7];
                restWidth = drawX;
            }
            int bottom;
            int restHeight;
            if (drawY > startY) {
                bottom = drawY;
                restHeight = 0;
            }
            else {
                bottom = TileLayerEngine.layerData[layer][8];
                restHeight = drawY;
            }
            // the drawn area may wrap around the buffer, giving up to four rectangles
            for (int part = 0; part < 4; ++part) {
                // Part 0 is the main area, part 1 the x rest at 0, part 2 the y rest at 0, and
                // part 3 the corner; a part is recorded only when its rest size is not zero.
                if ((part != 1 && part != 3 || restWidth != 0) && (part != 2 && part != 3 || restHeight != 0)) {
                    recordDirty(layer, (part != 0 && part != 2) ? 0 : startX, (part != 0 && part != 1) ? 0 : startY, (part != 0 && part != 2) ? restWidth : (right - startX), (part != 0 && part != 1) ? restHeight : (bottom - startY));
                }
            }
        }
    }

    /**
     * Appends one rectangle for the layer. The caller keeps dirtyCount below TILE_SLOTS, the
     * number of slots per layer, and paintLayers resets the count each frame when the layer has
     * flag 128.
     */
    private static final void recordDirty(final int layer, final int x, final int y, final int width, final int height) {
        if (Settings.dirtyTracking) {
            final int[] rect = dirtyRects[layer][dirtyCount];
            rect[0] = x;
            rect[1] = y;
            rect[2] = width;
            rect[3] = height;
            ++dirtyCount;
        }
    }

    // bounding box of the dirty rectangles of layer 0 in layer coordinates
    static void getDirtyBounds(final int layer, final int[] bounds) {
        int count;
        // With tracking off or no rectangles recorded, bounds is left unchanged.
        if (!Settings.dirtyTracking || (count = TileLayerEngine.dirtyCount) <= 0) {
            return;
        }
        final int bufferWidth = TileLayerEngine.layerData[0][7];
        final int bufferHeight = TileLayerEngine.layerData[0][8];
        final int[] data = TileLayerEngine.layerData[0];
        final int camX = data[13];
        final int camY = data[14];
        int cellWidth;
        int cellHeight;
        if (Settings.bufferedLayer && hasFlag(0, 256)) {
            cellWidth = data[2];
            cellHeight = data[3];
        }
        else {
            cellWidth = TileLayerEngine.viewParams[2];
            cellHeight = TileLayerEngine.viewParams[5];
        }
        // Cell-aligns the camera the same way paintSpriteAt does, using a positive remainder: camX
        // -5 with 16-pixel cells gives an offset of 11 and an origin of -16.
        int cellOffsetX = camX % cellWidth;
        int cellOffsetY = camY % cellHeight;
        if (cellOffsetX < 0) {
            cellOffsetX = cellWidth + cellOffsetX;
        }
        if (cellOffsetY < 0) {
            cellOffsetY = cellHeight + cellOffsetY;
        }
        final int originX = camX - cellOffsetX;
        final int originY = camY - cellOffsetY;
        // wrapX is where the aligned origin falls in the circular buffer, and wrapping layers lift
        // a negative origin into range. Buffer x values below wrapX lie past the wrap point, so a
        // buffer width is added: with buffer 256 and origin 300, wrapX is 44, buffer x 50 maps to
        // 306 and buffer x 10 maps to 522.
        int wrapX;
        if (hasFlag(0, 273) && originX < 0) {
            wrapX = data[7] + originX % data[7];
        }
        else {
            wrapX = originX % data[7];
        }
        int wrapY;
        if (hasFlag(0, 290) && originY < 0) {
            wrapY = data[8] + originY % data[8];
        }
        else {
            wrapY = originY % data[8];
        }
        final int[][] rects = TileLayerEngine.dirtyRects[0];
        final int[] first = rects[0];
        bounds[0] = first[0] + originX - wrapX;
        if (first[0] < wrapX) {
            bounds[0] += bufferWidth;
        }
        bounds[1] = first[1] + originY - wrapY;
        if (first[1] < wrapY) {
            bounds[1] += bufferHeight;
        }
        // bounds holds left, top, right and bottom; each further rectangle is merged in with
        // Engine.unionRect.
        bounds[2] = bounds[0] + first[2];
        bounds[3] = bounds[1] + first[3];
        for (int r = 1; r < count; ++r) {
            final int[] rect = rects[r];
            int left = rect[0] + originX - wrapX;
            if (rect[0] < wrapX) {
                left += bufferWidth;
            }
            int top = rect[1] + originY - wrapY;
            if (rect[1] < wrapY) {
                top += bufferHeight;
            }
            Engine.unionRect(bounds, left, top, left + rect[2], top + rect[3]);
        }
    }

    /**
     * Sets the camera of layer 0 whatever layer is passed; y goes through flipY so callers can use
     * bottom-up coordinates. With flag 16 or 32, the camera is kept inside the layer size held in
     * fields 5 and 6: with a layer 480 wide and a view 240 wide, x 300 becomes 480 - 240 - 1 =
     * 239.
     */
    static final void setLayerPosition(final int layer, final int x, final int y) {
        TileLayerEngine.layerData[0][13] = x;
        TileLayerEngine.layerData[0][14] = flipY(0, y);
        if (hasFlag(0, 16)) {
            if (TileLayerEngine.layerData[0][13] < 0) {
                TileLayerEngine.layerData[0][13] = 0;
            }
            else if (TileLayerEngine.layerData[0][13] + TileLayerEngine.viewParams[0] >= TileLayerEngine.layerData[0][5]) {
                TileLayerEngine.layerData[0][13] = TileLayerEngine.layerData[0][5] - TileLayerEngine.viewParams[0] - 1;
            }
        }
        if (hasFlag(0, 32)) {
            if (TileLayerEngine.layerData[0][14] < 0) {
                TileLayerEngine.layerData[0][14] = 0;
            }
            else if (TileLayerEngine.layerData[0][14] + TileLayerEngine.viewParams[1] >= TileLayerEngine.layerData[0][6]) {
                TileLayerEngine.layerData[0][14] = TileLayerEngine.layerData[0][6] - TileLayerEngine.viewParams[1] - 1;
            }
        }
    }

    static final int getLayerX(final int layer) {
        return TileLayerEngine.layerData[0][13];
    }

    /**
     * Inverse of flipY, so after setLayerPosition this returns the y that was passed in, unless
     * clamping changed it.
     */
    static final int getLayerY(final int layer) {
        if (hasFlag(0, 8)) {
            return TileLayerEngine.layerData[0][6] - TileLayerEngine.viewParams[1] - TileLayerEngine.layerData[0][14];
        }
        return TileLayerEngine.layerData[0][14];
    }

    static final Graphics getLayerGraphics(int layer) {
        return TileLayerEngine.layerGraphics[0][0];
    }

    /**
     * Forwards to paintSpriteAt as a frame draw (kind 0) on layer 0 with width and height 0, with
     * dirty rectangles applied.
     */
    static final void paintSprite(final int layer, final Frame frame, final int frameId, final int x, final int y, final int transform, final int width, final int height, final int stepX, final int stepY, final int innerStepX, final int innerStepY, final int repeatX, final int repeatY, final boolean force) {
        paintSpriteAt(0, 0, frame, frameId, x, y, 0, 0, stepX, stepY, innerStepX, innerStepY, repeatX, repeatY, transform, false);
    }

    // draws a frame (kind 0) or a rectangle shape (kinds 1-3) into the wrapping layer buffer
    private static void paintSpriteAt(final int kind, final int layer, final Frame frame, final int frameId, final int x, final int y, final int width, final int height, final int stepX, final int stepY, final int innerStepX, final int innerStepY, int repeatX, int repeatY, final int transform, final boolean ignoreDirty) {
        // With dirty tracking on and nothing changed this frame, there is nothing to repaint, so
        // the call returns at once.
        if (Settings.dirtyTracking && TileLayerEngine.dirtyCount == 0 && !ignoreDirty) {
            return;
        }
        final int[] data = TileLayerEngine.layerData[layer];
        int frameX = 0;
        int frameY = 0;
        int frameWidth = 0;
        int frameHeight = 0;
        // Frame bounds relative to the anchor, scaled by effect 13's percentage when that effect
        // is active: an offset of -8 at 150 becomes -12.
        if (kind == 0) {
            frameX = frame.getFrameX(frameId);
            frameY = frame.getFrameY(frameId);
            frameWidth = frame.getFrameWidth(frameId);
            frameHeight = frame.getFrameHeight(frameId);
            if (Settings.spriteScaling && Engine.isEffectActive(13)) {
                final int scale = Engine.getEffectParam(13, 1);
                frameX = frameX * scale / 100;
                frameY = frameY * scale / 100;
                frameWidth = frameWidth * scale / 100;
                frameHeight = frameHeight * scale / 100;
            }
        }
        else if (kind == 1 || kind == 2 || kind == 3) {
            frameWidth = width;
            frameHeight = height;
        }
        // Transform bit 1 mirrors the bounds horizontally, bit 2 mirrors them vertically, and bit
        // 4 swaps the axes: a box at x -8, width 16, y -20, height 24 becomes x -4, width 24, y
        // -8, height 16.
        if ((transform & 0x1) != 0x0) {
            frameX = -frameX - frameWidth;
        }
        if ((transform & 0x2) != 0x0) {
            frameY = -frameY - frameHeight;
        }
        if ((transform & 0x4) != 0x0) {
            final int oldX = frameX;
            frameX = -frameY - frameHeight;
            frameY = oldX;
            final int oldWidth = frameWidth;
            frameWidth = frameHeight;
            frameHeight = oldWidth;
        }
        final int layerY = flipY(layer, y);
        final int camX = data[13];
        final int camY = data[14];
        int cellWidth;
        int cellHeight;
        if (Settings.bufferedLayer && hasFlag(layer, 256)) {
            cellWidth = data[2];
            cellHeight = data[3];
        }
        else {
            cellWidth = TileLayerEngine.viewParams[2];
            cellHeight = TileLayerEngine.viewParams[5];
        }
        int cellOffsetX = camX % cellWidth;
        int cellOffsetY = camY % cellHeight;
        if (cellOffsetX < 0) {
            cellOffsetX = cellWidth + cellOffsetX;
        }
        if (cellOffsetY < 0) {
            cellOffsetY = cellHeight + cellOffsetY;
        }
        // relX and relY place the sprite relative to the cell-aligned camera origin, which is
        // where the buffer's visible area begins.
        int originX = camX - cellOffsetX;
        int originY = camY - cellOffsetY;
        final int relX = x - originX;
        final int relY = layerY - originY;
        if (hasFlag(layer, 273) && originX < 0) {
            originX = data[7] + originX % data[7];
        }
        if (hasFlag(layer, 290) && originY < 0) {
            originY = data[8] + originY % data[8];
        }
        // wrapX, wrapY is where that origin falls in the circular buffer, and splitX, splitY is
        // the distance from it to the buffer's right and bottom edges. A relative x below splitX
        // lands at buffer x wrapX + relX, and one at or beyond splitX wraps to relX - splitX. With
        // buffer 256 and wrapX 44, splitX is 212, so relative x 220 draws at buffer x 8.
        final int wrapX = originX % data[7];
        final int wrapY = originY % data[8];
        final int splitX = data[7] - wrapX;
        final int splitY = data[8] - wrapY;
        final Graphics target = TileLayerEngine.layerGraphics[layer][0];
        final int clipX = Engine.getClipX(target);
        final int clipY = Engine.getClipY(target);
        final int clipWidth = Engine.getClipWidth(target);
        final int clipHeight = Engine.getClipHeight(target);
        // Without dirty tracking, one pass draws everything; with it, each dirty rectangle gets
        // its own clipped pass.
        int passes = 1;
        if (Settings.dirtyTracking && !ignoreDirty) {
            passes = TileLayerEngine.dirtyCount;
        }
        boolean effectTarget = false;
        if (Settings.layerEffects && (Settings.layerEffect5 || Settings.layerEffect6 || Settings.layerEffect7) && hasFlag(layer, 4) && (Engine.isEffectActive(5) || Engine.isEffectActive(6) || Engine.isEffectActive(7))) {
            effectTarget = true;
            Engine.setEffectTarget(TileLayerEngine.layerImages[layer][0]);
        }
        // Repeat counts below 1 still draw one copy.
        if (repeatX < 1) {
            repeatX = 1;
        }
        if (repeatY < 1) {
            repeatY = 1;
        }
        final int layerWidth = data[7];
        final int layerHeight = data[8];
        final int savedWidth = Engine.getViewWidth();
        final int savedHeight = Engine.getViewHeight();
        // Frame drawing is given the buffer size for the length of the call; the previous view
        // size is restored at the end.
        Frame.setViewSize(layerWidth, layerHeight);
        int left = relX + frameX;
        int top = relY + frameY;
        int right = left + frameWidth;
        int bottom = top + frameHeight;
        // The outer loop steps copies by stepX, stepY, and the inner loop steps by innerStepX,
        // innerStepY from each outer start, giving a grid of repeatX by repeatY copies.
        for (int rx = 0; rx < repeatX; ++rx) {
            int rowLeft = left;
            int rowTop = top;
            int rowRight = right;
            int rowBottom = bottom;
            left += stepX;
            top += stepY;
            right += stepX;
            bottom += stepY;
            for (int ry = 0; ry < repeatY; ++ry) {
                final int x0 = rowLeft;
                final int y0 = rowTop;
                final int x1 = rowRight;
                final int y1 = rowBottom;
                rowLeft += innerStepX;
                rowTop += innerStepY;
                rowRight += innerStepX;
                rowBottom += innerStepY;
                // Copies that lie entirely outside the buffer's relative area are skipped.
                if (x0 <= layerWidth && y1 >= 0 && x1 >= 0 && y0 <= layerHeight) {
                    int pass = passes;
                    while (--pass >= 0) {
                        int[] rect = null;
                        if (Settings.dirtyTracking && !ignoreDirty) {
                            rect = TileLayerEngine.dirtyRects[layer][pass];
                            // Converts the dirty rectangle from buffer coordinates to
                            // origin-relative ones, adding a buffer width when it lies past the
                            // wrap point, then skips this pass if the copy misses the rectangle.
                            int rectX = rect[0] - wrapX;
                            if (rect[0] < wrapX) {
                                rectX += data[7];
                            }
                            if (x0 >= rectX + rect[2] || x1 < rectX) {
                                continue;
                            }
                            int rectY = rect[1] - wrapY;
                            if (rect[1] < wrapY) {
                                rectY += data[8];
                            }
                            if (y0 >= rectY + rect[3] || y1 < rectY) {
                                continue;
                            }
                        }
                        // Up to four draws, one per region of the buffer: relative x below splitX
                        // goes to the right part starting at wrapX, and x past splitX goes to the
                        // left part starting at 0; y is handled the same way. Each draw first
                        // restores the saved clip, then narrows it to the region and to the dirty
                        // rectangle. The wrap-around parts are skipped when the origin sits at 0,
                        // because nothing wraps.
                        if (x0 < splitX) {
                            if (y0 < splitY) {
                                Engine.setClip(target, clipX, clipY, clipWidth, clipHeight);
                                Engine.clipRect(target, wrapX, wrapY, splitX, splitY);
                                if (Settings.dirtyTracking && !ignoreDirty) {
                                    Engine.clipRect(target, rect[0], rect[1], rect[2], rect[3]);
                                }
                                if (kind == 0) {
                                    // Passing x0 - frameX gives drawFrameClipped the anchor point
                                    // rather than the corner of the bounding box.
                                    frame.drawFrameClipped(target, frameId, wrapX + x0 - frameX, wrapY + y0 - frameY, transform, width, height);
                                }
                                else if (kind == 1) {
                                    Engine.drawRect(target, wrapX + x0 - frameX, wrapY + y0 - frameY, width, height);
                                }
                                else if (kind == 2) {
                                    Engine.fillRect(target, wrapX + x0 - frameX, wrapY + y0 - frameY, width, height);
                                }
                                else if (kind == 3) {
                                    Engine.drawShape(target, wrapX + x0 - frameX, wrapY + y0 - frameY, width, height);
                                }
                            }
                            if (y1 >= splitY && wrapY != 0) {
                                Engine.setClip(target, clipX, clipY, clipWidth, clipHeight);
                                Engine.clipRect(target, wrapX, 0, splitX, wrapY);
                                if (Settings.dirtyTracking && !ignoreDirty) {
                                    Engine.clipRect(target, rect[0], rect[1], rect[2], rect[3]);
                                }
                                if (kind == 0) {
                                    frame.drawFrameClipped(target, frameId, wrapX + x0 - frameX, y0 - frameY - splitY, transform, width, height);
                                }
                                else if (kind == 1) {
                                    Engine.drawRect(target, wrapX + x0 - frameX, y0 - frameY - splitY, width, height);
                                }
                                else if (kind == 2) {
                                    Engine.fillRect(target, wrapX + x0 - frameX, y0 - frameY - splitY, width, height);
                                }
                                else if (kind == 3) {
                                    Engine.drawShape(target, wrapX + x0 - frameX, y0 - frameY - splitY, width, height);
                                }
                            }
                        }
                        if (x1 >= splitX && wrapX != 0) {
                            if (y0 < splitY) {
                                Engine.setClip(target, clipX, clipY, clipWidth, clipHeight);
                                Engine.clipRect(target, 0, wrapY, wrapX, splitY);
                                if (Settings.dirtyTracking && !ignoreDirty) {
                                    Engine.clipRect(target, rect[0], rect[1], rect[2], rect[3]);
                                }
                                if (kind == 0) {
                                    frame.drawFrameClipped(target, frameId, x0 - frameX - splitX, wrapY + y0 - frameY, transform, width, height);
                                }
                                else if (kind == 1) {
                                    Engine.drawRect(target, x0 - frameX - splitX, wrapY + y0 - frameY, width, height);
                                }
                                else if (kind == 2) {
                                    Engine.fillRect(target, x0 - frameX - splitX, wrapY + y0 - frameY, width, height);
                                }
                                else if (kind == 3) {
                                    Engine.drawShape(target, x0 - frameX - splitX, wrapY + y0 - frameY, width, height);
                                }
                            }
                            if (y1 >= splitY && wrapY != 0) {
                                Engine.setClip(target, clipX, clipY, clipWidth, clipHeight);
                                Engine.clipRect(target, 0, 0, wrapX, wrapY);
                                if (Settings.dirtyTracking && !ignoreDirty) {
                                    Engine.clipRect(target, rect[0], rect[1], rect[2], rect[3]);
                                }
                                if (kind == 0) {
                                    frame.drawFrameClipped(target, frameId, x0 - frameX - splitX, y0 - frameY - splitY, transform, width, height);
                                }
                                else if (kind == 1) {
                                    Engine.drawRect(target, x0 - frameX - splitX, y0 - frameY - splitY, width, height);
                                }
                                else if (kind == 2) {
                                    Engine.fillRect(target, x0 - frameX - splitX, y0 - frameY - splitY, width, height);
                                }
                                else if (kind == 3) {
                                    Engine.drawShape(target, x0 - frameX - splitX, y0 - frameY - splitY, width, height);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Restores the caller's clip and view size, and detaches the effect target if one was set.
        Engine.setClip(target, clipX, clipY, clipWidth, clipHeight);
        Frame.setViewSize(savedWidth, savedHeight);
        if (Settings.layerEffects && (Settings.layerEffect5 || Settings.layerEffect6 || Settings.layerEffect7) && effectTarget) {
            Engine.setEffectTarget((Image) null);
        }
    }

    public static final int getLayerWidth(final int layer) {
        return TileLayerEngine.layerData[0][7];
    }

    public static final int getLayerHeight(final int layer) {
        return TileLayerEngine.layerData[0][8];
    }

    /**
     * Two-byte maps store each cell at byte offset cell * 2. Results are masked to unsigned
     * values, so the empty markers read as 65535 and 255.
     */
    private static int readTileIndex(final int layer, final int plane, final int cell, final boolean wide) {
        if (wide) {
            return Engine.readShort(TileLayerEngine.tileData[layer][plane], cell << 1) & 0xFFFF;
        }
        return TileLayerEngine.tileData[layer][plane][cell] & 0xFF;
    }

    /**
     * Works only with Settings.bufferedLayer on and after initLayers, and always rebuilds layer 0
     * from the view size alone.
     */
    static void createLayer(final int layer, final int x, final int y, final int width, final int height, final int flags) {
        if (Settings.bufferedLayer) {
            if (!initialized) {
                return;
            }
            final int target = 0;
            if (initialized) {
                // A fresh field array clears every cached range, offset and flag left from an
                // earlier layer.
                layerData[target] = new int[LAYER_FIELDS];
                if (!Settings.bufferedLayer || tileData != null) {
                    tileData[target] = new byte[2][];
                    layerSprites[target] = null;
                }
                if (Settings.tileSpriteSets && tileSpriteMap[target] != null) {
                    tileSpriteMap[target] = null;
                }
            }
            // 16-pixel cells and a buffer one cell larger than the view in each direction, so a
            // view whose corner falls inside a cell is still covered: a 240 by 320 view gets a 256
            // by 336 buffer.
            layerData[0][2] = 16;
            layerData[0][3] = 16;
            layerData[0][4] = 0;
            layerData[0][7] = viewParams[0] + 16;
            layerData[0][8] = viewParams[1] + 16;
            int imageWidth;
            if ((imageWidth = layerData[0][7]) < 0) {
                imageWidth = 0;
            }
            int imageHeight;
            if ((imageHeight = layerData[0][8]) < 0) {
                imageHeight = 0;
            }
            // Mutable image that serves as the wrapping buffer; its Graphics is the target of
            // fillTiled, drawTiled and paintSpriteAt.
            layerImages[0][0] = Image.createImage(imageWidth, imageHeight);
            layerGraphics[0][0] = layerImages[0][0].getGraphics();
            if (Settings.dirtyTracking) {
                setFlag(0, 64, true);
                setFlag(0, 128, true);
            }
            setFlag(0, 4, true);
            setFlag(0, 256, true);
            // data[9] = 1 makes the first paintLayers refill the whole buffer, and setting fields
            // 0 and 1 to 1 lets paintLayers draw the layer at all.
            layerData[0][9] = 1;
            layerData[0][10] = 0;
            layerData[0][5] = 0;
            layerData[0][6] = 0;
            layerData[0][0] = 1;
            layerData[0][1] = 1;
            layerData[0][13] = 0;
            layerData[0][14] = 0;
        }
    }

    // fills an area of the wrapping layer buffer, split where it crosses the buffer edges
    private static void fillTiled(final int layer, final int x, final int y, int width, int height) {
        final Graphics graphics = TileLayerEngine.layerGraphics[layer][0];
        // Field 4 serves as the fill colour.
        graphics.setColor(TileLayerEngine.layerData[layer][4]);
        final int bufferWidth = TileLayerEngine.layerData[layer][7];
        final int bufferHeight = TileLayerEngine.layerData[layer][8];
        // The start is taken modulo the buffer size and lifted to a positive value: x -16 in a 256
        // buffer starts at 240.
        int left;
        if ((left = x % bufferWidth) < 0) {
            left += bufferWidth;
        }
        int top;
        if ((top = y % bufferHeight) < 0) {
            top += bufferHeight;
        }
        // Overflow past the right edge is filled at x 0, including the corner when it also passes
        // the bottom, and the main rectangle is then cut to end at the edge. Example: buffer 256,
        // left 240 and width 32 fill 16 pixels at x 0 and 16 at x 240. Every fill is also recorded
        // as dirty.
        if (left + width > bufferWidth) {
            int wrappedHeight = height;
            if (top + height > bufferHeight) {
                Engine.fillRect(graphics, 0, 0, left + width - bufferWidth, top + height - bufferHeight);
                recordDirty(layer, 0, 0, left + width - bufferWidth, top + height - bufferHeight);
                wrappedHeight = bufferHeight - top;
            }
            Engine.fillRect(graphics, 0, top, left + width - bufferWidth, wrappedHeight);
            recordDirty(layer, 0, top, left + width - bufferWidth, wrappedHeight);
            width = bufferWidth - left;
        }
        if (top + height > bufferHeight) {
            Engine.fillRect(graphics, left, 0, width, top + height - bufferHeight);
            recordDirty(layer, left, 0, width, top + height - bufferHeight);
            height = bufferHeight - top;
        }
        Engine.fillRect(graphics, left, top, width, height);
        recordDirty(layer, left, top, width, height);
    }
}
