/*
 * Starts the program's container once against a temporary home folder and drives its services
 * directly: the settings store, saving and reading datasources, endpoints and SSH tunnels,
 * database queries, the embedded web server and tunnel forwarding. All tests share the one
 * container and its settings database, so values one test saves, such as the server port, stay for
 * the tests after it. Tests that need database servers are skipped unless the environment names
 * them, and the SSH test runs its own SSH server in process.
 */
package com.galnelor.ds2webdata;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.galnelor.ds2webdata.helper.WebdataAppConfig;
import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.ds2webdata.model.DatasourceEntry;
import com.galnelor.ds2webdata.model.DseEndpoint;
import com.galnelor.ds2webdata.model.SshTunnelEntry;
import com.galnelor.ds2webdata.service.DatasourceService;
import com.galnelor.ds2webdata.task.DbQueryTask;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import belnorix.db.common.QueryResult;
import belnorix.db.sqlite.SqlLiteConnection;
import belnorix.exception.InvalidStateException;
import belnorix.license.LicenseHandler;

/**
 * Runs the program's jobs on its own container, built from beans.xml as StartApp does, with the
 * settings in a temporary home folder.
 */
class AppTest {
	static Path home;
	static WebdataObjectContainer oc;
	static DatasourceService ds;

	@BeforeAll
	static void start() throws Exception {
		home = Files.createTempDirectory("ds2webdata-home");
		// user.home is redirected before StartApp runs, so the settings database is created under
		// the temporary folder.
		System.setProperty("user.home", home.toString());
		new StartApp();
		// The container is a singleton that StartApp filled; its datasource service is reused by
		// every test here and by GuiTest.
		oc = WebdataObjectContainer.getInstance();
		ds = oc.getDatasourceService();
	}

	/**
	 * Creates an SQLite file with a product table of two rows, Tea at 2.5 and an HTML-marked Cake
	 * with no price, and registers the file as a datasource under the given name; saving gives the
	 * entry its id.
	 */
	static DatasourceEntry sqliteSource(String name) throws Exception {
		Path db = home.resolve(name + ".db");
		SqlLiteConnection c = new SqlLiteConnection();
		c.setPath(db.toString());
		c.connect();
		c.query("create table product (id integer primary key, title text, price real)");
		c.query("insert into product (title, price) values ('Tea', 2.5), ('<b>Cake</b>', null)");
		// Closing first leaves the file to the program's own connections.
		c.close();
		DatasourceEntry e = new DatasourceEntry();
		e.setDatasourceName(name);
		e.setDatasourceType("sqlite");
		e.setPath(db.toString());
		ds.saveDatasource(e);
		return e;
	}

	/**
	 * Binding port 0 lets the system choose a free port, which is freed again on return; another
	 * process could take it before it is used.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A GET on this machine, retried while the web server is still starting. */
	static String get(int port, String path) throws Exception {
		HttpClient http = HttpClient.newHttpClient();
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build();
		// Up to 101 tries 100 ms apart, about ten seconds; only I/O failures are retried, and the
		// last one is rethrown.
		for (int x = 0;; x++) {
			try {
				return http.send(r, HttpResponse.BodyHandlers.ofString()).body();
			} catch (java.io.IOException ex) {
				if (x == 100) throw ex;
				Thread.sleep(100);
			}
		}
	}

	@Test
	void settingsAreKeptInTheSettingsDatabase() throws Exception {
		WebdataAppConfig ac = oc.getAppConfig();
		assertTrue(Files.exists(home.resolve(".ds2webdata/settings.db")));
		// A fresh settings database starts with the server bound to local addresses only.
		assertTrue(ac.serverLocalOnly());
		ac.setServerPort(50123);
		ac.setServerLocalOnly(false);
		ac.setDecimalSeparator(",");
		// A new config reads the same settings database, so the values just set must show through
		// it.
		WebdataAppConfig reread = new WebdataAppConfig();
		assertEquals(50123, reread.getServerPort());
		assertFalse(reread.serverLocalOnly());
		assertEquals(",", reread.decimalSeparator());
		reread.setDecimalSeparator(";");
		// Only , and . are kept as decimal separators; ; falls back to the dot.
		assertEquals(".", reread.decimalSeparator());
		reread.setProperty("serverPort", "x");
		// A port that is no number falls back to the default port.
		assertEquals(49380, reread.getServerPort());
	}

