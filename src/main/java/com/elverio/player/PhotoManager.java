/*
 * A lazily created singleton gathers image file paths into the photoPaths array and reads single
 * files into byte arrays. loadPhotoPaths first lists the default folder, which getPhotoDir creates
 * on demand. If the "key_photo_path" preference is set, it then lists that folder. A successful
 * listing of the custom folder replaces the default list instead of adding to it. getPhotoPaths
 * returns whatever the last successful load produced, or null before that.
 */
package com.elverio.player;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class PhotoManager 
{
	private static PhotoManager instance = null;
	
	/**
	 * Stays null until some folder lists successfully. Each successful listing replaces the whole
	 * array.
	 */
	private String[] photoPaths = null;
	
	private PhotoManager(){}
	
	public static PhotoManager getInstance()
	{
		if(instance == null)
		{
			instance = new PhotoManager();
		}
		
		return instance;
	}

	public byte[] readFileBytes(String imagePath)
    {
        File f = new File(imagePath);
        byte[] b = null;
        try
        {
            // The buffer is sized from File.length, cast to int. For a missing file that length is
            // 0.
            int streamLength = (int)f.length();
            b = new byte[streamLength];
            FileInputStream fis = new FileInputStream(f);
            fis.read(b);
            fis.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any exception makes the method return null instead of a partly filled array.
            b = null;
        }
        
        return b;
    }
	
	public String getPhotoDir()
	{
		File photoDir = new File(Environment.getExternalStorageDirectory() + "/com.elverio/photo");
		
		if(!photoDir.exists())
		{
			photoDir.mkdirs();
		}
		
		return photoDir.getAbsolutePath();
	}
	
	public String[] getPhotoPaths()
	{
		return photoPaths;
	}
	
	public void loadPhotoPaths()
	{
		try
		{
			String customPhotoPath = PlayerUtils.getPrefString(ElveRioPlayerApplication.getAppContext(), 
					"key_photo_path");
			
			if(customPhotoPath.length() > 0)
			{
				customPhotoPath = customPhotoPath.trim();
				
				// Strips trailing slashes after trimming, so "  /mnt/usb/photo// " becomes
				// "/mnt/usb/photo".
				while(customPhotoPath.length() > 0 && customPhotoPath.charAt(customPhotoPath.length() - 1) == '/')
				{
					customPhotoPath = customPhotoPath.substring(0, customPhotoPath.length() - 1);
				}
			}
			
			String defaultPhotoPath = getPhotoDir();
			
			// first, will check from default folder
			File externalFolder = new File(defaultPhotoPath);
			
			String[] paths = externalFolder.list(new JpgFilenameFilter());
			
			// When the folder can't be listed, photoPaths keeps its earlier value.
			if(paths != null)
			{
				photoPaths = new String[paths.length];
				
				for(int i = 0; i < paths.length; i++)
				{
					photoPaths[i] = defaultPhotoPath + "/" + paths[i];
				}
			}
			
			// now let's check from custom directory if exists
			if(!PlayerUtils.isEmpty(customPhotoPath))
			{
				externalFolder = new File(customPhotoPath);
				
				// if customPhotoPath is not valid anymore,
				// we will re-build it again
				if(!externalFolder.exists())
				{
					List<String> knownPaths = StorageHelper.getKnownStoragePaths();
					
					for(String path: knownPaths)
					{
						// Replaces the first path.length() characters of the saved path with a
						// known storage root. For example, root "/storage/ABCD" and saved
						// "/storage/1234/photo" give "/storage/ABCD" + "/photo" =
						// "/storage/ABCD/photo".
						if(path.length() < customPhotoPath.length())
						{
							// swap the leading part of the path for a known storage root
							String tryPath = path + 
									customPhotoPath.substring(path.length());
							
							// check if the path is valid
							File testDir = new File(tryPath);
							
							if(testDir.exists())
							{
								// use this folder as the updated location
								externalFolder = testDir;
								// The recovered location is saved back to the preference, so the
								// next load finds it without searching again.
								PlayerUtils.setPrefString(ElveRioPlayerApplication.getAppContext(), 
										"key_photo_path", externalFolder.getAbsolutePath());
								break;
							}
						}
					}
				}
				
				// scan the custom folder
				String[] pathsExternal = externalFolder.list(new JpgFilenameFilter());
				
				// If the custom folder still doesn't exist, list returns null and the
				// default-folder list stays in place.
				if(pathsExternal != null)
				{
					photoPaths = new String[pathsExternal.length];
					
					for(int i = 0; i < pathsExternal.length; i++)
					{
						photoPaths[i] = externalFolder.getAbsolutePath() + "/" + pathsExternal[i];
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
