/*
 * Drives the player sprite as a state machine over the shared GameScreen. Each tick update()
 * checks the fall-out and timers, lets updateState run the handler for the current state, applies
 * any new animation, resolves tile and sprite collisions, moves and integrates velocity, then
 * recenters the camera through applyCamera. Handlers read keys and tile flags and switch states
 * through setState, which resets the per-state collision bits and camera default and picks the
 * next animation in nextAction for update to apply. Damage enters through knockBack, which moves
 * into hurt state 5 when the hit counts and the player is not landing in state 6. Many fields are
 * static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player-controlled sprite: per-state input handling, camera tracking and drawing.
 */
public final class Player2 extends Sprite2 {

    /**
     * Per-tick collision mode bits read by update: 1 checks blockedAhead, 2 blockedBehind, 4
     * deadly tiles and springs, 8 collisions with other sprites, and 0x10 moves by raw addition
     * instead of moveBy. setState resets it to 8 before adding the state's own bits.
     */
    static int collisionFlags;

    /**
     * Four-value box buffers filled by getBox(1, ...): kickStartBox once when kick state 11
     * starts, the others on every tick of the roll, lean, swing and kick states.
     */
    static short[] kickStartBox;
    static short[] rollBox;
    static short[] leanBox;
    static short[] swingBox;
    static short[] kickBox;

    static boolean hitFlag;
    /**
     * update clears contact, pending and lastTarget at the end of every tick; target and carried
     * persist until a state change or a hook release drops them, and mount is the sprite grabHook
     * places over the player.
     */
    static Sprite2 target, contact, pending, carried, mount, lastTarget;
    static boolean stunned;
    /**
     * Pressing key 1024 with slow motion off spends all charges at once; pressing it again turns
     * slow motion off without refunding them.
     */
    static int slowMotionCharges;

    /**
     * score is tested for 0, 5 and 10 by the run, dash and slide handlers; defaultCamera supplies
     * the camera bytes that a pending command leaves out and is reset to 0x060D by every setState.
     */
    static int score, defaultCamera;
    /**
     * Set by handleAir during flight and cleared by setState; checkAirCollisions lands the player
     * only while it is set.
     */
    static boolean airborne;

    /**
     * Ticks of protection after a hit; while the value is positive, knockBack ignores every
     * attacker except the player itself. update counts it down.
     */
    static int invulnTimer;

    /**
     * One-shot camera command that applyCamera zeroes after use. The low byte sets the vertical
     * offset, the middle byte the horizontal lead, and the high byte the mode: bit 0x1000000 holds
     * the view on cameraTargetX, a high byte of exactly 0x02 takes cameraTargetY, and bit
     * 0x80000000 caps the target y at cameraTargetY. Its top bit also arms the fall-out check in
     * update.
     */
    static int pendingCommand;
    /**
     * -1 when off. While positive it counts down each tick, and a press of key 16384 before it
     * runs out ends it and sets flag 0x40800000.
     */
    static int dashTimer;
    /**
     * Optional horizontal camera anchors. While either one is set (and practice mode is off),
     * applyCamera centers the view between it and the player. update clears them after the camera
     * runs, so only anchors set since the last tick count.
     */
    static Sprite2 leftSensor;
    static Sprite2 rightSensor;
    /**
     * Cleared each tick. A non-null routeTarget makes checkAirCollisions stop at once, and in
     * update's sprite collision an attackTarget in state 15 is passed through.
     */
    static Sprite2 routeTarget;
    static Sprite2 attackTarget;

    static {
        kickStartBox = new short[4];
        rollBox = new short[4];
        leanBox = new short[4];
        swingBox = new short[4];
        kickBox = new short[4];
    }

    final void reset() {
        // handleIdle runs before setState(0), so any state its input picks is overridden.
        // setAction and applyCamera then put the idle animation and the camera in place
        // immediately instead of on the next update.
        energy = 60;
        dashTimer = -1;
        target = null;
        lastTarget = null;
        routeTarget = null;
        leftSensor = null;
        rightSensor = null;
        pendingCommand = 0;
        super.reset();
        handleIdle();

        setState(0);
        setAction(nextAction);

        applyCamera();

    }

