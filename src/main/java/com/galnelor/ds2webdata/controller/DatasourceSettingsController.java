/*
 * Backs the datasource settings window, with one tab for a datasource (name, database type,
 * optional SSH tunnel, file path or host and credentials) and another for stored SSH tunnels.
 * Tunnels are read and written through the datasource service, and loadTunnels rebuilds both
 * tunnel combo boxes together after each save or delete. setDatasourceEntry fills the form from an
 * entry, buildDatasourceEntry writes the form back into the shared dsentry object, and saveAction
 * validates and persists it. The chosen database type decides which fields are enabled. Tunnel and
 * connection tests run on new threads, with their button disabled until the attempt ends.
 */
package com.galnelor.ds2webdata.controller;

import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.ds2webdata.model.DatasourceEntry;
import com.galnelor.ds2webdata.model.MyDbType;
import com.galnelor.ds2webdata.model.SshTunnelEntry;
import com.galnelor.ds2webdata.service.DatasourceService;
import com.galnelor.ds2webdata.task.DbQueryTask;
import com.galnelor.ds2webdata.task.SshTunnelTask;
import com.galnelor.ds2webdata.task.TaskContainer;
import com.galnelor.gui.controller.AlertBoxStage;
import com.galnelor.gui.controller.OkCancelStage;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import belnorix.exception.ContainerException;
import belnorix.model.validator.ErrorMessage;
import belnorix.util.AppLogger;

/**
 * The public control fields are injected by the FXML loader before initialize runs, so they are
 * null inside the constructor.
 */
public class DatasourceSettingsController {
    protected WebdataObjectContainer objectContainer;
    protected TaskContainer taskContainer;

    /**
     * Datasource being edited. It is null until setDatasourceEntry is called or
     * buildDatasourceEntry creates one, and the build, test, save and delete actions all share it.
     */
    protected DatasourceEntry dsentry = null;

    public Node root;
    public TabPane tpSettingTabs;
    public Tab tabSshTunnels;
    public TextField tfDsDescription;
    public ComboBox<MyDbType> cbDsDbtypes;
    public ComboBox<SshTunnelEntry> cbDsTunnel;
    public TextField tfDsPath;
    public Button bDsSelectFile;
    public CheckBox cbDsIntegratedSecurity;
    public TextField tfDsUsername;
    public PasswordField tfDsPassword;
    public TextField tfDsHost;
    public TextField tfDsDatabaseName;
    public Button btnDsTestConnection;
    public ComboBox<SshTunnelEntry> cbTunnelList;
    public TextField tfTunnelName;
    public TextField tfSshHost;
    public TextField tfSshUsername;
    public PasswordField pfSshPassword;
    public TextField tfRemoteIp;
    public TextField tfRemotePort;
    public TextField tfLocalPort;
    public Button bTestTunnel;
    public Button bSaveTunnel;
    public Button bDeleteTunnel;

    /**
     * Takes the shared container singleton, and fails with ContainerException if it cannot be
     * obtained.
     */
    public DatasourceSettingsController() throws ContainerException {
        objectContainer = WebdataObjectContainer.getInstance();
        taskContainer = objectContainer.getTaskContainer();
    }

    /**
     * Registers the four database types and selects MySQL. It then runs the type handler once so
     * field enablement matches that first selection before any user action.
     */
    public void initialize() {
        cbDsDbtypes.getItems().add(new MyDbType("mysql", "MySQL"));
        cbDsDbtypes.getItems().add(new MyDbType("postgres", "PostgreSQL"));
        cbDsDbtypes.getItems().add(new MyDbType("mssql", "MSSQL"));
        cbDsDbtypes.getItems().add(new MyDbType("sqlite", "SQLite"));
        cbDsDbtypes.setOnAction(event -> cbDsDbtypes_Action());
        cbDsDbtypes.getSelectionModel().selectFirst();
        cbDsDbtypes_Action();
        cbDsTunnel.setOnAction(event -> cbDatasourceTunnel_Action());
        cbTunnelList.setOnAction(event -> cbTunnelList_Action());
        bTestTunnel.setOnAction(event -> bTestTunnel_Click());
        bSaveTunnel.setOnAction(event -> bSaveTunnel_Click());
        bDeleteTunnel.setOnAction(event -> bDeleteTunnel_Click());
        loadTunnels();
    }

