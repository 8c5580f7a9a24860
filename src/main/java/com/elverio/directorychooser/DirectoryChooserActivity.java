/*
 * Lets the user browse folders from a start path given in the launching intent, then returns the
 * chosen folder as a file Uri result; for chooser type 2 it can return a file instead. Each opened
 * folder is a DirectoryListFragment placed on the back stack under its absolute path, so
 * onBackStackChanged recovers the shown folder from the top entry's name. List clicks come back
 * through onFileChosen, and the select and up menu items end the activity. The shown path survives
 * restarts under the "path" key.
 */
package com.elverio.directorychooser;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.elverio.player.R;

import java.io.File;

public class DirectoryChooserActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener{

    /**
     * getActionBar and invalidateOptionsMenu exist only from Honeycomb, so both are guarded by
     * this flag.
     */
    private static final boolean actionBarSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    private String currentPath;
    private String rootPath;
    private int chooserType;
    private FragmentManager fragmentManager;

    /**
     * Names the back stack entry after the folder path; onBackStackChanged reads that name back
     * when entries are popped.
     */
    private void openDirectory(File folder) {
        currentPath = folder.getAbsolutePath();
        DirectoryListFragment fragment = DirectoryListFragment.newInstance(currentPath);
        fragmentManager.beginTransaction()
                .replace(R.id.explorer_fragment, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(currentPath)
                .commit();
    }

    private void finishWithResult(File chosenDir) {
        if(chosenDir != null) {
            Uri uri = Uri.fromFile(chosenDir);
            setResult(RESULT_OK, new Intent().setData(uri));
            finish();
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The first list gets no back stack entry, so popping every opened folder returns to it with a
     * count of zero.
     */
    private void showCurrentFragment() {
        DirectoryListFragment fragment = DirectoryListFragment.newInstance(currentPath);
        fragmentManager.beginTransaction()
                .add(R.id.explorer_fragment, fragment)
                .commit();
    }

    @Override
    public void onBackStackChanged() {
        // Example: start at /sd, open /sd/a, then /sd/a/b; one pop leaves count 1 named /sd/a, and
        // a second pop leaves 0, so the start path is shown.
        int count = fragmentManager.getBackStackEntryCount();
        if(count > 0){
            currentPath = fragmentManager.getBackStackEntryAt(count - 1).getName();
        }
        else{
            currentPath = rootPath;
        }
        setTitle(currentPath);
        if (actionBarSupported) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Called by the list fragment on a click; a folder opens one level deeper.
     */
    protected void onFileChosen(File file) {
        if(file != null){
            //Select folder
            if(file.isDirectory()){
                openDirectory(file);
            }
            // Only chooser type 2 accepts files
            else if(chooserType == 2){
                finishWithResult(file);
            }
        }
        else {
            Toast.makeText(this, "Chọn thư mục không đúng!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SYSTEM_UI_FLAG_FULLSCREEN needs Jelly Bean, the first level above
        // ICE_CREAM_SANDWICH_MR1.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }

        setContentView(R.layout.chooser);

        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

        // Without extras no list is added, both paths stay null and the chooser type stays 0.
        Bundle extras = getIntent().getExtras();
        chooserType = 0;
        if(extras != null) {
            currentPath = extras.getString("path");
            rootPath = currentPath;
            chooserType = extras.getInt("type", 0);
            // After a restart the fragments come back by themselves and the shown folder is saved.
            if(savedInstanceState == null) {
                showCurrentFragment();
            }
            else {
                currentPath = savedInstanceState.getString("path");
            }
            setTitle(currentPath);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (actionBarSupported) {
            ActionBar bar = getActionBar();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.directory_chooser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up steps back one folder while opened folders remain, and cancels the chooser at
                // the start folder.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
                    finishWithResult(null);
                }
                break;
            }
            case R.id.action_select: {
                // Returns the folder currently shown.
                finishWithResult(new File(currentPath));
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back when the activity is recreated.
        outState.putString("path", currentPath);
    }
}
