/*
 * Builds a StateManager from the ServiceClient, the StateStore and the Context. Each get() asks
 * every provider again, so whether the parts are shared instances depends on the providers passed
 * in.
 */
package app.assetpack;

import android.content.Context;

import app.core.InstanceProvider;

public final class StateProviderFactory implements InstanceProvider{
  private final InstanceProvider<ServiceClient> managerProvider;
  private final InstanceProvider<StateStore> dataProvider;
  private final InstanceProvider<Context> contextProvider;

  public StateProviderFactory(InstanceProvider<ServiceClient> managerProvider,InstanceProvider<StateStore> dataProvider,
  							  InstanceProvider<Context> contextProvider){
    this.managerProvider=managerProvider;
    this.dataProvider=dataProvider;
    this.contextProvider=contextProvider;
  }

  @Override
  public final Object get(){
    final ServiceClient manager=managerProvider.get();
    final StateStore data=dataProvider.get();
    // The context provider must be a ContextProvider, or this cast throws ClassCastException.
    final Context context=((ContextProvider)contextProvider).getContext();
    return new StateManager(manager,data,context);
  }
}
