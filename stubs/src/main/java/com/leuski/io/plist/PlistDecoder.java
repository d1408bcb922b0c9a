/*
 * Replaces the com.leuski.io.plist library (the author's own, not served): reads a property list
 * through dd-plist into mutable Java values (Map, List, Integer or Double, Boolean, String, Date,
 * byte[]).
 */
package com.leuski.io.plist;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

public class PlistDecoder {

	public static Object readPlist(InputStream in) throws IOException {
		try {
			return toJava(PropertyListParser.parse(in));
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException("Not a property list: " + ex.getMessage(), ex);
		}
	}

	private static Object toJava(NSObject o) {
		if (o instanceof NSDictionary) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, NSObject> e : ((NSDictionary) o).entrySet()) {
				map.put(e.getKey(), toJava(e.getValue()));
			}
			return map;
		}
		if (o instanceof NSArray) {
			List<Object> list = new ArrayList<Object>();
			for (NSObject e : ((NSArray) o).getArray()) {
				list.add(toJava(e));
			}
			return list;
		}
		if (o instanceof NSNumber) {
			NSNumber n = (NSNumber) o;
			switch (n.type()) {
			case NSNumber.BOOLEAN:
				return n.boolValue();
			case NSNumber.INTEGER:
				return n.longValue() == n.intValue() ? (Object) n.intValue() : (Object) n.longValue();
			default:
				return n.doubleValue();
			}
		}
		if (o instanceof NSString) {
			return ((NSString) o).getContent();
		}
		if (o instanceof NSDate) {
			return ((NSDate) o).getDate();
		}
		if (o instanceof NSData) {
			return ((NSData) o).bytes();
		}
		return o == null ? null : o.toJavaObject();
	}
}
