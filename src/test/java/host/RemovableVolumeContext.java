/*
 * Gives the app a second external files folder, removableVolume/Android/data/<package>/files with
 * the type as a subfolder, made on demand and returned after the primary one.
 */
package host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * Robolectric's ContextImpl, which knows only the primary storage, with the app's folder on one
 * removable volume as the second of getExternalFilesDirs.
 */
@Implements(className = "android.app.ContextImpl")
public class RemovableVolumeContext extends ShadowContextImpl {
    /**
     * Set by CoronaHost.mountStorage, which must run before getExternalFilesDirs is called.
     */
    static File removableVolume;

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File files = new File(removableVolume,
                "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
        // For type Pictures the folder is .../files/Pictures; a null type gives .../files itself.
        File folder = type == null ? files : new File(files, type);
        folder.mkdirs();
        return new File[] {getExternalFilesDir(type), folder};
    }
}
