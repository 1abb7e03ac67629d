import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hero's moves as a player makes them on level 1 (src/main/data/levels/01.txt): crouch,
 * crouch and shoot, the jump to the side, the post, a soldier's hit and the grapple dash. The
 * tests share one new game and take it through the level in its order, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MovesTest {
    static final int CELL = PlayTest.CELL;

    /**
     * Static: the tests share one game and run in name order.
     */
    static Phone p;

    static int pose() throws Exception {
        return p.getInt("currentPose");
    }

    static int flags() throws Exception {
        // Index 0 of the player arrays is the hero.
        return PlayTest.ints("playerFlags")[0];
    }

    /** The hero's probes (0 top, 1 bottom), kept up to date by the game. */
    static short[][] box() throws Exception {
        return ((short[][][]) p.get("boxOffsets"))[0];
    }

    @Test
    public void m1_downCrouches() throws Exception {
        PlayTest.menu(false);
        p = PlayTest.p;
        MenuTest.choose(p, 46);
        PlayMenuTest.toPlay(p);
        p.frames(2);
        int y = PlayTest.heroY();
        short[][] box = box();
        // Standing, his top probe is 24 px above his centre.
        assertEquals(-24, box[0][1]);
        // Held DOWN: the crouch pose (6), whose body box is 32 tall. The floor holds his feet where
        // they were, so his centre is 8 px lower and his top 16 px lower.
        p.hold(Phone.DOWN);
        Phone.until("crouched", () -> pose() == 6 && PlayTest.heroY() == y + 8);
        assertEquals(-16, box[0][1]);
        // Feet unchanged: centre y+8 plus bottom offset 16 gives y+24.
        assertEquals(y + 24, PlayTest.heroY() + box[1][1]);
        p.release(Phone.DOWN);
        // box is the array captured before the crouch; this only works because the game updates it
        // in place.
        Phone.until("standing", () -> PlayTest.heroY() == y && box[0][1] == -24);
    }

    @Test
    public void m2_fireWhileCrouchedShootsLow() throws Exception {
        p.hold(Phone.DOWN);
        p.hold(Phone.FIRE);
        // Bit 2 of the first shot's flags marks a shot in flight.
        Phone.until("shot", () -> (PlayTest.ints("shotFlags")[0] & 2) != 0);
        // The crouched shot (pose 7) leaves inside his crouched box, 4 px above his centre or
        // lower; a standing one leaves 14 px or more above his standing centre, 8 px higher.
        assertEquals(7, pose());
        int y = PlayTest.ints("shotY")[0];
        assertTrue(y >= PlayTest.heroY() - 4 && y < PlayTest.heroY() + box()[1][1]);
        p.release(Phone.FIRE);
        p.release(Phone.DOWN);
    }

    @Test
    public void m3_keyThreeJumpsUpAndRight() throws Exception {
        int x = PlayTest.heroX(), y = PlayTest.heroY();
        p.hold('3');
        Phone.until("lift", () -> PlayTest.heroY() < y - 30);
        assertTrue(PlayTest.heroX() > x + 20);
        Phone.until("landed", () -> PlayTest.heroY() == y && (flags() & 2) == 0);
        p.release('3');
        // He lands at least four cells to the right of where he jumped.
        assertTrue(PlayTest.heroX() >= x + 4 * CELL);
    }

    @Test
    public void m4_leftSoftKeyWorksThePost() throws Exception {
        // The post in column 11: each press lifts it by 25 (it sinks 2 a frame); at 100 it is done
        // (pose 2) and the hero gets 200 energy.
        PlayTest.walkRightTo(11 * CELL);
        Object post = PlayTest.actors(3).get(0);
        int energy = PlayTest.energy();
        p.press(Phone.SOFT_LEFT);
        assertEquals(11, pose());
        // The first press has started the post's progress.
        assertTrue(((byte[]) p.get("doorProgress"))[0] > 0);
        Phone.until("post done", () -> {
            p.press(Phone.SOFT_LEFT);
            return ((boolean[]) p.get("doorOpened"))[0];
        });
        // One frame for the post's anim to change to 2.
        p.frames(1);
        assertEquals(2, PlayTest.actor(post, "anim"));
        assertTrue(PlayTest.energy() >= energy + 180);
    }

    @Test
    public void m5_theSoldierHurtsTheHero() throws Exception {
        assertEquals(100, PlayMenuTest.hero(p, "health"));
        // He starts at full health, 100.
        PlayTest.holdUntil(Phone.RIGHT, "hit", () -> PlayMenuTest.hero(p, "health") < 100);
        // Walking into the soldier (column 16): 15 off, and the hero is knocked back.
        assertTrue((flags() & 0x2000) != 0);
        assertTrue(Math.abs(PlayTest.actor(PlayTest.actors(0).get(0), "x") - PlayTest.heroX()) < CELL * 2);
    }

    @Test
    public void m6_fireOnTheGrappleSpotDashesUp() throws Exception {
        // Put past the wall, he walks onto the grapple spot (column 29) under the point (column 30,
        // row 8); its hint (label 87) shows once.
        ((short[]) p.get("playerX"))[0] = (short) (27 * CELL);
        // walkRightTo returns the texts of the messages closed on the way.
        assertTrue(PlayTest.walkRightTo(29 * CELL + 8).contains(p.call("getLabel", 87)));
        p.await("dashReady", 1);
        int y = PlayTest.heroY();
        p.press(Phone.FIRE);
        Phone.until("dash", () -> pose() == 5 && (flags() & 0x20) != 0);
        Phone.until("dash over", () -> (flags() & 0x20) == 0);
        // He comes down on the ledge right of the point, two rows above the floor.
        assertEquals(PlayTest.FLOOR_ROW - 2, (PlayTest.heroY() + box()[1][1]) / CELL);
        assertTrue(PlayTest.heroY() < y - CELL && PlayTest.heroX() > 30 * CELL);
    }
}
