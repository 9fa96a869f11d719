/*
 * Keeps the list of live background tasks, SSH tunnels and the web server, and starts and stops
 * them. It wires each new task's update and exception callbacks back into itself. Each add and
 * remove, and each start or stop, publishes TaskContainer-updated on the message bus. Tunnels are
 * matched by entry id and restarted when the stored entry's timestamp differs from the running
 * copy's. startWebserver returns early when any web server task is already listed.
 */
package com.galnelor.ds2webdata.task;

import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.ds2webdata.model.SshTunnelEntry;
import com.galnelor.gui.controller.AlertBoxStage;
import com.jcraft.jsch.JSchException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import belnorix.event.MessageBus;
import belnorix.exception.ContainerException;
import belnorix.jobs.TaskBase;
import belnorix.jobs.TaskUpdate;
import belnorix.util.AppLogger;

public class TaskContainer {
	/**
	 * A copy-on-write list, so callers iterating it on other threads see a snapshot while tasks
	 * are added or removed.
	 */
	protected List<TaskBase> tasks = new CopyOnWriteArrayList<>();

	public List<TaskBase> getTasks() {
		return tasks;
	}

	/**
	 * Connects to an SSH Tunnel. Reuses a running tunnel if its entry is unchanged, otherwise restarts it.
	 *
	 * @param sshTunnelEntryId tunnel_id
	 * @throws SQLException
	 */
	public synchronized void startSshTunnel(Integer sshTunnelEntryId) throws ContainerException, SQLException, JSchException {
		// A null or non-positive id means no tunnel is configured, so nothing happens.
		if (sshTunnelEntryId == null || sshTunnelEntryId <= 0) {
			return;
		}

		// Load tunnel entry from database
		SshTunnelEntry e = WebdataObjectContainer.getInstance().getDatasourceService().readTunnel(sshTunnelEntryId);

		// Find tunnel task
		SshTunnelTask t = null;
		// Linear search for the first tunnel task whose entry id equals the requested id.
		for (int x = 0; x < tasks.size(); x++) {
			TaskBase st = tasks.get(x);
			if (st instanceof SshTunnelTask) {
				SshTunnelTask st2 = (SshTunnelTask) st;
				if (st2.getSshTunnelEntry().getId().equals(sshTunnelEntryId)) {
					t = st2;
					break;
				}
			}
		}

		// Tunnel exists and is the same as in database?
		if (t != null && e.getTimestamp().equals(t.getSshTunnelEntry().getTimestamp())) {
			// Tunnel is open. Keep open. Update usage time
			t.touchLastUsage();

			// Use existing tunnel
			return;
		}

		// Stop tunnel if running
		stopSshTunnel(sshTunnelEntryId);

		// New tunnel
		final SshTunnelTask t2 = new SshTunnelTask();
		// The lambdas capture the final t2, so the callbacks report this exact task to the
		// container.
		t2.setTaskUpdateListener((taskUpdate) -> handleTaskUpdate(t2, taskUpdate));
		t2.setExceptionHandler((ex) -> handleTaskException(t2, ex));
		// Connects before the task is added, so if it throws, nothing is listed and no update
		// message is sent.
		t2.openTunnel(e);
		this.addTask(t2);
		// Started after being added, so the keep-alive thread belongs to a task that is already
		// listed.
		t2.start();

		MessageBus.getInstance().sendMessage("TaskContainer-updated");
	}

	/**
	 * Starts Webserver
	 *
	 * @throws ContainerException
	 */
	public synchronized void startWebserver() throws ContainerException {
		// Server running?
		for (int x = tasks.size() - 1; x >= 0; x--) {
			// Any listed web server ends the method, so this never starts a second one.
			if (tasks.get(x) instanceof WebServerTask) {
				return;
			}
		}

		// Start server
		final WebServerTask t = new WebServerTask();
		t.setTaskUpdateListener((taskUpdate) -> handleTaskUpdate(t, taskUpdate));
		t.setExceptionHandler((ex) -> handleTaskException(t, ex));
		addTask(t);
		t.start();

		MessageBus.getInstance().sendMessage("TaskContainer-updated");
	}

	/**
	 * Returns WebserverTask. If not running returns null
	 * @return webserver task or null
	 */
	public WebServerTask getWebserverTask() {
		for (int x = 0; x < tasks.size(); x++) {
			if (tasks.get(x) instanceof WebServerTask) {
				return (WebServerTask) tasks.get(x);
			}
		}
		return null;
	}

	/**
	 * Stops webserver
	 */
	public synchronized void stopWebserver() {
		// Collect webserver tasks
		List<WebServerTask> webtasks = new ArrayList<>();
		for (int x = 0; x < tasks.size(); x++) {
			if (tasks.get(x) instanceof WebServerTask) {
				webtasks.add((WebServerTask) tasks.get(x));
			}
		}

		for (int x = 0; x < webtasks.size(); x++) {
			try {
				// stop is called only when running is set, and errors from it are printed; the
				// task is removed from the list in every case.
				if(webtasks.get(x).running) {
					webtasks.get(x).stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			removeTask(webtasks.get(x));
		}

		MessageBus.getInstance().sendMessage("TaskContainer-updated");
	}

	/**
	 * Stops SSH Tunnels
	 */
	public void stopSshTunnel(Integer id) {
		List<SshTunnelTask> sshtasks = new ArrayList<>();
		// Every task matching the id is closed, not only the first; an unknown id still sends the
		// update message.
		for (int x = tasks.size() - 1; x >= 0; x--) {
			TaskBase t = tasks.get(x);
			if (t instanceof SshTunnelTask) {
				SshTunnelTask tt = (SshTunnelTask) t;
				if (tt.getSshTunnelEntry().getId().equals(id)) {
					sshtasks.add(tt);
				}
			}
		}

		for (SshTunnelTask tt : sshtasks) {
			// close blocks until the keep-alive thread has disconnected, so the local port is free
			// before startSshTunnel opens a replacement.
			tt.close();
			removeTask(tt);
		}

		MessageBus.getInstance().sendMessage("TaskContainer-updated");
	}

	public void addTask(TaskBase t) {
		// Locks the list object itself, separately from the lock used by the container's
		// synchronized methods.
		synchronized (tasks) {
			tasks.add(t);
			MessageBus.getInstance().sendMessage("TaskContainer-updated");
		}
	}

	public void removeTask(TaskBase t) {
		synchronized (tasks) {
			tasks.remove(t);
			MessageBus.getInstance().sendMessage("TaskContainer-updated");
		}
	}

	public void executeQuery(DbQueryTask t){
	}

	protected void handleTaskUpdate(TaskBase task, TaskUpdate update) {
	}

	protected void handleTaskException(TaskBase task, Exception ex) {
		// Every task error is logged; an alert appears only for a web server still flagged as
		// running, because stop clears that flag first.
		AppLogger.error("Task error: " + task.getTaskName(), ex);
		if (task instanceof WebServerTask && ((WebServerTask) task).running) {
			AlertBoxStage.showAlert("Error", "Webserver error", "Error starting webserver: " + ex.getMessage());
		}
	}
}
