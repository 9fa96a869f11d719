/*
 * Builds a small dialog window with a bold title, a message line and Cancel and Ok buttons, and
 * lets showAlert set one up and open it in a single call. The constructor lays out the scene and
 * makes Escape hide the window. showAlert then fills in the texts, wires the buttons, sets owner
 * and modality before showing, and fixes the size. main opens the bare dialog through DevStageApp.
 */
package com.galnelor.gui.controller;

import com.galnelor.gui.dev.DevStageApp;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class OkCancelStage
extends Stage
{
    /**
     * Vertical container holding the title, message, separator and button bar in that order; it is
     * protected so subclasses can reach the layout.
     */
    protected VBox root;
    public Label lblTitle = new Label("Title");
    public Label lblMessage = new Label("Message");
    /**
     * The letter after the underscore becomes the keyboard mnemonic and the underscore itself is
     * not shown; Ok works the same way.
     */
    public Button bCancel = new Button("_Cancel");
    public Button bOk = new Button("_Ok");

    public OkCancelStage() {
        lblTitle.setFont(Font.font("System", FontWeight.BOLD, 16));

        root = new VBox();
        root.getChildren().add(lblTitle);
        root.getChildren().add(lblMessage);

        Separator sepa = new Separator(Orientation.HORIZONTAL);
        root.getChildren().add(sepa);

        ButtonBar bbar = new ButtonBar();
        bbar.getButtons().add(bCancel);
        bbar.getButtons().add(bOk);
        root.getChildren().add(bbar);

        VBox.setMargin(lblTitle, new Insets(5, 5, 5, 5));
        VBox.setMargin(lblMessage, new Insets(5, 5, 5, 5));
        VBox.setMargin(sepa, new Insets(10, 0, 10, 0));
        VBox.setMargin(bbar, new Insets(5, 5, 5, 5));

        Scene s = new Scene(root);
        this.setScene(s);

        // Escape only hides the window and runs neither button action, so the Ok callback is
        // skipped just as with Cancel.
        s.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ESCAPE) this.hide();
        });
        this.centerOnScreen();
        this.setTitle("Ok..");
    }

    /**
     * Looks up the window that holds parent. parent must be non-null and already in a scene, or
     * this throws before the other overload's try block.
     */
    public static void showAlert(Node parent, String windowTitle, String messageTitle, String message, Runnable okCallback) {
        showAlert(parent.getScene().getWindow(), windowTitle, messageTitle, message, okCallback);
    }

    public static void showAlert(Window parent, String windowTitle, String messageTitle, String message, Runnable okCallback) {
        try {
            OkCancelStage s = new OkCancelStage();
            if (windowTitle != null) s.setTitle(windowTitle);
            if (messageTitle != null) s.lblTitle.setText(messageTitle);
            s.lblMessage.setText(message);            
            
            // The callback runs before the dialog hides; a null callback just closes it.
            s.bOk.setOnAction(evt -> {
                if (okCallback != null) okCallback.run();
                s.hide();

            });

            s.bCancel.setOnAction(evt -> {
                s.hide();
            });

            // Owner and modality must be set before show, as JavaFX rejects them on a showing
            // stage. With an owner only that window is blocked; without one, every window of the
            // application is.
            if (parent != null) {
                s.initOwner(parent);
                s.initModality(Modality.WINDOW_MODAL);
            } else {
                s.initModality(Modality.APPLICATION_MODAL);
            }
            
            s.show();
            s.toFront();
            s.centerOnScreen();
            // The size is fixed at 400 by 170 only after the stage is showing, overriding the size
            // the scene first computed.
            s.setWidth(400);
            s.setHeight(170);
            s.bOk.requestFocus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) {
        try {
            // stageClazz must be set before launch, because DevStageApp.start reads it to create
            // the stage.
            DevStageApp.stageClazz = OkCancelStage.class;
            DevStageApp.launch(DevStageApp.class, args);
        } catch (Exception ex) {
            ex.printStackTrace();
        }        
    }
}
