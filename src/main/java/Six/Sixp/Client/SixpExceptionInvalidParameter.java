/*
 * Carries Error.General rather than a code of its own; only the message varies.
 */
package Six.Sixp.Client;

public class SixpExceptionInvalidParameter extends SixpException 
{
	public SixpExceptionInvalidParameter(String message)
	{
		super(Error.General, message);
	}
}
