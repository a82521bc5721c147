/*
 * Loads an image named by a Uri on a background thread, subsamples it to fit within 800x650
 * pixels, measures its byte size, and passes both to the subclass's successAction on the UI
 * thread. onPreExecute shows or reuses a non-cancelable progress dialog. doInBackground turns the
 * Uri into a file path, and decodeAndScale fills the shared bitmap and bmSize fields. handlePhoto
 * wraps the outcome in a Runnable, which onPostExecute runs: it either calls successAction or
 * dismisses the dialog and shows an error alert. A null Runnable only dismisses the dialog.
 */
package ru.gartador.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.widget.ProgressDialog;

public abstract class PhotoTask extends AsyncTask<Uri, Integer, Runnable> {

    /**
     * Bounds for the decoded image; if either source dimension exceeds its limit, the image is
     * subsampled.
     */
    private static final int MAX_WIDTH = 800;
    private static final int MAX_HEIGHT = 650;
    /**
     * Selects one of the two modes below; the switch in decodeAndScale throws for any other value.
     */
    private static final int TOUCH_MODE = 2;        //by long side
    private static final int TOUCH_FROM_INSIDE = 1; // scale touch from inside the borders
    private static final int TOUCH_FROM_OUTSIDE = 2;//scale touch must be touched from outside the borders

    private static final String TAG = "PhotoTask";
    private static final boolean DEBUG = Constants.DEBUG_UTILS;

    /**
     * Projection for the content query; resolveContent reads its only column by index 0.
     */
    private static final String[] COLUMNS = new String[]{"_data"};

    private final Context context;
    private ProgressDialog progress;

    /**
     * Written by decodeAndScale on the worker thread and read by the success Runnable on the UI
     * thread after doInBackground returns.
     */
    Bitmap bitmap;
    int bmSize;

    public PhotoTask(Context context) {
        this(context, null);
    }

    public PhotoTask(Context context, ProgressDialog progress) {
        this.context = context;
        this.progress = progress;
    }

    protected ProgressDialog getProgress() {
        return progress;
    }