    final void updateState() {
        // States 3 and any unlisted value do nothing here. Handlers change state through setState
        // and the animation through nextAction, which update applies after this returns.
        stateTicks++;

        switch (state) {
            case 0:
                handleIdle();
                break;
            case 18:
                handleDash();
                break;
            case 1:
                handleRun();
                break;

            case 2:
                handleAir();
                break;

            case 9:
                handleRoll();
                break;

            case 8:
                // In state 8, entered with collision off, both links are dropped once the
                // animation flag 0x48000000 is up. From frame 8 on, the carried sprite becomes the
                // target. Nothing in this case leaves the state.
                if (hasFlag(0x48000000)) {
                    carried = null;
                    target = null;
                } else if (frameIndex >= 8) {
                    target = carried;
                }
                break;

            case 13:
                handleCrouch();
                break;

            case 14:
                handleJump();
                break;

            case 15:
                handleFall();
                break;

            case 7:
                handleHook();
                break;

            case 5:
                handleHurt();
                break;

            case 12:
                handleLean();
                break;

            case 10:
                handleSwing();
                break;

            case 11:
                handleKick();
                break;

            case 16:
                handleGuard();
                break;

            case 6:
                // Landing state 6 still accepts idle input. When its animation finishes it returns
                // to idle, or to running on level 3.
                handleIdle();
                if (hasFlag(0x48000000)) {
                    if (CMidlet.game.currentLevel != 3) {
                        setState(0);
                    } else {
                        setState(1);
                    }
                }
                break;

            case 17:
                handleBlock();
                break;

            case 4:
                handleSlide();
                break;

        }
    }

    /**
     * Transitions the player to a new state and sets up its animation and flags.
     *
     * @param state The new state to transition to.
     */
    final void setState(int state) {
        // Every state change starts from the same baseline: airborne off, tick count zero, only
        // sprite collision (bit 8), flag 0x44000000 on, 0x80000040 off and the default camera.
        // Each case then adds its own settings. Most cases only pick nextAction, which update
        // applies later; cases 14 and 17 apply it at once with setAction.
        CMidlet.game.quit(false);
        airborne = false;
        this.state = state;
        stateTicks = 0;
        collisionFlags = 8;
        setFlag(0x44000000);
        clearFlag(0x80000040);
        // For 0x060D, low byte 13 puts the target y (13 - 8) * 18 = 90 px above the player. Middle
        // byte 6 gives a lead of ((0x600 - 2048) >> 8) * 15 = -30, so the view centers 30 px to
        // the right when 0x80000001 is clear, and 30 px to the left when it is set.
        defaultCamera = 0x060D;
        switch (state) {
            case 0:
                CMidlet.game.mapReady = true;
                clearFlag(0x44000000);
                nextAction = 5;
                collisionFlags |= 6;
                return;

            case 2:
                {
                    collisionFlags |= 1;
                    // Stores the take-off height, in whole pixels, in variable 8194.
                    writeVar((short) 8194, posY >> 8);
                    clearFlag(0x41000000);
                    int route;
                    // findRoute as shown always returns -1, so this always takes nextAction 8. A
                    // non-negative route would place the player at that x minus variable 8214 and
                    // use action 9. Any other negative result except -3 keeps the current action.
                    if ((route = findRoute()) != -1 && route != -3) {
                        if (route < 0) {
                            break;
                        } else {
                            posX = (route - readVar((short) 8214)) << 8;
                            nextAction = 9;
                            return;
                        }

                    }
                    nextAction = 8;
                    return;
                }

            case 1:
                nextAction = 0;
                clearFlag(0x44000000);
                clearFlag(0x40010000);
                collisionFlags |= 5;
                return;

            case 18:
                nextAction = 3;
                clearFlag(0x44000000);
                return;

            case 8:
                // Counts the entry in stats[2] and turns all collision off; break leaves
                // nextAction as it was.
                CMidlet.game.stats[2]++;
                collisionFlags = 0;
                break;
            case 9:
                nextAction = 18;
                return;

            case 13:
                nextAction = 39;
                return;

            case 14:
                nextAction = 40;
                setAction(nextAction);
                return;

            case 15:
                nextAction = 41;
                return;

            case 7:
                grabHook(true);
                collisionFlags = 0;
                return;

            case 5:
                collisionFlags |= 2;
                // The hurt state grants 15 ticks of invulnerability by itself; knockBack picks the
                // animation before calling here.
                invulnTimer = 15;
                return;

            case 6:
                {
                    // Drops the 8 fractional bits of y so the landing sits on a whole pixel.
                    posY &= 0xffff00;
                    nextAction = 14;
                    return;
                }

            case 12:
                nextAction = 31;
                return;

            case 10:
                nextAction = 22;
                return;

            case 11:
                {
                    // Records the box at the moment the kick starts, separate from kickBox, which
                    // handleKick refills every tick.
                    getBox(1, kickStartBox);
                    nextAction = 27;
                    return;
                }

            case 16:
                nextAction = 43;
                clearFlag(0x44000000);
                return;
            case 17:
                nextAction = 42;
                setAction(nextAction);
                return;
            case 4:
                nextAction = 26;
                clearFlag(0x44000000);
                return;
        }
    }

