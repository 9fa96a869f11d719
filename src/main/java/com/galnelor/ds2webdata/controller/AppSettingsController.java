/*
 * FXML controller for the settings dialog. initialize copies the server port, the local or public
 * choice and the decimal separator from the app config into the controls. saveAction writes the
 * controls back to the config and hides the window, while cancelAction hides it without writing
 * anything.
 */
package com.galnelor.ds2webdata.controller;

import com.galnelor.ds2webdata.helper.WebdataAppConfig;
import com.galnelor.ds2webdata.helper.WebdataObjectContainer;

import java.io.IOException;
import java.sql.SQLException;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import belnorix.exception.ContainerException;

public class AppSettingsController {
    protected WebdataObjectContainer objectContainer;
    protected WebdataAppConfig appConfig;
    /**
     * These public fields are filled by FXMLLoader from matching fx:id values before initialize
     * runs.
     */
    public Node root;
    public Spinner<Integer> sServerPort;
    public RadioButton rbLocal;
    public RadioButton rbPublic;
    public RadioButton rbComma;
    public RadioButton rbDot;
    public Button bCancel;
    public Button bSave;

    public AppSettingsController() throws ContainerException {
        objectContainer = WebdataObjectContainer.getInstance();
        appConfig = objectContainer.getAppConfig();
    }

    /**
     * FXMLLoader calls this after injection, so every control field is set here.
     */
    public void initialize() throws SQLException, IOException {
        Integer serverPort = appConfig.getServerPort();
        sServerPort.setEditable(true);
        // The spinner is editable and bounded to 1025..65534, and it starts at the stored port,
        // e.g. 8080.
        sServerPort.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1025, 65534, serverPort));
        // Public is selected whenever the config is not local-only.
        if (appConfig.serverLocalOnly()) {
            rbLocal.setSelected(true);
        } else {
            rbPublic.setSelected(true);
        }
        // Only an exact "," selects comma; any other value, including null, selects dot.
        if (",".equals(appConfig.decimalSeparator())) {
            rbComma.setSelected(true);
        } else {
            rbDot.setSelected(true);
        }
    }

    public void cancelAction() {
        root.getScene().getWindow().hide();
    }

    public void saveAction() throws SQLException, IOException {
        appConfig.setServerPort(sServerPort.getValue());
        // The server is local-only unless rbPublic is selected.
        if (rbPublic.isSelected()) {
            appConfig.setServerLocalOnly(false);
        } else {
            appConfig.setServerLocalOnly(true);
        }
        // Comma is the default, and dot is used only when rbDot is selected.
        String s = ",";
        if (rbDot.isSelected()) s = ".";
        appConfig.setDecimalSeparator(s);
        // The window is hidden only after all three setters succeed, so it stays open if one of
        // them throws.
        root.getScene().getWindow().hide();
    }

}
