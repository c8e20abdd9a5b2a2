/*
 * Hosts the CAD Assistant app on top of QtActivity and bridges Android services to it. At creation
 * it mirrors the bundled "evvaria" asset tree into internal storage whenever the APK install or
 * update time differs from the stored one, asks for storage write permission, and prepares a
 * dim-screen wake lock before handing over to QtActivity. Public methods expose the version,
 * screen keep-on, mail sharing, media rescans and message dialogs. getFilePath takes the launching
 * VIEW intent once and turns a file or content URI into a local path, copying content URIs into
 * the public Downloads folder through saveFile and reporting the outcome through the native
 * cppSendMessage.
 */
package org.evvaria.cadassistant;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.qtproject.qt5.android.bindings.QtActivity;

public class CADAssistant extends QtActivity {
    /**
     * Created in onCreate before askUserPermission, whose reflective checkSelfPermission lookup
     * and call go through this wrapper.
     */
    protected ContextWrapper myContext = null;
    /**
     * Null until onCreate builds it; SetKeepScreenOn checks for null so calls before then do
     * nothing.
     */
    private PowerManager.WakeLock myWakeLock;
    /**
     * Instance flag, so the asset check runs on the first onCreate of each activity object.
     */
    private Boolean myToCopyAssets = true;
    /**
     * Holds the intent most recently taken by getFilePath after it clears the activity's own
     * intent.
     */
    private Intent myLastIntent = null;
    /**
     * versionName from the package info, or "UNKNOWN" when the package lookup fails.
     */
    private String myVersionString = null;
    /**
     * Zero when the package lookup fails, which forces the asset copy because onCreate treats zero
     * as unknown.
     */
    private long myApkTimestamp = 0;

    // Messages
    private static final int
        Message_Trace   = 0,
        Message_Info    = 1,
        Message_Warning = 2,
        Message_Alarm   = 3,
        Message_Fail    = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // get version info
        try {
            // Must run before the asset check, which compares the stored timestamp against the
            // value read here.
            PackageInfo anApkInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            myVersionString = anApkInfo.versionName;
            // The later of install and update time, so both a fresh install and an update change
            // it; for example first 1000 and update 5000 gives 5000.
            myApkTimestamp = Math.max(anApkInfo.firstInstallTime, anApkInfo.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            myVersionString = "UNKNOWN";
        }

        // copy OCCT resources when the installed APK differs from the copied one
        if (myToCopyAssets) {
            myToCopyAssets = false; // check only once
            String aResFolder   = getFilesDir().getAbsolutePath();
            String aTimestampFile = aResFolder + "/evvaria/timestamp.txt";
            long aTimestamp = 0;
            try {
                // A missing or empty file makes readTextFile return "", parseLong throws, and
                // aTimestamp stays 0, so the copy runs.
                aTimestamp = Long.parseLong(readTextFile(aTimestampFile));
            } catch (NumberFormatException e) {}
            if (aTimestamp == 0 || myApkTimestamp == 0 || aTimestamp != myApkTimestamp) {
                // the time is stored only after a full copy, so a failed copy is retried next start
                if (copyAssetFolder (getAssets(), "evvaria", aResFolder + "/evvaria")) {
                    writeTextFile(aTimestampFile, Long.toString(myApkTimestamp));
                }
            }
        }

        myContext = new ContextWrapper(this);
        // Called for its side effect of creating the app-specific external files directory; the
        // returned path is not kept.
        myContext.getExternalFilesDir(null);
        askUserPermission("android.permission.WRITE_EXTERNAL_STORAGE", null);

        // dimmed screen lock, kept on for a while after release
        myWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ScreenDimWakeLock");

        // Runs last, so the asset copy, the permission request and the wake lock are all set up
        // before QtActivity starts.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        // Native code is notified before the platform handler runs.
        cppOnLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent theIntent) {
        super.onNewIntent(theIntent);
        // Replacing the stored intent lets the next getFilePath call see the newly delivered file.
        setIntent(theIntent); // update Intent
    }

    public void SetKeepScreenOn (final boolean theToKeepOn) {
        if (myWakeLock != null) {
            if (theToKeepOn) {
                // Wake locks are reference counted by default, so each acquire needs its own
                // matching release.
                myWakeLock.acquire();
            } else {
                myWakeLock.release();
            }
        }
    }

