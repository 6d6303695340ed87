/*
 * Gives list screens one storage-permission flow and one options menu. checkPermission either
 * calls permissionGrunted at once or asks the system, and onRequestPermissionsResult routes the
 * answer to permissionGrunted or permissionNotGrunted. The menu sends a submitted query to
 * performSearch, the direction entries to sortIn as label strings, the order entries to
 * updateOrder, and a collapsed search to reload with an empty term. The flag showSortAndOrder is
 * read each time the menu is built, and changing it rebuilds the menu.
 */
package com.draranor.audio_video_manager.module;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager.utilities.MetaData;

/**
 * Base of the screens that list media: asks for the storage permission and reports the answer
 * through permissionGrunted / permissionNotGrunted, and owns the options menu with search, sort
 * (ASC/DESC), order (title, size, duration, date) and the system's default file picker.
 */
public abstract class SearchManagerModule extends AppCompatActivity {
    /**
     * Request code for the video picker; the audio picker uses MetaData.AUDIO_SELECTOR_ID, so the
     * result can be told apart.
     */
    protected static final int VIDEO_SELECTOR_ID = 222;
    /**
     * Starts true so the sort and order entries show until a subclass hides them.
     */
    private boolean showSortAndOrder = true;

    public abstract void permissionGrunted();

    public abstract void permissionNotGrunted();

    public abstract void performSearch(String keyword);

    public abstract void sortIn(String sortIn);

    public abstract void updateOrder(OrderBy orderBy);

    /**
     * A null argument keeps the current value.
     */
    public abstract void reload(String searchTerm, OrderBy orderBy, String sortIn);

    /**
     * Whether the screen lists audio (true) or video; the default file picker asks for that type.
     * The file picker answers by its tool; Outputs lists both kinds and hides that menu entry.
     */
    protected boolean isAudioList() {
        // Returning true makes audio the default; a subclass overrides it to ask for video.
        return true;
    }

    protected void checkPermission() {
        // Already granted: the subclass is told synchronously and no dialog appears.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permissionGrunted();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MetaData.EXTERNAL_STORAGE_PERMISSION_CONSTANT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored here.
        if (requestCode != MetaData.EXTERNAL_STORAGE_PERMISSION_CONSTANT) return;
        // An empty result array counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGrunted();
        } else {
            permissionNotGrunted();
        }
    }

    protected void hideSortAndOrderOptionMenu() {
        showSortAndOrder = false;
        // Invalidating makes the system call onCreateOptionsMenu again, which reads the flag.
        supportInvalidateOptionsMenu();
    }

    protected void resetOptionMenu() {
        showSortAndOrder = true;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_sort_menu, menu);
        menu.findItem(R.id.action_sort).setVisible(showSortAndOrder);
        menu.findItem(R.id.action_order).setVisible(showSortAndOrder);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The listeners are set again on every rebuild, so the current SearchView always has them.
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Drops focus from the search field so the keyboard closes before the search runs.
                searchView.clearFocus();
                performSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the view's default handling; a search runs only
                // on submit.
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // closing the search shows the list without the search term again
                reload("", null, null);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_asc:
                // The direction is passed as the menu label text, so sortIn must compare against
                // the same string resources.
                sortIn(getString(R.string.action_asc));
                return true;
            case R.id.action_dsc:
                sortIn(getString(R.string.action_dsc));
                return true;
            case R.id.order_by_title:
                updateOrder(OrderBy.TITLE);
                return true;
            case R.id.order_by_size:
                updateOrder(OrderBy.SIZE);
                return true;
            case R.id.order_by_duration:
                updateOrder(OrderBy.DURATION);
                return true;
            case R.id.order_by_date:
                updateOrder(OrderBy.LAST_MODIFIED);
                return true;
            case R.id.action_default_file_picker:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(isAudioList() ? "audio/*" : "video/*");
                startActivityForResult(intent, isAudioList() ? MetaData.AUDIO_SELECTOR_ID : VIDEO_SELECTOR_ID);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
