import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet in MicroEmulator's Headless once per test class (each class runs in a
 * JVM of its own) and drives its canvas: keys, and frames painted on an off-screen image.
 */
public abstract class MidletTest
{
    protected static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    protected static GameScreen canvas;
    protected static Graphics g;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        // the tests paint every frame themselves
        GameMIDlet.frameDelay = 30000;
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        for (int i = 0; i < 200 && (GameMIDlet.instance == null || GameMIDlet.instance.canvas == null); i++)
        {
            Thread.sleep(50);
        }
        canvas = GameMIDlet.instance.canvas;
        g = Image.createImage(240, 320).getGraphics();
    }

    // Paints each frame on MicroEmulator's event thread, as a phone does, so no two paints overlap.
    protected static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            FutureTask<Void> frame = new FutureTask<Void>(() -> {
                // a phone hands paint a fresh Graphics; play frames translate it to the camera
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                canvas.paint(g);
            }, null);
            Display.getDisplay(GameMIDlet.instance).callSerially(frame);
            try
            {
                frame.get();
            }
            catch (ExecutionException e)
            {
                Throwable cause = e.getCause();
                if (cause instanceof Error)
                {
                    throw (Error) cause;
                }
                throw (RuntimeException) cause;
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void press(int key)
    {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    protected static GameScreen2 game()
    {
        return GameScreen.game;
    }

    // Loads the stage through the loading screen and starts play.
    protected static void play(int stage)
    {
        GameScreen3.stage = (byte) stage;
        GameScreen.changeState(GameScreen.STATE_LOADING);
        frames(32);
    }

    // Plays the stage with the tutorial's tips off.
    protected static void playQuietly(int stage)
    {
        play(stage);
        GameScreen.stageActive = false;
    }

    protected static byte[][] events()
    {
        return game().stage.currentEvents;
    }

    // Puts the standing player at x on a floor (0 upper, 1 lower).
    protected static void standAt(int x, int floor)
    {
        Animation p = game().player;
        p.posX = x;
        p.posY = Level.bounds[2 + floor];
        p.setState((byte) 10);
        frames(1);
    }

    // Holds a key down for n frames.
    protected static void hold(int key, int n)
    {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    // Plays frames until the condition holds; fails after max frames.
    protected static void until(BooleanSupplier done, int max)
    {
        for (int i = 0; !done.getAsBoolean(); i++)
        {
            assertTrue("gave up after " + max + " frames", i < max);
            frames(1);
        }
    }

    // The player climbs into the hiding place, where the neighbour neither sees nor catches him.
    protected static void hide()
    {
        Animation p = game().player;
        standAt(290, 1);
        press(UP);
        until(() -> p.state == 7 && p.spriteId == -1, 80);
    }

    // From the sound question through the title to the main menu, or straight there later.
    protected static void toMainMenu()
    {
        if (GameScreen.state != GameScreen.STATE_INIT_MENU)
        {
            GameScreen.changeState(GameScreen.STATE_MAIN_MENU);
            return;
        }
        frames(2);
        press(SOFT_RIGHT);
        frames(30);
    }
}
