/*
 * Walks every screen outside play in a fixed order, because the tests run alphabetically in one
 * JVM and share the MIDlet's state. t01 relies on the sound question still being up, and t02
 * answers it. menu forces a screen and cursor and paints one frame; open uses it to pick a
 * main-menu item with fire. Assertions read the screen state and cursor straight after key
 * presses, so the key handlers change screens without waiting for a painted frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and every screen outside play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest extends MidletTest
{
    private static void menu(byte state, int cursor)
    {
        GameScreen.changeState(state);
        // The cursor is set after the state change; the frame then paints that screen before any
        // key arrives.
        GameScreen.stepIndex = cursor;
        frames(1);
    }

    // Opens main-menu item n with fire; that screen shows.
    private static void open(int item, byte screen)
    {
        menu(GameScreen.STATE_MAIN_MENU, item);
        press(FIRE);
        frames(1);
        assertEquals(screen, GameScreen.state);
    }

    @Test
    public void t01_startShowsTheSoundQuestion()
    {
        frames(1);
        assertEquals(GameScreen.STATE_INIT_MENU, GameScreen.state);
        // Step 1 is the sound question. Fire does not answer it; only the soft keys move on.
        assertEquals(1, IntroScreen.step);
        // other keys leave the question up
        press(FIRE);
        frames(1);
        assertEquals(1, IntroScreen.step);
    }

    @Test
    public void t02_soundQuestionLeadsToTitleAndMainMenu()
    {
        SoundManager.soundOption = 1;
        // Left soft answers and turns sound off (option 0). The title follows within 2 frames and
        // the main menu 26 frames later.
        press(SOFT_LEFT);
        assertEquals(0, SoundManager.soundOption);
        frames(2);
        assertEquals(GameScreen.STATE_TITLE, GameScreen.state);
        frames(26);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
    }

    @Test
    public void t03_mainMenuWrapsAndOpensEachItem()
    {
        menu(GameScreen.STATE_MAIN_MENU, 0);
        // LEFT from item 0 wraps to 4, the last of five items, and key 6 wraps forward again to 0.
        press(LEFT);
        assertEquals(4, GameScreen.stepIndex);
        press(Canvas.KEY_NUM6);
        assertEquals(0, GameScreen.stepIndex);
        byte[] opens = {GameScreen.STATE_LEVEL_SELECT, GameScreen.STATE_SOUNDSETTING, GameScreen.STATE_HELP,
            GameScreen.STATE_ABOUT, GameScreen.STATE_EXIT};
        // Each item is opened with a different key, showing that fire, 5 and left soft all select;
        // item i is reached with i presses of RIGHT.
        int[] keys = {FIRE, Canvas.KEY_NUM5, SOFT_LEFT, FIRE, FIRE};
        for (int i = 0; i < opens.length; i++)
        {
            menu(GameScreen.STATE_MAIN_MENU, 0);
            for (int j = 0; j < i; j++)
            {
                press(RIGHT);
            }
            press(keys[i]);
            assertEquals(opens[i], GameScreen.state);
            frames(1);
        }
    }

    @Test
    public void t04_soundSettingsStoreTheChoiceAndReturn()
    {
        SoundManager.soundOption = 0;
        menu(GameScreen.STATE_MAIN_MENU, 1);
        press(FIRE);
        assertEquals(0, GameScreen.stepIndex);
        // After DOWN, 8 and 2 the cursor rests on 1, and fire stores that as sound option 1.
        press(DOWN);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM2);
        assertEquals(1, GameScreen.stepIndex);
        press(FIRE);
        assertEquals(1, SoundManager.soundOption);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
    }

    @Test
    public void t05_helpPagesStopAtBothEnds()
    {
        open(2, GameScreen.STATE_HELP);
        assertEquals(3, GameScreen.pageTotal);
        // Help has three pages. LEFT on page 0 stays there, four presses of 6 stop at page 2, and
        // 4 goes back one page.
        press(LEFT);
        assertEquals(0, GameScreen.stepIndex);
        for (int i = 0; i < 4; i++)
        {
            press(Canvas.KEY_NUM6);
            frames(1);
        }
        assertEquals(2, GameScreen.stepIndex);
        press(Canvas.KEY_NUM4);
        assertEquals(1, GameScreen.stepIndex);
        press(SOFT_RIGHT);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
    }

    @Test
    public void t06_aboutReturnsOnSoftKeysAndFire()
    {
        // Each of the three keys returns from About to the main menu.
        int[] keys = {SOFT_LEFT, SOFT_RIGHT, FIRE};
        for (int i = 0; i < keys.length; i++)
        {
            open(3, GameScreen.STATE_ABOUT);
            press(keys[i]);
            assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
        }
    }

    @Test
    public void t07_exitPromptReturnsOnRightSoft()
    {
        open(4, GameScreen.STATE_EXIT);
        press(SOFT_RIGHT);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
    }

    @Test
    public void t08_levelMapCursorStoryAndLoading()
    {
        // With savedLevel 1 the map opens on cursor 1, and DOWN stops at marker 2.
        GameScreen.savedLevel = 1;
        GameScreen3.stage = 0;
        menu(GameScreen.STATE_MAIN_MENU, 0);
        press(FIRE);
        assertEquals(1, GameScreen.stepIndex);
        for (int i = 0; i < 4; i++)
        {
            press(DOWN);
        }
        // savedLevel 1 opens markers up to 2
        assertEquals(2, GameScreen.stepIndex);
        press(UP);
        // UP and then 2 each move up one marker, reaching 0, and fire on marker 0 loads stage 6.
        press(Canvas.KEY_NUM2);
        assertEquals(0, GameScreen.stepIndex);
        press(FIRE);
        assertEquals(GameScreen.STATE_LOADING, GameScreen.state);
        assertEquals(6, GameScreen3.stage);

        GameScreen.changeState(GameScreen.STATE_LEVEL_SELECT);
        // Marker 2 first shows stage 1's story, which has more than one page; RIGHT turns the
        // page.
        GameScreen.stepIndex = 2;
        press(FIRE);
        assertTrue(GameScreen.storyShown);
        assertEquals(1, GameScreen3.stage);
        frames(1);
        assertTrue(GameScreen.pageTotal > 1);
        press(RIGHT);
        assertEquals(1, GameScreen.stepIndex);
        // Right soft closes the story and keeps the cursor on 2. The first of the next two fires
        // opens the story again and the second starts loading.
        press(SOFT_RIGHT);
        assertFalse(GameScreen.storyShown);
        assertEquals(2, GameScreen.stepIndex);
        press(FIRE);
        press(FIRE);
        assertEquals(GameScreen.STATE_LOADING, GameScreen.state);
        GameScreen.changeState(GameScreen.STATE_LEVEL_SELECT);
        press(SOFT_RIGHT);
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
    }

    @Test
    public void t09_recordKeepsSavedLevel()
    {
        GameScreen.savedLevel = 3;
        // The record survives a reload, and loading it also sets the stage to 3.
        GameScreen.saveRecord();
        GameScreen.savedLevel = 0;
        GameScreen.loadRecord();
        assertEquals(3, GameScreen.savedLevel);
        assertEquals(3, GameScreen3.stage);
        menu(GameScreen.STATE_LEVEL_SELECT, 0);
        for (int i = 0; i < 6; i++)
        {
            press(DOWN);
        }
        // With savedLevel 3, DOWN stops at marker 4, one past the saved level, as savedLevel 1
        // stopped at 2.
        assertEquals(4, GameScreen.stepIndex);
    }

    @Test
    public void t10_suspendInMenuAndResume()
    {
        menu(GameScreen.STATE_HELP, 0);
        // Hiding the canvas suspends the game. Fire leaves it suspended, and left soft resumes the
        // help screen it came from.
        canvas.hideNotify();
        assertEquals(GameScreen.STATE_SUSPENDED, GameScreen.state);
        frames(1);
        press(FIRE);
        assertEquals(GameScreen.STATE_SUSPENDED, GameScreen.state);
        press(SOFT_LEFT);
        assertEquals(GameScreen.STATE_HELP, GameScreen.state);
    }
}
