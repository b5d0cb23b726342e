/*
 * Runs a falling-block game on a canvas, drawing a 176x208 layout that is centered on larger
 * screens, with menu, scores, help, game-over, initials-entry and confirm-new-game screens
 * selected by the integer state. The constructor draws the splash. startGame then loads images and
 * scores, builds the grid and starts the thread. That thread's run method restores any saved game
 * and settings, then calls renderFrame with each frame taking at least 33 ms until a stop is
 * requested. Each frame polls keys in handleInput, applies any queued nextState, and redraws the
 * screen when its dirty flag is set. keyPressed handles soft keys and keypad digits on the event
 * thread. Scores, grid settings and a saved game persist as text records in record stores.
 */
package unnamed;

import eu.brinevex.monstertris.Main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class TetrisCanvas extends GameCanvas implements Runnable {
  /**
   * Text of the last frames-per-second reading; drawFps draws nothing while it is empty.
   */
  public String fpsText = "";

  public TetrisCanvas(Main main) throws IOException {
    // Passing false keeps key events flowing to keyPressed alongside the getKeyStates polling in
    // handleInput.
    super(false);

    // Must run before getWidth and getHeight below, because the overridden setFullScreenMode
    // records the flag that getHeight reads.
    setFullScreenMode(true);

    graphics = getGraphics();

    int sw = getWidth();
    int sh = getHeight();

    // Centers the fixed 176x208 layout: a 240x320 screen gives offsetX 32 and offsetY 56, and
    // smaller screens draw from 0,0.
    if (sw > 176)
      offsetX = (sw - 176) / 2;
    else
      offsetX = 0;
    if (sh > 208)
      offsetY = (sh - 208) / 2;
    else
      offsetY = 0;

    midlet = main;
    // The thread is only created here; startGame starts it once images, scores and the grid exist.
    mainThread = new Thread(this);

    // Do loading now
    loadSplash();
  }

  public final void keyPressed(int keyCode) {
    // Key code -7 during play pauses; in the menu with a paused game it resumes instead.
    if (keyCode == -7 && state == 2) {
      pauseGame();
      return;
    }

    // Resuming marks every game area dirty so the whole play screen is repainted over the menu.
    // startNewGame only switches state and picks a background, so the board, pieces and score are
    // kept.
    if (keyCode == -7 && state == 1 && gameInProgress) {
      dirtyNext = true;
      dirtyGameBackground = true;
      dirtyGameScore = true;
      startNewGame();
      gameInProgress = false;
      return;
    }

    if (keyCode == -5 && state == 3) {
      goToMenu();
      return;
    }

    if (keyCode == -5 && state == 7) {
      goToMenu();
      return;
    }

    // From game over, the select key leads to initials entry only when isHighScore accepts the
    // score.
    if (keyCode == -5 && state == 4) {
      if (isHighScore()) {
        goToEnterInitials();
        return;
      }
      goToMenu();
      return;
    }

    if (keyCode == -5 && state == 5) {
      goToMenu();
      return;
    }

    // On the initials screen only keypad digits do anything; cycleInitialChar returns false for
    // the rest, so nothing is redrawn.
    if (state == 5) {
      if (cycleInitialChar(keyCode)) {
        dirtyInitials = true;
        return;
      }
    } else {
      // In play, 0, star and pound toggle grid lines, the image background and the fps display.
      if (keyCode == KEY_NUM0 && state == 2) {
        grid.setShowGrid(!grid.showGrid);
        return;
      }

      if (keyCode == KEY_STAR && state == 2) {
        grid.setUseImageBackground(!grid.useImageBackground);
        return;
      }

      if (keyCode == KEY_POUND && state == 2) {
        fpsEnabled = !fpsEnabled;
        // Emptying the text is what stops drawFps from drawing a stale value.
        if (!fpsEnabled) {
          fpsText = "";
        }
      }
    }
  }

  /**
   * Marks the game as resumable so the menu shows the resume image and the -7 key can return to
   * it; also called from run after a restore and from hideNotify.
   */
  private void pauseGame() {
    gameInProgress = true;
    clearScreen();
    goToMenu();
  }

  private void drawHelpScreen() {
    drawImageAt(graphics, helpBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    drawImageAt(graphics, menuImage, 69, 188, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Both helpers shift layout coordinates by the centering offsets, so callers pass positions
   * within the 176x208 layout.
   */
  private void fillRectAt(Graphics g, int x, int y, int w, int h) {
    g.fillRect(offsetX + x, offsetY + y, w, h);
  }

  private void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
    g.drawImage(img, offsetX + x, offsetY + y, anchor);
  }

  /**
   * Draws a 4 px progress bar along the bottom of the layout at y 204; value must lie in 0..total
   * and total must be positive or IllegalArgumentException is thrown.
   */
  private void showProgress(boolean flush, int value, int total) {
    if (value > total || value < 0 || total <= 0) {
      throw new IllegalArgumentException();
    }

    // Worked example for value 3 of 5: w = 3*100/5*100*100 = 600000, percent = 60, width = 10560,
    // and the bar is (10560<<12)/(100<<12) = 105 px of 176.
    int percent = 100;
    int w = value * 100 / total * 100 * 100;
    percent = w / 10000;
    if (percent > 100)
      percent = 100;

    int width = percent * 176;

    // With flush, the grey track is repainted first so a shorter bar can replace a longer one;
    // without it the black bar is only drawn over what is there, which works while progress only
    // grows.
    if (flush) {
      graphics.setColor(0xC0C0C0);
      fillRectAt(graphics, 0, 204, 176, 4);
      flushGraphics();
    }
    graphics.setColor(0x000000);
    fillRectAt(graphics, 0, 204, (width << 12) / (100 << 12), 4);
    flushGraphics();
  }

  private void onPieceLanded() {
    // Rows are cleared first so clearedRowCount holds this landing's count before score and
    // linesCleared use it.
    grid.clearFullRows();
    // linesCleared is added before the next line updates it, so the bonus uses the total from
    // before this landing. For area 4, 2 rows cleared, level 3 and 10 lines before: (4+2)*3+10 = 28.
    this.score += (currentPiece.getArea() + grid.clearedRowCount) * this.level + this.linesCleared;
    this.linesCleared += grid.clearedRowCount;

    // Runs after linesCleared is updated so the level reflects the rows just cleared.
    updateLevel();

    // Passing false promotes the previewed piece to current instead of creating a fresh one.
    spawnPiece(false);

    dirtyGameScore = true;
    dirtyGameBackground = true;
  }

  /**
   * Opens the named store, creating it if absent; failures are printed and give null, so callers
   * must check for null.
   */
  private static RecordStore openStore(String name) {
    try {
      return RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_PRIVATE, true);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * These wrappers print any exception and report failure as false or null instead of throwing.
   */
  private static boolean closeStore(RecordStore store) {
    try {
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  private static boolean deleteStore(String name) {
    try {
      RecordStore.deleteRecordStore(name);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  private static RecordEnumeration enumerateRecords(RecordStore store) {
    try {
      return store.enumerateRecords(null, null, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static byte[] nextRecord(RecordEnumeration rs) {
    try {
      return rs.nextRecord();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Adds one record; on failure it can close the store and delete it by name so no partly written
   * store is left behind.
   */
  private boolean writeRecord(RecordStore store, byte[] data, int length, boolean closeOnError,
      boolean deleteOnError) {
    String dbName = null;

    try {

      // The name is read before addRecord so deletion still works when addRecord fails; if getName
      // itself throws, dbName stays null and nothing is deleted.
      dbName = store.getName();
      store.addRecord(data, 0, length);

      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (closeOnError) {
      closeStore(store);
    }

    if (deleteOnError && dbName != null) {
      deleteStore(dbName);
    }

    return false;
  }

  /**
   * Replaces the named store with one holding only data; deleting first matters because loadRecord
   * reads just the first record it enumerates.
   */
  private boolean saveRecord(String name, byte[] data) {
    RecordStore store = null;

    deleteStore(name);

    try {

      store = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_PRIVATE, false);

      store.addRecord(data, 0, data.length);

      store.closeRecordStore();

      return true;
    } catch (RecordStoreException e) {
      e.printStackTrace();
      if (store != null) {

        try {
          store.closeRecordStore();
        } catch (RecordStoreNotOpenException e1) {
          e1.printStackTrace();
        } catch (RecordStoreException e1) {
          e1.printStackTrace();
        }

      }

      // Deleting after a failure leaves no store rather than a partial one, so loadRecord later
      // returns null.
      deleteStore(name);
      return false;
    }

  }

  private void loadGridSettings() {
    byte[] data = loadRecord("mt_gridSettings");

    // With no stored settings the grid keeps the values it was built with.
    if (data == null || data.length <= 0)
      return;

    try {

      String settings = new String(data);

      grid.setSettings(settings);
    } catch (Exception e) {
      // Settings that setSettings rejects are deleted so the same bad data is not read at the next
      // start.
      deleteStore("mt_gridSettings");
    }
  }

  public final void saveGridSettings() {
    showProgress(true, 0, 1);

    String settings = grid.getSettings();

    saveRecord("mt_gridSettings", settings.getBytes());

    showProgress(true, 1, 1);
  }

  public final void saveGame() {
    // Only an active game may be saved, and canSave is false after a restore until a new game
    // starts, so an untouched restored save is not overwritten.
    if (!(gameInProgress && canSave)) {
      return;
    }

    String dbName = "mt_sg";

    // Starts from an empty store so the four records below are the only ones loadGame enumerates.
    deleteStore(dbName);

    RecordStore store;
    store = openStore(dbName);
    if (store == null)
      return;

    int totalSteps = 5;
    int progress = 1;

    showProgress(true, progress, totalSteps);

    byte[] bytes;
    StringBuffer sb = null;

    // Each record is tagged with a prefix ending in a colon; loadGame matches by prefix, so record
    // order does not matter. Any failed write makes writeRecord close and delete the store, and
    // the save stops there.
    sb = new StringBuffer().append("mt_sg_gridData:").append(grid.getCellData());
    bytes = sb.toString().getBytes();
    if (!writeRecord(store, bytes, bytes.length, true, true)) {
      return;
    }

    progress++;
    showProgress(true, progress, totalSteps);

    sb = new StringBuffer().append("mt_sg_currentPiece:").append(currentPiece.serialize());
    bytes = sb.toString().getBytes();
    if (!writeRecord(store, bytes, bytes.length, true, true)) {
      return;
    }

    progress++;
    showProgress(true, progress, totalSteps);

    sb = new StringBuffer().append("mt_sg_nextPiece:").append(nextPiece.serialize());
    bytes = sb.toString().getBytes();
    if (!writeRecord(store, bytes, bytes.length, true, true)) {
      return;
    }

    progress++;
    showProgress(true, progress, totalSteps);

    // Fields are level, lines, score, column and row, comma separated, for example
    // mt_sg_gamePlayVars:3,40,512,4,7.
    sb = new StringBuffer().append("mt_sg_gamePlayVars:").append(level).append(",").append(linesCleared).append(",")
        .append(score).append(",").append(xOffset).append(",").append(yOffset);
    bytes = sb.toString().getBytes();
    if (!writeRecord(store, bytes, bytes.length, true, true)) {
      return;
    }

    closeStore(store);

    progress++;
    showProgress(true, progress, totalSteps);

  }

  private void loadSplash() throws IOException {
    // Drawn but not flushed here; the first flushGraphics, such as the one in showProgress, puts
    // it on screen.
    splashImage = Image.createImage("/gfx/splash-bg.png");
    drawImageAt(graphics, splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public final void showExitScreen() {
    try {
      // Loaded only when needed and flushed at once.
      exitImage = Image.createImage("/gfx/exiting-bg.png");

      drawImageAt(graphics, exitImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      flushGraphics();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  /**
   * Returns null instead of throwing, so a missing resource reaches callers as a null image.
   */
  private static Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  private void loadImages() throws IOException {
    int progress = 0;
    // Progress units: one per file or generated image, with the background and block counts known
    // only once the scans below finish.
    int totalSteps = 51;
    showProgress(true, progress, totalSteps);

    gameBackgroundImage = loadImage("/gfx/game-bg.png");

    progress++;
    showProgress(true, progress, totalSteps);

    menuBackgroundImage = loadImage("/gfx/menu-bg.png");

    progress++;
    showProgress(true, progress, totalSteps);

    scoresBackgroundImage = loadImage("/gfx/scores-bg.png");

    progress++;
    showProgress(true, progress, totalSteps);

    gameOverBackgroundImage = loadImage("/gfx/gameover-bg.png");

    progress++;
    showProgress(true, progress, totalSteps);

    confirmBackgroundImage = loadImage("/gfx/start_new_game-bg.png");

    progress++;
    showProgress(true, progress, totalSteps);

    helpBackgroundImage = loadImage("/gfx/help-bg.png");

    progress++;
    showProgress(true, progress, totalSteps);

    final String BGIMAGE_PATH = "/gfx/pieces-bg";
    final String EXT = ".png";

    InputStream in;
    int index = 0;
    Vector images = new Vector();

    String path;
    // Probes pieces-bg0.png, pieces-bg1.png and so on until a resource is missing, so the
    // numbering must run from 0 without gaps. Each stream is opened only to test existence;
    // loadRandomBackground loads the chosen file later.
    while (true) {
      in = getClass().getResourceAsStream(path = new StringBuffer().append(BGIMAGE_PATH).append(index).append(EXT)
          .toString());

      if (in == null)
        break;

      in.close();
      images.addElement(path);
      index++;
      progress++;

      showProgress(false, progress, totalSteps);
    }
    backgroundImages = util.toStringArray(images);

    showProgress(false, progress, totalSteps);

    images.removeAllElements();

    images.addElement(loadImage("/gfx/new_game.png"));
    images.addElement(loadImage("/gfx/best_scores.png"));
    images.addElement(loadImage("/gfx/help.png"));
    images.addElement(loadImage("/gfx/exit.png"));

    progress += images.size();

    menuImages = util.toImageArray(images);

    showProgress(false, progress, totalSteps);

    images.removeAllElements();

    images.addElement(loadImage("/gfx/yes.png"));
    images.addElement(loadImage("/gfx/no.png"));

    progress += images.size();

    confirmImages = util.toImageArray(images);
    confirmMenuItemCount = confirmImages.length;
    showProgress(false, progress, totalSteps);

    images.removeAllElements();

    // Copies run through util.recolor become the highlighted yes/no images that drawConfirmMenu
    // shows for the selected option.
    images.addElement(util.recolor(confirmImages[0], 0, 0xff0000, false));
    images.addElement(util.recolor(confirmImages[1], 0, 0xff0000, false));

    progress += images.size();

    confirmSelectedImages = util.toImageArray(images);

    showProgress(false, progress, totalSteps);

    resumeImage = loadImage("/gfx/resume.png");

    loadImage("/gfx/back.png");

    menuImage = loadImage("/gfx/menu.png");

    // The recolored carriage image serves both as the underline cursor in drawText and as the
    // glyph for an underscore.
    cursorImage = util.recolor(loadImage("/gfx/carriage.png"), 0, 0x291eb0, false);

    spaceImage = loadImage("/gfx/space.png");

    // Accounts for the five single images loaded just above.
    progress += 5;
    showProgress(false, progress, totalSteps);

    images.removeAllElements();

    images.addElement(util.recolor(menuImages[0], 0, 0xff0000, false));
    images.addElement(util.recolor(menuImages[1], 0, 0xff0000, false));
    images.addElement(util.recolor(menuImages[2], 0, 0xff0000, false));
    images.addElement(util.recolor(menuImages[3], 0, 0xff0000, false));

    progress += images.size();

    menuSelectedImages = util.toImageArray(images);

    showProgress(false, progress, totalSteps);

    images.removeAllElements();

    // Loads glyphs 0.png to 9.png; cellWidth and cellHeight track the largest glyph, and
    // drawScores spaces its rows by cellHeight.
    for (int i = 0; i < 10; ++i) {
      final Image img = loadImage(new StringBuffer().append("/gfx/").append(i).append(".png").toString());

      if (cellWidth < img.getWidth()) {
        cellWidth = img.getWidth();
      }
      if (cellHeight < img.getHeight()) {
        cellHeight = img.getHeight();
      }

      images.addElement(img);

      progress++;
      showProgress(false, progress, totalSteps);
    }
    digitImages = util.toImageArray(images);

    // Letter glyphs are filled lazily by getLetterImage, one file per letter on first use.
    letterImages = new Image[26];

    // Four menu items; handleInput wraps menuIndex within this count.
    menuItemCount = menuImages.length;

    showProgress(false, progress, totalSteps);

    images.removeAllElements();

    Image blocksImage = loadImage("/gfx/blocks.png");

    try {

      // cut 10x10 blocks from the strip until createImage runs past its right edge
      int c = 0;
      while (true) {
        images.addElement(Image.createImage(blocksImage, c * 10, 0, 10, 10, Sprite.TRANS_NONE));

        progress++;
        showProgress(false, progress, totalSteps);

        c++;
      }
    } catch (IllegalArgumentException e) {
      // The IllegalArgumentException from createImage is the loop's only exit, and the blocks cut
      // so far become gridImages. A 70 px wide strip, for example, yields 7 blocks, indices 0 to
      // 6.
      gridImages = util.toImageArray(images);
      showProgress(false, progress, totalSteps);
    }

    scoresImage = loadImage("/gfx/scores.png");
    enterInitialsImage = loadImage("/gfx/enter_initials.png");

    progress += 2;
    showProgress(false, progress, totalSteps);
  }

  private int randomPieceIndex() {
    // Reduces util.nextRandom(true) modulo the number of block images to pick a piece type.
    return util.nextRandom(true) % gridImages.length;
  }

  private void clearScreen() {
    graphics.setColor(0xFFFFFF);
    fillRectAt(graphics, 0, 0, getWidth(), getHeight());
  }

  public final void startGame() throws IOException {
    // Order matters: createBoard needs gridImages and backgroundImages from loadImages, and the
    // thread started last calls resetGame, which uses the grid.
    loadImages();
    loadScores();
    createBoard();
    System.gc();
    mainThread.start();
  }

  private void spawnPiece(boolean force) {
    randomPieceIndex();

    int xOffset = 0;
    int yOffset = 0;

    // force makes a fresh current piece even when a preview exists; resetGame uses it so a new
    // game drops no piece left over from the old one.
    if (nextPiece == null || force) {
      currentPiece = Piece.create(gridImages, randomPieceIndex(), xOffset, yOffset, -1, 0);
    } else {
      currentPiece = nextPiece;
    }

    nextPiece = Piece.create(gridImages, randomPieceIndex(), xOffset, yOffset, -1, 0);

    // Centers the preview on (138,35) inside the box that drawGame clears. A 30x20 piece sits at
    // offsetX+123, offsetY+25.
    final int nextXOffset = offsetX + 138 - (nextPiece.getWidth() / 2);
    final int nextYOffset = offsetY + 35 - (nextPiece.getHeight() / 2);

    nextPiece.setPosition(nextXOffset, nextYOffset);

    // The piece enters near the middle of the top row, for example column 4 of a 10-column grid.
    this.xOffset = (grid.columns / 2) - 1;
    this.yOffset = 0;

    int result = grid.addPiece(currentPiece, this.xOffset, this.yOffset, true);

    // A result of 5 from addPiece ends the game; the state change is applied at the next
    // handleInput.
    if (result == 5) {
      goToGameOver();
    }

    currentPiece.setPosition(0, 0);

    // The preview box is redrawn on the next drawGame.
    dirtyNext = true;
  }

  public final void run() {
    try {
      // Minimum frame time in milliseconds, about 30 frames per second at most.
      final int frameLimit = 33;

      running = true;

      // A fresh board exists first, so loadGame only has to overwrite it when a save is found.
      resetGame(false);

      boolean gameLoaded = loadGame();

      // A restored game has its level and drop speed recomputed and opens paused, so the player
      // lands in the menu with resume available.
      if (gameLoaded) {
        updateLevel();
        updateDropDelay();
        pauseGame();
      }

      loadGridSettings();

      util.sleep(0L);

      // The splash is not drawn again, so its image is released.
      splashImage = null;

      while (!stopRequested) {
        long start = System.currentTimeMillis();

        renderFrame();

        long end = System.currentTimeMillis();
        long delay = end - start;

        // Sleeps off the rest of the frame: a frame taking 20 ms is followed by a 13 ms sleep, and
        // slower frames get none.
        if (delay < frameLimit) {
          util.sleep(frameLimit - delay);
        }
      }

      // Leaving the loop ends the application through the midlet; any exception in the loop is
      // only printed and also ends the thread.
      running = false;
      mainThread = null;
      midlet.quit();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void drawMenu() {
    drawImageAt(graphics, menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    // -1 marks no choice yet, so the first item is highlighted by default.
    if (menuIndex == -1) {
      menuIndex = 0;
    }

    final int xOffset = 48;
    int yOffset = 64;

    // Unselected items are drawn first and the highlighted one over them, at rows 64, 86, 108 and
    // 132.
    if (menuIndex != 0) {
      drawImageAt(graphics, menuImages[0], xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
    }
    yOffset = 86;
    if (menuIndex != 1) {
      drawImageAt(graphics, menuImages[1], xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
    }
    yOffset = 108;
    if (menuIndex != 2) {
      drawImageAt(graphics, menuImages[2], xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
    }
    yOffset = 132;
    if (menuIndex != 3) {
      drawImageAt(graphics, menuImages[3], xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
    }

    yOffset = 64;
    if (menuIndex == 0) {
      drawImageAt(graphics, menuSelectedImages[0], xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
    }
    yOffset = 86;
    if (menuIndex == 1) {
      drawImageAt(graphics, menuSelectedImages[1], xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
    }
    yOffset = 108;
    if (menuIndex == 2) {
      drawImageAt(graphics, menuSelectedImages[2], xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
    }
    yOffset = 132;
    if (menuIndex == 3) {
      drawImageAt(graphics, menuSelectedImages[3], xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
    }

    if (gameInProgress) {
      drawImageAt(graphics, resumeImage, 122, 188, Graphics.TOP | Graphics.LEFT);
    }

  }

  /**
   * Maps digits, lowercase letters, space and underscore to glyphs; any other character logs and
   * gives null, which drawText skips.
   */
  private Image getCharImage(char ch) {
    Image image = null;
    if (ch >= '0' && ch <= '9') {
      image = getDigitImage(ch);
    } else if (ch >= 'a' && ch <= 'z') {
      image = getLetterImage(ch);
    } else if (ch == ' ') {
      image = spaceImage;
    } else if (ch == '_') {
      image = cursorImage;
    } else {
      System.err.println(new StringBuffer().append("No image for: ").append(ch).toString());
    }

    return image;
  }

  private Image getDigitImage(char ch) {
    if (ch >= '0' && ch <= '9') {

      // Subtracting 48 turns '7' into index 7.
      ch -= 48;

      if (ch > digitImages.length) {
        System.err.println(new StringBuffer().append("No digit image for: ").append((char) (ch + 48)).toString());
        return null;
      }

    } else {
      System.err.println(new StringBuffer().append("No digit: ").append(ch).toString());
      return null;
    }

    return digitImages[ch];
  }

  private Image getLetterImage(char ch) {
    if (ch >= 'a' && ch <= 'z') {

      // Subtracting 97 turns 'c' into index 2.
      ch -= 97;

      if (ch > letterImages.length) {
        System.err.println(new StringBuffer().append("No char image for: ").append((char) (ch + 48))
            .toString());
        return null;
      }

      // The first use of a letter loads its file and widens cellWidth and cellHeight when the
      // glyph is larger, so later score rows may be spaced more widely.
      if (letterImages[ch] == null) {

        letterImages[ch] = loadImage(new StringBuffer().append("/gfx/").append((char) (ch + 97)).append(".png")
            .toString());

        if (cellWidth < letterImages[ch].getWidth()) {
          cellWidth = letterImages[ch].getWidth();
        }
        if (cellHeight < letterImages[ch].getHeight()) {
          cellHeight = letterImages[ch].getHeight();
        }
      }
    } else {
      System.err.println(new StringBuffer().append("No char: ").append(ch).toString());
      return null;
    }

    return letterImages[ch];
  }

  // alignment: 0 = none, 1 = centered on x, 4 = right-aligned at x
  private void drawText(String text, int x, int y, int color, boolean clear, int underlineIndex, int alignment,
      boolean spaceAtEnd) {
    Image img = null;

    int textWidth = 0;

    // Lowercasing lets uppercase input use the letter glyphs; trimming drops spaces at both ends
    // before spaceAtEnd adds one back.
    text = text.toLowerCase().trim();

    // The extra space gives the cursor a glyph to sit under: initials "ab " trim to "ab", become
    // "ab ", and underlineIndex 2 marks the space.
    if (spaceAtEnd) {
      text = new StringBuffer().append(text).append(" ").toString();
    }
    final int textLen = text.length();

    // The measured width sums glyph widths only, not the 1 px gaps added below. Only
    // alignments 1 and 4 shift x; any other value, including 2, draws from x.
    if (alignment != 0) {

      for (int i = 0; i < textLen; ++i) {

        char ch = text.charAt(i);
        if ((img = getCharImage(ch)) != null) {
          textWidth += img.getWidth();
        }
      }

      if (alignment == 1) {
        x -= (textWidth / 2);
      } else if (alignment == 4) {
        x -= textWidth;
      }
    }

    for (int i = 0; i < textLen; ++i) {

      char ch = text.charAt(i);

      img = getCharImage(ch);

      // With clear, each glyph's box is first filled with color so earlier text under it is
      // erased.
      if (clear && img != null) {

        graphics.setColor(color);
        fillRectAt(graphics, x, y, img.getWidth(), img.getHeight());
      }

      if (img != null) {

        drawImageAt(graphics, img, x, y, Graphics.TOP | Graphics.LEFT);

        // The cursor is centered under the glyph at index underlineIndex, one pixel below it; -1
        // draws no cursor.
        if (i == underlineIndex) {
          final int cursorX = ((img.getWidth() - cursorImage.getWidth()) / 2);
          final int cursorY = img.getHeight() + 1;
          drawImageAt(graphics, cursorImage, x + cursorX, y + cursorY, Graphics.TOP | Graphics.LEFT);
        }

        // Glyphs advance by their own width plus a 1 px gap, and characters without a glyph take
        // no space.
        x += img.getWidth() + 1;
      }
    }

  }

  private void drawNumber(int number, int x, int y, int color, boolean clear, int underlineIndex, int alignment,
      boolean spaceAtEnd) {
    drawText(String.valueOf(number), x, y, color, clear, underlineIndex, alignment, spaceAtEnd);
  }

  /**
   * Sets the milliseconds between automatic drops from level, forcing levels below 1 to 1.
   */
  private void updateDropDelay() {
    if (level <= 0) {
      level = 1;
    }

    // Worked values: level 1 gives 1000, 5 gives 600, 10 gives 100, 11 gives 100, 19 gives 20, and
    // 20 or more gives 10.
    if (level >= 1 && level <= 10)
      dropDelay = 1000 - (level * 100) + 100;

    if (level > 10 && level <= 19)
      dropDelay = 200 - (level * 10) + 10;

    if (level >= 20)
      dropDelay = 10L;

  }

  /**
   * A score qualifies when it is non-zero and either the list is empty or it ties or beats at
   * least one stored entry.
   */
  private boolean isHighScore() {
    if (score == 0)
      return false;

    if (scores.isEmpty())
      return true;

    final Enumeration e = scores.elements();

    while (e.hasMoreElements()) {

      final String highScore = (String) e.nextElement();
      // Entries are "initials,score", so element 1 is the score.
      int oldScore = Integer.parseInt((String) util.split(highScore, ',', -1, true).elementAt(1));

      if (score >= oldScore)
        return true;
    }

    return false;
  }

  /**
   * Inserts the current entry ahead of the first stored entry it ties or beats, keeping the list
   * in the order it already has. Example: with 500 and 300 stored, a new 300 goes between them.
   * Nothing is stored while the first initial is still a space.
   */
  private boolean insertScore() {
    boolean added = false;
    if (initials.charAt(0) == ' ')
      return added;

    final Vector tmpScores = new Vector();

    final Enumeration e = scores.elements();
    while (e.hasMoreElements()) {
      final String score = (String) e.nextElement();

      if (!added) {

        long oldScore = Integer.parseInt((String) util.split(score, ',', -1, true).elementAt(1));

        if (this.score >= oldScore) {

          tmpScores.addElement(new StringBuffer().append(initials.toString()).append(",").append(this.score).toString());
          tmpScores.addElement(score);
          added = true;
        } else {
          tmpScores.addElement(score);
        }
      } else {
        tmpScores.addElement(score);
      }
    }

    // An empty list takes the entry directly.
    if (tmpScores.isEmpty()) {
      tmpScores.addElement(new StringBuffer().append(initials.toString()).append(",").append(this.score).toString());
    }

    scores.removeAllElements();

    int len = tmpScores.size();
    int i = 0;
    while (i < len) {
      // Only the first six entries are kept.
      if (i == 6) {
        break;
      } else {
        scores.addElement(tmpScores.elementAt(i));
      }

      ++i;
    }

    return added;
  }

  /**
   * Offsets are set before asking the grid, so movePiece sees the requested position; refused
   * moves put the old one back.
   */
  private void tryMove(int newX, int newY, int oldX, int oldY, boolean effect) {
    xOffset = newX;
    yOffset = newY;

    int stateCode = grid.movePiece(currentPiece, xOffset, yOffset, effect);

    if (stateCode == 0) {
      return;
    }

    // Codes 1 and 3 refuse the move; codes 2 and 4 mean the piece has landed.
    if (stateCode == 1) {
      xOffset = oldX;
      yOffset = oldY;
      return;
    }

    if (stateCode == 2) {
      onPieceLanded();
      return;
    }

    if (stateCode == 3) {
      xOffset = oldX;
      yOffset = oldY;
      return;
    }

    if (stateCode == 4) {
      onPieceLanded();
      return;
    }

    // Any other code is logged with the grid's collision details and then treated as a landing.
    System.out.println(new StringBuffer().append("Unknown collision on ").append(grid.collisionRowOffset).append(",")
        .append(grid.collisionColOffset).append(" at piece ").append(grid.collidingPiece).append(" xChanged: ")
        .append(grid.xChanged).append(", yChanged: ").append(grid.yChanged).toString());

    onPieceLanded();
  }

  private void drawConfirmMenu() {
    drawImageAt(graphics, confirmBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    // With no choice yet the second option, from no.png, is highlighted.
    if (confirmIndex == -1) {
      confirmIndex = 1;
    }

    if (confirmIndex != 0) {
      drawImageAt(graphics, confirmImages[0], 74, 114, Graphics.TOP | Graphics.LEFT);
    }
    if (confirmIndex != 1) {
      drawImageAt(graphics, confirmImages[1], 77, 136, Graphics.TOP | Graphics.LEFT);
    }

    if (confirmIndex == 0) {
      drawImageAt(graphics, confirmSelectedImages[0], 74, 114, Graphics.TOP | Graphics.LEFT);
      return;
    }
    if (confirmIndex == 1) {
      drawImageAt(graphics, confirmSelectedImages[1], 77, 136, Graphics.TOP | Graphics.LEFT);
    }
  }

  private void drawGame() {
    final long currentTime;

    // Background, stats and preview are repainted only when their flags are set; the grid is drawn
    // every frame.
    if (dirtyGameBackground) {
      drawImageAt(graphics, gameBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      dirtyGameBackground = false;
    }

    if (dirtyGameScore) {
      // Level and lines are right-aligned at x 170 and the score is centered on x 137, each over a
      // cleared box so shorter numbers leave no old digits behind.
      drawNumber(level, 170, 78, 0xC0F3E8, true, -1, 4, false);
      drawNumber(linesCleared, 170, 106, 0xC0F3E8, true, -1, 4, false);
      drawNumber(score, 137, 160, 0xC0F3E8, true, -1, 1, false);
      dirtyGameScore = false;
    }

    if (dirtyNext) {
      graphics.setColor(0xB2E2D7);
      fillRectAt(graphics, 110, 9, 57, 53);

      nextPiece.draw(graphics);

      dirtyNext = false;
    }

    currentTime = System.currentTimeMillis();

    // Gravity: once dropDelay milliseconds have passed since the piece's stamp, the piece is moved
    // down one row with effect true.
    if (currentTime - currentPiece.stamp >= dropDelay) {
      tryMove(xOffset, yOffset + 1, xOffset, yOffset, true);
    }

    grid.draw(graphics);
  }

  private void drawEnterInitials() {
    drawImageAt(graphics, menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    drawImageAt(graphics, enterInitialsImage, 60, 70, Graphics.TOP | Graphics.LEFT);

    // Centered on x 88 with a trailing space so the cursor can mark the next empty position.
    drawText(initials.toString(), 88, 125, 0xC0F3E8, true, initialPosition, 1, true);
  }

  private void drawGameOver() {
    drawImageAt(graphics, gameOverBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    drawImageAt(graphics, scoresImage, 65, 70, Graphics.TOP | Graphics.LEFT);

    drawNumber(score, 86, 100, 0xC0F3E8, true, -1, 1, false);

    drawImageAt(graphics, menuImage, 69, 188, Graphics.TOP | Graphics.LEFT);

  }

  private void drawScores() {
    final int nameLeft = 30;
    final int scoreRight = 145;

    int scoreTop = 50;

    drawImageAt(graphics, scoresBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    drawImageAt(graphics, menuImage, 69, 188, Graphics.TOP | Graphics.LEFT);

    final Enumeration e = scores.elements();

    while (e.hasMoreElements()) {
      final String score = (String) e.nextElement();
      final Vector info = util.split(score, ',', -1, true);

      drawText((String) info.elementAt(0), nameLeft, scoreTop, 0x000000, false, -1, 2, false);
      drawText((String) info.elementAt(1), scoreRight, scoreTop, 0x000000, false, -1, 4, false);

      // Rows step down by the tallest glyph height plus 4 px.
      scoreTop += cellHeight + 4;
    }

  }

  // states: 1 menu, 2 game, 3 scores, 4 game over, 5 enter initials, 6 confirm new game, 7 help
  private void renderFrame() {
    // Input runs first so a transition it queues takes effect in this frame's switch.
    handleInput();
    updateFps();

    switch (state) {
      case 1:

        if (dirtyMenu) {
          drawMenu();
          dirtyMenu = false;
        }

        break;
      case 2:

        if (dirtyGame) {
          drawGame();
        }

        break;
      case 3:

        if (dirtyScores) {
          clearScreen();
          drawScores();
        }

        break;
      case 4:

        if (dirtyGameOver) {
          clearScreen();
          drawGameOver();
          dirtyGameOver = false;
        }

        break;
      case 5:

        updateNameTyping();

        if (dirtyInitials) {
          clearScreen();
          drawEnterInitials();
          dirtyInitials = false;
        }

        break;
      case 6:
        if (dirtyConfirm) {
          clearScreen();
          drawConfirmMenu();
          dirtyConfirm = false;
        }
        break;
      case 7:
        if (dirtyHelp) {
          clearScreen();
          drawHelpScreen();
          dirtyHelp = false;
        }
        break;
      default:
        // An unknown state falls back to the menu.
        state = 1;
        break;
    }

    drawFps();

    flushGraphics();

    // Counts frames for updateFps.
    frameCount++;
  }

  private void updateFps() {
    if (!fpsEnabled)
      return;

    // Whole seconds are used: 60 frames counted when the second changes after 2 s give "30". The
    // first call only records the start time.
    if (fpsStartTime == 0L) {
      fpsStartTime = System.currentTimeMillis() / 1000L;
    } else {
      fpsElapsed = (System.currentTimeMillis() / 1000L) - fpsStartTime;

      if (fpsElapsed > 0L) {
        frameCount = (int) (frameCount / fpsElapsed);
        fpsStartTime = System.currentTimeMillis() / 1000L;
        fpsText = String.valueOf(frameCount);
        frameCount = 0;

        // These screens are marked dirty so they are redrawn.
        dirtyMenu = true;
        dirtyGameOver = true;
        dirtyInitials = true;
      }
    }
  }

  private void drawFps() {
    if (fpsText.length() == 0 || state != 2) {
      return;
    }

    graphics.setColor(0x000000);
    graphics.drawString(fpsText, offsetX + 4, offsetY + 4, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Only sets the flag while the loop runs; run then leaves its loop and quits the midlet.
   */
  private void requestStop() {
    if (running)
      stopRequested = true;
  }

  /**
   * Resets level, lines and score and rebuilds the board; with showProgress it shows four progress
   * steps while doing so.
   */
  private void resetGame(boolean showProgress) {
    level = 1;
    linesCleared = 0;
    score = 0;

    dirtyGameBackground = true;
    dirtyGameScore = true;
    dirtyNext = true;

    if (showProgress)
      showProgress(true, 0, 3);
    grid.rebuild();

    if (showProgress)
      showProgress(true, 1, 3);
    updateDropDelay();

    if (showProgress)
      showProgress(true, 2, 3);
    // force gives both a new current and a new next piece.
    spawnPiece(true);

    if (showProgress)
      showProgress(true, 3, 3);
  }

  private void updateLevel() {
    final int oldLevel = level;

    if (linesCleared == 0) {
      return;
    }

    // 0-15 lines gives level 1, 16 gives 2, 40 gives 3. A new level's dropDelay applies at once,
    // unless down is held; releasing it applies it then. When no lines have been cleared, the early
    // return keeps a level restored by loadGame.
    level = (linesCleared / 16) + 1;

    if (level != oldLevel) {
      dirtyGameScore = true;
      dirtyGameBackground = true;
      if ((keyStates & DOWN_PRESSED) == 0) {
        updateDropDelay();
      }
    }
  }

  private void handleInput() {
    // getKeyStates reports keys pressed since the last call as well as keys held, so brief presses
    // are not lost between frames.
    final int keys = getKeyStates();

    // Sideways moves repeat at most every 100 ms while held and read the key states kept from the
    // previous change; left wins when both are held.
    if ((keyStates & LEFT_PRESSED) != 0 && this.state == 2 && System.currentTimeMillis() - lastMoveTime >= 100L) {
      tryMove(xOffset - 1, yOffset, xOffset, yOffset, false);

      lastMoveTime = System.currentTimeMillis();

    } else if ((keyStates & RIGHT_PRESSED) != 0 && this.state == 2
        && System.currentTimeMillis() - lastMoveTime >= 100L) {
      tryMove(xOffset + 1, yOffset, xOffset, yOffset, false);

      lastMoveTime = System.currentTimeMillis();
    }

    // The actions below are edge-triggered: they run once when the key set changes, so holding
    // fire or up does not repeat them.
    if (keys != this.keyStates) {

      // Releasing down restores the level's delay, undoing the 15 ms fast drop set below.
      if ((this.keyStates & DOWN_PRESSED) != 0 && (keys & DOWN_PRESSED) == 0) {
        updateDropDelay();
      }

      this.keyStates = keys;

      if ((this.keyStates & FIRE_PRESSED) != 0 && this.state == 1) {

        if (menuIndex == 0) {

          // With a paused game, starting anew asks for confirmation first; otherwise the board is
          // reset straight away.
          if (gameInProgress) {
            openConfirmMenu();
          } else {
            resetGame(true);
            startNewGame();
          }

        } else if (menuIndex == 1) {

          goToScores();

        } else if (menuIndex == 2) {

          goToHelp();

        } else if (menuIndex == 3) {

          requestStop();
        }
      } else if ((this.keyStates & FIRE_PRESSED) != 0 && this.state == 6) {
        if (confirmIndex == 0) {
          resetGame(true);
          startNewGame();
          gameInProgress = false;
        } else if (confirmIndex == 1) {
          goToMenu();
        }
      } else if ((this.keyStates & UP_PRESSED) != 0 && this.state == 1) {
        dirtyMenu = true;
        menuIndex--;
        if (menuIndex < 0) {
          menuIndex = menuItemCount - 1;
        }
      } else if ((this.keyStates & DOWN_PRESSED) != 0 && this.state == 1) {
        dirtyMenu = true;
        menuIndex++;
        if (menuIndex >= menuItemCount) {
          menuIndex = 0;
        }
      } else if ((this.keyStates & UP_PRESSED) != 0 && this.state == 2) {
        // Rotation may shift the piece, so the canvas takes its offsets back from it.
        currentPiece.rotate();
        xOffset = currentPiece.offsetX;
        yOffset = currentPiece.offsetY;
      } else if ((this.keyStates & DOWN_PRESSED) != 0 && this.state == 6) {
        dirtyConfirm = true;
        confirmIndex++;
        if (confirmIndex >= confirmMenuItemCount) {
          confirmIndex = 0;
        }
      } else if ((this.keyStates & UP_PRESSED) != 0 && this.state == 6) {
        dirtyConfirm = true;
        confirmIndex--;
        if (confirmIndex < 0) {
          confirmIndex = confirmMenuItemCount - 1;
        }
      }

      // Holding down speeds drops to 15 ms; the release branch above restores the level's delay.
      if ((this.keyStates & DOWN_PRESSED) != 0 && this.state == 2) {
        dropDelay = 15L;
      }
    }

    // Transitions queued by goTo methods, by keyPressed on the event thread or during drawGame
    // take effect here, so the state changes only at this point in the frame.
    if (nextState > 0) {
      this.state = nextState;
      nextState = 0;
    }

  }

  private void createBoard() {
    // The grid gets a random background from backgroundImages, so loadImages must have run first;
    // its two colors match those used in drawGame.
    grid = new Grid(offsetX + 2, offsetY + 6, 100, 206, 10, loadRandomBackground(), false, true, 0xB2E2D7,
        0xC0F3E8, gridImages);
  }

  /**
   * These methods mark the target screen dirty and queue its state through nextState for
   * handleInput to apply.
   */
  private void openConfirmMenu() {
    dirtyConfirm = true;
    nextState = 6;
  }

  private void goToMenu() {
    dirtyMenu = true;
    nextState = 1;
  }

  private void goToScores() {
    dirtyScores = true;
    nextState = 3;
  }

  private void goToHelp() {
    dirtyHelp = true;
    nextState = 7;
  }

  private void goToGameOver() {
    dirtyGameOver = true;
    nextState = 4;
  }

  /**
   * Does not reset the board or score; a fresh game calls resetGame first, while resuming calls
   * this alone and keeps the current game. A new random background is picked each time.
   */
  private void startNewGame() {
    showProgress(true, 0, 1);
    grid.setSourceImage(loadRandomBackground());
    showProgress(true, 1, 1);
    dirtyGame = true;
    // Allows saveGame again, including for a game restored by loadGame.
    canSave = true;
    nextState = 2;
  }

  /**
   * Clears the initials and all typing state so entry begins at the first position.
   */
  private void goToEnterInitials() {
    clearInitials();
    nameTypingStart = 0L;
    lastKey = 0;
    letterIndex = 0;
    initialPosition = 0;
    dirtyInitials = true;
    nextState = 5;
  }

  private boolean cycleInitialChar(int key) {

    // A repeated key steps through its letters. On a different key the index starts again at 0.
    if (key != lastKey) {
      letterIndex = 0;
    }

    try {
      switch (key) {
        // Keys 0, 1 and anything that is not a digit end the current letter cycle and report that
        // nothing changed.
        case KEY_NUM1:
        case KEY_NUM0:
          letterIndex = 0;
          lastKey = 0;
          return false;
        case KEY_NUM2:
          // letterIndex picks among the key's letters; each further press of the same key within
          // the timeout overwrites the same position with the next one.
          initials.setCharAt(initialPosition, KeypadLetters.keysAbc[letterIndex]);
          break;
        case KEY_NUM3:
          initials.setCharAt(initialPosition, KeypadLetters.keysDef[letterIndex]);
          break;
        case KEY_NUM4:
          initials.setCharAt(initialPosition, KeypadLetters.keysGhi[letterIndex]);
          break;
        case KEY_NUM5:
          initials.setCharAt(initialPosition, KeypadLetters.keysJkl[letterIndex]);
          break;
        case KEY_NUM6:
          initials.setCharAt(initialPosition, KeypadLetters.keysMno[letterIndex]);
          break;
        case KEY_NUM7:
          initials.setCharAt(initialPosition, KeypadLetters.keysPqrs[letterIndex]);
          break;
        case KEY_NUM8:
          initials.setCharAt(initialPosition, KeypadLetters.keysTuv[letterIndex]);
          break;
        case KEY_NUM9:
          initials.setCharAt(initialPosition, KeypadLetters.keysWxyz[letterIndex]);
          break;
        default:
          letterIndex = 0;
          lastKey = 0;
          return false;
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      // Past the key's last letter: it starts again at its first.
      letterIndex = 0;
      return cycleInitialChar(key);
    }

    letterIndex++;
    lastKey = key;
    // Seconds of the last keypress; updateNameTyping commits the letter once this is 2 s old.
    nameTypingStart = System.currentTimeMillis() / 1000L;

    return true;
  }

  private void updateNameTyping() {
    // Second granularity makes the wait between just over 1 and 2 s: a press at 10.9 s is stored
    // as 10 and commits at 12.0 s.
    if (nameTypingStart > 0L && System.currentTimeMillis() / 1000L - nameTypingStart >= 2L) {
      nameTypingStart = 0L;
      letterIndex = 0;
      initialPosition++;
      dirtyInitials = true;

      // Once the third position holds a letter, the entry is stored, saved and the scores screen
      // opened.
      if (initials.charAt(2) != ' ') {
        nameTypingStart = 0L;
        initialPosition = 0;
        lastKey = 0;
        letterIndex = 0;

        insertScore();
        saveScores();
        goToScores();
      }
    }

  }

  private void saveScores() {
    String encoded = "";

    final Enumeration e = scores.elements();
    while (e.hasMoreElements()) {
      final String score = (String) e.nextElement();
      // Entries are joined with ';', for example "abc,500;xyz,300", which loadScores splits back
      // apart.
      encoded = new StringBuffer().append(encoded).append(score).toString();
      if (e.hasMoreElements())
        encoded = new StringBuffer().append(encoded).append(";").toString();
    }

    final String dbName = "mt_scores";

    saveRecord(dbName, encoded.getBytes());
  }

  /**
   * Returns the first record of the named store, or null when it is empty or cannot be read;
   * opening creates the store if it is absent, so a first start yields null.
   */
  private static byte[] loadRecord(String name) {
    RecordStore store = null;

    try {
      final RecordEnumeration e;
      byte[] data = null;

      store = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_PRIVATE, false);

      e = store.enumerateRecords(null, null, false);

      if (e.hasNextElement()) {
        data = e.nextRecord();
      }

      store.closeRecordStore();

      return data;
    } catch (RecordStoreException e) {
      e.printStackTrace();

      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (RecordStoreNotOpenException e1) {
          e1.printStackTrace();
        } catch (RecordStoreException e1) {
          e1.printStackTrace();
        }
      }

      return null;
    }
  }

  private boolean loadGame() {
    String dbName = "mt_sg";

    String gridData = "";
    String currentPieceData = "";
    String nextPieceData = "";
    String currentPlayData = "";

    RecordStore store;

    String prefix = "";

    // Saving stays enabled whenever loading fails, and is turned off only after a successful
    // restore.
    canSave = true;

    store = openStore(dbName);

    if (store == null) {
      return false;
    }

    RecordEnumeration e;
    e = enumerateRecords(store);
    if (e == null) {
      closeStore(store);
      return false;
    }

    while (e.hasNextElement()) {

      byte[] currentRecordData = nextRecord(e);

      if (currentRecordData == null)
        continue;

      String record = new String(currentRecordData);

      int index;

      // Each record is split into its tag up to and including the colon and the text after it.
      index = record.indexOf(':');
      if (index != -1) {
        prefix = record.substring(0, index + 1);
        record = record.substring(index + 1);
      }

      if (prefix.equals("mt_sg_gridData:")) {
        gridData = record;
      } else if (prefix.equals("mt_sg_currentPiece:")) {
        currentPieceData = record;
      } else if (prefix.equals("mt_sg_nextPiece:")) {
        nextPieceData = record;
      } else if (prefix.equals("mt_sg_gamePlayVars:")) {
        currentPlayData = record;
      }

    }

    closeStore(store);

    // All four parts are needed; a save missing any of them is ignored.
    if (gridData.length() == 0 || currentPieceData.length() == 0 || nextPieceData.length() == 0
        || currentPlayData.length() == 0) {
      return false;
    }

    try {

      grid.setCellData(gridData);
      currentPiece = Piece.parse(gridImages, currentPieceData);
      // The restored current piece is linked to the grid as its listener.
      currentPiece.listener = grid;
      nextPiece = Piece.parse(gridImages, nextPieceData);

      Vector items = util.split(currentPlayData, ',', -1, false);
      // Play values are applied only when exactly five fields are present.
      if (items != null && items.size() == 5) {
        level = Integer.parseInt((String) items.elementAt(0));
        linesCleared = Integer.parseInt((String) items.elementAt(1));
        score = Integer.parseInt((String) items.elementAt(2));
        xOffset = Integer.parseInt((String) items.elementAt(3));
        yOffset = Integer.parseInt((String) items.elementAt(4));
      }

      canSave = false;

      return true;
    } catch (Exception exception) {
      // A save that fails to parse is deleted so the same error does not recur at the next start.
      deleteStore(dbName);
      deleteStore("mt_sg_currentPiece:");
      deleteStore("mt_sg_nextPiece:");
      deleteStore("mt_sg_gamePlayVars:");
      canSave = true;
      return false;
    }

  }

  private void loadScores() {
    // The list is replaced with an empty one first, so it is never null even when no scores are
    // stored.
    scores = new Vector();

    byte[] b = loadRecord("mt_scores");

    if (b == null)
      return;

    String allScores = new String(b);

    Vector items = util.split(allScores, ';', -1, true);
    final Enumeration e = items.elements();
    while (e.hasMoreElements()) {
      final String score = (String) e.nextElement();

      scores.addElement(score);
    }
  }

  private Image loadRandomBackground() {
    // Picks one probed background path at random and loads it; a failed load gives null.
    final int c = util.nextRandom(true) % backgroundImages.length;

    Image image = null;

    try {
      image = loadImage(backgroundImages[c]);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return image;
  }

  /**
   * Three spaces mark all positions as empty; insertScore refuses to store an entry whose first
   * position is still a space.
   */
  private void clearInitials() {
    initials.setCharAt(0, ' ');
    initials.setCharAt(1, ' ');
    initials.setCharAt(2, ' ');
  }

  public final void setFullScreenMode(boolean state) {
    super.setFullScreenMode(state);

    // Records the mode for getHeight.
    fullScreen = state;
  }

  public final int getHeight() {
    String platform;
    if ((platform = System.getProperty("microedition.platform")) != null) {
      // For one platform string found in microedition.platform, fixed heights of 208 in
      // full-screen mode and 144 otherwise replace the value the base class reports.
      if ((platform = platform.toLowerCase()).indexOf("nokia") >= 0) {
        if (platform.indexOf("6630") >= 0) {
          if (fullScreen)
            return 208;
          else
            return 144;
        }
      }

      return super.getHeight();
    }

    return super.getHeight();
  }

  /**
   * Leaving the screen during play pauses the game and returns to the menu.
   */
  public final void hideNotify() {
    if (state == 2)
      pauseGame();
  }

  public Graphics graphics;

  public Main midlet;

  public Thread mainThread;

  /**
   * Current screen, 1 to 7 as listed above renderFrame.
   */
  public int state = 1;

  /**
   * Key bits from the last poll in which they changed; used to detect presses and releases.
   */
  public int keyStates = 0;

  /**
   * Queued screen, 0 when none; applied at the end of handleInput.
   */
  public int nextState;

  /**
   * Largest glyph size seen so far, grown as digits and letters are loaded.
   */
  public int cellWidth;

  public int cellHeight;

  public boolean fullScreen;

  public int offsetX, offsetY;

  public Grid grid;

  public GameUtil util = new GameUtil();

  /**
   * High-score entries as "initials,score" strings, best first, at most six after insertScore.
   */
  public Vector scores;

  public boolean running;

  public boolean stopRequested;

  public boolean fpsEnabled = false;

  public long fpsStartTime, fpsElapsed;

  public int frameCount = 0;

  /**
   * Dirty flags ask renderFrame to redraw a screen; several are cleared after drawing, while
   * dirtyGame and dirtyScores stay set so those screens redraw every frame.
   */
  public boolean dirtyMenu = true;

  public boolean dirtyScores = true;

  public boolean dirtyGameOver = true;

  public boolean dirtyGame = true;

  public boolean dirtyGameBackground = true;

  public boolean dirtyGameScore = true;

  public boolean dirtyNext = true;

  public boolean dirtyInitials = true;

  public boolean dirtyConfirm = true;

  public boolean dirtyHelp = true;

  /**
   * Guards saveGame; see loadGame and startNewGame.
   */
  public boolean canSave = true;

  /**
   * -1 until the menu is first drawn, then the highlighted item index.
   */
  public int menuIndex = -1;

  public int confirmIndex = -1;

  public int menuItemCount, confirmMenuItemCount;

  public String[] backgroundImages;

  public Image[] digitImages;

  public Image[] letterImages;

  public Image[] menuImages;

  public Image[] menuSelectedImages;

  public Image[] gridImages;

  public Image[] confirmImages;

  public Image[] confirmSelectedImages;

  public Image gameBackgroundImage, menuBackgroundImage, scoresBackgroundImage, splashImage, gameOverBackgroundImage,
      confirmBackgroundImage, exitImage, helpBackgroundImage;

  public Image resumeImage, scoresImage, enterInitialsImage, menuImage, cursorImage, spaceImage;

  /**
   * True while a game is paused in the menu and can be resumed.
   */
  public boolean gameInProgress;

  public Piece nextPiece;

  public Piece currentPiece;

  public int level;

  public int linesCleared;

  public int score;

  /**
   * Position of the current piece as passed to the grid: the spawn sets it from grid.columns, and
   * moves step it by one.
   */
  public int xOffset, yOffset;

  /**
   * Milliseconds between automatic drops, from updateDropDelay or 15 while down is held.
   */
  public long dropDelay;

  /**
   * Seconds timestamp of the last initials keypress, 0 when no letter is pending.
   */
  public long nameTypingStart = 0L;

  public long lastMoveTime = 0L;

  /**
   * Always three characters, one per initial, with a space meaning empty.
   */
  public StringBuffer initials = new StringBuffer("   ");

  /**
   * Position within the current key's letter list.
   */
  public int letterIndex = 0;

  public int lastKey;

  /**
   * Which of the three initials is being typed, 0 to 2.
   */
  public int initialPosition = 0;
}
