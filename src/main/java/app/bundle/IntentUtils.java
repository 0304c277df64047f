/*
 * Detects Intent extras that cannot be unparcelled and discards them. sanitizeIntent passes the
 * extras to clearIfCorrupted, which forces a read and clears the bundle on any exception. The
 * intent then receives a fresh empty Bundle, and true is returned to report it.
 */
package app.bundle;

import android.content.Intent;
import android.os.Bundle;

public final class IntentUtils
{
    public static boolean
    sanitizeIntent
        (
            final Intent intent
        )
    {
        boolean isCorrupted = false;
        // A null intent is left alone and reported as not corrupted.
        if( intent != null )
        {
            isCorrupted = clearIfCorrupted( intent.getExtras() );
            // The cleared bundle is swapped for a new empty one so later getExtras calls start
            // from empty extras.
            if( isCorrupted )
                intent.replaceExtras( new Bundle() );
        }

        return isCorrupted;
    }

    public static boolean
    clearIfCorrupted
        (
            final Bundle extras
        )
    {
        boolean isCorrupted = false;
        // Null extras count as not corrupted.
        if( extras != null )
        {
            try
            {
                // Forces the extras to be unparcelled; throws if they cannot be read.
                extras.containsKey( null );
            }
            catch( Exception e )
            {
                // Any exception counts as corruption: all entries are dropped and the caller
                // learns of it through the true return.
                extras.clear();
                isCorrupted = true;
            }
        }

        return isCorrupted;
    }

}
