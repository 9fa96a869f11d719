/*
 * Assembles a parameterized SQL SELECT or COUNT from fields, a table, joins, where clauses,
 * grouping, ordering and paging, then runs it through SqlConnection. Callers configure the builder
 * with the setters and add methods, then call queryResultSet, queryCount or toList. Each of these
 * resets qBuf and qParams in buildQuery and then appends clauses in SQL order, so the build
 * helpers must run after buildQuery and in that sequence. Where clauses carry their own
 * placeholder values, which are collected into qParams in the same order their SQL is appended,
 * keeping the ? marks and values aligned. The inner field and join classes quote identifiers with
 * the connection's getStartVal and getStopVal.
 */
package belnorix.db.common;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

public class QueryBuilder
{
	/**
	 * Supplies identifier quote strings to the inner field and join classes and executes the
	 * finished query.
	 */
	protected			SqlConnection		sqlConnection;

	protected			boolean				distinct 	= false;
	protected			List<SqlField>		fields 		= new ArrayList<SqlField>();
	protected			String				table;
	protected 			List<JoinTable> 	joinTables 	= new ArrayList<JoinTable>();
	protected			List<WhereClause>	wheres 		= new ArrayList<WhereClause>();
	/**
	 * Placed between top-level where clauses; setWhereJoin limits it to AND or OR.
	 */
	protected			String				whereJoin 	= "AND";
	protected 			String				orderBy 	= null;
	protected 			String				groupBy 	= null;
	protected 			String 				having 		= null;
	/**
	 * A value of -1 means unset for both offset and limit; buildOffsetOrder checks against it.
	 */
	protected			int 				offset 		= -1;
	protected 			int 				limit 		= -1;

	/**
	 * Per-build state: rebuilt by buildQuery at the start of every query call, then filled by the
	 * build methods in turn.
	 */
	List<Object> 	qParams;
	StringBuilder 	qBuf;

	public QueryBuilder(SqlConnection con) {
		this.sqlConnection = con;
	}


	public String getTable() {
		return table;
	}
	public void setTable(String table) {
		this.table = table;
	}

	public String getRawOrderBy() {
		return orderBy;
	}
	public void setRawOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	public String getHaving() {
		return having;
	}

	public void setHaving(String having) {
		this.having = having;
	}

	/**
	 * Accepts AND or OR in any case and stores it upper-cased, so "or" becomes "OR"; anything else
	 * throws and leaves the previous value in place.
	 */
	public void setWhereJoin(String j) throws InvalidStateException {
		if(!"AND".equalsIgnoreCase(j) && !"OR".equalsIgnoreCase(j)) {
			throw new InvalidStateException("Invalid join-token: "+j);
		}

		this.whereJoin = j.toUpperCase();
	}

	public boolean isDistinct() {
		return distinct;
	}
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	/**
	 * The function text is emitted verbatim and its label unquoted, unlike addSelectField, which
	 * quotes identifiers.
	 */
	public void addFunctionField(String function, String label) {
		FunctionField ff = new FunctionField(function, label);
		fields.add(ff);
	}

	public void addSelectField(String ref, String fieldName, String label)
	{
		SelectField f = new SelectField(ref, fieldName, label);
		fields.add(f);
	}
	
	public void addSelectField(String ref, String fieldName)
    {
        SelectField f = new SelectField(ref, fieldName);
		fields.add(f);
	}

	public void addSelectField(String fieldName)
	{
		SelectField f = new SelectField(fieldName);
		fields.add(f);
	}


	/**
	 * A null joinType renders as a plain JOIN, which SQL treats as an inner join.
	 */
	public void addJoin(String table, String onClause, String label)
	{
		JoinTable jt = new JoinTable(table, onClause, label);
		jt.joinType = null;
		joinTables.add(jt);
	}

	
	public void addLeftJoin(String table, String onClause)
	{
		addLeftJoin(table, onClause, null);
	}
	
	public void addLeftJoin(String table, String onClause, String label)
	{
		JoinTable jt = new JoinTable(table, onClause, label);
		jt.joinType = "LEFT";
		joinTables.add(jt);
	}
	
	public void addRightJoin(String table, String onClause, String label)
	{
		JoinTable jt = new JoinTable(table, onClause, label);
		jt.joinType = "RIGHT";
		joinTables.add(jt);
	}


	/**
	 * The fragment is wrapped in parentheses on output, and params must match its ? marks in
	 * order.
	 */
	public void addWhere(String sql, Object... params) {
		WhereClause wc = new WhereClause(sql, params);
		wheres.add(wc);
	}

