/*
 * Handles the reply to an update-info request for one named pack. After the base class marks the
 * task finished, a nonzero error code in the bundle fails the task with an UpdateException.
 * Otherwise the bundle is turned into a PackageState for the session name and set as the result.
 */
package app.assetpack;

import android.os.Bundle;

import app.core.TaskLogger;
import app.errors.UpdateException;
import app.tasks.ResultSource;

final class InstallCallback extends CallbackBase<PackageState>{
	/**
	 * Refers to the same client as the inherited manager field, which it hides.
	 */
	public final ServiceClient manager;
	private final String sessionName;
	
	public InstallCallback(ServiceClient manager,ResultSource<PackageState> source,String sessionName){
		super(manager,new TaskLogger("OnRequestInstallCallback"),source);
		this.manager=manager;
		this.sessionName=sessionName;
	}
	
	@Override
	public final void onRequestInfo(Bundle bundle){
		super.onRequestInfo(bundle);
		if(ServiceClient.errorCodeOf(bundle)!=0){
			taskSource.setError(new UpdateException(ServiceClient.errorCodeOf(bundle)));
			return;
		}
		
		final PackageState state=ServiceClient.stateFrom(manager,bundle,sessionName);
		taskSource.setResult(state);
	}
}
