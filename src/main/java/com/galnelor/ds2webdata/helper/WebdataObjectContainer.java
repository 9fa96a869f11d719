/*
 * Turns the core object container into a lazily created, process-wide singleton with typed
 * accessors that fetch beans by name and cast them to this application's types. Each accessor
 * passes on the ContainerException from getBean, and a bean registered under that name with
 * another type causes a ClassCastException.
 */
package com.galnelor.ds2webdata.helper;

import com.galnelor.ds2webdata.MainWindow;
import com.galnelor.ds2webdata.service.DatasourceService;
import com.galnelor.ds2webdata.task.TaskContainer;

import belnorix.container.ObjectContainer;
import belnorix.exception.ContainerException;

public class WebdataObjectContainer extends ObjectContainer {
  
  protected static WebdataObjectContainer instance = null;
  
  public WebdataObjectContainer() {
    super();
  }
  
  public Boolean licenseCheck() {
    return getPropertyBool("licensecheck");
  }
  
  public WebdataAppConfig getAppConfig() throws ContainerException {
    return (WebdataAppConfig)getBean("appConfig");
  }
  
  
  public MainWindow getMainWindow() throws ContainerException {
    return (MainWindow)getBean("mainWindow");
  }
  
  public DatasourceService getDatasourceService() throws ContainerException {
    return (DatasourceService)getBean("datasourceService");
  }
  public TaskContainer getTaskContainer() throws ContainerException {
    return (TaskContainer)getBean("taskContainer");
  }

  /**
   * The first call creates the instance; every later call returns that same object.
   */
  public static WebdataObjectContainer getInstance() {
    if (instance == null) {
      instance = new WebdataObjectContainer();
    }
    
    return instance;
  }
  

}
