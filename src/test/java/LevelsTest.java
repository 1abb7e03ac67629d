import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Test;

/**
 * The levels as a player reaches them (src/main/data/levels/01.txt-14.txt): each of the fourteen
 * loads into play with its map drawn and the hero walking, and the boss levels show their boss;
 * the level-14 boss is shot down; level 12 ends with its scripted sequence.
 */
public class LevelsTest {
    /**
     * Sheet colours (sheets.txt): the bosses, type 11 (levels 8, 10, 13) and 22 (14); the hero, on
     * the boss levels, and the second hero.
     */
    static final int BOSS_11 = 0x802020, BOSS_22 = 0xA00060, HERO = 0x30F070, HARD_HERO = 0x30D0B0,
            SECOND_HERO = 0x3090F0;

    /**
     * Set by each test before the helpers below read through it.
     */
    Phone p;

    /** The value of the hero the player moves (level 12 is played as the second one). */
    int hero(String name) throws Exception {
        // Each hero field is an array indexed by activeIndex: 0 on most levels, 1 on level 12.
        return Array.getInt(p.get(name), p.getInt("activeIndex"));
    }

    /** Closes the in-game messages that stop play, returning their texts. */
    List<String> closeMessages() throws Exception {
        List<String> texts = new ArrayList<>();
        while (p.getInt("endState") == 1) {
            String text = (String) p.get("message");
            p.press(Phone.SOFT_LEFT);
            // A text is kept only if closing it ends the stop. A message replaced at once by
            // another is not returned, so callers see only the last of a run.
            if (p.getInt("endState") != 1) texts.add(text);
        }
        return texts;
    }

