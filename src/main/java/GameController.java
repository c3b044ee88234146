/*
 * Runs the application's top level as a static state machine: update advances the current state by
 * one tick and render draws it, and a paused flag switches both into their pause branches. Loading
 * runs as numbered steps, one per tick, and then hands control to data-driven menu pages. Those
 * pages send command arrays through handleCommand, which change layout, sounds, settings and
 * state. While play runs unpaused, update, render and every command go to the GameEngine, and a
 * PongGame takes over in state 7. getInstance must run first, because it stores the MIDlet that
 * every resource load uses.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method here is static, and the private constructor together with getInstance
 * allows at most one instance to exist.
 */
public final class GameController {

   /**
    * Set by the first getInstance call and passed to every resource load; it stays null until that
    * call.
    */
   private static MIDlet midlet;
   private static GameController instance;

   /**
    * These three strings are read once, when the class initialises; setupMenuText splices them
    * into the about text.
    */
   private static final String versionString = GameCanvas.getAppVersion();
   private static final String authorString = GameCanvas.getAppName();
   private static final String contactString = GameCanvas.getModelName();

   // 0=start, 1=loading, 2=splash slides, 3=menu, 4=game, 5=caption, 6=page view, 7=overlay game
   private static int state = 0;
   /**
    * changeState sets this to the state being left. Assigning it back to state returns to that
    * state, which is how the splash resumes loading and how menu commands resume loading or leave
    * a temporary state.
    */
   private static int previousState;
   /**
    * While true, update runs only the resume rules, render draws only states 4 and 7, and drawMenu
    * uses panel slot 1 instead of slot 0.
    */
   private static boolean paused = false;
   /**
    * Stays true until loadSettings reads a settings record. While it is true, loading sets a
    * default volume and vibration and may open the language page before any text is set up.
    */
   private static boolean firstRun = true;
   /**
    * The last delta given to update, returned by getFrameTime.
    */
   private static int frameTime;
   /**
    * Index passed to loadLanguage; it is saved and loaded as a single byte of the settings record.
    */
   private static int language;

   /**
    * The current loading step. It is incremented after every loading tick, so a step that
    * decrements it runs again on the next tick.
    */
   private static int stepIndex;
   /**
    * Number of the next splash slide to try. Slides are probed in order, ss0, ss1 and so on, until
    * a pair of files is missing.
    */
   private static int subIndex;
   /**
    * Animation row and frame shown of the current splash slide.
    */
   private static int rowIndex;
   private static int colIndex;
   /**
    * Milliseconds spent on the current row; a row stays up for at least 2000 ms and until its last
    * frame has been reached.
    */
   private static int frameTimer;
   /**
    * Milliseconds since the last frame step; the frame advances once this exceeds 100.
    */
   private static int animCounter;

   /**
    * The single Page that serves both the menu and the pause menu; loading step 1 replaces it with
    * a page read from a resource.
    */
   private static Page menuScreen = new Page();
   private static Placeholder assets = new Placeholder();
   /**
    * Text source. Step 8 makes it the page renderer, so the labels built here and the language
    * list read their strings from it.
    */
   private static StatusRecord recordStore = null;
   private static Slot sprite1 = null;
   private static Slot overlaySprite = null;
   /**
    * The slide on screen during the splash, or null outside it; both fields always hold the same
    * Slot.
    */
   private static Slot levelMap = null;
   private static Slot levelMapCopy = null;
   /**
    * Set after a slide loads so that the next tick counts as 1 ms, which keeps the time spent
    * loading from skipping frames.
    */
   private static boolean justLoaded = false;
   private static GameEngine gameView;
   private static PongGame overlayView;
   /**
    * Supplies the game, font, backdrop and skin sprites; loadNext is polled during step 10.
    */
   private static SlotLoader levelLoader = null;
   /**
    * Layer drawn behind the menu at the icon position, taken from the loader or from its own
    * resource at step 12.
    */
   private static Slot hudLayer = null;

   /**
    * Menu skin. Parts 1 to 8 form a nine-slice frame, 12 and 13 mark scrolling at the top and
    * bottom, 14 and 15 are focus marks, and 17 is a text backdrop.
    */
   public static Slot tileSet = null;
   /**
    * Command 26 sets this, selectedOverlay and tileVariant; a negative value makes steps 11 to 13
    * load the sprite from its own resource instead of from the loader.
    */
   private static int selectedTile = 0;
   /**
    * Passed as the flags argument when the frame parts and scroll marks are drawn; command 26 sets
    * it.
    */
   public static int paletteIndex = 0;
   private static int tileVariant = 0;
   /**
    * Given to the text view's setColor in drawMenu; command 26 sets it and auxMode.
    */
   public static int anchorMode = 0;
   public static int auxMode = 0;
   /**
    * Flags argument used for the backdrop parts and the hud layer.
    */
   private static int drawFlags = 0;
   private static int selectedOverlay = 0;
   /**
    * Part index passed to hudLayer.draw.
    */
   private static int overlayX = 0;
   /**
    * Position of both the icon image and the hud layer, set by command 31.
    */
   private static int iconX = 0;
   private static int iconY = 0;
   private static Image iconImage = null;
   private static int iconAnchor = 0;
   /**
    * Colour filled over the whole screen before the menu is drawn while hasBackground holds;
    * commands 34 and 35 switch it on and off.
    */
   private static int backgroundColor;

   /**
    * Insets of the list panel from the top and bottom of the 320-pixel screen. drawMenu recomputes
    * them on each list frame, and drawEdgeIcons clips to their latest values.
    */
   private static int listTop;
   private static int listBottom;
   /**
    * Left and right insets of the text box, set by command 29.
    */
   private static int clipLeft;
   private static int rightInset;
   private static boolean hasBackground;
   /**
    * False after enterPause; the first paused game tick sets it and runs the pause menu's entry
    * commands once.
    */
   private static boolean pauseHandled = false;

   /**
    * Every panel array has slot 0 for the menu and slot 1 for the pause menu; configurePanel fills
    * them from commands 27 and 28.
    */
   private static int[] panelLeft = new int[2];
   private static int[] panelRight = new int[2];
   private static int[] panelTop = new int[2];
   private static int[] panelBottom = new int[2];
   private static int[] panelPadLeft = new int[2];
   private static int[] panelPadRight = new int[2];
   private static int[] panelPadTop = new int[2];
   private static int[] panelPadBottom = new int[2];
   private static int[] panelFillMode = new int[2];
   private static int[] panelRepeatMode = new int[2];
   private static int[] panelFlags = new int[2];
   private static boolean[] panelCentered = new boolean[2];
   private static int[] panelEdgeMode = new int[2];
   private static int[] panelMaxW = new int[2];
   private static int[] panelMaxH = new int[2];
   private static int[] panelTileIndex = new int[2];
   private static int[] panelDrawValue = new int[2];
   private static int[] panelBackdrop = new int[2];
   private static boolean[] panelHasValue = new boolean[2];
   private static int[] panelSpriteIndex = new int[2];

   /**
    * Top and bottom insets of the text box, scaled against 320 in percent mode by command 29.
    */
   private static int boxLeft;
   private static int boxTop;
   /**
    * Inner paddings of the text box, in raw pixels.
    */
   private static int padLeft;
   private static int padRight;
   private static int padTop;
   private static int padBottom;
   /**
    * Command 29 sets these: bottomLayout picks the text box frame style and topLayout its backdrop
    * style, with 0 drawing neither.
    */
   private static int bottomLayout;
   private static int topLayout;
   /**
    * When set, a text box shorter than the room available is centred vertically.
    */
   private static boolean centerContent;
   /**
    * Top and bottom insets that drawMenu derives each frame for the text box frame and its scroll
    * marks.
    */
   private static int contentTop;
   private static int contentBottom;
   /**
    * Shared animation frame for scroll marks and overlays, advanced by processInput.
    */
   private static int animFrame;
   private static int frameTicks;
   /**
    * Anchor point of the loading bar, placed according to alignFlags.
    */
   private static int anchorX;
   private static int anchorY;
   private static int drawX;
   private static int drawY;
   /**
    * Size of the loading bar drawn when there is no progress sprite.
    */
   private static int itemWidth;
   private static int itemHeightValue;
   /**
    * Alignment bits set by command 30; render reads bits 1, 8, 2 and 32.
    */
   private static int alignFlags;
   private static int fillColor;
   private static boolean showFill;
   private static int borderColor;
   private static boolean showBorder;
   private static int gradientStart;
   private static int gradientEnd;
   private static boolean clipContent;
   /**
    * Colour that clears the screen behind the loading bar.
    */
   private static int clearColor;
   /**
    * Chosen at step 3 from whether both progress sprite files exist.
    */
   private static boolean hasProgressSprite;
   private static Slot progressSprite;
   /**
    * Set once the loader exists; until then render shows only the plain fill.
    */
   private static boolean loaderReady = false;
   private static boolean showLoadingScreen = true;
   /**
    * Numerator and denominator of the loading percentage drawn by render.
    */
   private static int elapsedSteps;
   private static int totalSteps;

