/*
 * Keeps the application's settings in a local database file, picks a directory it can write to,
 * and recovers when the file will not open. The constructor calls load, which finds the data
 * directory, points the inherited database at settings.db there and opens it. initTables then adds
 * the tables described by a bundled XML model. Typed getters and setters wrap the inherited
 * property store for the server port, the local-only flag, the decimal separator and each window's
 * size and position, and fall back to defaults when a value is missing or out of range. getDataDir
 * reads a flag from the WebdataObjectContainer singleton.
 */
package com.galnelor.ds2webdata.helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import javafx.stage.Stage;
import javafx.stage.Window;

import belnorix.app.DbAppConfig;
import belnorix.db.model.DatabaseModel;
import belnorix.util.AppLogger;
import belnorix.util.ProcUtil;

public class WebdataAppConfig extends DbAppConfig {
  
  public WebdataAppConfig() {
    load();
  }

  @Override
  public String getAppName() {
    return "ds2webdata";
  }

  /**
   * Returns the absolute settings directory, or null if none exists or can be created. When the
   * "licensecheck" property is false, a "settings" folder next to the packaged launcher is tried
   * first. Otherwise, or if that folder cannot be made, a ".ds2webdata" folder in the user's home
   * is used.
   */
  public static String getDataDir() {
    // look for a settings dir next to the packaged app, fall back to the user home
    if (!WebdataObjectContainer.getInstance().getPropertyBool("licensecheck")) {
      if (ProcUtil.isWindows()) {
        String appPath = System.getProperty("jpackage.app-path");
        if (appPath != null) {
          // Cuts off the executable's file name, so X\app\ds2webdata.exe becomes X\app, and the
          // settings folder sits beside it.
          appPath = appPath.substring(0, appPath.lastIndexOf(File.separator));
          appPath = appPath + File.separator + "settings";
          File f = new File(appPath);
          // mkdir creates only this last folder; the exists check after it catches a failed mkdir
          // and lets control fall through to the home-directory fallback.
          if (!f.exists()) {
            f.mkdir();
          }
          if (f.exists()) {
            return f.getAbsolutePath();
          }
        }
      } else if (ProcUtil.isLinux()) {
        String appPath = System.getProperty("jpackage.app-path");
        if (appPath != null) {
          // The path is cut twice, so /opt/app/bin/ds2webdata becomes /opt/app and settings sit
          // one level above the launcher's folder.
          appPath = appPath.substring(0, appPath.lastIndexOf(File.separator));
          appPath = appPath.substring(0, appPath.lastIndexOf(File.separator));
          appPath = appPath + File.separator + "settings";
          File f = new File(appPath);
          if (!f.exists()) {
            f.mkdir();
          }
          if (f.exists()) {
            return f.getAbsolutePath();
          }
        }

      }
    }
    
    // getAbsolutePath drops the trailing separator, so callers get a path without one and append
    // "/settings.db" themselves.
    String dataDir = System.getProperty("user.home") + File.separator + ".ds2webdata" + File.separator; 
    
    File f = new File(dataDir);
    if (!f.exists()) {
      f.mkdir();
    } 
    if (f.exists()) {
      return f.getAbsolutePath();
    } 
    return null;
  }

  @Override
  public void initTables() throws Exception {
    super.initTables();
    DatabaseModel dm = new DatabaseModel();
    // try-with-resources closes the model stream once it is loaded; the inherited tables are set
    // up first, before the application model is applied.
    try (InputStream is = getResourceAsInput("/com/galnelor/ds2webdata/conf/ds2webdata-config-model.xml")) {
      dm.loadModel(is);
      connection.initModel(dm);
    }
  }

  /**
   * Does nothing when no data directory exists. If open fails, an existing settings.db is renamed
   * with a millisecond suffix and open is tried once more, so the retry runs without the old file,
   * which is kept. Both exceptions are only printed, never rethrown.
   */
  public void load() {
    String d = getDataDir();
    if (d == null) {
      return;
    }

    setDatabaseFile(d + "/settings.db");
    try {
      open();
    } catch (Exception e) {
      // rename db, backup
      File f = new File(d + "/settings.db");
      if (f.exists()) {
        AppLogger.error("Error: Failed opening settings.db, renaming & retry");
        f.renameTo(new File(d + "/settings.db-" + System.currentTimeMillis()));
      }
      
      // retry opening after the old file was moved away
      try {
        open();
      } catch (Exception e1) {
        e1.printStackTrace();
      }
      e.printStackTrace();
    }
  }

  public void save() {
  }

  public void setServerPort(Integer p) throws SQLException, IOException {
    setProperty("serverPort", p);
  }
  
  public Integer getServerPort() {
    Integer p = null;
    try {
      p = getPropertyInt("serverPort");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    // Any read failure, or a value that was never stored, gives the default port 49380.
    if (p == null) {
      p = 49380;
    }
    
    return p;
  }
  
  public Boolean serverLocalOnly() throws SQLException, IOException {
    // Returns true when the property has never been stored.
    return getPropertyBoolean("serverLocalOnly", true);
  }
  
  public void setServerLocalOnly(Boolean bln) throws SQLException, IOException {
    setProperty("serverLocalOnly", bln);
  }

  public String decimalSeparator() throws SQLException {
    String ds = getProperty("decimalSeparator");
    // Only "," and "." are accepted; null, empty or any other stored string yields ".".
    if (!",".equals(ds) && !".".equals(ds)) {
      return ".";
    }
    return ds;
  }

  public void setDecimalSeparator(String ds) throws SQLException, IOException {
    setProperty("decimalSeparator", ds);
  }

  public void restoreWindowDimensions(String name, Window window) {
    try {
      Double w = getPropertyDouble("win_" + name + "-width");
      Double h = getPropertyDouble("win_" + name + "-height");

      // A saved size under 100 is ignored, so a tiny value leaves the window at its current size.
      if ((w != null) && (w >= 100)) {
        window.setWidth(w);
      }

      if ((h != null) && (h >= 100)) {
        window.setHeight(h);
      }

      Double x = getPropertyDouble("win_" + name + "-x");
      Double y = getPropertyDouble("win_" + name + "-y");

      // Position is applied only when both coordinates were saved, and each only when strictly
      // between 0 and 2000; for example x=2500, y=300 leaves x unchanged but still sets y.
      if ((x != null) && (y != null)) {
        if ((x > 0) && (x < 2000)) {
          window.setX(x);
        }

        if ((y > 0) && (y < 2000)) {
          window.setY(y);
        }
      }
      AppLogger.log("Restoring..: " + name + "\t" + w + "/" + h);

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void saveWindowDimensions(String name, Window window) {
    try {
      // A maximized stage is skipped so its full-screen size does not overwrite the last normal
      // size and position.
      if (window instanceof Stage s && s.isMaximized()) {
        return;
      }

      setProperty("win_" + name + "-width", window.getWidth());
      setProperty("win_" + name + "-height", window.getHeight());
      setProperty("win_" + name + "-x", window.getX());
      setProperty("win_" + name + "-y", window.getY());
      AppLogger.log("Saving..: " + name + ": " + window.getWidth() + " - " + window.getHeight());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public Integer getAppVersion() {
    return 20250327;
  }

  
}
