/*
 * Entry point: the constructor fills the shared object container from the beans.xml resource, then
 * startGui takes the main window from that container and launches it. Any failure in either step
 * is printed and shown in a Swing message dialog.
 */
package com.galnelor.ds2webdata;

import com.galnelor.ds2webdata.helper.WebdataAppConfig;
import com.galnelor.ds2webdata.helper.WebdataObjectContainer;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import javax.swing.JOptionPane;

import belnorix.exception.ContainerException;

public class StartApp {

    /**
     * Set by main to the instance it builds.
     */
    public static StartApp instance = null;
    protected WebdataObjectContainer objectContainer;

    public StartApp() throws ContainerException, SQLException, IOException {
        objectContainer = WebdataObjectContainer.getInstance();
        // Try-with-resources closes the stream even if parsing fails, and an IOException here is
        // wrapped as a ContainerException.
        try (InputStream is = WebdataAppConfig.getResourceAsInput(
                "/com/galnelor/ds2webdata/conf/beans.xml")) {
            objectContainer.parseXml(is);
        } catch (IOException e) {
            throw new ContainerException(e);
        }
    }

    /**
     * The constructor must have parsed beans.xml first, so the container can supply the main
     * window.
     */
    public void startGui() throws ContainerException {
        MainWindow w = objectContainer.getMainWindow();
        w.start();
    }

    public void stopApp() {
        System.exit(0);
    }

    public static void main(String[] args) {
        try {
            instance = new StartApp();
            instance.startGui();
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage());
        }
    }
}
