package com.galnelor.ds2webdata.model;

/**
 * A database type offered in the datasource settings: the code stored with the datasource and the
 * label shown. Types are equal when their codes are, so a stored code selects its entry.
 */
public class MyDbType {
  protected String code;
  protected String label;

  public MyDbType(String code, String label) {
    this.code = code;
    this.label = label;
  }

  public String getCode() {
    return code;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof MyDbType t && code != null && code.equals(t.code);
  }

  @Override
  public int hashCode() {
    return code == null ? 0 : code.hashCode();
  }

  @Override
  public String toString() {
    return label;
  }
}
