/*
 * Checks LicenseManagerImpl over fixed licences from TestPluginLicenseManager. A valid licence
 * gives an empty error message. Every LicenseError, and an invalid licence without a reason, gives
 * an invalid state with a non-blank, single-line message.
 */
package com.welmenix.confluence.plugin.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseError;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseManagerImplTest {

    /**
     * The helper fails on a message that is blank after trimming or that holds CR or LF.
     */
    private static void assertInvalidWithOneLine(ILicenseManager aManager) {
        assertFalse(aManager.hasValidLicense());
        String sMessage = aManager.getErrorMessage();
        assertFalse(sMessage.trim().isEmpty());
        assertFalse(sMessage.contains("\n") || sMessage.contains("\r"), sMessage);
    }

    @Test
    void validLicenseIsValid() {
        LicenseManagerImpl aManager = new LicenseManagerImpl(TestPluginLicenseManager.valid());
        assertTrue(aManager.hasValidLicense());
        assertEquals("", aManager.getErrorMessage());
    }

    @Test
    void everyLicenseErrorIsInvalidWithOwnMessage() {
        List<String> aMessages = new ArrayList<>();
        for (LicenseError eError : LicenseError.values()) {
            LicenseManagerImpl aManager = new LicenseManagerImpl(TestPluginLicenseManager.invalid(eError));
            assertInvalidWithOneLine(aManager);
            // Each error must get its own text; a repeat fails and the error's name is shown.
            assertFalse(aMessages.contains(aManager.getErrorMessage()), eError.name());
            aMessages.add(aManager.getErrorMessage());
        }
        // With a null error the licence reports no reason; a message is still required, but it is
        // not checked against the others.
        assertInvalidWithOneLine(new LicenseManagerImpl(TestPluginLicenseManager.invalid(null)));
    }
}
