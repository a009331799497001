import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Static I/O helpers built around one shared input stream pair and one pending output buffer. Each
 * open call first closes the previous input, which can hold resource bytes, a byte array or a full
 * in-memory copy of record 1 of a record store. Readers such as readByte, readInt and readIntArray
 * then consume it, returning 0, false or null instead of throwing. Writes are buffered:
 * openRecordOutput, then writeBytes, then flushRecordOutput, which overlays the bytes onto the
 * existing record 1 at an offset, so the store must already exist with a large enough record, as
 * ensureRecordStore arranges.
 */
public class StoreIo 
{
	/**
	 * Resources are looked up relative to this object's class. Until the constructor sets it,
	 * openResourceInput fails and returns false.
	 */
	static Canvas canvasRef = null;
	
	static int[] primaryTable = null;
	static int[] secondaryTable = null;
	static int valueCount = 0;
	static int valueIndex = 0;
	static boolean ready = false;

	static String[] textList = null;
	static byte modeByte = 0;
	static byte stateByte = 0;
	static boolean enabled = false;
	
	static byte[] byteBuffer = null;
	static String textValue = null;
	static int startValue = 0;
	static int stepValue = 1;
	
	static int[] xValues = null;
	static int[] yValues = null;
	static float scale = 0.0f;
	static int firstInt = 0;
	static int secondInt = 0;
	static int thirdInt = 0;
	
	static int[] indexArray = null;
	static byte[][] dataBlocks = null;
	static String[] blockNames = null;
	
	static DataInputStream dataIn = null;
	static InputStream rawIn = null;
	static DataOutputStream dataOut = null;
	static OutputStream rawOut = null;
	static String pendingStoreName = null;
	static ByteArrayOutputStream pendingBuffer = null;
	static int pendingOffset = 0;

	public StoreIo(Canvas canvas)
	{
		canvasRef = canvas;
	}
		
	static void initTables()
	{
		primaryTable = new int[400];
		secondaryTable = new int[400];
		for (int index = 0; index < 400; index++)
		{
			primaryTable[index] = 0;
			secondaryTable[index] = 0;
		}
	}
	
	/**
	 * isEnabled and canDraw both just report the enabled flag; canDraw ignores its Graphics
	 * argument.
	 */
	static boolean isEnabled()
	{
		if(!enabled)
			return false;
		return true;
	}
	
	static boolean canDraw(Graphics graphics)
	{
		if(!enabled)
			return false;
		return true;
	}
	
	static void clearBlocks()
	{
		dataBlocks = null;
		blockNames = null;
	}

	/**
	 * The result is whatever readRemaining returns, which is null when the stream could not be
	 * sized.
	 */
	static byte[] readResource(String fileName)
	{
		openResourceInput(fileName);
		byte[] data = readRemaining();
		closeInput();
		
		return data;
	}

	/**
	 * Null or empty data writes nothing. Otherwise the store must already hold a record 1 with at
	 * least offset + data.length bytes; if not, the flush fails and the data is dropped without an
	 * error.
	 */
	static void writeRecord(String storeName, int offset, byte[] data)
	{
		if(data == null)
			return;
		if(data.length <= 0)
			return;
	
		openRecordOutput(storeName, offset);
		writeBytes(data);
		flushRecordOutput();
	}

	// Reads length bytes at offset as a little-endian value
	static int readRecordInt(String storeName, int offset, int length)
	{
		// For example, stored bytes 0x34 0x12 with length 2 give 0x1234. At least one byte is
		// always read. A missing store or a failed read contributes 0 bytes instead of an error.
		int value = 0;
	
		openRecordInput(storeName, offset);
		value = readByte() & 0xFF;
	
		// The shift distance is 8 * shift because multiplication binds tighter than <<. For
		// example, length 4 places bytes at bits 0, 8, 16 and 24. Java masks shift distances to 0
		// to 31, so lengths above 4 wrap around.
		for (int shift = 1; shift < length; shift++)
			value |= (readByte() & 0xFF) << 8 * shift;
	
		closeInput();
	
		return value;
	}
	
	/**
	 * The array always has the requested length. Bytes that could not be read stay zero, including
	 * every byte when the store cannot be opened.
	 */
	static final byte[] readRecordBytes(String storeName, int offset, int length)
	{
		byte[] data = new byte[length];
		openRecordInput(storeName, offset);
		readBytes(data);
		closeInput();
		return data;
	}

	/**
	 * The whole of record 1 is copied into memory and the store is closed at once, so later reads
	 * do not keep it open. A missing store throws because create is false, and the method then
	 * leaves no input open and returns false.
	 */
	static boolean openRecordInput(String storeName, int offset)
	{
		RecordStore store = null;
		byte[] record = null;

		try
		{
			closeInput();
			store = RecordStore.openRecordStore(storeName, false);
			record = store.getRecord(1);
			store.closeRecordStore();
			store = null;
			rawIn = new ByteArrayInputStream(record);
			record = null;
			dataIn = new DataInputStream(rawIn);
			// A negative offset reads from the start; skipping past the end stops at the end of
			// the record.
			if(offset >= 0)
				dataIn.skipBytes(offset);
			return true;
		}
		catch(Exception e)
		{
			if(store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch(Exception e2) {}
			}
			closeInput();
			return false;
		}
	}

