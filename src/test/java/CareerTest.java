import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class CareerTest {
    // From PLAY through the region map and the mission select into the first mission's map.
    private static void startFirstMission() throws InterruptedException {
        assertTrue(Phone.pressUntil(-5, 6, 10));
        assertTrue(Phone.pressUntil(-5, 9, 10));
        assertEquals(0, GameState.selectedMission);
        assertTrue(Phone.pressUntil(-5, 10, 10));
        assertTrue(Phone.pressUntil(-5, 13, 100));
    }

    // The pause menu of a career hunt (left soft key): its Help goes back to it, Resume to the
    // map, Restart YES to the mission's briefing, Main menu YES to the main menu, which then
    // offers CONTINUE. Then the first mission is won: with two deer bagged (as a hunt leaves
    // them) the third is shot, its hunt report adds the money, and the mission select has the
    // mission complete and the next one chosen. Options > Trophies shows the new record and
    // Options > Statistics counts the shot and the deer.
    @Test
    public void pausesThenWinsTheFirstMission() throws Exception {
        assertTrue(Phone.startToMainMenu("GloftHUNT.jad"));
        Phone.press(-5);
        Phone.press(-2);
        CareerTest.startFirstMission();
        assertTrue(Phone.pressUntil(-6, 15, 5));
        Phone.choose(10);
        assertTrue(Phone.waitState(19, 20));
        assertTrue(Phone.pressUntil(-7, 15, 5));
        assertSame(GameState.pauseMenu, GameState.currentMenu);
        Phone.choose(13);
        assertTrue(Phone.waitState(13, 20));
        // A second of play lets huntTicks grow, so the restart's reset shows below.
        Thread.sleep(1000);
        final int ticks = GameState.huntTicks;
        assertTrue(Phone.pressUntil(-6, 15, 5));
        Phone.choose(14);
        Phone.choose(24);
        assertTrue(Phone.waitState(12, 100));
        // The restart sets the hunt clock back, below the count it had reached.
        assertTrue(GameState.huntTicks < ticks);
        assertEquals(89, GameState.dialogTextId);
        assertTrue(Phone.pressUntil(-5, 13, 10));
        assertTrue(Phone.pressUntil(-6, 15, 5));
        Phone.choose(15);
        Phone.choose(24);
        assertTrue(Phone.waitState(5, 600));
        assertSame(GameState.mainMenu, GameState.currentMenu);
        assertEquals(3, GameState.mainMenu[1]);

        Phone.press(-5);
        CareerTest.startFirstMission();
        // Two kills are set by hand. Shooting goes on until the count reaches 3, as a single shot
        // need not kill; every shot call must still succeed.
        GameState.huntKills[0] = 2;
        while (GameState.huntKills[0] < 3) {
            assertTrue(Phone.shoot(0));
        }
        assertTrue(Phone.waitState(12, 300));
        assertEquals(90, GameState.dialogTextId);
        assertTrue(Phone.pressUntil(-5, 11, 10));
        assertTrue(Phone.waitState(17, 600));
        // These are read on the report, before the money is added on the way to the mission
        // select.
        final int money = GameState.totalScore;
        final int earned = GameState.score;
        final int shots = GameState.shotsFired;
        final int weight = GameState.recordScore(18);
        assertTrue(earned > 0 && weight > 0);
        assertTrue(Phone.pressUntil(-5, 9, 10));
        assertEquals(money + earned, GameState.totalScore);
        // Status 2 is the completed mission, and the selection moves on to mission 1.
        assertEquals(2, GameState.missionStatus[0]);
        assertEquals(1, GameState.selectedMission);

        assertTrue(Phone.pressUntil(-7, 6, 10));
        assertTrue(Phone.pressUntil(-7, 5, 10));
        Phone.choose(9);
        Phone.choose(6);
        assertTrue(Phone.waitState(26, 20));
        assertEquals(1, GameState.recordCount);
        assertEquals(0, GameState.recordIndex);
        assertEquals(weight, GameState.recordScore(0));
        assertTrue(Phone.pressUntil(-7, 5, 10));
        Phone.choose(37);
        assertTrue(Phone.waitState(17, 20));
        assertEquals(3, GameState.resultsPage);
        // Every shot so far came from the won hunt, so the totals equal its counts.
        assertEquals(shots, GameState.totalShotsFired);
        assertEquals(3, GameState.totalKills[0]);
    }
}
