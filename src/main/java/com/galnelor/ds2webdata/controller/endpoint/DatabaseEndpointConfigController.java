/*
 * Backs a form for editing one database endpoint: its name, a row limit and an SQL query against a
 * chosen datasource. The user can run the query and page through the results in a table, list the
 * database's tables, save the endpoint or delete it. The query and table actions run their work
 * through SimpleTask.run, with a success body and an error handler. Each run opens an SSH tunnel
 * when one is configured, and opens and closes its own DbQueryTask connection. Table and button
 * updates go through Platform.runLater. The shared queryTask field lets cancelQueryAction reach
 * the query that is running.
 */
package com.galnelor.ds2webdata.controller.endpoint;

import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.ds2webdata.model.DatasourceEntry;
import com.galnelor.ds2webdata.model.DseEndpoint;
import com.galnelor.ds2webdata.service.DatasourceService;
import com.galnelor.ds2webdata.task.DbQueryTask;
import com.galnelor.ds2webdata.task.TaskContainer;
import com.galnelor.gui.controller.AlertBoxStage;
import com.galnelor.gui.controller.OkCancelStage;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import belnorix.db.common.SqlConnection;
import belnorix.db.sql.SqlDatabase;
import belnorix.db.sql.SqlTable;
import belnorix.event.MessageBus;
import belnorix.exception.ContainerException;
import belnorix.jobs.handler.SimpleTask;
import belnorix.model.BaseStringMap;
import belnorix.model.validator.ErrorMessage;
import belnorix.util.AppLogger;
import belnorix.util.StringUtil;

public class DatabaseEndpointConfigController {

    protected WebdataObjectContainer objectContainer;
    protected TaskContainer taskContainer;
    protected DatasourceService datasourceService;

    protected DatasourceEntry datasourceEntry;
    /**
     * Null means a new endpoint; saveAction creates one on first save.
     */
    protected DseEndpoint dseEndpoint = null;

    public Node root;
    public Button bSave;
    public Label lblDatasourceName;
    public TextField tfEndpointName;
    public Spinner<Integer> sRowLimit;
    public TextArea taQuery;
    public Button bExecuteQuery;
    public Button bShowTables;
    public Button bCancelQuery;
    public TableView tvResult;
    public Pagination pPagination;

    /**
     * Rows per page, used both to compute the page offset and to compute the page count.
     */
    protected int pageSize = 15;
    /**
     * Non-null only while a query or table listing holds a connection; cancelQueryAction reads it.
     */
    protected DbQueryTask queryTask = null;
    public Button bDelete;

    public DatabaseEndpointConfigController() throws ContainerException {
        objectContainer = WebdataObjectContainer.getInstance();
        taskContainer = objectContainer.getTaskContainer();
        datasourceService = objectContainer.getDatasourceService();
    }

    /**
     * Must be called before doQuery, showTablesAction or saveAction, which all dereference
     * datasourceEntry.
     */
    public void setDatasourceEntry(DatasourceEntry e) {
        this.datasourceEntry = e;
        Platform.runLater(() -> {
            lblDatasourceName.setText(e.getDatasourceName());
        });
    }

    public DseEndpoint getDseEndpoint() {
        return dseEndpoint;
    }