   private GameController() {}

   /**
    * Saves the state being left so that code can go back by assigning previousState. Direct
    * assignments to state skip this and keep the older previousState.
    */
   private static void changeState(int newState) {
      previousState = state;
      state = newState;
   }

   /**
    * Advances one tick of delta milliseconds; delta is passed on to the menu, game and overlay,
    * and in the splash state it is added to frameTimer and animCounter. While paused, only the
    * resume rules of the pause switch run.
    */
   public static void update(int delta) {
      // A local copy, so that the splash can treat the tick after a slide load as 1 ms without
      // changing frameTime.
      int elapsed = delta;
      frameTime = delta;
      if (!paused) {
         switch (state) {
            case 0: // Launch
               // Restarts loading from its first step.
               stepIndex = 0;
               changeState(1);
               break;

            case 1: // Loading sequence
               switch (stepIndex) {
                  // Clears the splash counters and enters the splash. changeState stores 1 as
                  // previousState and stepIndex then becomes 1, so when the slides run out,
                  // loading resumes at step 1.
                  case 0:
                     subIndex = 0;
                     rowIndex = 0;
                     colIndex = 0;
                     animCounter = 0;
                     frameTimer = 0;
                     levelMap = null;
                     levelMapCopy = null;
                     changeState(2);
                     break;
                  case 1:
                     menuScreen = new Page();
                     menuScreen.load(midlet, "m.smi");
                     break;
                  case 2:
                     // Runs the entry commands of page 12 before anything else is loaded.
                     menuScreen.setCurrent(12);
                     runEntries(menuScreen);
                     break;
                  case 3:
                     // The progress sprite is optional; without it, render draws a gradient bar.
                     if (MathUtil.resourceExists("pg.sai") && MathUtil.resourceExists("pg.sgs")) {
                        progressSprite = new Slot(midlet, "pg.sai", "pg.sgs", 240, 320, null, null, GameCanvas.isLocked());
                        hasProgressSprite = true;
                     } else {
                        hasProgressSprite = false;
                     }
                     break;
                  case 4:
                     // totalSteps adds 10 to the loader's count, and elapsedSteps grows on every
                     // loading tick, repeated ones included. For example, a count of 20 gives a
                     // denominator of 30.
                     levelLoader = new SlotLoader();
                     levelLoader.initialize(midlet, 240, 320, null);
                     elapsedSteps = 0;
                     totalSteps = levelLoader.getTotalCount() + 10;
                     loaderReady = true;
                     showLoadingScreen = true;
                     break;
                  case 5:
                     gameView = new GameEngine(midlet);
                     gameView.init(levelLoader);
                     // Menu flag 4 starts out as whether GameEngine reports a saved game.
                     setSoundEnabled(GameEngine.hasSavedGame());
                     break;
                  case 6:
                     // The game view receives the real delta on each pass, and the step repeats
                     // until GameEngine.isReady is true.
                     gameView.update(elapsed);
                     if (!GameEngine.isReady()) {
                        --stepIndex;
                     }
                     break;
                  case 7:
                     overlaySprite = new Slot(midlet, "s.sai", "s.sgs", GameCanvas.screenWidth, GameCanvas.screenHeight, null, null, GameCanvas.isLocked());
                     break;
                  case 8:
                     recordStore = new StatusRecord(midlet, "t.sts");
                     // The text store has to become the renderer before settings and labels are
                     // read at later steps.
                     menuScreen.renderer = recordStore;
                     break;
                  case 9:
                     loadSettings();
                     if (firstRun) {
                        // Defaults used only when no settings record could be read.
                        GameCanvas.setVolume(60);
                        GameCanvas.setVibrationEnabled(true);
                     }
                     break;
                  case 10:
                     // Repeats on every tick until loadNext returns true.
                     if (!levelLoader.loadNext()) {
                        --stepIndex;
                     }
                     break;
                  case 11:
                     if (selectedTile >= 0) {
                        sprite1 = levelLoader.getFirstFSlot(0);
                     } else {
                        sprite1 = new Slot(midlet, "f.sai", "f.sgs", 240, 320, null, null, GameCanvas.isLocked());
                     }
                     // The chosen font sprite is handed to the text store, whichever way it was
                     // obtained.
                     recordStore.setFont(sprite1);
                     break;
                  case 12:
                     if (selectedOverlay >= 0) {
                        hudLayer = levelLoader.getBSlot(selectedOverlay);
                     } else {
                        hudLayer = new Slot(midlet, "mbg.sai", "mbg.sgs", 240, 320, null, null, GameCanvas.isLocked());
                     }
                     break;
                  case 13:
                     if (tileVariant >= 0) {
                        tileSet = levelLoader.getGSlot(tileVariant);
                     } else {
                        tileSet = new Slot(midlet, "mgu.sai", "mgu.sgs", 240, 320, null, null, GameCanvas.isLocked());
                     }
                     break;
                  case 14:
                     // With hasProgressSprite still true, render now returns right after the
                     // clear, so the bar disappears for the remaining steps.
                     progressSprite = null;
                     break;
                  case 15:
                     // On a first run with more than one text entry, text setup is skipped and
                     // menu page 5 opens. changeState stores 1 as previousState, so a command that
                     // restores previousState resumes loading at step 16. Otherwise the text is
                     // built for language 0 on a first run, or for the saved language.
                     if (firstRun) {
                        if (recordStore.getCount() > 1) {
                           showLoadingScreen = false;
                           menuScreen.setCurrent(5);
                           changeState(3);
                           runEntries(menuScreen);
                        } else {
                           language = 0;
                           setupMenuText();
                        }
                     } else {
                        setupMenuText();
                     }
                     break;
                  case 16:
                     // Ends the loading screen and opens page 7 as a menu.
                     showLoadingScreen = false;
                     menuScreen.setCurrent(7);
                     runEntries(menuScreen);
                     changeState(3);
                     break;
                  case 17:
                     // Step 16 has already switched to the menu, so this step runs only if state
                     // later returns to 1. Menu flag 2 is set only when there is more than one
                     // text entry.
                     menuScreen.setFlag(0, true);
                     menuScreen.setFlag(1, true);
                     menuScreen.setFlag(3, true);
                     menuScreen.setFlag(2, recordStore.getCount() > 1);
                     menuScreen.setCurrent(0);
                     break;
                  default:
                     // Any later step goes to the menu and runs the current page's entry commands.
                     changeState(3);
                     runEntries(menuScreen);
               }

               // The increment also follows steps that changed state, so returning to state 1
               // continues at the following step.
               ++stepIndex;
               ++elapsedSteps;
               break;

            case 2: // Splash slide sequence
               if (justLoaded) {
                  elapsed = 1;
                  justLoaded = false;
               }

               if (levelMap != null) {
                  // A row stays while it has frames left or its 2000 ms have not passed. For
                  // example, a row of 5 frames steps from 0 to 4, once per 100 ms or more, and
                  // then waits until frameTimer reaches 2000.
                  if (frameTimer < 2000 || colIndex < levelMap.animFrames[rowIndex].length - 1) {
                     frameTimer += elapsed;
                     if (colIndex < levelMap.animFrames[rowIndex].length - 1) {
                        if (animCounter > 100) {
                           animCounter = 0;
                           int row = rowIndex;
                           int col = colIndex;
                           // Keeps the row index within the slide's rows before its frame count is
                           // read.
                           if (row >= levelMap.animFrames.length) {
                              row = 0;
                           }

                           col++;
                           // Clamps the frame at the row's last one so it stays shown.
                           if (col >= levelMap.animFrames[row].length) {
                              col = levelMap.animFrames[row].length - 1;
                           }

                           colIndex = col;
                        } else {
                           animCounter += elapsed;
                        }
                     }
                     // Returning here skips the reset below and stays on the current row.
                     return;
                  }
               }

               frameTimer = 0;
               colIndex = 0;
               animCounter = 0;
               // Moves to the next row of the same slide, or loads the next numbered slide once
               // the rows are used up.
               if (levelMap != null && rowIndex < levelMap.animFrames.length - 1) {
                  ++rowIndex;
               } else {
                  String slideName = "ss" + subIndex;
                  ++subIndex;
                  if (MathUtil.resourceExists(slideName + ".sai") && MathUtil.resourceExists(slideName + ".sgs")) {
                     // The new slide starts at row 0, and the next tick counts as 1 ms.
                     levelMap = levelMapCopy = new Slot(midlet, slideName + ".sai", slideName + ".sgs", GameCanvas.screenWidth, GameCanvas.screenHeight, 0, null, GameCanvas.isLocked());
                     rowIndex = 0;
                     justLoaded = true;
                  } else {
                     // No further slide exists. Both references are dropped, memory is collected,
                     // and the state returns to previousState without changeState, so
                     // previousState is left unchanged.
                     levelMapCopy = null;
                     levelMap = null;
                     GameCanvas.collectGarbage();
                     state = previousState;
                  }
               }
               break;

            case 3: // Menu
               // delta drives both the menu animation and the key repeat.
               processInput(delta, menuScreen);
               break;

            case 4: // Gameplay
               gameView.update(delta);
               break;

            case 5:
               ((Caption)null).handleKey(delta);
               break;

            case 6:
               // State 6 lasts for a single update and then returns to the state that command 25
               // left; render draws nothing while in it.
               state = previousState;
               break;

            case 7: // Overlay minigame
               // When the overlay game reports that it is done, the menu returns.
               if (overlayView.update(delta)) {
                  changeState(3);
               }
         }
      } else {
         switch (state) {
            // These states leave the pause on the next tick and clear the held keys first.
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
               GameCanvas.resetKeys();
               paused = false;
               break;
            case 4:
               // A game busy loading results unpauses at once. Otherwise the first paused tick
               // runs the pause page's entry commands, and later ticks feed keys to the menu.
               if (gameView.isLoadingResults()) {
                  GameCanvas.resetKeys();
                  paused = false;
               } else if (!pauseHandled) {
                  pauseHandled = true;
                  runEntries(menuScreen);
               } else {
                  processInput(elapsed, menuScreen);
               }
               break;
            case 7:
               // The overlay game resumes only on key 16.
               if (GameCanvas.isKeyDown(16)) {
                  GameCanvas.resetKeys();
                  paused = false;
               }
               break;
            default:
               // For any other state, any key at all ends the pause.
               if (GameCanvas.getKeyState() != 0) {
                  GameCanvas.resetKeys();
                  paused = false;
               }
         }
      }
   }

