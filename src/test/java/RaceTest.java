/*
 * Plays one race through the real menus and keys on the running emulator, polling the game's
 * private state through Phone while the game runs on its own. race waits for the canvas to show a
 * running Game, player takes rider 3, and through pins that rider on a checkpoint until the race
 * counts it. The single test needs its steps in order, as each part starts from the screen the one
 * before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** A race from the stage selector: steer, leave and continue, restart, finish and records. */
public class RaceTest {

	static Game race() throws Exception {
		// The screen is read again on each poll, since start, continue and restart each put a new
		// Game on the canvas.
		Phone.waitFor("race running", () -> Phone.field(MainCanvas.canvas, "screen") instanceof Game
				&& (Boolean) Phone.field(Phone.field(MainCanvas.canvas, "screen"), "running"));
		return (Game) Phone.field(MainCanvas.canvas, "screen");
	}

	static Vehicle player(Game game) throws Exception {
		return ((Vehicle[]) Phone.field(game, "riders"))[3];
	}

	/** Keeps the player on checkpoint n until the race counts it. */
	static void through(Game game, int n) throws Exception {
		byte[][] checkpoints = (byte[][]) Phone.field(game, "checkpoints");
		int[] passed = (int[]) Phone.field(game, "checkpointsPassed");
		int before = passed[3];
		byte[] c = checkpoints[n % checkpoints.length];
		Vehicle player = player(game);
		// waitFor re-runs the lambda, so the position and zero speed are put back on every poll
		// until the game's own update counts the checkpoint.
		Phone.waitFor("checkpoint " + n, () -> {
			player.posX = (c[0] + c[2] / 2) << 13;
			player.posY = (c[1] + c[3] / 2) << 13;
			player.velocityX = player.velocityY = 0;
			return passed[3] > before;
		});
	}

	@Test
	public void raceLeaveContinueRestartAndFinish() throws Exception {
		Phone.startGame();
		Menus.toMainMenu(0, true);
		Phone.pressOn(5, Phone.FIRE);
		Phone.pressOn(22, Phone.FIRE);
		Phone.waitForForm(21);
		Phone.waitFor("intro done", () -> (Integer) Phone.field(SelectorTest.wheel(), "state2") == 2);
		Phone.press(Phone.FIRE);
		Game game = race();
		assertEquals("countdown", 1, Game.sceneId);
		Phone.waitFor("race after the countdown", () -> Game.sceneId == 2);

		// RIGHT turns the player's bike clockwise while held.
		Vehicle player = player(game);
		long angle = player.angle;
		DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		// keyPressed without keyReleased holds the key, so the game sees RIGHT held until the
		// release below.
		display.keyPressed(Phone.RIGHT);
		Phone.waitFor("turning", () -> player.angle != angle);
		display.keyReleased(Phone.RIGHT);

		// The soft key saves the race and returns to the menu, which offers to continue it.
		through(game, 0);
		Thread.sleep(300);
		// Position in units of 1 << 10, taken after a short wait and compared within 40 such units
		// once the race is continued.
		long x = player.posX >> 10, y = player.posY >> 10;
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForForm(5);
		assertTrue(GameConfig.getInstance().raceLeft);
		assertEquals("Restart, Continue and the four entries", 6, ((ScrollContainer) Screen2.getCurrent().getItem(0)).items.size());
		// Entry 1 of the menu is Continue; entry 0, used below, is Restart.
		Menus.choose(5, 1);
		Game continued = race();
		assertEquals(2, Game.sceneId);
		assertEquals(1, ((int[]) Phone.field(continued, "laps"))[3]);
		assertTrue("where it was left", Math.abs((player(continued).posX >> 10) - x) < 40 && Math.abs((player(continued).posY >> 10) - y) < 40);

		// Restart begins the same stage anew.
		Phone.press(Phone.LEFT_SOFT);
		Menus.choose(5, 0);
		Game restarted = race();
		assertEquals(1, Game.sceneId);
		assertEquals(0, ((int[]) Phone.field(restarted, "laps"))[3]);
		assertNotEquals(x, player(restarted).posX >> 10);

		// Every checkpoint in order, lap after lap, finishes the race: banner, results, records.
		Phone.waitFor("race after the countdown", () -> Game.sceneId == 2);
		int checkpoints = ((byte[][]) Phone.field(restarted, "checkpoints")).length;
		// i runs from 0 to laps times checkpoints inclusive, so checkpoint 0 is met once per lap
		// and once more to finish: with 3 laps of 8, i goes 0 to 24 and meets it at 0, 8, 16 and
		// 24.
		for (int i = 0; i <= LapCounts.values[0] * checkpoints; i++)
			through(restarted, i);
		Phone.waitFor("finish banner", () -> Game.sceneId == 3);
		Phone.waitFor("results", () -> Game.sceneId == 6);
		long raceTime = (Long) Phone.field(restarted, "raceTime");
		// The finish time becomes the first stage-0 record and opens stage 1, which the selector
		// then shows as its highest index.
		assertEquals("new record", raceTime, GameConfig.getInstance().getTimes(0)[0]);
		assertEquals("next stage open", 1, GameConfig.getInstance().getLastOpenStage(0));
		Phone.press(Phone.FIRE);
		Phone.waitForForm(21);
		assertEquals(1, Phone.field(SelectorTest.wheel(), "maxIndex"));
	}
}
