import javax.microedition.lcdui.Graphics;

/**
 * state: 1 logo, 2 loading screen, 3 menu, 4 in game, 5 exit requested. render draws only states 1
 * and 2.
 */
public final class MainCanvas extends GameScene {
  /**
   * language indexes this array, so its order must match the option order in chooseLanguage and
   * showOptions.
   */
  public static final String[] languageFiles = {
      "sp.str", "en.str", "fr.str" };
  public SpriteSheet logo;
  public static SpriteSheet cover;
  public static SpriteSheet girl;
  public static SpriteSheet menu;

  private Stopwatch timer;
  private int indexLogo = 0;
  private int colorFondo = 0;
  public int state;
  public MenuScreen menuList;
  byte language;
  boolean sound;
  HighScores settings;
  

  public MainCanvas() {
  }

  public final void run() throws Exception {
    int i = 0;
    this.timer = new Stopwatch();
    this.state = 0;
    this.loadLogo();
    this.settings = new HighScores();

    // Set the class as active.
    active = true;

    // Start the display showing the logo.
    this.state = 1;
    this.colorFondo = 0xFFFFFF;

    // Show the logo.
    for (i = 0; i < this.logo.getFrameCount(); i++) {
      this.timer.start();
      indexLogo = i;
      repaint();
      // waitFor counts from start(), so each frame stays 2500 ms in total, drawing time included.
      this.timer.waitFor(2500);
    }

    // Load the rest of resources.
    this.timer.start();
    this.state = 2;
    repaint();
    this.loadImages();
    // The loading screen stays at least 4000 ms; time spent in loadImages counts toward it.
    this.timer.waitFor(4000);

    // Show menu.
    this.timer = null;
    
    this.state = 3;

    // Detenemos la clase.
    active = false;
    
    // Load data.
    if (HighScores.isFirstRun()) {
      HighScores.load();
      // chooseLanguage loads the strings on first run.
      this.chooseLanguage();
    } else {
      HighScores.load();
      // The stored language must be 0 to 2 to index languageFiles.
      this.language = HighScores.getLanguage();
      BitmapFont.loadStrings(languageFiles[this.language]);
      this.sound = HighScores.isSoundOn();
    }

    // Asked on every start, after the language strings are loaded, since its options use them.
    this.chooseMusic();

    GameUtil.playMusic("menu", true);

    // Show main menu.
    while (this.state != 5) {
      // Only showConfirm sets state 5, either from the menu or after a game ending with result 4.
      this.showMainMenu();
    }

    // Hide logo.
    this.timer = new Stopwatch();
    this.timer.start();
    indexLogo = this.logo.getFrameCount() - 1;
    // Show the last logo frame.
    this.state = 1;
    // State 1 is needed for render to draw the last logo frame during the final 1000 ms.
    active = true;
    repaint();
    this.timer.waitFor(1000);
    HighScores.setLanguage(language);
    // save is called only here, on leaving the menu loop.
    HighScores.save();

    // Stop the music.
    GameUtil.stopMusic();
  }

  /*
   Load the logo SpriteSheet and the default texts.
   The logo must be shown before the rest of resources are loaded.
   */
  public final void loadLogo() throws Exception {
    // Select bitmap fonts to use and load texts of the logo.
    BitmapFont.loadFont("fs");
    BitmapFont.selectFont("fs");
    // The first language file is loaded before the player's language is known, so the loading
    // screen text exists.
    BitmapFont.loadStrings(languageFiles[0]);
    this.logo = new SpriteSheet("logo.ibs");
  }

  /*
   Load all game resources.
   */
  public final void loadImages() throws Exception {
    // Select bitmap fonts to use.

    BitmapFont.loadFont("fb");
    BitmapFont.selectFont("fb");
    this.cover = new SpriteSheet("cover");
    this.menu = new SpriteSheet("menu.ibs");
    this.girl = new SpriteSheet("girlBig.ibs");
  }

  /*
   Display the options for the user to choose the language
   of the game.
   */
  public final void chooseLanguage() throws Exception {
    this.state = 3;
    this.menuList = new MenuScreen(2);
    this.menuList.setOptions(new String[] {
                             "Castellano >>", "<< English >>", "<< Français" });
    menuList.setText("Elige idioma.~Select languaje.~Choisissez votre langue.");
    

    menuList.enter();
    // Selection 0 to 2 maps to languageFiles.
    this.language = (byte) menuList.getSelected();
    menuList = null;
    
    BitmapFont.loadStrings(languageFiles[this.language]);
    HighScores.setLanguage(this.language);
  }

