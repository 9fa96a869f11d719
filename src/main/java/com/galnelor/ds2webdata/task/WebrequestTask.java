/*
 * Represents one running web export in the task list so that stopping it cancels the database
 * query behind it. DseExportController registers an instance before the query runs and removes it
 * once the response is written; stop() forwards to the DbQueryTask given to the constructor, and
 * execute() does no work.
 */
package com.galnelor.ds2webdata.task;

import belnorix.jobs.TaskBase;
import belnorix.jobs.TaskStoppable;
import belnorix.jobs.interfaces.RunnableExceptionHandler;
import belnorix.jobs.interfaces.TaskUpdateListener;
import belnorix.util.AppLogger;

/**
 * Task representing a running web export request; stopping it cancels the underlying query.
 */
public class WebrequestTask extends TaskBase implements TaskStoppable {


    /**
     * Query task to cancel on stop; null when built with the listener constructor, which makes
     * stop() do nothing.
     */
    protected DbQueryTask queryTask = null;
  
    protected String query;


    /**
     * Passes null listener and handler to the base class and sets the task name that identifies
     * export requests.
     */
    public WebrequestTask(String query, DbQueryTask queryTask){
        super(null, null);
        taskName = "Webrequest";
        this.query = query;
        this.queryTask = queryTask;
    }


    public WebrequestTask(TaskUpdateListener taskUpdateListener, RunnableExceptionHandler exceptionHandler){
        super(taskUpdateListener, exceptionHandler);
    }


    public String getQuery() {
        return query;
    }
    public void setQuery(String query) {
        this.query = query;
    }


    @Override
    public void stop() {
        if(queryTask!=null){
            // A failing cancel is logged, not rethrown, so stopping never throws to the caller.
            try{
                queryTask.cancelQuery();
            }catch(Exception e){
                AppLogger.error("Error stopping query", e);
            }
        }
    }


    @Override
    public void execute() throws Exception {
    }


}
