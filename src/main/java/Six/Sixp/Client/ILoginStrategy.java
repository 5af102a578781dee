package Six.Sixp.Client;

/**
 * Base class for all implementations that creates LoginCredentials. Will
 * encapsulate the method for acquiring credentials from various sources.
 *
 */
public interface ILoginStrategy
{
    LoginCredentials getCredentials();
    void SetBlockTimeout(int timeout);
    int getBlockTimeout();
}
