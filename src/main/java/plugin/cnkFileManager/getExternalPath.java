/*
 * Exposes a Lua-callable function that finds a directory on Android external storage and reports
 * it to a Lua listener as an event. invoke reads the options table into instance fields. A
 * permission helper then checks WRITE_EXTERNAL_STORAGE and either reports an error or calls run,
 * sometimes only after the system permission dialog answers. run posts a task to the Lua runtime
 * that turns mainFolder into a public, app-private or secondary-volume directory, appends
 * subFolder, optionally creates it and probes its read/write state. Every outcome goes through
 * dispatchEvent, which calls the listener and then clears the shared fields through cleanGarbage.
 */
package plugin.cnkFileManager;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class getExternalPath implements NamedJavaFunction {
    /**
     * Used both to check that the supplied listener accepts this event and as the name of the
     * event table that is dispatched.
     */
    private static final String EVENT_NAME = "getExternalPathEvent";

    // Received parameters
    private int fListener;
	private String mainFolder; // Path to get/create
	private String subFolder; // Path to get/create
	private Boolean mkDir; // if !mkDir then just return the subFolder string even if it does not exist.
    /**
     * Only consulted when isPublic is false and the device runs API 19 or later; it then picks a
     * secondary volume from getExternalFilesDirs.
     */
    private Boolean isRemovable;
    /**
     * When true, mainFolder must be one of the listed DIRECTORY_ names; any other value, including
     * an empty string, makes getFinalPath return null and produces errorCode 6.
     */
    private Boolean isPublic;


	/**
	 * Returns 0 Lua values: the result only ever reaches Lua through the listener event, delivered
	 * later on the runtime thread.
	 */
	@Override
	public int invoke(LuaState L) {

		try {
			//expecting a table
			L.checkType(1, LuaType.TABLE);
			L.getField(1, "listener");
			// REFNIL marks "no listener"; cleanGarbage only deletes a reference when the value is
			// not REFNIL.
			if(CoronaLua.isListener(L, -1, EVENT_NAME)) {
				// A registry reference keeps the listener function alive after this call returns,
				// so the asynchronous event can still reach it.
				fListener = CoronaLua.newRef(L, -1);
			} else {
				fListener = CoronaLua.REFNIL;
			}

			L.getField(1, "mainFolder");
			// The default is used when the field is nil, so a missing mainFolder becomes "" (the
			// app's root files directory for private storage).
			mainFolder = L.checkString(-1, "");
			L.pop(1);

			L.getField(1, "subFolder");
			subFolder = L.checkString(-1, "");
			L.pop(1);

			L.getField(1, "mkDir");
			// A missing mkDir defaults to true, so the directory is created unless the caller
			// passes false.
			mkDir = L.checkBoolean(-1, true);
			L.pop(1);

			L.getField(1, "isPublic");
			isPublic = L.checkBoolean(-1, false);
			L.pop(1);

			L.getField(1, "isRemovable");
			isRemovable = L.checkBoolean(-1, false);
			L.pop(1);

		} catch(Exception e) {
			// Reached when argument 1 is not a table or a field has the wrong type; errorCode "2"
			// is shared with the user-refused case.
			e.printStackTrace();
            Map<String, String> result = new HashMap<String, String>();
            result.put("error", "Error in provided data");
            result.put("errorCode", "2");
            dispatchEvent(result);
            return 0;
		}

        // Ask for the permission.
        getExternalPathRequestPermission permissionRequest = new getExternalPathRequestPermission();
        // handleRun may call run right away, report an error, or leave run to the
        // permission-result callback, so invoke can return before anything is resolved.
        permissionRequest.handleRun(L);

		return 0;
	}



	/**
	 * The work happens inside a task that reads the instance fields when it executes, not when it
	 * is queued. Error codes from here: 3 when primary storage is not readable, 6 when no
	 * directory could be resolved, 5 when an exception is thrown.
	 */
	private void run(final LuaState L) {

        CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
        dispatcher.send( new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

				// With no activity, no event is dispatched; the listener is released.
				if (activity == null) {
					cleanGarbage(L);
					return;
				}

				final Context context = CoronaEnvironment.getApplicationContext();

				// Only the primary external storage state is checked here, even when a removable
				// volume is requested.
				if (isExternalStorageReadable())  {

                    try {

                        File mainPath = getFinalPath(context, mainFolder, isPublic, isRemovable);
                        if (mainPath == null)  {

                            Map<String, String> result = new HashMap<String, String>();
                            result.put("error", "Bad Arguments Provided! Not possible to get the correct path.");
                            result.put("errorCode", "6");
                            dispatchEvent(result);

                        } else {

                            File resultPath;
                            if (subFolder.length() > 0) {
                                // For example, mainPath /storage/emulated/0/Download with
                                // subFolder "app/data" gives
                                // /storage/emulated/0/Download/app/data; a subFolder containing
                                // separators yields nested directories.
                                resultPath = new File(mainPath + File.separator + subFolder);
                            }  else {
                                resultPath = mainPath;
                            }

                            final Map<String, String> result = new HashMap<String, String>();
                            result.put("done", "ok");
                            result.put("errorCode", "0");

                            // The "mkDir" key appears only when mkdirs actually created something;
                            // an already existing directory makes mkdirs return false, so the key
                            // is absent even though the path is usable.
                            if (mkDir) {
                                if (createDir(resultPath)) {
                                    result.put("mkDir", "created");
                                }
                            }

                            // okToRead and okToWrite are added only when true, so the Lua side
                            // must treat a missing key as not readable or not writable.
                            if (isExternalStorageReadableAtPath(resultPath))   {
                                result.put("okToRead", "ok");
                            }

                            if (isExternalStorageWritableAtPath(resultPath))  {
                                result.put("okToWrite", "ok");
                            }

                            // The path is reported even if the directory does not exist, for
                            // example when mkDir is false or creation failed.
                            result.put("path", resultPath.toString());

                            dispatchEvent(result);

                        }

                    } catch(Exception e) {
                        e.printStackTrace();
                        Map<String, String> result = new HashMap<String, String>();
                        result.put("error", "Error getting the path!");
                        result.put("errorCode", "5");
                        dispatchEvent(result);
                    }

				} else {

					Map<String, String> result = new HashMap<String, String>();
					result.put("error", "External Storage Can't be Readed!");
					result.put("errorCode", "3");
					dispatchEvent(result);
				}

			}
		} );
	}


	/**
	 * Names are matched case-insensitively, so "directory_music" selects the Music directory. The
	 * result can be null for an unknown public name, an empty array of volumes, or when Android
	 * itself returns null; the caller turns null into errorCode 6. isRemovable is ignored in the
	 * public branch.
	 */
	private File getFinalPath(Context applicationContext, String innerPath, Boolean isPublic, Boolean isRemovable) {

		final boolean isKitKatOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
		File result;

		if (isPublic) {

			// Android:Environment method
			if ( "DIRECTORY_ALARMS".equalsIgnoreCase(innerPath)) {
				result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
			} else if ( "DIRECTORY_DCIM".equalsIgnoreCase(innerPath)) {
				result =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			} else if ( "DIRECTORY_DOCUMENTS".equalsIgnoreCase(innerPath)) {
				if (isKitKatOrLater) {
					result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
				} else {
					// Environment.DIRECTORY_DOCUMENTS only exists from API 19, so on older devices
					// the Documents folder under the storage root is built by hand.
					result = new File(Environment.getExternalStorageDirectory() + "/Documents");
				}
			} else if ( "DIRECTORY_DOWNLOADS".equalsIgnoreCase(innerPath)) {
				result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			} else if ( "DIRECTORY_MOVIES".equalsIgnoreCase(innerPath)) {
				result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			} else if ( "DIRECTORY_MUSIC".equalsIgnoreCase(innerPath)) {
				result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
			} else if ( "DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(innerPath)) {
				result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
			} else if ( "DIRECTORY_PICTURES".equalsIgnoreCase(innerPath)) {
				result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			} else if ( "DIRECTORY_PODCASTS".equalsIgnoreCase(innerPath)) {
				result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
			} else if ( "DIRECTORY_RINGTONES".equalsIgnoreCase(innerPath)) {
				result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
			} else {
				// Any other innerPath is unknown
				result = null;
			}

		} else {    // Private Files

			// Private storage also accepts an empty name, giving the app's root files directory.
			// Any other unlisted name becomes a subdirectory of that root.
			// Before API 19 there is no getExternalFilesDirs, so removable requests also use the main disk.
			if ( !isRemovable || !isKitKatOrLater )   {  // Main Shared Memory Disk

				// Android:Environment method
				if ( "DIRECTORY_ALARMS".equalsIgnoreCase(innerPath)) {
					result = applicationContext.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
				} else if ( "DIRECTORY_DCIM".equalsIgnoreCase(innerPath)) {
					result = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DCIM);
				} else if ( "DIRECTORY_DOCUMENTS".equalsIgnoreCase(innerPath)) {
					if (isKitKatOrLater) {
						result = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
					} else {
						// On pre-19 devices this gives the same shared Documents folder as the
						// public branch, not a path inside the app's private files directory.
						result =  new File(Environment.getExternalStorageDirectory() + "/Documents");
					}
				} else if ( "DIRECTORY_DOWNLOADS".equalsIgnoreCase(innerPath)) {
					result = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				} else if ( "DIRECTORY_MOVIES".equalsIgnoreCase(innerPath)) {
					result = applicationContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
				} else if ( "DIRECTORY_MUSIC".equalsIgnoreCase(innerPath)) {
					result = applicationContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
				} else if ( "DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(innerPath)) {
					result = applicationContext.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS);
				} else if ( "DIRECTORY_PICTURES".equalsIgnoreCase(innerPath)) {
					result = applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				} else if ( "DIRECTORY_PODCASTS".equalsIgnoreCase(innerPath)) {
					result = applicationContext.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
				} else if ( "DIRECTORY_RINGTONES".equalsIgnoreCase(innerPath)) {
					result = applicationContext.getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
				} else if ( innerPath.length() == 0) {
					result = applicationContext.getExternalFilesDir(null);
				} else {
					// Any other name is passed to getExternalFilesDir as a subdirectory, e.g.
					// "backups" gives .../Android/data/<package>/files/backups.
					result = applicationContext.getExternalFilesDir(innerPath);
				}

			} else {    // removable media (usb OTG and micro_SD/SDCard)

				File[] fChoices;

				if ( "DIRECTORY_ALARMS".equalsIgnoreCase(innerPath) ) {
					fChoices =  applicationContext.getExternalFilesDirs(Environment.DIRECTORY_ALARMS);
				} else if ( "DIRECTORY_MOVIES".equalsIgnoreCase(innerPath)) {
					fChoices =  applicationContext.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
				} else if ( "DIRECTORY_MUSIC".equalsIgnoreCase(innerPath)) {
					fChoices =  applicationContext.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
				} else if ( "DIRECTORY_NOTIFICATIONS".equalsIgnoreCase(innerPath)) {
					fChoices =  applicationContext.getExternalFilesDirs(Environment.DIRECTORY_NOTIFICATIONS);
				} else if ( "DIRECTORY_PICTURES".equalsIgnoreCase(innerPath)) {
					fChoices =  applicationContext.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
				} else if ( "DIRECTORY_PODCASTS".equalsIgnoreCase(innerPath)) {
					fChoices =  applicationContext.getExternalFilesDirs(Environment.DIRECTORY_PODCASTS);
				} else if ( "DIRECTORY_RINGTONES".equalsIgnoreCase(innerPath)) {
					fChoices =  applicationContext.getExternalFilesDirs(Environment.DIRECTORY_RINGTONES);
				} else if ( "DIRECTORY_DCIM".equalsIgnoreCase(innerPath)) {
					fChoices =  applicationContext.getExternalFilesDirs(Environment.DIRECTORY_DCIM);
				} else if ( "DIRECTORY_DOCUMENTS".equalsIgnoreCase(innerPath)) {
					fChoices =  applicationContext.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
				} else if ( "DIRECTORY_DOWNLOADS".equalsIgnoreCase(innerPath)) {
					fChoices =  applicationContext.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
				} else if ( innerPath.length() == 0) {
					fChoices =  applicationContext.getExternalFilesDirs(null);
				}
				else {
					// The same free-form naming as above applies, but getExternalFilesDirs returns
					// one entry per storage volume.
					fChoices =  applicationContext.getExternalFilesDirs(innerPath);
				}


				// The first entry is the primary external storage; further entries are
				// secondary volumes and may be null when a volume is not available.

				if (fChoices.length > 1)   {
					// Index 1 is the first secondary volume, e.g. an SD card next to internal
					// storage; with no card the array has one entry and the primary volume is used
					// instead. If index 1 is null, the caller reports errorCode 6.
					result = fChoices[1];
				} else if (fChoices.length == 1)  {
					result =  fChoices[0];
				} else {
					// Only reached when the array is empty.
					result = null;
				}

			}

		}

		return result;
	}



	/* Checks if external storage is available for write */
    private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only a fully mounted volume counts; MEDIA_MOUNTED_READ_ONLY is treated as not writable.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
    }



	/* Checks if external storage is available to at least read */
    private boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		// A read-only mount still counts as readable, unlike the write check.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
    }



	/* Checks if external storage is available for write at a specific path */
	private boolean isExternalStorageWritableAtPath(File path) {
		if(path == null) {
			return false;
		}

		boolean isLollipopOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		String state;
		// getExternalStorageState(File) is used from API 21; below that, getStorageState(File) from
		// API 19, and before it the primary storage's state. A null path is reported as not writable.
		if (isLollipopOrLater) {
			state = Environment.getExternalStorageState(path);
		} else {
			state = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					? Environment.getStorageState(path) : Environment.getExternalStorageState();
		}

		// MEDIA_MOUNTED_READ_ONLY and every other state give false, so a read-only volume yields
		// okToRead without okToWrite.
		if (Environment.MEDIA_MOUNTED.equals(state) ) {
			return true;
		}
		return false;
	}



	/* Checks if external storage is available to at least read for a specific path */
	private boolean isExternalStorageReadableAtPath(File path) {
		if(path == null) {
			return false;
		}

		boolean isLollipopOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		String state;
		// Same API-level choice as the write check; before API 19 the primary storage state is
		// used whatever the path, so a secondary volume is judged by the primary one.
		if (isLollipopOrLater) {
			state = Environment.getExternalStorageState(path);
		} else {
			state = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					? Environment.getStorageState(path) : Environment.getExternalStorageState();
		}

		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}



	/* Creates a directory for a path*/
	private Boolean createDir(File path) {
		if(path != null)  {
			// The && short-circuits, so nothing is created on a volume that is not writable.
			// mkdirs also returns false when the directory already exists, so false does not mean
			// the path is unusable.
			return ( isExternalStorageWritableAtPath(path) && path.mkdirs() ); // Make sure you have the proper Android Permission
		}
		return false;
	}



	// Returns the number of bytes read, or -1 when nothing could be read completely.
	private static int copyFileStream(File dest, Uri uri, Context context, Boolean doNotCopy) throws IOException {
		// Nothing is opened for a null destination or source.
		if(dest == null || uri == null) {
			return -1;
		}

		InputStream is=null;
		OutputStream os=null;
		int totalCount = -1;
		try {
			is = context.getContentResolver().openInputStream(uri);
			// With doNotCopy true the destination is never opened or truncated; the stream is only
			// read to count its bytes.
			if (!doNotCopy) {
				os = new FileOutputStream(dest);
			}

			byte[] buffer = new byte[1024];
			int length;
			// openInputStream can return null for a provider without data, which leaves totalCount
			// at -1.
			if( is != null ) {
				int count = 0;
				// The loop stops on any read result of 0 or less; a 2500-byte source reads 1024,
				// 1024 and 452 bytes for a count of 2500.
				while ((length = is.read(buffer)) > 0) {
					if (!doNotCopy) {
						os.write(buffer, 0, length);
					}
					count+=length;
				}
				totalCount = count;
			}
		}catch(Exception ex) {
		}finally {
			// Both streams are closed here even after an exception; an IOException from close is
			// not caught, which is why the method declares throws IOException.
			if(is!=null) {
				is.close();
			}
			if(os!=null) {
				os.close();
			}
		}
		return totalCount;
	}



	// Returns the number of bytes read, or -1 when nothing could be read completely.
	private static int copyFilePath(File dest, File src, Context context, Boolean doNotCopy) throws IOException {
		if(dest == null || src == null) {
			return -1;
		}

		InputStream is=null;
		OutputStream os=null;
		int totalCount = -1;
		try {

			is = new FileInputStream(src);
			// As in copyFileStream, doNotCopy skips opening the destination and only counts bytes.
			if (!doNotCopy) {
				os = new FileOutputStream(dest);
			}

			byte[] buffer = new byte[1024];
			int length;
			int count = 0;
			// Reads in 1024-byte chunks until read returns 0 or -1, adding each chunk's length to
			// count.
			while ((length = is.read(buffer)) > 0) {
				if (!doNotCopy) {
					os.write(buffer, 0, length);
				}
				count+=length;
			}
			// Assigned only after the loop finishes, so an exception while opening or reading
			// leaves -1.
			totalCount = count;
		}catch(Exception ex){
		}finally {
			if(is!=null) {
				is.close();
			}
			if(os!=null) {
				os.close();
			}
		}
		return totalCount;
	}

	/**
	 * Releases the registry reference so the listener can be collected, and resets it to REFNIL so
	 * a second call never deletes it twice.
	 */
	private void cleanGarbage(LuaState L) {
		if(fListener != CoronaLua.REFNIL) {
			CoronaLua.deleteRef(L, fListener);
			fListener = CoronaLua.REFNIL;
		}

		// After this the option fields are null, so run must not execute again without a fresh
		// invoke that sets them.
		subFolder = null;
		isRemovable = null;
		isPublic = null;
		mkDir = null;
	}


	private void dispatchEvent( final Map<String, String> table) {

		// Each call posts its own task to the activity's runtime dispatcher, so the event table is
		// built and the listener is called on the Lua runtime thread.
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
                // newEvent pushes a table whose name field is EVENT_NAME; each map entry becomes a
                // string field, so Lua sees event.errorCode == "0" as a string, not a number.
                CoronaLua.newEvent(L, EVENT_NAME);

                for (Map.Entry<String,String> entry : table.entrySet() ) {
                    String k = entry.getKey();
                    String v = entry.getValue();

                    // Entries with a null key or value are skipped rather than pushed.
                    if(k != null && v != null)    {
                        L.pushString(v);
                        L.setField(-2, k);
                    }
                }

				try{
					CoronaLua.dispatchEvent(L, fListener, 0);
				}catch(Exception e) {
				}finally {
					// Cleanup runs even if the listener throws, so after the first event fListener
					// is REFNIL and any later event for the same request has no listener to reach.
					cleanGarbage(L);
				}
			}
		});
	}

	@Override
	public String getName() {
		// The name under which this function is exposed to Lua.
		return "getExternalPath";
	}



    /**
     * An inner class, so it calls run and dispatchEvent on the outer instance and shares its
     * fields; it also serves as the handler that receives the permission dialog result.
     */
    private class getExternalPathRequestPermission implements CoronaActivity.OnRequestPermissionsResultHandler {

        /**
         * Holds the LuaState across the asynchronous permission dialog so the callback can pass it
         * to run.
         */
        LuaState extL;

        private void handleRun(LuaState L)  {

            extL = L;

            // Create the permissions service.
            PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());

            // Fetch the user's current permission state.
            PermissionState state = services.getPermissionStateFor(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Handle the user's permission state.
            switch (state) {
                // The permission is absent from the manifest: an alert is shown, errorCode "1" is
                // dispatched, and run never happens.
                case MISSING: {
                    // FYI: The permission was not inlucded in the app's manifest.
                    // Notify the developer.
                    services.showPermissionMissingFromManifestAlert(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            "ERROR - Developer must include WRITE_EXTERNAL_STORAGE to the build.settings!");
                    // Not permission has been included on the build
                    Map<String, String> result = new HashMap<String, String>();
                    result.put("error", "Not WRITE_EXTERNAL_STORAGE included at build.setting");
                    result.put("errorCode", "1");
                    dispatchEvent(result);

                }
                break;

                case DENIED: {
                    // Show Android's permission popup unless the user chose "Never ask again", which
                    // is reported as refused.
                    if (!services.shouldNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Registers this object as the handler; the answer arrives later in
                        // onHandleRequestPermissionsResult, not in this method.
                        services.requestPermissions(
                                new PermissionsSettings(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                this);
                    } else {
                        Map<String, String> result = new HashMap<String, String>();
                        result.put("error", "User refused");
                        result.put("errorCode", "2");
                        dispatchEvent(result);
                    }
                }
                break;

                // Covers GRANTED and any other state not matched above.
                default: {
                    // Permission is already granted.
                    run(extL);
                }
                break;
            }
        }


        /**
         * Unregisters itself and marks the request as serviced, then re-queries the permission
         * state instead of reading grantResults.
         */
        @Override
        public void onHandleRequestPermissionsResult(
                CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults)
        { // This is only called with PermissionState is DENIED
            PermissionsSettings settings = activity.unregisterRequestPermissionsResultHandler(this);
            if (settings != null) {
                settings.markAsServiced();
            }
            // Create a services object.
            PermissionsServices services = new PermissionsServices(activity);
            // Only a GRANTED state leads to run; anything else is reported as a refusal with
            // errorCode "2".
            if(services.getPermissionStateFor(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionState.GRANTED)
            {
                // Seems the user accepted our permission!
                run(extL);
            }
            else {
                Map<String, String> result = new HashMap<String, String>();
                result.put("error", "User refused");
                result.put("errorCode", "2");
                dispatchEvent(result);
            }
        }


    }




}
