/*
 * Holds the Context given at build time and returns it unchanged to the providers.
 */
package app.assetpack;

import android.content.Context;

final class ContextModule{
	private final Context context;

	public ContextModule(Context context){
		this.context=context;
	}

	public final Context getContext(){
		return context;
	}}
