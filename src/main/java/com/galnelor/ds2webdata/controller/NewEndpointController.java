/*
 * Backs the first step of adding an endpoint: a combo box is filled with the stored datasources,
 * and Next hides this window and opens the database endpoint configuration dialog for the chosen
 * entry. The caller sets ownerWindow before Next is pressed so that dialog is owned and
 * window-modal; left null, the dialog opens without an owner.
 */
package com.galnelor.ds2webdata.controller;

import com.galnelor.ds2webdata.controller.endpoint.DatabaseEndpointConfigStage;
import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.ds2webdata.model.DatasourceEntry;
import com.galnelor.gui.controller.AlertBoxStage;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Modality;
import javafx.stage.Window;

import belnorix.util.AppLogger;

public class NewEndpointController {
	protected WebdataObjectContainer objectContainer;
	
	public Window ownerWindow = null;
	
	public Node root;
	
	public ComboBox<DatasourceEntry> cbDatasource;
	public Button bCancel;
	public Button bNext;
	
	
	public NewEndpointController() {
		objectContainer = WebdataObjectContainer.getInstance();
	}
	
	public void initialize() {
		loadDatasources();
		
		bCancel.setOnAction(evt -> bCancelAction());
		bNext.setOnAction(evt -> bNextAction());
	}

	public void loadDatasources() {
		try {
			List<DatasourceEntry> entries = objectContainer.getDatasourceService().readDatasources();
			cbDatasource.getItems().addAll(entries);
			// The first entry is preselected; with no datasources nothing is selected, and Next
			// reports that none is chosen.
			cbDatasource.getSelectionModel().selectFirst();
		}
		catch(Exception e) {
			e.printStackTrace();
			AppLogger.error("Error loading datasources", e);
		}
	}
	
	
	public void bCancelAction() {
		root.getScene().getWindow().hide();
	}
	
	public void bNextAction() {
		DatasourceEntry e = cbDatasource.getSelectionModel().getSelectedItem();
		if(e == null) {
			AlertBoxStage.showAlert(root, "Error", "Error", "No datasource selected");
			return;
		}
		
		// This window is hidden before the next dialog opens, so the two steps are not shown
		// together.
		root.getScene().getWindow().hide();
		try {
			if("mysql".equals(e.getDatasourceType()) || "postgres".equals(e.getDatasourceType()) || "mssql".equals(e.getDatasourceType()) 
					|| "sqlite".equals(e.getDatasourceType())) {

				DatabaseEndpointConfigStage s = new DatabaseEndpointConfigStage();
				if(ownerWindow != null) {
					s.initOwner(ownerWindow);
					s.initModality(Modality.WINDOW_MODAL);
				}
				// Only the datasource entry is passed, with no endpoint, so the dialog starts
				// without an existing endpoint.
				s.getDatabaseEndpointConfigController().setDatasourceEntry(e);
				s.show();
			}
			else {
				AlertBoxStage.showAlert(root, "Error", "Error", "Unknown datasource type");
				return;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			AppLogger.error("Error opending endpoint config", ex);
		}
	}
	
	
}
