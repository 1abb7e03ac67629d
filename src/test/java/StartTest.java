import static org.junit.Assert.*;

import org.junit.Test;

/** The start as a player sees it: splash, sound prompt, title, main menu. */
public class StartTest {

    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone p = Phone.start();
        // Splash: the logo is drawn at the centre, on the black background.
        p.await("screenState", 0);
        // On the 240 by 320 screen (120, 160) is the centre; it must differ from the black corner
        // pixel once the logo is there.
        Phone.until("splash logo", () -> Phone.pixel(120, 160) != Phone.pixel(4, 4));
        // Still screen 0, so the logo was seen on the splash and not on a later screen.
        assertEquals(0, p.getInt("screenState"));

        // Sound prompt: the question (label 2) and the two answers are drawn.
        p.await("screenState", 10);
        assertEquals(p.call("getLabel", 2), p.get("firstOption"));
        Phone.until("prompt text", () -> Phone.drawn(0, 120, 240, 90, 4, 100) > 300);
        p.press(Phone.FIRE);

        // Title: "Press FIRE" (label 131) blinks near the bottom; FIRE goes on to the main menu.
        p.await("screenState", 1);
        assertEquals("Press FIRE", p.call("getLabel", 131));
        Phone.until("Press FIRE", () -> Phone.drawn(0, 274, 240, 22, 4, 100) > 100);
        p.press(Phone.FIRE);
        p.await("screenState", 5);

        // Main menu without a save: play, new game, options, help, about, exit (label ids).
        int[] ids = (int[]) p.get("menuItemIds");
        // menuItemIds can be longer than the menu; only the first menuItemCount ids count.
        assertArrayEquals(new int[] {46, 48, 43, 44, 51, 54},
                java.util.Arrays.copyOf(ids, p.getInt("menuItemCount")));
        // The first four rows are drawn as text at the right of the screen.
        Phone.until("menu text", () -> Phone.drawn(140, 170, 96, 100, 60, 100) > 250);
    }
}
