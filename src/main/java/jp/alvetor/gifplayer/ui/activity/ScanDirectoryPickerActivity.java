/*
 * Manages the folders the gallery scans, stored through MediaStoreQuery and shown in a
 * multi-choice list sorted case-insensitively by path. Adding opens DirectoryPickerActivity with
 * request code 1 and stores the folder it returns. Deleting removes the checked rows, or every row
 * when none is checked. Each add or delete reloads the list and sets RESULT_OK, which
 * GalleryActivity2 answers by rebuilding its gallery.
 */
package jp.alvetor.gifplayer.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Toast;

import java.io.File;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.db.MediaStoreQuery;

public class ScanDirectoryPickerActivity extends BaseActivity {
  private CursorAdapter adapter;
  private File currentDir;

  private AbsListView listView;
  private MenuItem deleteConfirmItem;
  private MediaStoreQuery scanDirectories;

  private Toast toast;

  private void reloadList() {
    // Sorted case-insensitively by the data column. changeCursor closes the previous cursor, and
    // updateConfirmItem then enables delete_confirm only when rows exist.
    Cursor cursor = scanDirectories.query(
        null, null, null, null, null,
        "data collate nocase asc", null);
    adapter.changeCursor(cursor);
    updateConfirmItem();
  }

  private void updateConfirmItem() {
    Cursor cursor = adapter.getCursor();
    // The menu may not exist yet when onCreate reloads the list; onCreateOptionsMenu calls this
    // method again.
    if (deleteConfirmItem != null) {
      deleteConfirmItem.setEnabled(cursor != null
          && cursor.getCount() > 0);
    }
  }

  private void setResultOk() {
    setResult(Activity.RESULT_OK);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK && requestCode == 1
        && data != null) {
      Uri uri = data.getData();
      if (uri != null) {
        // The URI's path becomes the folder. It is kept as currentDir and passed as EXTRA.DIR to
        // the next picker.
        File dir = new File(uri.getPath());
        scanDirectories.addDirectory(dir);
        reloadList();
        setResultOk();
        currentDir = dir;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate so it takes effect.
    applySavedTheme();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scan_dir);
    setTitle(R.string.included_folders);

    scanDirectories = new MediaStoreQuery(
        getApplicationContext());

    // Shows the "data" column in each row's text1.
    String[] from = new String[]{"data"};
    int[] to = new int[]{android.R.id.text1};
    adapter = new SimpleCursorAdapter(this,
        android.R.layout.simple_list_item_activated_1, null, from, to, 0);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    listView = (AbsListView) findViewById(R.id.list);
    listView.setEmptyView(findViewById(R.id.empty_view));
    listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    listView.setAdapter(adapter);

    reloadList();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_scan_dir_list, menu);
    deleteConfirmItem = menu.findItem(R.id.delete_confirm);
    updateConfirmItem();
    return true;
  }

  @Override
  protected void onDestroy() {
    // Closes the list's cursor.
    adapter.changeCursor(null);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      case R.id.add:
        // At most 255 folders can be registered. A further add shows a toast instead and cancels
        // any earlier toast so repeated taps don't queue them.
        if (scanDirectories.count() >= 255L) {
          if (toast != null) {
            toast.cancel();
          }
          toast = Toast.makeText(getApplicationContext(),
              getString(R.string.can_be_registerd_number_is_x, 255L),
              Toast.LENGTH_SHORT);
          toast.show();
        } else {
          Intent intent = new Intent(ScanDirectoryPickerActivity.this, DirectoryPickerActivity.class)
              .putExtra("EXTRA.DIR", currentDir)
              .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivityForResult(intent, 1);
        }
        return true;
      case R.id.delete: {
        // CursorAdapter reports stable ids, so these are the rows' _id values. With nothing
        // checked, every folder is removed.
        long[] ids = listView.getCheckedItemIds();
        if (ids.length > 0) {
          scanDirectories.removeIds(ids);
        } else {
          scanDirectories.removeAll();
        }
        reloadList();
        setResultOk();
        return true;
      }
      case R.id.delete_confirm:
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

}
