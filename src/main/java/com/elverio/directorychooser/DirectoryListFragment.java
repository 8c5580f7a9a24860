/*
 * Shows one folder's entries in a list, loaded off the main thread by a DirectoryLoader for the
 * path passed to newInstance, and reports clicked entries to the hosting DirectoryChooserActivity.
 */
package com.elverio.directorychooser;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.List;

public class DirectoryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
	private FileListAdapter adapter;
    private String currentPath;
    
    public static DirectoryListFragment newInstance(String path) {
    	DirectoryListFragment fragment = new DirectoryListFragment();
    	Bundle args = new Bundle();
		args.putString("path", path);
    	fragment.setArguments(args);
    	return fragment;
    }

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new DirectoryLoader(getActivity(), currentPath);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new FileListAdapter(getActivity());
		// Read here, before onActivityCreated starts the loader, so onCreateLoader sees the path.
		currentPath = getArguments().getString("path");
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		adapter.clear();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showFiles(loader, (List<File>) data);
	}

	public void showFiles(Loader loader, List<File> files) {
		adapter.setFiles(files);
        // The list animates in only when the fragment is resumed; otherwise it appears at once.
        if(isResumed()) {
        	setListShown(true);
        }
        else {
        	setListShownNoAnimation(true);
        }
	}

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
	    // The host must be a DirectoryChooserActivity, since the click is passed on through a
	    // cast.
	    FileListAdapter adapter = (FileListAdapter)list.getAdapter();
	    if(adapter != null) {
		    File file = (File)adapter.getItem(position);
		    currentPath = file.getAbsolutePath();
		    ((DirectoryChooserActivity) getActivity()).onFileChosen(file);
	    }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    setListAdapter(adapter);
		// Hides the list behind a progress state until onLoadFinished calls showFiles.
		setListShown(false);
		// Loader id 0 with null args; initLoader reuses an existing loader with that id, such as
		// after a configuration change, instead of making a new one.
		getLoaderManager().initLoader(0, null, this);
	    super.onActivityCreated(savedInstanceState);
	}
}
