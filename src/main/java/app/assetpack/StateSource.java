/*
 * Single query for pack state, answered through a PendingResult rather than a direct value.
 */
package app.assetpack;

import app.tasks.PendingResult;

public interface StateSource{
	PendingResult<PackageState> getState();
}
