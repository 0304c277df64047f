/*
 * Polls for app update information at most once per 24 hours and publishes the result into
 * RamPrefs. A check runs on start and whenever the "TPService.State" or "MainActivity.State" key
 * changes. checkForUpdate skips while the interval has not elapsed or a request is pending;
 * otherwise it marks a request pending and asks the asset pack manager for update info. The
 * completion handler clears the pending flag, records the time only on success, and writes the
 * outcome to "InAppUpdate.State".
 */
package app.update;

import android.os.SystemClock;

import app.assetpack.AssetPackManagers;
import app.assetpack.PackageState;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import app.service.BaseService;
import app.settings2.RamPrefs;
import app.task.Task;

import biz.calnenex.team.android.AppContext;

import java.util.Map;

public final class InAppUpdateManager
    extends BaseService
{
    public static final Companion Companion = new Companion( null );

    @Override
    public void
    onStateChanged( final String key )
    {
        // Only the two listed keys trigger a check; any other key, null included, returns early.
        if( true
            && !Intrinsics.areEqual( key, "TPService.State" )
            && !Intrinsics.areEqual( key, "MainActivity.State" )
            )
            return;

        checkForUpdate();
    }

    public void
    checkForUpdate()
    {
        // The interval is 24 * 60 * 60 * 1000 = 86,400,000 ms, measured on the elapsed-since-boot
        // clock. Before the first successful check (time 0) a check is always due.
        final boolean checkIntervalPassed = mLastCheckTime == 0 || SystemClock.elapsedRealtime() >=
            mLastCheckTime + mCheckIntervalHours * 60 * 60 * 1000;

        if( !checkIntervalPassed )
            return;

        // A pending request blocks further ones, so several triggers before completion still issue
        // a single request.
        if( mRequestInProgress )
            return;

        mRequestInProgress = true;

        // Captured so the static handler can update this instance's fields from the listener.
        final InAppUpdateManager this_ = this;

        final Task< PackageState > request = AssetPackManagers.getManager( AppContext.getInstance() ).requestUpdateInfo();

        request
            .addOnCompleteListener
                ( task ->
                    {
                        handleUpdateInfo( this_, task );
                    }
                );
    }

    @Override
    public void
    start()
    {
        super.start();

        checkForUpdate();
    }

    private final long       mCheckIntervalHours = 24;
    /**
     * Zero until the first successful check, after which it holds an elapsedRealtime value.
     */
    private       long       mLastCheckTime;
    private       boolean    mRequestInProgress;

    public static final class Companion
    {
        private
        Companion()
        { }

        public
        Companion( final DefaultConstructorMarker marker )
        {
            this();
        }

        public InAppUpdateManager
        createInstance()
        {
            // isEnabled always returns true, so this always creates an instance.
            return isEnabled() ? new InAppUpdateManager() : null;
        }

        public void
        addDefaultStates
            (
                final Map< String, String >  states
            )
        {
            // These defaults match the values handleUpdateInfo writes when a request fails.
            states.put( "InAppUpdate.State", "Unknown" );
            states.put( "InAppUpdate.VersionCode", "0" );
        }

        public boolean  isEnabled()   { return true; }
    }

    private static void
    handleUpdateInfo
        (
            final InAppUpdateManager  this_,
            final Task< PackageState >  task
        )
    {
        // The flag is cleared on failure too, and a failure leaves mLastCheckTime untouched, so
        // the next trigger can retry at once.
        this_.setRequestInProgress( false );
        String  state = "Unknown";
        if( task.isSuccessful() )
        {
            this_.setLastCheckTime( SystemClock.elapsedRealtime() );

            // An error code of 2 is treated as an update being available; the result's status is
            // then stored under the version-code key.
            final boolean updateAvailable = task.getResult().getErrorCode() == 2;
            if( updateAvailable )
            {
                RamPrefs.setString( "InAppUpdate.VersionCode", String.valueOf( task.getResult().getStatus() ) );
                state = "UpdateAvailable";
            }
            else
            {
                state = "NoUpdateAvailable";
            }
        }
        // A failed task writes "Unknown", overwriting any earlier result.
        RamPrefs.setString( "InAppUpdate.State", state );
    }

    public static void addDefaultStates( final Map< String, String > states )   { Companion.addDefaultStates( states ); }

    public
    InAppUpdateManager()
    { }

    public void setLastCheckTime( final long value )       { mLastCheckTime = value; }
    public void setRequestInProgress( final boolean value ){ mRequestInProgress = value; }
}
