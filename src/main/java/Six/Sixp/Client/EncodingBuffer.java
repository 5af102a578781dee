package Six.Sixp.Client;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Buffer class that encodes / decodes message values
 */
class EncodingBuffer
{	
	/// Epoch of encoded dates
	public static Calendar SixpEpochUtc;
	public static Calendar SixpEpochLocal; 

	
	enum DictionaryKeyTypes
	{
		Modified (0);

		private int _ordinal;
		
		DictionaryKeyTypes(int ordinal) { this._ordinal = ordinal; }
		
	    public int getOrdinal() { return this._ordinal; }

	    final static DictionaryKeyTypes[] _values = values(); 
	    
	    public static boolean IsOrdinalPresent(int ordinal){
	    	for(DictionaryKeyTypes s : _values)
	    		if(s.getOrdinal() == ordinal)
	            	return true;
	    	return false;
	    }
	    
	    public static DictionaryKeyTypes fromInt(int ordinal) throws SixpExceptionInvalidParameter
	    {
	    	for(DictionaryKeyTypes s : _values)
	    		if(s.getOrdinal() == ordinal)
	            	return s;
	    	throw new SixpExceptionInvalidParameter("LoginType have no ordinal of "+ordinal);
	    }
	    
	}

	/// Prefix byte to indicate that an empty value follows
	private final byte INT_PREFIX_EMPTY = 0x05;
	private final byte INT_PREFIX_NULL = 0x00;

	/// Masks to encode negative numbers
	static final long[] sign_mask = new long[] 
			{ 0L,
			  0xffffffffffffff80L,
			  0xffffffffffffc000L,
			  0xffffffffffe00000L,
			  0xfffffffff0000000L,
			  0xfffffff800000000L,
			  0xffffff8000000000L,
			  0xffff800000000000L,
			  0xff80000000000000L,
			  0x8000000000000000L
			};

	/// Powers of 10
	static final long[] powers10 = new long[] 
			{1L,
			10L,
			100L,
			1000L,
			10000L,
			100000L,
			1000000L,
			10000000L,
			100000000L,
			1000000000L,
			10000000000L,
			100000000000L,
			1000000000000L,
			10000000000000L,
			100000000000000L,
			1000000000000000L,
			10000000000000000L,
			100000000000000000L,
			1000000000000000000L
			};


	/// Buffer
	private byte[] m_buffer;

	/// read pointer
	private int m_read_pos;

	/// write pointer
	private int m_write_pos;

	/// Message header size
	private int m_headerSize;

	/// Storage for encoded header
	private final byte[] m_header = new byte[10];

	/// Message type
	private byte m_message_type;

	/// Message id
	private int m_message_id;

	/// Out parameter
	public Boolean IsNull_result;

	/// Out parameter
	public long Long_result;

	/// Out parameter
	public int Int_result;

	/// Out parameter
	public short Short_result;

	/// Out parameter
	public byte Byte_result;

	/// Out parameter
	public double Double_result;

	/// Out parameter
	public Boolean Bool_result;

	/// Out parameter
	public String String_result;
	
	public Calendar Cal_result;
	
	
	private void init_epoch()
	{
		if (SixpEpochUtc == null)
		{
			SixpEpochUtc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			SixpEpochUtc.set(2012, 0, 1, 0, 0, 0);
			SixpEpochUtc.set(Calendar.MILLISECOND, 0);
            SixpEpochLocal = Calendar.getInstance();
            SixpEpochLocal.set(2012, 0, 1, 0, 0, 0);
            SixpEpochLocal.set(Calendar.MILLISECOND, 0);
		}
		Cal_result = Calendar.getInstance();
	}


	/**
	 * Constructor
	 */
	public EncodingBuffer(byte[] buffer)
	{
		init_epoch();
		m_buffer = buffer;
		m_read_pos = 0;
	}

	/**
	 * Constructor
	 */
	public EncodingBuffer()
	{
		init_epoch();
	}

