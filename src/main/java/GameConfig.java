/**
 * The neighbour (GameScreen2.neighbour). Each round he rests at home in room 2, then walks his
 * routine through the stage's event regions in currentEvents order, changing floors by the stairs
 * and rooms by the doors as the player does, and stays a while at each spot. An armed event at
 * his spot pranks him. States: 0 passing a door or stairs (targetSlot = slot), 1 resting, 2
 * walking, 3 and 4 with chasing coming to the player who was spotted (GameScreen2), 4 without
 * chasing angry after a prank, 5 at an activity spot (kind = region), 9 answering the stage-5
 * alarm, 30 has caught the player.
 */
public final class GameConfig extends Actor
{
    // observation mode (* key), camera on him, arrows hidden, HUD gauge
    public static boolean watchRequested, watching, hideHud;
    public static int power;

    public GameScreen2 game;
    public Prank prank = new Prank();
    public byte dx, dy;
    public int offsetX, offsetY;
    public boolean chasing, stuck;
    public int bounceDir, bounceCount;
    public byte kind;
    public boolean pranked, finished, windowPranked, ready;
    public byte markerIndex, regionIndex;
    public boolean flashActive, flashEmpty;

    // His sheet, image 45: frames of 30x50 in one row: 0 and 1 walking, 2 standing, 3 at a spot,
    // 4 pranked, 5 angry.
    private static final int IMAGE = 45, W = 30, H = 50;
    private static final int HOME_X = 60, REST = 100, FIRST_REST = 400, STAY = 80, PRANK = 30, ANGER = 40;
    // door x of slots 0 and 1 (lower floor) and 2 (upper floor)
    private static final int[] DOOR_X = {160, 575, 385};

    // next index of currentEvents in this round; the event he is heading for, -1 for home
    private int route, spot;
    private int timer, goalX, goalFloor;
    private boolean blocked, hurry;

    public GameConfig(GameScreen2 game)
    {
        this.game = game;
    }

    public void reset()
    {
        watchRequested = false;
        watching = false;
        hideHud = false;
        power = 0;
        Prank.active = false;
        chasing = stuck = pranked = finished = windowPranked = ready = false;
        compact = turning = blocked = hurry = false;
        bounceDir = -1;
        bounceCount = 0;
        kind = -1;
        route = 0;
        spot = -1;
        posX = HOME_X - W / 2;
        posY = Level.bounds[3];
        facingLeft = false;
        prank.code = spotRegion(game.stage.currentEvents[0]);
        state = -1;
        setState((byte) 1);
        timer = FIRST_REST;
    }

    public void setState(byte newState)
    {
        prevState = state;
        state = newState;
        frameIndex = 0;
    }

    // While blocked he has given up his routine and heeds neither the alarm nor the phone.
    public void setBlocked(boolean b)
    {
        blocked = b;
        if (b)
        {
            Prank.active = false;
            compact = false;
            hurry = false;
        }
    }

    // Whether an event of the region is armed (done false) or already pranked (done true).
    public boolean checkHit(boolean done, byte region)
    {
        return eventAt(done ? 3 : 2, region) >= 0;
    }

    private int eventAt(int eventState, int region)
    {
        byte[][] ev = game.stage.currentEvents;
        for (int i = 0; i < ev.length; i++)
        {
            // the stage-4 phone only lures him; it is never a prank
            if (ev[i][2] == region && ev[i][4] == eventState && !(GameScreen3.stage == 4 && ev[i][0] == 10))
            {
                return i;
            }
        }
        return -1;
    }

    public void refresh()
    {
        Level.neighbourWidth = W;
        Level.neighbourHeight = H;
    }

    // Region 25 is the spot on his current floor: 8 upstairs, 11 downstairs.
    private byte spotRegion(byte[] e)
    {
        if (e[2] == 25)
        {
            return (byte) (Level.floorAt(posY) == 0 ? 8 : 11);
        }
        return e[2];
    }

