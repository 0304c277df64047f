/*
 * Wires the app's providers into one graph. The Context provider feeds the AssetStorage,
 * ServiceClient and StateStore providers. StateManager is built from the client, the store and the
 * context, and getManager() hands it out through InitializedProvider. Every provider except the
 * context one is passed through CachedProvider.wrap. Construction order matters: each field must
 * be assigned before it is handed to a later provider, or that provider would receive null.
 */
package app.assetpack;

import android.content.Context;

import app.core.CachedProvider;
import app.core.InstanceProvider;

public final class ManagerComponent{
	private final InstanceProvider<Context> contextProvider;
	private final InstanceProvider<AssetStorage> storageProvider;
	private final InstanceProvider<ServiceClient> managerProvider;
	private final InstanceProvider<StateStore> dataProvider;
	private final InstanceProvider<StateManager> stateProvider;
	private final InstanceProvider<StateSource> taskProvider;
	
	/**
	 * The second parameter is not used.
	 */
	public ManagerComponent(ContextModule contextModule,ComponentMarker unused){
		contextProvider=new ContextProvider(contextModule);
		storageProvider=CachedProvider.wrap(new StorageProvider(contextProvider));
		managerProvider=CachedProvider.wrap(new ManagerFactory(contextProvider,storageProvider));
		dataProvider=CachedProvider.wrap(new ContextProviderFactory(contextProvider));
		stateProvider=CachedProvider.wrap(new StateProviderFactory(managerProvider,dataProvider,contextProvider));
		taskProvider=CachedProvider.wrap(new InitializedProvider(stateProvider));
	}
	
	public final StateSource getManager(){
		return taskProvider.get();
	}
}
