import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class BootTest {
    // Splash, loading, the first-boot sound question, the title, then the main menu with its texts;
    // without a Link-URL app property the link item (8) is hidden.
    @Test
    public void bootsThroughTheTitleToTheMainMenu() throws Exception {
        Phone.start("GloftHUNT.jad");
        assertTrue(Phone.waitState(5, 150));
        // State 5 is reached first with failMenu, before the title; the main menu comes two
        // presses later.
        assertSame(GameState.failMenu, GameState.currentMenu);
        Phone.press(-5);
        assertTrue(Phone.waitState(4, 50));
        Phone.press(-5);
        assertTrue(Phone.waitState(5, 50));
        assertSame(GameState.mainMenu, GameState.currentMenu);
        assertEquals("PLAY", GameState.text(GameState.mainMenu[2] & 0xFFFF));
        // With no Link-URL set, item 8 carries bit 0x20000.
        assertEquals(8 | 0x20000, GameState.mainMenu[4]);
    }
}
