/*
 * Stand-in for the enterprise-logging client (not available here): an
 * application event record as ICEApplicationLogger fills it.
 */
package com.zendanix.ice.client.logging.records;

import IceATH.ATH;

public class ApplicationRecord {
    private final int level;
    private final ATH ath;
    private String serverMethodName;
    private String pathInformation;
    private char reportingType;
    private String advisoryText;

    public ApplicationRecord(int level) {
        this.level = level;
        this.ath = null;
    }

    public ApplicationRecord(ATH ath) {
        this.level = 0;
        this.ath = ath;
    }

    public void setServerMethodName(String serverMethodName) {
        this.serverMethodName = serverMethodName;
    }

    public void setPathInformation(String pathInformation) {
        this.pathInformation = pathInformation;
    }

    public void setReportingType(char reportingType) {
        this.reportingType = reportingType;
    }

    public void setAdvisoryText(String advisoryText) {
        this.advisoryText = advisoryText;
    }

    @Override
    public String toString() {
        return "level=" + level + (ath != null ? " ath=" + ath : "") + " path=" + pathInformation
                + " method=" + serverMethodName + " type=" + reportingType + " text=" + advisoryText;
    }
}
