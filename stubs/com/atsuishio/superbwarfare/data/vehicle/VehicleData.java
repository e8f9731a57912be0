// Stand-in for superbwarfare vehicle data (Superb Warfare), not shipped: the computed vehicle settings; without data files there is no seek info.
package com.atsuishio.superbwarfare.data.vehicle;

public class VehicleData {
    private final Computed computed = new Computed();

    public Computed compute() { return computed; }

    public static class Computed {
        /** Null when the vehicle's data sets no target seeking. */
        public SeekInfo seekInfo;
    }

    public static class SeekInfo {
        public Double minSeekRange;
        public Double maxSeekRange;
    }
}
