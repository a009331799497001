/*
 * Checks that lookAt places the eye at the origin and a target five units ahead at (0, 0, -5).
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.m3g.Transform;

import org.junit.Test;

public class ViewMatrixBuilderTest {

	@Test
	public void lookAtMapsTheTargetOntoTheNegativeZAxis() {
		Transform view = ViewMatrixBuilder.lookAt(new Vec3(10, 2, 0), new Vec3(10, 2, -5), new Vec3(0, 1, 0));
		// A w of 1 lets the matrix's translation column apply.
		float[] point = { 10, 2, -5, 1 };
		view.transform(point);
		assertEquals(0, point[0], 1e-5);
		assertEquals(0, point[1], 1e-5);
		assertEquals(-5, point[2], 1e-5);
		float[] eye = { 10, 2, 0, 1 };
		view.transform(eye);
		assertEquals(0, eye[2], 1e-5);
	}
}
