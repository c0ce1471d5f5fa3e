/*
 * Loads one stage's tile map and each frame queues that stage's scene through Geometry: tiles,
 * decorations, entities, the phone, doors, stairs, the hiding place, markers, region indicators,
 * event items, the ball and the alarm icon. Static fields (stage, camera, tile size, ball and
 * alarm flags) are shared with other classes, while per-stage tables live in instance fields.
 * stage must be set before reset, because reset builds the event table, region counts and marker
 * flags from it. Both loadMap and reset must run before render, since drawing reads mapTiles,
 * currentEvents, regionCounts and unlockedFlags. activate and hasPendingItem link markers and
 * regions to the game's item list.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameScreen3
{
    /**
     * Each row is a four-byte frame; the code reads bytes 2 and 3 as width and height (for
     * example, doorFrames[0][2] / 2 centres a door).
     */
    public byte[][] doorFrames;
    public byte[][] stairFrames;
    public byte[][] hidingFrames;
    /**
     * Pixel size of one tile, read from the map file; drawTiles divides by these, so a zero value
     * would throw ArithmeticException.
     */
    public static byte tileWidth;
    public static byte tileHeight;
    /**
     * Index 0 is the column count and index 1 the row count, each 0 to 255 after toUnsigned.
     */
    public int[] mapSize;
    /**
     * Parallel to tileNames; entry i of each comes from the same record in the map file.
     */
    public short[] tileIds;
    public String[] tileNames;
    /**
     * Top-left corner of the view in map pixels, set only through scrollTo and truncated to a
     * short there.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Column-major grid: tile index = column * mapSize[1] + row, and -1 marks an empty cell.
     */
    public byte[] mapTiles;
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * Picks one of the seven event tables in loadLevelTables, so it must stay between 0 and 6.
     */
    public static byte stage;
    /**
     * eventCount is set to the number of events in the stage table, and eventStep returns to 0 on
     * each reset.
     */
    public static byte eventCount;
    public static byte eventStep;
    public GameScreen2 game;
    public int offsetX;
    public int offsetY;
    /**
     * x,y pairs for door slots 0 to 2, the slot numbers that checkHighlight compares with
     * targetSlot.
     */
    public int[] doorPositions;
    /**
     * Written by checkHighlight and read by its callers right after it returns, so they carry no
     * meaning between frames.
     */
    public int highlightIndex;
    public byte highlightValue;
    /**
     * x,y pairs for stair slots 3 to 6, in slot order.
     */
    public short[] stairPoints;
    /**
     * x,y of the hiding place, which is slot 7 in checkHighlight.
     */
    public short[] hidingPlace;
    /**
     * Sprite sets picked by entity kind in getSpriteSet; only set A has the four frames that
     * drawEntityPart needs for kind 2.
     */
    public byte[][] effectSpritesA;
    public byte[][] effectSpritesB;
    public byte[][] effectSpritesC;
    public byte[][] effectSpritesD;
    public byte[][] effectSpritesE;
    public byte[][] effectSpritesF;
    public byte[][] effectSpritesG;
    public byte[][] effectSpritesH;
    public byte[][] phoneFrames;
    /**
     * Cleared by reset.
     */
    public static boolean dialling;
    public int phoneViewX;
    public int phoneViewY;
    /**
     * Counts drawPhone calls while the stage 4 phone event is in state 2; at 150, that event's
     * state byte is set to 0.
     */
    public int ringTicks;
    /**
     * 22 text labels written as Unicode escapes.
     */
    public static String[] itemLabels = { "\u5feb\u4e50\u5145\u6c14\u57ab", "\u7535\u89c6\u673a\u7535\u7ebf",
            "\u81ed\u5976\u916a", "\u5f3a\u529b\u80f6\u6c34", "\u9e21\u86cb", "\u6cfb\u836f", "\u8001\u9f20\u5939",
            "\u70ae\u7af9", "\u80a5\u7682", "\u5395\u7eb8", "\u7535\u8bdd", "\u7a7a\u74f6\u5b50", "\u80f6\u6c34",
            "\u6d17\u6fa1\u7c89", "\u94c5\u7b14", "\u522e\u80e1\u6ce1\u6cab", "\u751f\u53d1\u5242", "\u9999\u8549",
            "\u8db3\u7403", "\u767d\u8272\u4fdd\u9f84\u7403", "\u76ae\u978b\u4e0a\u5149\u6cb9", "\u952f\u5b50" };
    /**
     * Four x,y,width,height rectangles, one for each marker index used by activate and
     * drawMarkers.
     */
    public short[] markerRects;
    /**
     * One byte for each marker: 0 means the marker can still be activated and is drawn, and 1
     * means it has been used.
     */
    public byte[] unlockedFlags;
    /**
     * Region byte of the first stage 5 event. loadLevelTables sets it to 9 on stage 5 before
     * building the table that reads it.
     */
    public byte firstEventRegion;
    /**
     * Twenty x,y,width,height rectangles indexed by the region byte of an event.
     */
    public short[][] regionRects;
    /**
     * Rows of five bytes: kind, an unlabelled byte, region, marker (-1 for none) and a state byte
     * that other code changes; state 2 is treated as active by several draws.
     */
    public byte[][] currentEvents;
    /**
     * Number of events that point at each region, sized to regionRects; drawRegions shows an
     * indicator where the count is at least 1.
     */
    public byte[] regionCounts;
    /**
     * x positions for the two placed-item sprites in drawEvents: index 0 by default and index 1
     * for the stage 5 kind 13 event.
     */
    public static int[] placedItemX = new int[2];
    public static boolean ballShown;
    public static boolean ballIncoming;
    /**
     * Current step of the ball's motion; ballSteps bounds it, giving steps 0 to 11.
     */
    public static byte ballStep;
    public static byte ballSteps = 12;
    public static boolean alarmActive;
    /**
     * Counts from 0 to 39 and wraps while the alarm is active; drawAlarm derives the icon layout
     * from it.
     */
    public byte alarmTimer;
    /**
     * Set each active-alarm frame from the player's side of x = 255, and kept while the alarm is
     * idle.
     */
    public boolean playerLeft;

    /**
     * Fills the fixed frame, position and rectangle tables. offsetX and offsetY set where scrollTo
     * puts its target on screen, and phoneViewX/Y start at 380 and 240.
     */
    public GameScreen3(final GameScreen2 game) {
        this.doorFrames = new byte[][] { { 0, 0, 28, 79 }, { 28, 0, 32, 79 }, { 60, 0, 42, 79 } };
        this.stairFrames = new byte[][] { { 0, 0, 40, 59 }, { 40, 7, 27, 49 } };
        this.hidingFrames = new byte[][] { { 0, 0, 44, 65 }, { 44, 0, 15, 49 } };
        this.doorPositions = new int[] { 160, 217, 575, 217, 385, 87 };
        this.stairPoints = new short[] { 214, 66, 512, 66, 216, 194, 502, 194 };
        this.hidingPlace = new short[] { 305, 197 };
        this.effectSpritesA = new byte[][] { { 0, 0, 31, 37 }, { 0, 38, 10, 17 }, { 11, 49, 17, 12 }, { 12, 37, 16, 12 } };
        this.effectSpritesB = new byte[][] { { 0, 0, 33, 41 }, { 0, 41, 39, 32 }, { 43, 37, 44, 32 }, { 33, 0, 54, 36 } };
        this.effectSpritesC = new byte[][] { { 0, 0, 30, 22 }, { 30, 0, 15, 11 } };
        this.effectSpritesD = new byte[][] { { 0, 0, 21, 42 }, { 0, 42, 19, 13 } };
        this.effectSpritesE = new byte[][] { { 0, 0, 21, 15 }, { 21, 0, 21, 10 } };
        this.effectSpritesF = new byte[][] { { 0, 0, 37, 33 }, { 37, 0, 15, 12 } };
        this.effectSpritesG = new byte[][] { { 0, 0, 12, 18 }, { 12, 0, 5, 6 } };
        this.effectSpritesH = new byte[][] { { 0, 0, 10, 12 }, { 10, 0, 10, 12 } };
        this.phoneFrames = new byte[][] { { 0, 0, 21, 8 }, { 0, 8, 15, 6 }, { 0, 14, 15, 9 } };
        this.markerRects = new short[] { 599, 61, 26, 52, 548, 81, 28, 30, 439, 197, 34, 35, 93, 168, 24, 70 };
        this.regionRects = new short[][] { { 375, 180, 25, 55 }, { 138, 75, 39, 43 }, { 312, 58, 40, 46 }, { 404, 59, 34, 49 }, { 546, 63, 21, 42 }, { 579, 66, 19, 44 }, { 611, 87, 25, 35 }, { 595, 100, 18, 20 }, { 430, 111, 60, 12 }, { 65, 204, 20, 33 }, { 55, 213, 20, 40 }, { 110, 238, 20, 12 }, { 335, 168, 32, 65 }, { 52, 75, 40, 43 }, { 604, 189, 23, 45 }, { 112, 194, 27, 46 }, { 95, 50, 35, 60 }, { 245, 170, 35, 65 }, { 85, 190, 30, 52 }, { 255, 90, 40, 30 } };
        this.mapSize = new int[2];
        this.offsetX = 78;
        this.offsetY = 240;
        this.highlightIndex = 0;
        this.highlightValue = 0;
        this.game = game;
        this.phoneViewX = 380;
        this.phoneViewY = 240;
    }
    
    public final void reset() {
        // A fresh array is zero-filled, so every entity begins in state 0, sized to match
        // Level.entities.
        Level.entityStates = new byte[Level.entities.length];
        if (GameScreen3.stage > 1 && GameScreen3.stage < 6) {
            // On stages 2 to 5, entity 2 starts in state -1 instead.
            Level.entityStates[2] = -1;
        }
        // Builds currentEvents, regionCounts and eventCount for the current stage, so stage must
        // already hold its new value.
        this.loadLevelTables();
        this.unlockedFlags = null;
        if (GameScreen3.stage == 6 && GameScreen.stageActive) {
            // On stage 6 with stageActive set, markers 1 to 3 start as used, which leaves only
            // marker 0 to activate and draw.
            this.unlockedFlags = new byte[] { 0, 1, 1, 1 };
        }
        else {
            this.unlockedFlags = new byte[4];
        }
        GameScreen3.ballShown = false;
        GameScreen3.dialling = false;
        GameScreen3.alarmActive = false;
    }
    
    /**
     * Reads /mapData/<name>.dat in this order: column byte, row byte, tile width, tile height,
     * columns*rows tile bytes, a short tile count, then for each tile a length-prefixed name and a
     * short id. For example, 40 columns of 16-pixel tiles give mapPixelWidth 640. On IOException
     * the trace is printed and the fields keep whatever was read so far; the stream is closed in
     * finally either way.
     */
    public final void loadMap(final String name) {
        // Cleared first, so a read that fails before the arrays are allocated leaves them null
        // rather than holding the previous map.
        this.mapTiles = null;
        this.tileIds = null;
        final DataInputStream dataInputStream = new DataInputStream(Level.openResource(this.getClass(), "/mapData/" + name + ".dat"));
        try {
            // Sizes are stored unsigned, so a byte of -1 means 255 columns.
            this.mapSize[0] = toUnsigned(dataInputStream.readByte());
            this.mapSize[1] = toUnsigned(dataInputStream.readByte());
            GameScreen3.tileWidth = dataInputStream.readByte();
            GameScreen3.tileHeight = dataInputStream.readByte();
            this.mapPixelWidth = this.mapSize[0] * GameScreen3.tileWidth;
            this.mapPixelHeight = this.mapSize[1] * GameScreen3.tileHeight;
            this.mapTiles = new byte[this.mapSize[0] * this.mapSize[1]];
            dataInputStream.readFully(this.mapTiles);
            final short tileCount = dataInputStream.readShort();
            this.tileNames = new String[tileCount];
            this.tileIds = new short[tileCount];
            for (int i = 0; i < tileCount; ++i) {
                final byte[] nameBytes = new byte[dataInputStream.readByte()];
                dataInputStream.readFully(nameBytes);
                // The name bytes are decoded with the platform default charset.
                this.tileNames[i] = new String(nameBytes);
                this.tileIds[i] = dataInputStream.readShort();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (IOException ex) {
            }
        }
    }
    
    /**
     * Converts the camera to a first column and row, then visits two more columns and rows than
     * fit on screen so partly visible tiles at the edges are covered. For example, cameraX 100
     * with 16-pixel tiles gives first column 6. Each tile's draw position is recomputed from its
     * index, and the bounds check keeps index arithmetic near the map edges from reading outside
     * mapTiles.
     */
    private void drawTiles() {
        final int firstColumn = GameScreen3.cameraX / GameScreen3.tileWidth;
        final int firstRow = GameScreen3.cameraY / GameScreen3.tileHeight;
        final int firstTile = firstColumn * this.mapSize[1] + firstRow;
        final int columns = GameScreen.SCREEN_WIDTH / GameScreen3.tileWidth + 2;
        final int rows = GameScreen.SCREEN_HEIGHT / GameScreen3.tileHeight + 2;
        for (int i = 0; i < columns; ++i) {
            for (int columnStart = firstTile + i * this.mapSize[1], tile = columnStart; tile < columnStart + rows; ++tile) {
                if (tile < this.mapTiles.length && tile >= 0 && this.mapTiles[tile] != -1) {
                    // Tile images are numbered from 200 plus the tile's six-bit image number, and
                    // the upper two bits are passed as the transform.
                    Geometry.addFrame(200 + getTileId(this.mapTiles[tile]), tile / this.mapSize[1] * GameScreen3.tileWidth, tile % this.mapSize[1] * GameScreen3.tileHeight, 0, 0, GameScreen3.tileWidth, GameScreen3.tileHeight, 20, (byte)getTileType(this.mapTiles[tile]), 20);
                }
            }
        }
    }
    
    public final void scrollTo(final int x, final int y) {
        // The target is placed offsetX pixels from the left edge. For example, x = 300 gives a
        // camera of 300 - 78 = 222 before clamping.
        GameScreen3.cameraX = (short)(x - this.offsetX);
        // The clamp to 0 comes first and the clamp to map size minus screen size second. On a map
        // narrower than the screen the second step wins, so the camera ends up negative.
        GameScreen3.cameraX = (short)Math.max(GameScreen3.cameraX, 0);
        GameScreen3.cameraX = (short)Math.min(GameScreen3.cameraX, this.mapPixelWidth - GameScreen.SCREEN_WIDTH);
        // The same as x, using offsetY: y = 300 gives 300 - 240 = 60 before clamping.
        GameScreen3.cameraY = (short)(y - this.offsetY);
        GameScreen3.cameraY = (short)Math.max(GameScreen3.cameraY, 0);
        GameScreen3.cameraY = (short)Math.min(GameScreen3.cameraY, this.mapPixelHeight - GameScreen.SCREEN_HEIGHT);
    }
    
    // the upper two bits of a tile byte hold its transform
    private static int getTileType(final int tile) {
        return tile >> 6 & 0x3;
    }
    
    // the lower six bits of a tile byte select its image
    private static int getTileId(final int tile) {
        return tile & 0x3F;
    }
    
    /**
     * Turns a signed byte into 0 to 255: -1 gives 255, and 100 stays 100.
     */
    private static int toUnsigned(final byte b) {
        int value = b;
        if (b < 0) {
            value += 256;
        }
        return value;
    }
    
    /**
     * Queues every layer for this frame in this order; the markers and region indicators are
     * skipped when GameConfig.hideHud is set.
     */
    public final void render() {
        this.drawTiles();
        this.drawObjects();
        this.drawEntities();
        this.drawPhone();
        this.drawOverlays();
        if (!GameConfig.hideHud) {
            this.drawMarkers();
            this.drawRegions();
        }
        this.drawEvents();
        // The alarm is checked before it is drawn, so it shows in the same frame.
        if (GameScreen3.stage == 5) {
            this.checkAlarm();
            this.drawAlarm();
        }
    }
    
    /**
     * On stage 4, while event 0 is in state 2, the layout alternates with tick % 2 and layout 1
     * moves the phone 3 pixels left, so it shakes until ringTicks reaches 150.
     */
    private void drawPhone() {
        int layout = 0;
        int x = 380;
        if (GameScreen3.stage == 4 && this.currentEvents[0][4] == 2) {
            ++this.ringTicks;
            if (this.ringTicks >= 150) {
                this.currentEvents[0][4] = 0;
            }
            layout = this.game.tick % 2;
            if (layout == 1) {
                x -= 3;
            }
        }
        this.drawPhoneParts(x, 202, layout, 30);
    }
    
    private void drawOverlays() {
        this.drawDoors();
        this.drawStairs();
        this.drawHidingPlace();
    }
    
    private void drawObjects() {
        // Decoration rows hold x, y, image, transform and depth, and are walked from last to
        // first.
        for (int i = Level.decorations.length - 1; i >= 0; --i) {
            // decoration 37 shows only on stage 0, and only until event 2 reaches state 3 or the
            // neighbour reaches state 1
            if (Level.decorations[i][2] != 37 || (GameScreen3.stage == 0 && this.currentEvents[2][4] != 3 && this.game.neighbour.state != 1)) {
                // Image 3 decorations appear only on stage 1.
                if (GameScreen3.stage == 1 || Level.decorations[i][2] != 3) {
                    Geometry.addImage(Level.decorations[i][2], Level.decorations[i][0], Level.decorations[i][1], 36, (byte)Level.decorations[i][3], Level.decorations[i][4]);
                    // On stage 5, an image 46 decoration gets an extra region drawn 11 pixels
                    // right and 16 up when neighbour.checkHit(false, 17) returns true.
                    if (GameScreen3.stage != 5 || Level.decorations[i][2] != 46 || !this.game.neighbour.checkHit(false, (byte)17)) {
                        continue;
                    }
                    Geometry.addRegion(42, Level.decorations[i][0] + 11, Level.decorations[i][1] - 16, new byte[] { 12, 3, 7, 6 }, 3, (byte)0, 100);
                }
            }
        }
    }
    
    private void drawDoors() {
        // Frame numbers into doorFrames, indexed by the highlight frame index.
        final byte[] pattern = { 1, 2, 2 };
        for (int slot = 0; slot < 3; ++slot) {
            if (this.checkHighlight(pattern, slot)) {
                // A highlighted door is moved right by half of frame 0's width (28 / 2 = 14): slot
                // 1 is drawn at 589,217 with the pattern's frame.
                Geometry.addRegion(21, this.doorPositions[slot * 2 + 0] + this.doorFrames[0][2] / 2, this.doorPositions[slot * 2 + 1], this.doorFrames[this.highlightValue], 10, (byte)0, 25);
            }
            else {
                Geometry.addRegion(21, this.doorPositions[slot * 2 + 0], this.doorPositions[slot * 2 + 1], this.doorFrames[0], 3, (byte)0, 25);
            }
        }
    }
    
    /**
     * Reports whether the player (state 7) or the neighbour (state 0) is aiming at this slot with
     * a frame index below the pattern length, and stores the chosen frame in highlightIndex and
     * highlightValue. For example, with the door pattern {1, 2, 2}, frame index 0 facing left
     * gives 1, and facing right gives pattern[2] = 2.
     */
    private boolean checkHighlight(final byte[] pattern, final int slot) {
        boolean highlighted = false;
        // The neighbour is checked after the player, so when both sit in the slot the neighbour's
        // frame decides the highlight. When an object moves backwards, the pattern is read from its
        // far end.
        if ((this.game.player.state == 7) && this.game.player.targetSlot == slot && this.game.player.frameIndex < pattern.length) {
            highlighted = true;
            this.highlightIndex = this.game.player.frameIndex;
            this.highlightValue = pattern[this.highlightIndex];
            if (!this.game.player.facingLeft) {
                this.highlightValue = pattern[pattern.length - 1 - this.highlightIndex];
            }
        }
        if ((this.game.neighbour.state == 0) && this.game.neighbour.targetSlot == slot && this.game.neighbour.frameIndex < pattern.length) {
            highlighted = true;
            this.highlightIndex = this.game.neighbour.frameIndex;
            this.highlightValue = pattern[this.highlightIndex];
            if (!this.game.neighbour.facingLeft) {
                this.highlightValue = pattern[pattern.length - 1 - this.highlightIndex];
            }
        }
        return highlighted;
    }
    
    private void drawStairs() {
        // While paused, no stairs at all are drawn, not even the base frames.
        if (Level.isPaused()) {
            return;
        }
        final byte[] pattern = { 1, 1, 1 };
        // Slots 3 to 6 use stair points 0 to 3. The pattern holds only ones, so the direction
        // check below always picks frame 1.
        for (int i = 3; i < 7; ++i) {
            final int point = i - 3;
            // The base frame is always queued first, and the highlight frame goes on top of it.
            Geometry.addRegion(20, this.stairPoints[point * 2 + 0], this.stairPoints[point * 2 + 1], this.stairFrames[0], 3, (byte)0, 25);
            if (this.checkHighlight(pattern, i)) {
                byte frame = pattern[this.highlightIndex];
                if (!this.game.player.facingLeft) {
                    frame = pattern[pattern.length - 1 - this.highlightIndex];
                }
                Geometry.addRegion(20, this.stairPoints[point * 2 + 0], this.stairPoints[point * 2 + 1], this.stairFrames[frame], 3, (byte)0, 25);
            }
        }
        // These two points are always drawn, each with image 36 placed 20 pixels above it.
        final short[] fixedPoints = { 249, 95, 399, 223 };
        for (int j = 0; j < 2; ++j) {
            Geometry.addRegion(20, fixedPoints[j * 2 + 0], fixedPoints[j * 2 + 1], this.stairFrames[0], 36, (byte)0, 25);
            Geometry.addImage(36, fixedPoints[j * 2 + 0] + 4, fixedPoints[j * 2 + 1] - 20, 36, (byte)0, 25);
        }
    }
    
    /**
     * Draws the one hiding place, which is slot 7. While highlighted, frame 1 is overlaid 3 pixels
     * left and 17 up.
     */
    private void drawHidingPlace() {
        if (Level.isPaused()) {
            return;
        }
        final byte[] pattern = { 1, 1, 1 };
        for (int i = 7; i < 8; ++i) {
            Geometry.addRegion(5, this.hidingPlace[0], this.hidingPlace[1], this.hidingFrames[0], 3, (byte)0, 25);
            if (this.checkHighlight(pattern, 7)) {
                byte frame = pattern[this.highlightIndex];
                if (!this.game.player.facingLeft) {
                    frame = pattern[pattern.length - 1 - this.highlightIndex];
                }
                Geometry.addRegion(5, this.hidingPlace[0] - 3, this.hidingPlace[1] - 17, this.hidingFrames[frame], 24, (byte)0, 25);
            }
        }
    }
    
    private void drawPhoneParts(final int x, final int y, final int layout, final int depth) {
        // five bytes per part: frame, x offset, y offset, then two unused
        final byte[][] layouts = { { 2, 0, 0, 0, 0, 1, 0, -7, 0, 0 }, { 2, 3, 0, 3, 0, 1, 3, -8, 3, 0, 0, 0, -15, 0, 0 } };
        // Layout 0 draws two parts and layout 1 draws three; for example, layout 1's last part is
        // frame 0 at x+0, y-15.
        for (int i = 0; i < layouts[layout].length; i += 5) {
            Geometry.addRegion(31, x + layouts[layout][i + 1], y + layouts[layout][i + 2], this.phoneFrames[layouts[layout][i]], 36, (byte)0, depth);
        }
    }
    
    /**
     * Entity rows hold x, y, image, transform, depth and kind. Frame 0 of the kind's sprite set is
     * always drawn. A nonzero state adds a second frame at per-kind offsets, while kind 2 is built
     * from drawEntityPart pieces instead.
     */
    private void drawEntities() {
        for (int i = 0; i < Level.entities.length; ++i) {
            // Kind 4 entities appear only on stage 2.
            if (Level.entities[i][5] != 4 || GameScreen3.stage == 2) {
                // On stage 1, kind 1 entities are hidden once the neighbour has finished left of
                // the stage's middle.
                if (GameScreen3.stage != 1 || !this.game.neighbour.finished || Level.entities[i][5] != 1 || this.game.neighbour.posX >= this.game.stage.mapPixelWidth / 2) {
                    // Kind 7 entities appear only on stage 4.
                    if (GameScreen3.stage != 4 && Level.entities[i][5] == 7) {
                        continue;
                    }
                    final byte[][] spriteSet = this.getSpriteSet(Level.entities[i][5]);
                    Geometry.addRegion(Level.entities[i][2], Level.entities[i][0], Level.entities[i][1], spriteSet[0], 36, (byte)Level.entities[i][3], Level.entities[i][4]);
                    if (Level.entityStates[i] != 0) {
                        if (2 == Level.entities[i][5]) {
                            switch (Level.entityStates[i]) {
                                case 1: {
                                    drawEntityPart(i, spriteSet, 0);
                                    // tick / 2 % 2 is 0 on ticks 0 and 1 and 1 on ticks 2 and 3,
                                    // so the extra piece blinks every two frames.
                                    if (this.game.tick / 2 % 2 == 0) {
                                        drawEntityPart(i, spriteSet, -1);
                                        break;
                                    }
                                    break;
                                }
                                case -1: {
                                    drawEntityPart(i, spriteSet, -1);
                                    drawEntityPart(i, spriteSet, 1);
                                    break;
                                }
                            }
                        }
                        else {
                            // x and y offsets of the second frame, per entity kind
                            final byte[] partOffsets = { 7, -5, 0, 0, 0, 0, 10, -7, 0, -3, 1, -11, 7, -12, 0, 0 };
                            // For example, kind 3 reads partOffsets[6] and [7], so its second
                            // frame sits 10 pixels right and 7 up; the 16 bytes cover kinds 0 to
                            // 7.
                            Geometry.addRegion(Level.entities[i][2], Level.entities[i][0] + partOffsets[Level.entities[i][5] * 2 + 0], Level.entities[i][1] + partOffsets[Level.entities[i][5] * 2 + 1], spriteSet[1], 36, (byte)Level.entities[i][3], Level.entities[i][4]);
                        }
                    }
                    else {
                        if (2 != Level.entities[i][5]) {
                            continue;
                        }
                        // Kind 2 in state 0 shows piece 1 over its base frame.
                        drawEntityPart(i, spriteSet, 1);
                    }
                }
            }
        }
    }
    
    /**
     * Parts 0 and 1 use frames 2 and 3 placed above the base by the base height, with part 0
     * shifted 3 pixels right. Part -1 uses frame 1 near the base's middle. With set A (base
     * 31x37), part -1 lands at x+16, y-17 and part 0 at x+3, y-37.
     */
    private static void drawEntityPart(final int entity, final byte[][] spriteSet, final int part) {
        switch (part) {
            case 0:
            case 1: {
                Geometry.addRegion(Level.entities[entity][2], Level.entities[entity][0] + (1 - part) * 3, Level.entities[entity][1] - spriteSet[0][3], spriteSet[part + 2], 36, (byte)Level.entities[entity][3], Level.entities[entity][4]);
                break;
            }
            case -1: {
                Geometry.addRegion(Level.entities[entity][2], Level.entities[entity][0] + spriteSet[0][2] / 2 + 1, Level.entities[entity][1] - spriteSet[0][3] / 2 + 1, spriteSet[1], 36, (byte)Level.entities[entity][3], Level.entities[entity][4]);
                break;
            }
            default: {}
        }
    }
    
    /**
     * Maps an entity kind from 0 to 7 to its sprite set; any other kind returns null.
     */
    private byte[][] getSpriteSet(final int kind) {
        byte[][] set = null;
        switch (kind) {
            case 0: {
                set = this.effectSpritesC;
                break;
            }
            case 1: {
                set = this.effectSpritesB;
                break;
            }
            case 2: {
                set = this.effectSpritesA;
                break;
            }
            case 3: {
                set = this.effectSpritesF;
                break;
            }
            case 4: {
                set = this.effectSpritesE;
                break;
            }
            case 5: {
                set = this.effectSpritesD;
                break;
            }
            case 6: {
                set = this.effectSpritesG;
                break;
            }
            case 7: {
                set = this.effectSpritesH;
                break;
            }
            default: {
                set = null;
                break;
            }
        }
        return set;
    }
    
    private void drawMarkers() {
        for (int i = 0; i < 4; ++i) {
            if (this.unlockedFlags[i] == 0) {
                // Each unused marker is centred over its rectangle and bobs one pixel with tick %
                // 2; marker 0 is drawn at x = 599 + 26 / 2 = 612.
                Geometry.addFrame(1, this.markerRects[i * 4 + 0] + this.markerRects[i * 4 + 2] / 2, this.markerRects[i * 4 + 1] + this.game.tick % 2, 0, 0, 13, 15, 33, (byte)0, 35);
            }
        }
    }
    
    private void drawRegions() {
        for (int i = 0; i < this.regionCounts.length; ++i) {
            if (this.regionCounts[i] >= 1) {
                // Same as the markers, but from source x 13, over each region that has at least
                // one event.
                Geometry.addFrame(1, this.regionRects[i][0] + this.regionRects[i][2] / 2, this.regionRects[i][1] + this.game.tick % 2, 13, 0, 13, 15, 33, (byte)0, 35);
            }
        }
    }
    
    /**
     * Picks the event table for the current stage and counts events per region. The array literal
     * is rebuilt on every call, so firstEventRegion must be set before it.
     */
    private void loadLevelTables() {
        if (GameScreen3.stage == 5) {
            this.firstEventRegion = 9;
        }
        // event tables per stage; byte 2 is the region an event belongs to
        final byte[][][] stageEvents = { { { 1, 2, 13, -1, 1 }, { 0, -1, 1, 2, 0 }, { 3, -1, 6, 3, 0 }, { 4, 0, 3, 0, 0 } }, { { 1, 2, 13, -1, 1 }, { 21, -1, 1, 2, 0 }, { 5, -1, 4, 3, 0 }, { 4, 0, 3, 0, 0 }, { 9, 5, 15, 3, 0 } }, { { 6, -1, 14, 2, 0 }, { 4, 0, 3, 0, 0 }, { 7, 4, 5, 2, 0 }, { 8, -1, 25, 3, 0 }, { 9, 5, 15, 3, 0 }, { 14, 3, 12, 2, 0 } }, { { 4, 0, 3, 0, 0 }, { 15, 4, 3, 3, 0 }, { 8, -1, 25, 3, 0 }, { 9, 5, 15, 3, 0 }, { 14, 3, 12, 2, 0 }, { 3, -1, 18, 2, 0 }, { 16, -1, 10, 3, 0 } }, { { 10, -1, 0, 2, 0 }, { 19, -1, 7, 2, 0 }, { 2, -1, 16, 0, 0 }, { 8, -1, 25, 3, 0 }, { 9, 5, 15, 3, 0 }, { 4, 0, 3, 0, 0 }, { 14, 7, 2, 2, 0 } }, { { 11, -1, this.firstEventRegion, 1, 0 }, { 20, -1, 18, 2, 0 }, { 4, 0, 3, 0, 0 }, { 14, 3, 12, 2, 0 }, { 12, -1, 17, 2, 0 }, { 8, -1, 25, 3, 0 }, { 13, -1, 25, 3, 0 }, { 16, -1, 9, 3, 0 }, { 9, 5, 15, 3, 0 } }, { { 4, 0, 3, 0, 0 } } };
        this.currentEvents = stageEvents[GameScreen3.stage];
        this.regionCounts = new byte[this.regionRects.length];
        // Each event adds one to its region's count. For example, stage 2 counts regions 14, 3, 5,
        // 15 and 12 once each, and its region 25 event adds one to both 8 and 11.
        for (int i = 0; i < this.currentEvents.length; ++i) {
            final byte region = this.currentEvents[i][2];
            if ((GameScreen3.stage != 4 || this.currentEvents[i][0] != 10 || region != 0) && (GameScreen3.stage != 5 || i != 0 || this.currentEvents[i][0] != 11 || region != 9)) {
                // region 25 stands for regions 11 and 8 together
                if (region == 25) {
                    ++this.regionCounts[11];
                    ++this.regionCounts[8];
                    continue;
                }
            }
            ++this.regionCounts[region];
        }
        GameScreen3.eventCount = (byte)this.currentEvents.length;
        GameScreen3.eventStep = 0;
    }
    
    private void drawEvents() {
        // Source rectangles: two placed-item sprites and the extra sprite drawn on stages 3 and 5.
        final byte[][] sprites = { { 40, 79, 15, 9 }, { 39, 88, 12, 12 }, { 56, 79, 5, 13 } };
        for (int i = 0; i < this.currentEvents.length; ++i) {
            // An active event in region 11 or 8 is drawn at the x held in placedItemX. The stage
            // 5 kind 13 event uses the second x and sprite.
            if (this.currentEvents[i][4] == 2 && (this.currentEvents[i][2] == 11 || this.currentEvents[i][2] == 8)) {
                int sprite = 0;
                if (GameScreen3.stage == 5 && this.currentEvents[i][0] == 13 && this.currentEvents[i][4] == 2) {
                    sprite = 1;
                }
                final byte region = this.currentEvents[i][2];
                Geometry.addRegion(59, GameScreen3.placedItemX[sprite], this.regionRects[region][1] + this.regionRects[region][3] / 2, sprites[sprite], 3, (byte)0, 20);
            }
            if ((GameScreen3.stage == 3 && (this.game.neighbour.pranked || this.game.neighbour.posY >= 140 || this.game.neighbour.kind != 3 || this.game.neighbour.state != 5)) || GameScreen3.stage == 5) {
                // The x is picked by stage / 2 - 1: stage 3 gives index 0 (x 438) and stage 5
                // gives index 1 (x 554).
                Geometry.addRegion(59, new short[] { 438, 554 }[GameScreen3.stage / 2 - 1], 80, sprites[2], 36, (byte)0, 30);
            }
            if (GameScreen3.stage == 4 && this.currentEvents[i][0] == 19) {
                this.drawBall(i);
            }
        }
        // Part 0 is always drawn; part 1 uses frame 1, or frame 2 while the region 18 event is in
        // state 2, and is dropped once the neighbour has finished.
        final byte[][] parts = { { 0, 0, 28, 6 }, { 0, 6, 10, 16 }, { 11, 6, 10, 16 } };
        byte frame = 0;
        if (GameScreen3.stage == 5 || GameScreen3.stage == 3) {
            int index = 0;
            while (index < this.currentEvents.length && this.currentEvents[index][2] != 18) {
                ++index;
            }
            // nothing is drawn without an event in region 18
            if (index >= this.currentEvents.length) {
                return;
            }
            for (byte part = 0; part < 2; ++part) {
                frame = part;
                if (part == 1) {
                    if ((GameScreen3.stage == 3 || GameScreen3.stage == 5) && this.game.neighbour.finished) {
                        continue;
                    }
                    if (this.currentEvents[index][4] == 2) {
                        frame = 2;
                    }
                }
                Geometry.addRegion(72, 100, 190, parts[frame], 17, (byte)0, 35);
            }
        }
    }
    
    /**
     * Moves the ball one step per call, then draws it at 607 plus the x offset and 114 minus the y
     * offset. Step 8 reads path[16] = 4 and path[17] = 7, giving 611,107.
     */
    private void drawBall(final int event) {
        if (!GameScreen3.ballShown) {
            return;
        }
        // x and y offsets for each step of the motion
        final byte[] path = { 0, 0, 0, -1, 0, 0, 1, -2, 1, 0, 2, -1, 2, 0, 2, -3, 4, 7, 10, 15, 14, 20, 27, 30, 32, 35 };
        // ballStep moves back toward 0 or forward toward ballSteps - 1 = 11, so at most 12 of the
        // 13 offset pairs are read. Reaching 11 going forward hides the ball.
        if (GameScreen3.ballIncoming && GameScreen3.ballStep > 0) {
            --GameScreen3.ballStep;
        }
        else if (!GameScreen3.ballIncoming && GameScreen3.ballStep < GameScreen3.ballSteps - 1) {
            ++GameScreen3.ballStep;
            if (GameScreen3.ballStep >= GameScreen3.ballSteps - 1) {
                GameScreen3.ballShown = false;
            }
        }
        int frame = 18;
        // Frame 18 gives source x 18 % 5 * 20 = 60, and frame 19 gives 80, both 20x20 at source y
        // 60.
        if (this.currentEvents[event][4] == 2 || this.game.neighbour.windowPranked) {
            frame = 19;
        }
        Geometry.addFrame(59, 607 + path[2 * GameScreen3.ballStep + 0], 114 - path[2 * GameScreen3.ballStep + 1], frame % 5 * 20, 60, 20, 20, 3, (byte)0, 30);
    }
    
    public final boolean activate(final byte marker) {
        boolean handed = false;
        // A marker fires only once. It hands over every event whose byte 3 equals the marker, so
        // events with -1 there are never handed over this way. marker must be 0 to 3.
        if (this.unlockedFlags[marker] == 0) {
            this.unlockedFlags[marker] = 1;
            for (int i = 0; i < this.currentEvents.length; ++i) {
                // For example, on stage 0, marker 2 hands over only the event {0, -1, 1, 2, 0}.
                if (this.currentEvents[i][3] == marker) {
                    handed = true;
                    this.game.addItem(this.currentEvents[i]);
                }
            }
        }
        return handed;
    }
    
    /**
     * True when the selected item belongs to this region. Region 25 items match both 8 and 11, the
     * stage 5 region 9 kinds 11 and 16 wait on neighbour.ready, and an empty item list gives
     * false. game.selected must be a valid index whenever items is not empty.
     */
    public final boolean hasPendingItem(final byte region) {
        // On stages 0 and 1, region 13 also matches while event 0 is in state 1, without any item
        // selected.
        if (GameScreen3.stage < 2 && 13 == region && this.currentEvents[0][4] == 1) {
            return true;
        }
        if (this.game.items.size() > 0) {
            final byte[] item = (byte[])this.game.items.elementAt(this.game.selected);
            if (item[2] == 25) {
                if (11 == region || 8 == region) {
                    return true;
                }
            }
            else {
                // On stage 5, a region 9 item of kind 11 or 16 matches only once the neighbour is
                // ready.
                if (item[2] == 9 && item[2] == region && (item[0] == 11 || item[0] == 16) && GameScreen3.stage == 5) {
                    return this.game.neighbour.ready;
                }
                if (item[2] == region) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private static void drawIcon(final int x, final int y, final int layout, final boolean playerLeft) {
        final byte[][] frames = { { 0, 0, 25, 24 }, { 26, 0, 27, 17 }, { 26, 18, 27, 12 }, { 0, 24, 23, 15 }, { 24, 31, 10, 18 }, { 35, 31, 10, 11 }, { 45, 31, 8, 6 }, { 14, 40, 4, 9 }, { 0, 39, 13, 11 } };
        // five bytes per part: frame, x offset when playerLeft is set, y offset, x offset
        // otherwise, transform
        byte[] parts = null;
        // Only layouts 0 to 2 exist; any other value leaves parts null and the loop below throws.
        switch (layout) {
            case 2: {
                // For example, with layout 2 and playerLeft clear, the first part draws frame 1 at
                // x+8, y+0 with transform 1.
                parts = new byte[] { 1, 0, 0, 8, 0, 6, 27, -9, 0, 0 };
                break;
            }
            case 1: {
                parts = new byte[] { 0, 0, 0, 4, 0, 5, 13, -24, 6, 0, 7, 25, -8, 0, 0 };
                break;
            }
            case 0: {
                parts = new byte[] { 3, 11, -12, 10, 0, 8, 0, -6, 31, 0, 2, 16, 0, 1, 0, 4, 34, -12, 0, 0 };
                break;
            }
        }
        for (int i = 0; i < parts.length; i += 5) {
            // When playerLeft is clear, the other x offset is used and bit 0 of the transform is
            // flipped, which mirrors the icon.
            Geometry.addRegion(18, x + parts[i + (playerLeft ? 1 : 3)], y + parts[i + 2], frames[parts[i]], 36, playerLeft ? parts[i + 4] : ((byte)(parts[i + 4] ^ 0x1)), 30);
        }
    }
    
    /**
     * While the alarm is active, the icon alternates between layouts 0 and 1, at x 237 or 252 when
     * the player is left of 255 and at x 250 otherwise. While idle, it shows layout 2 at x 255
     * plus a four-frame animation cycling with tick % 4.
     */
    private void drawAlarm() {
        int x = 255;
        int layout = 2;
        if (GameScreen3.alarmActive) {
            if (this.game.player.posX < 255) {
                this.playerLeft = true;
            }
            else {
                this.playerLeft = false;
            }
            // alarmTimer runs 0 to 39, and layout flips every two calls. For example, a timer of 5
            // gives 2 % 2 = 0, and 6 gives 3 % 2 = 1. While the alarm is idle, layout stays 2,
            // which selects the third icon layout.
            ++this.alarmTimer;
            this.alarmTimer %= 40;
            layout = this.alarmTimer / 2 % 2;
            if (this.playerLeft) {
                x = 237 + 15 * layout;
            }
            else {
                x = 250;
            }
        }
        drawIcon(x, 112, layout, this.playerLeft);
        if (!GameScreen3.alarmActive) {
            final byte[][] frames = { { 0, 0, 11, 18 }, { 11, 0, 11, 18 }, { 22, 0, 13, 18 }, { 35, 0, 13, 18 } };
            // For example, an idle alarm with playerLeft clear puts the animation at x 255 - 5 +
            // 33 = 283, y 99.
            Geometry.addRegion(19, x - 5 + (this.playerLeft ? 10 : 33), 99, frames[this.game.tick % frames.length], 36, (byte)0, 30);
        }
    }
    
    private void checkAlarm() {
        if (!GameScreen3.alarmActive) {
            // This fires at most once until reset clears alarmActive. The player must stand on
            // room 0, must not tiptoe, and must be in state 10 or 2.
            if (0 == Level.roomAt(this.game.player.posX, this.game.player.posY)) {
                if (this.game.player.compact) {
                    return;
                }
                if (this.game.player.state != 10 && this.game.player.state != 2) {
                    return;
                }
                GameScreen3.alarmActive = true;
                // Moving the player to state 4 happens in the same call that sets the flag, so the
                // alarm's first frame already shows the active icon.
                this.game.player.setState((byte)4);
            }
        }
    }
}
