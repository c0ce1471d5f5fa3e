import java.io.InputStream;

/**
 * The program's start and the house: world bounds, rooms and floors, the stage objects, and the
 * player's frame table. The house is 660x320: upper floor (y <= 140) rooms 0 and 1 split at the
 * door at x 385, lower floor rooms 2, 3 and 4 split at the doors at x 160 and 575; room 4 is
 * outside.
 */
public class Level
{
    public GameMIDlet midlet;

    // {min x, max x, upper floor y, lower floor y}
    public static int[] bounds = {0, 660, 125, 250};
    // the player's hit box, set from his frame; the neighbour's, set by GameConfig.refresh
    public static int hitWidth, hitHeight, neighbourWidth, neighbourHeight;

    // {x, y, image, transform, depth, kind}; row i is the object that event flag i switches
    public static short[][] entities = {
        {404, 125, 41, 0, 30, 0},
        {200, 250, 6, 0, 30, 1},
        {52, 125, 9, 0, 30, 2},
        {335, 250, 11, 0, 30, 3},
        {579, 125, 7, 0, 30, 4},
        {112, 250, 14, 0, 30, 5},
        {450, 250, 15, 0, 30, 6},
        {312, 125, 22, 0, 30, 7}
    };
    public static byte[] entityStates;

    // {x, y, image, transform, depth}
    public static short[][] decorations = {
        {250, 125, 37, 0, 20},
        {20, 250, 3, 0, 20},
        {520, 250, 46, 0, 20}
    };

    // The player's sheet (image 44) holds frames 0-58 in rows of ten cells of 26x45.
    public static final int PLAYER_IMAGE = 44, FRAME_W = 26, FRAME_H = 45;
    // {source x, source y, width, height} per frame id
    public static short[][] frames = new short[59][];

    static
    {
        for (int i = 0; i < frames.length; i++)
        {
            frames[i] = new short[]{(short) (i % 10 * FRAME_W), (short) (i / 10 * FRAME_H), FRAME_W, FRAME_H};
        }
    }

    public Level(GameMIDlet midlet)
    {
        this.midlet = midlet;
    }

    public void start()
    {
        midlet.startGame();
    }

    // 0 upper floor, 1 lower floor
    public static byte floorAt(int y)
    {
        return (byte) (y > 140 ? 1 : 0);
    }

    public static byte roomAt(int x, int y)
    {
        if (floorAt(y) == 0)
        {
            return (byte) (x < 385 ? 0 : 1);
        }
        if (x < 160)
        {
            return 2;
        }
        return (byte) (x < 575 ? 3 : 4);
    }

    // Frame -1 (hidden on the stairs) keeps the last hit box.
    public static void setFrame(int id)
    {
        if (id < 0)
        {
            return;
        }
        hitWidth = frames[id][2];
        hitHeight = frames[id][3];
    }

    // Queues the player's frame with its bottom-left corner at (x, y).
    public static void paint(int x, int y, int id, boolean mirrored)
    {
        short[] f = frames[id];
        Geometry.addFrame(PLAYER_IMAGE, x, y, f[0], f[1], f[2], f[3], 36, (byte) (mirrored ? 1 : 0), 40);
    }

    public static boolean isPaused()
    {
        return GameScreen.state != GameScreen.STATE_PLAYING;
    }

    public static InputStream openResource(Class c, String name)
    {
        return c.getResourceAsStream(name);
    }
}
