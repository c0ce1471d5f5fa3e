import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Issue 4: the neighbour's routine, pranks, and the outcome of a match.
 */
public class NeighbourTest extends MidletTest
{
    private GameConfig ball;

    @Before
    public void menu()
    {
        toMainMenu();
    }

    private void start(int stage)
    {
        playQuietly(stage);
        ball = game().ball;
    }

    // Arms every event the way placing does: region-25 items go to region 8.
    private static void armAll()
    {
        for (int i = 0; i < events().length; i++)
        {
            if (!(GameScreen3.stage == 4 && events()[i][0] == 10))
            {
                events()[i][4] = 2;
                if (events()[i][2] == 25)
                {
                    events()[i][2] = 8;
                }
            }
        }
    }

    @Test
    public void routineVisitsEveryEventRegionInOrder()
    {
        for (int stage = 0; stage <= 6; stage++)
        {
            start(stage);
            hide();
            boolean stairs = false, doors = false;
            for (int i = 0; i < events().length; i++)
            {
                byte region = events()[i][2];
                until(() -> ball.state == 2, 500);
                byte heading = ball.style.code;
                int[] floors = new int[2];
                for (int t = 0; t < 1200 && ball.state != 5; t++)
                {
                    frames(1);
                    stairs |= ball.state == 0 && ball.targetSlot >= 3;
                    doors |= ball.state == 0 && ball.targetSlot < 3;
                    floors[Level.floorAt(ball.posY)]++;
                }
                assertEquals(5, ball.state);
                assertEquals(heading, ball.kind);
                assertTrue(region == ball.kind || region == 25 && (ball.kind == 8 || ball.kind == 11));
                assertEquals(Level.floorAt(game().stage.regionRects[ball.kind][1]), Level.floorAt(ball.posY));
                // he stays a while
                frames(40);
                assertEquals(5, ball.state);
            }
            assertTrue(stairs && doors);
        }
    }

    @Test
    public void armedSpotPranksHim()
    {
        start(0);
        hide();
        events()[0][4] = 2;
        until(() -> Prank.active, 1500);
        assertEquals(3, events()[0][4]);
        assertEquals(1, GameScreen3.eventStep);
        assertEquals(5, ball.state);
        assertEquals(13, ball.kind);
        // the gauge fills and drains one a frame
        int power = GameConfig.power;
        assertTrue(power > 50);
        frames(25);
        assertEquals(power - 25, GameConfig.power);
        // the camera has panned to him
        assertTrue(GameConfig.aiming);
        assertEquals(ball.posX, ball.offsetX);
        assertEquals(Math.max(0, ball.posX - 78), GameScreen3.cameraX);
        until(() -> ball.state == 4, 40);
        assertFalse(Prank.active);
        assertFalse(ball.inPlay);
        until(() -> ball.state == 2, 60);
        assertFalse(game().allFailed);
    }

    private void loseAndChoose(int[] keys, byte expected)
    {
        until(() -> game().emoteFailed, 60);
        assertEquals(0, GameScreen.stepIndex);
        for (int i = 0; i < keys.length; i++)
        {
            press(keys[i]);
        }
        assertEquals(expected, GameScreen.state);
    }

    @Test
    public void spottedPlayerIsCaughtAndTheMatchLost()
    {
        start(0);
        Animation p = game().player;
        // waits upstairs in room 0, where the neighbour's first spot is
        standAt(100, 0);
        until(() -> game().handled, 1500);
        assertEquals(4, p.state);
        assertTrue(ball.inPlay);
        until(() -> game().emoteRequest, 200);
        until(() -> game().emoteDone, 40);
        assertEquals(30, ball.state);
        assertFalse(game().allFailed);
        loseAndChoose(new int[]{Canvas.KEY_NUM5}, GameScreen.STATE_LOADING);
    }

    @Test
    public void tenMinutesLoseTheMatch()
    {
        start(1);
        hide();
        game().tick = 5998;
        frames(2);
        assertFalse(game().emoteDone);
        frames(1);
        assertTrue(game().emoteDone);
        assertEquals(6000, game().startTick);
        loseAndChoose(new int[]{DOWN, Canvas.KEY_NUM5}, GameScreen.STATE_MAIN_MENU);
    }

    @Test
    public void allEventsDoneWinTheStage()
    {
        GameScreen.savedLevel = 0;
        start(0);
        hide();
        armAll();
        until(() -> game().levelDone, 6000);
        // the player, hidden, is sent out before the stage ends
        until(() -> game().allFailed, 100);
        assertTrue(game().player.state != 7);
        until(() -> GameScreen.state == GameScreen.STATE_LEVEL_SELECT, 40);
        assertEquals(25, game().tick - game().startTick);
        assertEquals(1, GameScreen3.stage);
        assertEquals(1, GameScreen.savedLevel);
        assertEquals(2, GameScreen.stepIndex);
        GameScreen.savedLevel = 0;
        GameScreen.loadRecord();
        assertEquals(1, GameScreen.savedLevel);
    }

    @Test
    public void everyStageIsWonOnceItsEventsAreDone()
    {
        for (int stage = 1; stage <= 5; stage++)
        {
            start(stage);
            hide();
            armAll();
            until(() -> game().allFailed, 6000);
            assertEquals(stage == 4 ? GameScreen3.eventCount - 1 : GameScreen3.eventCount, GameScreen3.eventStep);
            frames(26);
            assertEquals(stage < 5 ? GameScreen.STATE_LEVEL_SELECT : GameScreen.STATE_ALL_CLEAR, GameScreen.state);
        }
        // the last stage ends on the all-clear screen, then the main menu
        frames(22);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
        assertEquals(5, GameScreen.savedLevel);
    }

    @Test
    public void starFollowsTheNeighbourUntilAnotherKey()
    {
        start(0);
        frames(2);
        press(Canvas.KEY_STAR);
        frames(40);
        assertTrue(GameConfig.aiming);
        assertTrue(GameConfig.hideHud);
        assertEquals(ball.posX, ball.offsetX);
        assertEquals(0, GameScreen3.cameraX);
        press(Canvas.KEY_NUM1);
        frames(1);
        assertFalse(GameConfig.aiming);
        assertEquals(420, GameScreen3.cameraX);
    }
}
