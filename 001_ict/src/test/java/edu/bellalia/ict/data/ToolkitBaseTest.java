/*
 * Checks the static helpers of ToolkitBase on small inputs: tab tokenising, command-line
 * arguments, quote trimming, settings kept in an XML file, placeholder replacement in strings and
 * files, and building, styling, sizing and saving a POI workbook. File tests write into a JUnit
 * temporary folder, so each test gets fresh files.
 */
package edu.bellalia.ict.data;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolkitBaseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void tabTokensWithEmptyCells() {
		// last_token is static and carries over between calls, so it is cleared first. With
		// delimiters returned, the tokenizer yields tab, a, tab, tab, b; the four results mean a
		// leading tab and a tab after a tab each give an empty cell, while a tab after a value
		// gives none.
		ToolkitBase.last_token = null;
		StringTokenizer st = new StringTokenizer("\ta\t\tb", "\t", true);
		assertEquals("", ToolkitBase.getNextToken(st));
		assertEquals("a", ToolkitBase.getNextToken(st));
		assertEquals("", ToolkitBase.getNextToken(st));
		assertEquals("b", ToolkitBase.getNextToken(st));
	}

	@Test
	public void argsAndQuotes() {
		Map<String, String> args = ToolkitBase.processArgs(new String[] {"-in=a.txt", "-out=b.xlsx"});
		assertEquals("b.xlsx", args.get("out"));
		// An argument without the leading dash empties the whole result rather than dropping just
		// that entry.
		assertTrue(ToolkitBase.processArgs(new String[] {"-in=a.txt", "out=b"}).isEmpty());
		// The typographic apostrophe U+2019 becomes an ASCII one, and enclosing double quotes are
		// removed.
		assertEquals("it's", ToolkitBase.trimStringQuotes("it\u2019s"));
		assertEquals("q", ToolkitBase.trimStringQuotes("\"q\""));
	}

	@Test
	public void settings() throws Exception {
		File f = folder.newFile("settings.xml");
		Files.writeString(f.toPath(), "<settings><setting name=\"port\" value=\"1\"/></settings>");
		assertTrue(ToolkitBase.isValidXML(f));
		assertEquals("1", ToolkitBase.getSetting("port", f));
		ToolkitBase.setSetting("port", "2", f);
		assertEquals("2", ToolkitBase.getSetting("port", f));
		assertNull(ToolkitBase.getSetting("host", f));
	}

	@Test
	public void textReplacement() throws Exception {
		Map<String, String> values = Collections.singletonMap("NAME", "C:\\x");
		// Backslash and dollar are special in regex replacement strings; the expected results need
		// both kept literally, and the string form ends with the line separator.
		assertEquals("hello C:\\x" + System.lineSeparator(), ToolkitBase.textReplacement("hello NAME", values));
		assertEquals("costs $5" + System.lineSeparator(), ToolkitBase.textReplacement("costs PRICE", Collections.singletonMap("PRICE", "$5")));
		File f = folder.newFile("t.txt");
		Files.writeString(f.toPath(), "NAME here\n");
		ToolkitBase.textReplacement(f, values);
		assertEquals("C:\\x here", Files.readAllLines(f.toPath()).get(0));
	}

	@Test
	public void workbook() throws Exception {
		XSSFWorkbook book = ToolkitBase.buildBaseWorkbook(new String[] {"id", "text"}, "data");
		Sheet sheet = book.getSheet("data");
		sheet.createRow(1).createCell(1).setCellValue(new String(new char[60]).replace('\0', 'w'));
		sheet.getRow(1).getCell(1).setCellStyle(ToolkitBase.buildColoredStyle(book, CellStyle.SOLID_FOREGROUND, IndexedColors.YELLOW.getIndex()));
		ToolkitBase.autoLayout(2, sheet);
		// POI column widths are in 1/256 of a character, so 5760 is 22.5 characters for a
		// 60-character cell.
		assertEquals(5760, sheet.getColumnWidth(1));
		assertEquals(IndexedColors.YELLOW.getIndex(), sheet.getRow(1).getCell(1).getCellStyle().getFillForegroundColor());
		File out = folder.newFile("b.xlsx");
		try (java.io.FileOutputStream os = new java.io.FileOutputStream(out)) {
			book.write(os);
		}
		try (XSSFWorkbook read = new XSSFWorkbook(new FileInputStream(out))) {
			assertEquals("text", read.getSheet("data").getRow(0).getCell(1).getStringCellValue());
		}
	}
}
