/*
 * Builds the game's menus and forms, each an ItemScreen holding a ScrollContainer of items. The
 * public create methods choose strings, ids and options, then pass them to createForm, which
 * attaches StreetBiker.instance as listener and tiles the background. They use createList or
 * createTitledForm for the scrolling list and createMenuItem for each row. The numeric ids given
 * to forms and rows are what StreetBiker's listener callbacks test to pick the next screen. The
 * options, settings and difficulty screens read GameConfig when they are built, so each shows the
 * settings as they were at that moment.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Factory for screens.
 */
public final class ScreenFactory implements LapCounts {

	/**
	 * Starts from the titled form with empty info text, then replaces its soft keys with ones
	 * labelled by strings 0 and 1.
	 */
	public static Screen2 createMainMenu() {
		ItemScreen form = createTitledForm(1, StreetBiker.getString(21), "", 0);

		form.setSoftKeys(1, 25,
				StreetBiker.getString(0), 2147483646,
				1, 24,
				StreetBiker.getString(1), 2147483646);

		return form;
	}

	public static Screen2 createCreditsScreen() {
		// Next and back ids are 2 and 5, and value 5 is set on the form itself. The splash image
		// serves as both the item and the title bar skin.
		ItemScreen form = createForm(2, 5);
		ImageItem splashImage = new ImageItem(-1, -1, StreetBiker.getImage(1), null, 17);
		form.addItem(splashImage, 1);
		form.value = 5;
		form.setTitle(StreetBiker.getString(5), 5);
		form.setBarSkin(new TiledFill(null, StreetBiker.getImage(1), null));

		return form;
	}

	public static Screen2 createLogoScreen(int next) {
		
		// next becomes the form's back id; 23 is the form's own id.
		ItemScreen form = createForm(23, next);
		Image img = null;
		
		// A missing or unreadable logo leaves img null, and the ImageItem below is still built
		// with it.
		try { img = Image.createImage("/bitforge.png"); } catch(IOException e) {}
		
		ImageItem logoImage = new ImageItem(-1, -1, img, null, 3);
		
		form.setSkin(new BorderPainter(null, new int[] {0, 0, 0, 0, 0}, 0, 0));
		form.addItem(logoImage, 1);
		
		// The thread runs StreetBiker.run(), which sleeps 2 s and then switches to form 4 or 3.
		form.listener = StreetBiker.instance;
		
		// switches to the next screen after a delay
		new Thread(StreetBiker.instance).start();

		return form;
	}

	/**
	 * n must equal the number of entries written below: 4 fixed ones plus one for each of loaded
	 * and raceSaved. Order: 14, 15, 22, 6, 7, 10.
	 */
	public static Screen2 createOptionsMenu() {
		// Worked example: raceLeft true and raceSaved false gives n = 5 and ids 14, 22, 6, 7, 10.
		// With both false there are 4 entries, starting at 22.
		int n = 4;
		
		if(GameConfig.getInstance().raceLeft) n++;
		if(GameConfig.getInstance().raceSaved) n++;
		
		int[] val = new int[n];
		int[] id = new int[n];
		String[] st = new String[n];

		// Each row gets 5, the options form's own id, as its first id, while id[] holds the row's
		// second id.
		for (int i = 0; i < val.length; i++) val[i] = 5;
		
		int pos = 0;
		
		if(GameConfig.getInstance().raceLeft) {
			// Writing index 0 directly works only because pos is still 0 here.
			id[0] = 14;
			pos++;
			st[0] = StreetBiker.getString(13);
		} 
		if(GameConfig.getInstance().raceSaved) {
			id[pos] = 15;
			st[pos++] = StreetBiker.getString(12);
		}
		
		id[pos] = 22;
		st[pos++] = StreetBiker.getString(11);
		
		id[pos] = 6;
		st[pos++] = StreetBiker.getString(8);

		id[pos] = 7;
		st[pos++] = StreetBiker.getString(9);

		id[pos] = 10;
		// The last entry leaves pos at n - 1 without advancing it.
		st[pos] = StreetBiker.getString(14);

		// A null info makes buildMenu call addTitle, so the form gets only the title key.
		return buildMenu(5, val, id, st,
				StreetBiker.getString(2), null, 0
		);
	}

