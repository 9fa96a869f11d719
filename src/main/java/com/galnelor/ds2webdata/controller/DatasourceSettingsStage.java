/*
 * Loads the datasource settings FXML into a titled stage that closes on Escape and is resized to
 * 750 by 600 each time it is shown. Callers reach the form's controller through
 * getDatasourceSettingsController.
 */
package com.galnelor.ds2webdata.controller;

import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.stage.StageBase;

import java.io.IOException;

import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import belnorix.exception.ContainerException;

public class DatasourceSettingsStage extends StageBase {

    public DatasourceSettingsStage() throws IOException, ContainerException {
        loadStage("/com/galnelor/ds2webdata/gui/fxml/DatasourceSettings.fxml");
        this.setTitle("Datasource Settings");
        WebdataObjectContainer oc = WebdataObjectContainer.getInstance();
        oc.getAppConfig();

        this.getScene().setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                this.hide();
            }
        });
        this.setOnShown(event -> {
            Window w = this.getScene().getWindow();
            w.setWidth(750);
            w.setHeight(600);
        });
    }

    /**
     * The cast requires the FXML to declare DatasourceSettingsController as its controller.
     */
    public DatasourceSettingsController getDatasourceSettingsController() {
        return (DatasourceSettingsController) getController();
    }
}
