package com.atlassian.upm.api.license.entity;

/**
 * Stand-in for the host program's (UPM) reasons why an installed licence is not valid.
 */
public enum LicenseError {
    EXPIRED,
    TYPE_MISMATCH,
    USER_MISMATCH,
    VERSION_MISMATCH,
    EDITION_MISMATCH
}
