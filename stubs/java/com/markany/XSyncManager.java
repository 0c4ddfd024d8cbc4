// Stand-in for com.markany.XSyncManager (MarkAny XSync DRM kit): not the real library; no registry
// here serves it. A licence stand-in that always refuses: no licence is ever granted, so no
// protected content is ever decrypted. Only the members PdfPlayer and EpubDocument call.
package com.markany;

import com.markany.drm.xsync.DRMFile;
import com.markany.drm.xsync.ErrorCode;

import java.io.File;

public class XSyncManager {

    private static XSyncManager instance;

    private String userId;
    private String deviceKey;
    private String errorString;

    private XSyncManager() {
    }

    public static synchronized XSyncManager getInstance() {
        if (instance == null) {
            instance = new XSyncManager();
        }
        return instance;
    }

    /** The licence store of this stand-in is always open (and holds no licence). */
    public boolean isDBOpened() {
        return true;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    /** The content file at path, or null when there is no such file. */
    public DRMFile openFile(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.isFile() ? new DRMFile(file) : null;
    }

    /** Asks for the licence of a 2.5 file: always refused. Returns an ErrorCode value. */
    public long getLicense(DRMFile file, String spParam, String owner) {
        return refuse();
    }

    /** Asks for the licence of a 2.0 file: always refused. Returns an ErrorCode value. */
    public long getLicense(DRMFile file, boolean online, String param, String owner) {
        return refuse();
    }

    /** The message of the last refusal, null before any. */
    public String getErrorString() {
        return errorString;
    }

    /** Ends the session: forgets the user and the device. */
    public void closeServer() {
        userId = null;
        deviceKey = null;
    }

    private long refuse() {
        errorString = "라이선스를 발급받을 수 없습니다. (user=" + userId + ", device=" + deviceKey + ")";
        return ErrorCode.E_DRM_LICENSE_REFUSED.swigValue();
    }
}
