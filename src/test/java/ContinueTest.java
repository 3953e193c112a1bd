import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class ContinueTest {
    // Progress saved on mission 2 while mission 1 is still open: CONTINUE, the main menu's first
    // item, briefs and times mission 2 itself.
    @Test
    public void continuesTheSavedMission() throws Exception {
        Phone.connect();
        GameEngine.resetProgress();
        // Mission 0 is done and mission 2 is open. CONTINUE must follow savedGame, not the first
        // open mission.
        GameState.missionStatus[0] = 2;
        GameState.missionStatus[2] = 0;
        GameState.savedGame = 2;
        GameEngine.saveProgress();
        assertTrue(Phone.startToMainMenu("GloftHUNT.jad"));
        assertTrue(Phone.pressUntil(-5, 10, 10));
        assertEquals(GameState.text(293), GameState.titleText);
        // 1200 is the time in mission 2's row.
        assertEquals(1200, GameState.missionTable[GameState.missionIndex][3]);
    }
}
