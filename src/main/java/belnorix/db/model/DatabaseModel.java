/*
 * The tables a program needs, built in code or read from XML of this form:
 *
 *   <model>
 *     <table name="person">
 *       <column name="person_id" type="integer" primaryKey="true"/>
 *       <column name="name" type="varchar" length="100"/>
 *     </table>
 *   </model>
 *
 * Types: integer, double, boolean, datetime, varchar (with a length) and text.
 */
package belnorix.db.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import belnorix.db.sql.SqlColumn;
import belnorix.db.sql.SqlColumn.DataType;

public class DatabaseModel {
	protected List<TableModel> tables = new ArrayList<>();

	public void addTable(TableModel t) {
		tables.add(t);
	}

	public List<TableModel> getTables() {
		return tables;
	}

	public void loadModel(InputStream is) throws IOException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		} catch (Exception ex) {
			throw new IOException("Invalid model: " + ex.getMessage(), ex);
		}
		NodeList tableNodes = root.getElementsByTagName("table");
		for (int x = 0; x < tableNodes.getLength(); x++) {
			Element te = (Element) tableNodes.item(x);
			TableModel t = new TableModel(te.getAttribute("name"));
			NodeList cols = te.getElementsByTagName("column");
			for (int c = 0; c < cols.getLength(); c++) {
				Element ce = (Element) cols.item(c);
				String type = ce.getAttribute("type").toLowerCase();
				DataType dt = switch (type) {
				case "integer" -> DataType.NUMERIC;
				case "double" -> DataType.REAL;
				case "boolean" -> DataType.BOOLEAN;
				case "datetime" -> DataType.DATE;
				case "varchar", "text" -> DataType.TEXT;
				default -> throw new IOException("Unknown column type: " + type);
				};
				int len = ce.hasAttribute("length") ? Integer.parseInt(ce.getAttribute("length")) : -1;
				t.addColumn(new SqlColumn(ce.getAttribute("name"), dt, len, "true".equals(ce.getAttribute("primaryKey"))));
			}
			addTable(t);
		}
	}
}
