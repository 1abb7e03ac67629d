import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The menus as a player uses them: options, help, about, the cheats, exit and the portal. */
public class MenuTest {
    /**
     * The main menu's item ids with no progress saved. A save puts 49 and 47 in place of 46.
     */
    static final int[] NO_SAVE = {46, 48, 43, 44, 51, 54};

    /** From the start to the main menu: the default answer (sound off) at the prompt, FIRE at the title. */
    static Phone toMenu(Phone p) throws Exception {
        p.await("screenState", 10);
        p.press(Phone.FIRE);
        p.await("screenState", 1);
        p.press(Phone.FIRE);
        p.await("screenState", 5);
        // Two frames, so the menu has been painted before a test reads the screen.
        p.frames(2);
        return p;
    }

    /** The item ids of the current list menu; a disabled item has its high bit set. */
    static int[] items(Phone p) throws Exception {
        // The id array can be longer than the menu, so it is cut to menuItemCount.
        return Arrays.copyOf((int[]) p.get("menuItemIds"), p.getInt("menuItemCount"));
    }

    /** Moves the cursor down to the item. */
    static void point(Phone p, int id) throws Exception {
        // Twelve DOWN presses at most. A disabled item has its high bit set, so it never matches
        // its plain id and the assertion fails.
        for (int i = 0; i < 12 && items(p)[p.getInt("menuCursor")] != id; i++) p.press(Phone.DOWN);
        assertEquals(id, items(p)[p.getInt("menuCursor")]);
    }

    /** Moves the cursor down to the item and selects it with FIRE. */
    static void choose(Phone p, int id) throws Exception {
        point(p, id);
        p.press(Phone.FIRE);
    }

