package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fixed-point (16.16) math library with lookup tables.
 * All values use 16 bits for the integer part and 16 bits for the fractional part.
 */
public final class FixedMath {
	
	/** First lookup table loaded from "/math.bin" (16.16 fixed-point). */
	public static int[] sinTable = null;
	
	/** Second lookup table loaded from "/math.bin", made of two consecutive segments. */
	public static int[] curveTable = null;
	
	/** Scale factor used internally for curve interpolation (85.33333). */
	private static final int scale = parseFixed("85.33333");

	/**
	 * Parses a decimal string to 16.16 fixed-point integer.
	 * Characters other than digits, '.' and '-' are ignored.
	 *
	 * @param s Decimal string (e.g., "3.14159")
	 * @return Fixed-point integer (value * 65536)
	 */
	public static final int parseFixed(final String s) {
		// factor stays 0 until a '.' is seen, then gains a factor of 10 per later digit, so it
		// ends as 10 to the number of fraction digits. More than nine fraction digits overflow it.
		// A '-' anywhere in the string negates the whole value.
		int factor = 0;
		long value = 0;
		boolean minus = false;
		
		for (int i = 0; i < s.length(); i++) {
			char p = s.charAt(i);
			
			if (p == '.') {
				factor = 1;
			}
			else if (p == '-') {
				minus = true;
			}
			else if (p >= '0' && p <= '9') {
				// Build integer value digit by digit
				value = (value * 10) + (p - '0');
				// Track decimal scaling
				factor *= 10;
			}
		}
		
		if (minus) {
			value = -value;
		}
		
		// Example: "85.33333" gives value 8533333 and factor 100000, so (8533333 << 16) / 100000 =
		// 5592405. A trailing '.' leaves factor at 1 and takes the integer branch, which fits
		// 16.16 only for magnitudes up to 32767.
		if (factor > 1) {
			// Scale fraction to 16.16 format
			return (int) ((((long) (int) value) << 16) / factor);
		}
		else {
			// Integer-only values
			return (int) value < 0 ? -((-((int) value)) << 16) : ((int) value) << 16;
		}
	}

