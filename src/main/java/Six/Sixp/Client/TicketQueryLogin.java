/*
 * Builds ticket-type login credentials from a fixed workstation id and a ticket requested from the
 * provider on every getCredentials call, with placeholders used when no ticket is obtained.
 */
package Six.Sixp.Client;

public class TicketQueryLogin extends LoginStrategyBase
{
	private String _workStationId;
	private ITicketProvider _ticketProvider;
	
	public TicketQueryLogin( ITicketProvider ticketProvider, String workStationId)
	{
		_workStationId = workStationId;
		_ticketProvider = ticketProvider;
	}

	@Override
	public LoginCredentials getCredentials()
	{
		LoginCredentials cred = new LoginCredentials();
		cred.setType(LoginType.Ticket);
        cred.setWorkstationId(_workStationId);
    	cred.setTicket(GetTicket());	
    	return cred;
    }
	
	private String GetTicket()
	{
		String ticket;
        try
        {
            ticket = _ticketProvider.RequestTicket();
            // A null or empty ticket becomes "na", and any exception from the provider becomes
            // "error", so the ticket sent is never null or empty.
            if (ticket == null || ticket.equals(""))
            {
                ticket = "na";
            }
        }
        catch (Exception ex)
        {
            ticket = "error";
        }

        return ticket;
	}	
	
}
