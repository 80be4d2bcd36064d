/*
 * Pull-parses the plist recursively: parse skips to the first element inside plist, and readValue
 * turns each element into a Java object, recursing into dict and array children. Any error ends
 * parsing and gives null. dateFormat is shared with PlistWriter, so both use the same date text.
 */
package jp.selmetia.app.Selmetia0245.Util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads an XML property list: dict as HashMap, array as ArrayList, string, integer, real, true,
 * false and date (ISO-8601, UTC) as String, Integer, Double, Boolean and Date.
 */
public class PlistParser {

	/**
	 * Returns the root object of the plist, or null when the input cannot be read.
	 */
	public Object parse(InputStream in) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// The plist wrapper is skipped; the first other start tag is the root value.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && !parser.getName().equals("plist")) {
					return readValue(parser);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				// The stream is closed on every path.
				in.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	// The parser stands on the value's start tag; it is left on the value's end tag.
	private Object readValue(XmlPullParser parser) throws Exception {
		String tag = parser.getName();
		if (tag.equals("dict")) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			String key = null;
			// Each child is consumed up to its end tag, so the loop ends on the container's own
			// end tag.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("key")) {
					// Each value takes the key read just before it.
					key = parser.nextText();
				} else {
					dict.put(key, readValue(parser));
				}
			}
			return dict;
		}
		if (tag.equals("array")) {
			ArrayList<Object> array = new ArrayList<Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				array.add(readValue(parser));
			}
			return array;
		}
		if (tag.equals("true") || tag.equals("false")) {
			// Moves onto the end tag so readValue leaves the parser where its contract says.
			parser.nextTag();
			return tag.equals("true");
		}
		String text = parser.nextText();
		if (tag.equals("integer")) return Integer.valueOf(text.trim());
		if (tag.equals("real")) return Double.valueOf(text.trim());
		// Only whole seconds are parsed, so the milliseconds of a written Date are lost.
		if (tag.equals("date")) return dateFormat().parse(text.trim());
		return text;
	}

	static SimpleDateFormat dateFormat() {
		// A new formatter per call, because SimpleDateFormat keeps mutable state.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