	public void Init(byte[] buffer, int length)
	{
		m_buffer = buffer;
		m_read_pos = 0;
		m_write_pos = length;
	}

	/**
	 * Constructor
	 */
	public EncodingBuffer(int length)
	{
		init_epoch();
		m_buffer = new byte[length];
		m_read_pos = 0;
		m_write_pos = 0;
	}

	/**
	 * Reads an encoded uint64 from the buffer as an int
	 */
	public void GetInt()
	{
		GetUInt64();
		if (!IsNull_result)
			Int_result = (int)Long_result;
		else
			Int_result = 0;
	}

	/**
	 * Reads an encoded uint64 from the buffer
	 */
	public void GetUInt64()
	{
		IsNull_result = false;
		Long_result = 0;

		// Work out the length of the encoded number at the start of the buffer
		if (!hasBytes(1))
		{
			IsNull_result = true;
			return;
		}
		int b = 0xff & m_buffer[m_read_pos];
		if (!hasBytes(encodedLength(b)))
		{
			IsNull_result = true;
			m_read_pos = m_buffer.length;
			return;
		}
		if (b == INT_PREFIX_NULL || m_buffer[m_read_pos] == INT_PREFIX_EMPTY)
		{
			IsNull_result = true;
			moveForwardRead(1);
			return; //#### RETURN ####
		}
		else if ((b & 0x80) != 0) // high bit set means one byte
		{
			Long_result = b & 0x7f;
			moveForwardRead(1);
		}
		else if ((b & 0x40) != 0) // second bit set means two bytes
		{
			Long_result = (b & 0x3f) | (0xff & (long)m_buffer[m_read_pos + 1]) << 6;
			moveForwardRead(2);
		}
		else if ((b & 0x20) != 0) // third bit set means three bytes
		{
			Long_result = (b & 0x1f) | (0xff & (long)m_buffer[m_read_pos + 1]) << 5 | (0xff & (long)m_buffer[m_read_pos + 2]) << 13;
			moveForwardRead(3);
		}
		else if ((b & 0x10) != 0) // fourth bit set means four bytes
		{
			Long_result = (b & 0x0f) | (0xff & (long)m_buffer[m_read_pos + 1]) << 4 | (0xff & (long)m_buffer[m_read_pos + 2]) << 12 | (0xff & (long)m_buffer[m_read_pos + 3]) << 20;
			moveForwardRead(4);
		}
		else if ((b & 0x08) != 0) // fifth bit set means five bytes
		{
			Long_result = (b & 0x07) | (0xff & (long)m_buffer[m_read_pos + 1]) << 3 | (0xff & (long)m_buffer[m_read_pos + 2]) << 11 | (0xff & (long)m_buffer[m_read_pos + 3]) << 19 | (0xff & (long)m_buffer[m_read_pos + 4]) << 27;
			moveForwardRead(5);
		}
		else if ((b & 7) == 1) // prefix byte then five bytes
		{
			Long_result = (0xff & (long)m_buffer[m_read_pos + 1]) | (0xff & (long)m_buffer[m_read_pos + 2]) << 8 | (0xff & (long)m_buffer[m_read_pos + 3]) << 16 | (0xff & (long)m_buffer[m_read_pos + 4]) << 24 | (0xff & (long)m_buffer[m_read_pos + 5]) << 32;
			moveForwardRead(6);
		}
		else if ((b & 7) == 2) // prefix byte then six bytes
		{
			Long_result = (0xff & (long)m_buffer[m_read_pos + 1]) | (0xff & (long)m_buffer[m_read_pos + 2]) << 8 | (0xff & (long)m_buffer[m_read_pos + 3]) << 16 | (0xff & (long)m_buffer[m_read_pos + 4]) << 24 | (0xff & (long)m_buffer[m_read_pos + 5]) << 32 | (0xff & (long)m_buffer[m_read_pos + 6]) << 40;
			moveForwardRead(7);
		}
		else if ((b & 7) == 3) // prefix byte then seven bytes
		{
			Long_result = (0xff & (long)m_buffer[m_read_pos + 1]) | (0xff & (long)m_buffer[m_read_pos + 2]) << 8 | (0xff & (long)m_buffer[m_read_pos + 3]) << 16 | (0xff & (long)m_buffer[m_read_pos + 4]) << 24 | (0xff & (long)m_buffer[m_read_pos + 5]) << 32 | (0xff & (long)m_buffer[m_read_pos + 6]) << 40 | (0xff & (long)m_buffer[m_read_pos + 7]) << 48;
			moveForwardRead(8);
		}
		else if ((b & 7) == 4) // prefix byte then eight bytes
		{
			if ((m_buffer[m_read_pos + 8] & 0x80) != 0)
			{
				// Error - too big
				IsNull_result = true;
				Long_result = 0;
				return;
			}
			Long_result = (0xff & (long)m_buffer[m_read_pos + 1]) | (0xff & (long)m_buffer[m_read_pos + 2]) << 8 | (0xff & (long)m_buffer[m_read_pos + 3]) << 16 | (0xff & (long)m_buffer[m_read_pos + 4]) << 24 | (0xff & (long)m_buffer[m_read_pos + 5]) << 32 | (0xff & (long)m_buffer[m_read_pos + 6]) << 40 | (0xff & (long)m_buffer[m_read_pos + 7]) << 48 | (0x7f & (long)m_buffer[m_read_pos + 8]) << 56;
			moveForwardRead(9);
		}
		else // unknown
		{
			IsNull_result = true;
			Long_result = 0;
			return;
		}
		IsNull_result = false;
		return;
	}

