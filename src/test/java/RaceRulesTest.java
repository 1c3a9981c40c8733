/*
 * Checks race rules by driving a Game directly rather than through the menus. Each test gets a new
 * stage-0 race past its countdown, moves riders or writes its private arrays by reflection through
 * Phone, advances it with update and reads the result back. Every helper uses the static game and
 * advances the static clock, so loadRace must have set game before any of them runs. Two tests
 * build bare Vehicle objects and TileMap entries to check movement, heading and the distance curve
 * without a race.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a race rests on, on a race loaded and stepped through its own update. */
public class RaceRulesTest {
	/**
	 * Static so that the static helpers below share the race that loadRace replaces before each
	 * test.
	 */
	static Game game;
	/**
	 * Passed as update's second argument and never reset, so it keeps rising from one test to the
	 * next.
	 */
	static long clock = 0;

	@BeforeClass
	public static void launch() throws Exception {
		Phone.startLicenceServer();
		Phone.launch();
		// Vibration off: these races run without the game's canvas.
		GameConfig.getInstance().vibrationEnabled = false;
	}

	/** A new race on stage 0, past its countdown. */
	@Before
	public void loadRace() throws Exception {
		game = newRace(false);
		// 40 ms steps while t stays below 5100 give 128 updates, 5120 ms in all, which must cover
		// the countdown before sceneId reaches 2.
		step(5100);
		assertEquals(2, Game.sceneId);
	}

	/**
	 * With saved true the Game is built from the saved race instead of a fresh one; the size is
	 * set before run loads it on this thread.
	 */
	static Game newRace(boolean saved) {
		Game race = new Game(saved, 0);
		race.setSize(176, 220);
		race.run();
		return race;
	}

	static void step(long ms) {
		// Each pass advances the game and the clock by 40 ms, so a length that is not a multiple
		// of 40 is rounded up: step(2600) makes 65 updates, 2600 ms.
		for (long t = 0; t < ms; t += 40)
			game.update(40, clock += 40);
	}

	static Vehicle rider(int i) throws Exception {
		return ((Vehicle[]) Phone.field(game, "riders"))[i];
	}

	static int[] ints(String name) throws Exception {
		return (int[]) Phone.field(game, name);
	}

	/** Puts rider i on checkpoint n, standing, and steps the race once. */
	static void onCheckpoint(int i, int n) throws Exception {
		byte[][] checkpoints = (byte[][]) Phone.field(game, "checkpoints");
		byte[] c = checkpoints[n % checkpoints.length];
		// Midpoint of the checkpoint's box, start plus half the extent, shifted left 13 into
		// position units; for c = {10, 4, 2, 6}, posX is 11 << 13 = 90112.
		rider(i).posX = (c[0] + c[2] / 2) << 13;
		rider(i).posY = (c[1] + c[3] / 2) << 13;
		// Zero speed so the 1 ms update below cannot carry the rider out of the box before the
		// race checks it.
		rider(i).velocityX = rider(i).velocityY = 0;
		game.update(1, clock += 1);
	}

