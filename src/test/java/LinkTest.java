import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class LinkTest {
    // With a Link-URL app property the main menu shows item 8; it opens the link screen, whose
    // confirm key hands the address to the phone and goes back to the menu.
    @Test
    public void opensTheLinkFromTheMainMenu() throws Exception {
        assertTrue(Phone.startToMainMenu("src/test/resources/link.jad"));
        // Steps down at most ten times to the item whose low 16 bits are 8.
        for (int i = 0; i < 10 && (GameState.currentMenu[GameState.menuSelection] & 0xFFFF) != 8; ++i) {
            Phone.press(-2);
        }
        // While the link screen is open, the small font's line spacing is one larger. It is
        // restored once the screen is left.
        final int spacing = GameState.smallFont.lineSpacing;
        assertTrue(Phone.pressUntil(-5, 666, 5));
        assertEquals(spacing + 1, GameState.smallFont.lineSpacing);
        assertTrue(Phone.pressUntil(-5, 5, 5));
        // Gives the game's thread time to call platformRequest, which Phone records in request.
        Thread.sleep(500);
        assertEquals("http://localhost/more-games", Phone.request);
        assertEquals(spacing, GameState.smallFont.lineSpacing);
    }
}
