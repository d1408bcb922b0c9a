// ToolkitBase: arguments, text replacement and a spreadsheet written to book.xlsx.
import edu.bellalia.ict.data.ToolkitBase;
import java.util.*;
System.out.println(ToolkitBase.processArgs(new String[]{"-in=questions.txt", "-out=book.xlsx"})); // {in=questions.txt, out=book.xlsx}
System.out.println(ToolkitBase.textReplacement("Hello NAME", Map.of("NAME", "world"))); // Hello world
var book = ToolkitBase.buildBaseWorkbook(new String[]{"id", "question"}, "data");
book.getSheet("data").createRow(1).createCell(1).setCellValue("What is your name?");
ToolkitBase.autoLayout(2, book.getSheet("data"));
try (var out = new java.io.FileOutputStream("book.xlsx")) { book.write(out); }
System.out.println("wrote book.xlsx");
/exit