    static boolean gameRuns() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Compared by name because the MIDlet's class comes from another class loader. After an
        // exit the current MIDlet is null or the launcher.
        return m != null && m.getClass().getName().equals("GameMIDlet");
    }

    static int[] pixels(int x, int y, int w, int h) {
        // ARGB values with alpha, scan width w.
        return Phone.screen().getRGB(x, y, w, h, null, 0, w);
    }

    @Test
    public void optionsSoundAndResetProgress() throws Exception {
        // A save: answer Yes to sound, then Play (item 46) writes progress before the level loads.
        Phone p = Phone.start();
        p.await("screenState", 10);
        // LEFT moves the choice from No (1) to Yes (0).
        p.press(Phone.LEFT);
        p.press(Phone.FIRE);
        p.await("screenState", 1);
        p.press(Phone.FIRE);
        p.await("screenState", 5);
        point(p, 46);
        // FIRE is left held. press would wait on frame counts, but this step waits for the screen
        // to change.
        p.hold(Phone.FIRE);
        p.await("screenState", 4);

        // The next start reads the settings record in the canvas's constructor (sound on, 3);
        // the splash then switches sound off and asks again, with No as the default.
        p = Phone.start(true);
        // Read straight after the constructor, before the splash resets it to 0.
        assertEquals(3, p.getInt("soundSetting"));
        p.await("screenState", 10);
        assertEquals(0, p.getInt("soundSetting"));
        assertEquals(1, p.getInt("dialogChoice"));
        toMenu(p);
        // With a save, 49 and 47 replace Play (46).
        assertArrayEquals(new int[] {49, 48, 47, 43, 44, 51, 54}, items(p));

        // Options: the sound row reads "Sound Off"; FIRE turns it on and the row is redrawn.
        choose(p, 43);
        p.await("screenState", 7);
        assertArrayEquals(new int[] {36, 40}, items(p));
        p.frames(2);
        // The right half of the sound row, where "Off" becomes "On".
        int[] off = pixels(120, 164, 120, 24);
        p.press(Phone.FIRE);
        assertEquals(3, p.getInt("soundSetting"));
        p.frames(2);
        assertFalse(Arrays.equals(off, pixels(120, 164, 120, 24)));

        // Reset progress asks first; No (the default) leaves the save.
        choose(p, 40);
        p.await("screenState", 10);
        assertEquals(p.call("getLabel", 11), p.get("dialogTitle"));
        assertEquals(1, p.getInt("dialogChoice"));
        p.press(Phone.FIRE);
        p.await("screenState", 7);
        // No left the save in place.
        assertEquals(1, p.getInt("continueAvailable"));
        // Yes resets, then the note (label 67) stays until the left soft key.
        choose(p, 40);
        p.await("screenState", 10);
        // LEFT then FIRE answers Yes.
        p.press(Phone.LEFT);
        p.press(Phone.FIRE);
        p.await("dialogMode", 0);
        assertArrayEquals(new Object[] {p.call("getLabel", 67)}, (Object[]) p.get("bodyLines"));
        Phone.until("note text", () -> Phone.drawn(20, 160, 200, 24, 4, 100) > 100);
        p.press(Phone.FIRE);
        // FIRE leaves the note open; only the left soft key closes it.
        assertEquals(10, p.getInt("screenState"));
        p.press(Phone.SOFT_LEFT);
        p.await("screenState", 7);
        // With no save left, Reset progress is disabled (high bit set).
        assertArrayEquals(new int[] {36, 40 | 0x80000000}, items(p));
        p.press(Phone.SOFT_RIGHT);
        p.await("screenState", 5);
        assertArrayEquals(NO_SAVE, items(p));

        // Reset wrote both records (the settings with the toggled sound on): the next start reads
        // sound on and finds no game to continue.
        p = Phone.start(true);
        assertEquals(3, p.getInt("soundSetting"));
        toMenu(p);
        // The sound setting outlived the reset, but the progress did not.
        assertArrayEquals(NO_SAVE, items(p));
    }

    @Test
    public void helpTopicsOpenTheirPagesWhichScroll() throws Exception {
        Phone p = toMenu(Phone.start());
        choose(p, 44);
        p.await("screenState", 8);
        assertArrayEquals(new int[] {70, 71, 72, 73, 74}, items(p));
        // The page label for each topic, in list order.
        int[] pages = {80, 82, 77, 78, 79};
        for (int t = 0; t < 5; t++) {
            // The DOWN at the end of each pass puts the cursor on the next topic.
            assertEquals(t, p.getInt("menuCursor"));
            p.press(Phone.FIRE);
            p.await("confirmState", 1);
            assertEquals(p.call("getLabel", pages[t]), p.get("pageText"));
            Phone.until("page text", () -> Phone.drawn(10, 95, 200, 20, 4, 100) > 50);
            if (t == 0) {
                // The controls page is taller than its window: DOWN scrolls it up, UP back.
                int top = p.getInt("scrollOffset");
                p.hold(Phone.DOWN);
                p.frames(6);
                p.release(Phone.DOWN);
                int down = p.getInt("scrollOffset");
                // Scrolling down makes the offset smaller.
                assertTrue(down < top);
                p.hold(Phone.UP);
                p.frames(3);
                p.release(Phone.UP);
                assertTrue(p.getInt("scrollOffset") > down);
            }
            // Back returns to the list, on the same topic.
            p.press(Phone.SOFT_RIGHT);
            p.await("confirmState", 0);
            assertEquals(8, p.getInt("screenState"));
            p.press(Phone.DOWN);
        }
        // Back from the list returns to where help was opened.
        p.press(Phone.SOFT_RIGHT);
        p.await("screenState", 5);
        assertArrayEquals(NO_SAVE, items(p));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Phone p = toMenu(Phone.start());
        choose(p, 51);
        p.await("screenState", 9);
        String version = MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version");
        // The version from game.jad, which the about text must show.
        assertEquals("1.0.0", version);
        String text = (String) p.get("pageText");
        // The about label carries the version as the placeholder %s0.
        assertEquals(((String) p.call("getLabel", 69)).replace("%s0", version), text);
        assertTrue(text.contains("Version 1.0.0"));
        assertEquals(p.call("getLabel", 14), p.get("currentTitle"));
        // The text scrolls up from the bottom of its window.
        Phone.until("about text", () -> Phone.drawn(0, 130, 240, 90, 4, 150) > 300);
        p.press(Phone.SOFT_RIGHT);
        p.await("screenState", 5);
    }

    @Test
    public void cheatCodeOpensTheCheatMenu() throws Exception {
        Phone p = toMenu(Phone.start());
        // The red dot must be absent before the code, so the check below shows the code drew it.
        assertNotEquals(0xFF0000, Phone.pixel(0, 0));
        // * # 1 9 7 3 #: each key counts when it is released.
        for (int key : new int[] {'*', '#', '1', '9', '7', '3', '#'}) p.press(key);
        p.await("extendedOptions", 1);
        Phone.until("red dot", () -> Phone.pixel(0, 0) == 0xFF0000);

        choose(p, 43);
        p.await("screenState", 7);
        // After the code, Options gains the cheats item 159. Reset stays disabled because this
        // start has no save.
        assertArrayEquals(new int[] {36, 40 | 0x80000000, 159}, items(p));
        choose(p, 159);
        p.await("screenState", 99);
        // Each of the first four rows toggles its cheat, and its label says so.
        String[] flags = {"infiniteHealth", "infiniteEnergy", "infiniteLives", "infiniteGrenades"};
        for (int row = 0; row < 4; row++) {
            assertEquals(0, p.getInt(flags[row]));
            assertTrue(rows(p)[row].endsWith(": OFF"));
            p.press(Phone.FIRE);
            assertEquals(1, p.getInt(flags[row]));
            assertTrue(rows(p)[row].endsWith(": ON"));
            p.press(Phone.DOWN);
        }
        // The last row picks the start level, wrapping within 1..14.
        assertEquals("START ON LEVEL: 1", rows(p)[4]);
        p.press(Phone.LEFT);
        assertEquals("START ON LEVEL: 14", rows(p)[4]);
        // From 14, three RIGHT presses wrap to 1, then go to 2 and 3.
        p.press(Phone.RIGHT);
        p.press(Phone.RIGHT);
        p.press(Phone.RIGHT);
        assertEquals("START ON LEVEL: 3", rows(p)[4]);
        // Back returns to Options; the cheats stay on.
        p.press(Phone.SOFT_RIGHT);
        p.await("screenState", 7);
        choose(p, 159);
        p.await("screenState", 99);
        assertEquals("INFINATE HEALTH: ON", rows(p)[0]);
        // Selecting the level row starts loading that level (LevelsTest covers the load itself).
        for (int i = 0; i < 4; i++) p.press(Phone.DOWN);
        p.press(Phone.RIGHT);
        p.press(Phone.RIGHT);
        p.hold(Phone.FIRE);
        p.await("screenState", 4);
        assertEquals(17, p.getInt("nextScreen"));
        assertEquals(3, p.getInt("currentLevel"));
    }

    /** The cheat menu's rows as the Menu widget draws them. */
    static String[] rows(Phone p) throws Exception {
        Object menu = p.get("menu");
        // The Menu widget's own private items array, read by reflection.
        Field f = menu.getClass().getDeclaredField("items");
        f.setAccessible(true);
        return (String[]) f.get(menu);
    }

    @Test
    public void exitAsksFirstThenEnds() throws Exception {
        Phone p = toMenu(Phone.start());
        choose(p, 54);
        p.await("screenState", 10);
        assertEquals(p.call("getLabel", 9), p.get("dialogTitle"));
        assertEquals(p.call("getLabel", 0), p.get("firstOption"));
        // No is the default: its marker is at the right edge; FIRE returns to the main menu.
        assertEquals(1, p.getInt("dialogChoice"));
        // The marker sits at the right edge of the dialog's row, on No.
        Phone.until("marker at No", () -> Phone.drawn(228, 188, 12, 14, 120, 250) > 20);
        p.press(Phone.FIRE);
        p.await("screenState", 5);
        assertTrue(gameRuns());
        // Yes ends the MIDlet.
        choose(p, 54);
        p.await("screenState", 10);
        p.press(Phone.LEFT);
        assertEquals(0, p.getInt("dialogChoice"));
        Phone.until("marker at Yes", () -> Phone.drawn(0, 188, 12, 14, 120, 250) > 20);
        p.hold(Phone.FIRE);
        Phone.until("MIDlet ends", () -> !gameRuns());
    }

    @Test
    public void portalItemsThroughTheStandIn() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // MicroEmulator reports a platform request as a Message; each text is collected here.
        Message.addListener((level, title, text, e) -> requests.add(text));
        Phone p = toMenu(Phone.start(false, loader -> {
            try {
                // Runs before startApp, so the canvas is built with DrawUtil switched on; that
                // brings in items 52 and 53.
                loader.loadClass("DrawUtil").getMethod("setEnabled", boolean.class, boolean.class).invoke(null, true, true);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }));
        // 52 and 53 appear only with DrawUtil switched on (compare NO_SAVE).
        assertArrayEquals(new int[] {46, 48, 52, 53, 43, 44, 51, 54}, items(p));

        // Item 52: the portal screen; its address goes to the phone; FIRE closes it.
        choose(p, 52);
        p.await("screenState", 97);
        Phone.until("portal screen", () -> Phone.pixel(4, 4) == 0 && Phone.drawn(40, 140, 160, 30, 4, 4) > 50);
        Phone.until("platform request", () -> requests.contains(
                "MIDlet requests that the device handle the following URL: " + p.call("getLabel", 121)));
        p.press(Phone.FIRE);
        p.await("screenState", 5);
        // The right soft key (back) closes it too.
        choose(p, 52);
        p.await("screenState", 97);
        p.press(Phone.SOFT_RIGHT);
        p.await("screenState", 5);

        // Item 53: screen 98, where the portal's quit ends the MIDlet.
        point(p, 53);
        // Held, because the MIDlet ends and no more frames would be counted.
        p.hold(Phone.FIRE);
        p.await("nextScreen", 98);
        Phone.until("MIDlet ends", () -> !gameRuns());
    }
}
