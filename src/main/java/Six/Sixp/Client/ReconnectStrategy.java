package Six.Sixp.Client;

/// <summary>
/// Client reconnection strategy, controlling automatic behaviour by the client
/// when reconnecting events are generated.
/// </summary>
public enum ReconnectStrategy
{
    /// <summary>
    /// Periodically attempt to reconnect, resubscribe all subscriptions after a successful reconnect
    /// </summary>
    ReconnectResubscribe,
    /// <summary>
    /// Periodically attempt to reconnect, do not resubscribe subscriptions after a successful reconnect
    /// </summary>
    ReconnectNoResubscribe,
}
