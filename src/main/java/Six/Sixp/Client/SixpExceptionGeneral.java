/*
 * Always carries Error.General; only the message varies.
 */
package Six.Sixp.Client;

public class SixpExceptionGeneral extends SixpException
{
	public SixpExceptionGeneral(String message)
	{
		super(Error.General, message);
	}
}
