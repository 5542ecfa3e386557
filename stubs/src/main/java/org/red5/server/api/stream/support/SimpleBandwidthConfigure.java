/* Stand-in for the Red5 media server host (its old API is served by no registry): only the members the whiteboard application calls. */
package org.red5.server.api.stream.support;

public class SimpleBandwidthConfigure {
    private long maxBurst;
    private long burst;
    private long overallBandwidth;

    public void setMaxBurst(long maxBurst) {
        this.maxBurst = maxBurst;
    }

    public void setBurst(long burst) {
        this.burst = burst;
    }

    public void setOverallBandwidth(long overallBandwidth) {
        this.overallBandwidth = overallBandwidth;
    }
}
