/**
 * One bubble cluster: the actors stuck together, their anchor and the spring that moves them.
 * GameCanvas keeps 5 of them and does all the work; this class holds only the fields.
 */
public class GroupSlot {
    public Actor[] members;
    public int memberCount;
    public int prevMemberCount;
    public Actor anchor;
    public boolean active;
    public int bigCount;
    public short addCount;
    public short addedCount;
    public short prevAddedCount;
    // 16.16 target of the anchor and its velocity
    public int targetX;
    public int targetY;
    public int velocityX;
    public int velocityY;
    public SpriteInstance sprite;
    public int idleAnim;
    public boolean pushDown;
    public boolean pushUp;
    public int fixedSpeedY;
    // member extent relative to the anchor, and the screen rectangle it covered
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int rectX;
    public int rectY;
    public int rectWidth;
    public int rectHeight;
}
