/*
 * Runs the game on its own thread: run loads the shared sprite data from one resource, loads level
 * 0, then calls tick about every 50 ms with at least a 5 ms sleep between calls. Each tick takes
 * the keys latched by the key callbacks and loads any pending level. It then feeds the keys to a
 * menu screen, pages the open text box, or advances play. Finally it renders the whole frame into
 * an off-screen image that paint only copies. All state is static and shared with Sprite2, Player2
 * and MessageScreen. Actors come from a fixed pool whose active slots form a singly linked list,
 * and level entities become actors only while they are near the view.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen Canvas: loads the data, runs the tick loop, reads the keys,
 * holds the current level with its actors and draws it.
 */
public final class GameScreen extends Canvas implements Runnable {

    /**
     * Size of the actor pool. Slot 0 holds the player and allocSprite searches from 1, so at most
     * 31 other actors exist at once.
     */
    static final int POOL = 32;
    /**
     * Target tick length in milliseconds; run sleeps for whatever part of it the tick did not use.
     */
    static final int TICK = 50;
    /**
     * Height of the map view in pixels; the remaining 25 rows of the 320-pixel screen hold the HUD
     * drawn below it.
     */
    static final int VIEW_H = 295;

    // key bits: 1 up, 2 down, 4 left, 8 right, 32 key 1, 64 key 3, 1024 key 0, 16384 fire, 4096 / 8192 soft keys
    static final int KEY_OK = 4096 | 16384;
    /**
     * The right soft key alone backs out of a screen.
     */
    static final int KEY_BACK = 8192;

    /**
     * Stream used by the read helpers. loadData and loadLevel each open a fresh resource here and
     * close it when done, so the helpers only work during those loads.
     */
    static DataInputStream dataIn;
    static Graphics screenGraphics;
    /**
     * Back buffer. draw renders a whole frame here and paint only copies it, so the display never
     * shows a half-drawn frame.
     */
    static Image screenImage;
    /**
     * Cached HUD strip, repainted only when needRedraw is set.
     */
    static Image hudImage;
    /**
     * Cached render of the tile layers. It is redrawn only when the view origin differs from mapX
     * and mapY or viewChanged is set.
     */
    static Image mapImage;
    /**
     * View origin that mapImage was last drawn for.
     */
    static int mapX;
    static int mapY;
    static Random random = new Random();
    static boolean running;

    /**
     * One sheet per entry of the data file; frames holds the built images of non-tileset sheets
     * and stays null for tileset entries.
     */
    static SpriteSheet[] spriteSets;
    static Image[][] frames;
    static Sprite[] sprites;
    /**
     * Three parallel tables of equal length, read back to back from the data file and indexed by
     * the same number.
     */
    static byte[] mainSpriteIndex;
    static byte[] kindSpeeds;
    static byte[] kindFlags;
    static MessageScreen messageScreen;

    // level
    static int currentLevel = -1;
    /**
     * -1 means no level is waiting. tick consumes it first, so a level never reloads in the middle
     * of an update.
     */
    static int pendingLevel = -1;
    /**
     * Three layers. Each is a row-major byte grid with one byte per 16-pixel tile. drawMap paints
     * layers 0 and 1, while layer 2's size bounds the camera.
     */
    static byte[][] layerTiles = new byte[3][];
    static int[] layerWidths = new int[3];
    static int[] layerHeights = new int[3];
    static int[] mapWidthPx = new int[3];
    static int[] mapHeightPx = new int[3];
    static SpriteSheet[] layerTilesets = new SpriteSheet[3];
    /**
     * Flat table of 16 shorts per entity. Field 0 equal to 4 marks the player start. Bit 2 of
     * field 1 keeps an entity from being activated. Fields 4 and 5 give the position, and fields 6
     * to 9 give the box offsets used by loadBox.
     */
    static short[] entityData;
    /**
     * Start of each entity's record in entityData; as loaded, entity i starts at i * 16.
     */
    static int[] entityOffsets;
    /**
     * Actor last assigned to each entity. The slot may since have been reused for another entity,
     * which is why entityActive also compares objectIndex.
     */
    static Sprite2[] entityActors;
    static String[] messageTexts;
    /**
     * While this is non-null, tick shows the text box and pauses play.
     */
    static String currentText;
    /**
     * Character offset where the shown page starts.
     */
    static int textOffset;
    /**
     * Offset returned by drawWrappedText for the following page; a value at or past the text
     * length means the last page is showing.
     */
    static int nextPage;

