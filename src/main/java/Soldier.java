import javax.microedition.lcdui.Graphics;

public class Soldier extends GameActor {

	public int moveDx, savedTick, moveDy, moveDz;

	public boolean defensive, hasCargo;

	public int speed;

	public int health;

	public int idleCount = 0;

	public int hitStreak;

	public long lastHitTick = -1;

	public static GameActor guardTarget;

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

	public void handleEvent(MapObject other, int eventType, int eventId) {
		if (eventType == 18) {
			if (eventId != 5) {
				if (eventId == 113) {
					if (findTarget() != null)
						faceTo(findTarget().posX, findTarget().posY);
				} else if (eventId == 4) {
					if (kind == 7) {
						if (eventId == 4)
							GameCanvas.playSfx(4);
					}
				}
			}

			if (kind == 10) {

			} else if (kind == 47) {
				if (eventId == 137) {

					GameCanvas.spawnEffect(1, layer, 8, 24, -1, posX >> 8,
							posY >> 8);

				}
			} else if (kind == 39) {

			}
		} else if (eventType == 10) {
			switch (eventId) {
			case 6:

				if (kind != 39) {
					flags &= -17;
					if (Vehicle.driver == this)
						Vehicle.driver = null;
					clearTarget();
				}
				switch (kind) {
				case 5:
					GameCanvas.queueEvent(10, 2);
					break;
				case 10:
					GameCanvas.queueEvent(5, 2);
					break;
				case 47:
					GameCanvas.queueEvent(9, 2);
					break;
				}
				GameCanvas.queueEvent(30, 2);

				break;
			case -2:
			case 291: {
				short Velocity;

				// Index 2 of the decoded step stats is the base value; the reward ranges are
				// 135–165% and 90–110% of it, with +50 rounding, e.g. 20 gives 27..33 and 18..22.
				Velocity = GameActor.decodeStats(GameActor.stepTable[speed], 0)[2];
				GameCanvas.randomRange((Velocity * 135 + 50) / 100,
						(Velocity * 165 + 50) / 100);

				int cargoDrop;
				if (hasCargo) {
					cargoDrop = GameCanvas.randomRange((Velocity * 90 + 50) / 100,
							(Velocity * 110 + 50) / 100);
					if (cargoDrop > 0) {
						// Pickups stop spawning once 30 are already out.
						if (GameCanvas.player.pickupCount < 30) {
							GameCanvas.spawnEffect(5, -1, GameCanvas.formatText(cargoDrop
									+ " " + GameCanvas.getString(1018)),
									other.posX >> 8, (other.posY >> 8) - 40, 12,
									1);

							GameCanvas.player.takeHit(this, 17, 0, 0, cargoDrop);
						}
					}
				}
				if (kind != 5 && kind != 47) {
					if (kind == 39) {
						GameCanvas.playCue(params[9]);
					} else if (kind == 43) {
						int size = GameCanvas.mapObjects.size();
						MapObject om = null;
						for (int i = 0; i < size; i++) {
							om = (MapObject) GameCanvas.mapObjects.elementAt(i);
							if (om.kind == 48) {
								om.setVisible(true);
							}
						}
					}
				} else {
					int ValueParam, MaxParam;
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
					// below params[MaxParam]; ValueParam is reused here to hold the slot index,
					// which claimSlot then takes.
					if (params[ValueParam] != -1
							&& (ValueParam = GameCanvas
									.findSlot(params[ValueParam])) >= 0
							&& GameCanvas.slotOwners[ValueParam] < 0
							&& counter < params[MaxParam]) {
						animation = GameCanvas.spawnTable[ValueEvent];
						flags |= 16;
						counter++;

						health = maxHealth();
						setAction(0);

						GameCanvas.claimSlot(ValueParam);
					}
				}
				break;
			}

			case 1:
			case 118:
			case 296: {
				GameActor A1;
				A1 = findTarget();
				if (A1 != null)
					setTarget(A1.posX, A1.posY);
				break;
			}
			case 2:
			case 119: {
				int area[];
				area = getSearchBox();
				// Outside the search box the actor snaps to the box centre; inside, it picks a
				// random point clamped to 12800 (50 pixels in 8.8 fixed point) from its position,
				// then sometimes aligns one axis with the target.
				if (!inBox(posX, posY, getSearchBox())) {
					placeAt((area[0] + area[2]) / 2, (area[1] + area[3]) / 2, 0);

					if (kind == 7) {
						animId = animationId(13);
					} else if (kind == 5) {
						animId = animationId(32);
					}
				} else {
					int RandomX, RandomY, posL;
					RandomX = GameCanvas.randomRange(area[0], area[2]);
					RandomY = GameCanvas.randomRange(area[1], area[3]);

					posL = posX - 12800;

					RandomX = Math.max(RandomX, posL);

					int PosR;
					PosR = posX + 12800;

					RandomX = Math.min(RandomX, PosR);

					posL = posY - 12800;

					RandomY = Math.max(RandomY, posL);

					PosR = posY + 12800;

					RandomY = Math.min(RandomY, PosR);

					placeAt(RandomX, RandomY, 0);

					GameActor A1 = findTarget();
					if (A1 != null)
						switch (GameCanvas.randomRange(0, 2)) {
						case 0:
							placeAt(posX, A1.posY, 0);
							break;

						case 1:
							placeAt(A1.posX, posY, 0);
							break;
						}
				}
				setTarget(targetX, targetY);
			}
				break;
			case 4:
				if (kind == 7) {
					super.owner = null;

					counter = 0;
					spawnCount = 0;
				}
				break;
			case 116:
				turnTo(this, angle);
				break;
			case 133: {
				GameActor A1;
				int Value1, Value2;

				A1 = findTarget();

				if (A1 != null) {
					Value1 = GameCanvas.angleBetween(A1.posX - posX >> 8, A1.posY
							- posY >> 8);

					Value2 = Math.abs(Value1 - angle);

					// Snaps to the target angle only when within 30 degrees, or across the 0/360
					// wrap when the current angle is 0.
					if (Value2 <= 30 || angle == 0 && Value1 >= 330)
						angle = Value1;
				}

				counter = 0;
				break;
			}
			case 222:
				hasCargo = false;
				spawnAt(this, posX, posY - posZ, 0);
				break;

			case 120: {
				animation = GameCanvas.spawnTable[1];
				flags |= 16;

				int Global;
				if ((Global = GameCanvas.findSlot(params[9])) >= 0
						&& GameCanvas.slotOwners[Global] < 0) {
					GameCanvas.claimSlot(Global);
				}

				break;
			}
			case 139: {
				// counter is used as a sweep direction here: angle steps by 30 between 30 and 150
				// and the linked object copies it.
				if (counter == 0) {
					angle += 30;
					if (angle >= 150)
						counter = 1;
				} else {
					angle -= 30;

					if (angle <= 30)
						counter = 0;

				}

				GameActor A2;

				A2 = (GameActor) GameCanvas.findObject(params[8]);

				if (A2 != null) {

					A2.angle = angle;

					A2.setAction(241);
				}
				break;
			}

			case 145: {
				counter++;
				GameActor A3;

				A3 = GameCanvas.createActor(48, 6, posX, posY);
				A3.posZ = 12800;
				A3.angle = 90;
				A3.flags |= 16;
				A3.animId = animationId(96);
				A3.setAction(8);
				// findTarget is dereferenced without a check, so this event assumes a target
				// exists.
				A3.placeAt(posX, findTarget().posY, 0);
				A3.owner = this;
				GameCanvas.extraActors.addElement(A3);
				A3.setAction(8);
				break;
			}
			}
		} else if (eventType == 3) {
			defensive = false;
			state = 0;

			hitStreak = 0;
			angle = 90;
			switch (kind) {
			case 5:
				animId = animationId(32);
				break;
			case 7:
				animId = animationId(13);
				scale = 12288;
				break;
			case 10:
				animId = animationId(33);
				MapObject A1;

				A1 = GameCanvas.findObject(params[8]);

				if (A1 != null) {
					faceToward(A1.posX, A1.posY);
					angle = 160;
					setAction(128);
				}

				break;
			case 39:
				animId = animationId(14);
				System.out.println("Init------------------------------------------");
				break;
			case 43:
				animId = animationId(37);
				break;
			case 47:
				animId = animationId(39);
				// params[9] is lowered by 2 on init only when it is at least 2, so it never goes
				// negative here.
				if (params[9] >= 2)
					params[9] -= 2;
				break;
			case 58:
				animId = animationId(41);
				break;
			}
		}
	}

