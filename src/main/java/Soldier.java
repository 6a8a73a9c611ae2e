/*
 * Drives a family of enemy actors, told apart by kind, through per-tick state logic, event
 * handlers and drawing. Each tick runAction runs the base action, expires the hit cooldown, then
 * dispatches on state; most states call tryAttackTarget and updateStance. Both rely on findTarget,
 * which picks the static guardTarget or GameCanvas.player inside the actor's search box, and on
 * switchMode, which toggles the defensive flag and returns the next state. onNotify reacts to
 * frame events (type 18), action triggers (type 10) and init (type 3). onEvent handles activation
 * (6), hits (0, with flag bits packed above a 16-bit damage), arrival (4) and types 22 and 9.
 * Positions and ranges are 8.8 fixed point, so >> 8 gives pixels.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every behaviour branches on kind and state; kind 1 branches apply when the hero's own hits and
 * events pass through these handlers.
 */
public class Soldier extends GameActor {

	/**
	 * moveDx, moveDy and moveDz are per-step deltas set by moveTowards and added each tick in
	 * state 148; savedTick is stamped with blinkCounter on the first engagement while it is 0 and
	 * is never cleared here.
	 */
	public int moveDx, savedTick, moveDy, moveDz;

	/**
	 * defensive turns true through switchMode(true) on a found target or a hit; while true,
	 * findTarget skips the range test. hasCargo is decided at death and gates the reward in action
	 * -2/291; action 222 clears it.
	 */
	public boolean defensive, hasCargo;

	/**
	 * The actor's level: the row of GameActor.frameTable its death reward is read from, set to the
	 * hero's level (playerStats column 2) on respawn. For the hero it is the hero's level itself.
	 */
	public int speed;

	/**
	 * Counts hits that knock a kind 39 back to state 0; once it reaches 2, state 0 zeroes it and
	 * enters state 513.
	 */
	public int idleCount = 0;

	/**
	 * Counts unflagged hits from kind 1 in a row; at 5 or more a kind 47 counters in state 134
	 * instead of taking damage.
	 */
	public int hitStreak;

	/**
	 * Followers spawned in the current kind 7 attack (state 4), at most four.
	 */
	public int spawnCount;

	/**
	 * Set by GameCanvas.cloneEntity to the kind the clone was copied from; nothing reads it.
	 */
	public int originalType;

	/**
	 * Cleared by GameCanvas.cloneEntity; nothing else uses it.
	 */
	public short[] pathData;

	/**
	 * -1 means no recent hit; otherwise the blinkCounter of the last hit, cleared by runAction two
	 * ticks later.
	 */
	public long lastHitTick = -1;

	/**
	 * Shared by all instances; findTarget offers it as a candidate before the player.
	 */
	public static GameActor guardTarget;

	/**
	 * Returns the detection radius used by findTarget, by kind and state, e.g. 30720 is 120 pixels
	 * and 122880 is 480 pixels; any other kind gets 0.
	 */
	public final int getSearchRange() {
		if (kind == 7)
			return 25600;
		if (kind == 5)
			return 30720;
		if (kind == 10) {
			if (state == 128)
				return 16640;
			return 30720;
		}
		if (kind == 47) {
			if (state == 136)
				return 15360;
			else if (state == 138 || state == 139)
				return 122880;
			return 30720;
		}
		if (kind == 43)
			return 30720;
		if (kind == 58)
			return 30720;
		if (kind == 39) {
			return 30720;
		}
		return 0;
	}

