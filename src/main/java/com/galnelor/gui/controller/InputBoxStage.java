/*
 * Provides a modal text-input dialog built in code rather than from FXML. The constructor lays out
 * the title label, text field and Cancel/Ok buttons, and inputBox wires the handlers, sets
 * modality and shows the stage. Ok passes the typed text to an InputBoxCallback, while Cancel and
 * Escape just hide the window. inputBox builds the Stage directly, so it must be called on the FX
 * application thread; main launches the dialog alone through DevStageApp.
 */
package com.galnelor.gui.controller;

import com.galnelor.gui.dev.DevStageApp;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Stage for a simple text input dialog
 */
public class InputBoxStage extends Stage {
	
    protected VBox root;

    public Label lblTitle = new Label("Title");
	public TextField tfInput = new TextField();
    /**
     * The leading underscore marks the mnemonic letter of the button label.
     */
    public Button bCancel = new Button("_Cancel");
    public Button bOk = new Button("_Ok");



    /**
     * Constructor 
     */
    public InputBoxStage() {
		lblTitle.setFont(Font.font("System", FontWeight.BOLD, 16));

		root = new VBox();
		root.getChildren().add(lblTitle);
		root.getChildren().add(tfInput);

		Separator sepa = new Separator(Orientation.HORIZONTAL);
		root.getChildren().add(sepa);

		ButtonBar bbar = new ButtonBar();
		bbar.getButtons().add(bCancel);
		bbar.getButtons().add(bOk);
		root.getChildren().add(bbar);

		VBox.setMargin(lblTitle, new Insets(5, 5, 5, 5));
		VBox.setMargin(tfInput, new Insets(5, 5, 5, 5));
		VBox.setMargin(sepa, new Insets(10, 0, 10, 0));
		VBox.setMargin(bbar, new Insets(5, 5, 5, 5));

		Scene scene = new Scene(root);
		setScene(scene);
		// Escape hides without calling the callback, the same as Cancel.
		scene.setOnKeyPressed(evt -> {
			if(evt.getCode() == KeyCode.ESCAPE) hide();
		});

		centerOnScreen();
		setTitle("Ok..");
    }


	/**
	 * Shows an input dialog 
	 */
	public static void inputBox(Parent parent, final String windowTitle, final String messageTitle, String inputPlaceholder, final InputBoxCallback okCallback){
        // The parent must already be in a scene attached to a window.
        inputBox(parent.getScene().getWindow(), windowTitle, messageTitle, inputPlaceholder, okCallback);
	}


	/**
	 * Shows an input dialog 
	 */
	public static void inputBox(Window parent, final String windowTitle, final String messageTitle, String inputPlaceholder, final InputBoxCallback okCallback){
		try{
			final InputBoxStage inputStage = new InputBoxStage();

			if(windowTitle!=null) inputStage.setTitle(windowTitle);
			if(messageTitle!=null) inputStage.lblTitle.setText(messageTitle);
			inputStage.tfInput.setPromptText(inputPlaceholder);
			// Enter in the text field goes through the Ok handler, so the blank-input check still
			// applies.
			inputStage.tfInput.setOnKeyPressed(evt -> {
				if(evt.getCode() == KeyCode.ENTER) inputStage.bOk.fire();
			});

			inputStage.bOk.setOnAction(evt -> {
				// Blank or whitespace-only input leaves the dialog open; otherwise the callback
				// gets the text untrimmed, so "  ab " is passed as is.
				if(inputStage.tfInput.getText().trim().length()==0) return;
				if(okCallback!=null) okCallback.callback(inputStage.tfInput.getText());
				inputStage.hide();
			});

			inputStage.bCancel.setOnAction(evt -> {
				inputStage.hide();
			});

            // A parent window makes the dialog modal to that window only; without one it blocks
            // the whole application.
            if(parent!=null){
                inputStage.initOwner(parent);
                inputStage.initModality(Modality.WINDOW_MODAL);
            }else{
                inputStage.initModality(Modality.APPLICATION_MODAL);
            }

            inputStage.show();
			inputStage.toFront();

			// Centered again after show, then sized, and finally the field takes focus so typing
			// can start at once.
			inputStage.centerOnScreen();
            inputStage.setWidth(400);
            inputStage.setHeight(170);
			inputStage.tfInput.requestFocus();
        }catch(Exception ex){
            ex.printStackTrace();
        }
	}


    /**
     * Main launcher 
     */
    public static void main(String[] args) {
        try {
            DevStageApp.stageClazz = InputBoxStage.class;
            DevStageApp.launch(DevStageApp.class, args);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }


	/**
	 * Receives the entered text when Ok is accepted.
	 */
	@FunctionalInterface
	public interface InputBoxCallback {
		void callback(String input);
	}


}
