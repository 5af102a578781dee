/*
 * Runs queued tasks one at a time, in the order added, on a single background thread, and runs
 * each parallel task on a thread of its own. Callers queue with addSequence, or with
 * addSequenceWait, which hands the task a fresh completion event and then blocks in the task's
 * WaitForCompletion. stop queues a null marker, so tasks added before it still run, and then joins
 * the thread. A second start while the thread exists does nothing.
 */
package Six.Sixp.Client;

import java.util.Vector;

class SixDispatcher implements Runnable {
	
	/**
	 * The constructor starts the thread, so creating an instance is enough to run the task, and
	 * nothing needs to keep a reference to it.
	 */
	private class SixParallellTask implements Runnable
	{
		private Thread _thisThread;
		ISixDispatchParallellTask _pt;
		
		public SixParallellTask(ISixDispatchParallellTask pt)
		{
			this._pt = pt;
			_thisThread = new Thread(this);
			_thisThread.start();
		}
		
		public void run()
		{
			this._pt.ExecuteTask();
		}
	}

	private Thread _thread;
	private Vector<ISixDispatchSequenceTask> _tasks;
	private Client _client;
	
	public SixDispatcher(Client c)
	{
		_client = c;

		_tasks = new Vector<ISixDispatchSequenceTask>(10);
	}
	
	public void start()
	{
		if (_thread != null)
			return;
		
		_thread = new Thread(this);
		_thread.start();
	}
	
	public void stop()
	{
		if (_thread == null)
			return;

		if (_client.GetIsDebugLoggingEnabled())
		{
			_client.Log(LogLevel.Debug, "SixDispatcher.stop Try to stop thread:" + _thread.getId() );
		}
		
		// A null task makes the dispatcher thread return, after the tasks queued before it
		addSequence(null, "");
		
		try {
			// Returns once the thread has run every task queued ahead of the null marker.
			_thread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
			if (_client.GetIsDebugLoggingEnabled())
			{
				_client.Log(LogLevel.Debug, "SixDispatcher.stop Exception at join thread:" + _thread.getId() );
			}			
		}
		
		if (_client.GetIsDebugLoggingEnabled())
		{
			_client.Log(LogLevel.Debug, "SixDispatcher.stop Done thread:" + _thread.getId() );
		}
		
		_thread = null;
	}
	
	public void addSequence(ISixDispatchSequenceTask t, String who)
	{
		synchronized(_tasks)
		{
			_tasks.add(t);
			_tasks.notifyAll();
		}
	}

	/**
	 * The dispatcher thread itself must not call this, because it would wait for a task queued
	 * behind the one it is running.
	 */
	public void addSequenceWait(ISixDispatchSequenceTask t, String who)
	{
		ManualResetEvent ev = new ManualResetEvent(false);
		t.SetCompletionEvent(ev);
		addSequence(t, who);
		t.WaitForCompletion();	
	}	
	
	public void addParallell(ISixDispatchParallellTask t)
	{
		new SixParallellTask(t);
	}
	
	public void run()
	{
		try
		{			
			if (_client != null)
			{
				if (_client.GetIsDebugLoggingEnabled())
				{
					_client.Log(LogLevel.Debug, "SixDispatcher started thread:" + _thread.getId() );
				}
			}
			
			
			while(true)
			{
				ISixDispatchSequenceTask t;
				// Take the next task under the lock, run it outside so that others can queue meanwhile
				synchronized(_tasks)
				{
					// The loop handles wakeups that find the queue empty; wait releases the lock
					// so addSequence can add a task.
					while (_tasks.size() == 0)
					{
						_tasks.wait();
					}
					
					t = _tasks.remove(0);
				}
						
				// The null marker from stop ends the thread, and any tasks queued after it are
				// left unrun.
				if (t == null)
					return;
						
				try
				{
					t.ExecuteTask();
				}
				catch (Exception e)
				{
					// Exceptions are only logged, so one failing task does not stop the tasks
					// after it.
					if (_client.GetIsDebugLoggingEnabled())
					{
						_client.Log(LogLevel.Debug, "SixDispatcher escaped exception thread:" + _thread.getId() + " " + e.getMessage() );
					}
				}
			}
		}
		catch (InterruptedException e)
		{	
			if (_client.GetIsDebugLoggingEnabled())
			{
				_client.Log(LogLevel.Debug, "SixDispatcher interrupted thread:" + _thread.getId() );
			}
		}
		
		if (_client.GetIsDebugLoggingEnabled())
		{
			_client.Log(LogLevel.Debug, "SixDispatcher stopped thread:" + _thread.getId() );
		}
	}
}
