/**
 * Declares two static final short arrays of two zeros each.
 */
interface Offsets {
    static final short[] offsetsA = new short[] { 0, 0 };

    static final short[] offsetsB = new short[] { 0, 0 };

}
