/*
 * Drives the program's JavaFX main window as a user would: it starts the same container through
 * AppTest.start, opens MainWindow on the FX thread, then fires buttons and menu items, fills form
 * fields and waits for the windows and table rows each action should produce. Every access to a
 * control goes through fx, which runs it on the FX thread and waits for it, and waitUntil polls
 * such checks, since dialogs, queries and table reloads finish later than the call that starts
 * them. The tests share the one window, container and settings database, and each creates its own
 * datasources under distinct names so lists can be searched by name.
 */
package com.galnelor.ds2webdata;

import static com.galnelor.ds2webdata.AppTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galnelor.ds2webdata.controller.AppSettingsController;
import com.galnelor.ds2webdata.controller.AppSettingsStage;
import com.galnelor.ds2webdata.controller.DatasourceSettingsController;
import com.galnelor.ds2webdata.controller.DatasourceSettingsStage;
import com.galnelor.ds2webdata.controller.LicenseCodeBoxController;
import com.galnelor.ds2webdata.controller.LicenseCodeBoxStage;
import com.galnelor.ds2webdata.controller.NewEndpointController;
import com.galnelor.ds2webdata.controller.NewEndpointStage;
import com.galnelor.ds2webdata.controller.endpoint.DatabaseEndpointConfigController;
import com.galnelor.ds2webdata.controller.endpoint.DatabaseEndpointConfigStage;
import com.galnelor.ds2webdata.model.DatasourceEntry;
import com.galnelor.ds2webdata.model.DseEndpoint;
import com.galnelor.ds2webdata.model.MyDbType;
import com.galnelor.ds2webdata.model.SshTunnelEntry;
import com.galnelor.ds2webdata.task.DbQueryTask;
import com.galnelor.ds2webdata.task.WebrequestTask;
import com.galnelor.gui.controller.AlertBoxStage;
import com.galnelor.gui.controller.OkCancelStage;

import belnorix.db.sql.SqlTable;
import belnorix.jobs.TaskBase;
import belnorix.model.BaseStringMap;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Opens the program's main window as MainWindow builds it, on a display (Xvfb on CI), with the
 * settings in a temporary home folder, and works each screen through its buttons and menus.
 */
class GuiTest {
	/** Reads the product table until cancelled, so SQLite refuses writes to the file meanwhile. */
	static final String ENDLESS = "with recursive c(x) as (select 1 union all select x + 1 from c) select count(*) from c, product";
	static Stage main;

	@BeforeAll
	static void openMainWindow() throws Exception {
		// start sets the temporary home and the container; the port is set after it and before the
		// window opens, so the web server answers on a port known to be free.
		start();
		oc.getAppConfig().setServerPort(freePort());
		// startup may run only once per JVM; the empty runnable is all that is needed to start the
		// FX thread.
		Platform.startup(() -> {});
		main = fx(() -> {
			Stage s = new Stage();
			new MainWindow().start(s);
			return s;
		});
	}