    final void update() {
        // Fall-out check: with a trigger active or the top command bit set, a living player more
        // than 359 px below the top of the view loses all energy. Passing itself as attacker gets
        // past invulnerability.
        if ((CMidlet.game.activeTrigger >= 0 || (pendingCommand & 0x80000000) != 0)
                && (posY >> 8) > (CMidlet.game.viewY + 359) && energy > 0) {
            knockBack(this, energy);
        }

        if (invulnTimer > 0) {
            invulnTimer--;
        }

        if (dashTimer > 0) {
            dashTimer--;
            if (CMidlet.game.keyJustPressed(16384)) {
                dashTimer = -1;
                setFlag(0x40800000);
            }
        }

        // Facing is sampled before the handlers run, so a turn alone can re-apply the animation
        // below.
        boolean wasFacing = hasFlag(0x80000001);
        // Handlers keep the current animation unless they write nextAction.
        nextAction = action;
        if (CMidlet.game.keyJustPressed(1024)) {
            if (CMidlet.game.slowMotionOn) {
                CMidlet.game.setSlowMotion(false);
            } else if (slowMotionCharges > 0) {
                slowMotionCharges = 0;
                CMidlet.game.setSlowMotion(true);
            }
        }
        updateState();
        // Re-applies the animation when the action changed. It also does so when the facing change
        // disagrees with flag 0x40040000: a turn with the flag clear, or no turn with the flag
        // set.
        if (nextAction != action
                || ((wasFacing ^ hasFlag(0x80000001)) != hasFlag(0x40040000))) {
            setAction(nextAction);
        }

        int hitWall = 0;
        // Tile flags are refreshed once here for all three tile checks.
        if ((collisionFlags & 7) != 0) {
            CMidlet.game.refreshTileFlags(0);
            if (((collisionFlags & 1) != 0) && blockedAhead) {
                // hitWall zeroes the horizontal part of moveBy below and decides which sprite gets
                // pushed in a sprite collision.
                hitWall = 1;
            }
            if (((collisionFlags & 2) != 0) && blockedBehind) {
                hitWall = 1;
            }
            if ((collisionFlags & 4) != 0) {
                if (deadly) {
                    knockBack(this, energy);
                    setAction(7);
                } else if (onFloor && onSpring && !floorMid) {
                    facing(springDir);
                    posX = springX;
                    posY = springY;
                    setAction(nextAction);
                }
            }
        }
        if ((collisionFlags & 8) != 0) {
            // The probe direction is the whole-pixel part of velX. When that is zero, it is 1 with
            // 0x80000001 clear and -1 with it set.
            int dir = velX >> 8;
            if (dir == 0) {
                dir = hasFlag(0x80000001) ? -1 : 1;
            }
            Sprite2 hit;
            if ((hit = findCollider(dir)) != null
                    && (attackTarget == null || hit != attackTarget || attackTarget.state != 15)) {
                // When blocked by a wall, the player stays and the other sprite is placed against
                // it; otherwise the player is placed against the other sprite. Either way,
                // horizontal movement is cancelled for this tick.
                if (hitWall != 0) {
                    hit.posX = hit.getOffsetTo(this);
                } else {
                    posX = getOffsetTo(hit);
                }
                hitWall = 1;
            }
        }
        if ((velX != 0) || (velY != 0)) {
            if ((collisionFlags & 0x10) == 0) {
                // hitWall zeroes only x, so vertical motion continues against a wall.
                moveBy((hitWall != 0) ? 0 : velX, velY);
            } else {
                posX += velX;
                posY += velY;
            }
        }
        // Acceleration is added after the move, so a change made this tick takes effect on the
        // next.
        velX += accelX;
        velY += accelY;
        // The camera runs before the per-tick links are cleared, so sensors set since the previous
        // tick still shape it.
        applyCamera();
        contact = null;
        pending = null;
        leftSensor = null;
        rightSensor = null;
        lastTarget = null;
        routeTarget = null;
        attackTarget = null;
    }