	public void takeHit(MapObject other, int eventType, int d, int type, int eventId) {
		if (eventType == 7) {
			if (kind == 10) {
			}
		} else if (eventType == 6) {
			// Respawn restores speed from the level's step table and full health before picking
			// the idle action.
			speed = GameCanvas.stepTables[GameCanvas.levelIndex][2];
			health = maxHealth();

			if (kind == 10) {
				setAction(0);
			} else if (kind == 58) {
				setAction(1);
			} else {

				if (linkId == -1 || timerFor(1) != -2) {
					flags &= -9;
				}
			}
		}

		if (state == -2) {
			return;
		}

		if (eventType == 0) {

			if (health <= 0) {
				return;
			}

			int Global = eventId;

			// The low 16 bits of eventId carry the damage amount; the high bits are flags tested
			// with masks 65536, 131072, 262144 and their unions 196608 and 458752.
			int Damage = eventId & 65535;
			// While a recent hit is still locked in (lastHitTick set), further hits are dropped
			// unless the attacker is kind 7, the hit carries bit 262144, or the damage field is
			// 65535 (the "kill outright" marker handled below).
			if ((kind != 7 && lastHitTick != -1 && (Global & 262144) == 0
					&& Damage != 65535)) {
				return;
			}

			// Operator precedence makes this read (kind == 10 && state == 118) || state == 119, so
			// state 119 blocks hits for every kind.
			if (kind == 10 && state == 118 || state == 119)
				return;

			if (kind == 10) {
				if (state == 126) {
					if ((Global & 458752) == 0) {
						other.takeHit(this, 0, d, type, 1);
						return;
					}
				}
			}

			if (Damage != 65535) {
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

			if (kind != 1 && !defensive) {
				if (kind == 47 && state == 136) {
				} else
					switchMode(true);
			}

			// A damage field of 65535 means take all remaining health; otherwise the raw value is
			// scaled by the attacker's stats and written back into the low 16 bits of Global so
			// later checks see the final amount.
			if (Damage == 65535) {
				Damage = health;
			} else {
				Damage = GameActor.damageFrom((GameActor) other, Damage);

				if ((Global & 131072) != 0) {
					if (kind == 39)
						Damage /= 6;
				}

				Global &= -65536;

				Global |= Damage;
			}

			if (other.kind == 1 && (Global & 458752) == 0 && kind != 58) {
				MapObject TerMod;
				byte TerType;

				TerType = GameCanvas.terrainAt(posX, posY - posZ);
				TerMod = GameCanvas.player;

				if (((GameActor) TerMod).owner == null) {
					if (kind != 43) {
						int Terrain;

						Terrain = GameCanvas.terrainAt(other.posX, other.posY);

						// A hit from kind 1 is ignored when the terrain heights under attacker and
						// target differ by 3 or more, except on terrain types 31 and 20; this
						// applies only while the main actor has no owner and the target is not
						// kind 43.
						if (Math.abs(Terrain - TerType) >= 3) {
							if (TerType != 31 && TerType != 20) {
								return;
							}
						}
					}
				}
			}

			if (kind == 47) {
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
			// Kind 7 blocks about half of hits outright (even roll from 0..10) and halves the
			// rest; a blocked hit sets the warning text that the next block shows.
			if (kind == 7) {
				Value1 = GameCanvas.randomRange(0, 10);
				if (Value1 % 2 == 0)
					Damage = 0;
				else
					Damage >>= 1;

				if (Damage == 0)
					warningText = GameCanvas.getString(1037);
			}

			if (Damage == 0) {
				// The reference comparison with getString relies on the same string instance being
				// returned for id 1037; only then is the block popup shown.
				if (warningText == GameCanvas.getString(1037)) {
					int Value2;
					Value2 = GameCanvas.formatText(warningText);
					GameCanvas.spawnEffect(6, layer, Value2, 0, -32, 8, kind == 1 ? 1
							: 0);

				}
				return;
			}

			boolean PartialBlock;

			PartialBlock = false;
			// After five unbroken plain hits from kind 1, kind 47 counterattacks with action 134
			// instead of taking damage, unless it is in state 136 or 137.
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
						faceTo(other.posX, other.posY);
						setAction(134);
					}
				}

				if (ActiveAnim) {
					lastHitTick = GameCanvas.tick;
					hitStreak = 0;
					return;
				}
			} else if (kind == 43 && (Global & 262144) != 0) {
				setAction(146);
				return;
			} else if (kind != 43 || state == 146 || state == 5) {
				if (kind == 39 && other.kind != 20 && state != 523) {
					if (other.kind == 1 && GameCanvas.player.state != 149) {
					}
				} else if (kind == 1
						&& other.kind == 20
						&& ((GameActor) other).owner != null
						&& ((GameActor) other).owner.kind == 39) {
					setAction(172);
					return;
				}
			}

			if (health - Damage > 0) {
				GameCanvas.playAlert(3);
			}

			if (Damage > 0) {
				if (warningText != null) {
					Value1 = GameCanvas.formatText(warningText);
					GameCanvas.spawnEffect(6, layer, Value1, 0, -32, 8, kind == 1 ? 1
							: 0);
				} else {

					GameCanvas.spawnEffect(13, layer, -Damage, 0, -32, 8,
							kind == 1 ? 1 : 0);
				}
			}

			lastHitTick = GameCanvas.tick;

			health -= Damage;

			if (health <= 0) {
				health = 0;

				if (findAction(14) != -1) {
					setTarget(other.posX, other.posY);
					setAction(14);
				} else {
					setAction(6);
				}

				// Precedence groups this as other.kind == 1 || (flag bits && owner differs from
				// guardTarget); hasCargo then decides whether the death event drops pickups.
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

			// A hit reduced to exactly 1 by scaling (raw field not 1) does not stagger and breaks
			// the hit streak.
			if (Damage == 1 && Damage != (Global & 65535)) {
				hitStreak = 0;
				return;
			}

			if (other.kind == 1) {
				if ((Global & 196608) == 0) {
					hitStreak++;
				} else {
					hitStreak = 0;
				}
			}

			if (kind == 47 && params[9] == 1) {
				if (state != 135) {
					faceTo(other.posX, other.posY);
					setAction(5);
				}
			} else if (kind == 7) {
				setAction(5);
			} else if (kind == 39) {
				if (state != 0) {
					setAction(0);
					idleCount++;
				}
			} else {
				if (other.kind == 1) {
					angle = ((Vehicle) other).angle;
					Vehicle.driver = this;
				}

				if (kind == 1) {
					if (other.kind == 39) {
						setAction(5);
						turnTimer *= 2;
					} else {
						if (state != 166)
							setAction(5);
					}
					if (super.owner != null) {
						if (super.owner.kind == 63) {
							super.owner = null;
						}
					}
				} else {
					setAction(5);
				}
			}

			if (other.kind == 1) {
				if ((Global & 65536) != 0) {
					turnTimer = 0;
				}
			}
		} else if (eventType == 4) {
			if (other == null) {
				if (state == 2) {
					setAction(0);
				}
			}
			if (other != null) {
				if (kind == 10) {
					if (state == 126)
						if (other.kind == 1) {
							other.takeHit(this, 0, d, type, 1);
						}
				}
				if (linkId != -1) {
					turnTimer = timerFor(3);
				}
			}

			if (state == 295) {
				if (state == 295) {
					if (other != null)
						if (other.kind == 1) {
							other.flags |= 33554432;
							((GameActor) other).takeHit(this, 0, d, type, 1);
						}
				}
				setAction(289);
				GameCanvas.playSfx(4);
			}
		} else if (eventType == 22 || eventType == 9) {
			if (kind == 5) {
				if (params[9] != -1) {
					counter = params[10];
				}
			} else if (kind == 47) {
				GameActor A2;
				A2 = (GameActor) GameCanvas.findObject(params[8]);

				if (A2 != null) {
					if (state == 138 || state == 139) {
						angle = 270;
						posY -= 2048;
						int z = switchMode(true);
						setAction(z);
						A2 = (GameActor) GameCanvas.findObject(params[8]);
						if (A2 != null) {
							A2.angle = 90;
							A2.setAction(0);
						}
					}

				} else {
					if (params[8] != -1) {
						counter = 5;
						return;
					}
					int z = switchMode(true);
					setAction(z);
				}
			}
		}
	}