	public static Screen2 createSettingsScreen() {
		// Sets the shared OptionItem colours before any item is built, so they apply to every item
		// created below.
		OptionItem.configure(0, 0xEFB014, 0xFEF1D1, 4);
		
		ItemScreen form = createForm(6, 6);
		addTitleWithText(form, StreetBiker.getString(2), StreetBiker
				.getString(3), 5
		);
		ScrollContainer container = createList(6);
		
		GameConfig config = GameConfig.getInstance();
		
		// language indexes languageLabels, so it must be within 0..languageLabels.length-1.
		OptionItem languageItem = new OptionItem(6, 16, 2, MainCanvas.languageLabels[GameConfig.getInstance().language], getFont(1), getFont(2));
		languageItem.listener = StreetBiker.instance;
		container.addItem(languageItem, 100);
		
		// Ids 1000, 1001 and 1002 are the cases StreetBiker.onItemActivated handles. Booleans
		// become 1 or 0 here, matching its value == 1 tests.
		OptionItem musicItem = new OptionItem(1000, config.musicEnabled ? 1 : 0, 3, StreetBiker.getString(17), getFont(1), getFont(2));
		musicItem.listener = StreetBiker.instance;
		container.addItem(musicItem, 100);
		
		OptionItem volumeItem = new OptionItem(1001, config.volume, 4, StreetBiker.getString(18), getFont(1), getFont(2));
		volumeItem.listener = StreetBiker.instance;
		container.addItem(volumeItem, 100);
		
		OptionItem vibrationItem = new OptionItem(1002, config.vibrationEnabled ? 1 : 0, 3, StreetBiker.getString(16), getFont(1), getFont(2));
		vibrationItem.listener = StreetBiker.instance;
		container.addItem(vibrationItem, 100);
		
		OptionItem resetItem = new OptionItem(6, 12, 5, StreetBiker.getString(19), getFont(1), getFont(2));
		resetItem.listener = StreetBiker.instance;
		container.addItem(resetItem, 100);

		form.addItem(container, 1);

		return form;
	}

	public static Screen2 createInfoMenu() {
		return buildMenu(7, new int[] {7, 7}, new int[] {8, 9},
				new String[] {StreetBiker.getString(23), StreetBiker.getString(10)},
				StreetBiker.getString(2), StreetBiker.getString(3), 5);
	}

	public static Screen2 createHelpScreen() {
		return createTitledForm(8, StreetBiker.getString(24), StreetBiker
				.getString(3), 7
		);
	}

	public static Screen2 createAboutScreen() {
		// Joins the MIDlet-Name and MIDlet-Version descriptor attributes and string 25, separated
		// by the literal characters below.
		StringBuffer tmp = new StringBuffer();
		
		tmp.append(StreetBiker.instance.getAppProperty("MIDlet-Name"));
		tmp.append("\u00acV ");
		tmp.append(StreetBiker.instance.getAppProperty("MIDlet-Version"));
		tmp.append("\u00ac\u00ac");
		tmp.append(StreetBiker.getString(25));
		
		return createTitledForm(9, tmp.toString(), StreetBiker.getString(3), 7);
	}

	public static Screen2 createRankingMenu() {
		ItemScreen form = createTitledForm(10, StreetBiker.getString(22), StreetBiker.getString(3), 10);

		// Replaces the soft keys set by createTitledForm with ones labelled by strings 0 and 1.
		form.setSoftKeys(-1, 11, StreetBiker
				.getString(0), 2147483646, -1,
				5, StreetBiker.getString(1),
				2147483646);
		return form;
	}

	public static Screen2 createRaceMenu() {
		ItemScreen form = createTitledForm(12, StreetBiker.getString(20), StreetBiker.getString(3), 12);
		form.setSoftKeys(-1, 13, StreetBiker.getString(0), 2147483646, -1, 6, StreetBiker.getString(1), 2147483646);
		
		return form;
	}
	
	/**
	 * Resets language to 0 so the heading shows language 0's text. Assumes languageNames is no
	 * longer than languageLabels.
	 */
	public static Screen2 buildLanguageList(int newCanvasID, int nextCanvasID) {		
		int n = MainCanvas.languageLabels.length;
		
		// Arrays are sized by languageLabels, but the loop fills only languageNames.length
		// entries.
		int[] val = new int[n];
		int[] id = new int[n];
		String[] st = new String[n];

		GameConfig.getInstance().language = 0;
		
		for(int i = 0; i < MainCanvas.languageNames.length; i++) {
			// Each row passes its language index as the first id and nextCanvasID as the second to
			// createMenuItem.
			val[i] = i;
			id[i] = nextCanvasID;
			st[i] = MainCanvas.languageNames[i];			
		}		
		
		return buildMenu(newCanvasID, val, id, st,
				MainCanvas.languageHeadings[GameConfig.getInstance().language], null, nextCanvasID);
	}
	
	/**
	 * Builds a list menu from parallel arrays. nextId and txt must be at least as long as val, or
	 * the loop throws ArrayIndexOutOfBoundsException. With info present, a second soft key uses
	 * levelSplash as its id; otherwise only the title key is set.
	 */
	private static ItemScreen buildMenu(int canterId, int[] val, int[] nextId, String[] txt, String title, String info, int levelSplash) {
		ItemScreen form = createForm(canterId, canterId);

		if (info != null)
			addTitleWithText(form, title, info, levelSplash);
		else
			addTitle(form, title);

		ScrollContainer container = createList(canterId);

		for (int i = 0; i < val.length; i++)
			container.addItem(createMenuItem(val[i], nextId[i], txt[i]), 100);

		form.addItem(container, 1);

		return form;
	}
	