	@Test
	void datasourcesAndEndpointsAreSavedAndReadBack() throws Exception {
		DatasourceEntry e = new DatasourceEntry();
		e.setDatasourceName("remote");
		e.setDatasourceType("mssql");
		e.setIntegratedSecurity(true);
		e.setHost("db.local");
		ds.saveDatasource(e);
		// The first save inserts and assigns the id; saving again with that id updates the same
		// entry instead of adding one.
		assertNotNull(e.getId());
		e.setHost("db2.local");
		ds.saveDatasource(e);
		DatasourceEntry read = ds.readDatasource(e.getId());
		assertEquals("db2.local", read.getHost());
		assertTrue(read.getIntegratedSecurity());

		DseEndpoint ep = new DseEndpoint();
		ep.setDatasourceEntryId(e.getId());
		ep.setEndpointName("remote-list");
		ep.setQuery("select 1");
		ds.saveEndpoint(ep);
		// Endpoints are found by name; an unknown name gives null.
		assertEquals("select 1", ds.readByEndpointName("remote-list").getQuery());
		assertNull(ds.readByEndpointName("nothing"));
	}

	@Test
	void queriesRunOnAnSqliteDatasource() throws Exception {
		DbQueryTask t = new DbQueryTask(sqliteSource("shop"));
		assertTrue(t.testConnection());
		// price > 1 matches Tea only, since Cake's null price does not compare as greater.
		ResultSet rs = t.query("select title from product where price > ?", 1);
		assertTrue(rs.next());
		assertEquals("Tea", rs.getString(1));
		assertFalse(rs.next());
		t.disconnect();
		// After disconnect, execute runs the set query on its own and keeps the rows as string
		// maps; the HTML in the title comes back unchanged.
		t.setQuery("select title from product order by id");
		t.execute();
		assertEquals("<b>Cake</b>", t.getResult().get(1).getProperty("title"));

		DatasourceEntry bad = new DatasourceEntry();
		bad.setDatasourceType("oracle");
		// An unknown type makes testConnection return false, while execute throws with the message
		// exactly as it is spelled there.
		assertFalse(new DbQueryTask(bad).testConnection());
		assertEquals("Uknown database type", assertThrows(InvalidStateException.class, () -> new DbQueryTask(bad).execute()).getMessage());
	}

