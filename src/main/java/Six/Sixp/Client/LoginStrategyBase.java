package Six.Sixp.Client;

public abstract class LoginStrategyBase implements ILoginStrategy
{
    private int _timeout; 

    public LoginStrategyBase()
    {
        _timeout = 10;
    }
    
    /**
     * Returns the credentials needed for this strategy.
     * @return The credentials.
     */
    public abstract LoginCredentials getCredentials();
    
    /**
     * Sets the block timeout.
     * @param timeout
     */
    public void SetBlockTimeout(int timeout)
    {
        _timeout = timeout;        
    }
    
    /**
     * Returns the block timeout.
     * @return The block timeout.
     */
    public int getBlockTimeout()
    {
        return _timeout;
    }

}
