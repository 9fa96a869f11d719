package com.galnelor.ds2webdata.model;

import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.model.validator.ErrorMessage;
import belnorix.util.NumberUtil;

public class SshTunnelEntry implements BaseStringMapObject {

  protected BaseStringMap bsm = new BaseStringMap(); 
  
  /**
   * Passing -1 creates an entry that isNew treats as unsaved.
   */
  public SshTunnelEntry(Integer id) {
    setId(id);
  }
  
  public SshTunnelEntry() {
    
  }
  
  public SshTunnelEntry(BaseStringMap bsm) {
    this.bsm = bsm;
  }


  public boolean isNew() {
    Integer i = bsm.getPropertyInt("ssh_tunnel_entry_id");
    if (i == null || i == -1) {
      return true;
    }
    return false;
  }
  
  public Integer getId() {
    return bsm.getPropertyInt("ssh_tunnel_entry_id");
  }
  
  public void setId(Integer id) {
    bsm.setProperty("ssh_tunnel_entry_id", id);
  }
  
  public String getTunnelName() {
    return bsm.getProperty("tunnel_name");
  }
  
  public void setTunnelName(String tunnelName) {
    if (tunnelName == null) {
      tunnelName = "";
    }
    
    tunnelName = tunnelName.trim();
    bsm.setProperty("tunnel_name", tunnelName);
    
    
  } 
  
  public String getSshHost() {
    return bsm.getProperty("ssh_host");
  }

  public void setSshHost(String sshHost) {
    bsm.setProperty("ssh_host", sshHost);
  }

  /**
   * The default of 22 is applied only on read; the map itself keeps null.
   */
  public Integer getSshPort() {
    Integer i = bsm.getPropertyInt("ssh_host_port");
    if (i == null) {
      i = 22;
    }
    return i;
  }
  
  public void setSshPort(Integer sshPort) {
    bsm.setProperty("ssh_host_port", sshPort);
  }
  
  
  public String getSshUsername() {
    return bsm.getProperty("ssh_username");
  }

  public void setSshUsername(String sshUsername) {
    if (sshUsername == null) {
      sshUsername = "";
    }
    
    sshUsername = sshUsername.trim();
    bsm.setProperty("ssh_username", sshUsername);
  }

  public String getSshPassword() {
    return bsm.getProperty("ssh_password");
  }
  
  /**
   * Null becomes "", but unlike the name and username the password is not trimmed, so leading and
   * trailing spaces are kept.
   */
  public void setSshPassword(String sshPassword) {
    if (sshPassword == null) {
      sshPassword = "";
    }
    
    bsm.setProperty("ssh_password", sshPassword);
  }
  
  public String getRemoteIp() {
    return bsm.getProperty("remote_ip");
  }
  
  public void setRemoteIp(String remoteIp) {
    if (remoteIp == null || remoteIp.trim().length() == 0) {
      remoteIp = "127.0.0.1";
    }
    
    bsm.setProperty("remote_ip", remoteIp.trim());
  }
  
  public Integer getRemotePort() {
    return bsm.getPropertyInt("remote_port");
  }
  
  public void setRemotePort(Integer remotePort) {
    if (remotePort == null) {
      remotePort = 3306;
    }
    
    bsm.setProperty("remote_port", remotePort);
  }
  /**
   * Tries remotePort first, then defaultVal, so ("x", "5432") stores 5432; if both fail, the
   * Integer overload stores 3306.
   */
  public void setRemotePort(String remotePort, String defaultVal) {
    Integer p = NumberUtil.tryParseInt(remotePort);
    if (p == null) {
      p = NumberUtil.tryParseInt(defaultVal);
    }
    setRemotePort(p);
  }
  
  
  public Integer getLocalPort() {
    return bsm.getPropertyInt("local_port");
  }
  
  public void setLocalPort(Integer localPort) {
    bsm.setProperty("local_port", localPort);
  }
  /**
   * Same fallback as the remote port, but if both strings fail to parse it stores null, because
   * setLocalPort(Integer) has no default.
   */
  public void setLocalPort(String localPort, String defaultVal) {
    Integer p = NumberUtil.tryParseInt(localPort);
    if (p == null) {
      p = NumberUtil.tryParseInt(defaultVal);
    }
    setLocalPort(p);
  }
  
  /**
   * Splits at the first colon, so "gateway:2222" gives host "gateway" and port 2222; without a
   * colon the trimmed input is the host and the port is 22. The host before a colon is not
   * trimmed, and an unparsable port such as "gateway:" stores null, which getSshPort reads back as
   * 22.
   */
  public void setSshHostPort(String p) {
    String host = null;
    Integer port = 22;
    if (p.indexOf(':') != -1) {
      host = p.substring(0, p.indexOf(':'));
      port = NumberUtil.tryParseInt(p.substring(p.indexOf(':') + 1));
    } else {
      host = p.trim();
    }
    
    setSshHost(host);
    setSshPort(port);
  }
  
  
  public Integer getTimestamp() {
    return bsm.getPropertyInt("timestamp");
  }
  
  public void setTimestamp(Integer p) {
    bsm.setProperty("timestamp", p);
  }

  
  public List<ErrorMessage> validate() {
    List<ErrorMessage> l = new ArrayList<>();
    if (getTunnelName() == null || getTunnelName().trim().length() == 0) {
      l.add(new ErrorMessage("No tunnel name"));
    }
    
    if (getSshHost() == null || getSshHost().trim().length() == 0) {
      l.add(new ErrorMessage("No ssh host"));
    }
    
    return l;
  }
  
  @Override
  public boolean equals(Object obj) {
    // Entries whose ids are both non-null and equal are equal; in every other case the identity
    // comparison inherited from Object decides.
    if (obj instanceof SshTunnelEntry) {
      SshTunnelEntry e2 = (SshTunnelEntry)obj;
      Integer id1 = getId();
      Integer id2 = e2.getId();
      if (id1 != null && id2 != null) {
        return id1.equals(id2);
      }
    }
    return super.equals(obj);
  }
  
  @Override
  public String toString() {
    return getTunnelName();
  }
  
  
  /**
   * Prints host "localhost" and port 888, as a manual check of setSshHostPort.
   */
  public static void main(String[] args) {
    SshTunnelEntry e = new SshTunnelEntry();
    e.setSshHostPort("localhost:888");
    System.out.println("Test: " + e.getSshHost());
    System.out.println("Test: " + e.getSshPort());
    
  }

  @Override
  public BaseStringMap getBaseStringMap() {
    return bsm;
  }

  @Override
  public void setBaseStringMap(BaseStringMap bsm) {
    
    this.bsm = bsm; 
    
  }
}
