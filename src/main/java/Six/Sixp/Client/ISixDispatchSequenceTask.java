/*
 * Sequenced task that is given a completion event and can be awaited.
 */
package Six.Sixp.Client;

interface ISixDispatchSequenceTask
{
    void ExecuteTask();
    void SetCompletionEvent(ManualResetEvent completionEvent);
    void WaitForCompletion();
}
