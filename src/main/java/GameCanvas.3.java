import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static boolean running = false;
    public static GloftBUBA midlet;
    public static Graphics g;
    public static int frameCount;
    public static long lastFrameTime;
    public static int elapsed;
    public static int[] colorBuffer;
    public static int[] alphaBuffer;
    public static int level;
    public static int subLevel;
    public static byte difficulty;
    public static byte[] levelRow;
    public static int menuIndex;
    public static int menuCount;
    public static int cursorX;
    public static int cursorY;
    public static int screenState;
    public static int score;
    public static int highScore;
    public static boolean paused;
    public static int shotCount;
    public static int comboCount;
    public static int bonus;
    public static int screenMode;
    public static int ballsLeft;
    public static int ballsMax;
    public static int spriteCount;
    public static Sprite[] sprites = new Sprite[60];
    public static int[] bounds = new int[4];
    public static int checkpoint;
    public static int columnCount;
    public static int rowIndex;
    public static int columnIndex;
    public static int highThreshold;
    public static int goalCount;
    public static SpriteSheet templateSprite;
    public static int cameraX;
    public static int markerY;
    public static GroupSlot[] clusters = new GroupSlot[5];
    public static int countdown;
    public static int[] thresholds = new int[10];
    public static Sprite[] blockers = new Sprite[3];
    public static boolean hitRight;
    public static boolean hitTop;

    private static void setSpritePosition(Sprite sprite, int x, int y) {
        if (sprite == null) {
            return;
        }
        sprite.x = (short)x;
        sprite.y = (short)y;
    }

    private static void moveSprite(Sprite sprite, int dx, int dy) {
        if (sprite == null) {
            return;
        }
        sprite.x = (short)(sprite.x + dx);
        sprite.y = (short)(sprite.y + dy);
    }

    private static void setSpriteState(Sprite sprite, int palette) {
        if (sprite == null) {
            return;
        }
        sprite.paletteIndex = (byte)palette;
    }

    /**
     * Swaps with the last live entry rather than shifting, so order is not preserved. The Sprite
     * object stays in the array for reuse. Callers iterating forward must not advance the index
     * after a removal.
     */
    private static void removeSprite(int index) {
        if (GameCanvas.spriteCount > 0) {
            --GameCanvas.spriteCount;
            Sprite sprite = sprites[index];
            sprites[index] = sprites[GameCanvas.spriteCount];
            sprites[GameCanvas.spriteCount] = sprite;
            sprite.data = null;
        }
    }

    private static void updateSpriteAnimation(Sprite s) {
        // Flag 4 means the animation is frozen on its last frame. Flag 8 means it has finished.
        // Flag 16 marks the sprite for removal on the next group update.
        if (s == null || (s.flags & 4) != 0) {
            return;
        }
        boolean finished = (s.flags & 8) != 0;
        if (finished) {
            s.flags |= 16;
        }
        SpriteSheet sheet = s.data;
        if (sheet == null || finished) {
            return;
        }
        int steps = 1;
        while (steps > 0) {
            byte ticks = (byte)(s.frameTicks - 1);
            s.frameTicks = ticks;
            if (ticks <= 0) {
                byte anim = s.frame;
                int next = s.frameIndex + 1;
                int count = sheet.getFrameCount(anim);
                // Flag 32 means the frame changed and forces a redraw in renderSpriteGroup, which
                // clears it again.
                s.flags |= 32;
                if (next >= count) {
                    // State 1 plays once, then switches to the queued animation or finishes. State
                    // 2 loops. State 3 holds on its last frame.
                    switch (s.state) {
                        case 1: {
                            if (s.nextFrame != -1) {
                                byte queued = s.nextFrame;
                                s.frame = queued;
                                s.state = s.nextState;
                                s.nextFrame = -1;
                                next = 0;
                                s.frameTicks = (byte)sheet.getFrameDuration(queued, 0);
                                break;
                            }
                            s.flags = (byte)(s.flags | 8);
                            GameCanvas.queueEvent(s.eventId);
                            break;
                        }
                        case 2: {
                            next = 0;
                            s.frameTicks = (byte)sheet.getFrameDuration(anim, 0);
                            GameCanvas.queueEvent(s.eventId);
                            break;
                        }
                        case 3: {
                            next = count - 1;
                            s.frameTicks = (byte)sheet.getFrameDuration(anim, next);
                            s.flags = (byte)(s.flags | 4);
                            GameCanvas.queueEvent(s.eventId);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    s.frameIndex = (byte)next;
                } else {
                    // per-frame flags trigger the sprite's two extra events
                    byte frameFlags = sheet.frameData[(sheet.frameOffsets[anim] + next) * 5 + 4];
                    if ((frameFlags & 0x10) != 0) {
                        GameCanvas.queueEvent(s.eventIdA);
                    }
                    if ((frameFlags & 0x20) != 0) {
                        GameCanvas.queueEvent(s.eventIdB);
                    }
                    s.frameIndex = (byte)next;
                    s.frameTicks = (byte)sheet.getFrameDuration(anim, next);
                }
            }
            // steps starts at 1, so the loop body always runs exactly once.
            if (--steps > 0 && (s.flags & 0xC) != 0) {
                break;
            }
        }
    }

    private static void updateAllSprites() {
        GameCanvas.updateSpriteGroup(-1);
    }

    private static void updateSpriteGroup(int group) {
        int index = 0;
        // The sweep of finished sprites runs before the updates so that removed slots are not
        // animated. The index stays put after a removal because a new sprite has been swapped into
        // it.
        while (index < GameCanvas.spriteCount) {
            if ((sprites[index].flags & 0x10) != 0) {
                GameCanvas.removeSprite(index);
                continue;
            }
            ++index;
        }
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            Sprite sprite = sprites[i];
            if (group != -1 && group != sprite.group) continue;
            GameCanvas.updateSpriteAnimation(sprite);
        }
    }

    private static void renderAllSprites() {
        GameCanvas.renderSpriteGroup(-1);
    }

    private static void renderSpriteGroup(int group) {
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            Sprite sprite = sprites[i];
            if (group != -1 && group != sprite.group) continue;
            if ((sprite.flags & 1) != 0 && sprite.extentX > 0) {
                short drawX = sprite.offsetX;
                short drawY = sprite.offsetY;
                // Redraws only when the frame changed, the sprite moved since the last refresh, or
                // the sprite has finished.
                if ((sprite.flags & 0x20) != 0 || sprite.y != sprite.lastY || sprite.x != sprite.lastX || (sprite.flags & 8) != 0) {
                    GameCanvas.adjustSpriteDraw(drawX, drawY, sprite.extentX, sprite.extentY, (sprite.flags & 2) != 0);
                }
            }
            sprite.flags = (byte)(sprite.flags & 0xFFFFFFDF);
        }
    }

    private static void refreshSpriteGroup(int group) {
        GameCanvas.refreshGroup(group, true);
    }

    private static void refreshGroup(int targetGroup, boolean clearClip) {
        if (clearClip) {
            GameCanvas.setClipToPlayfield();
        }
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            Sprite sprite = sprites[i];
            if (sprite.group != targetGroup) continue;
            SpriteSheet sheet = sprite.data;
            // Sprites that are finished, hidden (flag 0x40 clear), or have no sheet get a zero
            // extent, so renderSpriteGroup skips them.
            if (sheet == null || (sprite.flags & 8) != 0 || (sprite.flags & 0x40) == 0) {
                sprite.offsetX = 0;
                sprite.offsetY = 0;
                sprite.extentX = 0;
                sprite.extentY = 0;
                continue;
            }
            byte palette = sprite.paletteIndex;
            int previousPalette = sheet.paletteIndex;
            // Temporarily applies the sprite's palette to the shared sheet and restores it
            // afterwards, because other sprites draw from the same sheet.
            sheet.paletteIndex = palette;
            sheet.draw(g, sprite.frame, sprite.frameIndex, sprite.x, sprite.y, 0, 0, 0);
            if (palette != previousPalette) {
                sheet.paletteIndex = previousPalette;
            }
            sprite.lastX = sprite.x;
            sprite.lastY = sprite.y;
            sheet.measure(bounds, sprite.frame, sprite.frameIndex, 0, 0, 0, 0, 0);
            // bounds come back in 24.8 fixed point, so >>8 converts them to pixels.
            sprite.offsetX = (short)(sprite.x + (bounds[0] >> 8));
            sprite.offsetY = (short)(sprite.y + (bounds[1] >> 8));
            sprite.extentX = (short)(bounds[2] - bounds[0] >> 8);
            sprite.extentY = (short)(bounds[3] - bounds[1] >> 8);
        }
    }

    private static void refreshAllGroups() {
        int group = 4;
        // Draws groups 3 down to 0, so group 0 ends up on top.
        while (group > 0) {
            GameCanvas.refreshSpriteGroup(--group);
        }
    }

    public static final void initSlots() {
        for (int i = 0; i < 5; ++i) {
            if (clusters[i] != null) continue;
            clusters[i] = new GroupSlot();
            // Each slot holds at most 180 members. addEntityToSlot does not check this limit.
            clusters[i].members = new Actor[180];
        }
        GameCanvas.resetSlots2();
        if (screenState != 3 && screenMode != 3) {
            templateSprite = GameCanvas.loadSpriteAt(169, markerY);
        }
    }

    private static void initHud() {
        // The values are 16.16 fixed point. The span runs from thresholds[0] to pixel 208.
        // columnCount, rowIndex, columnIndex and highThreshold are the 25/50/75/90% marks of that
        // span. For example, thresholds[0]=48 gives a span of 160 pixels, so the 25% mark is 88
        // pixels.
        checkpoint = 208 - thresholds[0] << 16;
        columnCount = (thresholds[0] << 16) + checkpoint * 25 / 100;
        rowIndex = (thresholds[0] << 16) + checkpoint * 50 / 100;
        columnIndex = (thresholds[0] << 16) + checkpoint * 75 / 100;
        highThreshold = (thresholds[0] << 16) + checkpoint * 90 / 100;
        goalCount = thresholds[0] << 16;
    }

    public static final void resetSlots2() {
        int i;
        for (i = 0; i < 5; ++i) {
            GameCanvas.releaseSlot(i, true);
        }
        for (i = 0; i < 3; ++i) {
            blockers[i] = null;
        }
        cameraX = 0;
    }

    private static int findFreeSlot() {
        for (int i = 0; i < 5; ++i) {
            if (clusters[i].memberCount != 0) continue;
            return i;
        }
        return -1;
    }

    private static void releaseSlot(int slot, boolean resume) {
        GroupSlot cluster = clusters[slot];
        // cameraX tracks the total member count across all slots, so this subtracts this slot's
        // members.
        cameraX -= cluster.memberCount;
        if (cluster.active) {
            ++ballsMax;
            // resume=true hides the sprite quietly. Otherwise the sprite plays frame 5, and in
            // screenState 1 it is kept as a blocker.
            if (resume) {
                GameCanvas.hideSprite(cluster.templateSprite);
            } else {
                GameCanvas.setSpriteFrame(cluster.templateSprite, 5, 1);
                if (screenState == 1) {
                    blockers[slot] = cluster.templateSprite;
                }
            }
        }
        cluster.active = false;
        for (int i = 0; i < 180; ++i) {
            cluster.members[i] = null;
        }
        cluster.memberCount = 0;
        cluster.prevMemberCount = 0;
        cluster.anchor = null;
        cluster.bigCount = 0;
        cluster.addCount = 0;
        cluster.addedCount = 0;
        cluster.prevAddedCount = 0;
        cluster.anchorStartX = 0;
        cluster.anchorStartY = 0;
        cluster.velocityX = 0;
        cluster.velocityY = 0;
        cluster.templateSprite = null;
        cluster.offsetX = 0;
        cluster.hasLeft = false;
        cluster.hasRight = false;
        cluster.offsetY = 0;
        cluster.minX = 0;
        cluster.maxX = 0;
        cluster.minY = 0;
        cluster.maxY = 0;
        cluster.rectX = 0;
        cluster.rectY = 0;
        cluster.rectWidth = 0;
        cluster.rectHeight = 0;
    }

    public static final void updateSlots2() {
        for (int i = 0; i < 5; ++i) {
            GroupSlot cluster = clusters[i];
            if (cluster.memberCount <= 0) continue;
            Actor actor = cluster.anchor;
            if (actor != null) {
                cluster.rectX = (actor.x + cluster.minX >> 16) - 9;
                cluster.rectY = (actor.y + cluster.minY >> 16) - 9;
                cluster.rectWidth = (cluster.maxX - cluster.minX >> 16) + 19 + 1;
                cluster.rectHeight = (cluster.maxY - cluster.minY >> 16) + 19 + 1;
                // push speeds depend on how far down the cluster reaches
                int fallSpeed;
                int fallImpulse;
                // 589824 is 9<<16, half a cell in fixed point. The bottom edge of the cluster is
                // compared against the 25/50/75% bands set up in initHud.
                int bottom = cluster.maxY + cluster.anchor.y + 589824;
                if (bottom < columnCount) {
                    fallSpeed = 327680;
                    fallImpulse = 1966080;
                } else if (bottom < rowIndex) {
                    fallSpeed = 262144;
                    fallImpulse = 1310720;
                } else if (bottom < columnIndex) {
                    fallSpeed = 196608;
                    fallImpulse = 983040;
                } else {
                    fallSpeed = 131072;
                    fallImpulse = 327680;
                }
                int riseSpeed;
                int riseImpulse;
                // Uses only the anchor's top minus half a cell, not minY. Clusters higher up rise
                // with small impulses, and lower ones with larger impulses.
                int top = cluster.anchor.y - 589824;
                if (top < columnCount) {
                    riseSpeed = 131072;
                    riseImpulse = 327680;
                } else if (top < rowIndex) {
                    riseSpeed = 131072;
                    riseImpulse = 983040;
                } else if (top < columnIndex) {
                    riseSpeed = 196608;
                    riseImpulse = 1310720;
                } else {
                    riseSpeed = 262144;
                    riseImpulse = 1966080;
                }
                int delta = cluster.memberCount - cluster.prevMemberCount;
                if (delta > 0) {
                    cluster.anchorStartY += delta * fallSpeed;
                } else {
                    cluster.anchorStartY += delta * fallSpeed >> 1;
                }
                // Adds a second step on top of the one applied just above, so a growing cluster
                // moves delta*fallSpeed twice per frame, and a shrinking one moves half a
                // fallSpeed step plus a riseSpeed step. Both adjustments feed the clamp below.
                cluster.anchorStartY += delta * (delta > 0 ? fallSpeed : riseSpeed);
                // Clamps the target so the cluster never aims above goalCount, which is the top
                // line (thresholds[0]<<16).
                if (cluster.anchorStartY < goalCount) {
                    cluster.anchorStartY = goalCount;
                }
                // damped spring towards the target position
                int velX = cluster.velocityX + (cluster.anchorStartX - actor.x) * 5 / 100;
                velX = velX * 80 / 100;
                if (velX > 32768) {
                    velX = 32768;
                } else if (velX < -32768) {
                    velX = -32768;
                }
                cluster.velocityX = velX;
                int velY = cluster.velocityY + (cluster.anchorStartY - actor.y) * 5 / 100;
                velY = velY * 90 / 100;
                if (velY > 32768) {
                    velY = 32768;
                } else if (velY < -32768) {
                    velY = -32768;
                }
                cluster.velocityY = velY;
                if (screenState != 2 && screenState != 3) {
                    actor.x += velX;
                    // A nonzero offsetY overrides the spring on Y with a fixed step.
                    actor.y += cluster.offsetY == 0 ? velY : cluster.offsetY;
                }
                // Stops the target from pushing the cluster further past a side bound. Only the
                // target moves here; the actor follows through the spring.
                if (actor.x + cluster.maxX > Actor.rightBound && cluster.anchorStartX > actor.x) {
                    cluster.anchorStartX = Actor.rightBound - cluster.maxX;
                }
                if (actor.x + cluster.minX < Actor.leftBound && cluster.anchorStartX < actor.x) {
                    cluster.anchorStartX = Actor.leftBound - cluster.minX;
                }
                GameCanvas.setSpritePosition(cluster.templateSprite, actor.x >> 16, actor.y >> 16);
                short added = cluster.addedCount;
                if (cluster.offsetY == 0 && cluster.addedCount != cluster.prevAddedCount) {
                    int period = thresholds[1];
                    // Every thresholds[1]-th added member triggers the fall push (hasLeft). The
                    // three additions before that set a warning level of 1, 2, then 3 on the
                    // sprite. A thresholds[1] of 0 would divide by zero here.
                    if (added % period == 0) {
                        cluster.hasLeft = true;
                    } else if (cluster.templateSprite != null) {
                        int warning = 0;
                        if ((added + 1) % period == 0) {
                            warning = 3;
                        } else if ((added + 2) % period == 0) {
                            warning = 2;
                        } else if ((added + 3) % period == 0) {
                            warning = 1;
                        }
                        cluster.offsetX = warning;
                        if (cluster.templateSprite.frame != warning) {
                            cluster.templateSprite.state = 1;
                        }
                        GameCanvas.setSpriteOffset(cluster.templateSprite, warning, 2);
                    }
                }
                if (cluster.hasLeft) {
                    if (cluster.offsetY == 0) {
                        GameCanvas.adjustSlotPosition(i, 0, fallImpulse);
                        GameCanvas.setSpriteFrame(cluster.templateSprite, 4, 1);
                        cluster.offsetX = 0;
                        GameCanvas.setSpriteOffset(cluster.templateSprite, cluster.offsetX, 2);
                    }
                    cluster.hasLeft = false;
                }
                if (cluster.hasRight) {
                    if (cluster.offsetY == 0) {
                        GameCanvas.adjustSlotPosition(i, 0, -riseImpulse);
                        GameCanvas.setSpriteFrame(cluster.templateSprite, 8, 1);
                        cluster.offsetX = 0;
                        GameCanvas.setSpriteOffset(cluster.templateSprite, cluster.offsetX, 2);
                    }
                    cluster.hasRight = false;
                }
                // When every remaining member is big, the whole cluster falls off.
                if (cluster.memberCount == cluster.bigCount) {
                    GameCanvas.dropSlot(i);
                }
            }
            // Runs for empty slots too, so the deltas on the next frame start from the current
            // counts.
            cluster.prevMemberCount = cluster.memberCount;
            cluster.prevAddedCount = cluster.addedCount;
        }
    }

    public static final void addEntityToSlot(Actor actor, Actor neighbor, int direction) {
        int gx = neighbor.gridX + Actor.offsetX(direction);
        int gy = neighbor.gridY + Actor.offsetY(direction);
        GameCanvas.addEntityToSlot(actor, neighbor.slot, gx, gy);
    }

    public static final void addEntityToSlot(Actor actor, int slotId, int gx, int gy) {
        if (actor == null || slotId < 0) {
            return;
        }
        // The global member counter is raised before any anchor or bounds handling. removeEntity
        // lowers it only for non-anchor members.
        ++cameraX;
        GroupSlot cluster = clusters[slotId];
        ++cluster.addCount;
        ++cluster.addedCount;
        if (!cluster.active) {
            cluster.active = true;
            if (screenState != 3) {
                cluster.templateSprite = GameCanvas.createSprite(templateSprite, markerY, 0, 0, cluster.offsetX, 2, 2, true, false, -1, -1, 0);
            }
        }
        cluster.members[cluster.memberCount] = actor;
        ++cluster.memberCount;
        if (actor.isBig()) {
            ++cluster.bigCount;
        }
        // The first member at grid (0,0), or an actor already flagged 0x8000, becomes the anchor
        // and resets the bounds to zero.
        if ((actor.flags & 0x8000) == 0 && (gx != 0 || gy != 0)) {
            // Grid to fixed point, 16.16 format: 1245184 is 19<<16, so px = (2*gx+gy)*19/2 pixels.
            // For example gx=1, gy=0 gives 19 pixels.
            int px = ((gx << 1) + gy) * 1245184 / 2;
            // Row height is 19 times 56755/65536 pixels (about 0.866, the hex-row spacing), so
            // gy=1 gives roughly -16.5 pixels.
            int py = -gy * 19 * 56755;
            if (px < cluster.minX) {
                cluster.minX = px;
            } else if (px > cluster.maxX) {
                cluster.maxX = px;
            }
            if (py < cluster.minY) {
                cluster.minY = py;
            } else if (py > cluster.maxY) {
                cluster.maxY = py;
            }
        } else {
            cluster.anchor = actor;
            actor.flags |= 0x8000;
            cluster.anchorStartX = actor.x;
            cluster.anchorStartY = actor.y;
            cluster.minX = 0;
            cluster.maxX = 0;
            cluster.minY = 0;
            cluster.maxY = 0;
        }
        actor.slot = (byte)slotId;
        actor.gridX = (byte)gx;
        actor.gridY = (byte)gy;
        int count = cluster.memberCount;
        // Links the new member with its adjacent cells in both directions. Actor.gridIndexTable
        // gives the opposite direction.
        for (int i = 0; i < count; ++i) {
            Actor other = cluster.members[i];
            int dx = other.gridX - gx;
            int dy = other.gridY - gy;
            if (dx < -1 || dx > 1 || dy < -1 || dy > 1) continue;
            int index = Actor.gridIndex(dx, dy);
            if (index == -1) continue;
            actor.neighbors[index] = other;
            other.neighbors[Actor.gridIndexTable[index]] = actor;
        }
        actor.chainCount = 0;
        actor.chainDepth = 0;
        actor.resetLinks();
    }

    public static final void dropSlot(int slot) {
        GroupSlot cluster = clusters[slot];
        Actor actor = cluster.anchor;
        if (actor == null) {
            return;
        }
        if (screenState != 3) {
            GameCanvas.addScore(200);
        }
        int anchorX = actor.x;
        int anchorY = actor.y;
        int count = cluster.memberCount;
        for (int i = 0; i < count; ++i) {
            Actor member = cluster.members[i];
            if (member == null) continue;
            member.slot = -2;
            member.clearLinks();
            // Stores the offset from the anchor in 1/4096 pixel, then flags the member (0x100000)
            // as detached before it drops.
            member.chainCount = member.x - anchorX >> 4;
            member.chainDepth = member.y - anchorY >> 4;
            member.flags |= 0x100000;
            Actor.drop(member, GameCanvas.randomRange(2, 8), false);
        }
        GameCanvas.releaseSlot(slot, false);
        GameCanvas.updateCountdown();
    }

    private static void dropAllSlots() {
        for (int i = 0; i < 5; ++i) {
            GameCanvas.dropSlot(i);
        }
    }

    public static final void removeEntity(Actor actor) {
        int slot = actor.slot;
        if (slot < 0) {
            return;
        }
        GroupSlot cluster = clusters[slot];
        if (actor.isBig()) {
            --cluster.bigCount;
        }
        // A non-anchor member is swapped out and the cluster bounds are rebuilt from the remaining
        // members. Removing the anchor drops the whole slot.
        if ((actor.flags & 0x8000) == 0) {
            --cameraX;
            Actor anchor = cluster.anchor;
            int dx = actor.x - anchor.x >> 4;
            int dy = actor.y - anchor.y >> 4;
            actor.chainCount += dx;
            actor.chainDepth += dy;
            actor.flags |= 0x100000;
            int count = cluster.memberCount;
            for (int i = 0; i < count; ++i) {
                if (cluster.members[i] != actor) continue;
                cluster.members[i] = cluster.members[count - 1];
                cluster.members[count - 1] = null;
                --cluster.memberCount;
                break;
            }
            int minX = 0;
            int maxX = 0;
            int minY = 0;
            int maxY = 0;
            int remaining = cluster.memberCount;
            for (int i = 0; i < remaining; ++i) {
                Actor member = cluster.members[i];
                int px = (member.gridX << 1) + member.gridY;
                int py = -member.gridY;
                if (px < minX) {
                    minX = px;
                } else if (px > maxX) {
                    maxX = px;
                }
                if (py < minY) {
                    minY = py;
                } else if (py > maxY) {
                    maxY = py;
                }
            }
            // This must use the same scaling as addEntityToSlot so that minX..maxY stay comparable
            // with the anchor-relative extents. The bounds start at 0 because the anchor sits at
            // grid (0,0).
            cluster.minX = minX * 1245184 / 2;
            cluster.maxX = maxX * 1245184 / 2;
            cluster.minY = minY * 19 * 56755;
            cluster.maxY = maxY * 19 * 56755;
        } else {
            GameCanvas.dropSlot(slot);
        }
        actor.slot = -2;
        actor.clearLinks();
        Actor.drop(actor, GameCanvas.randomRange(2, 8), false);
    }

    public static final void clearSlot(int slot) {
        GroupSlot cluster = clusters[slot];
        // Marks are cleared first so that countChainStart can flag (0x10000) the members still
        // reachable from the anchor. Every unflagged member is removed.
        Actor.clearMarks();
        Actor actor = cluster.anchor;
        if (actor == null) {
            return;
        }
        GameCanvas.countChainStart(actor, 0);
        int i = 0;
        // The index is not advanced after a removal, because removeEntity swaps the last member
        // into position i.
        while (i < cluster.memberCount) {
            Actor member = cluster.members[i];
            if (member.slot == slot && (member.flags & 0x10000) == 0) {
                if (member.health < 0) {
                    GameCanvas.addScore(200);
                    ++ballsLeft;
                }
                GameCanvas.removeEntity(member);
                continue;
            }
            ++i;
        }
    }

    public static final int countActiveSlots() {
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            if (clusters[i].memberCount <= 0) continue;
            ++count;
        }
        return count;
    }

    public static final void adjustSlot(int slot, int deltaX, int deltaY, int deltaVelX, int deltaVelY) {
        // States 2 and 3 freeze clusters. States 1 and 5 allow only vertical nudges.
        if (screenState == 2 || screenState == 3) {
            return;
        }
        // hitRight and hitTop record the sign of deltaX: negative sets hitRight, positive sets
        // hitTop.
        hitRight = deltaX < 0;
        hitTop = deltaX > 0;
        GroupSlot cluster = clusters[slot];
        cluster.anchorStartY += deltaY;
        cluster.velocityY += deltaVelY;
        if (screenState == 1 || screenState == 5) {
            return;
        }
        cluster.anchorStartX += deltaX;
        cluster.velocityX += deltaVelX;
        if (deltaX > 0) {
            GameCanvas.setSpriteFrame(cluster.templateSprite, 6, 1);
            GameCanvas.setSpriteOffset(cluster.templateSprite, cluster.offsetX, 2);
        } else if (deltaX < 0) {
            GameCanvas.setSpriteFrame(cluster.templateSprite, 7, 1);
            GameCanvas.setSpriteOffset(cluster.templateSprite, cluster.offsetX, 2);
        }
    }

    private static void adjustSlotPosition(int slot, int deltaX, int deltaY) {
        GameCanvas.adjustSlot(slot, deltaX, deltaY, 0, 0);
    }
}
