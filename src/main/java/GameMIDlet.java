/*
 * Runs the MIDlet lifecycle: the first startApp creates and starts a Level, and later calls go to
 * an empty onResume. startGame sets the static instance, starts a thread that repaints the canvas
 * every frameDelay ms, loads the saved record and shows a new GameScreen. exit saves the record
 * and tells the platform the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
    public static short frameDelay = 80;
    public volatile GameScreen canvas;
    public Thread thread;
    public static GameMIDlet instance;

    public void startApp()
    {
        if (startCount == 0)
        {
            Level level = new Level(this);
            level.start();
            startCount++;
        }
        else 
             onResume();
    }
    public void pauseApp()
    {

    }

    public void destroyApp(boolean unconditional)
    {

    }

    public static void exit()
        {

        GameScreen.saveRecord();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void run()
    {
        // Repaint loop; any exception just restarts it
        while (true)
        {
            try
            {
                while (true)
                {
                    Thread.sleep(frameDelay);
                    canvas.repaint();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public void initGame()
    {
        IntroScreen.init();
        instance = this;
        // The thread starts before canvas is assigned; run catches any exception and keeps
        // looping.
        thread = new Thread(this);
        thread.start();
        GameScreen.loadRecord();
        canvas = new GameScreen();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void onResume()
    {

    }

    public void startGame()
    {
        initGame();
    }

    public void resumeGame()
    {
        onResume();
    }
    public static int startCount = 0;
}
