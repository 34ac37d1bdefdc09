package com.welbenex.rottweilertrove;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowSigningInfo answers only what setSignatures gave it, which hides the signer
 * that the framework read from an APK. This one falls back to the real code when nothing was set.
 */
@Implements(SigningInfo.class)
public class ShadowSigningInfoWithRealFallback extends ShadowSigningInfo {
    @RealObject private SigningInfo realSigningInfo;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        return set != null ? set : reflector(SigningInfoReflector.class, realSigningInfo).getApkContentsSigners();
    }

    @Implementation
    @Override
    protected boolean hasMultipleSigners() {
        return super.getApkContentsSigners() != null
            ? super.hasMultipleSigners()
            : reflector(SigningInfoReflector.class, realSigningInfo).hasMultipleSigners();
    }

    @ForType(SigningInfo.class)
    interface SigningInfoReflector {
        @Direct
        Signature[] getApkContentsSigners();

        @Direct
        boolean hasMultipleSigners();
    }
}
