import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cars on the race's tracks, built and driven frame by frame as GameMenu does it: loadRace builds
 * the track and the cars, placeCars/placeNode put them on the grid, resetRace starts their
 * recordings, and each race or replay frame runs control, collide and move.
 */
public class RaceCarsTest {

	private static GameMenu menu;

	@BeforeClass
	public static void startTheGame() {
		Phone.start();
		assertTrue(Phone.waitFor(() -> GameMain.canvas != null && GameMain.canvas.scene != null, 30000));
		menu = new GameMenu();
	}

	/** As loadRace: the map of the course's type (its cellTableA row's first value), then course n. */
	private static TrackMap course(int mapType, int n) {
		TrackMap track = new TrackMap(menu, null);
		track.modelBase = mapType == 0 ? 10 : 40;
		track.textureBase = mapType == 0 ? 8 : 10;
		track.load((short) mapType, n);
		TrackMap.build(track);
		track.setCourse(n);
		TrackMap.reset(track);
		return track;
	}

	/** As loadRace: a template read from its files, and the race's car slot copied from it. */
	private static Car car(int id, int driverType) {
		Car template = new Car(menu, id);
		template.modelIndex = id;
		template.textureIndex = id;
		template.load(true);
		Car car = new Car(menu, id);
		car.copyFrom(template, true);
		car.driverType = driverType;
		return car;
	}

	/** As placeCars/placeNode, resetRace and the end of the countdown. */
	private static void grid(TrackMap track, Car car, int mode, int flags) {
		car.flags = flags;
		car.resetSegment = -1;
		car.offset = 0;
		car.active = false;
		car.speed = 0;
		car.segment = track.startLine;
		car.position = track.getDirection(track.startLine, 0);
		car.heading = track.getDirection(track.startLine, 1);
		car.place(mode, track, track.startLine);
		car.startRecording((courseTime(track) + 500) / 10, 4, -1);
		car.running = true;
	}

	/** Sum of the checkpoints' time bonuses, 1/100 s. */
	private static int courseTime(TrackMap track) {
		int time = 0;
		for (int i = 0; i < TrackMap.getCheckpoints(track).length; i++) {
			time += TrackMap.getCheckpoints(track)[i][1];
		}
		return time;
	}

	private static boolean finished(TrackMap track, Car car) {
		return track.reversed ? car.segment <= track.finishLine : car.segment >= track.finishLine;
	}

	/** Drives car alone until it finishes; returns the frames taken. Asserts it never skips or loses a segment. */
	private static int driveToFinish(TrackMap track, Car car, int actionMask, int maxFrames, int[] passedAt, boolean[] hitWall) {
		int progress = 0;
		for (int frame = 1; frame <= maxFrames; frame++) {
			car.control(track, null, actionMask);
			car.collide(null);
			car.move(track, null);
			hitWall[0] |= car.colliding;
			int now = track.ahead(track.startLine, car.segment);
			assertTrue("frame " + frame + ": from segment " + progress + " to " + now + " of the course",
					now >= progress - 1 && now <= progress + 1);
			progress = Math.max(progress, now);
			// The race's checkpoint rule (all but the finish).
			int[][] checkpoints = TrackMap.getCheckpoints(track);
			for (int i = 0; i < checkpoints.length - 1; i++) {
				if (checkpoints[i][2] == 0 && (track.reversed ? checkpoints[i][0] >= car.segment : checkpoints[i][0] <= car.segment)) {
					checkpoints[i][2] = 1;
					passedAt[i] = frame;
				}
			}
			if (finished(track, car)) {
				return frame;
			}
		}
		return -1;
	}

	@Test
	public void aPlayerWhoNeverSteersIsLedByTheWallsToTheFinish() {
		TrackMap track = course(0, 0);
		Car player = car(0, 2);
		// Time trial without a ghost: the player is placed for input and drawn.
		grid(track, player, 3, 48);
		int[] passedAt = new int[TrackMap.getCheckpoints(track).length];
		boolean[] hitWall = {false};
		int frames = driveToFinish(track, player, 0, 20000, passedAt, hitWall);
		assertTrue("reached segment " + player.segment, frames > 0);
		assertTrue(hitWall[0]);
		for (int i = 1; i < passedAt.length - 1; i++) {
			assertTrue("checkpoint " + i + " at frame " + passedAt[i], passedAt[i] > passedAt[i - 1]);
		}
		// Longer than a recording holds: the first 1914 frames are kept.
		assertTrue(frames > 1914);
		assertEquals(12 + 1914 * 4, player.saveRecording().length);
	}

