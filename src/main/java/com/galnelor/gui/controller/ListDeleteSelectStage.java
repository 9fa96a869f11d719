/*
 * Provides a modal dialog for picking one item from a list, with a Delete button that removes
 * items along the way. selectOption fills the list, wires the buttons and shows the stage. Deleted
 * items build up in deletedItems, and both that list and the current selection reach the
 * ListDeleteSelectCallback only when Ok is pressed or an item is double-clicked. Cancel and Escape
 * hide the stage without calling back, so deletions made before closing that way are not reported.
 * The Stage is built directly, so selectOption must run on the FX application thread.
 */
package com.galnelor.gui.controller;

import com.galnelor.gui.dev.DevStageApp;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Stage for selecting an item from a list, with the option to delete items
 */
public class ListDeleteSelectStage extends Stage {
	
    protected VBox root;

    public Label lblTitle = new Label("Title");
	/**
	 * Raw ListView; items are whatever objects the caller passes, shown via their toString.
	 */
	public ListView lvItems = new ListView();
	/**
	 * Collects the items removed with Delete, in the order they were removed.
	 */
	public List deletedItems = new ArrayList();
    public Button bCancel = new Button("_Cancel");
    public Button bDelete = new Button("_Delete");
    public Button bOk = new Button("_Ok");

    public ListDeleteSelectStage() {
		lblTitle.setFont(Font.font("System", FontWeight.BOLD, 16));

		root = new VBox();
		root.getChildren().add(lblTitle);

		lvItems.setPrefWidth(100);
		lvItems.setPrefHeight(300);
        lvItems.setOnMouseClicked(evt -> {
            // A double-click anywhere in the list acts like Ok, even with nothing selected, in
            // which case the callback gets a null item.
            if(evt.getClickCount()>=2) bOk.fire();
        });
		root.getChildren().add(lvItems);

		Separator sepa = new Separator(Orientation.HORIZONTAL);
		root.getChildren().add(sepa);

		ButtonBar bbar = new ButtonBar();
		bbar.getButtons().add(bCancel);
		bbar.getButtons().add(bDelete);
		bbar.getButtons().add(bOk);
		root.getChildren().add(bbar);

		VBox.setMargin(lblTitle, new Insets(5, 5, 5, 5));
		VBox.setMargin(lvItems, new Insets(5, 5, 5, 5));
		VBox.setMargin(sepa, new Insets(10, 0, 10, 0));
		VBox.setMargin(bbar, new Insets(5, 5, 5, 5));

		Scene scene = new Scene(root);
		setScene(scene);

		centerOnScreen();
		setTitle("Ok..");
    }


	/**
	 * Shows a selection dialog 
	 */
	public static void selectOption(Parent parent, final String windowTitle, final String messageTitle, List options, final ListDeleteSelectCallback okCallback){
        // The parent must already be in a scene attached to a window.
        selectOption(parent.getScene().getWindow(), windowTitle, messageTitle, options, okCallback);
	}


	/**
	 * Shows a selection dialog 
	 */
	public static void selectOption(Window parent, final String windowTitle, final String messageTitle, List options, final ListDeleteSelectCallback okCallback){
		try{
			final ListDeleteSelectStage selectStage = new ListDeleteSelectStage();

			if(windowTitle!=null) selectStage.setTitle(windowTitle);
			if(messageTitle!=null) selectStage.lblTitle.setText(messageTitle);

			// The caller's list is copied into the view, so later deletions do not change options.
			selectStage.lvItems.getItems().addAll(options);

			selectStage.bOk.setOnAction(evt -> {
				// For options [A, B, C], deleting B and then choosing C gives callback([B], C);
				// with no selection the item is null.
				if(okCallback!=null) okCallback.callback(selectStage.deletedItems, selectStage.lvItems.getSelectionModel().getSelectedItem());
				selectStage.hide();
			});

			selectStage.bDelete.setOnAction(evt -> {
				Object o = selectStage.lvItems.getSelectionModel().getSelectedItem();
				// Nothing happens when no item is selected.
				if(o!=null){
					selectStage.lvItems.getItems().remove(o);
					selectStage.deletedItems.add(o);
				}
			});

			selectStage.bCancel.setOnAction(evt -> {
				selectStage.hide();
			});

            // With a parent only that window is blocked; otherwise the whole application is.
            if(parent!=null){
                selectStage.initOwner(parent);
                selectStage.initModality(Modality.WINDOW_MODAL);
            }else{
                selectStage.initModality(Modality.APPLICATION_MODAL);
            }

            selectStage.show();
			selectStage.toFront();

			selectStage.centerOnScreen();
            selectStage.setWidth(300);
            selectStage.setHeight(400);
			// Escape is handled on the list and on the scene, closing the dialog whether or not
			// the list has focus, and in both cases no callback runs.
			selectStage.lvItems.setOnKeyPressed(evt -> {
				if(evt.getCode() == KeyCode.ESCAPE) selectStage.hide();
			});
			selectStage.getScene().setOnKeyPressed(evt -> {
				if(evt.getCode() == KeyCode.ESCAPE) selectStage.hide();
			});
        }catch(Exception ex){
            ex.printStackTrace();
        }
	}


    /**
     * Main launcher 
     */
    public static void main(String[] args) {
        try {
            DevStageApp.stageClazz = ListDeleteSelectStage.class;
            DevStageApp.launch(DevStageApp.class, args);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }


	/**
	 * Gets the deleted items and the chosen item, which may be null, when the dialog closes
	 * through Ok.
	 */
	@FunctionalInterface
	public interface ListDeleteSelectCallback {
		void callback(List deletedItems, Object selectedItem);
	}


}
