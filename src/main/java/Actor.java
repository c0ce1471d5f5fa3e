/**
 * Position, frame and movement fields shared by the player (Animation) and the neighbour
 * (GameConfig).
 */
public abstract class Actor
{
    public int posX, posY, drawX, drawY, limitX, limitY, returnY, turnTimer, targetSlot;
    public int frameIndex, spriteId;
    public byte state, prevState;
    public byte[] frameSeq;
    public boolean facingLeft, compact, hasTarget, turning;
    public long liftDirection;
}