	public void onNotify(MapObject other, int eventType, int eventId) {
		// Type 18 events come from animation frames: 113 turns toward the target and 4 plays sound
		// 4 for kind 7.
		if (eventType == 18) {
			if (eventId != 5) {
				if (eventId == 113) {
					// findTarget is evaluated up to three times here and recomputes its answer on
					// each call.
					if (findTarget() != null)
						faceToward(findTarget().xPos, findTarget().yPos);
				} else if (eventId == 4) {
					if (kind == 7) {
						if (eventId == 4)
							GameCanvas.playSound(4);
					}
				}
			}

			if (kind == 10) {

			} else if (kind == 47) {
				if (eventId == 137) {

					// Kind 47's frame 137 posts an effect event at its pixel position.
					GameCanvas.addEvent(1, instanceId, 8, 24, -1, xPos >> 8,
							yPos >> 8);

				}
			} else if (kind == 39) {

			}
		} else if (eventType == 10) {
			// Type 10 events trigger per-action logic keyed by eventId.
			switch (eventId) {
			case 6:

				// Action 6: except for kind 39, clears flag bit 16, releases Vehicle.moveTarget if
				// it points here and drops the walk target; then advances the quest step for kinds
				// 5, 10 and 47, and quest 30 for every kind.
				if (kind != 39) {
					flags &= -17;
					if (Vehicle.moveTarget == this)
						Vehicle.moveTarget = null;
					clearTarget();
				}
				switch (kind) {
				case 5:
					GameCanvas.updateQuestStep(10, 2);
					break;
				case 10:
					GameCanvas.updateQuestStep(5, 2);
					break;
				case 47:
					GameCanvas.updateQuestStep(9, 2);
					break;
				}
				GameCanvas.updateQuestStep(30, 2);

				break;
			case -2:
			case 291: {
				short Velocity;

				// Index 2 of the level's row of frameTable (copied into tileRows[0]) is the base
				// value; the reward ranges are 135–165% and 90–110% of it, with +50 rounding, e.g.
				// 20 gives 27..33 and 18..22.
				Velocity = GameActor.copyLayout(GameActor.frameTable[speed], 0)[2];
				GameCanvas.randomRange((Velocity * 135 + 50) / 100,
						(Velocity * 165 + 50) / 100);

				int cargoDrop;
				if (hasCargo) {
					cargoDrop = GameCanvas.randomRange((Velocity * 90 + 50) / 100,
							(Velocity * 110 + 50) / 100);
					if (cargoDrop > 0) {
						// The cargo reward is only paid while the hero's level is below 30; it
						// floats a label 40 pixels above the killer and passes the amount to the
						// player as event 17.
						if (GameCanvas.player.speed < 30) {
							GameCanvas.addEvent(5, -1, GameCanvas.registerString(cargoDrop
									+ " " + GameCanvas.getString(1018)),
									other.xPos >> 8, (other.yPos >> 8) - 40, 12,
									1);

							GameCanvas.player.onEvent(this, 17, 0, 0, cargoDrop);
						}
					}
				}
				// Kinds 5 and 47 try to respawn; kind 39 plays the sound in data[9]; kind 43
				// activates every queued message object of kind 48.
				if (kind != 5 && kind != 47) {
					if (kind == 39) {
						GameCanvas.playSound(data[9]);
					} else if (kind == 43) {
						int size = GameCanvas.messages.size();
						MapObject om = null;
						for (int i = 0; i < size; i++) {
							om = (MapObject) GameCanvas.messages.elementAt(i);
							if (om.kind == 48) {
								om.activate();
							}
						}
					}
				} else {
					int ValueParam, MaxParam;
					// Kind 5 reads its respawn script from data[9], its limit from data[10] and
					// switches to sprite 1; kind 47 uses data[8], data[12] and sprite 17.
					ValueParam = 9;
					MaxParam = 10;
					int ValueEvent;
					ValueEvent = 1;

					if (kind == 47) {
						ValueParam = 8;
						MaxParam = 12;
						ValueEvent = 17;
					}

					// The respawn slot must exist, be unowned, and the respawn count must stay
					// below data[MaxParam]; ValueParam is reused here to hold the slot index,
					// which claimSlot then takes.
					if (data[ValueParam] != -1
							&& (ValueParam = GameCanvas
									.findScriptIndex(data[ValueParam])) >= 0
							&& GameCanvas.scriptFrames[ValueParam] < 0
							&& extra < data[MaxParam]) {
						// Respawning swaps the sprite, sets flag bit 16, counts the respawn in
						// extra, refills health, idles, and then runs the script; with data[10] =
						// 2 a kind 5 respawns when extra is 0 and 1, twice in all.
						sprite = GameCanvas.sprites[ValueEvent];
						flags |= 16;
						extra++;

						health = getValue();
						setState(0);

						GameCanvas.runScript(ValueParam);
					}
				}
				break;
			}

			case 1:
			case 118:
			case 296: {
				GameActor A1;
				// Actions 1, 118 and 296 only aim at the current target, if there is one.
				A1 = findTarget();
				if (A1 != null)
					aimAt(A1.xPos, A1.yPos);
				break;
			}
			case 2:
			case 119: {
				int area[];
				area = computeBounds();
				// Outside the search box the actor heads for the box centre; inside, it picks a
				// random point clamped to 12800 (50 pixels in 8.8 fixed point) from its position,
				// then sometimes aligns one axis with the target.
				if (!containsPoint(xPos, yPos, computeBounds())) {
					setTarget((area[0] + area[2]) / 2, (area[1] + area[3]) / 2, 0);

					// Leaving the box also puts kinds 7 and 5 back on their idle animation.
					if (kind == 7) {
						animIndex2 = identity(13);
					} else if (kind == 5) {
						animIndex2 = identity(32);
					}
				} else {
					int RandomX, RandomY, posL;
					RandomX = GameCanvas.randomRange(area[0], area[2]);
					RandomY = GameCanvas.randomRange(area[1], area[3]);

					// Clamp example: xPos 25600 (100 px) and a random 60000 give max(60000, 12800)
					// then min(.., 38400), so 38400.
					posL = xPos - 12800;

					RandomX = Math.max(RandomX, posL);

					int PosR;
					PosR = xPos + 12800;

					RandomX = Math.min(RandomX, PosR);

					posL = yPos - 12800;

					RandomY = Math.max(RandomY, posL);

					PosR = yPos + 12800;

					RandomY = Math.min(RandomY, PosR);

					setTarget(RandomX, RandomY, 0);

					GameActor A1 = findTarget();
					if (A1 != null)
						switch (GameCanvas.randomRange(0, 2)) {
						case 0:
							setTarget(xPos, A1.yPos, 0);
							break;

						case 1:
							setTarget(A1.xPos, yPos, 0);
							break;
						}
				}
				aimAt(targetX, targetY);
			}
				break;
			case 4:
				if (kind == 7) {
					// Breaking the owner chain and zeroing spawnCount lets the next state 4 build
					// a new chain of up to four followers.
					super.owner = null;

					extra = 0;
					spawnCount = 0;
				}
				break;
			case 116:
				// Action 116 hands this actor and its heading to spawnLinked.
				spawnLinked(this, heading);
				break;
			case 133: {
				GameActor A1;
				int Value1, Value2;

				A1 = findTarget();

				if (A1 != null) {
					Value1 = GameCanvas.angleOf(A1.xPos - xPos >> 8, A1.yPos
							- yPos >> 8);

					Value2 = Math.abs(Value1 - heading);

					// Snaps to the target heading only when within 30 degrees, or across the 0/360
					// wrap when the current heading is 0.
					if (Value2 <= 30 || heading == 0 && Value1 >= 330)
						heading = Value1;
				}

				// Whether or not it turned, action 133 resets extra.
				extra = 0;
				break;
			}
			case 222:
				// Action 222 gives up the cargo and spawns a child at the actor's drawn top (yPos
				// - height).
				hasCargo = false;
				spawnChild(this, xPos, yPos - height, 0);
				break;

			case 120: {
				// Action 120 always swaps to sprite 1 and sets flag bit 16, but runs the data[9]
				// script only when that slot's scriptFrames entry is negative; no respawn limit is
				// checked.
				sprite = GameCanvas.sprites[1];
				flags |= 16;

				int scriptIndex;
				if ((scriptIndex = GameCanvas.findScriptIndex(data[9])) >= 0
						&& GameCanvas.scriptFrames[scriptIndex] < 0) {
					GameCanvas.runScript(scriptIndex);
				}

				break;
			}
			case 139: {
				// extra is used as a sweep direction here: heading steps by 30 between 30 and 150
				// and the linked object copies it.
				if (extra == 0) {
					// From 30 the heading goes 60, 90, 120, 150, then flips and steps back down to
					// 30.
					heading += 30;
					if (heading >= 150)
						extra = 1;
				} else {
					heading -= 30;

					if (heading <= 30)
						extra = 0;

				}

				GameActor A2;

				// data[8] names the linked actor, which copies the heading and is put into state
				// 241.
				A2 = (GameActor) GameCanvas.findEntity(data[8]);

				if (A2 != null) {

					A2.heading = heading;

					A2.setState(241);
				}
				break;
			}

			case 145: {
				// extra counts these drops; state 147 climbs away after three.
				extra++;
				GameActor A3;

				// Spawns a kind 48 object 50 pixels up, aimed straight down at the target's row,
				// owned by this actor and added to clickableList.
				A3 = GameCanvas.spawnEntity(48, 6, xPos, yPos);
				A3.height = 12800;
				A3.heading = 90;
				A3.flags |= 16;
				A3.animIndex2 = identity(96);
				A3.setState(8);
				A3.setTarget(xPos, findTarget().yPos, 0);
				A3.owner = this;
				GameCanvas.clickableList.addElement(A3);
				A3.setState(8);
				break;
			}
			}
		} else if (eventType == 3) {
			// Init (type 3) puts the actor in non-engaged state 0 facing 90 with no hit streak,
			// then picks the per-kind idle animation.
			defensive = false;
			state = 0;

			hitStreak = 0;
			heading = 90;
			switch (kind) {
			case 5:
				animIndex2 = identity(32);
				break;
			case 7:
				animIndex2 = identity(13);
				spawnId = 12288;
				break;
			case 10:
				animIndex2 = identity(33);
				MapObject A1;

				// A kind 10 with a linked actor in data[8] faces it, then sets heading 160 and
				// waits in state 128 for the player.
				A1 = GameCanvas.findEntity(data[8]);

				if (A1 != null) {
					faceToward(A1.xPos, A1.yPos);
					heading = 160;
					setState(128);
				}

				break;
			case 39:
				animIndex2 = identity(14);
				System.out.println("Init------------------------------------------");
				break;
			case 43:
				animIndex2 = identity(37);
				break;
			case 47:
				animIndex2 = identity(39);
				// data[9] is lowered by 2 on init only when it is at least 2, so it never goes
				// negative here.
				if (data[9] >= 2)
					data[9] -= 2;
				break;
			case 58:
				animIndex2 = identity(41);
				break;
			}
		}
	}

