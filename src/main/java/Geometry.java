import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The draw queue and the image cache. Each add call queues one entry with a depth;
 * GameScreen.renderSprites sorts spriteOrder by spriteDepth and draws the entries with drawSprite.
 * Anchors are MIDP Graphics anchors; a transform is a MIDP Sprite transform, except that 1 means
 * mirrored. Image id n is the resource /img/n.png; ids from 200 up are the map's tiles.
 */
public final class Geometry
{
    private static final int MAX = 512;
    public static int spriteCount;
    public static int[] spriteOrder = new int[MAX];
    public static int[] spriteDepth = new int[MAX];

    // Per entry: kind (0 frame, 1 rect, 2 arc, 3 whole image, 4 text), image or colour, x, y,
    // source x or arc start, source y or arc angle, width, height, anchor, transform, filled.
    private static int[][] entries = new int[MAX][11];
    private static String[] texts = new String[MAX];
    // An entry past MAX is written here and never drawn.
    private static int[] spare = new int[11];

    private static Image[] images = new Image[256];
    private static String[] tileNames = new String[0];

    private static int[] queue(int kind, int value, int x, int y, int anchor, int depth)
    {
        int[] e = spare;
        if (spriteCount < MAX)
        {
            e = entries[spriteCount];
            spriteOrder[spriteCount] = spriteCount;
            spriteDepth[spriteCount] = depth;
            spriteCount++;
        }
        e[0] = kind;
        e[1] = value;
        e[2] = x;
        e[3] = y;
        e[8] = anchor;
        return e;
    }

    private static void setRect(int[] e, int a, int b, int w, int h, int transform)
    {
        e[4] = a;
        e[5] = b;
        e[6] = w;
        e[7] = h;
        e[9] = transform;
    }

    public static void addImage(int id, int x, int y, int anchor, byte transform, int depth)
    {
        setRect(queue(3, id, x, y, anchor, depth), 0, 0, 0, 0, transform);
    }

    public static void addFrame(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte transform, int depth)
    {
        setRect(queue(0, id, x, y, anchor, depth), sx, sy, w, h, transform);
    }

    public static void addRegion(int id, int x, int y, byte[] rect, int anchor, byte transform, int depth)
    {
        addFrame(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
    }

    public static void addRegion(int id, int x, int y, short[] rect, int anchor, byte transform, int depth)
    {
        addFrame(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
    }

    public static void addText(byte kind, String text, int x, int y, int anchor, int color, int depth)
    {
        if (spriteCount < MAX)
        {
            texts[spriteCount] = text;
        }
        queue(kind, color, x, y, anchor, depth);
    }

    public static void addSprite(byte kind, int x, int y, int w, int h, boolean filled, int anchor, int color, int depth)
    {
        int[] e = queue(kind, color, x, y, anchor, depth);
        setRect(e, 0, 0, w, h, 0);
        e[10] = filled ? 1 : 0;
    }

    public static void addArc(byte kind, int x, int y, int w, int h, int start, int angle, boolean filled, int anchor, int color, int depth)
    {
        int[] e = queue(kind, color, x, y, anchor, depth);
        setRect(e, start, angle, w, h, 0);
        e[10] = filled ? 1 : 0;
    }

    public static void drawSprite(Graphics g, int index)
    {
        int[] e = entries[index];
        int x = e[2], y = e[3], w = e[6], h = e[7], anchor = e[8];
        if (e[0] == 4)
        {
            g.setColor(e[1]);
            g.setFont(GameScreen.s_Font);
            g.drawString(texts[index], x, y, anchor);
            return;
        }
        if (e[0] == 1 || e[0] == 2)
        {
            // Rectangles and arcs are placed by their top-left corner.
            x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
            y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
            g.setColor(e[1]);
            if (e[0] == 2 && e[10] != 0)
                g.fillArc(x, y, w, h, e[4], e[5]);
            else if (e[0] == 2)
                g.drawArc(x, y, w, h, e[4], e[5]);
            else if (e[10] != 0)
                g.fillRect(x, y, w, h);
            else
                g.drawRect(x, y, w, h);
            return;
        }
        Image img = getImage(e[1]);
        if (img == null)
        {
            return;
        }
        if (e[0] == 3)
        {
            w = img.getWidth();
            h = img.getHeight();
        }
        if (w <= 0 || h <= 0)
        {
            return;
        }
        int transform = e[9] == 1 ? Sprite.TRANS_MIRROR : e[9] == Sprite.TRANS_MIRROR ? Sprite.TRANS_MIRROR_ROT180 : e[9];
        g.drawRegion(img, e[4], e[5], w, h, transform, x, y, anchor);
    }

    private static Image getImage(int id)
    {
        if (images[id] == null)
        {
            String name = id >= 200 ? tileNames[id - 200] : String.valueOf(id);
            try
            {
                images[id] = Image.createImage("/img/" + name + ".png");
            }
            catch (IOException e)
            {
                System.out.println("image " + name + " missing");
            }
        }
        return images[id];
    }

    public static void showLayer(int id)
    {
        getImage(id);
    }

    public static void hideLayer(int id)
    {
        images[id] = null;
    }

    public static void clear()
    {
        for (int i = 0; i < images.length; i++)
        {
            images[i] = null;
        }
    }

    // Names the map's tile images as ids 200 + index; n != 0 loads them now, else on first use.
    public static void addTiles(String[] names, int n)
    {
        tileNames = names;
        for (int i = 0; n != 0 && i < names.length; i++)
        {
            hideLayer(200 + i);
            showLayer(200 + i);
        }
    }

    // Rectangles given by their bottom-left corner, as the stage places its objects.
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 - h1 < y2 && y2 - h2 < y1;
    }
}
