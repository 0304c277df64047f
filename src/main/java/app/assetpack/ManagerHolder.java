/*
 * Lazily creates one ManagerComponent per process. Synchronization makes concurrent first calls
 * build it only once, and later calls ignore their Context argument.
 */
package app.assetpack;

import android.content.Context;

import app.core.ContextHelper;

public final class ManagerHolder{
	private static ManagerComponent instance;
	
	public static synchronized ManagerComponent getInstance(final Context ctx){
		if(instance==null){
			instance=new ManagerBuilder(null)
				.setModule(new ContextModule(ContextHelper.resolve(ctx)))
				.build();
		}
		return instance;
	}
}
