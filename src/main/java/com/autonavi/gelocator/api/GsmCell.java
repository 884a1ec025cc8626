/*
 * Holds one GSM cell reading (cid, lac, mnc, mcc, signal and time) and sorts readings newest
 * first.
 */
package com.autonavi.gelocator.api;

class GsmCell implements Comparable<Object> {
    public int signal = 0x0a;
    /**
     * cid and lac start at -1 until a reading sets them.
     */
    public int cid = -1;
    public int lac = -1;
    public String mnc = "";
    public String mcc = "";
    public long time = 0L;

    GsmCell() {
    }

    public String toString() {
        return "cid=" + cid + "; lac=" + lac + "; mnc=" + mnc
             + "; mcc=" + mcc + "; signal=" + signal + "\n";
    }

    /**
     * Orders cells so that the most recent one comes first.
     */
    public int compareTo(GsmCell another) {
        if (time == another.time) {
            return 0;
        }
        // Example: time 3 against 5 gives 1, placing this older cell after.
        return time >= another.time ? -1 : 1;
    }

    public int compareTo(Object obj) {
        return compareTo((GsmCell) obj);
    }

}
