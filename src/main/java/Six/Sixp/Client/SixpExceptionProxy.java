/*
 * Carries Error.General rather than a code of its own; only the message varies.
 */
package Six.Sixp.Client;

public class SixpExceptionProxy extends SixpException 
{
	public SixpExceptionProxy(String message)
	{
		super(Error.General, message);
	}
}
