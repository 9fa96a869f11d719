/*
 * Window for the new-endpoint step: it is built from NewEndpoint.fxml, closes on Escape, and is
 * set to 420 by 175 each time it is shown.
 */
package com.galnelor.ds2webdata.controller;

import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.stage.StageBase;

import java.io.IOException;

import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import belnorix.exception.ContainerException;

public class NewEndpointStage extends StageBase {
	
	public NewEndpointStage() throws IOException, ContainerException {
		loadStage("/com/galnelor/ds2webdata/gui/fxml/NewEndpoint.fxml");
		setTitle("Add new endpoint");
		
		WebdataObjectContainer.getInstance().getAppConfig();
		
		getScene().setOnKeyPressed(evt -> {
			if(evt.getCode() == KeyCode.ESCAPE) {
				hide();
			}
		});
		
		setOnShown(evt -> {
			Window w = getScene().getWindow();
			w.setWidth(420);
			w.setHeight(175);
		});
	}
	
	public NewEndpointController getNewEndpointController() {
		// Casts the base stage's controller, so any other controller type would throw a
		// ClassCastException.
		return (NewEndpointController)getController();
	}
	
}
