/*
 * Drives the game through simulated key presses and stepped frames, starting every test at the
 * main menu. The tests check that pausing freezes the tick counter, that each game menu item opens
 * its screen, that suspending during play resumes into the game menu, and that the tutorial stage
 * runs from its first tip to the win. Private helpers hold keys while waiting for a condition, and
 * open or close tips and check the page they open on.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The menus reached from play, and the tutorial.
 */
public class InPlayTest extends MidletTest
{
    @Before
    public void menu()
    {
        toMainMenu();
    }

    @Test
    public void rightSoftPausesAndResumes()
    {
        play(1);
        // The tick is the proof of pausing: five paused frames leave it unchanged, and one frame
        // after resuming adds exactly one.
        int tick = game().tick;
        press(SOFT_RIGHT);
        assertEquals(GameScreen.STATE_PAUSED, GameScreen.state);
        frames(5);
        assertEquals(tick, game().tick);
        press(FIRE);
        // FIRE does not leave the pause; only the right soft key resumes.
        assertEquals(GameScreen.STATE_PAUSED, GameScreen.state);
        press(SOFT_RIGHT);
        assertEquals(GameScreen.STATE_PLAYING, GameScreen.state);
        frames(1);
        assertEquals(tick + 1, game().tick);
    }

    /**
     * One frame is stepped before moving the cursor; each KEY_NUM6 moves it one item right, so
     * item 2 takes two presses before FIRE chooses it.
     */
    private void openGameMenu(int item)
    {
        press(SOFT_LEFT);
        assertEquals(GameScreen.STATE_GAME_MENU, GameScreen.state);
        frames(1);
        for (int i = 0; i < item; i++)
        {
            press(Canvas.KEY_NUM6);
        }
        press(FIRE);
    }

    @Test
    public void gameMenuItemsEachWork()
    {
        play(2);
        int tick = game().tick;
        press(SOFT_LEFT);
        frames(1);
        press(LEFT);
        // four items: the cursor wraps to the last
        assertEquals(3, GameScreen.stepIndex);
        // RIGHT from the last item wraps back to item 0, which resumes play, as the tick then
        // shows.
        press(RIGHT);
        press(FIRE);
        assertEquals(GameScreen.STATE_PLAYING, GameScreen.state);
        frames(1);
        assertEquals(tick + 1, game().tick);
        openGameMenu(1);
        assertEquals(GameScreen.STATE_SOUNDSETTING, GameScreen.state);
        press(FIRE);
        assertEquals(GameScreen.STATE_GAME_MENU, GameScreen.state);
        GameScreen.changeState(GameScreen.STATE_PLAYING);
        openGameMenu(2);
        assertEquals(GameScreen.STATE_HELP, GameScreen.state);
        frames(1);
        press(SOFT_RIGHT);
        assertEquals(GameScreen.STATE_GAME_MENU, GameScreen.state);
        GameScreen.changeState(GameScreen.STATE_PLAYING);
        openGameMenu(3);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
    }

    @Test
    public void suspendInPlayResumesIntoTheGameMenu()
    {
        play(0);
        // hideNotify is what the platform calls when the canvas is hidden; it suspends play.
        canvas.hideNotify();
        assertEquals(GameScreen.STATE_SUSPENDED, GameScreen.state);
        frames(2);
        press(SOFT_LEFT);
        assertEquals(GameScreen.STATE_GAME_MENU, GameScreen.state);
        assertEquals(0, GameScreen.stepIndex);
        press(FIRE);
        assertEquals(GameScreen.STATE_PLAYING, GameScreen.state);
    }

    private static void walkUntil(int key, BooleanSupplier done)
    {
        // The key stays down across frames, so the player keeps walking until the condition holds
        // or the 200-frame limit runs out.
        canvas.keyPressed(key);
        until(done, 200);
        canvas.keyReleased(key);
    }

    private static void tipShows(int tip)
    {
        assertTrue(GameScreen.tipShown);
        assertEquals(tip, GameScreen.tipIndex);
        // A tip always opens on its first page.
        assertEquals(0, GameScreen.stepIndex);
        frames(1);
    }

    private static void closeTip()
    {
        press(Canvas.KEY_NUM5);
        assertFalse(GameScreen.tipShown);
        frames(1);
    }

    // Climbs the stair under the player and waits until he stands on the other floor.
    private static void climb()
    {
        Animation p = game().player;
        press(UP);
        until(() -> p.state == 10 && !p.hasTarget, 100);
    }

    @Test
    public void tutorialTipsFromStartToTheMap()
    {
        Animation p = game().player;
        // Level select item 0 starts the tutorial, stage 6; 32 frames let it start until tip 0
        // appears.
        GameScreen.changeState(GameScreen.STATE_LEVEL_SELECT);
        GameScreen.stepIndex = 0;
        press(FIRE);
        frames(32);
        assertEquals(6, GameScreen3.stage);
        tipShows(0);
        // pages stop at both ends
        for (int i = 0; i <= GameScreen.pageTotal; i++)
        {
            // pageTotal + 1 presses to the right still stop on the last page, pageTotal - 1;
            // KEY_NUM4 then goes back one page.
            press(RIGHT);
        }
        assertEquals(GameScreen.pageTotal - 1, GameScreen.stepIndex);
        press(Canvas.KEY_NUM4);
        assertEquals(GameScreen.pageTotal - 2, GameScreen.stepIndex);
        closeTip();

        walkUntil(LEFT, () -> GameScreen.tipShown);
        tipShows(1);
        assertEquals(3, Level.roomAt(p.posX, p.posY));
        closeTip();

        walkUntil(LEFT, () -> GameScreen.tipShown);
        tipShows(2);
        closeTip();
        climb();
        assertEquals(1, Level.roomAt(p.posX, p.posY));

        walkUntil(RIGHT, () -> GameScreen.tipShown);
        tipShows(3);
        closeTip();
        hold(RIGHT, 2);
        climb();
        assertEquals(1, game().items.size());

        walkUntil(LEFT, () -> GameScreen.tipShown);
        tipShows(4);
        closeTip();
        hold(LEFT, 5);
        // UP at this spot brings state 6, and FIRE there arms event 0, its state becoming 2, the
        // armed state GameConfig looks for.
        press(UP);
        until(() -> p.state == 6, 20);
        press(FIRE);
        until(() -> p.state == 10, 40);
        assertEquals(2, game().stage.currentEvents[0][4]);

        // down the stairs and out of the house while he comes to look
        walkUntil(RIGHT, () -> p.posX >= 500);
        climb();
        walkUntil(RIGHT, () -> p.state == 7);
        // The neighbour walks his route to the armed spot, and arriving there pranks him, which
        // opens tip 5; the wait allows him up to 1500 frames.
        until(() -> GameScreen.tipShown, 1500);
        tipShows(5);
        assertTrue(Prank.active);
        // while the tip shows, the view pans to him
        until(() -> GameScreen3.cameraX == game().neighbour.posX - game().stage.offsetX, 60);
        closeTip();
        until(() -> GameScreen.tipShown, 200);
        tipShows(6);
        // Tip 6 follows with the stage won, and closing it returns to level select with the cursor
        // on the next item.
        assertTrue(game().won);
        closeTip();
        assertEquals(GameScreen.STATE_LEVEL_SELECT, GameScreen.state);
        assertEquals(1, GameScreen.stepIndex);
    }
}