   /**
    * Draws the current state. While paused, it draws only the game with the pause menu over it, or
    * the overlay game.
    */
   public static void render(Graphics graphics) {
      if (!paused) {
         switch (state) {
            case 0:
            case 1:
               // Before the loader exists, or after loading hides its screen, this draws only a
               // flat fill, and only while the loading screen is still meant to show.
               if (!loaderReady || !showLoadingScreen) {
                  if (showLoadingScreen) {
                     graphics.setColor(16777215);
                     graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  }
                  break;
               }

               graphics.setColor(clearColor);
               graphics.fillRect(0, 0, 240, 320);
               // Percentage of loading done; for example, 15 elapsed steps out of 30 give 50.
               int progress = elapsedSteps * 100 / totalSteps;
               if (hasProgressSprite) {
                  // The sprite is freed at step 14, after which only the clear is drawn.
                  if (progressSprite == null) {
                     return;
                  }

                  drawX = anchorX;
                  drawY = anchorY;
                  progressSprite.draw(graphics, 0, 0, 0, drawX, drawY, 0);
                  // The bar's left edge adds part 1's animation offset and its frame's offset to
                  // the draw position.
                  short frameIndex = progressSprite.animFrames[1][0];
                  short animOffset = progressSprite.animOffsetsX[1][0];
                  short frameOffset = progressSprite.frameOffsetsX[frameIndex];
                  int barWidth = MathUtil.percentOf(progress, progressSprite.getPartWidth(1, 0));
                  // reveal the bar frame only up to the current progress
                  graphics.setClip(drawX + animOffset + frameOffset, 0, barWidth, 320);
                  progressSprite.draw(graphics, 1, 0, 0, anchorX, anchorY, 0);
                  graphics.setClip(0, 0, 240, 320);
                  break;
               }

               // Bit 1 centres the bar on anchorX and bit 8 right-aligns it. For example, a width
               // of 100 at anchorX 120, centred, starts at 70. Bits 2 and 32 do the same
               // vertically.
               int left = anchorX;
               if ((alignFlags & 1) != 0) {
                  left -= itemWidth >> 1;
               } else if ((alignFlags & 8) != 0) {
                  left -= itemWidth;
               }

               int top = anchorY;
               if ((alignFlags & 2) != 0) {
                  top -= itemHeightValue >> 1;
               } else if ((alignFlags & 32) != 0) {
                  top -= itemHeightValue;
               }

               if (showFill) {
                  graphics.setColor(fillColor);
                  graphics.fillRect(left, top, itemWidth, itemHeightValue);
               }

               // The gradient covers only the progress share of the bar.
               MathUtil.fillPartialGradient(graphics, left, top, itemWidth, itemHeightValue, gradientStart, gradientEnd, progress, 8);
               if (showBorder) {
                  graphics.setColor(borderColor);
                  graphics.drawRect(left, top, itemWidth, itemHeightValue);
               }
               break;

            case 2:
               // The slide frame is drawn centred on a full-screen fill.
               if (levelMap != null) {
                  graphics.setColor(16777215);
                  graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  levelMap.drawFrame(graphics, rowIndex, colIndex, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0);
               }
               break;

            case 3:
               drawMenu(graphics, menuScreen);
               break;

            case 4:
               gameView.paint(graphics);
               break;

            case 5:
               ((Caption)null).paint(graphics);
               break;

            case 6:
               break;

            case 7:
               overlayView.render(graphics);
         }
      } else {
         switch (state) {
            case 4:
               // The game is drawn first so that the pause menu, using panel slot 1, sits on top
               // of it.
               gameView.paint(graphics);
               drawMenu(graphics, menuScreen);
               break;
            case 7:
               if (overlayView != null) {
                  overlayView.render(graphics);
               }
         }
      }
   }

   /**
    * Only the first call creates the instance, stores the MIDlet, seeds the random source and
    * resets the state; later calls ignore their argument.
    */
   public static GameController getInstance(MIDlet m) {
      if (instance == null) {
         instance = new GameController();
         midlet = m;
         MathUtil.seedRandom((int)System.currentTimeMillis());
         state = 0;
      }

      return instance;
   }

   /**
    * Loads the strings of the current language, then rebuilds the about text and the volume
    * and vibration labels.
    */
   private static void setupMenuText() {
      recordStore.loadLanguage(midlet, "t.sts", language);
      // String 17 is the template for the about text.
      String template = menuScreen.renderer.getString(17);
      String text = "";
      int length = template.length();

      // expand "/a", "/b" and "/v" placeholders
      for (int i = 0; i < length; ++i) {
         // A slash also consumes the character after it, so an unknown code such as /x drops both
         // characters and a trailing slash is dropped. For example, v/v becomes v followed by
         // versionString.
         if (template.charAt(i) == '/') {
            if (i + 1 < length) {
               switch (template.charAt(i + 1)) {
                  case 'a':
                     text = text + authorString;
                     break;
                  case 'b':
                     text = text + contactString;
                     break;
                  case 'v':
                     text = text + versionString;
               }

               ++i;
            }
         } else {
            text = text + template.charAt(i);
         }
      }

      // Text slots 10, 11 and 12 hold the about text, the volume label and the vibration label.
      menuScreen.setText(text, 10);
      menuScreen.setText(buildVolumeLabel(), 11);
      menuScreen.setText(buildToggleLabel(), 12);
   }

