/*
 * Stand-in for the licence checker library's error kinds (com.github.javiersantos.piracychecker,
 * not served by Maven Central), with the values its caller names
 * (com.dorvodor.photographertools.common.LicenseCheckHandler); not the library's code.
 */
package com.github.javiersantos.piracychecker.enums

enum class PiracyCheckerError {
    /** The licence server says the app is not licensed. */
    NOT_LICENSED,

    /** The app is signed with another key than the expected one. */
    SIGNATURE_NOT_VALID,

    /** The app was installed by a store that is not allowed. */
    INVALID_INSTALLER_ID
}
