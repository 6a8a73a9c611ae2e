/*
 * Implements the hero actor the player steers: each frame runAction reads the keys through
 * readDirectionInput, runs the branch for the current state number, then lets fatigue decay and
 * drags the carried mount along. Other objects reach it through onEvent, which covers damage,
 * experience, pickups and two kinds of movement probe, while onNotify reacts to codes that
 * mostly match the state numbers runAction switches on. Several statics (moveTarget, lockId,
 * cooldownStart, holdCounter, refillPending, hpRefillStep/mpRefillStep, savedTarget) are shared across calls and
 * instances. Persistent hero values live in GameCanvas.playerStats for GameCanvas.playerIndex and
 * are copied to and from this actor; the hero's level (column 2) is kept in speed. Positions carry
 * 8 fraction bits, as the >> 8 pixel conversions show, so 4096 is 16 whole units.
 */
import javax.microedition.lcdui.Graphics;

public final class Vehicle extends Soldier {

    /**
     * savedTarget goes into every save as a short and comes back on load. lockId is set to -1 when
     * a level starts (GameCanvas.resetLevelState), and the null-source branch of event type 4 only
     * goes on while it equals -1.
     */
    public static int savedTarget = -1, lockId;
    /**
     * holdCounter counts action presses during the attack states 241-245 and is set back to 0
     * while key mask 15700 is held.
     */
    public static int holdCounter = 0, lastEvent = 0;

    static {
        int[][] pairs = {
            {
                1, 2
            }, {
                1, 2
            }, {
                1, 2
            }, {
                1, 2
            }, {
                1, 2
            }
        };
        int[] thresholds = {
            0, 2, 4, 11, 22, 43, 77, 94, 100
        };
    }

    /**
     * Copied from state at the start of every type-10 command, before the case can change it.
     */
    public int prevState;
    /**
     * Object carried along; runAction puts it 8960 above this actor every frame. It is let go by
     * codes 127, 131, 132 and 255 and by event 13, and its instance id is saved.
     */
    public GameActor mount;
    /**
     * Skill id picked in the idle states; -1 means none pending. It is used up in state 600 or on
     * frame 3 of states 601-633.
     */
    public int pendingAction = -1;
    /**
     * Counts frames; at 100 it wraps and GameCanvas.regenerate runs once.
     */
    public int tickCounter;
    /**
     * refillPending is set on each level-up and cleared by every damage event.
     */
    public static boolean isPaused, isBusy, refillPending;
    public static int frameTicks = 0;
    /**
     * Frame number at which a cooldown began, or -1. runAction clears it once (frames passed) *
     * 83 reaches 30000, which is 362 frames, since 361 * 83 is only 29963.
     */
    public static int cooldownStart = -1;
    /**
     * Set on level-up to (max - current) / 20 + 1 for health and for mana; with max health 200
     * and health 130 that gives 70 / 20 + 1 = 4.
     */
    public static int hpRefillStep, mpRefillStep;
    /**
     * Faced each frame in attack states 201-207 when not null; codes 138 and 196 clear it.
     */
    public static GameActor moveTarget;
    /**
     * Mirrors playerStats slot 4 and is refilled from slot 9 together with health when the hero is
     * set up.
     */
    public int mana;
    /**
     * Gauge from 0 to 100: each hit from a kind-58 source adds 7 and at 100 forces state 149. It
     * falls by 1 every frame, and in state 149 by 20 per key press.
     */
    public int fatigue;

    /**
     * Sends event 16 to every entity of kind 8 in the whole entity list, with no distance check;
     * every entry must be a MapObject or the cast fails.
     */
    private void notifyNearbyNodes() {
        int count = GameCanvas.messages.size();
        for (int index = 0; index < count; ++index) {
            MapObject node = (MapObject) GameCanvas.messages.elementAt(index);
            if (node.kind != 8) {
                continue;
            }
            node.onEvent(this, 16, 0, 0, 0);
        }
    }

