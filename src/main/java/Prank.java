/**
 * The neighbour's prank status: whether a prank is playing out, and the region of his next
 * activity spot, which the HUD shows as an icon.
 */
public class Prank
{
    public static boolean active;
    public byte code;
}