	/**
	 * Placement happens first, so the step deltas come out as zero unless placeAt leaves the
	 * position unchanged; steps must not be 0.
	 */
	public final void moveTowards(int targetX, int targetY, int targetZ, int steps) {
		placeAt(targetX, targetY, targetZ);
		moveDx = (targetX - posX) / steps;
		moveDy = (targetY - posY) / steps;
		moveDz = (targetZ - posZ) / steps;
	}

	/**
	 * Picks guardTarget or the main actor, whichever is nearer by squared distance, with ties
	 * going to the main actor; the main actor is ignored while in state 149 or 150. Kinds 43 and
	 * 39 always target the main actor.
	 */
	public final GameActor findTarget() {
		if (kind == 43 || kind == 39)
			return GameCanvas.player;
		MapObject A1;

		A1 = null;
		if (!inBox(posX, posY, getSearchBox()))
			return null;

		if (guardTarget != null) {
			if (inBox(guardTarget.posX, guardTarget.posY, getSearchBox())) {
				if (defensive
						|| isNear(guardTarget.posX, guardTarget.posY,
								getSearchRange()))
					A1 = guardTarget;
			}
		}

		if (GameCanvas.player.state == 149 || GameCanvas.player.state == 150) {
			return (GameActor) A1;
		}

		if (inBox(GameCanvas.player.posX, GameCanvas.player.posY, getSearchBox())
				|| kind == 43) {
			if (defensive
					|| isNear(GameCanvas.player.posX, GameCanvas.player.posY, getSearchRange())) {
				if (A1 != null) {

					int Value1, Value2;

					Value1 = GameActor.distanceSq(A1.posX - posX, A1.posY
							- posY);

					Value2 = GameActor.distanceSq(GameCanvas.player.posX - posX,
							GameCanvas.player.posY - posY);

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

	public boolean isValidTarget(byte bestStance) {
		if (kind == 58)
			return false;

		if (kind == 47) {
			if (state == 138 || state == 139)
				return false;
		} else if (kind == 43)
			return false;

		int defaultValue;

		// The mask 0xc0b10000 marks stance values that are always valid; other stances in 0..15
		// are valid only when more than one step away from facingIndex.
		defaultValue = (1 << bestStance & 0xc0b10000) != 0 ? 1 : 0;

		if (defaultValue == 0)
			if (bestStance >= 0 && bestStance <= 15
					&& GameActor.facingIndex >= 0
					&& GameActor.facingIndex <= 15) {
				if (Math.abs(bestStance - GameActor.facingIndex) > 1) {
					defaultValue = 1;
				}
			}

		return (boolean) (defaultValue != 0);
	}

	public boolean canTarget(GameActor A1) {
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

	public final int[] getBounds() {
		if (((MapObject) this).bounds == null) {
			((MapObject) this).bounds = new int[4];
		}

		if (kind != 7 && kind != 43) {
			if (kind == 43) {
				((MapObject) this).bounds[0] = posX - 6144;

				((MapObject) this).bounds[1] = posY - 4096;

				((MapObject) this).bounds[2] = ((MapObject) this).bounds[0] + 12288;
				((MapObject) this).bounds[3] = ((MapObject) this).bounds[1] + 8192;
			} else {

				((MapObject) this).bounds[0] = posX - 2048;

				((MapObject) this).bounds[1] = posY - 2048;

				((MapObject) this).bounds[2] = ((MapObject) this).bounds[0] + 3584;
				((MapObject) this).bounds[3] = ((MapObject) this).bounds[1] + 3584;
			}
		} else {
			((MapObject) this).bounds[0] = posX - 3840;

			((MapObject) this).bounds[1] = posY - 3072;

			((MapObject) this).bounds[2] = ((MapObject) this).bounds[0] + 7680;
			((MapObject) this).bounds[3] = ((MapObject) this).bounds[1] + 6144;
		}

		return ((MapObject) this).bounds;
	}

	public final boolean updateStance() {
		int newMode;
		GameActor target = findTarget();

		if (defensive) {
			newMode = -1;
			if (target == null) {
				newMode = switchMode(false);
				if (newMode != -1)
					setAction(newMode);
			}
		} else {
			newMode = -1;
			if (target != null) {
				newMode = switchMode(true);
				if (newMode != -1)
					setAction(newMode);
			}
		}
		return defensive;
	}

	/**
	 * Returns the action to start, or -1; only acts when the mode actually changes. Entering
	 * defence records the first tick in savedTick and swaps to the attack animation.
	 */
	public final int switchMode(boolean defend) {
		int resultAction = -1;
		if (defend != defensive) {
			int defensiveFrame = -1;
			int normalFrame = -1;

			if (kind == 7) {
				defensiveFrame = animationId(13);
				normalFrame = animationId(15);
				resultAction = 1;
			} else if (kind == 5) {
				defensiveFrame = animationId(32);
				normalFrame = animationId(30);
				resultAction = 2;
			} else if (kind == 10) {
				defensiveFrame = animationId(33);
				normalFrame = animationId(34);
				resultAction = 1;
			} else if (kind == 47) {
				defensiveFrame = animationId(39);

				if (params[9] == 1) {
					normalFrame = animationId(44);
				} else
					normalFrame = animationId(40);

				if (state == 136) {
					resultAction = 137;
					setLevel(level + 1);
				} else {
					if (params[8] == 1) {
						resultAction = 106;
					} else
						resultAction = 1;
				}
			} else if (kind == 43) {
				defensiveFrame = animationId(37);
				normalFrame = animationId(38);
				resultAction = 0;
			} else if (kind == 58) {
				defensiveFrame = animationId(41);
				normalFrame = animationId(42);
				resultAction = 1;
			} else if (kind == 39) {
				defensiveFrame = animId;
				normalFrame = animId;
				resultAction = 1;
			}

			if (defend) {
				if (savedTick == 0)
					savedTick = GameCanvas.tick;

				animId = normalFrame;

				if (findTarget() != null)
					setTarget(findTarget().posX, findTarget().posY);
			} else if (defensiveFrame != animId && defensiveFrame != -1) {
				// Leaving defence normally starts action 2 (walk back), but kind 43 stays put.
				resultAction = 2;
				if (animId == defensiveFrame)
					resultAction = -1;

				animId = defensiveFrame;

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
		if (target == null && !defensive && state == 2) {
			target = GameCanvas.player;
		}

		// No attack before gameClock passes 1000. Reach is 8192 (32 pixels) by default and doubled
		// for kinds 47, 7, 58 and 39.
		if (gameClock > 1000) {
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
				shouldAttack = isNear(target.posX, target.posY, _range);
				if (shouldAttack) {
					if (!defensive) {

						switchMode(true);
					}
					setTarget(target.posX, target.posY);
					if (kind == 7) {
						animId = animationId(15);
						setAction(101);
					} else if (kind == 47) {
						if (params[9] == 1) {
							animId = animationId(44);
							setAction(131);
						} else {

							animId = animationId(40);
							setAction(131);
						}
					} else if (kind == 43) {
						setAction(142);
					} else if (kind == 58) {
						setAction(221);
					} else {
						if (kind == 43)
							return false;

						if (kind == 39) {
							setAction(511);
						} else {
							faceTo(target.posX, target.posY);
							setAction(4);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	public void updateLogic() {

		super.updateBase();
		if (lastHitTick != -1) {
			// Clears the recent-hit lock once enough time has passed since the last hit: the tick
			// difference is scaled by 83 (roughly milliseconds per tick) and compared with 150, so
			// with that scale the lock lasts two ticks and clears on the third.
			if ((GameCanvas.tick - lastHitTick) * 83L > 150) {
				lastHitTick = -1;
			}
		}

		switch (state) {
		case -2: {
			if (health != 0) {

				if (kind == 5) {
					resetPath();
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
					setAction(513);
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
			waitFor(1, 258L);
			break;
		case 3: {

			if (kind != 43 && tryAttackTarget()) {
				break;
			}
			if (kind == 5) {
				GameActor A1;
				A1 = findTarget();

				if (A1 == null) {
					setAction(119);
					break;
				} else if (!inBox(GameCanvas.player.posX, GameCanvas.player.posY,
						getSearchBox())) {
					setAction(119);
					break;
				}
			}
			if (findTarget() != null)
				setTarget(findTarget().posX, findTarget().posY);

			break;
		}
		case 1:
		case 118:
		case 294:
		case 126: {
			GameActor A1;
			if (state == 126) {
				waitFor(1, 2L);
			}
			if (tryAttackTarget()) {
				if (kind == 39) {
					setAction(511);
				} else if (kind == 58) {
					setAction(221);
				}
				break;
			}
			if (updateStance()) {
				A1 = findTarget();
				// updateStance returning true means defensive with a target, so A1 is expected to
				// be non-null here.
				setTarget(A1.posX, A1.posY);

				if (!inBox(posX, posY, getSearchBox())) {
					setAction(2);
					switchMode(false);
				}
				if (kind == 10) {
					if (state == 1) {
						if (params[9] == 3) {
							// Kind 10 with params[9] == 3 has a 1-in-200 chance per update to
							// enter state 126.
							if (GameCanvas.randomRange(1, 200) == 200) {

								setAction(126);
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
			if (tryAttackTarget()) {
				break;
			}

			setTarget(targetX, targetY);
			if (isNear(targetX, targetY, 1536)) {
				if (kind == 5) {
					if (animId == animationId(31)) {
						setAction(114);
					} else
						setAction(0);
				} else if (kind == 39) {
					setAction(1);
				} else
					setAction(0);
			}
			break;
		}
		case 128:

			if (isNear(GameCanvas.player.posX, GameCanvas.player.posY, 7680)) {
				if (kind == 10) {
					GameActor A1;
					A1 = (GameActor) GameCanvas.findObject(params[8]);

					if (A1 != null)
						A1.setAction(171);
				}
			}
			if (updateStance()) {
				if (kind == 10) {
					int Value1;
					Value1 = GameCanvas.angleBetween(findTarget().posX - posX >> 8,
							findTarget().posY - posY >> 8);

					angle = Value1;

					setAction(129);
				}
			}

			break;

		case 136: {

			if (params[11] == 0) {
				updateStance();
			}
			break;
		}
		case 142:

			// Drops 16 pixels per tick; on landing it hits the main actor if their bounds overlap,
			// then glides back over 10 steps to 45 pixels below the screen bottom.
			posZ -= 4096;

			if (posZ < 0) {

				MapObject A1;
				A1 = GameCanvas.player;
				if (this.overlaps(((MapObject) A1).bounds)) {
					A1 = GameCanvas.player;
					((GameActor) A1).takeHit(this, 0, 0, 0, 1);
				}

				posZ = 10;
				getSearchBox();
				int targetY;

				targetY = Math.max(MapObject.worldBounds[1],
						(GameCanvas.screenBottom + 45) << 8);
				moveTowards(posX, targetY, 0, 10);

				setAction(148);

				GameCanvas.playSfx(4);
			}
			break;

		case 141:

			posZ += 4096;

			// Rises until 204 pixels, then clamps to 52224 (204 << 8).
			if (posZ >> 8 >= 204) {
				posZ = 52224;
				setAction(3);
			}
			break;
		case 146:
			if (GameCanvas.tick % 2 == 0) {
				GameCanvas.spawnEffect(1, layer, 24, 4, 0, posX >> 8,
						posY - posZ - 12800 >> 8);
			}
			break;
		case 147: {
			GameActor A1;

			A1 = findTarget();

			int Value4;
			Value4 = (MapObject.worldBounds[0] + MapObject.worldBounds[2]) / 2;

			if (A1 != null) {
				Value4 = A1.posX;
			}
			turnTimer = timerFor(3);

			if (counter == 3) {
				setAction(141);
				counter = 0;
			}
			getSearchBox();

			int targetY;

			targetY = Math.max(MapObject.worldBounds[1],
					(GameCanvas.screenBottom + 45) << 8);
			setTarget(Value4, targetY);

			if (isNear(Value4, targetY, 2560)) {
				setAction(143);
			}
			break;
		}

		case 148: {

			posX += moveDx;
			posY += moveDy;
			posZ += moveDz;
			getBounds();
			if (posZ <= 0) {
				posZ = 0;
				setAction(147);
			}
			break;
		}
		case 138:
		case 139:
			updateStance();
			break;
		case 298: {
			if (isNear(GameCanvas.player.posX, GameCanvas.player.posY, 10240)) {
				setAction(292);
			} else {

				// Fires action 4 when the tick offset lands on a phase; the period is params[13]
				// scaled by 1.2, and the phase is params[10] converted with the 100/83 tick
				// factor. params[13] * 12 / 10 must not be 0.
				if ((GameCanvas.tick - counter) % (params[13] * 12 / 10) == params[10]
						* 100 / 83) {
					setAction(4);
				}
			}
			break;
		}
		case 299:

			if (!isNear(GameCanvas.player.posX, GameCanvas.player.posY, 10240)) {
				setAction(293);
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
			waitFor(2, 2L);
			break;
		case 511:
			int RandomValueOut;
			// randomRange(0, 800) splits into eight equal bands of 100; if the upper bound is
			// inclusive, a roll of 800 picks no action.
			RandomValueOut = GameCanvas.randomRange(0, 800);

			if (RandomValueOut < 100) {
				setAction(512);
			} else if (RandomValueOut < 200) {
				setAction(513);
			} else if (RandomValueOut < 300) {
				setAction(514);
			} else if (RandomValueOut < 400) {
				setAction(522);
			} else if (RandomValueOut < 500) {
				setAction(515);
			} else if (RandomValueOut < 600) {
				setAction(518);
			} else if (RandomValueOut < 700) {
				setAction(519);
			} else if (RandomValueOut < 800) {
				setAction(520);
			}

			break;
		case 121:
			turnTimer = timerFor(3);
			setTarget(params[0] << 8, params[1] << 8);
			break;

		case 221: {
			MapObject Obj;
			Obj = findTarget();

			if (Obj == null || !inBox(posX, posY, getSearchBox())) {
				switchMode(false);
				waitTimer = 2;
			} else {
				setTarget(Obj.posX, Obj.posY);
				if (waitFor(1, 2L))
					waitTimer = 0;
			}

		}
			break;
		}

		// A kind 7 in state 4 spawns up to four followers on every second tick, each chained from
		// the previous one, starting with its angle snapped to a multiple of 90.
		if (kind == 7 && state == 4) {
			int _range = 5120;
			if (GameCanvas.tick % 2 == 0 && spawnCount < 4) {

				int targetX, targetY;
				targetX = posX;
				targetY = posY;

				GameActor Actor;
				if (super.owner != null) {
					Actor = super.owner;
				} else {
					Actor = this;

					if (kind == 7) {

						// e.g. angle 50 becomes (95 % 360) / 90 * 90 = 90.
						angle = (angle + 45) % 360 / 90 * 90;
						_range = 10240;
					} else {
						posX = randomOffsetX(2048);
						posY = randomOffsetY(2048) + 20480 - 4096;
					}

				}
				super.owner = spawnAt(this, Actor.randomOffsetX(_range),
						Actor.randomOffsetY(_range), 1);

				super.owner.turnTimer = 512;
				super.owner.angle = angle;
				spawnCount++;

				faceToward(targetX, targetY);

			}
		}

	}

	public void paintSprite(Graphics g) {
		if (kind == 47) {
			if (state == 136 || state == 137)
				currentFrames = frameSetLarge[3];
			else if (params[9] == 1)
				currentFrames = frameSetLarge[1];
			else
				currentFrames = frameSetLarge[0];
		} else if (kind == 7) {
			currentFrames = frameSetSmall[0];
		} else if (kind == 5) {
			currentFrames = frameSetSpecial[0];
		} else if (kind == 39) {
			currentFrames = GameCanvas.lowTables[GameCanvas.slotIndex];
			animation.setDelay(30);
		}
		if (kind == 58 && animation.index == 18) {

			sprite.overlay = frameSetAlt[0];
		} else
			sprite.overlay = null;
		sprite.frames = currentFrames;

		drawBody(g);
		sprite.overlay = null;

		// Flag bit 2097152 turns on the health bar, which is hidden while dying (state 6).
		if ((flags & 2097152) != 0) {
			if (state != 6)
				drawHealthBar(g, health, maxHealth());
		}

		if (kind == 43) {
			// Draws a two-pixel vertical line from 45 pixels above the sprite to the screen bottom
			// while kind 43 rises or falls.
			if (state == 141 || state == 142) {
				g.setColor(16777215);
				g.drawLine(posX >> 8, -45 + (posY - posZ >> 8), posX >> 8,
						GameCanvas.screenBottom);

				g.setColor(6316327);
				g.drawLine((posX >> 8) + 1, -45 + (posY - posZ >> 8),
						(posX >> 8) + 1, GameCanvas.screenBottom);

			}
		}

		GameCanvas.drawOverlay(layer);
		if (defensive)
			GameCanvas.frameCount++;
	}

	public static final byte frameSetSmall[][] = { { 0, 0 }, { 0, 0 },
			{ 1, 0 } };

	public static final byte frameSetLarge[][] = {
			{ 0, 0, 0, 0 }, { 2, 0, 0, 0 }, { 2, -1, 0, 0 }, { 1, 0, 1, 0 }, };

	public static final byte frameSetSpecial[][] = { { 0, 0 }, { 1, 1 } };

	public static final byte frameSetAlt[][] = { { 0, 1 }, { 2, 1 }, { 3, 1 } };

}