    // Leaves his spot for x on a floor.
    private void goTo(int x, int floor, byte walkState)
    {
        kind = -1;
        goalX = x;
        goalFloor = floor;
        setState(walkState);
    }

    private void nextSpot()
    {
        byte[][] ev = game.stage.currentEvents;
        if (route == ev.length)
        {
            // the round ends at home
            route = 0;
            spot = -1;
            prank.code = spotRegion(ev[0]);
            goTo(HOME_X, 1, (byte) 2);
            return;
        }
        headFor(route++);
        if (GameScreen3.stage == 4 && route == 1)
        {
            // stage 4: each round a ball lands by the window (region 7) until he kicks it out
            GameScreen3.ballShown = true;
            GameScreen3.ballIncoming = true;
            GameScreen3.ballStep = (byte) (GameScreen3.ballSteps - 1);
        }
    }

    private void headFor(int i)
    {
        spot = i;
        byte[] e = game.stage.currentEvents[i];
        byte region = spotRegion(e);
        prank.code = region;
        short[] r = game.stage.regionRects[region];
        int x = r[0] + r[2] / 2;
        if ((region == 8 || region == 11) && e[4] == 2)
        {
            // a placed region-25 item lies at the x Animation recorded for it
            x = GameScreen3.placedItemX[e[0] == 13 ? 1 : 0];
        }
        goTo(x, Level.floorAt(r[1]), (byte) 2);
    }

    public void move()
    {
        // after the catch (state 30) the view stays off him, as GameScreen2 set it
        watching = watchRequested && state != 30;
        hideHud = watching;
        if (!watching)
        {
            offsetX = game.player.posX;
            offsetY = game.player.posY;
        }
        dx = (byte) (posX < offsetX ? -16 : 16);
        dy = (byte) (posY < offsetY ? -16 : 16);

        byte[][] ev = game.stage.currentEvents;
        boolean free = !blocked && !chasing && !Prank.active && (state == 1 || state == 2 || state == 5);
        if (free && GameScreen3.alarmActive)
        {
            // stage 5: the alarm in room 0 calls him there in a hurry
            hurry = true;
            goTo(100, 0, (byte) 9);
        }
        else if (free && GameScreen3.stage == 4 && ev[0][4] == 2 && spot != 0)
        {
            // stage 4: the phone rings (event 0) and he goes to answer it
            headFor(0);
        }

        frameIndex++;
        switch (state)
        {
            case 30:
                game.lost = true;
                game.endTick = game.tick;
                break;
            case 3:
            case 4:
                if (chasing)
                {
                    chase();
                }
                else if (--timer <= 0)
                {
                    nextSpot();
                }
                break;
            case 1:
                if (--timer <= 0)
                {
                    nextSpot();
                }
                break;
            case 5:
                stay();
                break;
            case 0:
                pass();
                break;
            default:
                walk();
                break;
        }
    }

    private void chase()
    {
        // a short start of surprise, then straight to the player
        if (bounceCount < 6)
        {
            bounceCount++;
            bounceDir = -bounceDir;
            return;
        }
        int px = game.player.posX;
        facingLeft = px < posX;
        posX = Math.abs(px - posX) <= 6 ? px : posX + (facingLeft ? -6 : 6);
    }

