import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menus reached from play: pause and resume, restart, quit, game over, the sound toggle
 * and help from pause, the cheat menu in play, and finishing the game.
 */
public class PlayMenuTest {

    /** From a level load to play: FIRE where the loader waits, the left soft key on the briefing and on a message. */
    static void toPlay(Phone p) throws Exception {
        // Each pass does one step and then checks again: FIRE on the loader's "Press FIRE" wait,
        // the left soft key on the briefing (12) or on a message in play (6 with endState 1), and
        // otherwise a single frame.
        Phone.until("play", () -> {
            int s = p.getInt("screenState");
            if (s == 6 && p.getInt("endState") != 1) return true;
            // Both 17s must hold together, the same test fireWhenLoaded uses, so FIRE is pressed
            // only once the loader shows its prompt.
            if (s == 4 && p.getInt("nextScreen") == 17 && p.getInt("stage") == 17) p.press(Phone.FIRE);
            else if (s == 12 || s == 6) p.press(Phone.SOFT_LEFT);
            else p.frames(1);
            return false;
        });
    }

    /**
     * The right soft key in play; returns only once the pause menu (screen 11) is up.
     */
    static void pause(Phone p) throws Exception {
        p.press(Phone.SOFT_RIGHT);
        p.await("screenState", 11);
    }

    /** The hero's value in a GameUtil int array (health, energy). */
    static int hero(Phone p, String name) throws Exception {
        // The slot read is the one activeIndex names, so the value follows whichever index the
        // game marks active.
        return ((int[]) p.get(name))[p.getInt("activeIndex")];
    }

    /** Damage through the game's own path, between two frames. */
    static void damage(Phone p, int amount) throws Exception {
        // try-with-resources releases the freeze even if the call throws, so the game never stays
        // stopped.
        try (AutoCloseable frozen = p.freeze()) {
            p.call("adjustEnergy", -amount);
        }
    }

    /** Throws a grenade ('7') and waits until the throw is over, when the grenade is spent. */
    static void throwGrenade(Phone p) throws Exception {
        // The key is pressed again on every poll until the spawn time moves, so a press that
        // starts no throw is simply retried.
        Object before = p.get("lastSpawnMs");
        Phone.until("throw", () -> {
            p.press('7');
            return !before.equals(p.get("lastSpawnMs"));
        });
        // Bit 0x200 of the hero's flags stays set while the throw runs; one more frame follows
        // once it clears.
        Phone.until("thrown", () -> (hero(p, "playerFlags") & 0x200) == 0);
        p.frames(1);
    }

    /** Shows another screen over the game, or the game again, as the phone does (Display.setCurrent). */
    static void show(Displayable d) {
        // This goes through the emulator's display, so the MIDlet sees the same change in
        // visibility a phone gives it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(d);
    }

    /**
     * Picks item, expects the dialog with label title and No (choice 1) as the default; LEFT then
     * FIRE answers Yes, FIRE alone answers No.
     */
    static void confirm(Phone p, int item, int title, boolean yes) throws Exception {
        MenuTest.choose(p, item);
        p.await("screenState", 10);
        assertEquals(p.call("getLabel", title), p.get("dialogTitle"));
        assertEquals(1, p.getInt("dialogChoice"));
        if (yes) p.press(Phone.LEFT);
        p.press(Phone.FIRE);
    }

