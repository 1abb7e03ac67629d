/**
 * dashSteps: the player's steps during the grapple dash (pose 5), one row per animation position
 * from the position showing frame 5 on: {dx forward, dy up} in pixels. The hero swings forward and
 * up over the grapple point, then slows to a stop (42 px forward, 12 px up in all).
 */
final class CollisionData {

    /**
     * Eight rows; the final {0, 0} holds the hero still at the end of the dash.
     */
    static final short[][] dashSteps = {
        {6, 6}, {8, 4}, {8, 2}, {8, 0}, {6, 0}, {4, 0}, {2, 0}, {0, 0}
    };

    private CollisionData() {
    }
}
