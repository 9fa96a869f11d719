/*
 * Drives the main window: it fills three tables with datasources, endpoints and running tasks from
 * the object container, opens modal dialogs for app settings, datasources and endpoints, and
 * mirrors log output into a text area. Rows flow one way, from the datasource service and task
 * container into the tables. Each dialog reloads its table through an on-hidden handler when it
 * closes. Changes made elsewhere arrive through the message bus, where two message names trigger
 * reloads, and log lines arrive through the AppLogger listener callbacks. initialize needs the UI
 * fields already set, since it wires handlers, builds columns, loads rows and then starts the
 * webserver.
 */
package com.galnelor.ds2webdata.controller;

import com.galnelor.ds2webdata.StartApp;
import com.galnelor.ds2webdata.controller.endpoint.DatabaseEndpointConfigStage;
import com.galnelor.ds2webdata.helper.WebdataAppConfig;
import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.ds2webdata.model.DatasourceEntry;
import com.galnelor.ds2webdata.model.DseEndpoint;
import com.galnelor.ds2webdata.service.DatasourceService;
import com.galnelor.ds2webdata.task.TaskContainer;
import com.galnelor.ds2webdata.task.WebServerTask;
import com.galnelor.ds2webdata.task.WebrequestTask;
import com.galnelor.gui.controller.AlertBoxStage;
import com.galnelor.gui.controller.OkCancelStage;
import com.galnelor.gui.util.ClipboardUtil;

import java.sql.SQLException;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Window;

import belnorix.event.EventMessage;
import belnorix.event.MessageBus;
import belnorix.event.MessageSubscriber;
import belnorix.exception.ContainerException;
import belnorix.jobs.TaskBase;
import belnorix.jobs.TaskStoppable;
import belnorix.jobs.handler.SimpleTask;
import belnorix.license.LicenseHandler;
import belnorix.util.AppLogger;
import belnorix.util.StringUtil;

public class MainGuiController implements MessageSubscriber, AppLogger.AppLoggerListener {
	/**
	 * Container from WebdataObjectContainer.getInstance(); the config, datasource service and task
	 * container used below are all fetched from it.
	 */
	protected WebdataObjectContainer objectContainer = WebdataObjectContainer.getInstance();
	protected WebdataAppConfig appConfig;
	protected DatasourceService datasourceService;
	
	/**
	 * Used as the owner for alerts and to find the main window that dialogs are made modal to.
	 */
	public Node root;
	
	public MenuItem miAppSettings;
	public MenuItem miClose;
	
	public TabPane tpMain;
	
	public Button bAddDatasource;
	public Button bEditDatasource;
	public Button bDeleteDatasource;
	public TableView<DatasourceEntry> tvDatasources;
	
	public TableView<DseEndpoint> tvEndpoints;

	public TableView<TaskBase> tvTasks;
	
	public TextArea taDebugOutput;


	/**
	 * Registers this instance with the message bus and the logger, so message(), logMessage() and
	 * logError() can be invoked for it from here on; a ContainerException from the container
	 * lookups aborts construction.
	 */
	public MainGuiController() throws ContainerException {
		appConfig = objectContainer.getAppConfig();
		datasourceService = objectContainer.getDatasourceService();

		MessageBus.getInstance().subscribe(this);
		AppLogger.getInstance().addListener(this);
	}
	
	public void initialize() {
		miClose.setOnAction(evt -> miClose_Click());
		
		bAddDatasource.setOnAction(evt -> bAddDatasource_Click());
		bEditDatasource.setOnAction(evt -> bEditDatasource_Click());
		
		initDatasourcesTable();
		
		initEndpointsTable();
		
		initTasksTable();

		// The webserver is started only after handlers and tables are set up; a start failure is
		// logged and the window still opens with its tables filled.
		try {
			objectContainer.getTaskContainer().startWebserver();
		} catch (ContainerException e) {
			e.printStackTrace();
			AppLogger.error("Error starting webserver", e);
		}

		checkLicense();
	}
	
	
	public void checkLicense() {
		// The check runs through SimpleTask.run and returns early, leaving the system property
		// unset, when the container reports that no license check applies.
		SimpleTask.run(() -> {
			if(objectContainer.licenseCheck() == false) {
				return;
			}

			LicenseHandler lh = new LicenseHandler();
			if(!lh.allowUsage(appConfig)) {
				// Alerts are queued with Platform.runLater so the dialog is built on the JavaFX
				// thread, while the expired property is set directly in the task.
				Platform.runLater(() -> {
					String licenseMessage = "Db To Sheets has reached its end of free usage. Please see vendor.example for more information";
					// A message supplied by the license handler replaces the default text.
					if(lh.hasUserMessage()) {
						licenseMessage = lh.getUserMessage();
					}
					AlertBoxStage.showAlert(root, "License expired", "License expired", licenseMessage);
				});
				System.setProperty("ds2webdata_license_expired", "true");
			}
			else {
				Platform.runLater(() -> {
					// When usage is allowed, an alert appears only if the handler has a message to
					// show.
					if(lh.hasUserMessage()) {
						AlertBoxStage.showAlert(root, "License", "Message", lh.getUserMessage());
					}
				});
				System.setProperty("ds2webdata_license_expired", "false");
			}
		});
	}

