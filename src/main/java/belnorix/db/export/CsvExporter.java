/*
 * Writes a JDBC result set to a delimited text file with Commons CSV: first a header record of
 * column labels, then one record per row, with optional caps on columns and rows. Callers set the
 * path, delimiter and limits before calling export. export then fills rowsExported and
 * columnsExported, and sets message when the row cap stops it.
 */
package belnorix.db.export;

import java.io.File;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CsvExporter {

	public String path=null;
	protected String message;
	
	protected Integer rowsExported=null;	
	protected Integer columnsExported=null;	
	/**
	 * A value of -1 means no limit, for this cap and for maxColumns.
	 */
	protected Integer maxRows=-1;
	protected Integer maxColumns=-1;
	
	protected char delimiter=',';

	public CsvExporter(String path) {
		this.setPath(path);
	}
	
	public String getPath() {
		return this.path;
	}
	public void setPath(String path) {
		// The check ignores case, so "out.CSV" is kept as it is while "out" becomes "out.csv".
		String lp=path.toLowerCase();

		if(!lp.endsWith(".csv")) {
			path=path+".csv";
		}
		
		this.path=path;
	}
	
	public char getDelimiter() {
		return this.delimiter;
	}
	public void setDelimiter(char delimiter) {
		this.delimiter=delimiter;
	}
	public void setDelimiter(String del) {
		// An empty string leaves the current delimiter unchanged; a longer string contributes only
		// its first character.
		if(del.length()>0) {
			this.delimiter=del.charAt(0);
		}
	}
	
	public Integer getRowsExported() {
		return rowsExported;
	}
	public Integer getColumnsExported() {
		return columnsExported;
	}
	
	public Integer getMaxRows() {
		return maxRows;
	}
	public void setMaxRows(Integer maxRows) {
		this.maxRows=maxRows;
	}
	public Integer getMaxColumns() {
		return maxColumns;
	}
	public void setMaxColumns(Integer maxColumns) {
		this.maxColumns=maxColumns;
	}

	public void export(ResultSet rs) throws Exception {
		CSVFormat.Builder csvBuilder=CSVFormat.DEFAULT.builder();
		csvBuilder.setDelimiter(this.delimiter);
		
		CSVFormat f=csvBuilder.build();
		
		PrintWriter pw=new PrintWriter(new File(this.path));
		CSVPrinter printer=new CSVPrinter(pw, f);
		List<Object> rec=new ArrayList<>();
		
		int rowNo=0;
		int colCount=rs.getMetaData().getColumnCount();
		// Columns beyond the cap are dropped from the right, in the header and in every row alike.
		if(maxColumns!=-1&&colCount>maxColumns) {
			colCount=maxColumns;
		}
		columnsExported=colCount;
		
		for(int x=1;x<=colCount;x++) {
			String colName=rs.getMetaData().getColumnLabel(x);
			rec.add(colName);
		}
		rowNo++;
		printer.printRecord(rec.toArray());
		
		
		
		while(rs.next()) {
			rec.clear();
			for(int x=1;x<=colCount;x++) {
				String colVal=rs.getString(x);
				if(colVal==null) {
					// SQL NULL is written as the text null rather than as an empty field.
					colVal="null";
				}
				rec.add(colVal);
			}
			rowNo++;
			printer.printRecord(rec.toArray());
			// rowNo also counts the header, so with maxRows 3 the loop breaks after the third data
			// row (rowNo 4), and rowsExported becomes 3.
			if(maxRows!=-1&&rowNo>maxRows) {
				this.message="Max rows reached";
				break;
			}
		}
		rowsExported=rowNo-1;
		
		printer.close();
		
		
		pw.close();
	}
	
    public static void main(String[] args) {
        
    }
}
