/*
 * Checks that setPackageCode sets isCM only for PC_CM, clears it again for another code, and
 * stores the code in Package_Code.
 */
package com.brivelia.dev.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComponentContextTest {

    @Test
    public void onlyTheCmPackageCodeSetsIsCm() {
        ComponentContext.setPackageCode(ComponentContext.PC_CM);
        assertTrue(ComponentContext.isCM);
        ComponentContext.setPackageCode(ComponentContext.PC_JD);
        assertFalse(ComponentContext.isCM);
        assertEquals(ComponentContext.PC_JD, ComponentContext.Package_Code);
    }
}
