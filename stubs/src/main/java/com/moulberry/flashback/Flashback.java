// Stand-in for the Flashback replay mod (com.moulberry.flashback, not served by any registry):
// only the static isInReplay() that Lectern's FlashbackCompat reaches by reflection. Tests and the
// launcher flip `inReplay` to play a "replay".
package com.moulberry.flashback;

public final class Flashback {
    public static volatile boolean inReplay;

    private Flashback() {}

    public static boolean isInReplay() {
        return inReplay;
    }
}
