/* Stand-in for the install4j installer host (not served by any registry): only the members the installer scripts call. */
package com.install4j.api.context;

/** Keeps what an action last showed, as the installer's progress screen would. */
public class ProgressInterface {
    private boolean indeterminateProgress;
    private String statusMessage;
    private String detailMessage;

    public void setIndeterminateProgress(boolean indeterminateProgress) {
        this.indeterminateProgress = indeterminateProgress;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    public boolean isIndeterminateProgress() {
        return indeterminateProgress;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
