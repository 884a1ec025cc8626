/*
 * Holds one CDMA cell reading (station, network and system ids, lat, lon, mnc, mcc, signal and
 * time) and sorts readings newest first.
 */
package com.autonavi.gelocator.api;

class CdmaCell implements Comparable<Object> {
    public int signal = 0x0a;
    /**
     * Coordinates start at Integer.MAX_VALUE and ids at -1 until a reading sets them.
     */
    public int lat = Integer.MAX_VALUE;
    public int lon = Integer.MAX_VALUE;
    public int stationId = -1;
    public int networkId = -1;
    public int systemId = -1;
    public String mnc = "";
    public String mcc = "";
    public long time = 0L;

    CdmaCell() {
    }

    /**
     * Orders cells so that the most recent one comes first.
     */
    public int compareTo(CdmaCell another) {
        if (time == another.time) {
            return 0;
        }
        // Example: time 5 against 3 gives -1, so the newer cell sorts first.
        return time >= another.time ? -1 : 1;
    }

    public int compareTo(Object obj) {
        return compareTo((CdmaCell) obj);
    }
    
    public String toString() {
        return "lat=" + lat + "; lon=" + lon
                + "; stationId=" + stationId + "; networkId=" + networkId 
                + "; systemId=" + systemId + " mnc=" + mnc + "; mcc=" + mcc
                + "; signal=" + signal + "\n";
    }

}