	/**
	 * Reads an encoded signed int64 from the buffer
	 */
	public void GetInt64()
	{
		long length;

		IsNull_result = false;
		Long_result = 0;

		// Work out the length of the encoded number at the start of the buffer
		if (!hasBytes(1))
		{
			IsNull_result = true;
			return;
		}
		int b = 0xff & m_buffer[m_read_pos];
		if (!hasBytes(encodedLength(b)))
		{
			IsNull_result = true;
			m_read_pos = m_buffer.length;
			return;
		}
		if (b == INT_PREFIX_NULL || m_buffer[m_read_pos] == INT_PREFIX_EMPTY)
		{
			IsNull_result = true;
			moveForwardRead(1);
			return; //#### RETURN ####
		}
		long value;
		boolean isNegative;
		if ((b & 0x80) != 0) // high bit set means one byte
		{
			value = (b & 0x7f);
			isNegative = ((value & 0x40) != 0);
			length = 1;
		}
		else if ((b & 0x40) != 0) // second bit set means two bytes
		{
			value = (b & 0x3fL) | (0xffL & m_buffer[m_read_pos + 1]) << 6;
			isNegative = ((value & 0x2000) != 0);
			length = 2;
		}
		else if ((b & 0x20) != 0) // third bit set means three bytes
		{
			value = (b & 0x1fL) | (0xffL & m_buffer[m_read_pos + 1]) << 5 | (0xffL & m_buffer[m_read_pos + 2]) << 13;
			isNegative = ((value & 0x100000) != 0);
			length = 3;
		}
		else if ((b & 0x10) != 0) // fourth bit set means four bytes
		{
			value = (b & 0xfL) | (0xffL & m_buffer[m_read_pos + 1]) << 4 | (0xffL & m_buffer[m_read_pos + 2]) << 12 | (0xffL & m_buffer[m_read_pos + 3]) << 20;
			isNegative = ((value & 0x8000000L) != 0);
			length = 4;
		}
		else if ((b & 0x08) != 0) // fifth bit set means five bytes
		{
			value = (b & 0x07L) | (0xffL & m_buffer[m_read_pos + 1]) << 3 | (0xffL & m_buffer[m_read_pos + 2]) << 11 | (0xffL & m_buffer[m_read_pos + 3]) << 19 | (0xffL & m_buffer[m_read_pos + 4]) << 27;
			isNegative = ((value & 0x400000000L) != 0);
			length = 5;
		}
		else if ((b & 7) == 1) // prefix byte then five bytes
		{
			value = (0xffL & m_buffer[m_read_pos + 1]) | (0xffL & m_buffer[m_read_pos + 2]) << 8 | (0xffL & m_buffer[m_read_pos + 3]) << 16 | (0xffL & m_buffer[m_read_pos + 4]) << 24 | (0xffL & m_buffer[m_read_pos + 5]) << 32;
			isNegative = ((value & 0x8000000000L) != 0);
			length = 6;
		}
		else if ((b & 7) == 2) // prefix byte then six bytes
		{
			value = (0xffL & m_buffer[m_read_pos + 1]) | (0xffL & m_buffer[m_read_pos + 2]) << 8 | (0xffL & m_buffer[m_read_pos + 3]) << 16 | (0xffL & m_buffer[m_read_pos + 4]) << 24 | (0xffL & m_buffer[m_read_pos + 5]) << 32 | (0xffL & m_buffer[m_read_pos + 6]) << 40;
			isNegative = ((value & 0x800000000000L) != 0);
			length = 7;
		}
		else if ((b & 7) == 3) // prefix byte then seven bytes
		{
			value = (0xffL & m_buffer[m_read_pos + 1]) | (0xffL & m_buffer[m_read_pos + 2]) << 8 | (0xffL & m_buffer[m_read_pos + 3]) << 16 | (0xffL & m_buffer[m_read_pos + 4]) << 24 | (0xffL & m_buffer[m_read_pos + 5]) << 32 | (0xffL & m_buffer[m_read_pos + 6]) << 40 | (0xffL & m_buffer[m_read_pos + 7]) << 48;
			isNegative = ((value & 0x80000000000000L) != 0);
			length = 8;
		}
		else if ((b & 7) == 4) // prefix byte then eight bytes
		{
			value = (0xffL & m_buffer[m_read_pos + 1]) | (0xffL & m_buffer[m_read_pos + 2]) << 8 | (0xffL & m_buffer[m_read_pos + 3]) << 16 | (0xffL & m_buffer[m_read_pos + 4]) << 24 | (0xffL & m_buffer[m_read_pos + 5]) << 32 | (0xffL & m_buffer[m_read_pos + 6]) << 40 | (0xffL & m_buffer[m_read_pos + 7]) << 48 | (0x7fL & m_buffer[m_read_pos + 8]) << 56;
			isNegative = ((value & 0x4000000000000000L) != 0);
			length = 9;
		}
		else // unknown
		{
			IsNull_result = true;
			Long_result = 0;
			return; //#### RETURN ####
		}
		// Mask in the sign, if the value is negative
		moveForwardRead((int)length);
		IsNull_result = false;
		if (isNegative)
			Long_result = value | sign_mask[(int)length];
		else
			Long_result = value;
		return;
	}

