package com.galnelor.ds2webdata.service;

import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.ds2webdata.model.DatasourceEntry;
import com.galnelor.ds2webdata.model.DseEndpoint;
import com.galnelor.ds2webdata.model.SshTunnelEntry;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;
import belnorix.util.AppLogger;
import belnorix.util.StringUtil;

/**
 * Contains storing and Retrieving methods for datasources. Ssh tunnels and datastore endpoints.
 */
public class DatasourceService extends ServiceBase {
	protected WebdataObjectContainer objectContainer;

	public WebdataObjectContainer getObjectContainer() {
		return objectContainer;
	}

	public void setObjectContainer(WebdataObjectContainer objectContainer) {
		this.objectContainer = objectContainer;
	}

	/**
	 * Saves a tunnel config to storage.
	 *
	 * @param e SSH tunnel entry
	 */
	public void saveSshTunnel(SshTunnelEntry e) throws IOException, SQLException {
		Integer t = (int) (System.currentTimeMillis() / 1000L);
		e.setTimestamp(t);
		getConnection().save("ssh_tunnel_entry", "ssh_tunnel_entry_id", e);
	}

	/**
	 * Deletes an SSH tunnel entry
	 *
	 * @param id tunnel_id
	 * @throws IOException
	 * @throws SQLException
	 */
	public void deleteSshTunnel(Integer id) throws IOException, SQLException {
		// Delete tunnel
		getConnection().query("delete from ssh_tunnel_entry where ssh_tunnel_entry_id = ?", id);

		// Delete usage of tunnel at datasource
		getConnection().query("update datasource_entry set ssh_tunnel_entry_id = null where ssh_tunnel_entry_id = ?", id);

		// Stop running tunnel
		try {
			objectContainer.getTaskContainer().stopSshTunnel(id);
		} catch (Exception e) {
			AppLogger.error("Error stopping ssh tunnel after deletion", e);
		}
	}

	/**
	 * Returns a list of tunnel entries.
	 *
	 * @return SSH tunnel entries
	 */
	public List<SshTunnelEntry> readTunnels() throws SQLException {
		List<BaseStringMap> bsms = getConnection().queryBsmList("select * from ssh_tunnel_entry");
		List<SshTunnelEntry> l = new ArrayList<>();
		for (BaseStringMap m : bsms) {
			l.add(new SshTunnelEntry(m));
		}
		return l;
	}

	/**
	 * Retrieves a SSH tunnel entry.
	 *
	 * @param id tunnel_id
	 * @return tunnel entry, or null if not found
	 * @throws SQLException
	 */
	public SshTunnelEntry readTunnel(Integer id) throws SQLException {
		BaseStringMap bsm = getConnection().queryBsm("select * from ssh_tunnel_entry where ssh_tunnel_entry_id = ?", id);
		if (bsm == null) {
			return null;
		}
		return new SshTunnelEntry(bsm);
	}


	/**
	 * Saves a database config to storage.
	 *
	 * @param e Datasource entry
	 */
	public void saveDatasource(DatasourceEntry e) throws IOException, SQLException {
		getConnection().save("datasource_entry", "datasource_entry_id", e);
	}

	/**
	 * Deletes a datasource entry
	 *
	 * @param de_id datasource_id
	 * @throws SQLException
	 */
	public void deleteDatasource(Integer de_id) throws SQLException {
		// Delete datasource
		getConnection().query("delete from datasource_entry where datasource_entry_id = ?", de_id);

		// Delete endpoints and their properties
		getConnection().query("delete from dse_endpoint_property where dse_endpoint_id in (select dse_endpoint_id from dse_endpoint where datasource_entry_id = ?)", de_id);
		getConnection().query("delete from dse_endpoint where datasource_entry_id = ?", de_id);
	}

	/**
	 * Returns a list of database entries
	 *
	 * @return database entries
	 */
	public List<DatasourceEntry> readDatasources() throws SQLException {
		List<BaseStringMap> bsms = getConnection().queryBsmList("select * from datasource_entry order by datasource_name");
		List<DatasourceEntry> l = new ArrayList<>();
		for (BaseStringMap bsm : bsms) {
			l.add(new DatasourceEntry(bsm));
		}
		return l;
	}

