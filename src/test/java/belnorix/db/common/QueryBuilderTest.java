/*
 * Checks that QueryBuilder turns select fields, joins, where clauses, grouping, ordering and
 * paging into SQL that SQLite runs with the right parameters, and that QueryResult pages the rows
 * of a result set. One static connection is opened on a temporary database file and seeded once,
 * and each test builds its own QueryBuilder on it, so no test may change the seeded rows.
 */
package belnorix.db.common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belnorix.db.common.QueryBuilder.WhereClause;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/** QueryBuilder and QueryResult on an SQLite file through the project's SQLite connection. */
class QueryBuilderTest {
	static SqlLiteConnection con;

	/**
	 * Row type that toList and QueryResult fill; values are read by column label, so an aliased
	 * column is read by its alias.
	 */
	public static class Row implements BaseStringMapObject {
		BaseStringMap bsm;
		public BaseStringMap getBaseStringMap() { return bsm; }
		public void setBaseStringMap(BaseStringMap bsm) { this.bsm = bsm; }
		String get(String k) { return bsm.getProperty(k); }
	}

	@BeforeAll
	static void open() throws Exception {
		con = new SqlLiteConnection();
		con.setPath(Files.createTempFile("qb", ".db").toString());
		con.connect();
		con.query("create table product (id integer primary key, title text, cat_id integer, price real)");
		con.query("create table category (id integer primary key, name text)");
		con.query("insert into category (id, name) values (1, 'Drinks'), (2, 'Food')");
		for (int i = 1; i <= 6; i++) {
			// Product i gets the price 1.5·i and the category i % 2 + 1, so odd ids fall in
			// category 2 (Food) and even ids in category 1 (Drinks); P1 to P6 cost 1.5, 3, 4.5, 6,
			// 7.5 and 9.
			con.query("insert into product (title, cat_id, price) values (?, ?, ?)", "P" + i, i % 2 + 1, i * 1.5);
		}
	}

	/**
	 * Builder used by several tests: the title is aliased as t, the category name keeps the label
	 * name, and the join is a left join.
	 */
	QueryBuilder products() {
		QueryBuilder qb = new QueryBuilder(con);
		qb.setTable("product p");
		qb.addSelectField("p", "title", "t");
		qb.addSelectField("c", "name");
		qb.addLeftJoin("category", "c.id = p.cat_id", "c");
		return qb;
	}

	@Test
	void selectJoinWhereInOrderAndPage() throws Exception {
		QueryBuilder qb = products();
		// price > 2 keeps P2 to P6; the null in the NOT IN list is left out, so only P6 goes,
		// leaving P5, P4, P3, P2 by id descending, and offset 1 with limit 2 gives P4 and P3.
		qb.addWhere("p.price > ?", 2.0);
		qb.addNotIn("p.title", Arrays.asList("P6", null));
		qb.setRawOrderBy("p.id DESC");
		qb.setLimit(2);
		qb.setOffset(1);
		List<Row> rows = qb.toList(Row.class);
		assertEquals(List.of("P4", "P3"), rows.stream().map(r -> r.get("t")).toList());
		assertEquals("Drinks", rows.get(0).get("name"));
		assertEquals(4, qb.queryCount(), "count ignores paging");
	}

	@Test
	void whereClausesKeepParamsAlignedAndSkipEmptyLists() throws Exception {
		WhereClause wc = new WhereClause("p.cat_id = ?", new Object[] { 2 });
		wc.joinMethod = "OR";
		wc.addIn("p.title", Arrays.asList("P1", null, "P5"));
		wc.addWhere("p.price > ?", 8.0);
		// The null list item is dropped, so there are two placeholders, and the parameters follow
		// the clauses in the same order.
		assertEquals(" ((p.cat_id = ?) OR  (p.title IN (?, ?))  OR  (p.price > ?) ) ", wc.getSql());
		assertArrayEquals(new Object[] { 2, "P1", "P5", 8.0 }, wc.getSqlParams());

		QueryBuilder qb = products();
		qb.addWhere(wc);
		// The OR group matches P1, P3 and P5 (category 2) and P6 (price 9); AND id <> 3 leaves
		// three rows, and the IN with only a null and the empty IN add nothing to the SQL.
		qb.addWhere("p.id <> ?", 3);
		qb.addIn("p.title", Arrays.asList((Object) null));
		qb.addIn("p.title", List.of());
		assertEquals(3, qb.queryCount());

		// Joining the top-level clauses with OR lets id <> 3 alone match every row; the join word
		// is taken in any case, but only AND and OR are accepted.
		qb.setWhereJoin("or");
		assertEquals(6, qb.queryCount());
		assertThrows(InvalidStateException.class, () -> qb.setWhereJoin("XOR"));
	}

	@Test
	void groupByHavingAndCountRefusal() throws Exception {
		QueryBuilder qb = new QueryBuilder(con);
		qb.setTable("product");
		qb.addSelectField("cat_id");
		qb.addFunctionField("COUNT(*)", "n");
		qb.setGroupBy("cat_id");
		qb.setHaving("COUNT(*) > 2");
		// Rows priced under 8 are P1 to P5: category 1 has two (P2, P4) and category 2 has three
		// (P1, P3, P5), so HAVING COUNT(*) > 2 leaves category 2 with n = 3.
		qb.addWhere("price < ?", 8.0);
		try (ResultSet rs = qb.queryResultSet()) {
			assertTrue(rs.next());
			assertEquals(2, rs.getInt("cat_id"));
			assertEquals(3, rs.getInt("n"));
			assertFalse(rs.next());
		}
		// With grouping set, queryCount throws instead of counting the query.
		assertThrows(InvalidStateException.class, qb::queryCount);
	}

	@Test
	void queryResultPagesAndCountsRows() throws Exception {
		QueryBuilder qb = products();
		qb.setRawOrderBy("p.id");
		QueryResult<Row> q;
		try (ResultSet rs = qb.queryResultSet()) {
			// start is zero-based, so start 2 with limit 3 keeps the third to fifth rows, while
			// the row count still covers all six rows of the result set.
			q = QueryResult.build(Row.class, Map.of("start", 2, "limit", 3), rs);
		}
		assertEquals(List.of("P3", "P4", "P5"), q.getObjects().stream().map(r -> r.get("t")).toList());
		Map<String, Object> web = q.buildWebresponse();
		assertEquals(6, web.get("rowCount"));
		assertEquals(2, web.get("start"));
		assertEquals(3, web.get("pageSize"));

		try (ResultSet rs = qb.queryResultSet()) {
			q = new QueryResult<>();
			// A start that is no number counts as the first row, and pageSize may be given as
			// text; ten rows per page hold all six.
			q.fill(Row.class, rs, Map.of("start", "x", "pageSize", "10"));
		}
		assertEquals(6, q.getObjects().size());
	}

	@Test
	void statementsCloseWithTheirResultSetOrOnError() throws Exception {
		ResultSet rs = con.queryResultSet("select title from product");
		java.sql.Statement st = rs.getStatement();
		rs.close();
		assertTrue(st.isClosed());
		// Inserting id 1 again breaks the primary key; the statement prepared for it must be
		// closed even though no result set comes back.
		assertThrows(java.sql.SQLException.class, () -> con.queryResultSet("insert into category (id, name) values (1, 'Again')"));
		assertTrue(con.lastPreparedStatement.isClosed());
	}
}
