/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivabex.z80hardwaretest;

public final class QuoteModels$$ExternalSyntheticBackport0 {}
