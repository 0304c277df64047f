/*
 * Supplies the module's Context to the provider graph. The untyped get() and the typed
 * getContext() return the same object after a null check.
 */
package app.assetpack;

import android.content.Context;

import app.core.InstanceProvider;
import app.core.NullChecks;

public final class ContextProvider implements InstanceProvider{
  private final ContextModule module;

  public ContextProvider(ContextModule module){
    this.module=module;
  }

  @Override
  public final Object get(){
    return getContext();
  }

  public final Context getContext(){
    final Context context=module.getContext();
    NullChecks.requireNonNull(context);
    return context;
  }
}
