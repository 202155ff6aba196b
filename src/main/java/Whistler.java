/**
 * Per-scene helper that enterScene resets on every page entry. Nothing in the game reads any
 * state from it, so it holds none.
 */
public class Whistler {

    // Called on each scene entry; there is no per-scene state to clear.
    public void reset() {
    }
}
