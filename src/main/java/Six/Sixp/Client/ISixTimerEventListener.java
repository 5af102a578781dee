package Six.Sixp.Client;

/**
 * Receives the events of a timer.
 *
 */
interface ISixTimerEventListener
{
    void OnTimeout(SixTimer timer);
    void OnCancel(SixTimer timer, boolean bCanceledByUser);
}
