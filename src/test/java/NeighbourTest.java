/*
 * Runs whole stages of the MIDlet and checks the neighbour's routine, his pranks, the won and lost
 * outcomes, and the stage rules that depend on his state. Each test starts at the main menu; start
 * loads a stage with tips off and keeps that stage's neighbour, and most tests then hide the
 * player so only the neighbour moves. Tests edit event rows from events() in place: column 4 set
 * to 2 arms an event, and after a prank it reads 3. Every wait runs frame by frame through until,
 * which fails once its frame bound is used up.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The neighbour's routine, pranks, the outcome of a match, and the stage rules that
 * read his state.
 */
public class NeighbourTest extends MidletTest
{
    /**
     * Reassigned by each start from game().neighbour, so a test that loops over stages reads the
     * neighbour of the stage it just loaded.
     */
    private GameConfig neighbour;

    @Before
    public void menu()
    {
        // On the class's first test this answers the sound question; later tests jump straight to
        // the main menu.
        toMainMenu();
    }

    private void start(int stage)
    {
        playQuietly(stage);
        neighbour = game().neighbour;
    }

    // Arms every event the way placing does: region-25 items go to region 8.
    private static void armAll()
    {
        for (int i = 0; i < events().length; i++)
        {
            // Stage 4 events whose column 0 is 10 stay unarmed, so on that stage the won check
            // expects one event step fewer than eventCount.
            if (!(GameScreen3.stage == 4 && events()[i][0] == 10))
            {
                // Column 4 set to 2 is what the prank test later sees turn into 3.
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
            // One visit per event row, in row order: he passes through state 2, where prank.code
            // gives where he is heading, and then stops in state 5 at that region.
            for (int i = 0; i < events().length; i++)
            {
                byte region = events()[i][2];
                // The first round of this wait also covers the stage's opening, before he first
                // heads out.
                until(() -> neighbour.state == 2, 500);
                byte heading = neighbour.prank.code;
                int[] floors = new int[2];
                // Allows up to 1200 frames for him to arrive. While he is in state 0, a targetSlot
                // of 3 or more counts as a staircase and a targetSlot below 3 counts as a door.
                for (int t = 0; t < 1200 && neighbour.state != 5; t++)
                {
                    frames(1);
                    stairs |= neighbour.state == 0 && neighbour.targetSlot >= 3;
                    doors |= neighbour.state == 0 && neighbour.targetSlot < 3;
                    floors[Level.floorAt(neighbour.posY)]++;
                }
                assertEquals(5, neighbour.state);
                assertEquals(heading, neighbour.kind);
                // An event in region 25 may be reached as kind 8 or 11; any other event's region
                // must equal kind exactly.
                assertTrue(region == neighbour.kind || region == 25 && (neighbour.kind == 8 || neighbour.kind == 11));
                // He must stand on the floor that Level.floorAt gives for element 1 of that
                // region's rectangle.
                assertEquals(Level.floorAt(game().stage.regionRects[neighbour.kind][1]), Level.floorAt(neighbour.posY));
                // he stays a while
                frames(40);
                assertEquals(5, neighbour.state);
            }
            // Over one stage he must have used at least one staircase and at least one door.
            assertTrue(stairs && doors);
        }
    }

    @Test
    public void armedSpotPranksHim()
    {
        start(0);
        hide();
        // Only event 0 is armed; once he reaches its spot the prank fires and the row moves on to
        // 3.
        events()[0][4] = 2;
        until(() -> Prank.active, 1500);
        assertEquals(3, events()[0][4]);
        assertEquals(1, GameScreen3.eventStep);
        assertEquals(5, neighbour.state);
        assertEquals(13, neighbour.kind);
        // the gauge fills and drains one a frame
        int power = GameConfig.power;
        assertTrue(power > 50);
        frames(25);
        assertEquals(power - 25, GameConfig.power);
        // the camera has panned to him
        assertTrue(GameConfig.watching);
        assertEquals(neighbour.posX, neighbour.offsetX);
        // The camera sits 78 px to his left, clamped at 0 near the map's left edge.
        assertEquals(Math.max(0, neighbour.posX - 78), GameScreen3.cameraX);
        until(() -> neighbour.state == 4, 40);
        assertFalse(Prank.active);
        assertFalse(neighbour.chasing);
        // He returns to his routine, and this single prank does not win the stage.
        until(() -> neighbour.state == 2, 60);
        assertFalse(game().won);
    }

    /**
     * Waits for the retry panel, whose cursor starts at 0, presses the keys and checks where they
     * lead. 5 alone goes to loading; DOWN then 5 goes to the main menu.
     */
    private void loseAndChoose(int[] keys, byte expected)
    {
        until(() -> game().retryShown, 60);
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
        // watches him (*) until the catch
        press(Canvas.KEY_STAR);
        // Being spotted puts the player in state 4 and sets the neighbour chasing; the catch and
        // the loss follow within the bounds below.
        until(() -> game().spotted, 1500);
        assertEquals(4, p.state);
        assertTrue(neighbour.chasing);
        until(() -> game().catching, 200);
        until(() -> game().lost, 40);
        assertEquals(30, neighbour.state);
        assertFalse(game().won);
        // the result panel shows without the watch marker, with the HUD arrows
        assertFalse(GameConfig.watching);
        assertFalse(GameConfig.hideHud);
        loseAndChoose(new int[]{Canvas.KEY_NUM5}, GameScreen.STATE_LOADING);
    }

    @Test
    public void tenMinutesLoseTheMatch()
    {
        start(1);
        hide();
        // Starts two ticks short of 6000. Two frames pass without a loss, the third sets lost, and
        // endTick is recorded as 6000.
        game().tick = 5998;
        frames(2);
        assertFalse(game().lost);
        frames(1);
        assertTrue(game().lost);
        assertEquals(6000, game().endTick);
        loseAndChoose(new int[]{DOWN, Canvas.KEY_NUM5}, GameScreen.STATE_MAIN_MENU);
    }

    @Test
    public void allEventsDoneWinTheStage()
    {
        // Cleared so the test can see the win raise the saved level to 1.
        GameScreen.savedLevel = 0;
        start(0);
        hide();
        armAll();
        // With every event armed, up to 6000 frames are allowed for him to walk into all of them.
        until(() -> game().levelDone, 6000);
        // the player, hidden, is sent out before the stage ends
        until(() -> game().won, 100);
        assertTrue(game().player.state != 7);
        until(() -> GameScreen.state == GameScreen.STATE_LEVEL_SELECT, 40);
        // The screen switches to level select 25 ticks after the match ended.
        assertEquals(25, game().tick - game().endTick);
        assertEquals(1, GameScreen3.stage);
        assertEquals(1, GameScreen.savedLevel);
        // Cursor 2 on the level map is the marker that loads stage 1, the next stage.
        assertEquals(2, GameScreen.stepIndex);
        GameScreen.savedLevel = 0;
        // Reloading after clearing the field shows the win was written to the record store, which
        // lives in memory here.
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
            until(() -> game().won, 6000);
            // Stage 4 counts one step fewer, matching the row that armAll leaves unarmed.
            assertEquals(stage == 4 ? GameScreen3.eventCount - 1 : GameScreen3.eventCount, GameScreen3.eventStep);
            frames(26);
            // 26 frames after a win, stages 1 to 4 show level select; stage 5 shows the all-clear
            // screen.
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
        // No hide here. After 40 frames of watching, the camera has reached him.
        frames(2);
        press(Canvas.KEY_STAR);
        frames(40);
        assertTrue(GameConfig.watching);
        assertTrue(GameConfig.hideHud);
        assertEquals(neighbour.posX, neighbour.offsetX);
        assertEquals(0, GameScreen3.cameraX);
        press(Canvas.KEY_NUM1);
        frames(1);
        assertFalse(GameConfig.watching);
        // Any other key ends watching, and the camera returns to 420, the same value play shows
        // when the player stands at the right wall.
        assertEquals(420, GameScreen3.cameraX);
    }

    // The colour at (x, y) of the next frame drawn.
    private static int pixel(int x, int y)
    {
        // Points the shared g at a fresh image so the next frame paints into it. g keeps pointing
        // at this image afterwards.
        Image shot = Image.createImage(240, 320);
        g = shot.getGraphics();
        frames(1);
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the result compares with plain RGB values.
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void stageZeroNewspaperHidesWhileHeRestsOrOnceGlued()
    {
        start(0);
        standAt(300, 0);
        int paper = 0xE6E6E6;
        // decoration 37 lies at x 250..290, y 95..125; the camera is at x 222
        assertEquals(1, neighbour.state);
        // While he is in state 1, screen x 40 (map x 262, inside the decoration) is not
        // paper-coloured.
        assertTrue(pixel(40, 110) != paper);
        until(() -> neighbour.state == 2, 500);
        assertEquals(paper, pixel(40, 110));
        // Setting event 2 to 3 hides the paper on the very next frame.
        events()[2][4] = 3;
        assertTrue(pixel(40, 110) != paper);
    }

    @Test
    public void stageOneFinishedAfterAFullStay()
    {
        start(1);
        hide();
        until(() -> neighbour.state == 5, 1500);
        // The flag is clear on arrival, set only once he leaves state 5, and cleared again at his
        // next arrival.
        assertFalse(neighbour.finished);
        until(() -> neighbour.state != 5, 100);
        assertTrue(neighbour.finished);
        until(() -> neighbour.state == 5, 1500);
        assertFalse(neighbour.finished);
    }

    @Test
    public void stageThreeCandleRelightsWhenPranked()
    {
        start(3);
        hide();
        // events 0 and 1 are both at region 3, the candle's table
        until(() -> neighbour.state == 5, 1500);
        assertEquals(3, neighbour.kind);
        assertFalse(neighbour.pranked);
        // Event 1 is armed while he is still at the table, so its prank lands on his next visit
        // there.
        events()[1][4] = 2;
        until(() -> neighbour.state != 5, 100);
        until(() -> neighbour.state == 5 && neighbour.kind == 3, 1500);
        assertTrue(neighbour.pranked);
        assertEquals(3, events()[1][4]);
    }

    @Test
    public void stageFourPhoneCallsHimAndTheBallComesAndGoes()
    {
        start(4);
        hide();
        until(() -> neighbour.state == 2, 500);
        // a ball lands by the window each round
        assertTrue(GameScreen3.ballShown);
        assertTrue(GameScreen3.ballIncoming);
        // Gives event 0 to the player; standing at x 600 on the lower floor and pressing fire arms
        // it at once.
        game().addItem(events()[0]);
        standAt(600, 1);
        press(FIRE);
        assertEquals(2, events()[0][4]);
        frames(1);
        // One frame later he heads for region 0.
        assertEquals(0, neighbour.prank.code);
        until(() -> neighbour.state == 5, 400);
        assertEquals(0, neighbour.kind);
        // he answered: the phone stops ringing
        assertEquals(0, events()[0][4]);
        // the bowling ball in the window pranks him and he kicks it out
        events()[1][4] = 2;
        until(() -> neighbour.state == 5 && neighbour.kind == 7, 4000);
        assertTrue(neighbour.windowPranked);
        // Once he has kicked the ball out, no further ball is on its way, and the ball on show
        // clears within 20 frames.
        assertFalse(GameScreen3.ballIncoming);
        until(() -> !GameScreen3.ballShown, 20);
    }

    @Test
    public void stageFiveAlarmReadyAndGlue()
    {
        start(5);
        Animation p = game().player;
        // tiptoeing into room 0 stays quiet
        p.compact = true;
        standAt(300, 0);
        frames(2);
        assertFalse(GameScreen3.alarmActive);
        p.compact = false;
        frames(1);
        // A normal step in the room sets it off at once and puts the player in state 4; a frame
        // later the neighbour is in state 9.
        assertTrue(GameScreen3.alarmActive);
        assertEquals(4, p.state);
        frames(1);
        assertEquals(9, neighbour.state);
        // the player slips out to the hiding place; he finds room 0 empty and goes on
        hide();
        until(() -> !GameScreen3.alarmActive, 400);
        // He ends the alarm standing in room 0, neither chasing nor ready.
        assertEquals(0, Level.roomAt(neighbour.posX, neighbour.posY));
        assertFalse(neighbour.chasing);
        assertFalse(neighbour.ready);
        until(() -> neighbour.state == 5 && neighbour.kind == 9, 1500);
        until(() -> neighbour.state != 5, 100);
        assertTrue(neighbour.ready);
        // The hit check for 17 is false while event 4 is unarmed and true once it is armed.
        assertFalse(neighbour.checkHit(false, (byte) 17));
        events()[4][4] = 2;
        assertTrue(neighbour.checkHit(false, (byte) 17));
    }
}
