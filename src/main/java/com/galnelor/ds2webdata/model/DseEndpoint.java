/*
 * Describes an export endpoint: a named query tied to a datasource entry, kept in a string map,
 * plus a separate key-to-value map of DseEndpointProperty records. The name forms the path
 * /export/<name>. getEndpointUrl builds the full address from the app config's port and local-only
 * flag, using NetworkHelper's public IP when the server is not local-only. validate checks that
 * the name is not blank and, through DatasourceService, that no other endpoint uses it.
 */
package com.galnelor.ds2webdata.model;

import com.galnelor.ds2webdata.helper.NetworkHelper;
import com.galnelor.ds2webdata.helper.WebdataAppConfig;
import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.ds2webdata.service.DatasourceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.model.validator.ErrorMessage;
import belnorix.util.NumberUtil;

public class DseEndpoint implements BaseStringMapObject {

  protected BaseStringMap bsm = new BaseStringMap(); 
  /**
   * Keyed by propKey and held apart from bsm, so setBaseStringMap leaves these properties
   * untouched.
   */
  protected Map<String, DseEndpointProperty> props = new HashMap<>();
  
  public DseEndpoint() {
    
  }
  
  public DseEndpoint(BaseStringMap bsm) {
    this.bsm = bsm;
  }
  
  public Integer getId() {
    return bsm.getPropertyInt("dse_endpoint_id");
  }
  
  public void setId(Integer p) {
    bsm.setProperty("dse_endpoint_id", p);
  }

  public Integer getDatasourceEntryId() {
    return bsm.getPropertyInt("datasource_entry_id");
  }
  
  public void setDatasourceEntryId(Integer p) {
    bsm.setProperty("datasource_entry_id", p);
  }

  public String getEndpointName() {
    return bsm.getProperty("endpoint_name");
  }
  
  public void setEndpointName(String p) {
    bsm.setProperty("endpoint_name", p);
  }
  
  public String getQuery() {
    return bsm.getProperty("query");
  }

  public void setQuery(String p) {
    bsm.setProperty("query", p);
  }
  
  public String getEndpointPath() {
    return "/export/" + getEndpointName();
  }
  
  public String getEndpointUrl() {
    try {
      WebdataAppConfig appConfig = WebdataObjectContainer.getInstance().getAppConfig();
      String hostname = "127.0.0.1";
      if (!appConfig.serverLocalOnly()) {
        hostname = NetworkHelper.publicIp();
        if (hostname == null) {
          hostname = "127.0.0.1";
        }
      }
      
      return "http://" + hostname + ":" + appConfig.getServerPort() + getEndpointPath();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    
    return getEndpointPath();
  }
  
  
  /**
   * Returns defaultVal when the key is absent or its value does not parse as an integer, so "abc"
   * gives the default.
   */
  public Integer getPropertyInt(String k, Integer defaultVal) {
    String v = getProperty(k);
    Integer r = NumberUtil.tryParseInt(v);
    if (r != null) {
      return r;
    }
    
    return defaultVal;
  }
  
  /**
   * A missing key and a key stored with a null value both return null.
   */
  public String getProperty(String k) {
    if (props.containsKey(k)) {
      return props.get(k).propVal;
    }
    
    return null;
  }
  
  public void setProperty(String k, Integer v) {
    setProperty(k, (v != null) ? v.toString(): null);
  }
  
  /**
   * An existing record is updated in place and keeps its dseEndpointPropertyId; only new keys get
   * a fresh record, with that id unset.
   */
  public void setProperty(String k, String v) {
    if (props.containsKey(k)) {
      props.get(k).propVal = v;
    } else {
      DseEndpointProperty p = new DseEndpointProperty();
      p.propKey = k;
      p.propVal = v;
      props.put(k, p);
    }
  }
  
  /**
   * Returns a new list, so adding or removing entries does not change the map, though the records
   * themselves are shared; order follows the HashMap, not insertion.
   */
  public List<DseEndpointProperty> getPropertyList() {
    return new ArrayList<>(props.values());
  }

  @Override
  public BaseStringMap getBaseStringMap() {
    return bsm;
  }

  @Override
  public void setBaseStringMap(BaseStringMap bsm) {
    this.bsm = bsm;
  }
  
  
  /**
   * Plain mutable record whose fields setProperty writes directly.
   */
  public static class DseEndpointProperty {
    public Integer dseEndpointPropertyId;
    public String propKey = null;
    public String propVal = null;
    
  }
  

  public List<ErrorMessage> validate() {
    List<ErrorMessage> errs = new ArrayList<>();
    
    String en = getEndpointName();
    if (en == null) {
      en = "";
    }
    en = en.trim();
    if (en.length() == 0) {
      errs.add(new ErrorMessage("endpointName", "Endpoint name empty"));
    } else {
      try {
        DatasourceService ds = WebdataObjectContainer.getInstance().getDatasourceService();
        // The lookup uses the trimmed name, so " sales " and "sales" collide.
        DseEndpoint ep2 = ds.readByEndpointName(en);
        // A match counts as a duplicate only when its id differs, so saving an endpoint again
        // under its own name passes.
        if ((ep2 != null) && (!ep2.getId().equals(getId()))) {
          errs.add(new ErrorMessage("endpointName", "Endpoint name already in use"));
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        errs.add(new ErrorMessage("endpointName", "Error checking duplicate endpoint name: " + ex.getMessage()));
      }
    }
    
    return errs;
  }
}
