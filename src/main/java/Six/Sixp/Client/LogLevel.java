package Six.Sixp.Client;

/**
 * The log levels used by the log functions of sixp.
 */
public enum LogLevel
{
    /**
     *  Detailed logging showing protocol communication.
     */
    Debug(0),
    /**
     * A normal message.
     */
    Info(1),
    /**
     * A warning message.
     */
    Warn(1),
    /**
     * An error message.
     */
    Error(1);

    private int _levelNum;

	/**
     * Constructs a new LogLevel.
     * @param levelNum
     */
    private LogLevel(int levelNum)
    {
        _levelNum = levelNum;
    }
    
	/**
     * Gets the level number of this instance of the LogLevel class.
     *
     * @return The level number.
     */
    public int getLevelNum()
    {
        return _levelNum;
    }
}
