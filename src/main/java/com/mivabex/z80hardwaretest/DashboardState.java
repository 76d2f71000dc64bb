/*
 * Holds fourteen public final fields that the constructor sets once, so a reader gets one fixed
 * set of values that cannot change after construction. The constructor performs no checks:
 * numbers, flags and the timestamp are stored exactly as passed, so a negative prepTimeMinutes or
 * a zero lastHeartbeatAt is kept as given. Only the three strings are normalised, so a null from
 * the caller becomes "" and readers need no null checks.
 */
package com.mivabex.z80hardwaretest;

/** One read of the stored dashboard state (MerchantStateStore.snapshot). */
public final class DashboardState {
    public final int ordersToday;
    public final boolean merchantEnabled;
    public final int prepTimeMinutes;
    /**
     * Kept next to merchantEnabled and prepTimeMinutes as separate values; the class never
     * compares or reconciles the two pairs.
     */
    public final boolean confirmedMerchantEnabled;
    public final int confirmedPrepTimeMinutes;
    public final boolean provisioned;
    /** A heartbeat less than 60 s old. */
    public final boolean heartbeatHealthy;
    /**
     * The three pending flags are stored independently of one another; nothing here forces them to
     * match the value pairs above.
     */
    public final boolean availabilityUpdatePending;
    public final boolean merchantTogglePending;
    public final boolean prepTimeUpdatePending;
    /** "connected", "connecting", "not_configured" or "offline". */
    public final String lastSyncStatus;
    public final String stallId;
    public final String stallName;
    public final long lastHeartbeatAt;

    public DashboardState(int ordersToday,
                          boolean merchantEnabled,
                          int prepTimeMinutes,
                          boolean confirmedMerchantEnabled,
                          int confirmedPrepTimeMinutes,
                          boolean provisioned,
                          boolean heartbeatHealthy,
                          boolean availabilityUpdatePending,
                          boolean merchantTogglePending,
                          boolean prepTimeUpdatePending,
                          String lastSyncStatus,
                          String stallId,
                          String stallName,
                          long lastHeartbeatAt) {
        this.ordersToday = ordersToday;
        this.merchantEnabled = merchantEnabled;
        this.prepTimeMinutes = prepTimeMinutes;
        this.confirmedMerchantEnabled = confirmedMerchantEnabled;
        this.confirmedPrepTimeMinutes = confirmedPrepTimeMinutes;
        this.provisioned = provisioned;
        this.heartbeatHealthy = heartbeatHealthy;
        this.availabilityUpdatePending = availabilityUpdatePending;
        this.merchantTogglePending = merchantTogglePending;
        this.prepTimeUpdatePending = prepTimeUpdatePending;
        // A null here becomes "", so an empty string, not null, stands for no status, no stall id
        // or no stall name.
        this.lastSyncStatus = lastSyncStatus == null ? "" : lastSyncStatus;
        this.stallId = stallId == null ? "" : stallId;
        this.stallName = stallName == null ? "" : stallName;
        this.lastHeartbeatAt = lastHeartbeatAt;
    }
}