	static boolean openResourceInput(String fileName)
	{
		try
		{
			closeInput();
			rawIn = canvasRef.getClass().getResourceAsStream(fileName);
			dataIn = new DataInputStream(rawIn);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	static boolean openByteInput(byte[] bytes)
	{
		try
		{
			closeInput();
			rawIn = new ByteArrayInputStream(bytes);
			dataIn = new DataInputStream(rawIn);
			return true;
		}
		catch(Exception e)
		{
			closeInput();
			return false;
		}
	}
	
	/**
	 * Both references are cleared and a collection is requested even when close throws. The result
	 * is false only in that case.
	 */
	static boolean closeInput()
	{
		try
		{
			if(rawIn != null)
				rawIn.close();
			if(dataIn != null)
				dataIn.close();
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			dataIn = null;
			rawIn = null;
			System.gc();
		}
		return true;
	}

	// Creates the record store with one empty record of size bytes if it does not exist yet
	static boolean ensureRecordStore(String storeName, int size)
	{
		// A size of 0 returns false without touching any store. An existing store returns true
		// without checking its record size. Otherwise the first record added to the new store gets
		// id 1, which is the record the other methods read and patch.
		if(size == 0)
			return false;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(storeName, false);
			store.closeRecordStore();
			store = null;
			return true;
		}
		catch(Exception e)
		{
			if(store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch(Exception e2) {}
			}
			try
			{
				store = RecordStore.openRecordStore(storeName, true);
				byte[] empty = new byte[size];
				store.addRecord(empty, 0, empty.length);
				store.closeRecordStore();
				return true;
			}
			catch(Exception e2)
			{
				if(store != null)
				{
					try
					{
						store.closeRecordStore();
					}
					catch(Exception e3) {}
				}
				return false;
			}
		}
	}
	
	/**
	 * Any earlier pending write is flushed first, so at most one write is buffered at a time.
	 * Bytes stay in memory until flushRecordOutput.
	 */
	static boolean openRecordOutput(String rmsName, int writeOffset)
	{
		try
		{
			flushRecordOutput();
			pendingStoreName = null;
			pendingBuffer = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(pendingBuffer);
			pendingOffset = writeOffset;
			pendingStoreName = rmsName;
			return true;
		}
		catch(Exception e)
		{
			flushRecordOutput();
			return false;
		}
	}

	// Copies the buffered bytes into record 1 at the pending offset
	static boolean flushRecordOutput()
	{
		// Reads all of record 1, copies the buffered bytes over it at pendingOffset, and writes
		// the whole record back; the record never grows. For example, a 10-byte record takes 2
		// bytes at offset 8, but 3 bytes make arraycopy throw, and the result is false. The
		// finally block drops the pending state, so a failed write is discarded rather than
		// retried. With nothing pending the result is true.
		RecordStore store = null;
		try
		{
			if(pendingBuffer != null && pendingStoreName != null)
			{
				byte[] data = pendingBuffer.toByteArray();
				if(data != null)
				{
					store = RecordStore.openRecordStore(pendingStoreName, false);
					byte[] record = store.getRecord(1);
					System.arraycopy(data, 0, record, pendingOffset, data.length);
					data = null;
					store.setRecord(1, record, 0, record.length);
					record = null;
					store.closeRecordStore();
					store = null;
				}
				pendingStoreName = null;
			}
			if(dataOut != null)
			{
				dataOut.close();
				dataOut = null;
			}
			if(pendingBuffer != null)
			{
				pendingBuffer.close();
				pendingBuffer = null;
			}
		}
		catch(Exception e)
		{
			if(store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch(Exception e2) {}
			}
			if(dataOut != null)
			{
				try
				{
					dataOut.close();
				}
				catch(Exception e2) {}
			}
			if(pendingBuffer != null)
			{
				try
				{
					pendingBuffer.close();
				}
				catch(Exception e2) {}
			}
			return false;
		}
		finally
		{
			pendingStoreName = null;
			pendingBuffer = null;
			dataOut = null;
		}
		return true;
	}

	static boolean readBytes(byte[] data)
	{
		try
		{
			// A single read call may fill fewer bytes than data.length without reporting it.
			dataIn.read(data);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	static byte[] readRemaining()
	{
		byte[] result;
		result = null;
		try
		{
			// Relies on available() giving the remaining length. An exception returns null if no
			// array was made yet, or a partly filled array otherwise.
			result = new byte[dataIn.available()];
			dataIn.read(result);
		}
		catch (Exception e){}
		return result;
	}

	static boolean writeBytes(byte[] data)
	{
		try
		{
			dataOut.write(data);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	static int readByte()
	{
		try
		{			
			// These readers return 0 at end of data or with no open stream, so a stored 0 cannot
			// be told apart from a failure. DataInputStream reads big-endian, and readShort
			// sign-extends, so bytes FF FF give -1.
			return dataIn.readByte();
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	static int readShort()
	{
		try
		{
			return dataIn.readShort();
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	static int readInt()
	{
		try
		{			
			return dataIn.readInt();
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	static byte[][] readByteArrays() 
	{
		// Layout: a short count, count big-endian int sizes, then each array's bytes in order. For
		// example, 00 02, 00 00 00 03 and 00 00 00 01 give arrays of 3 and 1 bytes, read from the
		// 5 bytes that follow.
		int[] sizes = readIntArray();
		byte[][] arrays = new byte[sizes.length][0];
		for (int index = 0; index < sizes.length; index++) 
		{
			arrays[index] = new byte[sizes[index]];
			readBytes(arrays[index]);
		}
		return arrays;
	}
	
	static int[] readIntArray()
	{
		// The count is a signed short, so counts from 0 to 32767 work; a negative count makes the
		// allocation throw NegativeArraySizeException.
		int count = readShort();
		int[] array = new int[count];
		for (int index = 0; index < count; index++)
			array[index] = readInt();
		return array;
	}
}