    public void SendEMail(final String attachment) {
        // A path that does not exist makes the method return without opening any chooser.
        File aFileAttach = new File(attachment);
        if (!aFileAttach.exists()) {
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "File \"" + aFileAttach.getName()+ "\"");
        intent.putExtra(Intent.EXTRA_TEXT, "File \"" + aFileAttach.getName() + "\" sent by CAD Assistant");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(aFileAttach));
        try {
            // When no activity can handle the chooser, the exception is swallowed and nothing is
            // shown.
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
        }
    }

    public void RescanFile(final String file) {
        // Asks the media scanner to index the one path, with no MIME hint and no completion
        // callback.
        MediaScannerConnection.scanFile(this, new String[] { file }, null, null);
    }

    /**
     * Show message in a dialog box; trace messages are ignored.
     */
    public void postMessage(final String theMessage, final int theReason) {
        // Message_Trace is dropped without showing anything.
        if (theReason == Message_Trace) return;
        // use UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // create dialog box
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(CADAssistant.this);
                // The OK button has no listener, so pressing it only dismisses the dialog.
                aBuilder.setMessage(theMessage)
                        .setNegativeButton("OK", null);
                AlertDialog aDialog = aBuilder.create();
                aDialog.show();
            }
        });
    }

    /**
     * Copy assets to Application directory.
     * @param theAssetMgr (in) - asset manager
     * @param theAssetFolder (in) - asset folder relative to the assets' root
     * @param theFolderPathTo (in) - target folder to copy the assets' folder content.
     * @return true on success
     */
    private boolean copyAssetFolder(AssetManager theAssetMgr, final String theAssetFolder, final String theFolderPathTo) {
        boolean anOK = true;
        try {
            // Entries whose names contain a dot are copied as files; all others are treated as
            // subfolders and copied recursively, so "fonts" recurses while "a.txt" is copied.
            String[] aFiles = theAssetMgr.list(theAssetFolder);
            File aFolder = new File (theFolderPathTo);
            aFolder.mkdirs();
            for (String aFileIter : aFiles) {
                if (aFileIter.contains(".")) {
                    // Using &= keeps copying after a failure but makes the overall result false,
                    // so onCreate does not store the timestamp.
                    anOK &= copyAsset(theAssetMgr, theAssetFolder + "/" + aFileIter,
                                      theFolderPathTo + "/" + aFileIter);
                } else {
                    anOK &= copyAssetFolder(theAssetMgr, theAssetFolder + "/" + aFileIter,
                                            theFolderPathTo + "/" + aFileIter);
                }
            }
        } catch (Exception theError) {
            theError.printStackTrace();
            anOK = false;
        }
        return anOK;
    }

    /**
     * Copy asset file to Application directory.
     * @param theAssetMgr (in) - asset manager
     * @param thePathFrom (in) - asset relative path
     * @param thePathTo (in) - target file path
     * @return true on success
     */
    private boolean copyAsset(AssetManager theAssetMgr, final String thePathFrom, final String thePathTo) {
        boolean anOK = true;
        InputStream aStreamIn = null;
        OutputStream aStreamOut = null;
        try {
            aStreamIn = theAssetMgr.open(thePathFrom);
            // createNewFile does nothing when the file exists; the FileOutputStream below then
            // truncates it.
            File aFileTo = new File(thePathTo); aFileTo.createNewFile();
            aStreamOut = new FileOutputStream(thePathTo);
            copyStreamContent (aStreamIn, aStreamOut);
            // The streams are closed here on success and again in finally; closeStream ignores the
            // repeated close.
            aStreamIn.close();
            aStreamOut.flush();
            aStreamOut.close();
        } catch (Exception theError) {
            theError.printStackTrace();
            anOK = false;
        } finally {
            closeStream(aStreamIn);
            closeStream(aStreamOut);
        }
        return anOK;
    }

    /**
     * Close a stream that may be null or already closed, e.g. after a failure.
     */
    private static void closeStream(Closeable theStream) {
        try {
            if (theStream != null) {
                // Any IOException from close is dropped, so cleanup never hides the caller's
                // result.
                theStream.close();
            }
        } catch (IOException e) {}
    }

    /**
     * Copy stream content.
     */
    private static void copyStreamContent(InputStream theIn, OutputStream theOut) throws IOException {
        // Copies in 1024-byte chunks until read returns -1; neither stream is closed here, the
        // caller owns both.
        byte[] aBuffer = new byte[1024];
        int aNbReadBytes;
        while ((aNbReadBytes = theIn.read(aBuffer)) != -1) {
            theOut.write(aBuffer, 0, aNbReadBytes);
        }
    }

    public String getVersionString() {
        return myVersionString;
    }

    public String getFilePath() {
        // Each intent is consumed once: it is cleared below, so a second call without a new intent
        // returns "".
        Intent anIntent = getIntent();
        myLastIntent = anIntent;
        setIntent(null);
        if (anIntent == null) {
            return "";
        }

        try {
            String anAction = anIntent.getAction();
            // Only VIEW intents carry a file to open; any other action yields "".
            if (!Intent.ACTION_VIEW.equals (anAction)) {
                return "";
            }
            Uri anUri = anIntent.getData();
            String anUriScheme = anUri.getScheme();
            if (anUriScheme.equals("file")) {
                // A file URI is used in place with no copy.
                return anUri.getPath();
            } else if (anUriScheme.equals("content")) {
                // For a content URI only the display name is queried; it becomes the file name
                // used in Downloads.
                Cursor aCursor = getContentResolver().query(anUri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
                try {
                    aCursor.moveToFirst();
                    int aNameIndex = aCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (aNameIndex < 0) {
                        return "";
                    }

                    String aName = aCursor.getString(aNameIndex);
                    // Copies the content into Downloads and returns the saved absolute path, or ""
                    // on failure; for example a display name "part.step" becomes
                    // Downloads/part.step.
                    return saveFile (anUri, aName, anIntent.getType());
                } finally {
                    // The cursor is closed on every exit from the content branch, including the
                    // early "" return.
                    aCursor.close();
                }
            }
        } catch (Exception theException) {
            theException.printStackTrace();
        }
        return "";
    }

    /**
     * Native method bound through JNI; the second argument receives a Message_* value.
     */
    private native void cppSendMessage(String theMessage, int theGravity);
    private native void cppOnLowMemory();

    // write exchange file into Download folder
    private String saveFile (Uri theUri, String theName, String theMime) {
        String anOutFile = "";
        InputStream anAttachment = null;
        FileOutputStream anOut = null;
        try {
            anAttachment = getContentResolver().openInputStream (theUri);

            // Up to ten tries to obtain a fresh file. An existing file is deleted and recreated;
            // if deletion fails the name gets a suffix, e.g. "a.stl" becomes "a.stl--0" on the
            // first try.
            int aNbAttempts = 10;
            long anInitSize = -1;
            File aDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File aSavedFile = fileInFolder(aDownloads, theName);
            for (int i = 0; i < aNbAttempts; i++) {
                if (aSavedFile.exists()) {
                    // The size is kept only as a marker: any value other than -1 selects the
                    // "Overwritten" message below.
                    anInitSize = aSavedFile.length();
                    if (!aSavedFile.delete()) {
                        // existing file cannot be removed - try an alternative name
                        aSavedFile = fileInFolder(aDownloads, theName + "--" + Integer.toString(i));
                    } else {
                        if (aSavedFile.createNewFile()) {
                            break;
                        }
                    }
                } else {
                    anInitSize = -1;
                    if (aSavedFile.createNewFile()) {
                        break;
                    }
                }
            }

            // The name reached last is used whether or not createNewFile succeeded, and
            // FileOutputStream creates or truncates it.
            anOutFile = aSavedFile.getAbsolutePath();
            anOut = new FileOutputStream(aSavedFile);
            copyStreamContent (anAttachment, anOut);
            anAttachment.close();
            anOut.flush();
            anOut.close();

            if (anInitSize != -1) {
                cppSendMessage ("Overwritten existing file '" + anOutFile + "'\nfrom intent '" + theUri.toString() + "' [" + theMime + "]", Message_Trace);
            } else {
                cppSendMessage ("Saved file '" + anOutFile + "'\nfrom intent '" + theUri.toString() + "' [" + theMime + "]", Message_Trace);
            }
        } catch (Exception theException) {
            // Returning "" tells getFilePath the copy failed; the failure is reported with
            // Message_Fail.
            anOutFile = "";
            theException.printStackTrace();
            cppSendMessage ("Unable to save file '" + theName + "' from intent '" + theUri.toString() + "' (" + theMime + ")\n" +
                            "with error: " + theException.getMessage(), Message_Fail);
        } finally {
            closeStream(anAttachment);
            closeStream(anOut);
        }
        return anOutFile;
    }

    // resolve file name within the folder, rejecting names pointing outside of it
    private static File fileInFolder(File theFolder, String theName) throws IOException {
        File aFile = new File(theFolder, theName);
        // Canonical paths resolve ".." and links before comparing, so "../a.stl" fails the prefix
        // test and throws, which saveFile reports as a failed save.
        String aFolderPath = theFolder.getCanonicalPath();
        // The added separator also rejects an empty name, whose canonical path equals the folder
        // itself.
        if (!aFile.getCanonicalPath().startsWith(aFolderPath + File.separator)) {
            throw new IOException("Invalid file name '" + theName + "'");
        }
        return aFile;
    }

    private boolean writeTextFile(String theFilePath, String theText) {
        boolean anOK = false;
        FileOutputStream aFileStream = null;
        try {
            File aFile = new File(theFilePath);
            aFileStream = new FileOutputStream(aFile);
            // Text is written as UTF-8; closing the writer flushes it, and true is returned only
            // after that close succeeds.
            OutputStreamWriter aWriter = new OutputStreamWriter(aFileStream, "UTF-8");
            aWriter.write(theText);
            aWriter.close();
            anOK = true;
        } catch (IOException e) {
        } finally {
            closeStream(aFileStream);
        }
        return anOK;
    }

    private String readTextFile(String theFilePath) {
        String aBuffer = "";
        try {
            File aFile = new File(theFilePath);
            FileInputStream aFileStream = new FileInputStream (aFile);
            BufferedReader aReader = new BufferedReader (new InputStreamReader (aFileStream));
            // Lines are joined without separators, so a number split over lines still parses as
            // one token.
            while (true) {
                String aDataRow = aReader.readLine();
                if (aDataRow == null) {
                    break;
                }
                aBuffer += aDataRow;
            }
            aReader.close();
        } catch (FileNotFoundException e) {
            // A missing file yields "", which the timestamp parse in onCreate turns into 0.
            aBuffer = "";
        } catch (IOException e) {
            aBuffer = "";
        }
        return aBuffer;
    }

    /**
     * Request user permission if it is not yet granted.
     * Permission methods are looked up by reflection.
     */
    private void askUserPermission(String thePermission, String theRationale) {
        Method aMetPtrCheckSelfPermission = null;
        Method aMetPtrRequestPermissions = null;
        Method aMetPtrShouldShowRequestPermissionRationale = null;
        try
        {
            // Method lookups are done by reflection so the code runs where these permission
            // methods are absent; checkSelfPermission is looked up on the context wrapper, the
            // others on the activity.
            aMetPtrCheckSelfPermission = myContext.getClass().getMethod("checkSelfPermission", String.class);
            aMetPtrRequestPermissions  = getClass().getMethod("requestPermissions", String[].class, int.class);
            aMetPtrShouldShowRequestPermissionRationale = getClass().getMethod("shouldShowRequestPermissionRationale", String.class);
        }
        catch (SecurityException theError)
        {
            // Posted as Message_Trace, so the message is dropped and permission handling is
            // skipped quietly.
            postMessage("Unable to find permission methods:\n" + theError.getMessage(), Message_Trace);
            return;
        } catch (NoSuchMethodException theError) {
            // Posted as Message_Trace, so nothing is shown and the request is skipped.
            postMessage("Unable to find permission methods:\n" + theError.getMessage(), Message_Trace);
            return;
        }

        try
        {
            // The reflective result is an Integer, unboxed by the cast and compared against
            // PERMISSION_GRANTED.
            int isAlreadyGranted = (int)aMetPtrCheckSelfPermission.invoke(myContext, thePermission);
            if (isAlreadyGranted != PackageManager.PERMISSION_GRANTED)
            {
                // With a null rationale the && short-circuits, so
                // shouldShowRequestPermissionRationale is not invoked and no rationale dialog
                // appears.
                boolean isDeclined = theRationale != null &&
                                     (boolean)aMetPtrShouldShowRequestPermissionRationale.invoke(this, thePermission);
                if (isDeclined)
                {
                    postMessage(theRationale, Message_Info);
                }

                // Requests the single permission with request code 0.
                aMetPtrRequestPermissions.invoke(this, new String[] {thePermission}, 0);
            }
        }
        catch (IllegalArgumentException theError)
        {
            // Failures invoking the methods are shown with Message_Fail, unlike lookup failures,
            // which stay silent.
            postMessage("Internal error: Unable to call permission method:\n" + theError.getMessage(), Message_Fail);
        }
        catch (IllegalAccessException theError)
        {
            postMessage("Internal error: Unable to call permission method:\n" + theError.getMessage(), Message_Fail);
        }
        catch (InvocationTargetException theError)
        {
            postMessage("Internal error: Unable to call permission method:\n" + theError.getMessage(), Message_Fail);
        }
    }

}