	static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<>(c);
		Platform.runLater(f);
		// Waits at most 20 seconds; an exception thrown by the call arrives wrapped in an
		// ExecutionException.
		return f.get(20, TimeUnit.SECONDS);
	}

	static void waitUntil(Callable<Boolean> c) throws Exception {
		// 200 polls 100 ms apart, about 20 seconds, each check run on the FX thread.
		for (int x = 0; x < 200; x++) {
			if (fx(c)) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out");
	}

	/** The showing window of the given type (and title, if given), once it has opened. */
	static <T extends Window> T window(Class<T> type, String title) throws Exception {
		// A one-element array holds the result because the lambda can only read effectively final
		// locals; once set it stays set across polls.
		Object[] found = new Object[1];
		waitUntil(() -> {
			// Window.getWindows lists only showing windows; if several match, the last in the list
			// is kept.
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && (title == null || title.equals(((Stage) w).getTitle()))) {
					found[0] = w;
				}
			}
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	static <T extends Node> T node(String id) {
		@SuppressWarnings("unchecked")
		T n = (T) main.getScene().lookup("#" + id);
		return n;
	}

	/** The button that a table's action column builds for a row. */
	static Button rowButton(TableView<?> tv, int col, int row) {
		// The cell value of an action column is an HBox whose first child is the row's button.
		HBox b = (HBox) tv.getColumns().get(col).getCellObservableValue(row).getValue();
		return (Button) b.getChildren().get(0);
	}

	/** Selects the named datasource in the main window's table and fires the given button. */
	static void datasourceButton(TableView<DatasourceEntry> tv, String name, String button) throws Exception {
		fx(() -> {
			// The first entry with the name is selected; get throws if none is listed.
			tv.getSelectionModel().select(tv.getItems().stream().filter(e -> name.equals(e.getDatasourceName())).findFirst().get());
			((Button) node(button)).fire();
			return null;
		});
	}

	@Test
	void startOpensTheMainWindowAndTheWebServer() throws Exception {
		assertTrue(main.isShowing());
		assertEquals("Db To Sheets", main.getTitle());
		assertTrue(Files.exists(home.resolve(".ds2webdata/settings.db")));
		// The server answers on the port set in openMainWindow.
		assertTrue(get(oc.getAppConfig().getServerPort(), "/").contains("<h1>Db To Sheets</h1>"));
	}

	@Test
	void datasourcesAreAddedTestedEditedAndDeleted() throws Exception {
		String db = sqliteSource("shop-file").getPath();
		SshTunnelEntry tunnel = new SshTunnelEntry();
		tunnel.setTunnelName("gui-tunnel");
		tunnel.setSshHost("127.0.0.1");
		tunnel.setLocalPort(freePort());
		ds.saveSshTunnel(tunnel);
		DatasourceEntry ms = new DatasourceEntry();
		ms.setDatasourceName("gui-mssql");
		ms.setDatasourceType("mssql");
		ms.setIntegratedSecurity(true);
		ms.setHost("db.local");
		ms.setSshTunnelEntryId(tunnel.getId());
		// An MSSQL entry with integrated security, linked to a tunnel, so the edit below can check
		// that both are kept.
		ds.saveDatasource(ms);
		TableView<DatasourceEntry> tv = node("tvDatasources");
		fx(() -> { ((Button) node("bAddDatasource")).fire(); return null; });
		DatasourceSettingsStage s = window(DatasourceSettingsStage.class, null);
		DatasourceSettingsController c = s.getDatasourceSettingsController();
		fx(() -> {
			c.tfDsDescription.setText("gui-shop");
			// The type is selected by an equal MyDbType, so the type's equality decides the match.
			c.cbDsDbtypes.getSelectionModel().select(new MyDbType("sqlite", "SQLite"));
			c.tfDsPath.setText(db);
			c.btnDsTestConnection.fire();
			return null;
		});
		// The connection test reports success in an alert titled Ok, which is closed before
		// saving.
		AlertBoxStage ok = window(AlertBoxStage.class, "Ok");
		fx(() -> { ok.hide(); return null; });
		fx(() -> { c.saveAction(); return null; });
		// Saving closes the settings window and the table reloads to list the new entry.
		waitUntil(() -> !s.isShowing() && tv.getItems().stream().anyMatch(e -> "gui-shop".equals(e.getDatasourceName())));

		// a stored MSSQL datasource keeps its integrated security, and its tunnel when another tunnel is saved
		datasourceButton(tv, "gui-mssql", "bEditDatasource");
		DatasourceSettingsStage ms1 = window(DatasourceSettingsStage.class, null);
		DatasourceSettingsController mc = ms1.getDatasourceSettingsController();
		// The form is filled after the window opens, so the test waits for the stored host before
		// changing anything.
		waitUntil(() -> "db.local".equals(mc.tfDsHost.getText()));
		fx(() -> {
			mc.tfTunnelName.setText("gui-tunnel 2");
			mc.tfSshHost.setText("127.0.0.1");
			// A second tunnel on the next port is saved from the form; saving the datasource after
			// it must keep the first tunnel's id.
			mc.tfLocalPort.setText(String.valueOf(tunnel.getLocalPort() + 1));
			mc.bSaveTunnel.fire();
			mc.saveAction();
			return null;
		});
		waitUntil(() -> !ms1.isShowing());
		DatasourceEntry msRead = ds.readDatasource(ms.getId());
		assertTrue(msRead.getIntegratedSecurity());
		assertEquals(tunnel.getId(), msRead.getSshTunnelEntryId());

		datasourceButton(tv, "gui-shop", "bEditDatasource");
		DatasourceSettingsStage edit = window(DatasourceSettingsStage.class, null);
		DatasourceSettingsController ec = edit.getDatasourceSettingsController();
		// Waiting for the stored path makes sure the form has loaded before the rename.
		waitUntil(() -> db.equals(ec.tfDsPath.getText()));
		fx(() -> { ec.tfDsDescription.setText("gui-shop 2"); ec.saveAction(); return null; });
		waitUntil(() -> tv.getItems().stream().anyMatch(e -> "gui-shop 2".equals(e.getDatasourceName())));

		datasourceButton(tv, "gui-shop 2", "bDeleteDatasource");
		OkCancelStage confirm = window(OkCancelStage.class, "Delete datasource");
		fx(() -> { confirm.bOk.fire(); return null; });
		// String.valueOf guards against entries without a name.
		waitUntil(() -> tv.getItems().stream().noneMatch(e -> String.valueOf(e.getDatasourceName()).startsWith("gui-shop")));
		assertTrue(ds.readDatasources().stream().noneMatch(e -> String.valueOf(e.getDatasourceName()).startsWith("gui-shop")));
	}

	@Test
	void endpointsAreQueriedPagedCancelledSavedCopiedAndDeleted() throws Exception {
		DatasourceEntry e = sqliteSource("gui-products");
		DbQueryTask w = new DbQueryTask(e);
		w.connect();
		// Two more rows make four, so a page size of 1 gives four pages: Tea, Cake, Pie, Jam by
		// id; this connection stays open for the delete further down.
		w.getConnection().query("insert into product (title) values ('Pie'), ('Jam')");
		fx(() -> { ((Button) node("bAddEndpoint")).fire(); return null; });
		NewEndpointController n = ((NewEndpointStage) window(NewEndpointStage.class, null)).getNewEndpointController();
		fx(() -> {
			// The datasource is chosen by its id; Next opens the configuration window for a
			// database endpoint.
			n.cbDatasource.getSelectionModel().select(n.cbDatasource.getItems().stream().filter(d -> d.getId().equals(e.getId())).findFirst().get());
			n.bNext.fire();
			return null;
		});
		DatabaseEndpointConfigStage s = window(DatabaseEndpointConfigStage.class, null);
		DatabaseEndpointConfigController c = s.getDatabaseEndpointConfigController();
		fx(() -> { c.bShowTables.fire(); return null; });
		// Show tables fills the result table with SqlTable rows, among them product.
		waitUntil(() -> c.tvResult.getItems().stream().anyMatch(t -> t instanceof SqlTable st && "product".equals(st.getTableRef())));
		fx(() -> {
			c.setPageSize(1);
			c.tfEndpointName.setText("gui-products");
			c.taQuery.setText("select title from product order by id");
			c.bExecuteQuery.fire();
			return null;
		});
		waitUntil(() -> c.pPagination.getPageCount() == 4 && !c.pPagination.isDisable() && c.tvResult.getItems().size() == 1
				&& "Tea".equals(((BaseStringMap) c.tvResult.getItems().get(0)).getProperty("title")));
		fx(() -> { c.pPagination.setCurrentPageIndex(1); return null; });
		// Page index 1 is the second row, Cake; the page loads through a new query, after which
		// the execute button is enabled again.
		waitUntil(() -> !c.bExecuteQuery.isDisabled() && c.tvResult.getItems().size() == 1 && "<b>Cake</b>".equals(((BaseStringMap) c.tvResult.getItems().get(0)).getProperty("title")));

		// run from the second page: one query, which the cancel ends, so the file takes writes again
		fx(() -> { c.taQuery.setText(ENDLESS); c.bExecuteQuery.fire(); return null; });
		// Cancel is pressed on each poll, since the query may not have started at the first;
		// afterwards execute is enabled and the result table shows a TextArea placeholder.
		waitUntil(() -> {
			c.bCancelQuery.fire();
			return !c.bExecuteQuery.isDisabled() && c.tvResult.getPlaceholder() instanceof TextArea;
		});
		// The delete can only succeed once the endless read has ended, which shows that the cancel
		// stopped it.
		w.getConnection().query("delete from product where title = 'Jam'");
		w.disconnect();

		// Saving closes the configuration window and lists the endpoint in the main window's
		// table.
		fx(() -> { c.taQuery.setText("select title from product"); c.bSave.fire(); return null; });
		TableView<DseEndpoint> tv = node("tvEndpoints");
		waitUntil(() -> !s.isShowing() && tv.getItems().stream().anyMatch(ep -> "gui-products".equals(ep.getEndpointName())));
		String url = fx(() -> {
			int row = 0;
			while (!"gui-products".equals(tv.getItems().get(row).getEndpointName())) row++;
			// Column 4 holds the button that copies the endpoint's URL; the row is then selected
			// for the edit button below.
			rowButton(tv, 4, row).fire();
			tv.getSelectionModel().select(row);
			return tv.getItems().get(row).getEndpointUrl();
		});
		assertEquals("http://127.0.0.1:" + oc.getAppConfig().getServerPort() + "/export/gui-products", url);
		waitUntil(() -> url.equals(Clipboard.getSystemClipboard().getString()));

		fx(() -> { ((Button) node("bEditEndpoint")).fire(); return null; });
		DatabaseEndpointConfigController edit = window(DatabaseEndpointConfigStage.class, null).getDatabaseEndpointConfigController();
		// The test waits until the stored query has loaded and Delete is enabled.
		waitUntil(() -> "select title from product".equals(edit.taQuery.getText()) && !edit.bDelete.isDisabled());
		fx(() -> { edit.bDelete.fire(); return null; });
		OkCancelStage confirm = window(OkCancelStage.class, "Delete endpoint");
		fx(() -> { confirm.bOk.fire(); return null; });
		waitUntil(() -> tv.getItems().stream().noneMatch(ep -> "gui-products".equals(ep.getEndpointName())));
		// The endpoint is gone from storage as well as from the table.
		assertNull(ds.readByEndpointName("gui-products"));
	}

	@Test
	void tasksTableStopsARunningTaskAndTheLogShowsItsLines() throws Exception {
		DatasourceEntry e = sqliteSource("gui-tasks");
		DbQueryTask q = new DbQueryTask(e);
		// A WebrequestTask for /export/slow wraps the query task, so stopping it from the tasks
		// table must end the query on its own thread.
		WebrequestTask t = new WebrequestTask("/export/slow", q);
		Exception[] failed = new Exception[1];
		Thread running = new Thread(() -> {
			try {
				// The endless query runs on its own thread; the exception it throws when stopped
				// is kept for the check below.
				q.query(ENDLESS).next();
			} catch (Exception ex) {
				failed[0] = ex;
			}
		});
		running.start();
		// Tasks are added on the FX thread, since the tasks table shows them.
		fx(() -> { oc.getTaskContainer().addTask(t); return null; });
		TableView<TaskBase> tv = node("tvTasks");
		waitUntil(() -> tv.getItems().contains(t));
		waitUntil(() -> {
			// Column 2 holds the stop button; it is pressed on each poll until the query thread
			// has ended.
			rowButton(tv, 2, tv.getItems().indexOf(t)).fire();
			return !running.isAlive();
		});
		// The stopped query ended with an exception, not with a result.
		assertNotNull(failed[0]);
		oc.getTaskContainer().removeTask(t);

		TextArea log = node("taDebugOutput");
		// The debug log area shows lines logged while the program runs, among them a Binding line.
		waitUntil(() -> log.getText().contains("Binding @ localhost:"));
	}

	@Test
	void appSettingsAreSavedAndTheWebServerMovesToTheNewPort() throws Exception {
		int port = freePort();
		// The first item of the first menu opens the settings window.
		fx(() -> { ((MenuBar) main.getScene().lookup(".menu-bar")).getMenus().get(0).getItems().get(0).fire(); return null; });
		AppSettingsController c = window(AppSettingsStage.class, null).getAppSettingsController();
		fx(() -> {
			c.sServerPort.getValueFactory().setValue(port);
			c.rbComma.setSelected(true);
			c.bSave.fire();
			return null;
		});
		// After saving, the web server answers on the new port; get retries while it moves.
		assertTrue(get(port, "/").contains("<h1>Db To Sheets</h1>"));
		assertEquals(port, oc.getAppConfig().getServerPort());
		// The comma radio button is stored as the , decimal separator.
		assertEquals(",", oc.getAppConfig().decimalSeparator());
	}

	@Test
	void licenceIsCheckedAtStartAndACodeIsRefused() throws Exception {
		// The licence check at start shows a License expired alert.
		assertNotNull(window(AlertBoxStage.class, "License expired"));
		// The first item of the second menu opens the licence code window.
		fx(() -> { ((MenuBar) main.getScene().lookup(".menu-bar")).getMenus().get(1).getItems().get(0).fire(); return null; });
		LicenseCodeBoxController c = (LicenseCodeBoxController) window(LicenseCodeBoxStage.class, null).getController();
		fx(() -> { c.tfLicenseCode.setText("AAAA-BBBB-CCCC"); c.btnCheckCode.fire(); return null; });
		// The code check finishes later and sets licenseValid to FALSE when the code is refused.
		waitUntil(() -> Boolean.FALSE.equals(c.licenseValid));
		assertEquals("Error: No licence server is available", fx(() -> c.lblStatusLicenseCode.getText()));
		// The refused code leaves the expired flag at true.
		assertEquals("true", System.getProperty("ds2webdata_license_expired"));
	}

	@Test
	void windowSizeAndPositionAreRestored() throws Exception {
		double[] restored = fx(() -> {
			main.setX(70);
			main.setY(50);
			main.setWidth(700);
			main.setHeight(500);
			// The dimensions are saved under the window's name and read back by a second
			// MainWindow started on a new stage.
			oc.getAppConfig().saveWindowDimensions("MainWindow", main);
			Stage s = new Stage();
			new MainWindow().start(s);
			// read as start leaves it: under Xvfb the display's late resize to the scene's 800x600 may follow
			return new double[] { s.getX(), s.getY(), s.getWidth(), s.getHeight() };
		});
		assertArrayEquals(new double[] { 70, 50, 700, 500 }, restored);
	}
}
