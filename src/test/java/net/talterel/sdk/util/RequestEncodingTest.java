package net.talterel.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.talterel.sdk.data.AdcConversionData;

import org.junit.Test;

/**
 * The request parameters and the stored conversion records.
 */
public class RequestEncodingTest {

	@Test
	public void addUrlParamKeepsTheQueryAndEncodesTheValue() {
		// The existing query is kept as is, and the new value is form-encoded: space becomes +, &
		// becomes %26, and = becomes %3D.
		assertEquals("http://h:8080/p/cv?a=1&b=x=y&k=v+w%26%3D",
				AdcUtils.addUrlParam("http://h:8080/p/cv?a=1&b=x=y", "k", "v w&="));
		// An existing key has its value replaced rather than being added twice.
		assertEquals("https://h/p?a=2", AdcUtils.addUrlParam("https://h/p?a=1", "a", "2"));
		assertEquals("https://h/p?k=v", AdcUtils.addUrlParam("https://h/p", "k", "v"));
		assertEquals("https://h/p", AdcUtils.addUrlParam("https://h/p", "k", null));
	}

	@Test
	public void aConversionRecordSurvivesTheStringForm() throws Exception {
		AdcConversionData record = new AdcConversionData();
		record.setArticleId("[a]\u00e9\n");
		record.setPackageName("app.x");
		record.setInstalled(true);
		record.setFirstInstallTime(1234567890123L);
		record.setPrice(300);

		String text = StringSerializer.serialize(record);
		// The serialized text contains no newline and no é, so these characters are encoded; the
		// round trip is compared through toString.
		assertFalse(text.matches("(?s).*[\\n\u00e9].*"));
		AdcConversionData back = (AdcConversionData) StringSerializer.deserialize(text);
		assertEquals(record.toString(), back.toString());
	}
}
