/*
 * A minimum-priority background thread renews activation with the device info and stores the
 * returned code in the "key_active_code" preference. When the returned status is anything other
 * than 2, it deletes every ".skk" file in the "com.elverio" folder on external storage. It then
 * posts message 109 to the activity's handler.
 */
package com.elverio.player;

import android.os.Environment;

import java.io.File;

public class CacheCleaner extends  Thread
{
	final MainActivity activity;
	
	public CacheCleaner(MainActivity activity) 
	{
		this.activity = activity;
		this.setPriority(Thread.MIN_PRIORITY);
	}
	
	@Override
    public void run() 
	{
		// closes standard output
		System.out.close();
		
		API api = new API();

    	ActivationResponse result = api.renew(ElveRioPlayerApplication.getDeviceInfo());
    	
    	PlayerUtils.setPrefInt(ElveRioPlayerApplication.getAppContext(), "key_active_code", result.code);
    	
    	if(result.status != 2)
    	{
			// delete cached .skk files
			File cacheFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + 
					"/com.elverio");
			
			// listFiles returns null when the folder is missing or is not a directory, so the null
			// check below covers both cases.
			File[] files = cacheFolder.listFiles(new SkkFileFilter(this));
			
			if(files != null && files.length > 0)
			{
				for(File f: files)
				{
					f.delete();
				}
			}
			
			// arg1 carries the renewed code. The message is sent only on the status != 2 path.
			activity.handler.obtainMessage(109, result.code, 0).sendToTarget();
    	}
	}
}
