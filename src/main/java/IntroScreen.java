import javax.microedition.lcdui.Graphics;

/**
 * The first screen, which asks whether sound is wanted, and the suspended screen. step 0 loads
 * and shows the question (step 1); GameScreen.keyPressed records the answer (step 2); update
 * then ends the intro (step 3).
 */
public class IntroScreen
{
    public static int step;

    public static void init()
    {
        step = 0;
        Geometry.showLayer(13);
    }

    private static void clearScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
    }

    public static void draw(Graphics g)
    {
        clearScreen(g);
        int cx = GameScreen.SCREEN_WIDTH >>> 1;
        Geometry.addImage(13, cx, GameScreen.SCREEN_HEIGHT >>> 1, 3, (byte) 0, 0);
        if (step >= 1)
        {
            Geometry.addText((byte) 4, "是否开启声音?", cx, GameScreen.SCREEN_HEIGHT >>> 1, 33, 0xF8DC08, 100);
            Geometry.addText((byte) 4, "是", 4, GameScreen.SCREEN_HEIGHT - 2, 36, 0xF8DC08, 100);
            Geometry.addText((byte) 4, "否", GameScreen.SCREEN_WIDTH - 4, GameScreen.SCREEN_HEIGHT - 2, 40, 0xF8DC08, 100);
        }
    }

    public static void update()
    {
        if (step == 0 || step == 2)
        {
            step++;
        }
    }

    public static void finish()
    {
        Geometry.hideLayer(13);
    }

    public static void drawPause(Graphics g)
    {
        clearScreen(g);
        Geometry.addText((byte) 4, "游戏暂停", GameScreen.SCREEN_WIDTH >>> 1, GameScreen.SCREEN_HEIGHT >>> 1, 33, 0xF8DC08, 100);
        Geometry.addText((byte) 4, "继续", 4, GameScreen.SCREEN_HEIGHT - 2, 36, 0xF8DC08, 100);
    }
}
