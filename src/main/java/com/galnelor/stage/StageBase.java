/*
 * Stage whose scene is built from an FXML resource read through DbAppConfig, keeping the loader's
 * controller for callers. loadStage must run before the stage is shown, since it creates the scene
 * and installs the shown and hidden handlers. It also records the path it loaded.
 */
package com.galnelor.stage;

import com.galnelor.gui.ControllerMessageListener;

import java.io.IOException;
import java.io.InputStream;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import belnorix.app.DbAppConfig;

public class StageBase extends Stage {
    protected String stagePath = null;
    protected Object controller;
    
    public Object getController() {
        return controller;
    }
    
    public FXMLLoader loadStage(String path) throws IOException {
        stagePath = path;
        
        FXMLLoader l = new FXMLLoader();
        
        // The controller exists only after load, so it is fetched below rather than before.
        try (InputStream is = DbAppConfig.getResourceAsInput(path)) {
            l.load(is);
        }
        
        controller = l.getController();
        Parent p = l.getRoot();
        Scene s = new Scene(p);
        this.setScene(s);
        // On hide, the controller is told through hidden() only if it implements
        // ControllerMessageListener; other controllers are ignored.
        this.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {                
                Object c = l.getController();
                if (c instanceof ControllerMessageListener) {
                    ((ControllerMessageListener) c).hidden();
                }
            }
        });
        
        // Every showing resets the window to 400 by 375, overriding any size set earlier.
        this.setOnShown(evt -> {
            getScene().getWindow().setWidth(400.0);
            getScene().getWindow().setHeight(375.0);
        });
                
        return l;
    }
    
    public void saveState() {
    }
}
