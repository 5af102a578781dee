/*
 * Always carries Error.NotLoggedIn; only the message varies.
 */
package Six.Sixp.Client;

public class SixpExceptionNotLoggedIn extends SixpException
{
	public SixpExceptionNotLoggedIn(String message)
	{
		super(Error.NotLoggedIn, message);
	}
}