    /**
     * Both tunnel lists use a placeholder entry with id -1. It is first in cbDsTunnel, meaning "no
     * tunnel", and last in cbTunnelList, meaning "new tunnel". Code elsewhere treats id -1 as "not
     * a stored tunnel".
     */
    public void loadTunnels() {
        try {
            DatasourceService s = objectContainer.getDatasourceService();
            List<SshTunnelEntry> tunnels = s.readTunnels();

            // The current selection is read before the list is cleared, because clearing drops it.
            SshTunnelEntry she = cbDsTunnel.getSelectionModel().getSelectedItem();

            cbDsTunnel.getItems().clear();
            SshTunnelEntry sheSelect = new SshTunnelEntry();
            sheSelect.setId(-1);
            sheSelect.setTunnelName("Select tunnel...");
            cbDsTunnel.getItems().add(sheSelect);
            cbDsTunnel.getItems().addAll(tunnels);
            // The previous choice is selected again while it is still listed, else the
            // placeholder at index 0.
            if(she != null && cbDsTunnel.getItems().contains(she)) {
                cbDsTunnel.getSelectionModel().select(she);
            } else {
                cbDsTunnel.getSelectionModel().selectFirst();
            }


            SshTunnelEntry sheNew = new SshTunnelEntry();
            sheNew.setId(-1);
            sheNew.setTunnelName("Add new tunnel...");
            cbTunnelList.getItems().clear();
            cbTunnelList.getItems().addAll(tunnels);
            cbTunnelList.getItems().add(sheNew);
            // Selects the "Add new tunnel..." entry, so the tunnel tab starts on a new entry.
            cbTunnelList.getSelectionModel().selectLast();
        } catch (Exception e) {
            AppLogger.error("Error loading tunnels", e);
            AlertBoxStage.showAlert(root, "Error", "Error", e.getMessage());
        }
    }

    /**
     * A stored tunnel that is selected is updated in place, so its id is kept and a save changes
     * it instead of adding a copy. For the placeholder a fresh entry is filled. cbTunnelList must
     * have a selection, since prev is dereferenced. Each port setter gets the field's prompt text
     * along with its text.
     */
    public SshTunnelEntry getSshTunnelEntry() {
        SshTunnelEntry e = new SshTunnelEntry();
        SshTunnelEntry prev = cbTunnelList.getSelectionModel().getSelectedItem();
        if(!prev.isNew()) {
            e = prev;
        }
        e.setTunnelName(tfTunnelName.getText());
        e.setSshHostPort(tfSshHost.getText());
        e.setSshUsername(tfSshUsername.getText());
        e.setSshPassword(pfSshPassword.getText());
        e.setRemoteIp(tfRemoteIp.getText());
        e.setRemotePort(tfRemotePort.getText(), tfRemotePort.getPromptText());
        e.setLocalPort(tfLocalPort.getText(), tfLocalPort.getPromptText());
        return e;
    }


    /**
     * A null selection is shown as a blank entry. Port 22 is left out of the host field, so host
     * "example.org" with port 2222 shows "example.org:2222" and with port 22 shows "example.org".
     * Null ports show as empty fields.
     */
    public void cbTunnelList_Action() {
        SshTunnelEntry she = cbTunnelList.getSelectionModel().getSelectedItem();
        if(she == null) {
            she = new SshTunnelEntry();
        }
        // update tunnel entry tab
        tfTunnelName.setText(she.getTunnelName());
        if(she.getSshPort() != 22) {
            tfSshHost.setText(she.getSshHost() + ":"+she.getSshPort());
        } else {
            tfSshHost.setText(she.getSshHost());
        }
        tfSshUsername.setText(she.getSshUsername());
        pfSshPassword.setText(she.getSshPassword());
        tfRemoteIp.setText(she.getRemoteIp());
        tfRemotePort.setText(she.getRemotePort() == null ? "" : she.getRemotePort().toString());
        tfLocalPort.setText(she.getLocalPort() == null ? "" : she.getLocalPort().toString());
    }

    /**
     * A JSchException is caught and its message goes into the error alert. The button is
     * re-enabled before either alert is shown.
     */
    public void bTestTunnel_Click() {
        bTestTunnel.setDisable(true);
        Thread th = new Thread(() -> {
            SshTunnelTask t = new SshTunnelTask();
            Boolean success = false;
            String err = null;
            try {
                success = t.test(getSshTunnelEntry());
            } catch (JSchException ex) {
                err = ex.getMessage();
                ex.printStackTrace();
            }
            bTestTunnel.setDisable(false);
            if(success) {
                AlertBoxStage.showAlert(root, "Ssh result", "Success", "Successfully connected");
            } else {
                AlertBoxStage.showAlert(root, "Ssh result", "Error", "Error connecting: " + err);
            }
        });
        th.start();
    }

