import java.util.Vector;

public final class GameScreen2 {
    public Animation player;
    public GameConfig neighbour;
    public GameScreen3 stage;
    public short tick;
    public boolean lost;
    public boolean won;
    public short endTick;
    public boolean retryShown;
    public boolean levelDone;
    public short[][] frames;
    public Vector items;
    public int selected;
    public int scroll;
    public boolean spotted;
    public boolean catching;
    public byte catchFrame;

    public GameScreen2() {
        // Each row is a source rectangle {x, y, w, h} in image 34: row 0 is the panel, row 1 the
        // gauge bar (full length 46), rows 2 and 3 the two selection frames.
        frames = new short[][]{new short[]{0, 0, 176, 66}, new short[]{176, 10, 5, 46}, new short[]{181, 10, 24, 22}, new short[]{181, 33, 22, 22}};
        selected = 0;
        scroll = 0;
        player = new Animation(this);
        neighbour = new GameConfig(this);
        stage = new GameScreen3(this);
    }

    private void updateCollision() {
        if (levelDone || won || lost) {
            return;
        }
        // Collision is skipped while the neighbour is passing a stair point or the hiding place
        // (slot 3 or above).
        if (neighbour.state == 0 && neighbour.targetSlot >= 3) {
            return;
        }
        if (catching) {
            // Cycles through three 55-pixel columns of image 34; at 12 frames the catch ends and
            // both sprites are moved and set to their after-catch states.
            Geometry.addFrame(27, player.posX + 10, player.posY - 25, 55 * (catchFrame % 3), 0, 55, 55, 3, (byte) 0, 50);
            catchFrame++;
            if (catchFrame >= 12) {
                neighbour.posY = player.posY - 8;
                player.posY += 5;
                player.posX -= 8;
                player.setState((byte) 5);
                neighbour.setState((byte) 30);
                catching = false;
            }
        }
        byte neighbourRoom = Level.roomAt(neighbour.posX, neighbour.posY);
        byte playerRoom = Level.roomAt(player.posX, player.posY);
        // Player state 5 is the after-catch state and is excluded, so a finished catch cannot
        // start again at once.
        if (neighbourRoom == playerRoom && player.state != 5 && !catching
                && (player.state != 7 || player.targetSlot < 3)) {
            neighbour.refresh();
            Level.setFrame(player.spriteId);
            if (Geometry.overlaps(player.posX, player.posY,
                    Level.hitWidth, Level.hitHeight,
                    neighbour.posX, neighbour.posY,
                    Level.neighbourWidth, Level.neighbourHeight)) {
                snapToSurface();
                // Setting spotted blocks key input, the second contact branch and the time-limit
                // outcome until reset().
                spotted = true;
                catching = true;
                catchFrame = 0;
                GameScreen3.alarmActive = false;
                GameScreen3.dialling = false;
                GameConfig.watching = false;
            }
        }
        if (!spotted && playerRoom == neighbourRoom && player.state != 7 && neighbour.state != 0) {
            spotted = true;
            player.setState((byte) 4);
            player.facingLeft = true;
            // The player faces the neighbour and the neighbour faces the opposite way; on equal X
            // the player faces right.
            if (player.posX < neighbour.posX) {
                player.facingLeft = false;
            }
            if (neighbour.posY == Level.bounds[2] || neighbour.posY == Level.bounds[3]) {
                neighbour.bounceCount = 0;
                neighbour.setState((byte) 4);
            } else {
                neighbour.setState((byte) 3);
            }
            neighbour.chasing = true;
            neighbour.stuck = false;
            neighbour.bounceDir = -1;
            neighbour.facingLeft = !player.facingLeft;
            GameScreen3.dialling = false;
            neighbour.setBlocked(true);
            GameScreen3.alarmActive = false;
        }
    }

