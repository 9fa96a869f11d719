/*
 * Answers the core library's resource requests by passing each path to
 * WebdataAppConfig.getResourceAsInput.
 */
package com.galnelor.ds2webdata.helper;

import java.io.InputStream;

import belnorix.model.ResourceLoader;

public class MyResourceLoader implements ResourceLoader {
  
  @Override
  public InputStream getResource(String path) {
    return WebdataAppConfig.getResourceAsInput(path);
  }

}
