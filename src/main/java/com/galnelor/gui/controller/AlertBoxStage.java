/*
 * Builds and shows modal alert dialogs from the AlertBox FXML layout. Every showAlert overload
 * funnels into the Window-and-callback version, which creates the stage inside Platform.runLater,
 * so callers on any thread are served on the FX thread. The OK callback is stored on the
 * AlertBoxController and runs only when OK is pressed; closing with Escape hides the window
 * without running it.
 */
package com.galnelor.gui.controller;

import com.galnelor.stage.StageBase;

import java.io.IOException;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * Stage for the custom alert messages
 */
public class AlertBoxStage extends StageBase {
	

    /**
     * Constructor 
     */
    public AlertBoxStage() throws IOException {
        // Loading the FXML also creates the controller that showAlert casts to AlertBoxController.
        loadStage("/com/galnelor/gui/AlertBox.fxml");
        setTitle("Alert..");

        getScene().setOnKeyPressed(evt -> {
            // Escape only hides the stage, so the controller's okCallback is skipped.
            if(evt.getCode() == KeyCode.ESCAPE) hide();
        });
    }


	/**
	 * Shows a message dialog 
	 */
	public static void showAlert(Node node, final String windowTitle, final String messageTitle, final String message){
        // The node must already be attached to a scene with a window.
        showAlert(node.getScene().getWindow(), windowTitle, messageTitle, message);
	}


	/**
	 * Shows a message dialog 
	 */
	public static void showAlert(Node node, final String windowTitle, final String messageTitle, final String message, final Runnable callback){
        showAlert(node.getScene().getWindow(), windowTitle, messageTitle, message, callback);
	}


	/**
	 * Shows a message dialog 
	 */
	public static void showAlert(final Window parent, final String windowTitle, final String messageTitle, final String message){
        showAlert(parent, windowTitle, messageTitle, message, null);
    }


	/**
	 * Shows a message dialog 
	 */
	public static void showAlert(final Window parent, final String windowTitle, final String messageTitle, final String message, final Runnable callback){
		// Deferred to the FX thread; the call returns before the dialog exists, and construction
		// errors are only printed.
		Platform.runLater(() -> {
			try{
	            AlertBoxStage alertStage = new AlertBoxStage();

	            if(windowTitle!=null) alertStage.setTitle(windowTitle);

	            final AlertBoxController controller = (AlertBoxController) alertStage.controller;
				controller.okCallback = callback;

				if(messageTitle!=null) controller.lblAlert.setText(messageTitle);
                controller.lblMessage.setText(message);

                // With a parent the dialog blocks just that window; without one it blocks the
                // whole application.
                if(parent!=null){
                    alertStage.initOwner(parent);
                    alertStage.initModality(Modality.WINDOW_MODAL);
                }else{
                    alertStage.initModality(Modality.APPLICATION_MODAL);
                }

                alertStage.show();
                // Size is applied after show so it overrides the size computed from the FXML
                // layout.
                alertStage.setWidth(500);
                alertStage.setHeight(180);
        	}catch(Exception ex){
                ex.printStackTrace();
            }
        });
	}

	
	/**
	 * Shows a message dialog 
	 */
	public static void showAlert(final String windowTitle, final String messageTitle, final String message){
		showAlert((Window)null, windowTitle, messageTitle, message);
	}



}