	/**
	 * Every form built here goes through this method. It attaches the MIDlet as listener, clears
	 * the bar skin and tiles image 0 as the background.
	 */
	public static ItemScreen createForm(int idNext, int idBack) {
		ItemScreen cont = new ItemScreen(idNext, idBack);		

		cont.listener = StreetBiker.instance;
		
		cont.setBarSkin(null);
		cont.setSkin(new TiledFill(null, StreetBiker.getImage(0), null));
		return cont;
	}

	private static ViewBase createScrollBar(ScrollContainer cont) {
		// Two colours for the bar: black and the light tint that font 2 also uses.
		int[] tmp = new int[2];
		tmp[0] = 0; tmp[1] = 0xFEF1D1;
		return new ScrollBar(cont, 10, 1, tmp); 
	}
	
	private static void addTitle(ItemScreen form, String title) {
		int formId = form.id;
		// The form's own id fills both ids of the title key; the second key gets -1 ids and null
		// text.
		form.setSoftKeys(formId, formId, title, 2147483644, -1, -1, null, -1);
	}

	private static void addTitleWithText(ItemScreen form, String title,
			String info, int id_2) {
		int formId = form.id;
		form.setSoftKeys(formId, formId, title, 2147483644,
				formId, id_2, info, 2147483646);
	}

	/**
	 * Shared list setup: a scrollbar tied back to the container, the MIDlet as listener, no skin
	 * and insets of 2.
	 */
	private static ScrollContainer createList(int canterId) {
		ScrollContainer cont = new ScrollContainer(canterId, -1, true, true);
		cont.scrollBar = createScrollBar(cont);
		
		cont.listener = StreetBiker.instance;
		cont.setSkin(null);
		cont.setStyle(createDefaultInsets());
		
		return cont;
	}

	private static ItemScreen createTitledForm(int newCanvasId, String title,
			String info, int title_2) {
		// Back id is -1. The title text goes into the list as a TextBlock, and info fills the
		// second soft key with id title_2.
		ItemScreen form = createForm(newCanvasId, -1);

		form.setSoftKeys(-1, -1, null, -1,
				form.id, title_2, info, 2147483646);

		// Same setup as createList, except that the fourth constructor argument is false.
		ScrollContainer container = new ScrollContainer(newCanvasId, -1, true, false);
		container.scrollBar = createScrollBar(container);
		container.listener = StreetBiker.instance;
		container.setSkin(null);
		container.setStyle(createDefaultInsets());

		TextBlock titleLabel = new TextBlock(-1, -1, title,
				getFont(0), 1
		);

		titleLabel.setSkin(null);
		titleLabel.setStyle(new Padding(2, 2, 2, 2));

		container.addItem(titleLabel, 100);
		form.addItem(container, 1);
		form.listener = StreetBiker.instance;

		return form;
	}

	private static ScrollingLabel createMenuItem(int idN, int idB, String text) {
		// Rows are focusable, use font 1 with font 2 as altFont, and have zero insets.
		ScrollingLabel label = new ScrollingLabel(idN, idB, text, getFont(1), 1);
		label.altFont = getFont(2);
		label.focusable = true;
		label.listener = StreetBiker.instance;
		label.setStyle(createZeroInsets());
		
		return label;
	}

	public static Font2 getFont(int id) {
		// Each call goes to loadTintedFont on /medium.bff. Ids other than 1 to 3, 0 included, get
		// the same tint as id 2.
		switch (id) {
			
			case 1:
				return BitmapFont.loadTintedFont("/medium.bff", 0, 0xEFB014);

			case 2:
				return BitmapFont.loadTintedFont("/medium.bff", 0, 0xFEF1D1);
				
			case 3:
				return BitmapFont.loadTintedFont("/medium.bff", 0, 0x6C6B67);
	
			default:
				return BitmapFont.loadTintedFont("/medium.bff", 0, 0xFEF1D1);
		}
	}

	private static Padding createZeroInsets() { return new Padding(0, 0, 0, 0); }
	private static Padding createDefaultInsets() { return new Padding(2, 2, 2, 2); }
	
	public static ItemScreen createDifficultyMenu() {
		final String title = StreetBiker.getString(2);
		final String info = StreetBiker.getString(3);
		
		ItemScreen form = createForm(22, 22);

		if (info != null) addTitleWithText(form, title, info, 5);
		else addTitle(form, title);
		
		ScrollContainer rows = createList(22);
		
		// A negative getLastOpenStage(i) marks difficulty i as locked.
		for (int i = 0; i < 3; i++) {
			
			String[] keys = new String[] {"Easy", "Medium", "Hard"};
			
			ScrollingLabel item;
					
			// Unlocked rows use id 22, which StreetBiker.onItemSelected handles as a difficulty
			// choice, with i as the second id.
			if (GameConfig.getInstance().getLastOpenStage(i) >= 0)
				item = createMenuItem(22, i, keys[i]);
			else {
				// locked difficulty: greyed out and not selectable
				item = new ScrollingLabel(-1, -1, keys[i], getFont(3), 1);
				
				item.setStyle(createZeroInsets());
			}

			rows.addItem(item, 100);
		}
		
		form.addItem(rows, 1);

		return form;
	}
}