	public void addWhere(WhereClause wc) {
		wheres.add(wc);
	}
	
	/**
	 * A null list, an empty list or one holding only nulls adds nothing, so no empty IN () reaches
	 * the SQL and the filter is dropped.
	 */
	public void addIn(String fieldName, List l) {
		WhereClause wc = WhereClause.buildIn(fieldName, l);
		if(wc != null) {
			wheres.add(wc);
		}
	}
	
	public void addNotIn(String fieldName, List l) {
		WhereClause wc = WhereClause.buildNotIn(fieldName, l);
		if(wc != null) {
			wheres.add(wc);
		}
	}
	
	protected void buildQuery()
	{
		qParams 	= new ArrayList<Object>();
		qBuf		= new StringBuilder();
	}

	protected void buildSelect() {
		qBuf.append("SELECT ");
		if(distinct) {
			qBuf.append(" DISTINCT ");
		}

		// Each field goes on its own line, and a comma precedes every field but the first.
		for (int x = 0; x < fields.size(); x++)
		{
			qBuf.append("\n\t\t");
			if (x > 0)
				qBuf.append(", ");
			qBuf.append(fields.get(x).toString());
		}

		qBuf.append("\n");
	}

	protected void buildFrom() {
		qBuf.append("FROM ").append(getTable())
		    .append("\n");
	}

	protected void buildJoin() {
		for(int x = 0; x < joinTables.size(); x++) {
			qBuf.append(joinTables.get(x).toString())
			    .append("\n");
		}
	}

	/**
	 * Clauses without SQL are skipped; the rest are joined by whereJoin, and their params are
	 * appended to qParams in the same order. With clauses a and b and AND, the block reads WHERE,
	 * then " (a) " on one line and "\tAND\t\t (b) " on the next. If every clause is empty, no
	 * WHERE is emitted.
	 */
	protected void buildWhere()
	{
		if (wheres.size() > 0) {
			StringBuilder sbWhere = new StringBuilder();

			for(int x = 0; x < wheres.size(); x++) {
				WhereClause wc = wheres.get(x);
				if(wc.hasClauses()) {
					if(sbWhere.length() > 0) {
						sbWhere.append("\t").append(this.whereJoin);
					}
					sbWhere.append("\t\t").append(wc.getSql())
						   .append("\n");

					for (Object o: wc.getSqlParams()) {
						qParams.add(o);
					}
				}
			}

			if(sbWhere.length() > 0) {
				qBuf.append(" WHERE\n")
				    .append(sbWhere.toString());
			}
		}
	}


	/**
	 * HAVING is emitted only together with GROUP BY; a having value without groupBy is ignored.
	 */
	protected void buildGroupBy() {
		if(this.groupBy != null) {
			qBuf.append(" GROUP BY "+this.groupBy+"\n");
			if(this.having != null) {
				qBuf.append(" HAVING "+this.having+"\n");
			}
		}
	}

	protected void buildOffsetOrder() {
		if(orderBy != null) {
			this.qBuf.append("ORDER BY ").append(orderBy)
			         .append("\n");
		}

		// Only a limit, alone or with an offset, produces output. Limit 10 with offset 20 gives
		// "LIMIT 10 OFFSET 20", limit 10 alone gives "LIMIT 10", and an offset without a limit
		// emits nothing.
		if(offset != -1 || limit != -1)	{
			if(offset != -1 && limit != -1) {
				this.qBuf.append("LIMIT "+limit+" OFFSET "+offset)
				         .append("\n");
			} else if(limit != -1) {
				this.qBuf.append("LIMIT "+limit)
				         .append("\n");
			}
		}
	}

	/**
	 * Counts rows matching the table, joins and where clauses; the select list, ordering and
	 * paging are left out, so the count covers every match. Throws InvalidStateException when
	 * groupBy is set, after the SQL is built but before it runs.
	 */
	public Integer queryCount() throws SQLException, InvalidStateException
	{
		this.buildQuery();

		qBuf.append("SELECT COUNT(*) ");

		buildFrom();
		buildJoin();
		buildWhere();

		if(this.groupBy != null) {
			throw new InvalidStateException("groupBy set, queryCount not working");
		}

		String sql = qBuf.toString();
		return sqlConnection.queryInteger(sql, qParams.toArray());
	}

