// Stand-in for com.markany.drm.xsync.DRMFile (MarkAny XSync DRM kit): not the real library; no
// registry here serves it. A protected content file for which no licence is ever granted: it
// yields no content. Only the members PdfPlayer and EpubDocument call.
package com.markany.drm.xsync;

import java.io.File;

public class DRMFile {

    private final File file;

    public DRMFile(File file) {
        this.file = file;
    }

    /** Every non-empty file handed to this stand-in counts as protected content. */
    public boolean IsDRMFile() {
        return file.length() > 0;
    }

    /** This stand-in treats every file as XSync 2.0 content. */
    public enXSyncVersions getDrmType() {
        return enXSyncVersions.E_XSYNCV20_0;
    }

    /** Headers are never rewritten here. */
    public boolean NeedReHeader() {
        return false;
    }

    /** Fills data with the file's licence: there is none, so data stays empty. */
    public long GetLicense(LicenseData data) {
        return ErrorCode.E_DRM_LICENSE_REFUSED.swigValue();
    }

    /** Rewriting the header needs a licence: refused, the file is left as it is. */
    public long ReHeader(String owner, String contentId) {
        return ErrorCode.E_DRM_LICENSE_REFUSED.swigValue();
    }

    /** Length of the decrypted content: 0, nothing can be decrypted without a licence. */
    public long GetContentsLength() {
        return 0;
    }

    /** Reads decrypted content into buffer: -1 (end), nothing can be decrypted without a licence. */
    public int Read(byte[] buffer) {
        return -1;
    }

    /** Closes the file; nothing is held open. */
    public void Close() {
    }

    /** Releases the object; nothing is held. */
    public void delete() {
    }
}