  /*
   Ask the player whether the game is played with sound.
   */
  public final void chooseMusic() throws Exception {
    int response;

    this.state = 3;
    this.menuList = new MenuScreen(2);
    this.menuList.setOptions(new String[] {
    		
                             new StringBuffer().append(BitmapFont.getString(
            9)).append(" >>").toString(),
                             new StringBuffer().append("<< ").append(
            BitmapFont.getString(10)).toString()});

    menuList.setText(BitmapFont.getString(16));
    

    menuList.enter();
    response = menuList.getSelected();
    menuList = null;

    // Option 0 (string 9) turns sound on.
    this.sound = response == 0;
    GameUtil.setSoundEnabled(this.sound);
    HighScores.setSoundOn(this.sound);
  }

  /*
   This method is executed cyclically to display the main menu options.
   */
  public final void showMainMenu() throws Exception {
    int response;

    this.state = 3;
    this.menuList = new MenuScreen(1);
    this.menuList.setOptions(new String[] {
                             BitmapFont.getString(0),
                             BitmapFont.getString(1), BitmapFont.getString(2),
                             BitmapFont.getString(3), BitmapFont.getString(4),
                             BitmapFont.getString(5), BitmapFont.getString(6)});
    menuList.enter();
    response = menuList.getSelected();
    menuList = null;

    // Cases follow the option order above (strings 0 to 6).
    switch (response) {
      case 0:
        this.playGame();
        break;

      case 1:
        this.showHighScores();
        break;

      case 2:
        this.showOptions();
        break;

      case 3:
        this.chooseEffects();
        break;

      case 4:
        this.showInstructions();
        break;

      case 5:
        this.showAbout();
        break;

      case 6:
        this.showConfirm();
        break;
    }
  }

  /*
   Show the game intro, then create and display a new GameScreen2.
   After leaving the game it shows the results and checks if player has
   managed to enter the ranking. If so, the player's name is asked and
   the score is added.
   */
  public final void playGame() throws Exception {
    int myScore = 0;
    int resultado;
    String temp = null;
    boolean entro = false;
    String nombre = null;
    GameScreen2 game = null;

    // Menu to select the players.
    this.state = 3;
    this.menuList = new MenuScreen(0);
    this.menuList.setText(BitmapFont.getString(23));
    this.menuList.setOptions(new String[] {BitmapFont.getString(12)});

    menuList.enter();
    this.menuList = null;

    // Start the game.
    this.state = 4;
    myScore = 0;

    // GameScreen sound and change.
    GameUtil.playMusic("game", true);
    game = new GameScreen2(0,false);
    game.enter();
    GameUtil.playMusic("menu", true);
    myScore = game.getScore();
    resultado = game.result;

    // Result 4 asks whether to leave the game.
    if (resultado == 4) {
      // Result 4 goes straight to the quit prompt; score and ranking are skipped.
      this.showConfirm();
      return;
    }

    temp = BitmapFont.getString(24);

    // Results 2 and 3 add no outcome line; 0 adds string 25, and any other value adds string 26.
    if ( (resultado != 2) && (resultado != 3)) {
      temp = new StringBuffer().append(temp).append(BitmapFont.getString( (
          resultado == 0) ? 25 : 26)).toString();
    }

    // Set if the player is entered into ranking.
    temp = new StringBuffer().append(temp).append(BitmapFont.getString(27)).
        append(myScore).append(BitmapFont.getString(28)).toString();
    // rankOf gives -1 when the score does not enter the ranking.
    entro = HighScores.rankOf(myScore) > -1;
    temp = new StringBuffer().append(temp).append(BitmapFont.getString(
        entro ? 29 : 30)).toString();

    // Show final results screen.
    this.menuList = new MenuScreen(0);
    this.menuList.setText(temp);
    this.menuList.setOptions(new String[] {BitmapFont.getString(12)});

    menuList.enter();
    this.menuList = null;

    // If necessary, ask the player his nickname.
    if (entro) {
      menuList = new MenuScreen(3);
      this.menuList.setText(BitmapFont.getString(20));

      menuList.enter();
      nombre = this.menuList.getPinText();
      this.menuList = null;

      // Add score to ranking.
      HighScores.addScore(nombre, myScore);
    }
  }

  /*
   View list of high scores.
   */
  public final void showHighScores() throws Exception {
    int arrayIndex = 0;
    String temp = "";
    String[] keys = HighScores.getNames();
    int[] values = HighScores.getScores();

    // A zero score ends the list, so zero entries act as empty slots. values must be at least as
    // long as keys up to that point.
    while ( (arrayIndex < keys.length) && (values[arrayIndex] != 0)) {
      temp = new StringBuffer().append(temp).append(keys[arrayIndex]).append(
          " ").
          append(String.valueOf(values[arrayIndex])).append("~").toString();

      arrayIndex++;
    }

    this.state = 3;
    this.menuList = new MenuScreen(0);
    this.menuList.setText(new StringBuffer()
    		
                          .append(BitmapFont.getString(17)).append(temp).
                          toString());
    this.menuList.setOptions(new String[] {BitmapFont.getString(11)});

    menuList.enter();
    this.menuList = null;
  }

