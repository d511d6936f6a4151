package plugin.cnkFileManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.ansca.corona.storage.FileContentProvider;
import com.ansca.corona.storage.FileServices;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the shareFile() Lua function.
 * <p>
 * Supports sharing one or more files, urls and a message using the native sharing dialog.
 */
public class shareFile implements NamedJavaFunction {
//	Reference to the Lua listener
	private int fListener;
//	Default header to the chooser dialog
	private String header;
//	When false, use a custom chooser that excludes some packages
	private Boolean defaultChooser;
//	Default shared mimetype
	private String defaultMimeType;
//	Force the sharing mimetype
	private String forceMimeType;
	
	/**
	 * This is kept in a field because the UI-thread runnable reads it after invoke() has returned.
	 */
	private Intent sharingIntent;
	
	private static final String EVENT_NAME = "shareFileEvent";

	/**
	 * Constructor.
	 */
	public shareFile() {}

	private Intent customChooserIntent(Context context, Intent origIntent, String[] blacklisted, String title) {
	    final List<Intent> intents = new ArrayList<Intent>();
	    final List<HashMap<String, String>> infos = new ArrayList<HashMap<String, String>>();
	    // Only the action and type are copied, so the query lists every activity that handles this
	    // type, whatever the extras hold.
	    Intent baseIntent = new Intent(origIntent.getAction());
	    baseIntent.setType(origIntent.getType());
	    List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(baseIntent, 0);

	    final List<String> blacklistedStrings = Arrays.asList(blacklisted);

	    if (!activities.isEmpty()) {
	        for (ResolveInfo ri : activities) {
	            ActivityInfo ai = ri.activityInfo;
	            if (ai == null) continue;

	            // Package names must match exactly; the activity's other packages are not covered.
	            if (blacklistedStrings.contains(ai.packageName)) continue;

	            HashMap<String, String> map = new HashMap<String, String>();
	            map.put("packageName", ai.packageName);
	            map.put("className", ai.name);
	            // String.valueOf never returns null, so the label comparison in the sort cannot
	            // hit a null.
	            map.put("simpleName", String.valueOf(ai.loadLabel(context.getPackageManager())));
	            infos.add(map);
	        }

	        if (!infos.isEmpty()) {
	            Collections.sort(infos, new Comparator<HashMap<String, String>>() {
	                @Override
	                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
	                    return lhs.get("simpleName").compareTo(rhs.get("simpleName"));
	                }
	            });
	            for (HashMap<String, String> info : infos) {
	                Intent intent = (Intent)origIntent.clone();
	                intent.setPackage(info.get("packageName"));
	                intent.setClassName(info.get("packageName"), info.get("className"));
	                intents.add(intent);
	            }
	            // The last sorted intent becomes the chooser target and the rest go in
	            // EXTRA_INITIAL_INTENTS, so each allowed app is offered once.
	            Intent chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), title);
	            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
	            return chooserIntent;
	        }
	    }

	    // This is reached when nothing handles the type or every handler is on the blocked list.
	    return Intent.createChooser(origIntent, title);
	}

	@Override
	public String getName() {
		return "shareFile";
	}
	
	@Override
	public int invoke(LuaState L) {
		try {
			// No listener is held until this call reads its own; an earlier call's was released
			fListener = CoronaLua.REFNIL;
			// the function only accepts a single table (named-arguments) as param
			L.checkType(1, LuaType.TABLE);
			
			// Listener
			L.getField(1, "listener");
			if ( CoronaLua.isListener( L, -1, EVENT_NAME ) ) {
				fListener = CoronaLua.newRef( L, -1 );
			}
			else {
				fListener = CoronaLua.REFNIL;
			}
			// Message
			L.getField(1, "message");
			String message = L.toString(-1);
			L.pop(1);
			// Default mime-type
			L.getField(1, "defaultMimeType");
			defaultMimeType = L.checkString(-1, "application/octet-stream" );
			L.pop(1);

			// Base headers
			L.getField(1, "header");
			header = L.checkString(-1, "Share via:" );
			L.pop(1);
			// Default Chooser
			L.getField(1, "defaultChooser");
			defaultChooser = L.checkBoolean(-1, true );
			L.pop(1);
			// Forced mime-type
			L.getField(1, "forceMimeType");
			forceMimeType = L.checkString(-1, "none" );
			L.pop(1);

			// Urls
			L.getField(1, "url");
			List<String> sharingUrls = new ArrayList<String>();
			if ( L.isTable(-1) ) {
				int len = L.length(-1);
				if (len > 0) {
					// loop array
					for (int i = 1; i <= len; i++) {
						// rawGet skips metatables, so only plain array entries 1..#url are read.
						L.rawGet(-1, i);
						// loop array item
						sharingUrls.add(L.toString(-1));
						L.pop(1);
					}
				}
			}
			// single url
			if (L.type(-1) == LuaType.STRING) {
				sharingUrls.add(L.toString(-1));
			}
			L.pop(1);
			
			// Files
			L.getField(1, "file");
			int len = 0;
			if ( L.isTable(-1) ) {
				len = L.length(-1);
			}
			List<String> sharingFiles = new ArrayList<String>();
			if (len > 0) {
				// loop array
				for (int i = 1; i <= len; i++) {
					L.rawGet(-1, i);
					// Each "file" item must be a table with "filename" and "baseDir" fields. A
					// missing filename reaches pathForFile as nil.
					L.getField(-1, "filename");
					String filename = L.toString(-1);
					L.pop(1);
					L.getField(-1, "baseDir");
					
					// get baseDir into system.pathForFile
					L.getGlobal("system");
					L.getField(-1, "pathForFile");
					L.pushString(filename);
					// The stack here is, from the top: filename, pathForFile, system, baseDir,
					// then the file entry. Index -4 copies baseDir, so the call below is
					// system.pathForFile(filename, baseDir).
					L.pushValue(-4);
					L.call(2, 1);
					
					sharingFiles.add(L.toString(-1));
					L.pop(1);

					// pop out system table, baseDir and the file entry
					L.pop(1);
					// This drops baseDir and the file entry, leaving the "file" value on top for
					// the next rawGet at -1.
					L.pop(2);
				}
			}
			L.pop(1);
			
			// Setup intent action
			// check the number of files that needs to be shared
			sharingIntent = new Intent(Intent.ACTION_SEND);
			// set context
			Context context = CoronaEnvironment.getApplicationContext();
			// get file service
			FileServices fServices = new FileServices(context);
			// We always send the url as text
			StringBuilder sb = new StringBuilder();
			// The message and URLs form one text. For message "Hi" and urls {"a","b"}, the text is
			// "Hi a, b".
			if (message != null && message.length() > 0 ) {
				sb.append(message + " ");
			}
			// Send uri as text
			if( 1 == sharingUrls.size() )
				sb.append( sharingUrls.get(0) );
			else
			if( sharingUrls.size() > 1 ) {
				for( int n = 0; n < sharingUrls.size(); n++) {
					sb.append( sharingUrls.get(n) );
					// Check if it's last item
					if( n < sharingUrls.size() - 1)
						sb.append(", ");
				}
			}
			
			String textToSend = sb.toString();
			// There's only one file to share
			if( 1 == sharingFiles.size() ) {
				Uri uri = FileContentProvider.createContentUriForFile( context, sharingFiles.get(0) );
				// check if we force the mime-type
				if( forceMimeType.equals("none") ) {
					String mime = fServices.getMimeTypeFrom( uri );
					if( mime == null ) {
						sharingIntent.setType( defaultMimeType );
					}
					else {
						sharingIntent.setType( mime );
					}
				}
				else {
					sharingIntent.setType( forceMimeType );
				}
				sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
				// The text goes with a single file, and alone when there is no file
				sharingIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
			}
			// Share multiple files
			else
			if( sharingFiles.size() > 1 ) {
				sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for( int m = 0; m < sharingFiles.size(); m++ ) {
					Uri uri = FileContentProvider.createContentUriForFile( context, sharingFiles.get(m) );
					// check if we force the mime-type
					if( forceMimeType.equals("none") ) {
						String mime = fServices.getMimeTypeFrom( uri );
						if( mime == null ) {
							// The type is overwritten for each file, so the last file decides it.
							// For a.png then b.pdf, the type is b.pdf's.
							sharingIntent.setType( defaultMimeType );
						}
						else {
							sharingIntent.setType( mime );
						}
					}
					else {
						sharingIntent.setType( forceMimeType );
					}
					uris.add( uri );
				}
				sharingIntent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );
			}
			// When we need to send text only
			else {
				sharingIntent.setType( "text/plain" );
				sharingIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
			}
		} catch (Exception ex) {
			// Errors here go to the listener as a shareFileEvent with an "error" field, and no
			// dialog starts.
			ex.printStackTrace();
			Map<String, String> result = new HashMap<String, String>();
			result.put("error", "Error in provided data");
			dispatchEvent(result);
			return 0;
		}

		CoronaActivity act = null;
		if ( null != CoronaEnvironment.getCoronaActivity() ) {
			act = CoronaEnvironment.getCoronaActivity();
		}

		// The dispatcher is tied to this Lua state, so results can be posted back to the runtime
		// thread from the UI thread.
		final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
		
		Runnable runnableActivity = new Runnable() {
			public void run() {
				// The handler is registered before starting the activity. Its key serves as the
				// request code, so the result is routed here. The handler unregisters itself, so
				// it runs once.
				int listenerKey = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(new CoronaActivity.OnActivityResultHandler() {
					@Override
					public void onHandleActivityResult(final CoronaActivity activity, int requestCode, int resultCode, final Intent data) {
						activity.unregisterActivityResultHandler( this );
						
						// Use the Corona runtime task dispatcher to send results to listener since it's thread-safe
						RaisePopupResultEventTask task = new RaisePopupResultEventTask(fListener, resultCode);
						dispatcher.send(task);
					}
				});
				// A list of *known* packages that we DONT want as a choice to share.
				String[] blPackages;
				if (false) {
					String[] gPlusString = { "com.google.android.apps.uploader" };
					blPackages = gPlusString;
				}
				else {
					String[] fbString = { "com.facebook.katana", "com.google.android.apps.uploader" };
					blPackages = fbString;
				}
				// Fire the dialog
				if ( null != CoronaEnvironment.getCoronaActivity() ) {
					// If we dont want to supress default chooser, show default sharing list
					if( defaultChooser )
						CoronaEnvironment.getCoronaActivity().startActivityForResult(sharingIntent, listenerKey);
					// Just show a custom (and supressed) list
					else {
						// The blocked packages and the header title only apply when defaultChooser
						// is false.
						Intent discriminated = customChooserIntent(CoronaEnvironment.getCoronaActivity(), sharingIntent, blPackages, header);
						CoronaEnvironment.getCoronaActivity().startActivityForResult(discriminated, listenerKey);
					}
				}
			}
		};
		if (act != null)
			act.runOnUiThread(runnableActivity);

		// No values go back to Lua now; the outcome arrives later as a shareFileEvent.
		return 0;
	}
	
	/** 
	 * This method will clean the garbage created when running a native intent
	 * @param L your lua state object
	 */
	private void cleanGarbage(LuaState L) {
		// The ref is reset after deletion, so a second call does not delete it twice.
		if (fListener != CoronaLua.REFNIL) {
			CoronaLua.deleteRef(L, fListener);
			fListener = CoronaLua.REFNIL;
		}
		header = null;
		defaultMimeType = null;
		forceMimeType = null;
	}

	/**
	 * Dispatches an event table to the library's listener.
	 * @param table Contains key-value pairs to be added to the event table.
	 */
	private void dispatchEvent(final Map<String, String> table) {
		// Dispatch the given event table to the Lua listener
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				CoronaLua.newEvent( L, shareFile.EVENT_NAME );
				for ( Map.Entry<String,String> entry : table.entrySet() ) {
					String key = entry.getKey();
					String value = entry.getValue();
					// Entries with a null key or value are skipped rather than set as nil fields.
					if ((key != null) && (value != null)) {
						L.pushString(value);
						L.setField(-2, key);
					}
				}
				try {
					CoronaLua.dispatchEvent( L, fListener, 0 );
				}
				catch ( Exception ignored ) {
				}
				finally {
					// This runs even when the listener throws, so the ref and settings are always
					// released.
					cleanGarbage(L);
				}
			}
		});
	}
	
	/*****************************************************************************/
	
	private static class RaisePopupResultEventTask implements CoronaRuntimeTask {
		private int fLuaListenerRegistryId;
		private int fResultCode;
		
		public RaisePopupResultEventTask(int luaListener, int code) {
			fLuaListenerRegistryId = luaListener;
			fResultCode = code;
		}
		
		@Override
		public void executeUsing(CoronaRuntime runtime) {
			LuaState L = runtime.getLuaState();
			try {
				// Without a listener, no event is built, but the finally block still runs.
				if (CoronaLua.REFNIL != fLuaListenerRegistryId) {
					// Create the listener-based event table on the stack.
					// This is what the listener function's 1st argument will be.
					CoronaLua.newEvent(L, shareFile.EVENT_NAME);
					// Add the result ("action") to the event table.
					switch (fResultCode) {
						case Activity.RESULT_OK : // -1
							L.pushString( "sent" );
							L.setField(-2, "action");
							break;
						case Activity.RESULT_CANCELED : // 0
							L.pushString( "cancelled" );
							L.setField(-2, "action");
							break;
						// Other result codes dispatch an event with no "action" field.
						default :
							break;
					}
					// Send the result event to the Lua listener.
					CoronaLua.dispatchEvent(L, fLuaListenerRegistryId, 0);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				// The ref is deleted after one dispatch, so each task reports at most once.
				if (fLuaListenerRegistryId != CoronaLua.REFNIL) {
					CoronaLua.deleteRef(L, fLuaListenerRegistryId);
					fLuaListenerRegistryId = CoronaLua.REFNIL;
				}
			}
		}
	}
}
