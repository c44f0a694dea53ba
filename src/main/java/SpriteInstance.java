/**
 * One pooled sprite instance: a sheet, a position, the animation it plays and the events it
 * queues. GameCanvas keeps 60 of them and does all the work; this class holds only the fields.
 */
public class SpriteInstance {
    // sheet the instance draws from; null = free pool slot
    public Sprite data;
    public byte paletteIndex;
    /**
     * Positions are shorts, so a value outside -32768..32767 wraps when cast in.
     */
    public short x;
    public short y;
    // animation, frame inside it and ticks left on that frame
    public byte currentAnim;
    public byte frameIndex;
    /**
     * A signed byte, so a frame can last at most 127 ticks before the count turns negative.
     */
    public byte frameTicks;
    // draw group 0..3
    public byte group;
    // play mode: 1 once, 2 loop, 3 hold the last frame
    public byte state;
    // 1 visible, 2 restore the background, 4 hold, 8 finished, 0x10 remove, 0x20 changed, 0x40 enabled
    public byte flags;
    // queued animation (-1 = none) and its play mode
    public byte nextAnim;
    /**
     * Uses the same play-mode codes as state and is paired with nextAnim.
     */
    public byte nextState;
    // events queued at the end of the animation and on the frame flags 0x10 / 0x20
    public short eventId;
    public short eventIdA;
    public short eventIdB;
    // screen box of the last drawn frame (width 0 = not drawn) and the position it was drawn at
    public short left;
    public short top;
    public short width;
    /**
     * Width and height share the short range of the box corner.
     */
    public short height;
    public short lastX;
    public short lastY;
}