  /*
   Let the player choose the language.
   */
  public final void showOptions() throws Exception {
    this.state = 3;
    this.menuList = new MenuScreen(0);
    this.menuList.setText(BitmapFont.getString(15));
    this.menuList.setOptions(new String[] {
                             BitmapFont.getString(13), BitmapFont.getString(14),
                             BitmapFont.getString(33)});

    menuList.enter();
    // Options 13, 14 and 33 must stay in languageFiles order.
    this.language = (byte) this.menuList.getSelected();
    this.menuList = null;

    BitmapFont.loadStrings(this.languageFiles[this.language]);
    HighScores.setLanguage(this.language);
  }

  /*
   Choose whether the game has accompanying sound effects.
   */
  public final void chooseEffects() throws Exception {
    int response;

    this.state = 3;
    this.menuList = new MenuScreen(0);
    this.menuList.setText(BitmapFont.getString(16));
    this.menuList.setOptions(new String[] {
                             BitmapFont.getString(7), BitmapFont.getString(8)});

    menuList.enter();
    response = this.menuList.getSelected();
    this.menuList = null;

    this.sound = (response == 0);
    GameUtil.setSoundEnabled(this.sound);
    // Music is restarted after the setting changes so the menu tune follows it.
    GameUtil.playMusic("menu", true);
    HighScores.setSoundOn(this.sound);
  }

  /*
   Display instructions.
   */
  public final void showInstructions() throws Exception {

    this.state = 3;
    this.menuList = new MenuScreen(0);
    this.menuList.setText(BitmapFont.getString(18));
    this.menuList.setOptions(new String[] {BitmapFont.getString(11)});

    menuList.enter();
    this.menuList = null;
  }

  /*
   Show the about screen with the MIDlet version.
   */
  public final void showAbout() throws Exception {
    this.state = 3;
    this.menuList = new MenuScreen(0);

    String text = new StringBuffer().append(BitmapFont.getString(19)).append(
        " ").
        append(AppLink.app.getAppProperty("MIDlet-Version")).
        append("~").append(BitmapFont.getString(34)).toString();

    this.menuList.setText(text);

    this.menuList.setOptions(new String[] {BitmapFont.getString(11)});

    menuList.enter();
    this.menuList = null;
  }

  /*
   Show a screen asking if player finish the game.
   */
  public final void showConfirm() throws Exception {
    int response;

    this.state = 3;
    this.menuList = new MenuScreen(0);

    this.menuList.setText(BitmapFont.getString(21));

    this.menuList.setOptions(new String[] {
                             BitmapFont.getString(7), BitmapFont.getString(8)});

    menuList.enter();
    response = this.menuList.getSelected();
    this.menuList = null;

    // Option 0 (string 7) confirms; any other answer returns to the menu.
    if (response == 0) {
      this.state = 5;
    }
  }

  /*
   Graphic rendering.
   */
  public final void render(Graphics g, boolean needRedraw) {
    switch (this.state) {
      case 1:
        g.setColor(this.colorFondo);

        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        this.logo.draw(g, indexLogo, GameScreen.centerX, GameScreen.centerY,
                       Graphics.HCENTER | Graphics.VCENTER, 0);
        break;

      case 2:
        g.setColor(0x99CCFF);

        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        g.setColor(0);

        // Black rounded box inset 4 px, then a white box 1 px further in, leaving a 1 px black
        // border. Example with width 128: black is 120 wide at x 4, white 118 wide at x 5.
        g.fillRoundRect(4, 2, GameScreen.screenWidth - 8, GameScreen.screenHeight - 4, 4, 4);

        g.setColor(0xFFFFFF);

        g.fillRoundRect(5, 3, (GameScreen.screenWidth - 8) - 2,
                        (GameScreen.screenHeight - 4) - 2, 4, 4);
        BitmapFont.selectFont("fs");
        BitmapFont.drawText(g, GameScreen.centerX, GameScreen.centerY,
                            Graphics.HCENTER | Graphics.VCENTER,
                            BitmapFont.wrapText(BitmapFont.getString(31),
                            GameScreen.screenWidth - 16));
        break;
    }
  }

  /*
   Manage the keys.
   */
  public final void onKeyPressed(int keyCode, int actionCode) {
  }
}
