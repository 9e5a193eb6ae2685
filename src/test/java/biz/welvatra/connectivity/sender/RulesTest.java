/*
 * Checks parsing helpers directly, without the host: SsdpMessage header lookup, SsdpDevice reading
 * a description XML, NetworkUtils.validate, and ReceiverAddress splitting a receiver URL. Each
 * test builds its input inline and asserts on what is parsed from it.
 */
package biz.welvatra.connectivity.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.welvatra.connectivity.sender.ssdp.SsdpMessage;
import biz.welvatra.connectivity.sender.ssdplib.SsdpDevice;
import biz.welvatra.connectivity.sender.util.NetworkUtils;
import biz.welvatra.connectivity.sender.util.ReceiverAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: SSDP replies, descriptions, addresses and receiver URLs. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void ssdpHeadersAreFoundWhateverTheirCaseAndMissingOnesAreNull() {
        // The reply mixes header case, padding around a value, an empty EXT and one bare newline
        // as a line end; lookups must ignore case and trim, an empty header gives "" and an absent
        // one null.
        SsdpMessage reply = new SsdpMessage("HTTP/1.1 200 OK\r\nst: urn:x:1\r\nLocation:  http://h:1/d.xml \r\n"
                + "USN: uuid:1::urn:x:1\nEXT:\r\n\r\n");
        assertEquals("urn:x:1", reply.get("ST"));
        assertEquals("http://h:1/d.xml", reply.get("LOCATION"));
        assertEquals("uuid:1::urn:x:1", reply.get("usn"));
        assertEquals("", reply.get("EXT"));
        assertNull(reply.get("SERVER"));
    }

    @Test
    public void descriptionGivesNameUdnUrlAndPinFlagAndAFaultKeepsWhatWasRead() {
        SsdpDevice device = new SsdpDevice("http://h:1/d.xml", "uuid:1::urn:x:1");
        device.update("<?xml version=\"1.0\"?><root><device><friendlyName>R &amp; D</friendlyName>"
                + "<UDN>uuid:1</UDN><presentationURL>http://10.1.2.3:9600/</presentationURL>"
                + "<requiredPin>true</requiredPin></device></root>");
        // The &amp; entity in the name must come back decoded as &.
        assertEquals("R & D", device.getFriendlyName());
        assertEquals("uuid:1", device.getUDN());
        assertEquals("http://10.1.2.3:9600/", device.getPresentationURL());
        assertEquals("true", device.getRequiredPin());

        SsdpDevice broken = new SsdpDevice("http://h:1/d.xml", "uuid:2");
        // The XML breaks off after UDN opens: values read before the break are kept, later ones
        // stay null.
        broken.update("<root><device><friendlyName>Half</friendlyName><UDN>");
        assertEquals("Half", broken.getFriendlyName());
        assertNull(broken.getUDN());
        assertNull(broken.getRequiredPin());
    }

    @Test
    public void validateTakesIpv4AddressesAndHostNamesOnly() {
        assertTrue(NetworkUtils.validate("192.168.0.10"));
        assertTrue(NetworkUtils.validate("receiver-1.example.com"));
        assertTrue(NetworkUtils.validate("localhost"));
        // Rejected in turn: an octet above 255, only three octets, spaces, a leading hyphen and
        // the empty string.
        assertFalse(NetworkUtils.validate("256.1.1.1"));
        assertFalse(NetworkUtils.validate("10.0.0"));
        assertFalse(NetworkUtils.validate("not an address"));
        assertFalse(NetworkUtils.validate("-bad.example"));
        assertFalse(NetworkUtils.validate(""));
    }

    @Test
    public void receiverUrlGivesHostAndPortWith9500WhenNoneIsGiven() {
        ReceiverAddress withPort = new ReceiverAddress();
        withPort.parseServerUrl("http://10.1.2.3:9600/");
        assertEquals("10.1.2.3", withPort.getAddress());
        assertEquals(9600, withPort.getPort());

        ReceiverAddress noPort = new ReceiverAddress();
        noPort.parseServerUrl("http://receiver.local/");
        assertEquals("receiver.local", noPort.getAddress());
        // A URL without a port gives 9500; one that cannot be parsed leaves the address null.
        assertEquals(9500, noPort.getPort());

        ReceiverAddress bad = new ReceiverAddress();
        bad.parseServerUrl("http://bad host/");
        assertNull(bad.getAddress());
    }
}
