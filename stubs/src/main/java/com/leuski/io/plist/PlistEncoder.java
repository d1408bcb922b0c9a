/*
 * Replaces the com.leuski.io.plist library (the author's own, not served): writes Java values
 * (Map, List, String, Boolean, Number, Date, byte[], and other values as their text) as an XML
 * property list through dd-plist.
 */
package com.leuski.io.plist;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

public class PlistEncoder {

	public static void writePlist(OutputStream out, Object value) throws IOException {
		PropertyListParser.saveAsXML(toPlist(value), out);
	}

	private static NSObject toPlist(Object o) {
		if (o instanceof Map) {
			NSDictionary d = new NSDictionary();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (e.getValue() != null) {
					d.put(e.getKey().toString(), toPlist(e.getValue()));
				}
			}
			return d;
		}
		if (o instanceof Collection) {
			Collection<?> c = (Collection<?>) o;
			NSArray a = new NSArray(c.size());
			int i = 0;
			for (Object e : c) {
				a.setValue(i++, toPlist(e));
			}
			return a;
		}
		if (o instanceof Boolean || o instanceof Number || o instanceof String || o instanceof Date || o instanceof byte[]) {
			return NSObject.fromJavaObject(o);
		}
		return NSObject.fromJavaObject(String.valueOf(o));
	}
}
