/*
 * Reacts to USB attach and detach broadcasts. On an attach that carries a device, it scans the
 * running tasks for one whose base activity belongs to this app's package and, if none is found,
 * launches CoronaActivity in a new task. Both API-level branches take the same steps. A detach is
 * only logged, and no state is kept between broadcasts.
 */
package calberix.mididriver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.ansca.corona.CoronaActivity;

import java.util.List;

public class mUsbReceiver extends BroadcastReceiver {


    private static final String TAG = "mUsbReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The manager is taken from the application context and is used only for the permission
        // log below.
        UsbManager usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
        // The attached or detached UsbDevice arrives in the EXTRA_DEVICE extra. It can be absent,
        // hence the null checks.
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        Log.v(TAG, "mUsbReceiver--------------" +  action);
        // The && short-circuits, so hasPermission is called only when a device is present; a
        // missing device logs false.
        Log.v(TAG, "hasPermission =  " +String.valueOf(device != null && usbManager.hasPermission(device)));
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            Log.d(TAG, "USB CONNECT");
            if(device != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Do something for lollipop and above versions

                    if ("Digital Keyboard".equals(device.getProductName())) {
                        // this is a midi device
                    }

                    boolean running = false;

                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                    // Integer.MAX_VALUE asks for as many tasks as the system will return.
                    List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);
                    for (ActivityManager.RunningTaskInfo task : taskList){
                        // Package names are compared ignoring case, and the first match ends the
                        // scan.
                        if (context.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())){
                            running = true;
                            break;
                        }
                    }
                    // Example: with two tasks from other packages, running stays false and the
                    // activity is started; with one task from this package, nothing is launched.
                    if (!running) {
                        Log.v(TAG, "startActivity ");

                        Intent activityIntent = new Intent(context, CoronaActivity.class);
                        // A receiver's context is not an activity, so the activity must be started
                        // in a new task.
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(activityIntent);
                    }
                }else{
                    // do something for phones running an SDK before lollipop
                    boolean running = false;

                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);
                    for (ActivityManager.RunningTaskInfo task : taskList){
                        if (context.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())){
                            running = true;
                            break;
                        }
                    }

                    if (!running) {
                        Log.v(TAG, "startActivity ");

                        Intent activityIntent = new Intent(context, CoronaActivity.class);
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(activityIntent);
                    }
                }

            }else{
                // An attach without a device extra is only logged, and nothing is launched.
                Log.v(TAG, "device == null ");
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED
                .equals(action)) {

            // Detach only logs; nothing is closed or stopped here.
            Log.d(TAG, "USB DE_CONNECT");
        }
    }
}