	public void GetDouble()
	{
		GetInt64();
		long m = Long_result;
		if (IsNull_result)
		{
			Double_result = 0.0; //empty double
			return;
		}
		GetInt64();
		long e = Long_result;
		if (e <= -powers10.length || e >= powers10.length)
		{
			Double_result = 0.0;
			IsNull_result = true;
			return;
		}
		// Apply the exponent to the mantissa and return
		if (e <= -1)
			Double_result = ((double)m / (powers10[(int)-e]));
		else
			Double_result = ((double)m * (powers10[(int)e]));
	}


	public void GetBool()
	{
		GetUInt64();

		if (IsNull_result)
			Bool_result = false;
		else if (Long_result != 0)
			Bool_result = true;
		else
			Bool_result = false;
	}


	/**
	 * Converts a UTF encoded byte buffer into a string
	 */
	public void GetString()
	{
		GetUInt64();
		if (IsNull_result)
		{
			String_result = null;
			return;
		}
		
		else if (!hasBytes(Long_result))
		{
			IsNull_result = true;
			String_result = null;
			m_read_pos = m_buffer.length;
			return;
		}
		else
			try{
				String_result = new String(m_buffer, m_read_pos, (int)Long_result, "UTF-8");
			}
		catch(UnsupportedEncodingException e){
			String_result = new String(m_buffer, m_read_pos, (int)Long_result);
		}
		moveForwardRead((int)Long_result);
	}


