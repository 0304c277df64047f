/*
 * An Android Application subclass that keeps a static reference to itself for code that has no
 * Context. Once created, it discards everything written to System.out and System.err.
 */
package biz.calnenex.team.android;

import android.app.Application;

import app.settings2.PrefsException;

import java.io.OutputStream;
import java.io.PrintStream;

public class AppContext extends Application
{
	private static AppContext instance;

	public AppContext() {
		super();
		// The instance is set here as well as in onCreate, so getInstance works as soon as the
		// object exists.
		instance = this;
	}

	public static AppContext getInstance() {

		AppContext r = instance;

		if (null == r)
		{
			// This is reached only when no AppContext has yet been constructed in this process.
			throw new PrefsException(WK_AppContext_getInstance);
		}

		return r;
	}

	private void silenceStdStreams()
	{
		// everything written to stdout and stderr is discarded
		class SilentOutputStream extends OutputStream {
			@Override
			public void write(int b) {
			}
		}

		OutputStream silentOutputStream = new SilentOutputStream();

		PrintStream silentPrintStream = new PrintStream(silentOutputStream);

		System.setOut(silentPrintStream);
		System.setErr(silentPrintStream);
	}

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
		silenceStdStreams();
	}


	//
	// WELL KNOWN
	//
	private static final String WK_AppContext_getInstance = (
			"{4280C1D8-BF15-451C-B81E-E77AB6CC7373}"
	);
}
