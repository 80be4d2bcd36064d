/*
 * Tests PlistParser on XML property list text, and PlistWriter by a write-and-read round trip;
 * parse wraps a body in the plist header and root element. A dict maps to a HashMap, an array to a
 * List, and the scalar tags to String, Integer, Double, Boolean and Date.
 */
package jp.selmetia.app.Selmetia0245.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlistTest {

	private Object parse(String body) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">" + body + "</plist>";
		return new PlistParser().parse(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void parsesEveryType() {
		HashMap<String, Object> dict = (HashMap<String, Object>)parse("<dict><key>s</key><string>a &amp; b</string>"
				+ "<key>i</key><integer>42</integer><key>r</key><real>1.5</real><key>t</key><true/><key>f</key><false/>"
				+ "<key>d</key><date>2020-01-02T03:04:05Z</date><key>a</key><array><string>x</string><dict/></array>"
				+ "<key>e</key><array/></dict>");
		assertEquals("a & b", dict.get("s"));
		// assertEquals compares Objects, so 42 must come back as an Integer rather than a Long,
		// and 1.5 as a Double.
		assertEquals(42, dict.get("i"));
		assertEquals(1.5, dict.get("r"));
		assertEquals(true, dict.get("t"));
		assertEquals(false, dict.get("f"));
		// 1577934245000 ms is 2020-01-02 03:04:05 UTC; the Z suffix means UTC.
		assertEquals(new Date(1577934245000L), dict.get("d"));
		// An empty dict and an empty array (next line) give empty collections, not null.
		assertEquals(Arrays.asList("x", new HashMap<String, Object>()), dict.get("a"));
		assertEquals(new ArrayList<Object>(), dict.get("e"));
	}

	@Test
	public void unreadableInputGivesNull() {
		// An unclosed document and empty input both give null rather than an exception.
		assertNull(parse("<dict><key>s</key><string>open"));
		assertNull(new PlistParser().parse(new ByteArrayInputStream(new byte[0])));
	}

	@Test
	public void writtenPlistReadsBackWithTheSameTypes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		HashMap<String, Object> child = new HashMap<String, Object>();
		// Holds markup characters and non-ASCII text that the writer must escape and encode to
		// read back unchanged.
		child.put("name", "<太郎 & \"花子\">");
		child.put("sex", 2);
		child.put("weight", 3.25);
		child.put("on", true);
		child.put("birthday", new Date(1577934245000L));
		child.put("health", new ArrayList<Object>());
		ArrayList<Object> root = new ArrayList<Object>(Arrays.asList(child, "x"));
		assertTrue(new PlistWriter().write(context, root, "round.plist"));
		// The writer puts the file in getFilesDir(); equals compares the whole tree, so each value
		// must keep its type.
		assertEquals(root, new PlistParser().parse(new FileInputStream(context.getFilesDir() + "/round.plist")));
	}

	@Test
	public void failedWriteReturnsFalse() {
		// A missing directory makes the write fail, which is reported as false rather than as an
		// exception.
		assertFalse(new PlistWriter().write(RuntimeEnvironment.getApplication(), new ArrayList<Object>(), "no/such/dir.plist"));
	}
}
