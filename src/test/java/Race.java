import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a race of the running game as a player would: a steering thread holds LEFT or RIGHT toward
 * the middle of the road a few segments ahead (DOWN to brake when far off), and the helpers read
 * the race fields of the current GameMenu.
 */
class Race {

	static volatile boolean stopped;

	static Car car(int index) {
		return ((Car[]) Menu.get("cars"))[index];
	}

	static TrackMap track() {
		return (TrackMap) Menu.get("track");
	}

	static int state() {
		return Menu.menu().state;
	}

	/** The clock of the race: 10 or 12 a frame from -320 at the countdown. */
	static int clock() {
		return Menu.num("raceClock");
	}

	/**
	 * Runs the game's frames as fast as the host allows through its own frame-rate setting; every
	 * frame still runs the same code, only the wait between frames shrinks.
	 */
	static void fast() {
		GameMain.setFrameRate(1000);
	}

	static void waitState(int state, long millis) {
		assertTrue("state " + state + ", now " + state(), Phone.waitFor(() -> Menu.menu().subView == 3 && state() == state, millis));
	}

	/** Presses FIRE until the race leaves the given state. */
	static void fireThrough(int state, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (state() == state) {
			assertTrue("left state " + state, System.currentTimeMillis() < end);
			Phone.press(Phone.FIRE);
		}
	}

	/**
	 * Starts the steering thread. It keeps steering until stopped, and only while the player's car
	 * runs, so a paused or finished race gets no keys.
	 */
	static void startSteering() {
		stopped = false;
		Thread thread = new Thread() {
			int held;
			boolean brake;

			void hold(int code, boolean down) {
				if (down) {
					GameMain.canvas.keyPressed(code);
				} else {
					GameMain.canvas.keyReleased(code);
				}
			}

			public void run() {
				while (!stopped) {
					Phone.sleep(4);
					int want = 0;
					boolean slow = false;
					try {
						Car car = car(0);
						TrackMap track = track();
						if (Menu.menu().subView == 3 && car.running && (state() == 5 || state() == 33)) {
							int sign = track.reversed ? -1 : 1;
							Vec3 point = track.getDirection(car.segment + (3 + car.speed / 25) * sign, 0);
							int goal = TrackMap.angleOf((int) ((point.x - car.position.x) * 4096), (int) ((point.z - car.position.z) * 4096));
							int yaw = TrackMap.angleOf((int) (car.heading.x * 4096), (int) (car.heading.z * 4096));
							int error = TrackMap.wrapAngle(goal - yaw);
							if (error > 20) {
								want = Phone.LEFT;
							} else if (error < -20) {
								want = Phone.RIGHT;
							}
							slow = (error > 300 || error < -300) && car.speed > 60;
						}
					} catch (RuntimeException e) {
						// the race is being set up or left
					}
					if (want != held) {
						if (held != 0) {
							hold(held, false);
						}
						if (want != 0) {
							hold(want, true);
						}
						held = want;
					}
					if (slow != brake) {
						hold(Phone.DOWN, slow);
						brake = slow;
					}
				}
				hold(Phone.LEFT, false);
				hold(Phone.RIGHT, false);
				hold(Phone.DOWN, false);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	static void stopSteering() {
		stopped = true;
		Phone.sleep(100);
	}

	/** A private int of a car. */
	static int field(Car car, String name) {
		try {
			Field field = Car.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.getInt(car);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Follows both cars while the condition holds: where each stood (x, z) at each frame of its
	 * recording seen, the frames it has recorded while it drives or played while it plays back.
	 */
	static Map<Integer, float[]>[] follow(Phone.Condition condition, long millis) {
		@SuppressWarnings("unchecked")
		Map<Integer, float[]>[] paths = new Map[] { new HashMap<>(), new HashMap<>() };
		long end = System.currentTimeMillis() + millis;
		while (condition.holds() && System.currentTimeMillis() < end) {
			for (int i = 0; i < 2; i++) {
				Car car = car(i);
				if (car != null && car.running) {
					int frame = (field(car, field(car, "driveMode") == Car.PLAYBACK ? "cursor" : "recordLength") - 12) / 4;
					if (!paths[i].containsKey(frame)) {
						paths[i].put(frame, new float[] { car.position.x, car.position.z });
					}
				}
			}
			Phone.sleep(1);
		}
		return paths;
	}

	/**
	 * At nine in ten of the frames both saw, the car stood in the same place: within 16 fixed-point
	 * units (16 cm), where the recording's steps of 8 put playback at most 4 off. A frame read while
	 * the game moved the car, or a bump, may be off.
	 */
	static void assertSamePlaces(Map<Integer, float[]> live, Map<Integer, float[]> again) {
		int same = 0;
		int compared = 0;
		for (Map.Entry<Integer, float[]> entry : again.entrySet()) {
			float[] at = live.get(entry.getKey());
			if (at != null) {
				compared++;
				if (Math.abs(at[0] - entry.getValue()[0]) * 4096 <= 16 && Math.abs(at[1] - entry.getValue()[1]) * 4096 <= 16) {
					same++;
				}
			}
		}
		assertTrue("compared " + compared, compared > 10);
		assertTrue(same + " of " + compared + " in place", same >= compared * 9 / 10);
	}
}
