/*
 * Runs the game's screen and menu state machine: screenState names the screen and menuId names the
 * menu shown on it. Key events are stored and replayed through handleKey on each update call.
 * Handlers ask for a move with requestScreen, and update carries it out on its next call through
 * changeScreen. changeScreen runs loadResources, which reads image bytes from /graph.raw and fires
 * the leave, change and enter hooks, either at once or on a loader thread while screen 0 shows
 * loadProgress. Menus come from a parent and child id tree, texts from a per-language string
 * table, and settings are kept in the "RMS_DATA" record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas implements Runnable, PlayerListener {
   /**
    * Language menu rows come from languages in insertion order. languageIds turns a row's text
    * into a language id, and languageCodes turns that id into the code used in the string table
    * file name, so all three tables need matching entries.
    */
   private Vector languages = new Vector();
   private Hashtable languageIds = new Hashtable();
   private Hashtable languageCodes = new Hashtable();
   /**
    * Digits typed while menu 24 is open are appended here, and handleKey searches the result for a
    * key sequence.
    */
   private String typedCode;
   private TextEntry textEntry;
   public static boolean practiceWelcome = true;
   public static boolean returnToMenu = false;
   /**
    * 10 is the start state; update leaves it for screen 1 once lastTickTime is positive.
    */
   public static int screenState = 10;
   /**
    * menuId stays -1 until the first change. changeScreen writes the next and previous values
    * before the hooks run, so onScreenLeave and onScreenEnter can see both ends of a move.
    * nextOption is 1 for forward moves and 2 for moves made with the back key or a second answer,
    * and several leave hooks branch on it.
    */
   private static int menuId = -1;
   private static int previousScreen = -1;
   private static int previousMenu = -1;
   private static int nextScreen = -1;
   private static int nextMenu = -1;
   private static int nextOption = -1;
   /**
    * Copies of the screen, menu and track taken by pauseGame, restored when screen 8 is left with
    * key 19.
    */
   private int savedScreenState;
   private int savedMenuId;
   private int savedTrack;
   private static boolean initialized = false;
   /**
    * A move asked for by requestScreen, held until the next update passes it to changeScreen.
    */
   private boolean transitionPending;
   private int pendingScreen;
   private int pendingMenu;
   private int pendingOption;
   private boolean pendingThreaded;
   /**
    * Set when record slot 0 is missing. It sends start-up to the language screen 2 and makes
    * onScreenLeave write fresh save data instead of reading it.
    */
   private boolean noLanguageSaved;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   public static boolean vibrationEnabled = true;
   public static boolean musicOn = false;
   public static boolean paused;
   public static int volume = 100;
   public static boolean vibrationAvailable = false;
   /**
    * menuChildren maps a menu id to its ordered child ids, and menuParents maps each child back to
    * its menu; registerMenu fills both during start-up.
    */
   private Hashtable menuChildren;
   private Hashtable menuParents;
   private static Menu menu;
   /**
    * Row to highlight when the next menu opens. Leave hooks or showMenu set it, and onScreenEnter
    * applies it.
    */
   private int selectedIndex;
   private static int pauseMenuHeight;
   private static int menuX;
   private static int menuY;
   private static int menuBottom;
   private LevelScreen levelScreen;
   public static String[] strings;
   public static String nameList;
   public static long lastTickTime;
   private String[] lines;
   private int gameMode;
   public static int selectedOption;
   /**
    * Percentage shown by the loading bar on screen 0. It is volatile because the loader thread
    * raises it while paint reads it.
    */
   private static volatile int loadProgress;
   private Thread loaderThread = null;
   private static Player musicPlayer;
   /**
    * Tracks are chosen by index. Index 0 plays on the menus, and the gameplay paths raise
    * trackCounter modulo musicCount to pick the next track. currentTrack is -1 while music is
    * stopped.
    */
   private static String[] musicTracks = {"/menu.mid", "/g1.mid", "/g2.mid"};
   private static int musicCount;
   private static int trackCounter;
   private static int currentTrack;
   private static boolean musicBusy;
   /**
    * Raised by playerUpdate on the player's thread; update clears it after opening the pause
    * screen.
    */
   private static boolean playerEventPending;
   /**
    * Keys stored for update to replay. 998877 means no key: it is written back after each replay,
    * and the handlers that check for it skip it.
    */
   private static int pressedKey;
   private static int releasedKey;
   private static int repeatedKey;
   private boolean hasPendingKey;
   public static Font font;
   private Sprite splashSprite;
   public static Sprite softKeys;
   private TextLabel logo;
   public static MenuStyle menuStyle;
   /**
    * One entry per imageNames index. loadResources fills it from /graph.raw, and releaseImages
    * sets it back to null before loadResources returns.
    */
   public static byte[][] imageData;
   /**
    * tickCount and blinkOn drive the blinking splash text; progress, startTime, progressRunning
    * and lastTick drive the fade on screen 4.
    */
   private int tickCount;
   private int progress;
   private long startTime;
   private boolean progressRunning;
   private long lastTick;
   private boolean blinkOn;
   private AppHost host;
   private int footerHeight;
   public static String enteredName;
   private int menuMargin;
   /**
    * Used as the row spacing of the player-count menu 31.
    */
   private int maxRows = 20;
   private int score;
   private static String[] helpLines;
   private String[] splashLines;
   private Sprite loadingSprite;
   private static int languageId;
   /**
    * imageNames and imageSizes are parallel, so one index picks both the resource name and the
    * frame size used by createSprite.
    */
   private static int[] imageCounts;
   static String[] imageNames;
   static int[][] imageSizes;

   /**
    * Reads the saved language from record slot 0, registers the five languages, loads the chosen
    * language's strings and creates the soft key sprite from image index 37.
    */
   public GameCanvas(AppHost host) {
      this.host = host;
      paused = false;
      // Starts with the no-key value so the first update does not replay a real key.
      pressedKey = 998877;
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // record 0 holds the chosen language
      if(loadRecord(0) == null) {
         this.noLanguageSaved = true;
         // Without a saved choice the id falls back to 7, which the tables below map to the "en"
         // string file.
         languageId = 7;
      } else {
         this.noLanguageSaved = false;
         languageId = loadRecordInt(0);
      }

      // Row order on the language menu follows these calls. applyLanguage looks up the chosen
      // row's text in languageIds, so each name must go into both tables with the same spelling.
      this.languages.addElement("English");
      this.languageIds.put("English", new Integer(7));
      this.languageCodes.put(new Integer(7), "en");
      this.languages.addElement("Deutsch");
      this.languageIds.put("Deutsch", new Integer(1));
      this.languageCodes.put(new Integer(1), "de");
      this.languages.addElement("Français");
      this.languageIds.put("Français", new Integer(9));
      this.languageCodes.put(new Integer(9), "fr");
      this.languages.addElement("Español");
      this.languageIds.put("Español", new Integer(5));
      this.languageCodes.put(new Integer(5), "es");
      this.languages.addElement("Italiano");
      this.languageIds.put("Italiano", new Integer(4));
      this.languageCodes.put(new Integer(4), "it");
      // Needs languageCodes filled first, because the string file name is built from the code of
      // languageId.
      this.loadStrings();
      softKeys = createSprite(37);

      screenState = 10;
   }

   /**
    * Recomputes wrapped help text and menu geometry from screenWidth and screenHeight, using the
    * same steps as the start-up code in onScreenLeave. It then resizes the logo and lets the level
    * screen redo its own layout.
    */
   public final void layout() {
      if(strings != null) {
         helpLines = Menu.wrapText(strings[98], screenWidth - 10, font);
      }

      footerHeight = softKeys.getHeight() + softKeys.getHeight() / 2;
      menuX = 1;
      menuY = screenHeight / 10;
      menuBottom = screenHeight - footerHeight;
      // Only the y of the position-0 layout is kept. With screenHeight 320, a 16-pixel font and an
      // 18-pixel soft key image, the footer is 27 and menuY starts at 32. The seven-row block
      // needs 122 and 261 pixels remain, so menuY stays 32.
      menuY = layoutMenu(menuY, font.getHeight(), 10, 0, footerHeight, 5)[1];
      if(menu != null) {
         menu.setSize(screenWidth - 2 * menuX, menuBottom - menuY);
      }

      if(this.logo != null) {
         this.logo.setSize(screenWidth >> 1, screenHeight >> 1);
      }

      if(this.levelScreen != null) {
         this.levelScreen.computeLayout();
      }
   }

   public static Font defaultFont() {
      return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   /**
    * Picks the font code passed to MenuStyle for the current language; ids without their own case,
    * including 7, share the value 5.
    */
   public static int languageFontCode() {
      switch(languageId) {
      case 1:
         return 55;
      case 2:
      case 3:
      case 6:
      case 7:
      case 8:
      default:
         return 5;
      case 4:
         return 54;
      case 5:
         return 57;
      case 9:
         return 38;
      }
   }

   /**
    * Gives the row or title text for a menu id. Some ids share one string, ids 37 and 93 add the
    * current music state, and a few return fixed English text. Unknown ids give null, which
    * getMenuOptions places into the option list as is.
    */
   private static String menuTitle(int id) {
      switch(id) {
      case 20:
         return strings[12];
      case 21:
         return strings[0];
      case 22:
         return strings[1];
      case 23:
         return strings[5];
      case 24:
         return strings[6];
      case 25:
      case 28:
      case 30:
         return strings[47];
      case 26:
      case 29:
         return strings[48];
      case 27:
         return strings[32];
      case 31:
      case 124:
      case 137:
         return strings[31];

      case 32:
         return strings[50];

      case 33:
         return strings[14];
      case 34:
         return strings[7];
      case 35:
         return strings[13];
      case 36:
         return strings[4];
      case 37:
         return strings[3] + " " + (musicOn?strings[16]:strings[17]);
      case 40:
         return "Choose user";
      case 41:
         return "Register user";
      case 42:
         return "Play as a guest";
      case 43:
         return "Game Lobby";
      case 44:
         return "Rate this game";
      case 46:
         return "View Leaderboards";
      case 48:
         return "Recommend Game";
      case 49:
         return "My Stats";
      case 51:
         return "Visit Game Lobby";
      case 55:
         return strings[10];
      case 56:
         return strings[175];
      case 90:
         return strings[15];
      case 91:
         return strings[10];
      case 92:
         return strings[11];
      case 93:
         return strings[3] + " " + (musicOn?strings[16]:strings[17]);
      case 94:
         return strings[12];
      case 123:
         return strings[48];
      case 125:
         return strings[166];
      case 126:
         return strings[163];
      case 127:
         return strings[132];
      case 128:
         return strings[133];
      case 129:
         return strings[134];
      case 130:
         return strings[135];
      case 131:
         return strings[136];
      case 132:
         return strings[137];
      case 133:
         return strings[138];
      case 134:
         return strings[139];
      case 135:
         return strings[140];
      case 136:
         return strings[141];
      case 140:
         return strings[96];
      default:
         return null;
      }
   }

   /**
    * Fills the shared menu for one id with options, plain text or built rows; ids without a case
    * leave the menu as it was. Option lists for registered menus come from getMenuOptions, so
    * their order is the child order given to registerMenu.
    */
   private void showMenu(int id) {
      switch(id) {
      case 20:
         // The title menu needs level mode 3 as its background, so the level is reloaded only
         // when it holds a different stage.
         if(this.levelScreen.getMode() != 3) {
            this.levelScreen.load(3, 0);
         }
         menu.setOptions(this.getMenuOptions(id), menuTitle(id), 1, font, menuStyle, 65);
         return;
      case 21:
         menu.setOptions(this.getMenuOptions(id), menuTitle(id), 1, font, menuStyle, 65);
         return;
      case 23:
         menu.setOptions(this.getMenuOptions(id), menuTitle(id), 1, font, menuStyle, 65);
         return;
      case 24:
         menu.setText(strings[34], menuTitle(id), 1, font, menuStyle, 68);
         return;
      case 25:
         menu.setText(strings[129], menuTitle(id), 1, font, menuStyle, 68);
         return;
      case 26:
         menu.setText(strings[130], menuTitle(id), 1, font, menuStyle, 68);
         return;
      case 27:
         menu.setText(strings[103] + "\n" + strings[104], menuTitle(id), 1, font, menuStyle, 68);
         return;
      case 30:
         this.gameMode = 2;
         // In the level list, the first rating rows are enabled and the rest disabled. The
         // highlight goes to nextLevel, clamped to the last enabled row and to the row count: with
         // 10 levels, rating 4 and nextLevel 6, it becomes row 3. Leave hooks run before this, so
         // the value set here wins over the one they stored.
         menu.setOptions(this.levelScreen.getLevelNames(this.gameMode), menuTitle(id), 1, font, menuStyle, 65);
         int unlocked = this.levelScreen.getRating(this.gameMode);

         for(int row = 0; row < unlocked && row < menu.getRows().length; ++row) {
            menu.setEnabled(row, true);
         }

         for(int row = unlocked; row < menu.getRows().length; ++row) {
            menu.setEnabled(row, false);
         }

         this.selectedIndex = this.levelScreen.nextLevel;
         if(this.selectedIndex == -1 || this.selectedIndex >= unlocked) {
            this.selectedIndex = unlocked - 1;
         }

         if(this.selectedIndex >= menu.getRows().length) {
            this.selectedIndex = menu.getRows().length - 1;
         }
         return;
      case 31:
         this.gameMode = 4;
         // The three choices map to gameMode 12, 20 and 36 in handleKey; the index gives the
         // value, not the label.
         menu.setOptions(new String[]{"2", "3", "4"}, menuTitle(id), 1, font, menuStyle, 65);
         menu.setRowSpacing(this.maxRows);
         this.selectedIndex = 0;
         return;
      case 33:
      case 40:
      case 43:
      case 90:
         menu.setOptions(this.getMenuOptions(id), menuTitle(id), 1, font, menuStyle, 65);
         return;
      case 36:
         String[] names = new String[this.languages.size()];

         for(int i = 0; i < this.languages.size(); ++i) {
            names[i] = (String)this.languages.elementAt(i);
         }

         menu.setOptions(names, null, 1, font, menuStyle, 65);
         return;
      case 124:
         menu.setText(strings[131], menuTitle(id), 1, font, menuStyle, 68);
         return;
      case 125:
         menu.setOptions(this.getMenuOptions(id), menuTitle(id), 1, font, menuStyle, 65);
         return;
      case 126:
         menu.setOptions(this.getMenuOptions(id), menuTitle(id), 1, font, menuStyle, 65);
         return;
      case 137:
         // The extra spacing under the title leaves room for the strings[146] line that paint
         // draws there; leaving menu 137 restores the spacing to menuMargin.
         menu.setRowSpacing(menu.getTitle().getHeight() * 3 / 2);
         menu.setOptions(new String[]{strings[147], strings[148], strings[149], strings[150], strings[151]}, menuTitle(id), 1, font, menuStyle, 65);

         // Only the first getRating(4) of the five choices stay enabled.
         for(int row = this.levelScreen.getRating(4); row < 5; ++row) {
            menu.setEnabled(row, false);
         }

         this.selectedIndex = 0;
         return;
      case 139:
         // On the end-of-game result page, the mode 3 level is loaded as background, and
         // strings[145] is shown with its "XXX" replaced by the score.
         this.levelScreen.load(3, 0);
         MenuElement[] titleItems = new MenuElement[]{new MenuItem(strings[156], 1, font, menuStyle, 90)};
         titleItems[0].setAlignment(1);
         String scoreText = replaceText(strings[145], "XXX", String.valueOf(this.score));
         MenuElement[] scoreItems = new MenuElement[]{new MenuItem(scoreText, 1, font, menuStyle, 90)};
         scoreItems[0].setAlignment(1);
         MenuRow[] rows = new MenuRow[]{new MenuRow(menu.getWidth(), titleItems), new MenuRow(menu.getWidth(), scoreItems)};
         menu.setRows(rows, 3);
         menu.setHeader(null);
         return;
      default:
         break;
      }

   }

   /**
    * Returns {height, y} for a menu box that must end above bottomMargin. Position 0 is a block
    * starting at top, sized for seven rows. Position 1 is a five-row box centred on the screen.
    * Any other position throws IllegalArgumentException.
    */
   private static int[] layoutMenu(int top, int rowHeight, int padding, int position, int bottomMargin, int spacing) {
      int height;
      int y;
      switch(position) {
      case 0:
         int fullHeight = rowHeight * 7 + 10;
         height = screenHeight - bottomMargin - top;
         y = top;
         // A block that would reach the footer is moved up, or shrunk to the room above the footer
         // minus 5. With screenHeight 160, rowHeight 16, bottomMargin 27 and top 16, the block
         // needs 122 but only 117 remain. The 128 pixels above the footer fit it, so y becomes 11.
         if(fullHeight > height) {
            if(screenHeight - bottomMargin - 5 >= fullHeight) {
               y = screenHeight - bottomMargin - fullHeight;
               break;
            }

            height = screenHeight - bottomMargin - 5;
            y = screenHeight - bottomMargin - height;
         }
         break;
      case 1:
         int boxHeight;
         height = boxHeight = rowHeight * 5 + 10;
         y = screenHeight / 2 - height / 2;
         if(screenHeight - boxHeight < bottomMargin * 2) {
            if(screenHeight - bottomMargin - 5 >= boxHeight) {
               y = screenHeight - bottomMargin - boxHeight;
               break;
            }

            // When even the moved box does not fit, whole rows are dropped. With screenHeight 100,
            // rowHeight 16 and bottomMargin 27, the box keeps 2 rows, height becomes 58 and y
            // becomes 15.
            int rowCount = (screenHeight - bottomMargin - 5 - 10 - rowHeight) / rowHeight;
            height = rowCount * rowHeight + 10 + rowHeight;
            y = screenHeight - bottomMargin - height;
         }
         break;
      default:
         throw new IllegalArgumentException("adjustMenu: wrong position");
      }

      return new int[]{height, y};
   }

   /**
    * Builds a four-row page: a centred title strings[titleId], a centred BarItem built around
    * value, the text strings[textId] and an empty row.
    */
   private static void showItemPage(int value, int titleId, int textId) {
      MenuRow[] rows = new MenuRow[4];
      MenuElement[] titleItems = new MenuElement[]{new MenuItem(strings[titleId], 1, font, menuStyle, 100)};
      rows[0] = new MenuRow(menu.getContentWidth(), titleItems);
      titleItems[0].setAlignment(1);
      BarItem bar = new BarItem(new int[]{106, 50, value, 50, 101}, 100);
      MenuElement[] barItems = new MenuElement[]{bar};
      rows[1] = new MenuRow(menu.getContentWidth(), barItems);
      barItems[0].setAlignment(1);
      MenuElement[] textItems = new MenuElement[]{new MenuItem(strings[textId], 1, font, menuStyle, 100)};
      rows[2] = new MenuRow(menu.getContentWidth(), textItems);
      textItems[0].setAlignment(4);
      MenuElement[] emptyItems = new MenuElement[]{new MenuItem("", 2, font, menuStyle, 100)};
      rows[3] = new MenuRow(menu.getContentWidth(), emptyItems);
      emptyItems[0].setAlignment(1);
      menu.setRows(rows, 3);
   }

   /**
    * Handles one key for the current screen and menu. action is 0 for a press, 1 for a release and
    * 2 for a repeat, as update replays them. Keys 15, 17, 50 and 56 go to the menu, 19, 21 and 53
    * confirm, and 20 goes back. Confirming acts only on presses, while menu navigation also takes
    * repeats. Handlers only ask for a move; it happens on the next update.
    */
   private void handleKey(int key, int action) {
      int target;
      switch(screenState) {
      // On the language screen, confirming goes on to message 111 through the loading screen, and
      // leaving screen 2 applies the highlighted language.
      case 2:
         if(action == 1) {
            return;
         }

         switch(key) {
         case 15:
         case 17:
         case 50:
         case 56:
            menu.onKey(key);
            break;
         case 19:
         case 21:
         case 53:
            this.requestScreen(3, 111, 1, true);
            break;
         }
         return;

      case 3:
         if(action != 0) {
            return;
         }

         // On the two-answer message pages, confirm moves on with option 1 and key 20 with option
         // 2. onScreenLeave for 111, 112 and 115 reads that option to carry out the answer.
         switch(menuId) {
         case 111:
            switch(key) {
            case 19:
            case 21:
            case 53:
               this.requestScreen(4, 0, 1, true);
               break;
            case 20:
               this.requestScreen(4, 0, 2, true);
            }
            break;
         case 112:
            switch(key) {
            case 19:
            case 21:
            case 53:
               this.requestScreen(6, 33, 1, false);
               break;
            case 20:
               this.requestScreen(6, 33, 2, false);
            }
            break;
         case 113:
            switch(key) {
            case 19:
            case 21:
            case 53:
               this.requestScreen(9, 0, 1, false);
               break;
            case 20:
               this.requestScreen(6, 20, 2, false);
            }
            break;
         case 115:
            switch(key) {
            case 19:
            case 21:
            case 53:
               this.requestScreen(6, 55, 1, false);
               break;
            case 20:
               this.requestScreen(6, 30, 2, false);
            }
            break;
         default:
            break;
         }
         return;

      case 5:
         if(action != 0) {
            return;
         }

         // When a tick held only a release or repeat, the replayed press slot still holds 998877;
         // this check keeps that from leaving the splash.
         if(key != 998877) {
            this.requestScreen(6, 20, 1, true);
         }
         return;
      case 6:
         if(action == 1) {
            return;
         }

         // secret key sequence typed on this screen
         if(menuId == 24 && key != 998877) {
            switch(key) {
            case 54:
               this.typedCode = this.typedCode + "6";
               break;
            case 55:
               this.typedCode = this.typedCode + "7";
               break;
            case 56:
               this.typedCode = this.typedCode + "8";
               break;
            default:
               this.typedCode = this.typedCode + "0";
            }

            // Once the digits 8776 appear anywhere in the typed text, the buffer is cleared, every
            // level is unlocked, entry 0 of levelScores is set and block 7 is saved.
            if(this.typedCode.indexOf("8776") >= 0) {
               this.typedCode = "";
               this.levelScreen.unlockAll(61);
               this.levelScreen.levelScores[0] = 1500000;
               this.levelScreen.saveData(7, false);
            }
         }

         switch(key) {
         case 15:
         case 17:
         case 50:
         case 56:
            menu.onKey(key);
            return;
         case 19:
         case 21:
         case 53:
            if(action != 0) {
               return;
            }

            // getMenuAction gives the child id at the highlighted row, or -1 when menuId has no
            // registered children; in that case the menu-specific code below handles the choice.
            // Child ids without a case here are opened as menus with option 1.
            if((target = this.getMenuAction(menuId, menu.getSelectedIndex())) != -1) {
               switch(target) {
               case 32:
                  this.requestScreen(7, 51, 1, true);
                  break;
               case 34:
                  this.requestScreen(3, 113, 1, false);
                  break;
               case 35:
                  this.requestScreen(3, 112, 1, false);
                  break;
               case 37:
                  // Toggles music and rewrites the highlighted row's label in place, since that
                  // text was built from the old state.
                  setMusicOn(!musicOn, menu.getSelectedIndex());
                  break;
               case 41:
                  this.requestScreen(14, 0, 1, false);
                  break;
               case 42:
                  this.requestScreen(6, 20, 1, false);
                  break;
               case 123:
                  this.levelScreen.lastInputTime = System.currentTimeMillis();
                  this.gameMode = 256;
                  selectedOption = 0;
                  this.requestScreen(7, 51, 1, true);
                  break;
               default:
                  this.requestScreen(6, target, 1, false);
               }
               return;
            }

            switch(menuId) {
            case 30:
               // Rows past the rating are disabled, and confirming on them does nothing.
               if(menu.getSelectedIndex() < this.levelScreen.getRating(2)) {
                  this.gameMode = 2;
                  selectedOption = menu.getSelectedIndex();
                  this.requestScreen(7, 51, 1, true);
               }
               return;
            case 31:
               // The value 4 remains only if the highlighted index is outside 0 to 2.
               this.gameMode = 4;
               switch(menu.getSelectedIndex()) {
               case 0:
                  this.gameMode = 12;
                  break;
               case 1:
                  this.gameMode = 20;
                  break;
               case 2:
                  this.gameMode = 36;
                  break;
               default:
                  break;
               }

               this.requestScreen(6, 137, 1, false);
               return;
            case 36:
               // Confirming here leaves with option 2, the only option for which onScreenLeave(36)
               // applies the highlighted language.
               switch(key) {
               case 19:
               case 21:
               case 53:
                  this.requestScreen(6, 33, 2, false);
                  break;
               default:
                  break;
               }
               return;
            case 137:
               if((selectedOption = menu.getSelectedIndex()) < this.levelScreen.getRating(4)) {
                  this.requestScreen(7, 51, 1, true);
               }
               return;
            case 139:
               // The high-score block is reloaded first so that the comparison uses the stored
               // table. The last entry of highScores is the lowest score.
               this.levelScreen.loadData(4, false);
               int lowestScore = Integer.parseInt(this.levelScreen.highScores[this.levelScreen.highScores.length - 1]);
               // A score above the lowest entry leads to name entry screen 140; otherwise the
               // high-score table 22 opens directly.
               if(this.score > lowestScore) {
                  this.requestScreen(140, 0, 1, false);
               } else {
                  this.requestScreen(6, 22, 1, false);
               }
               return;
            default:
               return;
            }
         case 20:
            if(action != 0) {
               return;
            }

            // Registered menus return to their parent with option 2, so the parent reopens on the
            // row of the menu just left. The language menu returns with option 1 instead, so
            // leaving it with the back key does not apply the highlighted language.
            if((target = this.getParentMenu(menuId)) != -1) {
               if(menuId == 36) {
                  this.requestScreen(6, 33, 1, false);
               } else {
                  this.requestScreen(6, target, 2, false);
               }
               return;
            }

            // Menus with no registered parent name their way back here.
            switch(menuId) {
            case 30:
               this.requestScreen(6, 20, 2, false);
               break;
            case 45:
               this.requestScreen(6, 44, 2, false);
               break;
            case 47:
               this.requestScreen(6, 46, 2, false);
               break;
            case 50:
               this.requestScreen(6, 49, 2, false);
               break;
            case 137:
               this.requestScreen(6, 31, 2, false);
               break;
            default:
               break;
            }
            return;
         default:
            return;
         }
      case 7:
         switch(menuId) {
         case 51:
            // While the level runs, pressing key 19 opens the pause menu 52. Every other press
            // goes to the level, and releases and repeats are dropped.
            if(this.levelScreen.isPlaying() && !this.levelScreen.levelEnded) {
               switch(key) {
               case 19:
                  if(action == 0) {
                     this.requestScreen(7, 52, 1, false);
                     return;
                  }
               }
            }

            if(action == 0) {
               this.levelScreen.onKeyPressed(key);
            }
            return;

         case 52:
            if(action == 1) {
               return;
            }

            switch(key) {
            case 15:
            case 17:
            case 50:
            case 56:
               menu.onKey(key);
               return;
            case 19:
            case 21:
            case 53:
               if(action != 0) {
                  return;
               }

               // The pause menu's rows map to the children of 90: 91 resumes, 92 restarts, 93
               // toggles music and 94 quits to the title menu.
               switch(this.getMenuAction(90, menu.getSelectedIndex())) {
               case 91:
                  if(!this.levelScreen.slideOut && !this.levelScreen.slideOut) {
                     // Resuming starts the slide-in and moves to menu 121. Its update keeps the
                     // level running until slideFinished, then asks for menu 51.
                     this.levelScreen.slideIn = true;
                     this.requestScreen(7, 121, 1, false);
                     return;
                  }
                  break;
               case 92:
                  // In multiplayer (mode bit 4) the restart begins again with the first player,
                  // and the idle timer restarts.
                  if((this.levelScreen.getMode() & 4) > 0) {
                     this.levelScreen.currentPlayer = 0;
                     this.levelScreen.lastInputTime = System.currentTimeMillis();
                  }

                  // The restart uses option 2, for which leaving menu 52 clears tutorial. Because
                  // the move is threaded, loadResources sees screen 0 and runs the full leave and
                  // enter path. Screen 7 is left, which saves in level mode, and entered again,
                  // which reloads the level.
                  this.requestScreen(7, 51, 2, true);
                  return;
               case 93:
                  setMusicOn(!musicOn, menu.getSelectedIndex());
                  return;
               case 94:
                  this.levelScreen.currentPlayer = 0;
                  this.levelScreen.tutorial = true;
                  // Quitting returns to the title menu with tutorial set again.
                  this.requestScreen(6, 20, 1, true);
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 8:
         if(action != 0) {
            return;
         }

         switch(key) {
         // Only key 19 closes the pause screen. It restores the saved screen, menu and track,
         // resumes music if enabled, and clears paused so a waiting loader thread can finish.
         case 19:
            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            screenState = this.savedScreenState;
            menuId = this.savedMenuId;
            currentTrack = this.savedTrack;
            if(musicOn) {
               playMusic(currentTrack);
            }
            this.setPaused(false);
            break;
         default:
            break;
         }
         return;
      default:
         break;
      }

   }

   /**
    * loadResources calls this with the new screen id and then the new menu id, both through this
    * one switch; a menu id of 0 matches no case.
    */
   private void onScreenEnter(int id) {
      switch(id) {
      case 1:
         // Start-up work for the loading screen: the host is prepared and configured with the
         // platform property, and the logo label that screen 0 paints with loadProgress is
         // created.
         this.host.prepare();

         try {
            this.host.configure(System.getProperty("microedition.platform"), false, false);
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.logo = new TextLabel(screenWidth >> 1, screenHeight >> 1, strings[19], 1, 1);
         this.logo.style = 1;
         this.logo.setAlignment(3);
         return;
      case 2:
         this.showMenu(36);
         return;
      case 3:
         return;
      case 4:
         // The fade screen shows image 1. update waits 3000 ms from lastTick, then runs a
         // one-second fade before the splash.
         this.loadingSprite = createSprite(1);
         this.progress = 0;
         this.progressRunning = false;
         this.lastTick = System.currentTimeMillis();
         return;
      case 5:
         if(musicOn) {
            playMusic(0);
         }

         this.splashLines = Menu.wrapText(strings[26], screenWidth, font);
         return;
      case 6:
         this.showMenu(nextMenu);
         menu.setMode(2);
         return;
      case 7:
         // Loads the level for the chosen mode and option, and prepares the pause menu 90 at a
         // narrower size ahead of time. The loadProgress steps keep the loading bar moving.
         this.levelScreen.load(this.gameMode, selectedOption);
         loadProgress += 4;
         menuX = screenWidth / 16;
         menu.setSize(screenWidth - 2 * menuX, pauseMenuHeight);
         this.showMenu(90);
         loadProgress += 2;
         // A new gameplay track is picked only when arriving from the menus. trackCounter is
         // raised before the modulo, so starting from 0 the games play track 1, then 2, then 0
         // again.
         if(musicOn && previousScreen == 6) {
            playMusic(++trackCounter % musicCount);
         }
         return;
      case 9:
         AppHost.exitRequested = true;
         return;
      case 20:
      case 21:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 29:
      case 30:
      case 31:
      case 33:
      case 36:
      case 40:
      case 43:
      case 44:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 55:
      case 124:
      case 125:
      case 126:
      case 137:
         // The highlight stored by the leave hook is applied after the menu is built. For menus
         // 30, 31 and 137, showMenu has already replaced selectedIndex.
         this.showMenu(nextMenu);
         menu.setSelectedIndex(this.selectedIndex);
         return;
      case 22:
         menu.setTitle(menuTitle(22), 1, font, menuStyle, 1);
         int rowWidth = menu.getContentWidth();
         // Width of the rank column as a share out of 100 of the row width. A 21-pixel rank in a
         // 210-pixel row gives 10, and the name item takes the remaining 90.
         int numberWidth = font.stringWidth("10_") * 100 / rowWidth;
         // highScores holds alternating name and score entries. Twenty rows show 10 entries, each
         // drawn as a name row followed by a score row.
         MenuRow[] rows = new MenuRow[20];

         // The loop fills rows 0 to 19 in pairs and reads highScores entries 0 to 19, so the table
         // needs at least twenty entries.
         for(int i = 0; i < rows.length - 1; i += 2) {
            MenuElement[] nameItems = new MenuElement[2];
            nameItems[0] = new MenuItem((i / 2 + 1) + ".", 1, font, menuStyle, numberWidth);
            nameItems[0].setAlignment(8);
            nameItems[1] = new MenuItem(this.levelScreen.highScores[i], 1, font, menuStyle, 100 - numberWidth);
            nameItems[1].setAlignment(4);
            rows[i] = new MenuRow(rowWidth, nameItems);
            MenuElement[] scoreItems = new MenuElement[1];
            scoreItems[0] = new MenuItem(this.levelScreen.highScores[i + 1], 1, font, menuStyle, 100);
            scoreItems[0].setAlignment(8);
            rows[i + 1] = new MenuRow(rowWidth, scoreItems);
         }

         menu.setRows(rows, 3);
         return;
      case 28:
         // Shows the value in record slot 3 after strings[1]; the page cannot be selected.
         menu.setText(strings[1] + ": " + loadRecord(3), menuTitle(28), 1, font, menuStyle, 68);
         menu.setSelectable(false);
         return;
      case 51:
         this.levelScreen.setPaused(false);
         return;
      case 52:
         this.levelScreen.setPaused(true);
         return;
      case 111:
         // Message pages 111 to 115 only wrap their string into lines for paint; handleKey and
         // onScreenLeave handle their answers.
         this.lines = Menu.wrapText(strings[23], screenWidth - 10, font);
         return;
      case 112:
         this.lines = Menu.wrapText(strings[36], screenWidth - 10, font);
         return;
      case 113:
         this.lines = Menu.wrapText(strings[38], screenWidth - 10, font);
         return;
      case 114:
         this.lines = Menu.wrapText(strings[22], screenWidth - 10, font);
         return;
      case 115:
         this.lines = Menu.wrapText(strings[36], screenWidth - 10, font);
         return;
      case 127:
         // Each item page passes a value for its bar plus the string indexes of its title and
         // text.
         showItemPage(47, 132, 112);
         return;
      case 128:
         showItemPage(44, 133, 113);
         return;
      case 129:
         showItemPage(48, 134, 114);
         return;
      case 130:
         showItemPage(52, 135, 115);
         return;
      case 131:
         showItemPage(43, 136, 116);
         return;
      case 132:
         showItemPage(53, 137, 117);
         return;
      case 133:
         showItemPage(49, 138, 118);
         return;
      case 134:
         showItemPage(51, 139, 119);
         return;
      case 135:
         showItemPage(45, 140, 120);
         return;
      case 136:
         showItemPage(46, 141, 121);
         return;
      case 140:
         MenuItem titleItem;
         (titleItem = new MenuItem(menuTitle(140), 1, font, menuStyle, 100)).setAlignment(1);
         titleItem.setSize(screenWidth, titleItem.getHeight());
         menu.setHeader(new MenuRow(screenWidth, new MenuItem[]{titleItem}));
         MenuItem emptyItem;
         (emptyItem = new MenuItem("", 1, font, menuStyle, 100)).setAlignment(1);
         menu.setRows(new MenuRow[]{new MenuRow(screenWidth, new MenuElement[]{emptyItem})}, 3);
         // Name entry for a new high score. The text entry is centred, unless the title's bottom
         // plus 2 lies below the centred top; then the entry starts just under the title.
         this.textEntry = new TextEntry(screenWidth, screenHeight / 2, 3, 2);
         this.textEntry.reset();
         this.textEntry.active = true;
         int entryTop = menu.getTitle().getY() + menu.getTitle().getHeight() + 2;
         if(entryTop > (screenHeight - this.textEntry.height) / 2) {
            this.textEntry.setPosition((screenWidth - this.textEntry.width) / 2, entryTop);
            return;
         }

         this.textEntry.setPosition((screenWidth - this.textEntry.width) / 2, (screenHeight - this.textEntry.height) / 2);
         return;
      default:
         break;
      }

   }

   /**
    * loadResources calls this with the old menu id and then the old screen id. menuId still names
    * the menu being left here, because changeScreen or run updates it only afterwards.
    */
   private void onScreenLeave(int id) {
      switch(id) {
      // Leaving the start-up screen builds what later screens share: the splash sprite, the level
      // screen, save data, the menu style, the menu tree and the single Menu object. Each
      // loadProgress step moves the loading bar, and run sets it to 100 when the hooks finish.
      case 1:
         loadProgress += 2;
         this.splashSprite = createSprite(0);
         loadProgress += 2;
         this.levelScreen = new LevelScreen();
         loadProgress += 2;
         // On first run, the save blocks are written out and then reset instead of read; otherwise
         // blocks 1 to 7 are loaded in order.
         if(this.noLanguageSaved) {
            this.unlockLevels();
            this.resetLevelStates();
         } else {
            this.levelScreen.loadData(1, false);
            ++loadProgress;
            this.levelScreen.loadData(2, false);
            ++loadProgress;
            this.levelScreen.loadData(3, false);
            loadProgress += 2;
            this.levelScreen.loadData(4, false);
            loadProgress += 2;
            this.levelScreen.loadData(5, false);
            loadProgress += 2;
            this.levelScreen.loadData(6, false);
            loadProgress += 2;
            this.levelScreen.loadData(7, false);
         }

         menuStyle = new MenuStyle(5, languageFontCode(), -1);
         this.menuChildren = new Hashtable();
         this.menuParents = new Hashtable();
         // Child order is row order. getMenuOptions builds the labels from it, and getMenuAction
         // turns a highlighted row back into the child id, so reordering a list changes both
         // together.
         this.registerMenu(20, new int[]{21, 22, 33, 23, 24, 34});
         this.registerMenu(21, new int[]{30, 31, 123});
         this.registerMenu(33, new int[]{35, 37, 36});
         this.registerMenu(23, new int[]{27, 125, 126});
         this.registerMenu(125, new int[]{25, 124, 26});
         this.registerMenu(126, new int[]{127, 128, 129, 130, 131, 132, 133, 134, 135, 136});
         this.registerMenu(90, new int[]{91, 92, 93, 94});
         this.registerMenu(40, new int[]{41, 42});
         this.registerMenu(43, new int[]{46, 49, 44, 48, 51});
         this.footerHeight = softKeys.getHeight() + softKeys.getHeight() / 2;
         menuX = 1;
         menuY = screenHeight / 10;
         menuBottom = screenHeight - this.footerHeight;
         menuY = layoutMenu(menuY, font.getHeight(), 10, 0, this.footerHeight, 5)[1];
         (menu = new Menu(screenWidth - 2 * menuX, menuBottom - menuY)).setRowSpacing(10);
         // Kept so menus 30, 31 and 137, which change the spacing, can restore it when left.
         this.menuMargin = menu.getRowSpacing();
         loadProgress += 2;
         layoutMenu(screenHeight / 2, font.getHeight(), 10, 1, this.footerHeight, 5);
         // Height used for the pause menu when gameplay screen 7 is entered; leaving screen 7
         // restores the normal size.
         pauseMenuHeight = screenHeight * 3 / 4;
         loadProgress += 2;
         return;
      case 2:
         this.applyLanguage(menu.getSelectedText());
         return;
      case 3:
         return;
      case 4:
         this.loadingSprite = null;
         releaseImage(1);
         return;
      case 5:
         releaseImage(0);
         this.splashSprite = null;
         return;
      case 6:
         return;
      case 7:
         menu.setSize(screenWidth - 2 * menuX, menuBottom - menuY);
         switch(this.levelScreen.getMode()) {
         case 2:
            this.levelScreen.saveData(1, false);
            break;
         default:
            break;
         }

         // In level mode (gameMode 2), progress, scores and unlocks are saved whenever play is
         // left.
         if(this.gameMode == 2) {
            this.levelScreen.saveData(7, false);
            this.levelScreen.saveData(3, false);
            this.levelScreen.saveData(1, false);
         }

         // Menu music starts again unless the next screen is gameplay again, as happens on a
         // restart.
         if(musicOn && nextScreen != 7) {
            playMusic(0);
         }
         return;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 33:
      case 36:
      case 43:
      case 44:
      case 46:
      case 48:
      case 49:
      case 55:
      case 124:
      case 125:
      case 126:
      case 127:
      case 128:
      case 129:
      case 130:
      case 131:
      case 132:
      case 133:
      case 134:
      case 135:
      case 136:
      case 137:
         // The language menu applies the highlighted language only when left with option 2. Menus
         // 30 and 31 store the highlighted row in selectedOption, and menus that changed the row
         // spacing set it back to menuMargin.
         if(id == 36) {
            if(nextOption == 2) {
               this.applyLanguage(menu.getSelectedText());
            }
         } else if(id != 21) {
            if(id != 30 && id != 31) {
               if(id == 137) {
                  menu.setRowSpacing(this.menuMargin);
               }
            } else {
               selectedOption = menu.getSelectedIndex();
               menu.setRowSpacing(this.menuMargin);
            }
         }

         // Going back (option 2) highlights the parent's row for the menu being left: leaving menu
         // 33 puts the highlight on row 2 of title menu 20. Any other move starts the next menu at
         // row 0.
         if(nextOption == 2) {
            this.selectedIndex = this.findOptionIndex(menuId);
            return;
         }

         this.selectedIndex = 0;
         return;
      case 52:
         // A restart from the pause menu leaves with option 2, which turns the tutorial off.
         if(nextOption == 2) {
            this.levelScreen.tutorial = false;
         }
         return;
      case 111:
         // Answer to the music question at start-up: confirming turns music on, and the other
         // answer turns it off.
         if(nextOption == 1) {
            musicOn = true;
            return;
         }

         musicOn = false;
         return;
      case 112:
         // Back in the options menu, the highlight goes to the row of 35; confirming rewrites and
         // resets all save blocks.
         this.selectedIndex = this.findOptionIndex(35);
         if(nextOption == 1) {
            this.unlockLevels();
            this.resetLevelStates();
         }
         return;
      case 113:
         this.selectedIndex = this.findOptionIndex(34);
         return;
      case 115:
         // Confirming writes blocks 1, 5, 7 and 3 with the true flag and reads them back in the
         // same order.
         if(nextOption == 1) {
            this.levelScreen.saveData(1, true);
            this.levelScreen.saveData(5, true);
            this.levelScreen.saveData(7, true);
            this.levelScreen.saveData(3, true);
            this.levelScreen.loadData(1, true);
            this.levelScreen.loadData(5, true);
            this.levelScreen.loadData(7, true);
            this.levelScreen.loadData(3, true);
         }
         return;
      case 140:
         // The typed name is taken from the entry before insertScore writes it into the table.
         enteredName = this.textEntry.text.toString();
         this.insertScore();
         return;
      default:
         break;
      }
   }

   /**
    * Runs for every transition between the leave and enter hooks. Going from menu 51 to menu 51
    * reloads the level for the same gameMode and option. The timeUp flag and the health values are
    * read before load replaces them.
    */
   private void onScreenChange(int id) {
      switch(id) {
      case 51:
         switch(nextMenu) {
         case 51:
            boolean timeUp = this.levelScreen.timeUp;
            int health = this.levelScreen.health;
            int targetHealth = this.levelScreen.targetHealth;
            this.levelScreen.load(this.gameMode, selectedOption);
            loadProgress += 4;
            this.levelScreen.saveData(1, false);
            // The track changes only when the time did not run out and, in level mode, health had
            // reached targetHealth.
            if(!timeUp && (this.gameMode != 2 || health >= targetHealth)) {
               playMusic(++trackCounter % musicCount);
            }
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   /**
    * Draws the current screen. Any exception is caught and printed, so a failed draw leaves the
    * frame incomplete without reaching the caller.
    */
   public final void paint(Graphics g) {
      try {
         switch(screenState) {
         case 0:
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.logo.setPosition(screenWidth >> 1, screenHeight >> 1);
            // Screen 0 is the loading screen used during threaded moves; the logo shows
            // loadProgress.
            this.logo.setProgress(loadProgress, null);
            this.logo.paint(g);
            g.setColor(0);
            break;
         case 1:
         case 10:
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;

         case 2:
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Shift binds weaker than minus, so this centres the menu: with width 240 and a
            // 200-pixel menu, x is 20. y is centred in the space above the footer.
            menu.setPosition(screenWidth - menu.getWidth() >> 1, screenHeight - menu.getHeight() - this.footerHeight >> 1);
            menu.paint(g);
            softKeys.setFrame(0);
            softKeys.setPosition(0, screenHeight - softKeys.getHeight());
            softKeys.paint(g);
            break;

         case 3:
            switch (menuId) {
               case 111:
               case 114:
                  g.setColor(16777215);
                  g.fillRect(0, 0, screenWidth, screenHeight);
                  g.setColor(0);
                  break;

               case 112:
               case 113:
               case 115:
                  g.setColor(16777215);
                  g.fillRect(0, 0, screenWidth, screenHeight);
                  g.setColor(0);
                  break;
               default:
                  break;
            }

            // lines was set by onScreenEnter for the current message page. Both soft keys are
            // drawn because these pages take two answers.
            for (int line = 0; line < this.lines.length; ++line) {
               drawText(g, this.lines[line], centerX, screenHeight / 3 + line * font.getHeight(), 17, 1);
            }

            softKeys.setFrame(0);
            softKeys.setPosition(0, screenHeight - softKeys.getHeight());
            softKeys.paint(g);
            softKeys.setFrame(1);
            softKeys.setPosition(screenWidth - softKeys.getWidth(), screenHeight - softKeys.getHeight());
            softKeys.paint(g);
            break;

         case 4:
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.loadingSprite.setFrame(0);
            this.loadingSprite.setPosition(screenWidth - this.loadingSprite.getWidth() >> 1, (screenHeight - this.loadingSprite.getHeight()) / 3);
            this.loadingSprite.paint(g);
            // white stripes grow over the logo as the fade progresses
            g.setColor(16777215);
            int stripeHeight = screenHeight / 20;

            for(int stripe = 0; stripe < 21; ++stripe) {
               // Twenty-one stripes of screenHeight / 20 cover the screen, each growing with
               // progress from 0 to 100. At screenHeight 320 and progress 50, each stripe is 8
               // pixels tall.
               g.fillRect(0, stripe * stripeHeight, screenWidth, stripeHeight * this.progress / 100);
            }
            break;

         case 5:
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.splashSprite.setPosition((screenWidth - this.splashSprite.getWidth()) / 2, (screenHeight - this.splashSprite.getHeight()) / 2);
            this.splashSprite.paint(g);
            // blinkOn flips every five updates, switching the text color.
            if(this.blinkOn) {
               g.setColor(-256);
            } else {
               g.setColor(0);
            }

            for(int line = 0; line < this.splashLines.length; ++line) {
               // Lines are stacked from the bottom, so the last one ends one pixel above the
               // screen edge.
               drawText(g, this.splashLines[line], screenWidth / 2, screenHeight - (this.splashLines.length - line) * font.getHeight() - 1, 17, 1);
            }

            break;

         case 6:
            // The level screen is drawn as the background behind every menu.
            this.levelScreen.paint(g);
            g.setColor(-9446398);
            menu.setPosition(menuX, menuY);
            menu.paint(g);
            switch(menuId) {
            case 20:
            case 21:
            case 23:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 36:
            case 40:
            case 43:
            case 44:
            case 46:
            case 49:
            case 55:
            case 125:
            case 126:
            case 137:
            case 139:
               softKeys.setPosition(0, screenHeight - softKeys.getHeight());
               softKeys.setFrame(0);
               softKeys.paint(g);
               break;
            default:
               break;
            }
            g.setFont(font);

            if (menuId == 137) {
               // Both labels sit four thirds of the title height below the title's top, inside the
               // space opened by the larger row spacing.
               int textY = menu.getTitle().getY() + (menu.getTitle().getHeight() << 2) / 3;
               g.setColor(0);
               g.drawString(strings[146], centerX, textY, 17);
            }

            if(menuId == 31) {
               int textY = menu.getTitle().getY() + (menu.getTitle().getHeight() << 2) / 3;
               g.setColor(0);
               g.drawString(strings[20], centerX, textY, 17);
            }

            // The second soft key is drawn on every menu except 20, 40 and 139; those return
            // instead.
            if(menuId != 20 && menuId != 40 && menuId != 139) {
               softKeys.setPosition(screenWidth - softKeys.getWidth(), screenHeight - softKeys.getHeight());
               softKeys.setFrame(2);
               softKeys.paint(g);
               break;
            }
            return;

         case 7:
            // Nothing is drawn here while paused; the pause screen 8 draws itself.
            if(!paused) {
               this.levelScreen.paint(g);
               switch (menuId) {
                  case 51:
                     if(this.levelScreen.isPlaying()) {
                        softKeys.setPosition(0, LevelScreen.screenHeight - softKeys.getHeight() - 1);
                        softKeys.setFrame(3);
                        softKeys.paint(g);
                        return;
                     }
                     break;
                  case 52:
                  case 121:
                  case 122:
                     this.levelScreen.paint(g);
                     menu.setPosition(menuX, menuY);
                     // Under theme 1, the labels are recolored for this paint only. The
                     // highlighted row gets one color and the others a second one, and all are set
                     // back to the first afterwards so later paints start from it.
                     if(LevelScreen.theme == 1) {
                        MenuRow[] rows = menu.getRows();

                        for(int row = 0; row < rows.length; ++row) {
                           if(menu.getSelectedIndex() == row) {
                              ((MenuItem)rows[row].getElement(0)).color = -16777216;
                           } else {
                              ((MenuItem)rows[row].getElement(0)).color = -1;
                           }
                        }

                        menu.paint(g);

                        for(int row = 0; row < rows.length; ++row) {
                           ((MenuItem)rows[row].getElement(0)).color = -16777216;
                        }
                     } else {
                        menu.paint(g);
                     }

                     softKeys.setPosition(0, LevelScreen.screenHeight - softKeys.getHeight() - 1);
                     softKeys.setFrame(0);
                     softKeys.paint(g);
                     break;
                  default:
                     break;
               }
               break;
            }
            return;

         case 8:
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.setFont(font);

            for(int line = 0; line < helpLines.length; ++line) {
               // Help lines are centred horizontally and start two thirds of the way down to the
               // screen centre.
               g.drawString(helpLines[line], centerX - (font.stringWidth(helpLines[line]) >> 1), line * font.getHeight() + (centerY << 1) / 3, 0);
            }

            softKeys.setFrame(0);
            softKeys.setPosition(1, screenHeight - softKeys.getHeight() - 1);
            softKeys.paint(g);
            break;

         case 9:
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;

         case 140:
            this.levelScreen.paint(g);
            menu.paint(g);
            g.setColor(16777215);
            g.drawRect(0, 0, screenWidth, screenHeight);
            this.textEntry.paint(g);
            break;
         default:
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Gameplay and name entry act on the press at once. On other screens only the latest press is
    * stored, and hasPendingKey makes update replay it.
    */
   public final void keyPressed(int key) {
      switch(screenState) {

      case 7:
         this.hasPendingKey = false;
         this.handleKey(key, 0);
         return;

      case 140:
         this.hasPendingKey = false;
         if(key == 19) {
            this.requestScreen(6, 22, 1, false);
            return;
         }

         if(key == 20 && this.textEntry.text.length() == 0) {
            this.requestScreen(6, 20, 1, false);
            return;
         }

         this.textEntry.keyPressed(key);
         return;
      default:
         this.hasPendingKey = true;
         pressedKey = key;
         return;
      }

   }

   /**
    * Same split as keyPressed, with releases passed to handleKey as action 1.
    */
   public final void keyReleased(int key) {
      switch(screenState) {

      case 7:
         this.hasPendingKey = false;
         this.handleKey(key, 1);
         return;

      case 140:
         this.hasPendingKey = false;
         this.textEntry.keyReleased(key);
         return;
      default:
         this.hasPendingKey = true;
         releasedKey = key;
         return;
      }

   }

   /**
    * Stores a repeat for the next update, which replays it as action 2.
    */
   public final void setPendingKey(int key) {
      this.hasPendingKey = true;
      repeatedKey = key;
   }

   /**
    * Reads each save block 1 to 7 with the true flag and writes it back at once, raising
    * loadProgress by 14 in all.
    */
   private void resetLevelStates() {
      this.levelScreen.loadData(1, true);
      this.levelScreen.saveData(1, false);
      ++loadProgress;
      this.levelScreen.loadData(2, true);
      this.levelScreen.saveData(2, false);
      ++loadProgress;
      this.levelScreen.loadData(3, true);
      this.levelScreen.saveData(3, false);
      loadProgress += 2;
      this.levelScreen.loadData(4, true);
      this.levelScreen.saveData(4, false);
      loadProgress += 2;
      this.levelScreen.loadData(5, true);
      this.levelScreen.saveData(5, false);
      loadProgress += 2;
      this.levelScreen.loadData(6, true);
      this.levelScreen.saveData(6, false);
      loadProgress += 2;
      this.levelScreen.loadData(7, true);
      this.levelScreen.saveData(7, false);
      loadProgress += 4;
   }

   /**
    * Saves the language, then writes each block 1 to 7 with the true flag; first-run start-up
    * calls this before resetLevelStates.
    */
   private void unlockLevels() {
      saveLanguage();
      this.levelScreen.saveData(1, true);
      ++loadProgress;
      this.levelScreen.saveData(2, true);
      ++loadProgress;
      this.levelScreen.saveData(3, true);
      loadProgress += 2;
      this.levelScreen.saveData(4, true);
      loadProgress += 2;
      this.levelScreen.saveData(5, true);
      loadProgress += 2;
      this.levelScreen.saveData(6, true);
      loadProgress += 2;
      this.levelScreen.saveData(7, true);
      loadProgress += 4;
   }

   /**
    * Slot 0 holds the language id as decimal text, which the constructor reads back with
    * loadRecordInt.
    */
   private static void saveLanguage() {
      saveRecord(String.valueOf(languageId), 0);
      ++loadProgress;
   }

   /**
    * The level is not paused while it is sliding, even when the game is.
    */
   private void setPaused(boolean value) {
      paused = value;
      if(this.levelScreen != null && !this.levelScreen.sliding) {
         this.levelScreen.setPaused(value);
      }

   }

   /**
    * name must be a key of languageIds. Only a real change reloads the strings, rebuilds menuStyle
    * for the new font code and saves the choice.
    */
   private void applyLanguage(String name) {
      int id;
      if((id = ((Integer)this.languageIds.get(name)).intValue()) != languageId) {
         languageId = id;
         this.loadStrings();
         menuStyle = new MenuStyle(5, languageFontCode(), -1);
         saveLanguage();
      }

   }

   /**
    * Sets the flag and rewrites the label of the given row of the current menu, if that row
    * exists. It then starts the menu track or stops the music.
    */
   private static void setMusicOn(boolean on, int row) {
      musicOn = on;
      String label = strings[3] + " " + (musicOn?strings[16]:strings[17]);
      if(row >= 0 && row < menu.getRows().length) {
         MenuRow menuRow = menu.getRow(row);
         if(0 < menuRow.getElements().length) {
            menuRow.getElement(0).setText(label);
         }
      }

      if(on) {
         playMusic(0);
      } else {
         playMusic(-1);
      }

   }

   /**
    * id must be registered; returns the titles of its children in registration order.
    */
   private String[] getMenuOptions(int id) {
      int[] children = (int[])this.menuChildren.get(new Integer(id));
      String[] titles = new String[children.length];

      for(int i = 0; i < children.length; ++i) {
         titles[i] = menuTitle(children[i]);
      }

      return titles;
   }

   /**
    * Returns -1 when id has no children; index must lie inside the child list.
    */
   private int getMenuAction(int id, int index) {
      int[] children;
      return (children = (int[])this.menuChildren.get(new Integer(id))) == null?-1:children[index];
   }

   private int getParentMenu(int id) {
      Integer parent;
      return (parent = (Integer)this.menuParents.get(new Integer(id))) == null?-1:parent.intValue();
   }

   /**
    * Row of id within its parent's children: 0 for a menu without a parent, and -1 if the parent's
    * list does not hold it.
    */
   private int findOptionIndex(int id) {
      int parent;
      if((parent = this.getParentMenu(id)) == -1) {
         return 0;
      } else {
         int[] children = (int[])this.menuChildren.get(new Integer(parent));
         for(int i = 0; i < children.length; ++i) {
            if(children[i] == id) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Replaces any earlier child list for id and points each child at id; a child listed under two
    * menus keeps the parent from the later call.
    */
   private void registerMenu(int id, int[] children) {
      Integer key = new Integer(id);
      if(this.menuChildren.containsKey(key)) {
         this.menuChildren.remove(key);
      }

      this.menuChildren.put(new Integer(id), children);

      for(int i = 0; i < children.length; ++i) {
         int child = children[i];
         Integer childKey = new Integer(child);
         if(this.menuParents.containsKey(childKey)) {
            this.menuParents.remove(childKey);
         }

         this.menuParents.put(new Integer(child), new Integer(id));
      }

   }

   /**
    * highScores holds name and score pairs, highest score first. The walk starts at the last pair
    * and moves up to the first pair with a greater score. Pairs below it move down one place,
    * dropping the last, and the new pair goes right after it. If no pair scores higher, the new
    * pair goes to the top.
    */
   private void insertScore() {
      int lowestScore = Integer.parseInt(this.levelScreen.highScores[this.levelScreen.highScores.length - 1]);

      if(this.score > lowestScore) {
         String[] table = this.levelScreen.highScores;

         // Example with scores 500, 300 and 100: a score of 200 stops at 300 and gives 500, 300,
         // 200. A score of 300 stops at 500, so the new entry lands above the older equal one. A
         // score of 600 reaches the top and gives 600, 500, 300.
         for(int pos = table.length - 2; pos >= 0; pos -= 2) {
            if(Integer.parseInt(table[pos + 1]) > this.score) {
               for(; Integer.parseInt(table[pos + 1]) == this.score; pos += 2) {
                  ;
               }

               for(int shift = table.length - 4; shift >= pos; shift -= 2) {
                  table[shift + 2] = table[shift];
                  table[shift + 3] = table[shift + 1];
               }

               if(pos != table.length) {
                  table[pos + 2] = enteredName;
                  table[pos + 3] = String.valueOf(this.score);
               }
               break;
            }

            if(pos == 0) {
               for(int shift = table.length - 4; shift >= pos; shift -= 2) {
                  table[shift + 2] = table[shift];
                  table[shift + 3] = table[shift + 1];
               }

               table[pos] = enteredName;
               table[pos + 1] = String.valueOf(this.score);
               break;
            }
         }

         this.levelScreen.highScores = table;
         this.levelScreen.saveData(4, false);
      }

   }

   /**
    * One game tick. Stored keys are replayed first. Then either the pending move or the per-screen
    * logic runs, never both in the same tick, and a stored player event opens the pause screen
    * last.
    */
   public final void update() {
      if(this.hasPendingKey) {
         // Each stored kind is replayed even when only one arrived; the others hold 998877.
         this.handleKey(pressedKey, 0);
         this.handleKey(releasedKey, 1);
         this.handleKey(repeatedKey, 2);
         pressedKey = 998877;
         releasedKey = 998877;
         repeatedKey = 998877;
      }

      if(this.transitionPending) {
         this.changeScreen(this.pendingScreen, this.pendingMenu, this.pendingOption, this.pendingThreaded);
      } else {
         switch(screenState) {
         case 1:
            // First run goes to the language screen; otherwise start-up goes to the music question
            // 111 with option 2. Both load through screen 0.
            if(this.noLanguageSaved) {
               this.changeScreen(2, 0, 1, true);
            } else {
               this.changeScreen(3, 111, 2, true);
            }
            break;
         case 4:
            if(this.progressRunning) {
               // After 3 seconds the fade runs for one more second, and the splash screen follows.
               // progress is the elapsed time in percent, so 450 ms gives 45.
               if(System.currentTimeMillis() - this.startTime > 1000L) {
                  this.changeScreen(5, 0, 1, false);
               } else {
                  this.progress = (int)((System.currentTimeMillis() - this.startTime) * 100L) / 1000;
               }
            } else if(System.currentTimeMillis() - this.lastTick > 3000L) {
               this.startTime = System.currentTimeMillis();
               this.progressRunning = true;
            }
            break;

         case 5:
            ++this.tickCount;
            if(this.tickCount >= 5) {
               this.tickCount = 0;
               this.blinkOn = !this.blinkOn;
            }
            break;
         case 6:
            this.levelScreen.update();
            break;
         case 7:
            if(!paused) {
               switch(menuId) {
               case 51:
                  this.levelScreen.update();
                  // A won level in mode 2 stores the total score and opens result page 139; other
                  // modes return to the title.
                  if(this.levelScreen.isLevelWon()) {
                     if(this.levelScreen.getMode() == 1) {
                        this.changeScreen(6, 20, 1, true);
                     } else if(this.levelScreen.getMode() == 2) {
                        this.score = this.levelScreen.getTotalScore();
                        this.changeScreen(6, 139, 1, false);
                     } else {
                        this.changeScreen(6, 20, 1, true);
                     }
                  } else if(this.levelScreen.isExitRequested()) {
                     // On exit, level-mode progress is saved. Mode 256 goes straight to the title;
                     // otherwise returnToMenu picks between the title and playing again. Playing
                     // again asks for menu 51 while already on 51, which loadResources turns into
                     // the onScreenChange reload.
                     if(this.gameMode == 2) {
                        this.levelScreen.saveData(1, false);
                        this.levelScreen.saveData(3, false);
                        this.levelScreen.saveData(7, false);
                     } else if(this.gameMode == 256) {
                        this.changeScreen(6, 20, 1, true);
                        break;
                     }

                     if(returnToMenu) {
                        this.changeScreen(6, 20, 1, true);
                     } else {
                        this.changeScreen(7, 51, 1, true);
                        if(!practiceWelcome) {
                           this.levelScreen.tutorial = false;
                        }
                     }
                  }
                  break;
               case 52:
                  this.levelScreen.update();
                  break;
               case 121:
                  if(!this.levelScreen.slideFinished) {
                     this.levelScreen.update();
                     break;
                  }

                  this.requestScreen(7, 51, 1, false);
                  break;
               default:
                  break;
               }
            }
            break;
         case 10:
            // The first screen change waits until lastTickTime becomes positive.
            if (lastTickTime > 0L) {
               this.changeScreen(1, 0, 1, false);
            }
            break;
         case 140:
            this.levelScreen.update();
            this.textEntry.update();
            break;
         default:
            break;
         }
      }

      // The player listener only sets a flag, so the pause itself happens here on the update path.
      if(playerEventPending) {
         this.pauseGame(8);
         playerEventPending = false;
      }
   }

   /**
    * Only records the move. A second call before the next update replaces the first, and pauseGame
    * drops it.
    */
   private void requestScreen(int screen, int newMenu, int option, boolean threaded) {
      this.transitionPending = true;
      this.pendingScreen = screen;
      this.pendingMenu = newMenu;
      this.pendingOption = option;
      this.pendingThreaded = threaded;
   }

   /**
    * The unthreaded path runs the hooks and then switches state on the calling thread. The
    * threaded path switches to loading screen 0 and lets run do the hooks and the final switch, so
    * menuId keeps the old menu until run ends.
    */
   private void changeScreen(int screen, int newMenu, int option, boolean threaded) {
      if(!threaded) {
         nextScreen = screen;
         previousScreen = screenState;
         nextMenu = newMenu;
         previousMenu = menuId;
         nextOption = option;
         this.loadResources();
         screenState = nextScreen;
         menuId = newMenu;
      } else {
         // load in the background while the loading screen is shown
         loadProgress = 0;
         // screenState is 0 while the hooks run, so loadResources sees a screen change on any
         // threaded move to a nonzero screen, unless the move is to the same menu. Going from
         // pause menu 52 to menu 51 therefore leaves and re-enters screen 7, which saves and
         // reloads the level.
         previousScreen = screenState;
         screenState = 0;
         nextScreen = screen;
         nextMenu = newMenu;
         previousMenu = menuId;
         nextOption = option;
         this.loaderThread = new Thread(this);
         this.loaderThread.start();
      }

      this.transitionPending = false;
   }

   /**
    * Reads /graph.raw: a count, then entries of a UTF name, a long length and the bytes. Each
    * entry whose name equals an imageNames entry plus ".png" is stored at that index. The hooks
    * run while imageData is filled, and the bytes are dropped before returning.
    */
   private void loadResources() {
      String path = "/graph.raw";
      imageData = new byte[imageNames.length][];

      try {
         InputStream input = path.getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(input);

         // Each entry's bytes are read until the array is full or the stream ends.
         for(int count = stream.readInt(); count > 0; --count) {
            String name = stream.readUTF();
            byte[] data = new byte[(int)stream.readLong()];
            int offset = 0;
            int read;

            do {
               read = input.read(data, offset, data.length - offset);
               offset += read;
            } while(read != -1 && offset < data.length);

            // An entry matching no name is read and discarded.
            for(int i = 0; i < imageNames.length; ++i) {
               if((imageNames[i] + ".png").equals(name)) {
                  imageData[i] = data;
               }
            }
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Hook order for the same menu: only the change hook runs. For the same screen: the old
      // menu is left, the change hook runs, and the new menu is entered. Otherwise: the old menu
      // and then the old screen are left, the change hook runs, and the new screen and then the
      // new menu are entered.
      if (menuId != 0 && menuId == nextMenu) {
         this.onScreenChange(previousMenu);
      } else if (screenState == nextScreen) {
         this.onScreenLeave(previousMenu);
         this.onScreenChange(previousMenu);
         this.onScreenEnter(nextMenu);
      } else {
         this.onScreenLeave(previousMenu);
         this.onScreenLeave(previousScreen);
         this.onScreenChange(previousScreen);
         this.onScreenEnter(nextScreen);
         this.onScreenEnter(nextMenu);
      }

      releaseImages();
   }

   /**
    * Body of the loader thread. It runs the hooks, fills the loading bar and holds it for 600 ms.
    * It then waits while paused, so a pause during loading is closed before the new screen is set.
    */
   public final void run() {
      try {
         this.loadResources();
      } catch (Exception e) {
         e.printStackTrace();
      }

      loadProgress = 100;

      try {
         Thread.sleep(600L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      while(paused) {
         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      screenState = nextScreen;
      menuId = nextMenu;
      this.loaderThread = null;
   }

   /**
    * Stores the screen, menu and track so key 19 on screen 8 can return to them. It stops music,
    * drops any pending move and pauses the level.
    */
   public final void pauseGame(int reason) {
      this.savedScreenState = screenState;
      this.savedMenuId = menuId;
      this.savedTrack = currentTrack;
      if(musicOn) {
         playMusic(-1);
      }

      this.transitionPending = false;
      screenState = 8;
      this.setPaused(true);
   }

   /**
    * Slot n is record id n + 1. A slot past the current record count is added as a new record,
    * which takes the next free id, so slots line up only when written in order from 0. On a record
    * store error, the store is closed and the value is lost.
    */
   public static void saveRecord(String value, int slot) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("RMS_DATA", true);
         int numRecords = store.getNumRecords();
         byte[] bytes = null;

         try {
            bytes = value.getBytes("UTF-8");
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }

         if(slot + 1 > numRecords) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(slot + 1, bytes, 0, bytes.length);
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException closeError) {
               closeError.printStackTrace();
            }
         }
      }

   }

   /**
    * Returns the text of slot n from record id n + 1, or null when the slot does not exist yet or
    * any error occurs. Opening with create set makes an empty store on first use.
    */
   public static String loadRecord(int slot) {
      String value = null;

      try {
         RecordStore store;
         if(slot + 1 <= (store = RecordStore.openRecordStore("RMS_DATA", true)).getNumRecords()) {
            byte[] record = store.getRecord(slot + 1);
            if(record != null) {
               value = new String(record, "UTF-8");
            }
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return value;
   }

   /**
    * Returns 0 for a missing slot or for text that is not a number.
    */
   public static int loadRecordInt(int slot) {
      String value;
      if((value = loadRecord(slot)) == null) {
         return 0;
      } else {
         try {
            return Integer.parseInt(value);
         } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
         }
      }
   }

   /**
    * Fills ten horizontal bands whose color steps from fromColor toward toColor in tenths.
    * Positions use fixed point with 10 fractional bits, and each band is drawn one pixel taller so
    * rounding leaves no gaps.
    */
   public static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int stepCount, int offset, boolean vertical) {
      int fromRed = fromColor >> 16 & 255;
      int fromGreen = fromColor >> 8 & 255;
      int fromBlue = fromColor & 255;
      int toRed = toColor >> 16 & 255;
      int toGreen = toColor >> 8 & 255;
      int toBlue = toColor & 255;
      // fixed point with 10 fractional bits, ten bands
      int position = y << 10;
      // For height 100 the step is 10 pixels. For a channel going from 0 to 255, band 5 gets 5 *
      // 255 * 1024 / 10240 = 127.
      int step = (height << 10) / 10;

      for(int band = 0; band < 10; ++band) {
         g.setColor(fromRed + (band * (toRed - fromRed) << 10) / 10240, fromGreen + (band * (toGreen - fromGreen) << 10) / 10240, fromBlue + (band * (toBlue - fromBlue) << 10) / 10240);
         g.fillRect(0, position >> 10, width, (step >> 10) + 1);
         position += step;
      }

   }

   /**
    * Draws text in the shared font, centred horizontally at x with y as its top.
    */
   private static void drawText(Graphics g, String text, int x, int y, int anchor, int style) {
      g.setFont(font);
      g.drawString(text, x, y, 17);
   }

   /**
    * Reads an int count, then that many UTF strings; stream errors reach the caller as
    * IOException.
    */
   private static String[] loadStringTable(String path) throws IOException {
      InputStream input = path.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(input);
      int count = stream.readInt();
      String[] table = new String[count];

      for(int i = 0; i < count; ++i) {
         table[i] = stream.readUTF();
      }

      stream.close();
      return table;
   }

   /**
    * Marks index for loading when it lies inside imageNames.
    */
   public static void require(boolean[] flags, int index) {
      if(index < imageNames.length) {
         flags[index] = true;
      }

   }

   /**
    * Preloads images through ResourceCache: all of them when selection is null, otherwise only the
    * flagged ones. It moves loadProgress up to 80. With the five-entry imageCounts table set in
    * the static block, the second loop runs; with 100 names, loadProgress reaches 40 after the
    * 50th.
    */
   public static void loadImages(int group, boolean[] selection) {
      if(7 < imageCounts.length) {
         int first = 0;

         for(int i = 0; i <= 7; ++i) {
            first += imageCounts[i];
         }

         for(int i = first; i < first + imageCounts[7]; ++i) {
            if(selection == null) {
               ResourceCache.preload(imageNames[i]);
            } else if(selection[i - first]) {
               ResourceCache.preload(imageNames[i]);
            }

            loadProgress = (i - first + 1) * 80 / imageCounts[7];
         }
         return;
      }

      for(int i = 0; i < imageNames.length; ++i) {
         if(selection == null) {
            ResourceCache.preload(imageNames[i]);
         } else if(selection[i]) {
            ResourceCache.preload(imageNames[i]);
         }

         loadProgress = (i + 1) * 80 / imageNames.length;
      }

   }

   /**
    * Clears the image bytes; loadResources allocates a new array on each call.
    */
   private static void releaseImages() {
      for(int i = 0; i < imageData.length; ++i) {
         imageData[i] = null;
      }
      imageData = null;
   }

   /**
    * Stops and frees the old player unless currentTrack is already -1. A track of -1 keeps music
    * stopped. Any other value records the track and, if music is on, plays musicTracks[track] at
    * the current volume, looping without end. AppHost.game is registered as listener, so device
    * events reach playerUpdate.
    */
   public static void playMusic(int track) {
      try {
         if(currentTrack != -1) {
            try {
               if(musicPlayer != null) {
                  musicPlayer.stop();
                  musicPlayer.deallocate();
                  musicPlayer.close();
                  musicPlayer = null;
                  System.gc();
                  Thread.yield();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         if(track == -1) {
            currentTrack = -1;
         } else {
            Thread.sleep(50L);
            // The track is recorded even with music off, so pauseGame saves and later restores the
            // right one.
            currentTrack = track;
            if(musicOn) {
               try {
                  InputStream input = musicTracks.getClass().getResourceAsStream(musicTracks[track]);

                  musicPlayer = Manager.createPlayer(input, "audio/midi");
                  musicPlayer.addPlayerListener(AppHost.game);
                  musicPlayer.realize();
                  musicPlayer.prefetch();
                  musicPlayer.setLoopCount(-1);
                  VolumeControl control = (VolumeControl)musicPlayer.getControl("VolumeControl");
                  control.setLevel(volume);
                  musicPlayer.start();
               } catch (MediaException e) {
                  e.printStackTrace();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }

         musicBusy = false;
      } catch (InterruptedException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Runs on the player's event thread. Losing and regaining the device both only raise
    * playerEventPending, and update then opens the pause screen.
    */
   public final void playerUpdate(Player player, String event, Object data) {
      if(event == PlayerListener.STOPPED) {
         return;
      }

      try {
         if(event == PlayerListener.DEVICE_UNAVAILABLE) {
            playerEventPending = true;
         }

         if(event == PlayerListener.DEVICE_AVAILABLE) {
            playerEventPending = true;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Vibrates for duration through the display only when enabled; errors are printed and dropped.
    */
   public static void vibrate(int duration) {
      try {
         if(vibrationEnabled) {
            Main.display.vibrate(duration);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Loads /strings_<code>.mas for languageId and puts Main.version in place of "[Ver]" in string
    * 34. It then rewraps the help text, refreshes the logo text and passes the language to
    * TextEntry. A failure while reading the file leaves the previous table in place.
    */
   private void loadStrings() {
      try {
         strings = loadStringTable("/strings_" + this.languageCodes.get(new Integer(languageId)) + ".mas");
         strings[34] = replaceText(strings[34], "[Ver]", Main.version);
         helpLines = Menu.wrapText(strings[98], screenWidth - 10, font);
         if(this.logo != null) {
            this.logo.setProgress(0, strings[19]);
         }

         TextEntry.setLanguage(languageId);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Cuts the image into frames of the size listed for index and sets the reference pixel to the
    * frame centre.
    */
   public static Sprite createSprite(int index) {
      Sprite sprite;
      (sprite = new Sprite(ResourceCache.getImage(imageNames[index]), imageSizes[index][0], imageSizes[index][1])).setRefPixelPosition(sprite.getWidth() / 2, sprite.getHeight() / 2);
      return sprite;
   }

   private static void releaseImage(int index) {
      ResourceCache.release(imageNames[index]);
   }

   /**
    * Replaces only the first occurrence; text without the placeholder is returned unchanged.
    * "Score XXX" with 1200 gives "Score 1200".
    */
   public static String replaceText(String text, String placeholder, String replacement) {
      int index = text.indexOf(placeholder);
      StringBuffer buffer = new StringBuffer(text);
      if(index != -1) {
         buffer.delete(index, index + placeholder.length());
         buffer.insert(index, replacement);
      }

      return buffer.toString();
   }

   /**
    * Maps a character code to an index for the current language; pairs of codes often share one
    * index. It returns -1 when the code is not listed or the language has no table.
    */
   public static int getKeyIndex(int character) {
      switch(languageId) {
      case 1:
         switch(character) {
         case 171:
            return 1;
         case 176:
            return 4;
         case 187:
            return 3;
         case 196:
         case 228:
            return 7;
         case 201:
         case 233:
            return 5;
         case 214:
         case 246:
            return 0;
         case 220:
         case 252:
            return 6;
         case 223:
            return 2;
         default:
            return -1;
         }
      case 4:
         switch(character) {
         case 171:
            return 2;
         case 187:
            return 4;
         case 192:
         case 224:
            return 8;
         case 193:
         case 225:
            return 7;
         case 200:
         case 232:
            return 0;
         case 201:
         case 233:
            return 9;
         case 204:
         case 236:
            return 5;
         case 205:
         case 237:
            return 6;
         case 210:
         case 242:
            return 1;
         case 211:
         case 243:
            return 10;
         case 217:
         case 249:
            return 11;
         case 218:
         case 250:
            return 3;
         default:
            return -1;
         }
      case 5:
         switch(character) {
         case 161:
            return 5;
         case 171:
            return 0;
         case 187:
            return 3;
         case 191:
            return 4;
         case 193:
         case 225:
            return 7;
         case 201:
         case 233:
            return 9;
         case 205:
         case 237:
            return 6;
         case 209:
         case 241:
            return 2;
         case 211:
         case 243:
            return 10;
         case 218:
         case 250:
            return 1;
         case 220:
         case 252:
            return 8;
         default:
            return -1;
         }
      case 9:
         switch(character) {
         case 171:
            return 2;
         case 187:
            return 5;
         case 192:
         case 224:
            return 13;
         case 194:
         case 226:
            return 10;
         case 198:
         case 230:
            return 4;
         case 199:
         case 231:
            return 3;
         case 200:
         case 232:
            return 0;
         case 201:
         case 233:
            return 6;
         case 202:
         case 234:
            return 16;
         case 203:
         case 235:
            return 8;
         case 206:
         case 238:
            return 7;
         case 207:
         case 239:
            return 1;
         case 212:
         case 244:
            return 12;
         case 217:
         case 249:
            return 15;
         case 219:
         case 251:
            return 11;
         case 220:
         case 252:
            return 14;
         case 338:
         case 339:
            return 9;
         default:
            return -1;
         }
      default:
         return -1;
      }
   }

   static {
      // musicCount matches the three entries of musicTracks. languageId stays 0 until the
      // constructor sets it.
      musicCount = 3;
      trackCounter = 0;
      currentTrack = 0;
      enteredName = null;
      languageId = 0;
      imageCounts = new int[]{0, 2, 0, 105, 0};
      // Each name ends with its frame size, and imageSizes repeats that size at the same index, so
      // both arrays must change together. Index 0 is the splash, 1 the image on the fade screen,
      // and 37 the soft key strip.
      imageNames = new String[]{"s_splash_90x105", "s_logo_100x83", "g_lopez1_43x44", "g_lopez2_43x44", "g_lovepotionfx_35x28", "g_font_9x9", "g_lopez3c_40x31", "g_fight_37x42", "g_girl4_26x32", "g_girl3_26x32", "g_girl2_26x32", "g_girl1_26x32", "g_girl0_26x32", "g_floor4el1_82x49", "g_floor3el1_82x49", "g_floor2el1_82x49", "g_floor1el1_82x49", "g_floor0el1_82x49", "g_kiss_32x31", "g_pickfx_29x32", "g_lopez3a_66x28", "g_immunityfx_40x40", "g_lopez3b_66x5", "g_floor4_88x32", "g_floor3_88x32", "g_floor2_88x32", "g_floor1_88x32", "g_floor0_88x32", "g_arrows_24x24", "g_upbar_140x15", "g_floor4el2_67x31", "g_roof4_100x20", "g_roof3_100x20", "g_roof2_100x20", "g_roof1_100x20", "g_roof0_100x20", "g_floor0el2_53x33", "g_icons_20x18", "g_fontfr_9x9", "g_progresfull_23x18", "g_cat_20x20", "g_kiss2_35x31", "g_interjection_31x35", "g_tut9_28x35", "g_tut8_28x35", "g_tut7_28x35", "g_tut6_28x35", "g_tut5_28x35", "g_tut4_28x35", "g_tut3_28x35", "g_tut1_28x35", "g_tut12_28x35", "g_tut11_28x35", "g_tut10_28x35", "g_fontit_9x9", "g_fontde_9x9", "g_floor1el2_37x25", "g_fontes_9x9", "g_awning2_28x30", "g_awning1_28x30", "g_awning0_28x30", "g_window5c_26x32", "g_window5b_26x32", "g_window5a_26x32", "g_window4c_26x32", "g_window4b_26x32", "g_window4a_26x32", "g_window3c_26x32", "g_window3b_26x32", "g_window3a_26x32", "g_window2c_26x32", "g_window2b_26x32", "g_window2a_26x32", "g_window1c_26x32", "g_window1b_26x32", "g_window1a_26x32", "g_key3img_18x15", "g_key1img_17x15", "g_key2img_18x14", "g_bang2_35x21", "g_dog_15x23", "g_roof1el_24x24", "g_bang1_30x19", "g_immunity_22x23", "g_bully_19x26", "g_roof0el_21x21", "g_floor2el2_15x29", "g_turbo_20x20", "g_jackpot_20x20", "g_roof3el_20x19", "g_balcony_25x15", "g_progress1_22x16", "g_heart_19x15", "g_lovepotion_16x17", "g_roof4el_14x18", "g_progress2_18x1", "g_strz_7x5", "g_wallr5_2x32", "g_wallr4_2x32", "g_wallr3_2x32", "g_wallr2_2x32", "g_wallr1_2x32", "g_walll5_2x32", "g_walll4_2x32", "g_walll3_2x32", "g_walll2_2x32", "g_walll1_2x32"};
      imageSizes = new int[][]{{90, 105}, {100, 83}, {43, 44}, {43, 44}, {35, 28}, {9, 9}, {40, 31}, {37, 42}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {82, 49}, {82, 49}, {82, 49}, {82, 49}, {82, 49}, {32, 31}, {29, 32}, {66, 28}, {40, 40}, {66, 5}, {88, 32}, {88, 32}, {88, 32}, {88, 32}, {88, 32}, {24, 24}, {140, 15}, {67, 31}, {100, 20}, {100, 20}, {100, 20}, {100, 20}, {100, 20}, {53, 33}, {20, 18}, {9, 9}, {23, 18}, {20, 20}, {35, 31}, {31, 35}, {28, 35}, {28, 35}, {28, 35}, {28, 35}, {28, 35}, {28, 35}, {28, 35}, {28, 35}, {28, 35}, {28, 35}, {28, 35}, {9, 9}, {9, 9}, {37, 25}, {9, 9}, {28, 30}, {28, 30}, {28, 30}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {26, 32}, {18, 15}, {17, 15}, {18, 14}, {35, 21}, {15, 23}, {24, 24}, {30, 19}, {22, 23}, {19, 26}, {21, 21}, {15, 29}, {20, 20}, {20, 20}, {20, 19}, {25, 15}, {22, 16}, {19, 15}, {16, 17}, {14, 18}, {18, 1}, {7, 5}, {2, 32}, {2, 32}, {2, 32}, {2, 32}, {2, 32}, {2, 32}, {2, 32}, {2, 32}, {2, 32}, {2, 32}};
   }
}
