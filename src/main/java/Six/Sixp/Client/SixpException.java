/*
 * Checked exception that carries an Error code next to its message; getError returns that code.
 */
package Six.Sixp.Client;

public class SixpException extends Exception
{
	private Error _error;
	public SixpException(Error error, String message)
	{
		super(message);
		_error=error;
	}
	public Error getError()
	{
		return _error;
	}
}
