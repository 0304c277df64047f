/*
 * Passes the StateManager from the wrapped provider through unchanged after a null check. The
 * component exposes this provider as its StateSource.
 */
package app.assetpack;

import app.core.InstanceProvider;
import app.core.NullChecks;

public final class InitializedProvider implements InstanceProvider{
  private final InstanceProvider<StateManager> stateProvider;

  public InitializedProvider(InstanceProvider<StateManager> stateProvider){
    this.stateProvider=stateProvider;
  }

  @Override
  public final Object get(){
    final StateManager state=stateProvider.get();
    NullChecks.requireNonNull(state);
    return state;
  }
}
