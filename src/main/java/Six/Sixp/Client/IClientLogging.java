package Six.Sixp.Client;

/**
 *  Methods needed to be implemented for logging.
 *
 */
public interface IClientLogging
{
    void OnLogMessage(LogLevel level, String message);
    void OnLogMessage(LogLevel level, String format, Exception ex);
    boolean getIsDebugLoggingEnabled();
}