	/**
	 * Builds the full SELECT in clause order and returns the open ResultSet; closing it is left to
	 * the caller, as toList does with try-with-resources. On failure the SQL is printed to
	 * standard output and the exception is rethrown unchanged.
	 */
	public ResultSet queryResultSet() throws SQLException
	{
		this.buildQuery();

		buildSelect();
		buildFrom();
		buildJoin();
		buildWhere();
		buildGroupBy();
		buildOffsetOrder();

		String sql = qBuf.toString();
		try {
			return this.sqlConnection.queryResultSet(sql, qParams.toArray());
		} catch(Exception ex) {
			System.out.println("SQL: "+sql);
			throw ex;
		}
	}

	/**
	 * Runs queryResultSet and turns each row into a new instance of clazz through its public
	 * no-argument constructor, passing the row as a BaseStringMap. clazz must therefore extend
	 * BaseStringMapObject, or the cast throws ClassCastException. The ResultSet is closed on exit,
	 * even on failure.
	 */
	public List toList(Class clazz) throws SQLException,
	                                       InstantiationException,
	                                       IllegalAccessException,
	                                       IllegalArgumentException,
	                                       InvocationTargetException,
	                                       NoSuchMethodException,
	                                       SecurityException
	{
		List l = new ArrayList();
		try (ResultSet rs = queryResultSet()) {
			while(rs.next()) {
				BaseStringMap rec = SqlConnection.resultSet2StringMap(rs);

				BaseStringMapObject o = (BaseStringMapObject)clazz.getConstructor().newInstance();
				o.setBaseStringMap(rec);
				l.add(o);
			}
		}

		return l;
	}


	/**
	 * A where condition that can nest: an optional fragment of its own with params, plus
	 * sub-clauses joined by joinMethod. getSql and getSqlParams walk the tree in the same order,
	 * own fragment first and then each sub-clause, so placeholders and values stay aligned.
	 */
	public static class WhereClause
	{
		public List<WhereClause>	subClauses	= new ArrayList<WhereClause>();
		public String				joinMethod	= "AND";
		public String 				where 		= null;
		public Object[] 			params 		= null;

		public WhereClause(String where) {
			this.where = where;
		}

		public WhereClause(String where, Object[] params) {
			this.where = where;
			this.params = params;
		}


		/**
		 * Builds "field IN (?, ?)" with one placeholder for each non-null entry, skipping nulls;
		 * for example, [1, null, 3] gives "f IN (?, ?)" with params 1 and 3. Returns null for a
		 * null, empty or all-null list, which the add methods treat as adding nothing.
		 */
		public static WhereClause buildIn(String fieldName, List l)
		{
			if (l == null || l.size() == 0) {
				return null;
			}

			List<Object>	params = new ArrayList<Object>();
			StringBuilder 	marks = new StringBuilder();

			for (int x = 0; x < l.size(); x++) {
				if (l.get(x) != null)
				{
					if (marks.length() > 0) {
						marks.append(", ");
					}
					params.add(l.get(x));
					marks.append("?");
				}
			}

			if (params.size() == 0) {
				return null;
			} else {
				return new WhereClause(fieldName + " IN (" + marks.toString() + ")", params.toArray());
			}
		}


		/**
		 * Works like buildIn but emits NOT IN; null entries are dropped the same way, and a null
		 * result means nothing is added.
		 */
		public static WhereClause buildNotIn(String fieldName, List l)
		{
			if (l == null || l.size() == 0) {
				return null;
			}

			List<Object> params = new ArrayList<Object>();
			StringBuilder marks = new StringBuilder();

			for (int x = 0; x < l.size(); x++) {
				if (l.get(x) != null)
				{
					if (marks.length() > 0) {
						marks.append(", ");
					}
					params.add(l.get(x));
					marks.append("?");
				}
			}

			if (params.size() == 0) {
				return null;
			} else {
				return new WhereClause(fieldName + " NOT IN (" + marks.toString() + ")", params.toArray());
			}
		}

		public void addIn(String fieldName, List l) {
			WhereClause wc = WhereClause.buildIn(fieldName, l);
			if(wc != null) {
				subClauses.add(wc);
			}
		}

		public void addNotIn(String fieldName, List l) {
			WhereClause wc = WhereClause.buildNotIn(fieldName, l);
			if(wc != null) {
				subClauses.add(wc);
			}
		}

		public boolean hasClauses() {
			return (where != null || subClauses.size() > 0);
		}

		public void addWhere(String sql, Object... params) {
			WhereClause wc = new WhereClause(sql, params);
			subClauses.add(wc);
		}

