/*
 * Holds one page of rows mapped to BaseStringMapObject instances, together with the paging values
 * and a row count, for building a web response. fill reads start and pageSize from an options map,
 * skips start rows of the ResultSet, maps up to pageSize following rows through a no-argument
 * constructor, then moves to the end of the set to read the row count. build wraps construction
 * and fill, and buildWebresponse copies the state into a map.
 */
package belnorix.db.common;

import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.exception.UnsupportedException;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.NumberUtil;

public class QueryResult <T>
{
    protected List<T>       objects;
    /**
     * start is the number of rows skipped before the page; a null pageSize means the page has no
     * limit.
     */
    protected Integer       start 		= 0;
    protected Integer       rowCount 	= null;
    protected Integer       pageSize 	= null;

    public List<T> getObjects() {
        return objects;
    }

    public void setObjects(List<T> objects) {
        this.objects = objects;
    }


    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    public void setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }




    /**
     * Reads start, pageSize and limit by casting them to Integer, applying limit last so it wins
     * over pageSize; a value of another type throws ClassCastException. The delegate receives null
     * options, so these settings stand.
     */
    public void fill(Map<String, Object> opts, Class clazz, ResultSet rs) throws SQLException
    {
        if(opts.containsKey("start")) {
            this.setStart((Integer)opts.get("start"));
        }

        if(opts.containsKey("pageSize")) {
            this.setPageSize((Integer)opts.get("pageSize"));
        }

        if(opts.containsKey("limit")) {
            this.setPageSize((Integer)opts.get("limit"));
        }

        this.fill(clazz, rs, null);
    }


    public void fill(Class clazz, ResultSet rs) throws SQLException {
        this.fill(clazz, rs, null);
    }

    /**
     * Options here are parsed leniently with NumberUtil.tryParseInt, and pageSize is read after
     * limit, so pageSize wins when both are given.
     */
    public void fill(Class clazz, ResultSet rs, Map<String, Object> opts) throws SQLException
    {
        if(opts != null && opts.containsKey("start")) {
            this.start = NumberUtil.tryParseInt(opts.get("start"), 0);
        }

        if(opts != null && opts.containsKey("limit")) {
            this.pageSize = NumberUtil.tryParseInt(opts.get("limit"), null);
        }

        if(opts != null && opts.containsKey("pageSize")) {
            this.pageSize = NumberUtil.tryParseInt(opts.get("pageSize"), null);
        }



        // Rows a forward-only set has been read through, since its getRow may be 0 past the end
        int rows = 0;

        // Seek to start of resultset
        if(this.start != null && this.start > 0) {
            // A forward-only set can't jump, so start rows are read and discarded; otherwise
            // absolute(start) lands on row start. Either way the loop's first next() reads row
            // start+1, so start 20 makes row 21 the first object.
            if(rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
                for(int x = 0; x < this.start; x++) {
                    if(!rs.next()) {
                        break;
                    }
                    rows++;
                }
            } else {
                rs.absolute(this.start);
            }
        }

        Constructor genericConstr;

        // A class without a public no-argument constructor fails here with a RuntimeException
        // wrapping the reflection error.
        try {
            genericConstr = clazz.getConstructor();
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        this.objects = new ArrayList<T>();

        Object o;
        // The page check comes first, so no row after the page is consumed here.
        for(int x = 0; (this.pageSize == null || x < this.pageSize) && rs.next(); x++) {
            BaseStringMap bsm = SqlConnection.resultSet2StringMap(rs);

            try {
                o = genericConstr.newInstance();
                // An instance that isn't a BaseStringMapObject raises UnsupportedException, which
                // is rethrown wrapped in a RuntimeException.
                if(o instanceof BaseStringMapObject) {
                    ((BaseStringMapObject)o).setBaseStringMap(bsm);
                } else {
                    throw new UnsupportedException("Unable to set BaseStringMap");
                }
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }

            objects.add((T)o);
        }

        // A forward-only set is counted through to its end; for a scrollable set, last() sits on
        // the final row, so getRow gives the total number of rows.
        if(rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
            rows += objects.size();
            while(rs.next()) {
                rows++;
            }
            this.rowCount = rows;
        } else {
            rs.last();
            this.rowCount  = rs.getRow();
        }
    }

    /**
     * Returns a raw QueryResult; the options map goes through the cast-based fill.
     */
    public static QueryResult build(Class clazz, Map<String, Object> opts, ResultSet rs) throws SQLException
    {
        QueryResult q = new QueryResult<>();
        q.fill(opts, clazz, rs);
        return q;
    }


    /**
     * success is always true, and objects stays null if fill never ran.
     */
    public Map<String,Object> buildWebresponse() {
        Map<String,Object> result = new HashMap<String,Object>();
        result.put("success", true);
        result.put("objects", this.getObjects());
        result.put("start",   this.getStart());
        result.put("pageSize", this.getPageSize());
        result.put("rowCount", this.getRowCount());

        return result;
    }
}
