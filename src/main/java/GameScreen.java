/*
 * Drives the game as a full-screen canvas. start sizes the screen and creates the GameMenu world,
 * then runs the frame loop on its own thread or, when SoundManager.serialLoop is set, one frame
 * per callSerially callback. Each frame updates the world, either in run or in paint, turns the
 * key codes caught by the key callbacks into action numbers, and repaints at once. It then sleeps
 * for a fixed frame time or paces frames to about 100 ms. paint draws the world, through a back
 * buffer when one exists, and pauses the world on a paint gap or while the orientation screen
 * shows. A stop request tears everything down and destroys the midlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
  private Thread gameThread       = null;
  public GameMidlet midlet;
  private long      lastFrameTime = 0L;
  private boolean      stopRequested = false;
  private int pressedKeyCode;
  private int releasedKeyCode;
  private int lastKeyCode;
  /**
   * Shared screen metrics, all -1 until updateScreenSize first runs.
   */
  public static int screenWidth  = -1;
  public static int screenHeight = -1;
  public static int centerX      = -1;
  public static int centerY      = -1;
  public static int hudY         = -1;
  private static long        frameCount    = 0L;
  private boolean      firstPaint    = true;
  private boolean      needsLayout   = true;
  /**
   * Set while the orientation screen is drawn; run then skips world updates and keyPressed records
   * no game keys.
   */
  private boolean      skipPaint     = false;
  /**
   * Holds the last six digit keys typed, as a number.
   */
  public int        typedNumber   = 0;
  private static Image       backBuffer    = null;
  private GameMenu       world;
  private long         elapsedMillis = 0L;
  private boolean      inputLocked   = false;

  public GameScreen(GameMidlet midlet) {
    this.midlet = midlet;
    this.setFullScreenMode(true);
    frameCount = 0L;
  }

  public final void start() {
    // Called with null graphics, so the clip-size branch is skipped; the first paint measures
    // again with real Graphics.
    updateScreenSize(null);
    this.world = new GameMenu(this);
    this.world.start();

    if (SoundManager.serialLoop) {
      Display.getDisplay(this.midlet).callSerially(this);
    } else {
      this.gameThread = new Thread(this);
      this.gameThread.start();
    }
  }

  public final void stop() {
    this.stopRequested = true;
  }

  public final void run() {
    boolean exitThread = false;

    while (!exitThread) {
      try {
        if (!this.skipPaint) {
          if (!SoundManager.updateInPaint) {
            this.world.update();
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      // The world has already updated this frame, so these actions reach it on the next update.
      this.world.pressedAction = this.mapKeyCode(this.pressedKeyCode);
      this.world.lastAction    = this.mapKeyCode(this.lastKeyCode);
      // Cleared so lastAction reports a press for a single frame only.
      this.lastKeyCode         = 0;

      // A key stays held across frames until some release is seen; the released code is not
      // compared with the pressed one.
      if (this.releasedKeyCode != 0) {
        this.pressedKeyCode = 0;
      }

      this.releasedKeyCode = 0;
      ++frameCount;
      // serviceRepaints blocks until paint finishes, so the frame timing below includes drawing.
      this.repaint();
      this.serviceRepaints();
      long currentTime = System.currentTimeMillis();

      try {
        if (SoundManager.fixedFrameTime) {
          Thread.sleep(SoundManager.frameTimeMs);
        } else {
          // For example, a frame that took 30 ms sleeps 70 ms, and currentTime moves ahead by 70
          // so the next frame is measured from the planned wake time. A slower frame still sleeps
          // 5 ms.
          this.elapsedMillis = currentTime - this.lastFrameTime;

          if (this.elapsedMillis < 100L) {
            Thread.sleep(100L - this.elapsedMillis);
            currentTime += 100L - this.elapsedMillis;
          } else {
            Thread.sleep(5L);
          }
        }
      } catch (Exception ignored) {
      }

      this.lastFrameTime = currentTime;

      // In serial mode each run handles one frame and reschedules itself below.
      if (SoundManager.serialLoop) {
        exitThread = true;
      }

      if (this.stopRequested) {
        exitThread = true;
      }
    }

    // Teardown runs only on a stop request, and cleanup errors are printed so the midlet is still
    // destroyed.
    if (this.stopRequested) {
      try {
        if (this.world != null) {
          this.world.destroy();
          this.world = null;
        }

        ResourceCache.release();
        backBuffer = null;
        PointerInput.release();
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      SoundManager.stopAll();
      this.midlet.destroyApp(true);
    } else if (SoundManager.serialLoop) {
      Display.getDisplay(this.midlet).callSerially(this);
    }
  }

  /**
   * Maps a raw key to an action number. Game actions come first: left 1, right 2, up 3, down 4,
   * fire 5. Then number keys 4, 6, 2, 8 and 5 give the same actions, and codes 1000 and 1001 give
   * 5 and 6. Any other nonzero key gives 7, and 0 stays 0. getGameAction throws
   * IllegalArgumentException for invalid codes, which leaves gameAction at 0 so the code checks
   * still run.
   */
  private int mapKeyCode(int keyCode) {
    keyCode = SoundManager.mapKey(this, keyCode);
    int gameAction = 0;

    try {
      gameAction = this.getGameAction(keyCode);
    } catch (Exception ignored) {
    }

    switch (gameAction) {
      case UP: return 3;
      case DOWN: return 4;
      case LEFT: return 1;
      case RIGHT: return 2;
      case FIRE: return 5;
    }

    switch (keyCode) {
      case KEY_NUM6: return 2;
      case KEY_NUM4: return 1;
      case KEY_NUM8: return 4;
      case KEY_NUM2: return 3;
      case KEY_NUM5: return 5;
      default:
        switch (keyCode) {
          case 1001: return 6;
          case 1000: return 5;
        }
        return keyCode != 0 ? 7 : 0;
    }
  }

  public final void paint(Graphics graphics) {
    try {
      // The first paint measures again, now with real Graphics, so the clip-size option can apply.
      if (this.firstPaint) {
        this.firstPaint = false;
        updateScreenSize(graphics);
      }

      if (!this.world.levelPlaying) {
        SoundManager.paintGapOff = true;
        SoundManager.lastPaintTime = System.currentTimeMillis();
      }

      if (SoundManager.paintGapExceeded()) {
        this.pauseWorld();
      }

      // While drawOrientation reports that it drew, paint returns early; the world is paused only
      // on entering that state, because skipPaint is still false then.
      if (SoundManager.drawOrientation(this, graphics)) {
        if (!this.skipPaint) {
          this.pauseWorld();
        }

        this.skipPaint = true;
        return;
      }

      if (this.needsLayout) {
        this.needsLayout = false;
        updateScreenSize(graphics);
      }

      this.skipPaint = false;

      if (SoundManager.updateInPaint) {
        if (this.world != null) {
          this.world.update();
        }
      }

      // drawTarget keeps the screen Graphics while graphics switches to the back buffer, which is
      // copied to the screen after the world renders.
      Graphics drawTarget = graphics;

      if (backBuffer != null) {
        graphics = backBuffer.getGraphics();
      }

      if (this.world != null) {
        this.world.render(graphics);
      }

      if (backBuffer != null) {
        drawTarget.drawImage(backBuffer, 0, 0, 0);
      }

      // The clip is set to the whole canvas, so the black fill below fixedHeight is not cut off by
      // an earlier clip.
      if (SoundManager.fixedScreenSize) {
        if (SoundManager.blackBelowHeight) {
          int remainingHeight = this.getHeight() - SoundManager.fixedHeight;

          if (remainingHeight > 0) {
            drawTarget.setColor(0);
            drawTarget.setClip(0, 0, this.getWidth(), this.getHeight());
            drawTarget.fillRect(0, SoundManager.fixedHeight, this.getWidth(), remainingHeight);
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Ignored entirely once touch has locked key input. Digits count even during the orientation
   * screen, and only the last six are kept: for example, 123456 followed by 7 gives 1234567 mod
   * 1000000 = 234567.
   */
  public final void keyPressed(int keyCode) {
    if (this.inputLocked) return;

    if (!this.skipPaint) {
      this.pressedKeyCode = keyCode;
      this.lastKeyCode    = keyCode;

      // Raises the world's held flag for select (action 5) or back (action 6).
      if (this.mapKeyCode(this.pressedKeyCode) == 5) {
        this.world.selectHeld = true;
      }

      if (this.mapKeyCode(this.pressedKeyCode) == 6) {
        this.world.backHeld = true;
      }
    }

    int digit = keyCode - KEY_NUM0;

    if (digit >= 0 && digit <= 9) {
      this.typedNumber = this.typedNumber * 10 + digit;
      this.typedNumber %= 1000000;
    }
  }

  /**
   * Stores only that a release happened; run then clears the held key.
   */
  public final void keyReleased(int keyCode) {
    if (this.inputLocked) return;
    this.releasedKeyCode = keyCode;
  }

  public final void hideNotify() {
    if (!SoundManager.noPauseOnHide) {
      this.pauseWorld();
    }
  }

  public final void showNotify() {
  }

  final void pauseWorld() {
    if (this.world != null) {
      this.world.pause();
    }
  }

  /**
   * Takes the SoundManager fixed size first, then the clip size when that option is on with value
   * 1 and Graphics is given, and otherwise the canvas size. For example, 240x320 gives center
   * (120, 160) and hudY 300.
   */
  private void updateScreenSize(Graphics graphics) {
    if (SoundManager.fixedScreenSize) {
      screenWidth  = SoundManager.fixedWidth;
      screenHeight = SoundManager.fixedHeight;
    } else if (graphics != null && SoundManager.clipScreenSize && SoundManager.clipScreenValue == 1) {
      screenWidth  = graphics.getClipWidth();
      screenHeight = graphics.getClipHeight();
    } else {
      screenWidth  = this.getWidth();
      screenHeight = this.getHeight();
    }

    centerX = screenWidth  / 2;
    centerY = screenHeight / 2;
    hudY    = screenHeight - 20;

    // The back buffer is created only when enabled, and recreated only when its size differs from
    // the screen.
    if (SoundManager.backBufferOn) {
      if (backBuffer == null || backBuffer.getWidth() != screenWidth || backBuffer.getHeight() != screenHeight) {
        backBuffer = Image.createImage(screenWidth, screenHeight);
      }
    }
  }

  /**
   * Unless touch is off, a press switches the world to touch mode and locks key input. inputLocked
   * is never cleared in this class, so key events stay ignored afterwards. Pointer events reach
   * PointerInput only in touch mode.
   */
  protected final void pointerPressed(int x, int y) {
    if (!SoundManager.touchOff) {
      this.world.touchMode = true;
      this.inputLocked = true;
    }

    if (this.world.touchMode) {
      PointerInput.getInstance().pressed(x, y);
    }
  }

  protected final void pointerDragged(int x, int y) {
    if (this.world.touchMode) {
      PointerInput.getInstance().dragged(x, y);
    }
  }

  protected final void pointerReleased(int x, int y) {
    if (this.world.touchMode) {
      PointerInput.getInstance().released(x, y);
    }
  }
}
