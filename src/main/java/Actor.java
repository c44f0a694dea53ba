import java.io.DataInputStream;

/**
 * One bubble: on the board (a member of a cluster), a shot in flight, or a bubble falling or
 * popping; and the pool of them. Positions are 16.16 fixed-point pixels, y growing downward. The
 * cluster, flood-fill, removal and launcher logic is GameCanvas's; a bubble moves, collides,
 * attaches, pops, falls and is drawn here.
 *
 * The board block of a stage (load): i8 pendingKind, i8 direction, i8 clusters; per cluster:
 * i16 anchor x and y in thousandths of 240 and 260, i32 bubbles; per bubble: i8 grid x, i8 grid y,
 * i8 kind, i16 flags. The first bubble of a cluster, at grid (0, 0), is its anchor.
 *
 * The per-kind tables of resource 103: frameTable (the animation of the bubble sheet drawn),
 * popPointsTable (points for a pop, in tens), burstDelayTable (frames before a popped bubble
 * bursts), flagTable (1 big, 2 blocks every side).
 */
public class Actor {
    /**
     * The pool: actors[0 .. activeCount) are in play and the rest are free. release swaps the
     * leaving bubble with the last one in play, so the others' indices can change.
     */
    public static Actor[] actors;
    public static int activeCount;
    // x range of a bubble centre (16.16)
    public static int leftBound;
    public static int rightBound;
    /**
     * The side facing back: side d of a bubble meets side (d + 3) % 6 of its neighbour.
     */
    public static byte[] oppositeSide = {3, 4, 5, 0, 1, 2};
    public static Actor activeShot;
    // per-frame events
    public static boolean landed;
    public static boolean chainCleared;
    public static boolean frameDone;
    public static boolean comboActive;
    // result of the last resolved shot: 1 hit a creature, 2 stuck, 3 popped a group
    public static int shotResult;
    // shots resolved since the board was last pushed
    public static int shotCounter;
    public static int comboCount;
    public static int dropCount;
    public static int dangerLevel;
    public static int popupTimer;
    // pixel box of the last popped group
    public static int boundsLeft;
    public static int boundsRight;
    public static int boundsTop;
    public static int boundsBottom;
    // no bubble is left on the board
    public static boolean boardCleared;
    public static boolean needsRedraw;
    public static boolean hitPending;
    public static boolean wasMoved;
    // bubbles are popping or falling
    public static boolean busy;
    // the kind the delivery creature brings (< 0 a board colour) and the side it comes from (3 left)
    public static int pendingKind;
    public static int direction;
    // frames since the stage started
    public static int ticks;
    public static byte[] frameTable;
    public static byte[] popPointsTable;
    public static byte[] burstDelayTable;
    public static byte[] flagTable;
    public static Sprite shotSprite;
    public static Sprite burstSheet;
    public static Sprite sparkSheet;
    public static Sprite effectSprite;
    public static Sprite rewardSprite;
    public static Sprite rowMarker;

    // a bubble's radius, and how near a shot comes to a bubble before it sticks (16.16)
    private static final int RADIUS = 622592;
    private static final int TOUCH = 1114112;
    private static final int GRAVITY = 32768;
    // the hex directions: 0 right, 1 down-right, 2 down-left, 3 left, 4 up-left, 5 up-right
    private static final byte[] COLUMNS = {1, 1, 0, -1, -1, 0};
    /**
     * A row step of -1 goes down the screen, because cellY negates the row.
     */
    private static final byte[] ROWS = {0, -1, -1, 0, 1, 1};
    // the top edge of the playfield holds shots, the side walls bounce them
    private static boolean bounceTop;
    private static boolean bounceSides = true;
    // boxes drawn last frame by bubbles that are gone: x, y pairs of top-left corners
    private static int[] goneBoxes = new int[64];
    private static int goneCount;
    private static boolean erased;
    // the board of the stage has been read since the last resetAll
    private static boolean loaded;

