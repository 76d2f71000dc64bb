/*
 * Declares an empty final class in this package, with no members.
 */
package com.mivabex.z80hardwaretest;

public final class PayNowReferenceRefreshPolicy$$ExternalSyntheticBackport0 {}
