/*
 * Remote task that asks the bound service for update information on one pack. It passes the host
 * package name, the extras built for that pack and an InstallCallback that completes the given
 * result source.
 */
package app.assetpack;

import android.os.RemoteException;

import app.core.RemoteTask;
import app.tasks.ResultSource;

final class RequestInfoTask extends RemoteTask{
	public final ServiceClient manager;
	public final String packageName;
	public final ResultSource callback;
	
	public RequestInfoTask(ServiceClient manager,ResultSource task,String packageName,ResultSource callback){
		super(task);
		this.manager=manager;
		this.packageName=packageName;
		this.callback=callback;
	}
	
	@Override
	public final void execute(){
		// The throw is never taken. It keeps the RemoteException catch legal even if the service
		// call declares no checked exception.
		try{if(false)throw new RemoteException();
		    manager.connection.getService().requestUpdateInfo(ServiceClient.packageNameOf(manager),ServiceClient.requestExtras(manager,packageName),new InstallCallback(manager,callback,packageName));}
			
		catch(RemoteException ex){
			// On failure, the error is logged and the callback source fails with the exception
			// wrapped in a RuntimeException.
			ServiceClient.logger().error(ex,"requestUpdateInfo(%s)",packageName);
			callback.setError(new RuntimeException(ex));}
	}
}