    /**
     * Save ssh tunnel configuration
     * @return boolean
     */
    public boolean bSaveTunnel_Click() {
        /**
         * Check if any values are missing or wrong
         */
        SshTunnelEntry she = getSshTunnelEntry();
        // Only the first validation error is shown. Returning false also stops saveAction from
        // saving the datasource.
        List<ErrorMessage> errs = she.validate();
        if(errs.size() > 0) {
            AlertBoxStage.showAlert(root, "Error", "Error", errs.get(0).getMessage());
            return false;
        }
        // check if duplicate local ports
        ObservableList<SshTunnelEntry> items = cbTunnelList.getItems();

        // Local ports must be unique among stored tunnels. Example: A (id 3, port 8001) and B (id
        // 5, port 8002). Saving B with 8001 matches A with a different id, so it is rejected.
        // Saving A with 8001 matches only itself, so it passes.
        for (int x = 0; x < items.size(); x++) {
            SshTunnelEntry e2 = items.get(x);
            // The placeholder is skipped by comparing values. Comparing this way stays false
            // instead of throwing when e2 has a null id.
            if (Integer.valueOf(-1).equals(e2.getId())) {
                // is "add new"
                continue;
            }
            if (e2.getLocalPort().equals(she.getLocalPort())) {
                if (e2.getId().equals(she.getId()) == false) {
                    AlertBoxStage.showAlert(root, "Error", "Error", "Local port already in use by \"" + e2.getTunnelName() + "\"");
                    return false;
                }
            }
        }

        /**
         * Save
         */
        try {
            // If the save fails, the error is shown and false is returned.
            DatasourceService s = objectContainer.getDatasourceService();
            s.saveSshTunnel(she);
        } catch (Exception e) {
            AppLogger.error("Error saving tunnel", e);
            AlertBoxStage.showAlert(root, "Error", "Error", e.getMessage());
            return false;
        }
        // Reloads both combo boxes so the new or renamed tunnel appears in the datasource tab too.
        loadTunnels();
        try {
            // Stops any running tunnel with this id. A failure here only prints a stack trace.
            objectContainer.getTaskContainer().stopSshTunnel(she.getId());
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Reselects the saved tunnel through a new entry that carries only its id. This works only
        // if SshTunnelEntry equality matches on id.
        cbTunnelList.getSelectionModel().select(new SshTunnelEntry(she.getId()));
        return true;
    }

    /**
     * Nothing is deleted here. A real selection first needs confirmation, and the deletion then
     * runs in deleteSelectedTunnel as the OK callback.
     */
    public void bDeleteTunnel_Click() {
        SshTunnelEntry e = cbTunnelList.getSelectionModel().getSelectedItem();
        if(e == null || e.getId() == -1) {
            AlertBoxStage.showAlert(root, "Error", "Error", "No tunnel selected");
        } else {
            OkCancelStage.showAlert(root, "Delete tunnel", "Delete tunnel", "Are you sure to delete the current tunnel?", () -> {
                deleteSelectedTunnel();
            });
        }
    }

    /**
     * The guard repeats the check because the callback runs later, after the selection may have
     * changed. A null id is also rejected here.
     */
    public void deleteSelectedTunnel() {
        SshTunnelEntry she = cbTunnelList.getSelectionModel().getSelectedItem();
        if(she == null || she.getId() == null || she.getId() == -1) {
            return;
        }
        try {
            DatasourceService s = objectContainer.getDatasourceService();
            s.deleteSshTunnel(she.getId());
        } catch (Exception e) {
            AppLogger.error("Error deleting tunnel", e);
            AlertBoxStage.showAlert(root, "Error", "Error", e.getMessage());
        }

        SshTunnelEntry ste_cur = cbDsTunnel.getSelectionModel().getSelectedItem();
        // Compares the datasource tab's selected tunnel by int value, because the ids are boxed
        // Integers.
        if(ste_cur != null && ste_cur.getId().intValue() == she.getId().intValue()) {
            cbTunnelList.getSelectionModel().selectLast();
        }
        // reload tunnel list
        loadTunnels();
    }

    /**
     * The type is selected with a MyDbType whose label is "-". This relies on MyDbType equality
     * matching on code. Only tunnel ids above 0 are selected, so a null or placeholder id keeps
     * the current tunnel choice.
     */
    public void setDatasourceEntry(DatasourceEntry e) {
        dsentry = e;
        tfDsDescription.setText(e.getDatasourceName());
        cbDsDbtypes.getSelectionModel().select(new MyDbType(e.getDatasourceType(), "-"));
        // Runs the type handler so enabled fields match the loaded type, before the fields are
        // filled, so its reset does not clear the loaded integrated security.
        cbDsDbtypes_Action();
        if(e.getSshTunnelEntryId() != null && e.getSshTunnelEntryId() > 0) {
            cbDsTunnel.getSelectionModel().select(new SshTunnelEntry(e.getSshTunnelEntryId()));
        }
        tfDsPath.setText(e.getPath());
        cbDsIntegratedSecurity.setSelected(e.getIntegratedSecurity());
        tfDsUsername.setText(e.getUsername());
        tfDsPassword.setText(e.getPassword());
        tfDsHost.setText(e.getHost());
        tfDsDatabaseName.setText(e.getDatabaseName());
    }

    /**
     * Every network field is re-enabled first. Each branch then disables what its type does not
     * use, so switching from SQLite back to MySQL restores host and credentials. An unknown code
     * keeps them enabled and leaves the path controls unchanged.
     */
    public void cbDsDbtypes_Action() {
        MyDbType t = cbDsDbtypes.getSelectionModel().getSelectedItem();
        if(t == null) {
            return;
        }
        cbDsTunnel.setDisable(false);
        tfDsUsername.setDisable(false);
        tfDsPassword.setDisable(false);
        tfDsHost.setDisable(false);
        tfDsDatabaseName.setDisable(false);
        // mysql settings
        if(t.getCode().equals("mysql")) {
            tfDsPath.setDisable(true);
            bDsSelectFile.setDisable(true);
            cbDsIntegratedSecurity.setDisable(true);
            cbDsIntegratedSecurity.setSelected(false);
        }
        // postgresql settings
        else if(t.getCode().equals("postgres")) {
            tfDsPath.setDisable(true);
            bDsSelectFile.setDisable(true);
            cbDsIntegratedSecurity.setDisable(true);
            cbDsIntegratedSecurity.setSelected(false);
        }
        // mssql settings
        else if(t.getCode().equals("mssql")) {
            tfDsPath.setDisable(true);
            bDsSelectFile.setDisable(true);
            // Of the four types, only MSSQL leaves integrated security enabled. It is still reset
            // to unchecked.
            cbDsIntegratedSecurity.setDisable(false);
            cbDsIntegratedSecurity.setSelected(false);
        }
        // sqlite settings
        else if(t.getCode().equals("sqlite")) {
            // SQLite is file based, so only the path field and file button stay enabled, and the
            // tunnel choice is disabled.
            cbDsTunnel.setDisable(true);
            tfDsPath.setDisable(false);
            bDsSelectFile.setDisable(false);
            cbDsIntegratedSecurity.setDisable(true);
            cbDsIntegratedSecurity.setSelected(false);
            tfDsUsername.setDisable(true);
            tfDsPassword.setDisable(true);
            tfDsHost.setDisable(true);
            tfDsDatabaseName.setDisable(true);
        }
    }

    /**
     * The host is pointed at the tunnel's local end. For example, local port 8001 gives
     * "localhost:8001". The placeholder leaves the host unchanged.
     */
    public void cbDatasourceTunnel_Action() {
        SshTunnelEntry she = cbDsTunnel.getSelectionModel().getSelectedItem();
        if(she != null && she.isNew() == false) {
            String host = "localhost:" + she.getLocalPort();
            tfDsHost.setText(host);
        }
    }

    /**
     * The chooser is filtered to .sqlite3, .sqlite and .db files. A chosen file that does not
     * exist and lacks ".sqlite3" gets it appended, so "/tmp/data" becomes "/tmp/data.sqlite3". An
     * existing "/tmp/data.db" is kept as is. A cancelled dialog returns null and changes nothing.
     */
    public void selectFile() {
        FileChooser fc  = new FileChooser();
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("sqlite3", "*.sqlite3", "*.sqlite", "*.db"));
        File f = fc.showOpenDialog(root.getScene().getWindow());
        if(f != null) {
            String p = f.getAbsolutePath();
            if(f.exists() == false && p.endsWith(".sqlite3") == false) {
                p += ".sqlite3";
            }
            tfDsPath.setText(p);
        }
    }

