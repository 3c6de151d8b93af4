package com.obdetor.fs.ws.client.util;

import static com.obdetor.fs.TestServer.assertFails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class WSClientUtilTest {

	private static byte[] filled(int length, int value) {
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, (byte) value);
		return bytes;
	}

	@Test
	public void padsToTheBlockWithThePaddingCount() {
		assertEquals(11, WSClientUtil.computePadding(37, 16));
		assertEquals(0, WSClientUtil.computePadding(48, 16));

		byte[] padded = WSClientUtil.newPaddedArray(37, 16, false);
		assertEquals(48, padded.length);
		assertArrayEquals(filled(11, 11), Arrays.copyOfRange(padded, 37, 48));

		assertArrayEquals(new byte[48], WSClientUtil.newPaddedArray(37, 16, true));
		assertArrayEquals("aligned input gets no padding", new byte[32], WSClientUtil.newPaddedArray(32, 16, false));

		byte[] data = filled(48, 7);
		assertEquals(11, WSClientUtil.computePaddingTail(data, 37, 16, false));
		assertArrayEquals(filled(37, 7), Arrays.copyOf(data, 37));
		assertArrayEquals(filled(11, 11), Arrays.copyOfRange(data, 37, 48));
		assertEquals(0, WSClientUtil.computePaddingTail(data, 48, 16, false));
		assertEquals(11, WSClientUtil.computePaddingTail(data, 37, 16, true));
		assertArrayEquals(new byte[11], Arrays.copyOfRange(data, 37, 48));
	}

	@Test
	public void unpaddingStripsOnlyAValidTail() {
		byte[] padded = WSClientUtil.newPaddedArray(37, 16, false);
		Arrays.fill(padded, 0, 37, (byte) 'x');
		assertEquals(37, WSClientUtil.unpaddedLength(padded, 16));
		// Data that happens to end with the padding count is still data.
		padded[36] = 11;
		assertEquals(37, WSClientUtil.unpaddedLength(padded, 16));

		assertEquals(48, WSClientUtil.unpaddedLength(filled(48, 16), 16));
		assertEquals(48, WSClientUtil.unpaddedLength(filled(48, 0), 16));
		byte[] broken = filled(48, 3);
		broken[46] = 5;
		assertEquals(48, WSClientUtil.unpaddedLength(broken, 16));
		assertEquals(0, WSClientUtil.unpaddedLength(new byte[0], 16));
	}

	@Test
	public void digestsTheRangeFromItsStart() throws Exception {
		byte[] data = "headerquarterly figures".getBytes(StandardCharsets.UTF_8);
		assertEquals(WSClientUtil.sha1Hex(Arrays.copyOfRange(data, 6, data.length), 0, data.length - 6), WSClientUtil.sha1Hex(data, 6, data.length));
	}

	@Test
	public void readsFSDatesToTheSecondTheyName() throws Exception {
		Calendar leapDay = WSClientDateUtil.getDateFromFSFormat("2008:2:29:5:45:45");
		assertEquals(new GregorianCalendar(2008, Calendar.FEBRUARY, 29, 5, 45, 45).getTimeInMillis(), leapDay.getTimeInMillis());
		assertFails(-600007, () -> WSClientDateUtil.getDateFromFSFormat("2007:2:29:5:45:45"));
	}

	@Test
	public void localesWithoutADefaultFallBackToTheHostLocale() throws Exception {
		Element config = XmlUtil.parseDocument("<config><locale/><country>FR</country><language>fr</language></config>").getDocumentElement();
		assertEquals(Locale.FRANCE, XmlUtil.getLocale("locale", config, XPathFactory.newInstance().newXPath(), false, null));
	}
}
