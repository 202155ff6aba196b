/**
 * The game's full-screen 320x240 canvas. It only routes the MIDP callbacks to the static
 * drawing, key and pause code of AppTHQMXTV; the game loop drives painting through tick().
 */

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
public class Engine extends Canvas {

    public Engine() {
        // Every drawing routine assumes the whole 320x240 screen, including the soft-key labels
        // the game draws itself.
        setFullScreenMode(true);
    }

    // attachGraphics must run on every paint: it binds the static Graphics and resets the
    // matrix stack, and drawScene drops that Graphics again after each drawn frame.
    protected void paint(Graphics g) {
        // Paint runs on the UI thread, apart from the game loop; holding the lock keeps the two
        // from touching game state at once.
        synchronized (AppTHQMXTV.lock) {
            AppTHQMXTV.attachGraphics(g);
            // Sizes are fixed to match the full-screen mode set in the constructor.
            AppTHQMXTV.paintFrame(g, 320, 240);
        }
    }

    protected void keyPressed(int keyCode) {
        AppTHQMXTV.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        AppTHQMXTV.onKeyReleased(keyCode);
    }

    // Losing the screen pauses a running game (pauseGame, reached through pauseIfRunning,
    // switches running to paused).
    protected void hideNotify() {
        AppTHQMXTV.pauseIfRunning();
    }

    // Coming back only redraws everything; the game stays paused until the player resumes it.
    protected void showNotify() {
        synchronized (AppTHQMXTV.lock) {
            AppTHQMXTV.markDirty(true);
        }
        // Called outside the lock: repaint only queues, and paint takes the lock itself.
        repaint();
    }

    // One game-loop step: paint a frame now, then count the tick. The tick must come after the
    // paint, because onKeyReleased defers a release until a frame has seen the press.
    public void tick() {
        repaint();
        // Blocks until the paint has run, so the tick below never comes before its frame.
        serviceRepaints();
        AppTHQMXTV.countPaintTick();
    }

    // Asks for a repaint while the loop thread is stopped (pause). Its callers hold the lock,
    // so it must not wait for the paint with serviceRepaints.
    public void refresh() {
        repaint();
    }
}
