/*
 * Builds a new StateStore from the Context on each get().
 */
package app.assetpack;

import android.content.Context;

import app.core.InstanceProvider;

public final class ContextProviderFactory implements InstanceProvider{
  private final InstanceProvider<Context> contextProvider;

  public ContextProviderFactory(InstanceProvider<Context> contextProvider){
    this.contextProvider=contextProvider;
  }

  @Override
  public final Object get(){
    // The cast requires the injected provider to be a ContextProvider, or get() throws
    // ClassCastException.
    final Context context=((ContextProvider)contextProvider).getContext();
    return new StateStore(context);
  }
}
