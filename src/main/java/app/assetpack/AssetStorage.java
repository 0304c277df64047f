/*
 * Measures the disk space used by the assetpacks folder inside the app's files directory by adding
 * up file lengths recursively.
 */
package app.assetpack;

import android.content.Context;

import java.io.File;

final class AssetStorage{

	private final Context context;

	public AssetStorage(Context context){
		this.context=context;
	}

	/**
	 * A plain file returns its length, and a missing path returns 0. A directory that cannot be
	 * listed adds nothing.
	 */
	private static long sizeOf(final File file){
		if(!file.isDirectory()){
			return file.length();
		}

		long size=0L;
		final File[] children=file.listFiles();
		if(children!=null){
			for(final File child:children){
				size+=sizeOf(child);
			}
		}

		return size;
	}

	public final long getTotalSize(){
		final File directory=new File(context.getFilesDir(),"assetpacks");
		return sizeOf(directory);
	}
}
