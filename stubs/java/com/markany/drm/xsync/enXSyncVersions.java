// Stand-in for com.markany.drm.xsync.enXSyncVersions (MarkAny XSync DRM kit): not the real library;
// no registry here serves it. The two content versions the code tells apart.
package com.markany.drm.xsync;

public enum enXSyncVersions {
    E_XSYNCV20_0,
    E_XSYNCV25_0
}