    final void applyCamera() {
        // While hooked (state 7), the command becomes 0x3000000 and the sensors are ignored. Bit
        // 0x1000000 makes peekX equal the player's x minus cameraTargetX, so the view centers
        // exactly on cameraTargetX. The high byte is not exactly 0x02, so y keeps the default 90
        // px offset.
        if (state == 7) {
            pendingCommand = 0x3000000;
            leftSensor = null;
            rightSensor = null;
        }
        int high = pendingCommand & 0xff000000;
        int cmd;
        // missing low/middle bytes of the pending command fall back to defaultCamera
        if ((pendingCommand == 0) || !(high == 0)) {
            cmd = high | (((pendingCommand & 255) != 0 ? pendingCommand : defaultCamera) & 255);
            cmd |= ((pendingCommand & 0xff00) != 0 ? pendingCommand : defaultCamera) & 0xff00;
        } else {
            // A command without a mode byte is used whole, so its unset bytes stay zero rather
            // than falling back to defaultCamera.
            cmd = pendingCommand;
        }
        int ty;
        if ((cmd & 0xff000000) == 0x2000000) {
            ty = CMidlet.game.cameraTargetY;
        } else {
            // Each step of the low byte away from 8 moves the target y by 18 px. Below 8 the
            // target lies below the player; for example, 5 gives 54 px below.
            ty = ((posY >> 8) - (((cmd & 255) - 8) * 18));
            // Bit 0x80000000 keeps whichever of the two targets is higher on screen.
            if (((cmd & 0x80000000) != 0) && (CMidlet.game.cameraTargetY < ty)) {
                ty = CMidlet.game.cameraTargetY;
            }
        }
        if (!(leftSensor != null || rightSensor != null) || CMidlet.game.practiceMode) {
            int peekX;
            if ((cmd & 0x1000000) != 0) {
                peekX = ((posX >> 8) - CMidlet.game.cameraTargetX);
            } else {
                // A middle byte of 8 means no lead; each step away from 8 shifts the view by 15
                // px.
                peekX = ((((cmd & 0xff00) - 2048) >> 8) * 15);
            }
            // Only a lead taken from defaultCamera mirrors with facing; an explicit middle byte is
            // absolute.
            if (((cmd & 0x1000000) == 0) && ((pendingCommand & 0xff00) == 0) && hasFlag(0x80000001)) {
                peekX = -peekX;
            }
            CMidlet.game.centerCamera((posX >> 8) - peekX, ty);
        } else {
            int centerX;
            if (leftSensor == null) {
                // (a + b) >> 9 averages two 8.8 positions and converts the result to pixels, so
                // the view centers halfway between the player and the one sensor. With both
                // sensors set, it stays on the player.
                centerX = (rightSensor.posX + posX) >> 9;
            } else if (rightSensor == null) {
                centerX = (leftSensor.posX + posX) >> 9;
            } else {
                centerX = posX >> 8;
            }
            CMidlet.game.centerCamera(centerX, ty);
        }

        pendingCommand = 0;
    }

    final void handleCrouch() {
        // Crouch state 13 waits for the animation flag, then moves to landing state 6.
        if (hasFlag(0x48000000)) {
            setState(6);
            return;
        }
    }

    final void handleDash() {
        CMidlet.game.refreshTileFlags(0);
        // Dash state 18 falls back to running when score is 0, jumps on key 1 and stops when the
        // facing direction key is released.
        if (score == 0) {
            setState(1);
            return;
        }
        if (CMidlet.game.keyJustPressed(1)) {
            clearFlag(0x40001000);
            setState(2);
            return;
        }
        if (!CMidlet.game.keyHeld(directionKey(true))) {
            setState(0);
        }
    }

    final void handleGuard() {
        // Guard state 16 only refreshes tile flags; nothing here leaves it.
        CMidlet.game.refreshTileFlags(0);
    }

    final void handleSlide() {
        CMidlet.game.refreshTileFlags(0);
        // Positions are 8.8 fixed point, so the windows are x 65-75, 145-156 and 225-240 px. From
        // the first window only the right key (8) jumps, from the middle either key does, and from
        // the last only the left key (4). Each jump faces the pressed side.
        if ((posX >= 16640) && (posX <= 19200)) {
            if (CMidlet.game.keyJustPressed(8)) {
                setState(14);
                facing(1);
                return;
            }
        } else if ((posX >= 37120) && (posX <= 39936)) {
            if (CMidlet.game.keyJustPressed(4)) {
                setState(14);
                facing(-1);
                return;
            }
            if (CMidlet.game.keyJustPressed(8)) {
                setState(14);
                facing(1);
                return;
            }
        } else if ((posX >= 57600) && (posX <= 61440)) {
            if (CMidlet.game.keyJustPressed(4)) {
                setState(14);
                facing(-1);
                return;
            }
        }
        if (score == 10) {
            // At score 10 the slide pushes up 6 px per tick (negative y is up), set afresh on
            // every tick.
            velY = -1536;
        }
    }

    final void handleJump() {
        // Jump state 14 chains to fall state 15 and then to slide state 4, each step on the
        // animation flag.
        if (hasFlag(0x48000000)) {
            setState(15);
            return;
        }
    }

