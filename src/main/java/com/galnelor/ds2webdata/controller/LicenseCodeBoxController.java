/*
 * Drives the license code box. On load it shows the code stored in the app config and checks it at
 * once if it is not blank, or it hides the license section when the container's license check is
 * off. A check disables the form, runs through SimpleTask and posts its result back with
 * Platform.runLater. okAction stores the entered code and closes the window.
 */
package com.galnelor.ds2webdata.controller;

import com.galnelor.ds2webdata.helper.WebdataObjectContainer;

import java.io.IOException;
import java.sql.SQLException;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import belnorix.app.DbAppConfig;
import belnorix.jobs.handler.SimpleTask;
import belnorix.license.LicenseHandler;
import belnorix.util.ProcUtil;

public class LicenseCodeBoxController {
    public Parent root;
    public DbAppConfig appConfig;
    public TextField tfLicenseCode;
    public Button btnCheckCode;
    public Label lblStatusLicenseCode;
    public Label lblVisit;
    /**
     * Null until a check completes, then true or false for the last result.
     */
    public Boolean licenseValid = null;
    public VBox vbLicense;
    protected WebdataObjectContainer oc = null;

    /**
     * The label opens the vendor site in a browser, and failures are only printed. Any error in
     * the container setup is printed too, leaving the form as loaded.
     */
    public void initialize() {
        lblVisit.setOnMouseClicked(event -> {
            try {
                ProcUtil.openUrlInBrowser("https://www.vendor.example/");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        try {
            // we need to load object container. In some cases we may already have done this
            oc = WebdataObjectContainer.getInstance();
            appConfig = oc.getAppConfig();
            if(oc.licenseCheck()) {
                tfLicenseCode.setText(appConfig.getLicenseCode());
                if(tfLicenseCode.getText() != null && tfLicenseCode.getText().trim().length() > 0) {
                    checkCodeAction();
                } else {
                    lblStatusLicenseCode.setText("");
                }
            } else {
                vbLicense.setVisible(false);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The code text is read inside the task. Label and field updates are posted back to the FX
     * thread.
     */
    public void checkCodeAction() {
        tfLicenseCode.setDisable(true);
        btnCheckCode.setDisable(true);
        lblStatusLicenseCode.setText("Checking...");
        SimpleTask.run(() -> {
            LicenseHandler lh = new LicenseHandler();
            boolean valid = lh.checkLicense(appConfig, tfLicenseCode.getText());
            Platform.runLater(() -> {
                // show message
                if(valid) {
                    lblStatusLicenseCode.setText("Valid license. Thanks for the support!");
                    licenseValid = true;
                    // On a valid code, sets the system property ds2webdata_license_expired to
                    // "false" for the rest of the process.
                    System.setProperty("ds2webdata_license_expired", "false");
                } else {
                    lblStatusLicenseCode.setText("Error: " + lh.getMessage());
                    licenseValid = false;
                }
                // enable form again
                btnCheckCode.setDisable(false);
                tfLicenseCode.setDisable(false);
                tfLicenseCode.requestFocus();
            });
        });
    }

    /**
     * The code is stored only when the container was obtained and license checking is on. A
     * SQLException or IOException skips the hide, so the window stays open.
     */
    public void okAction() {
        try {
            if(oc != null) {
                if(oc.licenseCheck()) {
                    appConfig.setLicenseCode(tfLicenseCode.getText());
                }
            }
            root.getScene().getWindow().hide();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