	public void onEvent(MapObject other, int eventType, int d, int type, int eventId) {
		if (eventType == 7) {
			if (kind == 10) {
			}
		} else if (eventType == 6) {
			// On activation (MapObject.activate) the level in speed is set to the hero's level
			// and health to full before picking the idle action.
			speed = GameCanvas.playerStats[GameCanvas.playerIndex][2];
			health = getValue();

			if (kind == 10) {
				setState(0);
			} else if (kind == 58) {
				setState(1);
			} else {

				// Flag bit 8 is cleared unless there is a current frame whose param 1 is -2.
				if (frameOffset == -1 || frameParam(1) != -2) {
					flags &= -9;
				}
			}
		}

		// A state -2 actor ignores every event below.
		if (state == -2) {
			return;
		}

		if (eventType == 0) {

			if (health <= 0) {
				return;
			}

			// eventId packs damage in its low 16 bits and flags 65536, 131072 and 262144 above
			// (458752 is all three, 196608 the first two); damage 65535 means lethal. E.g. 131072
			// | 25 is 25 damage with flag 131072.
			int Global = eventId;

			int Damage = eventId & 65535;
			// During the two-tick cooldown, actors other than kind 7 ignore hits unless they carry
			// flag 262144 or are lethal.
			if ((kind != 7 && lastHitTick != -1 && (Global & 262144) == 0
					&& Damage != 65535)) {
				return;
			}

			// && binds tighter than ||, so state 118 blocks hits only for kind 10 while state 119
			// blocks them for every kind.
			if (kind == 10 && state == 118 || state == 119)
				return;

			if (kind == 10) {
				// A kind 10 in state 126 sends an unflagged hit back to the attacker as 1 damage
				// and takes none.
				if (state == 126) {
					if ((Global & 458752) == 0) {
						other.onEvent(this, 0, d, type, 1);
						return;
					}
				}
			}

			if (Damage != 65535) {
				// Kind 1 ignores non-lethal hits in these states, while flag bit 1073741824 is
				// set, or when the hit carries flag 65536 or 131072.
				if (kind == 1 && (state == 125 || state == 131))
					return;

				if (kind == 1
						&& (state == 103 || state == 104 || state == 105
								|| state == 256 || (flags & 1073741824) != 0))
					return;
				else if (kind == 1 && (Global & 196608) != 0) {
					return;
				}
			}

			// Any hit engages a non-kind-1 actor, except kind 47 in state 136.
			if (kind != 1 && !defensive) {
				if (kind == 47 && state == 136) {
				} else
					switchMode(true);
			}

			if (Damage == 65535) {
				Damage = health;
			} else {
				// Damage is scaled by computeDamage for the attacker; kind 39 takes a sixth of
				// flag-131072 hits (30 becomes 5); the result replaces Global's low 16 bits.
				Damage = GameActor.computeDamage((GameActor) other, Damage);

				if ((Global & 131072) != 0) {
					if (kind == 39)
						Damage /= 6;
				}

				Global &= -65536;

				Global |= Damage;
			}

			// Unflagged kind 1 hits need similar terrain while the player has no owner: tile
			// values 5 and 9 differ by 4, so the hit is dropped unless the target stands on tile
			// 31 or 20; kind 43 and 58 skip this test.
			if (other.kind == 1 && (Global & 458752) == 0 && kind != 58) {
				MapObject TerMod;
				byte TerType;

				TerType = GameCanvas.tileAtPixel(xPos, yPos - height);
				TerMod = GameCanvas.player;

				if (((GameActor) TerMod).owner == null) {
					if (kind != 43) {
						int Terrain;

						Terrain = GameCanvas.tileAtPixel(other.xPos, other.yPos);

						if (Math.abs(Terrain - TerType) >= 3) {
							if (TerType != 31 && TerType != 20) {
								return;
							}
						}
					}
				}
			}

			if (kind == 47) {
				// Kind 47 in states 138 or 139 dies to any hit from kind 300, and kind 5 dies to
				// any hit flagged 262144.
				if (other.kind == 300 && (state == 138 || state == 139)) {
					Damage = health;
				}
			}

			if (kind == 5) {
				if ((Global & 262144) != 0) {
					Damage = health;
				}
			}

			int Value1;
			if (kind == 7) {
				// Kind 7 dodges on an even roll and halves the damage on an odd one; a dodge sets
				// label to string 1037.
				Value1 = GameCanvas.randomRange(0, 10);
				if (Value1 % 2 == 0)
					Damage = 0;
				else
					Damage >>= 1;

				if (Damage == 0)
					label = GameCanvas.getString(1037);
			}

			if (Damage == 0) {
				// A zero-damage hit only shows the label when it matches string 1037, then leaves
				// without touching health or the cooldown.
				if (label == GameCanvas.getString(1037)) {
					int Value2;
					Value2 = GameCanvas.registerString(label);
					GameCanvas.addEvent(6, instanceId, Value2, 0, -32, 8, kind == 1 ? 1
							: 0);

				}
				return;
			}

			boolean PartialBlock;

			PartialBlock = false;
			// PartialBlock only acts for kind 47: it turns to the attacker, enters state 134 and
			// takes no damage, but the cooldown still starts.
			if (other.kind == 1 && (Global & 458752) == 0)
				if (hitStreak >= 5) {
					PartialBlock = true;
				}

			if (PartialBlock) {
				boolean ActiveAnim;

				ActiveAnim = false;

				if (kind == 47) {
					if (state == 136 || state == 137) {
					} else {
						ActiveAnim = true;
						faceToward(other.xPos, other.yPos);
						setState(134);
					}
				}

				if (ActiveAnim) {
					lastHitTick = GameCanvas.blinkCounter;
					hitStreak = 0;
					return;
				}
			} else if (kind == 43 && (Global & 262144) != 0) {
				// Kind 43 hit with flag 262144 goes to state 146 without taking damage.
				setState(146);
				return;
			} else if (kind != 43 || state == 146 || state == 5) {
				if (kind == 39 && other.kind != 20 && state != 523) {
					if (other.kind == 1 && GameCanvas.player.state != 149) {
					}
				} else if (kind == 1
						&& other.kind == 20
						&& ((GameActor) other).owner != null
						&& ((GameActor) other).owner.kind == 39) {
					setState(172);
					return;
				}
			}

			// Sound 3 plays only for a hit that leaves the actor alive; the popup shows label if
			// set, else the negative damage.
			if (health - Damage > 0) {
				GameCanvas.playSound(3);
			}

			if (Damage > 0) {
				if (label != null) {
					Value1 = GameCanvas.registerString(label);
					GameCanvas.addEvent(6, instanceId, Value1, 0, -32, 8, kind == 1 ? 1
							: 0);
				} else {

					GameCanvas.addEvent(13, instanceId, -Damage, 0, -32, 8,
							kind == 1 ? 1 : 0);
				}
			}

			lastHitTick = GameCanvas.blinkCounter;

			health -= Damage;

			if (health <= 0) {
				health = 0;

				// Death uses state 14 aimed at the killer when the animation has frame 14, else
				// state 6.
				if (findFrameIndex(14) != -1) {
					aimAt(other.xPos, other.yPos);
					setState(14);
				} else {
					setState(6);
				}

				// A kill by kind 1, or by a flagged hit whose owner isn't guardTarget, leaves
				// cargo to pay out in action -2/291.
				if (other.kind == 1 || (Global & 458752) != 0
						&& ((GameActor) other).owner != guardTarget) {
					hasCargo = true;
				} else
					hasCargo = false;
				return;
			}

			if (kind == 47 && (state == 138 || state == 139)) {
				return;
			}

			if (state == 149) {
				return;
			}
			if ((kind == 1 && (state == 153 || state == 154))) {
				return;
			}

			// Only true when damage was changed after the rewrite into Global, e.g. a kind 7 hit
			// computed as 3 and halved to 1: the streak resets and there is no stagger.
			if (Damage == 1 && Damage != (Global & 65535)) {
				hitStreak = 0;
				return;
			}

			if (other.kind == 1) {
				// Flag 65536 or 131072 hits from kind 1 break the streak instead of adding to it.
				if ((Global & 196608) == 0) {
					hitStreak++;
				} else {
					hitStreak = 0;
				}
			}

			// Stagger: kind 47 with data[9] == 1 turns and enters state 5 unless in state 135;
			// kind 7 always enters 5; kind 39 drops to idle and counts it.
			if (kind == 47 && data[9] == 1) {
				if (state != 135) {
					faceToward(other.xPos, other.yPos);
					setState(5);
				}
			} else if (kind == 7) {
				setState(5);
			} else if (kind == 39) {
				if (state != 0) {
					setState(0);
					idleCount++;
				}
			} else {
				if (other.kind == 1) {
					// A kind 1 hitter lends its heading and becomes Vehicle's moveTarget; the hero
					// hit by kind 39 also doubles speed2.
					heading = ((Vehicle) other).heading;
					Vehicle.moveTarget = this;
				}

				if (kind == 1) {
					if (other.kind == 39) {
						setState(5);
						speed2 *= 2;
					} else {
						if (state != 166)
							setState(5);
					}
					if (super.owner != null) {
						if (super.owner.kind == 63) {
							super.owner = null;
						}
					}
				} else {
					setState(5);
				}
			}

			if (other.kind == 1) {
				// Flag 65536 from kind 1 stops the victim's speed2.
				if ((Global & 65536) != 0) {
					speed2 = 0;
				}
			}
		} else if (eventType == 4) {
			if (other == null) {
				// Type 4 with no other object returns a walking actor (state 2) to idle; with one,
				// speed2 is reloaded from the current frame's param 3.
				if (state == 2) {
					setState(0);
				}
			}
			if (other != null) {
				if (kind == 10) {
					if (state == 126)
						if (other.kind == 1) {
							other.onEvent(this, 0, d, type, 1);
						}
				}
				if (frameOffset != -1) {
					speed2 = frameParam(3);
				}
			}

			// State 295 hits a kind 1 contact for 1 damage after setting its flag bit 33554432,
			// then moves to state 289 with sound 4.
			if (state == 295) {
				if (state == 295) {
					if (other != null)
						if (other.kind == 1) {
							other.flags |= 33554432;
							((GameActor) other).onEvent(this, 0, d, type, 1);
						}
				}
				setState(289);
				GameCanvas.playSound(4);
			}
		} else if (eventType == 22 || eventType == 9) {
			if (kind == 5) {
				if (data[9] != -1) {
					// Copying data[10] into extra fills the respawn count, so a kind 5 cannot
					// respawn after this; e.g. data[10] 3 gives 3 < 3, false.
					extra = data[10];
				}
			} else if (kind == 47) {
				GameActor A2;
				A2 = (GameActor) GameCanvas.findEntity(data[8]);

				if (A2 != null) {
					// A kind 47 in 138/139 with its linked actor present turns to 270, moves up 8
					// pixels, engages and sends the partner to heading 90, state 0.
					if (state == 138 || state == 139) {
						heading = 270;
						yPos -= 2048;
						int z = switchMode(true);
						setState(z);
						A2 = (GameActor) GameCanvas.findEntity(data[8]);
						if (A2 != null) {
							A2.heading = 90;
							A2.setState(0);
						}
					}

				} else {
					// If data[8] names an actor that cannot be found, extra is set to 5 and the
					// actor does not engage.
					if (data[8] != -1) {
						extra = 5;
						return;
					}
					int z = switchMode(true);
					setState(z);
				}
			}
		}
	}

