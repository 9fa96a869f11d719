/*
 * Builds and shows the main JavaFX window. The main GUI layout is loaded from a classpath FXML
 * file and placed in an 800x600 scene. After the window is shown, saved window dimensions are
 * restored from the shared app config under the key "MainWindow". Hiding the window saves those
 * dimensions and ends the process, and showing it closes the AWT splash screen if one exists.
 */
package com.galnelor.ds2webdata;

import com.galnelor.ds2webdata.helper.WebdataAppConfig;
import com.galnelor.ds2webdata.helper.WebdataObjectContainer;

import java.awt.SplashScreen;
import java.io.InputStream;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import belnorix.util.AppLogger;

public class MainWindow extends Application {

    public void start(Stage stage) throws Exception {
        AppLogger.log("Start.. ?");
        WebdataObjectContainer objectContainer = WebdataObjectContainer.getInstance();
        WebdataAppConfig appConfig = objectContainer.getAppConfig();
        InputStream is = WebdataAppConfig.getResourceAsInput("/com/galnelor/ds2webdata/gui/fxml/MainGui.fxml");
        FXMLLoader loader = new FXMLLoader();
        Parent root = loader.load(is);
        // The FXML is fully read by load, so the stream can be closed straight away.
        is.close();
        Scene scene = new Scene(root, 800, 600);
        stage.setScene(scene);
        stage.setTitle("Db To Sheets");
        stage.centerOnScreen();

        // The dimensions are saved before System.exit, because nothing after exit runs; hiding
        // this window therefore ends the whole application.
        stage.setOnHidden(evt -> {
            appConfig.saveWindowDimensions("MainWindow", scene.getWindow());
            System.exit(0);
        });
        stage.setOnShown(evt -> {
            if (SplashScreen.getSplashScreen()!= null) {
                SplashScreen.getSplashScreen().close();
            }
        });
        stage.show();
        // This runs after sizing, centering and show, so stored dimensions override the 800x600
        // default and the centered position.
        appConfig.restoreWindowDimensions("MainWindow", stage);
    }

    /**
     * JavaFX builds its own new instance of this class to run start(Stage), and launch blocks
     * until the platform exits.
     */
    public void start() {
        launch();
    }
}