    public int x;
    public int y;
    public int vx;
    public int vy;
    public byte gridX;
    public byte gridY;
    public byte clusterIndex;
    public Actor[] neighbors = new Actor[6];
    public int flags;
    public int kind;
    public int prevKind;
    public int visitIndex;
    // < 0 resting or flying; >= 0 frames before it leaves (falls or bursts)
    public int mode;
    // x in pixels, kept up to date
    public int screenX;
    private boolean flying;
    private int delay;
    private boolean dirty;
    // where it was last drawn (top-left, pixels) and what; drawnKind -1 = not drawn
    private int drawnX;
    private int drawnY;
    private int drawnKind = -1;

    static {
        initActors();
    }

    public static void initActors() {
        // 400 bubbles, built when the class is loaded. Past that, obtain releases the one at index
        // 0.
        actors = new Actor[400];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
        }
        activeCount = 0;
    }

    // The effect sheets, from the sprites preloaded at boot.
    public static void initEffects() {
        shotSprite = GameCanvas.getSprite(164);
        sparkSheet = GameCanvas.getSprite(165);
        burstSheet = GameCanvas.getSprite(166);
        // effectSprite, rewardSprite and rowMarker share the spark and burst sheets.
        effectSprite = sparkSheet;
        rewardSprite = burstSheet;
        rowMarker = sparkSheet;
    }

    public static void releaseActors() {
        // Each release of the last bubble lowers activeCount by one.
        while (activeCount > 0) {
            release(actors[activeCount - 1]);
        }
        activeShot = null;
    }

    public static Actor obtain() {
        if (activeCount == actors.length) {
            // the pool is full: the oldest bubble leaves to make room
            release(actors[0]);
        }
        // Every field is cleared, so nothing from the bubble's last use carries over. dirty gets
        // it drawn on the next draw pass.
        Actor a = actors[activeCount++];
        a.flags = 0;
        a.x = a.y = a.vx = a.vy = 0;
        a.gridX = a.gridY = 0;
        a.clusterIndex = -1;
        for (int d = 0; d < 6; d++) {
            a.neighbors[d] = null;
        }
        a.kind = a.prevKind = 0;
        a.visitIndex = 0;
        a.mode = -1;
        a.screenX = 0;
        a.flying = false;
        a.delay = 0;
        a.dirty = true;
        a.drawnKind = -1;
        return a;
    }

    private static void release(Actor a) {
        // The box it was drawn in is kept for eraseBubbles. The array holds 32 boxes; more in one
        // frame are not kept.
        if (a.drawnKind >= 0 && goneCount < goneBoxes.length) {
            goneBoxes[goneCount++] = a.drawnX;
            goneBoxes[goneCount++] = a.drawnY;
        }
        a.drawnKind = -1;
        a.flying = false;
        if (a == activeShot) {
            activeShot = null;
        }
        for (int i = 0; i < activeCount; i++) {
            if (actors[i] == a) {
                actors[i] = actors[--activeCount];
                actors[activeCount] = a;
                return;
            }
        }
    }

    // Puts a in its leaving state after delay frames: a popped bubble bursts in place, any other
    // falls. burstInPlace makes it burst in place too. A whole cluster dropped counts once.
    public static void drop(Actor a, int delay, boolean burstInPlace) {
        // 0x8000 marks a cluster's anchor, which load sets on the first bubble. Clearing it here
        // counts a cluster on its first drop only.
        if ((a.flags & 0x8000) != 0) {
            GameCanvas.groupsDropped++;
            a.flags &= ~0x8000;
        }
        // Set before the mode check, so a bubble already falling can still be turned into one that
        // bursts; update tests bursting first.
        if (burstInPlace) {
            a.flags |= 0x20000;
        }
        // Already leaving: its delay is not started again.
        if (a.mode >= 0) {
            return;
        }
        if (a.clusterIndex == -2) {
            wasMoved = true;
        }
        a.flying = false;
        a.flags |= 0x100000;
        a.mode = delay;
    }

    public static void resetAll() {
        releaseActors();
        // The gone boxes added by releaseActors are dropped, since needsRedraw draws every bubble
        // again.
        goneCount = 0;
        landed = chainCleared = frameDone = comboActive = false;
        shotResult = shotCounter = comboCount = dropCount = dangerLevel = popupTimer = 0;
        boardCleared = hitPending = wasMoved = busy = false;
        pendingKind = -1;
        direction = 0;
        ticks = 0;
        loaded = false;
        setBounces(false, true);
        needsRedraw = true;
        GameCanvas.initSlots();
        initEffects();
    }

    // --- hex geometry ---

    public static int slotColumn(int dir) {
        return COLUMNS[dir];
    }

    public static int slotRow(int dir) {
        return ROWS[dir];
    }

    /**
     * Returns the side for a cell step, or -1 if the step does not lead to an adjacent cell.
     */
    public static int gridIndex(int dCol, int dRow) {
        for (int d = 0; d < 6; d++) {
            if (COLUMNS[d] == dCol && ROWS[d] == dRow) {
                return d;
            }
        }
        return -1;
    }

    // offset of a grid cell from its cluster's anchor, as addEntityToSlot measures it
    private static int cellX(int gx, int gy) {
        // 1245184 is 19 pixels in 16.16, so a step right (1, 0) moves 19 px and a step down-right
        // (1, -1) moves 9.5 px right.
        return ((gx << 1) + gy) * 1245184 / 2;
    }

    private static int cellY(int gy) {
        // Row height is 19 * 56755 / 65536, about 16.45 px; row -1 lies below.
        return -gy * 19 * 56755;
    }

    public static int pointDistance(int x1, int y1, int x2, int y2) {
        // Longs are needed because a 16.16 difference squared takes up to 64 bits.
        long dx = x1 - x2;
        long dy = y1 - y2;
        long sq = dx * dx + dy * dy;
        // integer square root of a 32.32 value gives 16.16
        long r = 0;
        long bit = 1L << 62;
        // Start at the highest power of 4 not above sq. For dx 3 px and dy 4 px, sq = 25 << 32 and
        // r = 5 << 16.
        while (bit > sq) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (sq >= r + bit) {
                sq -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int)r;
    }

    public static int distance(Actor a, Actor b) {
        return pointDistance(a.x, a.y, b.x, b.y);
    }

    // --- queries ---

    private boolean onBoard() {
        // In a cluster and not marked to burst.
        return clusterIndex >= 0 && (flags & 0x20000) == 0;
    }

    private static int table(byte[] t, int kind, int fallback) {
        // A kind outside the table, or a missing table, takes the fallback.
        return t != null && kind >= 0 && kind < t.length ? t[kind] : fallback;
    }

    public static int colorMask() {
        int mask = 0;
        for (int i = 0; i < activeCount; i++) {
            Actor a = actors[i];
            // Only kinds 0 to 7 count, and hidden bubbles (0x100) do not: kinds 2 and 5 on the
            // board give 0b100100.
            if (a.onBoard() && (a.flags & 0x100) == 0 && a.kind >= 0 && a.kind < 8) {
                mask |= 1 << a.kind;
            }
        }
        return mask;
    }

    // a bubble centred at (px, py) would touch one on the board
    public static boolean collides(int px, int py) {
        return touching(px, py, null) != null;
    }

    private static Actor touching(int px, int py, Actor self) {
        Actor best = null;
        // Only bubbles nearer than 17 px count, and the nearest one wins. The box test skips the
        // square root for far ones.
        int bestDistance = TOUCH;
        for (int i = 0; i < activeCount; i++) {
            Actor a = actors[i];
            if (a == self || !a.onBoard() || Math.abs(a.x - px) >= TOUCH || Math.abs(a.y - py) >= TOUCH) {
                continue;
            }
            int d = pointDistance(px, py, a.x, a.y);
            if (d < bestDistance) {
                bestDistance = d;
                best = a;
            }
        }
        return best;
    }

    public static boolean isMoving() {
        for (int i = 0; i < activeCount; i++) {
            Actor a = actors[i];
            if (a.flying || a.mode >= 0 || a.delay > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isShotFlying() {
        for (int i = 0; i < activeCount; i++) {
            if (actors[i].flying) {
                return true;
            }
        }
        return false;
    }

    // a shot is in flight
    public static boolean isBusy() {
        // Only the shot counts here; falling and bursting bubbles do not.
        return isShotFlying();
    }

    // bubbles are still popping, falling or changing
    public static boolean isLocked() {
        return isMoving();
    }

    public static void clearMarks() {
        for (int i = 0; i < activeCount; i++) {
            actors[i].flags &= ~0x10000;
        }
    }

    public boolean isBig() {
        return (flags & 0x40) != 0 || (table(flagTable, kind, 0) & 1) != 0;
    }

    public boolean isSideBlocked(int side) {
        return (flags & (1 << side)) != 0 || (table(flagTable, kind, 0) & 2) != 0;
    }

    // The cell on side dir may take a bubble: the side is open, the cell lies inside the walls and
    // above the line, and no bubble of the board is there; anyCell skips the walls and the line.
    public boolean canAttach(int dir, boolean anyCell) {
        if (isSideBlocked(dir)) {
            return false;
        }
        int cx = x + cellX(COLUMNS[dir], ROWS[dir]);
        int cy = y + cellY(ROWS[dir]);
        // 25 px is the top of the playfield. The cell's circle must stay below it and above the
        // limit line.
        if (!anyCell && (cx < leftBound || cx > rightBound || cy - RADIUS < (25 << 16)
                || cy + RADIUS > GameCanvas.limitLineY << 16)) {
            return false;
        }
        Actor other = touching(cx, cy, this);
        // Another bubble within 8.5 px of the cell centre means the cell is taken.
        return other == null || pointDistance(cx, cy, other.x, other.y) > TOUCH >> 1;
    }

    // --- links ---

    // The bubble has just joined a cluster: it rests there.
    public void settle() {
        flying = false;
        mode = -1;
        dirty = true;
    }

    public void clearLinks() {
        for (int d = 0; d < 6; d++) {
            Actor n = neighbors[d];
            // Only a back link that points here is cleared, so a neighbour already linked
            // elsewhere keeps that link.
            if (n != null && n.neighbors[oppositeSide[d]] == this) {
                n.neighbors[oppositeSide[d]] = null;
            }
            neighbors[d] = null;
        }
    }

    public void setPosition(int px, int py) {
        x = px << 16;
        y = py << 16;
    }

    public boolean overlaps(int rx, int ry, int w, int h) {
        int px = x >> 16;
        int py = y >> 16;
        // A box reaching 9 px each way from the centre, edges included.
        return px + 9 >= rx && px - 9 <= rx + w && py + 9 >= ry && py - 9 <= ry + h;
    }

    // Back to a resting bubble of its kind, with nothing pending.
    public void reset() {
        mode = -1;
        // prevKind = kind, so a later setDelay shows this kind and not an older one.
        prevKind = kind;
        delay = 0;
        flying = false;
    }

    // Shown from the next frame on.
    public void activate() {
        dirty = true;
        screenX = x >> 16;
    }

    // Shows prevKind for n more frames, then kind.
    public void setDelay(int frames) {
        delay = frames;
        dirty = true;
    }

    // --- the shot ---

    public static Actor spawnShot() {
        Actor a = obtain();
        a.flying = true;
        a.mode = -1;
        activeShot = a;
        hitPending = true;
        return a;
    }

    // One step of a flying shot; false once it stopped flying.
    private boolean fly(int dx, int dy) {
        // update calls this four times a frame with a quarter of the velocity, so every test below
        // runs after each quarter step.
        x += dx;
        y += dy;
        if (bounceSides && x < leftBound) {
            // Mirrors x across the wall: with leftBound at 20 px, x at 18 px comes back to 22 px.
            x += 2 * (leftBound - x);
            vx = -vx;
        } else if (bounceSides && x > rightBound) {
            x -= 2 * (x - rightBound);
            vx = -vx;
        }
        // Mirrors y across 25 px plus the radius, the highest a centre may go.
        if (bounceTop && y < (25 << 16) + RADIUS) {
            y += 2 * ((25 << 16) + RADIUS - y);
            vy = -vy;
        }
        // These calls may mark the shot to fall (0x100000) or end its flight; the tests below read
        // that.
        GameCanvas.checkCarrierHit(this);
        if (GameCanvas.stageType == 1) {
            GameCanvas.tryCapture(this);
        }
        if (GameCanvas.stageType == 4) {
            GameCanvas.checkFlyerHits(this);
        }
        if ((flags & 0x100000) != 0 && mode < 0) {
            // caught by the creature: it falls
            mode = 0;
            flying = false;
        }
        if (!flying) {
            resolved(1);
            return false;
        }
        if (GameCanvas.hitsEntity(x, y)) {
            // a creature's body: the cluster is pushed along and the shot falls off
            GameCanvas.tutorialHit = true;
            GameCanvas.adjustSlot(GameCanvas.activeSlot, vx >> 1, vy >> 2, vx >> 3, vy >> 3);
            // The shot bounces back at a quarter of its speed: (-vy) >> 2, as unary minus binds
            // first.
            vy = -vy >> 2;
            // The shot was never put in a cluster, so clusterIndex is still -1 and update lets it
            // fall.
            drop(this, 0, false);
            resolved(1);
            return false;
        }
        Actor hit = touching(x, y, this);
        if (hit != null) {
            attach(hit);
            return false;
        }
        // Beyond x -20..260 or y 5..270 the shot leaves with result 0.
        if (y < (5 << 16) || y > (270 << 16) || x < (-20 << 16) || x > (260 << 16)) {
            release(this);
            resolved(0);
            return false;
        }
        return true;
    }

    private static void resolved(int result) {
        // Every resolution counts, a miss included.
        shotResult = result;
        frameDone = true;
        shotCounter++;
    }

    // Sticks the shot to the free cell of hit nearest to it, then pops what matches.
    private void attach(Actor hit) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        // Only sides with no neighbour are tried, with no wall test. The free cell nearest to
        // where the shot is now wins.
        for (int d = 0; d < 6; d++) {
            if (hit.neighbors[d] != null) {
                continue;
            }
            int cx = hit.x + cellX(COLUMNS[d], ROWS[d]);
            int cy = hit.y + cellY(ROWS[d]);
            int dist = pointDistance(x, y, cx, cy);
            if (dist < bestDistance) {
                bestDistance = dist;
                best = d;
            }
        }
        // All six sides are taken: the shot falls with result 0.
        if (best < 0) {
            drop(this, 0, false);
            resolved(0);
            return;
        }
        flying = false;
        GameCanvas.addEntityToSlot(this, hit, best);
        // The shot snaps to the exact cell once addEntityToSlot has set its clusterIndex.
        x = hit.x + cellX(COLUMNS[best], ROWS[best]);
        y = hit.y + cellY(ROWS[best]);
        landed = true;
        comboActive = true;
        resolved(2);
        int slot = clusterIndex;
        // Marks left by an earlier fill are cleared first, or the count would take them in.
        clearMarks();
        int count = GameCanvas.countChainStart(this, 1);
        // With fewer than 3 linked, or no cluster taken, nothing pops and the combo ends.
        if (count < 3 || slot < 0) {
            comboCount = 0;
            dropCount = 0;
            return;
        }
        // the group pops: each bubble bursts in the order the fill reached it
        boundsLeft = boundsTop = Integer.MAX_VALUE;
        boundsRight = boundsBottom = Integer.MIN_VALUE;
        Actor anchor = GameCanvas.clusters[slot].anchor;
        boolean anchorPopped = false;
        for (int i = 0; i < activeCount; i++) {
            Actor a = actors[i];
            if ((a.flags & 0x10000) == 0 || a.clusterIndex != slot) {
                continue;
            }
            a.flags |= 0x20000;
            // Example: a burst delay of 2 and visitIndex 3 give 8 frames. update counts this down
            // only while clusterIndex < 0.
            a.mode = table(burstDelayTable, a.kind, 2) + a.visitIndex * 2;
            // Points are in tens: a table entry of 3 adds 30, and a kind past the table adds 10.
            GameCanvas.addScore(table(popPointsTable, a.kind, 1) * 10);
            boundsLeft = Math.min(boundsLeft, (a.x >> 16) - 9);
            boundsRight = Math.max(boundsRight, (a.x >> 16) + 9);
            boundsTop = Math.min(boundsTop, (a.y >> 16) - 9);
            boundsBottom = Math.max(boundsBottom, (a.y >> 16) + 9);
            anchorPopped |= a == anchor;
        }
        int dropsBefore = GameCanvas.bubblesDropped;
        GameCanvas.clearSlot(slot);
        // The anchor is taken out separately if clearSlot left it in the cluster.
        if (anchorPopped && anchor.clusterIndex == slot) {
            GameCanvas.removeEntity(anchor);
        }
        // The bubbles that clearSlot dropped during this pop.
        dropCount = GameCanvas.bubblesDropped - dropsBefore;
        comboCount++;
        chainCleared = true;
        shotResult = 3;
        wasMoved = true;
        popupTimer = 12;
        GameCanvas.arcadeRowsDone++;
        GameCanvas.pushKey(9);
        if (dropCount > 0) {
            GameCanvas.pushKey(10);
        }
        GameCanvas.pushKey(31);
    }

    // --- the frame ---

    // Moves everything one frame; run first in the game's per-frame update.
    public static void update() {
        // These events last one frame only.
        landed = chainCleared = frameDone = comboActive = false;
        GameCanvas.updateClusterSlots();
        GameCanvas.resolveCollisions();
        for (int i = 0; i < activeCount; i++) {
            Actor a = actors[i];
            if (a.clusterIndex >= 0) {
                Actor anchor = GameCanvas.clusters[a.clusterIndex].anchor;
                // Members follow the anchor: their position is worked out from the grid each
                // frame, so only the anchor's x and y need to move.
                if (anchor != null && anchor != a) {
                    a.x = anchor.x + cellX(a.gridX, a.gridY);
                    a.y = anchor.y + cellY(a.gridY);
                }
            }
            a.screenX = a.x >> 16;
        }
        boolean moving = false;
        // Backwards, because release moves the last bubble in play into the freed index, and that
        // one has already had its step. One step can release more than one bubble, so i may lie
        // past activeCount.
        for (int i = activeCount - 1; i >= 0; i--) {
            if (i >= activeCount) {
                continue;
            }
            Actor a = actors[i];
            if (a.delay > 0 && --a.delay == 0) {
                a.dirty = true;
            }
            if (a.flying) {
                int steps = 4;
                while (steps-- > 0 && a.fly(a.vx >> 2, a.vy >> 2)) {
                }
            } else if ((a.flags & 0x20000) != 0 && a.clusterIndex < 0) {
                moving = true;
                // Mode n bursts on frame n + 1: 2, then 1, then 0 releases it.
                if (a.mode-- <= 0) {
                    GameCanvas.createSprite(burstSheet, 0, a.x >> 16, a.y >> 16, a.kind & 3, 0, 1, true, true,
                            -1, -1, 0);
                    release(a);
                }
            } else if ((a.flags & 0x100000) != 0 && a.clusterIndex < 0) {
                moving = true;
                // Waits mode frames, then falls faster each frame. Below 275 px or beyond the
                // sides it leaves.
                if (a.mode > 0) {
                    a.mode--;
                } else {
                    a.vy += GRAVITY;
                    a.x += a.vx;
                    a.y += a.vy;
                    if (a.y > (275 << 16) || a.x < (-20 << 16) || a.x > (260 << 16)) {
                        release(a);
                    }
                }
            }
        }
        // Only bursting and falling bubbles count here, not a flying shot.
        busy = moving;
        checkBoard();
        if (popupTimer > 0) {
            popupTimer--;
        }
        ticks++;
    }

    // The line, the danger band, a cleared board.
    private static void checkBoard() {
        int line = GameCanvas.limitLineY << 16;
        int lowest = Integer.MIN_VALUE;
        int count = 0;
        Actor escaped = null;
        for (int i = 0; i < activeCount; i++) {
            Actor a = actors[i];
            // Hidden (0x100) and bursting bubbles are not counted.
            if (!a.onBoard() || (a.flags & 0x100) != 0) {
                continue;
            }
            count++;
            if (a.y + RADIUS > lowest) {
                lowest = a.y + RADIUS;
            }
            // Its bottom edge reaches the line. Of several such bubbles, the last in the pool is
            // kept.
            if (a.y + RADIUS >= line) {
                escaped = a;
            }
        }
        GameCanvas.progressPos = 11 + count;
        dangerLevel = count > 0 && lowest > GameCanvas.bandHighY ? 1 : 0;
        GameCanvas.setLimitLineVisible(dangerLevel > 0);
        // loaded and !isMoving keep the board from counting as cleared before load, or while its
        // last bubbles still fall.
        boardCleared = count == 0 && loaded && !isMoving();
        // The status above stays current after the round ends; only the events below stop.
        if (GameCanvas.roundOver) {
            return;
        }
        int type = GameCanvas.stageType;
        if (escaped != null) {
            Actor anchor = GameCanvas.clusters[escaped.clusterIndex].anchor;
            if (type == 1 && anchor != null) {
                GameCanvas.onUnitKilled(anchor);
            } else if ((type == 5 || type == 6) && anchor != null) {
                GameCanvas.onItemRemoved(anchor);
            } else if (type != 1 && type != 5 && type != 6) {
                GameCanvas.pushKey(51);
            }
        }
        if (boardCleared && type == 0 && GameCanvas.playMode != 4) {
            GameCanvas.pushKey(50);
        }
    }

    // --- drawing ---

    private int shownKind() {
        if ((flags & 0x100) != 0) {
            return -1;
        }
        int k = delay > 0 ? prevKind : kind;
        // Hidden bubbles and kinds outside 0 to 41 are not drawn.
        return k >= 0 && k < 42 ? k : -1;
    }

    // Erase pass: the background comes back where a bubble moved, changed or left.
    public static void eraseBubbles() {
        erased = true;
        for (int i = 0; i < goneCount; i += 2) {
            // A 20 x 20 box, as drawBubbles records the top-left at centre - 10.
            GameCanvas.restoreBackgroundRect(goneBoxes[i], goneBoxes[i + 1], 20, 20);
            invalidateArea(goneBoxes[i], goneBoxes[i + 1], 20, 20);
        }
        goneCount = 0;
        for (int i = 0; i < activeCount; i++) {
            Actor a = actors[i];
            // A bubble whose kind or place changed has its old box restored, and bubbles over that
            // box are marked dirty.
            if (a.drawnKind >= 0 && (a.drawnKind != a.shownKind() || a.drawnX != (a.x >> 16) - 10
                    || a.drawnY != (a.y >> 16) - 10)) {
                GameCanvas.restoreBackgroundRect(a.drawnX, a.drawnY, 20, 20);
                invalidateArea(a.drawnX, a.drawnY, 20, 20);
                a.drawnKind = -1;
            }
        }
        // sprites drawn over bubbles are erased and drawn again each frame
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            SpriteInstance s = GameCanvas.sprites[i];
            if (s.width > 0) {
                // Sprite boxes are restored every frame, so bubbles under them are drawn again.
                invalidateArea(s.left, s.top, s.width, s.height);
            }
        }
    }

    // Draw pass: every bubble after a full restore of the playfield, else those that need it.
    public static void drawBubbles() {
        // Without an erase pass before it, nothing is known to be restored, so every bubble is
        // drawn.
        boolean all = !erased || needsRedraw;
        erased = false;
        needsRedraw = false;
        GameCanvas.setClipToPlayfield();
        for (int i = 0; i < activeCount; i++) {
            Actor a = actors[i];
            int k = a.shownKind();
            if (k < 0 || !(all || a.dirty || a.drawnKind < 0)) {
                continue;
            }
            int px = a.x >> 16;
            int py = a.y >> 16;
            // frameTable gives the animation for a kind; a kind past the table uses itself.
            shotSprite.drawAnimFrame(GameCanvas.graphics, table(frameTable, k, k), 0, px, py);
            a.drawnX = px - 10;
            a.drawnY = py - 10;
            a.drawnKind = k;
            a.dirty = false;
        }
    }

    // The background of this pixel rectangle was restored: bubbles over it are drawn again.
    public static void invalidateArea(int px, int py, int w, int h) {
        for (int i = 0; i < activeCount; i++) {
            Actor a = actors[i];
            // Strict overlap: boxes that only share an edge are left alone.
            if (a.drawnKind >= 0 && a.drawnX < px + w && a.drawnX + 20 > px && a.drawnY < py + h
                    && a.drawnY + 20 > py) {
                a.dirty = true;
            }
        }
    }

    // --- loading ---

    public static void load(DataInputStream s) {
        try {
            pendingKind = s.readByte();
            direction = s.readByte();
            int clusters = s.readByte();
            for (int c = 0; c < clusters; c++) {
                // In thousandths: 500, 500 puts the anchor at 120, 130 px. readShort is signed.
                int ax = s.readShort() * 240 / 1000;
                int ay = s.readShort() * 260 / 1000;
                int n = s.readInt();
                for (int i = 0; i < n; i++) {
                    int gx = s.readByte();
                    int gy = s.readByte();
                    int kind = s.readByte();
                    int flags = s.readShort();
                    Actor a = obtain();
                    // Only the anchor is placed here; addEntityToSlot and update place the rest
                    // from gx and gy.
                    if (i == 0) {
                        a.flags |= 0x8000;
                        a.setPosition(ax, ay);
                    }
                    a.kind = kind;
                    GameCanvas.addEntityToSlot(a, c, gx, gy);
                    // Flags from the stream are added after addEntityToSlot, on top of any it set.
                    a.flags |= flags;
                    // Runs after kind is set, so prevKind matches it.
                    a.reset();
                    a.activate();
                }
            }
        } catch (Exception e) {
        }
        // A short or broken block keeps the bubbles read so far, and the rest of load still runs.
        GameCanvas.memberBaseline = GameCanvas.totalMembers;
        GameCanvas.progressRange = Math.max(1, GameCanvas.totalMembers);
        setBounds();
        loaded = true;
        needsRedraw = true;
    }

    private static void setBounds() {
        // stageParams[4] is measured from the left of the 240 px field and [5] from the right; a
        // centre stays one radius further in. A margin of 8 gives 17.5 px.
        leftBound = (GameCanvas.stageParams[4] << 16) + RADIUS;
        rightBound = ((240 - GameCanvas.stageParams[5]) << 16) - RADIUS;
    }

    // Once per stage, after the board and the stage's own data are read.
    public static void finishLoading() {
        setBounds();
        loaded = true;
        shotCounter = 0;
        comboCount = 0;
        ticks = 0;
        // Kept at least 1, as load does.
        if (GameCanvas.progressRange == 0) {
            GameCanvas.progressRange = 1;
        }
        needsRedraw = true;
    }

    // Stage option bit 0: the top edge bounces shots (ceiling) as the side walls do (sides).
    public static void setBounces(boolean ceiling, boolean sides) {
        bounceTop = ceiling;
        bounceSides = sides;
    }
}
