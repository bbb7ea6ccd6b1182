/**
 * Its only method ignores its argument and does nothing.
 */
public final class Platform {
    // Nothing to set up: the game plays no sound and needs no device-specific init.
    public static void init(boolean b) {
    }
}
