/*
 * Checks the record-store helpers and the fixed-point sine table that GameMain.sin reads, on a
 * running game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoreAndTablesTest {

	@BeforeClass
	public static void startTheGame() {
		Phone.start();
		assertTrue(Phone.waitFor(() -> GameMain.canvas != null && GameMain.canvas.scene != null, 30000));
	}

	@Test
	public void recordStoreWritesAndReadsBack() {
		StoreIo.writeRecord("RepData", 15360, new byte[] { 5, 1, 0x34, 0x12 });
		// Bytes 15362 and 15363 hold 0x34 and 0x12, which read as two bytes give 0x1234.
		assertArrayEquals(new byte[] { 5, 1, 0x34, 0x12 }, StoreIo.readRecordBytes("RepData", 15360, 4));
		// Little-endian
		assertEquals(0x1234, StoreIo.readRecordInt("RepData", 15362, 2));
		// Data that does not fit in the record is not stored.
		StoreIo.writeRecord("RepData", 61440 - 2, new byte[] { 9, 9, 9, 9 });
		// The four-byte write starts two bytes before 61440 and is dropped whole, so even the two
		// bytes that would fit read back as zeros.
		assertArrayEquals(new byte[2], StoreIo.readRecordBytes("RepData", 61440 - 2, 2));
	}

	@Test
	public void sineFromTheTableOverOnePeriod() {
		for (int step = 0; step < 128; step++) {
			// 128 steps span one period with a peak of 32768: step 32 gives 32768 and step 64
			// gives 0, within 2.
			double expected = 32768 * Math.sin(Math.PI * step / 64);
			assertEquals("step " + step, expected, GameMain.sin(0, step), 2);
		}
		// quarters counts quarter periods
		assertEquals(GameMain.sin(0, 32), GameMain.sin(1, 0));
		// Two quarters shift by half a period, which negates the value.
		assertEquals(-GameMain.sin(0, 0 + 10), GameMain.sin(2, 10));
	}
}
