/*
 * Settings window: StageBase loads the AppSettings FXML, then the window gets a title, hides on
 * Escape and is resized to 450x300 each time it is shown. getAppSettingsController gives access to
 * the loaded controller.
 */
package com.galnelor.ds2webdata.controller;

import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.stage.StageBase;

import java.io.IOException;

import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import belnorix.exception.ContainerException;

public class AppSettingsStage extends StageBase {
    public AppSettingsStage() throws IOException, ContainerException {
        loadStage("/com/galnelor/ds2webdata/gui/fxml/AppSettings.fxml");
        setTitle("App Settings");
        WebdataObjectContainer.getInstance().getAppConfig();
        getScene().setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ESCAPE) {
                hide();
            }
        });
        // This runs on every show, so the window always reopens at 450x300.
        setOnShown(evt -> {
            Window w = getScene().getWindow();
            w.setWidth(450);
            w.setHeight(300);
        });
    }

    /**
     * The cast fails with ClassCastException if the FXML declares a different controller.
     */
    public AppSettingsController getAppSettingsController() {
        return (AppSettingsController) getController();
    }
}
