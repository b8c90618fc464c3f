// Stand-in for the game-center SDK's cache of the game server's values. The SDK and its server
// are not part of this project; only the members that MyReceiver calls are here.
package com.doodlemobile.gamecenter.cache;

public class DGlobalPrefences {

    /** The server's time in milliseconds; 0 until a server reports one. */
    public static long serverTime = 0;

    /** Returns -1 when no time has been reported, else the day of serverTime since 1970. */
    public static int GetBonusDayCount(long serverTime) {
        if (serverTime <= 0) {
            return -1;
        }
        return (int) (serverTime / (24 * 3600 * 1000L));
    }
}
