/*
 * Serves an export endpoint by running its stored SQL query and writing the rows as an HTML table.
 * doGet takes the endpoint name from the request path, loads the endpoint and its datasource
 * through the shared DatasourceService, checks the datasource type and hands off to handleDb.
 * handleDb opens an SSH tunnel when one is configured and registers a WebrequestTask while the
 * query runs. It streams each row, then removes the task and disconnects in a finally block.
 */
package com.galnelor.ds2webdata.web;

import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.ds2webdata.model.DatasourceEntry;
import com.galnelor.ds2webdata.model.DseEndpoint;
import com.galnelor.ds2webdata.service.DatasourceService;
import com.galnelor.ds2webdata.task.DbQueryTask;
import com.galnelor.ds2webdata.task.TaskContainer;
import com.galnelor.ds2webdata.task.WebrequestTask;
import com.jcraft.jsch.JSchException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import belnorix.exception.ContainerException;
import belnorix.exception.InvalidStateException;
import belnorix.util.AppLogger;
import belnorix.util.StringUtil;

/**
 * Handles the actual query exports
 */
public class DseExportController extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared singleton holding the services, configuration and task container used by every
	 * request.
	 */
	protected WebdataObjectContainer objectContainer;
	
	/**
	 * Constructor
	 */
	public DseExportController(){
		objectContainer = WebdataObjectContainer.getInstance();
	}
	

	/**
	 * GET
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// While this system property is "true", only a fixed notice is written and no query runs.
		if("true".equals(System.getProperty("ds2webdata_license_expired"))){
			PrintWriter writer = resp.getWriter();
			writer.println("Trial expired. See www.product-vendor.example for more information");
			return;
		}

		String uri = req.getRequestURI();
		// Removes every "/export/" occurrence, so "/export/sales" yields "sales".
		String endpointName = uri.replace("/export/", "");

		try {
			DatasourceService datasourceService = objectContainer.getDatasourceService();
			DseEndpoint endpoint = datasourceService.readByEndpointName(endpointName);
			if(endpoint==null) throw new InvalidStateException("Endpoint not found");

			DatasourceEntry de = datasourceService.readDatasource(endpoint.getDatasourceEntryId());
			String datasourceType = de.getDatasourceType();
			// Only these four relational types reach handleDb; anything else is rejected before a
			// connection is opened.
			if(!"mysql".equals(datasourceType) && !"mssql".equals(datasourceType) && !"postgres".equals(datasourceType) && !"sqlite".equals(datasourceType)) throw new InvalidStateException("Datasource type not supported");

			handleDb(resp, de, endpoint);
		} catch (Exception ex) {
			// Every failure, including a missing endpoint, reaches the caller wrapped in a
			// ServletException.
			throw new ServletException(ex);
		}
	}
	
	
	/**
	 * Handle a relational database datasource
	 */
	protected void handleDb(HttpServletResponse resp, DatasourceEntry de, DseEndpoint endpoint) throws InvalidStateException, SQLException, ContainerException, JSchException, IOException {
        // The tunnel has to be up before DbQueryTask connects, since the connection may go through
        // it.
        if(de.hasSshTunnel()){
            TaskContainer tc = objectContainer.getTaskContainer();
            tc.startSshTunnel(de.getSshTunnelEntryId());
        }

		PrintWriter pw = resp.getWriter();

        // Separator from app config; only "," or "." changes numeric output below.
        String decimalSep = objectContainer.getAppConfig().decimalSeparator();

        WebrequestTask t = null;
        DbQueryTask qt = null;
        try{
    		qt = new DbQueryTask(de);
        	t =  new WebrequestTask("/export/" +  endpoint.getEndpointName(), qt);
            // Registered before the query starts so stopping the task from the task list can
            // cancel a long-running query.
            objectContainer.getTaskContainer().addTask(t);
            ResultSet rs = qt.query(endpoint.getQuery() );

            ResultSetMetaData md = rs.getMetaData();
            int colCount = md.getColumnCount();

            pw.println("<table>");
            pw.println("  <thead>");
            pw.println("    <tr>");
                // JDBC columns are 1-based, hence x+1; header names are HTML-escaped like every
                // cell.
                for(int x=0; x<colCount; x++) pw.println("<th>" + StringUtil.escapeHtml(md.getColumnName(x+1)) + "</th>");
            pw.println("    </tr>");
            pw.println("  </thead>");
            pw.println("  <tbody>");
            while(rs.next()){
                pw.println("    <tr>");
                for(int x=0; x<colCount; x++){
                	Object o = null;
                	try{
                		o = rs.getObject(x+1);
                	}catch(Exception ex){
                		String tbl = rs.getMetaData().getTableName(x+1);
                		String colname = md.getColumnName(x+1);
                		AppLogger.error("Error fetching column data \"" + tbl + "." + colname + "\"", ex);
                	}
                    if(o==null) pw.println("<td>null</td>");
                    else if((o instanceof Double) || (o instanceof Float) || (o instanceof BigDecimal)){
                        String s = o.toString();
                        if(",".equals(decimalSep)){
                            s = s.replace('.', ',');
                        }else if(".".equals(decimalSep)){
                            s = s.replace(',', '.');
                        }
                        pw.println("<td>" + StringUtil.escapeHtml(s) + "</td>");
                    }else pw.println("<td>" + StringUtil.escapeHtml(o.toString()) + "</td>");
                }
                pw.println("    </tr>");
            }
            pw.println("  </tbody>");
            pw.println("</table>");
            rs.close();
        }finally{
            // Runs on success and on error, so the task leaves the list and the connection closes
            // even if writing fails midway.
            if(t!=null) objectContainer.getTaskContainer().removeTask(t);
            if(qt.getConnection()!=null) qt.disconnect();
        }
	}

}
