package Six.Sixp.Client;

enum TransportState
{
	Header, // detecting next transport header, no bytes proccessed yet
    Mtype, // have discovered enough data to confirm the message type
    Length, // have discovered enough data to construct data length
    Mid1, // have discovered first byte of another triplet; in some messages, indicates message length data follows
    Data;
    
}
