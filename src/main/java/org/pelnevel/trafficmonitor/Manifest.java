package org.pelnevel.trafficmonitor;

public final class Manifest {
    /**
     * Android matches permission names as exact strings, so keep this spelling unchanged.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ClarifiedStudio.Clarified.permission.C2D_MESSAGE";
    }
}