    private void snapToSurface() {
        byte floor = Level.floorAt(player.posY);
        // The lane index is offset by 2, so floorAt must return a value that keeps 2 + floor inside
        // bounds.
        player.posY = Level.bounds[2 + floor];
        if (player.posX >= 590) {
            player.posX = 590;
        }
        // doorPositions holds {x, y} pairs. The hit box starts one frame width left of x and is
        // two widths wide; the player is pushed out on the side they stand on, and only the first
        // overlap is handled.
        for (int i = 0; i < stage.doorPositions.length / 2; i++) {
            if (Geometry.overlaps(player.posX, player.posY,
                    Level.hitWidth, Level.hitHeight / 2,
                    stage.doorPositions[i * 2 + 0] - stage.doorFrames[0][2],
                    stage.doorPositions[i * 2 + 1] + stage.doorFrames[0][3] / 2,
                    stage.doorFrames[0][2] * 2,
                    stage.doorFrames[0][3] / 2)) {
                if (player.posX < stage.doorPositions[i * 2 + 0]) {
                    player.posX = stage.doorPositions[i * 2 + 0] - stage.doorFrames[0][2] * 2;
                } else {
                    player.posX = stage.doorPositions[i * 2 + 0] + stage.doorFrames[0][2];
                }
                return;
            }
        }
    }

    private void checkOutcome() {
        if (!won && !lost && !neighbour.chasing && neighbour.state == 4) {
            int active = 0;
            for (int i = 0; i < stage.currentEvents.length; i++) {
                // Counts events whose fifth field is above 2; stage 4 needs one event fewer than
                // eventCount.
                if (stage.currentEvents[i][4] > 2) {
                    active++;
                }
            }
            int needed;
            if (GameScreen3.stage == 4) {
                needed = GameScreen3.eventCount - 1;
            } else {
                needed = GameScreen3.eventCount;
            }
            if (GameScreen3.eventStep == needed && active == needed) {
                if (player.state == 7) {
                    if (player.targetSlot == 7 && player.liftDirection == 1L
                            && player.frameIndex == player.frameSeq.length - 3 && !player.turning) {
                        player.liftDirection = -1L;
                    }
                    levelDone = true;
                    GameScreen3.dialling = false;
                    GameConfig.watching = false;
                    GameScreen3.alarmActive = false;
                } else {
                    won = true;
                    endTick = tick;
                    GameScreen3.dialling = false;
                    GameConfig.watching = false;
                    GameScreen3.alarmActive = false;
                    if (player.state != 7) {
                        player.spriteId = 14;
                    }
                }
            }
        }
        // time limit of 6000 ticks reached
        if (!lost && !won && !spotted && tick >= 6000) {
            lost = true;
            endTick = tick;
            GameScreen3.dialling = false;
            GameConfig.watching = false;
            GameScreen3.alarmActive = false;
        }
    }

    public void advanceLevel() {
        // Waits 25 ticks after the outcome. Stage 6 never advances, and stage 5 switches to the
        // all-clear screen without incrementing. savedLevel only grows, and it is saved only when
        // raised.
        if (won && tick - endTick >= 25 && GameScreen3.stage != 6) {
            if (GameScreen3.stage == 5) {
                GameScreen.changeState(GameScreen.STATE_ALL_CLEAR);
            } else {
                GameScreen3.stage++;
                GameScreen.changeState(GameScreen.STATE_LEVEL_SELECT);
            }
            if (GameScreen3.stage > GameScreen.savedLevel) {
                GameScreen.savedLevel = GameScreen3.stage;
                GameScreen.saveRecord();
            }
        }
    }

    private void drawResultPanel(int screenW, int screenH, int cx, int cy) {
        int panelY = cy - screenH / 2 - 35;
        if (retryShown) {
            for (int i = 0; i < 2; i++) {
                Geometry.addFrame(28, cx + screenW / 2, panelY + 40 + i * 24, 59 * i,
                        GameScreen.stepIndex == i ? 0 : 17, 59, 17, 3, (byte) 0, 100);
            }
        }
        if (won || lost) {
            Geometry.addFrame(26, cx + screenW / 2, lost ? panelY : cy - screenH / 2 - 12,
                    0, lost ? 0 : 44, 79, 44, 3, (byte) 0, 100);
            // Twenty-five ticks after the time limit, the two-option panel appears once, with
            // stepIndex 0 highlighted. The highlighted option is drawn from source row 0, the
            // other from row 17.
            if (lost && !retryShown && tick - endTick >= 25) {
                retryShown = true;
                GameScreen.stepIndex = 0;
            }
        }
    }

