/*
 * Walks the tree recursively into a StringBuilder and writes the result to the app's private files
 * in one step, so nothing is written unless the whole tree converts. Every value is written as the
 * element PlistParser maps back to that type.
 */
package jp.selmetia.app.Selmetia0245.Util;

import android.content.Context;
import android.text.TextUtils;

import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes an object tree as an XML property list that PlistParser reads back with the same types.
 */
public class PlistWriter {

	/**
	 * Writes root to getFilesDir()/fileName. Returns false when the file cannot be written.
	 */
	public boolean write(Context context, Object root, String fileName) {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		builder.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
		builder.append("<plist version=\"1.0\">\n");
		try {
			append(builder, root);
			builder.append("</plist>\n");
			// MODE_PRIVATE replaces any existing file of that name.
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(builder.toString().getBytes("UTF-8"));
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void append(StringBuilder builder, Object value) {
		if (value instanceof Map) {
			builder.append("<dict>\n");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) {
				// Keys and strings are escaped, so "<", ">", "&" and quotes come back as text.
				builder.append("<key>").append(TextUtils.htmlEncode(String.valueOf(entry.getKey()))).append("</key>\n");
				append(builder, entry.getValue());
			}
			builder.append("</dict>\n");
		} else if (value instanceof List) {
			builder.append("<array>\n");
			for (Object item : (List<?>)value) append(builder, item);
			builder.append("</array>\n");
		} else if (value instanceof Boolean) {
			// Written as empty elements, which PlistParser reads back as Boolean.
			builder.append((Boolean)value ? "<true/>\n" : "<false/>\n");
		} else if (value instanceof Integer || value instanceof Long) {
			builder.append("<integer>").append(value).append("</integer>\n");
		} else if (value instanceof Number) {
			// Double, Float and other Numbers are written as real and read back as Double.
			builder.append("<real>").append(value).append("</real>\n");
		} else if (value instanceof Date) {
			// Same pattern and UTC zone as the parser, to the second.
			builder.append("<date>").append(PlistParser.dateFormat().format((Date)value)).append("</date>\n");
		} else {
			// Any other object is written through toString. A null value throws here, and write
			// then returns false.
			builder.append("<string>").append(TextUtils.htmlEncode(value.toString())).append("</string>\n");
		}
	}
}
