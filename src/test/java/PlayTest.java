/*
 * Plays stages as the player through the running MIDlet: loading, walking and walls, doors,
 * stairs, the hiding place, item markers, the inventory window, placing items to arm events,
 * stage-specific items and the HUD. Each test returns to the main menu, then start loads a stage
 * through the loading screen and keeps the player animation. Positions are set directly with
 * standAt, and keys are pressed or held for a counted number of frames. Expected coordinates
 * therefore follow from per-frame step sizes and from fixed spots on stage 0's map.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Loading a stage and playing it as the player.
 */
public class PlayTest extends MidletTest
{
    /**
     * Reassigned by start after each load.
     */
    private Animation player;

    @Before
    public void menu()
    {
        toMainMenu();
    }

    private void start(int stage)
    {
        play(stage);
        player = game().player;
    }

    @Test
    public void loadingResetsAndStartsPlay()
    {
        start(0);
        // The player is moved away from the start so the test can see loading put him back.
        game().player.posX = 100;
        GameScreen.changeState(GameScreen.STATE_LOADING);
        // Loading is still running after 30 frames and has started play by frame 32, the count
        // play() waits.
        frames(30);
        assertEquals(GameScreen.STATE_LOADING, GameScreen.state);
        frames(2);
        assertEquals(GameScreen.STATE_PLAYING, GameScreen.state);
        // The reload resets the player to x 600, stage 0's map is 660 by 320 px with four events,
        // and the inventory is empty.
        assertEquals(600, player.posX);
        assertEquals(660, game().stage.mapPixelWidth);
        assertEquals(320, game().stage.mapPixelHeight);
        assertEquals(4, GameScreen3.eventCount);
        assertEquals(0, game().items.size());
    }

    @Test
    public void walkStandTiptoeWallsAndCamera()
    {
        start(0);
        // From x 600, ten frames to the right reach the wall at 660 minus hitWidth. Releasing the
        // key leaves him standing in state 10.
        hold(RIGHT, 10);
        // the right wall stops him
        assertEquals(660 - Level.hitWidth, player.posX);
        assertEquals(10, player.state);
        assertEquals(420, GameScreen3.cameraX);
        standAt(400, 1);
        int x = player.posX;
        // Key 4 walks him left 5 px a frame: after 4 frames he is at x-20 in state 2, and
        // releasing the key stops him at once.
        canvas.keyPressed(Canvas.KEY_NUM4);
        frames(4);
        assertEquals(2, player.state);
        assertEquals(x - 20, player.posX);
        canvas.keyReleased(Canvas.KEY_NUM4);
        assertEquals(10, player.state);
        // The camera follows 78 px to the left of the player.
        assertEquals(x - 20 - 78, GameScreen3.cameraX);
        press(Canvas.KEY_NUM7);
        assertTrue(player.compact);
        // Key 7 has turned compact (tiptoe) on, so 12 frames to the right move him from x-20 to
        // x-8.
        hold(RIGHT, 12);
        // tiptoe steps add up to 12 px over 12 frames
        assertEquals(x - 8, player.posX);
        press(Canvas.KEY_NUM7);
        assertFalse(player.compact);
    }

    @Test
    public void doorLeadsFromOutsideIntoTheHouse()
    {
        start(0);
        // Play starts outside in room 4; the door to room 3 lies to the left.
        assertEquals(4, Level.roomAt(player.posX, player.posY));
        hold(LEFT, 4);
        // The door takes him in state 7 through slot 1, and after 14 frames he stands in room 3.
        assertEquals(7, player.state);
        assertEquals(1, player.targetSlot);
        frames(14);
        assertEquals(10, player.state);
        assertEquals(3, Level.roomAt(player.posX, player.posY));
        // and back out through the same door
        hold(RIGHT, 3);
        frames(14);
        assertEquals(4, Level.roomAt(player.posX, player.posY));
    }

