/*
 * Runs a one-shot timeout on a single-thread scheduler and tells a listener either that the time
 * ran out or that a running timer was cancelled first. Each start is numbered under one shared
 * lock, so a scheduled task can see that a later cancel or restart replaced it and return without
 * effect. The scheduler thread lives until dispose shuts it down.
 */
package Six.Sixp.Client;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class SixTimer
{
	private final ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> _scheduleHandle;
	private ISixTimerEventListener _eventListener;
	private int _timeoutInMs;
	/**
	 * Lets the anonymous Runnable pass this timer to OnTimeout.
	 */
	private SixTimer _this;
	private boolean _haveTimedOut;
	private boolean _running;
	private long _started; // counts the starts, so that a timeout of an earlier start is ignored
	private Object _lock = new Object();
	
	
	public SixTimer(String creator, ISixTimerEventListener eventListener, int timeoutInMs) throws Exception
	{
		// Rejected here because both OnTimeout and OnCancel are called on the listener without a
		// null check.
		if (eventListener==null) throw new Exception("Event listener can't be null");
		_eventListener=eventListener;
		_timeoutInMs = timeoutInMs;
        _this=this;


	}
	private void internalStartTimer()
	{
        synchronized (_lock)
		{
			// A start while the timer runs is ignored, so the first deadline stays in force;
			// restart is the way to push it back.
			if( _running) return;
			_haveTimedOut = false;
			_running=true;                    
			final long start = ++_started;
            _scheduleHandle = _scheduler.schedule( new Runnable() { 
									public void run() { 
										synchronized (_lock)
										{
											// Example: start makes _started 1, restart makes it 2;
											// a task from start 1 that was already running when
											// cancelled sees 1 != 2 and returns.
											if (!_running || start != _started) return;
				                        	_haveTimedOut = true;
            			    	        	_running=false;
                        			    	// The listener runs on the scheduler thread while
                        			    	// _lock is held.
                        			    	_eventListener.OnTimeout(_this);
                        			    }
									} 
								},
								_timeoutInMs, TimeUnit.MILLISECONDS);
        }
	}
	private void internalCancel(boolean restart)
	{
        synchronized (_lock)
		{
			if(_running) 
			{
			 	_scheduleHandle.cancel(true);
				_running=false;
	            // restart passes true and cancel and dispose pass false, so the listener can tell
	            // a restart from a final stop.
	            if (!_haveTimedOut) _eventListener.OnCancel(this,restart);
            }
        }
	}
	public void cancel()
	{
        internalCancel(false);
	}
	public void start()
	{
        internalStartTimer();
	}
	public void restart()
	{
        // The cancel is needed because internalStartTimer does nothing while the timer is marked
        // running; the two steps take the lock one after the other, not together.
        internalCancel(true);
        internalStartTimer();
	}
	public void dispose()
	{
		internalCancel(false);
		// After shutdown the executor rejects new tasks, so start or restart after dispose throws
		// RejectedExecutionException.
		_scheduler.shutdown();	
	}
	
}
