import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static boolean running = false;
  
  public static GameCanvas instance = null;
  
  public static Thread gameThread = null;
  
  public static Graphics graphics;
  
  public static int frameCount;
  
  public static int cameraX2;
  
  public static long lastFrameTime;
  
  public static int elapsedTicks;
  
  public static int cameraY4;
  
  public static int[] colorBuffer;
  
  public static int inputMode;
  
  public static byte[] blockIds;
  
  public static Sprite[] panels = new Sprite[3];
  
  public static int cameraX4;
  
  public static int bonus2;
  
  public static int frameCounter;
  
  public static int cursorX2;
  
  public static int cursorY3;
  
  public static int language;
  
  public static Sprite activePanel;
  
  public static boolean needsRedraw2;
  
  public static int menuIndex2;
  
  public static int level;
  
  public static int difficulty2;
  
  public static int speed;
  
  public static int level2;
  
  public static boolean paused2;
  
  public static boolean soundEnabled;
  
  public static int touchX;
  
  public static int touchY;
  
  public static Sprite fontSheet;
  
  public static boolean fireHeld;
  
  public static int enemies;
  
  public static int bonus;
  
  public static int activeCount;
  
  public static Sprite focusSprite;
  
  public static int heartbeat = 0;
  
  public static boolean cursorVisible;
  
  public static int fillColor;
  
  public static int[] bounds = new int[4];
  
  public static int columnCount;
  
  public static int rowIndex;
  
  public static int columnIndex;
  
  public static int rowCount;
  
  public static int goalCount;
  
  public static int cameraY2;
  
  public static GroupSlot[] clusters = new GroupSlot[5];
  
  public static int[] slotTimers = new int[50];
  
  public static short[] alphaTable;
  
  public static int cursorRow;
  
  public static int lockState;
  
  public static int anchorX;
  
  public static int activeCount2;
  
  public static int animLimit;
  
  public static SpriteInstance currentEntry;
  
  public static SpriteInstance bossSprite;
  
  public static SpriteInstance buttonB;
  
  public static int avatarIndex;
  
  public static int cameraY3;
  
  public static int axisShift;
  
  public static int cameraMinY;
  
  public static short[] brightnessTable;
  
  public static short[] clipShape;
  
  public static SpriteInstance[] entries = new SpriteInstance[10];
  
  public static Sprite currentItem;
  
  public static SpriteInstance bannerSprite;
  
  public static final int frameDelay2 = scale(6000);
  
  public static int fadeTimer;
  
  public static int fadeStep;
  
  public static int bannerIndex;
  
  public static int bannerTimer;
  
  public static int bannerCount;
  
  public static short[][] frameDurations = new short[2][15];
  
  public static int lastCode = -1;
  
  public static int bankIndex;
  
  public static int gridHeight;
  
  public static int downArrowX;
  
  public static int downArrowY;
  
  public static int gridStep;
  
  public static short[] soundIds;
  
  public static short[] levelThresholds;
  
  public static short[] iconIds;
  
  public static Sprite cachedWidget;
  
  public static int creditCount;
  
  public static int[] pointXs = new int[16];
  
  public static int[] pointYs = new int[16];
  
  public static int costPerTick;
  
  public static int spawnTypeCount;
  
  public static short[] pathX;
  
  public static short[] pathY;
  
  public static SpriteInstance[] leftCursors = new SpriteInstance[4];
  
  public static SpriteInstance[] rightCursors = new SpriteInstance[4];
  
  public static int[] beamX = new int[4];
  
  public static int[] beamY = new int[4];
  
  public static byte[] segmentIndex = new byte[4];
  
  public static byte[] stepCounter = new byte[4];
  
  public static int[] stepOffset = new int[4];
  
  public static boolean[] beamFacingLeft = new boolean[4];
  
  public static byte[] beamTarget = new byte[4];
  
  public static byte[] groupSizes = new byte[16];
  
  public static byte[][] groupSpriteIds = new byte[16][12];
  
  public static byte[][] groupSpriteKinds = new byte[16][12];
  
  public static byte[] dataTable = new byte[48];
  
  public static int beamCount;
  
  public static int dataLength;
  
  public static int dataCursor;
  
  public static int scrollStep;
  
  public static int trackSpacing;
  
  public static int trackHalfSpan;
  
  public static int minDelay;
  
  public static int maxDelay;
  
  public static int delayTimer;
  
  public static int[] trackPositions = new int[7];
  
  public static int[] trackSpeeds = new int[7];
  
  public static int itemCount;
  
  public static int spawned;
  
  public static int maxItemLevel;
  
  public static byte[] itemTypes = new byte[20];
  
  public static short[] itemLevels = new short[20];
  
  public static short[] itemSpeeds = new short[20];
  
  public static byte[] itemFrames = new byte[20];
  
  public static int frameCount2;
  
  public static int selectedIndex;
  
  public static int maxCount;
  
  public static int colWidth;
  
  public static boolean ready;
  
  public static short[] ids;
  
  public static short[] frameIds;
  
  public static short[] descIds;
  
  public static short[] durations;
  
  public static byte[] itemCosts2;
  
  public static byte[] itemCounts;
  
  public static Sprite activeWidget;
  
  public static int activeIndex;
  
  public static byte[] arrowLabel = { 47 };
  
  public static byte[] numberBuffer = { 0, 0 };
  
  public static boolean listEnded;
  
  public static int introStep;
  
  public static byte[] headerText;
  
  public static short[] palette;
  
  public static short[] animTable;
  
  public static byte[] dataBlob;
  
  public static int animFrame3;
  
  public static boolean hasNext;
  
  public static boolean confirmPending;
  
  private static final void updateBeams() {
    if (difficulty2 != 4) {
      return;
    }
    if (touchX == 0) {
      return;
    }
    if (touchX == 1) {
      for (int b = 0; b < beamCount; b++) {
        leftCursors[b] = createSpriteSimple(cachedWidget, 0, 0, 0, 0, 2, 1, false);
        setSpriteOffset(leftCursors[b], 0, 1);
        rightCursors[b] = createSpriteSimple(getSprite(164), 0, 0, 0, 0, 3, 2, true);
      }
    }
    for (int b = 0; b < beamCount; b++) {
      // a finished beam takes its next path and target from the data table
      if (segmentIndex[b] < 0)
      {
        // Each entry in the data table is a pair (path index, drop target). The cursor wraps only
        // after both bytes are read, so the table is expected to hold whole pairs.
        segmentIndex[b] = dataTable[(dataCursor++)];
        beamTarget[b] = dataTable[dataCursor++];
        // A negative target means the beam carries nothing: no frame is set here and no drop is
        // made on a hit.
        if (beamTarget[b] >= 0) {
          setSpriteFrame(rightCursors[b], beamTarget[b], 2);
        }
        dataCursor %= dataLength;
        stepCounter[b] = 0;stepOffset[b] = 1;
      }
      byte bn0 = groupSpriteIds[segmentIndex[b]][stepCounter[b]];
      // The next point wraps with the modulo, so the last step of a path heads back to its first
      // point.
      byte bn1 = groupSpriteIds[segmentIndex[b]][((stepCounter[b] + 1) % groupSizes[segmentIndex[b]])];
      byte stepCount = groupSpriteKinds[segmentIndex[b]][stepCounter[b]];
      // The flag is true when the next point lies to the right, and it selects sprite offset 1.
      beamFacingLeft[b] = pointXs[bn0] < pointXs[bn1];
      setSpriteOffset(leftCursors[b], beamFacingLeft[b] ? 1 : 0, 1);
      // A zero step count leaves the beam where it was. Since stepOffset 2 > 0, it moves on to the
      // next point on the next frame.
      if (stepCount > 0)
      {
        // Linear interpolation with stepOffset running from 1 to stepCount. For example, x 10 to
        // 40 over 3 steps gives 20, 30, 40, so the end point is reached on the last step.
        beamX[b] = (pointXs[bn0] + (pointXs[bn1] - pointXs[bn0]) * stepOffset[b] / stepCount);
        beamY[b] = (pointYs[bn0] + (pointYs[bn1] - pointYs[bn0]) * stepOffset[b] / stepCount);
      }
      setSpritePosition(leftCursors[b], beamX[b], beamY[b]);
      setSpritePosition(rightCursors[b], beamX[b], beamY[b]);
      setSpriteFlag(rightCursors[b], beamTarget[b] >= 0);
      stepOffset[b] += 1;
      if (stepOffset[b] > stepCount)
      {
        stepCounter[b] += 1;stepOffset[b] = 1;
        if (stepCounter[b] >= groupSizes[segmentIndex[b]]) {
          // A negative segment index marks the path as finished, so the next frame pulls a new
          // pair from the table.
          segmentIndex[b] = -1;
        }
      }
    }
  }
  
  public static final void checkBeamHits(Actor actor) {
    // The hit box is 30x30 and centred on the beam position.
    for (int b = 0; b < beamCount; b++) if (actor.intersects(beamX[b] - 15, beamY[b] - 15, 30, 30))
      {
        setSpriteFrame(leftCursors[b], beamFacingLeft[b] ? 3 : 2, 1);
        Actor.setState(actor, 0, false);
        addScore(0);
        // Only a beam with a target spawns a drop and lowers the remaining count. Key 50 is pushed
        // on the frame the count reaches exactly zero.
        if (beamTarget[b] >= 0)
        {
          Actor drop = Actor.obtain();
          drop.kind = beamTarget[b];drop.slot = -2;
          drop.setPosition(beamX[b], beamY[b]);
          drop.flags |= 1048576;
          activeCount -= 1;
          setCountDigits(activeCount);
          if (activeCount == 0) {
            pushKey(50);
          }
        }
        // Clearing the target lets a beam drop at most once per path, even if it keeps touching
        // actors.
        beamTarget[b] = -1;
      }
  }
  
  /**
   * Any read failure is swallowed, which can leave some fields set and others unchanged. count
   * must not exceed the 7 track slots.
   */
  private static final void readSpawnDataWeek1(DataInputStream s)
  {
    try
    {
      readCommonData(s);
      
      int count = s.readInt();
      for (int i = 0; i < count; i++) {
        // Multiply and divide happen before the shift. For example, 1000 becomes 260, and then 260
        // << 16 in 16.16 fixed point.
        trackSpeeds[i] = (s.readShort() * 260 / 1000 << 16);
      }
      bonus = (activeCount = s.readInt());
      
      // The input is divided by 16 in fixed point. For example, 32 becomes 2.0 units per frame,
      // i.e. 131072.
      scrollStep = (s.readInt() << 16) / 16;
      trackSpacing = s.readInt() << 16;
      
      minDelay = scale(s.readInt());
      maxDelay = scale(s.readInt());
      
      // positions are 16.16 fixed point; 7864320 is the screen centre (120 << 16)
      trackHalfSpan = spawnTypeCount * trackSpacing >> 1;
      for (int i = 0; i < spawnTypeCount; i++) {
        // Tracks are spread evenly and centred on the screen. For example, 3 tracks with spacing
        // 40 give a half span of 60 and positions 80, 120 and 160.
        trackPositions[i] = (7864320 + i * trackSpacing - trackHalfSpan + (trackSpacing >> 1));
      }
      setCountDigits(activeCount);
      delayTimer = -1;
    }
    catch (Exception e) {}
  }
  
  /**
   * Runs only in mode 5, and runs before the delay timer counts down.
   */
  private static final void updateBonusTracks()
  {
    if (difficulty2 != 5) {
      return;
    }
    int leftBound = 7864320 - trackHalfSpan;
    int rightBound = 7864320 + trackHalfSpan;
    
    // These limits sit half a spacing beyond the 0 and 240 screen edges (15728640 is 240 << 16). A
    // group is spawned only while its track is fully off screen.
    int leftFree = -((trackSpacing >> 1));
    int rightFree = 15728640 + (trackSpacing >> 1);
    for (int i = 0; i < spawnTypeCount; i++)
    {
      // tracks wrap around from one edge of the span to the other
      int x = trackPositions[i] + scrollStep;
      if (x > rightBound) {
        x = 7864320 - trackHalfSpan;
      } else if (x < leftBound) {
        x = 7864320 + trackHalfSpan;
      }
      trackPositions[i] = x;
      // An empty track spawns a new group. An occupied track just carries its leader along with
      // the scroll.
      if (clusters[i].count == 0)
      {
        if ((!paused2) && ((x < leftFree) || (x > rightFree))) {
          spawnGroup(i, i, x, trackSpeeds[i]);
        }
      }
      else {
        clusters[i].leader.x = x;
      }
    }
    // A timer of -1 means no delay is pending. At 0 a phase starts with r in 52..208, and its
    // parity picks the flag. The decrement below then brings the timer back to -1 so a new delay
    // is drawn.
    if (delayTimer == 0)
    {
      int r = randomRange(52, 208);
      startPhase(r, (r & 0x1) == 0);
    }
    else if (delayTimer < 0)
    {
      delayTimer = randomRange(minDelay, maxDelay);
    }
    delayTimer -= 1;
  }
  
  /**
   * Counts down once per call in modes 5 and 6, and freezes while paused. Key 50 is pushed only at
   * the exact step to zero, and later calls go negative.
   */
  private static final void tickCountdown()
  {
    if ((difficulty2 != 5) && (difficulty2 != 6)) {
      return;
    }
    if (!paused2)
    {
      activeCount -= 1;
      if (activeCount == 0) {
        pushKey(50);
      }
    }
    setCountDigits(activeCount);
  }
  
  private static final void readSpawnDataWeek2(DataInputStream s)
  {
    try
    {
      readCommonData(s);
      
      maxItemLevel = 0;itemCount = s.readInt();
      for (int i = 0; i < itemCount; i++)
      {
        itemTypes[i] = s.readByte();
        // The scaled level is offset by 1, and maxItemLevel tracks the largest level. itemCount
        // must not exceed the 20 item slots.
        itemLevels[i] = ((short)(scale(s.readInt()) + 1));
        if (itemLevels[i] > maxItemLevel) {
          maxItemLevel = itemLevels[i];
        }
        // The speed is scaled to 240/1000. For example, 500 becomes 120.
        itemSpeeds[i] = ((short)(s.readShort() * 240 / 1000));
        itemFrames[i] = s.readByte();
      }
      costPerTick = s.readByte();
      bonus = (activeCount = s.readByte());
      // Credit starts at 100 and is charged costPerTick for each removed item.
      spawned = 0; creditCount = 100;
      
      setCountDigits(activeCount);
    }
    catch (Exception e) {}
  }
  
  private static final void spawnItemSchedule()
  {
    if (difficulty2 != 6) {
      return;
    }
    if ((!paused2) && (activeCount != 0))
    {
      // When nothing is active, the next unspawned item is forced in so play never stalls.
      if (countActiveSlots() == 0) {
        spawnItem(findFreeSlot(), spawned);
      }
      int i;
      // Items whose level equals touchX spawn now. Items are skipped silently if no slot is free.
      for (i = spawned; i < itemCount; i++) {
        if (itemLevels[i] == touchX)
        {
          int slot = findFreeSlot();
          if (slot >= 0) {
            spawnItem(slot, i);
          }
        }
      }
      // Key 51 is pushed on every frame while credit is at or below zero.
      if (creditCount <= 0) {
        pushKey(51);
      }
    }
    setCountDigits(activeCount);
  }
  
  public static final void onItemRemoved(Actor actor)
  {
    enemies -= 1;
    activeCount += 1;
    creditCount -= costPerTick;
    dropSlot(actor.slot);
  }
  
  private static final void spawnItem(int group, int index)
  {
    // Indices past the item list are ignored, so extra schedule calls are harmless.
    if (index >= itemCount) {
      return;
    }
    clusters[group].state = 4;
    // The vertical start is -14 in 16.16 (-917504 = -14 << 16), which places the group above the
    // top edge.
    spawnGroup(itemTypes[index], group, itemSpeeds[index] << 16, -917504);
    
    // The stored frames value is divided by 16 in fixed point, as with scrollStep.
    clusters[group].speed = (itemFrames[index] << 16) / 16;
    spawned += 1;
  }
  
  private static final void updateItemBrowser()
  {
    activePanel.getFrameRect(bounds, 8, 0, 4096, 59392, 0, 0, 0);
    // Frame rectangles come back with 8 fractional bits. The shift converts them to pixels as x,
    // y, width, height.
    int[] b1 = { bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8 };
    
    activePanel.getFrameRect(bounds, 9, 0, 57344, 59392, 0, 0, 0);
    int[] b2 = { bounds[0] >> 8, bounds[1] >> 8, bounds[2] - bounds[0] >> 8, bounds[3] - bounds[1] >> 8 };
    if (hasKeyDown(65536))
    {
      changeState(colWidth);
      return;
    }
    // Touch boxes are widened by 20 px on each side and 10 px above and below the arrow.
    // frameCount2 must be positive for the modulo wrap.
    if ((hasKeyDown(2064)) || (isPressedInBox(b1[0] - 20, b1[1] - 10, b1[2] + 40, b1[3] + 20)))
    {
      System.out.println("???14");
      // Adding frameCount2 keeps the result non-negative, so index 0 wraps to the last entry.
      selectedIndex = ((selectedIndex - 1 + frameCount2) % frameCount2);
      needsRedraw2 = true; return; }
    if ((hasKeyDown(8256)) || (isPressedInBox(b2[0] - 20, b2[1] - 10, b2[2] + 40, b2[3] + 20)))
    {
      System.out.println("???15");
      selectedIndex = ((selectedIndex + 1) % frameCount2);
      
      needsRedraw2 = true;
    }
  }
  
  private static final void drawItemBrowser()
  {
    // Draws nothing unless an input or state change has flagged a redraw.
    if (!needsRedraw2) {
      return;
    }
    setFullClipAndHud();
    drawLives(graphics, 1590, -1);
    drawLabelAt(graphics, ids[ready ? 0 : selectedIndex]);
    Sprite p = panels[0];
    // A negative duration marks a text-only entry, so its description is drawn higher at y 90.
    if (durations[selectedIndex] >= 0)
    {
      p.drawChars(graphics, getFrame(frameIds[selectedIndex]), 120, 64, 3);
      // The animated widget is reloaded only when the entry's sprite id changes. activeIndex
      // caches the last id that was loaded.
      if (durations[selectedIndex] != activeIndex)
      {
        activeWidget = loadSpriteWithMode(durations[selectedIndex], false); activeIndex = durations[selectedIndex];
        activeWidget.animated = true;activeWidget.looping = true;
      }
      activeWidget.setPalette(itemCounts[selectedIndex]);
      activeWidget.paintFrameAt(graphics, itemCosts2[selectedIndex], 120, 90);
      
      byte[] labelBytes = getFrame(descIds[selectedIndex]);
      p.wrapText(labelBytes, 220, false);p.spacing = 0;
      drawTextLines(p, graphics, labelBytes, 120, 115, 17, 0, 10);
    }
    else
    {
      p.drawChars(graphics, getFrame(frameIds[selectedIndex]), 120, 64, 3);
      byte[] labelBytes = getFrame(descIds[selectedIndex]);
      p.wrapText(labelBytes, 220, false);p.spacing = 0;
      drawTextLines(p, graphics, labelBytes, 120, 90, 17, 0, 10); }
    fillPanel(graphics, 0, 220, 240, 24);
    
    p.spacing = 0;
    p.drawChars(graphics, arrowLabel, 120, 232, 3);
    // Draws the page counter as "current / total". The current number has its leading zeros
    // trimmed, and the total does not.
    writeDecimal(selectedIndex + 1, numberBuffer, 0);
    trimLeadingZeros(numberBuffer, 1);
    p.drawChars(graphics, numberBuffer, 100, 232, 3);
    writeDecimal(frameCount2, numberBuffer, 0);
    p.drawChars(graphics, numberBuffer, 140, 232, 3);
    
    activePanel.paintFrame(graphics, 8, 0, 16, 232);
    activePanel.paintFrame(graphics, 9, 0, 224, 232);
  }
  
  private static final void initItemArrays() {
    // Clamps the entry count to the allocated size, since all arrays below hold maxCount entries.
    if (frameCount2 > maxCount) {
      frameCount2 = maxCount;
    }
    // When ready is set, only one title id is kept, and drawItemBrowser always reads index 0.
    ids = new short[ready ? 1 : maxCount];
    frameIds = new short[maxCount];
    descIds = new short[maxCount];
    durations = new short[maxCount];
    itemCosts2 = new byte[maxCount];
    itemCounts = new byte[maxCount];
    
    selectedIndex = 0;activePanel = getSprite(158);
    drawBackdrop(4);
  }
  
  private static final void clearItemArrays()
  {
    // Resetting activeIndex to -1 forces the next draw to reload the widget.
    activeWidget = null;activeIndex = -1;
    ids = null;frameIds = null;descIds = null;
    durations = null;
    itemCosts2 = (itemCounts = null);
  }
  
  private static final void onMenuAction(int action) {
    if (action == 2) {
      changeState(1);
    } else if (action == 0) {
      loadGroupFrames(language);
      clearCache();loadSave();
    }
  }
  
  private static final void onEnterState(int i) {
    if (i == 2) {
      updateAllSprites();
      if (!consumeKey(1)) return;
      loadBaseSprites();clearSprites2();
      changeState(2);
    } else if (i == 3) {
      if (needsRedraw2) setFullClipAndHud(); else {
        renderSpriteGroup(0);
      }
      refreshGroup(0, false);
    } else if (i == 0) {
      drawBackdrop(-1);clearKeyQueue();initSprites();
      
      SpriteInstance background = createSpriteSimple(loadSpriteFlat(135), 0, 120, 130, 0, 0, 1, true);
      setSpriteTimer(background, 1);cursorVisible = true;fillColor = -1;
    } else if (i == 1) { cursorVisible = false;
    }
  }
  
  
  private static final void onSplashEvent(int event)
  {
    if (event == 2) {
      resetView();
      if (hasKeyDown(393248))
      {
        // After the connection starts, the same sound is queued twice, 100 ms apart.
        if (getSelectedKey(0) == 1)
        {
          Connection.enabled = true;
          Connection.init();
          try { Thread.sleep(100L);
          } catch (Exception localException) {}
          queueSound(323, false);
          try
          {
            Thread.sleep(100L);
          }
          catch (Exception localException1) {}
          queueSound(323, false);
        }
        changeState(3);
        return;
      } }
    else if (event == 3) {
      drawFrame(false);
      if (needsRedraw2)
      {
        Sprite b = panels[0];b.spacing = 0;
        b.drawChars(graphics, getFrame(2060), 120, 86, 3);
        drawLives(graphics, -1, 1588);
      }
    } else if (event == 0) {
      focusSprite = getSprite(150);showMessage(117, 4);
    } else if (event == 1) clearItems(0);
    
  }
  
  private static final void onPromptEvent(int i)
  {
    if (i == 2) {
      if (inputMode <= 0) return; changeState(4);
    } else if (i == 3) {
      if (needsRedraw2) { setFullClipAndHud(); }
    } else if (i == 0) drawBackdrop(3);
    
  }
  
  private static final void onListEvent(int event)
  {
    boolean done = false;
    
    if (event == 2)
    {
      updateHeaderAnim();
      // Input and loading wait until the header animation is idle (-1) or has passed step 10.
      if ((animFrame3 > 10) || (animFrame3 == -1))
      {
        if (listEnded)
        {
          if ((anyKeyDown()) || (isPressedInBox(65, 185, 100, 40)))
          {
            confirmPending = false;
            changeState(9);
          }
          
        }
        else
        {
          // loading runs one step per frame
          switch (introStep)
          {
          // Cases 0 to 24 each do one slice of loading. Any later step sets listEnded, so the
          // prompt appears one frame after the last load.
          case 0: 
            loadGroup(19); loadShortTables();
            break;
          
          case 1: 
            loadTables();
            break;
          
          case 2: 
            getSprite(158);getSprite(160);getSprite(161);
            break;
          case 3: 
            loadCachedSprite(162, false); getSprite(163);
            break;
          
          case 4: 
            getSprite(164);
            break;
          
          case 5: 
            getSprite(165);
            break;
          
          case 6: 
            getSprite(166);
            break;
          
          case 7: 
            getSprite(167);
            break;
          
          case 8: 
            getSprite(168);
            break;
          
          case 9: 
            unloadGroup(19);
            break;
          
          case 10: 
            loadCodes();resetScore();
            break;
          
          case 11: 
          case 12: 
          case 13: 
            break;
          
          case 14: 
            loadLevelAssets();
            break;
          
          case 15: 
          case 16: 
          case 17: 
          case 18: 
          case 19: 
          case 20: 
          case 21: 
          case 22: 
            // Cases 15 to 22 map to image batches 0 to 7.
            loadImagesStep(introStep - 15);
            break;
          
          case 23: 
            resetTurnState();
            break;
          
          case 24: 
            if ((!Engine.hasData()) || (!Engine.isLoaded()))
            {
              getSprite(174);System.out.println("Load new");
            }
            break;
          default: 
            listEnded = true;
          }
          
          introStep += 1;
        } } } else if (event == 3)
    {
      if (needsRedraw2) { setFullClipAndHud();
      }
      panels[0].spacing = 0;
      panels[0].drawString(graphics, "\u00a9 2006 ACME STUDIO", 120, 250, 3);
      
      drawListHeader();
      if (!listEnded) {
        // Once loading is past step 24, the gauge area is restored from the back buffer instead of
        // being drawn.
        if (introStep > 24)
        {
          graphics.setClip(0, 210, 240, 9);
          flushBackBuffer();
        } else {
          drawGauge(introStep, 23, true, true);
        }
      } else if (frameCount % 14 < 7)
      {
        graphics.setClip(0, 193, 240, 15);
        flushBackBuffer();
      }
      else
      {
        panels[0].spacing = 0;
        panels[0].drawChars(graphics, getFrame(1596), 120, 200, 3);
      }
      drawListFooter();
    } else {
      if (event == 0)
      {
        listEnded = false;introStep = 0;animFrame3 = -1;
        // Without a connection the header and footer animations stay off, and animFrame3 stays -1.
        if (!Connection.enabled) return;
        headerText = getFrame(2116);
        panels[0].spacing = 0;done = true;
      }
      else if (event == 1)
      {
        headerText = null;
        animFrame3 = 0;done = false;
      } else { return; }
      hasNext = done; } }
  
  private static final void updateHeaderAnim()
  {
    if (!Connection.enabled) return;
    // Counts up to 35, then drops back to 10 and reverses. Counting down stops below zero.
    if (hasNext)
    {
      if (animFrame3 == 35) { animFrame3 = 10;hasNext = false; } 
      animFrame3 += 1;
    } else {
      if (animFrame3 < 0) return;
      animFrame3 -= 1; } }
  
  private static final void drawListHeader() {
    if ((!Connection.enabled) || (animFrame3 == -1))
      return;
    graphics.setClip(25, 220, 190, 40);flushBackBuffer();
    redrawHeader();
  }
  
  private static final void drawListFooter() {
    if ((!Connection.enabled) || (animFrame3 == 0))
      return;
    // the footer slides in by 4 pixels per animation step, at most 10 steps
    int y1 = 260 - (animFrame3 > 10 ? 10 : animFrame3) * 4;
    graphics.setClip(25, y1, 190, 260 - y1);
    
    graphics.setColor(16777215);
    graphics.fillRect(25, y1, 190, 40);
    graphics.setColor(16763194);
    graphics.fillRect(26, y1 + 1, 188, 38);drawText(panels[0], graphics, headerText, 120, y1 + 6, 1);
  }
  
  private static final void loadLevelAssets() {
    // The read order must match the resource layout exactly. Any array that fails to read comes
    // back null.
    DataInputStream s = openResource(103);
    dataBlob = readByteArray(s);pathY = readShortArray(s);
    iconIds = readShortArray(s);alphaTable = readShortArray(s);
    brightnessTable = readShortArray(s);clipShape = readShortArray(s);
    Actor.frameTable = readByteArray(s);Actor.moduleTable = readByteArray(s);
    Actor.offsetTable = readByteArray(s);Actor.flagTable = readByteArray(s);
    levelThresholds = readShortArray(s);palette = readShortArray(s);
    soundIds = readShortArray(s);pathX = readShortArray(s);
    animTable = readShortArray(s);
  }
  
  private static final byte[] readByteArray(DataInputStream s)
  {
    try
    {
      // Each array is prefixed with its length as an int. Any read failure, including a short
      // stream, returns null instead of throwing.
      byte[] data = new byte[s.readInt()];
      s.readFully(data);
      return data;
    }
    catch (Exception e) {}
    return null;
  }
  

  private static final short[] readShortArray(DataInputStream s)
  {
    try
    {
      short[] values = new short[s.readInt()];
      for (int i = 0; i < values.length; i++) values[i] = s.readShort();
      return values;
    }
    catch (Exception e) {}
    return null;
  }
  

  private static final int[] readIntArray(DataInputStream s)
  {
    try
    {
      int[] values = new int[s.readInt()];
      for (int i = 0; i < values.length; i++) values[i] = s.readInt();
      return values;
    }
    catch (Exception e) {}
    return null;
  }
}
