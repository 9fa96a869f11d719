package com.galnelor.gui.controller;

/**
 * Base class for Controllers
 */
public class BaseController {

	public static Boolean isDevelopment = false;

}
