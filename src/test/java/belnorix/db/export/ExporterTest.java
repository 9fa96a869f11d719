/*
 * Writes the same three-row query through the CSV and Excel exporters into a temporary folder and
 * reads the files back to check header names, cell values, the row and column caps and the
 * counters the exporters report. The Excel exporter's writeHeader, writeRow and closeFile can also
 * be called directly in that order, as the last test does.
 */
package belnorix.db.export;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belnorix.db.sqlite.SqlLiteConnection;

/** The exporters write a result set from an SQLite file; the files are read back with commons-csv and POI. */
class ExporterTest {
	static Path dir;
	static SqlLiteConnection con;

	@BeforeAll
	static void open() throws Exception {
		dir = Files.createTempDirectory("export");
		con = new SqlLiteConnection();
		con.setPath(dir.resolve("data.db").toString());
		con.connect();
		con.query("create table t (name text, qty integer, note text)");
		// Ordered by qty, 'a;b' with its null note comes first; the semicolon in it tests quoting
		// under a semicolon delimiter.
		con.query("insert into t values ('a;b', 1, null), ('c', 2, 'x'), ('d', 3, 'y')");
	}

	ResultSet rows() throws Exception {
		// qty is aliased, so the header must show the alias amount, not the column name.
		return con.queryResultSet("select name, qty as amount, note from t order by qty");
	}

	@Test
	void csvExportWithDelimiterAndCaps() throws Exception {
		CsvExporter e = new CsvExporter(dir.resolve("out").toString());
		e.setDelimiter(";");
		e.setMaxRows(2);
		e.setMaxColumns(2);
		// Two rows and two columns: the header plus two records, with the note column left out.
		e.export(rows());
		assertTrue(e.getPath().endsWith("out.csv"));
		List<CSVRecord> recs = CSVFormat.DEFAULT.builder().setDelimiter(';').build()
				.parse(new FileReader(e.getPath())).getRecords();
		assertEquals(3, recs.size());
		assertEquals(List.of("name", "amount"), recs.get(0).toList());
		// The field holding the delimiter is quoted on write, so the parser gets 'a;b' back whole.
		assertEquals(List.of("a;b", "1"), recs.get(1).toList());
		assertEquals(2, e.getRowsExported());
		assertEquals(2, e.getColumnsExported());

		CsvExporter all = new CsvExporter(dir.resolve("all.CSV").toString());
		// No caps and the default comma delimiter: the header plus all three rows.
		all.export(rows());
		recs = CSVFormat.DEFAULT.parse(new FileReader(all.getPath())).getRecords();
		assertEquals(4, recs.size());
		// A SQL null is written as the text null, not as an empty field.
		assertEquals("null", recs.get(1).get(2));
	}

	@Test
	void excelExportWritesHeaderRowsAndCaps() throws Exception {
		ExcelExporter e = new ExcelExporter(dir.resolve("out").toString());
		e.setMaxRows(2);
		e.export(rows());
		assertTrue(e.getPath().endsWith("out.xlsx"));
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(e.getPath()))) {
			Sheet s = wb.getSheetAt(0);
			// getLastRowNum is zero-based: header row 0 and two data rows end at 2; there is no
			// column cap, so all three columns are kept.
			assertEquals(2, s.getLastRowNum());
			assertEquals("amount", s.getRow(0).getCell(1).getStringCellValue());
			assertEquals("c", s.getRow(2).getCell(0).getStringCellValue());
			assertEquals("null", s.getRow(1).getCell(2).getStringCellValue());
		}
		assertEquals(2, e.getRowsExported());
		assertEquals(3, e.getColumnsExported());
	}

	@Test
	void excelRowsKeepDatesAndNumbers() throws Exception {
		// The file is read back as XSSF (xlsx) even though its name ends in .xls.
		ExcelExporter e = new ExcelExporter(dir.resolve("rows.xls").toString());
		e.writeHeader(new String[] { "day", "value", "gap", "flag" });
		Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2018-03-05");
		// Each value maps to its own cell kind: the Date to a date cell formatted dd-MM-yyyy, the
		// double to a numeric cell, null to no cell at all and the Boolean to a boolean cell.
		e.writeRow(new Object[] { day, 2.5, null, true });
		// closeFile ends the writing; the file is only read after it.
		e.closeFile();
		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(e.getPath()))) {
			Row r = wb.getSheetAt(0).getRow(1);
			assertEquals(day, r.getCell(0).getDateCellValue());
			assertEquals("dd-MM-yyyy", r.getCell(0).getCellStyle().getDataFormatString());
			assertEquals(2.5, r.getCell(1).getNumericCellValue());
			assertNull(r.getCell(2));
			assertTrue(r.getCell(3).getBooleanCellValue());
		}
	}
}