    private void drawMinimap(int screenH, int cx, int cy) {
        Geometry.addImage(38, cx, cy - screenH, 20, (byte) 0, 100);
        // Minimap scale is 2/9 horizontally and 1/8 vertically, so X 450 maps to 100. The neighbour
        // is drawn red (0xFF0000) and the player green (0x00FF00).
        Geometry.addArc((byte) 2, cx + neighbour.posX * 2 / 9, cy - screenH + neighbour.posY / 8 - (3 - Level.floorAt(neighbour.posY)),
                3, 3, 0, 360, true, 20, 16711680, 100);
        Geometry.addArc((byte) 2, cx + player.posX * 2 / 9, cy - screenH + player.posY / 8 - (3 - Level.floorAt(player.posY)),
                3, 3, 0, 360, true, 20, 65280, 100);
    }

    private void drawSpotIcon(int cx, int cy) {
        byte[][] itemSprites = {
                {62, 78, 26, 23},
                {0, 101, 20, 18},
                {21, 100, 26, 21},
                {48, 103, 18, 18}
        };
        int image = 59;
        byte[] sprite = null;
        byte region = neighbour.prank.code;
        int gaugeType = 0;
        int gaugeW = 0;
        if (neighbour.state == 9) {
            gaugeType = 1;
            // In state 9 the gauge is drawn full. Otherwise power drains by one per draw, and the
            // bar is scaled to at most 75: power 30 gives 46 * 30 / 75 = 18.
            if (GameConfig.power > 0) {
                gaugeType = 2;
            }
            region = 100;
            gaugeW = frames[1][3];
        } else if (GameConfig.power > 0) {
            gaugeType = 1;
            GameConfig.power--;
            gaugeW = frames[1][3] * Math.min(GameConfig.power, 75) / 75;
        }
        Geometry.addFrame(35, cx + 1, cy, gaugeType * 31, 0,
                gaugeType == 2 ? 38 : 31, 37, 36, (byte) 0, 100);
        if (neighbour.state == 9 || GameConfig.power > 0) {
            Geometry.addFrame(34, cx + 46, cy - 7, frames[1][0], frames[1][1],
                    frames[1][2], gaugeW, 33, (byte) 0, 100);
        }
        // State 9 forces code 100. Codes 14 and 4 in stage 1 leave sprite null and draw the whole
        // image; code 4 in other stages except 5 draws the whole image 59.
        switch (region) {
            case 100:
                sprite = itemSprites[0];
                break;
            case 0:
            case 19:
                sprite = itemSprites[3];
                break;
            case 13:
            case 1:
                sprite = new byte[]{20, 0, 20, 20};
                break;
            case 2:
                sprite = new byte[]{11, 7, 20, 22};
                image = 51;
                break;
            case 6:
                sprite = itemSprites[1];
                break;
            case 16:
                sprite = itemSprites[2];
                break;
            case 9:
                sprite = new byte[]{21, 0, 20, 20};
                image = 2;
                break;
            case 10:
                sprite = new byte[]{0, 0, 20, 20};
                image = 73;
                break;
            case 4:
                if (GameScreen3.stage == 1) {
                    sprite = null;
                    image = 3;
                } else if (GameScreen3.stage == 5) {
                    sprite = new byte[]{56, 79, 5, 13};
                }
                break;
            case 5:
                image = 7;
                sprite = stage.effectSpritesE[0];
                break;
            case 3:
                image = 41;
                sprite = stage.effectSpritesC[0];
                break;
            case 15:
                sprite = new byte[]{1, 15, 20, 20};
                image = 10;
                break;
            case 14:
                image = 57;
                break;
            case 7:
                sprite = new byte[]{60, 60, 20, 20};
                break;
        }
        if (null == sprite) {
            Geometry.addImage(image, cx + 20, cy - 50, 3, (byte) 0, 100);
        } else {
            Geometry.addRegion(image, cx + 20, cy - 50, sprite, 3, (byte) 0, 100);
            if (region == 2) {
                Geometry.addRegion(42, cx + 20, cy - 50, new byte[]{0, 0, 10, 12}, 3, (byte) 0, 100);
            }
        }
    }

