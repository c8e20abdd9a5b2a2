/*
 * Runs the CADAssistant activity under Robolectric and checks its Java-side behavior: copying
 * bundled files keyed on the package update time, handing over a file path from view intents, the
 * wake lock, the mail chooser, the media scanner and message dialogs. The start helper sets the
 * package's lastUpdateTime before the activity is built, so each test decides whether the copy
 * step runs again. SenderProvider acts as another app's content provider, and its static fields
 * are set by the test before each intent that points at it.
 */
package org.evvaria.cadassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CADAssistantTest {

    /** Another app's provider handing over one file. */
    public static class SenderProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider from its class, so the test cannot reach
         * an instance; query and openFile read these fields when called, so changing them before
         * each newIntent changes what is handed over.
         */
        static String displayName;
        static byte[] content;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI and projection are ignored, so every id under the authority reports the same
            // single display name.
            MatrixCursor aCursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            aCursor.addRow(new Object[] {displayName});
            return aCursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                // Each open writes the current content to a fresh temp file and opens it
                // read-only; an IOException is rethrown as FileNotFoundException because that is
                // the only checked exception openFile may throw.
                File aFile = File.createTempFile("sent", ".step");
                Files.write(aFile.toPath(), content);
                return ParcelFileDescriptor.open(aFile, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }

        @Override public String getType(Uri uri) { return "application/step"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static ActivityController<CADAssistant> start(Intent theIntent, long theUpdateTime) {
        String aPackage = RuntimeEnvironment.getApplication().getPackageName();
        // This must happen before setup(), which runs onCreate, so that the activity reads the
        // chosen update time during creation.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(aPackage).lastUpdateTime = theUpdateTime;
        return Robolectric.buildActivity(CADAssistant.class, theIntent).setup();
    }

    private static CADAssistant launch() {
        // The update time 1000 is what the first test expects to find stored in timestamp.txt.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 1000).get();
    }

    private static Intent view(Uri theUri) {
        return new Intent(Intent.ACTION_VIEW, theUri);
    }

    @Test
    public void startReadsVersionCopiesAssetsOnceAndAsksForStorage() throws IOException {
        CADAssistant anActivity = launch();
        System.out.println("CADAssistant started, version " + anActivity.getVersionString());
        assertEquals("1.0", anActivity.getVersionString());
        File aFolder = new File(anActivity.getFilesDir(), "evvaria");
        File aSample = new File(aFolder, "sample2.txt");
        assertEquals("units=mm\n", new String(Files.readAllBytes(aSample.toPath()), "UTF-8"));
        assertTrue(new File(aFolder, "sample1.txt").exists());
        // The stored timestamp is the update time written as decimal text, here "1000".
        assertEquals("1000", new String(Files.readAllBytes(new File(aFolder, "timestamp.txt").toPath()), "UTF-8"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(anActivity).getLastRequestedPermission().requestedPermissions[0]);

        // the stored time matches: nothing is copied
        assertTrue(aSample.delete());
        // Same update time 1000 as stored, so the deleted sample2.txt is not copied back.
        launch();
        assertFalse(aSample.exists());

        // an update changes the time: copied again
        start(new Intent(Intent.ACTION_MAIN), 2000);
        // The update time 2000 differs from the stored 1000, so the files are copied again.
        assertTrue(aSample.exists());
    }

    @Test
    public void getFilePathGivesHandedOverFileOnce() throws IOException {
        ActivityController<CADAssistant> aController = start(view(Uri.parse("file:///sdcard/part.step")), 1000);
        CADAssistant anActivity = aController.get();
        assertEquals("/sdcard/part.step", anActivity.getFilePath());
        // A second call returns "", so a path is handed over only once per intent.
        assertEquals("", anActivity.getFilePath());

        // a content: URI is saved into Download under the display name, replacing an older file
        Robolectric.setupContentProvider(SenderProvider.class, "org.example.sender");
        File aDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File aSaved = new File(aDownloads, "model.step");
        // The older file is six bytes long and the new content is three, so a write that did not
        // truncate would leave {1, 2, 3, 9, 9, 9} and fail the check below.
        Files.write(aSaved.toPath(), new byte[] {9, 9, 9, 9, 9, 9});
        SenderProvider.displayName = "model.step";
        SenderProvider.content = new byte[] {1, 2, 3};
        // newIntent delivers the intent to the already running activity rather than creating a new
        // one.
        aController.newIntent(view(Uri.parse("content://org.example.sender/42")));
        assertEquals(aSaved.getAbsolutePath(), anActivity.getFilePath());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(aSaved.toPath()));

        // a name leading outside the folder is refused
        SenderProvider.displayName = "../x";
        aController.newIntent(view(Uri.parse("content://org.example.sender/43")));
        // "../x" would resolve outside Download to its parent, so the path comes back empty and no
        // file named x may appear there.
        assertEquals("", anActivity.getFilePath());
        assertFalse(new File(aDownloads.getParentFile(), "x").exists());

        // other actions give nothing
        aController.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("file:///sdcard/part.step")));
        // Only ACTION_VIEW hands over a path; ACTION_SEND gives "" even with a valid file URI.
        assertEquals("", anActivity.getFilePath());
    }

    @Test
    public void setKeepScreenOnHoldsAndReleasesWakeLock() {
        CADAssistant anActivity = launch();
        anActivity.SetKeepScreenOn(true);
        // The shadow records the most recently created wake lock, so this checks the lock the
        // activity itself acquired.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        anActivity.SetKeepScreenOn(false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sendEMailStartsChooserForExistingFileOnly() throws IOException {
        CADAssistant anActivity = launch();
        File aFile = new File(anActivity.getFilesDir(), "part.step");
        shadowOf(anActivity).clearNextStartedActivities(); // the storage permission request
        anActivity.SendEMail(aFile.getPath());
        // The file does not exist yet, so no chooser is started.
        assertNull(shadowOf(anActivity).getNextStartedActivity());

        assertTrue(aFile.createNewFile());
        anActivity.SendEMail(aFile.getPath());
        Intent aChooser = shadowOf(anActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, aChooser.getAction());
        // The chooser carries the actual mail intent as its EXTRA_INTENT.
        Intent aMail = aChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, aMail.getAction());
        assertEquals("message/rfc822", aMail.getType());
        assertEquals("File \"part.step\"", aMail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("File \"part.step\" sent by CAD Assistant", aMail.getStringExtra(Intent.EXTRA_TEXT));
        // The attachment is the plain file: URI built from the given path.
        assertEquals(Uri.fromFile(aFile), aMail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rescanFileHandsPathToMediaScanner() {
        launch().RescanFile("/sdcard/Download/part.step");
        // The shadow records every path passed to the media scanner, so this checks the path
        // arrives unchanged.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Download/part.step"));
    }

    @Test
    public void postMessageShowsDialogButNotForTrace() {
        CADAssistant anActivity = launch();
        // Posted with second argument 0; idleMainLooper runs whatever was queued on the main
        // thread before the check, so a dialog shown later would still be seen.
        anActivity.postMessage("trace", 0);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With second argument 1 a dialog is shown carrying the text unchanged.
        anActivity.postMessage("Model loaded", 1);
        ShadowLooper.idleMainLooper();
        AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(aDialog.isShowing());
        assertEquals("Model loaded", shadowOf(aDialog).getMessage());
    }

    @Test
    public void onLowMemoryReachesNativeSide() {
        // No assertion: the test passes as long as the call returns without throwing.
        launch().onLowMemory();
    }
}