	/**
	 * Restarts the webserver only when there is no webserver task, or when the configured port or
	 * local-only flag differs from the running task's. For example, port 8080 unchanged but
	 * local-only switched from true to false sets changed and leads to stop then start.
	 */
	public void updateWebserverSettings() {
		try {
			int newSp = appConfig.getServerPort();
			boolean localOnly = appConfig.serverLocalOnly();
			TaskContainer tc = objectContainer.getTaskContainer();
			WebServerTask t = tc.getWebserverTask();
			boolean changed = false;
			// Every check is guarded by !changed, so once t is found null the later checks that
			// call t's getters are skipped.
			if(!changed && t == null) {
				changed = true;
			}
			if(!changed && newSp != t.getServerPort()) {
				changed = true;
			}
			if(!changed && localOnly != t.isServerLocalOnly()) {
				changed = true;
			}
			if(!changed) {
				return;
			}

			// The webserver is stopped and started again so it runs with the changed settings.
			tc.stopWebserver();
			tc.startWebserver();

			Platform.runLater(()-> {
				tvEndpoints.refresh();
			});
		}
		catch(Exception ex) {
			ex.printStackTrace();
			AlertBoxStage.showAlert(root, "Error", "Webserver error", "Error re-starting webserver: " + ex.getMessage());
		}
	}

	
	////////////////////////////////////////////////////////
	// INIT DATASOURCES
	
	public void initDatasourcesTable() {
		tvDatasources.setOnMouseClicked(evt -> {
			// A double click opens the editor only when a row is selected.
			if(evt.getClickCount() == 2) {
				if(tvDatasources.getSelectionModel().getSelectedItem() != null) {
					bEditDatasource_Click();	
				}
			}
		});


		// Columns are cleared first so calling this method again does not append duplicate
		// columns.
		tvDatasources.getColumns().clear();
		
		TableColumn<DatasourceEntry, String> col1 = new TableColumn<>("Description");
		col1.setPrefWidth(250);
		col1.setCellValueFactory(cellData -> {
			String n = cellData.getValue().getDatasourceName();
			return new SimpleStringProperty(n);
		});
		tvDatasources.getColumns().add(col1);

		TableColumn<DatasourceEntry, String> col2 = new TableColumn<>("Type");
		col2.setPrefWidth(150);
		col2.setCellValueFactory(cellData -> {
			String type = cellData.getValue().getDatasourceType();
			return new SimpleStringProperty(type);
		});
		tvDatasources.getColumns().add(col2);
		
		TableColumn<DatasourceEntry, String> col3 = new TableColumn<>("Tunnel");
		col3.setPrefWidth(80);
		col3.setCellValueFactory(cellData -> {
			Integer steid = cellData.getValue().getSshTunnelEntryId();
			// Null or non-positive tunnel ids show N: null or 0 gives N, 5 gives Y.
			String n = (steid != null && steid > 0) ? "Y" : "N";
			return new SimpleStringProperty(n);
		});
		tvDatasources.getColumns().add(col3);

		// loadDatasources also reloads the endpoint table.
		loadDatasources();
	}	

	
	////////////////////////////////////////////////////////
	// INIT ENDPOINTS
	
