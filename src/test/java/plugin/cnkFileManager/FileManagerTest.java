/*
 * Checks both functions of the file manager plug-in from Lua. setUp defines getPath and share,
 * which clear the global last and pass a listener that stores the event in it, and write, which
 * makes a one-byte file in the documents folder and returns its path. Path tests compare one text
 * built from the event's fields. Share tests inspect the intent the activity started for a result
 * and answer it to get the event.
 */
package plugin.cnkFileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

import host.CoronaHost;

/**
 * Each job of plugin.cnkFileManager, through Lua run as an app's own in the stand-in runtime.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CoronaHost host;

    @Before
    public void setUp() {
        host = new CoronaHost();
        host.lua("files = require 'plugin.cnkFileManager'\n"
                + "function getPath(args)\n"
                + "  last = nil\n"
                + "  args.listener = function(event) last = event end\n"
                + "  files.getExternalPath(args)\n"
                + "end\n"
                + "function share(args)\n"
                + "  last = nil\n"
                + "  args.listener = function(event) last = event end\n"
                + "  files.shareFile(args)\n"
                + "end\n"
                + "function write(name)\n"
                + "  local path = system.pathForFile(name, system.DocumentsDirectory)\n"
                + "  local file = io.open(path, 'w') file:write('x') file:close()\n"
                + "  return path\n"
                + "end");
    }

    @After
    public void tearDown() {
        // No test destroys the activity itself, so it is always destroyed here.
        host.controller.destroy();
    }

    /** Runs getPath with the Lua table fields and gives the event as "name|errorCode|path|mkDir|okToRead|okToWrite". */
    private String getPath(String fields) {
        host.lua("getPath{" + fields + "}");
        // The first field is done on success and error otherwise; tostring turns absent fields
        // into nil, as in ok|0|/path|nil|ok|ok.
        return awaitEvent("table.concat({last.done or last.error, last.errorCode, tostring(last.path),"
                + " tostring(last.mkDir), tostring(last.okToRead), tostring(last.okToWrite)}, '|')");
    }

    private String awaitEvent(String expression) {
        // Because last is set to nil before each call, this waits for the new event and not one
        // left from an earlier call.
        CoronaHost.await(() -> host.lua("return tostring(last ~= nil)").equals("true"));
        return host.lua("return " + expression);
    }

    private void grant() {
        // Granted ahead of the call, so getPath runs without asking the user.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void requireGivesBothFunctions() {
        assertEquals("function function",
                host.lua("return type(files.getExternalPath) .. ' ' .. type(files.shareFile)"));
    }

    @Test
    public void privatePathsAreMadeBelowTheAppFolder() {
        grant();
        File files = app.getExternalFilesDir(null);
        // With an empty mainFolder the path is the app folder plus subFolder, and mkDir reports
        // created on the first call.
        assertEquals("ok|0|" + files + "/a/b|created|ok|ok", getPath("mainFolder = '', subFolder = 'a/b'"));
        // The same folder asked for again already exists, and mkDir comes back nil.
        assertEquals("ok|0|" + files + "/a/b|nil|ok|ok", getPath("subFolder = 'a/b'"));
        // directory_pictures is accepted in lower case and maps to the Pictures folder.
        assertEquals("ok|0|" + files + "/Pictures/c/d|created|ok|ok",
                getPath("mainFolder = 'directory_pictures', subFolder = 'c/d'"));
        // Notes is not a directory constant, so it is used as the folder name itself.
        assertEquals("ok|0|" + files + "/Notes|nil|ok|ok", getPath("mainFolder = 'Notes'"));
        // With mkDir false the path is given but the folder is not made, which the next line
        // checks.
        assertEquals("ok|0|" + files + "/x/y|nil|ok|ok", getPath("subFolder = 'x/y', mkDir = false"));
        assertTrue(!new File(files, "x").exists());
    }

    @Test
    public void publicPathsAreTheSharedFolders() {
        grant();
        assertEquals("ok|0|" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                + "/band|created|ok|ok", getPath("isPublic = true, mainFolder = 'DIRECTORY_MUSIC', subFolder = 'band'"));
        // An unknown public mainFolder fails with code 6 and no path.
        assertEquals("Bad Arguments Provided! Not possible to get the correct path.|6|nil|nil|nil|nil",
                getPath("isPublic = true, mainFolder = 'Stuff'"));
    }

    @Test
    public void removablePathsAreOnTheFirstSecondaryVolume() {
        grant();
        File[] volumes = app.getExternalFilesDirs(null);
        assertEquals(2, volumes.length);
        // isRemovable gives the folder on the second volume, the first one after the primary.
        assertEquals("ok|0|" + volumes[1] + "|nil|ok|ok", getPath("isRemovable = true"));
    }

    @Test
    public void aPermissionMissingFromTheManifestIsReported() throws Exception {
        // Emptying the package's requested permissions leaves the manifest declaring none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[0];
        assertEquals("Not WRITE_EXTERNAL_STORAGE included at build.setting|1|nil|nil|nil|nil", getPath(""));
        // Besides the code 1 event, the plug-in shows an alert.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theUserIsAskedForThePermission() {
        // With no grant yet, the call asks the user for WRITE_EXTERNAL_STORAGE.
        host.lua("getPath{subFolder = 'granted'}");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        grant();
        // The answer goes back through the activity's onRequestPermissionsResult with the same
        // request code, and the path event follows.
        host.activity.onRequestPermissionsResult(shadowOf(host.activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getExternalFilesDir(null) + "/granted", awaitEvent("last.path"));

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.lua("getPath{subFolder = 'refused'}");
        host.activity.onRequestPermissionsResult(shadowOf(host.activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        // A refusal is reported as User refused with code 2.
        assertEquals("User refused 2", awaitEvent("last.error .. ' ' .. last.errorCode"));
    }

    @Test
    public void wrongArgumentsAndUnmountedStorageAreReported() {
        grant();
        // mkDir must be a boolean; the text yes gives code 2.
        assertEquals("Error in provided data|2|nil|nil|nil|nil", getPath("mkDir = 'yes'"));
        // Storage is unmounted only after the first check, so code 3 comes from storage alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("External Storage Can't be Readed!|3|nil|nil|nil|nil", getPath(""));
    }

    @Test
    public void oneFileIsSentWithTheTextAndTheResultIsReported() {
        // The absolute path of the written file, used below to build the expected content URI.
        String path = host.lua("return write('a.png')");
        host.lua("share{message = 'Hi', url = {'a', 'b'}, file = {{filename = 'a.png', baseDir = system.DocumentsDirectory}}}");
        Intent intent = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The type follows the file's extension, png here.
        assertEquals("image/png", intent.getType());
        // The text is the message, a space, then the url entries joined by a comma and a space.
        assertEquals("Hi a, b", intent.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is a content URI whose authority is the package name plus .files and whose
        // path is the file's absolute path.
        assertEquals(Uri.parse("content://" + app.getPackageName() + ".files" + path),
                intent.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // RESULT_OK is reported as action sent on a shareFileEvent.
        assertEquals("shareFileEvent sent", awaitEvent("last.name .. ' ' .. last.action"));
    }

    @Test
    public void severalFilesTextAloneAndMimeTypesAreShared() {
        host.lua("write('a.png') write('b.unknown')");
        host.lua("share{file = {{filename = 'a.png', baseDir = system.DocumentsDirectory},"
                + " {filename = 'b.unknown', baseDir = system.DocumentsDirectory}}, defaultMimeType = 'app/x'}");
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // Two files make a SEND_MULTIPLE intent with a list of stream URIs.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        // For these two files the type is defaultMimeType.
        assertEquals("app/x", intent.getType());
        assertEquals(2, intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        host.lua("share{file = {{filename = 'a.png', baseDir = system.DocumentsDirectory}}, forceMimeType = 'image/*'}");
        // forceMimeType wins even over a known type such as png.
        assertEquals("image/*", shadowOf(host.activity).getNextStartedActivityForResult().intent.getType());

        host.lua("share{message = 'Look', url = 'http://example.com'}");
        intent = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        // With no file the type is text/plain, and a url given as a string is added after the
        // message.
        assertEquals("text/plain", intent.getType());
        assertEquals("Look http://example.com", intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED is reported as cancelled.
        assertEquals("cancelled", awaitEvent("last.action"));
    }

    @Test
    public void badShareArgumentsAreReportedAndStartNothing() {
        // defaultChooser must be a boolean; the text yes gives an error event.
        host.lua("share{message = 'Hi', defaultChooser = 'yes'}");
        assertEquals("shareFileEvent Error in provided data", awaitEvent("last.name .. ' ' .. last.error"));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void theCustomChooserIsSortedByLabelWithoutTheLeftOutPackages() {
        // Three apps that take text/plain sends are registered; the middle package is one the
        // plug-in leaves out of its chooser.
        for (String[] app : new String[][] {{"com.zed", "Zed"}, {"com.facebook.katana", "Facebook"}, {"com.alpha", "Alpha"}}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app[0];
            info.activityInfo.name = app[0] + ".Share";
            info.activityInfo.nonLocalizedLabel = app[1];
            // this.app is the field, since app here is the loop's pair.
            shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        // With defaultChooser false, the plug-in builds its own chooser titled by header.
        host.lua("share{message = 'Hi', defaultChooser = false, header = 'Send with'}");
        Intent chooser = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // In label order Alpha comes before Zed; Zed becomes the chooser's main intent and Alpha
        // the only initial intent, and the left-out package is in neither.
        assertEquals("com.zed", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("com.alpha", ((Intent) others[0]).getPackage());
    }
}
