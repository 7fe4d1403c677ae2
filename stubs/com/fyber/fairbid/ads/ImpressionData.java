/*
 * Stand-in for the FairBid SDK's impression data (an ad service that no registry here serves):
 * what one shown ad earned and who served it.
 */
package com.fyber.fairbid.ads;

public final class ImpressionData {
    private final double netPayout;
    private final String demandSource;

    public ImpressionData(double netPayout, String demandSource) {
        this.netPayout = netPayout;
        this.demandSource = demandSource;
    }

    public double getNetPayout() {
        return netPayout;
    }

    public String getDemandSource() {
        return demandSource;
    }
}