   /**
    * Draws row leftId of overlaySprite at the bottom-left corner and row rightId at the
    * bottom-right corner, both at the shared animFrame; -1 skips that side.
    */
   public static void drawOverlay(Graphics graphics, int leftId, int rightId) {
      if (leftId != -1) {
         overlaySprite.drawFrame(graphics, leftId, animFrame, 0, GameCanvas.screenHeight, 0);
      }

      if (rightId != -1) {
         overlaySprite.drawFrame(graphics, rightId, animFrame, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
      }
   }

   public static void setSoundEnabled(boolean enabled) {
      // The value is kept as menu flag 4, where commands such as 36 can test it.
      menuScreen.setFlag(4, enabled);
   }

   public static boolean isSoundEnabled() {
      return menuScreen.isFlagSet(4);
   }

   /**
    * Advances the shared animation frame, turns the key state into a menu action and runs the
    * page's commands bound to that action. Mode 0 acts once per press, mode 1 holds back keys 16,
    * 64 and 128 unless the canvas is dirty, and mode 2 adds a delay for held keys.
    */
   public static void processInput(int ticks, Page page) {
      // Each tick beyond 100 accumulated ms moves animFrame on by one frame; the leftover time is
      // dropped, not carried.
      frameTicks += ticks;
      if (frameTicks > 100) {
         ++animFrame;
         frameTicks = 0;
      }

      // Key state 1024 is cleared at once, so it never reaches the action mapping.
      if (GameCanvas.getKeyState() == 1024) {
         GameCanvas.resetKeys();
      }

      // Showing ListModel when no key is down re-arms modes 0 and 2 for the next press.
      if (GameCanvas.getKeyState() == 0) {
         ListModel.show();
      } else {
         if (page.getCurrent().getMode() == 0) {
            // Mode 0 ignores keys until they have been released since the last action.
            if (!ListModel.isVisible()) {
               return;
            }
         } else if (page.getCurrent().getMode() == 1) {
            if (!GameCanvas.isDirty() && (GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(128))) {
               return;
            }
         } else if (page.getCurrent().getMode() == 2) {
            if (!GameCanvas.isDirty() && (GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(128))) {
               return;
            }

            // The first tick of a press hides ListModel, resets its sum and acts. Later ticks of
            // the same press add their ticks and act only once the sum reaches 400.
            if (ListModel.isVisible()) {
               ListModel.hide();
               ListModel.resetSum();
            } else if (ListModel.getSum() < 400) {
               ListModel.addToSum(ticks);
               return;
            }
         }

         // Only single key states are mapped, for example 16 to action 6 and 64 to action 0; any
         // other combination keeps -1.
         int action = -1;
         switch (GameCanvas.getKeyState()) {
            case 0:
               return;
            case 1:
               action = 4;
               break;
            case 2:
               action = 5;
               break;
            case 4:
               action = 2;
               break;
            case 8:
               action = 3;
               break;
            case 16:
               action = 6;
               break;
            case 64:
               action = 0;
               break;
            case 128:
               action = 1;
         }

         if (page.getCurrent().getMode() == 0) {
            // Hiding ListModel here means mode 0 waits for a release before it acts again.
            ListModel.hide();
         }

         // The commands bound to the action run in their stored order.
         if (page.countValues(action) > 0) {
            Vector entries = page.getValues(action);

            for (int i = 0; i < entries.size(); ++i) {
               handleCommand(page, (int[])entries.elementAt(i));
            }
         }
      }
   }

   /**
    * Runs the page's fixed commands for action 7 in order. handleCommand may call this again after
    * switching page, so these calls can nest.
    */
   public static void runEntries(Page page) {
      if (page.getFixedCount() > 0) {
         Vector entries = page.getFixedValues(7);

         for (int i = 0; i < entries.size(); ++i) {
            handleCommand(page, (int[])entries.elementAt(i));
         }
      }
   }

   /**
    * Same as runEntries, but over the page's temporary commands for action 7; it runs after a
    * focus change.
    */
   public static void runAltEntries(Page page) {
      if (page.getOffsetCount() > 0) {
         Vector entries = page.getTemporaryValues(7);

         for (int i = 0; i < entries.size(); ++i) {
            handleCommand(page, (int[])entries.elementAt(i));
         }
      }
   }

   /**
    * Draws a menu page using panel slot 0 normally and slot 1 while paused, in either text view
    * form or list form, and finishes with the page's overlays.
    */
   private static void drawMenu(Graphics graphics, Page page) {
      if (page == null) {
         return;
      }

      // In state 6 the page paints itself with no skin.
      if (state == 6) {
         page.paint(graphics);
         return;
      }

      if (!paused) {
         // The panel's geometry is pushed into the page on every frame. setOffset and setWidth get
         // the left and top insets plus padding, setHeight the horizontal room and setLeft the
         // vertical room. For example, left 20, padLeft 5, right 20 and padRight 5 give 190.
         menuScreen.setTop(panelFlags[0]);
         menuScreen.setOffset(panelLeft[0] + panelPadLeft[0]);
         menuScreen.setWidth(panelTop[0] + panelPadTop[0]);
         menuScreen.setHeight(240 - panelRight[0] - panelPadRight[0] - panelLeft[0] - panelPadLeft[0]);
         menuScreen.setLeft(320 - panelBottom[0] - panelPadBottom[0] - panelTop[0] - panelPadTop[0]);
         menuScreen.setMaxWidth(panelBackdrop[0]);
         // A negative depth in the panel config means the height of focus part 14.
         if (panelHasValue[0]) {
            menuScreen.setDepth(tileSet.getPartHeight(14, 0));
         } else {
            menuScreen.setDepth(panelDrawValue[0]);
         }

         // Layers go from back to front: fill, icon image, hud layer (only with visible items) and
         // the panel tile.
         if (hasBackground) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, 240, 320);
         }

         if (iconImage != null) {
            graphics.drawImage(iconImage, iconX, iconY, iconAnchor);
         }

         if (hudLayer != null && menuScreen.getCurrent().countVisible() > 0) {
            hudLayer.draw(graphics, overlayX, animFrame, drawFlags, iconX, iconY, 0);
         }

         if (panelTileIndex[0] >= 0 && tileSet.animFrames[panelTileIndex[0]].length > 0) {
            tileSet.drawFrame(graphics, panelTileIndex[0], 0, panelMaxW[0], panelMaxH[0], 0);
         }
      } else {
         // Panel slot 1 skips the fill, icon and hud layer, because the game is drawn beneath it.
         menuScreen.setTop(panelFlags[1]);
         menuScreen.setOffset(panelLeft[1] + panelPadLeft[1]);
         menuScreen.setWidth(panelTop[1] + panelPadTop[1]);
         menuScreen.setHeight(240 - panelRight[1] - panelPadRight[1] - panelLeft[1] - panelPadLeft[1]);
         menuScreen.setLeft(320 - panelBottom[1] - panelPadBottom[1] - panelTop[1] - panelPadTop[1]);
         menuScreen.setMaxWidth(panelBackdrop[1]);
         if (panelHasValue[1]) {
            menuScreen.setDepth(tileSet.getPartHeight(14, 1));
         } else {
            menuScreen.setDepth(panelDrawValue[1]);
         }

         if (panelTileIndex[1] >= 0 && tileSet.animFrames[panelTileIndex[1]].length > 0) {
            tileSet.drawFrame(graphics, panelTileIndex[1], 0, panelMaxW[1], panelMaxH[1], 0);
         }
      }