    /**
     * Type 10 runs a code switch and always returns. Type 18 handles release, placement and
     * terrain codes. Type 3 sets up the hero from playerStats when kind is 1, then always calls
     * faceDirection.
     */
    public final void onNotify(MapObject source, int type, int code) {
        if (type == 10) {
            this.prevState = this.state;
            switch (code) {
                case -2: {
                    // Calls itself with type 3 so health and mana are reloaded from playerStats
                    // before the screen and game state change.
                    this.setState(0);
                    this.onNotify(this, 3, 0);
                    GameCanvas.startStage(3);
                    GameCanvas.screenState = 10;
                    GameCanvas.resetView();
                    break;
                }
                case 3: {
                    this.aimAt(GameCanvas.player.xPos, GameCanvas.player.yPos);
                    break;
                }
                case 105: {
                    if (this.mount != null) {
                        this.nextState = 128;
                    }
                    break;
                }
                case 254: {
                    // number of projectiles depends on the hero's weapon level
                    switch (GameCanvas.playerStats[GameCanvas.playerIndex][13]) {
                        case 1: {
                            GameActor.spawnShot(this, this.offsetX(3584), this.offsetY(3584), this.heading);
                            return;
                        }
                        case 2: {
                            // Level 2 puts the two shots side by side. For headings 90 and 270
                            // they sit 4096 either side in x; for 0 and 180 the first is 4096 up
                            // in y and the second at the muzzle point. Other headings such as 40
                            // match neither test, so both shots start at the same point.
                            GameActor.spawnShot(this, this.offsetX(3584) + (this.heading % 180 == 90 ? 4096 : 0),
                                    this.offsetY(3584) - (this.heading % 180 == 0 ? 4096 : 0), this.heading);
                            GameActor.spawnShot(this, this.offsetX(3584) - (this.heading % 180 == 90 ? 4096 : 0),
                                    this.offsetY(3584), this.heading);
                            return;
                        }
                        case 3: {
                            // Level 3 fires one shot straight and one 15 degrees to each side; any
                            // other level fires nothing.
                            GameActor.spawnShot(this, this.offsetX(3584), this.offsetY(3584), this.heading);
                            GameActor.spawnShot(this, this.offsetX(3584), this.offsetY(3584), this.heading + 15);
                            GameActor.spawnShot(this, this.offsetX(3584), this.offsetY(3584), this.heading - 15);
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 138: 
                case 196: {
                    Vehicle.moveTarget = null;
                    // Rounds heading to the nearest multiple of 90 by integer division: 140 gives
                    // 185 / 90 * 90 = 180, and 40 gives 85 / 90 * 90 = 0.
                    this.heading = ((this.heading + 45) / 90) * 90;
                    break;
                }
                case 154: {
                    // The owner takes this heading and enters state 241, the same state the aiming
                    // keys in 153/154 give it.
                    this.owner.heading = this.heading;
                    this.owner.setState(241);
                    break;
                }
                case 171: {
                    this.heading = 90;
                    this.nextState = -1;
                    GameCanvas.playSound(5);
                    GameCanvas.setAction((byte) 18, this.instanceId);
                    break;
                }
                case 150: {
                    // spawnEffect takes pixel coordinates, so the fixed-point position is shifted
                    // down by 8.
                    GameCanvas.addEvent(1, this.instanceId, 8, 24, 0, this.xPos >> 8, this.yPos >> 8);
                    GameCanvas.setControlMode(-1);
                    break;
                }
                case 152: 
                case 107: {
                    GameCanvas.setControlMode(-1);
                    break;
                }
                case 111: {
                    // Steering is skipped while carrying (128) or in state 144.
                    if (this.state == 128 || this.state == 144) {
                        break;
                    }
                    this.steer(0);
                    break;
                }
                case 125: {
                    GameCanvas.setFocus(this, false, 0);
                    // owner must be the rail start, and its data[4] names the far end. If the two
                    // ends share an x, dx is 0 and the divisions below throw.
                    MapObject rail = this.owner;
                    MapObject railEnd = GameCanvas.findEntity(this.owner.data[4]);
                    this.faceToward(railEnd.xPos, railEnd.yPos);
                    int dx = railEnd.xPos - rail.xPos;
                    int dy = railEnd.yPos - rail.yPos;
                    // project the current position onto the rail line
                    int railY = rail.yPos + ((this.xPos - rail.xPos) * dy) / dx;
                    // Slope in 1/256ths, 64 in that example. State 125 adds half its absolute
                    // value to moveDy every frame.
                    this.spawnId = 256 * dy / dx;
                    this.yPos = railY;
                    this.height = 32;
                    this.moveTowards(railEnd.xPos, railEnd.yPos, 0, 32);
                    break;
                }
                case 600: {
                    GameCanvas.setControlMode(4);
                    // Of the candidates that are on screen, lack flag 8, are Soldiers and are not
                    // kind 1, the one with the smallest GameActor.approxDistance becomes owner,
                    // which state 600 later passes to useSkill. If none qualifies, owner stays as
                    // it was.
                    int bestDistance = Integer.MAX_VALUE;
                    int count = GameCanvas.messages.size();
                    for (int index = 0; index < count; ++index) {
                        MapObject candidate = (MapObject) GameCanvas.messages.elementAt(index);
                        if ((candidate.flags & 8) != 0 || !(candidate instanceof Soldier) || candidate.kind == 1 || !GameCanvas.isInRegion(candidate.computeBox())) {
                            continue;
                        }
                        int distance = GameActor.approxDistance(candidate.xPos, candidate.yPos);
                        if (distance >= bestDistance) {
                            continue;
                        }
                        bestDistance = distance;
                        this.owner = (GameActor) candidate;
                    }
                    break;
                }
                case 601: 
                case 602: 
                case 603: 
                case 604: 
                case 605: 
                case 606: 
                case 607: 
                case 608: 
                case 609: 
                case 610: 
                case 611: 
                case 612: 
                case 613: 
                case 614: 
                case 615: 
                case 616: 
                case 617: 
                case 618: 
                case 619: 
                case 620: 
                case 621: 
                case 622: 
                case 623: 
                case 624: 
                case 625: 
                case 626: 
                case 627: 
                case 628: 
                case 629: 
                case 630: 
                case 631: 
                case 632: 
                case 633: {
                    // Control mode 0 when the hero's class slot holds 1 or 2, otherwise 4.
                    if ((GameCanvas.levelData[GameCanvas.playerIndex][GameCanvas.infoClass] == 2) || (GameCanvas.levelData[GameCanvas.playerIndex][GameCanvas.infoClass] == 1)) {
                        GameCanvas.setControlMode(0);
                    } else {
                        GameCanvas.setControlMode(4);
                    }
                    this.steer(this.frameParam(1));
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        if (type == 18) {
            if (code == 132) {
                // Only drops the reference; the mount gets no event.
                this.mount = null;
            } else if (code == 104) {
                // Tile checks only run when not on a rail (owner kind 15). An owner at the same
                // height is dropped first, and from there only an actor on the ground with no
                // owner can die.
                if (this.owner == null || this.owner.kind != 15) {
                    if (this.owner != null && this.owner.height == this.height) {
                        this.owner = null;
                    }
                    if (this.height != 0 || this.owner != null) {
                        return;
                    }
                    byte tile = GameCanvas.tileAtPixel(this.xPos, this.yPos);
                    // Landing on tile 31, 30 or 20 sets health to 0 and queues state 171, in which
                    // canEnter lets only tile 30 through.
                    if (tile == 31 || tile == 30 || tile == 20) {
                        this.health = 0;
                        this.nextState = 171;
                        return;
                    }
                }
            } else if (code == 5) {
                // -33554433 is ~0x2000000, so this clears the bit that event type 4 with value 23
                // tests.
                this.flags &= -33554433;
            } else if (code == 255) {
                if (this.mount != null) {
                    this.mount.deactivate(true);
                    this.mount = null;
                }
            } else if (code == 105 || code == 110) {
                // Owner and control mode are reset only at ground level.
                if (this.height == 0) {
                    this.owner = null;
                    GameCanvas.setControlMode(-1);
                }
            } else if (code == 127) {
                if (this.mount == null) {
                    return;
                }
                // A kind-48 mount is set 2048 ahead along this heading, given the tile underneath
                // in spawnId, restarted in state 8 and linked back through owner. Other mounts are
                // set 4352 ahead at this height and get event 1.
                if (this.mount.kind == 48) {
                    this.mount.heading = this.heading;
                    this.mount.xPos = this.mount.offsetX(2048);
                    this.mount.yPos = this.mount.offsetY(2048);
                    this.mount.owner = this;
                    this.mount.spawnId = GameCanvas.tileAtPixel(this.xPos, this.yPos);
                    this.mount.activate();
                    this.mount.setState(8);
                    this.mount.computeBox();
                    this.mount = null;
                } else {
                    this.mount.height = this.height;
                    this.mount.xPos = this.offsetX(4352);
                    this.mount.yPos = this.offsetY(4352);
                    this.mount.computeBox();
                    this.mount.onEvent(this, 1, 0, 0, 0);
                    this.mount = null;
                }
            } else if (code == 126) {
                if (this.mount != null) {
                    this.mount.xPos = this.xPos;
                    this.mount.yPos = this.yPos;
                    // Same 8960 lift runAction uses for a carried mount.
                    this.mount.height = this.height + 8960;
                    this.mount.onEvent(this, 1, 0, 0, 0);
                    this.mount.computeBox();
                }
            } else if (code == 140) {
                if (this.owner != null) {
                    if (this.mount != null) {
                        return;
                    }
                    // The owner is only told when nothing is carried.
                    this.owner.onEvent(this, 1, 0, 0, 0);
                }
            } else if (code == 131) {
                this.mount = null;
            } else if (code == 148 || code == 155) {
                // Turns 90 degrees and wraps, so 270 becomes 0, then snapBehind re-places the
                // actor against its owner.
                this.heading += 90;
                this.heading %= 360;
                this.snapBehind(this.owner);
            } else if (code == 107) {
                if (this.owner != null) {
                    // Same release as state 107 in runAction: the owner stops and faces 90, but
                    // here the reference stays.
                    this.owner.speed2 = 0;
                    this.owner.heading = 90;
                }
            } else if (code == 165) {
                // Moves 11520 ahead to ground level at step 4.
                this.moveTowards(this.offsetX(11520), this.offsetY(11520), 0, 4);
            } else if (code == 191 || code == 197) {
                GameCanvas.removeEvents(this.instanceId, 1);
            }
        } else if (type == 3) {
            switch (this.kind) {
                case 1: {
                    GameCanvas.player.nextState = -1;
                    // playerStats slot 14 at 0 resets animIndex2. resetPhase makes sure the level is
                    // at least 1 and reloads the experience threshold.
                    if (GameCanvas.playerStats[GameCanvas.playerIndex][14] == 0) {
                        this.animIndex2 = GameActor.identity(0);
                    }
                    this.resetPhase();
                    // A stored health of 0 or less means a fresh hero: health (slot 3) and mana
                    // (slot 4) are filled from their maxima in slots 8 and 9 and written back.
                    if (GameCanvas.playerStats[GameCanvas.playerIndex][3] <= 0) {
                        this.mana = GameCanvas.playerStats[GameCanvas.playerIndex][4] = GameCanvas.playerStats[GameCanvas.playerIndex][9];
                        this.health = GameCanvas.playerStats[GameCanvas.playerIndex][3] = GameCanvas.playerStats[GameCanvas.playerIndex][8];
                    } else {
                        this.mana = GameCanvas.playerStats[GameCanvas.playerIndex][4];
                        this.health = GameCanvas.playerStats[GameCanvas.playerIndex][3];
                    }
                    GameCanvas.setFocus(this, true, 0);
                    // Marks the hero in playerStats slot 15 once the setup has run.
                    GameCanvas.playerStats[GameCanvas.playerIndex][15] = 1;
                    break;
                }
                default: {
                    break;
                }
            }
            this.faceDirection();
        }
    }

    public final void onEvent(MapObject source, int type, int arg1, int arg2, int value) {
        // A dead actor ignores every event, damage included.
        if (this.health <= 0) {
            return;
        }
        if (type == 28) {
            // States 153 and 154 are not broken off by event 28.
            if (this.state != 153 && this.state != 154) {
                this.setState(0);
            }
        } else if (type != 9) {
            if (type == 25) {
                if (this.state == 1 || this.state == 0) {
                    this.setState(0);
                }
            } else if (type == 26) {
                // Flag 0x40000000 blocks the reset event 26 would otherwise cause.
                if ((this.flags & 0x40000000) == 0) {
                    this.faceDirection();
                    this.setState(0);
                }
            } else if (type == 21) {
                this.notifyNearbyNodes();
            } else if (type == 23) {
                // Pickups count only in game state 2. arg1 is the pickup type, arg2 the item id,
                // and value the amount, which type 6 adds to playerStats slot 21.
                if (GameCanvas.screenState == 2) {
                    int pickupType = arg1;
                    int itemId = arg2;
                    if (pickupType == 6) {
                        GameCanvas.playerStats[GameCanvas.playerIndex][21] += value;
                    }
                    if (source != null) {
                        GameCanvas.addStock(itemId);
                        String text;
                        if (pickupType == 5) {
                            text = GameCanvas.getString(GameCanvas.getItemNameId(itemId));
                            GameCanvas.playSound(9);
                        } else {
                            text = GameCanvas.getString(GameCanvas.getItemNameId(itemId));
                            if (pickupType == 6) {
                                // Type 6 text carries the signed amount, for example "+5" for 5
                                // and "-3" for -3.
                                text = text + " " + (value > 0 ? "+" + value : "-" + -value);
                            }
                            GameCanvas.playSound(9);
                        }
                        // Floating text is placed 45 pixels above the player's drawn point, which
                        // is (yPos - height) shifted to pixels.
                        GameCanvas.addEvent(5, -1, GameCanvas.registerString(text), GameCanvas.player.xPos >> 8, (GameCanvas.player.yPos - GameCanvas.player.height >> 8) - 45, 12, 8);
                    }
                    // The HUD is flagged for redraw even when there is no source and no text.
                    GameCanvas.hudDirty = true;
                }
            } else if (type == 17) {
                // experience gain or loss
                if (this.speed < 30) {
                    // Slot 10 holds experience, 11 the amount needed, and 2 the level.
                    GameCanvas.playerStats[GameCanvas.playerIndex][10] += value;
                    if (GameCanvas.playerStats[GameCanvas.playerIndex][10] >= GameCanvas.playerStats[GameCanvas.playerIndex][11]) {
                        // lastHitTick is cleared in runAction after more than 1000 / 83 frames,
                        // that is 13.
                        this.lastHitTick = GameCanvas.blinkCounter;
                        // The leftover carries over: with 90 of 100 and a gain of 25 the total is
                        // 115, so experience becomes 15 and the level rises by one. However large
                        // the gain, a single call raises the level by at most one.
                        GameCanvas.playerStats[GameCanvas.playerIndex][10] -= GameCanvas.playerStats[GameCanvas.playerIndex][11];
                        GameCanvas.playerStats[GameCanvas.playerIndex][2]++;
                        // resetPhase copies the new level into this.speed and loads the next
                        // threshold from frameTable.
                        this.resetPhase();
                        if (this.speed == 30) {
                            GameCanvas.playerStats[GameCanvas.playerIndex][10] = 0;
                        }
                        Vehicle.refillPending = true;
                        Vehicle.hpRefillStep = (GameCanvas.playerStats[GameCanvas.playerIndex][8] - this.health) / 20 + 1;
                        Vehicle.mpRefillStep = (GameCanvas.playerStats[GameCanvas.playerIndex][9] - this.mana) / 20 + 1;
                        // Level-up reactions only run with no script state: state 111 restarts,
                        // and outside game state 3 the actor plays state 130 and a level bonus is
                        // added to the hero's settings.
                        if (GameCanvas.bannerState == 0) {
                            if (this.state == 111) {
                                this.setState(111);
                            } else if (GameCanvas.screenState != 3) {
                                GameCanvas.playSound(6);
                                this.setState(130);
                                GameCanvas.levelData[GameCanvas.playerIndex][GameCanvas.IDX_BEST] += GameCanvas.gamePhase;
                            }
                        }
                    } else if (GameCanvas.playerStats[GameCanvas.playerIndex][10] < 0) {
                        // Losing experience below 0 drops a level and borrows from the lower
                        // threshold, so -10 at level 5 becomes level 4 with that level's threshold
                        // minus 10. this.speed is not refreshed here.
                        GameCanvas.playerStats[GameCanvas.playerIndex][2]--;
                        GameCanvas.playerStats[GameCanvas.playerIndex][11] = GameActor.frameTable[GameCanvas.playerStats[GameCanvas.playerIndex][2]][1];
                        GameCanvas.playerStats[GameCanvas.playerIndex][10] = (short) (GameCanvas.playerStats[GameCanvas.playerIndex][11] + GameCanvas.playerStats[GameCanvas.playerIndex][10]);
                    }
                }
                // Slot 16 always holds the experience still missing, stored as a short.
                GameCanvas.playerStats[GameCanvas.playerIndex][16] = (short) (GameCanvas.playerStats[GameCanvas.playerIndex][11] - GameCanvas.playerStats[GameCanvas.playerIndex][10]);
            } else if (type == 0) {
                Vehicle.refillPending = false;
                // A value of 65535 hits even in god mode; any other damage is ignored there.
                // source must not be null on this path.
                if (value != 65535) {
                    if (GameCanvas.paused2) {
                        return;
                    }
                }
                if (source.kind == 58) {
                    if (this.state != 153 && this.state != 154) {
                        // Hits from kind 58 fill the gauge by 7 except in states 153/154; at 100
                        // the actor is forced into state 149 and a kind-63 owner is dropped.
                        this.fatigue = this.fatigue + 7;
                        if (this.fatigue >= 100) {
                            this.fatigue = 100;
                            this.setState(149);
                            if (this.owner != null && this.owner.kind == 63) {
                                this.owner = null;
                            }
                        }
                    }
                } else if (source.kind == 20 && ((GameActor) source).owner != null && ((GameActor) source).owner.kind == 39) {
                    this.setState(172);
                }
                // The superclass applies the hit; the checks after it see the new health.
                super.onEvent(source, type, arg1, arg2, value);
                if (this.health > 0 && this.owner != null && this.owner.kind == 7) {
                    if (this.state != 110) {
                        // lastTerrain is the tile behind by the current speed, the height
                        // canEnter measures steps from.
                        GameActor.lastTerrain = GameCanvas.tileAtPixel(this.offsetX(-this.speed2), this.offsetY(-this.speed2));
                        this.canEnter(GameCanvas.tileAtPixel(this.offsetX(11520), this.offsetY(11520)));
                        // A hit while riding a kind-7 owner throws the actor 11520 ahead at the
                        // owner's height into state 110, unless it is already there.
                        this.moveTowards(this.offsetX(11520), this.offsetY(11520), this.owner.height, 4);
                        this.setState(110);
                    }
                }
                // Health is written back to playerStats so it persists for the hero.
                GameCanvas.playerStats[GameCanvas.playerIndex][3] = (short) this.health;
                GameCanvas.playSound(5);
            } else if (type == 13) {
                if (this.mount != null) {
                    // The mount is sent to state -2 and let go before the kind-8 nodes are told.
                    this.mount.setState(-2);
                    this.mount = null;
                }
                this.notifyNearbyNodes();
            }
        }
        if (type == 4) {
            // In state 3 the superclass handles the event alone.
            if (this.state == 3) {
                super.onEvent(source, type, arg1, arg2, value);
                return;
            }
            // A null source with value 23 acts only when flag bit 0x2000000 is set: the actor
            // drops to z 4, moves 12288 ahead, and the bit is cleared so it fires once.
            if (source == null && value == 23) {
                if ((this.flags & 0x2000000) != 0) {
                    this.height = 4;
                    this.moveTowards(this.offsetX(12288), this.offsetY(12288), 0, 4);
                    this.setState(103);
                    this.flags &= -33554433;
                }
                return;
            }
            // The probes below run only in states 1 and 129.
            if (this.state != 1 && this.state != 129) {
                return;
            }
            if (source != null) {
                if (source.kind == 24) {
                    // Contact with kind 24 becomes a damage event of 1 against this actor.
                    this.onEvent(source, 0, arg1, arg2, 1);
                    return;
                }
                if (source.kind == 28 && source.data[5] == 1) {
                    // A kind-28 object with data[5] equal to 1 is sent event 1.
                    source.onEvent(this, 1, 0, 0, 0);
                    return;
                }
                int lift = 0;
                if (source.kind != 7) {
                    return;
                }
                GameActor platform = (GameActor) source;
                boolean horizontal = this.heading == 180 || this.heading == 0;
                boolean vertical = this.heading == 90 || this.heading == 270;
                if (platform.kind == 7) {
                    lift = platform.spawnId;
                    this.owner = platform;
                }
                if (horizontal && Math.abs(this.yPos - platform.yPos) <= 4096) {
                    this.yPos = platform.yPos - 2048;
                    this.owner = platform;
                } else if (vertical && Math.abs(this.xPos - platform.xPos) <= 4096) {
                    this.xPos = platform.xPos;
                    this.owner = platform;
                }
                this.computeBox();
                if (this.owner == platform && platform.kind == 7) {
                    this.moveTowards(platform.xPos, platform.yPos + 1024, platform.height + lift, 4);
                    this.setState(103);
                    return;
                }
            } else {
                // A null source is ignored in state 107, whenever lockId is not -1, and for values
                // 20 and 30.
                if (this.state == 107) {
                    return;
                }
                if (Vehicle.lockId != -1) {
                    return;
                }
                if (value != 20 && value != 30) {
                    int oldX = this.xPos;
                    int oldY = this.yPos;
                    if (this.heading == 180 || this.heading == 0) {
                        // For horizontal headings the probe point is 8192 ahead and 10240 further
                        // down in y. Something in state 104 there, within 4096 and with a lift of
                        // at most 8192, becomes the owner, and the actor moves onto it at its z
                        // plus spawnId.
                        this.xPos = this.offsetX(8192);
                        this.yPos = this.offsetY(8192);
                        this.yPos += 10240;
                        GameActor below = this.findNearby(4096L);
                        if (below != null && below.state == 104 && below.spawnId <= 8192) {
                            // The position is put back before moveTowards so the move starts from
                            // where the actor really stands.
                            this.xPos = oldX;
                            this.yPos = oldY;
                            this.owner = below;
                            int targetHeight = below.height + below.spawnId;
                            this.moveTowards(below.xPos, below.yPos, targetHeight, 4);
                            this.setState(103);
                            return;
                        }
                        this.xPos = oldX;
                        this.yPos = oldY;
                        // Value 21 ends after this probe, without the rail and terrain checks
                        // below.
                        if (value == 21) {
                            return;
                        }
                    }
                    int count = GameCanvas.messages.size();
                    for (int index = 0; index < count; ++index) {
                        MapObject rail = (MapObject) GameCanvas.messages.elementAt(index);
                        // Rails are kind 15 with data[4] naming their far end, and are only
                        // searched when nothing is carried. The point 4096 ahead must lie strictly
                        // between the ends in x, and in y between 12288 above the higher end and
                        // the lower end.
                        if (this.mount == null && rail.kind == 15 && rail.data[4] > 0) {
                            MapObject railEnd = GameCanvas.findEntity(rail.data[4]);
                            if (this.offsetX(4096) > Math.min(rail.xPos, railEnd.xPos)
                                    && this.offsetX(4096) < Math.max(rail.xPos, railEnd.xPos)
                                    && this.offsetY(4096) > Math.min(rail.yPos - 12288, railEnd.yPos - 12288)
                                    && this.offsetY(4096) < Math.max(rail.yPos, railEnd.yPos)) {
                                // A kind-15 owner is what makes state 104 end in rail state 125.
                                this.owner = (GameActor) rail;
                                this.moveTowards(this.offsetX(12288), this.offsetY(12288), 0, 4);
                                this.setState(103);
                                return;
                            }
                        }
                    }
                    // Ground height in tile units: tile value plus (height >> 8) / 16. At height 8192
                    // on tile 3 that is 3 + 32 / 16 = 5.
                    byte baseTile = (byte) (GameCanvas.tileAtPixel(this.xPos, this.yPos) + (this.height >> 8) / 16);
                    if (this.heading != 270 && this.heading != 90) {
                        if (this.heading == 180 || this.heading == 0) {
                            int savedX = this.xPos;
                            int savedY = this.yPos;
                            this.xPos = this.offsetX(16384);
                            this.yPos = this.offsetY(16384) - this.height;
                            this.xPos = savedX;
                            this.yPos = savedY;
                            // climb one step up
                            byte stepTile = GameCanvas.tileAtPixel(this.offsetX(8192), (this.yPos - this.height) - 8192);
                            // Only tiles 0-15 count as heights, and the step must be exactly 2
                            // above baseTile.
                            if (stepTile >= 0 && stepTile < 16 && stepTile - baseTile == 2) {
                                this.moveTowards(this.offsetX(8192), (this.yPos - this.height) - 8192, 0, 4);
                                this.setState(103);
                                return;
                            }
                            this.xPos = this.offsetX(16384);
                            this.yPos = this.offsetY(16384);
                            byte farTile = GameCanvas.tileAtPixel(this.xPos, this.yPos - this.height);
                            this.xPos = savedX;
                            this.yPos = savedY;
                            // jump across to a tile of the same height
                            if (farTile >= 0 && farTile < 16 && farTile - baseTile == 0) {
                                this.moveTowards(this.offsetX(16384), this.yPos - this.height, 0, 6);
                                this.setState(103);
                                return;
                            }
                        }
                    } else {
                        byte aheadTile = GameCanvas.tileAtPixel(this.offsetX(12288), this.offsetY(12288) - this.height);
                        this.xPos = this.offsetX(12288);
                        this.yPos = this.offsetY(12288);
                        this.xPos = oldX;
                        this.yPos = oldY;
                        if (this.heading == 270) {
                            // Heading 270 moves 12288 ahead when an owner is present and the tile
                            // is a height tile, or when that tile is exactly 2 higher.
                            if (this.owner != null && aheadTile >= 0 && aheadTile < 16
                                    || aheadTile >= 0 && aheadTile < 16 && aheadTile - baseTile == 2
                                    || this.heading == 90 && aheadTile - baseTile == -2) {
                                this.moveTowards(this.offsetX(12288), this.offsetY(12288) - this.height, 0, 4);
                                this.setState(103);
                                return;
                            }
                        } else if (this.heading == 90) {
                            // look down past gaps for a lower landing tile
                            int landingY = this.yPos + 4096;
                            byte landingTile;
                            // Tiles 31 and 21 are skipped 4096 at a time until another tile is
                            // found.
                            for (landingTile = GameCanvas.tileAtPixel(this.xPos, landingY); landingTile == 31 || landingTile == 21; landingTile = GameCanvas.tileAtPixel(this.xPos, landingY)) {
                                landingY += 4096;
                            }
                            // The landing must be a height tile lower than the current one. With
                            // value 21 nothing moves; all other values move to 2048 past the
                            // landing at step 6.
                            if (landingTile >= 0 && landingTile < 16 && landingTile < GameCanvas.tileAtPixel(this.xPos, this.yPos)) {
                                int keptY = this.yPos;
                                this.yPos = landingY;
                                this.computeBox();
                                this.yPos = keptY;
                                this.computeBox();
                                if (value != 21) {
                                    this.moveTowards(this.xPos, landingY + 2048, 0, 6);
                                    this.setState(103);
                                    return;
                                }
                            }
                            return;
                        }
                    }
                }
            }
        } else {
            if (type == 5) {
                // Type 5 is ignored in the moving states 103, 104, 125, 6 and 110, and while
                // riding a kind-7 owner.
                if (this.state != 103 && this.state != 104 && this.state != 125 && this.state != 6 && this.state != 110) {
                    if (this.owner != null && this.owner.kind == 7) {
                        return;
                    }
                    if ((this.heading == 180 || this.heading == 0) && this.speed2 != 0) {
                        int oldX = this.xPos;
                        int oldY = this.yPos;
                        int oldZ = this.height;
                        this.xPos = this.offsetX(4096);
                        this.yPos = this.offsetY(4096);
                        this.xPos = oldX;
                        this.xPos = this.offsetX(12288);
                        this.yPos = this.offsetY(12288);
                        this.yPos -= this.height - 4;
                        this.height = 4;
                        this.xPos = oldX;
                        this.yPos = oldY;
                        this.height = oldZ;
                    }
                    if (this.owner != null) {
                        // canEnter returns true for tiles that block, so reach shrinks by
                        // 4096 while the tile is blocked: 11520, 7424, 3328, then -768 stops the
                        // loop and the actor moves slightly backward.
                        int reach = 11520;
                        GameActor.lastTerrain = GameCanvas.tileAtPixel(this.offsetX(-this.speed2), this.offsetY(-this.speed2));
                        byte tile = GameCanvas.tileAtPixel(this.offsetX(11520), this.offsetY(11520));
                        while (this.canEnter(tile)) {
                            reach -= 4096;
                            tile = GameCanvas.tileAtPixel(this.offsetX(reach), this.offsetY(reach));
                            if (reach < 0) {
                                break;
                            }
                        }
                        this.moveTowards(this.offsetX(reach), this.offsetY(reach), this.owner.height, 4);
                        this.setState(103);
                        return;
                    }
                    // A block in state 105 kills the actor through state 6. State 165 ignores it,
                    // and any other state steps 11520 ahead to the ground.
                    if (this.state == 105) {
                        this.health = 0;
                        this.setState(6);
                        GameCanvas.playSound(5);
                        return;
                    }
                    if (this.state == 165) {
                        return;
                    }
                    this.moveTowards(this.offsetX(11520), this.offsetY(11520), 0, 4);
                    this.setState(103);
                    return;
                }
                return;
            }
            if (type == 1) {
                // Event 1 ends the interaction states 111, 130 and 201 and releases
                // GameCanvas.activeNpc if it points here.
                if (this.state == 111 || this.state == 130 || this.state == 201) {
                    this.setState(0);
                }
                if (GameCanvas.activeNpc == this) {
                    GameCanvas.activeNpc = null;
                }
            }
        }
    }

    public final boolean canPass(GameActor actor) {
        // Refuses the current mount, any object while in state 165, and everything once health is
        // 0 or less.
        if (actor == this.mount) {
            return false;
        } else if (this.state == 165) {
            return false;
        } else if (this.health <= 0) {
            return false;
        } else {
            return true;
        }
    }

    private boolean readDirectionInput() {
        // Returns false unless a key in mask 16350 is held; the first matching mask sets the
        // heading, with 140, 40, 220 and 316 for the diagonals.
        if (!GameCanvas.isKeyHeld(16350)) {
            return false;
        }
        int oldHeading = this.heading;
        if (GameCanvas.isKeyHeld(4112)) {
            this.heading = 180;
        } else if (GameCanvas.isKeyHeld(8256)) {
            this.heading = 0;
        } else if (GameCanvas.isKeyHeld(1028)) {
            this.heading = 270;
        } else if (GameCanvas.isKeyHeld(2304)) {
            this.heading = 90;
        } else if (GameCanvas.isKeyHeld(128)) {
            this.heading = 140;
        } else if (GameCanvas.isKeyHeld(512)) {
            this.heading = 40;
        } else if (GameCanvas.isKeyHeld(2)) {
            this.heading = 220;
        } else if (GameCanvas.isKeyHeld(8)) {
            this.heading = 316;
        }
        // State 112 takes the heading but leaves speed alone.
        if (this.state == 112) {
            return true;
        }
        // A change of heading restarts the state (128 or 129 go to 128, 156 to 1, any other to 0)
        // and returns false, so the actor turns this frame and moves on a later one.
        if (oldHeading != this.heading) {
            if (this.state != 128) {
                if (this.state != 129) {
                    if (this.state == 156) {
                        this.setState(1);
                    } else {
                        this.setState(0);
                    }
                } else {
                    this.setState(128);
                }
                return false;
            } else {
                this.setState(128);
                return false;
            }
        }
        if (this.state == 156) {
            this.setState(1);
        }
        // Same heading: speed comes from animation frame data and the caller is told to move.
        this.speed2 = this.frameParam(3);
        return true;
    }

    /**
     * Returns true when the tile blocks this actor. Callers set GameActor.lastTerrain first, since
     * the height rule compares against it.
     */
    public final boolean canEnter(byte tile) {
        if (this.health <= 0) {
            return false;
        }
        if (this.owner != null) {
            if ((this.owner.flags & 1024) != 0) {
                return false;
            }
        }
        if (this.state == 125) {
            return false;
        } else if ((this.state == 171) || (this.state == 103) || (this.state == 104) || (this.state == 166)) {
            // While jumping or falling (171, 103, 104, 166) only tile 30 blocks; a dead actor, an
            // owner with flag 1024, and states 125, 153 and 154 never block.
            if (tile == 30) {
                return true;
            }
            return false;
        } else if ((this.state == 153) || (this.state == 154)) {
            return false;
        } else {
            // The mask has bits 16, 20, 21, 23, 30 and 31 set. Java shifts an int by tile & 31, so
            // a negative tile or one of 32 or more reuses one of these bits; 48, for example,
            // tests bit 16.
            boolean blocked = (1 << tile & 0xc0b10000) != 0;
            if (!blocked) {
                if ((tile >= 0) && (tile <= 15)) {
                    if ((GameActor.lastTerrain >= 0) && (GameActor.lastTerrain <= 15)) {
                        // height difference too large to walk over
                        if (Math.abs(tile - GameActor.lastTerrain) > 1) {
                            // Going from 3 to 5 blocks, while going from 3 to 4 is allowed.
                            blocked = true;
                        }
                    }
                }
            }
            return blocked;
        }
    }

    public final void advanceFrame() {
        // defaultSlot always returns -1, so the superclass animates with the current index. The
        // swap would only lend a slot for one call and put animIndex back.
        int slot = defaultSlot();
        if (slot == -1) {
            super.advanceFrame();
        } else {
            int savedIndex = this.animIndex;
            this.animIndex = slot;
            super.advanceFrame();
            this.animIndex = savedIndex;
        }
    }

    public final void paint(Graphics graphics) {
        // The palette is stored both on the actor and in the static SpriteFrame.paletteMap before
        // drawing, and the hero's colour slot picks the remap.
        this.attrs = GameCanvas.frameTable[GameCanvas.coinCount];
        SpriteFrame.paletteMap = this.attrs;
        this.sprite.setRemapIndex(GameCanvas.levelData[GameCanvas.playerIndex][GameCanvas.infoMapping]);
        if ((this.state == 149) || (this.state == 150)) {
            SpriteFrame.paletteMap = GameCanvas.frameTable[GameCanvas.coinCount];
        }
        if (!GameCanvas.hideMarker) {
            // The marker is drawn at the player's feet before the actor, so it appears underneath.
            if (GameCanvas.showMarker) {
                GameCanvas.sprites[24].paintModule(graphics, 90, 0, GameCanvas.player.xPos >> 8, GameCanvas.player.yPos - GameCanvas.player.height >> 8, 0, 0, 0);
            }
        }
        this.drawSprite(graphics);
    }

    private static int defaultSlot() {
        return -1;
    }

    public final void runAction() {
        ++this.tickCounter;
        if (this.tickCounter >= 100) {
            GameCanvas.regenerate();
            this.tickCounter = this.tickCounter % 100;
        }
        // Ends the cooldown 362 frames after cooldownStart.
        if (Vehicle.cooldownStart != -1 && (GameCanvas.blinkCounter - Vehicle.cooldownStart) * 83 >= 30000) {
            Vehicle.cooldownStart = -1;
        }
        this.updateTimers();
        if (this.lastHitTick != -1L && (GameCanvas.blinkCounter - this.lastHitTick) * 83L > 1000L) {
            this.lastHitTick = -1L;
        }
        switch (this.state) {
            case 0: 
            case 156: 
            case 138: {
                // Idle states: direction input starts walking. Otherwise the action key tries
                // nearby objects, and state 201 follows only when nothing was used.
                if (this.readDirectionInput()) {
                    this.setState(1);
                } else if (GameCanvas.isKeyJustPressed(16416)) {
                    if (!this.tryClearPath()) {
                        this.setState(201);
                    }
                }
                // A skill key picks pendingAction. Each idle frame it is checked again: usable
                // skills enter their state and unusable ones are dropped.
                if (GameCanvas.isKeyJustPressed(262144)) {
                    this.pendingAction = GameCanvas.getBranchValue(GameCanvas.primarySkillSlot);
                } else if (GameCanvas.isKeyJustPressed(1)) {
                    this.pendingAction = GameCanvas.getBranchValue(GameCanvas.secondarySkillSlot);
                } else if (GameCanvas.isKeyJustPressed(524288)) {
                    GameCanvas.usePotion();
                }
                if (this.pendingAction != -1) {
                    if (GameCanvas.hasEnoughCoins(this.pendingAction, this)) {
                        this.setState(GameCanvas.getQuestTier(this.pendingAction));
                    } else this.pendingAction = -1;
                }
                break;
            }
            case 104: {
                this.xPos += this.moveDx;
                this.yPos += this.moveDy;
                this.height += this.moveDz;
                // Arrival state: 105 by default, 125 on a rail, and when rising 112 for a kind-7
                // owner (input cleared) or 0 otherwise.
                int arrivalState = 105;
                if (this.owner != null) {
                    if (this.owner.kind == 15) {
                        arrivalState = 125;
                    }
                    if (this.moveDz > 0) {
                        if (this.owner.kind == 7) {
                            GameCanvas.setKeyLock(-1, 0);
                            arrivalState = 112;
                        } else {
                            arrivalState = 0;
                        }
                    }
                }
                boolean arrived = false;
                // Only one axis decides arrival, in the order z, y, x by whichever delta is
                // non-zero. With all deltas at 0 the actor never arrives.
                if (this.moveDz > 0) {
                    if (this.height >= this.targetZ) {
                        arrived = true;
                    }
                } else if (this.moveDz < 0) {
                    if (this.height <= this.targetZ) {
                        arrived = true;
                    }
                } else if (this.moveDy > 0) {
                    if (this.yPos >= this.targetY) {
                        arrived = true;
                    }
                } else if (this.moveDy < 0) {
                    if (this.yPos <= this.targetY) {
                        arrived = true;
                    }
                } else if (this.moveDx > 0) {
                    if (this.xPos >= this.targetX) {
                        arrived = true;
                    }
                } else if (this.moveDx < 0) {
                    if (this.xPos <= this.targetX) {
                        arrived = true;
                    }
                }
                this.computeBox();
                if (arrived) {
                    // Snaps to the exact target, so a last step past it is not kept.
                    this.xPos = this.targetX;
                    this.yPos = this.targetY;
                    this.height = this.targetZ;
                    this.setState(arrivalState);
                }
                break;
            }
            case 1: 
            case 141: {
                int oldHeading = this.heading;
                if (this.readDirectionInput()) {
                    // On tile 16 with a direction held, a hop 11520 ahead is only taken when the
                    // tile 16384 ahead is not 16, 31 or 30; otherwise the actor stays.
                    if (GameCanvas.tileAtPixel(this.xPos, this.yPos - this.height) == 16) {
                        byte aheadTile = GameCanvas.tileAtPixel(this.offsetX(16384), this.offsetY(16384) - this.height);
                        if ((aheadTile != 16) && (aheadTile != 31) && (aheadTile != 30)) {
                            this.moveTowards(this.offsetX(11520), this.offsetY(11520) - this.height, 0, 4);
                            this.setState(103);
                        }
                        break;
                    }
                    if (oldHeading != this.heading) {
                        this.setState(1);
                    }
                    break;
                }
                if (this.state == 1) {
                    // With no input, state 1 goes to 138 once GameActor.elapsed reaches 320 with
                    // an unchanged heading, and to 0 otherwise.
                    if (GameActor.elapsed >= 320) {
                        if (oldHeading == this.heading) {
                            this.setState(138);
                            break;
                        }
                    }
                }
                this.setState(0);
                break;
            }
            case 600: {
                // owner here is the target code 600 picked in onNotify.
                GameCanvas.purchaseItem(this.pendingAction, this, this.owner);
                this.pendingAction = -1;
                break;
            }
            case 612: 
            case 601: 
            case 602: 
            case 603: 
            case 604: 
            case 605: 
            case 606: 
            case 607: 
            case 608: 
            case 609: 
            case 610: 
            case 611: 
            case 613: 
            case 614: 
            case 615: 
            case 616: 
            case 617: 
            case 618: 
            case 619: 
            case 620: 
            case 621: 
            case 622: 
            case 623: 
            case 624: 
            case 625: 
            case 626: 
            case 627: 
            case 628: 
            case 629: 
            case 630: 
            case 631: 
            case 632: 
            case 633: {
                // The pending skill fires once, on animation frame 3.
                if (this.frameIndex == 3) {
                    if (this.pendingAction != -1) {
                        GameCanvas.purchaseItem(this.pendingAction, this, null);
                        this.pendingAction = -1;
                    }
                }
                break;
            }
            case 107: {
                this.speed2 = this.frameParam(3);
                // Drops the owner after stopping it facing 90, then goes idle.
                if (this.owner != null) {
                    this.readDirectionInput();
                }
                if (this.owner != null) {
                    this.owner.speed2 = 0;
                    this.owner.heading = 90;
                    this.owner = null;
                }
                this.setState(0);
                break;
            }
            case 110: {
                this.xPos += this.moveDx;
                this.yPos += this.moveDy;
                this.height += this.moveDz;
                // Rising ends in 112 only with a kind-7 owner at z 12288 or more. Otherwise the
                // actor falls until z reaches 0, is clamped to 0 and enters 170.
                if (this.moveDz > 0) {
                    if (this.owner != null) {
                        if (this.owner.kind == 7) {
                            if (this.height >= 12288) {
                                this.setState(112);
                            }
                        }
                    }
                    break;
                }
                if (this.height <= 0) {
                    this.height = 0;
                    this.setState(170);
                }
                break;
            }
            case 111: {
                GameCanvas.activeNpc = null;
                this.setState(0);
                break;
            }
            case 112: {
                if (this.readDirectionInput()) {
                    GameActor.lastTerrain = GameCanvas.tileAtPixel(this.offsetX(-this.speed2), this.offsetY(-this.speed2));
                    int oldX = this.xPos;
                    int oldY = this.yPos;
                    // Probes 11520 ahead; the position is put back before any move. this.owner
                    // must not be null in this state.
                    this.setPosition(this.offsetX(11520), this.offsetY(11520));
                    boolean blocked = this.canEnter(GameCanvas.tileAtPixel(this.xPos, this.yPos)) || this.findNearby(268435456L) != null;
                    this.setPosition(oldX, oldY);
                    if (!blocked) {
                        this.moveTowards(this.offsetX(11520), this.offsetY(11520), this.owner.height, 4);
                        this.setState(103);
                        break;
                    }
                    this.setState(112);
                    break;
                }
                // The action key attacks from the platform.
                if (GameCanvas.isKeyJustPressed(16416)) {
                    this.setState(241);
                }
                break;
            }
            case 125: {
                GameCanvas.ziplineActive = true;
                this.xPos += this.moveDx;
                this.yPos += this.moveDy;
                this.height += this.moveDz;
                // Rail ride: x speed grows by 128 each frame in the travel direction, and y speed
                // by |spawnId| / 2, which is 32 for a slope of 64. Passing targetX drops the actor
                // to z 0 in state 105.
                this.moveDx += this.heading == 180 ? -128 : 128;
                this.moveDy += Math.abs(this.spawnId) / 2;
                if (this.heading == 180) {
                    if (this.xPos <= this.targetX) {
                        this.height = 0;
                        this.setState(105);
                    }
                } else if (this.xPos >= this.targetX) {
                    this.height = 0;
                    this.setState(105);
                }
                this.computeBox();
                break;
            }
            case 128: {
                if (this.readDirectionInput()) {
                    this.setState(129);
                    break;
                }
                if (GameCanvas.isKeyJustPressed(16416)) {
                    // The mount is moved 4096 ahead only so its search looks there, then returned
                    // to this actor. mount must be set in state 128.
                    this.mount.xPos = this.offsetX(4096);
                    this.mount.yPos = this.offsetY(4096);
                    this.mount.computeBox();
                    GameActor target;
                    // A kind-8 object near the mount is used and the actor enters 111.
                    if ((target = this.mount.findNearby(268435712L)) != null && target.kind == 8) {
                        this.setState(111);
                        target.onEvent(this, 1, this.xPos, this.yPos, 0);
                        GameCanvas.setKeyLock(-1, 0);
                    } else if (this.mount != null) {
                        GameActor.lastTerrain = GameCanvas.tileAtPixel(this.offsetX(-this.speed2), this.offsetY(-this.speed2));
                        this.canEnter(GameCanvas.tileAtPixel(this.mount.xPos, this.mount.yPos));
                        this.setState(127);
                    }
                    this.mount.xPos = this.xPos;
                    this.mount.yPos = this.yPos;
                    this.mount.computeBox();
                }
                break;
            }
            case 129: {
                int oldHeading = this.heading;
                if (this.readDirectionInput()) {
                    if (oldHeading != this.heading) {
                        this.setState(129);
                    }
                    break;
                }
                this.setState(128);
                break;
            }
            case 144: {
                // In 144 a direction starts walking, and the action key can still use a nearby
                // object in the same frame; kind 28 only when its data[5] is 1, and only non-28
                // objects move the actor to 111.
                if (this.readDirectionInput()) this.setState(1);
                GameActor target;
                if (GameCanvas.isKeyJustPressed(16416) && (target = this.findNearby(2533275060928768L)) != null) {
                    if (target.kind != 28 || target.data[5] == 1) {
                        if (target.kind != 28) {
                            this.setState(111);
                        }
                        target.onEvent(this, 1, this.xPos, this.yPos, 0);
                        GameCanvas.setKeyLock(-1, 0);
                    }
                }
                break;
            }
            case 147: {
                // Pressing the key mapped to the current heading (4112 for 180, 8256 for 0, 1028
                // for 270, 2304 for 90) goes to 148 and sets the owner to 1; any other key cancels
                // to 0.
                if (((this.heading != 180) || !GameCanvas.isKeyJustPressed(4112)) && (((this.heading != 0) || !GameCanvas.isKeyJustPressed(8256)) && (((this.heading != 270) || !GameCanvas.isKeyJustPressed(1028)) && ((this.heading != 90) || !GameCanvas.isKeyJustPressed(2304))))) {
                    if (GameCanvas.anyKeyJustPressed()) {
                        this.setState(0);
                    }
                } else {
                    this.setState(148);
                    this.owner.setState(1);
                }
                break;
            }
            case 149: {
                if (this.fatigue > 900000) {
                    break;
                }
                if (GameCanvas.blinkCounter % 4 == 0) {
                    // Every 4th frame the actor hurts itself by GameActor.elapsed / 100 through
                    // the normal damage path.
                    this.onEvent(this, 0, 0, 0, GameActor.elapsed / 100);
                }
                // mashing keys wears the gauge down
                if (GameCanvas.anyKeyJustPressed()) {
                    // From 100 it takes 5 presses, fewer as the per-frame decay also lowers the
                    // gauge, to reach 0 and state 150.
                    this.fatigue = this.fatigue - 20;
                    if (this.fatigue <= 0) {
                        this.fatigue = 0;
                        this.setState(150);
                    }
                }
                break;
            }
            case 151: {
                boolean pressed = false;
                // Here the key must be the one for the opposite heading: facing 180 needs 8256,
                // the 0 key.
                if (this.heading == 180) {
                    pressed = GameCanvas.isKeyHeld(8256);
                    if (pressed) {
                        this.setState(152);
                    }
                } else if (this.heading == 0) {
                    pressed = GameCanvas.isKeyHeld(4112);
                    if (pressed) {
                        this.setState(152);
                    }
                } else if (this.heading == 270) {
                    pressed = GameCanvas.isKeyHeld(2304);
                    if (pressed) {
                        this.setState(152);
                    }
                } else if (this.heading == 90) {
                    pressed = GameCanvas.isKeyHeld(1028);
                    if (pressed) {
                        this.setState(152);
                    }
                }
                // The action key gives up and drops the owner.
                if (GameCanvas.isKeyJustPressed(16416)) {
                    this.setState(0);
                    this.owner = null;
                }
                break;
            }
            case 153: 
            case 154: {
                if (this.owner.data[5] == 0) {
                    if (GameCanvas.isKeyHeld(4112)) {
                        // Aiming keeps heading between 0 and 180 in steps of 30, so from 90 the
                        // key leads to 120, 150, 180. The owner copies each step and enters 241.
                        if (this.heading <= 150) {
                            this.heading += 30;
                            this.owner.heading = this.heading;
                            this.owner.setState(241);
                        }
                    } else if (GameCanvas.isKeyHeld(8256)) {
                        if (this.heading >= 30) {
                            this.heading -= 30;
                            this.owner.heading = this.heading;
                            this.owner.setState(241);
                        }
                    } else if (GameCanvas.isKeyHeld(2304)) {
                        this.heading = 90;
                    } else if (!GameCanvas.isKeyJustPressed(16416)) {
                        this.steer(this.frameParam(1));
                        this.owner.heading = this.heading;
                        // The owner is steered by its own frame data, but its frame index is put
                        // back.
                        int savedFrame = this.owner.frameIndex;
                        this.owner.steer(this.owner.frameParam(1));
                        this.owner.frameIndex = savedFrame;
                    }
                } else {
                    boolean moved = false;
                    // With data[5] set, the keys drive the owner's own owner 1024 per press. It
                    // moves back when containsPoint rejects the new point, and spawnId counts the
                    // moves.
                    GameActor carried = this.owner.owner;
                    if (GameCanvas.isKeyHeld(4112)) {
                        carried.heading = 180;
                        moved = true;
                    } else if (GameCanvas.isKeyHeld(8256)) {
                        carried.heading = 0;
                        moved = true;
                    } else if (GameCanvas.isKeyHeld(1028)) {
                        carried.heading = 270;
                        moved = true;
                    } else if (GameCanvas.isKeyHeld(2304)) {
                        carried.heading = 90;
                        moved = true;
                    } else if (GameCanvas.isKeyJustPressed(16416)) {
                        // Flag 8 keeps the object out of the nearest-target search in code 600.
                        this.owner.owner.flags |= 8;
                    }
                    if (moved) {
                        carried.xPos = carried.offsetX(1024);
                        carried.yPos = carried.offsetY(1024);
                        if (!carried.containsPoint(carried.xPos, carried.yPos)) {
                            carried.xPos = carried.offsetX(-1024);
                            carried.yPos = carried.offsetY(-1024);
                        }
                        ++carried.spawnId;
                    }
                    // Below 5, effects appear on even frames. From 5 on, each frame first adds 1
                    // to spawnId, whatever the frame parity, and effects go on until it reaches
                    // 36.
                    if ((carried.spawnId < 5 || ++carried.spawnId < 36) && GameCanvas.blinkCounter % 2 == 0) {
                        GameCanvas.addEvent(1, carried.instanceId, 24, 22, 0, carried.xPos >> 8, carried.yPos >> 8);
                    }
                    this.setState(153);
                    this.owner.setState(0);
                }
                if (GameCanvas.isKeyJustPressed(16416)) {
                    // Leaving lets go of the owner, frees the camera if it followed the carried
                    // object, and sets the actor 4096 up in y facing 90.
                    if (GameCanvas.focus == this.owner.owner) {
                        GameCanvas.setFocus(null, true, 0);
                    }
                    this.owner.heading = 90;
                    this.owner.setState(0);
                    this.owner.extra = 0;
                    this.owner = null;
                    this.yPos -= 4096;
                    this.computeBox();
                    this.heading = 90;
                    this.setState(0);
                }
                break;
            }
            case 157: {
                GameCanvas.addEvent(1, this.instanceId, 8, GameCanvas.randomRange(8, 11), 0, this.xPos >> 8, this.yPos - this.height >> 8);
                break;
            }
            case 165: {
                // Rises 2048 per frame.
                this.height += 2048;
                this.computeBox();
                break;
            }
            case 201: 
            case 202: 
            case 203: 
            case 204: 
            case 205: 
            case 206: 
            case 207: {
                // Class 2 fires a projectile only on animation frame 1. Other classes turn toward
                // moveTarget and notify nearby objects every frame.
                if (GameCanvas.levelData[GameCanvas.playerIndex][GameCanvas.infoClass] == 2) {
                    if (this.frameIndex == 1) {
                        this.notifyNearby(1, 288380461637436576L);
                        GameActor.spawnShot(this, this.offsetX(3584), this.offsetY(3584), this.heading);
                    }
                    break;
                }
                if (Vehicle.moveTarget != null) {
                    this.faceToward(Vehicle.moveTarget.xPos, Vehicle.moveTarget.yPos);
                }
                this.notifyNearby(1, 288380461637436576L);
                break;
            }
            case 241: 
            case 242: 
            case 243: 
            case 245: {
                if (this.frameIndex == 2) {
                    // On frame 2 the owner takes 1 damage. If that sends it to state 6, the actor
                    // moves 11520 ahead at the owner's height.
                    this.owner.onEvent(this, 0, this.xPos, this.yPos, 1);
                    if (this.owner.state == 6) {
                        GameActor.lastTerrain = GameCanvas.tileAtPixel(this.offsetX(-this.speed2), this.offsetY(-this.speed2));
                        int oldX = this.xPos;
                        int oldY = this.yPos;
                        this.setPosition(this.offsetX(11520), this.offsetY(11520));
                        if (!this.canEnter(GameCanvas.tileAtPixel(this.xPos, this.yPos))) {
                            this.findNearby(268435456L);
                        }
                        this.setPosition(oldX, oldY);
                        this.moveTowards(this.offsetX(11520), this.offsetY(11520), this.owner.height, 4);
                        this.setState(103);
                        break;
                    }
                }
                if (GameCanvas.isKeyHeld(15700)) {
                    Vehicle.holdCounter = 0;
                    break;
                }
                if (GameCanvas.isKeyJustPressed(16416)) {
                    ++Vehicle.holdCounter;
                }
                // chain into the next attack stage
                if (Vehicle.holdCounter > 0 && this.state < 243) {
                    this.nextState = this.state + 1;
                }
                break;
            }
            case 255: {
                if (GameCanvas.blinkCounter % 3 == 0) {
                    int offsetX;
                    int offsetY;
                    // pick a random point outside the inner square
                    do {
                        offsetX = GameCanvas.randomRange(-20480, 20480);
                        offsetY = GameCanvas.randomRange(-20480, 20480);
                    } while ((Math.abs(offsetX) < 7680) && (Math.abs(offsetY) < 7680));
                    GameActor.spawnChild(GameCanvas.player, this.xPos + offsetX, this.yPos + offsetY, 131072);
                }
                break;
            }
            case 262: {
                // Level 10, or a level at which a skill of the class unlocks, shows a message and
                // sends the game to state 3 with 33 queued; otherwise the actor goes idle.
                if (this.speed == 10) {
                    GameCanvas.setMessage(1045, GameCanvas.getString(1267) + " " + GameCanvas.getString(1186 + GameCanvas.levelData[GameCanvas.playerIndex][GameCanvas.infoClass] + 3));
                    GameCanvas.screenState = 3;
                    GameCanvas.subState = 33;
                    break;
                }
                if (GameCanvas.hasQuestStep(GameCanvas.levelData[GameCanvas.playerIndex][GameCanvas.infoClass], this.speed)) {
                    GameCanvas.setMessage(-1, GameCanvas.getString(1273));
                    GameCanvas.screenState = 3;
                    GameCanvas.subState = 33;
                    break;
                }
                this.setState(0);
                break;
            }
            default: {
                break;
            }
        }
        if (this.fatigue > 0) {
            --this.fatigue;
        }
        // In states 126, 127 and 255 the mount is left where it is. Otherwise it copies flag bit
        // 0, heading and position, sitting 8960 up, plus 2048 more in state 104.
        if (this.mount != null && this.state != 126) {
            if (this.state != 127) {
                if (this.state != 255) {
                    this.mount.flags &= -2;
                    this.mount.flags |= this.flags & 1;
                    this.mount.heading = this.heading;
                    this.mount.xPos = this.xPos;
                    this.mount.yPos = this.yPos;
                    this.mount.height = this.height + 8960;
                    if (this.state == 104) {
                        this.mount.height += 2048;
                    }
                    this.mount.computeBox();
                }
            }
        }
    }

    // returns true when a nearby object was used
    private boolean tryClearPath() {
        // Nothing in range, a kind-108 object with data[5] equal to 2, or a kind-21 object with
        // animIndex 7 count as nothing used. Otherwise the object gets event 1 and input is
        // cleared.
        boolean nothingUsed = false;
        GameActor target = this.findNearby(17592188141568L);
        if (target != null) {
            System.out.println("a.m_behavior " + target.animIndex2);
            if (target.kind == 108 && target.data[5] == 2 || target.kind == 21 && target.animIndex == 7) {
                nothingUsed = true;
            } else {
                target.onEvent(this, 1, this.xPos, this.yPos, 0);
                GameCanvas.setKeyLock(-1, 0);
            }
        } else {
            nothingUsed = true;
        }
        if (!nothingUsed) {
            return true;
        }
        return false;
    }

    public final int save(byte[] buffer, int offset) {
        // Layout: 4 bytes heading, 2 bytes mount instance id or -1, 2 bytes savedTarget, then the
        // superclass data. load reads the same order, and ids must fit in a short.
        int position = offset;
        GameCanvas.writeInt(buffer, position, this.heading);
        position += 4;
        GameCanvas.writeShort(buffer, position, (short) (this.mount != null ? this.mount.instanceId : -1));
        position += 2;
        GameCanvas.writeShort(buffer, position, (short) Vehicle.savedTarget);
        position += 2;
        return super.save(buffer, position);
    }

    public final int load(byte[] buffer, int offset) {
        // owner is not saved, so it is always null after loading. mount is found again by id only
        // when the stored id is not -1.
        this.owner = null;
        this.mount = null;
        int position = offset;
        this.heading = GameCanvas.readInt(buffer, position);
        position += 4;
        short mountId = GameCanvas.readShort(buffer, position);
        if (mountId != -1) {
            this.mount = ((GameActor) GameCanvas.findEntity(mountId));
        }
        position += 2;
        Vehicle.savedTarget = GameCanvas.readShort(buffer, position);
        position += 2;
        return super.load(buffer, position);
    }

    public final void resetPhase() {
        boolean unset = false;
        // A stored level of 0 is raised to 1 before this.speed and the threshold from
        // frameTable[level][1] are set, so frameTable needs a row for every reachable level.
        if (GameCanvas.playerStats[GameCanvas.playerIndex][2] == 0) {
            unset = true;
        }
        if (unset) {
            GameCanvas.playerStats[GameCanvas.playerIndex][2] = 1;
        }
        this.speed = GameCanvas.playerStats[GameCanvas.playerIndex][2];
        GameCanvas.playerStats[GameCanvas.playerIndex][11] = GameActor.frameTable[this.speed][1];
        GameCanvas.recalcStats();
    }
}
