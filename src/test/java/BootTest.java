import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class BootTest {
    @Test
    public void bootsToMenu() throws Exception {
        final GameState game = Phone.start("GloftHUNT.jad");
        for (int i = 0; i < 100 && GameState.state != 5; i++) {
            Thread.sleep(100);
        }
        assertEquals(5, GameState.state);
    }
}