    // cutscenes
    static short[] triggerOwners;
    /**
     * Per trigger, the entity index animated by each track.
     */
    static short[][] trackActors;
    /**
     * Per trigger and track, a run of 8-byte records. runTrigger reads the first byte of a track's
     * last record, unsigned, as that track's final step.
     */
    static byte[][][] triggerFrames;
    /**
     * Index of the running cutscene, or -1 when none is running.
     */
    static int activeTrigger = -1;
    static int activeTriggerIndex = -1;
    /**
     * Actor that owns the running cutscene; runTrigger deactivates it when the cutscene ends.
     */
    static Sprite2 activeActor;
    /**
     * runTrigger treats a negative value as the start of the cutscene; otherwise it holds the
     * current step.
     */
    static int triggerStep;
    static int triggerTick;
    /**
     * Counts play ticks. It drives the level timer every 20 ticks and slow-motion updates every
     * third tick.
     */
    static int frameCounter;
    static int slideDirection;
    /**
     * Height in pixels of the black bars at the top and bottom of the view. play keeps it between
     * 0 and 40 and moves it 4 px per tick.
     */
    static int slideOffset;
    static boolean slideDone;
    static boolean mapVisible = true;
    /**
     * Forces drawMap on the next frame even if the view has not moved.
     */
    static boolean viewChanged;

    // actors
    static Sprite2[] actors = new Sprite2[POOL];
    /**
     * Next-slot links of the active list; actorLinked guards against linking a slot twice.
     */
    static int[] actorNext = new int[POOL];
    static boolean[] actorLinked = new boolean[POOL];
    /**
     * First slot of the active list, or -1 when it is empty.
     */
    static int activeHead = -1;
    /**
     * Next slot of play's list walk, read before the actor updates, so unlinking the current actor
     * during its update does not cut the walk short. It is -1 outside the walk.
     */
    static int actorCursor = -1;
    static Player2 player;
    static Sprite2 cameraTarget;
    /**
     * Spare actor used only for flag 0x4000. While that flag is set, drawHud paints the energy bar
     * red.
     */
    static Sprite2 damageMarker = new Sprite2();

    // camera
    static int viewX;
    static int viewY;
    /**
     * View bounds in map pixels as left, top, right, bottom; inWindow tests against them.
     */
    static int[] viewRect = new int[4];
    static int cameraTargetX;
    static int cameraTargetY;

    // play state
    static boolean mapReady = true;
    /**
     * Set whenever a HUD value changes so drawHud repaints hudImage.
     */
    static boolean needRedraw = true;
    /**
     * Counted down from 300, once per 20 play ticks (about once a second at 50 ms), and only on
     * levels 3 and up.
     */
    static int timeLeft;
    static int[] stats = new int[4];
    static boolean slowMotionOn;
    /**
     * One-tick request that play turns into a slow-motion charge.
     */
    static boolean slowMotion;
    /**
     * While set, every key query returns false.
     */
    static boolean inputLocked;
    static boolean practiceMode;
    /**
     * Ticks left before play unlocks the input.
     */
    static int waitTicks;
    /**
     * Screen number queued for the next tick. tick moves it into gameState and drops all keys, so
     * the press that opened the screen cannot also close it.
     */
    static int drawSoftKeys;
    /**
     * 0 means play, a negative value means the game has ended, and other values select a menu
     * screen handled by screenKeys and drawScreen.
     */
    static int gameState;

    // keys
    static int keysHeld;
    /**
     * Collects every press since the last tick, so a press and release between two ticks is still
     * seen.
     */
    static int keysLatched;
    /**
     * This tick's snapshot of keysLatched.
     */
    static int keysNow;

    /**
     * Scratch box reused by refreshTileFlags.
     */
    static short[] tileBox = new short[4];

    public GameScreen() {
        // The buffers below assume a 240 x 320 screen.
        setFullScreenMode(true);
        screenImage = Image.createImage(240, 320);
        screenGraphics = screenImage.getGraphics();
        hudImage = Image.createImage(240, 320 - VIEW_H);
        mapImage = Image.createImage(240, VIEW_H);
    }