    private void drawHud(int screenW, int screenH, int cx, int cy) {
        drawMinimap(screenH, cx, cy);
        Geometry.addRegion(34, cx, cy, frames[0], 36, (byte) 0, 100);
        drawSpotIcon(cx, cy);
        int slotX = cx + 70;
        int slotY = cy - 16;
        int total = items.size();
        // at most five item slots are visible, starting at the scroll offset
        for (int i = 0; i < total; i++) {
            if (i < scroll) {
                continue;
            }
            if (i >= total || i >= scroll + 5) {
                break;
            }
            byte[] entry = (byte[]) items.elementAt(i);
            // Item sprites are laid out five per row in 20-pixel cells: item 7 is taken from (40,
            // 20).
            Geometry.addFrame(59, slotX + (i - scroll) * 22, slotY,
                    entry[0] % 5 * 20, entry[0] / 5 * 20, 20, 20, 3, (byte) 0, 100);
        }
        if (total > 0) {
            int selectFrame = 3;
            int transform = 0;
            // && binds tighter than ||. Frame 3 is used for the first item, for the last item when
            // it sits in visible slot 4 or beyond, and for visible slots 1 to 3. Otherwise frame 2
            // is used, with transform 1 when the selection sits at or before the scroll start.
            if (selected == 0 || selected == total - 1 && selected - scroll >= 4 || selected - scroll < 4 && selected - scroll > 0) {
                selectFrame = 3;
            } else {
                selectFrame = 2;
                if (selected - scroll <= 0) {
                    transform = 1;
                }
            }
            Geometry.addRegion(34, slotX + (selected - scroll) * 22, slotY, frames[selectFrame], 3, (byte) transform, 100);
            // selected must index an existing item whenever the list is non-empty.
            byte[] selectedItem = (byte[]) items.elementAt(selected);
            Geometry.addText((byte) 4, GameScreen3.itemLabels[selectedItem[0]],
                    slotX - 20 + 5, slotY - 20 - 10 - 4, 20, 16776960, 100);
        }
        // remaining time as digit frames (mm:ss), digit frame 0 unused
        int[] timeVals = new int[5];
        int seconds = 0;
        // One displayed second is 10 ticks. For tick 5000, seconds is 100, giving frames 1 and 5
        // for the seconds digits and 2 for the minutes digit. Index 4 is the leftmost slot. At
        // zero, the separator slot switches to frame 12 and every other slot stays at frame 0.
        if ((seconds = Math.max(6000 - tick, 0) / 10) == 0) {
            timeVals[2] = 12;
        } else {
            timeVals[2] = 11;
            timeVals[4] = 1;
            int lo = seconds % 60;
            timeVals[0] = lo % 10 + 1;
            timeVals[1] = lo / 10 + 1;
            timeVals[3] = seconds / 60 + 1;
        }
        int cntX = cx + screenW - 3;
        int cntY = cy - screenH + 3;
        for (int i = 0; i < 5; i++) {
            Geometry.addFrame(47, cntX - i * 10, cntY, timeVals[i] * 10, 0, 10, 15, 24, (byte) 0, 100);
        }
        int[] evtVals = new int[3];
        evtVals[0] = GameScreen3.eventCount;
        evtVals[1] = 10;
        evtVals[2] = GameScreen3.eventStep;
        int evtX = cx + screenW - 8;
        int evtY = cy - screenH + 20;
        for (int i = 0; i < 3; i++) {
            Geometry.addFrame(49, evtX - i * 10, evtY, evtVals[i] * 10, 0, 10, 10, 24, (byte) 0, 100);
        }
        if (GameScreen3.stage == 6 && GameScreen.stageActive && GameScreen.tipShown) {
            GameScreen.drawTutorialText(cx, cy);
        }
        drawResultPanel(screenW, screenH, cx, cy);
    }

