package Six.Sixp.Client;

/**
 * Generates unique message ids
 */
class EncodingId
{
	/// Keeps track of in use ids
	private boolean[] _ids;

	public EncodingId()
	{
		_ids = new boolean[256];
	}

	public int GetId()
	{
		synchronized (this)
		{
			for (int i = 0; i < _ids.length; i++)
			{
				if (!_ids[i])
				{
					_ids[i] = true;
					return i;
				}
			}
			// All ids in use: grow the table and try again
			boolean[] grown = new boolean[_ids.length + 256];
			for (int i = 0; i < _ids.length; i++)
				grown[i] = _ids[i];
			_ids = grown;
		}
		return GetId();
	}
	
	public void ReleaseId(int id)
	{
		synchronized (this)
		{
			if (id >= 0 && id < _ids.length)
				_ids[id] = false;
		}
	}

	public void Clear()
	{
		synchronized (this)
		{
			for (int i = 0; i < _ids.length; i++)
			{
				_ids[i] = false;
			}
		}
	}

	public int InUse()
	{
		int num = 0;
		synchronized (this)
		{
			for (int i = 0; i < _ids.length; i++)
			{
				if (_ids[i]) {num++;}
				
			}
		}
		return num;
	}
}