    final void handleFall() {
        if (hasFlag(0x48000000)) {
            setState(4);
        }
    }

    final void handleBlock() {
        // Block state 17 acts only on a press of key 32 or 64. At that moment it returns to idle
        // when inRange is false.
        if (!(CMidlet.game.keyJustPressed(32) || CMidlet.game.keyJustPressed(64)))
        {
            return;
        }
        if (!inRange) {
            setState(0);
        }
    }

    final void handleIdle() {
        // Idle input depends on the level; level 2 and any unlisted level read no keys. Left is
        // key 4 and right is key 8, each starting a run facing that way.
        CMidlet.game.refreshTileFlags(0);
        switch (CMidlet.game.currentLevel) {

            case 0:
                // On level 0, left works only beyond x 215 px (0xD700) and right only before 929
                // px (0x3A100). A run that stopped at handleRun's outer stops of 209 or 929 px
                // therefore cannot continue outward.
                if (CMidlet.game.keyJustPressed(4) && (posX > 0xD700)) {
                    setState(1);
                    facing(-1);
                    return;
                }
                if (CMidlet.game.keyJustPressed(8) && (posX < 0x3A100)) {
                    setState(1);
                    facing(1);
                    return;
                }
                return;
            case 1:
                // Level 1 lowers the left limit to 41 px (0x2900), which is also a stop point in
                // handleRun.
                if (CMidlet.game.keyJustPressed(4) && (posX > 0x2900)) {
                    setState(1);
                    facing(-1);
                    return;
                }
                if (CMidlet.game.keyJustPressed(8) && (posX < 0x3A100)) {
                    setState(1);
                    facing(1);
                    return;
                }
                return;

            case 3:
                if (CMidlet.game.keyJustPressed(4)) {
                    setState(1);
                    facing(-1);
                    return;
                }
                if (CMidlet.game.keyJustPressed(8)) {
                    setState(1);
                    facing(1);
                    return;
                }
                if (CMidlet.game.keyJustPressed(1)) {
                    clearFlag(0x40001000);
                    setState(2);
                    return;
                }
                return;

            case 4:
                if (CMidlet.game.keyJustPressed(4)) {
                    setState(1);
                    facing(-1);
                    return;
                }
                if (CMidlet.game.keyJustPressed(8)) {
                    setState(1);
                    facing(1);
                    return;
                }
                // On level 4, standing at a pole starts slide state 4.
                if (atPole) {
                    setState(4);
                } else {
                    return;
                }
                return;

            case 5:
                if (CMidlet.game.keyJustPressed(4)) {
                    setState(1);
                    facing(-1);
                    return;
                }
                if (CMidlet.game.keyJustPressed(8)) {
                    setState(1);
                    facing(1);
                    return;
                }
                if (CMidlet.game.keyJustPressed(1)) {
                    clearFlag(0x40001000);
                    setState(2);
                    return;
                }
                // Each level-5 action needs both its key and the matching zone flag from Sprite2.
                if (CMidlet.game.keyJustPressed(16384) && Sprite2.rollZone) {
                    setState(9);
                    return;
                }
                if (CMidlet.game.keyJustPressed(1024) && Sprite2.swingZone) {
                    setState(10);
                    return;
                }
                if (CMidlet.game.keyJustPressed(64) && Sprite2.kickZone) {
                    setState(11);
                }
                if (CMidlet.game.keyJustPressed(32) && Sprite2.leanZone) {
                    setState(12);
                    return;
                }
                return;
            case 6:
                // Level 6 only blocks: key 32 faces left, key 64 faces right.
                if (CMidlet.game.keyJustPressed(32)) {
                    setState(17);
                    facing(-1);
                    return;
                }
                if (CMidlet.game.keyJustPressed(64)) {
                    setState(17);
                    facing(1);
                    return;
                }
                return;
        }
    }

    final void handleRoll()
    {
        // Each of the roll, lean, swing and kick states refreshes its box every tick. A second
        // press of its key returns to idle, but only while the box does not overlap the camera
        // target.
        getBox(1, rollBox);
        if (!overlaps(CMidlet.game.cameraTarget)) {
            if (CMidlet.game.keyJustPressed(16384))
            {
                setState(0);
            }
        }
    }

    final void handleLean()
    {
        getBox(1, leanBox);
        if (!overlaps(CMidlet.game.cameraTarget)) {
            if (CMidlet.game.keyJustPressed(32))
            {
                setState(0);
            }
        }
    }

