package org.linphone.core;

/** Stand-in for the Linphone SDK's CallParams (stubs/, see README): audio only, with a record file. */
public class CallParams {
    private String recordFile;

    /** The replacement's calls carry audio only. */
    public void setVideoEnabled(boolean enabled) {
    }

    public void setRecordFile(String path) {
        recordFile = path;
    }

    public String getRecordFile() {
        return recordFile;
    }
}