	/**
	 * Sets the actor's level (kept in speed).
	 */
	public final void setLevel(int level) {
		speed = level;
	}

	/**
	 * Drops the point the actor was heading for by putting it on the actor itself.
	 */
	public final void clearTarget() {
		setTarget(xPos, yPos, height);
	}

	/**
	 * Stores the target, then sets the per-step deltas that reach it from the current position in
	 * the given number of steps; steps must not be 0.
	 */
	public final void moveTowards(int targetX, int targetY, int targetZ, int steps) {
		setTarget(targetX, targetY, targetZ);
		// Integer division truncates toward zero, so the remainder is lost and up to steps - 1
		// units of distance are never covered; state 148 ends on height rather than position.
		moveDx = (targetX - xPos) / steps;
		moveDy = (targetY - yPos) / steps;
		moveDz = (targetZ - height) / steps;
	}

	public final GameActor findTarget() {
		// Kinds 43 and 39 always target the player; others need to stand in their own search box
		// first.
		if (kind == 43 || kind == 39)
			return GameCanvas.player;
		MapObject A1;

		A1 = null;
		if (!containsPoint(xPos, yPos, computeBounds()))
			return null;

		// guardTarget counts only inside the box and within getSearchRange, unless already
		// engaged.
		if (guardTarget != null) {
			if (containsPoint(guardTarget.xPos, guardTarget.yPos, computeBounds())) {
				if (defensive
						|| isNear(guardTarget.xPos, guardTarget.yPos,
								getSearchRange()))
					A1 = guardTarget;
			}
		}

		// While the player is in state 149 or 150, only guardTarget can be chosen.
		if (GameCanvas.player.state == 149 || GameCanvas.player.state == 150) {
			return (GameActor) A1;
		}

		if (containsPoint(GameCanvas.player.xPos, GameCanvas.player.yPos, computeBounds())
				|| kind == 43) {
			if (defensive
					|| isNear(GameCanvas.player.xPos, GameCanvas.player.yPos, getSearchRange())) {
				if (A1 != null) {

					int Value1, Value2;

					Value1 = GameActor.approxDistance(A1.xPos - xPos, A1.yPos
							- yPos);

					Value2 = GameActor.approxDistance(GameCanvas.player.xPos - xPos,
							GameCanvas.player.yPos - yPos);

					// When both qualify, the nearer by approxDistance wins and a tie goes to the
					// player.
					if (Value2 <= Value1) {
						A1 = GameCanvas.player;
					}

				} else {
					A1 = GameCanvas.player;
				}
			}
		}

		return (GameActor) A1;
	}