    final void handleHook()
    {
        short hookState;
        // Variable 8199 holds the prompt state: grabHook writes 0, a press writes 1 for the key
        // stored in 8195 and -1 for any other key, and releaseHook writes -3. While the value is
        // not negative, every key press is judged again, so the last press before the animation
        // ends decides.
        if ((hookState = readVar((short) 8199)) >= 0 && CMidlet.game.anyKeyPressed()) {
            mount.clearFlag(0x40000100);
            if (CMidlet.game.keyJustPressed(readVar((short) 8195))) {
                writeVar((short) 8199, 1);
            } else {
                writeVar((short) 8199, -1);
            }
        }
        // At each animation end, -2 releases without penalty. A value of 1 rearms the prompt and
        // advances to the next action. Any other value releases with the drop penalty.
        if (hasFlag(0x48000000)) {
            if ((hookState = readVar((short) 8199)) == -2)
            {
                releaseHook(false);
                return;
            }
            if (hookState == 1)
            {
                grabHook(false);
                nextFrame();
            } else {
                releaseHook(true);
                return;
            }
        }
    }

    final void releaseHook(boolean drop) {
        // With drop, the carried sprite is flagged and the player takes 4 damage from it.
        // invulnTimer is cleared first so that invulnerability cannot block this hit.
        if (drop) {
            carried.setFlag(0x40001000);
        }
        CMidlet.game.lockInput(10);
        if (drop) {
            invulnTimer = 0;
            knockBack(carried, 4);
        }
        carried = null;
        target = null;

        writeVar((short) 8199, -3);
        mount.clearFlag(0x40000100);
        CMidlet.game.setSlowMotion(false);
    }

    final void grabHook(boolean fromHand) {
        // Entering the hook (fromHand) locks input for 15 and asks for key 16384. A repeat grab
        // asks for the facing direction key when randomBetween(0, 1) yields 0, and for 16384
        // otherwise.
        if (fromHand) {
            mount.clearFlag(0x40000100);
            CMidlet.game.lockInput(15);
        } else {
            mount.setFlag(0x40000100);
        }
        mount.posX = posX;
        // The mount is placed 64 px (16384 in 8.8) above the player.
        mount.posY = posY - 16384;
        writeVar((short) 8195, ((fromHand ? 1 : CMidlet.game.randomBetween(0, 1)) == 0) ? directionKey(true) : 16384);
        writeVar((short) 8199, 0);
    }

    final void nextFrame() {
        // Steps to the following action id immediately, rather than waiting for update to apply
        // it.
        stateTicks = 0;
        nextAction++;
        setAction(nextAction);
    }

    final void handleRun()
    {
        CMidlet.game.refreshTileFlags(0);
        // Running re-enables the ahead and tile-hazard checks (bits 1 and 4) on every tick.
        collisionFlags |= 5;
        switch (CMidlet.game.currentLevel) {
            case 0:
            {
                // On level 0 a run stops only when x equals one of these values exactly: 209, 449,
                // 689 or 929 px, each 240 px apart. A step that passes over one does not stop
                // there.
                if ((posX == 0xD100) || (posX == 0x1C100) || (posX == 0x2B100) || (posX == 0x3A100)) {
                    setState(0);
                    return;
                }
                return;
            }
            case 1:
            {
                // Level 1 adds a stop at 41 px (10496).
                if ((posX == 0xD100) || (posX == 0x1C100) || (posX == 0x2B100) || (posX == 0x3A100) || (posX == 10496)) {
                    setState(0);
                    return;
                }
                return;
            }

            case 3:
            {
                // On levels 3 to 6, the run lasts only while the facing direction key is held.
                if (!CMidlet.game.keyHeld(directionKey(true))) {
                    setState(0);
                    return;
                }
                if (CMidlet.game.keyJustPressed(1))
                {
                    clearFlag(0x40001000);
                    setState(2);
                    return;
                }
                // Level 3 turns a run into a dash at score 10; level 5 does so at score 5.
                if (score == 10)
                {
                    setState(18);
                    return;
                } else {
                    return;
                }

            }
            case 4:
            {
                if (!CMidlet.game.keyHeld(directionKey(true))) {
                    setState(0);
                    return;
                }
                if (atPole) {
                    setState(4);
                } else {
                    return;
                }
                return;
            }
            case 5:
            {
                if (!CMidlet.game.keyHeld(directionKey(true))) {
                    setState(0);
                    return;
                }
                if (score == 5)
                {
                    setState(18);
                    return;
                } else {
                    return;
                }

            }
            case 6:
            {
                if (!CMidlet.game.keyHeld(directionKey(true))) {
                    setState(0);
                    return;
                }
                return;
            }
        }

    }

