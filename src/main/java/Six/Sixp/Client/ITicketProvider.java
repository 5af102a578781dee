package Six.Sixp.Client;

// -------------------------------------------------------------------------------------------------
// Interface ITicketProvider
//
// Provides tickets used for ticket login.
// -------------------------------------------------------------------------------------------------
public interface ITicketProvider
{
    public String RequestTicket();
}
