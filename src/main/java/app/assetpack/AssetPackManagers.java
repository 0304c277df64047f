/*
 * Static entry point returning the process-wide pack state source, building its component on first
 * use.
 */
package app.assetpack;

import android.content.Context;

public final class AssetPackManagers{

	public static StateSource getManager(final Context ctx){
        return ManagerHolder.getInstance(ctx).getManager();
	}}
