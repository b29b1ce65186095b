/*
 * Reads and writes UTF-8 text files, finds the app's storage folders from the "DB" preferences,
 * formats sizes and walks folders in a chooser dialog. All methods are static and keep no state.
 * The chooser rebuilds its list from disk and opens a new dialog each time a folder is opened. The
 * write helpers report no failure, while the path and read helpers return "error", so a caller
 * must compare with that string before using a result as a path.
 */
package app.hls.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static file helpers. Methods that return a path or text return the string "error" on failure,
 * and callers test for it.
 */
public class FileUtils {

    /**
     * The whole UTF-8 file with line ends normalised to "\n", or "error".
     */
    public static String readFile(String path) {
        try {
            // readLine drops each line end and the loop adds "\n", so "a\r\nb" reads back as
            // "a\nb\n", with a final line end even when the file had none.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            reader.close();
            // An empty file gives "", which differs from the "error" given for a missing file.
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
    }

    /**
     * Replaces the file's content with the text, in UTF-8.
     */
    public static void writeTextFile(String path, String text) {
        write(path, text, false);
    }

    /**
     * Adds the line and a line end to the end of the file.
     */
    public static void appendLine(String path, String line) {
        // Each call opens and closes the file, so lines from separate calls land in call order.
        write(path, line + "\n", true);
    }

    private static void write(String path, String text, boolean append) {
        try {
            // With append false an existing file is truncated. Either mode creates a missing file,
            // but not its folder.
            Writer writer = new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8");
            writer.write(text);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The app's base folder, which holds Records. It is the app folder on external storage when
     * the "UseExternalStorage" setting is on, otherwise the internal files folder. "error" when
     * that storage is not available.
     */
    public static String getBaseDirectory(Context context) {
        // The setting is read on each call, so switching it takes effect at once, and files
        // written earlier stay in the other folder.
        File dir = context.getSharedPreferences("DB", Context.MODE_PRIVATE).getBoolean("UseExternalStorage", false)
                ? context.getExternalFilesDir(null) : context.getFilesDir();
        // getExternalFilesDir returns null when external storage is unavailable, which leads to
        // "error"; mkdirs covers a folder that does not exist yet.
        return dir != null && (dir.isDirectory() || dir.mkdirs()) ? dir.getAbsolutePath() : "error";
    }

    /**
     * The folder the subtitle files are written to and served from: the app's cache folder.
     */
    public static String getStoragePath(Context context) {
        File dir = context.getCacheDir();
        return dir != null && (dir.isDirectory() || dir.mkdirs()) ? dir.getAbsolutePath() : "error";
    }

    /**
     * Creates the folder name inside parent if needed and returns its path, or "error".
     */
    public static String createDirectory(String parent, String name) {
        File dir = new File(parent, name);
        // An existing plain file with that name is not a folder and cannot become one, so it gives
        // "error".
        return dir.isDirectory() || dir.mkdirs() ? dir.getAbsolutePath() : "error";
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteDirectory(String path) {
        // listFiles gives null for a missing path or a plain file, so then only the final delete
        // runs.
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteDirectory(child.getPath());
                else child.delete();
            }
        }
        // This runs last because File.delete fails on a folder that still has entries; a failed
        // delete is ignored.
        new File(path).delete();
    }

    /**
     * Byte count in the largest fitting unit, for example 1572864 gives "1.50 MB".
     */
    public static String formatSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        // For 1536 one division gives 1.5 and unit KB, so the result is "1.50 KB", while 500 stays
        // "500.00 B". The loop stops at TB, so larger values show as many TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // DecimalFormat uses the default locale, so the decimal separator can be a comma.
        return new DecimalFormat("#0.00").format(size) + " " + units[unit];
    }

    /**
     * Lists the folders and the files ending in one of the extensions ("|" separated, for example
     * ".srt|.vtt") of startDir. ".." goes up, a folder opens, and a file is handed to the callback
     * as the message data's "filePath".
     */
    public static void pickFile(final Activity activity, String startDir, final String extensions, final Handler.Callback callback) {
        final File dir = new File(startDir);
        final List<File> entries = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // The root has no parent, so ".." is not offered there.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            // The sort and the two passes put all folders first and then the matching files, each
            // group in name order.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                    names.add(file.getName() + "/");
                }
            }
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ENGLISH);
                // A file stops at its first matching extension so it is listed only once, and
                // isFile keeps folders out even when their names match.
                for (String extension : extensions.toLowerCase(Locale.ENGLISH).split("\\|")) {
                    if (file.isFile() && name.endsWith(extension)) {
                        entries.add(file);
                        names.add(file.getName());
                        break;
                    }
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(dir.getAbsolutePath());
        builder.setItems(names.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes names, and entries was filled in the same order, so the same index
                // finds the File.
                File picked = entries.get(which);
                if (picked.isDirectory()) {
                    // Opening a folder shows a fresh dialog; the click on a list item already
                    // dismisses the current one.
                    pickFile(activity, picked.getAbsolutePath(), extensions, callback);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("filePath", picked.getAbsolutePath());
                    Message message = new Message();
                    message.setData(bundle);
                    // The callback runs at once on the UI thread and does not go through a Handler
                    // queue.
                    callback.handleMessage(message);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
