import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean running = false;
    public static GloftBUBA midlet;
    public static Thread gameThread;
    public static Graphics graphics;
    public static long lastFrameTime;
    public static int frameCount;
    public static int[] levels;
    public static byte[][][] frameCache;
    public static byte[][][] tileData;
    public static Sprite panels[] = new Sprite[3];
    public static int level;
    public static boolean paused;
    public static byte[] saveBuffer;
    public static int menuIndex;
    public static int highlight;
    public static int subState;
    public static boolean paused2;
    public static int inputMode;
    public static int poppedCount;
    public static int droppedCount;
    public static int score;
    public static int screenMode;
    public static int highScore;
    public static int lives;
    public static int stageIndex;
    public static int menuTimer;
    public static int transitionTimer;
    public static int loadStep;
    public static Sprite hudSprite;
    public static int scrollOffset;
    public static int tick = 0;
    public static int[] rectBuffer = new int[4];
    public static int bonusPoints;
    public static int linkSerial;
    public static GroupSlot[] clusters = new GroupSlot[5];
    public static byte[][] linkMatrix = new byte[5][5];
    public static int activeSlot;

    // Trigger table: action to post, flags (bit 0 = fire once), required set/clear condition bits,
    // required rising/falling condition bits, and the processing order.
    public static int[] triggerActions = new int[50];
    public static int[] triggerFlags = new int[50];
    public static int[] triggerRequireSet = new int[50];
    public static int[] triggerRequireClear = new int[50];
    public static int[] triggerRising = new int[50];
    public static int[] triggerFalling = new int[50];
    public static int[] triggerOrder = new int[50];
    public static int triggerCount;
    public static int conditionFlags;
    public static int risingFlags;
    public static int fallingFlags;
    public static int previousFlags;

    public static int hudX;
    public static int hudY;
    public static int altHudY;
    public static int aiState;
    public static int cursorRow;
    public static int aimLimit;
    public static int lockState;
    public static int shotSpeed;
    public static int shotCount;
    public static int fireState;
    public static int savedFireState;
    public static int savedColor;
    public static int savedNextColor;
    public static int currentColor;
    public static int nextColor;
    public static Sprite bgSprite2;
    public static int animLimit;
    public static SpriteAnim currentEntry;
    public static SpriteAnim bossSprite;
    public static SpriteAnim buttonB;
    public static int avatarIndex;
    public static int aimTime;
    public static byte[] keyBuffer = new byte[21];
    public static int fireDelay;
    public static int hudWidth;
    public static int clickStreak;
    public static int hintTimer;
    public static short[] brightnessTable;
    public static short[] clipShape;
    public static boolean scrollUp;
    public static int scrollTarget;
    public static boolean busy;
    public static Sprite arrowSprite;
    public static SpriteAnim activePanel2;
    public static int bodyOffset;
    public static Sprite effectSprite;
    public static short[][] frames = new short[2][15];
    public static byte[] keyFlags = new byte[2];
    public static int[] levelParams = new int[10];
    public static int drawScore;
    public static int activeRows;
    public static int dropFlag;
    public static int clipX;
    public static int cameraX3;
    public static int cameraY5;
    public static int releaseX;
    public static int releaseY;
    public static int aimX;
    public static int aimY;
    public static long lastTickA;
    public static long lastTickB;

    // Flood-fills from le, marking each visited actor; mode 1 only follows same-colored, unblocked links.
    private static int countChainLinks(Actor le, int i, int depth) {
        // Marking before recursing keeps the walk from looping, because the neighbor test skips
        // any actor with 0x10000 or 0x20000 set; these marks are not cleared here, so a later walk
        // over the same actors skips them unless they are cleared first.
        le.flags |= 0x10000;
        le.visitIndex = linkSerial++;
        int count = 1;
        // Each actor has six neighbor slots, one per hex side.
        for (int idx = 0; idx < 6; idx++) {
            Actor neighbor = le.neighbors[idx];
            if (neighbor == null || (neighbor.flags & 0x30000) != 0) continue;
            switch (i) {
                case 0:
                    // Mode 0 ignores color and follows every neighbor without 0x20000.
                    if ((neighbor.flags & 0x20000) == 0) count += countChainLinks(neighbor, 0, depth + 1);
                    break;

                case 1:
                    if (neighbor.color != le.color) break;
                    // In mode 1 both sides of the shared edge must be open, checked from each
                    // actor's own side index via oppositeSide, so a block on either bubble breaks
                    // the chain.
                    if (!neighbor.isSideBlocked(Actor.oppositeSide[idx]) && !le.isSideBlocked(idx)) count += countChainLinks(neighbor, 1, depth + 1);
                    break;
            }
        }
        return count;
    }

    public static final int countChainStart(Actor le, int i) {
        // linkSerial restarts at zero for every walk, so visitIndex numbers the actors of one
        // chain in visiting order starting from the root.
        linkSerial = 0;
        return countChainLinks(le, i, 0);
    }

    public static final void drawSprites() {
        for (int idx = 0; idx < 5; idx++) {
            GroupSlot slot = clusters[idx];
            if (slot.count > 0) clipAndHud(slot.rectX, slot.rectY, slot.rectW, slot.rectH);

        }
    }

    /**
     * Two passes: the first finds which clusters are near each other and records it in linkMatrix,
     * the second tests the member actors only for pairs the first pass flagged, and pushes apart
     * the first colliding pair found for each.
     */
    public static final boolean resolveCollisions() {
        int active = countActiveSlots();
        // With fewer than two occupied slots there is nothing to collide.
        if (active < 2) return false;
        for (int a = 0; a < 5; a++)
            for (int b = 0; b < 5; b++) linkMatrix[a][b] = 0;
        int count = 0;
        // Bounding boxes are padded by 0x90000 on every side, which is 9 in the 16.16 fixed point
        // used for positions.
        int i3 = 0x90000;
        // Slot 0 is never the outer index; it is still compared as the inner index j, so every
        // unordered pair is visited once.
        for (int i = 5; --i > 0;) {
            GroupSlot slot1 = clusters[i];
            if (slot1.count <= 0) continue;
            Actor status1 = slot1.anchor;
            int s1_x1 = slot1.minX + status1.x - i3;
            int s1_x2 = slot1.maxX + status1.x + i3;
            int s1_y1 = slot1.minY + status1.y - i3;
            int s1_y2 = slot1.maxY + status1.y + i3;
            for (int j = i; --j >= 0;) {
                GroupSlot slot2 = clusters[j];
                if (slot2.count <= 0 || linkMatrix[i][j] != 0) continue;
                Actor status2 = slot2.anchor;
                int s2_x1 = slot2.minX + status2.x - i3;
                int s2_x2 = slot2.maxX + status2.x + i3;
                int s2_y1 = slot2.minY + status2.y - i3;
                int s2_y2 = slot2.maxY + status2.y + i3;
                if (rectsOverlap(s1_x1, s1_x2, s1_y1, s1_y2, s2_x1, s2_x2, s2_y1, s2_y2)) {
                    // Bit 1 marks overlapping cluster boxes; the diagonal entry records that the
                    // slot takes part in any contact at all.
                    linkMatrix[i][j] |= 1;
                    linkMatrix[i][i] |= 1;
                    linkMatrix[j][i] |= 1;
                    linkMatrix[j][j] |= 1;
                    count++;
                }
                // This box spans 12 units either side of the anchor and 40 units above it, the
                // anchor's own body area; bit 4 on row i and bit 2 on row j mean cluster j reaches
                // into cluster i's anchor area.
                if (rectsOverlap(status1.x - 786432, status1.x + 786432, status1.y - 2621440, status1.y, s2_x1, s2_x2, s2_y1, s2_y2)) {
                    linkMatrix[i][j] |= 4;
                    linkMatrix[i][i] |= 4;
                    linkMatrix[j][i] |= 2;
                    linkMatrix[j][j] |= 2;
                    count++;
                }
                if (rectsOverlap(status2.x - 786432, status2.x + 786432, status2.y - 2621440, status2.y, s1_x1, s1_x2, s1_y1, s1_y2)) {
                    linkMatrix[i][j] |= 2;
                    linkMatrix[i][i] |= 2;
                    linkMatrix[j][i] |= 4;
                    linkMatrix[j][j] |= 4;
                    count++;
                }
            }

        }

        if (count <= 0) return false;
        int processed = 0;
        for (int y = 5; --y > 0;) {
            GroupSlot slot1 = clusters[y];
            // A zero diagonal means the first pass found no contact for this slot.
            if (slot1.count <= 0 || linkMatrix[y][y] == 0) continue;
            Actor status1 = slot1.anchor;
            int s1_x1 = status1.x - 786432 - i3;
            int s1_y1 = status1.y - 2621440 - i3;
            int s1_x2 = status1.x + 786432 + i3;
            int s1_y2 = status1.y;
            for (int h = y; --h >= 0;) {
                GroupSlot slot2 = clusters[h];
                byte flags1 = linkMatrix[y][h];
                byte flags2 = linkMatrix[h][y];
                if (slot2.count <= 0 || flags1 == 0) continue;
                // flags1 bit 4 means slot2 touched slot1's anchor area, so slot2's members are
                // checked against slot1's anchor box; flags2 bit 4 is the reverse.
                boolean check_s1_in_s2 = (flags1 & 4) > 0;
                boolean check_s2_in_s1 = (flags2 & 4) > 0;
                boolean check_center = (flags1 & 1) > 0;
                boolean didCollide = false;
                Actor s1_grid[] = slot1.members;
                Actor s2_grid[] = slot2.members;
                Actor status2 = slot2.anchor;
                int s2_x1 = status2.x - 786432 - i3;
                int s2_y1 = status2.y - 2621440 - i3;
                int s2_x2 = status2.x + 786432 + i3;
                int s2_y2 = status2.y;
                for (int m = slot1.count - 1; m >= 0 && !didCollide; m--) {
                    Actor actor1 = s1_grid[m];
                    if (check_s2_in_s1 && actor1.x >= s2_x1 && actor1.x <= s2_x2 && actor1.y >= s2_y1 && actor1.y <= s2_y2) {

                        // 0x400000 marks an actor that took part in a separation this frame.
                        actor1.flags |= 0x400000;
                        processed++;
                        didCollide = true;
                        // After one hit the pair is done for this frame, since didCollide ends
                        // both member loops.
                        separatePair(y, h, status2.x - actor1.x, status2.y - actor1.y);

                    }
                    for (int n = slot2.count - 1; n >= 0 && !didCollide; n--) {
                        Actor actor2 = s2_grid[n];
                        if (check_s1_in_s2 && actor2.x >= s1_x1 && actor2.x <= s1_x2 && actor2.y >= s1_y1 && actor2.y <= s1_y2) {
                            actor2.flags |= 0x400000;
                            processed++;
                            didCollide = true;
                            separatePair(y, h, actor2.x - status1.x, actor2.y - status1.y);

                        }
                        // Two members collide only within 25 units (1638400) of each other and
                        // inside a 20-unit box; the box keeps the distance test to nearby pairs.
                        if (check_center && Actor.distance(actor1, actor2) < 1638400 && actor2.x >= actor1.x - 1310720 && actor2.x <= actor1.x + 1310720 && actor2.y >= actor1.y - 1310720 && actor2.y <= actor1.y + 1310720) {
                            actor1.flags |= 0x400000;
                            actor2.flags |= 0x400000;
                            processed++;
                            didCollide = true;
                            separatePair(y, h, actor2.x - actor1.x, actor2.y - actor1.y);

                        }
                    }

                }

            }

        }

        return processed > 0;
    }

    private static boolean rectsOverlap(int s1_x1, int s1_x2, int s1_y1, int s1_y2, int s2_x1, int s2_x2, int s2_y1, int s2_y2) {
        if (s1_x2 >= s2_x1 && s1_x1 <= s2_x2 && s1_y2 >= s2_y1 && s1_y1 <= s2_y2) return true;
        else return false;
    }

    /**
     * Pushes the two clusters apart along the contact direction and stops both anchors.
     */
    private static void separatePair(int a, int b, int dx, int dy) {
        int angle = atan2(dy, dx);
        int off_x = cos(angle);
        int off_y = sin(angle);
        // The offset uses sin for x and cos for y, then doubles it, so the push is twice the unit
        // vector with its axes swapped as the code stands.
        int off_nx = off_y << 1;
        int off_ny = off_x << 1;
        GroupSlot slot1;
        (slot1 = clusters[a]).anchor.vx = 0;
        slot1.anchor.vy = 0;
        // adjustSlotPosition takes the slot origin, hence the anchor position minus the slot
        // offset.
        adjustSlotPosition(a, slot1.anchor.x - slot1.offsetX - off_nx, slot1.anchor.y - slot1.offsetY - off_ny);

        GroupSlot slot2;
        (slot2 = clusters[b]).anchor.vx = 0;
        slot2.anchor.vy = 0;
        adjustSlotPosition(b, slot2.anchor.x - slot2.offsetX + off_nx, slot2.anchor.y - slot2.offsetY + off_ny);

    }

    public static final boolean hitsEntity(int posX, int posY) {
        for (int itr = 0; itr < 5; itr++) {
            GroupSlot slot;
            if ((slot = clusters[itr]).count <= 0) continue;
            Actor u = slot.anchor;
            // The hit point is tested against a circle of radius 20 centered 40 units above the
            // anchor, the same body height used in collision.
            if (Actor.pointDistance(posX, posY, u.x, u.y - 2621440) < 1310720) {
                activeSlot = itr;
                return true;
            }
        }

        return false;
    }

    private static void resetTriggers() {
        previousFlags = 0;
        // Starting from -1 makes every bit that is clear on the first update count as falling.
        conditionFlags = -1;
        risingFlags = 0;
        fallingFlags = 0;
        // The order table is reset to identity; removeTrigger swaps entries, so this undoes
        // earlier removals.
        for (int i = 0; i < 50; i++) triggerOrder[i] = i;
    }

    private static void loadTriggers(DataInputStream stream) {
        triggerCount = 0;
        try {
            int count = stream.readInt();
            // At most 50 records are read, but repeat can add copies; addTrigger drops any beyond
            // 50.
            if (count >= 50) count = 50;
            while (count-- > 0) {
                int flags = stream.readInt();
                int repeat = stream.readInt();
                int requireSet = stream.readInt();
                int requireClear = stream.readInt();
                int rising = stream.readInt();
                int falling = stream.readInt();
                int action = stream.readInt();
                while (repeat-- > 0) addTrigger(action, flags, requireSet, requireClear, rising, falling);
            }
        } catch (Exception ex) {}
        // This sets previousFlags from the initial state, so the first runTriggers only sees edges
        // that happen after loading.
        updateConditionFlags();
    }

    private static void runTriggers() {
        // Edges are cleared once per frame, then collected again by every update in this pass, so
        // an action posted by one trigger can raise edges for later triggers in the same frame.
        risingFlags = 0;
        fallingFlags = 0;
        updateConditionFlags();
        int i = 0;
        while (i < triggerCount) {
            int slot = triggerOrder[i];
            int flags = triggerFlags[slot];
            int requireSet = triggerRequireSet[slot];
            int requireClear = triggerRequireClear[slot];
            int rising = triggerRising[slot];
            int falling = triggerFalling[slot];
            // A trigger fires when all requireSet bits are set, all requireClear bits are clear,
            // and every required rising and falling edge happened this frame; zero masks are
            // always met.
            if ((conditionFlags & requireSet) == requireSet && (~conditionFlags & requireClear) == requireClear && (risingFlags & rising) == rising && (fallingFlags & falling) == falling) {
                pushKey(triggerActions[slot]);
                // one-shot triggers are swapped out, so the same index is examined again
                if ((flags & 1) != 0) removeTrigger(i);
                else i++;
                updateConditionFlags();
                continue;
            }
            i++;
        }
    }

    private static void addTrigger(int action, int flags, int requireSet, int requireClear, int rising, int falling) {
        if (triggerCount >= 50) return;
        triggerActions[triggerCount] = action;
        triggerFlags[triggerCount] = flags;
        triggerRequireSet[triggerCount] = requireSet;
        triggerRequireClear[triggerCount] = requireClear;
        triggerRising[triggerCount] = rising;
        triggerFalling[triggerCount] = falling;
        triggerCount++;
    }

    /**
     * Removal swaps the order entry with the last active one, so the order changes; the data
     * arrays keep their slots.
     */
    private static void removeTrigger(int index) {
        if (index >= triggerCount) return;
        triggerCount--;
        int tmp = triggerOrder[triggerCount];
        triggerOrder[triggerCount] = triggerOrder[index];
        triggerOrder[index] = tmp;
    }

    private static void updateConditionFlags() {
        previousFlags = conditionFlags;
        conditionFlags = 0;
        if (inputMode == 1) conditionFlags |= 1;
        if (isGoalMet()) conditionFlags |= 2;
        if (isDanger()) conditionFlags |= 4;
        if (Actor.landed) conditionFlags |= 8;
        int interval = levelParams[1];
        short ticks;
        // Bit 0x10 is set on each tick that is a whole multiple of levelParams[1], for example
        // ticks 30, 60 and 90 with an interval of 30; an interval of zero would throw here once
        // ticks is positive.
        if (Actor.activeShot != null && Actor.activeShot.clusterIndex >= 0 && (ticks = clusters[Actor.activeShot.clusterIndex].ticks) > 0 && ticks % interval == 0) conditionFlags |= 0x10;
        if (Actor.chainCleared) conditionFlags |= 0x20;
        if (Actor.shotResult == 1) conditionFlags |= 0x40;
        if (aimTime > levelParams[2]) conditionFlags |= 0x80;
        if (aimTime > levelParams[3]) conditionFlags |= 0x100;
        if (levelParams[6] > 0) {
            if (poppedCount > levelParams[6]) conditionFlags |= 0x200;
            // 0x400 holds for every multiple, for example 10, 20 and 30 pops with a step of 10;
            // the zero check keeps the divisor safe.
            if (poppedCount > 0 && poppedCount % levelParams[6] == 0) conditionFlags |= 0x400;
        }
        if (levelParams[7] > 0) {
            if (droppedCount > levelParams[7]) conditionFlags |= 0x800;
            if (droppedCount > 0 && droppedCount % levelParams[7] == 0) conditionFlags |= 0x1000;
        }
        // Rising bits are set now and were clear before; falling bits are the opposite. Both
        // accumulate with OR until runTriggers clears them.
        risingFlags |= (previousFlags ^ conditionFlags) & conditionFlags;
        fallingFlags |= (previousFlags ^ conditionFlags) & previousFlags;
    }

    private static void initHud() {
        hudX = 120;
        aimLimit = 14352384;
        bgSprite2 = getSprite(163);
        animLimit = 51;
        loadBackground();
    }


    private static void initLevel() {
        hudY = 260;
        hudWidth = hudY - 52;
        aiState = 0;
        cursorRow = 0;
        lockState = 0;
        shotSpeed = 25;
        shotCount = 0;
        Sprite tmp = getSprite(164);

        buttonB = createSpriteSimple(tmp, 0, 0, 0, 0, 2, 2, true);
        setSpriteFlag(buttonB, true);
        bossSprite = createSpriteSimple(tmp, 0, 0, 0, 0, 2, 2, true);
        setSpriteFlag(bossSprite, true);

        currentEntry = createSpriteSimple(bgSprite2, 0, hudX, hudY - 26, 0, 2, 2, true);
        showSprite(currentEntry);
        fireState = -1;
        nextColor = nextTile();
        resetSpawns();
        aimTime = 0;
        clickStreak = 0;
        initBubbles();

    }

    private static void updateGameFrame() {
        hudWidth = hudY - 52;
        cursorRow = aiState;
        boolean b;
        if (screenMode == 4) b = false;
        else b = true;
        int x, y;
        if (consumePressed()) {
            y = cameraY5 - ((dropFlag <= 0 ? hudY : altHudY) - 26);
            x = cameraX3 - hudX;
            // The angle is taken only when the touch is at or above the launcher; 768 minus the
            // atan2 result is shifted to 16.16 to give the aim angle.
            if (y <= 0) scrollTarget = 768 - atan2(y, x) << 16;

        } else if (consumeDragged()) {
            y = aimY - ((dropFlag <= 0 ? hudY : altHudY) - 26);
            x = aimX - hudX;
            if (y <= 0) scrollTarget = 768 - atan2(y, x) << 16;

        }
        if (hasKeyHeld(2064)) {
            if (lockState < 0) lockState = 0;
            else {
                // lockState is the aim speed: each held frame adds 0x48000, which is 4.5, up to a
                // limit of 150 either way, and reversing direction first resets it to zero.
                lockState += 0x48000;
                if (lockState > 0x960000) lockState = 0x960000;
            }
            scrollTarget = aiState + lockState;
        } else if (hasKeyHeld(8256)) {
            if (lockState > 0) lockState = 0;
            else {
                lockState -= 0x48000;
                if (lockState < 0xff6a0000) lockState = 0xff6a0000;
            }
            scrollTarget = aiState + lockState;
        } else {
            if (scrollTarget < aiState) {
                if (lockState <= 0) {
                    lockState -= 0x48000;
                    if (lockState < 0xff6a0000) lockState = 0xff6a0000;
                } else lockState = 0;
            } else if (scrollTarget > aiState) {
                if (lockState < 0) lockState = 0;
                else {
                    lockState += 0x48000;
                    if (lockState > 0x960000) lockState = 0x960000;
                }
            } else lockState = 0;
        }
        aiState += lockState;
        // The aim is clamped to about plus or minus 219 degrees times 16.16, from aimLimit.
        if (aiState > aimLimit) scrollTarget = aiState = aimLimit;
        if (aiState < -aimLimit) scrollTarget = aiState = -aimLimit;
        // snap to the target once this step has passed it
        if (scrollTarget < aiState && scrollTarget > aiState - lockState || scrollTarget > aiState && scrollTarget < aiState - lockState)
            aiState = scrollTarget;
        int m, n, baseX, baseY;
        if (consumeReleased()) {
            m = releaseY - ((dropFlag <= 0 ? hudY : altHudY) - 26);
            n = 768 - atan2(m, releaseX - hudX) << 16;
            // A quick tap, under 300 ms, near the current aim, within 12 units, fires the shot.
            if (m <= 0 && (lastTickB - lastTickA < 300L)) {
                if (n > aiState - 0xc0000 && n < aiState + 0xc0000) pushKey(37);
            }
            baseY = (dropFlag <= 0 ? hudY : altHudY) - 26;
            baseX = hudX;
            Actor.shotSprite.getFrameRect(rectBuffer, 0, 0, baseX << 8, baseY << 8, 0, 0, 0);
            int[] box = new int[]{rectBuffer[0] >> 8, rectBuffer[1] >> 8, rectBuffer[2] - rectBuffer[0] >> 8, rectBuffer[3] - rectBuffer[1] >> 8};
            if (isReleasedInBox(box[0], box[1], box[2], box[3])) pushKey(37);
        }
        // pick the launcher frame that matches the aim angle
        if (cursorRow != aiState) {
            // Maps the angle to a frame: negative aims use frames from 0 upward and positive aims
            // start at 26, clamped to the last frame.
            if (aiState <= 0) m = -aiState * (animLimit >> 1) / 219 >> 16;
            else if ((m = 26 + (aiState * (animLimit >> 1) / 219 >> 16)) >= animLimit) m = animLimit - 1;
            setSpritePos(currentEntry, 0, m);

        }

        if (consumeKey(40)) {
            if (fireState != 5) savedFireState = fireState;
            fireState = 5;

        } else if (consumeKey(38)) {
            scrollUp = true;

        } else if (consumeKey(39)) {
            scrollUp = false;
            if (fireState == 5) fireState = savedFireState;
        }
        if (fireState != 5) {
            if ((n = findKey(brightnessTable, brightnessTable.length)) >= 0) showPanelLeft(clipShape[n]);
            if (avatarIndex > 0) {
                // the next bubble moves into the launcher along an arc
                int progress = (avatarIndex << 16) / 4;
                int bubbleX = hudX + (30 * progress >> 16);
                int bubbleY = hudY + (2 * progress >> 16);
                int arcY = bubbleY - (cos(progress * 512 >> 16) * 20 >> 16);
                setSpritePosition(bossSprite, bubbleX, arcY - 26);
                int nextX = hudX + 30;
                int nextY = hudY + 2 + 6 * avatarIndex / 4;
                setSpritePosition(buttonB, nextX, nextY - 26);
                avatarIndex--;
                if (screenMode == 3 && avatarIndex == 0 && activeRows < 11) {
                    activeRows = activeRows + drawScore;
                    if (activeRows > 11) activeRows = 11;
                }
            } else {
                setSpritePosition(bossSprite, hudX, hudY - 26);
                setSpritePosition(buttonB, hudX + 30, hudY + 2 - 26);
            }
            setSpritePosition(currentEntry, hudX, hudY - 26);
            hintTimer--;
            if (hintTimer == 0) setSprite(activePanel2, bodyOffset, 2, true, -1, -1, 0);
        }
        int mask;
        boolean hintActive;
        switch (fireState) {
            case 0:
                setSpriteFlag(bossSprite, true);
                setSpriteFlag(buttonB, true);
                // busy is set only while no hint is shown.
                busy = (hintActive = hintTimer > 0) == false;
                if (!hintActive && !scrollUp && (hasKeyDown(262176) || consumeKey(37))) {
                    if ((!b && Actor.isBusy()) || (screenMode == 4 && (Actor.isLocked() || clipX == 2))) break;
                    // Shots fired within 8 frames of the last count toward clickStreak; two in a
                    // row show the hint for 3 seconds.
                    if (aimTime < 8) clickStreak += 1;
                    else clickStreak = 0;
                    drawHud();
                    aimTime = 0;
                    fireState = 1;
                    fireDelay = 8;
                    scrollTarget = aiState;
                } else {
                    if (highlight == 2 || screenMode == 4 || highlight == 4 || (mask = Actor.colorMask()) <= 0) break;
                    savedColor = currentColor;
                    savedNextColor = nextColor;
                    // replace colors that are no longer on the board
                    if (currentColor < 8) {
                        // A color not in the board mask is replaced; values of 8 or more are not
                        // board colors and are kept.
                        if ((1 << currentColor & mask) == 0) showPanelLeft(nextTile());

                    }
                    if (nextColor < 8) {
                        if ((1 << nextColor & mask) == 0) showPanelRight(nextTile());

                    }
                }
                break;

            case 1:
                busy = false;
                // The shot leaves on key 25 or after fireDelay runs out, 8 frames after the press.
                if (consumeKey(25) || fireDelay < 0) {
                    shotCount++;
                    Actor ref = Actor.spawnShot();
                    if (ref != null) {
                        int startY = dropFlag <= 0 ? hudY : altHudY;
                        ref.setPosition(hudX, startY - 26);
                        // The shot direction adds 512 to the integer angle before taking cos and
                        // sin, then scales by shotSpeed.
                        ref.vx = cos((aiState >> 16) + 512);
                        ref.vy = sin((aiState >> 16) + 512);
                        ref.vx *= shotSpeed;
                        ref.vy *= shotSpeed;
                        ref.color = currentColor;
                    }
                    fireState = 2;
                    if (clickStreak >= 2) {
                        clickStreak = 0;
                        hintTimer = msToFrames(3000);
                    }
                }
                break;

            case 2:
                busy = false;
                resetSpawns();
                fireState = 3;
                break;

            case 3:
                busy = false;
                if (b || avatarIndex <= 0) fireState = 0;
                break;

            case 4:
                busy = false;
                if (consumeKey(48) || fireDelay < 0) {
                    currentColor = savedColor;
                    setSpriteAnim(bossSprite, currentColor, 2);
                    nextColor = savedNextColor;
                    setSpriteAnim(buttonB, nextColor, 2);
                }
                if (consumeKey(49) || fireDelay < 0) fireState = 0;
                break;

            case 5:
                busy = false;
                if (consumeKey(41)) fireState = savedFireState;
                break;

            case 6:
                busy = false;
                break;
        }
        if (!paused2) aimTime++;
        fireDelay--;
        updateBubbles();
    }

    public static final int pickRandomIndex() {
        int mask = Actor.colorMask();
        // Picks one board color uniformly among those present; an empty board falls back to any of
        // 8 colors.
        if (mask > 0) return nthSetBitIndex(mask, randomInt(bitCount(mask)) + 1);
        else return randomInt(8);

    }
}
