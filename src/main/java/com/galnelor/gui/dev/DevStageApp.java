/*
 * Development launcher that sets the development flag, then creates whatever Stage subclass is
 * stored in stageClazz and shows it centered.
 */
package com.galnelor.gui.dev;

import com.galnelor.gui.controller.BaseController;

import javafx.application.Application;
import javafx.stage.Stage;

public class DevStageApp extends Application {
    public static Class stageClazz;
    
    @Override
    public void start(Stage stage)
    throws Exception {        
        BaseController.isDevelopment = true;
        
        // stageClazz must name a Stage subclass with a no-argument constructor, or start throws.
        Stage s = (Stage) stageClazz.getDeclaredConstructor().newInstance();
        s.show();
        s.centerOnScreen();        
    }    
}
