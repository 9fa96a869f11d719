/*
 * Serves an HTML page that lists each endpoint the datasource service reads, as a link to its path
 * labelled with its name. The heading goes out first, then one item per endpoint, then the closing
 * tags; a failure while reading endpoints ends the request as a ServletException.
 */
package com.galnelor.ds2webdata.web;

import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.ds2webdata.model.DseEndpoint;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import belnorix.util.StringUtil;

/**
 * Home page: lists the endpoints with links to their exports
 */
public class HomeController extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * GET
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/html; charset=UTF-8");
		PrintWriter pw = resp.getWriter();
		pw.println("<html><body><h1>Db To Sheets</h1><ul>");
		try {
			for (DseEndpoint ep : WebdataObjectContainer.getInstance().getDatasourceService().readEndpoints()) {
				// Path and name both go through escapeHtml, so a quote or angle bracket cannot
				// break the href attribute or the markup.
				String path = StringUtil.escapeHtml(ep.getEndpointPath());
				pw.println("<li><a href=\"" + path + "\">" + StringUtil.escapeHtml(ep.getEndpointName()) + "</a></li>");
			}
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
		pw.println("</ul></body></html>");
	}
}
