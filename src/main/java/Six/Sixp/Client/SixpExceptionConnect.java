/*
 * Always carries Error.Connect; only the message varies.
 */
package Six.Sixp.Client;

public class SixpExceptionConnect extends SixpException
{
	public SixpExceptionConnect(String message)
	{
		super(Error.Connect,message);
	}
}