    public void addItem(byte[] item) {
        items.addElement(item);
    }

    public void reset() {
        player.reset();
        stage.reset();
        neighbour.reset();
        // items is only created here, so drawing or calling addItem before the first reset() would
        // hit a null Vector.
        items = new Vector();
        selected = 0;
        scroll = 0;
        lost = false;
        catching = false;
        tick = 0;
        won = false;
        retryShown = false;
        spotted = false;
        levelDone = false;
    }

    public void update() {
        checkOutcome();
        // The outcome check runs before tick advances, so the 6000 limit is compared against the
        // previous tick's value.
        tick++;
        updateCollision();
        // While the stage 6 tutorial is showing, or a catch or outcome is pending, neither the
        // player nor the neighbour moves, but the view still follows.
        if ((GameScreen3.stage != 6 || !GameScreen.stageActive || !GameScreen.tipShown)
                && !catching && !won && !lost) {
            player.checkTargets();
            player.update();
            if (!levelDone) {
                neighbour.move();
            }
        }
        updateView();
    }

    private void updateView() {
        if (GameScreen3.dialling) {
            stage.scrollTo(stage.phoneViewX, stage.phoneViewY);
            return;
        }
        if (GameConfig.watching) {
            byte dirX = neighbour.dx;
            // The view offset moves by dx each tick but is clamped so it never passes the
            // neighbour; a dx of 0 snaps straight to the neighbour. For example, offset 100, dx 4
            // and neighbour X 102 give 102.
            neighbour.offsetX = dirX != 0 ? neighbour.offsetX + dirX : neighbour.posX;
            if (dirX > 0) {
                neighbour.offsetX = Math.min(neighbour.posX, neighbour.offsetX);
            } else {
                neighbour.offsetX = Math.max(neighbour.posX, neighbour.offsetX);
            }
            byte dirY = neighbour.dy;
            neighbour.offsetY = dirY != 0 ? neighbour.offsetY + dirY : neighbour.posY;
            if (dirY > 0) {
                neighbour.offsetY = Math.min(neighbour.posY, neighbour.offsetY);
            } else {
                neighbour.offsetY = Math.max(neighbour.posY, neighbour.offsetY);
            }
            stage.scrollTo(neighbour.offsetX, neighbour.offsetY);
        } else {
            stage.scrollTo(player.posX, player.posY);
        }
    }

    public void draw() {
        if (Level.isPaused()) {
            return;
        }
        stage.render();
        if (!catching) {
            player.render();
            neighbour.render();
        }
        int screenW = GameScreen.SCREEN_WIDTH;
        int screenH = GameScreen.SCREEN_HEIGHT;
        // The camera is clamped to 0 first and then to the map edge, so the map edge wins when the
        // map is narrower than the screen. cy is the bottom edge of the view.
        int cx = Math.max(GameScreen3.cameraX, 0);
        int cx2 = Math.min(cx, stage.mapPixelWidth - screenW);
        int cy = Math.max(GameScreen3.cameraY + screenH, 0);
        cy = Math.min(cy, stage.mapPixelHeight);
        drawHud(screenW, screenH, cx2, cy);
        if (GameConfig.watching) {
            int bx = cx2 + screenW / 2 - 20;
            // Once the view offset has reached the neighbour, the marker is drawn at the
            // neighbour's X instead of the screen centre.
            if (neighbour.offsetY == neighbour.posY && neighbour.offsetX == neighbour.posX) {
                bx = neighbour.posX;
            }
            Geometry.addImage(8, bx, cy - screenH + neighbour.offsetY - 80, 17, (byte) 0, 90);
        }
    }

    public void onPlayerAction(int event) {
        // Once the player is spotted, all input is ignored until reset() clears the flag.
        if (spotted) {
            return;
        }
        player.handleKey(event);
    }

    public void onPlayerRelease(int event) {
        if (spotted) {
            return;
        }
        player.handleKeyRelease(event);
    }
}
