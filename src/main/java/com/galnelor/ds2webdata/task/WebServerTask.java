/*
 * Runs an embedded Jetty server that routes every request path to RouterController, using a port
 * and bind address read from the app config when execute begins. start runs execute on a new
 * thread, and execute blocks in join until the server stops. execute sets running and stop clears
 * it, which lets the thread tell a requested stop from the server ending on its own. In the latter
 * case it asks the container to remove it.
 */
package com.galnelor.ds2webdata.task;

import com.galnelor.ds2webdata.helper.WebdataAppConfig;
import com.galnelor.ds2webdata.helper.WebdataObjectContainer;
import com.galnelor.ds2webdata.web.RouterController;

import java.net.InetSocketAddress;

import belnorix.exception.ContainerException;
import belnorix.jobs.TaskBase;
import belnorix.jobs.interfaces.RunnableExceptionHandler;
import belnorix.jobs.interfaces.TaskUpdateListener;
import belnorix.util.AppLogger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;

public class WebServerTask extends TaskBase {
    protected  WebdataAppConfig appConfig;
    protected Server server;
    protected int serverPort;
    protected boolean serverLocalOnly;
    /**
     * True from the start of execute until stop; the container reads it to decide whether to call
     * stop and whether to show an alert.
     */
    protected boolean running = false;

    public WebServerTask() throws ContainerException {
        super(null,null);
        // The config object is fetched once here, while its port and local-only flag are read
        // again on each execute.
        appConfig = WebdataObjectContainer.getInstance().getAppConfig();
        taskName = "Webserver";
    }

    public WebServerTask(TaskUpdateListener taskUpdateListener, RunnableExceptionHandler exceptionHandler) throws ContainerException {
        super(taskUpdateListener, exceptionHandler);
        // Unlike the no-argument constructor, this leaves taskName unset until execute assigns it.
        appConfig = WebdataObjectContainer.getInstance().getAppConfig();
    }

    public int getServerPort() {
        return serverPort;
    }

    public boolean isServerLocalOnly() {
        return serverLocalOnly;
    }

    /**
     * Binds the server to the configured address and blocks until it stops
     *
     * @throws Exception
     */
    public void execute() throws Exception {
        running = true;

        serverPort = appConfig.getServerPort();
        serverLocalOnly = appConfig.serverLocalOnly();

        String bindAddress = serverLocalOnly ? "localhost": "0.0.0.0";
        taskName = "Webserver (" + bindAddress + ":" + serverPort +")";

        AppLogger.log("Binding @ " + bindAddress + ":" + serverPort);
        server = new Server(new InetSocketAddress(bindAddress, serverPort));

        ServletHandler handler = new ServletHandler();
        handler.addServletWithMapping(RouterController.class, "/*");

        ServletContextHandler sch = new ServletContextHandler();
        sch.setHandler(handler);
        server.setHandler(sch);

        server.start();
        // Jetty waits up to this many milliseconds for a graceful shutdown when stop is called.
        server.setStopTimeout(5000);
        // Blocks this task's thread until the server stops, so execute returns only after
        // shutdown.
        server.join();
    }

    /**
     * Starts server in separate thread
     */
    public void start() {
        Thread t = new Thread(() -> {
            try {
                execute();
            } catch (Exception ex){
                // Startup failures such as a port already in use arrive here; handleException
                // passes them to the container, which shows an alert while running is still true.
                AppLogger.error("Webserver error", ex);
                handleException(ex);
            }

            // Stopped on its own; after stop() the container has already removed this task and
            // may list a new server.
            if (!running) return;
            // Reached when the server ended without stop, so running is still true; stopWebserver
            // then calls stop, which clears the flag, and removes this task.
            try {
                WebdataObjectContainer.getInstance().getTaskContainer().stopWebserver();
            } catch (ContainerException e) {
                e.printStackTrace();
            }
        });
        t.start();
    }

    /**
     * Stops the server
     */
    public void stop() throws Exception {
        running = false;
        // If stop runs before execute has created the server, only the flag is cleared.
        if (server == null) {
            return;
        }
        server.stop();
        // Waits for the server to finish, so the caller returns only after it has fully stopped.
        server.join();
    }
}
