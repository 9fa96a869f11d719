/*
 * Loads the license code FXML into a stage titled as an About window, sized to 650 by 450 each
 * time it is shown.
 */
package com.galnelor.ds2webdata.controller;

import com.galnelor.stage.StageBase;

import java.io.IOException;

public class LicenseCodeBoxStage extends StageBase {

    public LicenseCodeBoxStage() throws IOException {
        loadStage("/com/galnelor/ds2webdata/gui/fxml/LicenseCodeBox.fxml");
        this.setTitle("About Db To Sheets");
        this.setOnShown(event -> {
            this.setWidth(650);
            this.setHeight(450);
        });
    }
}