	static Object call(String name, Object... args) throws Exception {
		// With overloads, whichever method getDeclaredMethods lists first is invoked, and that
		// order is not specified; the arguments must fit its parameters.
		for (Method m : Game.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(game, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void checkpointsCountInOrderAndLapsAtCheckpointZero() throws Exception {
		// Rider 3 has passed nothing yet, so checkpoint 1 is out of order and ignored.
		onCheckpoint(3, 1);
		assertEquals("checkpoint 1 before 0 does not count", 0, ints("checkpointsPassed")[3]);
		onCheckpoint(3, 0);
		assertEquals(1, ints("checkpointsPassed")[3]);
		assertEquals("checkpoint 0 counts a lap", 1, ints("laps")[3]);
		onCheckpoint(3, 1);
		assertEquals(2, ints("checkpointsPassed")[3]);
		assertEquals(1, ints("laps")[3]);

		// Touching a later checkpoint after 2.5 s without one respawns the player, with a message.
		step(2600);
		// 2600 ms is past the 2.5 s limit, and checkpoint 3 skips checkpoint 2, so this touch sets
		// missedCheckpoint instead of counting.
		onCheckpoint(3, 3);
		assertTrue((Boolean) Phone.field(game, "missedCheckpoint"));
		// The respawn comes on the update after the flag is set, onto checkpoint 1, the last one
		// passed, leaving the count at 2.
		game.update(1, clock += 1);
		byte[] last = ((byte[][]) Phone.field(game, "checkpoints"))[1];
		assertEquals("back on the last checkpoint passed", (last[0] + last[2] / 2) << 13, rider(3).posX);
		assertEquals(2, ints("checkpointsPassed")[3]);
	}

	@Test
	public void rankGoesByLapThenCheckpointThenDistance() throws Exception {
		// Both arrays are the game's own, so writing them changes the race state directly.
		int[] laps = ints("laps"), passed = ints("checkpointsPassed");
		for (int i = 0; i < 4; i++) {
			laps[i] = 1;
			passed[i] = 2;
		}
		// Rider 0 leads on laps and rider 1 on checkpoints; riders 2 and 3 tie on both, so only
		// their distance to checkpoint 2 separates them.
		laps[0] = 2;
		passed[1] = 3;
		byte[][] checkpoints = (byte[][]) Phone.field(game, "checkpoints");
		byte[] from = checkpoints[1], to = checkpoints[2];
		// Rider 2 on the checkpoint passed last, rider 3 halfway on to the next: closer to it.
		rider(2).posX = (from[0] + from[2] / 2) << 13;
		rider(2).posY = (from[1] + from[3] / 2) << 13;
		// The sum of the two midpoints shifted by 12 is their average shifted by 13: midpoints 11
		// and 15 give 26 << 12, the same as 13 << 13.
		rider(3).posX = (from[0] + from[2] / 2 + to[0] + to[2] / 2) << 12;
		rider(3).posY = (from[1] + from[3] / 2 + to[1] + to[3] / 2) << 12;
		game.update(1, clock += 1);
		// rank is static and holds each rider's place from 1: rider 0 first, rider 1 second, rider
		// 3 third, rider 2 fourth.
		assertArrayEquals(new int[] {1, 2, 4, 3}, (int[]) Phone.field(Game.class, "rank"));
	}

	@Test
	public void resultsInsertTheTimeIntoTheRecords() throws Exception {
		// getTimes hands back the array the records live in, so the asserts below see what
		// setState wrote into it.
		long[] times = GameConfig.getInstance().getTimes(0);
		times[0] = 60000;
		times[1] = 70000;
		times[2] = 80000;
		Phone.set(game, "raceTime", 65000L);
		Phone.set(game, "bestLap", new long[] {35000, 30000});
		// In the results state 65000 goes between 60000 and 70000, pushing 70000 down and dropping
		// 80000; the best lap kept is the smaller of the two lap times.
		call("setState", 6);
		assertArrayEquals(new long[] {60000, 65000, 70000}, times);
		assertEquals("best lap", 30000, GameConfig.getInstance().getBestLaps(0)[0]);
		Phone.set(game, "raceTime", 70000L);
		call("setState", 6);
		assertArrayEquals("a time equal to a record does not qualify", new long[] {60000, 65000, 70000}, times);
		// sceneId is static and setState changed it, so it is put back to 2, the race value.
		Game.sceneId = 2;
	}

	@Test
	public void aSavedRaceLoadsAsItWas() throws Exception {
		ints("laps")[3] = 2;
		ints("checkpointsPassed")[3] = 5;
		rider(3).posX = 123 << 10;
		// Riders 1 and 2 both in the same tunnel.
		byte[] zone = {1, 2, 3, 4};
		for (int i = 1; i < 3; i++) {
			rider(i).inTunnel = true;
			Phone.set(rider(i), "obstacleRect", zone);
		}
		// saveGame stores this race; newRace(true) then builds a second Game from what was stored,
		// without stepping it.
		call("saveGame");
		Game loaded = newRace(true);
		assertEquals(2, ((int[]) Phone.field(loaded, "laps"))[3]);
		assertEquals(5, ((int[]) Phone.field(loaded, "checkpointsPassed"))[3]);
		assertEquals(123 << 10, ((Vehicle[]) Phone.field(loaded, "riders"))[3].posX);
		assertEquals(Phone.field(game, "raceTime"), Phone.field(loaded, "raceTime"));
		// The loaded race is already past its countdown: sceneId is 2 without any update.
		assertEquals(2, Game.sceneId);
		Vehicle[] riders = (Vehicle[]) Phone.field(loaded, "riders");
		// Copying rider 1's screen position onto rider 2 makes the two overlap on screen, so the
		// assert checks that the restored tunnel state still lets them collide.
		riders[2].screenX = riders[1].screenX;
		riders[2].screenY = riders[1].screenY;
		assertTrue("riders in the same tunnel still collide", riders[1].collidesWith(riders[2]));
		game = loaded;
	}

	@Test
	public void aBarrierTilePushesTheBikeBack() throws Exception {
		// Both bikes start alike and ride 20 ms; only the tile type under them differs, 0 for road
		// and 5 for a barrier.
		Vehicle road = riding(0), barrier = riding(5);
		assertEquals("on the road it rolls on", 50000, road.velocityX);
		assertEquals("a barrier stops it", 0, barrier.velocityX);
		assertTrue("and pushes it back", barrier.posX != road.posX);
	}

	/** A bike riding east at 50000 for 20 ms onto a tile of the given type. */
	static Vehicle riding(int type) {
		Vehicle bike = new Vehicle(null, null, null);
		// Tile 20 shifted by 13, plus 4096, half of 1 << 13, puts the bike mid-tile on each axis.
		bike.posX = (20 << 13) + 4096;
		bike.posY = (20 << 13) + 4096;
		bike.velocityX = 50000;
		// The tile type sits from bit 12 up. TileMap.tiles is static, so the tile written here
		// stays in place afterwards.
		TileMap.tiles[20][20] = (short) (type << 12);
		bike.update(20);
		return bike;
	}

	@Test
	public void directionAndDistanceCurve() {
		Vehicle bike = new Vehicle(null, null, null);
		bike.posX = 100 << 10;
		bike.posY = 100 << 10;
		// Directions run in 64 steps round: east 0, north 16, west 32, south 48. North is the
		// smaller y, so y grows down the screen.
		assertEquals("east", 0, bike.directionTo(200 << 10, 100 << 10));
		assertEquals("north, up the screen", 16, bike.directionTo(100 << 10, 0));
		assertEquals("west", 32, bike.directionTo(0, 100 << 10));
		assertEquals("south", 48, bike.directionTo(100 << 10, 200 << 10));
		assertEquals("north-east", 8, bike.directionTo(200 << 10, 0));
		// A negative distance gives 0.
		assertEquals(0, Vehicle.distanceCurve(-5));
		assertEquals(386, Vehicle.distanceCurve(150 << 10));
		// 1500 + (1100000 >> 10) = 1500 + 1074 = 2574; at 20000 << 10 the slope is 30 instead of
		// 220, giving 3200 + 585 = 3785.
		assertEquals(1500 + (220 * 5000 >> 10), Vehicle.distanceCurve(5000L << 10));
		assertEquals(3200 + (30 * 20000 >> 10), Vehicle.distanceCurve(20000L << 10));
	}
}