    /**
     * Returns the "_data" column of the first row, or null for a null uri or an empty cursor. A
     * null cursor fails before the close check.
     */
    private String resolveContent(Uri uri) {
        String result = null;
        if (uri != null) {
            Cursor c = context.getContentResolver()
                    .query(uri, COLUMNS, null, null, null);
            try {
                if (c.moveToFirst()) {
                    result = c.getString(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns null when fname is null, so onPostExecute only dismisses the dialog. An
     * OutOfMemoryError thrown while decoding is caught here and turned into an alert Runnable
     * instead of ending the task.
     */
    private Runnable handlePhoto(String fname) {
        Runnable runnable = null;
        if (fname == null) {   //no file
            Log.w(TAG, "In handleSetAvatar: filename is null -- IGNORED.");
        } else {
            if (DEBUG) {
                Log.d(TAG, "handling intent with avatar");
            }
            try {
                decodeAndScale(fname);
                // BitmapFactory.decodeFile returns null when the file cannot be decoded, which
                // leads to the conversion-failure alert.
                if (bitmap == null) {
                    runnable = new Runnable() {
                        public void run() {
                            // progress is non-null here because onPreExecute creates it if the
                            // constructor got none.
                            progress.dismiss();
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.msgbox_title_error)
                                    .setMessage(R.string.pick_image_convertfail)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    };
                    if (DEBUG) {
                        Log.d(TAG, "Failed to convert bitmap, bitmap is null");
                    }
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "got bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    }
                    runnable = new Runnable() {
                        public void run() {
                            successAction(bitmap, bmSize);
                        }
                    };
                }
            } catch (java.lang.OutOfMemoryError e) {
                if (DEBUG) {
                    Log.w(TAG, "OutOfMemoryError!");
                }
                runnable = new Runnable() {
                    public void run() {
                        progress.dismiss();
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.msgbox_title_error)
                                .setMessage(R.string.pick_image_outofmemory)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                };
            }
        }
        return runnable;
    }

    private void decodeAndScale(String filePath) {
        // Reduce image size if it exceeds the limits
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true; // don't give back a bm yet, but get information
        File file = new File(filePath);
        // An estimate that is kept only when no scaling happens, e.g. a 100000-byte file gives
        // 90000.
        bmSize = (int) (file.length() * 0.9f);

        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(filePath, opts);
        if (DEBUG) {
            Log.d(TAG, "got dimensions: " + opts.outWidth + "x" + opts.outHeight);
            Log.d(TAG, "BM size: " + bmSize);
        }

        if (opts.outWidth > MAX_WIDTH || opts.outHeight > MAX_HEIGHT) {
            boolean scaleByHeight;
            float scale;

            float scalex = opts.outWidth / (float) (MAX_WIDTH);
            float scaley = opts.outHeight / (float) (MAX_HEIGHT);

            // In mode 2, scaleByHeight is true when scalex > scaley, and then scalex is taken;
            // otherwise scaley is taken. Either way the larger ratio is used, so the result fits
            // both limits. Mode 1 would take the smaller ratio.
            switch (TOUCH_MODE) {
                case TOUCH_FROM_INSIDE:
                    scaleByHeight = (scalex < scaley);
                    break;

                case TOUCH_FROM_OUTSIDE:
                    scaleByHeight = (scalex > scaley);
                    break;

                default:
                    throw new RuntimeException("Unknown scale algo");
            }
            scale = scaleByHeight ? scalex : scaley;
            // Rounds the ratio up to the smallest power of two not below ceil(scale). For
            // 2000x1300, scalex=2.5 and scaley=2.0, so scale=2.5, ceil 3, minus 1 is 2,
            // highestOneBit 2, shifted to 4, giving 500x325. For a scale of 2.0: ceil 2, minus 1
            // is 1, giving 2.
            opts.inSampleSize = Integer.highestOneBit((int) Math.ceil(scale) - 1) << 1;
            // size is unknown until the scaled bitmap is re-encoded
            bmSize = -1;
        } else {
            opts.inSampleSize = 1;
        }
        if (DEBUG) {
            Log.d(TAG, "got scale: 1/" + opts.inSampleSize);
        }
        // we want to load the bm:
        opts.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(filePath, opts);
        // The -1 marker means the image was subsampled. The size is then the length of a
        // quality-90 JPEG encoding, counted by CounterOutputStream without keeping the bytes.
        if (bmSize == -1) {
            CounterOutputStream c = new CounterOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, c);
            bmSize = c.counter;
        }
        if (DEBUG) {
            Log.d(TAG, "Result BM size: " + bmSize);
        }
    }

    @Override
    protected void onPreExecute() {
        // Reuses a dialog passed to the constructor and creates one only when none was given.
        if (progress == null) {
            progress = GUIUtils.showProgressDialog(context);
        }
        progress.setCancelable(false);
    }

    @Override
    protected Runnable doInBackground(Uri... params) {
        Runnable runnable = null;
        try {
            Uri u = params[0];
            String fname;
            if ("file".equals(u.getScheme())) {
                fname = Uri.decode(u.toString().substring("file".length() + 3)); // strip the "file://" prefix and decode
            } else {
                fname = resolveContent(u);
            }
            if (DEBUG) {
                Log.d(TAG, "got filename: " + fname);
            }
            runnable = handlePhoto(fname);
        } catch (NullPointerException e) {
            StringBuilder sb = new StringBuilder(200);
            sb.append("Params: ").append(params).append("\n");
            if (params != null) {
                sb.append("params[0] = ").append(params[0]).append("\n");
            }
            sb.append("Stack trace:\n");
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sb.append(sw.toString());
            FlurryHelper.onError("NPE in PhotoTask", sb.toString(), e.getClass().getName());
        }
        return runnable;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Shows only the first published value on the progress dialog.
        Integer value = values[0];
        progress.setProgress(value);
    }

    @Override
    protected void onPostExecute(Runnable result) {
        // A null result arises from a null file name or a caught NullPointerException.
        if (result == null) {
            progress.dismiss();
        } else { // post action:
            result.run();
        }
    }

    /**
     * Runs on the UI thread. size is 90% of the file length for an unscaled image, or the JPEG-90
     * encoded length for a scaled one. The dialog is not dismissed before this call.
     */
    protected abstract void successAction(Bitmap bm, int size);


    /**
     * Discards everything written to it and keeps a running byte count in counter.
     */
    static class CounterOutputStream extends OutputStream {

        int counter = 0;

        @Override
        public void write(int oneByte) throws IOException {
            counter++;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            counter += count;
        }
    }
}