	public boolean canEnter(byte bestStance) {
		// Kind 58 and kind 43 always return false, as does kind 47 in states 138 or 139.
		if (kind == 58)
			return false;

		if (kind == 47) {
			if (state == 138 || state == 139)
				return false;
		} else if (kind == 43)
			return false;

		int defaultValue;

		// Returns true when bestStance's bit is set in the mask (bits 16, 20, 21, 23, 30 and 31);
		// Java masks the shift count to 5 bits.
		defaultValue = (1 << bestStance & 0xc0b10000) != 0 ? 1 : 0;

		if (defaultValue == 0)
			if (bestStance >= 0 && bestStance <= 15
					&& GameActor.lastTerrain >= 0
					&& GameActor.lastTerrain <= 15) {
				if (Math.abs(bestStance - GameActor.lastTerrain) > 1) {
					defaultValue = 1;
				}
			}

		return (boolean) (defaultValue != 0);
	}

	public boolean canPass(GameActor A1) {
		// Kind 5 is blocked in the listed states and passable in any other.
		if (kind == 5) {
			if (state == 111) {
			} else if (state == 118) {
			} else if (state == 118) {
			} else if (state == 112) {
			} else if (state == 3) {
			} else if (state == 119) {
			} else if (state == 113) {
			} else if (state == 121) {
			} else
				return true;

			return false;
		}
		// Only kind 1 may pass a kind 20, kind 10 never passes another kind 10, and kind 58 passes
		// non-kind-1 actors only when their sign bit flag is set.
		if (!(kind == 1) && A1.kind == 20)
			return false;

		if (kind == 10) {
			if (A1.kind == 10)
				return false;
		}
		if (kind == 58) {
			if ((A1.kind != 1)) {
				if ((A1.flags & Integer.MIN_VALUE) == 0) {
					return false;
				}
			}
		}
		if (kind == 43) {
			if (state == 148) {
			} else if (state == 147) {
			} else if (state == 3) {
			} else if (state == 142) {
			} else if (state == 141) {
			} else
				return true;
			return false;
		}
		// any other combination can be targeted
		return true;
	}

