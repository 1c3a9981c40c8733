/*
 * Walks the difficulty form and the stage wheel with key presses on the running game and checks
 * what each choice stores in GameConfig. The wheel takes keys only once its intro has run, shown
 * by state2 reaching 2, so each new wheel is waited on first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Difficulty and stage selector, driven from the keys. */
public class SelectorTest {

	@Test
	public void difficultyAndStageSelector() throws Exception {
		Phone.startGame();
		Menus.toMainMenu(0, true);
		Phone.pressOn(5, Phone.FIRE);
		// Hard is locked: the focus wraps from Medium back to Easy.
		Phone.pressOn(22, Phone.DOWN);
		Phone.pressOn(22, Phone.DOWN);
		Phone.waitFor("focus back on Easy", () -> MenuTest.focus() == 0);
		Phone.pressOn(22, Phone.DOWN);
		Phone.pressOn(22, Phone.FIRE);
		Phone.waitForForm(21);
		assertEquals(1, GameConfig.getInstance().difficulty);
		StageSelector wheel = wheel();
		Phone.waitFor("intro done", () -> (Integer) Phone.field(wheel, "state2") == 2);
		Phone.press(Phone.RIGHT);
		// With only stage 0 open, RIGHT leaves the wheel on 0.
		Phone.waitFor("only stage 0 reached", () -> wheel.getValue() == 0);
		// This key sequence on the wheel opens every stage, as getLastOpenStage(2) reaching 4
		// shows.
		for (int key : new int[] {'1', Phone.RIGHT, Phone.LEFT, '7'})
			Phone.pressOn(21, key);
		Phone.waitFor("every stage open", () -> GameConfig.getInstance().getLastOpenStage(2) == 4);
		Phone.pressOn(21, Phone.RIGHT_SOFT);
		Phone.pressOn(22, Phone.FIRE);
		Phone.waitForForm(21);
		StageSelector all = wheel();
		Phone.waitFor("intro done", () -> (Integer) Phone.field(all, "state2") == 2);
		Phone.press(Phone.LEFT);
		// LEFT from 0 wraps to 4 and RIGHT from 4 back to 0; one more RIGHT selects stage 1, which
		// FIRE starts.
		Phone.waitFor("wrapped to the last stage", () -> all.getValue() == 4);
		Phone.pressOn(21, Phone.RIGHT);
		Phone.waitFor("wrapped to the first stage", () -> all.getValue() == 0);
		Phone.pressOn(21, Phone.RIGHT);
		Phone.pressOn(21, Phone.FIRE);
		Phone.waitFor("race", () -> Phone.field(MainCanvas.canvas, "screen") instanceof Game);
		assertEquals(1, GameConfig.getInstance().stage);
	}

	/**
	 * The wheel is the first item of the scroll container on the current screen.
	 */
	static StageSelector wheel() {
		return (StageSelector) ((ScrollContainer) Screen2.getCurrent().getItem(0)).getItem(0);
	}
}
