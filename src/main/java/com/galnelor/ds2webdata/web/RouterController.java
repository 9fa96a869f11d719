/*
 * Dispatches every GET and POST request by its exact request URI. The root goes to HomeController,
 * favicon requests get a 404 with a short text, and any path starting with "/export/" goes to a
 * new DseExportController. Other paths, and any exception thrown while handling a request, are
 * logged and reported to the client as an error message in the response body.
 */
package com.galnelor.ds2webdata.web;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import belnorix.exception.InvalidStateException;
import belnorix.util.AppLogger;

/**
 * Webaccess router
 */
public class RouterController extends HttpServlet {
	private static final long serialVersionUID = 1L;
	

	/**
	 * Init
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		config.getServletContext().getRealPath(".");
	}
	
	
	/**
	 * GET
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String uri = req.getRequestURI();

		try{
			// Exact string matches, so "/index" or a query-only variation of the root does not
			// match here.
			if("/".equals(uri)){
				HomeController hc = new HomeController();
				hc.doGet(req, resp);
			}else if("/favicon.ico".equals(uri)){
				resp.setStatus(404);
				PrintWriter pw = resp.getWriter();
				pw.println("No favicon here");
			}else if(uri.startsWith("/export/")){
				// A new controller per request; it fetches the shared object container itself.
				DseExportController dec = new DseExportController();
				dec.doGet(req, resp);
			}else {
				throw new InvalidStateException("Unknown page requested..");
			}
		}catch(Exception ex){
			AppLogger.error("Page request error", ex);
			PrintWriter pw = resp.getWriter();
			pw.println("An error has occured: " + ex.getMessage());
		}
	}
	
	
	/**
	 * POST
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST is treated exactly like GET.
		doGet(req, resp);
	}

}
