import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's headless phone, then stops its loop thread
 * and runs the same tick() by hand, so that key presses land on known ticks.
 */
class Phone {

    /**
     * These are raw key codes, passed straight to keyPressed.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY1 = Canvas.KEY_NUM1, KEY3 = Canvas.KEY_NUM3, KEY0 = Canvas.KEY_NUM0;
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    static GameScreen game;
    /** While calm, the items that spawnProjectiles sends are taken out before they can reach the player. */
    static boolean calm = true;

    static GameScreen start() {
        // The MIDlet starts once per JVM. Later calls return the same game with its state, so
        // every test sets up its own level.
        if (game == null) {
            // stderr goes to log, with autoflush, so StartTest can check it for exceptions.
            System.setErr(new PrintStream(log, true));
            // The system class loader makes the tests see the same static fields as the MIDlet.
            // The RMS lives in memory, so records last only as long as the JVM.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--device", "org/microemu/device/large/device.xml", "CMidlet"});
            long end = System.currentTimeMillis() + 20000;
            // The wait ends once three frames have run, or fails after 20 seconds.
            while (CMidlet.game == null || GameScreen.player == null || GameScreen.frameCounter < 3) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game did not start");
                }
                sleep(10);
            }
            game = CMidlet.game;
            // This stops the game's own loop. The sleep gives the loop's current frame time to
            // finish before tick() is called by hand.
            GameScreen.running = false;
            sleep(300);
        }
        return game;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void step(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    static void tick() {
        Sprite2 item = Sprite2.spawnedSprite;
        // Only the newest spawned item is moved, to pixel (-256, 4096), away from the player; in
        // fixed point -1 << 16 is -256 px and 1 << 20 is 4096 px.
        if (calm && item != null) {
            item.posX = -1 << 16;
            item.posY = 1 << 20;
        }
        game.tick();
    }

    /** Steps until done, at most the given ticks; fails past them. */
    static void stepUntil(BooleanSupplier done, int ticks) {
        // The check comes before each tick, so nothing is stepped if the condition already holds;
        // it fails only once the given number of ticks have passed.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == ticks) {
                throw new AssertionError("not reached in " + ticks + " ticks");
            }
            tick();
        }
    }

    static void press(int keyCode) {
        // Press and release both come before the one tick, so that tick sees a tap.
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        step(1);
    }

    static void hold(int keyCode) {
        game.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        game.keyReleased(keyCode);
    }

    /** Loads a level as a door does. */
    static void enter(int level) {
        // The one tick lets the level load before the test reads it.
        GameScreen.changeState(level);
        step(1);
    }

    static int x() {
        // Dropping the 8 fraction bits gives whole pixels; 114944 >> 8 is 449.
        return GameScreen.player.posX >> 8;
    }

    static int y() {
        return GameScreen.player.posY >> 8;
    }

    static void place(Sprite2 sprite, int x, int y) {
        sprite.posX = x << 8;
        sprite.posY = y << 8;
    }

    /** Puts the player there with the view on him, as if he had walked. */
    static void teleport(int x, int y) {
        place(GameScreen.player, x, y);
        GameScreen.player.applyCamera();
    }

    /** An item of this action appears on the player, as spawnProjectiles makes them. */
    static Sprite2 item(int action) {
        return Sprite2.create(5, action, GameScreen.player.posX, GameScreen.player.posY, false);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        GameScreen.screenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static Sprite2 actorOfKind(int kind) {
        // Active actors form a linked list starting at activeHead; a negative index ends it.
        for (int i = GameScreen.activeHead; i >= 0; i = GameScreen.actorNext[i]) {
            if (GameScreen.actors[i].kind == kind) {
                return GameScreen.actors[i];
            }
        }
        return null;
    }
}