    @Test
    public void stairsClimbToTheOtherFloorAndBack()
    {
        start(0);
        // x 495 on the lower floor is at a staircase. Its climb ends at y 125 upstairs, and the
        // way down ends at y 250.
        standAt(495, 1);
        press(UP);
        assertTrue(player.hasTarget);
        frames(60);
        assertEquals(10, player.state);
        assertEquals(125, player.posY);
        assertEquals(1, Level.roomAt(player.posX, player.posY));
        // slot 6 pairs with slot 4 upstairs, and back again
        assertEquals(4, player.targetSlot);
        // Key 2 starts the climb back down, as UP does.
        press(Canvas.KEY_NUM2);
        frames(60);
        assertEquals(250, player.posY);
        assertEquals(6, player.targetSlot);
        // the other staircase pairs slot 5 with slot 3
        standAt(205, 1);
        press(UP);
        frames(60);
        assertEquals(125, player.posY);
        assertEquals(3, player.targetSlot);
        assertEquals(0, Level.roomAt(player.posX, player.posY));
    }

    @Test
    public void hidingPlaceHoldsUntilDown()
    {
        start(0);
        // x 290 on the lower floor is the hiding place: slot 7, state 7, and spriteId -1 while he
        // is inside.
        standAt(290, 1);
        press(UP);
        frames(60);
        assertEquals(7, player.state);
        assertEquals(7, player.targetSlot);
        assertEquals(-1, player.spriteId);
        press(DOWN);
        frames(40);
        assertEquals(10, player.state);
        assertEquals(250, player.posY);
    }

    @Test
    public void markersHandOverItemsOnce()
    {
        start(0);
        // The marker at x 440 on the lower floor is marker 2; visiting it hands over one item and
        // sets its unlocked flag.
        standAt(440, 1);
        press(UP);
        frames(30);
        assertEquals(10, player.state);
        // marker 2 holds stage 0's cushion
        assertEquals(1, game().items.size());
        assertEquals(0, ((byte[]) game().items.elementAt(0))[0]);
        assertEquals(1, game().stage.unlockedFlags[2]);
        // marker 1, upstairs, holds nothing on stage 0: the icon flashes
        standAt(550, 0);
        press(UP);
        frames(14);
        assertTrue(player.flashActive);
        // The empty marker adds nothing, so the inventory still holds the cushion.
        frames(20);
        assertEquals(1, game().items.size());
    }

    @Test
    public void inventorySelectionWrapsInAFiveSlotWindow()
    {
        // Stage 5 is used because its event table has at least the seven rows added here.
        start(5);
        for (int i = 0; i < 7; i++)
        {
            game().addItem(game().stage.currentEvents[i]);
        }
        // Key 1 from selection 0 wraps to 6, the last item. Scroll 2 shows slots 2 to 6 in the
        // five-slot window.
        press(Canvas.KEY_NUM1);
        assertEquals(6, game().selected);
        assertEquals(2, game().scroll);
        // Key 3 from 6 wraps forward to 0 and the window goes back to scroll 0.
        press(Canvas.KEY_NUM3);
        assertEquals(0, game().selected);
        assertEquals(0, game().scroll);
        for (int i = 0; i < 5; i++)
        {
            press(Canvas.KEY_NUM3);
        }
        // Five steps from 0 reach 5, and scroll moves to 1 so slots 1 to 5 show.
        assertEquals(5, game().selected);
        assertEquals(1, game().scroll);
        frames(1);
    }

    /**
     * Stands at x, presses UP and after 12 frames expects him at the spot in state 6; fire then
     * tries the selected item.
     */
    private void placeAt(int x, int floor)
    {
        standAt(x, floor);
        press(UP);
        frames(12);
        assertEquals(6, player.state);
        press(FIRE);
    }

