/*
 * Drives one animated player sprite as a state machine keyed on the inherited state byte. Key
 * handlers and the find methods pick a target, set limitX/limitY and start a walk (state 2).
 * clampPosition stops the walk at limitX and starts a rise (1), which ends in a marker reach (9),
 * a region action (6) or a slide or climb (7); these end in a descent (3) that lands back in idle
 * (10). update runs once per tick to choose spriteId, drawX and drawY, and render then reads them
 * to paint. Every method reads the static game reference, so the constructor must run before any
 * of them.
 */
import javax.microedition.lcdui.Canvas;

public final class Animation extends Actor
{
    /**
     * One static reference shared by every instance; each constructor call replaces it.
     */
    public static GameScreen2 game;
    /**
     * Horizontal shift queued when a slide or climb ends; it is added at the start of the next
     * update and then cleared.
     */
    public byte pendingDelta;
    /**
     * Tick at which the current idle period began; the idle animation measures its 40-tick short
     * loop from here.
     */
    public short idleStart;
    /**
     * Vertical pixels moved per tick while rising or descending: 4 normally, or a per-frame value
     * from 0 to 2 when compact.
     */
    public int moveStep;
    public boolean hasMarkerTarget;
    public boolean hasRegionTarget;
    public byte markerIndex;
    public byte regionIndex;
    /**
     * True while the progress bar runs in state 6; handleKey sets it from the stage's
     * hasPendingItem result for regionIndex.
     */
    public boolean placing;
    public boolean flashActive;
    public boolean flashEmpty;
    public byte flashTimer;
    /**
     * Horizontal pixels per walking tick: 5 normally, or a per-frame value of 0 or 2 when compact.
     */
    public int walkStep;
    /**
     * Row of the short idle loop: set to 0 by the left and right keys, 1 by the up key and 2 on
     * landing.
     */
    public byte phase;
    /**
     * Height of the hit strip tested in findTarget, and also added to limitY for the hiding place
     * and the stair points.
     */
    public byte fixedHeight = 8;

    public Animation(GameScreen2 game)
    {
        Animation.game = game;
    }

