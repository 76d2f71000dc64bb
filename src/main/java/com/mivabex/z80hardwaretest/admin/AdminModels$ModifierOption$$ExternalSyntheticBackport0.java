/*
 * Declares an empty final class that has no fields, methods or behaviour.
 */
package com.mivabex.z80hardwaretest.admin;

public final class AdminModels$ModifierOption$$ExternalSyntheticBackport0 {
}
