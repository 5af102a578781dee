/*
 * Tests the value encoding in EncodingBuffer by building a buffer from raw bytes with of() and
 * reading one value after another. Each Get call leaves its result in a public field, such as
 * Long_result, IsNull_result, String_result, Double_result or Cal_result, and moves to the next
 * value. The tests cover unsigned and signed integers of every length, null and empty markers,
 * scaled doubles, plain strings, dictionary strings with key reuse, and dates read against a base
 * value passed in.
 */
package Six.Sixp.Client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The value encoding every message rests on. */
class EncodingBufferTest
{
	/**
	 * The ints are narrowed to bytes so the tables can be written as 0x00–0xff. Init takes the
	 * array and the number of bytes to read.
	 */
	static EncodingBuffer of(int... bytes)
	{
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)bytes[i];
		EncodingBuffer buf = new EncodingBuffer();
		buf.Init(b, b.length);
		return buf;
	}

	@Test
	void unsignedValuesOfEveryLengthRoundTrip()
	{
		// Each value sits just at or below a length boundary, so the encoded size grows one step
		// at a time.
		long[] values = { 0, 0x7e, 0x7f, 0x3ffe, 0x1ffffe, 0xffffffe, 0x7fffffffeL, 0xfffffffffeL, 0xfffffffffffeL,
				0xfffffffffffffeL, 0x7fffffffffffffffL };
		EncodingBuffer out = new EncodingBuffer(200);
		for (long v : values)
			out.AddUInt64(v);
		// The sum pairs each value in order with its expected encoded length, 48 bytes in all.
		assertEquals(1 + 1 + 2 + 2 + 3 + 4 + 5 + 6 + 7 + 8 + 9, out.Length());
		EncodingBuffer in = new EncodingBuffer();
		// The reader is given exactly the bytes that were written, so GetEof can only be true
		// after the last value has been read.
		in.Init(out.GetBuffer(), out.Length());
		for (long v : values)
		{
			in.GetUInt64();
			assertFalse(in.IsNull_result);
			assertEquals(v, in.Long_result);
		}
		assertTrue(in.GetEof());
	}

	@Test
	void signedValuesOfEveryLength()
	{
		EncodingBuffer buf = of(
				0xff,                              // 1 byte: -1
				0xbf,                              // 1 byte: 63
				0x40, 0x80,                        // 2 bytes: -8192
				0x3f, 0xff, 0x7f,                  // 3 bytes: 1048575
				0x1f, 0xff, 0xff, 0xff,            // 4 bytes: -1
				0x0f, 0xff, 0xff, 0xff, 0x7f,      // 5 bytes: 17179869183
				0x01, 0x00, 0x00, 0x00, 0x00, 0x80, // prefix 1: -2^39
				0x02, 0xfe, 0xff, 0xff, 0xff, 0xff, 0xff, // prefix 2: -2
				0x03, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // prefix 3: 1
				0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x40, // prefix 3: 2^54
				0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x80, // prefix 3: -2^55
				0x04, 0xfb, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0x7f, // prefix 4: -5
				0x04, 0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00); // prefix 4: 64
		// The expected values are in the same order as the byte groups above. Each GetInt64 has to
		// use up exactly its own group, or every later value goes wrong.
		long[] expected = { -1, 63, -8192, 1048575, -1, 17179869183L, -(1L << 39), -2, 1, 1L << 54, -(1L << 55), -5, 64 };
		for (long v : expected)
		{
			buf.GetInt64();
			assertEquals(v, buf.Long_result);
		}
		assertTrue(buf.GetEof());
	}

	@Test
	void nullEmptyAndDoubles()
	{
		EncodingBuffer buf = of(0x00, 0x05, 0x00,
				0xf1, 0xfd,       // -15 * 10^-3
				0x81, 0x82,       // 1 * 10^2
				0x00,             // null double
				0x83, 0x61, 0x62, 0x63);
		// Both leading values must come back as null, and the string that follows reads as null,
		// not as an empty string.
		buf.GetUInt64();
		assertTrue(buf.IsNull_result);
		buf.GetUInt64();
		assertTrue(buf.IsNull_result);
		buf.GetString();
		assertNull(buf.String_result);
		buf.GetDouble();
		assertEquals(-0.015, buf.Double_result);
		buf.GetDouble();
		assertEquals(100.0, buf.Double_result);
		buf.GetDouble();
		assertTrue(buf.IsNull_result);
		buf.GetString();
		assertEquals("abc", buf.String_result);
	}

	@Test
	void dictionaryStringsAreStoredThenReferencedByKey()
	{
		EncodingDictionary dict = new EncodingDictionary();
		EncodingBuffer buf = of(0x80, 0x81, 0x82, 0x68, 0x69, // Modified, key 1, "hi"
				0x00,                                       // null
				0x81);                                      // key 1
		// The first read stores "hi" under key 1 in the dictionary. The last read sends only the
		// key and gets the string back from the dictionary.
		buf.GetString(dict);
		assertEquals("hi", buf.String_result);
		buf.GetString(dict);
		assertNull(buf.String_result);
		buf.GetString(dict);
		assertEquals("hi", buf.String_result);
		// Reading the null value in between left the entry for key 1 in place.
		assertEquals("hi", dict.GetValue(1));

		// once the keys wrap, a reused key no longer stands for its old string
		EncodingDictionary out = new EncodingDictionary();
		// Filling every slot with a new string forces the next new entry to reuse a key. Asking
		// again for "s1" then gives Modified with the string itself, not an unchanged reference.
		for (int i = 1; i <= out.MAX_ENCODING_DICTIONARY_SIZE; i++)
			out.GetKey("s" + i);
		assertEquals(EncodingDictionary.ValueUpdateType.Modified, out.GetKey("s1"));
		assertEquals("s1", out.GetValue(out.out_result_key));
	}

	@Test
	void datesCountWholeMillisecondsFromTheEpochInEveryBuffer()
	{
		// With base 0, byte 0x84 gives a result 4 ms after the fixed start. With base 10, 0x81
		// gives 11 ms after it, which is 7 ms later than the first result. The base argument is
		// added to the encoded value, and a fresh buffer starts from the same point.
		EncodingBuffer first = of(0x84);
		first.GetDateTime(0);
		assertEquals(1325376000004L, first.Cal_result.getTimeInMillis());
		EncodingBuffer second = of(0x81);
		second.GetDateTime(10);
		assertEquals(1325376000011L, second.Cal_result.getTimeInMillis());
	}
}
