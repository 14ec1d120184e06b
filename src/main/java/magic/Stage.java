/*
 * Runs one play session of a lane-based brawler on a MIDP canvas. The canvas calls paintFrame once
 * per frame. paintFrame drives a state machine: 0 fetches the loading picture, 3 resets progress,
 * 1 loads images, sounds and stage assets one step per frame behind a progress arc, 2 plays, 4
 * takes high-score initials and 5 shows help. During play the background comes from a tile map and
 * strip images. Enemies come from frame-count timers. Sprites are updated first and then drawn by
 * lane, and the player is drawn between the lanes. Each stage is won through a timed message that
 * loads the next stage; after the last stage, or at game over, insertScore writes into the
 * MainCanvas score tables. The static running, exitRequested, state and paused fields tell the
 * canvas when the session has ended or is paused.
 */
package magic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stage {

  /**
   * Values compared against stage. stage also indexes STAGE_ENEMY_LIMITS and builds resource names
   * such as "/tile_" + stage + ".png". Play only uses 0 to 3, because paintFrame leaves the stage
   * loop once stage passes 3.
   */
  public static final byte
    TYPE_PLAIN  = 0,
    TYPE_ROAD   = 1,
    TYPE_BRIDGE = 2,
    TYPE_BOSS   = 3,
    TYPE_CITY   = 4,
    TYPE_FINAL  = 5;

  private static final byte
    ANIM_IDLE = 0,
    ANIM_RUN  = 1,
    ANIM_JUMP = 2,
    ANIM_FALL = 3,
    FACE_LEFT = 0,
    FACE_RIGHT = 1,
    FACE_NONE  = 2,
    KIND_ENEMY_A = 10,
    KIND_ENEMY_B = 11,
    KIND_ENEMY_C = 12,
    KIND_ENEMY_D = 13,
    KIND_ENEMY_E = 14,
    KIND_ITEM = 15,
    KIND_PLAYER_SHOT = 20,
    KIND_TRAP = 21,
    KIND_EXIT = 30;

  /**
   * Indexed by stage (0 to 3). spawnEnemies stops adding enemies once enemyCount reaches the
   * entry. paintFrame starts the scroll to the next segment once spawnCounter, the number of
   * enemies defeated in the segment, reaches the same entry.
   */
  private static final byte STAGE_ENEMY_LIMITS[] = {4, 6, 6, 8};


  /**
   * Set true by the constructor. Cleared when the session ends: game over with no high score,
   * initials finished, or a pause-menu exit.
   */
  public static boolean running   = false;
  /**
   * Set only by the pause menu's quit item, together with clearing running.
   */
  public static boolean exitRequested = false;
  /**
   * State of paintFrame's switch: 0 and 3 lead into loading state 1, 2 is play, 4 is initials
   * entry and 5 is help.
   */
  public static byte state = 0;
  /**
   * Highlighted pause-menu row, 0 to 4. drawPauseMenu wraps it at both ends.
   */
  private static int menuIndex;
  /**
   * Set at the end of paintFrame by the key bit 0x10. While set, state 2 draws only the pause menu
   * and returns early.
   */
  public static boolean paused = false;
  /**
   * Set once the view reaches the end of the stage. It stops spawning, triggers the boss on the
   * boss stage and slows the player's flinch animation.
   */
  private boolean stageEnding = false;
  /**
   * True during a magic attack. It holds back the spawn timers, skips updateSprites so every
   * sprite freezes, and makes paintFrame draw all lanes before the player.
   */
  private boolean inAttack = false;
  /**
   * tileWidth and tileHeight are fixed at 16 by loadMap. mapCols and mapRows come from the map
   * header. tilesPerRow is the tile image width divided by 16, which turns a tile number into a
   * sheet position.
   */
  private short tileWidth, tileHeight,
                mapCols, mapRows,
                tilesPerRow;
  /**
   * Ring buffer one screen wide and 80 high, drawn at y 32. buildBackground fills it.
   * scrollBackground then overwrites one 8-pixel strip per step, so two copies side by side show
   * the scrolled map.
   */
  private static Image backBuffer = null; //背景图缓存(游戏场景)
  /**
   * Indexed [row][col]. Each entry is 0 to 255, where 0 leaves a cell undrawn and n draws sheet
   * frame n - 1.
   */
  private short[][] tileMap = null;       //地图数据数组
  private Sprite player = null;           //玩家小人
  private MainCanvas gameCanvas = null;   //游戏主画布
  Image bannerImage = null;
  private boolean showHitBoxes = false;   //是否显示碰撞区域
  private boolean showWinMessage = false; //通关消息显示
  private boolean loadingPhase = true;    //首次加载阶段
  /**
   * Thirty lanes drawn back to front. A sprite's lane is (top - 120) / 4, kept within 0 to 28 by
   * moveSprite. Lane 29 holds only the scroll arrow.
   */
  private Sprite[][] sprites = new Sprite[30][];    //精灵数组
  /**
   * Slot count of each lane: twenty for lanes 0 to 28 and one for lane 29. Its length also serves
   * as the lane count in paintFrame's draw calls.
   */
  private static byte[] slotCapacity = {20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
          20, 20, 20, 20, 20, 20, 20, 20, 20, 1};     //每个精灵数组槽位数量
  /**
   * Must equal the number of non-null slots in each lane. Every scan stops after seeing that many
   * sprites, so a count that is too low hides sprites and one that is too high makes scans read to
   * the lane's end.
   */
  private byte[] slotCounts = new byte[sprites.length];  //每个精灵数组槽中当前精灵数量
  /**
   * Raised once per paintFrame and wrapped to 0 at Integer.MAX_VALUE. resetLevel and a respawn
   * also zero it. Spawn timers, blinking and enemy attack chances all test it modulo small
   * numbers.
   */
  private int frameCount;                 //动画总帧数计数 
  private int score = 0;                  //分数计数
  /**
   * Current stage, 0 to 3 during play. paintFrame raises it after each stage-clear message.
   */
  private byte stage = 0;                 //场景关卡数
  /**
   * Loading counter for state 1. The first time through, values 0 to 27 load one image each, 100
   * loads sounds, 110 loads stage images and 120 resets the level. Loading ends when it equals
   * screenWidth - 12.
   */
  private int loadProgress = 0;           //加载进度
  /**
   * Frames shown so far of the stage-clear message (up to 30) or of the game-over text (up to 20).
   */
  private byte endTimer = 0;              //结尾计时
  /**
   * Horizontal view offset in pixels. On scrolling stages it is segment * 120 + scrollStep. On the
   * road stage it loops from 0 to 704 in steps of 16.
   */
  private short scrollX = 0;
  /**
   * Pixels scrolled within the current segment. Reaching exactly 120 ends the segment, so it must
   * grow in steps that divide 120: 8 per step here.
   */
  private short scrollStep = 0;
  private byte segment = 0;
  private boolean swinging = false;    //普通攻击动作进行中
  /**
   * Set when the segment's defeat quota is met. It stops spawning, lets right-key frames advance
   * the view, and makes items drift with it. It is cleared when a segment or the stage ends.
   */
  private boolean scrolling = false;
  /**
   * While true, updatePlayer ignores input and walks the player in from the left until posX
   * reaches half the screen width. Spawning also waits for it.
   */
  private boolean playerEntering = true;
  /**
   * When true, updatePlayer's scrolling branch walks the player right as if the right key were
   * held. Segment and stage ends clear it.
   */
  private boolean spawnLocked = false;
  /**
   * Enemies currently counted toward STAGE_ENEMY_LIMITS. spawnEnemies raises it. It drops when an
   * enemy leaves the screen, and segment and stage resets zero it.
   */
  private short enemyCount = 0;
  /**
   * Enemies defeated in the current segment, raised by updateSprite. Reaching the stage limit
   * makes paintFrame add the scroll arrow and start scrolling.
   */
  private short spawnCounter = 0;
  /**
   * Time at which loading finished. From one second later on, state 2 calls System.gc every frame.
   */
  private long startTime = 0L;
  Image tileImage = null;               //地图图块
  Image topImage = null;                //顶部装饰图块
  Image roadImage = null;               //路面
  Image headTopImage = null;            //顶部状态栏图片
  Image headBottomImage = null;         //底部状态栏图片
  Image bridgeImage = null;             //桥梁图片
  Image loadingImage = null;            //加载图片
  /**
   * Slot i holds "/" + i + ".png" once loaded. Loading state 1 fills 0 to 27; the swing drawing
   * loads 23 to 27 on demand.
   */
  Image[] images = new Image[29];       //图像数组

    /**
     * Letters edited in state 4, each cycled within A to Z. insertScore seeds them from the name
     * already at the new rank.
     */
    public char[] initials = new char[3];
    /**
     * Letter under the cursor in state 4. An unassigned key pushes it past 2; at 3 the records are
     * saved and the session ends.
     */
    public byte initialIndex = 0;
    /**
     * Frame counter for the blinking letter, which shows while blinkTick % 8 < 4. It wraps before
     * 127 so the byte never goes negative.
     */
    public byte blinkTick = 0;
    /**
     * Table position 0 to 7 from insertScore, or -1 when the score did not place. State 4 shows
     * rank + 1 and writes the name at this index.
     */
    public static byte rank = -1;
    /**
     * Ensures the boss is added only once. resetLevel does not clear it.
     */
    private boolean bossSpawned = false;

  /**
   * Builds the player and the lane arrays and puts the session into state 0. Assets other than the
   * two status-bar images load later, frame by frame, in paintFrame.
   */
  public Stage(MainCanvas gameCanvas) {
    stage = 0;                         
    this.gameCanvas=gameCanvas;        
    //初始化玩家小人
    player = new Sprite(-56, 150, 112, 85, 5); //创建小人对象
    player.index = 0;                          //图像序号
    player.counter = 0;                        //动画计数
    player.anim   = 0;                         //当前帧
    player.speedX = 8;                         //横向速度
    player.speedY = 1;                         //纵向移动速度
    // lives counts the extra tries offered after a defeat; a defeat with lives at 0 ends the game.
    // life is capped at 85 everywhere and also sets the pixel width of the HUD life bar.
    player.lives = 3;                          //剩余生命数
    player.life = 85;                          //血值
    // energy ranges 0 to 4. Magic type 0 spends 1 per cast; type 1 needs all 4 and spends them
    // together.
    player.energy = 4;                         //魔法能量
    player.magicType = 0;                      //魔法类型
    // Body hitbox of 32 × 64 centred on posX, posY. A swing widens it for one collision check and
    // then restores these values.
    player.halfWidth = 16;
    player.halfHeight = 32;
    player.direction = 1;                      //朝向
    //内存图像对象
    backBuffer = Image.createImage(MainCanvas.screenWidth, 80); //背景图片对象
    //加载工具栏图片
    try {
      //上半截状态栏
      headTopImage = Image.createImage("/head_top.png");
      //下半截状态栏
      headBottomImage = Image.createImage("/head_bottom.png");
    } catch (IOException e) {
    }
    //创建精灵槽数组
    for (int i = 0; i < sprites.length; i++) {
      // Each lane gets a fixed-size array. addSprite never grows it, so a full lane does not store
      // new sprites.
      sprites[i] = new Sprite[slotCapacity[i]];
    }
    //设置游戏状态
    state   = 0;                               //状态游戏状态类型
    running = true;                            //运行状态
    paused  = false;                           //暂停状态标志
  }

  /**
   * Clamps the range to valid indexes and loads the half-open range [from, to). Loading state 1
   * calls it with a one-wide range, loading one image per frame.
   */
  private void loadImages(int from, int to) {
    if (from < 0) { from = 0; }
    if (to > images.length) { to = images.length; }
    for (int i = from; i < to; i++) {
      loadImage(i);
    }
  }
  /**
   * The boss stage has no tile sheet and the road stage has no top strip. An IOException stops the
   * remaining loads and leaves those fields as they were, because all three calls share one try.
   */
  private void loadStageImages() {
    try {
      if (stage != TYPE_BOSS) {
        tileImage = Image.createImage("/tile_" + stage + ".png");
      }
      if (stage != TYPE_ROAD) {
        topImage = Image.createImage("/top_" + stage + ".png");
      }
      roadImage = Image.createImage("/road_" + stage + ".png");
    } catch (IOException e) { }
  }
  /**
   * Each of these plays one of the four clips loaded at loadProgress 100, chosen by its position
   * in that list, unless sound is muted.
   */
  private void playHitSound()  { if (!MainCanvas.soundMuted) MainCanvas.playSound(1); }
  void  playCoinSound() { if (!MainCanvas.soundMuted) MainCanvas.playSound(3); }
  void playJumpSound() { if (!MainCanvas.soundMuted) MainCanvas.playSound(2); }
  private void playStartSound() { if (!MainCanvas.soundMuted) MainCanvas.playSound(0); }

  /**
   * Already-loaded slots are skipped, so calling it every frame costs nothing after the first
   * success. A failed load leaves the slot null, and the next call tries again.
   */
  private void loadImage(int index) {
    if (images[index] != null) { return; }
    try {
      images[index] = Image.createImage("/" + index + ".png");
    } catch (IOException e) {
    }
  }
  /**
   * Must run after loadStageImages, because loadMap divides by tileImage's width and
   * buildBackground draws from it. paintFrame keeps that order at loadProgress 110 then 120, and
   * again when a stage advances.
   */
  private void resetLevel() {
    bridgeImage = null;
    if (stage == TYPE_PLAIN) {
      try {
        bridgeImage = Image.createImage("/bridge.png");
      }
      catch (IOException e) {
      }
    }
    endTimer = 0;
    stageEnding = false;
    showWinMessage = false;
    frameCount = 0;
    playerEntering = true;
    // Only these two stages have a tile map. The road stage scrolls its tile sheet directly, and
    // the boss stage blacks out the band.
    if (stage == TYPE_PLAIN || stage == TYPE_BRIDGE) {
      loadMap(stage);
      buildBackground();
    }
    // Zeroing the scroll state puts the view at the start of the stage. With playerEntering set,
    // the next frames walk the player in from the entry point set below.
    spawnCounter = 0;
    enemyCount = 0;
    scrollX = 0;
    scrollStep = 0;
    segment = 0;
    player.anim   = 0;
    player.life = 85;
    player.setPosition((short) -56, (short) 150);
  }
  //读取两个字节
  public static short readShort(InputStream stream) throws IOException {
    byte[] bytes = new byte[2];
    stream.read(bytes);
    return (short) ((bytes[1] & 0xff) | (bytes[0] << 8));
  }
  //读取一个字节
  public static short readByte(InputStream stream) throws IOException {
    byte[] bytes = new byte[1];
    stream.read(bytes);
    return bytes[0];
  }
  /**
   * Map layout: a column count and a row count as big-endian shorts, then rows × cols tile bytes
   * stored row by row. A 44 × 5 map would carry 220 tile bytes after its 4-byte header. Any
   * exception is printed, and tileMap keeps its previous value.
   */
  private void loadMap(byte mapIndex) {
    InputStream mapStream = getClass().getResourceAsStream("/map_" + mapIndex + ".map");
    //计算图块的高度和宽度
    tileWidth = 16;
    tileHeight = 16;
    try {
      //读取地图列数和行数
      mapCols = readShort(mapStream);
      mapRows = readShort(mapStream);
      tilesPerRow = (short) (tileImage.getWidth() / tileWidth);  //计算每行图块个数
      byte[] bytes = new byte[mapRows * mapCols];
      mapStream.read(bytes);
      tileMap = new short[mapRows][mapCols];
      int k = 0;
      for (int row = 0; row < mapRows; row++) {       // 填充列
        for (int col = 0; col < mapCols; col++) {
          // Masked with 0xff so tile numbers 128 to 255 stay positive instead of turning negative
          // as signed bytes.
          tileMap[row][col] = (short) (bytes[k] & 0xff);
          k++;
        }
      }
      mapStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Puts the sprite into the first empty slot of the lane. The slot is stored in slotIndex and the
   * lane in lane, and removeSprite relies on both.
   */
  private void addSprite(int lane, Sprite sprite) {
    int slot;
    for (slot = 0; slot < sprites[lane].length && sprites[lane][slot] != null; slot++)
    ;
    // When the lane is full, the sprite is not stored, and neither its lane fields nor slotCounts
    // change.
    if (slot == sprites[lane].length) return;
    sprites[lane][slot] = sprite;
    sprite.slotIndex = (short) slot;
    sprite.lane = (byte) lane;
    slotCounts[sprite.lane]++;
  }
  /**
   * Precondition: the sprite is currently registered at lane/slotIndex. Each addSprite must be matched
   * by exactly one removeSprite, or slotCounts drifts away from the lane contents.
   */
  private void removeSprite(Sprite sprite) {
    slotCounts[sprite.lane]--;
    sprites[sprite.lane][sprite.slotIndex] = null;
    // A collection request on every removal keeps memory low on small heaps, at a per-removal
    // cost.
    System.gc();
  }
  /**
   * Up to six timed spawn checks, each gated by a random draw and by a fresh limit test so
   * enemyCount stops at STAGE_ENEMY_LIMITS[stage]. Direction 1 enemies start off the left edge and
   * direction 0 ones off the right edge. Teams 0 and 1 appear on every stage; team 2 only once
   * stage is above 1.
   */
  private void spawnEnemies() {

    if (enemyCount >= STAGE_ENEMY_LIMITS[stage]) return;

    // Fires on frames 15, 45, 75 and so on. For a top of 134, the lane is (134 - 120) / 4 = 3.
    if (!inAttack && frameCount % 30 == 15 && MainCanvas.randomInt(0, 2) > 0) {
        Sprite sprite = new Sprite(-35, 134, 70, 48, 3);
        sprite.index = 5;
        sprite.speedX  = 4;
        sprite.life = 2;
        sprite.damage  = 1;
        sprite.halfWidth = 8;
        sprite.anim = 9;
        sprite.enemy = true;
        sprite.hasShadow = true;
        sprite.direction = 1;
        sprite.team = 0;
        addSprite((sprite.top - 120) / 4, sprite);
        enemyCount++;
    }

    if (enemyCount >= STAGE_ENEMY_LIMITS[stage]) return;

    // Fires on frames 50, 150, 250 and so on, from the right at top 154, which is lane 8.
    if (!inAttack && frameCount % 100 == 50 && MainCanvas.randomInt(0, 2) > 0) {
        Sprite sprite = new Sprite(MainCanvas.screenWidth + 35, 154, 70, 48, 3);
        sprite.index = 5;
        sprite.speedX  = 4;
        sprite.life = 2;
        sprite.anim = 11;
        sprite.damage  = 1;
        sprite.halfWidth = 8;
        sprite.enemy = true;
        sprite.hasShadow = true;
        sprite.direction = 0;
        sprite.team = 0;
        addSprite((sprite.top - 120) / 4, sprite);
        enemyCount++;
    }

    if (enemyCount >= STAGE_ENEMY_LIMITS[stage]) return;

    // Team 1 enemies use images[10] as 110 × 110 frames, five per row. Frames 50, 200, 350 and so
    // on spawn one from the left at top 130, which is lane 2.
    if (!inAttack && frameCount % 150 == 50 && MainCanvas.randomInt(0, 2) > 0) {
      Sprite sprite = new Sprite(-55, 130, 110, 110, 5);
      sprite.index = 10;
      sprite.speedX  = 4;
      sprite.life = 3;
      sprite.damage  = 2;
      sprite.halfWidth = 8;
      sprite.anim = 0;
      sprite.enemy = true;
      sprite.hasShadow = true;
      sprite.active = true;
      sprite.direction = 1;
      sprite.team = 1;
      addSprite((sprite.top - 120) / 4, sprite);
      enemyCount++;
    }

    if (enemyCount >= STAGE_ENEMY_LIMITS[stage]) return;

    // Fires every 50 frames, starting at frame 25, from the right at top 150, which is lane 7.
    if (!inAttack && frameCount % 50 == 25 && MainCanvas.randomInt(0, 2) > 0) {
      Sprite sprite = new Sprite(MainCanvas.screenWidth + 55, 150, 110, 110, 5);
      sprite.index = 10;
      sprite.speedX  = 4;
      sprite.life = 3;
      sprite.damage  = 2;
      sprite.halfWidth = 8;
      sprite.halfHeight = 32;
      sprite.enemy = true;
      sprite.hasShadow = true;
      sprite.active = true;
      sprite.anim = 4;
      sprite.direction = 0;
      sprite.team = 1;
      addSprite((sprite.top - 120) / 4, sprite);
      enemyCount++;
    }

    // Team 2 enemies use images[20] and deal 3 damage. They enter from the left at top 140 (lane
    // 5) or from the right at top 160 (lane 10).
    if (stage > 1) {
      if (enemyCount >= STAGE_ENEMY_LIMITS[stage]) return;
    
      if (!inAttack && frameCount % 200 == 100 && MainCanvas.randomInt(0, 2) > 0) {
        Sprite sprite = new Sprite(-60, 140, 120, 80, 3);
        sprite.index = 20;
        sprite.speedX  = 4;
        sprite.life = 3;
        sprite.damage  = 3;
        sprite.halfWidth = 16;
        sprite.halfHeight = 8;
        sprite.anim = 3;
        sprite.enemy = true;
        sprite.hasShadow = true;
        sprite.active = true;
        sprite.direction = 1;
        sprite.team = 2;
        addSprite((sprite.top - 120) / 4, sprite);
        enemyCount++;
      }
    
      if (enemyCount >= STAGE_ENEMY_LIMITS[stage]) return;
    
      if (!inAttack && frameCount % 150 == 50 && MainCanvas.randomInt(0, 2) > 0) {
        Sprite sprite = new Sprite(MainCanvas.screenWidth + 60, 160, 120, 80, 3);
        sprite.index = 20;
        sprite.speedX  = 4;
        sprite.life = 3;
        sprite.damage  = 3;
        sprite.halfWidth = 16;
        sprite.halfHeight = 8;
        sprite.anim = 3;
        sprite.enemy = true;
        sprite.hasShadow = true;
        sprite.active = true;
        sprite.direction = 0;
        sprite.team = 2;
        addSprite((sprite.top - 120) / 4, sprite);
        enemyCount++;
      }
    }

    return;
  }
  /**
   * Paints the first screenWidth / 16 columns of the top five map rows into backBuffer. Each cell
   * is clipped to 16 × 16, and the whole sheet is drawn offset so only the wanted frame shows. For
   * example, with tilesPerRow 8 an entry of 11 draws frame 10 from sheet position (32, 16).
   */
  public void buildBackground() {
    Graphics graphics = backBuffer.getGraphics();
    for(int col = 0; col < MainCanvas.screenWidth / 16; col++) {
      for(int row = 0; row < 5; row++) {
        short tile = (short)(tileMap[row][col] - 1);
        // Entries of 0 become -1 and are skipped, so the buffer keeps whatever was drawn there
        // before.
        if(tile >= 0) {
          int tileX = tile % tilesPerRow * tileWidth;
          int tileY = tile / tilesPerRow * tileHeight;
          graphics.setClip(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
          graphics.drawImage(tileImage, col * tileWidth - tileX, row * tileHeight - tileY, 0);
        }
      }
    }
  }
  /**
   * On the road stage, the tile sheet moves 16 pixels each call. Segments advance through
   * scrollStep, which paintFrame raises. On other stages, each call scrolls 8 pixels and paints
   * the newly revealed 8-pixel half-column of the map into the ring buffer. In both cases, the end
   * of a segment or the stage clears the lane-29 arrow and the spawn state.
   */
  public void scrollBackground(Graphics graphics) {
    if (stage == TYPE_ROAD) {
      // The road loops every 704 pixels. The sheet is drawn twice, the second copy one image width
      // to the right, so the wrap shows no gap.
      scrollX += 16;
      if (scrollX >= 704) {
        scrollX = 0;
      }
      graphics.setClip(0, 32, MainCanvas.screenWidth, 80);
      graphics.drawImage(tileImage, - scrollX % tileImage.getWidth(), 32, 0);
      graphics.drawImage(tileImage, - scrollX % tileImage.getWidth() + tileImage.getWidth(), 32, 0);
      // scrollStep reaches 120 here after 15 frames of 8 pixels each, counted in paintFrame. The
      // lane-29 arrow is cleared directly here, together with its count.
      if (scrollStep == 120) {
        scrollStep = 0;
        segment++;
        spawnCounter = 0;
        enemyCount = 0;
        scrolling = false;
        spawnLocked = false;
        if (sprites[29][0] != null && slotCounts[29] > 0) {
          slotCounts[29]--; // 只在必要时清理
          sprites[29][0] = null;
        }
      }
      // The road stage has no scroll limit, so five completed segments end the stage instead.
      if (!stageEnding && segment == 5) {
        stageEnding = true;
        scrolling = false;
        spawnLocked = false;
        segment = 0;
        spawnCounter = 0;
        enemyCount = 0;
        endTimer = 0;
        showWinMessage = true;
        if (sprites[29][0] != null && slotCounts[29] > 0) {
          slotCounts[29]--; // 只在必要时清理
          sprites[29][0] = null;
        }
        return;
      }
    } else if (scrolling
            && scrollX < 704 - MainCanvas.screenWidth) {
      Graphics backBufferGraphics = backBuffer.getGraphics();
      scrollStep += 8;
      scrollX = (short)(segment * 120 + scrollStep);
      if (stage != TYPE_BOSS) {
        // Map column that has just entered on the right. With a 176-pixel screen: at scrollX 8,
        // this is 11 + 0 = 11; at 16 it is still 11 (the second half); at 24 it is 12.
        byte newCol = (byte) (MainCanvas.screenWidth / 16 + (scrollX - 8) / 16);
        for (byte row = 0; row < 5; row++) {
          short tile = (short) (tileMap[row][newCol] - 1);
          if (tile >= 0) {
            int tileX = (tile % tilesPerRow) * 16;
            int tileY = (tile / tilesPerRow) * 16;
            // The strip written is the 8 pixels just left of scrollX % screenWidth, the part of
            // the ring that paintFrame now shows at the right edge. When the remainder is 0, that
            // strip is at screenWidth - 8.
            if (scrollX % MainCanvas.screenWidth == 0) {
              backBufferGraphics.setClip(MainCanvas.screenWidth - 8, row * 16, 8, 16);
            } else
              backBufferGraphics.setClip(scrollX % MainCanvas.screenWidth - 8, row * 16, 8, 16);
            // Places the column's tile so its left or right half falls inside the clipped strip.
            // For example, at scrollX 8, column 11 is drawn at x 0 and the clip keeps x 0 to 7; at
            // scrollX 16, the same column fills x 8 to 15.
            backBufferGraphics.drawImage(tileImage, (newCol - MainCanvas.screenWidth / 16) % (MainCanvas.screenWidth / 16) * 16 - tileX, row * 16 - tileY, 0);
          }
        }
      }
      // Tested before the segment check, so the final step ends the stage without also counting a
      // segment. The boss stage shows no clear message here because the boss fight starts instead.
      if (!stageEnding && scrollX >= 704 - MainCanvas.screenWidth) {
        stageEnding = true;
        scrolling = false;
        spawnLocked = false;
        spawnCounter = 0;
        enemyCount = 0;
        if (stage != TYPE_BOSS) {
          endTimer = 0;
          showWinMessage = true;
        }
        if (sprites[29][0] != null && slotCounts[29] > 0) {
          slotCounts[29]--; // 只在必要时清理
          sprites[29][0] = null;
        }
        return;
      }
      // A segment is 120 pixels, which is 15 steps of 8.
      if (scrollStep == 120) {
        scrollStep = 0;
        segment++;
        spawnLocked = false;
        spawnCounter = 0;
        enemyCount = 0;
        scrolling = false;
        if (sprites[29][0] != null && slotCounts[29] > 0) {
          slotCounts[29]--; // 只在必要时清理
          sprites[29][0] = null;
        }
        System.gc();
        return;
      }
    }
    return;
  }
  /**
   * Shifts item and crate sprites (teams 11 to 15) 8 pixels left so they stay fixed to the ground
   * while the view scrolls. The lane-29 arrow is skipped by the loop bound.
   */
  public void updateSpriteMotion() {
    for(int layer = 0; layer < sprites.length - 1; layer++) {
      byte count = slotCounts[layer];
      int seen = 0;
      for(int slot = 0; slot < sprites[layer].length && seen < count; slot++) {
        if(sprites[layer][slot] != null) {
          seen++;
          Sprite sprite = sprites[layer][slot];
          switch(sprite.team) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
              sprite.move((short)-8, (short)0);
              break;
            default:
              break;
          }
        }
      }
    }
  }
  /**
   * Called once per frame by the canvas. It draws and advances the state given by state, then
   * counts the frame and checks the pause key. The paused branch of state 2 returns early, so
   * frameCount does not advance while paused.
   */
  public void paintFrame(Graphics graphics) {
    switch(state) {
      // State 0 runs once per session. If the loading picture fails to load, it stays null and
      // state 1 still runs.
      case 0:
        if (loadingImage == null) {
          try { 
            loadingImage = Image.createImage("/loading.png");
          } catch(Exception e) { 
            loadingImage = null;
          }
        }
        state = 3;
        break;
      case 1:
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The first time through, each frame does one load step. On later stages, loadingPhase is
        // false and the arc just runs 4 pixels a frame, since the stage assets were already loaded
        // by the stage change.
        if (loadingPhase) {
          if (loadProgress < 28) {
            loadImages(loadProgress, loadProgress + 1);
          }
          if (loadProgress == 100) {
            try {
              gameCanvas.loadSounds(new String[] {"/0.wav", "/1.wav", "/2.wav", "/3.wav"}, 
              new int[] {3258, 4554, 4402, 2180});
            } catch(Exception e) { }
          }
          if (loadProgress == 110) {
            loadStageImages();
          }
          if (loadProgress == 120) {
            resetLevel();
          }
          graphics.setColor(0);
          graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
          graphics.setColor(0x606030);
          graphics.fillRect(12, 30, 152, 147);
          graphics.setColor(0xf0c030);
          // Fills the arc in proportion to progress. On a 176-pixel screen, the bar ends at 164
          // and shows 164 × 360 / 168 = 351 degrees.
          int arcAngle = loadProgress * 360 / (MainCanvas.screenWidth - 8);
          graphics.fillArc(12, 30, 152, 147, 270 - arcAngle, arcAngle);
          MainCanvas.drawImageClipped(graphics, loadingImage, 12, 30, 0, 0, 152, 147);
          loadProgress++;
        } else {
          // The equality test below ends this faster branch only when screenWidth - 12 is a
          // multiple of 4. On a 176-pixel screen it is 164, which is.
          loadProgress += 4;
          graphics.setColor(0);
          graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
          graphics.setColor(0x606030);
          graphics.fillRect(12, 30, 152, 147);
          graphics.setColor(0xf0c030);
          int arcAngle = loadProgress * 360 / (MainCanvas.screenWidth - 8);
          graphics.fillArc(12, 30, 152, 147, 270 - arcAngle, arcAngle);
          MainCanvas.drawImageClipped(graphics, loadingImage, 12, 30, 0, 0, 152, 147);
        }
        // Clearing the key state here keeps keys held during loading from acting on the first
        // frame of play.
        if (loadProgress == MainCanvas.screenWidth - 12) {
          loadingPhase = false;
          state = 2;
          MainCanvas.pressedKeys = 0L;  // 清空旧键
          MainCanvas.keyState = 0;
          startTime = System.currentTimeMillis();
        }
        break;
      case 2:
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);  //设置显示裁剪区域
        graphics.setColor(0);                                               //设置颜色
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight); //填充全屏
        if (System.currentTimeMillis() - startTime > 1000L) System.gc();         //垃圾回收
        if (paused) {
          drawPauseMenu(graphics);                                          //绘制暂停菜单
          return;
        }
        // The scrolled map is drawn twice to close the ring. For example, at scrollX 200 on a
        // 176-pixel screen, the copies start at -24 and 152.
        if (stage == TYPE_PLAIN || stage == TYPE_BRIDGE) {
          // The view scrolls only while the right-movement bits (0x2008, the mask updatePlayer
          // reads for moving right) are held.
          if (scrolling && (MainCanvas.keyState & 0x2008) != 0) {
            scrollBackground(graphics);
            updateSpriteMotion();
          }
          graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
          graphics.drawImage(backBuffer, -scrollX % MainCanvas.screenWidth, 32, 0);
          graphics.drawImage(backBuffer, MainCanvas.screenWidth - scrollX % MainCanvas.screenWidth, 32, 0);
        } else
        if (stage == TYPE_ROAD) {
          scrollBackground(graphics);
          if (scrolling && (MainCanvas.keyState & 0x2008) != 0) {
            scrollStep += 8;
            updateSpriteMotion();
          }
        } else
        if (stage == TYPE_BOSS) {
          if (scrolling && (MainCanvas.keyState & 0x2008) != 0) {
            scrollBackground(graphics);
            updateSpriteMotion();
          }
          graphics.setClip(0, 32, MainCanvas.screenWidth, 80);
          graphics.setColor(0);
          graphics.fillRect(0, 32, MainCanvas.screenWidth, 80);
        }
        // The road image scrolls with scrollX on most stages. On the road stage it follows segment
        // * 120 + scrollStep, because scrollX there loops the sheet instead.
        if (stage == TYPE_ROAD) {
          graphics.setClip(0, 112, MainCanvas.screenWidth, 64);
          graphics.drawImage(roadImage, -((scrollStep + segment * 120) % MainCanvas.screenWidth), 112, 0);
          graphics.drawImage(roadImage, roadImage.getWidth() - (scrollStep + segment * 120) % MainCanvas.screenWidth, 112, 0);
        } else {
          graphics.setClip(0, 112, MainCanvas.screenWidth, 64);
          graphics.drawImage(roadImage, -(scrollX % MainCanvas.screenWidth), 112, 0);
          graphics.drawImage(roadImage, roadImage.getWidth() - scrollX % MainCanvas.screenWidth, 112, 0);
        }
        if (stage != TYPE_ROAD) {
          // A third copy fills the right edge when two copies of a narrow road image leave a gap.
          if ((roadImage.getWidth() - scrollX % MainCanvas.screenWidth) < (MainCanvas.screenWidth - roadImage.getWidth())) {
            graphics.drawImage(roadImage, 2 * roadImage.getWidth() - scrollX % MainCanvas.screenWidth, 112, 0);
          }
        }
        // The bridge image sits at the stage's start and scrolls away with the map. Only the plain
        // stage loads it, which this test keeps.
        if (stage == TYPE_PLAIN && scrollX < bridgeImage.getWidth()) {
          graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
          graphics.drawImage(bridgeImage, -scrollX, 80, 0);
        }
        // Once the boss stage has scrolled to its end, the top strip is held still at -100.
        if (stageEnding && stage == TYPE_BOSS) {
          graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
          graphics.drawImage(topImage, -100, 48, 0);
        } else
        if (stage != TYPE_ROAD) {
          graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
          if (stage == TYPE_PLAIN) {
            if (scrollX < bridgeImage.getWidth()) {
              // While the bridge is on screen, the top strip starts after it, shifted by the
              // bridge's width.
              graphics.drawImage(topImage, (- scrollX) % topImage.getWidth() + bridgeImage.getWidth(), 48, 0);
            } else {
              graphics.drawImage(topImage, (- scrollX) % topImage.getWidth(), 48, 0);
            }
          } else {
            graphics.drawImage(topImage, (- scrollX) % topImage.getWidth(), 48, 0);
          }
          // A second copy is added when the rest of the strip from the current offset is narrower
          // than the screen.
          if (scrollX % topImage.getWidth() >= topImage.getWidth() - MainCanvas.screenWidth) {
            graphics.drawImage(topImage, topImage.getWidth() - scrollX % topImage.getWidth(), 48, 0);
          }
        }
        // Enemies spawn only during open fighting: not while the player walks in, while the view
        // scrolls, or after the stage has ended.
        if (!stageEnding && !playerEntering && !scrolling) {
          spawnEnemies();
        }
        // The boss is added to lane 10 with 500 life. It spends that life through shots, swings
        // and magic, which cost 50 per hit.
        if (stageEnding && stage == TYPE_BOSS && !bossSpawned) {
          bossSpawned = true;
          Sprite sprite = new Sprite(88, -80, 176, 160, 1);
          sprite.index = 21;
          sprite.life = 500;
          sprite.anim = 0;
          sprite.counter = 0;
          sprite.active = true;
          sprite.halfWidth = 32;
          sprite.team = 30;
          addSprite(10, sprite);
        }
        // When a segment's quota of defeats is met, the arrow goes into lane 29 and a crate enters
        // from the right at top 130, lane 2. Setting scrolling keeps this block from running again
        // until the segment ends and spawnCounter resets.
        if (!scrolling && spawnCounter >= STAGE_ENEMY_LIMITS[stage]) {
          Sprite sprite = new Sprite(MainCanvas.screenWidth - 28, 80, 55, 44, 2);
          sprite.index = 8;
          sprite.anim = 0;
          sprite.team = 10;
          if (stage == TYPE_ROAD && !scrolling) scrollStep = 0;
          scrolling = true;
          addSprite(29, sprite);
          sprite = new Sprite(MainCanvas.screenWidth + 30, 130, 60, 45, 3);
          sprite.index = 15;
          sprite.anim = 1;
          sprite.team = 11;
          addSprite((sprite.top - 120) / 4, sprite);
        }
        // Sprites are updated first, then drawn. Lanes up to the player's lane are drawn
        // before the player and the rest after. During a magic attack every lane is drawn first
        // and the player last.
        updateSprites(graphics);
        if(inAttack) {
          drawSpriteRange(graphics, 0, slotCapacity.length);
          updatePlayer(graphics);
        } else {
          // Same lane formula as the sprites: a top of 150 gives lane 7. Clamped at 0 as in
          // moveSprite, since the death hop lifts top above 120.
          int playerLane = (player.top - 120) / 4;
          if (playerLane < 0) playerLane = 0;
          drawSpriteRange(graphics, 0, playerLane + 1);
          updatePlayer(graphics);
          drawSpriteRange(graphics, playerLane + 1, slotCapacity.length);
        }
        // The clear message blinks for 30 frames. The stage images are then released before the
        // next stage loads. After stage 3, the game goes to initials entry if the score ranks, or
        // ends.
        if(showWinMessage) {
          if(endTimer < 30) {
            endTimer++;
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            graphics.setColor(0xff0000);
            if(endTimer % 2 == 0) {
              int stringWidth = graphics.getFont().stringWidth("恭喜过关");
              // The shift has lower precedence than the subtraction, so this is (screenWidth -
              // width) / 2, which centres the text.
              graphics.drawString("恭喜过关", MainCanvas.screenWidth - stringWidth >> 1, 70, 0);
            }
          } else {
            showWinMessage = false; //消息 关闭
            tileImage = null;        //地图图块
            topImage = null;         //顶部图形
            roadImage = null;        //路面图形
            System.gc();             //垃圾回收
            endTimer = 0;            //重置消息计时器
            stage++;                 //场景下一关
            if(stage > 3) {
              if (insertScore() != -1) {
                state = 4;
              } else {
                running = false;
              }
            } else {
              loadStageImages();
              resetLevel();
              // State 3 resets loadProgress and hands over to state 1, which runs its quick arc
              // because loadingPhase is now false.
              state   = 3;
            }
          }
        }
        drawHud(graphics);
        break;
      case 3:
        loadProgress = 0;
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        state = 1;
        break;
      case 4:
        int baseY = 30;
        int lineStep = 18;
        // Rows of 18 pixels from y 30 hold the congratulation, the rank, which is rank + 1, and
        // its suffix. The initials row sits at 18 × 5 + 30 + 20 = 140, with its label 18 above.
        int initialsY = lineStep * 5 + baseY + 20;
        int y = baseY;
        
        MenuScreen.drawTitleBar(graphics);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("恭喜", (MainCanvas.screenWidth - graphics.getFont().stringWidth("恭喜")) / 2, y, 0);
        y += lineStep;
        graphics.drawString("进入排行榜第", (MainCanvas.screenWidth - graphics.getFont().stringWidth("进入排行榜第")) / 2, y, 0);
        y += lineStep;
        String rankText = "" + (rank + 1);
        graphics.drawString(rankText, (MainCanvas.screenWidth - graphics.getFont().stringWidth(rankText)) / 2, y, 0);
        y += lineStep;
        graphics.drawString("位 !", (MainCanvas.screenWidth - graphics.getFont().stringWidth("位 !")) / 2, y, 0);
        graphics.drawString("名字缩写:", (MainCanvas.screenWidth - graphics.getFont().stringWidth("名字缩写:")) / 2, initialsY - 18, 0);
        int x = 60;
        graphics.drawString("* ", x, initialsY, 0);
        graphics.drawString(" ", x + 8, initialsY, 0);
        x += 16;
        String initialsText = new String(initials, 0, initials.length);
        for (int i = 0; i < 3; i++) {
          // The letter under the cursor shows for 4 frames and hides for 4, following blinkTick %
          // 8.
          if (i != initialIndex || blinkTick % 8 < 4) {
            graphics.drawString(initialsText.substring(i, i + 1), x, initialsY, 0);
          }
          x += 8;
        }
        graphics.drawString(" ", x, initialsY, 0);
        graphics.drawString("*", x + 8, initialsY, 0);
        // The masks match updatePlayer's left, right, up and down movement. Left and right move
        // the cursor within 0 to 2. Up and down step the letter, wrapping from Z to A and from A
        // to Z. Any other key confirms and moves on.
        if ((MainCanvas.pressedKeys & 0x804L) != 0L) {
          if (initialIndex > 0) initialIndex--;
        } else
          if ((MainCanvas.pressedKeys & 0x2008L) != 0L && initialIndex < 2) {
            initialIndex++;
          } else
            if ((MainCanvas.pressedKeys & 0x201L) != 0L) {
              if (initials[initialIndex] == 'Z') {
                initials[initialIndex] = 'A';
              } else {
                initials[initialIndex]++;
              }
            } else
              if ((MainCanvas.pressedKeys & 0x8002L) != 0L) {
                if (initials[initialIndex] == 'A') {
                  initials[initialIndex] = 'Z';
                } else {
                  initials[initialIndex]--;
                }
              } else
                if (MainCanvas.pressedKeys != 0L) {
                  initialIndex++;
                  // The third confirm saves the tables, moves the menu screen to state 8 at its
                  // top offset, and ends the session.
                  if (initialIndex == 3) {
                    MainCanvas.saveRecords();
                    MenuScreen.screenState = 8;
                    MenuScreen.hallOffset = 0;
                    running = false;
                  }
                }
        // Writes the name at the new rank every frame, so the table always holds the current
        // letters.
        MainCanvas.highScoreNames[rank] = new String(initials);
        // Resetting at 127 keeps the byte counter from overflowing to a negative value.
        if (blinkTick >= 127) {
          blinkTick = 0;
        }
        blinkTick++;
        break;
      case 5:
        MenuScreen.drawTitleBar(graphics);
        MenuScreen.drawHelp(graphics, 1);
        break;
      default:
        break;
    }
    // Wraps before overflow, so frameCount never goes negative and the modulo timers keep firing.
    frameCount++;
    if (frameCount == 0x7fffffff) frameCount = 0;
    // The pause key is read after drawing, so the pause menu appears from the next frame.
    if ((MainCanvas.pressedKeys & 0x10L) != 0L) {
      paused = true;
    }
    return;
  }
  /**
   * Applies one hitbox, a team-20 shot or the widened player, to every lane from back to front.
   * The boss loses the hitbox's damage in life. The first team-11 sprite in anim 1 opens and ends
   * the scan.
   */
  private void checkCollisions(Sprite hitbox, Graphics graphics, boolean playerColliding) {
    // Lanes are scanned from the front lane back, so the first sprite found, where the scan stops,
    // is the one drawn in front.
    for (int layer = sprites.length - 1; layer >= 0; layer--) {
      byte count = slotCounts[layer];
      int seen = 0;
      for (int slot = 0; slot < sprites[layer].length && seen < count; slot++) {
        if (sprites[layer][slot] != null) {
          seen++;
          Sprite sprite = sprites[layer][slot];
          // The boss has no hit flag, so every call that finds it overlapping takes damage again.
          // The shot calls this on every frame it overlaps.
          if (sprite.team == 30) {
            if (sprite.collidesWith(hitbox)) {
              sprite.life -= hitbox.damage;
              if (sprite.life <= 0) {
                sprite.defeated = true;
                endTimer = 0;
                showWinMessage = true;
              }
            }
          }
          // The crate switches to its open frame, which stops later hits from reopening it. hits
          // is a random draw, and each value above 0, 1, 2 and 3 drops one more item, up to four.
          // The items, teams 12 to 15, go to lanes 6 to 9; updateSprite turns them into small
          // potions, books, keys and big potions.
          if (sprite.team == 11 && sprite.collidesWith(hitbox) && sprite.anim == 1) {
            sprite.anim = 2;
            int hits = MainCanvas.randomInt(0, 5);
            if (hits > 0) {
              Sprite coin = new Sprite(sprite.posX, sprite.top, 22, 17, 4);
              coin.index = 4;
              coin.anim = 0;
              coin.speedX = 8;
              coin.speedY = -12;
              coin.gravity = 4;
              coin.maxSpeed = 12;
              coin.team = 12;
              addSprite(6, coin);
            }
            if (hits > 1) {
              Sprite coin = new Sprite(sprite.posX, sprite.top, 22, 17, 4);
              coin.index = 4;
              coin.anim = 1;
              coin.speedX = 12;
              coin.speedY = -12;
              coin.gravity = 4;
              coin.maxSpeed = 12;
              coin.team = 13;
              addSprite(7, coin);
            }
            if (hits > 2) {
              Sprite coin = new Sprite(sprite.posX, sprite.top, 22, 17, 4);
              coin.index = 4;
              coin.anim = 2;
              coin.speedX = -8;
              coin.speedY = -12;
              coin.gravity = 4;
              coin.maxSpeed = 12;
              coin.team = 14;
              addSprite(8, coin);
            }
            if (hits > 3) {
              Sprite coin = new Sprite(sprite.posX, sprite.top, 22, 17, 4);
              coin.index = 4;
              coin.anim = 3;
              coin.speedX = -12;
              coin.speedY = -12;
              coin.gravity = 8;
              coin.maxSpeed = 20;
              coin.team = 15;
              addSprite(9, coin);
            }
            return;
          }
          // A swing knocks back only the first enemy found that is not facing the player's
          // direction, then returns. A shot knocks back every overlapping enemy in the scan.
          if (playerColliding) {
            // enemy marks sprites that can be struck. hit stays set until the knockback ends in
            // updateSprite, so a sprite is not struck twice in mid-flight.
            if (sprite.collidesWith(hitbox) && sprite.direction != hitbox.direction && sprite.enemy && !sprite.hit) {
              sprite.hit = true;
              MainCanvas.drawImageClipped(graphics, images[7], sprite.posX - 25, sprite.posY - 27, 0, 0, 51, 54);
              // Knockback settings that updateSprite plays out: speedY starts at -8 and gains 4
              // per frame, and the sprite is pushed 16 per frame until speedY passes 8.
              sprite.gravity = 4;
              sprite.speedY = -8;
              sprite.maxSpeed = 8;
              sprite.speedX = 16;
              sprite.active = true;
              playHitSound();
              return;
            }
          } else
            if (sprite.collidesWith(hitbox) && sprite.enemy && !sprite.hit) {
              sprite.hit = true;
              MainCanvas.drawImageClipped(graphics, images[7], sprite.posX - 25, sprite.posY - 27, 0, 0, 51, 54);
              sprite.gravity = 4;
              sprite.speedY = -8;
              sprite.maxSpeed = 8;
              sprite.speedX = 16;
              sprite.active = true;
              playHitSound();
            }
        }
      }
    }
    // Reached only when no crate opened and no swing struck, so a miss or a shot's pass ends with
    // clip 0.
    playStartSound();
  }
  /**
   * Frame timeline of the type-1 magic, driven by player.counter. Frames 0 to 14 flash the charge
   * frames. Frames 15 to 49 grow the effect from images[17], and from 30 on a full-screen overlay
   * is added. At 50 the attack ends. player.active marks the first call, which restarts the
   * counter.
   */
  private void drawBigMagic(Graphics graphics) {
    if(player.active) {
      player.counter = 0;
      player.active = false;
    } else {
      player.counter++;
    }
    if(player.counter < 5) {
      MainCanvas.drawImageClipped(graphics, images[19], player.left, player.top - 99, 0, 0, 146, 99);
      if(player.counter % 2 == 0) {
        MainCanvas.drawImageClipped(graphics, images[16], player.posX - 8, player.posY - 30, 0, 0, 60, 45);
      } else {
        MainCanvas.drawImageMirrored(graphics, images[16], player.posX - 8, player.posY - 30, 60, 0, 60, 45);
      }
    } else if(player.counter < 10) {
      if(player.counter % 2 == 0) {
        MainCanvas.drawImageClipped(graphics, images[19], player.left, player.top - 99, 146, 0, 146, 99);
        MainCanvas.drawImageClipped(graphics, images[16], player.posX - 8, player.posY - 30, 60, 0, 60, 45);
      } else {
        MainCanvas.drawImageClipped(graphics, images[19], player.left, player.top - 99, 292, 0, 146, 99);
        MainCanvas.drawImageClipped(graphics, images[16], player.posX - 8, player.posY - 30, 60, 0, 60, 45);
      }
    } else if(player.counter < 15) {
      MainCanvas.drawImageClipped(graphics, images[19], player.left, player.top - 99, 0, 0, 146, 99);
      if(player.counter % 2 == 0) {
        MainCanvas.drawImageClipped(graphics, images[16], player.posX - 8, player.posY - 30, 0, 0, 60, 45);
      } else {
        MainCanvas.drawImageMirrored(graphics, images[16], player.posX - 8, player.posY - 30, 60, 0, 60, 45);
      }
    } else if(player.counter < 50) {
      if(player.counter % 2 == 0) {
        MainCanvas.drawImageClipped(graphics, images[19], player.left, player.top - 99, 438, 0, 146, 99);
      } else {
        MainCanvas.drawImageClipped(graphics, images[19], player.left, player.top - 99, 584, 0, 146, 99);
      }
      if(player.counter < 20) {
        MainCanvas.drawImageClipped(graphics, images[17], player.posX - 73, player.posY - 88, 0, 0, 146, 176);
      } else
      if(player.counter < 22) {
        MainCanvas.drawImageClipped(graphics, images[17], player.posX - 73, player.posY - 88, 146, 0, 146, 176);
      } else if(player.counter < 24) {
        MainCanvas.drawImageClipped(graphics, images[17], player.posX - 73, player.posY - 88, 292, 0, 146, 176);
      } else if(player.counter < 26) {
        MainCanvas.drawImageClipped(graphics, images[17], player.posX - 73, player.posY - 88, 438, 0, 146, 176);
      } else if(player.counter < 28) {
        MainCanvas.drawImageClipped(graphics, images[17], player.posX - 73, player.posY - 88, 584, 0, 146, 176);
      } else if(player.counter < 30) {
        MainCanvas.drawImageClipped(graphics, images[17], player.posX - 73, player.posY - 88, 730, 0, 146, 176);
      } else {
        if(player.counter % 2 == 0) {
          MainCanvas.drawImageClipped(graphics, images[17], player.posX - 73, player.posY - 88, 730, 0, 146, 176);
        } else {
          MainCanvas.drawImageClipped(graphics, images[17], player.posX - 73, player.posY - 88, 876, 0, 146, 176);
        }
        // The overlay sheet holds five screen-wide frames side by side; counter % 5 picks one. For
        // example, counter 37 shows frame 2.
        MainCanvas.drawImageClipped(graphics, images[18], 0, 0, player.counter % 5 * MainCanvas.screenWidth, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }
    } else {
      inAttack = false;
    }
  }
  /**
   * Puts a sprite into the lane that matches its current top after a vertical move. For example,
   * top 200 gives lane 20, and top 260 gives 35, which is clamped to 28 so lane 29 stays reserved
   * for the arrow. Nothing happens if the lane is unchanged.
   */
  private void moveSprite(Sprite sprite) {
    int lane = (sprite.top - 120) / 4;
    if(lane < 0) {
      lane = 0;
    } else if(lane > 28) {
      lane = 28;
    }
    if(lane == sprite.lane) return;
    try {
      removeSprite(sprite);
      addSprite(lane, sprite);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Per-frame logic for one sprite, chosen by team. defeated marks a sprite to drop: it is removed,
   * and if it is an enemy it counts toward spawnCounter. A defeated enemy does not lower
   * enemyCount; only leaving the screen by more than 100 pixels or a segment reset does that.
   */
  private void updateSprite(Graphics graphics, Sprite sprite) {
    if(sprite.defeated) {
      if(sprite.enemy) spawnCounter++;
      removeSprite(sprite);
      return;
    }
    // A sprite more than 100 pixels beyond any screen edge is dropped. Only this path, not defeat,
    // lowers enemyCount.
    if(sprite.top > MainCanvas.screenHeight + 100 || sprite.top < -100) {
      if (sprite.enemy) { enemyCount--; }
      removeSprite(sprite);
      return;
    } else if(sprite.posX < -100) {
      if (sprite.enemy) { enemyCount--; }
      removeSprite(sprite);
      return;
    } else if(sprite.posX > MainCanvas.screenWidth + 100) {
      if (sprite.enemy) { enemyCount--; }
      removeSprite(sprite);
      return;
    }
    switch(sprite.team) {
      // Team 0. action holds the current action (1 to 4) and actionRepeats how many more times it
      // runs; 0 means walk toward the player. While hit is set, the knockback runs and everything
      // else is skipped.
      case 0:
        // Knockback trace with checkCollisions' values: speedY runs -4, 0, 4, 8, moving the sprite
        // 16 pixels horizontally each frame (64 in all, net 8 down). At 12 it exceeds maxSpeed and
        // stops. After that, damage is applied once the animation has reached its end frame.
        // Direction 1 is pushed left and direction 0 right.
        if (sprite.hit) {
          if (sprite.direction == 1) {
            if (sprite.active) {
              sprite.anim = 8;
              sprite.active = false;
              // struckByMagic, set by the magicType-1 effect, defeats the sprite on the spot for 100
              // points instead of running a knockback.
              if (sprite.struckByMagic) {
                sprite.struckByMagic = false;
                sprite.defeated = true;
                score += 100;
                playHitSound();
                return;
              }
            } else {
              // Direction 1 plays frames 8 down to 6 and takes damage at frame 6. Direction 0
              // below plays 6 up to 8 and takes damage at 8.
              if (sprite.anim > 6) {
                sprite.anim--;
              }
            }
            sprite.facingLeft = false;
            sprite.speedY += sprite.gravity;
            if(sprite.speedY > sprite.maxSpeed) {
              if (sprite.anim == 6) {
                sprite.life -= player.damage;
                if(sprite.life <= 0) {
                  sprite.defeated = true;
                  score += 100;
                }
                sprite.hit = false;
              }
            } else {
              sprite.move((short)-sprite.speedX, sprite.speedY);
              moveSprite(sprite);
            }
          } else {
            if (sprite.active) {
              sprite.anim = 6;
              sprite.active = false;
              if (sprite.struckByMagic) {
                sprite.struckByMagic = false;
                sprite.defeated = true;
                score += 100;
                playHitSound();
                return;
              }
            } else {
              if (sprite.anim < 8) {
                sprite.anim++;
              }
            }
            sprite.facingLeft = true;
            sprite.speedY += sprite.gravity;
            if(sprite.speedY > sprite.maxSpeed) {
              if (sprite.anim == 8) {
                sprite.life -= player.damage;
                if(sprite.life <= 0) {
                  sprite.defeated = true;
                  score += 100;
                }
                sprite.hit = false;
              }
            } else {
              sprite.move(sprite.speedX, sprite.speedY);
              moveSprite(sprite);
            }
          }
          return;
        }
        // Action 1 alternates between frames 3 or 5 and 4, every 3 frames. actionRepeats counts
        // frame changes, so 3 repeats last about 9 frames. It then randomly either lunges (action
        // 4) or returns to walking.
        if (sprite.action == 1) {
          if (sprite.actionRepeats > 0) {
            byte saved = sprite.anim;
            if (frameCount % 6 < 3) {
              if (sprite.facingLeft) {
                sprite.anim = 5;
              } else {
                sprite.anim = 3;
              }
            } else {
              sprite.anim = 4;
            }
            if (saved != sprite.anim) {
              sprite.actionRepeats--;
            }
          } else if (MainCanvas.randomInt(0, 2) > 0) {
            sprite.action = 4;
            sprite.actionRepeats = 1;
            if(sprite.direction == 1) {
              sprite.facingLeft = false;
            } else {
              sprite.facingLeft = true;
            }
          } else {
            sprite.action = 0;
            sprite.active = true;
          }
          return;
        } else if (sprite.action == 2) {
          // Action 2: a hop up 24 and back down 24, repeated actionRepeats times (2 when started
          // from walking).
          if (sprite.actionRepeats > 0) {
            if (sprite.facingLeft) {
              if (sprite.active) {
                sprite.anim = 2;
                sprite.active = false;
              } else {
                if (sprite.anim > 0) {
                  sprite.anim--;
                } else {
                  sprite.active = true;
                }
              }
              if (sprite.anim == 2) {
                sprite.move((short) 0, (short) -24);
                moveSprite(sprite);
              }
              if (sprite.anim == 1) {
                sprite.actionRepeats--;
                sprite.move((short) 0, (short) 24);
                moveSprite(sprite);
              }
            } else {
              if (sprite.active) {
                sprite.anim = 0;
                sprite.active = false;
              } else {
                if (sprite.anim < 2) {
                  sprite.anim++;
                } else {
                  sprite.active = true;
                }
              }
              if (sprite.anim == 0) {
                sprite.move((short) 0, (short) -24);
                moveSprite(sprite);
              }
              if (sprite.anim == 1) {
                sprite.actionRepeats--;
                sprite.move((short) 0, (short) 24);
                moveSprite(sprite);
              }
            }
          } else {
            sprite.action = 0;
            sprite.active = true;
          }
          return;
        } else if (sprite.action == 3) {
          // The swing is dropped as soon as the sprite no longer overlaps the player. Staying in
          // range is what keeps it going.
          if (!sprite.collidesWith(player)) {
            sprite.actionRepeats = 0;
            sprite.action = 0;
            sprite.attacking = 0;
            sprite.active = true;
            return;
          }
          // attacking 1 makes drawSpriteRange draw this sprite from the images[9] sheet in 100 ×
          // 60 frames.
          sprite.attacking = 1;
          if (sprite.actionRepeats > 0) {
            if (sprite.facingLeft) {
              if (sprite.active) {
                sprite.anim = 7;
                sprite.active = false;
              } else  {
                if (sprite.anim > 5) {
                  sprite.anim--;
                } else {
                  sprite.active = true;
                  sprite.actionRepeats--;
                  // Damage lands on the last frame of the swing. A player who is already down
                  // (defeated) still loses life but is not knocked again.
                  player.life -= sprite.damage;
                  if(!player.defeated) {
                    if (player.life <= 0) {
                      player.defeated = true;
                      player.mode = 0;
                      player.active = true;
                    } else {
                      player.hit = true;
                      player.active = true;
                    }
                  }
                }
              }
            } else {
              if (sprite.active) {
                sprite.anim = 0;
                sprite.active = false;
              } else {
                if (sprite.anim < 3) {
                  sprite.anim++;
                } else {
                  sprite.active = true;
                  sprite.actionRepeats--;
                  player.life -= sprite.damage;
                  if(!player.defeated) {
                    if (player.life <= 0) {
                      player.defeated = true;
                      player.mode = 0;
                      player.active = true;
                    } else {
                      player.hit = true;
                      player.active = true;
                    }
                  }
                }
              }
            }
          } else {
            sprite.attacking = 0;
            sprite.action = 0;
            sprite.active = true;
          }
          return;
        } else if (sprite.action == 4) {
          sprite.attacking = 1;
          if (sprite.actionRepeats > 0) {
            if (sprite.facingLeft) {
              if (sprite.active) {
                sprite.anim = 4;
                sprite.active = false;
              } else  {
                if (sprite.anim > 0) {
                  sprite.anim--;
                } else {
                  sprite.active = true;
                  sprite.actionRepeats--;
                  player.life -= sprite.damage;
                  if(!player.defeated) {
                    if (player.life <= 0) {
                      player.defeated = true;
                      player.mode = 0;
                      player.active = true;
                    } else {
                      player.hit = true;
                      player.active = true;
                    }
                  }
                }
              }
              sprite.move((short)((player.posX - sprite.posX) / 5), (short) 0);
            } else {
              if (sprite.active) {
                sprite.anim = 3;
                sprite.active = false;
              } else {
                if (sprite.anim < 7) {
                  sprite.anim++;
                } else {
                  sprite.active = true;
                  sprite.actionRepeats--;
                  player.life -= sprite.damage;
                  if(!player.defeated) {
                    if (player.life <= 0) {
                      player.defeated = true;
                      player.mode = 0;
                      player.active = true;
                    } else {
                      player.hit = true;
                      player.active = true;
                    }
                  }
                }
              }
              sprite.move((short)((player.posX - sprite.posX) / 5), (short) 0);
            }
          } else {
            sprite.attacking = 0;
            sprite.action = 0;
            sprite.active = true;
          }
          return;
        }   
        // Walking. The sprite animates frames 9 to 11 (11 to 9 when facing left). It first closes
        // the horizontal gap, stopping 40 pixels short on the left or 30 on the right. It then
        // lines up within 8 pixels vertically, and then picks a hop or a swing at random. Near its
        // own entry edge, a random check may start the taunt.
        if (sprite.direction == 1) {
          sprite.facingLeft = false;
          sprite.direction = 1; 
          if (sprite.active) {
            sprite.anim = 9;
            sprite.active = false;
          } else {
            if (sprite.anim < 11) {
              sprite.anim++;
            } else {
              sprite.active = true;
            }
          }
          if (MainCanvas.randomInt(0, 10) == 1 && sprite.posX < 40 && sprite.posX > 20) {
            sprite.action = 1;
            sprite.actionRepeats = 3;
            sprite.active = true;
            return;
          } else {
            if (sprite.posX < player.posX - 40) {
              sprite.move((short)8, (short)0);
            } else 
            if (sprite.posY < player.posY - 8) {
              sprite.move((short)0, (short)4);
              moveSprite(sprite);
            } else 
            if (sprite.posY > player.posY + 8) {
              sprite.move((short)0, (short)-4);
              moveSprite(sprite);
            } else
            if (MainCanvas.randomInt(0, 5) == 3) {
              sprite.action = 2;
              sprite.actionRepeats = 2;
              sprite.facingLeft = false;
              sprite.active = true;
              sprite.direction = 1;
            } else
            if (MainCanvas.randomInt(0, 10) == 5) {
              sprite.action = 3;
              sprite.actionRepeats = 1;
              sprite.facingLeft = true;
              sprite.active = true;
              sprite.direction = 1;
            }
          }
        } else {
          sprite.facingLeft = true;
          sprite.direction = 0;
          if (sprite.active) {
            sprite.anim = 11;
            sprite.active = false;
          } else {
            if (sprite.anim > 9) {
              sprite.anim--;
            } else {
              sprite.active = true;
            }
          }
          if (MainCanvas.randomInt(0, 10) == 9 && sprite.posX < MainCanvas.screenWidth - 20 && sprite.posX > MainCanvas.screenWidth - 40) {
            sprite.action = 1;
            sprite.actionRepeats = 3;
            sprite.active = true;
            return;
          } else {
            if (sprite.posX > player.posX + 30) {
              sprite.move((short)-8, (short)0);
            } else 
            if (sprite.posY < player.posY - 8) {
              sprite.move((short)0, (short)4);
              moveSprite(sprite);
            } else 
            if (sprite.posY > player.posY + 8) {
              sprite.move((short)0, (short)-4);
              moveSprite(sprite);
            } else
            if (MainCanvas.randomInt(0, 5) == 1) {
              sprite.action = 2;
              sprite.actionRepeats = 2;
              sprite.facingLeft = true;
              sprite.active = true;
              sprite.direction = 0;
            } else
            if (MainCanvas.randomInt(0, 10) == 7) {
              sprite.action = 3;
              sprite.actionRepeats = 1;
              sprite.facingLeft = true;
              sprite.active = true;
              sprite.direction = 0;
            }
          }
        }
        // A sprite heading left that has passed the player keeps going until it is 40 pixels
        // beyond, then turns around. This keeps it from flipping back and forth when level with
        // the player. The line below does the mirror case.
        if (sprite.posX < player.posX && sprite.direction == 0 && !playerEntering) {
          sprite.move((short)-8, (short)0);
          if (sprite.posX < player.posX - 40) {
            sprite.direction = 1;
          }
        }
        if (sprite.posX > player.posX && sprite.direction == 1 && !playerEntering) {
          sprite.move((short)8, (short)0);
          if (sprite.posX > player.posX + 40) {
            sprite.direction = 0;
          }
        }
      break;
      // Team 1 follows the same knockback pattern as team 0, with frames 3 to 4 or 1 to 0 and 200
      // points. Its one attack, action 1, plays a swing whose last frame damages the player with
      // no overlap test. While walking, it keeps 60 pixels away horizontally.
      case 1:
        if (sprite.hit) {
          if (sprite.direction == 1) {
            if (sprite.active) {
              sprite.anim = 3;
              sprite.active = false;
              if (sprite.struckByMagic) {
                sprite.struckByMagic = false;
                sprite.defeated = true;
                score += 200;
                playHitSound();
              }
            } else {
              if (sprite.anim < 4) {
                sprite.anim++;
              } else {
                sprite.active = true;
              }
            }
            sprite.facingLeft = false;
            sprite.speedY += sprite.gravity;
            if(sprite.speedY > sprite.maxSpeed) {
              if (sprite.anim == 4) {
                sprite.life -= player.damage;
                if(sprite.life <= 0) {
                  sprite.defeated = true;
                  score += 200;
                }
                sprite.hit = false;
              }
            } else {
              sprite.move((short)-sprite.speedX, sprite.speedY);
              moveSprite(sprite);
            }
          } else {
            if (sprite.active) {
              sprite.anim = 1;
              sprite.active = false;
              if (sprite.struckByMagic) {
                sprite.struckByMagic = false;
                sprite.defeated = true;
                score += 200;
                playHitSound();
              }
            } else {
              if (sprite.anim > 0) {
                sprite.anim--;
              } else {
                sprite.active = true;
              }
            }
            sprite.facingLeft = true;
            sprite.speedY += sprite.gravity;
            if(sprite.speedY > sprite.maxSpeed) {
              if (sprite.anim == 0) {
                sprite.life -= player.damage;
                if(sprite.life <= 0) {
                  sprite.defeated = true;
                  score += 200;
                }
                sprite.hit = false;
              }
            } else {
              sprite.move(sprite.speedX, sprite.speedY);
              moveSprite(sprite);
            }
          }
          return;
        } else
        if (sprite.action == 1) {
          if (sprite.direction == 1) {
            if (sprite.active) {
              sprite.anim = 5;
              sprite.active = false;
            } else {
              if (sprite.anim < 9) {
                sprite.anim++;
              } else {
                sprite.active = true;
                player.life -= sprite.damage;
                sprite.action = 0;
                sprite.actionRepeats = 0;
                if(!player.defeated) {
                  if (player.life <= 0) {
                    player.defeated = true;
                    player.mode = 0;
                    player.active = true;
                  } else {
                    player.hit = true;
                    player.active = true;
                  }
                }
              }
            }
          } else {
            if (sprite.active) {
              sprite.anim = 9;
              sprite.active = false;
            } else {
              if (sprite.anim > 5) {
                sprite.anim--;
              } else {
                sprite.active = true;
                player.life -= sprite.damage;
                sprite.action = 0;
                sprite.actionRepeats = 0;
                if(!player.defeated) {
                  if (player.life <= 0) {
                    player.defeated = true;
                    player.mode = 0;
                    player.active = true;
                  } else {
                    player.hit = true;
                    player.active = true;
                  }
                }
              }
            }
          }
          return;
        }
        if (sprite.posX < player.posX && sprite.direction == 0) {
          sprite.move((short)-8, (short)0);
          if (sprite.posX < player.posX - 60) {
            sprite.direction = 1;
          }
        }
        if (sprite.posX > player.posX && sprite.direction == 1) {
          sprite.move((short)8, (short)0);
          if (sprite.posX > player.posX + 60) {
            sprite.direction = 0;
          }
        }
        if (sprite.direction == 1) {
          if (sprite.active) {
            sprite.anim = 0;
            sprite.active = false;
          } else {
            if (sprite.anim < 2) {
              sprite.anim++;
            } else {
              sprite.active = true;
            }
          }
          sprite.facingLeft = false;
          sprite.direction = 1;
          if (sprite.posX < player.posX - 60) {
            sprite.move((short)8, (short)0);
          } else
          if (sprite.posY < player.posY - 8) {
            sprite.move((short)0, (short)4);
            moveSprite(sprite);
          } else 
          if (sprite.posY > player.posY + 8) {
            sprite.move((short)0, (short)-4);
            moveSprite(sprite);
          } else
          if (frameCount % 10 == 5 && MainCanvas.randomInt(0, 2) > 0) {
            sprite.action = 1;
            sprite.actionRepeats = 1;
            sprite.active = true;
          }
        } else {
          if (sprite.active) {
            sprite.anim = 4;
            sprite.active = false;
          } else {
            if (sprite.anim > 2) {
              sprite.anim--;
            } else {
              sprite.active = true;
            }
          }
          sprite.facingLeft = true;
          sprite.direction = 0;
          if (sprite.posX > player.posX + 60) {
            sprite.move((short)-8, (short)0);
          } else 
          if (sprite.posY < player.posY - 8) {
            sprite.move((short)0, (short)4);
            moveSprite(sprite);
          } else 
          if (sprite.posY > player.posY + 8) {
            sprite.move((short)0, (short)-4);
            moveSprite(sprite);
          } else
          if (frameCount % 10 == 7 && MainCanvas.randomInt(0, 2) > 0) {
            sprite.action = 1;
            sprite.actionRepeats = 1;
            sprite.active = true;
          }
        }
      break;
      // Team 2 mirrors team 1 with its own frames, a 40-pixel gap, 300 points, and attack frames
      // ending in 3 and 9.
      case 2:
        if (sprite.hit) {
          if (sprite.direction == 1) {
            if (sprite.active) {
              sprite.anim = 6;
              sprite.active = false;
              if (sprite.struckByMagic) {
                sprite.struckByMagic = false;
                sprite.defeated = true;
                score += 300;
                playHitSound();
              }
            } else {
              if (sprite.anim < 8) {
                sprite.anim++;
              } else {
                sprite.active = true;
              }
            }
            sprite.facingLeft = false;
            sprite.speedY += sprite.gravity;
            if(sprite.speedY > sprite.maxSpeed) {
              if (sprite.anim == 8) {
                sprite.life -= player.damage;
                if(sprite.life <= 0) {
                  sprite.defeated = true;
                  score += 300;
                }
                sprite.hit = false;
              }
            } else {
              sprite.move((short)-sprite.speedX, sprite.speedY);
              moveSprite(sprite);
            }
          } else {
            if (sprite.active) {
              sprite.anim = 8;
              sprite.active = false;
              if (sprite.struckByMagic) {
                sprite.struckByMagic = false;
                sprite.defeated = true;
                score += 300;
                playHitSound();
              }
            } else {
              if (sprite.anim > 6) {
                sprite.anim--;
              } else {
                sprite.active = true;
              }
            }
            sprite.facingLeft = true;
            sprite.speedY += sprite.gravity;
            if(sprite.speedY > sprite.maxSpeed) {
              if (sprite.anim == 6) {
                sprite.life -= player.damage;
                if(sprite.life <= 0) {
                  sprite.defeated = true;
                  score += 300;
                }
                sprite.hit = false;
              }
            } else {
              sprite.move(sprite.speedX, sprite.speedY);
              moveSprite(sprite);
            }
          }
          return;
        } else
        if (sprite.action == 1) {
          if (sprite.direction == 1) {
            if (sprite.active) {
              sprite.anim = 0;
              sprite.active = false;
            } else {
              if (sprite.anim < 2) {
                sprite.anim++;
              } else {
                sprite.active = true;
                player.life -= sprite.damage;
                sprite.action = 0;
                sprite.actionRepeats = 0;
                if(!player.defeated) {
                  if (player.life <= 0) {
                    player.defeated = true;
                    player.mode = 0;
                    player.active = true;
                  } else {
                    player.hit = true;
                    player.active = true;
                  }
                }
              }
            }
          } else {
            if (sprite.active) {
              sprite.anim = 2;
              sprite.active = false;
            } else {
              if (sprite.anim > 0) {
                sprite.anim--;
              } else {
                sprite.active = true;
                player.life -= sprite.damage;
                sprite.action = 0;
                sprite.actionRepeats = 0;
                if(!player.defeated) {
                  if (player.life <= 0) {
                    player.defeated = true;
                    player.mode = 0;
                    player.active = true;
                  } else {
                    player.hit = true;
                    player.active = true;
                  }
                }
              }
            }
          }
          return;
        }
        if (sprite.posX < player.posX && sprite.direction == 0) {
          sprite.move((short)-8, (short)0);
          if (sprite.posX < player.posX - 40) {
            sprite.direction = 1;
          }
        }
        if (sprite.posX > player.posX && sprite.direction == 1) {
          sprite.move((short)8, (short)0);
          if (sprite.posX > player.posX + 40) {
            sprite.direction = 0;
          }
        }
        if (sprite.direction == 1) {
          if (sprite.active) {
            sprite.anim = 3;
            sprite.active = false;
          } else {
            if (sprite.anim < 5) {
              sprite.anim++;
            } else {
              sprite.active = true;
            }
          }
          sprite.facingLeft = false;
          sprite.direction = 1;
          if (sprite.posX < player.posX - 40) {
            sprite.move((short)8, (short)0);
          } else
          if (sprite.posY < player.posY - 8) {
            sprite.move((short)0, (short)4);
            moveSprite(sprite);
          } else 
          if (sprite.posY > player.posY + 8) {
            sprite.move((short)0, (short)-4);
            moveSprite(sprite);
          } else 
          if (frameCount % 10 == 3 && MainCanvas.randomInt(0, 2) > 0) {
            sprite.action = 1;
            sprite.actionRepeats = 1;
            sprite.active = true;
          }
        } else {
          if (sprite.active) {
            sprite.anim = 5;
            sprite.active = false;
          } else {
            if (sprite.anim > 3) {
              sprite.anim--;
            } else {
              sprite.active = true;
            }
          }
          sprite.facingLeft = true;
          sprite.direction = 0;
          if (sprite.posX > player.posX + 40) {
            sprite.move((short)-8, (short)0);
          } else 
          if (sprite.posY < player.posY - 8) {
            sprite.move((short)0, (short)4);
            moveSprite(sprite);
          } else 
          if (sprite.posY > player.posY + 8) {
            sprite.move((short)0, (short)-4);
            moveSprite(sprite);
          } else 
          if (frameCount % 10 == 9 && MainCanvas.randomInt(0, 2) > 0) {
            sprite.action = 1;
            sprite.actionRepeats = 1;
            sprite.active = true;
          }
        }
      break;
      // The scroll arrow shows frame 0 for 5 frames and frame 1 for 5, with clip 3 at the start of
      // each cycle.
      case 10:
        if (frameCount % 10 < 5) {
          if(frameCount % 10 == 0) {
            playCoinSound();
          }
          sprite.anim = 0;
        } else {
          sprite.anim = 1;
        }
      break;
      // The crate drifts with the view while it scrolls, like the items below.
      case 11:
        if (scrolling && (MainCanvas.keyState & 0x2008) != 0) {
          sprite.move((short)-8, (short)0);
        }
      break;
      // The item arcs until speedY reaches maxSpeed and then rests. With these values speedY runs
      // -8, -4, 0, 4, 8, giving five moves of 8 that end 40 pixels along at the starting height.
      // Only a resting item can be picked up, and counters stop at 9, leaving the item in place.
      case 12:
        sprite.speedY += sprite.gravity;
        if (sprite.speedY < sprite.maxSpeed) {
          sprite.move(sprite.speedX, sprite.speedY);
        } else
          if (sprite.collidesWith(player) && (player.posX + player.halfHeight > sprite.posX - 8 || player.posX + player.halfHeight < sprite.posX + 8)) {
            if(player.smallPotions < 9) {
              player.smallPotions++;
              removeSprite(sprite);
            }
          }
        if (scrolling && (MainCanvas.keyState & 0x2008) != 0) {
          sprite.move((short)-8, (short)0);
        }
        break;
      case 13:
        sprite.speedY += sprite.gravity;
        if (sprite.speedY < sprite.maxSpeed) {
          sprite.move(sprite.speedX, sprite.speedY);
        } else
          if (sprite.collidesWith(player) && (player.posX + player.halfHeight > sprite.posX - 8 || player.posX + player.halfHeight < sprite.posX + 8)) {
            if(player.books < 9) {
              player.books++;
              removeSprite(sprite);
            }
          }
        if (scrolling && (MainCanvas.keyState & 0x2008) != 0) {
          sprite.move((short)-8, (short)0);
        }
        break;
      case 14:
        sprite.speedY += sprite.gravity;
        if (sprite.speedY < sprite.maxSpeed) {
          sprite.move(sprite.speedX, sprite.speedY);
        } else
          if (sprite.collidesWith(player) && (player.posX + player.halfHeight > sprite.posX - 8 || player.posX + player.halfHeight < sprite.posX + 8)) {
            if(player.keys < 9) {
              player.keys++;
              removeSprite(sprite);
            }
          }
        if (scrolling && (MainCanvas.keyState & 0x2008) != 0) {
          sprite.move((short)-8, (short)0);
        }
        break;
      // With gravity 8 and maxSpeed 20, speedY runs -4, 4, 12: three moves of -12 that end 36
      // pixels left and 12 lower.
      case 15:
        sprite.speedY += sprite.gravity;
        if (sprite.speedY < sprite.maxSpeed) {
          sprite.move(sprite.speedX, sprite.speedY);
        } else
          if (sprite.collidesWith(player) && (player.posX + player.halfHeight > sprite.posX - 8 || player.posX + player.halfHeight < sprite.posX + 8)) {
            if(player.bigPotions < 9) {
              player.bigPotions++;
              removeSprite(sprite);
            }
          }
        if (scrolling && (MainCanvas.keyState & 0x2008) != 0) {
          sprite.move((short)-8, (short)0);
        }
        break;
      // The shot alternates two frames, travels 8 pixels a frame and tests hits every frame. It is
      // removed only by the off-screen cull.
      case 20:
        sprite.anim = (byte)(++sprite.anim % 2);
        if (sprite.direction == 0) {
          sprite.move((short)-8, (short)0);
        } else {
          sprite.move((short)8, (short)0);
        }
        checkCollisions(sprite, graphics, false);
        break;
      // Boss drops change frame at posY 50 and 100 and are removed at 150. Each deals 20 to a
      // player not already flinching or down, and the player's hit flag stops repeat damage during
      // the flinch.
      case 21:
        if (sprite.posY < 50) {
          sprite.anim = 0;
          sprite.move((short)0, sprite.speedY);
        } else
        if (sprite.posY < 100) {
          sprite.anim = 1;
          sprite.move((short)0, sprite.speedY);
        } else
        if (sprite.posY < 150) {
          sprite.anim = 2;
          sprite.move((short)0, sprite.speedY);
        } else {
          removeSprite(sprite);
          return;
        }
        if(sprite.collidesWith(player) && !player.defeated && !player.hit) {
          playJumpSound();
          player.life -= 20;
          if (player.life <= 0) {
            player.defeated = true;
            player.active = true;
          } else {
            player.hit = true;
            player.active = true;
          }
        }
        break;
      // Team 30. At counter 0 it drops four team-21 sprites into lane 11, then waits 100 frames.
      // It then falls 32 per frame until posY passes 80, rises 4 per frame until above -45, and
      // starts again. struckByMagic costs it 50 life.
      case 30:
        if (sprite.counter == 0) {
          sprite.direction = 3;
          Sprite shot = new Sprite(30, -45, 120, 90, 3);
          shot.index = 22;
          shot.anim = 0;
          shot.speedY = 16;
          shot.halfWidth = 40;
          shot.team = 21;
          addSprite(11, shot);
    
          Sprite nextShot = new Sprite(60, -45, 120, 90, 3);
          nextShot.anim = 0;
          nextShot.index = 22;
          nextShot.speedY = 24;
          nextShot.halfWidth = 40;
          nextShot.team = 21;
          addSprite(11, nextShot);
    
          nextShot = new Sprite(90, -45, 120, 90, 3);
          nextShot.anim = 0;
          nextShot.index = 22;
          nextShot.speedY = 16;
          nextShot.halfWidth = 40;
          nextShot.team = 21;
          addSprite(11, nextShot);
    
          nextShot = new Sprite(120, -45, 120, 90, 3);
          nextShot.anim = 0;
          nextShot.index = 22;
          nextShot.speedY = 32;
          nextShot.halfWidth = 40;
          nextShot.team = 21;
          addSprite(11, nextShot);
        }
        if (sprite.counter < 100) {
          sprite.counter++;
        } else {
          if (sprite.direction == 3) {
            sprite.move((short)0, (short)32);
            if (sprite.posY > 80) {
              sprite.direction = 2;
            }
          }
        }
        if (sprite.direction == 2) {
          sprite.move((short)0, (short)-4);
          if (sprite.posY < -45) {
            sprite.counter = 0;
            sprite.direction = 3;
          }
        }
        if (sprite.struckByMagic) {
          sprite.struckByMagic = false;
          // Magic damages the boss only once part of it hangs below y 32. At the top of its cycle,
          // the flag is still cleared but no life is lost.
          if (sprite.posY + sprite.halfHeight > 32) {
            sprite.life -= 50;
            if (sprite.life <= 0) {
              sprite.defeated = true;
              endTimer = 0;
              showWinMessage = true;
            }          
          }
          return;
        } else          
          if (sprite.collidesWith(player) && sprite.direction == 3 && !player.defeated && !player.hit) {
            playJumpSound();
            player.life -= 20;
            if (player.life <= 0) {
              player.defeated = true;
              player.active = true;
            } else {
              player.hit = true;
              player.active = true;
            }
          }
        break;
      default:
        break;
    }
    return;
  }
  private void updateSprites(Graphics graphics) {
    // Counts are copied first, so each lane's stop condition uses the number present when the pass
    // began, not one changed by sprites that updateSprite removes or moves in the same pass.
    byte[] counts = new byte[sprites.length];
    for(int i = 0; i < sprites.length; i++) {
      counts[i] = slotCounts[i];
    }
    // During a magic attack nothing is updated, so every sprite holds still until the attack ends.
    if(!inAttack) {
      for(int layer = 0; layer < sprites.length; layer++) {
        int seen = 0;
        for(int slot = 0; slot < sprites[layer].length && seen < counts[layer]; slot++) {
          if(sprites[layer][slot] != null) {
            seen++;
            updateSprite(graphics, sprites[layer][slot]);
          }
        }
      }
      return;
    }
  }
  /**
   * Draws lanes [fromLayer, toLayer) in two passes: first every shadow, then every body. This
   * keeps any shadow in the range from being painted over a body.
   */
  private void drawSpriteRange(Graphics graphics, int fromLayer, int toLayer) {
    for(int layer = fromLayer; layer < toLayer; layer++) {
      byte count = slotCounts[layer];
      int seen = 0;
      for(int slot = 0; slot < sprites[layer].length && seen < count; slot++) {
        if(sprites[layer][slot] != null) {
          seen++;
          Sprite sprite = sprites[layer][slot];
          if(sprite.hasShadow) {
            // Team 1's tall sprites lift the shadow by its full height; the others lift it by
            // half.
            if(sprite.team == 1) {
              MainCanvas.drawImageClipped(graphics, images[3], sprite.posX - images[3].getWidth() / 2, sprite.top - 
              images[3].getHeight(), 0, 0, images[3].getWidth(), images[3].getHeight());
            } else {
              MainCanvas.drawImageClipped(graphics, images[3], sprite.posX - images[3].getWidth() / 2, sprite.top - 
              images[3].getHeight() / 2, 0, 0, images[3].getWidth(), images[3].getHeight());
            }
          }
        }
      }
    }
    for(int layer = fromLayer; layer < toLayer; layer++) {
      byte count = slotCounts[layer];
      int seen = 0;
      for(int slot = 0; slot < sprites[layer].length && seen < count; slot++) {
        if(sprites[layer][slot] != null) {
          seen++;
          Sprite sprite = sprites[layer][slot];
          if (sprite.attacking == 1) {
            switch(sprite.team) {
              case 0:
                int sx = (sprite.anim % 8) * 100, sy = 0;
                if (sprite.facingLeft) {
                  MainCanvas.drawImageMirrored(graphics, images[9], sprite.left, sprite.top - 60, sx, sy, 100, 60);
                } else {
                  MainCanvas.drawImageClipped(graphics, images[9], sprite.left, sprite.top - 60, sx, sy, 100, 60);
                }
                // continue skips the normal frame and the hitbox outline for an attacking team-0
                // sprite.
                continue;
              default:
                break;
            }
          }
          // Frame taken from a sheet with framesPerRow frames per row. With 3 and 70 × 48 frames,
          // anim 4 gives sx = 70 and sy = 48.
          int sx = sprite.anim % sprite.framesPerRow * sprite.width, sy = sprite.anim / sprite.framesPerRow * sprite.height;
          // A sprite facing left is drawn mirrored.
          if(sprite.facingLeft) {
            MainCanvas.drawImageMirrored(graphics, images[sprite.index], 
            sprite.left, sprite.top - sprite.height, sx, sy, sprite.width, sprite.height);
          } else {
            MainCanvas.drawImageClipped(graphics, images[sprite.index], 
            sprite.left, sprite.top - sprite.height, sx, sy, sprite.width, sprite.height);
          }
          // Outline of the collision box, 2 × halfWidth by 2 × halfHeight centred on posX and
          // posY.
          if(showHitBoxes) {
            graphics.setColor(0xff0000);
            graphics.drawRect(sprite.posX - sprite.halfWidth, sprite.posY - sprite.halfHeight, 2 *
            sprite.halfWidth - 1, 2 * sprite.halfHeight - 1);
          }
        }
      }
    }
  }
  /**
   * Draws the top bar with the magic slot, stage digit, life bar, score and lives. It then draws
   * the bottom bar with the item counts. Digits come from images[2], where digit d is the 8 × 8
   * cell at y d × 8.
   */
  private void drawHud(Graphics graphics) {
    MainCanvas.drawImageClipped(graphics, headTopImage, 0, 0, 0, 0, MainCanvas.screenWidth, 32);
    // A negative energy is clamped here, and the slot is greyed out for that frame.
    if (player.energy < 0) {
      player.energy = 0;
      graphics.setColor(0x707070);
      graphics.fillRect(148, 1, 27, 19);
      MainCanvas.drawImageClipped(graphics, images[1], MainCanvas.screenWidth - 24, 4, (3 + player.magicType) * 16, 0, 16, 16);
    } else {
      switch(player.magicType) {
        case 0:
          graphics.setColor(0xffffff);
          break;
        case 1:
          graphics.setColor(0x900000);
          break;
        case 2:
          graphics.setColor(0x5030b0);
          break;
        case 3:
          graphics.setColor(0x101010);
          break;
        default:
          break;
      }
      // Black marks an unusable slot: no energy, a type above 1, or type 1 without the full 4.
      if(player.energy <= 0 || player.magicType > 1 || (player.magicType == 1 && player.energy < 4)) {
        graphics.setColor(0);
      }
      int hudX;
      // The slot sits at x 176, or at the screen's right edge under rotations 1 and 2.
      if(MainCanvas.rotation != 1 && MainCanvas.rotation != 2) {
        hudX = 176;
      } else {
        hudX = MainCanvas.screenWidth;
      }
      graphics.fillRect(hudX - 28, 1, 27, 19);
      // A usable slot blinks on even frames. Type 0 shows its energy count; type 1 always shows
      // digit 1.
      if(player.magicType == 0 && player.energy > 0 || (player.magicType == 1 && player.energy == 4)) {
        if(frameCount % 2 == 0) {
          MainCanvas.drawImageClipped(graphics, images[1], hudX - 24, 4, player.magicType * 16, 0, 16, 16);
        }
        if(player.magicType == 0) {
          MainCanvas.drawImageClipped(graphics, images[2], hudX - 20, 8, 0, player.energy * 8, 8, 8);
        } else {
          MainCanvas.drawImageClipped(graphics, images[2], hudX - 20, 8, 0, 8, 8, 8);
        }
      } else {
        MainCanvas.drawImageClipped(graphics, images[1], hudX - 24, 4, (4 + player.magicType) * 16, 0, 16, 16);
        MainCanvas.drawImageClipped(graphics, images[2], hudX - 20, 8, 0, 0, 8, 8);
      }
    }
    MainCanvas.drawImageClipped(graphics, images[2], 4, 22, 0, 80, 8, 8);
    MainCanvas.drawImageClipped(graphics, images[2], 9, 22, 0, 88, 8, 8);
    MainCanvas.drawImageClipped(graphics, images[2], 16, 22, 0, stage * 8, 8, 8);
    graphics.setColor(0x008800);
    // The bar width in pixels is player.life, so full health (85) is 85 pixels wide.
    graphics.setClip(29, 24, player.life, 1);
    graphics.fillRect(29, 24, player.life, 1);
    graphics.setColor(0x00ff00);
    graphics.setClip(29, 25, player.life, 4);
    graphics.fillRect(29, 25, player.life, 4);
    if(player.lives < 0) player.lives = 0;
    int[] digits = new int[6];
    // Six fixed digits with leading zeros. For example, 12345 shows as 0 1 2 3 4 5. Scores of a
    // million or more spill into a first cell beyond 9.
    digits[0] = score / 100000;
    digits[1] = score % 100000 / 10000;
    digits[2] = score % 10000 / 1000;
    digits[3] = score % 1000 / 100;
    digits[4] = score % 100 / 10;
    digits[5] = score % 10;
    for(int i = 0; i < digits.length; i++) {
      MainCanvas.drawImageClipped(graphics, images[2], MainCanvas.screenWidth - 80 + i * 8, 12, 0, digits[i] * 8, 8, 8);
    }
    // Two digits, so lives from 0 to 99 display as they are.
    digits[0] = player.lives % 100 / 10;
    digits[1] = player.lives % 10;
    for(int i = 0; i < 2; i++) {
      MainCanvas.drawImageClipped(graphics, images[2], 30 + i * 8, 12, 0, digits[i] * 8, 8, 8);
    }
    // Rotation 3 shifts the bottom bar 32 pixels right.
    if(MainCanvas.rotation == 3) {
      MainCanvas.drawImageClipped(graphics, headBottomImage, 32, 176, 0, 0, 176, 32);
    } else {
      MainCanvas.drawImageClipped(graphics, headBottomImage, 0, 176, 0, 0, 176, 32);
    }
    // Each item slot appears only while its count is above 0. The icon columns 0, 22, 44 and 66
    // are frames 0 to 3 of the item sheet, the same frames the dropped items use, followed by the
    // count digit.
    if (player.books > 0) {
      graphics.setClip(59, 176, 29, 32);
      MainCanvas.drawImageClipped(graphics, images[15], 59, 176, 0, 0, 60, 45);
      MainCanvas.drawImageClipped(graphics, images[4], 63, 183, 22, 0, 22, 17);
      MainCanvas.drawImageClipped(graphics, images[2], 63, 183, 0, player.books * 8, 8, 8);
    }
    if (player.keys > 0) {
      graphics.setClip(88, 176, 29, 32);
      MainCanvas.drawImageClipped(graphics, images[15], 88, 176, 0, 0, 60, 45);
      MainCanvas.drawImageClipped(graphics, images[4], 92, 183, 44, 0, 22, 17);
      MainCanvas.drawImageClipped(graphics, images[2], 92, 183, 0, player.keys * 8, 8, 8);
    }
    if (player.smallPotions > 0) {
      graphics.setClip(117, 176, 29, 32);
      MainCanvas.drawImageClipped(graphics, images[15], 117, 176, 0, 0, 60, 45);
      MainCanvas.drawImageClipped(graphics, images[4], 120, 183, 0, 0, 22, 17);
      MainCanvas.drawImageClipped(graphics, images[2], 120, 183, 0, player.smallPotions * 8, 8, 8);
    }
    if (player.bigPotions > 0) {
      graphics.setClip(146, 176, 29, 32);
      MainCanvas.drawImageClipped(graphics, images[15], 146, 176, 0, 0, 60, 45);
      MainCanvas.drawImageClipped(graphics, images[4], 149, 183, 66, 0, 22, 17);
      MainCanvas.drawImageClipped(graphics, images[2], 149, 183, 0, player.bigPotions * 8, 8, 8);
    }
  }
  /**
   * Once the walk-in has ended, input is handled in this priority order: item use, then magic in
   * progress, flinch, defeat, and finally movement or attacks. The flinch and defeat branches draw
   * the player themselves and return. The shared drawing at the end runs after the walk-in, a
   * magic start and ordinary movement.
   */
  private void updatePlayer(Graphics graphics) {
    if(playerEntering) {
      // Walks in 8 pixels a frame. On arrival, life, energy and magic type are refilled, so each
      // try starts at full strength.
      if(player.posX < MainCanvas.screenWidth / 2) {
        player.anim = (byte)(++player.anim % 4);
        player.facingLeft = false;
        player.move((short)8, (short)0);
      } else {
        player.life = 85;
        player.energy = 4;
        player.magicType = 0;
        player.defeated = false;
        playerEntering = false;
      }
    } else {
      if(!player.defeated) {
        // Item keys work only when the item would help. A book refills energy to 4, a key adds 1,
        // a small potion adds 20 up to 85 (70 becomes 85), and a big potion refills to 85.
        if((MainCanvas.pressedKeys &
         0x100L) != 0L && player.energy < 4 &&
         player.books > 0) {
          player.books--;
          player.energy = 4;
        }
        if((MainCanvas.pressedKeys &
         0x400L) != 0L && player.energy < 4 &&
         player.keys > 0) {
          player.keys--;
          player.energy++;
        }
        if((MainCanvas.pressedKeys &
         0x4000L) != 0L && player.life < 85 && player.smallPotions > 0) {
          player.smallPotions--;
          player.life += 20;
          if(player.life > 85)
            player.life = 85;
        }
        if((MainCanvas.pressedKeys &
         0x10000L) != 0L && player.life < 85 && player.bigPotions > 0) {
          player.bigPotions--;
          player.life = 85;
        }
      }
      // Magic type 0 steps its frame every second frame, then fires a team-20 shot into lane 14
      // and ends the attack. Type 1 runs drawBigMagic and marks every sprite in the play area
      // with hit, active and struckByMagic.
      if(inAttack) {
        switch(player.magicType) {
          case 0:
            // Type 0 plays frames 4 down to 0, or 0 up to 4 facing right, stepping on odd counter
            // values, so each frame lasts two calls. The shot then starts 16 pixels ahead, in lane
            // 14, and the attack ends.
            if(player.direction == 0) {
              if(player.active) {
                player.anim = 4;
                player.active = false;
                player.counter = 0;
                playJumpSound();
              } else if(player.anim > 0) {
                player.counter++;
                if(player.counter % 2 == 1) {
                  player.anim--;
                }
              } else {
                Sprite attack = new Sprite(player.posX - 16, player.posY + 32, 92, 64, 2);
                attack.index = 14;
                attack.speedX = 4;
                attack.damage = 5;
                attack.halfWidth = 12;
                attack.active = true;
                attack.direction = 0;
                attack.team = 20;
                attack.enemy = false;
                addSprite(14, attack);
                inAttack = false;
              }
              MainCanvas.drawImageClipped(graphics, images[3], player.posX - images[3].getWidth() / 2, player.top - 
              images[3].getHeight(), 0, 0, images[3].getWidth(), images[3].getHeight());
              MainCanvas.drawImageMirrored(graphics, images[13], player.left, player.top - 80, player.anim * 80, 0, 80, 80);
            } else {
              if(player.active) {
                player.anim = 0;
                player.active = false;
                player.counter = 0;
                playJumpSound();
              } else if(player.anim < 4) {
                player.counter++;
                if(player.counter % 2 == 1) {
                  player.anim++;
                }
              } else {
                Sprite attack = new Sprite(player.posX + 16, player.posY + 32, 92, 64, 2);
                attack.index = 14;
                attack.speedX = 4;
                attack.damage = 5;
                attack.halfWidth = 12;
                attack.active = true;
                attack.direction = 1;
                attack.team = 20;
                attack.enemy = false;
                addSprite(14, attack);
                inAttack = false;
              }
              MainCanvas.drawImageClipped(graphics, images[3], player.posX - images[3].getWidth() / 2, player.top - 
              images[3].getHeight(), 0, 0, images[3].getWidth(), images[3].getHeight());
              MainCanvas.drawImageClipped(graphics, images[13], player.left, player.top - 80, player.anim * 80, 0, 80, 80);
            }
          break;
          case 1:
            drawBigMagic(graphics);
            for(int layer = sprites.length - 1; layer >= 0; layer--) {
              byte count = slotCounts[layer];
              int seen = 0;
              for(int slot = 0; slot < sprites[layer].length && seen < count; slot++) {
                if(sprites[layer][slot] != null) {
                  seen++;
                  Sprite sprite = sprites[layer][slot];
                  // Marks any sprite inside the play area below the top bar, whatever its team.
                  // Teams 0 to 2 are then defeated in updateSprite, and the boss loses 50.
                  if(sprite.posX > 0 && sprite.posX < MainCanvas.screenWidth && 
                  sprite.posY > 32 && sprite.posY < MainCanvas.screenHeight) {
                    sprite.hit = true;
                    sprite.active = true;
                    sprite.struckByMagic = true;
                  }
                }
              }
            }
          break;
          default:
          break;
        }
        return;
      }
      // A flinch lasts one frame step, 1 to 0 or 0 to 1. After the stage has ended, each step
      // takes 6 frames.
      if(player.hit) {
        if(player.direction == 0) {
          if(player.active) {
            player.anim = 1;
            player.counter = 0;
            player.active = false;
            playJumpSound();
          } else if(player.anim > 0) {
            if(stageEnding) {
              player.counter++;
              if(player.counter % 6 == 5) {
                player.anim--;
              }
            } else {
              player.anim--;
            }
          } else {
            player.hit = false;
          }
          player.facingLeft = true;
          MainCanvas.drawImageMirrored(graphics, images[11], player.left,
         player.top - 85, player.anim * 112, 0, 112, 85);
          MainCanvas.drawImageClipped(graphics, images[7], player.posX - 25, player.posY - 27, 0, 0, 51, 54);
        } else {
          if(player.active) {
            player.anim = 0;
            player.counter = 0;
            player.active = false;
            playJumpSound();
          } else if(player.anim < 1) {
            if(stageEnding) {
              player.counter++;
              if(player.counter % 6 == 5) {
                player.anim++;
              }
            } else {
              player.anim++;
            }
          } else {
            player.hit = false;
          }
          player.facingLeft = false;
          MainCanvas.drawImageClipped(graphics, images[11], player.left,
         player.top - 85, player.anim * 112, 0, 112, 85);
          MainCanvas.drawImageClipped(graphics, images[7], player.left + 24, player.posY - 27, 0, 0, 51, 54);
        }
        return;
      }
      // Defeat plays the fall frames, one step every 3 frames. During two frames it moves the
      // player 8 pixels backward per frame, 16 up or down one way for three frames and back for
      // three. It then offers a continue while lives remain. Otherwise the game-over text blinks,
      // and the score goes in on its 18th frame.
      if(player.defeated) {
        if(player.direction == 0) {
          player.facingLeft = true;
          if(player.active) {
            player.anim = 3;
            player.counter = 0;
            player.active = false;
          } else if(player.anim > 0) {   
            player.counter++;
            if(player.counter % 3 == 2) {
              player.anim--;
            }
            if(player.anim == 1) {
              player.move((short)8, (short)-16);
            }
            if(player.anim == 2) {
              player.move((short)8, (short)16);
            }
          } else if(player.lives > 0) {
            if(frameCount % 2 == 1) {
              MainCanvas.drawText(graphics, 50, 80, "按任意键继续");
            }
            // Any key spends a life, restarts the spawn timers through frameCount and sends the
            // player back to walk in, which restores life.
            if(MainCanvas.pressedKeys != 0L) {
              player.lives--;
              frameCount = 0;
              player.setPosition((short)-56, (short)150);
              player.status = 0;
              playerEntering = true;
              return;
            }
          } else if(endTimer < 20) {
            endTimer++;
            graphics.setColor(0xff0000);
            if(endTimer % 2 == 0) {
              int stringWidth = graphics.getFont().stringWidth("游戏结束");
              graphics.drawString("游戏结束", MainCanvas.screenWidth - stringWidth >> 1, 70, 0);
            }
            if(endTimer == 18) {
              if (insertScore() != -1) {
                state = 4;
              } else {
                running = false;
              }
            }
          }
          MainCanvas.drawImageMirrored(graphics, images[12], player.left, player.top - 70,
         player.anim * 120, 0, 120, 70);
        } else {
          if(player.active) {
            player.anim = 0;
            player.counter = 0;
            player.active = false;
          } else if(player.anim < 3) {   
            player.counter++;
            if(player.counter % 3 == 2) {
              player.anim++;
            }
            if(player.anim == 1) {
              player.move((short)-8, (short)-16);
            }
            if(player.anim == 2) {
              player.move((short)-8, (short)16);
            }
          } else if(player.lives > 0) {
            if(frameCount % 2 == 1) {
              MainCanvas.drawText(graphics, 50, 80, "按任意键继续");
            }
            if(MainCanvas.pressedKeys != 0L) {
              player.lives--;
              frameCount = 0;
              player.setPosition((short)-56, (short)150);
              player.status = 0;
              playerEntering = true;
              return;
            }
          } else if(endTimer < 20) {
            endTimer++;
            if(endTimer % 2 == 0) {
              int stringWidth = graphics.getFont().stringWidth("游戏结束");
              graphics.drawString("游戏结束", MainCanvas.screenWidth- stringWidth >> 1, 70, 0);
            }
            if(endTimer == 18) {
              if (insertScore() != -1) {
                state = 4;
              } else {
                running = false;
              }
            }
          }
          player.facingLeft = false;
          MainCanvas.drawImageClipped(graphics, images[12], player.left, player.top - 70,
         player.anim * 120, 0, 120, 70);
        }
        return;
      }
      // While scrolling, the player cannot go right of mid-screen or left of x 8, so the view
      // moves instead. spawnLocked can force the rightward walk.
      if(scrolling) {
        if(swinging) {
          MainCanvas.drawImageClipped(graphics, images[3], player.posX - images[3].getWidth() / 2, player.top - 
          images[3].getHeight(), 0, 0, images[3].getWidth(), images[3].getHeight());
          loadImage(23); loadImage(24); loadImage(25); loadImage(26); loadImage(27);
          if(player.facingLeft) {
            if(player.anim == 0) {
              MainCanvas.drawImageMirrored(graphics, images[6], player.left + 35, player.top - 80, 
              183, 0, 42, 80);
              MainCanvas.drawImageMirrored(graphics, images[23], player.left + 35 + 39, player.top - 80 
              + 2, 0, 0, 18, 17);
              MainCanvas.drawImageMirrored(graphics, images[27], player.left + 35 - 18, player.top - 80 
              + 40, 0, 0, 24, 20);
            } else if(player.anim == 1) {
              MainCanvas.drawImageMirrored(graphics, images[6], player.left + 17, player.top - 80, 106, 0, 78, 80);
              MainCanvas.drawImageMirrored(graphics, images[24], player.left + 17 + 65, player.top - 80 - 14, 0, 0, 43, 23);
            } else if(player.anim == 2) {
              MainCanvas.drawImageMirrored(graphics, images[6], player.left + 21, player.top - 80, 36, 0, 70, 80);
              MainCanvas.drawImageMirrored(graphics, images[25], player.left + 21 - 50, player.top - 80 + 10, 0, 0, 51, 17);
            } else {
              MainCanvas.drawImageMirrored(graphics, images[6], player.left + 38, player.top - 80, 0, 0, 36, 80);
              MainCanvas.drawImageMirrored(graphics, images[26], player.left + 38 - 13, player.top - 80 - 12, 0, 0, 19, 36);
            }
          } else {
            if(player.anim == 0) {
              MainCanvas.drawImageClipped(graphics, images[6], player.left + 35, player.top - 80, 
              0, 0, 42, 80);
              MainCanvas.drawImageClipped(graphics, images[23], player.left + 35 - 14, player.top - 80 
              + 2, 0, 0, 18, 17);
              MainCanvas.drawImageClipped(graphics, images[27], player.left + 35 + 36, player.top - 80 
              + 40, 0, 0, 24, 20);
            } else if(player.anim == 1) {
              MainCanvas.drawImageClipped(graphics, images[6], player.left + 17, player.top - 80, 42, 0, 77, 80);
              MainCanvas.drawImageClipped(graphics, images[24], player.left + 17 - 35, player.top - 80 - 14, 0, 0, 43, 23);
            } else if(player.anim == 2) {
              MainCanvas.drawImageClipped(graphics, images[6], player.left + 21, player.top - 80, 119, 0, 70, 80);
              MainCanvas.drawImageClipped(graphics, images[25], player.left + 21 + 69, player.top - 80 + 10, 0, 0, 51, 17);
            } else {
              MainCanvas.drawImageClipped(graphics, images[6], player.left + 38, player.top - 80, 189, 0, 36, 80);
              MainCanvas.drawImageClipped(graphics, images[26], player.left + 38 + 30, player.top - 80 - 12, 0, 0, 19, 36);
            }
          }
          player.anim++;
          if(player.anim == 2) {
            // The swing tests a 154-pixel-wide box on its third frame, then restores the body
            // hitbox. Moving the player between tests has no effect on later checks.
            player.halfWidth = 77;
            checkCollisions(player, graphics, true);
            player.halfWidth = 16; player.halfHeight = 32;
          }
          if(player.anim > 3) {
            swinging = false;
          }
          return;
        } else if((MainCanvas.keyState & 0x20000) != 0 && player.energy > 0) {
          if(player.magicType == 0) {
            inAttack = true;
            player.energy--;
            player.active = true;
          } else if(player.energy == 4 && player.magicType == 1) {
            player.energy = 0;
            inAttack = true;
            player.active = true;
          }
        } else if((MainCanvas.keyState & 0x804) != 0) {
          player.direction = 0;
          player.facingLeft = true;
          player.anim = (byte)(++player.anim % 4);
          if (player.posX > 8) {
            player.move((short)-8, (short)0);
          }
        } else if(spawnLocked || (MainCanvas.keyState & 0x2008) != 0) {
          if(player.posX < MainCanvas.screenWidth / 2) {
            player.direction = 1;
            player.facingLeft = false;
            player.anim = (byte)(++player.anim % 4);
            if(player.posX < MainCanvas.screenWidth) {
              player.move((short)8, (short)0);
            }
          } else {
            player.direction = 1;
            player.anim = (byte)(++player.anim % 4);
            player.facingLeft = false;
          }
        } else if((MainCanvas.keyState & 0x201) != 0) {
          player.anim = (byte)(++player.anim % 4);
          if(player.direction == 1) {
            player.facingLeft = false;
          } else {
            player.facingLeft = true;
          }
          // Vertical movement keeps top between 128 and screenHeight - 32, which holds the player
          // in lanes 2 and up.
          if(player.top > 128) {
            player.move((short)0, (short)-8);
          }
        } else if((MainCanvas.keyState & 0x8002) != 0) {
          player.anim = (byte)(++player.anim % 4);
          if(player.direction == 1) {
            player.facingLeft = false;
          } else {
            player.facingLeft = true;
          }
          if(player.top < MainCanvas.screenHeight - 32) {
            player.move((short)0, (short)8);
          }
        } else if (!swinging && (MainCanvas.keyState & 0x101000) != 0) {
          swinging = true;
          player.anim = 0;
          if(player.direction == 1) {
            player.facingLeft = false;
          } else {
            player.facingLeft = true;
          }
        } else if((MainCanvas.pressedKeys & 0x40000L) != 0L) {
          // Only a fresh press switches magic, and it toggles between types 0 and 1.
          player.magicType = (byte)(++player.magicType % 2);
        } else {
          // Frame 4 is the standing frame.
          player.anim = 4;
          if(player.direction == 1) {
            player.facingLeft = false;
          } else {
            player.facingLeft = true;
          }
        }
      } else {
        if(swinging) {
          MainCanvas.drawImageClipped(graphics, images[3], player.posX - images[3].getWidth() / 2, player.top - 
          images[3].getHeight(), 0, 0, images[3].getWidth(), images[3].getHeight());
          loadImage(23); loadImage(24); loadImage(25); loadImage(26); loadImage(27);
          if(player.facingLeft) {
            if(player.anim == 0) {
              MainCanvas.drawImageMirrored(graphics, images[6], player.left + 35, player.top - 80, 183, 0, 42, 80);
              MainCanvas.drawImageMirrored(graphics, images[23], player.left + 35 + 39, player.top - 80 + 2, 0, 0, 18, 17);
              MainCanvas.drawImageMirrored(graphics, images[27], player.left + 35 - 18, player.top - 80 + 40, 0, 0, 24, 20);
            } else if(player.anim == 1) {
              MainCanvas.drawImageMirrored(graphics, images[6], player.left + 17, player.top - 80, 106, 0, 78, 80);
              MainCanvas.drawImageMirrored(graphics, images[24], player.left + 17 + 65, player.top - 80 - 14, 0, 0, 43, 23);
            } else if(player.anim == 2) {
              MainCanvas.drawImageMirrored(graphics, images[6], player.left + 21, player.top - 80, 36, 0, 70, 80);
              MainCanvas.drawImageMirrored(graphics, images[25], player.left + 21 - 50, player.top - 80 + 10, 0, 0, 51, 17);
            } else {
              MainCanvas.drawImageMirrored(graphics, images[6], player.left + 38, player.top - 80, 0, 0, 36, 80);
              MainCanvas.drawImageMirrored(graphics, images[26], player.left + 38 - 13, player.top - 80 - 12, 0, 0, 19, 36);
            }
          } else {
            if(player.anim == 0) {
              MainCanvas.drawImageClipped(graphics, images[6], player.left + 35, player.top - 80, 0, 0, 42, 80);
              MainCanvas.drawImageClipped(graphics, images[23], player.left + 35 - 14, player.top - 80 + 2, 0, 0, 18, 17);
              MainCanvas.drawImageClipped(graphics, images[27], player.left + 35 + 36, player.top - 80 + 40, 0, 0, 24, 20);
            } else if(player.anim == 1) {
              MainCanvas.drawImageClipped(graphics, images[6], player.left + 17, player.top - 80, 42, 0, 77, 80);
              MainCanvas.drawImageClipped(graphics, images[24], player.left + 17 - 35, player.top - 80 - 14, 0, 0, 43, 23);
            } else if(player.anim == 2) {
              MainCanvas.drawImageClipped(graphics, images[6], player.left + 21, player.top - 80, 119, 0, 70, 80);
              MainCanvas.drawImageClipped(graphics, images[25], player.left + 21 + 69, player.top - 80 + 10, 0, 0, 51, 17);
            } else {
              MainCanvas.drawImageClipped(graphics, images[6], player.left + 38, player.top - 80, 189, 0, 36, 80);
              MainCanvas.drawImageClipped(graphics, images[26], player.left + 38 + 30, player.top - 80 - 12, 0, 0, 19, 36);
            }
          }
          player.anim++;
          if(player.anim == 2) {
            // Outside scrolling, the swing box is also heightened to 94 pixels for the check.
            player.halfWidth = 77;
            player.halfHeight = 47;
            checkCollisions(player, graphics, true);
            player.halfWidth = 16; 
            player.halfHeight = 32;
          }
          if(player.anim > 3) {
            swinging = false;
          }
          return;
        } else
        if((MainCanvas.keyState & 0x20000) != 0 && player.energy > 0) {
          if(player.magicType == 0) {
            inAttack = true;
            player.energy--;
            player.active = true;
          } else if(player.energy == 4 && player.magicType == 1) {
            player.energy = 0;
            inAttack = true;
            player.active = true;
          }
        } else if((MainCanvas.keyState & 0x804) != 0) {
          player.direction = 0;
          player.facingLeft = true;
          player.anim = (byte)(++player.anim % 4);
          if(player.posX > 0) {
            player.move((short)-8, (short)0);
          }
        } else if((MainCanvas.keyState & 0x2008) != 0) {
          player.direction = 1;
          player.facingLeft = false;
          player.anim = (byte)(++player.anim % 4);
          if(player.posX < MainCanvas.screenWidth) {
            player.move((short)8, (short)0);
          }
        } else if((MainCanvas.keyState & 0x201) != 0) {
          player.anim = (byte)(++player.anim % 4);
          if(player.direction == 1) {
            player.facingLeft = false;
          } else {
            player.facingLeft = true;
          }
          if(player.top > 128) {
            player.move((short)0, (short)-8);
          }
        } else if((MainCanvas.keyState & 0x8002) != 0) {
          player.anim = (byte)(++player.anim % 4);
          if(player.direction == 1) {
            player.facingLeft = false;
          } else {
            player.facingLeft = true;
          }
          if(player.top < MainCanvas.screenHeight - 32) {
            player.move((short)0, (short)8);
          }
        } else if(!swinging && (MainCanvas.keyState & 0x101000) != 0) {
          swinging = true;
          player.anim = 0;
          if(player.direction == 1) {
            player.facingLeft = false;
          } else {
            player.facingLeft = true;
          }
        } else if((MainCanvas.pressedKeys & 0x40000L) != 0L) {
          player.magicType = (byte)(++player.magicType % 2);
        } else {
          player.anim = 4;
          if(player.direction == 1) {
            player.facingLeft = false;
          } else {
            player.facingLeft = true;
          }
        }
      }
    }
    MainCanvas.drawImageClipped(graphics, images[3], player.posX - images[3].getWidth() / 2, player.top - 
    images[3].getHeight(), 0, 0, images[3].getWidth(), images[3].getHeight());
    byte shownAnim;
    // A mirrored sheet reverses frame order, so facing left draws frame 4 - anim. For example,
    // anim 1 becomes frame 3, and the standing frame 4 becomes frame 0.
    if(player.facingLeft) {
      shownAnim = (byte)(4 - player.anim);
    } else {
      shownAnim = player.anim;
    }
    int srcX = shownAnim % player.framesPerRow * player.width, srcY = shownAnim / player.framesPerRow * player.height;
    if(player.facingLeft) {
      MainCanvas.drawImageMirrored(graphics, images[0], player.left, player.top - player.height, srcX, srcY, player.width, player.height);
    } else {
      MainCanvas.drawImageClipped(graphics, images[0], player.left, player.top - player.height, srcX, srcY, player.width, player.height);
    }
    if(showHitBoxes) {
      graphics.setColor(0xff, 0, 0);
      graphics.drawRect(player.posX - player.halfWidth , player.posY - player.halfHeight, 
      2 * player.halfWidth - 1, 2 * player.halfHeight - 1);
    }
  }

  /**
   * Draws the five pause items and reacts to keys. Down-type bits move the highlight forward and
   * up-type bits move it back, wrapping at both ends. The confirm bits run the highlighted item,
   * and bit 0x20 resumes play.
   */
  public static void drawPauseMenu(Graphics graphics) {
    MenuScreen.drawFrame(graphics, 0);  // 直接绘制画面
    graphics.setColor(0xf0f000);
    int stringWidth = graphics.getFont().stringWidth("暂停");
    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    graphics.drawString("暂停", MainCanvas.screenWidth - stringWidth >> 1, 5, 0);
    short x = 0; String label = "";
    for(int i = 0; i < 5; i++) {
      switch(i) {
        case 0: label = "继续";
          // Each label is centred. The volume row is shifted 10 pixels left to leave room for its
          // on or off suffix.
          x = (short)(MainCanvas.screenWidth - graphics.getFont().stringWidth(label) >> 1);
          break;
        case 1: label = "音量 ";
          x = (short)((MainCanvas.screenWidth - graphics.getFont().stringWidth(label) >> 1) - 10);
          break;
        case 2: label = "帮助";
          x = (short)(MainCanvas.screenWidth - graphics.getFont().stringWidth(label) >> 1);
          break;
        case 3: label = "返回主菜单";
          x = (short)(MainCanvas.screenWidth - graphics.getFont().stringWidth(label) >> 1);
          break;
        case 4: label = "退出";
          x = (short)(MainCanvas.screenWidth - graphics.getFont().stringWidth(label) >> 1);
          break;
        default:
          break;
      }
      if(i == 1) {
        if(!MainCanvas.soundMuted) {
          label = label + " 开";
        } else {
          label = label + " 关";
        }
      }
      if(i == menuIndex) {
        graphics.setColor(0xffffff);
      } else {
        graphics.setColor(0x505050);
      }
      graphics.drawString(label, x, 35 + i * 20, 0);
    }
    if((MainCanvas.pressedKeys & 2L) != 0L || 
    (MainCanvas.pressedKeys & 0x8000L) != 0L) {
      menuIndex++;
    } else if((MainCanvas.pressedKeys & 1L) != 0L || 
    (MainCanvas.pressedKeys & 0x200L) != 0L) {
      menuIndex--;
    } else if((MainCanvas.pressedKeys & 0x100010L) != 0L) {
      switch(menuIndex) {
        case 0: //继续
          paused = false;
          break;
        case 1: //音量
          MainCanvas.soundMuted = !MainCanvas.soundMuted;
          break;
        case 2:
          { //帮助
            MenuScreen.scrollOffset = 0;
            // Wraps storyText into lines for the help screen. A line is cut once its text reaches
            // 162 pixels, at a newline, or at the end of the text. After a width cut, the next
            // line starts with the character that did not fit; after a newline, it starts past the
            // newline.
            int lineStart = 0;
            MenuScreen.lines = new Vector<>(30, 2);
            char ch;
            for (int i = 0; i < MenuScreen.storyText.length(); i++) {
              ch = MenuScreen.storyText.charAt(i);
              if (graphics.getFont().stringWidth(MenuScreen.storyText.substring(lineStart, i + 1)) >= 162 
                || i == (MenuScreen.storyText.length() - 1) || ch == '\n') {
                MenuScreen.lines.addElement(MenuScreen.storyText.substring(lineStart, i));
                if (ch == '\n') { lineStart = i + 1; }
                else { lineStart = i;}
              }
            }
            // State 5 shows these lines through MenuScreen.drawHelp. paused stays set, so play
            // does not resume on its own.
            state = 5;
            break;
          }
        case 3: //返回主菜单
          // Both exits save the score tables first. Only the quit item also sets exitRequested.
          System.gc();
          MainCanvas.saveRecords();
          running = false;
          break;
        case 4: //退出
          MainCanvas.saveRecords();
          running = false;
          exitRequested = true;
          break;
        default:
          break;
      }
    } else if((MainCanvas.pressedKeys & 0x20L) != 0L) { 
      paused = false;
    }
    if(menuIndex >= 5) {
      menuIndex = 0;
    }
    if(menuIndex < 0) {
      menuIndex = 4;
    }
    return;
  }

  /**
   * Inserts score into the eight-entry table, which is sorted in descending order, and returns its
   * place or -1. Ties rank below existing equal scores. Entries from the new place onward shift
   * down one and the last is dropped. For example, in a table of 900, 800, 700 and so on, a score
   * of 750 lands at place 2.
   */
  public int insertScore() {
    int newScore = score;
    int place = 0;

    while (place < 8 && newScore <= MainCanvas.highScores[place]) { place++; }

    if (place < 8) {
      rank = (byte) place;
      int i = 6;
      while (i >= place) {

        MainCanvas.highScoreNames[i + 1] = MainCanvas.highScoreNames[i];
        MainCanvas.highScoreLevels[i + 1] = MainCanvas.highScoreLevels[i];
        MainCanvas.highScoreExtras[i + 1] = MainCanvas.highScoreExtras[i];
        MainCanvas.highScores[i + 1] = MainCanvas.highScores[i];
        i--;
      }
      // Both the level and extra columns record stage + 1.
      MainCanvas.highScoreExtras[place] = stage + 1;
      MainCanvas.highScores[place] = newScore;
      MainCanvas.highScoreLevels[place] = stage + 1;
      initialIndex = 0;
      // The initials start from the name still stored at this place, the entry just copied one row
      // down. Every name must therefore have at least three characters.
      initials[0] = MainCanvas.highScoreNames[place].charAt(0);
      initials[1] = MainCanvas.highScoreNames[place].charAt(1);
      initials[2] = MainCanvas.highScoreNames[place].charAt(2);
    } else {
      rank = -1;
    }
    blinkTick = 0;

    return rank;
  }
}