    public final void update()
    {
        // Applied before the switch, so the shift queued at the end of a slide or climb lands
        // before the first frame of the next state; a rightward slide adds 15 here.
        if (pendingDelta != 0)
        {
            posX += pendingDelta;
            pendingDelta = 0;
        }
        switch (state)
        {
            case 10:
                // frameIndex is incremented before it is wrapped, so after setState(10) the first
                // idle frame shown is index 1.
                frameIndex++;
                // For 40 ticks after idleStart, the short loop for the current phase plays.
                // After that the long sequence plays once.
                if ((game.tick - idleStart) < 40)
                {
                    byte idleLoops[][] = new byte[3][];
                    idleLoops[0] = new byte[]{0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
                    idleLoops[1] = new byte[]{28, 28, 28, 28, 28, 28, 28, 28, 28, 28};
                    idleLoops[2] = new byte[]{14, 14, 14, 14, 14, 15, 14, 14, 14, 14, 14};
                    frameSeq = idleLoops[phase];
                    // The phase 2 row has 11 entries and the others have 10, so the wrap uses the
                    // length of the row just chosen.
                    frameIndex %= frameSeq.length;
                    spriteId = frameSeq[frameIndex];
                }
                else
                {
                    frameSeq = new byte[]{14,
                        15,
                        55,
                        55,
                        56,
                        56,

                        55,
                        55,
                        56,
                        56,
                        55,
                        55,
                        56,
                        56,
                        55,
                        55,
                        56,
                        56,
                        55,
                        55,
                        56,
                        56,
                        55,
                        55,
                        56};
                    // The long sequence has 25 entries. At tick difference 40 it shows index 0
                    // (sprite 14), and at 64 it shows index 24.
                    spriteId = frameSeq[(game.tick - idleStart - 40) % frameSeq.length];
                    // At a difference of 64 the last long frame has been shown, so idleStart is
                    // moved to the current tick and the next tick goes back to the short loop.
                    if ((game.tick - idleStart) >= ((40 + frameSeq.length - 1)))
                    {
                        idleStart = game.tick;
                    }
                }
                drawX = posX;
                drawY = posY;
                break;
            case 9:
                frameSeq = new byte[]
                {
                    28,
                    48,
                    49,
                    49
                };
                // drawX is shifted 5 px left on the last three frames; in compact mode 3 px are
                // added back.
                byte leftShifts[] = new byte[4];
                leftShifts[0] = 0;
                leftShifts[1] = 5;
                leftShifts[2] = 5;
                leftShifts[3] = 5;
                spriteId = frameSeq[frameIndex];
                drawX = posX;
                drawY = posY;
                drawX -= leftShifts[frameIndex];
                if (compact)
                    drawX += 3;
                if (frameIndex == (frameSeq.length - 1))
                {
                    // When activate returns false, a 15-frame icon flash starts using icon row 0.
                    if (!game.stage.activate(markerIndex))
                    {
                        flashActive = true;
                        flashTimer = 0;
                        flashEmpty = true;
                    }
                    setState((byte) 3);
                }
                // setState has just reset frameIndex to 0, so this increment makes the descent
                // begin at frameIndex 1.
                frameIndex++;
                frameIndex %= frameSeq.length;
                break;
            // Rise by moveStep until limitY is reached. The target flag then picks the next state:
            // marker goes to 9, region to 6, otherwise 7.
            case 1:
                if (compact)
                {
                    frameSeq = new byte[]{
                        35,
                        36,
                        36,
                        36,
                        37,
                        37,
                        38,
                        39,
                        39,
                        39,
                        40,
                        40
                    };
                    // Index 2 is never assigned and stays 0. One 12-frame cycle rises 12 px in
                    // total, against 24 px over the 6 normal frames.
                    byte riseSteps[] = new byte[12];
                    riseSteps[0] = 2;
                    riseSteps[1] = 2;
                    riseSteps[3] = 0;
                    riseSteps[4] = 2;
                    riseSteps[5] = 0;
                    riseSteps[6] = 2;
                    riseSteps[7] = 2;
                    riseSteps[8] = 0;
                    riseSteps[9] = 0;
                    riseSteps[10] = 2;
                    riseSteps[11] = 0;
                    moveStep = riseSteps[frameIndex];
                }
                else
                {
                    frameSeq = new byte[]{29, 30, 31, 32, 33, 34};
                    moveStep = 4;
                }
                spriteId = frameSeq[frameIndex];
                posY -= moveStep;
                // Reaching limitY snaps posY to it; frameIndex is not advanced, because setState
                // has already reset it.
                if (posY <= limitY)
                {
                    posY = limitY;
                    facingLeft = false;
                    if (hasMarkerTarget)
                        setState((byte) 9);
                    else if (hasRegionTarget)
                        setState((byte) 6);
                    else
                        setState((byte) 7);
                }
                else
                {
                    frameIndex++;
                    frameIndex %= frameSeq.length;
                }
                drawX = posX;
                drawY = posY;
                // Compact rise frames are drawn 7 px to the left of posX.
                if (compact)
                    drawX -= 7;
                break;
            case 7:
                // Slides and climbs advance only on even ticks. Slots 0 to 2 are the door slots
                // that checkTargets sets, and 3 to 7 are the stair and hiding slots; other values
                // leave the sprite still.
                if ((game.tick % 2) == 0)
                {
                    if (targetSlot < 3)
                    {
                        slide();
                    }
                    else
                    {
                        if (targetSlot >= 3 && targetSlot < 8)
                            climb();
                    }
                }
                drawX = posX;
                drawY = posY;
                break;
            case 3:
                if (compact)
                {
                    frameSeq = new byte[]
                    {
                        22,
                        23,
                        23,
                        23,
                        24,
                        24,
                        25,
                        26,
                        26,
                        26,
                        27,
                        27
                    };
                    // Same step pattern as the rise, with index 2 left at 0, so a compact descent
                    // also moves 12 px per 12 frames.
                    byte fallSteps[] = new byte[12];
                    fallSteps[0] = 2;
                    fallSteps[1] = 2;
                    fallSteps[3] = 0;
                    fallSteps[4] = 2;
                    fallSteps[5] = 0;
                    fallSteps[6] = 2;
                    fallSteps[7] = 2;
                    fallSteps[8] = 0;
                    fallSteps[9] = 0;
                    fallSteps[10] = 2;
                    fallSteps[11] = 0;
                    moveStep = fallSteps[frameIndex];
                }
                else
                {
                    frameSeq = new byte[]{16, 17, 18, 19, 20, 21};
                    moveStep = 4;
                }
                spriteId = frameSeq[frameIndex];
                posY += moveStep;
                // Descent stops only when a target flag is set. Only one flag is cleared per
                // landing, in the order marker, region, lift.
                if (hasTarget || hasMarkerTarget || hasRegionTarget)
                {
                    // posY above 140 selects the lower floor line bounds[3] as the landing height,
                    // otherwise bounds[2]. For example, posY 150 lands on bounds[3].
                    int dy = 0;
                    if (posY > 140)
                        dy = 1;

                    if (posY >= Level.bounds[2 + dy])
                    {
                        posY = Level.bounds[2 + dy];
                        setState((byte) 10);
                        phase = 2;
                        if (hasMarkerTarget)
                            hasMarkerTarget = false;
                        else if (hasRegionTarget)
                            hasRegionTarget = false;
                        else
                            hasTarget = false;
                    }
                }
                drawX = posX;
                drawY = posY;
                if (compact)
                    drawX -= 6;

                frameIndex++;
                frameIndex %= frameSeq.length;
                break;
            case 2:
                if (compact)
                {
                    frameSeq = new byte[]
                    {
                        8,
                        8,
                        8,
                        9,
                        9,
                        10,
                        11,
                        11,
                        11,
                        12,
                        12,
                        13
                    };
                    // Compact walking covers 12 px per 12 frames, while the normal walk covers 30
                    // px over its 6 frames.
                    byte walkSteps[] = new byte[12];
                    walkSteps[0] = 2;
                    walkSteps[1] = 0;
                    walkSteps[2] = 0;
                    walkSteps[3] = 2;
                    walkSteps[4] = 0;
                    walkSteps[5] = 2;
                    walkSteps[6] = 2;
                    walkSteps[7] = 0;
                    walkSteps[8] = 0;
                    walkSteps[9] = 2;
                    walkSteps[10] = 0;
                    walkSteps[11] = 2;
                    walkStep = walkSteps[frameIndex];
                }
                else
                {
                    frameSeq = new byte[]{2, 3, 4, 5, 6, 7};
                    walkStep = 5;
                }
                spriteId = frameSeq[frameIndex];
                // Called before clampPosition and the facing adjustment below, both of which read
                // Level.hitWidth.
                Level.setFrame(spriteId);

                // Rows are indexed by spriteId minus the first frame, so both the normal set (2 to
                // 7) and the compact set (8 to 13) map onto rows 0 to 5. Only the second column, a
                // vertical draw offset, is read; sprite 5 gives row 3 and moves drawY by -1.
                byte walkOffsets[][] = new byte[][]
                {
                    new byte[2],
                    new byte[]{2, -1},
                    new byte[]{1, -1},
                    new byte[]{-3, -1},
                    new byte[]{1, -3},
                    new byte[]{1, 0}
                };
                clampPosition();
                drawX = posX;
                drawY = posY;
                drawY += walkOffsets[spriteId - frameSeq[0]][1];

                // The left-facing draw position moves by 26 minus hitWidth; with hitWidth 20 this
                // is +6.
                if (facingLeft)
                    drawX += 13 - (Level.hitWidth - 13);

                frameIndex++;
                frameIndex %= frameSeq.length;
                break;
            case 4:
                frameSeq = new byte[]{50, 51};
                spriteId = frameSeq[frameIndex];
                drawX = posX;
                drawY = posY;

                frameIndex++;
                frameIndex %= frameSeq.length;
                break;
            case 6:
                // While dialling, frameIndex counts ticks. render ends the call at 20.
                if (GameScreen3.dialling)
                {
                    frameIndex++;
                    spriteId = 44;
                    break;
                }
                // frameIndex is not wrapped here because render uses it as the progress count up
                // to 20; the sprite still alternates between 46 and 47 through the modulo.
                if (placing)
                {
                    frameSeq = new byte[]{46, 47};
                    spriteId = frameSeq[frameIndex % frameSeq.length];
                    drawX = posX;
                    drawY = posY;
                    if (spriteId == 46)
                        drawX -= 3;
                    frameIndex++;
                    break;
                }
                // Waiting in state 6 with no placing and no dialling shows the standing sprite 28.
                drawX = posX;
                drawY = posY;
                spriteId = 28;
                break;
            // An 8-frame loop that always faces right.
            case 5:
                facingLeft = false;
                frameSeq = new byte[]{
                    58,
                    58,
                    58,
                    57,
                    57,
                    57,
                    57,
                    57
                };
                spriteId = frameSeq[frameIndex];
                drawX = posX;
                drawY = posY;
                frameIndex++;
                frameIndex %= frameSeq.length;
                break;
        }
        // Runs for every state, including the early break of the dialling branch.
        Level.setFrame(spriteId);
    }

    /**
     * Moves by walkStep. If a target is set, it stops at limitX and starts rising. The bounds
     * clamp runs after that, so the stop point is clamped too.
     */
    private void clampPosition()
    {

        if (facingLeft)
            posX -= walkStep;
        else
            posX += walkStep;

        if (((hasTarget) || (hasMarkerTarget) || (hasRegionTarget)))
        {
            // The test depends on the walking direction, so an overshoot snaps back. Facing right
            // with posX 98, walkStep 5 and limitX 100 gives 103, which is set to 100 before the
            // rise starts.
            if (((facingLeft) && (posX <= limitX)) || ((!facingLeft) && (posX >= limitX)))
            {
                posX = limitX;
                setState((byte) 1);
            }
        }
        // bounds[0] is the left limit, and the right limit subtracts hitWidth so that the whole
        // sprite stays inside bounds[1].
        if (posX <= Level.bounds[0])
        {
            posX = Level.bounds[0];
        }
        else
        {
            if (posX >= (Level.bounds[1] - Level.hitWidth))
                posX = (Level.bounds[1] - Level.hitWidth);
        }
    }

    /**
     * Plays the door slide one frame per call; frameIndex runs from 0 to 5 without wrapping, and
     * the last frame returns to idle.
     */
    private void slide()
    {
        byte[][] slideFrames = new byte[2][];
        slideFrames[0] = new byte[]{0, 41, 42, 43, 44, 45};
        slideFrames[1] = new byte[]{0, 45, 44, 43, 42, 41};
        byte slideShifts[][] = new byte[2][];
        slideShifts[0] = new byte[]{0, -8, -20, -9, -13, 3};
        slideShifts[1] = new byte[]{0, -1, -2, 15, 8, 17};
        // Shifts add up to -47 px when facing left, plus a pendingDelta of 2, for -45. Facing
        // right they add up to +37, plus 15, for +52.
        if (facingLeft)
        {
            frameSeq = slideFrames[0];
            posX += slideShifts[0][frameIndex];
        }
        else
        {
            frameSeq = slideFrames[1];
            posX += slideShifts[1][frameIndex];
        }
        spriteId = frameSeq[frameIndex];
        // Both directions reach their turning sprite at frameIndex 2, and turnTimer counts the
        // frames after it.
        if (((spriteId == 42) && facingLeft) || ((spriteId == 44) && !facingLeft))
        {
            turning = true;
            turnTimer = 0;
        }
        else
            if (turning)
                turnTimer++;

        if (frameIndex == (frameSeq.length - 1))
        {
            turning = false;
            if (facingLeft)
                pendingDelta = 2;
            else
                pendingDelta = 15;
            setState((byte) 10);
        }
        frameIndex++;
    }

    private void climb()
    {
        // On the hiding place the upward climb holds at frameIndex 5 once turning has been
        // cleared, until KEY_NUM8 sets liftDirection to -1.
        if ((targetSlot == 7) && (liftDirection == 1) && (frameIndex == (frameSeq.length - 3)) && !turning)
            return;

        frameSeq = new byte[]
        {
            28,
            52,
            53,
            54,
            -1,
            -1,
            -1,
            -1
        };
        // Read as (dx, dy) pairs per frame: frame 1 is (-8,-3), frame 2 is (-4,-5) and frame 3 is
        // (2,-4). All other pairs are 0.
        byte climbShifts[] = new byte[20];
        climbShifts[2] = -8;
        climbShifts[3] = -3;
        climbShifts[4] = -4;
        climbShifts[5] = -5;
        climbShifts[6] = 2;
        climbShifts[7] = -4;
        // Going down, the dx of the next frame is used with its sign flipped, so the descent
        // retraces the horizontal moves of the ascent.
        if (liftDirection == 1)
        {
            posX += climbShifts[2 * frameIndex + 0] * liftDirection;
        }
        else
        {
            posX += climbShifts[2 * (frameIndex + 1) + 0] * liftDirection;
        }
        // On the hiding place the vertical moves of frames 2 and 3 are halved; integer division
        // makes -5/2 equal -2.
        if ((targetSlot == 7) && ((frameIndex == 2) || (frameIndex == 3)))
        {
            posY += climbShifts[2 * frameIndex + 1] * liftDirection / 2;
        }
        else
        {
            posY += climbShifts[2 * frameIndex + 1] * liftDirection;
        }
        spriteId = frameSeq[frameIndex];
        // Turning starts at sprite 53 (frame 2) on the way up, or at frame 4 on the way down, and
        // only if it is not already set.
        if (!turning && (((spriteId == 53) && (liftDirection == 1)) || ((frameIndex == (frameSeq.length - 4)) && (liftDirection == -1))))
        {
            turning = true;
            turnTimer = 0;
        }
        else
        {
            if (turning)
                turnTimer++;
        }
        if ((targetSlot == 7) && (frameIndex == (frameSeq.length - 3)) && (liftDirection == 1))
        {
            turning = false;
        }
        else
        {
            // At the top of a stair climb (frame 7) the direction reverses and the sprite moves to
            // the paired stair point. frameIndex stays 7, so the descent starts from there.
            if ((frameIndex == (frameSeq.length - 1)) && (liftDirection == 1))
            {
                turning = false;
                liftDirection = -1;
                // Pairs slots two apart: slot 3 goes to 5, 4 to 6, 5 to 3 and 6 to 4. For example,
                // targetSlot 4 gives i = 3 and slot 6.
                int i = targetSlot - 3 + 2;
                i %= 4;

                targetSlot = 3 + i;
                posX = game.stage.stairPoints[i * 2 + 0] - 12;
            }
            else
            {
                // Back at frame 0 on the way down, the climb ends in a descent with phase 2 and a
                // 5 px shift to the right queued.
                if ((frameIndex == 0) && (liftDirection == -1))
                {
                    phase = 2;
                    turning = false;
                    pendingDelta = 5;
                    setState((byte)3);
                }
                else
                {
                    frameIndex += liftDirection;
                }
            }
        }
        if (targetSlot != 7)
        {
            // Frames 4 to 7 have sprite -1, which render does not paint. Each of them moves posY
            // by 20 px, using targetSlot as it may just have been updated above.
            if (spriteId == -1)
            {
                int point = targetSlot - 3;
                int stepY = 1;
                if (((liftDirection == -1) && (point < 2)) || ((liftDirection == 1) && (point >= 2)))
                {
                    stepY = -1;
                }
                posY += stepY * 20;
                // Descending stops at the stair point's y plus half the stair frame's height minus
                // 6. This limit applies only while liftDirection is -1.
                int posLimit = game.stage.stairPoints[point * 2 + 1] + game.stage.stairFrames[0][3] / 2 - 6;
                if ((liftDirection == -1) && (((stepY == -1) && (posY <= posLimit)) || ((stepY == 1) && (posY >= posLimit))))
                {
                    posY = posLimit;
                }
            }
        }
    }

    /**
     * Also ends a dialling or placing action once frameIndex reaches 20. While paused, the method
     * returns before the flash timer can advance.
     */
    public final void render()
    {
        if (Level.isPaused())
            return;

        // The icon shows for 15 frames. flashEmpty (nothing to hand over) picks icon row 0, false
        // (the wrong item) picks row 1.
        if (flashActive)
        {
            drawIcon(drawX, drawY, flashEmpty ? 0 : 1);
            flashTimer++;
            if (flashTimer >= 15)
                flashActive = false;
        }
        switch (state)
        {
            case 6:
                if (GameScreen3.dialling)
                {
                    // update adds one to frameIndex per dialling tick, so dialling lasts 20 ticks
                    // and then returns to idle.
                    if (frameIndex >= 20)
                    {
                        GameScreen3.dialling = false;
                        setState((byte) 10);
                    }
                    break;
                }
                if (!placing)
                    break;

                // Shows progress as frameIndex out of 20, e.g. 10 shows 50%.
                drawProgress(frameIndex, 20, posX, posY);

                if (frameIndex < 20)
                    break;

                // Before stage 2, region 13 sets an event value, lowers the count for region 13
                // and sets entity 2, without using up the selected item.
                if ((GameScreen3.stage < 2) && (13 == regionIndex))
                {

                    game.stage.currentEvents[0][4] = 2;
                    game.stage.regionCounts[13]--;
                    Level.entityStates[2] = 1;

                }
                else
                {
                    byte id = 0;
                    byte item[] = (byte[]) game.items.elementAt(game.selected);
                    // On stage 5, an item with kind 11 aimed at region 9 is moved to region 4 and
                    // both counts are adjusted; the item stays in the list.
                    if ((GameScreen3.stage == 5) && (item[0] == 11) && (item[2] == 9))
                    {
                        game.stage.regionCounts[9]--;
                        game.stage.regionCounts[4]++;
                        item[2] = 4;
                    }
                    else
                    {
                        // In every other case the item gets status 2 and is removed below.
                        item[4] = 2;
                        // Items with item[2] of 25 take the current region as their new item[2]
                        // and lower the counts for both 11 and 8. Their x is stored in slot 1 for
                        // kind 13, otherwise slot 0.
                        if (item[2] == 25)
                        {
                            int placeXByFloor[] = {460, 135};
                            // floorAt must return 0 or 1 to index placeXByFloor.
                            byte floor = Level.floorAt(posY);
                            if (item[0] == 13)
                                GameScreen3.placedItemX[1] = placeXByFloor[floor];
                            else
                                GameScreen3.placedItemX[0] = placeXByFloor[floor];
                            item[2] = regionIndex;
                            game.stage.regionCounts[11]--;
                            game.stage.regionCounts[8]--;
                        }
                        else
                        {
                            game.stage.regionCounts[regionIndex]--;
                        }
                        // item[1] holds an entity index; a negative value skips the update.
                        if ((id = item[1]) >= 0)
                            Level.entityStates[id] = 1;

                        game.items.removeElementAt(game.selected);

                        // After the removal, selected and scroll each move back by one if
                        // positive, and scroll is kept at or below selected. With 3 items,
                        // selected 2 and scroll 0, this gives selected 1 and scroll 0.
                        if (game.items.size() > 0)
                        {
                            if (game.scroll > 0)
                                game.scroll--;

                            if (game.selected > 0)
                                game.selected--;

                            if (game.selected - game.scroll < 0)
                                game.scroll = game.selected;

                        }
                    }
                }
                // Each completed placement ends in a descent.
                setState((byte) 3);
                break;
        }
        // Descent frames are never mirrored. Slide sprites 41 to 45 in state 7 are not mirrored
        // either, because slide already picks a reversed sequence for each direction.
        boolean mirrored = false;
        if (state == 3)
        {

            mirrored = false;
        }
        else
        {
            if (facingLeft)
            {

                mirrored = true;
                if ((state == 7) && (spriteId >= 41) && (spriteId <= 45))
                {

                    mirrored = false;
                }
            }
        }
        // Skips the sprite -1 frames of the climb.
        if (spriteId >= 0)
            Level.paint(drawX, drawY, spriteId, mirrored);

    }

    /**
     * Puts the sprite back at x 600 on floor line bounds[3], facing left and idle in normal mode,
     * with every target flag cleared.
     */
    public final void reset()
    {
        turning = false;
        pendingDelta = 0;
        flashTimer = 0;
        flashActive = false;
        compact = false;
        hasTarget = false;
        hasRegionTarget = false;
        hasMarkerTarget = false;
        placing = false;

        walkStep = 5;
        moveStep = 4;
        posX = 600;
        posY = Level.bounds[3];
        facingLeft = true;
        phase = 0;
        // Setting -1 first makes setState record -1 as prevState.
        state = -1;
        setState((byte) 10);
    }

    /**
     * Records prevState and restarts frameIndex at 0, then runs any entry step the new state
     * needs.
     */
    public final void setState(byte newState)
    {
        prevState = state;
        state = newState;
        frameIndex = 0;
        switch (state)
        {
            case 10:
                // Restarts idle timing, so each return to idle shows the short loop again.
                idleStart = game.tick;
                break;
            case 2:
                // Saves posY so that releasing the key can restore it when the walk ends.
                returnY = posY;
                break;
            case 7:
                // Drops a queued shift so that it is not applied during the slide or climb.
                pendingDelta = 0;
                break;
        }
    }

    /**
     * A first switch handles the action, cancel and list keys. A second switch handles the
     * movement keys, but only when no approach, climb or dialling is in progress.
     */
    public final void handleKey(int key)
    {
        // watchRequested survives only on stage 6, with tipIndex at most 5, an active stage and a
        // compact neighbour.
        if (!GameScreen.stageActive || (GameScreen3.stage != 6) || (GameScreen.tipIndex > 5) || !game.neighbour.compact)
            GameConfig.watchRequested = false;

        switch (key)
        {
            // -5 is handled like KEY_NUM5.
            case Canvas.KEY_NUM5:
            case -5:
                if (GameScreen3.stage == 4)
                {
                    // On stage 4, an idle press with a type-0 entry selected dials the phone
                    // instead of a pickup.
                    if ((state == 10) && (game.items.size() > 0) && ((byte[])game.items.elementAt(game.selected))[2] == 0)
                    {
                        GameScreen3.dialling = true;
                        game.stage.ringTicks = 0;
                        game.stage.currentEvents[0][4] = 2;
                        setState((byte) 6);
                        break;
                    }
                }
                // If findRegionHere finds a region, it enters state 6 directly, so the check below
                // runs on the same key press.
                if ((state == 10) && !hasRegionTarget)
                    findRegionHere();

                // A region with no pending item shows the wrong-item icon and descends.
                if ((state == 6) && hasRegionTarget)
                {
                    placing = game.stage.hasPendingItem(regionIndex);
                    if (!placing)
                    {
                        flashActive = true;
                        flashTimer = 0;
                        flashEmpty = false;
                        setState((byte) 3);
                    }
                }
                break;
            case Canvas.KEY_NUM8:
            case -2:
                // Cancels a region action, or releases the hiding-place hold by reversing the
                // climb.
                if ((state == 6) && hasRegionTarget)
                {
                    setState((byte) 3);
                }
                else 
                if ((state == 7) && (targetSlot == 7) && (liftDirection == 1) && (frameIndex == (frameSeq.length - 3)) && !turning)
                {
                    liftDirection = -1;
                }
                break;
            case Canvas.KEY_STAR:
                GameConfig.watchRequested = true;
                // Copies the neighbour's position into its index fields; the byte cast keeps only
                // the low 8 bits.
                game.neighbour.markerIndex = (byte) game.neighbour.posX;
                game.neighbour.regionIndex = (byte) game.neighbour.posY;
                game.neighbour.flashActive = false;
                game.neighbour.flashEmpty = false;
                break;
            // Moves the selection up; with one item or none it does not move. Wrapping from the
            // top selects the last item and scrolls to show the last five; with 7 items this gives
            // selected 6 and scroll 2.
            case Canvas.KEY_NUM1:
                if ((state == 6) && placing)
                    break;
                if (game.items.size() > 1)
                    game.selected--;
                if (game.selected < 0)
                {
                    game.selected = game.items.size() - 1;
                    game.scroll = game.selected - 4;
                    game.scroll = Math.max(game.scroll, 0);
                }
                if (game.selected < game.scroll)
                    game.scroll = game.selected;

                break;
            case Canvas.KEY_NUM3:
                // Blocked while placing, so the item being handed over stays selected.
                if ((state == 6) && placing)
                    break;
                game.selected++;
                if (game.selected >= game.items.size())
                {
                    game.selected = 0;
                    game.scroll = 0;
                }
                // The visible window spans scroll to scroll + 4; moving from selected 4 with
                // scroll 0 to 5 sets scroll to 1.
                if (game.selected > (game.scroll + 4))
                    game.scroll = game.selected - 4;
                break;
        }
        // Movement keys are ignored while dialling or while any approach or climb is in progress.
        if (GameScreen3.dialling || hasMarkerTarget || hasRegionTarget || hasTarget || (state == 7))
        {
            return;
        }
        switch (key) {
            case Canvas.KEY_NUM7:
                // Compact mode switches the walk, rise and descent tables to their smaller
                // per-frame steps and changes the draw offsets.
                compact = !compact;
                break;
            case -4:
            // The early return above leaves hasMarkerTarget false here, so these keys start a free
            // walk with idle phase 0.
            case Canvas.KEY_NUM6:
                phase = 0;
                facingLeft = false;
                if (hasMarkerTarget)
                    setState((byte) 3);
                else
                    setState((byte) 2);
                break;
            case -3:
            case Canvas.KEY_NUM4:
                phase = 0;
                facingLeft = true;
                if (hasMarkerTarget)
                    setState((byte) 3);
                else
                    setState((byte) 2);
                break;
            case -1:
            case Canvas.KEY_NUM2:
                // The first match wins: the hiding place or stair points, then markers, then
                // regions.
                if (!hasMarkerTarget || !hasRegionTarget)
                {
                    phase = 1;
                    findTarget();
                    if (!hasTarget)
                    {
                        findMarker();
                        if (!hasMarkerTarget)
                            findRegion();
                    }
                }
                break;
        }
    }

    public final void handleKeyRelease(int key)
    {
        if (GameScreen3.dialling || hasMarkerTarget || hasRegionTarget || hasTarget || (state == 7))
        {
            return;
        }
        switch (key) {
            case Canvas.KEY_NUM4:
            case -3:

            case Canvas.KEY_NUM6:
            case -4:
                // Releasing a horizontal key ends a free walk, restoring the y saved on entry and
                // returning to idle. Walks toward a target are never stopped here, because of the
                // guard above.
                if (state == 2)
                {
                    posY = returnY;
                    setState((byte) 10);
                }
                return;
        }
    }

    /**
     * Only free walks are checked. On the first door that overlaps, the sprite snaps to the door
     * and starts a slide if the door's centre lies ahead of it; otherwise the loop still stops
     * there.
     */
    public final void checkTargets()
    {
        if ((state == 10) || (state == 7))
        {
            return;
        }
        if (!hasTarget)
        {
            if (state == 2)
            {
                for (int i = 0; i < game.stage.doorPositions.length / 2; i++)
                {
                    if (Geometry.overlaps(posX, posY, Level.hitWidth, Level.hitHeight / 2, game.stage.doorPositions[i * 2 + 0] - game.stage.doorFrames[0][2] / 2, game.stage.doorPositions[i * 2 + 1] + game.stage.doorFrames[0][3] / 2, game.stage.doorFrames[0][2], game.stage.doorFrames[0][3] / 2))
                    {
                        targetSlot = i;
                        // For a door at x 200 with width 30, facing left from posX 210 snaps to
                        // 215; facing right from 190 snaps to 165.
                        if (facingLeft && (posX > game.stage.doorPositions[i * 2 + 0]))
                        {
                            posX = game.stage.doorPositions[i * 2 + 0] + game.stage.doorFrames[0][2] / 2;
                            setState((byte) 7);
                        }
                        else if (!facingLeft && (posX < game.stage.doorPositions[i * 2 + 0]))
                        {
                            posX = game.stage.doorPositions[i * 2 + 0] - game.stage.doorFrames[0][2] / 2 - 20;
                            setState((byte) 7);
                        }
                        break;
                    }
                }
            }
            return;
        }
    }

    /**
     * Tests a 3 px wide strip around the sprite's horizontal centre, first against the hiding
     * place (slot 7) and then against the four stair points (slots 3 to 6).
     */
    private void findTarget()
    {
        if (Geometry.overlaps(posX + Level.hitWidth / 2 - 1, posY, 3, Level.hitHeight, game.stage.hidingPlace[0] - game.stage.hidingFrames[0][2] / 2, game.stage.hidingPlace[1] + game.stage.hidingFrames[0][3] / 2, game.stage.hidingFrames[0][2], fixedHeight))
        {
            hasTarget = true;
            liftDirection = 1;
            targetSlot = 7;
            // The walk stops 2 px right of the hiding-place x, and the rise then stops just below
            // its frame at limitY.
            limitX = game.stage.hidingPlace[0] + 2;
            limitY = game.stage.hidingPlace[1] + game.stage.hidingFrames[0][3] / 2 + fixedHeight + 1;
        }
        else
        {
            // the stair points
            for (int i = 0; i < 4; i++)
            {
                if (Geometry.overlaps(posX + Level.hitWidth / 2 - 1, posY, 3, Level.hitHeight, game.stage.stairPoints[i * 2 + 0] - game.stage.stairFrames[0][2] / 2, game.stage.stairPoints[i * 2 + 1] + game.stage.stairFrames[0][3] / 2, game.stage.stairFrames[0][2], fixedHeight))
                {
                    targetSlot = 3 + i;
                    // A point is skipped when the neighbour is in state 0 on a slot of the same
                    // parity. With the neighbour at 5, slot 3 is skipped.
                    if ((game.neighbour.state == 0) && ((game.neighbour.targetSlot - 3) % 2 == (targetSlot - 3) % 2))
                    {
                        continue;
                    }
                    hasTarget = true;
                    liftDirection = 1;
                    // Stair points stop the walk 5 px left of the point.
                    limitX = game.stage.stairPoints[i * 2 + 0] - 5;
                    limitY = game.stage.stairPoints[i * 2 + 1] + game.stage.stairFrames[0][3] / 2 + fixedHeight;
                    break;
                }
            }
        }
        // Faces toward limitX so that clampPosition meets the stop test.
        if (hasTarget)
        {
            setState((byte) 2);
            if (posX < limitX)
            {
                facingLeft = false;
            }
            else
            {
                facingLeft = true;
            }
        }
    }

    /**
     * A hit walks the sprite to 10 px left of the marker's centre; the rise then stops at the
     * marker's bottom edge and state 9 calls activate.
     */
    private void findMarker()
    {
        for (byte i = 0; i < 4; i++)
        {
            // Only unused markers are tested, in a 60 px tall area above the sprite. The first hit
            // wins.
            if ((game.stage.unlockedFlags[i] == 0) && Geometry.overlaps(posX + Level.hitWidth / 2 - 1, posY - Level.hitHeight, 3, Level.hitHeight, game.stage.markerRects[i * 4 + 0], game.stage.markerRects[i * 4 + 1], game.stage.markerRects[i * 4 + 2], 60))
            {
                hasMarkerTarget = true;
                markerIndex = i;
                limitX = game.stage.markerRects[i * 4 + 0] + game.stage.markerRects[i * 4 + 2] / 2 - 10;
                limitY = game.stage.markerRects[i * 4 + 1] + game.stage.markerRects[i * 4 + 3];
                setState((byte) 2);
                if (posX < limitX)
                    facingLeft = false;
                else
                    facingLeft = true;
                return;
            }
        }
    }

    /**
     * Scans region types from 0 up and takes the first that qualifies. If none does, nothing
     * changes; otherwise the sprite walks and rises toward the region, and the rise ends in state
     * 6.
     */
    private void findRegion()
    {
        byte type = 0;
        do {
            if (type >= game.stage.regionRects.length)
                return;
            // Types 0, 7, 8 and 11 are never picked here, nor any type whose count is below 1.
            // findRegionHere handles 7, 8 and 11.
            if ((type == 11) || (type == 8) || (type == 0) || (type == 7) || (game.stage.regionCounts[type] < 1))
            {
                type++;
                continue;
            }
            if (!Geometry.overlaps(posX + Level.hitWidth / 2 - 1, posY - Level.hitHeight, 3, Level.hitHeight, game.stage.regionRects[type][0], game.stage.regionRects[type][1], game.stage.regionRects[type][2], 60))
            {
                type++;
                continue;
            }
            break;
        } while (true);

        regionIndex = type;
        hasRegionTarget = true;
        placing = false;
        // The target is 10 px left of the region's centre, with limitY at its bottom edge.
        limitX = game.stage.regionRects[type][0] + game.stage.regionRects[type][2] / 2 - 10;
        limitY = game.stage.regionRects[type][1] + game.stage.regionRects[type][3];
        setState((byte) 2);
        if (posX < limitX)
            facingLeft = false;
        else
            facingLeft = true;
    }


    private void findRegionHere()
    {
        byte region = 0;
        // Tested in this order. On stage 4, type 7 counts only while the ball is shown. A hit
        // enters state 6 without walking.
        byte regions[] = new byte[]{11, 8, 7};
        for (int i = 0; i < regions.length; i++)
        {
            if ((GameScreen3.stage == 4) && (regions[i] == 7) && !GameScreen3.ballShown)
            {
                continue;
            }
            region = regions[i];
            if ((game.stage.regionCounts[region] >= 1) && Geometry.overlaps(posX + Level.hitWidth / 2 - 1, posY - Level.hitHeight, 3, Level.hitHeight, game.stage.regionRects[region][0], game.stage.regionRects[region][1], game.stage.regionRects[region][2], 60))
            {
                regionIndex = region;
                hasRegionTarget = true;
                placing = false;
                // Faces right because no walk takes place before the action starts.
                facingLeft = false;
                setState((byte) 6);
                break;
            }
        }
    }

    /**
     * Draws the flash icon above and to the left of the given point: an image at (x-18, y-35) and
     * a 24 px tall frame row at (x-10, y-81).
     */
    private static void drawIcon(int x, int y, int result)
    {
        x -= 18;
        y -= 35;
        Geometry.addImage(16, x, y, 36, (byte)0, 100);
        x += 8;
        y -= 46;
        // result selects the source row: 0 reads from y 0 and 1 from y 24.
        Geometry.addFrame(17, x, y, 0, result * 24, 48, 24, 20, (byte)0, 100);
    }

    /**
     * Draws the bar and a percentage made of 8 px glyphs. The glyphs are placed right to left from
     * x+23, each taken from source x 8 times its digit.
     */
    private void drawProgress(int timer, int maxTimer, int x, int y)
    {
        drawBar(timer, maxTimer, x + 15 , y - Level.hitHeight - 18);
        int val = timer * 100 / maxTimer;
        // Slot 0 is glyph 10; slots 1 to 3 hold the ones, tens and hundreds digits.
        int digits[] = new int[4];
        digits[0] = 10;
        digits[1] = val % 100 % 10;
        digits[2] = val % 100 / 10;
        digits[3] = val / 100;
        int sx = x + 15 + 8;
        int sy = y - Level.hitHeight - 18;
        for (byte i = 0; i < digits.length; i++)
        {
            // Slots 0 and 1 are always drawn. Tens and hundreds are drawn only when non-zero, or
            // when the hundreds digit is set: 50% draws slots 0 to 2, while 100% draws all four.
            if ((digits[3] != 0) || (digits[i] != 0) || (i < 2))
                Geometry.addFrame(48, sx - (i)*8, sy, 8 * digits[i], 0, 8, 7, 6, (byte)0, 100);
        }
    }

    /**
     * Both layers start 49 px left of x; the base is 99 px wide and the fill width scales with
     * value.
     */
    public static void drawBar(int value, int max, int x, int y)
    {
        Geometry.addFrame(58, x - 49, y, 0, 0, 99, 18, 6, (byte)0, 100);
        // For a value of 10 out of 20, the fill is 10*99/20 = 49 px wide.
        Geometry.addFrame(58, x - 49, y, 0, 18, value * 99 / max, 14, 6, (byte)0, 100);
    }
}