    @Test
    public void pauseRestartQuitAndGameOver() throws Exception {
        Phone p = MenuTest.toMenu(Phone.start());
        MenuTest.choose(p, 46);
        toPlay(p);
        // The right soft key pauses; it, or item 42, resumes.
        pause(p);
        assertArrayEquals(new int[] {42, 57, 44, 36, 45, 54}, MenuTest.items(p));
        p.press(Phone.SOFT_RIGHT);
        p.await("screenState", 6);
        pause(p);
        p.press(Phone.FIRE);
        p.await("screenState", 6);

        // The phone hides the game (another screen is shown): the loop stops; shown again, the
        // game opens the pause menu on its next frame.
        show(new Form("Call"));
        p.await("suspended", 1);
        int n = p.getInt("frameCount");
        // An unchanged frameCount after 300 ms shows the loop stopped, not that it slowed down.
        Thread.sleep(300);
        assertEquals(n, p.getInt("frameCount"));
        show((Displayable) p.get("instance"));
        p.await("screenState", 11);
        // subState holds 6, the play screen's state.
        assertEquals(6, p.getInt("subState"));
        p.press(Phone.SOFT_RIGHT);
        p.await("screenState", 6);

        // Restart: a grenade thrown, a walk, two lives gone (set); No keeps the level, Yes reloads it.
        int x0 = ((short[]) p.get("playerX"))[0];
        throwGrenade(p);
        assertEquals(4, p.getInt("grenadeCount"));
        p.hold(Phone.RIGHT);
        p.frames(6);
        p.release(Phone.RIGHT);
        assertTrue(((short[]) p.get("playerX"))[0] > x0);
        // Lives are set to 1 so that the reset to 3 after Yes can be seen.
        p.set("livesLeft", 1);
        pause(p);
        confirm(p, 57, 29, false);
        p.await("screenState", 11);
        confirm(p, 57, 29, true);
        p.await("nextScreen", 17);
        toPlay(p);
        assertEquals(3, p.getInt("livesLeft"));
        assertEquals(5, p.getInt("grenadeCount"));
        assertEquals(x0, ((short[]) p.get("playerX"))[0]);

        // Game over (last life lost): lives 3, grenades 5; Yes (the default) reloads the level.
        p.set("livesLeft", 0);
        damage(p, 200);
        p.await("screenState", 13);
        assertEquals(p.call("getLabel", 20), p.get("dialogTitle"));
        // Unlike the restart and quit questions, game over defaults to Yes (choice 0).
        assertEquals(0, p.getInt("dialogChoice"));
        assertEquals(3, p.getInt("livesLeft"));
        assertEquals(5, p.getInt("grenadeCount"));
        p.press(Phone.FIRE);
        p.await("nextScreen", 17);
        assertEquals(13, p.getInt("subState"));
        toPlay(p);
        assertEquals(1, p.getInt("currentLevel"));

        // Game over again; No goes to the main menu, where the game can be continued.
        p.set("livesLeft", 0);
        damage(p, 200);
        p.await("screenState", 13);
        // RIGHT moves the choice from Yes to No.
        p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        p.await("screenState", 5);
        // Continue (49) heads the main menu once there is a game to continue.
        assertEquals(49, MenuTest.items(p)[0]);

        // Quit to the main menu: No returns to pause, Yes to the main menu.
        MenuTest.choose(p, 49);
        toPlay(p);
        pause(p);
        confirm(p, 45, 8, false);
        p.await("screenState", 11);
        confirm(p, 45, 8, true);
        p.await("screenState", 5);
        assertEquals(49, MenuTest.items(p)[0]);
    }

    /** The cheat code on the main menu: * # 1 9 7 3 #. */
    static void unlockCheats(Phone p) throws Exception {
        // The keys must come in this order; extendedOptions turns to 1 once the last one is in.
        for (int key : new int[] {'*', '#', '1', '9', '7', '3', '#'}) p.press(key);
        p.await("extendedOptions", 1);
    }

    /** Main menu, the cheat code, Options, the cheat menu. */
    static Phone cheatMenu() throws Exception {
        Phone p = MenuTest.toMenu(Phone.start());
        unlockCheats(p);
        MenuTest.choose(p, 43);
        p.await("screenState", 7);
        MenuTest.choose(p, 159);
        p.await("screenState", 99);
        return p;
    }

    /** SKIP LEVEL (the cheat menu from pause): the level-complete screen. */
    static void skipLevel(Phone p) throws Exception {
        pause(p);
        MenuTest.choose(p, 159);
        p.await("screenState", 99);
        // Four steps down from the top row reach row 4.
        for (int i = 0; i < 4; i++) p.press(Phone.DOWN);
        assertEquals("SKIP LEVEL", MenuTest.rows(p)[4]);
        p.press(Phone.FIRE);
        p.await("screenState", 16);
    }