	public void initEndpointsTable() {

		tvEndpoints.getColumns().clear();
		
		TableColumn<DseEndpoint, String> col1 = new TableColumn<>("Type");
		col1.setPrefWidth(80);
		col1.setCellValueFactory(cellData -> {
			// Type, datasource and tunnel values are read from the endpoint's string map by key,
			// so a missing key yields an empty cell.
			String n = cellData.getValue().getBaseStringMap().getProperty("datasource_type");
			return new SimpleStringProperty(n);
		});
		tvEndpoints.getColumns().add(col1);
		
		TableColumn<DseEndpoint, String> col2 = new TableColumn<>("Datasource");
		col2.setPrefWidth(150);
		col2.setCellValueFactory(cellData -> {
			String n = cellData.getValue().getBaseStringMap().getProperty("datasource_name");
			return new SimpleStringProperty(n);
		});
		tvEndpoints.getColumns().add(col2);
		
		TableColumn<DseEndpoint, String> col3 = new TableColumn<>("Endpoint");
		col3.setPrefWidth(350);
		col3.setCellValueFactory(cellData -> {
			String url = cellData.getValue().getEndpointUrl();
			return new SimpleStringProperty(url);
		});
		tvEndpoints.getColumns().add(col3);

		TableColumn<DseEndpoint, String> col4 = new TableColumn<>("Tunnel");
		col4.setPrefWidth(50);
		col4.setCellValueFactory(cellData -> {
			String n = cellData.getValue().getBaseStringMap().getProperty("ssh_tunnel_entry_id");
			// An empty or "0" tunnel id shows a dash; "3" would show Y.
			if(StringUtil.isEmpty(n) || "0".equals(n)) {
				return new SimpleStringProperty("-");
			}
			
			return new SimpleStringProperty("Y");
		});
		tvEndpoints.getColumns().add(col4);
		
		TableColumn<DseEndpoint, HBox> col5 = new TableColumn<>("Actions");
		col5.setPrefWidth(75);
		col5.setCellValueFactory(cellData -> {
			// A new HBox with its own Copy button is built each time the factory runs for a row,
			// and the button copies that row's endpoint URL.
			HBox b = new HBox();

			final Button bCopy = new Button("Copy");
			bCopy.setOnAction(evt -> {
				ClipboardUtil.setClipboardText(cellData.getValue().getEndpointUrl());
				// briefly disable the button as feedback that the URL was copied
				bCopy.setDisable(true);
				// The 500 ms pause runs on a separate thread so the UI thread is not blocked while
				// waiting.
				Thread t = new Thread(() -> {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}
					Platform.runLater(() -> bCopy.setDisable(false));
				});
				t.start();
			});
			b.getChildren().add(bCopy);
			
			return new SimpleObjectProperty<>(b);			
		});
		tvEndpoints.getColumns().add(col5);

		
		// A double click on a selected endpoint opens the same editor as editEndpointAction, with
		// failures logged and shown in an alert.
		tvEndpoints.setOnMouseClicked(evt -> {
			if(evt.getClickCount() == 2) {
				DseEndpoint ep = tvEndpoints.getSelectionModel().getSelectedItem();
				if(ep == null) {
					return;
				}
				
				try {
					editEndpoint(ep);
				}
				catch(Exception ex) { 
					ex.printStackTrace();
					AppLogger.error("Error opening DseEndpoint editor", ex);
					AlertBoxStage.showAlert(root, "Error", "Error", ex.getMessage());
				}
			}
		});
		
