package Six.Sixp.Client;

/**
 * A task which can be executed in parallel with other tasks.
 */
interface ISixDispatchParallellTask
{
    void ExecuteTask();
}
