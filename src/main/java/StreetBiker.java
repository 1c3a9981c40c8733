import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point and event hub. Screen items report ids through getId()/getValue(), and this class
 * maps them to forms or canvases via Screen2.
 */
public class StreetBiker extends MIDlet
  implements LapCounts, ItemListener, Runnable {
	public static StreetBiker instance = null;

    private MainCanvas mainCanvas;
    /**
     * Image cache indexed by the ids getImage() accepts (0..38). clearImages() empties it.
     */
    private static Image[] images = new Image[39];
    private static String[] strings;
    
    /**
     * Music handles are loaded lazily by getMusicId(). A value of 0 or below counts as not yet
     * loaded.
     */
    private static int actionMusicId = -1;
    public static int raceMusicId = -1;
    public static int raceOverMusicId = -1;
    
    public final void initGame() {
    	// Set before any screen is built, because ScreenFactory wires StreetBiker.instance in as
    	// the listener of every form and item.
    	instance = this;

        ItemScreen.init(ScreenFactory.getFont(2), new Padding(2,2,2,2));
        
        Screen2.setGame(this);
        
        // The canvas and the first screen are set up only once, even if initGame() runs again.
        if (mainCanvas == null) {
			mainCanvas = new MainCanvas();
			mainCanvas.load();
			
			GameConfig config = GameConfig.getInstance();
			
			// With a single language and no saved choice, language 0 is chosen automatically. language
			// then becomes 0, so the next test takes the else branch and skips the track list.
			if((config.language < 0) && (MainCanvas.languageLabels.length == 1)) {
				config.language = 0;
				strings = mainCanvas.loadStrings(0);
			}
			
			// A negative language means none was chosen yet, so the track list (form 0) is
			// shown first.
			if(config.language < 0) {
				config.language = 0;
				Screen2.switchToForm(0, 0);
			} else {
				strings = mainCanvas.loadStrings(config.language);
				
				Screen2.switchToForm(1, 0);
			}
			
			mainCanvas.attach(this);
        }
	}
    
	public void destroyApp(boolean unconditional) {
		// Config is saved first so settings persist even if the cleanup after it fails.
		GameConfig.getInstance().save();
		clearImages();
		SoundManager.stopAll();
		MainCanvas.playing = false;
	}

	public void pauseApp() {}

	public void startApp() {
		if (mainCanvas == null) initGame();
	}
    
    /**
     * getId() identifies the item kind and getValue() carries its value or target screen id.
     */
    public final void onItemSelected(LayoutItem item) {
    	// Wheel item (21): the selected value is stored as stage, then the race canvas 14
    	// opens.
    	if(item.getId() == 21) {
    		GameConfig.getInstance().stage = item.getValue();
    		Screen2.switchToCanvas(14, 2);
    		return;
    	}

    	// Difficulty item (22): clears the left-race and saved-race flags before storing the chosen
    	// difficulty.
    	if(item.getId() == 22) {
    		GameConfig.getInstance().raceSaved = false;
    		GameConfig.getInstance().raceLeft = false;
    		GameConfig.getInstance().difficulty = item.getValue();
    		Screen2.switchToForm(21, 3);
    		return;
    	}
    	
    	// ids 14 and 15 are canvases, all others are forms
    	if(((item.getValue() == 15) || (item.getValue() == 14)))
    		Screen2.switchToCanvas(item.getValue(), 2);
    	else Screen2.switchToForm(item.getValue(), 3);
    }
    
    public final void onFocusChanged(LayoutItem item, LayoutItem newItem) {
    	// Only focus moves inside the language lists (0 and 16) update the language. item.getId()
    	// indexes languageHeadings, so it must be a valid language index.
    	if((newItem.getId() == 0) || (newItem.getId() == 16)) {
    		GameConfig.getInstance().language = item.getId();
    		GameConfig.getInstance().save();
    		ItemScreen form = (ItemScreen) Screen2.getCurrent();
    		// The cast assumes the current screen is an ItemScreen while a track list has focus.
    		form.setTexts(MainCanvas.languageHeadings[item.getId()], null);
    	}
    }
    
    public final void onIndexChanged(int newIndex) {
    	if((newIndex == 14) || (newIndex == 15))
    		Screen2.switchToCanvas(newIndex, 2);
    	else Screen2.switchToForm(newIndex, 3);
    }
    
	public final void onItemActivated(LayoutItem item) {
		if(item instanceof TextInput) {
			GameConfig.getInstance().playerName = ((TextInput)item).getText();
		    return;
		}

		// Ids 1000 to 1002 come from the OptionItems built in createSettingsScreen().
		switch (item.getId()) {
		case 1000:
			GameConfig.getInstance().musicEnabled = (item.getValue() == 1);
			
			if(item.getValue() != 1) SoundManager.stopAll();

			break;

		case 1001:
			// The option value is stored and applied as the volume.
			GameConfig.getInstance().volume = item.getValue();
			SoundManager.setVolume(item.getValue());
			break;

		case 1002:
			GameConfig.getInstance().vibrationEnabled = (item.getValue() == 1);
			if(item.getValue() == 1) SoundManager.vibrate(300);
			break;
		}
	}

	/**
	 * Only ids 14 and 15 create a canvas. The image cache is dropped first to free memory for the
	 * Game.
	 */
	public static Screen createCanvas(int newCanvasID) {
		switch(newCanvasID) {
		case 14:
			clearImages();
			return new Game(false, GameConfig.getInstance().stage);
			
		case 15:
			clearImages();
			return new Game(true, GameConfig.getInstance().stage);
		}
		
		new IllegalArgumentException("getCanvas() called with invalid newCanvasID");
		return null;
	}

	public final Screen2 createWindow(int newWindowID) {
		new StringBuffer().append("MIDlet.getForm(): newWindowID = ").append(newWindowID);

		// Cases 1 and 17 leave the switch and fall through to the main menu at the end.
		switch(newWindowID) {
		case 0:
			return ScreenFactory.buildLanguageList(0, 17);

		case 1:
			break;

		// Reloads strings for language, then builds the same screen as case 2.
		case 18:
			strings = mainCanvas.loadStrings(GameConfig.getInstance().language);
			// falls through

		case 2:
			return ScreenFactory.createCreditsScreen();

		case 3:
			GameConfig.getInstance().musicEnabled = false;
			return ScreenFactory.createCreditsScreen();

		case 4:
			GameConfig.getInstance().musicEnabled = true;
			SoundManager.play(StreetBiker.getMusicId(0), 1);

			return ScreenFactory.createCreditsScreen();

		case 5:
			return ScreenFactory.createOptionsMenu();

		// Reloads strings for language, then builds the same screen as case 6.
		case 19:
			strings = mainCanvas.loadStrings(GameConfig.getInstance().language);
			// falls through

		case 6:
			return ScreenFactory.createSettingsScreen();

		case 7:
			return ScreenFactory.createInfoMenu();

		case 8:
			return ScreenFactory.createHelpScreen();

		case 9:
			return ScreenFactory.createAboutScreen();

		case 10:
			return ScreenFactory.createRankingMenu();

		case 11:
			GameConfig.getInstance().save();
			MainCanvas.playing = false;
			return ScreenFactory.createForm(11, 11);

		case 12:
			return ScreenFactory.createRaceMenu();

		case 13:
			GameConfig.getInstance().resetDefaults();
			return ScreenFactory.createSettingsScreen();

		case 16:
			return ScreenFactory.buildLanguageList(16, 19);
			
		case 17:
			strings = mainCanvas.loadStrings(GameConfig.getInstance().language);
			break;
			
		case 21:
			ItemScreen title = ScreenFactory.createForm(21, 21);
			StageSelector wheel = new StageSelector(21,
					GameConfig.getInstance().stage, ScreenFactory.getFont(1), ScreenFactory.getFont(0));
			wheel.listener = instance;

			ScrollContainer cont = new ScrollContainer(0, 0, true, false);			
			cont.addItem(wheel, 100);
			
			title.addItem(cont, 100);
			title.setSoftKeys(21, 14, getString(2), 2147483644, 21, 22, getString(3), 2147483646);
			return title;
			
		case 22:
			return ScreenFactory.createDifficultyMenu();

		case 23:
			return ScreenFactory.createLogoScreen(2);

		case 24:
			return ScreenFactory.createLogoScreen(3);

		case 25:
			return ScreenFactory.createLogoScreen(4);

		case 26:
			strings = mainCanvas.loadStrings(
					GameConfig.getInstance().language);
			return ScreenFactory.createLogoScreen(3);

		default:
			new IllegalArgumentException("getForm() called with invalid newWindowID");
			return null;
		}

		return ScreenFactory.createMainMenu();
	}

	/**
	 * Returns an empty string until strings are loaded. An id out of range yields a marker, for
	 * example 99 gives "String Missing: 99".
	 */
	public static String getString(int id) {
		if(strings == null) return "";
		if ((id >= 0) && (id < strings.length))
			return strings[id];

		else return "String Missing: " + id;
	}

	/**
	 * Images are loaded on first request and then cached. Id 1 is returned without caching, so
	 * every call creates a new image.
	 */
	public static Image getImage(int id) {
		if ((id >= 0) && (id < 39)) {
			if (images[id] == null)
				try {
					String res = null;

					switch (id) {
					case 0:
						res = "/bg.png";
						break;
					case 1:
						return Image.createImage("/splash.png");
					case 13:
						res = "/fdglogo.png";
						break;
					case 14:
						res = "/nrglogo.png";
						break;
					case 15:
						res = "/piaggiologo.png";
						break;
					case 16:
						res = "/arrow.png";
						break;
					case 17:
						res = "/font2.png";
						break;
					case 18:
						res = "/font3.png";
						break;
					case 19:
						res = "/pos.png";
						break;
					case 20:
						res = "/bikes.png";
						break;
					case 21:
						res = "/finish.png";
						break;
					case 22:
						res = "/ranking.png";
						break;
					case 23:
						res = "/chaplet.png";
						break;
					case 24:
						res = "/cockpit.png";
						break;
					case 25:
						res = "/lcdfont.png";
						break;
					case 26:
						res = "/light.png";
						break;
					case 27:
						res = "/particle.png";
						break;
					case 28:
						res = "/trackbg.png";
						break;
					case 29:
						res = "/tilesetNew.png";
						break;
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
						// Ids 30 to 34 map to numbered track files, for example 32 gives
						// "/track2.png".
						res = "/track" + (id - 30) + ".png";
						break;
					case 35:
						res = "/backlightglow.png";
						break;
					case 36:
						res = "/overview.png";
						break;
					case 37:
						res = "/overlay.png";
						break;
						
					case 38:
						res = "/diffbuttons.png";
						break;
						
					default:
						new IllegalArgumentException(
								"MIDlet.getImage() called with invalid ID");
						break;
					}

					images[id] = Image.createImage(res);
				} catch (IOException e) {
					new StringBuffer()
							.append(
									"MIDlet.getImage() error loading image with id: ")
							.append(id);
				}

			return images[id];
		}

		new IllegalArgumentException(
				"MIDlet.getImage() called with invalid id");
		return null;
	}

	public static void clearImages() {
		for (int i = 0; i < images.length; i++)
			images[i] = null;

		// References are cleared first so the GC request can reclaim the images.
		System.gc();
	}
	
	/**
	 * Ids 0, 1 and 2 select a track. Any other id returns 0.
	 */
	public static int getMusicId(int id) {
		int value = 0;
		
		switch(id) {
		case 0:
			if(actionMusicId <= 0) actionMusicId = SoundManager.load("/action.mid", (byte) 4);

			value = actionMusicId;

			break;
		case 1:
			if(raceMusicId <= 0) raceMusicId = SoundManager.load("/race.mid", (byte) 4);

			value = raceMusicId;

			break;
		case 2:
			if(raceOverMusicId <= 0) raceOverMusicId = SoundManager.load("/race_over.mid", (byte) 4);

			value = raceOverMusicId;

			break;
		}
		
		return value;
	}

	/**
	 * Started by createLogoScreen(). After a 2 s pause it moves to form 4 or 3, depending on the
	 * current screen's value.
	 */
	public void run() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}

		if(Screen2.getCurrent().value == 4)
			Screen2.switchToForm(4, 3);
		else Screen2.switchToForm(3, 3);
	}
}