      // Type 1 is the text view set up by command 16.
      if (page.getCurrent().getType() == 1) {
         page.getView().setColor(anchorMode);
         int contentHeight = page.getView().getContentHeight();
         // Centring example: insets 20 and 20, paddings 5 and 5, and content 100 give used 110 and
         // available 270, so both contentTop and contentBottom become 100.
         if (centerContent) {
            int used = contentHeight + padTop + padBottom;
            int available = 320 - boxLeft - boxTop - padTop - padBottom;
            if (used < available) {
               contentTop = boxLeft + (available / 2 - used / 2);
               contentBottom = boxTop + (available - used >> 1);
            } else {
               contentTop = boxLeft;
               contentBottom = boxTop;
            }
         } else {
            contentTop = boxLeft;
            contentBottom = boxTop;
         }

         // background
         switch (topLayout) {
            // Layout 1 draws part 17 once, centred in the box. Layout 2 tiles it from the top-left
            // within a clip and then restores the caller's clip.
            case 1: {
               int x = clipLeft + (240 - clipLeft - rightInset >> 1);
               int y = boxLeft + (320 - boxLeft - boxTop >> 1);
               tileSet.draw(graphics, 17, 0, drawFlags, x, y, 0);
               break;
            }
            case 2:
               if (tileSet.animFrames[17].length != 0) {
                  int clipX = graphics.getClipX();
                  int clipY = graphics.getClipY();
                  int clipWidth = graphics.getClipWidth();
                  int clipHeight = graphics.getClipHeight();
                  int left = clipLeft;
                  int top = contentTop;
                  graphics.setClip(left, top, 240 - clipLeft - rightInset, 320 - contentBottom - contentTop);
                  int tileWidth = tileSet.getPartWidth(17, 0);
                  int tileHeight = tileSet.getPartHeight(17, 0);

                  // Rows and columns keep going while their start lies inside the box, and the
                  // clip trims the last ones.
                  for (int y = top; y < 320 - contentBottom; y += tileHeight) {
                     for (int x = left; x < 240 - rightInset; x += tileWidth) {
                        tileSet.draw(graphics, 17, 0, drawFlags, x, y, 0);
                     }
                  }

                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               }
         }

         // frame
         switch (bottomLayout) {
            // Frame layout 1 draws only the top and bottom edges, tiled across the box width.
            case 1: {
               int clipX = graphics.getClipX();
               int clipY = graphics.getClipY();
               int clipWidth = graphics.getClipWidth();
               int clipHeight = graphics.getClipHeight();
               graphics.setClip(clipLeft, 0, 240 - rightInset - clipLeft, 320);
               int topWidth;
               if (tileSet.animFrames[2].length > 0 && (topWidth = tileSet.getPartWidth(2, 0)) > 0) {
                  int y = contentTop;
                  int right = 240 - rightInset;
                  // The loop runs one tile past the right edge so that a partial last tile reaches
                  // it; the clip cuts off the excess.
                  for (int x = clipLeft; x < right + topWidth; x += topWidth) {
                     tileSet.draw(graphics, 2, 0, paletteIndex, x, y, 0);
                  }
               }

               int bottomWidth;
               if (tileSet.animFrames[7].length > 0 && (bottomWidth = tileSet.getPartWidth(7, 0)) > 0) {
                  int y = 320 - contentBottom;
                  int right = 240 - rightInset;
                  for (int x = clipLeft; x < right + bottomWidth; x += bottomWidth) {
                     tileSet.draw(graphics, 7, 0, paletteIndex, x, y, 0);
                  }
               }

               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               break;
            }
            // Frame layout 2 draws only the left and right edges, tiled down between contentTop
            // and the bottom inset.
            case 2: {
               int clipX = graphics.getClipX();
               int clipY = graphics.getClipY();
               int clipWidth = graphics.getClipWidth();
               int clipHeight = graphics.getClipHeight();
               graphics.setClip(0, contentTop, 240, 320 - contentTop - contentBottom);
               int leftHeight;
               if ((leftHeight = tileSet.getPartHeight(4, 0)) > 0) {
                  int x = clipLeft;
                  int bottom = 320 - contentBottom;
                  for (int y = contentTop; y < bottom + leftHeight; y += leftHeight) {
                     tileSet.draw(graphics, 4, 0, paletteIndex, x, y, 0);
                  }
               }

               int rightHeight;
               if ((rightHeight = tileSet.getPartHeight(5, 0)) > 0) {
                  int x = 240 - rightInset;
                  int bottom = 320 - contentBottom;
                  for (int y = contentTop; y < bottom + rightHeight; y += rightHeight) {
                     tileSet.draw(graphics, 5, 0, paletteIndex, x, y, 0);
                  }
               }

               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               break;
            }
            // Frame layout 3 puts corners 1, 3, 6 and 8 at the box corners and tiles edges 2, 7, 4
            // and 5 from just past the near corner; this layout sets no clip.
            case 3: {
               tileSet.draw(graphics, 1, 0, paletteIndex, clipLeft, contentTop, 0);
               tileSet.draw(graphics, 3, 0, paletteIndex, 240 - rightInset, contentTop, 0);
               tileSet.draw(graphics, 6, 0, paletteIndex, clipLeft, 320 - contentBottom, 0);
               tileSet.draw(graphics, 8, 0, paletteIndex, 240 - rightInset, 320 - contentBottom, 0);
               int topLeftWidth = tileSet.getPartWidth(1, 0);
               int topRightWidth = tileSet.getPartWidth(3, 0);
               int topWidth;
               if ((topWidth = tileSet.getPartWidth(2, 0)) > 0) {
                  int end = 240 - rightInset - topLeftWidth - topRightWidth;
                  for (int x = clipLeft + topLeftWidth; x < end + topWidth; x += topWidth) {
                     tileSet.draw(graphics, 2, 0, paletteIndex, x, contentTop, 0);
                  }
               }

               int bottomLeftWidth = tileSet.getPartWidth(6, 0);
               int bottomRightWidth = tileSet.getPartWidth(8, 0);
               int bottomWidth;
               if ((bottomWidth = tileSet.getPartWidth(7, 0)) > 0) {
                  int y = 320 - contentBottom;
                  int end = 240 - rightInset - bottomLeftWidth - bottomRightWidth;
                  for (int x = clipLeft + bottomLeftWidth; x < end + bottomWidth; x += bottomWidth) {
                     tileSet.draw(graphics, 7, 0, paletteIndex, x, y, 0);
                  }
               }

               int topLeftHeight = tileSet.getPartHeight(1, 0);
               int bottomLeftHeight = tileSet.getPartHeight(6, 0);
               int leftHeight;
               if ((leftHeight = tileSet.getPartHeight(4, 0)) > 0) {
                  int end = 320 - contentBottom - topLeftHeight - bottomLeftHeight;
                  for (int y = contentTop + topLeftHeight; y < end + leftHeight; y += leftHeight) {
                     tileSet.draw(graphics, 4, 0, paletteIndex, clipLeft, y, 0);
                  }
               }

               int topRightHeight = tileSet.getPartHeight(3, 0);
               int bottomRightHeight = tileSet.getPartHeight(8, 0);
               int rightHeight;
               if ((rightHeight = tileSet.getPartHeight(5, 0)) > 0) {
                  int x = 240 - rightInset;
                  int end = 320 - contentBottom - topRightHeight - bottomRightHeight;
                  for (int y = contentTop + topRightHeight; y < end + rightHeight; y += rightHeight) {
                     tileSet.draw(graphics, 5, 0, paletteIndex, x, y, 0);
                  }
               }
               break;
            }
         }

         // The text is painted over the frame, and the scroll marks are placed on top of it at the
         // box's horizontal centre.
         page.paint(graphics);
         if (page.getView().canScrollUp()) {
            tileSet.draw(graphics, 12, animFrame, paletteIndex, clipLeft + (240 - rightInset - clipLeft >> 1), contentTop, 0);
         }

         if (page.getView().canScrollDown()) {
            tileSet.draw(graphics, 13, animFrame, paletteIndex, clipLeft + (240 - rightInset - clipLeft >> 1), 320 - contentBottom, 0);
         }
      } else {
         // List form; the slot index follows the pause state, as above.
         int index = paused ? 1 : 0;
         // Centring example: a depth of 20 and 2 steppable items give 40. With panel insets of 40
         // and 40 the offset is -20, so listTop and listBottom become 60 when there is no padding.
         // A tall list is clamped to the panel's own insets.
         if (panelCentered[index]) {
            int visibleItems = 0;

            for (int i = 0; i < page.getCurrent().getItemCount(); ++i) {
               if (page.getCurrent().getItemAt(i).canStep(page)) {
                  ++visibleItems;
               }
            }

            int listHeight = page.getDepth() * visibleItems;
            int offset = listHeight - panelBottom[index] - panelTop[index] >> 1;
            listTop = panelTop[index] - offset - panelPadTop[index];
            listBottom = panelBottom[index] - offset - panelPadBottom[index];
            if (listBottom < panelBottom[index]) {
               listBottom = panelBottom[index];
            }

            if (listTop < panelTop[index]) {
               listTop = panelTop[index];
            }
         } else {
            listTop = panelTop[index];
            listBottom = panelBottom[index];
         }

         // With no visible items, nothing of the list is drawn except the overlays.
         if (menuScreen.getCurrent().countVisible() > 0) {
            // background
            switch (panelRepeatMode[index]) {
               case 1: {
                  int x = panelLeft[index] + (240 - panelLeft[index] - panelRight[index] >> 1);
                  int y = listTop + (320 - listTop - listBottom >> 1);
                  tileSet.draw(graphics, panelSpriteIndex[index], 0, drawFlags, x, y, 0);
                  break;
               }
               case 2: {
                  int clipX = graphics.getClipX();
                  int clipY = graphics.getClipY();
                  int clipWidth = graphics.getClipWidth();
                  int clipHeight = graphics.getClipHeight();
                  int left = panelLeft[index];
                  int top = listTop;
                  graphics.setClip(left, top, 240 - panelLeft[index] - panelRight[index], 320 - listBottom - listTop);
                  int tileWidth = tileSet.getPartWidth(panelSpriteIndex[index], 0);
                  int tileHeight = tileSet.getPartHeight(panelSpriteIndex[index], 0);

                  for (int y = top; y < 320 - listBottom; y += tileHeight) {
                     for (int x = left; x < 240 - panelRight[index]; x += tileWidth) {
                        tileSet.draw(graphics, panelSpriteIndex[index], 0, drawFlags, x, y, 0);
                     }
                  }

                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  break;
               }
            }

            // The list is painted between the backdrop and the frame, so the frame covers its
            // edges.
            page.paint(graphics);

            // frame
            switch (panelFillMode[index]) {
               case 1: {
                  int clipX = graphics.getClipX();
                  int clipY = graphics.getClipY();
                  int clipWidth = graphics.getClipWidth();
                  int clipHeight = graphics.getClipHeight();
                  graphics.setClip(panelLeft[index], 0, 240 - panelRight[index] - panelLeft[index], 320);
                  int topWidth;
                  if ((topWidth = tileSet.getPartWidth(2, 0)) > 0) {
                     int y = listTop;
                     int right = 240 - panelRight[index];
                     for (int x = panelLeft[index]; x < right + topWidth; x += topWidth) {
                        tileSet.draw(graphics, 2, 0, paletteIndex, x, y, 0);
                     }
                  }

                  int bottomWidth;
                  if ((bottomWidth = tileSet.getPartWidth(7, 0)) > 0) {
                     int y = 320 - listBottom;
                     int right = 240 - panelRight[index];
                     for (int x = panelLeft[index]; x < right + bottomWidth; x += bottomWidth) {
                        tileSet.draw(graphics, 7, 0, paletteIndex, x, y, 0);
                     }
                  }

                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  break;
               }
               case 2: {
                  int clipX = graphics.getClipX();
                  int clipY = graphics.getClipY();
                  int clipWidth = graphics.getClipWidth();
                  int clipHeight = graphics.getClipHeight();
                  graphics.setClip(0, listTop, 240, 320 - listTop - listBottom);
                  int leftHeight;
                  if ((leftHeight = tileSet.getPartHeight(4, 0)) > 0) {
                     int x = panelLeft[index];
                     int bottom = 320 - listBottom;
                     for (int y = listTop; y < bottom + leftHeight; y += leftHeight) {
                        tileSet.draw(graphics, 4, 0, paletteIndex, x, y, 0);
                     }
                  }

                  int rightHeight;
                  if ((rightHeight = tileSet.getPartHeight(5, 0)) > 0) {
                     int x = 240 - panelRight[index];
                     int bottom = 320 - listBottom;
                     for (int y = listTop; y < bottom + rightHeight; y += rightHeight) {
                        tileSet.draw(graphics, 5, 0, paletteIndex, x, y, 0);
                     }
                  }

                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  break;
               }
               case 3: {
                  tileSet.draw(graphics, 1, 0, paletteIndex, panelLeft[index], listTop, 0);
                  tileSet.draw(graphics, 3, 0, paletteIndex, 240 - panelRight[index], listTop, 0);
                  tileSet.draw(graphics, 6, 0, paletteIndex, panelLeft[index], 320 - listBottom, 0);
                  tileSet.draw(graphics, 8, 0, paletteIndex, 240 - panelRight[index], 320 - listBottom, 0);
                  int topLeftWidth = tileSet.getPartWidth(1, 0);
                  int topRightWidth = tileSet.getPartWidth(3, 0);
                  int topWidth;
                  if ((topWidth = tileSet.getPartWidth(2, 0)) > 0) {
                     int end = 240 - panelRight[index] - topLeftWidth - topRightWidth;
                     for (int x = panelLeft[index] + topLeftWidth; x < end + topWidth; x += topWidth) {
                        tileSet.draw(graphics, 2, 0, paletteIndex, x, listTop, 0);
                     }
                  }

                  int bottomLeftWidth = tileSet.getPartWidth(6, 0);
                  int bottomRightWidth = tileSet.getPartWidth(8, 0);
                  int bottomWidth;
                  if ((bottomWidth = tileSet.getPartWidth(7, 0)) > 0) {
                     int y = 320 - listBottom;
                     int end = 240 - panelRight[index] - bottomLeftWidth - bottomRightWidth;
                     for (int x = panelLeft[index] + bottomLeftWidth; x < end + bottomWidth; x += bottomWidth) {
                        tileSet.draw(graphics, 7, 0, paletteIndex, x, y, 0);
                     }
                  }

                  int topLeftHeight = tileSet.getPartHeight(1, 0);
                  int bottomLeftHeight = tileSet.getPartHeight(6, 0);
                  int leftHeight;
                  if ((leftHeight = tileSet.getPartHeight(4, 0)) > 0) {
                     int x = panelLeft[index];
                     int end = 320 - listBottom - topLeftHeight - bottomLeftHeight;
                     for (int y = listTop + topLeftHeight; y < end + leftHeight; y += leftHeight) {
                        tileSet.draw(graphics, 4, 0, paletteIndex, x, y, 0);
                     }
                  }

                  int topRightHeight = tileSet.getPartHeight(3, 0);
                  int bottomRightHeight = tileSet.getPartHeight(8, 0);
                  int rightHeight;
                  if ((rightHeight = tileSet.getPartHeight(5, 0)) > 0) {
                     int x = 240 - panelRight[index];
                     int end = 320 - listBottom - topRightHeight - bottomRightHeight;
                     for (int y = listTop + topRightHeight; y < end + rightHeight; y += rightHeight) {
                        tileSet.draw(graphics, 5, 0, paletteIndex, x, y, 0);
                     }
                  }
                  break;
               }
            }

            // Scroll marks sit at the middle of the panel on its top and bottom lines.
            boolean scrollUp = page.canScrollUp();
            boolean scrollDown = page.canScrollDown();
            if (scrollUp) {
               tileSet.draw(graphics, 12, animFrame, paletteIndex, panelLeft[index] + (240 - panelRight[index] - panelLeft[index] >> 1), listTop, 0);
            }

            if (scrollDown) {
               tileSet.draw(graphics, 13, animFrame, paletteIndex, panelLeft[index] + (240 - panelRight[index] - panelLeft[index] >> 1), 320 - listBottom, 0);
            }
         }
      }

