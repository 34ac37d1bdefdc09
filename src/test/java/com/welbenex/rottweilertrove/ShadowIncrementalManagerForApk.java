package com.welbenex.rottweilertrove;

import android.os.incremental.IncrementalManager;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lets getPackageArchiveInfo verify an APK's v2/v3 signature on the JDK: the framework reads an
 * "incremental" file with Os.pread, which Robolectric implements, instead of mapping it with a
 * DirectByteBuffer constructor that the JDK does not open to it.
 */
@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
public class ShadowIncrementalManagerForApk {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
