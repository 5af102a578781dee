package Six.Sixp.Client;

/**
 * Measures the time since it was last started.
 */
class Stopwatch
{
	private long _startTime;
	private long _stopTime;
	private boolean _running;

	public void start()
	{
		_startTime = System.currentTimeMillis();
		_running = true;
	}

	public void stop()
	{
		_stopTime = System.currentTimeMillis();
		_running = false;
	}

	/**
	 * Whole seconds since the last start, up to the stop if stopped.
	 */
	public long getElapsedTimeSecs()
	{
		long end = _running ? System.currentTimeMillis() : _stopTime;
		return (end - _startTime) / 1000;
	}
}
