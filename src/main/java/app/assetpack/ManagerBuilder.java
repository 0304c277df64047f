/*
 * Builder for the component. The ContextModule must be set before build(), and the marker argument
 * to the constructor is ignored.
 */
package app.assetpack;

import app.core.NullChecks;

public final class ManagerBuilder{
	private ContextModule module;

	public ManagerBuilder(BuilderMarker marker){}

	public final ManagerBuilder setModule(ContextModule module){
		this.module=module;
		return this;
	}

	public final ManagerComponent build(){
		NullChecks.requireSet(module,ContextModule.class);
		return new ManagerComponent(module,null);
	}
}
