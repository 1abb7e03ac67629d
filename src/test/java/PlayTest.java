import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play as a player runs it, and the rules it rests on, on level 1
 * (src/main/data/levels/01.txt). The tests share one new game and take it through the level in
 * its order (start, energy, crate, post, checkpoint, soldier, wall, exit), so they run in name
 * order; the last three start the phone again on the save that level 1's exit leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /** Level 1 in pixels: 24-px cells, the floor row 12, the wall in column 21. */
    static final int CELL = 24, FLOOR_ROW = 12, WALL_LEFT = 21 * CELL;

    /** The game the tests share. */
    static Phone p;
    /** The hero's x when the checkpoint saved. */
    static int savedX;

    // ---- reading the game ----

    /** A primitive array field as ints. */
    static int[] ints(String name) throws Exception {
        // Read through reflection, so short, byte and int arrays all come back as ints.
        Object a = p.get(name);
        int[] r = new int[Array.getLength(a)];
        for (int i = 0; i < r.length; i++) r[i] = ((Number) Array.get(a, i)).intValue();
        return r;
    }

    static int heroX() throws Exception {
        return ints("playerX")[0];
    }

    static int heroY() throws Exception {
        return ints("playerY")[0];
    }

    /** The hero's energy: the counter plus what a pickup still adds to it, 10 a frame. */
    static int energy() throws Exception {
        // pendingEnergy is included so that a pickup still being added already counts.
        return ints("energyReserve")[0] + ints("pendingEnergy")[0];
    }

    /** A field of an Actor (the MIDlet's own class). */
    static Object field(Object a, String name) throws Exception {
        // getDeclaredField sees only fields declared on the actor's own class, not those it
        // inherits.
        Field f = a.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    static int actor(Object a, String name) throws Exception {
        return ((Number) field(a, name)).intValue();
    }

    /** The live actors (flag 2) of a type. */
    static List<Object> actors(int type) throws Exception {
        List<Object> r = new ArrayList<>();
        for (Object a : (Object[]) p.get("actors")) {
            // Empty slots are null; only actors with flag bit 2 set count as live.
            if (a != null && (actor(a, "flags") & 2) != 0 && actor(a, "type") == type) r.add(a);
        }
        return r;
    }

    /** The cell code under a world point. */
    static int cell(int x, int y) throws Exception {
        // The grid is indexed by column first, then row; for example x 50, y 290 reads column 2,
        // row 12.
        return ((byte[][]) p.get("grid"))[x / CELL][y / CELL];
    }

    /** The level reached, as the save record holds it (its first byte). */
    static int savedLevel() throws Exception {
        // A fixed-size save: only the first byte, the level, is read.
        return ((byte[]) p.call("readRecord", "LP2_SAVE_GAME"))[0];
    }

    // ---- playing ----

    /** A fresh phone at the main menu. */
    static void menu(boolean keepSaves) throws Exception {
        p = MenuTest.toMenu(Phone.start(keepSaves));
    }

    /** Waits for the screen-4 loader to finish a level and show "Press FIRE", then presses it. */
    static void fireWhenLoaded() throws Exception {
        Phone.until("level loaded", () -> p.getInt("nextScreen") == 17 && p.getInt("stage") == 17);
        p.press(Phone.FIRE);
    }

    /** Waits until the in-game message is shown, closes it with the left soft key and returns it. */
    static String closeMessage() throws Exception {
        p.await("endState", 1);
        // A checkpoint shows its own popup first; the message box (dialog kind 1, or 2 for the
        // level's opening text) follows.
        Phone.until("message box", () -> {
            // dialogParams can be null before any dialog has been shown.
            int[] d = (int[]) p.get("dialogParams");
            return d != null && d[0] > 0 && p.getInt("dialogPhase") == 2;
        });
        // The message box shows message; the opening text is only in the dialog's lines.
        String text = ((int[]) p.get("dialogParams"))[0] == 1 ? (String) p.get("message")
                : String.join(" ", (String[]) p.get("dialogLines")).trim();
        p.press(Phone.SOFT_LEFT);
        // The wait lasts until endState leaves 1, so the next hold does not see the message just
        // closed.
        Phone.until("message closed", () -> p.getInt("endState") != 1);
        return text;
    }

    /** Holds the key until done holds; the messages that stop play on the way are closed. */
    static List<String> holdUntil(int key, String what, Callable<Boolean> done) throws Exception {
        List<String> messages = new ArrayList<>();
        while (!done.call()) {
            p.hold(key);
            // The wait ends on either condition, so a message that stops play cannot leave it
            // hanging.
            Phone.until(what + " or a message", () -> done.call() || p.getInt("endState") == 1);
            // The key is released before the message is closed, so it is never held while the
            // message is up.
            p.release(key);
            if (p.getInt("endState") == 1) messages.add(closeMessage());
        }
        return messages;
    }

    /** Holds RIGHT until the hero's x reaches x; returns the messages closed on the way. */
    static List<String> walkRightTo(int x) throws Exception {
        return holdUntil(Phone.RIGHT, "hero at " + x, () -> heroX() >= x);
    }

    /** No health left: the hero dies as any hit that empties it leaves him. */
    static void die() throws Exception {
        ((int[]) p.get("health"))[0] = 0;
    }

    // ---- play and its rules, in the level's order ----

    @Test
    public void j01_newGameStartsLevelOnesPlay() throws Exception {
        // Play (item 46) saves level 1 and starts it as soon as it is loaded (startPending): the
        // briefing comes after the story intro (j15) and after each exit (j11).
        menu(false);
        MenuTest.choose(p, 46);
        p.await("screenState", 6);
        assertEquals(1, p.getInt("currentLevel"));
        assertEquals(1, savedLevel());
        // The level's opening text (label 139) freezes play until the left soft key.
        assertEquals(p.call("getLabel", 139), closeMessage());
        p.frames(2);
        // The map is drawn under the camera: the floor row and the wall row below it fill the
        // bottom of the screen, each in its tile's colour (the soft-key icons sit in the bottom
        // corners), under the dark sky.
        int sky = Phone.pixel(4, 250), floor = Phone.pixel(0, 290), wall = Phone.pixel(30, 310);
        assertNotEquals(sky, floor);
        assertNotEquals(floor, wall);
        for (int x = 0; x < 240; x++) {
            assertEquals(floor, Phone.pixel(x, 290));
            if (x >= 30 && x < 210) assertEquals(wall, Phone.pixel(x, 310));
        }
        // The hero stands on his '@' cell (column 2), drawn above the floor at his screen x.
        assertEquals(2 * CELL, heroX());
        // The camera x is the middle of the 240-px screen: a hero at x 48 under camera x 120 is
        // drawn at screen x 48.
        int screenX = heroX() - (p.getInt("cameraX") - 120);
        Phone.until("hero drawn", () -> Phone.drawn(screenX - 4, 236, 8, 48, 4, 250) > 8 * 44);
    }

    @Test
    public void j02_mapLoadsAsTheLevelFileHasIt() throws Exception {
        List<String> rows = new ArrayList<>();
        boolean in = false;
        // Only the lines between "map" and "end" are map rows.
        for (String line : Files.readAllLines(Paths.get("src/main/data/levels/01.txt"))) {
            if (line.equals("map")) in = true;
            else if (line.equals("end")) in = false;
            else if (in) rows.add(line);
        }
        // The cell codes of the file's legend: air, floor, wall, hero, exit, grapple spot,
        // soldier, grapple point, crate, post.
        String chars = ".=#@X7E8GP";
        // codes lines up by index with chars; a character that is not in chars gives index -1 and
        // the test throws.
        int[] codes = {4, 1, 3, 99, 5, 7, 50, 8, 69, 53};
        assertEquals(40, p.getInt("mapWidth"));
        assertEquals(rows.get(0).length(), p.getInt("mapWidth"));
        assertEquals(rows.size(), p.getInt("mapHeight"));
        assertEquals(40 * CELL, p.getInt("worldWidth"));
        for (int y = 0; y < rows.size(); y++) {
            for (int x = 0; x < rows.get(y).length(); x++) {
                // Reading by pixel (x * CELL) also checks the division back to a cell.
                assertEquals("cell " + x + "," + y, codes[chars.indexOf(rows.get(y).charAt(x))], cell(x * CELL, y * CELL));
            }
        }
    }

    @Test
    public void j03_heroWalks() throws Exception {
        int x = heroX(), camera = p.getInt("cameraX");
        p.hold(Phone.RIGHT);
        p.frames(6);
        p.release(Phone.RIGHT);
        p.frames(1);
        // 7 px a frame; the camera follows.
        assertTrue(heroX() >= x + 5 * 7);
        assertTrue(p.getInt("cameraX") > camera);
        int right = heroX();
        p.hold(Phone.LEFT);
        p.frames(3);
        p.release(Phone.LEFT);
        p.frames(1);
        // Three frames left, of which only two are required (14 px).
        assertTrue(heroX() <= right - 2 * 7);
    }

    @Test
    public void j04_heroJumpsAndLandsOnTheFloor() throws Exception {
        int y = heroY();
        // Standing: the bottom probes (1, 6, 7) are in the floor row, the top one in the air.
        short[][] probe = ((short[][][]) p.get("boxOffsets"))[0];
        for (int i : new int[] {1, 6, 7}) {
            assertEquals(FLOOR_ROW, (y + probe[i][1]) / CELL);
            assertEquals(1, cell(heroX() + probe[i][0], y + probe[i][1]));
        }
        // Probe 0 is the top one; code 4 is air.
        assertEquals(4, cell(heroX(), y + probe[0][1]));
        p.hold(Phone.UP);
        Phone.until("lift", () -> heroY() < y - 30);
        p.release(Phone.UP);
        // Gravity brings him back onto the same floor, where he stays.
        Phone.until("landed", () -> heroY() == y && (ints("playerFlags")[0] & 2) == 0);
        p.frames(5);
        assertEquals(y, heroY());
    }

    @Test
    public void j05_heroShoots() throws Exception {
        // He faces left after the last step left: the shot starts at him and flies left.
        assertEquals(0, Arrays.stream(ints("shotFlags")).filter(f -> (f & 2) != 0).count());
        p.hold(Phone.FIRE);
        Phone.until("shot", () -> (ints("shotFlags")[0] & 2) != 0);
        p.release(Phone.FIRE);
        int x = ints("shotX")[0];
        // The shot starts at the hero or up to three cells to his left.
        assertTrue(x <= heroX() && x > heroX() - 3 * CELL);
        p.frames(2);
        assertTrue(ints("shotX")[0] < x);
    }

    @Test
    public void j06_pickupsAreTaken() throws Exception {
        // The energy in column 7 adds to the counter and the items count.
        walkRightTo(5 * CELL);
        int energy = energy(), items = p.getInt("itemCount");
        assertEquals(1, actors(4).size());
        // The energy pickup shows no message on the way.
        assertEquals(Arrays.asList(), walkRightTo(8 * CELL));
        assertEquals(items + 1, p.getInt("itemCount"));
        assertTrue(energy() >= energy + 30);
        // The crate in column 9 adds a grenade; the first one brings its hint (label 88).
        int grenades = p.getInt("grenadeCount");
        assertEquals(Arrays.asList(p.call("getLabel", 88)), walkRightTo(10 * CELL));
        assertEquals(grenades + 1, p.getInt("grenadeCount"));
    }

    @Test
    public void j07_checkpointSaves() throws Exception {
        // Past the post's hint (label 86), column 13's save point: "Game saved", the position kept.
        List<String> messages = walkRightTo(13 * CELL);
        assertEquals(Arrays.asList(p.call("getLabel", 86), "Game saved"), messages.subList(0, 2));
        savedX = ints("savedPlayerX")[0];
        // Between 12 * 24 - 20 = 268 and 13 * 24 = 312 px.
        assertTrue(savedX > 12 * CELL - 20 && savedX < 13 * CELL);
        assertEquals(heroY(), ints("savedPlayerY")[0]);
    }

    @Test
    public void j08_enemyDies() throws Exception {
        // The soldier (column 16) patrols ahead, standing on the floor by his bottom probe; FIRE
        // held shoots him down (5 hits of 20) and he leaves energy.
        List<Object> soldiers = actors(0);
        assertEquals(1, soldiers.size());
        Object soldier = soldiers.get(0);
        // The soldier's probe 1 is his bottom one.
        int bottom = actor(soldier, "y") + ((short[][]) field(soldier, "probes"))[1][1];
        assertEquals(FLOOR_ROW, bottom / CELL);
        assertEquals(0, p.getInt("killCount"));
        int drops = actors(4).size();
        // Each hit shows the two-frame spark (bit 8 of the shot), a frame every 8 game frames.
        int[] start = new int[6];
        List<Integer> sparks = new ArrayList<>();
        holdUntil(Phone.FIRE, "kill", () -> {
            int[] shots = ints("shotFlags");
            int frame = p.getInt("frameCount");
            for (int i = 0; i < 6; i++) {
                // A spark lasts from the frame bit 8 sets until the frame it clears; there are six
                // shot slots.
                if ((shots[i] & 8) != 0 && start[i] == 0) start[i] = frame;
                if ((shots[i] & 8) == 0 && start[i] != 0) {
                    sparks.add(frame - start[i]);
                    start[i] = 0;
                }
            }
            return p.getInt("killCount") == 1;
        });
        assertEquals(0, actors(0).size());
        assertEquals(drops + 1, actors(4).size());
        // Two sprite frames at 8 game frames each make 16; from 8 up to 17 leaves room for where
        // the count starts and stops.
        assertTrue(sparks.toString(), sparks.size() >= 3 && sparks.stream().allMatch(n -> n >= 8 && n <= 17));
    }

    @Test
    public void j09_aWallStopsTheHero() throws Exception {
        walkRightTo(WALL_LEFT - 2 * CELL);
        // Pushing on, he stops at the wall and stays there.
        int[] last = {-1};
        holdUntil(Phone.RIGHT, "hero stopped", () -> {
            int x = heroX();
            // A stop caused by an open message does not count as standing at the wall.
            boolean still = x == last[0] && p.getInt("endState") != 1;
            last[0] = x;
            // x is sampled every three frames, so "still" means he has not moved over those
            // frames.
            p.frames(3);
            return still;
        });
        // His right probe rests on the wall's left side.
        short[][] probe = ((short[][][]) p.get("boxOffsets"))[0];
        // WALL_LEFT is 21 * 24 = 504.
        assertEquals(WALL_LEFT, heroX() + probe[3][0]);
        assertEquals(FLOOR_ROW, (heroY() + probe[1][1]) / CELL);
    }

    @Test
    public void j10_losingALifeRestartsAtTheCheckpoint() throws Exception {
        // He must be more than five cells past the checkpoint, so the return to savedX can be
        // seen.
        assertTrue(heroX() > savedX + 5 * CELL);
        die();
        // 3 s later a life is taken and the briefing shows again over the kept level.
        p.await("screenState", 12);
        assertEquals(1, p.getInt("hasSave"));
        assertEquals(2, p.getInt("livesLeft"));
        p.press(Phone.SOFT_LEFT);
        p.await("screenState", 6);
        // Back at the checkpoint with full health; the soldier killed after it stands again.
        assertEquals(savedX, heroX());
        assertEquals(100, ints("health")[0]);
        assertEquals(1, actors(0).size());
        int screenX = heroX() - (p.getInt("cameraX") - 120);
        Phone.until("hero drawn", () -> Phone.drawn(screenX - 4, 236, 8, 48, 4, 250) > 8 * 44);
    }

    @Test
    public void j11_exitShowsTheStatsThenLevelTwosBriefing() throws Exception {
        // The exit (type 16) stands in column 37. The hero is put just before it, in column 36.
        List<Object> exits = actors(16);
        assertEquals(1, exits.size());
        assertEquals(37, actor(exits.get(0), "x") / CELL);
        ((short[]) p.get("playerX"))[0] = (short) (36 * CELL);
        // The first touch only shows its hint (label 89) ...
        p.hold(Phone.RIGHT);
        p.await("endState", 1);
        p.release(Phone.RIGHT);
        assertEquals(6, p.getInt("screenState"));
        assertEquals(p.call("getLabel", 89), closeMessage());
        // ... the next one leaves the level: the stats, with level 2 saved as reached.
        p.hold(Phone.LEFT);
        p.frames(3);
        p.release(Phone.LEFT);
        p.hold(Phone.RIGHT);
        p.await("screenState", 16);
        p.release(Phone.RIGHT);
        assertEquals(2, p.getInt("currentLevel"));
        assertEquals(2, p.getInt("maxLevel"));
        assertEquals(2, savedLevel());
        assertEquals(p.call("getLabel", 60), p.get("currentTitle"));
        Phone.until("stats", () -> Phone.drawn(0, 120, 240, 120, 4, 300) > 500);
        // FIRE loads level 2, FIRE again shows its briefing (label 92).
        p.press(Phone.FIRE);
        fireWhenLoaded();
        p.await("screenState", 12);
        assertEquals(2, p.getInt("currentLevel"));
        assertEquals(p.call("getLabel", 92), p.get("pageText"));
        Phone.until("briefing text", () -> Phone.drawn(20, 186, 200, 50, 4, 200) > 200);
    }

    @Test
    public void j12_losingTheLastLifeEndsTheGame() throws Exception {
        // j11 left the game on level 2's briefing; after it comes that level's opening text.
        p.press(Phone.SOFT_LEFT);
        p.await("screenState", 6);
        closeMessage();
        p.set("livesLeft", 0);
        die();
        p.await("screenState", 13);
        assertEquals(p.call("getLabel", 20), p.get("currentTitle"));
        // Game over leaves the save at level 2.
        assertEquals(2, savedLevel());
    }

    @Test
    public void j13_continueStartsTheSavedLevel() throws Exception {
        // menu(true) keeps the save that level 1's exit left.
        menu(true);
        assertEquals(49, MenuTest.items(p)[0]);
        MenuTest.choose(p, 49);
        levelTwoPlays();
    }

    @Test
    public void j14_levelSelectStartsThePickedLevel() throws Exception {
        menu(true);
        MenuTest.choose(p, 47);
        p.await("screenState", 14);
        // The picker starts at level 1 and goes up to the level reached, then wraps.
        // Each change slides the preview in; keys wait until the slide ends (touchInput).
        assertEquals(1, p.getInt("currentLevel"));
        // With level 2 reached: RIGHT goes from 1 to 2, RIGHT from 2 wraps to 1, LEFT from 1 wraps
        // to 2.
        for (int[] step : new int[][] {{Phone.RIGHT, 2}, {Phone.RIGHT, 1}, {Phone.LEFT, 2}}) {
            p.await("previewSliding", 0);
            p.press(step[0]);
            assertEquals(step[1], p.getInt("currentLevel"));
        }
        p.press(Phone.FIRE);
        levelTwoPlays();
    }

    @Test
    public void j14a_aGunnerDucksUnderTheHerosShot() throws Exception {
        // Every roll is 9, so level 2's gunner (type 9, column 33) always tries to dodge: a shot
        // coming at it makes it duck (pose 2) before it is hit.
        p.set("random", new Random() {
            // Only the no-argument nextInt is overridden; nextInt(int) and the other methods still
            // draw from Random's own sequence.
            @Override
            public int nextInt() {
                return 9;
            }
        });
        Object gunner = actors(9).get(0);
        ((short[]) p.get("playerX"))[0] = (short) (28 * CELL);
        holdUntil('0', "duck", () -> actor(gunner, "anim") == 2);
        // Still at full health: it ducked before the shot hit.
        assertEquals(100, actor(gunner, "health"));
    }

    /** The loaded level started with FIRE is level 2, with its flyer and gunner, which level 1 has not. */
    static void levelTwoPlays() throws Exception {
        fireWhenLoaded();
        p.await("screenState", 6);
        assertEquals(2, p.getInt("currentLevel"));
        // Level 2 has one flyer (5) and one gunner (9).
        assertEquals(1, actors(5).size());
        assertEquals(1, actors(9).size());
    }

    @Test
    public void j15_newGameOverASaveAsksThenTellsTheStory() throws Exception {
        menu(true);
        MenuTest.choose(p, 48);
        // The overwrite question (label 10); No, the default, keeps the save.
        p.await("screenState", 10);
        assertEquals(p.call("getLabel", 5), p.get("firstOption"));
        // No (choice 1) is the default, so FIRE alone keeps the save.
        assertEquals(1, p.getInt("dialogChoice"));
        p.press(Phone.FIRE);
        p.await("screenState", 5);
        assertEquals(2, savedLevel());
        // Yes: level 1 saved, the story intro (label 128) scrolls up.
        MenuTest.choose(p, 48);
        p.await("screenState", 10);
        p.press(Phone.LEFT);
        p.press(Phone.FIRE);
        p.await("screenState", 15);
        assertEquals(1, savedLevel());
        // menuPhase 1 with an offset below 250 means the text has started to move up.
        Phone.until("story scrolls", () -> p.getInt("menuPhase") == 1 && p.getInt("scrollOffset") < 250);
        Phone.until("story text", () -> Phone.drawn(0, 60, 240, 200, 4, 4) > 100);
        // The left soft key ends it: level 1 loads, its briefing (label 91), then play.
        p.press(Phone.SOFT_LEFT);
        p.await("screenState", 12);
        assertEquals(1, p.getInt("currentLevel"));
        assertEquals(p.call("getLabel", 91), p.get("pageText"));
        p.press(Phone.SOFT_LEFT);
        p.await("screenState", 6);
        assertEquals(1, p.getInt("currentLevel"));
    }
}