    final void handleAir()
    {
        switch (action) {

            // Actions 8 and 9 are take-offs. When the animation flag rises, they go to 10 and 11
            // respectively and the flight tick count restarts from zero.
            case 8:
            case 9:
            {
                CMidlet.game.refreshTileFlags(0);
                if (hasFlag(0x48000000))
                {
                    nextAction = (action == 8) ? 10 : 11;
                    collisionFlags |= 1;
                    stateTicks = 0;
                    airborne = true;
                    return;
                }
                break;
            }

            case 10:
            case 11:
            case 13:
            case 17:
                airborne = true;
                // checkAirCollisions returns true when it has already handled the tick.
                if (checkAirCollisions()) {
                    return;
                }
                if (!stunned) {
                    // Holding key 1 or diagonalKey(true) at a pole while not falling skips the
                    // input buffering below.
                    if (CMidlet.game.keyHeld(1 | diagonalKey(true)) && atPole && (velY <= 0)) {
                        return;
                    }
                    if (CMidlet.game.keyJustPressed(0x20 | 0x40 | 1)) {
                        // A press on mask 0x20 | 0x40 | 1 during flight is remembered in flag
                        // 0x41000000. setState(2) clears that flag, and the wall check in
                        // checkAirCollisions reads it.
                        setFlag(0x41000000);
                    }
                }
                break;

            default:
                break;
        }
    }

    final int findRoute()
    {
        // With no route found, setState(2) always uses the plain take-off, action 8.
        return -1;
    }

    final int directionKey(boolean forward) {
        // Gives key 8 when forward matches a clear 0x80000001 flag and key 4 otherwise; the
        // handlers pair key 4 with facing(-1) and key 8 with facing(1).
        if (forward ^ hasFlag(0x80000001)) {
            return 8;
        } else {
            return 4;
        }
    }

    final int diagonalKey(boolean forward) {
        // diagonalKey(true) gives 64 with 0x80000001 clear and 32 with it set; passing false swaps
        // them.
        if (forward != hasFlag(0x80000001))
        {
            return 64;
        } else {
            return 32;
        }
    }

    final boolean checkAirCollisions()
    {
        this.setFlag(0x40004000);
        this.clearFlag(0x40004000);
        // Checks run in priority order, and the first one that handles the tick returns true: a
        // route or repeat target, a deadly tile, a ladder, a wall, then landing.
        if (routeTarget != null) {
            return true;
        }
        if (lastTarget != null && lastTarget == target) {
            return true;
        }
        CMidlet.game.refreshTileFlags(0);
        if (deadly)
        {
            knockBack(this, energy);
            nextAction = 7;
            return true;
        }
        // A ladder catches the player only after 5 ticks of flight and while falling slower than
        // 32 px per tick (8192 in 8.8).
        if (onLadder && (stateTicks > 5) && velY < 8192) {
            mount.clearFlag(0x40000100);
            posX = ladderX;
            posY = ladderY;
            return true;
        }
        if (blockedAhead)
        {
            velX = 0;
            // Against a wall, horizontal speed stops. With a buffered or fresh jump press and flag
            // 0x40000400, the tick ends early only if hitCeiling is set.
            if (!stunned && velY < 8192 && hasFlag(0x40000400) && (CMidlet.game.keyJustPressed(1 | diagonalKey(false)) || hasFlag(0x41000000))) {
                if (hitCeiling) {
                    return true;
                }
            }
        }
        if (airborne && onFloor) {
            // Landing on a spring edge (no floor both ahead and mid, or none behind) while slow
            // enough snaps the player to the spring instead of entering landing state 6.
            if (onSpring && ((!floorAhead && !floorMid) || !floorBehind)
                    && velY < 8192) {
                posX = springX;
                posY = springY;
                facing(springDir);
                clearFlag(0x40008000);
            } else {
                setState(6);
            }
            return true;
        }
        // Hitting a ceiling while rising cancels the upward speed, and the fall then proceeds
        // normally.
        if (blockedOverhead && (velY < 0)) {
            velY = 0;
        }
        return false;
    }

