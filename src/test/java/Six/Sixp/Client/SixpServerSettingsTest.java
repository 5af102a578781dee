/*
 * Checks how SixpServerSettings splits an address string of the form service@host:port. It trims
 * the spaces round each part and takes a bracketed IPv6 host with an empty service, and any string
 * or port it cannot use is refused with SixpExceptionInvalidParameter.
 */
package Six.Sixp.Client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Parsing of one server address. */
class SixpServerSettingsTest
{
	@Test
	void parsesServiceHostAndPort() throws Exception
	{
		SixpServerSettings s = new SixpServerSettings(" rtpro100 @ quotes.example:1001");
		assertEquals("rtpro100", s.getService());
		assertEquals("quotes.example", s.getAddress());
		assertEquals(1001, s.getPort());

		SixpServerSettings v6 = new SixpServerSettings("[fe80::1]:7");
		assertEquals("", v6.getService());
		assertEquals("fe80::1", v6.getAddress());
		assertEquals(7, v6.getPort());
	}

	@Test
	void refusesWhatItCannotUse()
	{
		// The refused cases are two @ signs, port 0, an empty host, two colons without brackets, a
		// 31-character service name, and port 0 given to the three-argument constructor.
		assertThrows(SixpExceptionInvalidParameter.class, () -> new SixpServerSettings("a@b@host:1"));
		assertThrows(SixpExceptionInvalidParameter.class, () -> new SixpServerSettings("host:0"));
		assertThrows(SixpExceptionInvalidParameter.class, () -> new SixpServerSettings(":5"));
		assertThrows(SixpExceptionInvalidParameter.class, () -> new SixpServerSettings("a:b:c"));
		assertThrows(SixpExceptionInvalidParameter.class, () -> new SixpServerSettings("s234567890123456789012345678901@host:1"));
		assertThrows(SixpExceptionInvalidParameter.class, () -> new SixpServerSettings("svc", "host", 0));
	}
}
