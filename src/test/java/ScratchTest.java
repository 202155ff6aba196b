import org.junit.Test;
public class ScratchTest {
    @Test
    public void run() throws Exception {
        GameRun game = GameRun.start(GameRun.tempHome("scratch"));
        for (int i = 0; i < 200; i++) {
            Thread.sleep(100);
            int p = game.page();
            if (i % 5 == 0) System.out.println("t=" + i / 10.0 + " page=" + p);
            if (i == 10) { System.out.println("press -6"); game.press(-6); }
        }
    }
}