	@Test
	void webServerListsEndpointsAndExportsBehindTheLicenceCheck() throws Exception {
		DatasourceEntry e = sqliteSource("webshop");
		DseEndpoint ep = new DseEndpoint();
		ep.setDatasourceEntryId(e.getId());
		ep.setEndpointName("products");
		ep.setQuery("select title, price from product order by id");
		ds.saveEndpoint(ep);

		int port = freePort();
		// A free port and local-only binding, so the server answers on this machine's loopback.
		oc.getAppConfig().setServerPort(port);
		oc.getAppConfig().setServerLocalOnly(true);
		// the licence check as the main window runs it: the stand-in refuses
		System.setProperty("ds2webdata_license_expired", String.valueOf(!new LicenseHandler().allowUsage(oc.getAppConfig())));
		oc.getTaskContainer().startWebserver();
		try {
			String home = get(port, "/");
			// The start page links each endpoint under /export/ followed by its name.
			assertTrue(home.contains("<a href=\"/export/products\">products</a>"), home);
			HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).header("Origin", "http://other.example").build();
			assertTrue(HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).headers().firstValue("Access-Control-Allow-Origin").isEmpty(), "other sites may not read the exports");
			String export = get(port, "/export/products");
			// With the licence check failed, the export answers with the trial message instead of
			// data.
			assertTrue(export.startsWith("Trial expired"), export);
		} finally {
			// Stopping in finally frees the port and the server for later tests.
			oc.getTaskContainer().stopWebserver();
		}
	}

	/** The servers are named by DS2_TEST_MARIADB and DS2_TEST_POSTGRES, which .ci/run sets after starting them. */
	@ParameterizedTest
	@CsvSource({ "mysql, DS2_TEST_MARIADB", "postgres, DS2_TEST_POSTGRES" })
	void queriesRunOnDatabaseServers(String type, String hostVariable) throws Exception {
		String host = System.getenv(hostVariable);
		// assumeTrue aborts the test as skipped, not failed, when the variable is missing.
		assumeTrue(host != null, hostVariable + " is not set");
		DatasourceEntry e = new DatasourceEntry();
		e.setDatasourceName(type);
		e.setDatasourceType(type);
		e.setHost(host);
		e.setDatabaseName("ds2test");
		e.setUsername("ds2");
		e.setPassword("ds2");
		e.setIntegratedSecurity(false);
		ds.saveDatasource(e);
		// The entry is read back, so the query runs on what was stored, password included.
		DbQueryTask t = new DbQueryTask(ds.readDatasource(e.getId()));
		assertTrue(t.testConnection(), t.getMessage());
		t.connect();
		// Dropping first lets reruns on the same server start from a fresh table.
		t.getConnection().query("drop table if exists product");
		t.getConnection().query("create table product (id int primary key, title varchar(40), price decimal(6,2))");
		t.getConnection().query("insert into product values (1, 'Tea', 2.50), (2, 'Cake', null)");
		ResultSet rs = t.query("select title, price from product where price > ?", 1);
		assertTrue(rs.next());
		assertEquals("Tea", rs.getString(1));
		// decimal(6,2) comes back as a BigDecimal with scale 2, and BigDecimal.equals compares
		// scale, so 2.50 is expected rather than 2.5.
		assertEquals(new java.math.BigDecimal("2.50"), rs.getBigDecimal(2));
		assertFalse(rs.next());
		// a forward-only result set, the JDBC default, is counted to its end
		QueryResult<DatasourceEntry> q = new QueryResult<>();
		q.fill(DatasourceEntry.class, t.getConnection().getConnection().prepareStatement("select title from product").executeQuery(), Map.of("pageSize", 1));
		// A page of one row is kept, yet the count covers both rows.
		assertEquals(2, q.getRowCount());
		t.disconnect();

		e.setPassword("wrong");
		// The entry is changed but not saved; the wrong password alone must fail the connection
		// test.
		assertFalse(new DbQueryTask(e).testConnection());
	}

	/** A line sent by the target server, read through the local port. */
	static String through(int localPort, ServerSocket target) throws Exception {
		// The client socket opens first so the tunnel forwards a connection that accept can take;
		// the target then sends a line that must come out of the local port.
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", localPort); java.net.Socket remote = target.accept()) {
			remote.getOutputStream().write("rows\n".getBytes());
			remote.getOutputStream().flush();
			return new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine();
		}
	}

	@Test
	void sshTunnelForwardsALocalPortThroughTheSshHost() throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only user tunnel with password secret gets in, and any port forwarding is allowed, so
		// the program's own login and forwarding are what is tested.
		sshd.setPasswordAuthenticator((user, pw, session) -> "tunnel".equals(user) && "secret".equals(pw));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();
		try (ServerSocket target = new ServerSocket(0)) {
			SshTunnelEntry e = new SshTunnelEntry();
			e.setTunnelName("local");
			e.setSshHost("127.0.0.1");
			e.setSshPort(sshd.getPort());
			e.setSshUsername("tunnel");
			e.setSshPassword("wrong");
			e.setRemoteIp("127.0.0.1");
			e.setRemotePort(target.getLocalPort());
			e.setLocalPort(freePort());
			ds.saveSshTunnel(e);
			// A wrong password fails the SSH login, and startSshTunnel passes the JSch exception
			// on.
			assertThrows(com.jcraft.jsch.JSchException.class, () -> oc.getTaskContainer().startSshTunnel(e.getId()));
			e.setSshPassword("secret");
			ds.saveSshTunnel(e);
			oc.getTaskContainer().startSshTunnel(e.getId());
			// The line sent by the target arrives through the local port, so traffic runs local
			// port, SSH host, target.
			assertEquals("rows", through(e.getLocalPort(), target));
			// a changed entry (saved in a later second) restarts the tunnel on the same local port
			Thread.sleep(1000);
			ds.saveSshTunnel(e);
			oc.getTaskContainer().startSshTunnel(e.getId());
			assertEquals("rows", through(e.getLocalPort(), target));
			// Deleting the entry removes it from the list and from lookups by id.
			ds.deleteSshTunnel(e.getId());
			assertTrue(ds.readTunnels().isEmpty());
			assertNull(ds.readTunnel(e.getId()));
		} finally {
			sshd.stop();
		}
	}
}
