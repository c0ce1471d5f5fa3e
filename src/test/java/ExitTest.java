import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Exit: left soft on the prompt saves the record and ends the MIDlet.
 */
public class ExitTest extends MidletTest
{
    @Test
    public void exitSavesTheRecordAndEnds() throws Exception
    {
        toMainMenu();
        GameScreen.savedLevel = 2;
        GameScreen.stepIndex = 4;
        press(FIRE);
        assertEquals(GameScreen.STATE_EXIT, GameScreen.state);
        press(SOFT_LEFT);
        assertNull(GameMIDlet.instance);
        RecordStore store = RecordStore.openRecordStore("gameHell", false);
        assertEquals(2, store.getRecord(1)[0]);
    }
}
