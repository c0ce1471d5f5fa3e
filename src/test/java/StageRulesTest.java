import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Issue 4, job 7: the stage rules that read the neighbour's state.
 */
public class StageRulesTest extends MidletTest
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

    // The colour at (x, y) of the next frame drawn.
    private static int pixel(int x, int y)
    {
        Image shot = Image.createImage(240, 320);
        g = shot.getGraphics();
        frames(1);
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void stageZeroNewspaperHidesWhileHeRestsOrOnceGlued()
    {
        start(0);
        standAt(300, 0);
        int paper = 0xE6E6E6;
        // decoration 37 lies at x 250..290, y 95..125; the camera is at x 222
        assertEquals(1, ball.state);
        assertTrue(pixel(40, 110) != paper);
        until(() -> ball.state == 2, 500);
        assertEquals(paper, pixel(40, 110));
        events()[2][4] = 3;
        assertTrue(pixel(40, 110) != paper);
    }

    @Test
    public void stageOneFinishedAfterAFullStay()
    {
        start(1);
        hide();
        until(() -> ball.state == 5, 1500);
        assertFalse(ball.finished);
        until(() -> ball.state != 5, 100);
        assertTrue(ball.finished);
        until(() -> ball.state == 5, 1500);
        assertFalse(ball.finished);
    }

    @Test
    public void stageThreeCandleRelightsWhenPranked()
    {
        start(3);
        hide();
        // events 0 and 1 are both at region 3, the candle's table
        until(() -> ball.state == 5, 1500);
        assertEquals(3, ball.kind);
        assertFalse(ball.hit);
        events()[1][4] = 2;
        until(() -> ball.state != 5, 100);
        until(() -> ball.state == 5 && ball.kind == 3, 1500);
        assertTrue(ball.hit);
        assertEquals(3, events()[1][4]);
    }

    @Test
    public void stageFourPhoneCallsHimAndTheBallFlashes()
    {
        start(4);
        hide();
        until(() -> ball.state == 2, 500);
        // a ball lands by the window each round
        assertTrue(GameScreen3.flashActive);
        assertTrue(GameScreen3.flashDirection);
        game().addItem(events()[0]);
        standAt(600, 1);
        press(FIRE);
        assertEquals(2, events()[0][4]);
        frames(1);
        assertEquals(0, ball.style.code);
        until(() -> ball.state == 5, 400);
        assertEquals(0, ball.kind);
        // he answered: the phone stops ringing
        assertEquals(0, events()[0][4]);
        // the bowling ball in the window pranks him and he kicks it out
        events()[1][4] = 2;
        until(() -> ball.state == 5 && ball.kind == 7, 4000);
        assertTrue(ball.flag);
        assertFalse(GameScreen3.flashDirection);
        until(() -> !GameScreen3.flashActive, 20);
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
        assertFalse(GameScreen3.blinkActive);
        p.compact = false;
        frames(1);
        assertTrue(GameScreen3.blinkActive);
        assertEquals(4, p.state);
        frames(1);
        assertEquals(9, ball.state);
        // the player slips out to the hiding place; he finds room 0 empty and goes on
        hide();
        until(() -> !GameScreen3.blinkActive, 400);
        assertEquals(0, Level.roomAt(ball.posX, ball.posY));
        assertFalse(ball.inPlay);
        assertFalse(ball.ready);
        until(() -> ball.state == 5 && ball.kind == 9, 1500);
        until(() -> ball.state != 5, 100);
        assertTrue(ball.ready);
        assertFalse(ball.checkHit(false, (byte) 17));
        events()[4][4] = 2;
        assertTrue(ball.checkHit(false, (byte) 17));
    }
}