    /**
     * Fills the form from an existing endpoint and enables Delete; a missing rowLimit property
     * shows as 10000.
     */
    public void setDseEndpoint(DseEndpoint dseEndpoint) {
        this.dseEndpoint = dseEndpoint;
        Platform.runLater(() -> {
            tfEndpointName.setText(dseEndpoint.getEndpointName());
            Integer rowLimit = dseEndpoint.getPropertyInt("rowLimit", 10000);
            ((SpinnerValueFactory.IntegerSpinnerValueFactory) sRowLimit.getValueFactory()).setValue(rowLimit);
            taQuery.setText(dseEndpoint.getQuery());
            bDelete.setDisable(false);
        });
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void initialize() {
        bDelete.setDisable(true);
        // Only allow slug characters in the endpoint name
        tfEndpointName.addEventFilter(KeyEvent.KEY_TYPED, evt -> {
            // KEY_TYPED events normally carry no key code, so in practice this test rarely filters
            // anything.
            if (evt.getCode() == KeyCode.ESCAPE) return;
            String c = evt.getCharacter();
            // An event with no character passes through untouched.
            if (c.length() == 0) return;
            char c2 = c.charAt(0);
            // Consuming the event drops the character, so the name can only contain slug
            // characters.
            if (!StringUtil.isSlugChar(c2)) {
                evt.consume();
            }
        });

        sRowLimit.setEditable(true);
        // Row limit is kept between 1 and 1,000,000 and starts at 10000.
        sRowLimit.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000000, 10000));

        pPagination.setPageCount(1);
        // A change of the page index re-runs the query for that page. While the pagination is
        // disabled (a query or table listing runs, or its result is being shown) the index is
        // changed by the code, and no query is started.
        pPagination.currentPageIndexProperty().addListener(c -> {
            if (!pPagination.isDisable()) pPaginationChanged();
        });

