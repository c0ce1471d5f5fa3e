import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest extends MidletTest
{
    @Test
    public void startsAndPlays()
    {
        assertEquals(GameScreen.STATE_INIT_MENU, GameScreen.state);
        toMainMenu();
        assertEquals(GameScreen.STATE_MAIN_MENU, GameScreen.state);
        press(FIRE);
        assertEquals(GameScreen.STATE_LEVEL_SELECT, GameScreen.state);
        frames(1);
        press(FIRE);
        frames(1);
        press(FIRE);
        assertEquals(GameScreen.STATE_LOADING, GameScreen.state);
        frames(33);
        assertEquals(GameScreen.STATE_PLAYING, GameScreen.state);
        frames(400);
        System.out.println("ball " + GameScreen.game.ball.state + " x " + GameScreen.game.ball.posX + " y " + GameScreen.game.ball.posY + " tick " + GameScreen.game.tick);
    }
}