    /**
     * Applies damage to the player.
     *
     * @param attacker the sprite causing the hit
     * @param power    the amount of energy to take away
     * @return true if a positive power was applied
     */
    final boolean knockBack(Sprite2 attacker, int power) {
        // Dead players are ignored, and so are invulnerable ones unless the hit is self-inflicted.
        if (energy <= 0) {
            return false;
        }
        int stunnedNow = 0;
        if (invulnTimer > 0 && attacker != this) {
            return false;
        }
        // While landing (state 6), a hit costs nothing and leaves the state unchanged. The return
        // value still follows power > 0.
        if (state == 6) {
            stunnedNow = 1;
        } else if (power > 0) {
            // Example: energy 60 and power 4 leave 56 plus 15 ticks of invulnerability. A power
            // larger than the remaining energy clamps energy to 0.
            invulnTimer = 15;
            if ((energy -= power) < 0) {
                energy = 0;
            }
            CMidlet.game.needRedraw = true;
            CMidlet.game.damageMarker.setFlag(0x40004000);
        }
        nextAction = action;
        if (energy > 0) {
            if (stunnedNow == 1) {
                if (power > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // a hit on the way up, before handleAir sets airborne, is a hit in the air too
                if (airborne || state == 2) {
                    nextAction = 37;
                } else {
                    // Ground hits pick action 36 only when hitFlag is set and stunned is false;
                    // every other combination gives 35.
                    nextAction = (!hitFlag | stunned) ? 35 : 36;
                    collisionFlags |= 4;
                }
            }
        } else {
            // A fatal hit starts death action 7 only on the ground. In the air the current action
            // stays, and handleHurt starts 7 on landing.
            if (!airborne) {
                nextAction = 7;
            }
            setFlag(0x42000000);
        }
        if (energy <= 0) {
            // A fatal hit hands the action to moveWithOffset with variable 8223 instead of
            // setAction.
            moveWithOffset(nextAction, (short) -1, (short) 8223);
        } else {
            setAction(nextAction);
        }
        target = null;
        // setState clears airborne, so the value is saved and restored around the switch to hurt
        // state 5.
        boolean savedFlag = airborne;
        setState(5);
        airborne = savedFlag;
        CMidlet.game.mapReady = true;
        return power > 0;

    }

    final void handleSwing() {
        this.getBox(1, swingBox);
        if (!this.overlaps(CMidlet.game.cameraTarget)) {
            if (CMidlet.game.keyJustPressed(1024)) {
                setState(0);
                return;
            }
        }
    }

    final void handleKick() {
        this.getBox(1, kickBox);
        if (!this.overlaps(CMidlet.game.cameraTarget)) {
            if (CMidlet.game.keyJustPressed(64)) {
                setState(0);
                return;
            }
        }
    }

    final void handleHurt()
    {
        // Keeps the behind-wall check on throughout the hurt state.
        collisionFlags |= 2;
        boolean animationDone = hasFlag(0x48000000);
        switch (action) {
            // Ground knock-backs (35, 36) wait for their animation, then return to idle.
            case 35:
            case 36:

                if (animationDone) {
                    setState(0);
                }
                return;
            case 37:
                // In air knock-back 37, landing alive goes to state 6 and landing dead starts
                // death action 7. After 4 ticks in the air, the usual air collisions apply.
                CMidlet.game.refreshTileFlags(0);
                if (onFloor)
                {
                    if (energy > 0) {
                        setState(6);
                        return;
                    }
                    nextAction = 7;
                    return;
                }
                if (energy > 0 && stateTicks > 4) {
                    if (checkAirCollisions()) {
                        return;
                    }
                }
                break;

            case 38:
                return;

            default:
                // Every other action, death action 7 included, is the dead path: horizontal motion
                // stops and the body falls until it lands.
                accelX = 0;
                velX = 0;
                if (velY > 0) {
                    CMidlet.game.refreshTileFlags(0);
                    if (onFloor) {
                        velY = 0;
                        accelY = 0;
                        nextAction = 7;
                        // dead in the air, the death animation starts on landing: so does the count to 30 below
                        if (action != 7) {
                            stateTicks = 0;
                        }

                    }
                }
                // Input is locked for 24 once, on the tick the count reaches 30 with the animation
                // flag up.
                if (animationDone && stateTicks == 30) {
                    CMidlet.game.lockInput(24);
                }
                // Each tick requests camera mode 0x3000000, which holds the view on cameraTargetX.
                pendingCommand |= 0x3000000;
        }
    }

    final void paint(Graphics g) {

        boolean offPath;

        // When no trigger is active or pathIndex is negative, the sprite is drawn 6 px higher
        // (1536 in 8.8). y is restored afterwards, so only the drawing moves.
        if ((offPath = (CMidlet.game.activeTrigger < 0 || pathIndex < 0))) {
            posY -= 1536;
        }
        Sprite sprite;
        // The top 10 bits of the 16-bit group entry (mask 0xFFC0, shift 6) give the frame number
        // for the current action and frame.
        int frame = ((sprite = CMidlet.game.sprites[animSet]).groupIndices[action][frameIndex] & 65472) >> 6;
        setSpriteTile(CMidlet.game.mainSpriteIndex[4], 0);

        sprite.drawSprite(frame, (posX >> 8) - CMidlet.game.viewX, (posY >> 8) - CMidlet.game.viewY, hasFlag(0x80000001));

        if (offPath) {
            posY += 1536;
        }

    }
}