	/**
	 * Retrieves a datasource entry
	 *
	 * @param id datasource_id
	 * @return datasource entry
	 * @throws SQLException
	 */
	public DatasourceEntry readDatasource(Integer id) throws SQLException {
		BaseStringMap bsm = getConnection().queryBsm("select * from datasource_entry where datasource_entry_id = ?", id);
		return new DatasourceEntry(bsm);
	}

	/**
	 * Returns a DseEndpoint by endpoint name
	 *
	 * @param endpointName endpoint name
	 * @return endpoint, or null if not found
	 * @throws SQLException
	 */
	public DseEndpoint readByEndpointName(String endpointName) throws SQLException {
		Integer id = getConnection().queryInteger("select dse_endpoint_id from dse_endpoint where endpoint_name = ?", endpointName);
		if (id == null) {
			return null;
		}
		return readDseEndpoint(id);
	}

	/**
	 * Retrieves a endpoint.
	 *
	 * @param id endpoint_id
	 * @return endpoint with its properties, or null if not found
	 * @throws SQLException
	 */
	public DseEndpoint readDseEndpoint(Integer id) throws SQLException {
		BaseStringMap rec = getConnection().queryBsm("select * from dse_endpoint where dse_endpoint_id = ?", id);
		if (rec == null) {
			return null;
		}
		DseEndpoint e = new DseEndpoint(rec);
		List<BaseStringMap> props = getConnection().queryBsmList("select * from dse_endpoint_property where dse_endpoint_id = ?", e.getId());
		for (BaseStringMap p : props) {
			String k = p.getProperty("prop_key");
			String v = p.getProperty("prop_val");
			e.setProperty(k, v);
		}
		return e;
	}

	/**
	 * Deletes an endpoint and its properties
	 *
	 * @param id endpoint_id
	 * @throws SQLException
	 */
	public void deleteDseEndpoint(Integer id) throws SQLException {
		// Delete endpoint
		getConnection().query("delete from dse_endpoint where dse_endpoint_id = ?", id);

		// Delete endpoint_props
		getConnection().query("delete from dse_endpoint_property where dse_endpoint_id = ?", id);
	}

	/**
	 * Saves an enpoint
	 *
	 * @param ep endpoint
	 * @throws IOException
	 * @throws SQLException
	 */
	public void saveEndpoint(DseEndpoint ep) throws IOException, SQLException {
		// Save main table
		getConnection().save("dse_endpoint", "dse_endpoint_id", ep);

		// Save properties
		List<DseEndpoint.DseEndpointProperty> props = ep.getPropertyList();
		for (int x = 0; x < props.size(); x++) {
			DseEndpoint.DseEndpointProperty prop = props.get(x);
			if (!StringUtil.isEmpty(prop.propKey)) {
				// Load existing property
				BaseStringMap bsm = getConnection().queryBsm("select * from dse_endpoint_property where dse_endpoint_id = ? and prop_key = ?", ep.getId(), prop.propKey);
				if (bsm == null) {
					// Property not exist - prepare a new one
					bsm = new BaseStringMap();
					bsm.setProperty("dse_endpoint_id", ep.getId());
					bsm.setProperty("prop_key", prop.propKey);
				}
				bsm.setProperty("prop_val", prop.propVal);
				getConnection().save("dse_endpoint_property", "dse_endpoint_property_id", bsm);
			}
		}
	}

	/**
	 * Reads all endpoints
	 *
	 * @return endpoints with datasource info
	 * @throws SQLException
	 */
	public List<DseEndpoint> readEndpoints() throws SQLException {
		String sql = "select ep.*, de.datasource_name, de.datasource_type, de.ssh_tunnel_entry_id from dse_endpoint ep " +
				"join datasource_entry de on (de.datasource_entry_id = ep.datasource_entry_id) order by de.datasource_name, ep.endpoint_name";
		List<BaseStringMap> recs = getConnection().queryBsmList(sql);
		List<DseEndpoint> eps = new ArrayList<>();
		for (int x = 0; x < recs.size(); x++) {
			eps.add(new DseEndpoint(recs.get(x)));
		}
		return eps;
	}
}