    public void integratedSecurityAction() {

    }

    /**
     * A tunnel error is shown but the test goes on, and then fails against the unreachable host.
     */
    public void testConnectionAction() {
        btnDsTestConnection.setDisable(true);
        Thread t = new Thread(() -> {
            SshTunnelEntry ste = cbDsTunnel.getSelectionModel().getSelectedItem();
            // open tunnel if selected
            try {
                if(ste != null && ste.isNew() == false) {
                    taskContainer.startSshTunnel(ste.getId());
                }
            } catch(Exception ex) {
                ex.printStackTrace();
                AlertBoxStage.showAlert(root, "Error", "Tunnel Error", ex.getMessage());
            }
            // start connection test
            DatasourceEntry e = buildDatasourceEntry();
            DbQueryTask qt = new DbQueryTask(e);
            if(qt.testConnection()) {
                AlertBoxStage.showAlert(root, "Ok", "Connection OK", "Successfully connected");
            } else {
                AlertBoxStage.showAlert(root, "Error", "Error", "Error connecting: " + qt.getMessage());
            }
            // stop tunnel
            if(ste != null) {
                taskContainer.stopSshTunnel(ste.getId());
            }
            // The button is re-enabled only after the test and the tunnel stop have finished.
            btnDsTestConnection.setDisable(false);
        });
        t.start();
    }