	/**
	 * Converts a UTF encoded byte buffer into a string
	 */
	public void GetString(EncodingDictionary dict)
	{
		GetUInt64();
		if (IsNull_result)
		{
			String_result = null;
			return;
		}
		// Work out whether it is a dictionary key type or a string length
		if (DictionaryKeyTypes.IsOrdinalPresent((int)Long_result))
			if (DictionaryKeyTypes.values()[(int)Long_result] == DictionaryKeyTypes.Modified)
			{
				// Add a new key to the dictionary
				GetUInt64(); // Get the key value
				long key = Long_result;
				GetString(); // Move along the read pointer
				dict.SetValue(key, String_result);
			}
			else // Use an existing key
			{
				String_result = dict.GetValue(Long_result);
			} else // Use an existing key
			{
				String_result = dict.GetValue(Long_result);
			}          
	}

	public void GetBinary()
	{
		String hex = "";
		GetUInt64();
		if (!IsNull_result && !hasBytes(Long_result))
		{
			IsNull_result = true;
			m_read_pos = m_buffer.length;
		}
		if (!IsNull_result)
		{
			for (int p = 0; p < (int)Long_result; p++)
		    {
		    	hex= String.format("%02X", m_buffer[m_read_pos])+hex;
				m_read_pos++;
		    }
		}
		String_result = hex;
	}

	/**
	 * Reads a date as milliseconds from the epoch plus the reference time
	 */
	public void GetDateTime(long referenceTime)
	{
		GetInt64();
		if (!IsNull_result)            
		{
			long ms = SixpEpochUtc.getTimeInMillis() + Long_result + referenceTime;
			Cal_result.setTimeInMillis(ms);
		}
	}

    public byte GetByte()
    {
        byte b = m_buffer[m_read_pos];
        moveForwardRead(1);
        return b;
    }
	void moveForwardRead(int bytes)
	{
		m_read_pos += bytes;
	}

	private boolean hasBytes(long count)
	{
		return count >= 0 && count <= (long)m_buffer.length - m_read_pos;
	}

	private int encodedLength(int b)
	{
		if ((b & 0x80) != 0) return 1;
		if ((b & 0x40) != 0) return 2;
		if ((b & 0x20) != 0) return 3;
		if ((b & 0x10) != 0) return 4;
		if ((b & 0x08) != 0) return 5;
		int prefix = b & 7;
		if (prefix >= 1 && prefix <= 4) return prefix + 5;
		return 0;
	}

	void moveForwardWrite(int bytes)
	{
		m_write_pos += bytes;
	}

	/**
	 * Current read position
	 */
	public int GetPos()
	{
		return m_read_pos;
	}
	
	/**
	 * End of the buffer reached (read)
	 */
	public boolean GetEof()
	{
		 return m_read_pos >= m_write_pos;
	}

	long GetLengthUInt64(long value)
	{
		if (value < 0x7f)
			return 1;
		if (value < 0x3fff)
			return 2;
		if (value < 0x1fffff)
			return 3;
		if (value < 0xfffffff)
			return 4;
		if (value < 0x7ffffffffL)
			return 5;
		if (value < 0xffffffffffL)
			return 6;
		if (value < 0xffffffffffffL)
			return 7;
		if (value < 0xffffffffffffffL)
			return 8;
		return 9;
	}

