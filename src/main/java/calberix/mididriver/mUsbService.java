/*
 * Declares a service that rejects binding, and has no other behaviour.
 */
package calberix.mididriver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class mUsbService extends Service {
    public mUsbService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