	public final int[] computeBox() {
		// bounds is allocated once and refilled in place on each call, so callers share the same
		// array.
		if (((MapObject) this).bounds == null) {
			((MapObject) this).bounds = new int[4];
		}

		// Kinds 7 and 43 get a 30 by 24 pixel box starting 15 left and 12 up; others a 14 pixel
		// square from 8 left and 8 up.
		if (kind != 7 && kind != 43) {
			if (kind == 43) {
				((MapObject) this).bounds[0] = xPos - 6144;

				((MapObject) this).bounds[1] = yPos - 4096;

				((MapObject) this).bounds[2] = ((MapObject) this).bounds[0] + 12288;
				((MapObject) this).bounds[3] = ((MapObject) this).bounds[1] + 8192;
			} else {

				((MapObject) this).bounds[0] = xPos - 2048;

				((MapObject) this).bounds[1] = yPos - 2048;

				((MapObject) this).bounds[2] = ((MapObject) this).bounds[0] + 3584;
				((MapObject) this).bounds[3] = ((MapObject) this).bounds[1] + 3584;
			}
		} else {
			((MapObject) this).bounds[0] = xPos - 3840;

			((MapObject) this).bounds[1] = yPos - 3072;

			((MapObject) this).bounds[2] = ((MapObject) this).bounds[0] + 7680;
			((MapObject) this).bounds[3] = ((MapObject) this).bounds[1] + 6144;
		}

		return ((MapObject) this).bounds;
	}

	public final boolean updateStance() {
		// Flips engagement to match whether findTarget finds anyone, applies any state switchMode
		// returns other than -1, and reports the final defensive flag; a true result means a
		// target was found in this call.
		int newMode;
		GameActor target = findTarget();

		if (defensive) {
			newMode = -1;
			if (target == null) {
				newMode = switchMode(false);
				if (newMode != -1)
					setState(newMode);
			}
		} else {
			newMode = -1;
			if (target != null) {
				newMode = switchMode(true);
				if (newMode != -1)
					setState(newMode);
			}
		}
		return defensive;
	}

	/**
	 * Returns -1 when the mode doesn't change; otherwise picks the kind's idle and attack
	 * animations and a follow-up state.
	 */
	public final int switchMode(boolean defend) {
		int resultAction = -1;
		if (defend != defensive) {
			int defensiveFrame = -1;
			int normalFrame = -1;

			if (kind == 7) {
				defensiveFrame = identity(13);
				normalFrame = identity(15);
				resultAction = 1;
			} else if (kind == 5) {
				defensiveFrame = identity(32);
				normalFrame = identity(30);
				resultAction = 2;
			} else if (kind == 10) {
				defensiveFrame = identity(33);
				normalFrame = identity(34);
				resultAction = 1;
			} else if (kind == 47) {
				defensiveFrame = identity(39);

				if (data[9] == 1) {
					normalFrame = identity(44);
				} else
					normalFrame = identity(40);

				// Kind 47 leaving state 136 this way returns 137 and gains a level.
				if (state == 136) {
					resultAction = 137;
					setLevel(speed + 1);
				} else {
					if (data[8] == 1) {
						resultAction = 106;
					} else
						resultAction = 1;
				}
			} else if (kind == 43) {
				defensiveFrame = identity(37);
				normalFrame = identity(38);
				resultAction = 0;
			} else if (kind == 58) {
				defensiveFrame = identity(41);
				normalFrame = identity(42);
				resultAction = 1;
			} else if (kind == 39) {
				defensiveFrame = animIndex2;
				normalFrame = animIndex2;
				resultAction = 1;
			}

			if (defend) {
				// Engaging switches to the attack animation and aims at the target at once.
				if (savedTick == 0)
					savedTick = GameCanvas.blinkCounter;

				animIndex2 = normalFrame;

				if (findTarget() != null)
					aimAt(findTarget().xPos, findTarget().yPos);
			} else if (defensiveFrame != animIndex2 && defensiveFrame != -1) {
				// Disengaging from a different animation returns state 2 (walk) and restores the
				// idle animation; kind 43 returns -1 instead.
				resultAction = 2;
				if (animIndex2 == defensiveFrame)
					resultAction = -1;

				animIndex2 = defensiveFrame;

				if (kind == 43) {
					resultAction = -1;
				}
			}
			defensive = defend;
		}
		return resultAction;
	}