	int GetLengthInt64(long value)
	{
		if (value < 0)
		{
			if (value >= -0x40)
				return 1;
			if (value >= -0x2000)
				return 2;
			if (value >= -0x100000)
				return 3;
			if (value >= -0x8000000)
				return 4;
			if (value >= -0x400000000L)
				return 5;
			if (value >= -0x8000000000L)
				return 6;
			if (value >= -0x800000000000L)
				return 7;
			if (value >= -0x80000000000000L)
				return 8;
			return 9;
		}
		else
		{
			if (value < 0x3f)
				return 1;
			if (value < 0x1fff)
				return 2;
			if (value < 0xfffff)
				return 3;
			if (value < 0x7ffffff)
				return 4;
			if (value < 0x3ffffffffL)
				return 5;
			if (value < 0x7fffffffffL)
				return 6;
			if (value < 0x7fffffffffffL)
				return 7;
			if (value < 0x7fffffffffffffL)
				return 8;
			return 9;
		}
	}

	/**
	 * Converts a uint64 into a byte buffer
	 */
	public void AddUInt64(long value)
	{
		long l = GetLengthUInt64(value);
		if (l == 1)
		{
			value = value | 0x80;
			m_buffer[m_write_pos + 0] = (byte)(value);
		}
		else if (l == 2)
		{
			value = value << (int)l;
			value = (value & ~0xff) | ((value & 0xff) >> 2) | 0x40;
			m_buffer[m_write_pos + 0] = (byte)(value);
			m_buffer[m_write_pos + 1] = (byte)(value >> 8);
		}
		else if (l == 3)
		{
			value = value << (int)l;
			value = (value & ~0xff) | ((value & 0xff) >> 3) | 0x20;
			m_buffer[m_write_pos + 0] = (byte)(value);
			m_buffer[m_write_pos + 1] = (byte)(value >> 8);
			m_buffer[m_write_pos + 2] = (byte)(value >> 16);
		}
		else if (l == 4)
		{
			value = value << (int)l;
			value = (value & ~0xff) | ((value & 0xff) >> 4) | 0x10;
			m_buffer[m_write_pos + 0] = (byte)(value);
			m_buffer[m_write_pos + 1] = (byte)(value >> 8);
			m_buffer[m_write_pos + 2] = (byte)(value >> 16);
			m_buffer[m_write_pos + 3] = (byte)(value >> 24);
		}
		else if (l == 5)
		{
			value = value << (int)l;
			value = (value & ~0xff) | ((value & 0xff) >> 5) | 0x08;
			m_buffer[m_write_pos + 0] = (byte)(value);
			m_buffer[m_write_pos + 1] = (byte)(value >> 8);
			m_buffer[m_write_pos + 2] = (byte)(value >> 16);
			m_buffer[m_write_pos + 3] = (byte)(value >> 24);
			m_buffer[m_write_pos + 4] = (byte)(value >> 32);
		}
		else if (l == 6)
		{
			m_buffer[m_write_pos + 0] = (byte)1;
			m_buffer[m_write_pos + 1] = (byte)(value);
			m_buffer[m_write_pos + 2] = (byte)(value >> 8);
			m_buffer[m_write_pos + 3] = (byte)(value >> 16);
			m_buffer[m_write_pos + 4] = (byte)(value >> 24);
			m_buffer[m_write_pos + 5] = (byte)(value >> 32);
		}
		else if (l == 7)
		{
			m_buffer[m_write_pos + 0] = (byte)2;
			m_buffer[m_write_pos + 1] = (byte)(value);
			m_buffer[m_write_pos + 2] = (byte)(value >> 8);
			m_buffer[m_write_pos + 3] = (byte)(value >> 16);
			m_buffer[m_write_pos + 4] = (byte)(value >> 24);
			m_buffer[m_write_pos + 5] = (byte)(value >> 32);
			m_buffer[m_write_pos + 6] = (byte)(value >> 40);
		}
		else if (l == 8)
		{
			m_buffer[m_write_pos + 0] = (byte)3;
			m_buffer[m_write_pos + 1] = (byte)(value);
			m_buffer[m_write_pos + 2] = (byte)(value >> 8);
			m_buffer[m_write_pos + 3] = (byte)(value >> 16);
			m_buffer[m_write_pos + 4] = (byte)(value >> 24);
			m_buffer[m_write_pos + 5] = (byte)(value >> 32);
			m_buffer[m_write_pos + 6] = (byte)(value >> 40);
			m_buffer[m_write_pos + 7] = (byte)(value >> 48);
		}
		else if (l == 9)
		{
			m_buffer[m_write_pos + 0] = (byte)4;
			m_buffer[m_write_pos + 1] = (byte)(value);
			m_buffer[m_write_pos + 2] = (byte)(value >> 8);
			m_buffer[m_write_pos + 3] = (byte)(value >> 16);
			m_buffer[m_write_pos + 4] = (byte)(value >> 24);
			m_buffer[m_write_pos + 5] = (byte)(value >> 32);
			m_buffer[m_write_pos + 6] = (byte)(value >> 40);
			m_buffer[m_write_pos + 7] = (byte)(value >> 48);
			m_buffer[m_write_pos + 8] = (byte)(value >> 56);
		}
		moveForwardWrite((int)l);
	}

	


