/*
 * Wraps one datasource's connection settings in a BaseStringMap under snake_case keys, with typed
 * getters and setters over it. An SSH tunnel is linked only by its id, and hasSshTunnel reports
 * whether that id is set. validate reports a blank name, and toString returns the name.
 */
package com.galnelor.ds2webdata.model;

import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.model.validator.ErrorMessage;

public class DatasourceEntry implements BaseStringMapObject {

  /**
   * The map is the only state. The map constructor and setBaseStringMap replace it by reference,
   * so every getter reads whichever map was given last.
   */
  protected BaseStringMap bsm = new BaseStringMap(); 
  
  public DatasourceEntry() {}
  
  public DatasourceEntry(BaseStringMap bsm) {
    this.bsm = bsm;
  }

  public Integer getId() {
    return bsm.getPropertyInt("datasource_entry_id");
  }
  
  public void setId(Integer id) {
    bsm.setProperty("datasource_entry_id", id);
  }
  
  public String getDatasourceName() {
    return bsm.getProperty("datasource_name");
  }
  
  /**
   * Null becomes "" and whitespace is trimmed, so "  Prod  " is stored as "Prod" and the name is
   * never null after this setter.
   */
  public void setDatasourceName(String n) {
    if (n == null) {
      n = "";
    }
    
    n = n.trim();
    
    bsm.setProperty("datasource_name", n);
  }
  
  
  public String getDatasourceType() {
    return bsm.getProperty("datasource_type");
  }
  
  public void setDatasourceType(String p) {
    bsm.setProperty("datasource_type", p);
  }
  
  public boolean hasSshTunnel() {
    return (getSshTunnelEntryId() != null);
  } 
  
  public Integer getSshTunnelEntryId() {
    return bsm.getPropertyInt("ssh_tunnel_entry_id");
  }
  
  public void setSshTunnelEntryId(Integer p) {
    bsm.setProperty("ssh_tunnel_entry_id", p);
  }

  /**
   * Returns null when the flag was never set; callers unboxing it must handle that.
   */
  public Boolean getIntegratedSecurity() {
    return bsm.getPropertyBool("integrated_security");
  }
  
  public void setIntegratedSecurity(Boolean b) {
    bsm.setProperty("integrated_security", b);
  }
  
  public String getPath() {
    return bsm.getProperty("path");
  }
  
  public void setPath(String p) {
    bsm.setProperty("path", p);
  }

  public String getUsername() {
    return bsm.getProperty("username");
  }
  
  public void setUsername(String p) {
    bsm.setProperty("username", p);
  }

  public String getPassword() {
    return bsm.getProperty("password");
  }
  
  public void setPassword(String p) {
    bsm.setProperty("password", p);
  }
 
  public String getHost() {
    return bsm.getProperty("host");
  }
  
  public void setHost(String p) {
    bsm.setProperty("host", p);
  }

  public String getDatabaseName() {
    return bsm.getProperty("database_name");
  }
  
  public void setDatabaseName(String p) {
    bsm.setProperty("database_name", p);
  }

  @Override
  public BaseStringMap getBaseStringMap() {
    return bsm;
  }

  @Override
  public void setBaseStringMap(BaseStringMap bsm) {
    this.bsm = bsm; 
  }

  public List<ErrorMessage> validate() {
    List<ErrorMessage> l = new ArrayList<>();
    // Catches names that are null or whitespace-only, which can still occur when the map was
    // supplied directly rather than through setDatasourceName.
    if (getDatasourceName() == null || getDatasourceName().trim().length() == 0) {
      l.add(new ErrorMessage("No description"));
    }
    
    return l;
  }
  
  @Override
  public String toString() {
    // Returns null when no name is set.
    return getDatasourceName();
  }

}
