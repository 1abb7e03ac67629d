/**
 * Timing tables. intervals: the gaps in milliseconds between the rumble sounds while the type-22
 * boss sinks after its death; they shorten, so the rumble speeds up, then repeat.
 */
final class Timings {

    /**
     * One pass through the nine gaps lasts 2660 ms (600 + 500 + ... + 100).
     */
    static final int[] intervals = {600, 500, 400, 320, 250, 200, 160, 130, 100};

    private Timings() {
    }
}
