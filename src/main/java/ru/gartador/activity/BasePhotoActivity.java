/*
 * Base for screens that let the user attach a photo, taken with the camera or picked from the
 * gallery. getFromCamera points the capture app at a buffer file and getFromAlbums launches a
 * picker; onActivityResult turns either result into a URI and passes it to ProcessImageTask, a
 * PhotoTask that processes it in the background, deletes the buffer file and hands the bitmap and
 * size to imageBitmapAcquired. That stores them and calls the subclass's setImage. The buffer
 * path, bitmap and size go into the saved instance state so they survive recreation while another
 * app is in front.
 */
package ru.gartador.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.PhotoTask;

public abstract class BasePhotoActivity extends BaseActivity {

    public static final String STATE_TEMP_FILE = "state_tmp_file";

    public static final String STATE_BITMAP = "state_bm";

    public static final String STATE_SIZE = "state_size";

    /**
     * Request codes for onActivityResult; capture is pick plus one, so the two differ.
     */
    public static final int REQUEST_IMAGE_PICK = 100;

    public static final int REQUEST_IMAGE_CAPTURE = REQUEST_IMAGE_PICK + 1;

    protected static final String BUFFER_FILE_NAME = "add_photo_buffer";

    private static final String TAG = "BasePhotoA";

    private static final boolean DEBUG = Constants.DEBUG_GUI;

    /**
     * Detected in onCreate by checking whether any app handles the image-capture intent; not
     * saved, so it is detected again after recreation.
     */
    private boolean cameraEnable;

    private Bitmap currentBitmap;

    /**
     * Restored as -1 when the saved state lacks the key; clearImage sets it to 0.
     */
    private int currentSize;

    private File tempFile;

    /**
     * @return true, if camera support available on this device
     */
    public boolean isCameraEnable() {
        return cameraEnable;
    }

    public void setCameraEnable(boolean cameraEnable) {
        this.cameraEnable = cameraEnable;
    }

    public Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    public void setCurrentBitmap(Bitmap currentBitmap) {
        this.currentBitmap = currentBitmap;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(int currentSize) {
        this.currentSize = currentSize;
    }

    /**
     * @return the tempFile
     */
    public File getTempFile() {
        return tempFile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraEnable = AppUtils.isIntentAvailable(this, "android.media.action.IMAGE_CAPTURE");

        // The activity may be recreated while the camera app runs, so the buffer path is restored
        // for onActivityResult to read the capture from.
        if (savedInstanceState != null) {
            String filePath = savedInstanceState.getString(STATE_TEMP_FILE);
            if (filePath != null) {
                tempFile = new File(filePath);
            }
            currentBitmap = savedInstanceState.getParcelable(STATE_BITMAP);
            currentSize = savedInstanceState.getInt(STATE_SIZE, -1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_IMAGE_PICK:
            if (resultCode == RESULT_OK) {
                // The returned data carries the picked content URI.
                setImageFromFile(data.getData());
            }
            break;
        case REQUEST_IMAGE_CAPTURE:
            if (resultCode == RESULT_OK) {
                // The inline data extra is only logged; the image used is read from the buffer
                // file the capture app wrote.
                if (data != null) {
                    Bitmap bm = (Bitmap) data.getParcelableExtra("data");
                    Log.d(TAG, "bitmap: " + bm);
                }

                // tempFile was set by getFromCamera or restored in onCreate.
                File target = tempFile;
                if (DEBUG) {
                    Log.d(TAG, "Read from tmp file " + target.getAbsolutePath() + " ("
                            + target.exists() + "," + target.length() + ")");
                }
                setImageFromFile(Uri.fromFile(target));
            }
            break;
        default:
            // Other request codes fall through to BaseActivity's handling.
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (tempFile != null) {
            outState.putString(STATE_TEMP_FILE, tempFile.getAbsolutePath());
        }
        // The bitmap is saved as a Parcelable so the current image survives recreation.
        outState.putParcelable(STATE_BITMAP, currentBitmap);
        outState.putInt(STATE_SIZE, currentSize);
    }

    /**
     * Question user to take a picture with photo camera. Then perform operation on
     * captured content.
     */
    void getFromCamera() {
        // The same buffer file name is reused for each capture, overwriting any earlier one.
        tempFile = new File(getBufferFolder(), BUFFER_FILE_NAME);
        Uri tempFileUri = Uri.fromFile(tempFile);

        Intent intent = Gartador.imageCaptureIntent(this, tempFileUri);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Question user to select and pick content from local gallery. Then perform operation on
     * selected content.
     */
    void getFromAlbums() {
        Intent i = Gartador.imagePickIntent(getString(R.string.photo_add));
        startActivityForResult(i, REQUEST_IMAGE_PICK);
    }

    /**
     * Clears image and bitmap links.
     */
    void clearImage() {
        // Only clears the fields; setImage is not called here.
        currentBitmap = null;
        currentSize = 0;
    }

    void imageBitmapAcquired(Bitmap bitmapImage, int size) {
        // Stored before setImage so the subclass can read them through getCurrentBitmap and
        // getCurrentSize.
        currentBitmap = bitmapImage;
        this.currentSize = size;
        setImage();
    }

    /**
     * Must set current image on ui. 
     */
    abstract void setImage();

    /**
     * Decode file and post rotated and scaled bitmap.
     * 
     * @param dataFileUri uri of bitmap
     */
    void setImageFromFile(Uri dataFileUri) {
        if (DEBUG) {
            Log.d(TAG, "Process file: " + dataFileUri);
        }
        // Processing runs in a new ProcessImageTask; its result arrives in successAction.
        new ProcessImageTask().execute(dataFileUri);
    }

    /**
     * Gets folder where bitmap can be saved to: external cache dir if storage is mounted,
     * otherwise internal files dir.
     */
    private File getBufferFolder() {
        File f;
        String state = Environment.getExternalStorageState();

        // With storage mounted, uses the SDK-dependent external cache dir, creating it if needed.
        // Otherwise it creates the buffer file in internal storage in world-writeable mode and
        // returns the files dir, or null if that fails.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            f = AppUtils.getSdkDependentUtils().getExternalCacheDir(this);
            f.mkdirs();
        } else {
            FileOutputStream out = null;
            f = null;
            try {
                out = openFileOutput(BUFFER_FILE_NAME, Context.MODE_WORLD_WRITEABLE);
                out.close();
                f = getFilesDir();
            } catch (IOException e) {
            }
        }
        return f;
    }

    /**
     * Process image selected from photo camera or photo albums.
     */
    class ProcessImageTask extends PhotoTask {

        public ProcessImageTask() {
            super(BasePhotoActivity.this);
        }

        @Override
        protected Runnable doInBackground(Uri... params) {
            Runnable successCallback = super.doInBackground(params);
            // tempFile stays set after a camera request, so the buffer is deleted after the base
            // task has processed the URI, whichever source it came from.
            if (tempFile != null) {
                tempFile.delete();
            }
            return successCallback;
        }

        @Override
        protected void successAction(Bitmap bitmap, int size) {
            // The image is stored first; any failure to dismiss the progress dialog is then only
            // logged.
            imageBitmapAcquired(bitmap, size);
            try {
                getProgress().dismiss();
            } catch (Exception e) {
                Log.e(TAG, "Cannot dismiss dialog", e);
            }
        }
    }
}