    public void cancelAction() {
        // Closes without saving. Edits already written into dsentry by a test stay in that object.
        root.getScene().getWindow().hide();
    }

    /**
     * The deletion runs only after confirmation, and only for an entry that already exists. The
     * window is closed through Platform.runLater once the deletion worked. A failed deletion is
     * shown and keeps the window open.
     */
    public void deleteAction() {
        OkCancelStage.showAlert(root, "Delete datasource", "Delete", "Are you sure to delete this datasource?", () -> {
            if(dsentry != null) {
                try {
                    DatasourceService ds = objectContainer.getDatasourceService();
                    ds.deleteDatasource(dsentry.getId());
                } catch (Exception e) {
                    AppLogger.error("Error deleting datasource", e);
                    AlertBoxStage.showAlert(root, "Error", "Error", e.getMessage());
                    return;
                }
            }
            Platform.runLater(() -> {
                root.getScene().getWindow().hide();
            });
        });
    }

    /**
     * Build object DatasourceEntry from settings GUI
     * @return DatasourceEntry
     */
    public DatasourceEntry buildDatasourceEntry() {
        // An existing dsentry is reused so its id is kept and saving updates that datasource.
        if(dsentry == null) {
            dsentry = new DatasourceEntry();
        }
        // Only the name is trimmed. The other texts are stored as typed.
        dsentry.setDatasourceName(tfDsDescription.getText().trim());
        // A database type must be selected. initialize always selects one.
        dsentry.setDatasourceType(cbDsDbtypes.getSelectionModel().getSelectedItem().getCode());
        SshTunnelEntry she = cbDsTunnel.getSelectionModel().getSelectedItem();
        if(she != null && she.isNew() == false) {
            dsentry.setSshTunnelEntryId(she.getId());
        }
        else {
            // Choosing the placeholder clears any tunnel the entry had.
            dsentry.setSshTunnelEntryId(null);
        }
        dsentry.setPath(tfDsPath.getText());
        dsentry.setHost(tfDsHost.getText());
        dsentry.setIntegratedSecurity(cbDsIntegratedSecurity.isSelected());
        dsentry.setUsername(tfDsUsername.getText());
        dsentry.setPassword(tfDsPassword.getText());
        dsentry.setDatabaseName(tfDsDatabaseName.getText());
        return dsentry;
    }

    /**
     * Runs in order: build, validate, save the tunnel if its tab is active, then save the
     * datasource. A failure at any step returns early, and the window stays open.
     */
    public void saveAction() {
        // build datasource entry
        buildDatasourceEntry();
        // validate
        List<ErrorMessage> l = dsentry.validate();
        if(l.size() > 0) {
            AlertBoxStage.showAlert(root, "Error", "Error", l.get(0).getMessage());
            return;
        }
        // active tab is tunnels? if yes, save ssh tunnel too
        if(tpSettingTabs.getSelectionModel().getSelectedItem() == tabSshTunnels) {
            // A rejected tunnel also blocks the datasource save, so the two are not saved half
            // way.
            if(bSaveTunnel_Click() == false) {
                return;
            }
        }
        // save datasource entry
        try {
            DatasourceService ds = objectContainer.getDatasourceService();
            ds.saveDatasource(dsentry);
            // The window closes only after a successful save. On an exception it stays open with
            // the entered values.
            root.getScene().getWindow().hide();
        } catch (Exception ex) {
            AppLogger.error("Error saving datasource", ex);
            AlertBoxStage.showAlert(root, "Error", "Error", ex.getMessage());
        }
    }

}
