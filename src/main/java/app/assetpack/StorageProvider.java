/*
 * Creates an AssetStorage bound to the Context from the ContextProvider. Any other provider type
 * fails on the cast.
 */
package app.assetpack;

import android.content.Context;

import app.core.InstanceProvider;

public final class StorageProvider implements InstanceProvider{
  private final InstanceProvider<Context> contextProvider;

  public StorageProvider(InstanceProvider<Context> contextProvider){
    this.contextProvider=contextProvider;
  }

  @Override
  public final Object get(){
    final Context context=((ContextProvider)contextProvider).getContext();
    return new AssetStorage(context);
  }
}