    /**
     * Holds the key until done holds (a minute at most, pressed anew every 10 s); messages on the
     * way are closed.
     */
    void holdUntil(int key, String what, Callable<Boolean> done) throws Exception {
        // One minute in all, however many 10 s holds it takes.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            long held = System.currentTimeMillis() + 10000;
            p.hold(key);
            // The hold also ends when a message stops play, so the key is not left down while the
            // message waits.
            Phone.until(what, () -> done.call() || p.getInt("endState") == 1 || System.currentTimeMillis() > held);
            // Released before the messages are closed, because closing them presses the left soft
            // key.
            p.release(key);
            closeMessages();
        }
    }

    /** Pixels of the colour on the screen. */
    static int count(int rgb) {
        int n = 0;
        for (int c : MenuTest.pixels(0, 0, 240, 320)) {
            // getRGB returns ARGB, so alpha is masked off before comparing with the sheet colours.
            if ((c & 0xFFFFFF) == rgb) n++;
        }
        return n;
    }

    static int actor(Object a, String name) throws Exception {
        return PlayTest.actor(a, name);
    }

    static void setHealth(Object actor, int health) throws Exception {
        Field f = actor.getClass().getDeclaredField("health");
        f.setAccessible(true);
        // health is a short field, so setShort with a narrowed value is needed.
        f.setShort(actor, (short) health);
    }

    /** START ON LEVEL n (the cursor on the cheat menu's first row), then on into play. */
    void startOn(int level) throws Exception {
        // The rows and the levels wrap round: UP from the first row is the last.
        p.press(Phone.UP);
        // Levels 1 to 8 go up from 1: level 5 takes four RIGHT presses.
        for (int i = 1; i < level && level <= 8; i++) p.press(Phone.RIGHT);
        // Levels 9 to 14 go down from 1 through the wrap: 14 takes one LEFT press, 9 takes six.
        for (int i = 15; i > level && level > 8; i--) p.press(Phone.LEFT);
        assertEquals("START ON LEVEL: " + level, MenuTest.rows(p)[4]);
        p.press(Phone.FIRE);
        // Selecting the row sets the next screen to 17; toPlay then takes it on into play.
        p.await("nextScreen", 17);
        PlayMenuTest.toPlay(p);
        assertEquals(level, p.getInt("currentLevel"));
    }

    @Test
    public void everyLevelLoadsAndPlaysAndShowsItsBoss() throws Exception {
        p = PlayMenuTest.cheatMenu();
        // Only level 1 is started from the menu. Each later level follows from SKIP LEVEL on the
        // one before.
        startOn(1);
        for (int level = 1; level <= 14; level++) {
            // Level 1 was brought into play by startOn already.
            if (level > 1) PlayMenuTest.toPlay(p);
            assertEquals(level, p.getInt("currentLevel"));
            // The map under the camera: the floor row across the screen, below the sky.
            Phone.until("map drawn", () -> Phone.pixel(4, 250) != Phone.pixel(120, 290)
                    && Phone.drawn(0, 289, 240, 1, 120, 290) < 40);
            // The hero is drawn. Level 5 has a second hero (code 100) standing by beside him;
            // level 12 is played as the second hero (101).
            boolean boss = level == 8 || level == 10 || level == 13 || level == 14;
            assertEquals(level == 5 || level == 12, p.getInt("twoPlayers") == 1);
            assertEquals(level == 12 ? 1 : 0, p.getInt("activeIndex"));
            // 200 pixels is enough to show that the sprite is drawn and not just a stray pixel of
            // the same colour.
            assertTrue(count(level == 12 ? SECOND_HERO : boss ? HARD_HERO : HERO) > 200);
            assertEquals(level == 5 || level == 12, count(SECOND_HERO) > 200);
            if (level == 5) assertEquals(11, actor(((Object[]) p.get("playerSprites"))[1], "animation"));
            // The hero walks right, then left.
            int x = hero("playerX");
            holdUntil(Phone.RIGHT, "walk right", () -> hero("playerX") >= x + 35);
            // Back to within 7 px of the start: the walk need not stop on the exact pixel.
            holdUntil(Phone.LEFT, "walk left", () -> hero("playerX") <= x + 7);
            if (boss) {
                // The boss is live; walking on towards it brings it on screen.
                assertEquals(level == 14 ? 22 : 11, actor(p.get("bossActor"), "type"));
                assertEquals(6, actor(p.get("bossActor"), "flags") & 6);
                int colour = level == 14 ? BOSS_22 : BOSS_11;
                // The boss must be off screen at first, so the walk below is what brings it into
                // view.
                assertEquals(0, count(colour));
                holdUntil(Phone.RIGHT, "boss of level " + level + " drawn", () -> count(colour) > 300);
            }
            // SKIP LEVEL (the cheat menu from pause): the level-complete screen, then the next level.
            PlayMenuTest.skipLevel(p);
            // Level 14 has no next level to press on to.
            if (level < 14) {
                Phone.until("next level", () -> {
                    p.press(Phone.FIRE);
                    // FIRE is pressed again until play leaves screen 16, the level-complete
                    // screen.
                    return p.getInt("screenState") != 16;
                });
            }
        }
    }

    @Test
    public void theLastBossIsShotDownAndSinksWithTheRumble() throws Exception {
        // Infinite health on (the cheat menu's first row), then level 14.
        p = PlayMenuTest.cheatMenu();
        // FIRE on the first row switches infinite health on; the cursor stays on that row, as
        // startOn requires.
        p.press(Phone.FIRE);
        startOn(14);
        // To the wall in column 21, then a jump right onto the slab over it, in the boss's reach.
        holdUntil(Phone.RIGHT, "at the wall", () -> hero("playerX") >= 480);
        int floorY = hero("playerY");
        // Key 3 is the jump up and to the right (MovesTest.m3).
        p.press('3');
        // Flag 2 clear means he has landed, as in MovesTest.
        Phone.until("on the slab", () -> hero("playerY") < floorY - 30 && (hero("playerFlags") & 2) == 0);
        // A shortened fight: the claws (type 23), the pods (24) and the boss are left with one
        // shot's worth of health, set through the game's own fields between two frames.
        Object boss = p.get("bossActor");
        // Frozen so that no frame runs while the three healths are written.
        try (AutoCloseable frozen = p.freeze()) {
            for (Object claw : (Object[]) p.get("bossClaws")) setHealth(claw, 30);
            for (Object pod : (Object[]) p.get("bossPods")) setHealth(pod, 30);
            setHealth(boss, 30);
        }
        // FIRE held on the slab: the claws fall, a pod breaks open, and a shot into the open pod
        // while the boss attacks (flag 65536) takes its last health.
        holdUntil(Phone.FIRE, "boss down", () -> actor(boss, "health") <= 0);
        // No claw keeps bit 4 once the boss is down.
        for (Object claw : (Object[]) p.get("bossClaws")) assertEquals(0, actor(claw, "flags") & 4);
        // It sinks, shaking, to its rest height while the rumble (sound 17) steps through
        // Timings.intervals; then it is gone and the level ends.
        int y = actor(boss, "y");
        // The rumble has not started at the moment the boss's health runs out.
        assertEquals(0, p.getInt("soundStep"));
        Phone.until("rumble", () -> p.getInt("soundStep") >= 3);
        // By the third step the boss has sunk below the height it had when shot down.
        assertTrue(actor(boss, "y") > y);
        // The level's end is scheduled first, then shown as screen 16.
        p.await("nextScreen", 16);
        assertEquals(0, actor(boss, "flags") & 6);
        p.await("screenState", 16);
    }

    @Test
    public void levelTwelveEndsWithItsScript() throws Exception {
        p = PlayMenuTest.cheatMenu();
        startOn(12);
        // Right to the exit, shooting and jumping where the way is blocked; its first touch
        // gives the hint, the second starts the ending.
        long walk = System.currentTimeMillis() + 60000;
        while (p.getInt("ended") == 0) {
            assertTrue("at the exit", System.currentTimeMillis() < walk);
            int x = hero("playerX");
            p.hold(Phone.RIGHT);
            // RIGHT is held four frames per step; if he has not moved by then, he is blocked.
            p.frames(4);
            p.release(Phone.RIGHT);
            closeMessages();
            if (hero("playerX") == x) {
                p.press(Phone.FIRE);
                p.press(Phone.FIRE);
                p.press('3');
            }
        }
        // The hero walks to the switch (type 15) and stops there.
        Object sw = null;
        // The last actor of type 15 is taken; with none, sw stays null and the next line fails.
        for (Object a : (Object[]) p.get("actors")) if (actor(a, "type") == 15) sw = a;
        // The ending walk stops at the switch's x.
        assertEquals(actor(sw, "x"), p.getInt("endingWalkX"));
        Phone.until("at the switch", () -> hero("playerX") == p.getInt("endingWalkX"));
        // The first hero is visited, the rifleman appears and shoots the second hero, walks off,
        // and after the last message the level ends.
        List<String> messages = new ArrayList<>();
        long end = System.currentTimeMillis() + 60000;
        while (p.getInt("screenState") != 16) {
            assertTrue("level end", System.currentTimeMillis() < end);
            messages.addAll(closeMessages());
            // At script step 5 the actor in bossActor is the rifleman, type 13.
            if (p.getInt("scriptStep") == 5 && p.get("bossActor") != null) {
                assertEquals(13, actor(p.get("bossActor"), "type"));
            }
            // One frame at a time, so no message stays open long before it is closed.
            p.frames(1);
        }
        // The three messages are expected in this order, and no others.
        assertEquals(Arrays.asList(p.call("getLabel", 117), p.call("getLabel", 118), p.call("getLabel", 119)), messages);
        // The second hero's health is 0, because he was shot.
        assertEquals(0, ((int[]) p.get("health"))[1]);
    }
}
