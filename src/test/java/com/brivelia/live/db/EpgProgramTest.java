/*
 * Checks getPlayState at a programme's edges: it is 1 before startTime, 0 from startTime up to but
 * excluding endTime, and -1 from endTime onward.
 */
package com.brivelia.live.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EpgProgramTest {

    @Test
    public void playStateAtTheEdgesOfAProgramme() {
        EpgProgram p = new EpgProgram();
        p.startTime = 1000;
        p.endTime = 2000;
        assertEquals(1, p.getPlayState(999));
        assertEquals(0, p.getPlayState(1000));
        assertEquals(0, p.getPlayState(1999));
        assertEquals(-1, p.getPlayState(2000));
    }
}
