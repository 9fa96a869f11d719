/*
 * Maintains an SSH local port forward. openTunnel connects a JSch session with password login and
 * binds a loopback port that forwards to remoteIp:remotePort through the SSH host. start then runs
 * execute on a new thread, which sends a keep-alive every 5 seconds. close clears running,
 * interrupts that thread and joins it, so the thread's finally block disconnects the session.
 * openTunnel must come before start, because execute uses the session it creates.
 */
package com.galnelor.ds2webdata.task;

import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.ds2webdata.model.SshTunnelEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Properties;

import belnorix.jobs.TaskBase;
import belnorix.jobs.TaskStoppable;
import belnorix.jobs.TaskUpdate;
import belnorix.jobs.interfaces.RunnableExceptionHandler;
import belnorix.jobs.interfaces.TaskUpdateListener;
import belnorix.util.AppLogger;

public class SshTunnelTask extends TaskBase implements TaskStoppable {
    /**
     * Epoch milliseconds, refreshed through touchLastUsage when the container reuses this tunnel.
     */
    protected Long lastUsage = System.currentTimeMillis(); // last request
    /**
     * Set at the top of openTunnel, before connecting, and cleared only by close; execute leaves
     * its loop when it sees false.
     */
    protected boolean running = false;
    protected Thread thread = null;
    /**
     * Connected by openTunnel, kept alive and finally disconnected by execute; test also
     * overwrites this field.
     */
    protected Session session = null;
    protected SshTunnelEntry sshTunnelEntry;

    public SshTunnelTask() {
        super(null,null);
        taskName = "Ssh tunnel";
    }

    public SshTunnelTask(TaskUpdateListener taskUpdateListener, RunnableExceptionHandler exceptionHandler) {
        super(taskUpdateListener, exceptionHandler);
        taskName = "Ssh tunnel";
    }

    public SshTunnelEntry getSshTunnelEntry() {
        return sshTunnelEntry;
    }

    public void setSshTunnelEntry(SshTunnelEntry sshTunnelEntry) {
        this.sshTunnelEntry = sshTunnelEntry;
    }

    /**
     * Test connection
     *
     * @param e tunnel entry
     * @return true if the session could be opened
     */
    public boolean test(SshTunnelEntry e) throws JSchException {
        // Builds the same password session as openTunnel with a 5000 ms connect timeout, then
        // disconnects; a failure surfaces as JSchException, so the method only ever returns true.
        JSch jsch = new JSch();
        session = jsch.getSession(e.getSshUsername(), e.getSshHost(), e.getSshPort());
        session.setPassword(e.getSshPassword());
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);
        session.connect(5000);
        session.disconnect();
        return true;
    }

    /**
     * Opens a ssh tunnel
     *
     * @param e tunnel entry
     * @throws JSchException
     */
    public void openTunnel(SshTunnelEntry e) throws JSchException {
        // A second call returns without reconnecting, even for a different entry, so the first
        // entry stays in effect.
        if (running) {
            return;
        }
        running = true;
        this.sshTunnelEntry = e;
        int timeout = 5000;

        JSch jsch = new JSch();
        session = jsch.getSession(e.getSshUsername(), e.getSshHost(), e.getSshPort());
        session.setPassword(e.getSshPassword());
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);
        session.connect(timeout);


        String desc = e.getLocalPort() + ":" + e.getRemoteIp() + ":" + e.getRemotePort();
        taskName = desc;
        int assigned_port;
        try {
            assigned_port = session.setPortForwardingL("127.0.0.1", e.getLocalPort(), e.getRemoteIp(), e.getRemotePort(), null, timeout);
        } catch (JSchException ex) {
            // Disconnects before rethrowing, so a failed forward does not leave a connected
            // session behind.
            session.disconnect();
            throw ex;
        }
        AppLogger.log("Local port: " + assigned_port);
    }

    /**
     * Main loop - keeps tunnel alive
     *
     * @throws Exception
     */
    public void execute() throws Exception{
        try {
            while(true) {
                // The first keep-alive goes out before any sleep, then one after roughly every 5
                // seconds.
                session.sendKeepAliveMsg();

                // Update statusbar
                if(taskUpdateListener != null){
                    TaskUpdate tu = new TaskUpdate();
                    tu.message = "KeepAlive sent";
                    tu.messageType = TaskUpdate.MessageType.UPDATE;
                    taskUpdateListener.taskUpdateEvent(tu);
                }

                // When close interrupts this sleep, the InterruptedException leaves the loop
                // without the FINISHED update and reaches handleException in start; the finally
                // block still disconnects.
                Thread.sleep(5000);

                // Checked only after sleeping, so without the interrupt from close the loop could
                // run up to 5 more seconds.
                if(!running){
                   break;
                }
            }
            if(taskUpdateListener != null){
                update("Tunnel closed", TaskUpdate.MessageType.FINISHED, 0, 0);
            }
        }finally {
            // disconnect the session
            if (session != null && session.isConnected()) {
                session.disconnect();
            }
        }
    }

    /**
     * Starts tunnel in separate thread
     */
    public void start(){
        // Each call starts a new thread, and the field keeps the latest one so that close can join
        // it.
        thread = new Thread(() -> {
            try {
                execute();
            } catch (Exception ex){
                handleException(ex);
            }
        });
        thread.start();
    }

    /**
     * Closes the tunnel
     */
    public void close() {
        // Only the first call after openTunnel goes on to stop the thread.
        if (!running) {
            return;
        }
        running = false;

        // interrupt the keep-alive thread and wait until it has disconnected the session, which
        // frees the local port
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag; in this case close returns without waiting
                // for the session to disconnect.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void touchLastUsage(){
        lastUsage = System.currentTimeMillis();
    }

    /**
     * Opens a tunnel from local port 3308 to port 3306 on the remote loopback, waits 6 seconds and
     * closes it; without start no keep-alive thread runs, so close only clears running.
     */
    public static void main(String args[]) {
        try {
            SshTunnelEntry e = new SshTunnelEntry();
            e.setSshHost("ssh.example");
            e.setSshUsername("user");
            e.setSshPassword("<password>");
            e.setRemoteIp("127.0.0.1");
            e.setRemotePort(3306);
            e.setLocalPort(3308);

            SshTunnelTask t = new SshTunnelTask();
            t.openTunnel(e);

            System.out.println("Stopping in 6 sec..");
            Thread.sleep(6000);

            t.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void stop() {
        try {
            // Goes through the container rather than calling close directly, so the task is also
            // removed from its list; requires sshTunnelEntry to be set.
            WebdataObjectContainer.getInstance().getTaskContainer().stopSshTunnel(sshTunnelEntry.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
