import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectLevelTest {

    /** The player and the object stand on a zone of this action; the key starts the state. */
    static Sprite2 onZone(int action, int keyCode, int state) {
        Phone.enter(5);
        Sprite2 zone = null;
        for (int i = 0; i < GameScreen.entityOffsets.length; i++) {
            int at = GameScreen.entityOffsets[i];
            if (GameScreen.entityData[at] == 13 && GameScreen.entityData[at + 3] == action) {
                zone = GameScreen.actorFor(i);
                break;
            }
        }
        Sprite2 object = GameScreen.cameraTarget;
        Phone.teleport(zone.posX >> 8, 287);
        Phone.place(object, zone.posX >> 8, 290);
        Phone.step(1);
        Phone.press(keyCode);
        assertEquals(state, GameScreen.player.lastMark);
        return object;
    }

    static void lifts(Sprite2 object) {
        int y = object.posY;
        Phone.step(1);
        assertTrue("lifted", object.posY < y);
    }

    @Test
    public void theObjectMovesAndTheZonesKeysLiftIt() {
        Phone.start();
        Phone.enter(5);
        int x = GameScreen.cameraTarget.posX;
        Phone.step(4);
        assertEquals(x + 4 * 512, GameScreen.cameraTarget.posX);
        lifts(onZone(4, Phone.KEY1, 12));
        lifts(onZone(2, Phone.KEY3, 11));
        lifts(onZone(5, Phone.KEY0, 10));
        onZone(3, Phone.FIRE, 9);
        assertEquals(18, GameScreen.player.action);
        onZone(4, Phone.KEY3, 0);
    }

    @Test
    public void hazardsHurtWhenTheObjectMeetsThemAndLosingItKills() {
        Phone.start();
        Phone.enter(5);
        Phone.teleport(660, 287);
        Phone.place(GameScreen.cameraTarget, 690, 250);
        Phone.step(2);
        assertEquals(50, GameScreen.player.energy);
        Phone.place(GameScreen.cameraTarget, 1000, 250);
        Phone.stepUntil(() -> GameScreen.player.energy == 0, 16);
    }
}
