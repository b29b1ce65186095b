/*
 * Lists recordings kept as subfolders of a Records directory under the app's base directory. Each
 * subfolder is described by an info.txt JSON file, and folders are read newest first into
 * RecordItem objects that a RecordListAdapter shows. A tap is handed to RecordClickListener. A
 * long press asks for confirmation, stops the download and record services if they hold this
 * record, deletes the folder on a worker thread and then restarts the activity to reload the list.
 * The search field filters the list by name. The prefs, theme flag, adapter and rename field are
 * package-visible because the helper listener classes read and write them.
 */
package com.velmevel.android.activity;

import app.media.list.RecordItem;
import app.media.list.RecordListAdapter;
import app.hls.proxy.AppSession;
import app.hls.proxy.FileUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.velmevel.android.R;
import com.velmevel.android.service.CastCommunicationService;
import com.velmevel.android.service.FileDownloadService;
import com.velmevel.android.service.HLSRecordService;
import com.connectsdk.device.ConnectableDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Downloads extends AppCompatActivity {

    //DEFINES...
    SharedPreferences prefs;
    /**
     * Read once in onCreate, passed to the adapter, and read by OptionsClickListener to style the
     * rename field.
     */
    boolean useDarkTheme;

    /**
     * Kept so the search focus listener can collapse the search view later.
     */
    private MenuItem searchMenuItem;
    /**
     * Set only when the Records folder is available; the search listener and RenameClickListener
     * use it to refresh or filter the list.
     */
    RecordListAdapter adapter;
    /**
     * Null until OptionsClickListener opens the rename dialog; RenameClickListener reads the typed
     * name from it when OK is pressed.
     */
    EditText renameInput = null;

    /**
     * Back just closes the activity; the toolbar home arrow is routed here too.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //GET PREFERENCES...
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        // The theme flag must be known before setContentView, since setTheme only affects views
        // inflated after it.
        useDarkTheme = prefs.getBoolean("UseDarkTheme", false);

        //USE DARK THEME..
        if (useDarkTheme) {
            setTheme(R.style.BlackTheme);
        }

        //THEN SET CONTENT VIEW...
        setContentView(R.layout.activity_downloads);

        //SETUP WINDOW...
        AppSession.setWindowFlags(true, this.getWindow());

        //SHOW BACK ARROW...
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the current theme provides no action bar.
        if(actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //GET BASE APP PATH FIRST...
        final String basePath = FileUtils.getBaseDirectory(this);

        //IF PATH IS OK. GET RECORD FOLDER AND SHOW RECORDED VIDEOS...
        if(!basePath.equals("error"))
        {
            //GET APP RECORD FOLDER...
            String recordFolder = FileUtils.createDirectory(basePath, "Records");
            // FileUtils reports failure with the string "error". Here the activity closes without
            // a message, while a bad base path shows a toast further down.
            if(!recordFolder.equals("error"))
            {
                //START LOADING RECORDED ITEMS...
                List<RecordItem> records = new ArrayList<>();
                File dir = new File(recordFolder);
                // listFiles returns null if the folder cannot be read; the record list then stays
                // empty and the empty view is shown.
                File[] fileList = dir.listFiles();
                if (fileList != null)
                {
                    //SORT FILES BY RECENT DATE...
                    Arrays.sort(fileList, new Comparator<File>() {
                        @SuppressWarnings("NullableProblems")
                        public int compare(File f1, File f2) {
                            // Sorts newest first. With f1 modified at 1000 and f2 at 3000, the
                            // result is 2000, giving 1, so f2 comes first. The long difference is
                            // reduced to its sign because casting it to int could overflow for
                            // distant times.
                            long result = f2.lastModified() - f1.lastModified();
                            return result == 0 ? 0 : result > 0 ? 1 : -1;
                        }
                    });

                    //POPULATE RECORD ARRAY..
                    for (File f : fileList) {
                        // Plain files at the top of Records are skipped; only subfolders count as
                        // records.
                        if(f.isDirectory()) {
                            //LOAD RECORD INFO FILE...
                            final File infoFile = new File(f.getAbsolutePath() + "/info.txt");
                            // infoFile.getParent() is the record subfolder itself, so a folder
                            // with no info.txt is deleted as a whole.
                            if(infoFile.exists())
                            {
                                String jsonString = FileUtils.readFile(infoFile.getAbsolutePath());
                                JSONObject obj;
                                try {
                                    // Each of the five keys is required; a missing key throws
                                    // JSONException, and that folder is skipped but kept on disk.
                                    obj = new JSONObject(jsonString);
                                    // The playlist path is stored relative to basePath; other code
                                    // rebuilds it as basePath + playlistUrl. For example, with
                                    // basePath /s/App, the entry /s/App/Records/7/playlist.m3u8
                                    // becomes /Records/7/playlist.m3u8.
                                    records.add(new RecordItem(
                                            obj.getString("RecordNo"),
                                            obj.getString("RecordName"),
                                            obj.getString("Description"),
                                            obj.getString("RecordDate"),
                                            f.getAbsolutePath() + "/thumb.jpg",
                                            obj.getString("PlaylistFile").replace(basePath, "")
                                    ));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                //DELETE FOLDER WITHOUT INFO FILE...
                                FileUtils.deleteDirectory(infoFile.getParent());
                            }
                        }
                    }
                }

                //LOAD RECORDS ADAPTER TO RECORD LIST...
                adapter = new RecordListAdapter(Downloads.this, records, useDarkTheme);

                //LOAD RECORDS LIST...
                ListView listView = findViewById(R.id.recordList);
                // Rows map to records through the adapter. The click handlers below translate row
                // positions back to indices in this same records list.
                listView.setAdapter(adapter);
                // The empty view takes the list's place whenever the adapter reports no items.
                listView.setEmptyView(findViewById(R.id.recordListEmpty));

                //EVENT LISTENERS...
                listView.setOnItemClickListener(new RecordClickListener(this, basePath, records));

                //DELETE RECORDED VIDEO...
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int shownPosition, long id) {
                        // Search filtering can make the shown row differ from the list index, so
                        // the clicked item is looked up by identity in the full records list.
                        final int position = records.indexOf(parent.getItemAtPosition(shownPosition));

                        //SHOW CONFIRMATION ALERT...
                        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //SHOW DELETE PROGRESS...
                                final ProgressDialog progressDialog = new ProgressDialog(Downloads.this);
                                progressDialog.setTitle(records.get(position).getRecordName());
                                progressDialog.setMessage(getString(R.string.file_deleting_Message));
                                // Not cancelable, so the user cannot dismiss it mid-deletion; it
                                // stays up until the activity is restarted below.
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                //DELETE PARENT FOLDER...
                                final File folder = new File(basePath + records.get(position).getPlaylistUrl());

                                //IF RECORD FILE OR MEDIA IS BEING USED. STOP SERVICES...
                                String mediaPath = prefs.getString("RecordMediaPath", "");
                                // RecordMediaPath is empty when no record is marked as in use.
                                // Otherwise it is matched as a substring of this record's relative
                                // playlist path.
                                if(!mediaPath.equals(""))
                                {
                                    if(records.get(position).getPlaylistUrl().contains(mediaPath))
                                    {
                                        //REMOVE SAVED MEDIA DATA...
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("RecordMediaPath", "");
                                        editor.putString("RecordMediaNo", "");
                                        editor.putString("RecordMediaUrl", "");
                                        // commit writes synchronously and reports success. The
                                        // services are stopped only after the three keys have
                                        // actually been cleared.
                                        if(editor.commit()) {
                                            stopService(new Intent(Downloads.this, FileDownloadService.class));
                                            stopService(new Intent(Downloads.this, HLSRecordService.class));
                                        }
                                    }
                                }

                                //DELETE FILE AND RELOAD ACTIVITY...
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // folder is the playlist file, so its parent is the whole
                                        // record folder, including info.txt and the thumbnail.
                                        // Deletion runs off the UI thread so a large folder does
                                        // not block it.
                                        FileUtils.deleteDirectory(folder.getParent());
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Restarting the activity rebuilds the list from
                                                // disk rather than editing the in-memory list; it
                                                // must run on the UI thread.
                                                startActivity(new Intent(Downloads.this, Downloads.class));
                                                finish();
                                            }
                                        });
                                    }
                                });
                                thread.start();
                            }
                        };
                        // Nothing is deleted unless the positive button's listener runs.
                        AppSession.showAlertDialog(Downloads.this, getString(R.string.records_remove_Title),
                                getString(R.string.records_remove_Message),
                                getString(R.string.records_remove_Positive),
                                positiveClickListener,
                                getString(R.string.records_remove_Negative),
                                null);
                        // Returning true consumes the long press, so no item click follows it.
                        return true;
                    }
                });
            }
            else
            {
                finish();
            }
        }
        else
        {
            // The base directory could not be resolved, so the user is told and the activity
            // closes.
            Toast.makeText(Downloads.this, getString(R.string.records_NoSdCard), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.downloads_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_Search);

        //SETUP SEARCH VIEW...
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus collapses the search view back into its menu icon.
                if (!hasFocus) {
                    searchMenuItem.collapseActionView();
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView; filtering already happens
                // as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change resets the adapter's items first and then applies the name
                // filter to the new text.
                adapter.resetItems();
                adapter.getNameFilter().filter(newText);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //HANDLE BACK ARROW CLICK...
        if (item.getItemId() == android.R.id.home) {
            // The home arrow behaves exactly like back; the super call still runs afterwards.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checked by OptionsClickListener before casting. It reads the service's static connected
     * device, which may be null when none is set.
     */
    final boolean isCastConnected()
    {
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        return device != null && device.isConnected();
    }
}
