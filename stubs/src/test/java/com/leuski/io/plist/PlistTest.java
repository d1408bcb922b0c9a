package com.leuski.io.plist;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PlistTest {

	@Test
	@SuppressWarnings("unchecked")
	public void writtenAndReadBack() throws Exception {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", "Anna");
		map.put("count", 3);
		map.put("score", 0.25);
		map.put("flag", true);
		map.put("link", (byte) 2);
		map.put("list", List.of("a", 1));
		map.put("skipped", null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PlistEncoder.writePlist(out, map);
		Map<String, Object> read = (Map<String, Object>) PlistDecoder.readPlist(new ByteArrayInputStream(out.toByteArray()));
		map.remove("skipped");
		map.put("link", 2);
		assertEquals(map, read);
		read.put("more", new ArrayList<Object>());
		((List<Object>) read.get("list")).add("mutable");
	}
}