    final void start() {
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        try {
            // A failed load is only printed, and the loop still starts.
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        messageScreen = new MessageScreen(this);
        loadLevel(0);
        while (running) {
            long begin = System.currentTimeMillis();
            try {
                // A throw inside tick is printed and the loop goes on with the next tick.
                tick();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // For example, a 30 ms tick sleeps 20 ms and a 48 ms tick sleeps the 5 ms floor.
            long rest = TICK - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the game thread.
                return;
            }
        }
    }

    // ---------------------------------------------------------------- data

    static final byte readByte() throws IOException {
        return dataIn.readByte();
    }

    static final short readShort() throws IOException {
        return dataIn.readShort();
    }

    static final int readInt() throws IOException {
        return dataIn.readInt();
    }

    static final void readBytes(byte[] bytes) throws IOException {
        dataIn.readFully(bytes);
    }

    final void loadData() throws Exception {
        // Layout: sheet count, each sheet behind a tileset flag byte, the sprite count and
        // sprites, then a kind count and three byte tables of that length.
        dataIn = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
        int count = readByte();
        spriteSets = new SpriteSheet[count];
        frames = new Image[count][];
        for (int i = 0; i < count; i++) {
            boolean tileset = readByte() != 0;
            spriteSets[i] = new SpriteSheet();
            spriteSets[i].load();
            if (tileset) {
                // tiles are drawn through the sheet's slot cache (slot 0, made anew at every level load)
                spriteSets[i].slot = 0;
                spriteSets[i].buildFrames(0, -1);
            } else {
                // Non-tileset sheets keep their built frame images in frames.
                frames[i] = spriteSets[i].buildFrames(0, 0);
            }
        }
        sprites = new Sprite[readByte()];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite();
            sprites[i].load();
        }
        count = readByte();
        mainSpriteIndex = new byte[count];
        kindSpeeds = new byte[count];
        kindFlags = new byte[count];
        readBytes(mainSpriteIndex);
        readBytes(kindSpeeds);
        readBytes(kindFlags);
        dataIn.close();
        player = new Player2();
        // Slot 0 always holds the player; every other slot starts free, marked by slot -1.
        actors[0] = player;
        for (int i = 1; i < POOL; i++) {
            actors[i] = new Sprite2();
            actors[i].slot = -1;
        }
    }

    // a door's parameter: the level is loaded at the start of the next tick
    static final void changeState(int level) {
        pendingLevel = level;
    }

