package Six.Sixp.Client;

class ErrorItem
{
    private Error _error; // Our local error number.
    private String _errMsg;

	/**
	 * The Constructor.
	 * 
	 * @param error
	 *            The error.
	 * @param errMsg
	 *            The error message.
	 */
	public ErrorItem(Error error, String errMsg) 
	{
		_error = error;
		_errMsg = errMsg;
	}

	/**
	 * Sets the error number.
	 * 
	 * @param error
	 *            The error number.
	 */
    public void SetError(Error error)
    {
        _error = error;
    }

    /**
     * Gets the error number. 
     * @return The error number.
     */
    public Error GetError()
    {
        return _error;
    }

	/**
	 * Sets the error message.
	 * 
	 * @param errMsg
	 *            The error message.
	 */
	public void SetErrorMsg(String errMsg) 
	{
		_errMsg = errMsg;
	}

	/**
	 * Gets the error message.
	 * 
	 * @return The error message.
	 */
	public String GetErrorMsg() 
	{
		return _errMsg;
	}
}