        // Double click on a table puts a select query for it into the query field
        tvResult.setOnMouseClicked(evt -> {
            if (evt.getClickCount() <= 1) return;
            Object o = tvResult.getSelectionModel().getSelectedItem();
            if (o == null) return;
            // Only rows placed by showTables are SqlTable objects; a double click on query result
            // rows does nothing.
            if (o instanceof SqlTable t) {
                String sql = "select *\nfrom " + t.getTableRef() + "\n";
                taQuery.setText(sql);
            }
        });
    }

    /**
     * Resets to the first page before querying; the buttons are disabled first, so the index
     * change starts no second query through the pagination listener.
     */
    public void executeQueryAction() {
        disableButtons();
        pPagination.setCurrentPageIndex(0);
        doQuery();
    }

    /**
     * Reads one page of the query result. With pageSize 15 on page index 2, start is 30: the
     * cursor skips 30 rows, then reads up to 15. The page count comes from the cursor's row number
     * after moving to the end, or for a forward-only result from counting the rows to the end.
     */
    public void doQuery() {
        disableButtons();
        Integer stei = datasourceEntry.getSshTunnelEntryId();
        SimpleTask.run(() -> {
            Platform.runLater(() -> bCancelQuery.setDisable(false));
            // A tunnel is opened only for a positive tunnel id.
            if (stei != null && stei > 0) {
                taskContainer.startSshTunnel(stei);
            }
            queryTask = new DbQueryTask(datasourceEntry);
            queryTask.connect();
            ResultSet rs = queryTask.query(taQuery.getText());
            // The page index is kept so it can be restored when the results are shown.
            int pageStart = pPagination.getCurrentPageIndex();
            int start = pageSize * pPagination.getCurrentPageIndex();
            // Scrollable result sets can jump straight to a row; forward-only ones must be stepped
            // through.
            int rsType = rs.getType();
            // Scroll resultset to selected page
            if (rsType == ResultSet.TYPE_SCROLL_INSENSITIVE || rsType == ResultSet.TYPE_SCROLL_SENSITIVE) {
                // Use absolute method if available
                rs.absolute(start);
            } else {
                // Just iterate through items
                for (int x = 0; x < start; x++) {
                    // Stops early when the result has fewer rows than the offset, leaving the page
                    // empty.
                    if (!rs.next()) break;
                }
            }
            // Read page data
            List<BaseStringMap> recs = new ArrayList<>();
            // The size check comes first, so the cursor stays on the page's last row.
            for (int x = 0; x < pageSize && rs.next(); x++) {
                BaseStringMap bsm = SqlConnection.record2bsm(rs);
                recs.add(bsm);
            }

            // Get resultset last row number
            int totalRows = start + recs.size();
            if (rsType == ResultSet.TYPE_SCROLL_INSENSITIVE || rsType == ResultSet.TYPE_SCROLL_SENSITIVE) {
                // Use absolute method if available; getRow gives the cursor row number, and 0
                // when the cursor is on no row.
                rs.absolute(-1);
                totalRows = rs.getRow();
            } else {
                // Count the rest, since getRow may be 0 once a forward-only cursor is past the end
                while (rs.next()) totalRows++;
            }
            // Example: row 31 with pageSize 15 gives ceil(2.07) = 3 pages.
            int pages = (int) Math.ceil((double) totalRows / pageSize);
            // A row number of 0 would give 0 pages; at least one is kept for the Pagination
            // control.
            if (pages <= 0) pages = 1;

            // The connection is closed and the field cleared before results are shown, so a later
            // cancel finds nothing to cancel.
            queryTask.disconnect();
            queryTask = null;

            showQueryResult(recs, pageStart, pages);
            enableButtons();
            Platform.runLater(() -> bCancelQuery.setDisable(true));
        }, ex -> {
            AppLogger.error("Error executing query", ex);
            setQueryError(ex.getMessage());
            try {
                // If the failure happened before queryTask was set, the NullPointerException lands
                // in the catch below and is only logged.
                queryTask.disconnect();
                queryTask = null;
            } catch (Exception e) {
                AppLogger.error("Error closing db connection", e);
            }
            enableButtons();
            Platform.runLater(() -> bCancelQuery.setDisable(true));
        });
    }

    public void pPaginationChanged() {
        doQuery();
    }

    /**
     * Rebuilds the table from scratch; an empty page is shown as an error text instead.
     */
    public void showQueryResult(List<BaseStringMap> recs, int pageStart, int pageCount) {
        if (recs.size() == 0) {
            setQueryError("No records returned");
            return;
        }
        Platform.runLater(() -> {
            tvResult.getItems().clear();
            tvResult.getColumns().clear();

            // Pick the keys of first record and use for columns of table
            BaseStringMap first = recs.get(0);
            // Columns come from the first record's keys only.
            List<String> keys = new ArrayList<>(first.getKeys());

            int colCounter = 0;
            for (int colno = 0; colno < keys.size(); colno++) {
                String k = keys.get(colno);
                TableColumn<BaseStringMap, String> col = new TableColumn<>(k);
                // Make column value from BaseStringMap
                col.setCellValueFactory(f -> new SimpleStringProperty(f.getValue().getProperty(k)));
                tvResult.getColumns().add(col);
                // Check max columns
                colCounter++;
                // The count is checked after the column is added, so the loop stops once more than
                // 400 columns are present.
                if (colCounter > 400) {
                    AppLogger.log("Max colcount reached (400), columns returned by query: " + colCounter);
                    break;
                }
            }

            tvResult.getItems().addAll(recs);
            pPagination.setPageCount(pageCount);
            // Index and count are set after the rows, so the control shows the page that was
            // fetched.
            pPagination.setCurrentPageIndex(pageStart);
        });
    }

    /**
     * Called from the query threads, so the controls change on the JavaFX thread, after the
     * results queued before.
     */
    public void enableButtons() {
        Platform.runLater(() -> {
            bExecuteQuery.setDisable(false);
            bShowTables.setDisable(false);
            pPagination.setDisable(false);
        });
    }

    public void disableButtons() {
        bExecuteQuery.setDisable(true);
        bShowTables.setDisable(true);
        pPagination.setDisable(true);
    }

    /**
     * Lists the database's tables with the same connect, tunnel and cleanup steps as doQuery; the
     * cancel button is not enabled here.
     */
    public void showTablesAction() {
        disableButtons();
        Integer stei = datasourceEntry.getSshTunnelEntryId();
        SimpleTask.run(() -> {
            if (stei != null && stei > 0) {
                taskContainer.startSshTunnel(stei);
            }
            queryTask = new DbQueryTask(datasourceEntry);
            queryTask.connect();
            SqlDatabase db = queryTask.getConnection().getSqlDatabase();
            showTables(db);
            queryTask.disconnect();
            queryTask = null;
            enableButtons();
        }, ex -> {
            ex.printStackTrace();
            setQueryError(ex.getMessage());
            try {
                queryTask.disconnect();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            queryTask = null;
            enableButtons();
        });
    }

    /**
     * Replaces any query result with a single "Tables" column whose rows are SqlTable objects, the
     * type the double-click handler looks for.
     */
    public void showTables(SqlDatabase db) {
        Platform.runLater(() -> {
            tvResult.getItems().clear();
            tvResult.getColumns().clear();
            TableColumn<SqlTable, String> col1 = new TableColumn<>("Tables");
            col1.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getTableRef()));
            tvResult.getColumns().add(col1);
            List<SqlTable> tables = db.getTables();
            // Sorted by String.compareTo, so ordering is case-sensitive.
            tables.sort((o1, o2) -> o1.getTableRef().compareTo(o2.getTableRef()));
            tvResult.getItems().addAll(tables);
            tvResult.refresh();
            pPagination.setPageCount(1);
        });
    }

    /**
     * The message shows as the table placeholder, which is only visible because the rows are
     * cleared; the old columns stay.
     */
    public void setQueryError(String message) {
        Platform.runLater(() -> {
            TextArea taError = new TextArea();
            taError.setWrapText(true);
            taError.setText(message);
            tvResult.getItems().clear();
            tvResult.setPlaceholder(taError);
            pPagination.setPageCount(1);
        });
    }

    /**
     * Copies the form into the endpoint, validates it and saves it. Only the first validation
     * error is shown. On success the window closes and an "endpoints-updated" message is
     * broadcast.
     */
    public void saveAction() {
        if (dseEndpoint == null) {
            dseEndpoint = new DseEndpoint();
        }
        dseEndpoint.setDatasourceEntryId(datasourceEntry.getId());
        dseEndpoint.setEndpointName(tfEndpointName.getText());
        dseEndpoint.setQuery(taQuery.getText());
        dseEndpoint.setProperty("rowLimit", sRowLimit.getValue());

        List<ErrorMessage> errors = dseEndpoint.validate();
        if (errors.size() > 0) {
            AlertBoxStage.showAlert(root,
                    "Error", "Error",
                    errors.get(0).getMessage());
            return;
        }

        try {
            datasourceService.saveEndpoint(dseEndpoint);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.error("Error saving endpoint", ex);
            AlertBoxStage.showAlert(root,
                    "Error", "Error",
                    ex.getMessage());
            return;
        }
        // Reached only after a successful save; a failed save keeps the window open for
        // correction.
        root.getScene().getWindow().hide();
        MessageBus.getInstance().sendMessage("endpoints-updated");
    }

    /**
     * After confirmation, deletes only an endpoint that already exists. A failed delete is shown
     * and keeps the window open. No "endpoints-updated" message is sent here.
     */
    public void deleteAction() {
        OkCancelStage.showAlert(root, "Delete endpoint", "Delete",
                "Are you sure to delete this endpoint?", () -> {
                    // Delete the endpoint
                    if (dseEndpoint != null) {
                        try {
                            DatasourceService ds = objectContainer.getDatasourceService();
                            ds.deleteDseEndpoint(dseEndpoint.getId());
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

    public void cancelAction() {
        root.getScene().getWindow().hide();
    }

    public void cancelQueryAction() {
        // Reads the field once so the null check and the cancel call use the same object even if
        // the query finishes and clears it meanwhile.
        DbQueryTask t = queryTask;
        if (t != null) {
            try {
                t.cancelQuery();
            } catch (Exception e) {
                AppLogger.error("Error force disconnecting queryTask", e);
            }
        }
    }

}