	public void AddInt(int value)
	{
		AddUInt64(value);
	}

	/**
	 * Writes a null marker into the buffer
	 */
	public void AddNull(String value)
	{
		m_buffer[m_write_pos] = INT_PREFIX_NULL;
		m_write_pos++;
	}
	
	
	/**
	 * Writes a string into the buffer as its UTF-8 byte length followed by the bytes
	 */
	public void AddString(String value)
	{
		byte b[] = null;
		try {
			b = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			b = value.getBytes();
		}
		AddUInt64(b.length);
		System.arraycopy(b, 0, m_buffer, m_write_pos, b.length);
		moveForwardWrite(b.length);
	}

	/**
	 * Appends raw byte array to the buffer
	 */
	public void Add(byte[] buf)
	{
		System.arraycopy(buf, 0, m_buffer, m_write_pos, buf.length);
		moveForwardWrite(buf.length);
	}


	/**
	 * Appends raw byte array to the buffer
	 */
	public void Add(byte[] buf, int start, int length)
	{
		for(int i=0;i<length;i++)
		m_buffer[m_write_pos++] = buf[start+i];
	}



	public byte[] GetBuffer()
	{
		return m_buffer;
	}

	public int Length()
	{
		return m_write_pos;
	}

	public void Rewind()
	{
		m_read_pos = 0;
	}

	/**
	 * Must only be called once after message is complete
	 */
	public void CreateHeader(byte flags, byte message_type, int message_id)
	{
		m_message_type = message_type;
		m_message_id = message_id;

		// Keep the two high flag bits and add the message type
		flags = (byte)(flags & 0xc0);
		flags = (byte)(flags | message_type);

		// Add the data length
		if (m_write_pos > 255)
		{
			// 16 bit unsigned int in two bytes		
			flags = (byte)(flags | 0x20);
			m_header[1] = (byte)(m_write_pos & 0xff);
			m_header[2] = (byte)(m_write_pos >> 8);
			m_headerSize = 3;
		}
		else
		{
			m_header[1] = (byte)m_write_pos;
			m_headerSize = 2;
		}
		m_header[0] = flags;

		// Add the message id
		if (message_id > -1)
			m_header[m_headerSize++] = (byte)(message_id | 0x80);
	}

	public byte[] GetHeader()
	{
		return m_header;
	}

	public int GetHeaderSize()
	{
		return m_headerSize;
	}

	public byte GetMessageType()
	{
		return m_message_type;
	}

	public int GetMessageId()
	{
		return m_message_id;
	}
}
