/*
 * Runs one level entity as an actor. activate binds it to a slot and an entity record, reset and
 * setAction load its speed, frame boxes and velocity, update dispatches per-tick behaviour on
 * kind, and advanceAnimation and followPath drive frames and scripted movement. Positions are
 * fixed point with 8 fractional bits, and loadFrame caches each frame's hitbox edges in the
 * variables array, where getBox reads them back. The static half works on one shared tile layer
 * set by loadLevelMap: scanCollisions with scanDistance compute push-out shifts, updateTileFlags
 * sets the static contact booleans, and fillTiles stamps boxes into the map. Many methods share
 * the static scratch boxes boxA, boxB, tmpBox and tmpBox2, so their contents only last until the
 * next such call.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Sprite2 {
	/**
	 * Actor slot. A negative value means inactive; activate requires that, and release and
	 * deactivate do nothing while it holds.
	 */
	int slot;
	/**
	 * Offset key into the entity tables, or negative for a sprite made at runtime. In that case
	 * readVar returns 0 for record keys and writeVar drops writes to them.
	 */
	int objectIndex;
	int kind;
	/**
	 * Fixed point with 8 fractional bits: posX >> 8 is the pixel x used for boxes and drawing, and
	 * 256 units make one pixel.
	 */
	int posX;
	int posY;
	/**
	 * Index into GameScreen.sprites. A negative value turns off drawing, animation and frame
	 * loading.
	 */
	int animSet;
	int action;
	/**
	 * Bit set. The flag methods strip the top two bits of their argument, so 0x80000001 tests bit
	 * 0, the facing-left bit that facing(-1) sets.
	 */
	int stateFlags;
	int velX;
	int velY;
	int accelX;
	int accelY;
	int frameIndex;
	int frameTimer;
	/**
	 * Shared sprite made by initSpawner on level 6 and moved by updateFlyer. It goes back to null
	 * when it leaves its bounds, which lets update make a new one.
	 */
	static Sprite2 flyer;
	/**
	 * The single shared sprite moved by spawnProjectiles. It is null when none is in flight, so at
	 * most one exists across all instances.
	 */
	static Sprite2 spawnedSprite;
	static boolean kickZone;
	static boolean rollZone;
	static boolean leanZone;
	static boolean swingZone;
	int flyerX = 0;
	int spawnType = 0;
	int dropX = 0;
	int spawnOffset = 0;
	int spawnStep;
	int spawnKind = 0;
	boolean reversed;
	boolean launched;
	static boolean inRange;
	Random rng = new Random();
	/**
	 * Per-sprite scratch slots addressed by the low byte of keys that have bit 0x2000. loadFrame
	 * fills slots 22 to 31 with the current frame's hitbox edges.
	 */
	short[] variables = new short[32];
	int moveSpeed;
	int stateTicks;
	int energy;
	int nextAction;
	int state;
	/**
	 * prevBox holds the last pixel box that updateHitbox stamped into the tile map, and curBox
	 * holds the freshly read one.
	 */
	short[] prevBox = new short[4];
	short[] curBox = new short[4];
	boolean movingBack = false;
	static boolean firstRun = true;
	static boolean swingHold = false;
	/**
	 * Track index inside the active trigger used by followPath, or -1 when no script runs. While
	 * it is set and a trigger is active, release refuses.
	 */
	int pathIndex;
	int pathStep = 0;
	/**
	 * Shared scratch boxes (left, top, right, bottom). Overlap and collision helpers reuse them,
	 * so no caller can keep their contents across another helper call.
	 */
	static short[] boxA = new short[4];
	static short[] boxB = new short[4];
	static short[] boxC = new short[4];
	static int mapWidth;
	static int mapHeight;
	/**
	 * Collision layer. Each byte is masked with 79 (bits 0 to 3 and 6), and every scan treats a
	 * result of 10 or more as blocking.
	 */
	static byte[] tileMap;
	static int tileStride;
	static int mapRows;
	static short[] tmpBox = new short[4];
	static short[] tmpBox2 = new short[4];
	/**
	 * Outputs of scanCollisions: the push-out offsets in fixed point, to be added to the moved
	 * sprite's position.
	 */
	static int shiftX;
	static int shiftY;
	/**
	 * Inputs for scanDistance, set by scanCollisions just before each call.
	 */
	static int scanStep;
	static int scanStride;
	static int scanCount;
	static int scanLen;
	static int scanStart;
	/**
	 * Outputs of updateTileFlags, all cleared at the start of each call.
	 */
	static boolean deadly;
	static boolean blockedAhead;
	static boolean blockedBehind;
	static boolean blockedOverhead;
	static boolean onFloor;
	static boolean floorMid;
	static boolean floorAhead;
	static boolean floorBehind;
	static boolean hitCeiling;
	static boolean onLadder;
	static int ladderX;
	static int ladderY;
	static boolean onSpring;
	static int springX;
	static int springY;
	static int springDir;
	static boolean atPole;
	
	/**
	 * Binds an inactive sprite to newSlot. With a record it loads flags, kind, position and action
	 * from it, and refuses unless force when flag bit 2 is already stored. Without a record it
	 * starts with bit 3 set (hasFlag ignores the top bits). objectIndex and stateFlags are
	 * assigned before the bit 2 check, so a refused call still leaves them changed.
	 */
	final boolean activate(int newSlot, int index, boolean force) {
		if (this.slot >= 0) return false;
		objectIndex = index;
		if (objectIndex >= 0) {
			stateFlags = readVar((short) 16385);
			if (!force && hasFlag(0x80000002)) {
				return false;
			}
			kind = readVar((short) 16384);
			// Record coordinates are pixels; the shift by 8 converts them to fixed point.
			posX = readVar((short) 16388) << 8;
			posY = readVar((short) 16389) << 8;
			animSet = GameScreen.mainSpriteIndex[kind];
			action = readVar((short) 16387);
		} else  {
			stateFlags = 0x80000008;
		}
		this.slot = newSlot;
		return true;
	}
	
	/**
	 * Frees the slot only when no path runs under an active trigger, bit 7 is clear and the player
	 * does not target this sprite. Otherwise it returns false and the sprite stays active.
	 */
	final boolean release() {
		if (slot < 0) return false;
		if (GameScreen.activeTrigger >= 0 && pathIndex >= 0) {
			return false;
		}
		if (hasFlag(0x80000080)) {
			return false;
		}
		if (Player2.target == this) {
			return false;
		}
		slot = -1;
		return true;
	}
	
	/**
	 * Clears motion, script state and all 32 variables, then applies the current action. Kinds 8
	 * and 9 replace it with a fixed starting action, and kind 8 also becomes the camera target.
	 */
	void reset() {
		launched = false;
		// inRange and the four zone booleans are static, so resetting any sprite clears them for
		// every sprite.
		inRange = false;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		moveSpeed = GameScreen.kindSpeeds[kind];
		stateTicks = 0;
		pathIndex = -1;
		for (int i = 0; i < 32; i++) {
			variables[i] = 0;
		}
		state = -1;
		kickZone = false;
		rollZone = false;
		leanZone = false;
		swingZone = false;
		// Setting bit 0x02000000 first makes setAction call loadVelocity for this first action.
		setFlag(0x42000000);
		setAction(action);
		switch (kind) {
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			GameScreen.cameraTarget = this;
			nextAction = 1;
			setAction(nextAction);
			break;
		case 9:
			nextAction = 0;
			setAction(nextAction);
			break;
		}
	}
	
	final void clearReferences() {
		if (Player2.contact == this) Player2.contact = null;
		if (Player2.pending == this) Player2.pending = null;
	}
	
	/**
	 * While this sprite overlaps the player, it removes itself when the key mask paired with its
	 * action is held. Actions other than 0, 2, 4 and 10 do nothing.
	 */
	final void interact() {
		if (overlaps(GameScreen.player)) {
			switch (action) {
			case 0:
				if (GameScreen.keyHeld(32)) {
					deactivate(false);
				}
				break;
			case 2:
				if (GameScreen.keyHeld(64)) {
					deactivate(false);
				}
				break;
			case 4:
				if (GameScreen.keyHeld(16384)) {
					deactivate(false);
				}
				break;
			case 10:
				if (GameScreen.keyHeld(1024))
					deactivate(false);
				break;
			}
		}
	}
	
	/**
	 * Keeps the tile map in step with the body box. When the box moved, the old area is written
	 * with 0, then the current area is stamped with 10, a code every scan treats as blocking.
	 */
	final void updateHitbox() {
		getBox(1, curBox);
		if (prevBox[0] != curBox[0] || prevBox[1] != curBox[1]
		    || prevBox[2] != curBox[2] || prevBox[3] != curBox[3]) {
			fillTiles(prevBox, 0, true);
			// fillTiles rewrites its box argument in tile units, so the pixel copy into prevBox
			// has to happen before curBox is stamped.
			System.arraycopy(curBox, 0, prevBox, 0, 4);
		}
		fillTiles(curBox, 10, true);
	}
	
	/**
	 * Raises the static zone flag that matches the action while the player overlaps. When the
	 * player is clear it resets leanZone, swingZone and rollZone, and kickZone keeps its value.
	 */
	final void updateZones() {
		if (overlaps(GameScreen.player)) {
			if (action == 4)
				leanZone = true;
			if (action == 2)
				kickZone = true;
			if (action == 5)
				swingZone = true;
			if (action == 3)
				rollZone = true;
		} else {
			leanZone = false;
			swingZone = false;
			rollZone = false;
		}
	}
	
	/**
	 * With action 8 the sprite moves 512 units (2 pixels) per call, reversing at pixel x 250
	 * (64000) and 55 (14080). Under any action, its attack box touching the player's body costs
	 * the player 5.
	 */
	final void oscillate() {
		if (action == 8) {
			if (!movingBack) {
				posX += 512;
				if (posX >= 64000) movingBack = true;
			} else {
				posX -= 512;
				if (posX <= 14080) movingBack = false;
			}
		}
		if (checkPlayerNear()) {
			GameScreen.player.knockBack(this, 5);
		}
	}
	
	/**
	 * Rolls a value 0 to 9; each test that divides it overwrites the parameters, so later tests
	 * win. On level 3, rn 6 passes the %2 and %3 tests and ends with kind 3, offset 21212 and step
	 * 120, while rn 0 passes every test and ends with kind 1. rn 5 sets only offset and step and
	 * keeps the previous kind. Kind and offset apply only when the sprite is created, but the step
	 * is rerolled and applied on every call.
	 */
	final void spawnProjectiles() {
		int rn = Math.abs(rng.nextInt() % 10);
		switch (GameScreen.currentLevel) {
		case 3:
			if (rn % 2 == 0) {
				spawnKind = 2;
				spawnOffset = 7888;
				spawnStep = 80;
			}
			if (rn % 3 == 0) {
				spawnKind = 3;
				spawnOffset = 21212;
				spawnStep = 120;
			}
			if (rn % 4 == 0) {
				spawnKind = 4;
				spawnOffset = 9888;
				spawnStep = 100;
			}
			if (rn % 5 == 0) {
				spawnOffset = 13333;
				spawnStep = 110;
			}
			if (rn % 9 == 0) {
				spawnKind = 6;
				spawnOffset = 18888;
				spawnStep = 120;
			}
			if (rn % 7 == 0) {
				spawnKind = 0;
				spawnOffset = 67895;
				spawnStep = 130;
			}
			if (rn % 8 == 0) {
				spawnKind = 1;
				spawnOffset = 105689;
				spawnStep = 140;
			}
			if (spawnedSprite == null) {
				// Starts 200 pixels past viewRect[2], at a height spawnOffset fixed-point units
				// above the player, and moves left by spawnStep each call.
				spawnedSprite = create(5, spawnKind,
						      (GameScreen.viewRect[2] + 200) << 8,
						      GameScreen.player.posY - spawnOffset,
						      false);
			}
			spawnedSprite.posX -= spawnStep;
			// After it passes viewRect[0] it is removed, and the reference is cleared so the next
			// call creates a new one.
			if (spawnedSprite.posX < GameScreen.viewRect[0] << 8) {
				spawnedSprite.deactivate(false);
				spawnedSprite = null;
			}
			break;
		case 4:
			if (rn % 2 == 0) {
				spawnKind = 2;
				spawnStep = 100;
			}
			if (rn % 5 == 0) {
				dropX = 70;
				spawnKind = 3;
				spawnStep = 140;
			}
			if (rn % 4 == 0) {
				dropX = 150;
				spawnKind = 4;
				spawnStep = 180;
			}
			if (rn % 8 == 0) {
				dropX = 150;
				spawnKind = 6;
				spawnStep = 220;
			}
			if (rn % 6 == 0) {
				dropX = 230;
				spawnKind = 5;
				spawnStep = 260;
			}
			if (spawnedSprite == null) {
				// On level 4 it drops from 20 pixels below viewRect[1] at pixel x dropX and is
				// removed once it reaches viewRect[3].
				spawnedSprite = create(5, spawnKind, dropX << 8,
						      (GameScreen.viewRect[1] + 20) << 8,
						      false);
			}
			spawnedSprite.posY += spawnStep;
			if (spawnedSprite.posY >= GameScreen.viewRect[3] << 8) {
				spawnedSprite.deactivate(false);
				spawnedSprite = null;
			}
			break;
		}
	}
	
	/**
	 * Pickup applied on contact. It snaps to the player and removes itself, then applies the
	 * effect chosen by level and action: score up or down within a cap, knockback, a velocity
	 * nudge, energy up to 60, or slow motion.
	 */
	final void useOnPlayer() {
		if (overlaps(GameScreen.player)) {
			posX = GameScreen.player.posX;
			posY = GameScreen.player.posY;
			if (posX == GameScreen.player.posX
			    && posY == GameScreen.player.posY)
				deactivate(false);
			switch (GameScreen.currentLevel) {
			case 3:
				switch (action) {
				case 0:
					Player2.score++;
					if (Player2.score > 10)
						Player2.score = 10;
					break;
				case 1:
					// Once the score sits at its cap of 10, action 1 no longer lowers it. Below
					// the cap it drops by one and is clamped at 0, so 4 becomes 3 and 0 stays 0.
					if (Player2.score != 10)
						Player2.score--;
					if (Player2.score < 0)
						Player2.score = 0;
					break;
				case 2:
					GameScreen.player.knockBack(this, 10);
					break;
				case 3:
					if (GameScreen.player.action != 5)
						GameScreen.player.velX += 256;
					break;
				case 4:
					if (GameScreen.player.action != 5) {
						GameScreen.player.velX -= 256;
						// After the subtraction, the velocity is clamped so it never ends below
						// 512, which is 2 pixels in fixed point.
						if (GameScreen.player.velX < 512)
							GameScreen.player.velX = 512;
					}
					break;
				case 6:
					GameScreen.player.energy += 5;
					if (GameScreen.player.energy > 60)
						GameScreen.player.energy = 60;
					break;
				}
				break;
			case 4:
				switch (action) {
				case 0:
					Player2.score++;
					if (Player2.score > 10)
						Player2.score = 10;
					break;
				case 1:
					if (Player2.score != 10)
						Player2.score--;
					if (Player2.score < 0)
						Player2.score = 0;
					break;
				case 2:
					GameScreen.player.knockBack(this, 5);
					break;
				case 3:
					GameScreen.player.velY -= 256;
					break;
				case 4:
					GameScreen.player.velY += 256;
					break;
				case 5:
					GameScreen.slowMotion = true;
					break;
				case 6:
					GameScreen.player.energy += 5;
					if (GameScreen.player.energy > 60)
						GameScreen.player.energy = 60;
					break;
				}
				break;
			case 5:
				switch (action) {
				case 0:
					Player2.score++;
					if (Player2.score > 5)
						Player2.score = 5;
					break;
				case 1:
					if (Player2.score != 5)
						Player2.score--;
					if (Player2.score < 0)
						Player2.score = 0;
					break;
				case 2:
					// Level 5 exempts the player actions 31, 27, 18 and 22 from knockback, and
					// also action 5 from the push effects.
					if (GameScreen.player.action != 31
					    && GameScreen.player.action != 27
					    && GameScreen.player.action != 18
					    && GameScreen.player.action != 22)
						GameScreen.player.knockBack(this, 5);
					break;
				case 3:
					if (GameScreen.player.action != 31
					    && GameScreen.player.action != 27
					    && GameScreen.player.action != 18
					    && GameScreen.player.action != 22
					    && GameScreen.player.action != 5)
						GameScreen.player.velX += 512;
					break;
				case 4:
					if (GameScreen.player.action != 31
					    && GameScreen.player.action != 27
					    && GameScreen.player.action != 18
					    && GameScreen.player.action != 22
					    && GameScreen.player.action != 5) {
						GameScreen.player.velX -= 512;
						if (GameScreen.player.velX < 512)
							GameScreen.player.velX = 512;
					}
					break;
				case 6:
					GameScreen.player.energy += 5;
					if (GameScreen.player.energy > 60)
						GameScreen.player.energy = 60;
					break;
				}
				break;
			}
			GameScreen.needRedraw = true;
		}
	}
	
	/**
	 * Costs the player 10 when this sprite overlaps the camera target, which reset assigns
	 * whenever a kind 8 sprite is reset.
	 */
	final void hurtIfObjectHit() {
		if (overlaps(GameScreen.cameraTarget))
			GameScreen.player.knockBack(this, 10);
	}
	
	/**
	 * Holds the sprite 40 pixels right of and below the view's first two rectangle values on every
	 * tick.
	 */
	final void pinToView() {
		posX = (GameScreen.viewRect[0] + 40) << 8;
		posY = (GameScreen.viewRect[1] + 40) << 8;
	}
	
	/**
	 * Pins only x, to a fixed pixel offset chosen by the action. Other actions keep the current
	 * position.
	 */
	final void pinToViewByAction() {
		switch (action) {
		case 5:
			posX = (GameScreen.viewRect[0] + 30) << 8;
			break;
		case 4:
			posX = (GameScreen.viewRect[0] + 137) << 8;
			break;
		case 6:
			posX = (GameScreen.viewRect[0] + 180) << 8;
			break;
		case 7:
			posX = (GameScreen.viewRect[0] + 82) << 8;
			break;
		}
	}
	
	/**
	 * While the player overlaps and key mask 16384 is held, actions 1 to 3 select softkey screens
	 * 28 to 30.
	 */
	final void enterStage() {
		if (overlaps(GameScreen.player)) {
			switch (action) {
			case 1:
				if (GameScreen.keyHeld(16384))
					GameScreen.drawSoftKeys = 28;
				break;
			case 2:
				if (GameScreen.keyHeld(16384))
					GameScreen.drawSoftKeys = 29;
				break;
			case 3:
				if (GameScreen.keyHeld(16384))
					GameScreen.drawSoftKeys = 30;
				break;
			}
		}
	}
	
	/**
	 * Talk or door trigger. Record field 14 picks the behaviour, field 10 holds the state given to
	 * changeState, and field 13 is read as flagA before any write.
	 */
	final void talk() {
		if (overlaps(GameScreen.player)) {
			short flagA = readVar((short) 16397);
			short talkType = readVar((short) 16398);
			switch (talkType) {
			case 0:
				if (GameScreen.keyHeld(16384)) {
					// On the first run, field 10 is forced to 2 before the switch. firstRun is
					// static, and only a type 9 talk clears it.
					if (firstRun) {
						writeVar((short) 16394, 2);
						GameScreen.changeState(readVar((short) 16394));
						return;
					}
					GameScreen.changeState(readVar((short) 16394));
					return;
				}
				break;
			case 1:
				if (GameScreen.keyHeld(16384)) {
					GameScreen.changeState(readVar((short) 16394));
					return;
				}
				break;
			case 2:
				if (GameScreen.keyHeld(16384)) {
					if (MessageScreen.smsEnabled) {
						if (MessageScreen.flagC) {
							if (MessageScreen.unlocked)
								GameScreen.changeState(readVar((short) 16394));
							else {
								GameScreen.drawSoftKeys = 33;
								return;
							}
						} else {
							GameScreen.changeState(readVar((short) 16394));
							return;
						}
					} else {
						GameScreen.changeState(readVar((short) 16394));
						return;
					}
				}
				break;
			case 3:
			case 4:
				if (GameScreen.keyHeld(16384)) {
					if (MessageScreen.smsEnabled) {
						if (MessageScreen.flagB) {
							if (!MessageScreen.unlocked) {
								GameScreen.drawSoftKeys = 39;
								return;
							}
							// Types 3 to 5 need two passes. The first writes 1 to field 13, but
							// flagA was read before that write, so the state changes on a later
							// call that still has the key held.
							writeVar((short) 16397, 1);
							if (flagA == 1) {
								GameScreen.changeState(readVar((short) 16394));
								return;
							}
						} else if (MessageScreen.flagC) {
							if (!MessageScreen.unlocked) {
								GameScreen.drawSoftKeys = 33;
								return;
							}
							GameScreen.changeState(readVar((short) 16394));
							return;
						} else {
							writeVar((short) 16397, 1);
							if (flagA == 1) {
								GameScreen.changeState(readVar((short) 16394));
								return;
							}
						}
					} else {
						writeVar((short) 16397, 1);
						if (flagA == 1) {
							GameScreen.changeState(readVar((short) 16394));
							return;
						}
					}
				}
				break;
			case 5:
				if (GameScreen.keyHeld(16384)) {
					if (MessageScreen.smsEnabled) {
						if (MessageScreen.flagB) {
							if (!MessageScreen.unlocked) {
								GameScreen.drawSoftKeys = 39;
								return;
							}
							writeVar((short) 16397, 1);
							if (flagA == 1) {
								GameScreen.changeState(readVar((short) 16394));
								return;
							}
						} else if (MessageScreen.flagC) {
							if (!MessageScreen.unlocked) {
								GameScreen.drawSoftKeys = 33;
								return;
							}
							GameScreen.changeState(readVar((short) 16394));
							return;
						} else {
							writeVar((short) 16397, 1);
							if (flagA == 1) {
								GameScreen.changeState(readVar((short) 16394));
								return;
							}
						}
					} else {
						writeVar((short) 16397, 1);
						if (flagA == 1) {
							GameScreen.changeState(readVar((short) 16394));
							return;
						}
					}
				}
				break;
			// Types 6 to 9 do not wait for a key and act on contact alone.
			case 6:
			case 7:
			case 8:
				GameScreen.changeState(readVar((short) 16394));
				return;
			case 9:
				if (MessageScreen.smsEnabled) {
					if (MessageScreen.flagA) {
						if (MessageScreen.unlocked)
							GameScreen.changeState(readVar((short) 16394));
						else {
							GameScreen.drawSoftKeys = 33;
							return;
						}
					} else
						GameScreen.changeState(readVar((short) 16394));
				} else
					GameScreen.changeState(readVar((short) 16394));
				firstRun = false;
				break;
			}
		}
	}
	
	/**
	 * Kind 8 movement over a fixed course. x advances by velX. y rises while the player overlaps
	 * in action 31, 27 or 22, clamped to the top of the matching player box, and sinks inside
	 * hard-coded x ranges.
	 */
	final void updatePhysics() {
		GameScreen.clearScroll(0);
		posX += velX;
		if (overlaps(GameScreen.player)
		    && GameScreen.player.action == 31) {
			posY -= 1082;
			if (posY < Player2.leanBox[1] << 8)
				posY = Player2.leanBox[1] << 8;
		}
		if ((posX > 62464 && posX < 80000)
		    || (posX > 340992 && posX < 357888)
		    || (posX > 410368 && posX < 430336)
		    || (posX > 534016 && posX < 553984)
		    || (posX > 683008 && posX < 700672)
		    || (posX > 865024 && posX < 878848))
			posY += 1082;
		// Between pixel x 1024 and 1104 it sinks 4200 units per call, or only 1080 while the
		// player overlaps.
		if (posX > 262144 && posX < 282624 && !overlaps(GameScreen.player))
			posY += 4200;
		else if (posX > 262144 && posX < 282624
			 && overlaps(GameScreen.player))
			posY += 1080;
		if (overlaps(GameScreen.player)
		    && GameScreen.player.action == 27) {
			posY -= 680;
			if (posY < Player2.kickBox[1] << 8)
				posY = Player2.kickBox[1] << 8;
		}
		if ((posX > 133904 && posX < 135424)
		    || (posX > 179200 && posX < 181248)
		    || (posX > 211968 && posX < 225792))
			posY += 680;
		if (posX > 295168 && posX < 322816)
			posY += 1200;
		if (overlaps(GameScreen.player)
		    && GameScreen.player.action == 22) {
			// swingHold is static and must be set before the range test below, because that test
			// stops the sinking in two ranges while the player holds action 22.
			swingHold = true;
			posY -= 600;
			if (posY < (Player2.kickBox[1] << 8) + 300) {
				posY = (Player2.kickBox[1] << 8) + 300;
			}
		} else
			swingHold = false;
		if (posX > 480256 && posX < 494080)
			posY += 1200;
		if (posX > 609280 && posX < 617728)
			posY += 1200;
		if ((posX > 458240 && posX < 478720 && !swingHold)
		    || (posX > 588800 && posX < 609280 && !swingHold))
			posY += 1200;
		if (posX > 793600 && posX < 818944)
			posY += 1600;
		// The body box edges come from variables slots 28, 30 and 31, which loadFrame fills.
		int left = (posX >> 8) + readVar((short) 8220);
		int right = (posX >> 8) + readVar((short) 8222);
		int bottom = (posY >> 8) + readVar((short) 8223);
		// On level 5, leaving the 240-pixel-wide view on either side, or dropping past its bottom,
		// costs the player all remaining energy.
		if ((right < GameScreen.viewX || left > GameScreen.viewX + 240
		     || bottom > GameScreen.viewY + GameScreen.VIEW_H)
		    && GameScreen.currentLevel == 5)
			GameScreen.player.knockBack(this,
						   GameScreen.player.energy);
	}
	
	/**
	 * Frame entries pack the piece number in bits 6 to 15 and the frame duration in bits 0 to 5.
	 * The piece is drawn at the pixel position minus the view origin, together with the
	 * facing-left bit.
	 */
	void paint(Graphics g) {
		if (!GameScreen.mapReady) return;
		if (animSet < 0 || action < 0) return;
		Sprite anim = GameScreen.sprites[animSet];
		anim.drawSprite(anim.groupIndices[action][frameIndex] >> 6 & 1023,
				(posX >> 8) - GameScreen.viewX, (posY >> 8) - GameScreen.viewY,
				hasFlag(0x80000001));
	}
	
	/**
	 * Per-tick dispatcher keyed on kind. On level 6 it first makes sure the shared flyer exists.
	 * After the kind handler, every sprite runs spawnProjectiles, so the shared projectile moves
	 * once per active sprite per tick.
	 */
	void update() {
		if (GameScreen.currentLevel == 6 && flyer == null) {
			initSpawner();
		}
		switch (kind) {
		case 1:
			// Kind 1 acts as a camera region and is removed once bit 0x10000000 is set. While the
			// player is inside its record box, each action bit either moves the camera on that
			// axis or merges a record value into pendingCommand.
			if (hasFlag(0x50000000))
				deactivate(false);
			else {
				GameScreen.loadBox(objectIndex, boxA);
				if (GameScreen.pointInBox(boxA, GameScreen.player.posX >> 8,
							 GameScreen.player.posY >> 8)) {
					if ((action & 1) != 0)
						GameScreen.moveCamera(posX >> 8, GameScreen.cameraTargetY);
					else
						Player2.pendingCommand |= readVar((short) 16394) << 8;
					if ((action & 2) != 0)
						GameScreen.moveCamera(GameScreen.cameraTargetX, posY >> 8);
					else
						Player2.pendingCommand |= readVar((short) 16395);
					Player2.pendingCommand |= action << 24;
				}
			}
			break;
		case 2:
			// Kind 2 starts no lower than the camera target and moves down by field 11 hundredths
			// of a pixel per call, never passing the player. A value of 50 gives 128 units, half a
			// pixel.
			if (GameScreen.cameraTargetY < posY >> 8)
				posY = GameScreen.cameraTargetY << 8;
			posY += (readVar((short) 16395) << 8) / 100;
			if (posY > GameScreen.player.posY)
				posY = GameScreen.player.posY;
			GameScreen.moveCamera(GameScreen.cameraTargetX, posY >> 8);
			Player2.pendingCommand |= Integer.MIN_VALUE;
			break;
		case 3:
			// Kind 3 trigger. When a player with energy touches its record box, it replaces and
			// deactivates any earlier active actor, marks itself with bit 2, and starts the
			// trigger from step -1.
			if (collidesPlayer() && GameScreen.player.energy > 0) {
				if (GameScreen.activeActor != null && GameScreen.activeActor != this) {
					GameScreen.activeActor.pathIndex = -1;
					GameScreen.activeActor.deactivate(false);
				}
				setFlag(0x80000002);
				GameScreen.activeTrigger = GameScreen.findTrigger(objectIndex);
				GameScreen.activeTriggerIndex = objectIndex;
				GameScreen.activeActor = this;
				GameScreen.triggerStep = -1;
			}
			break;
		case 5:
			useOnPlayer();
			break;
		case 6:
			updateHitbox();
			break;
		case 7:
			oscillate();
			break;
		case 8:
			updatePhysics();
			break;
		case 9:
			hurtIfObjectHit();
			break;
		case 10:
			talk();
			break;
		case 12:
			enterStage();
			break;
		case 13:
			updateZones();
			break;
		case 14:
			pinToView();
			break;
		case 15:
			pinToViewByAction();
			break;
		case 16:
			updateFlyer();
			break;
		case 17:
			interact();
			break;
		default:
			break;
		}
		spawnProjectiles();
		// Records whose kind has kindFlags bit 32 write their action back to field 3, so a later
		// activate restores it.
		if (objectIndex >= 0
		    && (GameScreen.kindFlags[kind] & 32) != 0)
			writeVar((short) 16387, action);
	}
	
	/**
	 * Adds 3 per call, or 1 under input lock or under slow motion for kinds other than 4, and
	 * moves on once the timer reaches the frame's 6-bit duration. At speed 3 a duration of 6
	 * advances every second call.
	 */
	final void advanceAnimation() {
		if (animSet < 0|| action < 0) return;
		Sprite anim = GameScreen.sprites[animSet];
		frameTimer += getMoveSpeed();
		if (frameTimer < (anim.groupIndices[action][frameIndex] & 63))
			return;
		frameTimer = 0;
		frameIndex++;
		if (frameIndex < anim.groupSize[action])
			loadFrame();
		else {
			// At the end of the group it sets bit 0x08000000. When bit 0x04000000 is also set the
			// last frame is held; otherwise the group loops from frame 0.
			setFlag(0x48000000);
			if (hasFlag(0x44000000)) {
				frameIndex--;
				return;
			}
			frameIndex = 0;
			loadFrame();
		}
	}
	
	/**
	 * Plays a scripted track made of 8-byte records: step number, action, text index, encoded x,
	 * encoded y and a flag byte. The loop walks pathStep toward the record for triggerStep and
	 * applies it. Between records the position is interpolated, unless velocity or acceleration is
	 * nonzero, in which case the sprite moves physically.
	 */
	final void followPath() {
		byte[] track = GameScreen.triggerFrames[GameScreen.activeTrigger][pathIndex];
		int count = track.length / 8;
		int base;
		while (true) {
			base = pathStep * 8;
			byte flags = track[base + 7];
			if (GameScreen.triggerStep == (track[base + 0] & 255)) {
				// The span below counts 3 ticks per step, so a record is applied only on ticks
				// divisible by 3.
				if (GameScreen.triggerTick % 3 == 0) {
					// Flag byte: bit 1 clears sprite bit 3 and its absence sets it; bit 0 sets
					// facing left; bit 3 ends the script; bit 2 removes the sprite unless it is
					// the trigger's own actor.
					if ((flags & 2) == 2)
						clearFlag(0x80000008);
					else
						setFlag(0x80000008);
					if ((flags & 1) == 1)
						setFlag(0x80000001);
					else
						clearFlag(0x80000001);
					if ((flags & 8) == 8) {
						pathIndex = -1;
						return;
					}
					if ((flags & 4) == 4
					    && objectIndex != GameScreen.activeTriggerIndex) {
						pathIndex = -1;
						deactivate(false);
						return;
					}
					int cmd = track[base + 1] & 255;
					posX = GameScreen.decodeCoord(track[base + 3], track[base + 3 + 1]) << 8;
					posY = GameScreen.decodeCoord(track[base + 5], track[base + 5 + 1]) << 8;
					// On the last record, kinds with kindFlags bit 1 are lifted 5 pixels and then
					// dropped onto the floor.
					if (pathStep >= count - 1 && (0x1 & GameScreen.kindFlags[kind]) != 0) {
						posY -= 1280;
						dropToFloor();
					}
					byte extra = track[base + 2];
					// Only a kind 3 sprite runs global commands, keyed by its record's action
					// byte: map visibility, palette swap, slide and map readiness.
					if (kind == 3) {
						if (cmd == 1)
							GameScreen.setMapVisible(true);
						else if (cmd == 2)
							GameScreen.setMapVisible(false);
						else if (cmd == 3)
							GameScreen.frameCounter = 0;
						else if (cmd == 6) {
							/* empty */
						} else if (cmd == 7)
							GameScreen.currentText = null;
						else if (cmd == 8) {
							for (int i = 0; i < GameScreen.layerTilesets.length; i++) {
								if (GameScreen.layerTilesets[i] != null)
									GameScreen.layerTilesets[i].selectPalette(1);
							}
							GameScreen.viewChanged = true;
						} else if (cmd == 9) {
							GameScreen.slideDirection = 1;
							GameScreen.slideOffset = 8;
						} else if (cmd == 10)
							GameScreen.slideDirection = -1;
						else if (cmd == 11) {
							GameScreen.slideDirection = -1;
							GameScreen.slideDone = true;
						} else if (cmd == 12)
							GameScreen.mapReady = false;
						else if (cmd == 13)
							GameScreen.mapReady = true;
						else if (action == 3)
							GameScreen.resetMapState();
					}
					// The text byte is signed, so index values from 128 to 255 read as negative
					// and show no text.
					if (extra >= 0) {
						GameScreen.textOffset = 0;
						GameScreen.currentText = GameScreen.messageTexts[extra];
					}
					setAction(cmd);
				}
				break;
			}
			// The search stops once triggerStep is past the last record or lies strictly between
			// this record and the next. Otherwise pathStep moves one record toward it.
			if (GameScreen.triggerStep > (track[track.length - 8 + 0] & 255)
			    || (GameScreen.triggerStep > (track[base + 0] & 255)
				&& GameScreen.triggerStep < (track[base + 0 + 8] & 255)))
				break;
			if (GameScreen.triggerStep < (track[base + 0] & 255)) {
				pathStep--;
				// A step earlier than the first record clears bit 3 and waits at record 0.
				if (pathStep < 0) {
					clearFlag(0x80000008);
					pathStep = 0;
					return;
				}
			} else if (GameScreen.triggerStep >= (track[base + 0 + 8] & 255))
				pathStep++;
		}
		if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
			if (pathStep < count - 1) {
				short startX = GameScreen.decodeCoord(track[base + 3],
							 track[base + 3 + 1]);
				short startY = GameScreen.decodeCoord(track[base + 5],
							 track[base + 5 + 1]);
				short endX = GameScreen.decodeCoord(track[base + 3 + 8],
						       track[base + 3 + 8 + 1]);
				short endY = GameScreen.decodeCoord(track[base + 5 + 8],
						       track[base + 5 + 8 + 1]);
				// Linear interpolation over span ticks. Records at steps 2 and 4 with x from 100
				// to 160, at triggerTick 9, give span 6, elapsed 3 and x 130.
				int span = ((track[base + 0 + 8] & 255) - (track[base + 0] & 255)) * 3;
				int elapsed = GameScreen.triggerTick - (track[base + 0] & 255) * 3;
				posX = startX + (endX - startX) * elapsed / span << 8;
				posY = startY + (endY - startY) * elapsed / span << 8;
			}
		} else {
			// Slow motion divides every increment by 3.
			velX += scaleSpeed(accelX);
			velY += scaleSpeed(accelY);
			posX += scaleSpeed(velX);
			posY += scaleSpeed(velY);
		}
	}
	
	/**
	 * Restarts the group at frame 0 and loads its boxes. Velocity is reloaded from the motion
	 * table only when bit 0x02000000 was already set, and the bit is set again afterwards.
	 */
	final void setAction(int newAction) {
		action = newAction;
		if (animSet < 0 || newAction < 0)
			return;
		frameIndex = 0;
		frameTimer = 0;
		clearFlag(0x48000000);
		loadFrame();
		if (hasFlag(0x42000000))
			loadVelocity();
		setFlag(0x42000000);
	}
	
	/**
	 * Copies the current piece's boxes into variables. Slots 28 to 31 take the body's left, top,
	 * right and bottom, and slots 24 to 27 the attack box. Slot 22 takes the body edge on the
	 * facing side and slot 23 the opposite edge. When the sprite faces left, the x edges are
	 * negated and swapped so left stays the smaller value: body x -4..6 becomes -6..4.
	 */
	final void loadFrame() {
		Sprite anim = GameScreen.sprites[animSet];
		if(anim == null){
		System.out.println("m_animationID--:" + animSet);
		System.out.println("anim--:" + anim);
		}
		int piece = anim.groupIndices[action][frameIndex] >> 6 & 1023;
		byte[] bodyBoxes = anim.bodyBoxes;
		byte[] attackBoxes = anim.attackBoxes;
		// pieceTable holds two bytes per piece, a body and an attack box number, and each box
		// takes 4 bytes in its table.
		int bodyIndex = anim.pieceTable[piece * 2] & 255;
		bodyIndex <<= 2;
		int attackIndex = anim.pieceTable[piece * 2 + 1] & 255;
		attackIndex <<= 2;
		writeVar((short) 8221, bodyBoxes[bodyIndex + 1]);
		writeVar((short) 8223, bodyBoxes[bodyIndex + 3]);
		writeVar((short) 8217, attackBoxes[attackIndex + 1]);
		writeVar((short) 8219, attackBoxes[attackIndex + 3]);
		if (hasFlag(0x80000001)) {
			writeVar((short) 8220, -bodyBoxes[bodyIndex + 2]);
			writeVar((short) 8222, -bodyBoxes[bodyIndex + 0]);
			writeVar((short) 8216, -attackBoxes[attackIndex + 2]);
			writeVar((short) 8218, -attackBoxes[attackIndex + 0]);
			writeVar((short) 8214, -bodyBoxes[bodyIndex + 2]);
			writeVar((short) 8215, -bodyBoxes[bodyIndex + 0]);
		} else {
			writeVar((short) 8220, bodyBoxes[bodyIndex + 0]);
			writeVar((short) 8222, bodyBoxes[bodyIndex + 2]);
			writeVar((short) 8216, attackBoxes[attackIndex + 0]);
			writeVar((short) 8218, attackBoxes[attackIndex + 2]);
			writeVar((short) 8214, bodyBoxes[bodyIndex + 2]);
			writeVar((short) 8215, bodyBoxes[bodyIndex + 0]);
		}
	}
	
	/**
	 * Each motion entry is four shorts: velX, velY, accelX, accelY. The x parts are negated when
	 * facing left.
	 */
	final void loadVelocity() {
		Sprite anim = GameScreen.sprites[animSet];
		short[] motions = anim.motions;
		int base = anim.groupMotions[action];
		base <<= 2;
		velX = motions[base + 0];
		velY = motions[base + 1];
		accelX = motions[base + 2];
		accelY = motions[base + 3];
		if (hasFlag(0x80000001)) {
			velX = -velX;
			accelX = -accelX;
		}
	}
	
	/**
	 * side 1 copies the body box (slots 28 to 31), and any other value the attack box (slots 24 to
	 * 27). The copy is then passed to GameScreen.clipBox with the pixel position and returned in
	 * the same array.
	 */
	final short[] getBox(int side, short[] box) {
		System.arraycopy(variables, (side == 1 ? 8220 : 8216) & 255,
				 box, 0, 4);
		GameScreen.clipBox(box, posX >> 8, posY >> 8);
		return box;
	}
	
	/**
	 * True only when every bit of the masked argument is set.
	 */
	final boolean hasFlag(int flag) {
		flag &= 0x3fffffff;
		if ((stateFlags & flag) == flag) return true;
		return false;
	}
	
	final void setFlag(int flag) {
		flag &= 0x3fffffff;
		stateFlags |= flag;
	}
	
	final void clearFlag(int flag) {
		flag &= 0x3fffffff;
		stateFlags &= ~flag;
	}
	
	// Keys with bit 0x2000 address the sprite's own variables, others the level's entity data.
	final short readVar(short key) {
		if ((key & 8192) != 0)
			return variables[key & 255];
		if (objectIndex < 0)
			return 0;
		return GameScreen.entityData[(key & 255) + GameScreen.entityOffsets[objectIndex]];
	}
	
	/**
	 * Values are cast to short, so anything outside its range wraps.
	 */
	final void writeVar(short key, int value) {
		if ((key & 8192) != 0)
			variables[key & 255] = (short) value;
		else if (objectIndex >= 0)
			GameScreen.entityData[(key & 255)
			    + GameScreen.entityOffsets[objectIndex]]
			= (short) value;
	}
	
	/**
	 * Outside the layer it returns 15, which the scans treat as blocking, so the map border acts
	 * as a wall.
	 */
	static final int tileAt(int x, int y) {
		if (x < 0 || x >= tileStride || y < 0 || y >= mapRows)
			return 15;
		else
			return tileMap[tileStride * y + x] & 79;
	}
	
	/**
	 * Converts the box to tile units in place, changing the caller's array, then covers columns
	 * box[0] to box[2]-1 and rows box[1] to box[3]-1. A tile box 2,1,4,3 covers columns 2 and 3 of
	 * rows 1 and 2. When set is false, value is inverted and ANDed in, which clears those bits.
	 */
	static final void fillTiles(short[] box, int value, boolean set) {
		GameScreen.clipBox(box, 8, 8);
		box[0] /= 16;
		box[2] /= 16;
		box[1] /= 16;
		box[3] /= 16;
		int index = tileStride * box[1] + box[0];
		if (!set)
			value ^= 0xffffffff;
		for (int y = box[1]; y < box[3]; y++) {
			int cell = index;
			for (int x = box[0]; x < box[2]; x++) {
				if (set)
					tileMap[cell] = (byte) value;
				else
					tileMap[cell] &= value;
				cell++;
			}
			index += tileStride;
		}
	}
	
	/**
	 * Level 6 flyer. Touching the player under action 1 launches it. Once launched it moves by its
	 * velocity, with velY subtracted, and y is clamped at pixel 80. When it leaves x 0..240 it is
	 * removed, adds a point and resets timeLeft to 300.
	 */
	final void updateFlyer() {
		if (overlaps(GameScreen.player) && action == 1)
			launched = true;
		if (action == 1) {
			// inRange is raised while the flyer sits between pixel y 128 and 240 and the player
			// overlaps.
			if (flyer.posY >= 32768 && flyer.posY <= 61440) {
				if (overlaps(GameScreen.player)) inRange = true;
			} else
				inRange = false;
		}
		if (overlaps(GameScreen.player) && action == 0) {
			GameScreen.player.knockBack(this, 5);
		}
		if (launched) {
			flyer.posX += flyer.velX;
			flyer.posY -= flyer.velY;
			if (flyer.posY < 20480)
				flyer.posY = 20480;
			if (flyer.posX <= 0 || flyer.posX >= 61440) {
				flyer.deactivate(false);
				flyer = null;
				launched = false;
				Player2.score++;
				GameScreen.timeLeft = 300;
				GameScreen.needRedraw = true;
			}
		} else if (action == 0) {
			// Until launched, it slides 1 pixel per call toward pixel x 60..180, then falls 5
			// pixels per call and vanishes below pixel 320.
			if (flyer.posX < 15360) {
				flyer.posX += 256;
				return;
			}
			if (flyer.posX > 46080) {
				flyer.posX -= 256;
				return;
			}
			flyer.posY += 1280;
			if (flyer.posY > 81920) {
				flyer.deactivate(false);
				flyer = null;
				return;
			}
		} else if (action == 1) {
			if (flyer.posX < 15360) {
				flyer.posX += 256;
				return;
			}
			if (flyer.posX > 46080) {
				flyer.posX -= 256;
				return;
			}
			flyer.posY += 1280;
			if (flyer.posY > 81920) {
				flyer.deactivate(false);
				flyer = null;
			}
		}
	}
	
	/**
	 * Finds how far moveBox must be pushed so it stops at the first blocking tile between the
	 * reference box and moveBox. Without a reference, a one-point box in tmpBox is used: the
	 * centre when both top corners agree, otherwise the top corner that is not blocking. Results
	 * go to shiftX and shiftY and are converted to fixed point at the end.
	 */
	static final void scanCollisions(short[] box, short[] moveBox, boolean push) {
		if (moveBox == null)
			return;
		if (box == null) {
			box = tmpBox;
			int leftSolid = tileAt(moveBox[0] / 16, moveBox[1] / 16) >= 10
			    ? 1 : 0;
			if (leftSolid == (tileAt(moveBox[2] / 16, moveBox[1] / 16) >= 10 ? 1
					 : 0)) {
				box[0] = box[2] = (short) ((moveBox[0] + moveBox[2]) / 2);
				box[1] = box[3] = (short) ((moveBox[1] + moveBox[3]) / 2);
			} else if (leftSolid != 0) {
				box[0] = box[2] = moveBox[2];
				box[1] = box[3] = moveBox[1];
			} else {
				box[0] = box[2] = moveBox[0];
				box[1] = box[3] = moveBox[1];
			}
		}
		shiftX = 0;
		shiftY = 0;
		// Boxes reaching the map's left or right pixel margin are first shifted back inside, and
		// that amount is kept in shiftX.
		if (moveBox[0] < 1) {
			shiftX += 1 - moveBox[0];
			moveBox[0] = 0;
			moveBox[2] += shiftX;
		} else if (moveBox[2] >= mapWidth - 1) {
			shiftX += mapWidth - 2 - moveBox[2];
			moveBox[2] = (short) (mapWidth - 2);
			moveBox[0] += shiftX;
		} else if (moveBox[1] < 1) {
			moveBox[1] = 0;
			moveBox[3] += shiftX;
		}
		int topOk = 1;
		int bottomOk = 1;
		int x0 = box[0] / 16;
		int x1 = box[2] / 16;
		int y0 = box[1] / 16;
		int y1 = box[3] / 16;
		// Rows above or below the map are clamped, and the matching vertical scan is then skipped.
		if (y0 < 0) {
			topOk = 0;
			y0 = 0;
		}
		if (y1 >= mapRows) {
			bottomOk = 0;
			y1 = mapRows - 1;
		}
		if (y0 > y1) return;
		int mx0 = moveBox[0] / 16;
		int mx1 = moveBox[2] / 16;
		int my0 = moveBox[1] / 16;
		int my1 = moveBox[3] / 16;
		if (my0 < 0) my0 = 0;
		if (my1 >= mapRows) my1 = mapRows - 1;
		int found;
		// Moving left: the scan runs across the reference rows from column x0. With x0 10 and a
		// blocking column 7, found is 2, so the left edge is shifted to pixel 128, the start of
		// column 8.
		if (mx0 < x0) {
			scanStep = -1;
			scanStride = tileStride;
			scanCount = x0 - mx0;
			scanLen = y1 - y0 + 1;
			scanStart = y0 * tileStride + x0;
			if ((found = scanDistance()) < scanCount) {
				shiftX += (x0 - found) * 16 - moveBox[0];
				// With push set, the column range is narrowed to the corrected position before the
				// vertical scans use it.
				if (push) {
					mx1 += scanCount - found;
					mx0 = x0 - found;
				}
			}
		}
		if (mx1 > x1) {
			scanStep = 1;
			scanStride = tileStride;
			scanCount = mx1 - x1;
			scanLen = y1 - y0 + 1;
			scanStart = y0 * tileStride + x1;
			if ((found = scanDistance()) < scanCount) {
				shiftX += (x0 + found) * 16 + 16 - 1 - moveBox[2];
				if (push) {
					mx0 -= scanCount - found;
					mx1 = x1 + found;
				}
			}
		}
		if (my0 < y0 && topOk != 0) {
			scanStep = -tileStride;
			scanStride = 1;
			scanCount = y0 - my0;
			scanLen = mx1 - mx0 + 1;
			scanStart = y0 * tileStride + mx0;
			if ((found = scanDistance()) < scanCount)
				shiftY += (y0 - found) * 16 - moveBox[1];
		}
		if (my1 > y1 && bottomOk != 0) {
			scanStep = tileStride;
			scanStride = 1;
			scanCount = my1 - y1;
			scanLen = mx1 - mx0 + 1;
			scanStart = y1 * tileStride + mx0;
			if ((found = scanDistance()) < scanCount)
				shiftY += (y1 + found) * 16 + 16 - 1 - moveBox[3];
		}
		// The shifts were built in pixels and are converted here to fixed point.
		shiftX <<= 8;
		shiftY <<= 8;
	}
	
	// Counts the tile steps that can be taken before a line of scanLen tiles contains a solid one.
	static final int scanDistance() {
		int start = scanStart;
		int n;
		// Returns scanCount when no blocking tile is met. The first step already leaves scanStart,
		// so that cell itself is never tested.
		for (n = 0; n < scanCount; n++) {
			start += scanStep;
			int pos = start;
			int len = 0;
			while (true) {
				len++;
				if (len > scanLen) break;
				int tile = tileMap[pos] & 79;
				if (tile >= 10) break;
				pos += scanStride;
			}
			if (len <= scanLen) break;
		}
		return n;
	}
	
	/**
	 * Collision uses layer 2 of the level. This has to run before any tile query, because the
	 * statics stay unset until then.
	 */
	static final public void loadLevelMap() {
		mapWidth = GameScreen.mapWidthPx[2];
		mapHeight = GameScreen.mapHeightPx[2];
		tileStride = GameScreen.layerWidths[2];
		mapRows = GameScreen.layerHeights[2];
		tileMap = GameScreen.layerTiles[2];
	}
	
	/**
	 * Classifies what surrounds a pixel box for a direction dir, where positive means right: walls
	 * ahead and behind, the floor row below, the ceiling row above, tile code 11 cells, and pole
	 * ranges by player x. dir must be 1 or -1 so the column walks stop at last.
	 */
	static final void updateTileFlags(short[] box, int dir, int spare) {
		deadly = false;
		blockedAhead = false;
		blockedBehind = false;
		blockedOverhead = false;
		onFloor = false;
		floorMid = false;
		floorAhead = false;
		floorBehind = false;
		hitCeiling = false;
		onSpring = false;
		onLadder = false;
		atPole = false;
		// A bottom edge outside the map's inner rows marks the box deadly and skips every other
		// test.
		if (box[3] >= mapHeight - 1 || box[3] < 1) {
			deadly = true;
			return;
		}
		if (box[1] < 1)
			box[1] = 1;
		// The map's side margins count as walls, named ahead or behind according to dir.
		if (box[0] <= 1) {
			if (dir > 0)
				blockedBehind = true;
			else
				blockedAhead = true;
		}
		if (box[2] >= mapWidth - 2) {
			if (dir < 0)
				blockedBehind = true;
			else
				blockedAhead = true;
		}
		int x0 = box[0] / 16;
		int x1 = box[2] / 16;
		int y0 = box[1] / 16;
		int y1 = box[3] / 16;
		int midX = (box[0] + box[2]) / 32;
		int lx = (box[0] - 1) / 16;
		int rx = (box[2] + 1) / 16;
		int yAbove = (box[1] - 1) / 16;
		int yBelow = (box[3] + 1) / 16;
		int first;
		int last;
		int edgeNear;
		int edgeFar;
		int bitOffset;
		// first and last order the columns from the leading side to the trailing side. bitOffset
		// picks the tile's right pixel (15) when moving right and its left pixel (0) otherwise.
		if (dir > 0) {
			first = x1;
			last = x0;
			edgeNear = rx;
			edgeFar = lx;
			bitOffset = 15;
		} else {
			first = x0;
			last = x1;
			edgeNear = lx;
			edgeFar = rx;
			bitOffset = 0;
		}
		int rowA = y0 * tileStride;
		int rowB = y1 * tileStride;
		// Poles sit at fixed player pixel x ranges 70..75, 150..155 and 230..235.
		if ((GameScreen.player.posX > 17920 && GameScreen.player.posX < 19200)
		    || (GameScreen.player.posX > 38400 && GameScreen.player.posX < 39680)
		    || (GameScreen.player.posX > 58880 && GameScreen.player.posX < 60160))
			atPole = true;
		// Walks the column just past the leading edge from top to bottom. A code 11 tile with an
		// open tile above records ladderX and ladderY at that tile's top.
		int cellA = rowA + edgeNear;
		int row = y0 - 1;
		while (row != y1) {
			row++;
			byte tile = tileMap[cellA];
			if ((tile & 0xf) == 11
			    && ((tileMap[cellA - tileStride]
				 & 79) < 10)) {
				onLadder = true;
				ladderX = first * 16 + bitOffset << 8;
				ladderY = row * 16 - 1 << 8;
			}
			if ((tile & 79) >= 10) {
				blockedAhead = true;
				if (row == y1)
					hitCeiling = true;
			}
			cellA += tileStride;
		}
		// Walks the floor row from leading to trailing column, using the row below once yBelow
		// crosses into the next tile. Code 11 records a spring point, blocking tiles set the floor
		// flags, and code 14 also sets deadly.
		int cellB = rowB + first;
		if (yBelow > y1)
			cellB += tileStride;
		int cursor = first + dir;
		while (cursor != last) {
			cursor -= dir;
			byte tile = tileMap[cellB];
			if ((tile & 0xf) == 11) {
				onSpring = true;
				springDir = ((tileMap[cellB + dir] & 0xf
					     ) < 10 ? -dir : dir);
				springY = yBelow * 16 - 1 << 8;
				springX = (cursor * 16
					   + (springDir > 0 ? -1 : 16) << 8);
			}
			if ((tile & 79) >= 10) {
				onFloor = true;
				if (cursor == first)
					floorAhead = true;
				if (cursor == last)
					floorBehind = true;
				if (cursor == midX)
					floorMid = true;
				if ((tile & 0xf) == 14)
					deadly = true;
			}
			cellB -= dir;
		}
		// Walks the column past the trailing edge; any blocking tile there sets blockedBehind.
		int cellC = rowA + edgeFar;
		row = y0 - 1;
		while (row != y1) {
			row++;
			byte tile = tileMap[cellC];
			if ((tile & 79) >= 10)
				blockedBehind = true;
			cellC += tileStride;
		}
		// Walks the row above the top edge from leading to trailing column, checking for blocking
		// tiles and for code 11 cells with a blocking neighbour.
		int cellE = rowA + first;
		if (yAbove < y0)
			cellE -= tileStride;
		int cursor2 = first + dir;
		while (cursor2 != last) {
			cursor2 -= dir;
			byte tile = tileMap[cellE];
			if ((tile & 0xf) == 11
			    && (tileMap[cellE + dir] & 0xf) >= 10
			    && cursor2 != last) {
				onLadder = true;
				ladderY = yAbove * 16 - 1 << 8;
				ladderX = cursor2 * 16 + (dir > 0 ? -1 : 16) << 8;
			}
			if ((tile & 79) >= 10)
				blockedOverhead = true;
			cellE -= dir;
		}
		// After that loop, cellE + dir is the trailing column's cell in that row. A ladder hit is
		// dropped when the ceiling is blocked and that cell blocks too.
		if (blockedOverhead && onLadder
		    && (tileMap[cellE + dir] & 79) >= 10)
			onLadder = false;
	}
	
	/**
	 * Returns the first sprite in actor list order that has kindFlags bit 8 and flag bit 3, lies
	 * on the delta side, and whose body box meets this body box stretched by delta pixels on that
	 * side. Returns null for delta 0.
	 */
	final Sprite2 findCollider(int delta) {
		if (delta == 0) return null;
		for (int idx = GameScreen.activeHead; idx >= 0;
		     idx = GameScreen.actorNext[idx]) {
			Sprite2 other = GameScreen.actors[idx];
			if (0 == (8 & GameScreen.kindFlags[other.kind])
			    || other == this
			    || (delta ^ other.posX - posX) < 0
			    || !other.hasFlag(0x80000008))
				continue;
			getBox(1, boxA);
			other.getBox(1, boxB);
			if (delta > 0)
				boxA[2] += delta;
			else
				boxA[0] += delta;
			if (GameScreen.boxesOverlap(boxA, boxB)) return other;
		}
		return null;
	}
	
	/**
	 * Clears bit 7, sets bit 2 (and bit 4 when silent) and stops horizontal motion. It then stores
	 * the flags masked to bits 0 to 7, 28 and 29 in record field 1, so activate later refuses it
	 * unless forced, and finally unlinks it from the actor list.
	 */
	final void deactivate(boolean silent) {
		if (slot < 0) return;
		clearFlag(0x80000080);
		setFlag(0x80000002);
		if (silent)
			setFlag(0x80000010);
		velX = 0;
		if (objectIndex >= 0)
			writeVar((short) 16385, stateFlags & 0x300000ff);
		// The next link is read before unlinking, so a list walk positioned on this slot can
		// continue from it.
		int slotIndex = slot;
		int next = GameScreen.actorNext[slotIndex];
		if (GameScreen.unlinkActor(slot) != null) {
			clearReferences();
			if (GameScreen.actorCursor == slotIndex)
				GameScreen.actorCursor = next;
		}
	}
	
	/**
	 * Builds a sprite with no record. setAction runs again after facing so the frame boxes and
	 * velocity are reloaded with the facing applied. Bit 3 is set at the end, which findCollider
	 * requires.
	 */
	static final Sprite2 create(int kind, int action, int x, int y, boolean facingLeft) {
		Sprite2 sprite = GameScreen.allocSprite(-1, true);
		sprite.posX = x;
		sprite.posY = y;
		sprite.kind = kind;
		if (action != -1)
			sprite.action = action;
		sprite.animSet
			= (kind < 0 ? -1 : GameScreen.mainSpriteIndex[sprite.kind]);
		sprite.reset();
		sprite.facing(facingLeft ? -1 : 1);
		if (action != -1)
			sprite.setAction(action);
		sprite.setFlag(0x80000008);
		return sprite;
	}
	
	/**
	 * Chooses the start x by parity (pixel 20 or 220) and the action by divisibility, where 4 wins
	 * over 3 and neither keeps the previous spawnType. rn 6 gives x 20 and type 1, not reversed
	 * because 20 is not above 170.
	 */
	final void initSpawner() {
		int rn = Math.abs(rng.nextInt() % 10);
		if (rn % 2 == 0)
			flyerX = 20;
		if (rn % 2 == 1)
			flyerX = 220;
		if (rn % 3 == 0)
			spawnType = 1;
		if (rn % 4 == 0)
			spawnType = 0;
		switch (spawnType) {
		case 0:
			if (flyerX < 60)
				reversed = true;
			else
				reversed = false;
			break;
		case 1:
			if (flyerX > 170)
				reversed = true;
			else
				reversed = false;
			break;
		default:
			break;
		}
		if (GameScreen.currentLevel == 6 && flyer == null)
			flyer = create(16, spawnType, flyerX << 8,
					    61440, reversed);
	}
	
	/**
	 * Acts only on the sprite set used by kind 4, replacing its image with frames[set][index];
	 * other sets are ignored.
	 */
	public final void setSpriteTile(int set, int index) {
		if (set == GameScreen.mainSpriteIndex[4]) {
			Sprite spr = GameScreen.sprites[GameScreen.mainSpriteIndex[4]];
			spr.image = GameScreen.frames[set][index];
		}
	}
	
	/**
	 * Tests this sprite's attack box against the player's body box.
	 */
	final boolean checkPlayerNear() {
		getBox(2, boxA);
		GameScreen.player.getBox(1, boxB);
		return GameScreen.boxesOverlap(boxA, boxB);
	}
	
	/**
	 * Relinks into the actor list, then moves down 64 pixels, and the collision scan in moveBy
	 * stops it at the first blocking row.
	 */
	final void dropToFloor() {
		GameScreen.linkActor(this);
		moveBy(0, 16384);
	}
	
	public final int getMoveSpeed() {
		if (GameScreen.inputLocked) return 1;
		if (GameScreen.slowMotionOn && kind != 4) return 1;
		return 3;
	}
	
	/**
	 * Integer division truncates toward zero, so -5 becomes -1 under slow motion.
	 */
	public final int scaleSpeed(int v) {
		if (GameScreen.slowMotionOn) return v / 3;
		return v;
	}
	
	/**
	 * Returns the fixed-point x at which this sprite's chosen body edge meets the other's. Each
	 * side uses slot 22 when the other sprite lies on its facing side, otherwise slot 23. Other at
	 * pixel 100 with edge -6, and own edge 4, gives pixel 90, where both edges sit at 94.
	 */
	final int getOffsetTo(Sprite2 other) {
		short ownKey = (short) (isBehind(other) ? 8214 : 8215);
		short otherKey = (short) (other.isBehind(this) ? 8214 : 8215);
		return distanceBetween(ownKey, other, otherKey);
	}

	final int distanceBetween(short key, Sprite2 other, short otherKey) {
		return other.posX
		    + (other.readVar(otherKey) - readVar(key) << 8);
	}
	
	/**
	 * Changes action while the point named by keyX or keyY stays still. The old frame's offset is
	 * added, setAction loads the new frame, and the new offset is subtracted. Old 6 and new 2 move
	 * x by 4 pixels. A key of -1 skips that axis.
	 */
	final void moveWithOffset(int nextAction, short keyX, short keyY) {
		if (keyX != -1)
			posX += readVar(keyX) << 8;
		if (keyY != -1)
			posY += readVar(keyY) << 8;
		this.nextAction = nextAction;
		setAction(nextAction);
		if (keyX != -1)
			posX -= readVar(keyX) << 8;
		if (keyY != -1)
			posY -= readVar(keyY) << 8;
	}
	
	/**
	 * True when the sign of the x difference differs from facingSign, meaning the other lies on
	 * the side this sprite faces. At equal x it is true only when facing left.
	 */
	final boolean isBehind(Sprite2 other) {
		if ((posX - other.posX ^ facingSign()) < 0) return true;
		return false;
	}
	
	final boolean overlaps(Sprite2 other) {
		getBox(1, boxA);
		other.getBox(1, boxB);
		return GameScreen.boxesOverlap(boxA, boxB);
	}
	
	/**
	 * Compares the player's body box with this sprite's record box rather than its animation box.
	 */
	final boolean collidesPlayer() {
		GameScreen.player.getBox(1, boxA);
		GameScreen.loadBox(objectIndex, boxB);
		return GameScreen.boxesOverlap(boxA, boxB);
	}
	
	/**
	 * Moves by dx, dy, then corrects against the tiles. The old box narrowed to its horizontal
	 * centre serves as reference for the new box, and any shift is applied.
	 */
	final void moveBy(int dx, int dy) {
		getBox(1, tmpBox);
		posX += dx;
		posY += dy;
		getBox(1, tmpBox2);
		tmpBox[0] = tmpBox[2]
		    = (short) ((tmpBox[0] + tmpBox[2]) / 2);
		tmpBox[0] = tmpBox[2]
		    = (short) ((tmpBox[0] + tmpBox[2]) / 2);
		scanCollisions(tmpBox, tmpBox2, true);
		if (shiftX != 0) {
			posX += shiftX;
			// Dropping the low 8 bits leaves the sprite on a whole pixel, so the edge rests on the
			// tile boundary.
			posX &= ~0xff;
		}
		if (shiftY != 0) {
			posY += shiftY;
			posY &= ~0xff;
		}
	}
	
	/**
	 * Zero leaves the facing unchanged.
	 */
	final void facing(int dir) {
		if (dir < 0) {
			setFlag(0x80000001);
			return;
		}
		if (dir > 0)
			clearFlag(0x80000001);
	}
	
	final int facingSign() {
		if (hasFlag(0x80000001)) return -1;
		return 1;
	}
}
