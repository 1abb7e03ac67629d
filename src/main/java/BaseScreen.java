/**
 * The superclass of ListMenu: the bitmap font its text is drawn in and a frame counter that
 * drives its blinking.
 */
abstract class BaseScreen {

    // index into GameUtil's fonts
    int font;
    // frames painted so far
    int frameCount;

    BaseScreen() {
        // Without an argument, the text uses font 1.
        this(1);
    }

    BaseScreen(int font) {
        this.font = font;
    }
}
