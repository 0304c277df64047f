/*
 * Value object for a pack's status and error code. Instances come only through the static create()
 * factory, because the constructor is private. The two getters are the only way to read the values
 * back. InstallCallback receives one through ServiceClient.stateFrom and sets it as the task
 * result.
 */
package app.assetpack;

import android.app.PendingIntent;

public class PackageState {

    /**
     * Status code, stored as given. No values are interpreted in this class.
     */
    private final int status;
    /**
     * Error code, stored as given. InstallCallback checks the bundle's error code before a state
     * is ever built.
     */
    private final int errorCode;

    private PackageState(String packName, int status, int errorCode, int bytesDownloaded, Integer sessionId, int totalBytesToDownload, long transferProgressPercentage, long packVersion, long extractionShardIndex, long liveUpdateSize, PendingIntent totalTransferBytes, PendingIntent onlineInstallationTrigger, PendingIntent onlineInstallationTriggerList, PendingIntent updatePending) {
        this.status = status;
        this.errorCode = errorCode;
    }
    public static PackageState create(String packName, int status, int errorCode, int bytesDownloaded, Integer sessionId, int totalBytesToDownload, long transferProgressPercentage, long packVersion, long extractionShardIndex, long liveUpdateSize, PendingIntent totalTransferBytes, PendingIntent onlineInstallationTrigger, PendingIntent onlineInstallationTriggerList, PendingIntent updatePending) {
        return new PackageState(packName, status, errorCode, bytesDownloaded, sessionId, totalBytesToDownload, transferProgressPercentage, packVersion, extractionShardIndex, liveUpdateSize, totalTransferBytes, onlineInstallationTrigger, onlineInstallationTriggerList, updatePending);
    }

    public int getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
