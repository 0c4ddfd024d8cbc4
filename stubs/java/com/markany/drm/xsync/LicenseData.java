// Stand-in for com.markany.drm.xsync.LicenseData (MarkAny XSync DRM kit): not the real library; no
// registry here serves it. Licence details; this stand-in never grants a licence, so it stays empty.
package com.markany.drm.xsync;

public class LicenseData {

    /** The licence's domain: null, no licence is ever filled in. */
    public String getDomain() {
        return null;
    }

    /** Releases the object; nothing is held. */
    public void delete() {
    }
}
