/*
 * Base for the service reply callbacks. Each reply hook first tells the client's connection that
 * the task has finished, then logs the event. Subclasses call super before they handle the bundle,
 * so the task is marked finished before any result or error is set on the source.
 */
package app.assetpack;

import android.os.Bundle;

import app.core.TaskLogger;
import app.core.UpdateCallbackStub;
import app.tasks.ResultSource;

class CallbackBase<T>extends UpdateCallbackStub{

	public final ServiceClient manager;
	public final TaskLogger logger;
	public final ResultSource<T> taskSource;

	public CallbackBase(ServiceClient manager,TaskLogger logger,ResultSource<T> source){
		this.manager=manager;
		this.logger=logger;
		this.taskSource=source;
	}

	@Override
    public void onCompleteUpdate(Bundle bundle){
        manager.connection.finishTask(taskSource);
        logger.info("onCompleteUpdate");
    }

	@Override
	public void onRequestInfo(Bundle bundle){
		manager.connection.finishTask(taskSource);
		logger.info("onRequestInfo");
	}
}