    private void walk()
    {
        int floor = Level.floorAt(posY);
        int cx = posX + W / 2;
        int target = goalX;
        int stair = -1;
        if (floor != goalFloor)
        {
            // the staircase with the shorter way: slots 3/5 at x 214/216, 4/6 at x 512/502
            short[] p = game.stage.stairPoints;
            int near = floor == 0 ? 0 : 2;
            int far = 2 - near;
            int costA = Math.abs(cx - p[near * 2]) + Math.abs(goalX - p[far * 2]);
            int costB = Math.abs(cx - p[(near + 1) * 2]) + Math.abs(goalX - p[(far + 1) * 2]);
            stair = costA <= costB ? near : near + 1;
            target = p[stair * 2];
            stair += 3;
        }
        int speed = hurry ? 8 : 4;
        facingLeft = target < cx;
        int next = Math.abs(target - cx) <= speed ? target : cx + (facingLeft ? -speed : speed);
        for (int s = 0; s < 3; s++)
        {
            if ((s == 2) == (floor == 0) && (cx < DOOR_X[s]) != (next < DOOR_X[s]))
            {
                posX = DOOR_X[s] - W / 2;
                startPass(s);
                return;
            }
        }
        posX = next - W / 2;
        if (next != target)
        {
            return;
        }
        if (stair >= 0)
        {
            startPass(stair);
        }
        else if (hurry)
        {
            // he has answered the alarm
            hurry = false;
            GameScreen3.alarmActive = false;
            nextSpot();
        }
        else if (spot < 0)
        {
            setState((byte) 1);
            timer = REST;
        }
        else
        {
            arrive();
        }
    }

    private void startPass(int slot)
    {
        setState((byte) 0);
        targetSlot = slot;
        turning = false;
    }

    // Three frames at the slot he enters, then three at the slot he comes out of.
    private void pass()
    {
        if (frameIndex < 3)
        {
            return;
        }
        if (turning)
        {
            turning = false;
            setState(hurry ? (byte) 9 : (byte) 2);
            return;
        }
        turning = true;
        frameIndex = 0;
        if (targetSlot < 3)
        {
            posX += facingLeft ? -24 : 24;
            return;
        }
        // stairs: slot 3 pairs with 5, and 4 with 6
        targetSlot = targetSlot < 5 ? targetSlot + 2 : targetSlot - 2;
        posX = game.stage.stairPoints[(targetSlot - 3) * 2] - W / 2;
        posY = Level.bounds[targetSlot < 5 ? 2 : 3];
    }

    private void arrive()
    {
        byte[] e = game.stage.currentEvents[spot];
        setState((byte) 5);
        kind = spotRegion(e);
        timer = STAY;
        finished = false;
        pranked = false;
        if (GameScreen3.stage == 4 && e[0] == 10)
        {
            // answers the phone, which stops ringing
            e[4] = 0;
        }
        int i = eventAt(2, kind);
        if (i >= 0)
        {
            // the prank: the event is done and the camera shows him at once, even while a tip
            // holds the match
            game.stage.currentEvents[i][4] = 3;
            GameScreen3.eventStep++;
            Prank.active = true;
            compact = true;
            pranked = true;
            power = 100;
            watchRequested = watching = hideHud = true;
            timer = PRANK;
            windowPranked |= GameScreen3.stage == 4 && kind == 7;
        }
        if (GameScreen3.stage == 4 && kind == 7)
        {
            // he kicks the ball back out of the window
            GameScreen3.ballIncoming = false;
        }
    }

    private void stay()
    {
        if (--timer > 0)
        {
            return;
        }
        if (Prank.active)
        {
            Prank.active = false;
            compact = false;
            setState((byte) 4);
            timer = ANGER;
            return;
        }
        finished = true;
        // stage 5: once he has run the water at region 9, the region-9 items can go there
        ready |= kind == 9;
        nextSpot();
    }

    // Draws him after the player.
    public void render()
    {
        refresh();
        int frame = 2;
        int y = posY;
        if (state == 5)
        {
            frame = Prank.active ? 4 : 3;
        }
        else if (state == 4 && !chasing)
        {
            frame = 5;
        }
        else if (state == 2 || state == 9 || chasing && bounceCount >= 6)
        {
            frame = frameIndex / 2 % 2;
        }
        else if (chasing)
        {
            y += bounceDir * 3;
            Geometry.addImage(65, posX + W / 2, y - H - 2, 33, (byte) 0, 41);
        }
        spriteId = frame;
        Geometry.addFrame(IMAGE, posX, y, frame * W, 0, W, H, 36, (byte) (facingLeft ? 1 : 0), 40);
    }
}
