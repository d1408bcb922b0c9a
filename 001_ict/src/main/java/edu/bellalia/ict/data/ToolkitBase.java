/*
 * Static helpers for a command-line spreadsheet and text toolkit. getNextToken splits
 * tab-separated text, keeping state in last_token between calls. processArgs parses "-key=value"
 * arguments. The settings methods read "setting" elements from an XML file, edit the parsed DOM
 * and write it back through convertDOMtoXML. textReplacement rewrites text line by line with regex
 * substitutions. The remaining methods build Apache POI workbooks, header rows, cell styles and
 * column widths. The validate and DOM-writing methods end the process on bad input instead of
 * throwing.
 */
package edu.bellalia.ict.data;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ToolkitBase
{
	/**
	 * The token getNextToken returned last, or null at the start and after a trailing separator.
	 * Being static, it is shared by every caller and every tokenizer.
	 */
	static String   last_token = null;

	/**
	 * Removes the double quotes surrounding the given text; otherwise
	 * replaces right single quotation marks with apostrophes.
	 */
	public static String trimStringQuotes(String text) {
		// Null in gives null out.
		if (text == null) {
			return null;
		} else if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
			return text.substring(1,text.length()-1); 
		} else {
			return text.replaceAll("\u2019", "'");
		}
	}
	
	/**
	 * Returns the next token, without the "\t" tokens. 
	 * @return The next token or null if none exist.
	 */
	public static String getNextToken(StringTokenizer st) {
		String rtn = null;
        // The caller must check hasMoreTokens first, since nextToken throws when the tokenizer is
        // empty. The "\t" comparisons only match if the tokenizer returns its tab delimiters as
        // tokens.
        String token = st.nextToken();
            
        // Two tabs in a row mark an empty cell.
        if (token.equals("\t")) {
        	// A tab at the start, or right after another tab, means the cell before it was empty.
        	// For example, "\ta" yields "" and then "a".
        	if (last_token == null || last_token.equals("\t")) {
        		rtn = "";
        		last_token = "\t";
        	} else {
        		// A tab after a value is only a separator, so it is skipped and the following
        		// token is returned. For example, "a\t\tb" yields "a", then "" for the second tab,
        		// then "b".
        		if (st.hasMoreTokens()) {
            		token = st.nextToken();
            		if (token.equals("\t")) {
            			rtn = "";
            			last_token = token;
            		} else {
            			rtn = token;
            			last_token = token;
            		}
            	} else {
            		// A trailing tab yields null and resets last_token, so the next line starts as
            		// if fresh.
            		rtn = null;
            		last_token = null;
            	}
        	}
        } else {
        	rtn = token;
        	last_token = token;
        }
        
        return rtn;
	}
	
	public static Map<String,String> processArgs(String args[]){
		return processArgs(args, true);
	}

	/**
	 * Any argument without a leading "-", or without exactly one "=", discards every pair parsed
	 * so far and returns an empty map. For example, {"-in=a.xlsx","-out=b.xlsx"} gives in and out.
	 * "-x=a=b" splits into three parts and "-x=" into one, since split drops trailing empty
	 * strings, so both give an empty map. A repeated key keeps its last value.
	 */
	public static Map<String,String> processArgs(String args[], boolean predVals){
		Map<String,String> rtn = new HashMap<String,String>();
		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("-")) {
				rtn = new HashMap<String,String>();
				break;
			} 

			String toks[] = args[i].substring(1).split("=");

			if (toks.length != 2) {
				rtn = new HashMap<String,String>();
				break;
			}

			rtn.put(toks[0], toks[1]);
		}

		return rtn;
	}
	
	/**
	 * This checks only well-formedness, since validation is off. External general and parameter
	 * entities are disabled before parsing.
	 */
	public static boolean isValidXML(File file) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		boolean rtn = true;
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = factory.newDocumentBuilder();
			db.parse(new InputSource(new FileReader(file)));
		} catch (ParserConfigurationException e) {
			rtn = false;
		} catch (SAXException e) {
			rtn = false;
		} catch (IOException e) {
			// Any IOException, not only a missing file, lands here and reports the file as not
			// found.
			System.out.println("File not found: "+file);
			rtn = false;
		}

		return rtn;
	}
	
	/**
	 * Null input passes silently when not required. Otherwise the process exits with status 2. The
	 * suffix test is case-sensitive, so "DATA.XLSX" is rejected.
	 */
	protected static void validateInputXLSX(File in, String function_name, boolean required) {
		if (in == null){
			if (required) {
				System.err.println("Function: '"+function_name+"' requires 'in' parameter");
				System.exit(2);
			} else {
				return;
			}
		}

		if (!in.getAbsolutePath().endsWith(".xlsx") && !in.getAbsolutePath().endsWith(".xls")) {
			System.err.println("Input file must be a Microsoft spreadsheet (.xlsx or .xls)");
			System.exit(2);
		}
	}
	
	/**
	 * Same contract as validateInputXLSX, except that only the ".xlsx" suffix is accepted.
	 */
	protected static void validateOutputXLSX(File out, String function_name, boolean required) {
		if (out == null){
			if (required) {
				System.err.println("Function: '"+function_name+"' requires 'out' parameter");
				System.exit(2);
			} else {
				return;
			}
		}
		
		if (!out.getAbsolutePath().endsWith(".xlsx")) {
			System.err.println("Output file must be a Microsoft spreadsheet (.xlsx)");
			System.exit(2);
		}
	}
	
	public static String getSetting(String setting, File settingsFile) {
		
		try {
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new FileReader(settingsFile)));
			// Matching "setting" elements are searched anywhere in the document, and the first one
			// whose name matches wins. An element without a value attribute returns "", as DOM's
			// getAttribute does.
			NodeList settingElements = document.getElementsByTagName("setting");
			for (int i=0; i<settingElements.getLength(); i++) {
				Element e = (Element) settingElements.item(i);
				if (e.getAttribute("name").equals(setting)) {
					return e.getAttribute("value");				
				}
			}
						
		
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached when no element matches, or after a parse or read error whose stack trace has
		// already been printed.
		return null;
		
	}
	
	public static void setSetting(String setting, String value, File settingsFile) {
	
		try {
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new FileReader(settingsFile)));
			NodeList settingElements = document.getElementsByTagName("setting");
			for (int i=0; i<settingElements.getLength(); i++) {
				Element e = (Element) settingElements.item(i);
				// Every element with this name is updated, not just the first. If none matches, no
				// element is added and the file is rewritten with its content unchanged.
				if (e.getAttribute("name").equals(setting)) {
					e.setAttribute("value", value);					
				}
			}
						
			// A write failure inside convertDOMtoXML ends the process rather than reaching these
			// catch blocks.
			ToolkitBase.convertDOMtoXML(document,settingsFile);
		
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * An element is removed only when both name and value match. The change is made to the
	 * in-memory document alone, so the caller must write it out, for example with convertDOMtoXML.
	 */
	public static void removeSetting(String setting, String value, Document document) {
		NodeList nList = document.getElementsByTagName("setting");
		// The node list is live, so walk it backwards while removing.
		for (int i=nList.getLength()-1; i>=0; i--) {
			Element e = (Element) nList.item(i);
			if (e.getAttribute("name").equals(setting) && e.getAttribute("value").equals(value)) {
				e.getParentNode().removeChild(e);
			}
		}		
	}
	
	public static void convertDOMtoXML(Document document, File outFile){
		try{
			// Prepare the DOM document for writing
			Source source = new DOMSource(document);
			// Prepare the output file
			Result result = new StreamResult(outFile);

			// Write the DOM document to the file
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			// The default transformer copies the DOM unchanged into the file, replacing its
			// previous content.
			xformer.transform(source, result);
		}
		catch (Exception e){
			// Any failure, including a bad output path, prints the message and exits with status
			// 1.
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
	
	public static Document addDocumentElement(Document document,
			String attachElementId,
			String newElementName,
			Map<String, String> attrs){
		
		
				
		Object keys[] = attrs.keySet().toArray();
		

		Element elem = document.createElement( newElementName );
		for(int i = 0; i < keys.length; i++)
			elem.setAttribute(keys[i].toString(), attrs.get(keys[i]));

		// getElementById finds only attributes typed as IDs by a DTD, a schema or setIdAttribute.
		// With no such ID, it returns null and appendChild throws a NullPointerException.
		document.getElementById(attachElementId).appendChild(elem);

		// The same document is returned after being changed in place.
		return document;
	}
	
	public static void textReplacement(File in, File out, Map<String, String> values) {
		try {
		    
			String line = null;
		    
		    BufferedReader br;
		    br = new BufferedReader(new FileReader(in));
		    PrintWriter pw = new PrintWriter(new FileWriter(out));
		   
	    	
		    // Keys are applied one line at a time, so a pattern cannot match across a line break.
		    // println writes the platform line separator after every line, including the last.
		    while ((line = br.readLine()) != null) { 
		    	
		    	for (String key : values.keySet()) {

		    		// Keys are regular expressions; values come out literally, backslashes and "$" too.
		    		// Replacements apply in map iteration order, so one value may be rewritten by
		    		// a later key.
		    		line = line.replaceAll(key, Matcher.quoteReplacement(values.get(key)));
		    	}
		    	
		    	pw.println(line);

		    		    
		    }
		    
		    br.close();
		    pw.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("The files given are invalid.");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}		
		
	}

	
	public static void textReplacement(File file, Map<String, String> values) {
		
		try {
			
			String fileName = file.getPath();
			String line = null;
		    
		    BufferedReader br;
		    br = new BufferedReader(new FileReader(file));
		    // Output goes to a sibling file, for example "data.txt.~tmp" for "data.txt". It then
		    // replaces the original through delete and rename.
		    File temp = new File(file.getPath()+".~tmp");
		    PrintWriter pw = new PrintWriter(new FileWriter(temp));		    
		   
		    
		    while ((line = br.readLine()) != null) { 
		    	
		    	for (String key : values.keySet()) {

		    		line = line.replaceAll(key, Matcher.quoteReplacement(values.get(key)));
		    	}
		    	
		    	pw.println(line);

		    		    
		    }
		    
		    br.close();
		    pw.close();
		    
		    // The reader and writer are closed above first, so the original file is no longer held
		    // open when it is deleted.
		    file.delete();
		    temp.renameTo(new File(fileName));		    

		} catch (Exception e) {
			// Every failure, regex errors included, collapses into this one message and leaves the
			// file untouched or partly replaced.
			System.out.println("Given file is invalid.");
		}		
		
	}

	
	public static String textReplacement(String input, Map<String, String> values) {
		
		String rtn = "";
		
		StringWriter sw = new StringWriter();
		
		try {
			String line = null;
		    
		    BufferedReader br;
		    br = new BufferedReader(new StringReader(input));
		    PrintWriter pw = new PrintWriter(sw);		    
		   
		    
		    // Empty input gives an empty result, because readLine returns null at once. Otherwise
		    // each line, including the last, ends with the platform line separator.
		    while ((line = br.readLine()) != null) { 
		    	
		    	for (String key : values.keySet()) {

		    		line = line.replaceAll(key, Matcher.quoteReplacement(values.get(key)));
		    	}
		    	
		    	pw.println(line);

		    		    
		    }
		    
		    br.close();
		    pw.close();

		} catch (IOException e) {
			System.out.println("Given file is invalid.");
		}		
		
		rtn = sw.toString();
		
		return rtn;
		
	}

	/**
	 * The returned workbook has one sheet whose row 0 holds the headers. Every header cell shares
	 * one 18-point bold Arial style with a double bottom border.
	 */
	public static XSSFWorkbook buildBaseWorkbook(String[] headers,
			String sheetName){
		XSSFWorkbook book = new XSSFWorkbook();
		Sheet sheet = book.createSheet(sheetName);
		Row row = sheet.createRow(0);
		Font font = book.createFont();
		font.setFontHeightInPoints((short) 18);
		font.setFontName("Arial");
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		CellStyle style = book.createCellStyle();
		style.setFont(font);
		style.setBorderBottom(CellStyle.BORDER_DOUBLE);
		Cell cell = null;

		for(int i = 0; i < headers.length; i++){
			cell = row.createCell(i);
			cell.setCellValue(headers[i]);
			cell.setCellStyle(style);
		}

		return book;
	}

	public static String[] getSimpleNames(Field[] fields) {
		String[] rtn = new String[fields.length]; 

		for (int i = 0; i < fields.length; i++){
			// Field.toString gives modifiers, type and qualified name, for example "public int
			// edu.x.Foo.count". Splitting on dots and keeping the last piece yields "count".
			String name = fields[i].toString();

			String[] toks = name.split("\\.");
			if (toks.length > 0) {
				rtn[i] = toks[toks.length-1];
			} else {
				rtn[i] = name;
			}
		}

		return rtn;
	}

	public static XSSFWorkbook buildEmptyWorkbook(String sheetName){
		XSSFWorkbook book = new XSSFWorkbook();
		book.createSheet(sheetName);

		return book;
	}

	/**
	 * Writes row 0 of the given sheet with the same header look as buildBaseWorkbook. A new font
	 * and style are created on every call.
	 */
	public static void buildHeaderForWorkbook(XSSFWorkbook book,
			Sheet sheet,
			String[] headers,
			CellStyle headerBGStyle,
			CellStyle dataBGStyle,
			CellStyle mysteryStyle){

		Row row = sheet.createRow(0);

		Font font = book.createFont();
		font.setFontHeightInPoints((short) 18);
		font.setFontName("Arial");
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);

		CellStyle style = book.createCellStyle();
		style.setFont(font);
		style.setBorderBottom(CellStyle.BORDER_DOUBLE);

		Cell cell = null;

		for(int i = 0; i < headers.length; i++){
			cell = row.createCell(i);
			cell.setCellValue(headers[i]);
			cell.setCellStyle(style);
		}
	}

	/**
	 * The style uses 12-point Arial with wrapping on. The fill foreground and background are both
	 * set to the same AWT colour.
	 */
	public static CellStyle buildColoredStyle(XSSFWorkbook book, short pattern, Color fgColor){
		XSSFCellStyle cellStyle = book.createCellStyle();

		Font font = book.createFont();
		font.setFontHeightInPoints((short) 12);
		font.setFontName("Arial");
		cellStyle.setWrapText(true);
		cellStyle.setFont(font);
		cellStyle.setFillPattern(pattern);
		cellStyle.setFillForegroundColor(new XSSFColor(fgColor));
		cellStyle.setFillBackgroundColor(new XSSFColor(fgColor));

		return cellStyle;
	}
	
	public static CellStyle buildColoredStyle(XSSFWorkbook book, short pattern, Color fgColor, short fontColor) {
		
		Font font = book.createFont();
		font.setFontHeightInPoints((short) 12);
		font.setFontName("Arial");
		font.setColor(fontColor);
		
		XSSFCellStyle cellStyle = book.createCellStyle();
		cellStyle.setWrapText(true);
		cellStyle.setFont(font);
		cellStyle.setFillPattern(pattern);
		
		// A null colour leaves the fill colours unset, while the fill pattern is still applied.
		if (fgColor != null) {
			cellStyle.setFillForegroundColor(new XSSFColor(fgColor));
			cellStyle.setFillBackgroundColor(new XSSFColor(fgColor));
		}
		
		return cellStyle;
	}

	/**
	 * The colour here is a palette index rather than an AWT colour, so it works with any Workbook
	 * type. Wrapping is off.
	 */
	public static CellStyle buildColoredStyle(Workbook book, short pattern, short bgColor){
		CellStyle cellStyle = book.createCellStyle();

		Font font = book.createFont();
		font.setFontHeightInPoints((short) 12);
		font.setFontName("Arial");
		cellStyle.setWrapText(false);
		cellStyle.setFont(font);
		cellStyle.setFillPattern(pattern);
		cellStyle.setFillForegroundColor(bgColor);
		cellStyle.setFillBackgroundColor(bgColor);

		return cellStyle;
	}

	public static CellStyle buildBasicDataStyle(Workbook book){
		// The chain runs from a default black font colour, to a fresh 12-point Arial font, to a
		// new unwrapped style.
		return buildBasicDataStyle(book, IndexedColors.BLACK.getIndex());
	}

	public static CellStyle buildBasicDataStyle(Workbook book, short colorIndex){
		Font font = book.createFont();
		font.setFontHeightInPoints((short) 12);
		font.setFontName("Arial");
		font.setColor(colorIndex);

		return buildBasicDataStyle(book, font);
	}

	public static CellStyle buildBasicDataStyle(Workbook book, Font font){

		CellStyle style = book.createCellStyle();
		style.setWrapText(false);
		style.setFont(font);

		return style;
	}
	
	public static void autoLayout(int nCols, Sheet sheet) {
		for(int i = 0; i < nCols; i++){
			int maxLen = -1;
			// Every row from 0 to getLastRowNum must exist, since getRow returns null for a
			// missing row. Only string cells count, so a column with none keeps maxLen at -1 and
			// is auto-sized.
			for(int j = 0; j <= sheet.getLastRowNum(); j++){
				Cell cell = sheet.getRow(j).getCell(i);
				if(cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING
						&& cell.getRichStringCellValue().toString().trim().length() > maxLen ){
					maxLen = cell.getRichStringCellValue().toString().trim().length();
				}
			}
			// Columns with long text get a width computed from the text length; others are auto-sized.
			if(maxLen > 50){
				try{
					// The width comes to 96 times maxLen in 1/256ths of a character. For example,
					// a maxLen of 60 gives 5760, about 22.5 characters, and wrapped text fits
					// inside. Above 680 the value passes POI's 255-character limit, and the
					// exception leaves the width as it was.
					sheet.setColumnWidth(i, Math.round(12 * (float) maxLen * .8f / 0.1f));
				}catch(java.lang.IllegalArgumentException e){}
			}else{
				sheet.autoSizeColumn(i);
			}
		}
	}

	

}
