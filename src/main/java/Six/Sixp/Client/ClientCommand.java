/*
 * Maps each protocol command to the integer code returned by getValue.
 */
package Six.Sixp.Client;

    /**
     * Commands accepted by SixP protocol.
     */
    enum ClientCommand
    {
        Login(0),
        Logout(1),
        Get(2),
        Subscribe(3),
        Unsubscribe(4),
        Hello(5),
        PingResponse(6),
        /**
         * Long uses 15, leaving 7 to 14 unassigned.
         */
        Long(15);
        
    	private int _clientCommandValue;
    	
    	ClientCommand(int clientCommandValue) {
    		_clientCommandValue = clientCommandValue;
    	}
    	
    	public int getValue(){
    		return _clientCommandValue;
    	}

    }