		/**
		 * A leaf renders as " (where) ". With sub-clauses, the clause's own fragment, if any, is
		 * parenthesized and each sub-clause's SQL is joined with joinMethod, and the whole is
		 * parenthesized so its joinMethod stays inside. For example, where "a=?" with sub-clauses
		 * "b=?" and "c=?" gives " ((a=?) AND  (b=?)  AND  (c=?) ) ".
		 */
		public String getSql() {
			if (subClauses.size() > 0) {
				StringBuilder b = new StringBuilder();
				if (where != null) {
					b.append("(").append(where).append(")");
				}

				for (int x = 0; x < subClauses.size(); x++) {
					if (b.length() > 0) {
						b.append(" ").append(joinMethod).append(" ");
					}
					b.append(subClauses.get(x).getSql());
				}

				return " (" + b.toString() + ") ";
			} else {
				return " (" + where + ") ";
			}
		}


		/**
		 * Flattens params depth-first, own params first and then each sub-clause in order,
		 * matching getSql; a leaf with null params yields an empty array.
		 */
		public Object[] getSqlParams() {
			if(subClauses.size() > 0) {
				List<Object> lp = new ArrayList<Object>();
				if(this.params != null && this.params.length > 0) {
					for(Object p : this.params) {
						lp.add(p);
					}
				}

				for (int x = 0; x < subClauses.size(); x++) {
					Object[] subp = subClauses.get(x).getSqlParams();
					for (int y = 0; y < subp.length; y++) {
						lp.add(subp[y]);
					}
				}

				return lp.toArray();
			}
			
			return (this.params == null) ? new Object[]{} : this.params;
		}

	}

	/**
	 * An inner class, so toString can quote the alias with the outer builder's connection.
	 */
	public class JoinTable {
		/**
		 * Constructors without a joinType argument leave LEFT; addJoin then sets it to null, and
		 * addRightJoin sets it to RIGHT.
		 */
		public String joinType	= "LEFT";
		public String refTable	= null;
		public String onClause	= null;
		public String label 	= null;

		public JoinTable(String refTable, String onClause) {
			this.refTable = refTable;
			this.onClause = onClause;
		}

		public JoinTable(String joinType, String refTable, String onClause, String label)
		{
			this.joinType = joinType;
			this.refTable = refTable;
			this.onClause = onClause;
			this.label 	  = label;
		}

		public JoinTable(String refTable, String onClause, String label)
		{
			this.refTable = refTable;
			this.onClause = onClause;
			this.label 	  = label;
		}

		/**
		 * refTable and onClause are emitted as given, and only the alias is quoted; for example,
		 * "LEFT JOIN orders AS " followed by the start value, o and the stop value, then " ON
		 * (o.id = t.id)".
		 */
		@Override
		public String toString() {
			String s = "";

			if(this.joinType != null) {
				s += this.joinType+" ";
			}

			s += "JOIN "+this.refTable;

			if(this.label != null) {
				s += " AS "+sqlConnection.getStartVal()+this.label+sqlConnection.getStopVal();
			}

			s += " ON ("+this.onClause+")";

			return s;
		}
	}

	public interface SqlField {
	}

	public class SelectField implements SqlField {
		public String fieldRef		= null;
		public String fieldName		= null;
		public String label			= null;

		public SelectField(String fieldName) {
			this.fieldName = fieldName;
		}

		public SelectField(String fieldRef, String fieldName) {
			this.fieldRef 	= fieldRef;
			this.fieldName	= fieldName;
		}

		public SelectField(String fieldRef, String fieldName, String label) {
			this.fieldRef 	= fieldRef;
			this.fieldName	= fieldName;
			this.label 		= label;
		}

		/**
		 * Quotes each part with the connection's start and stop values: fieldRef t, fieldName id
		 * and label x give quoted t, a dot, quoted id, then AS and quoted x.
		 */
		@Override
		public String toString() {
			String s = "";

			if(this.fieldRef != null) {
				s += sqlConnection.getStartVal()+this.fieldRef+sqlConnection.getStopVal()+".";
			}

			s += sqlConnection.getStartVal()+this.fieldName+sqlConnection.getStopVal();

			if(this.label != null) {
				s += " AS "+ sqlConnection.getStartVal()+this.label+sqlConnection.getStopVal();
			}

			return s;
		}
	}

	public class FunctionField implements SqlField {
		public String function	= null;
		public String label		= null;

		public FunctionField(String function) {
			this.function = function;
		}

		public FunctionField(String function, String label) {
			this.function = function;
			this.label		= label;
		}

		/**
		 * The function text and label are appended unquoted, so the caller supplies any quoting.
		 */
		@Override
		public String toString() {
			String s = function;
			if(this.label != null) {
				s += " AS "+ this.label;
			}

			return s;
		}
	}
}