      // Both forms end by drawing the current screen's overlays from its kind and level values.
      drawOverlay(graphics, page.getCurrent().getKind(), page.getCurrent().getLevel());
   }

   /**
    * paused picks the panel and focused picks frame 14 over frame 15; left and width are the
    * item text's. Mode 1 steps by the width of frame 14 for both frames.
    */
   public static void drawEdgeIcons(Graphics graphics, int left, int y, int width, boolean focused, boolean paused) {
      // Mode 0 draws nothing. Otherwise the caller's clip is saved, narrowed to the list rectangle
      // that drawMenu last computed, and restored at the end.
      int index = paused ? 1 : 0;
      if (panelEdgeMode[index] == 0) {
         return;
      }

      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(panelLeft[index], listTop, 240 - panelLeft[index] - panelRight[index], 320 - listTop - listBottom);
      if (focused) {
         if (tileSet.animFrames[14].length > 0) {
            switch (panelEdgeMode[index]) {
               // Mode 1 tiles the mark across the panel, including a tile at the right edge; modes
               // 2 and 3 draw it at the panel's left or right, and modes 4 and 5 at the text's
               // start or end.
               case 1:
                  for (int x = panelLeft[index]; x <= 240 - panelRight[index]; x += tileSet.getPartWidth(14, 0)) {
                     tileSet.draw(graphics, 14, 0, 0, x, y, 0);
                  }
                  break;
               case 2:
                  tileSet.draw(graphics, 14, 0, 0, panelLeft[index], y, 0);
                  break;
               case 3:
                  tileSet.draw(graphics, 14, 0, 0, 240 - panelRight[index], y, 0);
                  break;
               case 4:
                  tileSet.draw(graphics, 14, 0, 0, left, y, 0);
                  break;
               case 5:
                  tileSet.draw(graphics, 14, 0, 0, left + width, y, 0);
            }
         }
      } else if (tileSet.animFrames[15].length > 0) {
         switch (panelEdgeMode[index]) {
            case 1:
               for (int x = panelLeft[index]; x <= 240 - panelRight[index]; x += tileSet.getPartWidth(14, 0)) {
                  tileSet.draw(graphics, 15, 0, 0, x, y, 0);
               }
               break;
            case 2:
               tileSet.draw(graphics, 15, 0, 0, panelLeft[index], y, 0);
               break;
            case 3:
               tileSet.draw(graphics, 15, 0, 0, 240 - panelRight[index], y, 0);
               break;
            case 4:
               tileSet.draw(graphics, 15, 0, 0, left, y, 0);
               break;
            case 5:
               tileSet.draw(graphics, 15, 0, 0, left + width, y, 0);
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Executes one command array: cmd[0] selects the operation and the rest are its arguments. In
    * state 6 every command is ignored, and while play runs unpaused every command goes to
    * GameEngine, so the codes below serve menus, the pause menu and loading.
    */
   private static void handleCommand(Page page, int[] cmd) {
      if (state == 6) {
         return;
      }

      if (state == 4 && !paused) {
         gameView.handleCommand(page, cmd);
         return;
      }

      switch (cmd[0]) {
         case 0:
            // Switches to page cmd[1] and runs its entry commands, with keys cleared so the same
            // press does not act on the new page.
            GameCanvas.resetKeys();
            page.setCurrent(cmd[1]);
            runEntries(page);
            break;
         case 1:
            runEntries(page);
            break;
         case 2:
            runEntries(page);
            break;
         case 3:
            // Focus moves run the page's temporary commands only when the focus actually changed,
            // except for 3, which always runs them.
            page.getCurrent().setFocusIndex(cmd[1]);
            runAltEntries(page);
            break;
         case 4:
            if (page.getCurrent().nextFocus()) {
               runAltEntries(page);
            }
            break;
         case 5:
            if (page.getCurrent().previousFocus()) {
               runAltEntries(page);
            }
            break;
         case 6:
            if (page.getCurrent().moveBack()) {
               runAltEntries(page);
            }
            break;
         case 7:
            // Rebuilds the current screen as one item per renderer string. On actions 6 and 0,
            // each item runs arrays built with codes 8 (its index), 19 (when cmd[1] is negative)
            // or 0 (page cmd[1]), and 21.
            page.loadTexts();
            page.getCurrent().clearItems();

            for (int i = 0; i < page.renderer.getCount(); ++i) {
               BucketStore entry = new BucketStore();
               entry.visible = true;
               entry.setOffsetX(i);
               int[] selectCmd = Page.createIntArray(8, 1);
               selectCmd[1] = i;
               int[] nextCmd;
               if (cmd[1] < 0) {
                  nextCmd = Page.createIntArray(19, 1);
               } else {
                  nextCmd = Page.createIntArray(0, 1);
               }

               nextCmd[1] = cmd[1];
               int[] saveCmd = Page.createIntArray(21, 0);
               entry.addItem(6, selectCmd);
               entry.addItem(6, nextCmd);
               entry.addItem(6, saveCmd);
               entry.addItem(0, selectCmd);
               entry.addItem(0, nextCmd);
               entry.addItem(0, saveCmd);
               page.getCurrent().addItem(entry);
            }

            page.getCurrent().setFocusIndex(0);
            break;
         case 8:
            // Selecting a language reloads its strings and rebuilds all three labels.
            language = cmd[1];
            setupMenuText();
            break;
         case 9:
            // Commands 9, 10 and 11 all switch to page 8, unpause and enter play, calling
            // startGame, restartGame or resume in turn; 11 keeps the icon image.
            overlayView = null;
            page.setCurrent(8);
            GameCanvas.resetKeys();
            paused = false;
            changeState(4);
            iconImage = null;
            gameView.startGame();
            break;
         case 10:
            overlayView = null;
            page.setCurrent(8);
            GameCanvas.resetKeys();
            paused = false;
            changeState(4);
            iconImage = null;
            gameView.restartGame();
            break;
         case 11:
            overlayView = null;
            page.setCurrent(8);
            GameCanvas.resetKeys();
            paused = false;
            changeState(4);
            gameView.resume();
            break;
         case 12:
            // Stops sound and returns to the menu with the game state saved.
            GameCanvas.stopSound();
            returnToMenu(true);
            break;
         case 13:
            GameCanvas.increaseVolume();
            // The volume label is rebuilt from the new level.
            page.setText(buildVolumeLabel(), 11);
            break;
         case 14:
            GameCanvas.decreaseVolume();
            page.setText(buildVolumeLabel(), 11);
            break;
         case 15:
            GameCanvas.setVibrationEnabled(!GameCanvas.isVibrationEnabled());
            page.setText(buildToggleLabel(), 12);
            // The short vibration happens after the toggle, so it plays only when vibration is on.
            GameCanvas.vibrateShort();
            break;
         case 16:
            // Fits the text view inside the box's insets and paddings. For example, clipLeft 10,
            // padLeft 4, rightInset 10 and padRight 4 give x 14 and width 212.
            page.initView();
            page.getView().setX(clipLeft + padLeft);
            page.getView().setY(boxLeft + padTop);
            page.getView().setWidth(240 - clipLeft - rightInset - padLeft - padRight);
            page.getView().setHeight(320 - boxLeft - boxTop - padTop - padBottom);
            page.getView().setAlignment(3);
            // Shows text cmd[1], passing cmd[2] as a boolean, and switches the screen to type 1 in
            // mode 1.
            page.showText(cmd[1], cmd[2] != 0);
            page.getCurrent().setType(1);
            page.getCurrent().setMode(1);
            break;
         case 17:
            page.getView().scrollUp(5);
            break;
         case 18:
            page.getView().scrollDown(5);
            break;
         case 19:
            // A negative target returns to previousState; any other value goes to that state
            // through changeState.
            if (cmd[1] < 0) {
               state = previousState;
            } else {
               changeState(cmd[1]);
            }
            break;
         case 20:
            loadSettings();
            break;
         case 21:
            saveSettings();
            break;
         case 22:
         // Command 22 and unknown codes do nothing.
         default:
            break;
         case 23:
            // cmd[1] of 0 mutes the sound. Any other value restores 100 only when the volume is 0
            // and otherwise leaves it as it is. The setting is then saved, and the previous state
            // resumes.
            if (cmd[1] == 0) {
               GameCanvas.setVolume(0);
            } else if (GameCanvas.getVolume() == 0) {
               GameCanvas.setVolume(100);
            }

            page.setText(buildVolumeLabel(), 11);
            saveSettings();
            state = previousState;
            GameCanvas.resetKeys();
            break;
         case 24:
            gameView.saveState();
            // Saves the game and clears the canvas's inactive mark.
            GameCanvas.inactive = false;
            break;
         case 25:
            changeState(6);
            break;
         case 26:
            // Selects the skin sources and draw flags; steps 11 to 13 read the three sprite
            // selectors when loading.
            selectedTile = cmd[1];
            anchorMode = cmd[2];
            auxMode = cmd[3];
            tileVariant = cmd[4];
            paletteIndex = cmd[5];
            selectedOverlay = cmd[6];
            drawFlags = cmd[7];
            overlayX = cmd[8];
            break;
         case 27:
            // cmd needs at least 26 entries; with exactly 26, the last panel argument defaults to
            // 9. Command 27 fills slot 0 and 28 fills slot 1.
            if (cmd.length > 26) {
               configurePanel(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7], cmd[8], cmd[9], cmd[10], cmd[11], cmd[12], cmd[13], cmd[14], cmd[15], cmd[16], cmd[17], cmd[18], cmd[19], cmd[20], cmd[21], cmd[22], cmd[23], cmd[24], cmd[25], cmd[26], false);
            } else {
               configurePanel(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7], cmd[8], cmd[9], cmd[10], cmd[11], cmd[12], cmd[13], cmd[14], cmd[15], cmd[16], cmd[17], cmd[18], cmd[19], cmd[20], cmd[21], cmd[22], cmd[23], cmd[24], cmd[25], 9, false);
            }
            break;
         case 28:
            if (cmd.length > 26) {
               configurePanel(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7], cmd[8], cmd[9], cmd[10], cmd[11], cmd[12], cmd[13], cmd[14], cmd[15], cmd[16], cmd[17], cmd[18], cmd[19], cmd[20], cmd[21], cmd[22], cmd[23], cmd[24], cmd[25], cmd[26], true);
            } else {
               configurePanel(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7], cmd[8], cmd[9], cmd[10], cmd[11], cmd[12], cmd[13], cmd[14], cmd[15], cmd[16], cmd[17], cmd[18], cmd[19], cmd[20], cmd[21], cmd[22], cmd[23], cmd[24], cmd[25], 9, true);
            }
            break;
         case 29:
            // a non-zero mode scales the value to the screen size
            if (cmd[2] == 0) {
               clipLeft = cmd[1];
            } else {
               clipLeft = MathUtil.percentOf(cmd[1], 240);
            }

            if (cmd[4] == 0) {
               rightInset = cmd[3];
            } else {
               rightInset = MathUtil.percentOf(cmd[3], 240);
            }

            if (cmd[6] == 0) {
               boxLeft = cmd[5];
            } else {
               boxLeft = MathUtil.percentOf(cmd[5], 320);
            }

            if (cmd[8] == 0) {
               boxTop = cmd[7];
            } else {
               boxTop = MathUtil.percentOf(cmd[7], 320);
            }

            // Paddings and layouts are taken as given, with no percent scaling.
            padLeft = cmd[9];
            padRight = cmd[10];
            padTop = cmd[11];
            padBottom = cmd[12];
            bottomLayout = cmd[13];
            topLayout = cmd[14];
            centerContent = cmd[15] != 0;
            break;
         case 30:
            if (cmd[2] == 0) {
               anchorX = cmd[1];
            } else {
               anchorX = MathUtil.percentOf(cmd[1], 240);
            }

            if (cmd[4] == 0) {
               anchorY = cmd[3];
            } else {
               anchorY = MathUtil.percentOf(cmd[3], 320);
            }

            if (cmd[8] == 0) {
               itemWidth = cmd[7];
            } else {
               itemWidth = MathUtil.percentOf(cmd[7], 240);
            }

            if (cmd[10] == 0) {
               itemHeightValue = cmd[9];
            } else {
               itemHeightValue = MathUtil.percentOf(cmd[9], 320);
            }

            // cmd[5] values 0, 1 and 2 become bits 1, 4 and 8, and cmd[6] values 0, 1 and 2 become
            // bits 2, 16 and 32. Render shifts only for 1, 8, 2 and 32, so 4 and 16 leave the
            // anchor at the bar's left or top edge.
            alignFlags = 0;
            switch (cmd[5]) {
               case 0:
                  alignFlags |= 1;
                  break;
               case 1:
                  alignFlags |= 4;
                  break;
               case 2:
                  alignFlags |= 8;
            }

            switch (cmd[6]) {
               case 0:
                  alignFlags |= 2;
                  break;
               case 1:
                  alignFlags |= 16;
                  break;
               case 2:
                  alignFlags |= 32;
            }

            showFill = cmd[11] != 0;
            // Each colour is packed from three consecutive arguments.
            fillColor = MathUtil.packRgb(cmd[12], cmd[13], cmd[14]);
            showBorder = cmd[15] != 0;
            borderColor = MathUtil.packRgb(cmd[16], cmd[17], cmd[18]);
            clipContent = cmd[25] == 0;
            gradientStart = MathUtil.packRgb(cmd[19], cmd[20], cmd[21]);
            gradientEnd = MathUtil.packRgb(cmd[22], cmd[23], cmd[24]);
            clearColor = MathUtil.packRgb(cmd[26], cmd[27], cmd[28]);
            if (cmd[30] == 0) {
               drawX = cmd[29];
            } else {
               drawX = MathUtil.percentOf(cmd[29], 240);
            }

            if (cmd[30] == 0) {
               drawY = cmd[31];
            } else {
               drawY = MathUtil.percentOf(cmd[31], 320);
            }
            break;
         case 31:
            // The position is shared by the icon image and the hud layer.
            if (cmd[2] == 0) {
               iconX = cmd[1];
            } else {
               iconX = MathUtil.percentOf(cmd[1], 240);
            }

            if (cmd[4] == 0) {
               iconY = cmd[3];
            } else {
               iconY = MathUtil.percentOf(cmd[3], 320);
            }
            break;
         case 32:
            // cmd[3] of -1 stops playback. Otherwise a sound starts when cmd[4] is positive or
            // nothing is playing, so cmd[4] of 0 leaves a running sound alone. The file name is
            // cmd[1] plus a suffix chosen by type cmd[2]; other types get no suffix.
            if (cmd[3] == -1) {
               GameCanvas.stopSound();
            } else if (cmd[4] > 0 || !GameCanvas.isPlaying()) {
               String[] soundNames = new String[]{cmd[1] + "."};
               switch (cmd[2]) {
                  case 1:
                     soundNames[0] = soundNames[0] + "mid";
                     break;
                  case 2:
                     soundNames[0] = soundNames[0] + "mp3";
                     break;
                  case 3:
                     soundNames[0] = soundNames[0] + "wav";
                     break;
                  case 4:
                     soundNames[0] = soundNames[0] + "amr";
               }

               int[] soundTypes = new int[1];
               soundTypes[0] = cmd[2];
               // The one-entry table replaces the canvas's sound table before entry 0 is played.
               GameCanvas.setSoundTable(soundNames, soundTypes);
               GameCanvas.playSound(0, cmd[3] != 0);
            }
            break;
         case 33:
            // A negative id clears the icon. Otherwise /<id>.png loads only when no icon is held,
            // so changing it needs a clear first; a failed load leaves it null.
            if (cmd[1] < 0) {
               iconImage = null;
            } else if (iconImage == null) {
               iconAnchor = TextListWidget.combineFlags(cmd[2], cmd[3]);

               InputStream in = GameCanvas.getMidlet().getClass().getResourceAsStream("/" + cmd[1] + ".png");
               try {
                  iconImage = Image.createImage(in);
               } catch (Exception e) {
                  iconImage = null;
               } finally {
                  try {
                     in.close();
                  } catch (Exception ignored) {
                  }
               }
            }
            break;
         case 34:
            // The fill takes effect only in the unpaused menu.
            backgroundColor = MathUtil.packRgb(cmd[1], cmd[2], cmd[3]);
            hasBackground = true;
            break;
         case 35:
            hasBackground = false;
            break;
         case 36:
            GameCanvas.resetKeys();
            // Opens page cmd[2] when flag cmd[1] is set, or page cmd[3] otherwise, then runs that
            // page's entry commands.
            if (page.isFlagSet(cmd[1])) {
               page.setCurrent(cmd[2]);
            } else {
               page.setCurrent(cmd[3]);
            }

            runEntries(page);
            break;
         case 37:
            GameCanvas.resetKeys();
            if (overlayView == null) {
               // The overlay game is created once and reused until a play command clears it; each
               // entry starts a new round and switches to state 7.
               overlayView = new PongGame(recordStore, cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6]);
            }

            overlayView.endRound();
            changeState(7);
      }
   }

   private static String buildToggleLabel() {
      // String 10, a colon, then string 12 when vibration is on or string 11 when it is off.
      return menuScreen.renderer.getString(10) + ": " + (GameCanvas.isVibrationEnabled() ? menuScreen.renderer.getString(12) : menuScreen.renderer.getString(11));
   }

   private static String buildVolumeLabel() {
      // At 0 or below the label shows string 11, and at 100 or above string 14. In between it
      // shows a fifth of the volume, for example 60 gives 3.
      String label = menuScreen.renderer.getString(9) + ": ";
      if (GameCanvas.getVolume() <= 0) {
         label = label + menuScreen.renderer.getString(11);
      } else if (GameCanvas.getVolume() >= 100) {
         label = label + menuScreen.renderer.getString(14);
      } else {
         label = label + GameCanvas.getVolume() / 20;
      }

      return label;
   }

   public static void enterPause() {
      // Clearing pauseHandled makes the next paused game tick run the pause page's entry commands
      // once.
      pauseHandled = false;
      paused = true;
   }

   public static boolean isPaused() {
      return paused;
   }

   public static void returnToMenu(boolean flag) {
      // The game is saved only when flag is true, and menu flag 4 takes the same value; the menu
      // then reopens at page 0 with its entry commands run.
      if (flag) {
         gameView.saveState();
      }

      gameView.clearIntParams();
      setSoundEnabled(flag);
      GameCanvas.resetKeys();
      paused = false;
      menuScreen.setCurrent(0);
      changeState(3);
      runEntries(menuScreen);
   }

   /**
    * a1, a3, a5 and a7 are the left, right, top and bottom insets, each with a following mode that
    * scales against 240 or 320. a9 to a12 are the paddings and a13 and a14 the alignment choices.
    * flag selects slot 1.
    */
   private static void configurePanel(int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12, int a13, int a14, int a15, int a16, int a17, int a18, int a19, int a20, int a21, int a22, int a23, int a24, int a25, int a26, boolean flag) {
      int index = !flag ? 0 : 1;
      switch (a2) {
         case 0:
            panelLeft[index] = a1;
            break;
         default:
            panelLeft[index] = MathUtil.percentOf(a1, 240);
      }

      switch (a4) {
         case 0:
            panelRight[index] = a3;
            break;
         default:
            panelRight[index] = MathUtil.percentOf(a3, 240);
      }

      switch (a6) {
         case 0:
            panelTop[index] = a5;
            break;
         default:
            panelTop[index] = MathUtil.percentOf(a5, 320);
      }

      switch (a8) {
         case 0:
            panelBottom[index] = a7;
            break;
         default:
            panelBottom[index] = MathUtil.percentOf(a7, 320);
      }

      panelPadLeft[index] = a9;
      panelPadRight[index] = a10;
      panelPadTop[index] = a11;
      panelPadBottom[index] = a12;
      panelFlags[index] = 0;
      // Alignment choices become the same bits as command 30 and reach the page through setTop.
      switch (a13) {
         case 0:
            panelFlags[index] |= 1;
            break;
         case 1:
            panelFlags[index] |= 4;
            break;
         case 2:
            panelFlags[index] |= 8;
      }

      switch (a14) {
         case 0:
            panelFlags[index] |= 2;
            break;
         case 1:
            panelFlags[index] |= 16;
            break;
         case 2:
            panelFlags[index] |= 32;
      }

      // a15 picks the frame layout, a16 the backdrop layout, a17 centring, a18 to a21 the tile
      // position with modes, a22 the tile part and a23 the edge mark mode.
      panelFillMode[index] = a15;
      panelRepeatMode[index] = a16;
      panelCentered[index] = a17 != 0;
      panelBackdrop[index] = a25;
      switch (a19) {
         case 0:
            panelMaxW[index] = a18;
            break;
         default:
            panelMaxW[index] = MathUtil.percentOf(a18, 240);
      }

      switch (a21) {
         case 0:
            panelMaxH[index] = a20;
            break;
         default:
            panelMaxH[index] = MathUtil.percentOf(a20, 320);
      }

      panelTileIndex[index] = a22;
      panelEdgeMode[index] = a23;
      // A negative a24 makes drawMenu take the item depth from the height of part 14 instead of a
      // fixed value.
      if (a24 >= 0) {
         panelHasValue[index] = false;
         panelDrawValue[index] = a24;
      } else {
         panelHasValue[index] = true;
         panelDrawValue[index] = 0;
      }

      // The backdrop sprite part; it is 9 when the command was short.
      panelSpriteIndex[index] = a26;
   }

   /**
    * Reads volume, vibration and language in that order, matching saveSettings; any failure, a
    * missing record included, marks a first run.
    */
   private static boolean loadSettings() {
      DataInputStream stream = GameCanvas.loadRecord("Settings");
      try {
         GameCanvas.setVolume(stream.readByte());
         GameCanvas.setVibrationEnabled(stream.readBoolean());
         language = stream.readByte();
         firstRun = false;
      } catch (Exception e) {
         firstRun = true;
         return false;
      } finally {
         // The record store is closed before the stream, and only when a stream was returned.
         if (stream != null) {
            try {
               GameCanvas.closeRecordStore();
               stream.close();
            } catch (Exception e) {
            }
         }
      }

      return true;
   }

   /**
    * The write order must match loadSettings. Volume and language are written as single bytes, and
    * a failed write is ignored.
    */
   private static void saveSettings() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      try {
         // The record holds three fields in total: a volume byte, a vibration boolean and a
         // language byte.
         out.writeByte(GameCanvas.getVolume());
         out.writeBoolean(GameCanvas.isVibrationEnabled());
         out.writeByte(language);
         GameCanvas.saveRecord("Settings", buffer);
      } catch (Exception e) {
      } finally {
         try {
            out.close();
         } catch (Exception e) {
         }
      }
   }

   public static int getLanguage() {
      // The language index currently selected, the same value that settings save.
      return language;
   }

   public static int getFrameTime() {
      // The delta of the latest update call.
      return frameTime;
   }
}
