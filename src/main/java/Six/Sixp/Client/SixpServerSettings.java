/*
 * Holds a service name, host address and port. They are either parsed from a "service@host:port"
 * string or given one by one. Square brackets around the host are always stripped, so "[::1]" is
 * stored as "::1". The parsing paths and the argument constructors reject an empty host, a port of
 * 0 and a service over 30 characters. The plain setters store their values without any check.
 */
package Six.Sixp.Client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SixpServerSettings
{
	private String _service; 
	private String _intAddress; 
	private int _port; 
			
	public SixpServerSettings()
	{
				
	}
	
	private void intSetAddress(String address)
	{
		_intAddress=address;
		
		// Only a pair of brackets at both ends is stripped; "[::1" is kept as it is.
		if(_intAddress.startsWith("[") && _intAddress.endsWith("]"))
		{
			_intAddress=_intAddress.substring(1, _intAddress.length()-1);
		}					
	}					
			
	private String intGetAddress()
	{
		return _intAddress;
	}
			
	private String[] parseByRegex(String address)
	{
		// Group 1 is either a bracketed part, which may contain colons, or a run with no brackets
		// or colons. Group 2 is the digits after an optional colon. For example, "[::1]:80" gives
		// "[::1]" and "80", "host:80" gives "host" and "80", and "host" gives "host" and "".
		Pattern p = Pattern.compile("([\\[].*[\\]]|[^\\[\\]:]*):?([0-9]*)");		
			
		Matcher m= p.matcher(address);					
		if (m.matches())
		{
			String[] tmp =new String[2];

			tmp[0]=m.group(1);
			tmp[1]=m.group(2);
			return tmp;
		}

		// On no match a one-element array is returned, and parseAddress rejects it by length
		// alone, so its content never matters.
		String[] fel=new String[1];
		fel[0] = "Fel";
		
		return fel; 			
	}
	
	private void parseAddress(String address) throws SixpExceptionInvalidParameter
	{
		// More than one "@" is rejected. With no "@" the whole string is host and port, and the
		// service becomes "".
		String[] parts = address.split("@");
		String[] adrParts = null;
						
		if(parts.length>2) throw new SixpExceptionInvalidParameter("Invalid address");
						
		if(parts.length==2)
		{
			_service = parts[0].trim();
			if(_service.length()>30) throw new SixpExceptionInvalidParameter("Service name too long");
							
			adrParts = parseByRegex(parts[1]);
		}
		else
		{
			_service = "";
			adrParts = parseByRegex(address); 
		}
						
		// Reached only when parseByRegex found no match.
		if(adrParts.length!=2) throw new SixpExceptionInvalidParameter("Invalid address");
						
		intSetAddress(adrParts[0].trim());
		try
		{
			// An empty group 2, as with "host" and no ":port", fails parseInt and is reported as
			// an invalid port, so this form always needs a port.
			_port = Integer.parseInt(adrParts[1].trim());
		}
		catch (NumberFormatException e)
		{
			throw new SixpExceptionInvalidParameter("Invalid port");
		}
						
		// The host is checked after the brackets are stripped, so "[]:80" fails here as empty.
		if(intGetAddress() == null || intGetAddress().equals("")) throw new SixpExceptionInvalidParameter("Address is null or empty");
		if(_port == 0) throw new SixpExceptionInvalidParameter("Port is 0");			
	}
			
	public SixpServerSettings(String address) throws SixpExceptionInvalidParameter
	{			
		parseAddress(address);					
	}					
				
	public SixpServerSettings(String address, int port) throws SixpExceptionInvalidParameter
	{			
		_service = "";
		intSetAddress(address);
		_port = port;
						
		if(intGetAddress() == null || intGetAddress().equals("")) throw new SixpExceptionInvalidParameter("Address is null or empty");
		if(_port == 0) throw new SixpExceptionInvalidParameter("Port is 0");			
	}
				
	public SixpServerSettings(String service, String address, int port) throws SixpExceptionInvalidParameter
	{			
		_service = service;
		intSetAddress(address);
		_port = port;
						
		// Unlike the parsing path, a null service is accepted here.
		if(_service != null && _service.length()>30) throw new SixpExceptionInvalidParameter("Service name too long");
		if(intGetAddress() == null || intGetAddress().equals("")) throw new SixpExceptionInvalidParameter("Address is null or empty");
		if(_port == 0) throw new SixpExceptionInvalidParameter("Port is 0");			
	}
			
	public void setService(String service)
	{				
		_service = service;							
	}				
				
	public void setAddress(String address)
	{
		intSetAddress(address);							
	}				
				
	public void setPort(int port)
	{
		_port = port;							
	}
				
	public void setAddressAndPort(String address) throws SixpExceptionInvalidParameter
	{							
		parseAddress(address);							
	}
				
	String getService()
	{
		return _service;							
	}
			
	String getAddress()
	{
		return intGetAddress();							
	}
	
	int getPort()
	{
		return _port;							
	}	 
}