	public final boolean tryAttackTarget() {
		GameActor target;
		target = findTarget();
		// A non-engaged walker with no target still measures its reach against the player.
		if (target == null && !defensive && state == 2) {
			target = GameCanvas.player;
		}

		// No attack before elapsed passes 1000. Reach is 8192 (32 pixels) by default and doubled
		// for kinds 47, 7, 58 and 39.
		if (elapsed > 1000) {
			if (target != null) {
				int _range = 8192;
				boolean shouldAttack;

				if (kind == 47)
					_range = 16384;
				else if (kind == 7)
					_range = 16384;
				else if (kind == 58)
					_range = 16384;
				else if (kind == 39) {
					_range = 16384;
				}
				shouldAttack = isNear(target.xPos, target.yPos, _range);
				if (shouldAttack) {
					if (!defensive) {

						switchMode(true);
					}
					aimAt(target.xPos, target.yPos);
					// Each kind has its own attack state: 101, 131, 142, 221, 511, or 4 after
					// facing the target.
					if (kind == 7) {
						animIndex2 = identity(15);
						setState(101);
					} else if (kind == 47) {
						if (data[9] == 1) {
							animIndex2 = identity(44);
							setState(131);
						} else {

							animIndex2 = identity(40);
							setState(131);
						}
					} else if (kind == 43) {
						setState(142);
					} else if (kind == 58) {
						setState(221);
					} else {
						if (kind == 43)
							return false;

						if (kind == 39) {
							setState(511);
						} else {
							faceToward(target.xPos, target.yPos);
							setState(4);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	public void runAction() {

		// The base action runs first, so states here see its updates.
		super.runAction();
		if (lastHitTick != -1) {
			// Cooldown expiry: one tick gives 83, not above 150; two ticks give 166, which clears
			// lastHitTick.
			if ((GameCanvas.blinkCounter - lastHitTick) * 83L > 150) {
				lastHitTick = -1;
			}
		}

		switch (state) {
		case -2: {
			// A kind 5 in state -2 with health left resets and goes back to idle.
			if (health != 0) {

				if (kind == 5) {
					reset();
					state = 0;
					break;
				}
			}
			break;
		}
		case 0: {
			if (kind == 39) {
				if (idleCount >= 2) {
					idleCount = 0;
					setState(513);
				}
			}

			if (tryAttackTarget()) {
				break;
			}
			updateStance();
			break;
		}
		case 4:
		case 113:
		case 132:
		case 133:
			// Attack states call notifyNearby with 1 and 258 on every tick.
			notifyNearby(1, 258L);
			break;
		case 3: {

			if (kind != 43 && tryAttackTarget()) {
				break;
			}
			// A kind 5 in state 3 leaves for state 119 once it has no target or the player is
			// outside its box.
			if (kind == 5) {
				GameActor A1;
				A1 = findTarget();

				if (A1 == null) {
					setState(119);
					break;
				} else if (!containsPoint(GameCanvas.player.xPos, GameCanvas.player.yPos,
						computeBounds())) {
					setState(119);
					break;
				}
			}
			if (findTarget() != null)
				aimAt(findTarget().xPos, findTarget().yPos);

			break;
		}
		case 1:
		case 118:
		case 294:
		case 126: {
			GameActor A1;
			if (state == 126) {
				notifyNearby(1, 2L);
			}
			if (tryAttackTarget()) {
				if (kind == 39) {
					setState(511);
				} else if (kind == 58) {
					setState(221);
				}
				break;
			}
			// While engaged, an actor that has left its own box walks back (state 2) and
			// disengages.
			if (updateStance()) {
				A1 = findTarget();
				aimAt(A1.xPos, A1.yPos);

				if (!containsPoint(xPos, yPos, computeBounds())) {
					setState(2);
					switchMode(false);
				}
				if (kind == 10) {
					if (state == 1) {
						if (data[9] == 3) {
							// Kind 10 with data[9] == 3 has a 1-in-200 chance per update to
							// enter state 126.
							if (GameCanvas.randomRange(1, 200) == 200) {

								setState(126);
							}
						}
					}
				}
				break;
			}
			break;
		}
		case 2:
		case 119: {
			// States 2 and 119 walk to targetX/targetY and stop within 1536 (6 pixels): kind 5
			// goes to 114 if on animation 31, kind 39 to 1, others to 0.
			if (tryAttackTarget()) {
				break;
			}

			aimAt(targetX, targetY);
			if (isNear(targetX, targetY, 1536)) {
				if (kind == 5) {
					if (animIndex2 == identity(31)) {
						setState(114);
					} else
						setState(0);
				} else if (kind == 39) {
					setState(1);
				} else
					setState(0);
			}
			break;
		}
		case 128:

			// A kind 10 in state 128 sends its linked actor to state 171 once the player is within
			// 7680 (30 pixels), and on engaging faces the target and enters 129.
			if (isNear(GameCanvas.player.xPos, GameCanvas.player.yPos, 7680)) {
				if (kind == 10) {
					GameActor A1;
					A1 = (GameActor) GameCanvas.findEntity(data[8]);

					if (A1 != null)
						A1.setState(171);
				}
			}
			if (updateStance()) {
				if (kind == 10) {
					int Value1;
					Value1 = GameCanvas.angleOf(findTarget().xPos - xPos >> 8,
							findTarget().yPos - yPos >> 8);

					heading = Value1;

					setState(129);
				}
			}

			break;

		case 136: {

			// State 136 only checks engagement when data[11] is 0.
			if (data[11] == 0) {
				updateStance();
			}
			break;
		}
		case 142:

			// Drops 16 pixels per tick; on landing it hits the main actor if their bounds overlap,
			// then glides back over 10 steps to 45 pixels below the top of the view (camY), but no
			// higher than the top of its search box.
			height -= 4096;

			if (height < 0) {

				MapObject A1;
				A1 = GameCanvas.player;
				if (this.overlaps(((MapObject) A1).bounds)) {
					A1 = GameCanvas.player;
					((GameActor) A1).onEvent(this, 0, 0, 0, 1);
				}

				// Height 10 makes moveTowards give moveDz = -10 / 10 = -1, so state 148 lands
				// after exactly 10 steps and moves on to 147.
				height = 10;
				computeBounds();
				int targetY;

				targetY = Math.max(MapObject.boxScratch[1],
						(GameCanvas.camY + 45) << 8);
				moveTowards(xPos, targetY, 0, 10);

				setState(148);

				GameCanvas.playSound(4);
			}
			break;

		case 141:

			// Rises 16 pixels a tick; from 0 that is 192 after 12 ticks and 208 after 13, clamped
			// to 204 pixels (52224).
			height += 4096;

			if (height >> 8 >= 204) {
				height = 52224;
				setState(3);
			}
			break;
		case 146:
			// The effect is posted on even ticks only, 50 pixels above the drawn top.
			if (GameCanvas.blinkCounter % 2 == 0) {
				GameCanvas.addEvent(1, instanceId, 24, 4, 0, xPos >> 8,
						yPos - height - 12800 >> 8);
			}
			break;
		case 147: {
			GameActor A1;

			A1 = findTarget();

			int Value4;
			// Hovers toward the target's x, or the box centre without one, along the camera line;
			// within 2560 (10 pixels) it enters 143.
			Value4 = (MapObject.boxScratch[0] + MapObject.boxScratch[2]) / 2;

			if (A1 != null) {
				Value4 = A1.xPos;
			}
			speed2 = frameParam(3);

			// After three action 145 drops, it climbs away in state 141 and the count restarts.
			if (extra == 3) {
				setState(141);
				extra = 0;
			}
			computeBounds();

			int targetY;

			targetY = Math.max(MapObject.boxScratch[1],
					(GameCanvas.camY + 45) << 8);
			aimAt(Value4, targetY);

			if (isNear(Value4, targetY, 2560)) {
				setState(143);
			}
			break;
		}

		case 148: {

			// Applies the deltas from moveTowards each tick and refreshes bounds so hit tests use
			// the new spot.
			xPos += moveDx;
			yPos += moveDy;
			height += moveDz;
			computeBox();
			if (height <= 0) {
				height = 0;
				setState(147);
			}
			break;
		}
		case 138:
		case 139:
			updateStance();
			break;
		case 298: {
			// States 298 and 299 switch on the player coming within or leaving 10240 (40 pixels).
			if (isNear(GameCanvas.player.xPos, GameCanvas.player.yPos, 10240)) {
				setState(292);
			} else {

				// Fires action 4 when the tick offset lands on a phase; the period is data[13]
				// scaled by 1.2, and the phase is data[10] converted with the 100/83 tick
				// factor. data[13] * 12 / 10 must not be 0.
				if ((GameCanvas.blinkCounter - extra) % (data[13] * 12 / 10) == data[10]
						* 100 / 83) {
					setState(4);
				}
			}
			break;
		}
		case 299:

			if (!isNear(GameCanvas.player.xPos, GameCanvas.player.yPos, 10240)) {
				setState(293);
			}
			break;

		case 512:
		case 513:
		case 514:
		case 515:
		case 518:
		case 519:
		case 520:
		case 522:
			// These kind 39 attack states call notifyNearby with 2 and 2 each tick.
			notifyNearby(2, 2L);
			break;
		case 511:
			int RandomValueOut;
			// Each band of 100 picks one attack state, e.g. 350 gives 522; a result of 800 or more
			// changes nothing.
			RandomValueOut = GameCanvas.randomRange(0, 800);

			if (RandomValueOut < 100) {
				setState(512);
			} else if (RandomValueOut < 200) {
				setState(513);
			} else if (RandomValueOut < 300) {
				setState(514);
			} else if (RandomValueOut < 400) {
				setState(522);
			} else if (RandomValueOut < 500) {
				setState(515);
			} else if (RandomValueOut < 600) {
				setState(518);
			} else if (RandomValueOut < 700) {
				setState(519);
			} else if (RandomValueOut < 800) {
				setState(520);
			}

			break;
		case 121:
			speed2 = frameParam(3);
			// State 121 walks to the pixel point in data[0], data[1] at the frame's speed.
			aimAt(data[0] << 8, data[1] << 8);
			break;

		case 221: {
			MapObject Obj;
			Obj = findTarget();

			// Losing the target or the box disengages and queues a walk; otherwise it aims, and
			// queues idle once notifyNearby returns true.
			if (Obj == null || !containsPoint(xPos, yPos, computeBounds())) {
				switchMode(false);
				nextState = 2;
			} else {
				aimAt(Obj.xPos, Obj.yPos);
				if (notifyNearby(1, 2L))
					nextState = 0;
			}

		}
			break;
		}

		// A kind 7 in state 4 spawns up to four followers on every second tick, each chained from
		// the previous one, starting with its heading snapped to a multiple of 90.
		if (kind == 7 && state == 4) {
			// Followers are placed 5120 (20 pixels) ahead of the previous one, and the first 10240
			// ahead of this actor.
			int _range = 5120;
			if (GameCanvas.blinkCounter % 2 == 0 && spawnCount < 4) {

				int targetX, targetY;
				targetX = xPos;
				targetY = yPos;

				GameActor origin;
				if (super.owner != null) {
					origin = super.owner;
				} else {
					origin = this;

					if (kind == 7) {

						// e.g. heading 50 becomes (95 % 360) / 90 * 90 = 90.
						heading = (heading + 45) % 360 / 90 * 90;
						_range = 10240;
					} else {
						xPos = offsetX(2048);
						yPos = offsetY(2048) + 20480 - 4096;
					}

				}
				// Each follower becomes the new owner, so the next is placed relative to it;
				// followers move at 512 with this actor's heading.
				super.owner = spawnChild(this, origin.offsetX(_range),
						origin.offsetY(_range), 1);

				super.owner.speed2 = 512;
				super.owner.heading = heading;
				spawnCount++;

				faceToward(targetX, targetY);

			}
		}

	}

	public void paint(Graphics g) {
		// Chooses the palette row for paletteMap by kind and state; kind 39 uses
		// GameCanvas.frameTable by cursorMode and remaps its sprite with 30.
		if (kind == 47) {
			if (state == 136 || state == 137)
				attrs = frameSetLarge[3];
			else if (data[9] == 1)
				attrs = frameSetLarge[1];
			else
				attrs = frameSetLarge[0];
		} else if (kind == 7) {
			attrs = frameSetSmall[0];
		} else if (kind == 5) {
			attrs = frameSetSpecial[0];
		} else if (kind == 39) {
			attrs = GameCanvas.frameTable[GameCanvas.cursorMode];
			sprite.setRemapIndex(30);
		}
		// Colour remap applies only to kind 58 on a type 18 sprite and is cleared after drawing so
		// other sprites don't inherit it.
		if (kind == 58 && sprite.type == 18) {

			SpriteFrame.colorRemap = frameSetAlt[0];
		} else
			SpriteFrame.colorRemap = null;
		SpriteFrame.paletteMap = attrs;

		drawSprite(g);
		SpriteFrame.colorRemap = null;

		// The health bar needs flag bit 2097152 and is hidden in state 6.
		if ((flags & 2097152) != 0) {
			if (state != 6)
				drawHealthBar(g, health, getValue());
		}

		if (kind == 43) {
			// Draws a two-pixel vertical line from 45 pixels above the sprite up to the top of the
			// view while kind 43 rises or falls.
			if (state == 141 || state == 142) {
				// A white line with a darker one beside it.
				g.setColor(16777215);
				g.drawLine(xPos >> 8, -45 + (yPos - height >> 8), xPos >> 8,
						GameCanvas.camY);

				g.setColor(6316327);
				g.drawLine((xPos >> 8) + 1, -45 + (yPos - height >> 8),
						(xPos >> 8) + 1, GameCanvas.camY);

			}
		}

		GameCanvas.drawEffects(instanceId);
		// Each engaged actor drawn adds one to GameCanvas.enemyHits.
		if (defensive)
			GameCanvas.enemyHits++;
	}

	/**
	 * paint uses row 0 of frameSetSmall for kind 7, rows 0, 1 and 3 of frameSetLarge for kind 47,
	 * row 0 of frameSetSpecial for kind 5 and row 0 of frameSetAlt as the kind 58 colour remap.
	 */
	public static final byte frameSetSmall[][] = { { 0, 0 }, { 0, 0 },
			{ 1, 0 } };

	public static final byte frameSetLarge[][] = {
			{ 0, 0, 0, 0 }, { 2, 0, 0, 0 }, { 2, -1, 0, 0 }, { 1, 0, 1, 0 }, };

	public static final byte frameSetSpecial[][] = { { 0, 0 }, { 1, 1 } };

	public static final byte frameSetAlt[][] = { { 0, 1 }, { 2, 1 }, { 3, 1 } };

}
