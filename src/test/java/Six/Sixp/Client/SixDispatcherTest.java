/*
 * Checks that SixDispatcher lets a second task be queued from another thread while the first task
 * is still running. The first task counts down running and then waits up to 5 s for queued. The
 * helper thread calls addSequence and only then counts down queued. If addSequence blocked until
 * the running task finished, queued would open only after that 5-second wait, so the 2-second
 * await would fail.
 */
package Six.Sixp.Client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The dispatcher that runs the library's callbacks one after the other. */
@Timeout(30)
class SixDispatcherTest
{
	/**
	 * The wrapper only runs the body. It ignores the completion event and does not wait, so a
	 * task's end is seen only through the latches.
	 */
	static ISixDispatchSequenceTask task(Runnable body)
	{
		return new ISixDispatchSequenceTask()
		{
			public void ExecuteTask() { body.run(); }
			public void SetCompletionEvent(ManualResetEvent completionEvent) { }
			public void WaitForCompletion() { }
		};
	}

	@Test
	void tasksCanBeQueuedWhileOneRuns() throws Exception
	{
		SixDispatcher dispatcher = new SixDispatcher(new Client());
		dispatcher.start();
		CountDownLatch running = new CountDownLatch(1), queued = new CountDownLatch(1), done = new CountDownLatch(1);
		dispatcher.addSequence(task(() -> {
			running.countDown();
			try { queued.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
		}), "test");
		// The test waits until the first task is really running before it queues the second one.
		running.await();
		new Thread(() -> {
			dispatcher.addSequence(task(done::countDown), "test");
			queued.countDown();
		}).start();
		assertTrue(queued.await(2, TimeUnit.SECONDS), "queueing waited for the running task");
		// The second task has to run after the first one returns, and stop is only called once
		// both are done.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		dispatcher.stop();
	}
}