    @Test
    public void placingArmsTheEventOrFails()
    {
        start(0);
        byte[] egg = game().stage.currentEvents[3];
        byte[] glue = game().stage.currentEvents[2];
        game().addItem(glue);
        game().addItem(egg);
        // wrong item under region 3: the fail icon flashes
        placeAt(410, 0);
        assertTrue(player.flashActive);
        assertFalse(player.flashEmpty);
        frames(10);
        // 8 cancels the approach
        standAt(410, 0);
        press(UP);
        frames(12);
        press(DOWN);
        assertEquals(3, player.state);
        frames(10);
        // the matching item runs the bar to 100% and arms the event
        press(Canvas.KEY_NUM3);
        placeAt(410, 0);
        assertTrue(player.placing);
        frames(30);
        // The egg's event is armed, the egg leaves the inventory, region 3's count drops to 0, and
        // entity 0 changes state.
        assertEquals(2, egg[4]);
        assertEquals(1, game().items.size());
        assertEquals(0, game().stage.regionCounts[3]);
        assertEquals(1, Level.entityStates[0]);
        // region 13 needs no item on stages 0 and 1
        placeAt(60, 0);
        frames(22);
        assertEquals(2, game().stage.currentEvents[0][4]);
        assertEquals(1, Level.entityStates[2]);
    }

    @Test
    public void phoneIsDialledOnStageFour()
    {
        start(4);
        // The marker at x 440 gives stage 4's items; 5 pressed with no items does nothing.
        standAt(440, 1);
        // 5 with empty hands starts nothing, and the keys still act
        press(Canvas.KEY_NUM5);
        assertFalse(GameScreen3.dialling);
        press(UP);
        frames(30);
        assertEquals(3, game().items.size());
        press(FIRE);
        // Fire starts dialling and arms event 0; the dial ends 25 frames later with the player
        // standing.
        assertTrue(GameScreen3.dialling);
        assertEquals(2, game().stage.currentEvents[0][4]);
        frames(25);
        assertFalse(GameScreen3.dialling);
        assertEquals(10, player.state);
        // unanswered, the phone stops ringing after 150 frames
        until(() -> game().stage.currentEvents[0][4] == 0, 150);
    }

    @Test
    public void bottleTurnsIntoTheRegionFourItemOnStageFive()
    {
        start(5);
        byte[] bottle = game().stage.currentEvents[0];
        game().addItem(bottle);
        // Puts the neighbour on the upper floor, the y that standAt uses for floor 0.
        game().neighbour.posY = Level.bounds[2];
        // region 9 takes the bottle only once the neighbour has made it ready
        placeAt(62, 1);
        // Without ready the placing is refused and no bar runs.
        assertFalse(player.placing);
        frames(10);
        game().neighbour.ready = true;
        placeAt(62, 1);
        frames(22);
        // The bottle's region becomes 4, one item stays in the inventory, and region 4 counts one.
        assertEquals(4, bottle[2]);
        assertEquals(1, game().items.size());
        assertEquals(1, game().stage.regionCounts[4]);
    }

    @Test
    public void hudDrawsMinimapDotsAndCountsDown()
    {
        start(0);
        int tick = game().tick;
        frames(10);
        // The tick counter rises by one per painted frame.
        assertEquals(tick + 10, game().tick);
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(240, 320);
        g = shot.getGraphics();
        frames(1);
        int[] px = new int[1];
        // The minimap scales x by 2/9 and y by 1/8. At x 600 the player's green dot is read at
        // screen x 600*2/9+1 = 134.
        shot.getRGB(px, 0, 1, player.posX * 2 / 9 + 1, player.posY / 8 - 3 + 2 + 1, 1, 1);
        assertEquals(0x00FF00, px[0] & 0xFFFFFF);
        GameConfig neighbour = game().neighbour;
        // The neighbour's dot row is offset by his floor index, where the player's row adds a
        // fixed 2.
        shot.getRGB(px, 0, 1, neighbour.posX * 2 / 9 + 1, neighbour.posY / 8 - 3 + Level.floorAt(neighbour.posY) + 1, 1, 1);
        assertEquals(0xFF0000, px[0] & 0xFFFFFF);
    }
}
