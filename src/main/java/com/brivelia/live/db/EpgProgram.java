/*
 * A programme with epoch-millisecond start and end, whose play state is judged against a given
 * time. Identity is id plus start time and ignores the title, so the same id at another start is a
 * different programme.
 */
package com.brivelia.live.db;

/**
 * One programme of a channel's EPG, built by EpgManager. Used as a map key: equal when id and
 * start are equal.
 */
public class EpgProgram {
    /** numeric text; also the reservation id */
    public String id;
    public String title;
    /** epoch ms */
    public long startTime;
    public long endTime;
    /** catch-up address; empty = no catch-up */
    public String huiboUrl;

    /** -1 past, 0 on air, 1 future. */
    public int getPlayState(long now) {
        // Start is inclusive and end exclusive: with start 1000 and end 2000, now 999 gives 1,
        // 1000 gives 0 and 2000 gives -1.
        if (now < startTime) {
            return 1;
        }
        return now < endTime ? 0 : -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EpgProgram)) {
            return false;
        }
        EpgProgram p = (EpgProgram) o;
        return startTime == p.startTime && (id == null ? p.id == null : id.equals(p.id));
    }

    @Override
    public int hashCode() {
        return 31 * (id == null ? 0 : id.hashCode()) + (int) (startTime ^ (startTime >>> 32));
    }

    @Override
    public String toString() {
        return title + "@" + startTime;
    }
}
