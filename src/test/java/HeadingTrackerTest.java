import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HeadingTrackerTest {

	/** Half a unit forward along +z: 2048 in 1/4096 units, halved, a third of it, halved again. */
	@Test
	public void movingAlongTheDirectionGivesLateralVelocity() {
		HeadingTracker tracker = new HeadingTracker();
		tracker.initialize();
		tracker.resetState();
		tracker.setSegment(0, 0, 0, 0, 0, 1);
		tracker.setSegment(0, 0, 0.5f, 0, 0, 1.5f);
		assertEquals(-171, tracker.lateralVelocity);
	}
}