		// A load failure here is only logged, so the table stays empty but the window still
		// initializes.
		try {
			loadEndpoints();
		}
		catch(Exception ex) { 
			AppLogger.error("Error loading endpoints", ex);
		}
	}
	
	
	////////////////////////////////////////////////////////
	// INIT TASKS
	
	public void initTasksTable() {

		tvTasks.getColumns().clear();
		
		TableColumn<TaskBase, String> col1 = new TableColumn<>("Name");
		col1.setPrefWidth(250);
		col1.setCellValueFactory(cellData -> {
			String n = cellData.getValue().getTaskName();
			return new SimpleStringProperty(n);
		});
		tvTasks.getColumns().add(col1);
		
		TableColumn<TaskBase, String> col2 = new TableColumn<>("Query");
		col2.setPrefWidth(250);
		col2.setCellValueFactory(cellData -> {
			String n = "";
			// Only WebrequestTask rows have a query; other task types show an empty string.
			if(cellData.getValue() instanceof WebrequestTask) {
				WebrequestTask t = (WebrequestTask)cellData.getValue();
				n = t.getQuery();
			}
			return new SimpleStringProperty(n);
		});
		tvTasks.getColumns().add(col2);
		
		TableColumn<TaskBase, HBox> col3 = new TableColumn<>("Action");
		col3.setPrefWidth(80);
		col3.setCellValueFactory(cellData -> {
			HBox b = new HBox();
			
			// Only tasks implementing TaskStoppable get a Stop button; other rows get an empty
			// HBox.
			if(cellData.getValue() instanceof TaskStoppable) {
				final Button bStop = new Button("Stop");
				bStop.setOnAction(evt -> {
					((TaskStoppable)cellData.getValue()).stop();
				});
				b.getChildren().add(bStop);
			}

			return new SimpleObjectProperty<>(b);			
		});
		tvTasks.getColumns().add(col3);

	}

	public void updateTasks() {
		try {
			// Replaces all rows with the task container's current list; on a ContainerException
			// the previous rows stay.
			List<TaskBase> tasks = objectContainer.getTaskContainer().getTasks();
			tvTasks.getItems().setAll(tasks);
		} catch (ContainerException e) {
			e.printStackTrace();
		}
	}

	
	////////////////////////////////////////////////////////
	// MENU ACTION HANDLERS

	public void miAppSettingsAction() {
		try {
			AppSettingsStage s = new AppSettingsStage();
			s.initOwner(root.getScene().getWindow());
			s.initModality(Modality.WINDOW_MODAL);

			// Closing the settings window checks whether the webserver needs a restart.
			s.setOnHidden(evt -> {
				updateWebserverSettings();
			});

			s.show();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void miClose_Click() {
		// Shutdown is delegated to the application instance held in StartApp.
		StartApp.instance.stopApp();
	}

	public void miAboutAction() {
		try {
			// The license code dialog is window-modal over the main window.
			LicenseCodeBoxStage s = new LicenseCodeBoxStage();
			s.initOwner(root.getScene().getWindow());
			s.initModality(Modality.WINDOW_MODAL);
			s.show();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	
	
	
	////////////////////////////////////////////////////////
	// Datasources
	
	public void bAddDatasource_Click() {
		try {
			// Opens the datasource dialog with no entry set; closing it reloads datasources and
			// endpoints.
			DatasourceSettingsStage s = new DatasourceSettingsStage();
			s.initOwner(root.getScene().getWindow());
			s.initModality(Modality.WINDOW_MODAL);
			s.setOnHidden(evt -> loadDatasources());
			s.show();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void bEditDatasource_Click() {
		// A selected row is required; without one an error alert is shown and no dialog opens.
		DatasourceEntry e = tvDatasources.getSelectionModel().getSelectedItem();
		if(e == null) {
			AlertBoxStage.showAlert(root, "Error", "Error", "No datasource selected");
			return;
		}
		
		try {
			DatasourceSettingsStage s = new DatasourceSettingsStage();
			s.initOwner(root.getScene().getWindow());
			s.initModality(Modality.WINDOW_MODAL);
			s.setOnHidden(evt -> loadDatasources());
			// The selected entry is handed to the dialog's controller before show, so the dialog
			// opens on that entry.
			s.getDatasourceSettingsController().setDatasourceEntry(e);
			s.show();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void bDeleteDatasource_Click() {
		DatasourceEntry e = tvDatasources.getSelectionModel().getSelectedItem();
		if(e == null) {
			AlertBoxStage.showAlert(root, "Error", "Error", "No datasource selected");
			return;
		}
		OkCancelStage.showAlert(root, "Delete datasource", "Delete", "Are you sure to delete this datasource?", () -> {
			try {
				datasourceService.deleteDatasource(e.getId());
			} catch (Exception ex) {
				AppLogger.error("Error deleting datasource", ex);
			}
			loadDatasources();
		});
	}

	
	public void loadDatasources() {
		try {
			// Rows are read before the table is cleared, so a read failure leaves the old rows in
			// place and is only logged.
			List<DatasourceEntry> entries = objectContainer.getDatasourceService().readDatasources();
			tvDatasources.getItems().clear();
			tvDatasources.getItems().addAll(entries);
			
			// Endpoints are reloaded too, since their table shows datasource names and types.
			loadEndpoints();
		}
		catch(Exception ex) { 
			AppLogger.error("Error loading datasources", ex);
		}
	}
	
	
	////////////////////////////////////////////////////////
	// Endpoints
	
	public void addEndpointAction() {
		try {
			Window owner = root.getScene().getWindow();
			NewEndpointStage s = new NewEndpointStage();
			s.initOwner(owner);
			s.initModality(Modality.WINDOW_MODAL);
			// The owner is also stored on the new-endpoint controller, so the configuration dialog
			// it opens next can still be owned by the main window after this dialog hides.
			s.getNewEndpointController().ownerWindow = owner;
			s.show();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void editEndpointAction() {
		// Same editor as the double-click path, but an alert is shown when nothing is selected.
		DseEndpoint ep = tvEndpoints.getSelectionModel().getSelectedItem();
		if(ep == null) {
			AlertBoxStage.showAlert(root, "Error", "Error", "No endpoint selected");
			return;
		}
		
		try {
			editEndpoint(ep);
		}
		catch(Exception ex) { 
			ex.printStackTrace();
			AppLogger.error("Error opening DseEndpoint editor", ex);
			AlertBoxStage.showAlert(root, "Error", "Error", ex.getMessage());
		}
	}
	
	
	
	public void loadEndpoints() throws SQLException {
		// A SQLException goes to the caller; because the read comes before the clear, a failure
		// keeps the current rows.
		List<DseEndpoint> eps = datasourceService.readEndpoints();
		tvEndpoints.getItems().clear();
		tvEndpoints.getItems().addAll(eps);
	}
	
	public void editEndpoint(DseEndpoint ep) throws SQLException {
		Integer dse_id = ep.getDatasourceEntryId();
		// The endpoint's datasource entry decides which editor opens; a SQLException from this
		// lookup propagates, while errors building the dialog are caught and logged.
		DatasourceEntry e = datasourceService.readDatasource(dse_id);
		
		try {
			// Only mysql, postgres, mssql and sqlite entries open the database endpoint dialog;
			// any other type shows an alert.
			if("mysql".equals(e.getDatasourceType()) || "postgres".equals(e.getDatasourceType()) || "mssql".equals(e.getDatasourceType()) 
					|| "sqlite".equals(e.getDatasourceType())) {

				DatabaseEndpointConfigStage s = new DatabaseEndpointConfigStage();
				Window w = root.getScene().getWindow();
				s.initOwner(w);
				s.initModality(Modality.WINDOW_MODAL);
				// Both the entry and the existing endpoint are passed, unlike the new-endpoint
				// path, which passes only the entry.
				s.getDatabaseEndpointConfigController().setDatasourceEntry(e);
				s.getDatabaseEndpointConfigController().setDseEndpoint(ep);
				// Closing the dialog reloads the endpoint table so edits appear.
				s.setOnHidden(evt -> {
					try {
						loadEndpoints();
					} catch (Exception ex) {
						AppLogger.error("Error loading endpoints", ex);
					}
				});
				
				s.show();
			}
			else {
				AlertBoxStage.showAlert(root, "Error", "Error", "Unknown datasource type");
				return;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			AppLogger.error("Error opending endpoint config", ex);
		}
	}
	
	
	

	
	///////////////////////////////////////
	// Messages

	@Override
	public void message(EventMessage msg) {
		// Only these two message names are handled; any other message is ignored.
		if("endpoints-updated".equals(msg.getMessage())) {
			try {
				loadEndpoints();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if("TaskContainer-updated".equals(msg.getMessage())) {
			updateTasks();
		}
	}


	@Override
	public void logMessage(String s) {
		// Text changes are queued with Platform.runLater, so callers need not be on the JavaFX
		// thread.
		Platform.runLater(() -> {
			taDebugOutput.appendText(s);
			taDebugOutput.appendText("\n");
			// Once the text exceeds 1,000,000 characters the first 500,000 are dropped: at
			// 1,000,020 characters the last 500,020 remain.
			if(taDebugOutput.getText().length() > 1_000_000) {
				String s2 = taDebugOutput.getText().substring(500_000);
				taDebugOutput.setText(s2);
			}
		});
	}

	@Override
	public void logError(String s) {
		Platform.runLater(() -> {
			// Errors go to the same text area as log messages, marked with an Err: prefix.
			taDebugOutput.appendText("Err: ");
			taDebugOutput.appendText(s);
			taDebugOutput.appendText("\n");
		});
	}

	
}
