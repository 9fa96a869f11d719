/*
 * Window hosting the endpoint form: it loads the FXML that binds DatabaseEndpointConfigController,
 * sets the title, and hides on Escape. It sizes itself to 750 by 600 once shown. Whenever it is
 * hidden, it cancels any running query.
 */
package com.galnelor.ds2webdata.controller.endpoint;

import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.stage.StageBase;

import java.io.IOException;

import javafx.scene.input.KeyCode;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import belnorix.exception.ContainerException;

public class DatabaseEndpointConfigStage extends StageBase {

    public DatabaseEndpointConfigStage() throws IOException, ContainerException {
        super();
        loadStage("/com/galnelor/ds2webdata/gui/fxml/DatabaseEndpointConfig.fxml");
        setTitle("Endpoint Settings");
        WebdataObjectContainer objectContainer = WebdataObjectContainer.getInstance();
        objectContainer.getAppConfig();

        getScene().setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ESCAPE) {
                hide();
            }
        });

        // The size is applied after showing.
        setOnShown(evt -> {
            Window w = getScene().getWindow();
            w.setWidth(750);
            w.setHeight(600);
        });

        // Cancel a running query when the window gets closed
        getScene().getWindow().addEventHandler(WindowEvent.WINDOW_HIDDEN, evt -> {
            // Escape, cancel, save and delete all hide the window, so each of them stops a running
            // query here.
            DatabaseEndpointConfigController controller = getDatabaseEndpointConfigController();
            controller.cancelQueryAction();
        });
    }

    public DatabaseEndpointConfigController getDatabaseEndpointConfigController() {
        return (DatabaseEndpointConfigController) getController();
    }

}