	/**
	 * Loads both lookup tables from "/math.bin" resource.
	 */
	public static final void loadTables() {
		DataInputStream s = null;
		
		// Open binary resource stream
		InputStream in = Application.instance.getClass().getResourceAsStream("/math.bin");
		s = new DataInputStream(in);
		
		// Layout: a short count and that many ints for sinTable, then two shorts whose sum is the
		// int count of curveTable. On an IOException each table keeps what was read so far, and a
		// table not yet allocated stays null.
		try {
			// Read first table (first short is size)
			sinTable = new int[s.readShort()];
			
			for (int i = 0; i < sinTable.length; i++) {
				sinTable[i] = s.readInt();
			}
			
			// Read second table (two shorts for the segment sizes)
			curveTable = new int[s.readShort() + s.readShort()];
			
			for (int i = 0; i < curveTable.length; i++) {
				curveTable[i] = s.readInt();
			}
		}
		catch (IOException e) {
			// Table loading failed - continue without tables
		}
		finally {
			try {
				s.close();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Linear interpolation in sinTable.
	 * Bits 16-23 of the argument select the table entry, the low 16 bits blend it with the next one.
	 *
	 * @param angle Table position in 16.16 fixed-point format
	 * @return Interpolated table value (16.16 fixed-point)
	 */
	public static final int interpolateSine(final int angle) {
		// Extract integer and fractional parts of angle
		int offset = (angle >> 16) & 0xFF;
		// Bits above 23 are ignored, so positions repeat every 256.0. Entry offset + 1 is read, so
		// sinTable needs at least 257 entries. Example: 0x00038000 gives offset 3 and position
		// 0x8000, the midpoint of entries 3 and 4.
		int position = angle & 0xFFFF;
		int result = 0;
		
		// Linear interpolation between adjacent table entries
		// Handle sign bits for proper interpolation
		result = ((((sinTable[offset] ^ (0x10000 - position)) & 0x8000000) != 0 ? -(int) (((long) -sinTable[offset] * (0x10000 - position)) >> 16) : (int) (((long) sinTable[offset] * (0x10000 - position)) >> 16)) + (((sinTable[offset + 1] ^ position) & 0x8000000) != 0 ? -(int) (((long) -sinTable[offset + 1] * position) >> 16) : (int) (((long) sinTable[offset + 1] * position) >> 16)));
		
		return result;
	}

	/**
	 * Linear interpolation in curveTable.
	 * Values below 49152 use the first segment, larger values the second one.
	 *
	 * @param angle 16.16 fixed-point value; negative values give the negated result
	 * @return Interpolated table value (16.16 fixed-point)
	 */
	public static final int interpolateCurve(final int angle) {
		int index = 0;
		int curve = 0;
		int result = 0;
		boolean negative = false;
		
		// Handle negative angles by recording sign
		if (angle < 0) {
			negative = true;
			result = -angle;
		} else {
			result = angle;
		}
		
		// Calculate table position
		if (result < 49152) {
			// First segment: apply scale factor
			result = (int) (((long) result * scale) >> 16);
		}
		else {
			// Second segment: apply different scaling
			result = (result - 49152) * 768;
			// Inputs 0 to 0.75 (49152) are scaled by 85.333 onto positions 0-64. Inputs from 0.75
			// are scaled by 768 onto positions from 65 on. Example: 0.5 (32768) maps to 42.67,
			// between entries 42 and 43.
			index = 65;  // Offset of the second segment
		}
		
		// Boundary check for extreme values
		if (result >= 0xC00000) {
			// 0xC00000 is position 192.0, reached at an input of 1.0 (49152 + 16384). From there
			// the result saturates at ±64.0, so curveTable needs 65 + 191 + 2 = 258 entries.
			return (negative ? -0x400000 : 0x400000);
		}
		
		// Extract integer part for table index
		curve = (result < 0 ? -(-result >> 16) : result >> 16);
		result &= 0xFFFF;
		
		// Interpolate using curve values
		curve = (((curveTable[index + curve] ^ (0x10000 - result)) & 0x8000000) != 0 ? -(int) (((long) -curveTable[index + curve] * (0x10000 - result)) >> 16) : (int) (((long) curveTable[index + curve] * (0x10000 - result)) >> 16)) + (((curveTable[index + curve + 1] ^ result) & 0x8000000) != 0 ? -(int) (((long) -curveTable[index + curve + 1] * result) >> 16) : (int) (((long) curveTable[index + curve + 1] * result) >> 16));
		
		// Apply sign if angle was negative
		return (negative ? -curve : curve);
	}

	/**
	 * 16.16 fixed-point square root computed bit by bit.
	 *
	 * @param value 16.16 fixed-point number
	 * @return 16.16 fixed-point square root
	 */
	public static final int sqrtFixed(int value) {
		int result = 0;
		int remainder = value;
		// Candidates start at the value itself (at least 1.0) and halve each round. test is t *
		// (2r + t), the growth from r² to (r + t)², so remainder tracks value - r² up to
		// truncation. Example: 4.0 rejects 4.0 (16 > 4), then accepts 2.0 (4 ≤ 4), giving 2.0. A
		// negative input gives 0.
		int testValue = value > 0x10000 ? value : 0x10000;
		
		// Try each bit from the highest candidate downwards
		do {
			long test;
			// Test whether adding testValue keeps the square within the remainder
			if ((test = ((long) testValue * ((result << 1) + testValue)) >> 16) <= remainder) {
				// Subtract tested value from remainder
				remainder -= test;
				// Add bit to result
				result += testValue;
			}
		} while ((testValue >>= 1) != 0);
		
		return result;
	}

	/**
	 * Long version of fixed-point square root for large values.
	 *
	 * @param value Long 16.16 fixed-point number
	 * @return 16.16 fixed-point square root as int
	 */
	public static final int sqrtLong(long value) {
		// Same search as sqrtFixed in long arithmetic, so result << 1 cannot overflow for large
		// inputs. The root is cut to int at the end.
		long result = 0;
		long remainder = value;
		long testValue = value > 0x10000 ? value : 0x10000;
		
		do {
			long test;
			if ((test = (testValue * ((result << 1) + testValue)) >> 16) <= remainder) {
				remainder -= test;
				result += testValue;
			}
		} while ((testValue >>= 1) != 0);
		
		return (int) result;
	}

	/**
	 * Finds next set bit position after startIndex.
	 *
	 * @param arr Bit array
	 * @param startIndex Starting position
	 * @return Next set bit index, or -1 if none found
	 */
	public static int findNextSetBit(int arr, int startIndex)
	{
		// Bit 31 has no successor. A startIndex of -1 searches from bit 0. Zero nibbles are
		// skipped before single bits are tested. Example: arr 0xA0 and startIndex 5 give 7.
		if(arr == 0 || startIndex == 8 * 4 - 1) return -1;
		final int si = startIndex + 1;

		
		for(int i = si >> 2; i < 4 * 2; ++i)
		{
			if((arr & (0xf << (i<<2))) == 0) continue;
			for(int j = (i == (si >> 2))?(si & 3):0; j < 4; ++j) if((arr & (0x1 << (j + (i<<2)))) != 0) return j + (i<<2);
		}
		return -1;
	}

	/**
	 * Finds previous set bit position before startIndex.
	 *
	 * @param arr Bit array
	 * @param startIndex Starting position (-1 searches from the highest bit)
	 * @return Previous set bit index, or -1 if none found
	 */
	public static int findPrevSetBit(int arr, int startIndex)
	{
		if(arr == 0 || startIndex == 0) return -1;
		// Example: arr 0xA0 and startIndex 7 give 5.
		final int si = startIndex == -1?(8 * 4 - 1):(startIndex - 1);

		
		for(int i = si >> 2; i >= 0; --i)
		{
			if((arr & (0xf << (i<<2))) == 0) continue;
			for(int j = (i == (si >> 2))?(si & 3):(4 - 1); j >= 0; --j) if((arr & (0x1 << (j + (i<<2)))) != 0) return j + (i<<2);
		}
		return -1;
	}

	/**
	 * Counts number of set bits (population count).
	 *
	 * @param i Integer to count bits in
	 * @return Number of set bits
	 */
	public static int bitCount(int i)
	{
		// Counts in 2-, 4- and 8-bit fields, then adds the bytes. From the second step on the sign
		// bit is clear, so the arithmetic shifts act like unsigned ones. The total is at most 32
		// and fits the 0x3F mask. Example: 0xFF gives 8.
		i = i - ((i >> 1) & 0x55555555);
		i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
		i = (i + (i >> 4)) & 0x0F0F0F0F;
		i = i + (i >> 8);
		i = i + (i >> 16);
		return i & 0x3F;
	}
}
