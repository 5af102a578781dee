package Six.Sixp.Client;

import java.util.HashMap;

/**
 * Keeps track of strings that are repeated in messages
 */
class EncodingDictionary
{
	/// Maximum number of items in the dictionary
	final int MAX_ENCODING_DICTIONARY_SIZE = 16384;

	/// Value / type indicator sent with dictionary value
	public enum ValueUpdateType
	{
		/// No change
		Existing,

		/// The value was changed in the dictionary
		Modified,
	}

	/// Values by key
	HashMap<Long, String> m_by_key;

	/// Key of each value
	HashMap<String, Long> m_by_value;

	/// Last index added
	long m_key;

	/// Out result for index in dictionary of GetKey
	public long out_result_key;


	/**
	 * Constructor
	 */
	public EncodingDictionary()
	{
		m_by_key = new HashMap<Long, String>();
		m_by_value = new HashMap<String, Long>();
		m_key = 0;
	}

	/**
	 * Looks up the key of a value, adding the value if it is not present
	 */
	public ValueUpdateType GetKey(String value)
	{
		// Look up the value in the dictionary
		if (m_by_value.containsKey(value))
		{
			out_result_key = m_by_value.get(value);
			return ValueUpdateType.Existing;
		}

		// Add the item to the dictionary
		m_key++;

		if (m_key >= MAX_ENCODING_DICTIONARY_SIZE)
			m_key =1;

		// A reused key no longer stands for the value it had
		String evicted = m_by_key.put(m_key, value);
		if (evicted != null)
			m_by_value.remove(evicted);
		m_by_value.put(value, m_key);
		out_result_key = m_key;
		return ValueUpdateType.Modified;
	}

	/**
	 * Adds a key to the dictionary
	 */
	public void SetValue(long key, String value)
	{
		m_by_key.put(key, value);

	}

	/**
	 * Looks up the value for a key in the dictionary
	 */
	public String GetValue(long key)
	{
		return m_by_key.get(key);
	}
}
