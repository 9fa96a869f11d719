package com.galnelor.gui.controller;

import com.galnelor.gui.dev.DevStageApp;

import javafx.scene.Parent;
import javafx.scene.control.Label;

/**
 * Controller for the custom alert messages
 */
public class AlertBoxController extends BaseController {
	
    public Parent root;

    public Label lblAlert; 
    public Label lblMessage;
	public Runnable okCallback = null;


    /**
     * Runs the ok callback, if any, and closes the alert window
     */
    public void okAction() {
		if(okCallback!=null) okCallback.run();
        root.getScene().getWindow().hide();
    }


    /**
     * Main launcher 
     */
    public static void main(String[] args) {
        try {
            DevStageApp.stageClazz = AlertBoxStage.class;
            DevStageApp.launch(DevStageApp.class, args);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }


}
