/*
 * Checks menu rules below the full key flow: how focus moves in ScrollContainer and ItemScreen,
 * what an OptionItem reads after layout, and how GameConfig advances steps and survives a save and
 * reload. Keys go to handleKey as masks in MainCanvas.keyMask's form, so 64 is 1 << DOWN (6) and 2
 * is 1 << UP (1).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the menus rest on: focus in a list, and the stored progress and settings. */
public class MenuRulesTest {

	/** A circular list of three entries with the middle one not focusable. */
	static ScrollContainer list(boolean circular) {
		// TextTest.FIXED is one shared object, so this glyphHeight holds for every later use of it
		// until another test sets it.
		Font2 font = TextTest.FIXED;
		font.glyphHeight = 10;
		ScrollContainer list = new ScrollContainer(0, -1, true, circular);
		for (int i = 0; i < 3; i++) {
			ScrollingLabel label = new ScrollingLabel(0, i, "entry " + i, font, 1);
			label.focusable = i != 1;
			list.addItem(label, 100);
		}
		list.layout(176, 200);
		return list;
	}

	@Test
	public void focusSkipsWhatCannotTakeItAndWrapsInACircularList() throws Exception {
		ScrollContainer list = list(true);
		assertEquals(0, list.focusIndex);
		assertEquals("a move within the view is handled", 0, list.handleKey(64, 0));
		assertEquals("entry 1 is skipped", 2, list.focusIndex);
		list.handleKey(64, 0);
		assertEquals("down from the last wraps to the first", 0, list.focusIndex);
		list.handleKey(2, 0);
		assertEquals("up from the first wraps to the last", 2, list.focusIndex);

		ScrollContainer plain = list(false);
		plain.handleKey(2, 0);
		assertEquals("a plain list stays at its first entry", 0, plain.focusIndex);

		// A list 100 high whose next entry is 300 further down: each key scrolls on by one step.
		ScrollContainer far = new ScrollContainer(0, -1, true, false);
		for (int i = 0; i < 32; i++) {
			ScrollingLabel label = new ScrollingLabel(0, i, "entry " + i, TextTest.FIXED, 1);
			label.focusable = i == 0 || i == 31;
			far.addItem(label, 100);
		}
		far.layout(176, 100);
		// Only entries 0 and 31 take focus, and 31 lies far below the 100-pixel view, so each DOWN
		// scrolls by one step; two steps give 60, 30 pixels each.
		far.handleKey(64, 0);
		far.handleKey(64, 0);
		assertEquals(60, Phone.field(far, "scrollOffset"));
	}

	@Test
	public void aFormTellsItsListenerTheNewlyFocusedItem() {
		ItemScreen form = new ItemScreen(0, 0);
		for (int i = 0; i < 2; i++) {
			ScrollingLabel label = new ScrollingLabel(0, i, "entry " + i, TextTest.FIXED, 1);
			label.focusable = true;
			form.addItem(label, 100);
		}
		final LayoutItem[] told = new LayoutItem[1];
		form.listener = new ItemListener() {
			public void onItemSelected(LayoutItem item) {
			}

			public void onFocusChanged(LayoutItem item, LayoutItem container) {
				told[0] = item;
			}

			public void onItemActivated(LayoutItem item) {
			}

			public void onIndexChanged(int index) {
			}
		};
		// DOWN moves focus from item 0 to item 1, and onFocusChanged is told item 1.
		form.handleKey(64, 0);
		assertEquals(form.getItem(1), told[0]);
	}

	@Test
	public void aSmallBarIconShowsTheValueInThreeSteps() {
		Font2 small = TextTest.FIXED;
		small.glyphHeight = 7;
		OptionItem volume = new OptionItem(1001, 5, 4, "Volume", small, small);
		// Laid out at 176 by 20 with the 7-pixel font, the item reports a value of 3.
		volume.layout(176, 20);
		assertEquals(3, volume.getValue());
	}

	@Test
	public void progressAdvancesStepByStepAndOpensTheNextDifficulty() throws Exception {
		Phone.startLicenceServer();
		Phone.launch();
		GameConfig config = GameConfig.getInstance();
		config.resetDefaults();
		config.difficulty = 0;
		// At difficulty 0 and step 0, step 1 is not the reached step and returns 0; step 0 returns
		// 1 and opens stage 1.
		assertEquals("only the reached step advances", 0, config.advanceStep(1));
		assertEquals(1, config.advanceStep(0));
		assertEquals(1, config.getLastOpenStage(0));
		assertEquals(-1, config.getLastOpenStage(2));
		config.difficulty = 1;
		// At difficulty 1, step 4 returns 2 and opens difficulty 2 at stage 0, where it was -1
		// before.
		assertEquals("step 4 opens the next difficulty", 2, config.advanceStep(4));
		assertEquals(0, config.getLastOpenStage(2));
		config.difficulty = 2;
		assertEquals("nothing after the last", 0, config.advanceStep(4));

		// Everything saved comes back.
		config.language = 1;
		config.musicEnabled = false;
		config.vibrationEnabled = false;
		config.volume = 5;
		config.getTimes(3)[1] = 12345;
		// The in-memory time is zeroed after save, so the 12345 the new GameConfig reads can only
		// come from storage.
		config.save();
		config.getTimes(3)[1] = 0;
		GameConfig loaded = new GameConfig();
		assertEquals(1, loaded.language);
		assertEquals(false, loaded.musicEnabled);
		assertEquals(false, loaded.vibrationEnabled);
		assertEquals(5, loaded.volume);
		assertEquals(1, loaded.getLastOpenStage(0));
		assertEquals(0, loaded.getLastOpenStage(2));
		assertEquals(2, loaded.difficulty);
		assertEquals(12345, loaded.getTimes(3)[1]);

		// Back on difficulty 2, step 0 advances to 1; then difficulty 1's step 4 returns 0, since
		// difficulty 2 is already open, and leaves its stage at 1.
		assertEquals(1, config.advanceStep(0));
		config.difficulty = 1;
		assertEquals("an open difficulty is not opened again", 0, config.advanceStep(4));
		assertEquals("and keeps its progress", 1, config.getLastOpenStage(2));
	}
}
