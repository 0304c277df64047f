/*
 * Builds a ServiceClient from the Context and the AssetStorage that the two injected providers
 * supply.
 */
package app.assetpack;

import android.content.Context;

import app.core.InstanceProvider;

public final class ManagerFactory implements InstanceProvider{
	private final InstanceProvider<Context>		contextProvider;
	private final InstanceProvider<AssetStorage>	storageProvider;

	public ManagerFactory(InstanceProvider<Context> context,InstanceProvider<AssetStorage> storage){
		contextProvider=context;
		storageProvider=storage;
	}

	@Override
	public final Object get(){
		// The context provider must be a ContextProvider, because it is cast before use.
		final Context context=((ContextProvider)contextProvider).getContext();
		final AssetStorage storage=(AssetStorage)storageProvider.get();
		return new ServiceClient(context,storage);
	}
}
