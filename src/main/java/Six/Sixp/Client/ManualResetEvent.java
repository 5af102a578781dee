package Six.Sixp.Client;

/**
 * Event that stays signalled for every waiter until it is reset.
 */
class ManualResetEvent
{
	private boolean _signalled;

	public ManualResetEvent(boolean initialState)
	{
		_signalled = initialState;
	}

	public synchronized void set()
	{
		_signalled = true;
		notifyAll();
	}

	public synchronized void reset()
	{
		_signalled = false;
	}

	/**
	 * Waits until the event is set.
	 * @return true, the event is set
	 */
	public boolean waitOne()
	{
		return waitOne(-1);
	}

	/**
	 * Waits until the event is set or the time has run out.
	 * @param milliseconds time to wait, below 0 to wait without limit
	 * @return true if the event is set, false if the time ran out
	 */
	public synchronized boolean waitOne(int milliseconds)
	{
		long deadline = System.currentTimeMillis() + milliseconds;
		while (!_signalled)
		{
			long left = milliseconds < 0 ? 0 : deadline - System.currentTimeMillis();
			if (milliseconds >= 0 && left <= 0)
				return false;
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return _signalled;
			}
		}
		return true;
	}
}
