// Stand-in for com.markany.drm.xsync.ErrorCode (MarkAny XSync DRM kit): not the real library; no
// registry here serves it. E_DRM_OK is what the code checks; the refusal code is this stand-in's own.
package com.markany.drm.xsync;

public enum ErrorCode {
    E_DRM_OK(0),
    E_DRM_LICENSE_REFUSED(1);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