    final void loadLevel(int level) {
        // Clears the request first, so loading runs once even if changeState was called several
        // times.
        pendingLevel = -1;
        currentLevel = level;
        try {
            // Layout of "/l<n>.bin": three layers, the entity table, the message texts, then the
            // triggers.
            dataIn = new DataInputStream(getClass().getResourceAsStream("/l" + level + ".bin"));
            for (int l = 0; l < 3; l++) {
                // A negative sheet index leaves the layer without tiles, and drawMap skips it.
                int set = readByte();
                layerTilesets[l] = set < 0 ? null : spriteSets[set];
                if (set >= 0) {
                    layerTilesets[l].selectPalette(0);
                }
                layerWidths[l] = readShort();
                layerHeights[l] = readShort();
                // Tiles are 16 px square, so a layer 30 tiles wide is 480 px.
                mapWidthPx[l] = layerWidths[l] * 16;
                mapHeightPx[l] = layerHeights[l] * 16;
                layerTiles[l] = new byte[layerWidths[l] * layerHeights[l]];
                readBytes(layerTiles[l]);
            }
            int count = readShort();
            entityData = new short[count * 16];
            entityOffsets = new int[count];
            entityActors = new Sprite2[count];
            for (int i = 0; i < count * 16; i++) {
                entityData[i] = readShort();
            }
            for (int i = 0; i < count; i++) {
                entityOffsets[i] = i * 16;
            }
            messageTexts = new String[readByte()];
            for (int i = 0; i < messageTexts.length; i++) {
                messageTexts[i] = dataIn.readUTF();
            }
            count = readByte();
            triggerOwners = new short[count];
            trackActors = new short[count][];
            triggerFrames = new byte[count][][];
            for (int t = 0; t < count; t++) {
                triggerOwners[t] = readShort();
                int tracks = readByte();
                trackActors[t] = new short[tracks];
                triggerFrames[t] = new byte[tracks][];
                for (int k = 0; k < tracks; k++) {
                    trackActors[t][k] = readShort();
                    // The byte before each track gives its record count; each record is 8 bytes.
                    triggerFrames[t][k] = new byte[readByte() * 8];
                    readBytes(triggerFrames[t][k]);
                }
            }
            dataIn.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Sprite2.loadLevelMap();
        SpriteSheet.resetSlot(0, -1);

        // Slot 0 is left out here because the player is reactivated from its start entity below.
        for (int i = 1; i < POOL; i++) {
            actors[i].slot = -1;
            actors[i].pathIndex = -1;
            actorLinked[i] = false;
        }
        activeHead = -1;
        actorCursor = -1;
        activeTrigger = -1;
        activeActor = null;
        cameraTarget = null;
        currentText = null;
        Sprite2.spawnedSprite = null;
        Sprite2.flyer = null;
        Player2.score = 0;
        Player2.slowMotionCharges = 0;
        Player2.invulnTimer = 0;
        Player2.target = null;
        Player2.carried = null;
        Player2.mount = null;
        slowMotionOn = false;
        slowMotion = false;
        inputLocked = false;
        waitTicks = 0;
        mapVisible = true;
        mapReady = true;
        slideDirection = 0;
        slideOffset = 0;
        slideDone = false;
        frameCounter = 0;
        timeLeft = 300;
        gameState = 0;
        drawSoftKeys = 0;
        keysHeld = 0;
        keysLatched = 0;
        keysNow = 0;
        viewChanged = true;
        needRedraw = true;

        // Every entity whose field 0 is 4 places the player and sets the camera target to its
        // position; if there are several, the last one wins.
        for (int i = 0; i < entityOffsets.length; i++) {
            if (entityData[entityOffsets[i]] == 4) {
                cameraTargetX = entityData[entityOffsets[i] + 4];
                cameraTargetY = entityData[entityOffsets[i] + 5];
                player.slot = -1;
                player.activate(0, i, true);
                player.reset();
            }
        }
        // Runs after the player is placed, so entities near the view are turned into actors before
        // the first update.
        activateEntities();
    }

    // ---------------------------------------------------------------- actors

    static final Sprite2 allocSprite(int index, boolean link) {
        // A slot below 0 is free. The method returns null when all 31 slots are in use, and
        // callers must handle that.
        for (int i = 1; i < POOL; i++) {
            Sprite2 sprite = actors[i];
            if (sprite.slot < 0) {
                sprite.activate(i, index, true);
                if (link) {
                    linkActor(sprite);
                }
                return sprite;
            }
        }
        return null;
    }

    static final void linkActor(Sprite2 sprite) {
        // Slot 0 is never linked, so the player is updated and drawn apart from the list. The
        // linked flag turns a second call into a no-op instead of a cycle. New actors go to the
        // head, so the list runs from newest to oldest.
        if (sprite.slot > 0 && !actorLinked[sprite.slot]) {
            actorNext[sprite.slot] = activeHead;
            activeHead = sprite.slot;
            actorLinked[sprite.slot] = true;
        }
    }

    static final Sprite2 unlinkActor(int slot) {
        int prev = -1;
        // Linear walk from the head that keeps the previous slot to splice around the match; it
        // returns null if the slot is not linked.
        for (int i = activeHead; i >= 0; i = actorNext[i]) {
            if (i == slot) {
                if (prev < 0) {
                    activeHead = actorNext[i];
                } else {
                    actorNext[prev] = actorNext[i];
                }
                actorLinked[i] = false;
                return actors[i];
            }
            prev = i;
        }
        return null;
    }

    static final boolean inWindow(int x, int y) {
        // Adds a 48 px margin around the view. With a view spanning x 100 to 340, x values 53 to
        // 387 pass, since the bounds are exclusive.
        return x > viewRect[0] - 48 && x < viewRect[2] + 48 && y > viewRect[1] - 48 && y < viewRect[3] + 48;
    }

    static final boolean entityActive(int index) {
        Sprite2 actor = entityActors[index];
        // Guards against stale entries: the stored actor must still be live and still bound to
        // this entity.
        return actor != null && actor.slot >= 0 && actor.objectIndex == index;
    }

    // entities near the view become actors; actors far from it, or deactivated, go back to the pool
    static final void activateEntities() {
        for (int i = 0; i < entityOffsets.length; i++) {
            int at = entityOffsets[i];
            // Skips the player start, entities with bit 2 of field 1 set, entities that already
            // have an actor, and entities outside the window.
            if (entityData[at] != 4 && (entityData[at + 1] & 2) == 0 && !entityActive(i)
                    && inWindow(entityData[at + 4], entityData[at + 5])) {
                actorFor(i);
            }
        }
        for (int i = 1; i < POOL; i++) {
            Sprite2 sprite = actors[i];
            // The spawned sprite and the flyer are never released here, wherever they are.
            if (sprite.slot < 0 || sprite == Sprite2.spawnedSprite || sprite == Sprite2.flyer) {
                continue;
            }
            // Positions are fixed point with 8 fraction bits, so they are shifted down to pixels.
            // Actors with no entity (objectIndex below 0) are never released for distance.
            boolean away = sprite.objectIndex >= 0 && !inWindow(sprite.posX >> 8, sprite.posY >> 8);
            // Unlinked actors and far-away ones go back to the pool, but only when release agrees;
            // otherwise they stay as they are.
            if ((!actorLinked[i] || away) && sprite.release()) {
                unlinkActor(i);
            }
        }
    }

    static final Sprite2 actorFor(int index) {
        // The player entity always maps to the player in slot 0, never to a pool slot.
        if (entityData[entityOffsets[index]] == 4) {
            return player;
        }
        if (!entityActive(index)) {
            // This allocation is also linked into the active list; a full pool leaves the entity
            // without an actor, and the method returns null.
            Sprite2 sprite = allocSprite(index, true);
            if (sprite == null) {
                return null;
            }
            sprite.reset();
            entityActors[index] = sprite;
        }
        return entityActors[index];
    }

    static final void loadBox(int index, short[] box) {
        int at = entityOffsets[index];
        // The box is the entity's position plus offsets 6 to 9. For example, position (100, 200)
        // with offsets -8, -16, 8, 0 gives the box 92, 184, 108, 200.
        box[0] = (short) (entityData[at + 4] + entityData[at + 6]);
        box[1] = (short) (entityData[at + 5] + entityData[at + 7]);
        box[2] = (short) (entityData[at + 4] + entityData[at + 8]);
        box[3] = (short) (entityData[at + 5] + entityData[at + 9]);
    }

    static final void clipBox(short[] box, int dx, int dy) {
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }

    static final boolean boxesOverlap(short[] a, short[] b) {
        // Edges are inclusive, so boxes that only touch count as overlapping.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    static final boolean pointInBox(short[] box, int x, int y) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    // refreshes Sprite2's tile flags for the player's box
    final void refreshTileFlags(int spare) {
        // Fills the scratch box from the player's box 1 before the tile flags are computed from
        // it.
        player.getBox(1, tileBox);
        Sprite2.updateTileFlags(tileBox, player.facingSign(), spare);
    }

    // ---------------------------------------------------------------- cutscenes

    static final int findTrigger(int objectIndex) {
        // Returns the first trigger owned by the entity, or -1 if it owns none.
        for (int t = 0; t < triggerOwners.length; t++) {
            if (triggerOwners[t] == objectIndex) {
                return t;
            }
        }
        return -1;
    }

    static final short decodeCoord(byte high, byte low) {
        // The mask stops a negative low byte from sign-extending over the high byte. For example,
        // high 1 and low -1 give 0x01ff, which is 511.
        return (short) ((high << 8) | (low & 0xff));
    }

    static final void setMapVisible(boolean visible) {
        mapVisible = visible;
        viewChanged = true;
    }

    static final void resetMapState() {
        // Puts every layer that has tiles back on palette 0; setMapVisible then forces the map to
        // be redrawn with it.
        for (int i = 0; i < 3; i++) {
            if (layerTilesets[i] != null) {
                layerTilesets[i].selectPalette(0);
            }
        }
        setMapVisible(true);
        mapReady = true;
    }

    static final void runTrigger() {
        // On the first call, each track's actor gets its track index as pathIndex and restarts its
        // path.
        if (triggerStep < 0) {
            triggerTick = 0;
            triggerStep = 0;
            for (int k = 0; k < trackActors[activeTrigger].length; k++) {
                Sprite2 actor = actorFor(trackActors[activeTrigger][k]);
                if (actor != null) {
                    actor.pathIndex = k;
                    actor.pathStep = 0;
                }
            }
        } else {
            triggerTick++;
            // One step every three ticks; for example, tick 7 is step 2.
            triggerStep = triggerTick / 3;
        }
        int last = 0;
        // The cutscene lasts as long as its longest track. Tracks ending at steps 4, 9 and 6
        // finish when the step reaches 10, which is tick 30.
        for (int k = 0; k < triggerFrames[activeTrigger].length; k++) {
            byte[] track = triggerFrames[activeTrigger][k];
            last = Math.max(last, track[track.length - 8] & 255);
        }
        if (triggerStep > last) {
            // Clears pathIndex in every slot, the player's included, so all actors return to their
            // normal update.
            for (int i = 0; i < POOL; i++) {
                actors[i].pathIndex = -1;
            }
            Sprite2 owner = activeActor;
            activeTrigger = -1;
            activeActor = null;
            if (owner != null) {
                owner.deactivate(false);
            }
        }
    }

    // ---------------------------------------------------------------- camera

    // centres the view on (x, y), clamped to the map; the centre is kept as the camera target
    final void centerCamera(int x, int y) {
        // The unclamped point becomes the camera target.
        moveCamera(x, y);
        int w = mapWidthPx[2];
        int h = mapHeightPx[2];
        // For example, on a 480 px map, x 50 gives -70, which is clamped to 0, and x 400 gives
        // 280, which is clamped to 240. A map narrower than 240 px always gets 0.
        viewX = Math.max(0, Math.min(x - 120, w - 240));
        // The same clamping applies vertically around half the view height, which is 147 px.
        viewY = Math.max(0, Math.min(y - VIEW_H / 2, h - VIEW_H));
        viewRect[0] = viewX;
        viewRect[1] = viewY;
        viewRect[2] = viewX + 240;
        viewRect[3] = viewY + VIEW_H;
    }

    static final void moveCamera(int x, int y) {
        cameraTargetX = x;
        cameraTargetY = y;
    }

    // the kind-8 object clears this tick's pending camera commands, so the view follows the player alone
    static final void clearScroll(int keep) {
        // Only the bits set in keep survive.
        Player2.pendingCommand &= keep;
    }

    // ---------------------------------------------------------------- input

    protected final void keyPressed(int keyCode) {
        // Called on the event thread, separately from tick. The latch keeps the press until the
        // next tick reads it.
        int bits = keyBits(keyCode);
        keysHeld |= bits;
        keysLatched |= bits;
    }

    protected final void keyReleased(int keyCode) {
        // The latched bit stays, so a quick tap is still reported once.
        keysHeld &= ~keyBits(keyCode);
    }

    final int keyBits(int keyCode) {
        switch (keyCode) {
            // Number keys and the raw codes -6 and -7 are matched first.
            case KEY_NUM0:
                return 1024;
            case KEY_NUM1:
                return 32;
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 64;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 16384;
            case KEY_NUM6:
                return 8;
            case KEY_NUM8:
                return 2;
            case -6:
                return 4096;
            case -7:
                return 8192;
        }
        try {
            // Other codes fall back to the game action; getGameAction throws
            // IllegalArgumentException for invalid codes, and that case gives 0.
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 16384;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    // a key of these bits was pressed this tick
    final boolean keyJustPressed(int bits) {
        // Reads only this tick's snapshot, so a held key reports true once per press.
        return !inputLocked && (keysNow & bits) != 0;
    }

    // a key of these bits is held
    static final boolean keyHeld(int bits) {
        // Adds the snapshot, so a key pressed and released between ticks still counts as held for
        // one tick.
        return !inputLocked && ((keysHeld | keysNow) & bits) != 0;
    }

    final boolean anyKeyPressed() {
        return !inputLocked && keysNow != 0;
    }

    // quit(true) ends the MIDlet (game state -1: nothing more is drawn); quit(false), called at every player state change, leaves it running
    final void quit(boolean exit) {
        if (exit) {
            running = false;
            gameState = -1;
            CMidlet.instance.destroyApp(true);
        }
    }

    // slow motion for every actor but the player
    final void setSlowMotion(boolean on) {
        slowMotionOn = on;
    }

    // locks the input for a number of ticks; a player without energy then leaves the level
    final void lockInput(int ticks) {
        // play counts waitTicks down and clears the lock when it reaches 0.
        waitTicks = ticks;
        inputLocked = true;
    }

    final int randomBetween(int from, int to) {
        // Inclusive at both ends. For example, (2, 5) takes nextInt % 4, which is -3 to 3; the
        // absolute value is 0 to 3, giving 2 to 5.
        return from + Math.abs(random.nextInt() % (to - from + 1));
    }

    // ---------------------------------------------------------------- loop

    final void tick() {
        // Presses arriving during this tick land in the emptied latch and are read next tick.
        keysNow = keysLatched;
        keysLatched = 0;
        if (pendingLevel >= 0) {
            // Loaded before anything else touches level data.
            loadLevel(pendingLevel);
        }
        if (drawSoftKeys != 0) {
            gameState = drawSoftKeys;
            drawSoftKeys = 0;
            keysHeld = 0;
            keysNow = 0;
        }
        if (gameState != 0) {
            screenKeys(keysNow);
            // Once quit(true) has set a negative state, the frame is neither drawn nor repainted.
            if (gameState < 0) {
                return;
            }
        } else if (currentText != null) {
            // Any key shows the next page, or closes the box after the last page; play stays
            // paused meanwhile.
            if (keysNow != 0) {
                if (nextPage >= currentText.length()) {
                    currentText = null;
                } else {
                    textOffset = nextPage;
                }
            }
        } else {
            play();
        }
        draw();
        repaint();
        // Waits until paint has copied the frame before the next tick draws over the buffer.
        serviceRepaints();
    }

    final void screenKeys(int keys) {
        switch (gameState) {
            case 28:
                if ((keys & 1) != 0) {
                    // Up raises the help offset by one line, but not past 40; down lowers it with
                    // no limit here; any other key returns to play.
                    MessageScreen.g_help_offset = Math.min(40, MessageScreen.g_help_offset + MessageScreen.lineSpacing);
                } else if ((keys & 2) != 0) {
                    MessageScreen.g_help_offset -= MessageScreen.lineSpacing;
                } else if (keys != 0) {
                    gameState = 0;
                }
                break;
            case 29:
                if (keys != 0) {
                    gameState = 0;
                }
                break;
            case 30:
                // This screen quits as soon as it gets a tick.
                quit(true);
                break;
            case 33:
            case 39:
                if ((keys & KEY_OK) != 0) {
                    // If confirmSms leaves the state at 35, one record is saved and activation is
                    // checked at once.
                    messageScreen.confirmSms();
                    if (gameState == 35) {
                        MessageScreen.iNumOfRecord = 1;
                        MessageScreen.saveRecords();
                        MessageScreen.checkActivation();
                    }
                } else if ((keys & KEY_BACK) != 0) {
                    gameState = 0;
                }
                break;
            case 37:
                if ((keys & KEY_OK) != 0) {
                    gameState = 33;
                }
                break;
            case 35:
                if ((keys & KEY_OK) != 0) {
                    gameState = 0;
                }
                break;
            case 36:
                if ((keys & KEY_BACK) != 0) {
                    quit(true);
                }
                break;
        }
    }

    final void play() {
        frameCounter++;
        // The timer runs only on levels 3 and up. When it hits 0, level 0 is loaded next tick.
        if (currentLevel >= 3 && frameCounter % 20 == 0 && timeLeft > 0) {
            timeLeft--;
            needRedraw = true;
            if (timeLeft == 0) {
                changeState(0);
            }
        }
        // The lock ends after waitTicks play ticks; a player out of energy is then sent to level
        // 0.
        if (waitTicks > 0 && --waitTicks == 0) {
            inputLocked = false;
            if (player.energy <= 0) {
                changeState(0);
            }
        }
        if (slowMotion) {
            // item 5 gives the charge that key 0 spends on slow motion
            slowMotion = false;
            Player2.slowMotionCharges = 1;
        }
        if (activeTrigger >= 0) {
            runTrigger();
        }
        // Runs before the updates, so newly near entities act this tick and far ones are already
        // released.
        activateEntities();
        for (int i = activeHead; i >= 0; i = actorCursor) {
            actorCursor = actorNext[i];
            Sprite2 actor = actors[i];
            // During a cutscene, actors with a track follow it instead of updating.
            if (activeTrigger >= 0 && actor.pathIndex >= 0) {
                actor.followPath();
            } else if (!slowMotionOn || frameCounter % 3 == 0) {
                actor.update();
            }
            actor.advanceAnimation();
        }
        actorCursor = -1;
        // The player is never slowed.
        if (activeTrigger >= 0 && player.pathIndex >= 0) {
            player.followPath();
        } else {
            player.update();
        }
        player.advanceAnimation();
        if (slideDirection != 0) {
            // Moves 4 px per tick within 0 to 40. Closing from 40 takes ten ticks to reach 0,
            // which ends the slide; opening stays at 40 with the direction still set.
            slideOffset = Math.max(0, Math.min(40, slideOffset + slideDirection * 4));
            // cmd 11 closes the bars at once
            if (slideDone) {
                slideOffset = 0;
                slideDone = false;
            }
            if (slideOffset == 0) {
                slideDirection = 0;
            }
        }
        // The red bar lasts until invulnerability runs out; then the HUD is repainted green.
        if (damageMarker.hasFlag(0x4000) && Player2.invulnTimer == 0) {
            damageMarker.clearFlag(0x4000);
            needRedraw = true;
        }
    }

    // ---------------------------------------------------------------- drawing

    protected final void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    final void draw() {
        Graphics g = screenGraphics;
        // Clears the whole screen each frame, because the view may be hidden or covered only in
        // part.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (gameState != 0) {
            // Menu screens replace the whole frame.
            drawScreen(g);
            return;
        }
        if (mapVisible) {
            // Uses the cached map unless the view moved or viewChanged forces a redraw.
            if (viewChanged || viewX != mapX || viewY != mapY) {
                drawMap(mapImage.getGraphics());
            }
            g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Only actors with flag 8 are drawn. Since newer actors sit at the head and are drawn
        // first, older ones appear on top of them.
        for (int i = activeHead; i >= 0; i = actorNext[i]) {
            if (actors[i].hasFlag(8)) {
                actors[i].paint(g);
            }
        }
        // Drawn last, so the player is always on top of the actors.
        player.paint(g);
        // Restores the full clip before the bars and the HUD are drawn.
        g.setClip(0, 0, 240, 320);
        if (slideOffset > 0) {
            g.setColor(0);
            // One bar covers the top of the view and one covers its bottom, each slideOffset
            // pixels high.
            g.fillRect(0, 0, 240, slideOffset);
            g.fillRect(0, VIEW_H - slideOffset, 240, slideOffset);
        }
        drawHud(g);
        if (currentText != null) {
            g.setColor(0x202040);
            g.fillRect(4, 4, 232, 76);
            g.setColor(0xffffff);
            g.drawRect(4, 4, 231, 75);
            // Remembers where the next page starts, so tick can turn pages.
            nextPage = MessageScreen.drawWrappedText(textOffset, currentText, 120, -10, Graphics.TOP | Graphics.HCENTER, 0xffffff, 3);
        }
    }

    // the map is drawn into its own image again when the view moves or its palette changes
    final void drawMap(Graphics g) {
        // Records the origin this cache now matches, so draw skips redrawing until the view moves.
        viewChanged = false;
        mapX = viewX;
        mapY = viewY;
        g.setColor(0x406080);
        g.fillRect(0, 0, 240, VIEW_H);
        // Only layers 0 and 1 are painted here.
        for (int l = 0; l < 2; l++) {
            SpriteSheet tiles = layerTilesets[l];
            if (tiles == null) {
                continue;
            }
            int w = layerWidths[l];
            // Covers only the visible tiles plus one partial row and column. For example, viewY
            // 100 gives rows 6 to 24, limited to the layer's height.
            for (int row = viewY / 16; row <= (viewY + VIEW_H) / 16 && row < layerHeights[l]; row++) {
                for (int col = viewX / 16; col <= (viewX + 240) / 16 && col < w; col++) {
                    // Tiles are unsigned 0 to 255; tile 0 is empty and leaves the background
                    // colour showing.
                    int tile = layerTiles[l][row * w + col] & 0xff;
                    if (tile != 0) {
                        tiles.drawFrame(g, tile, col * 16 - viewX, row * 16 - viewY, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    final void drawHud(Graphics g) {
        if (needRedraw) {
            needRedraw = false;
            Graphics h = hudImage.getGraphics();
            h.setColor(0x202020);
            h.fillRect(0, 0, 240, 320 - VIEW_H);
            h.setFont(MessageScreen.font);
            h.setColor(0xffffff);
            h.drawString("体力", 4, 5, Graphics.TOP | Graphics.LEFT);
            h.drawRect(36, 8, 61, 9);
            h.setColor(damageMarker.hasFlag(0x4000) ? 0xff2020 : 0x20e040);
            // One pixel per point of energy inside the outline; energy 50 fills 50 px, and
            // negative energy draws nothing.
            h.fillRect(37, 9, Math.max(0, player.energy), 8);
            h.setColor(0xffffff);
            h.drawString("分 " + Player2.score, 108, 5, Graphics.TOP | Graphics.LEFT);
            // The timer is shown only on levels where it runs.
            if (currentLevel >= 3) {
                h.drawString("时间 " + timeLeft, 160, 5, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(hudImage, 0, VIEW_H, Graphics.TOP | Graphics.LEFT);
    }

    final void drawScreen(Graphics g) {
        switch (gameState) {
            case 28:
                messageScreen.drawHelpText(g);
                break;
            case 29:
                messageScreen.drawAboutText(g);
                break;
            case 33:
            case 39:
                messageScreen.drawSmsText(g);
                messageScreen.drawSoftKeys(g);
                break;
            case 37:
                messageScreen.drawContinueText(g);
                break;
            case 35:
                messageScreen.drawOkText(g);
                break;
            case 36:
                messageScreen.drawLostText(g);
                break;
        }
    }
}