	@Test
	public void theRivalDrivesItselfToTheFinishOfAReversedRainCourseInTime() {
		// Course 8: map type 2 (the rain version of map 1), driven from segment 510 down to 9.
		TrackMap track = course(2, 8);
		assertEquals("/map/1/", track.path);
		assertTrue(track.reversed);
		Car rival = car(1, 4);
		// As loadRace outside the time trial, with no lost races.
		Car.setTopSpeed(rival, (short) (rival.stats[22] + rival.stats[22] / 50 >> 3));
		grid(track, rival, 1, 48);
		int[] passedAt = new int[TrackMap.getCheckpoints(track).length];
		boolean[] hitWall = {false};
		// 8 frames a second; the course time is in 1/100 s.
		int frames = driveToFinish(track, rival, 0, courseTime(track) * 8 / 100, passedAt, hitWall);
		assertTrue("reached segment " + rival.segment, frames > 0);
	}

	@Test
	public void aGhostRetracesTheRecordedDriveAndStopsWhenItRunsOut() {
		TrackMap track = course(0, 0);
		Car player = car(0, 2);
		grid(track, player, 3, 48);
		int frames = 240;
		int[][] live = new int[frames][];
		boolean drifted = false;
		boolean hitWall = false;
		for (int frame = 0; frame < frames; frame++) {
			// Handbrake and steering at speed: a drift into the wall.
			player.control(track, null, frame >= 40 && frame < 52 ? Car.BRAKE | Car.RIGHT : 0);
			player.move(track, null);
			live[frame] = new int[] {(int) (player.position.x * 4096.0F), (int) (player.position.z * 4096.0F), player.segment,
					player.drifting ? 1 : 0, player.colliding ? 1 : 0};
			drifted |= player.drifting;
			hitWall |= player.colliding;
		}
		assertTrue(drifted && hitWall);
		// As the time trial's retry: the second slot takes the player's recording and is placed to play it back.
		Car ghost = car(player.meshId, 4);
		ghost.loadRecording(player.saveRecording());
		grid(track, ghost, 2, 0);
		assertEquals("drawn dimmed", 0x60, ghost.flags);
		for (int frame = 0; frame < frames; frame++) {
			ghost.control(track, player, 0);
			ghost.move(track, player);
			int[] at = live[frame];
			assertEquals("x at frame " + frame, at[0], ghost.position.x * 4096.0F, 4.0F);
			assertEquals("z at frame " + frame, at[1], ghost.position.z * 4096.0F, 4.0F);
			assertEquals("segment at frame " + frame, at[2], ghost.segment);
			assertEquals("drifting at frame " + frame, at[3] == 1, ghost.drifting);
			assertEquals("colliding at frame " + frame, at[4] == 1, ghost.colliding);
		}
		float x = ghost.position.x;
		float z = ghost.position.z;
		ghost.move(track, player);
		assertEquals(1, ghost.flags);
		assertFalse(ghost.running);
		assertEquals(x, ghost.position.x, 0.0F);
		assertEquals(z, ghost.position.z, 0.0F);
	}

	@Test
	public void noOtherCarAndNothingToPlayBack() {
		TrackMap track = course(0, 0);
		Car player = car(0, 2);
		grid(track, player, 3, 48);
		player.control(track, null, 0);
		player.move(track, null);
		float x = player.position.x;
		float z = player.position.z;
		int speed = player.speed;
		player.collide(null);
		assertEquals(x, player.position.x, 0.0F);
		assertEquals(z, player.position.z, 0.0F);
		assertEquals(speed, player.speed);
		assertFalse(player.colliding);
		// A fresh slot holds no recording: placed to play back, it ends at once and stays put.
		Car empty = car(1, 4);
		empty.place(2, track, track.startLine);
		assertEquals(1, empty.flags);
		empty.running = true;
		float ex = empty.position.x;
		empty.move(track, player);
		assertEquals(1, empty.flags);
		assertFalse(empty.running);
		assertEquals(ex, empty.position.x, 0.0F);
	}
}
