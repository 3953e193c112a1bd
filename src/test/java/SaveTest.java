/*
 * Saves progress twice, resets it and loads it back, comparing snapshots of seven progress values.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class SaveTest {
    /**
     * The values are joined into one string so a single assertEquals checks them all and shows
     * every value on failure.
     */
    private static String progress() {
        return GameState.totalScore + " " + GameState.regionUnlocks + " " + GameState.weaponUnlocks + " " + GameState.missionStatus[0] + " " + GameState.missionStatus[14] + " " + GameState.trophyRecords[10] + " " + GameState.linkVisited;
    }

    // Progress goes to the record store and comes back after a reset; a later save replaces the
    // first record.
    @Test
    public void progressSurvivesAReset() throws Exception {
        Phone.connect();
        GameEngine.resetProgress();
        final String fresh = SaveTest.progress();
        GameState.totalScore = 99;
        // This first record holds 99; loading 1234 afterwards shows the later save replaced it.
        GameEngine.saveProgress();
        GameState.totalScore = 1234;
        GameState.regionUnlocks = 3;
        GameState.weaponUnlocks = 7;
        GameState.missionStatus[0] = 2;
        GameState.missionStatus[14] = 0;
        GameState.trophyRecords[10] = 5;
        GameState.linkVisited = true;
        final String played = SaveTest.progress();
        GameEngine.saveProgress();
        GameEngine.resetProgress();
        GameState.linkVisited = false;
        assertEquals(fresh, SaveTest.progress());
        GameEngine.loadProgress();
        assertEquals(played, SaveTest.progress());
    }
}