    @Test
    public void soundAndHelpFromPauseThenCheatsInPlay() throws Exception {
        Phone p = MenuTest.toMenu(Phone.start());
        unlockCheats(p);
        MenuTest.choose(p, 46);
        toPlay(p);

        // Pause: the sound toggle is saved on leaving pause; help returns to pause.
        pause(p);
        assertArrayEquals(new int[] {42, 57, 44, 36, 45, 54, 159}, MenuTest.items(p));
        assertEquals(0, p.getInt("soundSetting"));
        MenuTest.choose(p, 36);
        assertEquals(3, p.getInt("soundSetting"));
        // Choosing 36 changes soundSetting from 0 to 3 at once, but only marks it as unsaved.
        assertEquals(1, p.getInt("settingsUnsaved"));
        MenuTest.choose(p, 44);
        p.await("screenState", 8);
        p.press(Phone.SOFT_RIGHT);
        p.await("screenState", 11);
        // Help and the way back from it keep the setting unsaved; only leaving pause clears the
        // mark.
        assertEquals(1, p.getInt("settingsUnsaved"));
        p.press(Phone.SOFT_RIGHT);
        p.await("screenState", 6);
        assertEquals(0, p.getInt("settingsUnsaved"));

        // The cheat menu from pause: all four cheats on.
        pause(p);
        MenuTest.choose(p, 159);
        p.await("screenState", 99);
        assertEquals("SKIP LEVEL", MenuTest.rows(p)[4]);
        // FIRE turns on each of the first four rows, then DOWN moves on; the loop stops on row 4
        // without pressing SKIP LEVEL.
        for (int row = 0; row < 4; row++) {
            p.press(Phone.FIRE);
            p.press(Phone.DOWN);
        }
        // The first right soft key goes back to pause, the second back to play.
        p.press(Phone.SOFT_RIGHT);
        p.await("screenState", 11);
        p.press(Phone.SOFT_RIGHT);
        p.await("screenState", 6);
        // In play: damage is healed at once, energy stays full, the grenade count stays at 1
        // (the code's value) through a throw, and a death costs no life.
        damage(p, 60);
        p.frames(2);
        assertEquals(100, hero(p, "health"));
        assertEquals(9999, hero(p, "energyReserve"));
        throwGrenade(p);
        assertEquals(1, p.getInt("grenadeCount"));
        damage(p, 500);
        // With the cheats on, a death still goes to the briefing (12), but lives stay at 3.
        p.await("screenState", 12);
        assertEquals(3, p.getInt("livesLeft"));
        toPlay(p);

        // SKIP LEVEL: the level-complete screen, level 1 done.
        skipLevel(p);
        assertEquals(2, p.getInt("currentLevel"));

        // The next start reads the sound setting saved on leaving pause.
        assertEquals(3, Phone.start(true).getInt("soundSetting"));
    }

    @Test
    public void finishTheGameFromLevelFourteen() throws Exception {
        // Options > cheats > START ON LEVEL 14 starts level 14.
        Phone p = cheatMenu();
        for (int i = 0; i < 4; i++) p.press(Phone.DOWN);
        // On row 4, a single LEFT makes the row read level 14.
        p.press(Phone.LEFT);
        assertEquals("START ON LEVEL: 14", MenuTest.rows(p)[4]);
        p.press(Phone.FIRE);
        p.await("nextScreen", 17);
        toPlay(p);
        assertEquals(14, p.getInt("currentLevel"));

        // Level 14 done (SKIP LEVEL): the stats, the ending (level 15's briefing), the credits.
        skipLevel(p);
        // FIRE is pressed on each pass, through the stats and the loader, until the briefing
        // screen (12) shows.
        Phone.until("ending", () -> {
            p.press(Phone.FIRE);
            return p.getInt("screenState") == 12;
        });
        assertEquals(15, p.getInt("currentLevel"));
        // Briefing labels count up from 91 for level 1 (92 for level 2), so level 15's text is
        // label 91 + 14 = 105.
        assertEquals(p.call("getLabel", 91 + 14), p.get("pageText"));
        p.press(Phone.SOFT_LEFT);
        p.await("screenState", 9);
        assertEquals(p.call("getLabel", 14), p.get("currentTitle"));
        assertEquals(1, p.getInt("gameCompleted"));

        // Saved as completed: the next start reads it back.
        Phone next = MenuTest.toMenu(Phone.start(true));
        assertEquals(1, next.getInt("gameCompleted"));
        // The level reached stays at 14, the last level played.
        assertEquals(14, next.getInt("maxLevel"));
    }
}
