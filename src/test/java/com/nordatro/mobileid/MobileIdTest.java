/*
 * Checks that a generated mobile ID is twelve upper-case hex digits that passes validation, and
 * that validation refuses a wrong last digit, lower case, or a wrong length.
 */
package com.nordatro.mobileid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MobileIdTest {

    @Test
    public void madeIdIsTwelveUpperCaseHexDigitsAndValid() {
        String id = MobileId.generateMobileId();
        assertTrue(id, id.matches("[0-9A-F]{12}"));
        assertTrue(id, MobileId.isMobileIdValid(id));
    }

    @Test
    public void checkDigitIsTheFirstDigitOfTheCrc() {
        assertTrue(MobileId.isMobileIdValid("0123456789AE"));
        assertFalse(MobileId.isMobileIdValid("0123456789A0"));
    }

    @Test
    public void otherCheckDigitLowerCaseOrWrongLengthIsRefused() {
        String id = MobileId.generateMobileId();
        // Picks a last character that surely differs from the generated one, so the altered ID
        // must fail.
        char other = id.charAt(11) == '0' ? '1' : '0';
        assertFalse(MobileId.isMobileIdValid(id.substring(0, 11) + other));
        assertFalse(MobileId.isMobileIdValid("0123456789ae"));
        assertFalse(MobileId.isMobileIdValid("0123456789AE00"));
        assertFalse(MobileId.isMobileIdValid("0123456789A"));
        assertFalse(MobileId.isMobileIdValid("0123456789"));
    }
}
