/*
 * Keeps merchant state in SharedPreferences: the active admin stall, today's order count, the
 * open/closed and prep-time settings with pending and confirmed copies, sync status and PayNow
 * display data. Local setters mark availability dirty under a fresh mutation id. A sync path reads
 * that change with getPendingAvailabilityMutation and hands the same object back to
 * markAvailabilitySynced or discardPendingAvailabilityMutation. Heartbeat and admin-refresh paths
 * check the pending flags before taking server values, and the order count is protected by a
 * static lock plus a revision that orderCountCheckpoint and applyHeartbeat compare. PayNow
 * presentations are held only in memory fields and are checked against the active stall and expiry
 * on each read.
 */
package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivabex.z80hardwaretest.admin.AdminModels;
import com.mivabex.z80hardwaretest.admin.OrderHistoryTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Every public method except orderCountCheckpoint is synchronized on the instance. Order-count
 * methods also take ORDER_COUNT_LOCK, and where both are held the instance monitor is taken first.
 */
public final class MerchantStateStore {
    private static final String PREFS = "z80_merchant_state";
    private static final String API_BASE_URL = "api_base_url";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String DEVICE_ID = "device_id";
    private static final String SESSION_ID = "session_id";
    /**
     * The next keys form one order-count bucket. The count is valid only while its stored business
     * date and stall match the current Singapore date and the active stall. The event id set
     * records what was counted into it. The revision goes up on every count write, on a stall
     * change and on a session clear.
     */
    private static final String ORDERS_TODAY = "orders_today";
    private static final String ORDERS_BUSINESS_DATE = "orders_business_date";
    private static final String ORDERS_STALL_ID = "orders_stall_id";
    private static final String ORDER_EVENT_IDS = "order_event_ids";
    private static final String ORDER_COUNT_REVISION = "order_count_revision";
    /**
     * Static, so every store instance in the process serializes order-count reads and writes
     * against the others, not only calls on the same object.
     */
    private static final Object ORDER_COUNT_LOCK = new Object();
    private static final String MERCHANT_ENABLED = "merchant_enabled";
    private static final String PREP_TIME_MINUTES = "prep_time_minutes";
    private static final String LAST_HEARTBEAT_AT = "last_heartbeat_at";
    private static final String LAST_SYNC_STATUS = "last_sync_status";
    /**
     * Dirty flag, mutation id and owning stall of the local availability change not yet confirmed
     * by the server; the two pending flags below say which setting the change covers.
     */
    private static final String AVAILABILITY_DIRTY = "availability_dirty";
    private static final String AVAILABILITY_MUTATION_ID = "availability_mutation_id";
    private static final String AVAILABILITY_STALL_ID = "availability_stall_id";
    private static final String MERCHANT_TOGGLE_PENDING = "merchant_toggle_pending";
    private static final String PREP_TIME_UPDATE_PENDING = "prep_time_update_pending";
    /**
     * Last values the server confirmed; discardPendingAvailabilityMutation restores the editable
     * settings from these, and snapshot reports them next to the current ones.
     */
    private static final String CONFIRMED_MERCHANT_ENABLED = "confirmed_merchant_enabled";
    private static final String CONFIRMED_PREP_TIME_MINUTES = "confirmed_prep_time_minutes";
    private static final String LAST_SERVER_VERSION = "last_server_version";
    private static final String ADMIN_STALL_ID = "admin_stall_id";
    private static final String ADMIN_STALL_NAME = "admin_stall_name";
    private static final String ADMIN_PROVISIONED = "admin_provisioned";
    /**
     * Stall that the stored PayNow merchant name and location were saved for; identity reads
     * return empty unless it equals the active admin stall.
     */
    private static final String PAYNOW_IDENTITY_STALL_ID = "paynow_identity_stall_id";
    private static final String PAYNOW_MERCHANT_NAME = "paynow_merchant_name";
    private static final String PAYNOW_MERCHANT_LOCATION = "paynow_merchant_location";
    private static final String PAYNOW_PAYLOAD = "paynow_payload";
    private static final String PAYNOW_PRESENTATION_SCHEMA =
            "paynow_presentation_schema";
    private static final String PAYNOW_PRESENTATION_VERSION =
            "paynow_presentation_version";
    private static final String PAYNOW_PRESENTATION_STALL_ID =
            "paynow_presentation_stall_id";
    private static final String PAYNOW_PRESENTATION_PAYLOAD =
            "paynow_presentation_payload";
    private static final String PAYNOW_PRESENTATION_MERCHANT_NAME =
            "paynow_presentation_merchant_name";
    private static final String PAYNOW_PRESENTATION_MERCHANT_LOCATION =
            "paynow_presentation_merchant_location";
    /**
     * Schema stamped on production presentations; test and empty presentations carry 0 instead.
     */
    public static final int PAYNOW_PRESENTATION_SCHEMA_VERSION = 1;
    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Debug-only test payload, held in memory and never written to preferences; empty means none.
     * It is consulted only when no current production presentation exists.
     */
    private String runtimeTestPayNowPayload = "";
    /**
     * In-memory production presentation; null means none. It is cleared on a stall change, on a
     * session clear, or when a read finds it expired or bound to another stall.
     */
    private PayNowPresentation runtimePayNowPresentation;

    /**
     * Keeps the application context when one is available, so the store does not hold a
     * shorter-lived context. It then opens the preference file through
     * EnvironmentScopedPreferences with the given environment. A null context throws.
     */
    public MerchantStateStore(Context context,
                              HawkerEnvironmentStore.Environment environment) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext == null ? context : applicationContext;
        preferences = EnvironmentScopedPreferences.open(
                this.context, PREFS, environment);
    }

    /**
     * Uses the environment HawkerEnvironmentStore reports at construction time; a later
     * environment switch needs a new store to take effect.
     */
    public MerchantStateStore(Context context) {
        this(context, activeEnvironment(context));
    }

    private static HawkerEnvironmentStore.Environment activeEnvironment(
            Context context) {
        return new HawkerEnvironmentStore(context).getEnvironment();
    }

    /**
     * Builds the dashboard view in one pass under both locks, so the count, date and stall keys
     * are read together. The count shows only when the stored bucket matches the active stall and
     * today's Singapore date, so an old day's or another stall's count reads as 0 without being
     * erased. Missing confirmed values fall back to the current ones, so a store that never synced
     * shows no difference between them.
     */
    public synchronized DashboardState snapshot() {
        synchronized (ORDER_COUNT_LOCK) {
            String today = singaporeBusinessDate();
            String activeStall = preferences.getString(ADMIN_STALL_ID, "");
            boolean currentOrderBucket = !activeStall.isEmpty()
                    && activeStall.equals(
                            preferences.getString(ORDERS_STALL_ID, ""));
            int ordersToday =
                    currentOrderBucket
                            && today.equals(preferences.getString(ORDERS_BUSINESS_DATE, ""))
                            ? preferences.getInt(ORDERS_TODAY, 0)
                            : 0;
            long lastHeartbeatAt = preferences.getLong(LAST_HEARTBEAT_AT, 0L);
            boolean merchantEnabled =
                    preferences.getBoolean(MERCHANT_ENABLED, false);
            int prepTimeMinutes = preferences.getInt(PREP_TIME_MINUTES, 30);
            // A heartbeat is fresh for under one minute: 45 000 ms old gives true, 60 000 ms old
            // gives false. A value of 0, set by beginRuntimeSession or clearAdminSessionState, is
            // always false.
            boolean fresh = lastHeartbeatAt > 0L
                    && System.currentTimeMillis() - lastHeartbeatAt < 60_000L;
            return new DashboardState(
                    ordersToday,
                    merchantEnabled,
                    prepTimeMinutes,
                    preferences.getBoolean(CONFIRMED_MERCHANT_ENABLED, merchantEnabled),
                    preferences.getInt(CONFIRMED_PREP_TIME_MINUTES, prepTimeMinutes),
                    isProvisioned(),
                    fresh,
                    preferences.getBoolean(AVAILABILITY_DIRTY, false),
                    preferences.getBoolean(MERCHANT_TOGGLE_PENDING, false),
                    preferences.getBoolean(PREP_TIME_UPDATE_PENDING, false),
                    preferences.getString(LAST_SYNC_STATUS, "not_configured"),
                    activeStall,
                    preferences.getString(ADMIN_STALL_NAME, ""),
                    lastHeartbeatAt);
        }
    }

    /**
     * Values captured before a server request. Passing stallId, businessDate and revision back to
     * applyHeartbeat lets it refuse a count if any of them moved while the request was out.
     */
    public static final class OrderCountCheckpoint {
        public final String stallId;
        public final String businessDate;
        public final long revision;
        public final int ordersToday;

        private OrderCountCheckpoint(String stallId,
                                     String businessDate,
                                     long revision,
                                     int ordersToday) {
            this.stallId = stallId;
            this.businessDate = businessDate;
            this.revision = revision;
            this.ordersToday = ordersToday;
        }
    }

    /**
     * Takes only ORDER_COUNT_LOCK. The revision is read whatever the bucket state, while
     * ordersToday is 0 unless the stored bucket belongs to the active stall and today. With no
     * active stall, stallId is empty, and applyHeartbeat rejects that.
     */
    public OrderCountCheckpoint orderCountCheckpoint() {
        synchronized (ORDER_COUNT_LOCK) {
            String businessDate = singaporeBusinessDate();
            String activeStall = preferences.getString(ADMIN_STALL_ID, "");
            boolean currentOrderBucket = !activeStall.isEmpty()
                    && activeStall.equals(preferences.getString(ORDERS_STALL_ID, ""))
                    && businessDate.equals(
                            preferences.getString(ORDERS_BUSINESS_DATE, ""));
            return new OrderCountCheckpoint(
                    activeStall,
                    businessDate,
                    preferences.getLong(ORDER_COUNT_REVISION, 0L),
                    currentOrderBucket
                            ? preferences.getInt(ORDERS_TODAY, 0)
                            : 0);
        }
    }

    /**
     * Changes the local open state at once and queues it for sync. The confirmed copy stays as it
     * was until markAvailabilitySynced or a server value replaces it.
     */
    public synchronized void setMerchantEnabled(boolean enabled) {
        markAvailabilityDirty(
                preferences.edit()
                        .putBoolean(MERCHANT_ENABLED, enabled)
                        .putBoolean(MERCHANT_TOGGLE_PENDING, true));
    }

    /**
     * Local input outside 1 to 240 inclusive throws here, whereas server values for the same
     * setting are clamped into that range instead.
     */
    public synchronized void setPrepTimeMinutes(int minutes) {
        if (minutes < 1 || minutes > 240) {
            throw new IllegalArgumentException(
                    "Prep time must be between 1 and 240 minutes");
        }
        markAvailabilityDirty(
                preferences.edit()
                        .putInt(PREP_TIME_MINUTES, minutes)
                        .putBoolean(PREP_TIME_UPDATE_PENDING, true));
    }

    /**
     * Each local change gets a new random mutation id, so a sync finishing for an older change
     * cannot clear a newer one. Example: a toggle gives id X and a sync starts with X; a prep edit
     * then gives id Y. When the X sync reports back, markAvailabilitySynced sees Y and does
     * nothing. Flags set by earlier edits stay set, so a toggle followed by a prep edit is sent as
     * one change covering both.
     */
    private void markAvailabilityDirty(SharedPreferences.Editor editor) {
        editor.putBoolean(AVAILABILITY_DIRTY, true)
                .putString(AVAILABILITY_MUTATION_ID, UUID.randomUUID().toString())
                .putString(AVAILABILITY_STALL_ID,
                        preferences.getString(ADMIN_STALL_ID, ""))
                .apply();
    }

    /**
     * Returns null when nothing is dirty. Otherwise it returns the current values rather than
     * those at the time of each edit, so repeated edits collapse into one mutation carrying the
     * latest values and the latest id.
     */
    public synchronized AvailabilityMutation getPendingAvailabilityMutation() {
        if (!preferences.getBoolean(AVAILABILITY_DIRTY, false)) {
            return null;
        }
        return new AvailabilityMutation(
                preferences.getString(AVAILABILITY_MUTATION_ID, ""),
                preferences.getString(AVAILABILITY_STALL_ID, ""),
                preferences.getBoolean(MERCHANT_ENABLED, false),
                preferences.getInt(PREP_TIME_MINUTES, 30),
                preferences.getBoolean(MERCHANT_TOGGLE_PENDING, false),
                preferences.getBoolean(PREP_TIME_UPDATE_PENDING, false));
    }

    /**
     * Ignores a null mutation or one whose id is no longer current. On a match, the pending flags
     * clear and the current values become the confirmed ones. The id key is left in place, but
     * getPendingAvailabilityMutation returns null while the dirty flag is false.
     */
    public synchronized void markAvailabilitySynced(
            AvailabilityMutation mutation,
            long serverVersion) {
        String currentId = preferences.getString(AVAILABILITY_MUTATION_ID, "");
        if (mutation == null || !mutation.id.equals(currentId)) {
            return;
        }
        preferences.edit()
                .putBoolean(AVAILABILITY_DIRTY, false)
                .putBoolean(MERCHANT_TOGGLE_PENDING, false)
                .putBoolean(PREP_TIME_UPDATE_PENDING, false)
                .putBoolean(CONFIRMED_MERCHANT_ENABLED,
                        preferences.getBoolean(MERCHANT_ENABLED, false))
                .putInt(CONFIRMED_PREP_TIME_MINUTES,
                        preferences.getInt(PREP_TIME_MINUTES, 30))
                .putLong(LAST_SERVER_VERSION, serverVersion)
                .remove(AVAILABILITY_STALL_ID)
                .apply();
    }

    /**
     * Uses the same id check as markAvailabilitySynced. On a match, local edits roll back to the
     * confirmed values; where no confirmed value was ever stored, the current value is written
     * back unchanged.
     */
    public synchronized void discardPendingAvailabilityMutation(
            AvailabilityMutation mutation) {
        String currentId = preferences.getString(AVAILABILITY_MUTATION_ID, "");
        if (mutation == null || !mutation.id.equals(currentId)) {
            return;
        }
        preferences.edit()
                .putBoolean(AVAILABILITY_DIRTY, false)
                .putBoolean(MERCHANT_TOGGLE_PENDING, false)
                .putBoolean(PREP_TIME_UPDATE_PENDING, false)
                .putBoolean(MERCHANT_ENABLED,
                        preferences.getBoolean(
                                CONFIRMED_MERCHANT_ENABLED,
                                preferences.getBoolean(MERCHANT_ENABLED, false)))
                .putInt(PREP_TIME_MINUTES,
                        preferences.getInt(
                                CONFIRMED_PREP_TIME_MINUTES,
                                preferences.getInt(PREP_TIME_MINUTES, 30)))
                .remove(AVAILABILITY_MUTATION_ID)
                .remove(AVAILABILITY_STALL_ID)
                .apply();
    }

    /**
     * Heartbeat time, "connected" and the server version are written on every call, even when the
     * count and settings are refused. Example of the revision gate: the checkpoint holds revision
     * 5, then a local order moves it to 6. The heartbeat passes 5, so its count is dropped and the
     * local increment stays.
     */
    public synchronized void applyHeartbeat(String expectedStallId,
                                            String expectedBusinessDate,
                                            long expectedOrderCountRevision,
                                            int ordersToday,
                                            boolean merchantEnabled,
                                            int prepTimeMinutes,
                                            long serverVersion,
                                            boolean acceptAvailability) {
        synchronized (ORDER_COUNT_LOCK) {
            String normalizedStallId = expectedStallId == null
                    ? ""
                    : expectedStallId.trim();
            String normalizedBusinessDate = expectedBusinessDate == null
                    ? ""
                    : expectedBusinessDate.trim();
            String currentBusinessDate = singaporeBusinessDate();
            long currentRevision = preferences.getLong(ORDER_COUNT_REVISION, 0L);
            // Only a heartbeat for the active admin stall may change the count or the settings; a
            // blank stall id never qualifies.
            boolean currentAuthority = !normalizedStallId.isEmpty()
                    && normalizedStallId.equals(
                            preferences.getString(ADMIN_STALL_ID, ""));
            // The count is accepted only if stall, date and revision all still match what
            // orderCountCheckpoint returned, that is, nothing touched the bucket since.
            boolean acceptOrderCount = currentAuthority
                    && normalizedBusinessDate.equals(currentBusinessDate)
                    && expectedOrderCountRevision == currentRevision;
            SharedPreferences.Editor editor = preferences.edit()
                    .putLong(LAST_HEARTBEAT_AT, System.currentTimeMillis())
                    .putString(LAST_SYNC_STATUS, "connected")
                    .putLong(LAST_SERVER_VERSION, serverVersion);
            if (acceptOrderCount) {
                // A new date or stall starts its bucket without the old one's event ids, so a
                // later reconcile cannot count them as local receipts.
                if (!currentBusinessDate.equals(preferences.getString(ORDERS_BUSINESS_DATE, ""))
                        || !normalizedStallId.equals(preferences.getString(ORDERS_STALL_ID, ""))) {
                    editor.remove(ORDER_EVENT_IDS);
                }
                // Negative server counts are stored as 0. Bumping the revision here means a second
                // heartbeat built from the same checkpoint is refused.
                editor.putInt(ORDERS_TODAY, Math.max(0, ordersToday))
                        .putString(ORDERS_BUSINESS_DATE, currentBusinessDate)
                        .putString(ORDERS_STALL_ID, normalizedStallId)
                        .putLong(ORDER_COUNT_REVISION, currentRevision + 1L);
            }
            // Each setting follows the server only while no local change to it is pending, so a
            // heartbeat sent before the server saw a local toggle does not undo it. A server prep
            // time of 0 is stored as 1, and 500 as 240.
            if (acceptAvailability && currentAuthority
                    && !preferences.getBoolean(MERCHANT_TOGGLE_PENDING, false)) {
                editor.putBoolean(MERCHANT_ENABLED, merchantEnabled)
                        .putBoolean(CONFIRMED_MERCHANT_ENABLED, merchantEnabled);
            }
            if (acceptAvailability && currentAuthority
                    && !preferences.getBoolean(PREP_TIME_UPDATE_PENDING, false)) {
                int confirmedPrep = Math.max(1, Math.min(240, prepTimeMinutes));
                editor.putInt(PREP_TIME_MINUTES, confirmedPrep)
                        .putInt(CONFIRMED_PREP_TIME_MINUTES, confirmedPrep);
            }
            editor.apply();
        }
    }

    /**
     * Durably records one order for the current Singapore business
     * date. Duplicate delivery is idempotent.
     */
    public synchronized boolean recordOrderReceived(String stallId,
                                                    String eventId,
                                                    String orderCreatedAt) {
        synchronized (ORDER_COUNT_LOCK) {
            // Blank or null ids throw rather than return false, so callers must supply both.
            String normalizedStallId = stallId == null ? "" : stallId.trim();
            String normalizedEventId = eventId == null ? "" : eventId.trim();
            if (normalizedStallId.isEmpty() || normalizedEventId.isEmpty()) {
                throw new IllegalArgumentException(
                        "Stall and event IDs are required");
            }
            // Orders for any stall other than the active admin stall are not counted and leave
            // state untouched.
            if (!normalizedStallId.equals(
                    preferences.getString(ADMIN_STALL_ID, ""))) {
                return false;
            }
            String today = singaporeBusinessDate();
            boolean sameDay;
            // If parseEpochMillis throws IllegalArgumentException, or the order falls on another
            // Singapore date, the method returns false. So an order created just before Singapore
            // midnight and delivered after it is not counted toward the new day.
            try {
                sameDay = today.equals(singaporeBusinessDate(
                        OrderHistoryTime.parseEpochMillis(orderCreatedAt)));
            } catch (IllegalArgumentException invalidTime) {
                return false;
            }
            if (!sameDay) {
                return false;
            }
            String storedDate = preferences.getString(ORDERS_BUSINESS_DATE, "");
            String storedStall = preferences.getString(ORDERS_STALL_ID, "");
            // The bucket is reused only if it is today's and this stall's; otherwise counting
            // restarts from 0 with an empty id set.
            boolean sameBucket = today.equals(storedDate)
                    && normalizedStallId.equals(storedStall);
            Set<String> ids = sameBucket
                    ? new HashSet<>(
                            preferences.getStringSet(ORDER_EVENT_IDS, new HashSet<>()))
                    : new HashSet<>();
            // A repeated event id returns false and writes nothing. With ids {A, B} and count 2, a
            // second A leaves both unchanged, while C gives {A, B, C} and a count of 3.
            if (!ids.add(normalizedEventId)) {
                return false;
            }
            int currentCount = sameBucket ? preferences.getInt(ORDERS_TODAY, 0) : 0;
            // commit writes synchronously and returns whether the write reached persistent
            // storage, so a true result means the new count is stored, not only queued.
            return preferences.edit()
                    .putString(ORDERS_BUSINESS_DATE, today)
                    .putString(ORDERS_STALL_ID, normalizedStallId)
                    .putInt(ORDERS_TODAY, currentCount + 1)
                    .putStringSet(ORDER_EVENT_IDS, ids)
                    .putLong(ORDER_COUNT_REVISION,
                            preferences.getLong(ORDER_COUNT_REVISION, 0L) + 1L)
                    .commit();
        }
    }

    /**
     * Replaces today's order count from the admin order history
     * snapshot. Locally received events missing from the snapshot
     * stay counted in addition to it.
     */
    public synchronized boolean reconcileOrderHistory(
            AdminModels.OrderHistory history) {
        synchronized (ORDER_COUNT_LOCK) {
            if (history == null) {
                return false;
            }
            // The stall id from history is used untrimmed; an empty id or one that differs from
            // the active stall returns false.
            String normalizedStallId = history.stallId;
            if (normalizedStallId.isEmpty()
                    || !normalizedStallId.equals(
                            preferences.getString(ADMIN_STALL_ID, ""))) {
                return false;
            }
            // One clock read serves both the bucket date and the per-order today test, so both use
            // the same instant even right at midnight.
            long nowEpochMillis = System.currentTimeMillis();
            String today = singaporeBusinessDate(nowEpochMillis);
            boolean sameBucket =
                    today.equals(preferences.getString(ORDERS_BUSINESS_DATE, ""))
                    && normalizedStallId.equals(
                            preferences.getString(ORDERS_STALL_ID, ""));
            Set<String> locallyReceivedIds = sameBucket
                    ? new HashSet<>(
                            preferences.getStringSet(ORDER_EVENT_IDS, new HashSet<>()))
                    : new HashSet<>();

            Set<String> allHistoryEventIds = new HashSet<>();
            Set<String> todayHistoryEventIds = new HashSet<>();
            int authoritativeCount = 0;
            // A null order or an order for another stall rejects the whole snapshot before
            // anything is written. Event ids from orders on any day are collected to match local
            // receipts, but only today's orders are counted. Orders with an empty event id still
            // count but cannot be matched.
            for (AdminModels.OrderHistoryOrder order : history.orders) {
                if (order == null
                        || !normalizedStallId.equals(order.stallId)) {
                    return false;
                }
                if (!order.z80EventId.isEmpty()) {
                    allHistoryEventIds.add(order.z80EventId);
                }
                if (OrderHistoryTime.isSingaporeToday(
                        order.createdAtEpochMillis, nowEpochMillis)) {
                    authoritativeCount++;
                    if (!order.z80EventId.isEmpty()) {
                        todayHistoryEventIds.add(order.z80EventId);
                    }
                }
            }

            // Retain only local receipts absent from the snapshot.
            // Matching IDs are dropped.
            Set<String> receivedAfterSnapshot = new HashSet<>(locallyReceivedIds);
            receivedAfterSnapshot.removeAll(allHistoryEventIds);
            Set<String> reconciledIds = new HashSet<>(todayHistoryEventIds);
            reconciledIds.addAll(receivedAfterSnapshot);
            // Example: local ids {A, B, C}; history ids {A, B, D}, where A, D and one order
            // without an id are today, so authoritativeCount is 3. receivedAfterSnapshot is {C},
            // the new count is 3 + 1 = 4, and the stored ids become {A, D, C}. B leaves the set
            // because history places it on another day.
            int reconciledCount = receivedAfterSnapshot.size()
                    + authoritativeCount;
            // Rewrites the bucket for today and this stall even if it held another date before.
            // The revision bump makes a heartbeat built from an earlier checkpoint lose its count;
            // the commit result is returned.
            return preferences.edit()
                    .putString(ORDERS_BUSINESS_DATE, today)
                    .putString(ORDERS_STALL_ID, normalizedStallId)
                    .putInt(ORDERS_TODAY, reconciledCount)
                    .putStringSet(ORDER_EVENT_IDS, reconciledIds)
                    .putLong(ORDER_COUNT_REVISION,
                            preferences.getLong(ORDER_COUNT_REVISION, 0L) + 1L)
                    .commit();
        }
    }

    /**
     * Makes stallId the active admin stall and takes the server's settings, unless a pending local
     * change is tagged with this same stall. In that case the edit and its id survive and the
     * server values are ignored. A pending change for another stall, or any change when the new id
     * is blank, is dropped and replaced by the server values.
     */
    public synchronized void adoptAdminSnapshot(String stallId,
                                                boolean merchantOpen,
                                                int prepTimeMinutes) {
        synchronized (ORDER_COUNT_LOCK) {
            String normalizedStallId = stallId == null ? "" : stallId.trim();
            boolean retainPending = preferences.getBoolean(AVAILABILITY_DIRTY, false)
                    && !normalizedStallId.isEmpty()
                    && normalizedStallId.equals(
                            preferences.getString(AVAILABILITY_STALL_ID, ""));
            SharedPreferences.Editor editor = preferences.edit()
                    .putBoolean(ADMIN_PROVISIONED, true)
                    .putString(ADMIN_STALL_ID, normalizedStallId)
                    .putLong(LAST_HEARTBEAT_AT, System.currentTimeMillis())
                    .putString(LAST_SYNC_STATUS, "connected");
            // Both helpers compare against the stall still held in preferences, which this
            // unapplied editor has not changed yet, so they must run before apply. On a stall
            // switch they bump the count revision and drop the old stall's PayNow state.
            invalidateOrderCountIfStallChanged(editor, normalizedStallId);
            clearPayNowStateIfStallChanged(editor, normalizedStallId);
            if (!retainPending) {
                editor.putBoolean(MERCHANT_ENABLED, merchantOpen)
                        .putInt(PREP_TIME_MINUTES, clampPrepTime(prepTimeMinutes))
                        .putBoolean(CONFIRMED_MERCHANT_ENABLED, merchantOpen)
                        .putInt(CONFIRMED_PREP_TIME_MINUTES,
                                clampPrepTime(prepTimeMinutes))
                        .putBoolean(AVAILABILITY_DIRTY, false)
                        .putBoolean(MERCHANT_TOGGLE_PENDING, false)
                        .putBoolean(PREP_TIME_UPDATE_PENDING, false)
                        .remove(AVAILABILITY_MUTATION_ID)
                        .remove(AVAILABILITY_STALL_ID);
            }
            editor.apply();
        }
    }

    /**
     * A different stall is handed to adoptAdminSnapshot; the nested call re-enters monitors this
     * thread already holds. For the same stall, the helper calls below find no change, and each
     * setting takes the server value unless its own pending flag is set.
     */
    public synchronized void applyAdminRefresh(String stallId,
                                               boolean merchantOpen,
                                               int prepTimeMinutes) {
        synchronized (ORDER_COUNT_LOCK) {
            String normalizedStallId = stallId == null ? "" : stallId.trim();
            if (!normalizedStallId.equals(
                    preferences.getString(ADMIN_STALL_ID, ""))) {
                adoptAdminSnapshot(normalizedStallId, merchantOpen, prepTimeMinutes);
                return;
            }
            SharedPreferences.Editor editor = preferences.edit()
                    .putBoolean(ADMIN_PROVISIONED, true)
                    .putString(ADMIN_STALL_ID, normalizedStallId)
                    .putLong(LAST_HEARTBEAT_AT, System.currentTimeMillis())
                    .putString(LAST_SYNC_STATUS, "connected");
            invalidateOrderCountIfStallChanged(editor, normalizedStallId);
            clearPayNowStateIfStallChanged(editor, normalizedStallId);
            if (!preferences.getBoolean(MERCHANT_TOGGLE_PENDING, false)) {
                editor.putBoolean(MERCHANT_ENABLED, merchantOpen)
                        .putBoolean(CONFIRMED_MERCHANT_ENABLED, merchantOpen);
            }
            if (!preferences.getBoolean(PREP_TIME_UPDATE_PENDING, false)) {
                int confirmedPrep = clampPrepTime(prepTimeMinutes);
                editor.putInt(PREP_TIME_MINUTES, confirmedPrep)
                        .putInt(CONFIRMED_PREP_TIME_MINUTES, confirmedPrep);
            }
            editor.apply();
        }
    }

    /**
     * Applies admin-published settings. A pending local change for
     * the same stall stays pending unless its value was published.
     */
    public synchronized void acceptAdminPublishedSettings(
            String stallId,
            boolean merchantOpen,
            int prepTimeMinutes,
            boolean openPublished,
            boolean prepTimePublished) {
        synchronized (ORDER_COUNT_LOCK) {
            boolean merchantStillPending =
                    preferences.getBoolean(MERCHANT_TOGGLE_PENDING, false);
            boolean prepStillPending =
                    preferences.getBoolean(PREP_TIME_UPDATE_PENDING, false);
            String normalizedStallId = stallId == null ? "" : stallId.trim();
            // A pending change matters here only if it is tagged with this stall; one from another
            // stall has both flags cleared outright.
            boolean pendingBelongsToStall = !normalizedStallId.isEmpty()
                    && normalizedStallId.equals(
                            preferences.getString(AVAILABILITY_STALL_ID, ""));
            // A published value settles that setting's pending flag whatever the local edit was.
            // Example: toggle and prep both pending for stall S, and only open is published. The
            // toggle flag clears, prep stays pending, and the store stays dirty.
            merchantStillPending = pendingBelongsToStall
                    && merchantStillPending
                    && !openPublished;
            prepStillPending = pendingBelongsToStall
                    && prepStillPending
                    && !prepTimePublished;
            boolean stillDirty = merchantStillPending || prepStillPending;

            SharedPreferences.Editor editor = preferences.edit()
                    .putBoolean(ADMIN_PROVISIONED, true)
                    .putString(ADMIN_STALL_ID, normalizedStallId)
                    .putBoolean(AVAILABILITY_DIRTY, stillDirty)
                    .putBoolean(MERCHANT_TOGGLE_PENDING, merchantStillPending)
                    .putBoolean(PREP_TIME_UPDATE_PENDING, prepStillPending)
                    .putLong(LAST_HEARTBEAT_AT, System.currentTimeMillis())
                    .putString(LAST_SYNC_STATUS, "connected");
            invalidateOrderCountIfStallChanged(editor, normalizedStallId);
            clearPayNowStateIfStallChanged(editor, normalizedStallId);
            // Unpublished settings keep their local values. Published ones overwrite both the
            // current and the confirmed copies, with prep time clamped to 1..240.
            if (openPublished) {
                editor.putBoolean(MERCHANT_ENABLED, merchantOpen)
                        .putBoolean(CONFIRMED_MERCHANT_ENABLED, merchantOpen);
            }
            if (prepTimePublished) {
                int confirmedPrep = clampPrepTime(prepTimeMinutes);
                editor.putInt(PREP_TIME_MINUTES, confirmedPrep)
                        .putInt(CONFIRMED_PREP_TIME_MINUTES, confirmedPrep);
            }
            // While still dirty, the mutation id is kept, so getPendingAvailabilityMutation hands
            // out the same id, and the change is retagged to this stall. Otherwise the id and the
            // tag are removed.
            if (stillDirty) {
                editor.putString(AVAILABILITY_STALL_ID, normalizedStallId);
            } else {
                editor.remove(AVAILABILITY_MUTATION_ID)
                        .remove(AVAILABILITY_STALL_ID);
            }
            editor.apply();
        }
    }

    /**
     * Drops the in-memory PayNow data, the stall and its name, every PayNow key and the heartbeat
     * time. Order-count keys stay, but the revision bump refuses any checkpoint already taken. The
     * status checks only the device path, because the admin flag written here is not applied yet
     * and would still read true.
     */
    public synchronized void clearAdminSessionState() {
        synchronized (ORDER_COUNT_LOCK) {
            runtimeTestPayNowPayload = "";
            runtimePayNowPresentation = null;
            preferences.edit()
                    .putBoolean(ADMIN_PROVISIONED, false)
                    .putLong(ORDER_COUNT_REVISION,
                            preferences.getLong(ORDER_COUNT_REVISION, 0L) + 1L)
                    .remove(ADMIN_STALL_ID)
                    .remove(ADMIN_STALL_NAME)
                    .remove(PAYNOW_IDENTITY_STALL_ID)
                    .remove(PAYNOW_MERCHANT_NAME)
                    .remove(PAYNOW_MERCHANT_LOCATION)
                    .remove(PAYNOW_PAYLOAD)
                    .remove(PAYNOW_PRESENTATION_SCHEMA)
                    .remove(PAYNOW_PRESENTATION_VERSION)
                    .remove(PAYNOW_PRESENTATION_STALL_ID)
                    .remove(PAYNOW_PRESENTATION_PAYLOAD)
                    .remove(PAYNOW_PRESENTATION_MERCHANT_NAME)
                    .remove(PAYNOW_PRESENTATION_MERCHANT_LOCATION)
                    .putLong(LAST_HEARTBEAT_AT, 0L)
                    .putString(LAST_SYNC_STATUS,
                            isDeviceProvisioned() ? "connecting" : "not_configured")
                    .apply();
        }
    }

    /**
     * Read under both locks, so it never interleaves with an order-count method partway through
     * its update.
     */
    public synchronized String getAdminStallId() {
        synchronized (ORDER_COUNT_LOCK) {
            return preferences.getString(ADMIN_STALL_ID, "");
        }
    }

    /**
     * Stores the trimmed name only for the active stall; a blank or different stall id is ignored
     * without error.
     */
    public synchronized void setAdminStallName(String stallId, String stallName) {
        String normalizedStallId = normalize(stallId);
        if (normalizedStallId.isEmpty()
                || !normalizedStallId.equals(
                        preferences.getString(ADMIN_STALL_ID, ""))) {
            return;
        }
        preferences.edit()
                .putString(ADMIN_STALL_NAME, normalize(stallName))
                .apply();
    }

    /**
     * Removes any stored PayNow payload and presentation keys but keeps the merchant identity
     * keys. It resets the heartbeat to 0, so snapshot reports not fresh until the next heartbeat.
     * The status becomes "connecting" if either provisioning path holds, else "not_configured".
     */
    public synchronized void beginRuntimeSession() {
        preferences.edit()
                .remove(PAYNOW_PAYLOAD)
                .remove(PAYNOW_PRESENTATION_SCHEMA)
                .remove(PAYNOW_PRESENTATION_VERSION)
                .remove(PAYNOW_PRESENTATION_STALL_ID)
                .remove(PAYNOW_PRESENTATION_PAYLOAD)
                .remove(PAYNOW_PRESENTATION_MERCHANT_NAME)
                .remove(PAYNOW_PRESENTATION_MERCHANT_LOCATION)
                .putLong(LAST_HEARTBEAT_AT, 0L)
                .putString(LAST_SYNC_STATUS,
                        isProvisioned() ? "connecting" : "not_configured")
                .apply();
    }

    /**
     * SharedPreferences treats a null string as removal, so a null status makes snapshot report
     * "not_configured".
     */
    public synchronized void setLastSyncStatus(String status) {
        preferences.edit().putString(LAST_SYNC_STATUS, status).apply();
    }

    /**
     * A stored URL wins over the built-in resource value. The result is trimmed, so a blank
     * setting counts as empty in isDeviceProvisioned.
     */
    public synchronized String getApiBaseUrl() {
        return preferences
                .getString(API_BASE_URL, context.getString(R.string.z80_api_base_url))
                .trim();
    }

    public synchronized String getDeviceToken() {
        return preferences.getString(DEVICE_TOKEN, "");
    }

    /**
     * True if the admin flag is set, or if both a base URL and a device token are present.
     */
    public synchronized boolean isProvisioned() {
        return isAdminProvisioned() || isDeviceProvisioned();
    }

    public synchronized boolean isAdminProvisioned() {
        return preferences.getBoolean(ADMIN_PROVISIONED, false);
    }
    public synchronized boolean isDeviceProvisioned() {
        return !getApiBaseUrl().isEmpty() && !getDeviceToken().isEmpty();
    }

    public synchronized String getDeviceId() {
        return preferences.getString(DEVICE_ID, "");
    }

    /**
     * Null or blank ids are ignored; a non-blank id is stored as given, surrounding spaces
     * included.
     */
    public synchronized void setDeviceId(String deviceId) {
        if (deviceId != null && !deviceId.trim().isEmpty()) {
            preferences.edit().putString(DEVICE_ID, deviceId).apply();
        }
    }

    /**
     * Created on first use as a random UUID and persisted, so later calls return the same id until
     * the preferences are cleared.
     */
    public synchronized String getSessionId() {
        String sessionId = preferences.getString(SESSION_ID, "");
        if (sessionId.isEmpty()) {
            sessionId = UUID.randomUUID().toString();
            preferences.edit().putString(SESSION_ID, sessionId).apply();
        }
        return sessionId;
    }

    /**
     * Reads through getPayNowPresentation, so an expired or foreign-stall presentation is
     * discarded here, and the result falls back to the test payload or to empty.
     */
    public synchronized String getPayNowPayload() {
        return getPayNowPresentation().payload;
    }

    /**
     * Works in debug builds only. It needs an admin-provisioned device, the active stall, and a
     * reference of one to ten uppercase letters or digits, a dot and fourteen digits. Example:
     * "ABC.12345678901234" becomes "Z80-QR-TEST-ABC.12345678901234". It returns false when that
     * exact payload is already set; otherwise the production presentation is dropped so the test
     * payload takes effect.
     */
    public synchronized boolean setRuntimePayNowTestReference(
            String stallId, String paymentReference) {
        if (!BuildConfig.DEBUG) {
            return false;
        }
        String normalizedStallId = normalize(stallId);
        String normalizedReference = normalize(paymentReference);
        String activeStallId = preferences.getString(ADMIN_STALL_ID, "");
        if (!preferences.getBoolean(ADMIN_PROVISIONED, false)
                || normalizedStallId.isEmpty()
                || !normalizedStallId.equals(activeStallId)
                || !normalizedReference.matches("[A-Z0-9]{1,10}\\.[0-9]{14}")) {
            return false;
        }
        String nextPayload = "Z80-QR-TEST-" + normalizedReference;
        if (nextPayload.equals(runtimeTestPayNowPayload)) {
            return false;
        }
        runtimePayNowPresentation = null;
        runtimeTestPayNowPayload = nextPayload;
        return true;
    }

    /**
     * Clears only the test payload; a production presentation is left as it is.
     */
    public synchronized void clearRuntimePayNowTestReference() {
        runtimeTestPayNowPayload = "";
    }

    /**
     * Keeps a validated PayNow presentation in memory for the
     * active admin stall. The display identity must match the
     * registered QR payload.
     */
    public synchronized boolean setRuntimePayNowProductionPresentation(
            String stallId,
            long presentationVersion,
            String paymentReference,
            String payload,
            String merchantName,
            String merchantLocation,
            long expiresAtEpochMs) {
        String normalizedStallId = normalize(stallId);
        String normalizedReference = normalize(paymentReference);
        String normalizedPayload = normalize(payload);
        String normalizedName = normalize(merchantName);
        String normalizedLocation = normalize(merchantLocation);
        // Malformed input throws before the stall check, while a well-formed presentation for an
        // inactive or different stall only returns false. A payload with the test prefix is
        // refused, so this method cannot store test data as a production presentation.
        if (presentationVersion <= 0L
                || normalizedReference.isEmpty()
                || normalizedPayload.isEmpty()
                || isTestPayload(normalizedPayload)
                || normalizedName.isEmpty()
                || normalizedLocation.isEmpty()
                || expiresAtEpochMs <= System.currentTimeMillis()) {
            throw new IllegalArgumentException(
                    "A current registered PayNow presentation is required");
        }
        // validateQrPayload receives the payload with its reference. The merchant name and city it
        // reports must equal the supplied name and location exactly after trimming.
        PayNowPayloadGenerator.ValidatedQrPayload validated =
                PayNowPayloadGenerator.validateQrPayload(
                        normalizedPayload, normalizedReference);
        if (!normalizedName.equals(validated.merchantName)
                || !normalizedLocation.equals(validated.merchantCity)) {
            throw new IllegalArgumentException(
                    "PayNow display identity must match the registered QR");
        }
        String activeStallId = preferences.getString(ADMIN_STALL_ID, "");
        if (!preferences.getBoolean(ADMIN_PROVISIONED, false)
                || normalizedStallId.isEmpty()
                || !normalizedStallId.equals(activeStallId)) {
            return false;
        }
        PayNowPresentation next =
                new PayNowPresentation(
                        PAYNOW_PRESENTATION_SCHEMA_VERSION,
                        presentationVersion,
                        normalizedStallId,
                        normalizedReference,
                        normalizedPayload,
                        normalizedName,
                        normalizedLocation,
                        expiresAtEpochMs,
                        false);
        // An identical presentation returns false, so false from a valid call means nothing
        // changed.
        if (next.sameContext(runtimePayNowPresentation)) {
            return false;
        }
        // A production presentation supersedes any test payload held at the time.
        runtimeTestPayNowPayload = "";
        runtimePayNowPresentation = next;
        return true;
    }

    /**
     * Returns whether a presentation was actually removed.
     */
    public synchronized boolean clearRuntimePayNowProductionPresentation() {
        if (runtimePayNowPresentation == null) {
            return false;
        }
        runtimePayNowPresentation = null;
        return true;
    }

    /**
     * True only when the test payload is what getPayNowPresentation resolves to at this moment.
     */
    public synchronized boolean isTestPayNowPayload() {
        return getPayNowPresentation().test;
    }

    /**
     * Persists the display identity tagged with its stall, only for the active stall of an
     * admin-provisioned device; any other call does nothing.
     */
    public synchronized void setPayNowMerchantIdentity(String stallId,
                                                       String stallName,
                                                       String stallLocation) {
        String normalizedStallId = normalize(stallId);
        String activeStallId = preferences.getString(ADMIN_STALL_ID, "");
        if (!preferences.getBoolean(ADMIN_PROVISIONED, false)
                || normalizedStallId.isEmpty()
                || !normalizedStallId.equals(activeStallId)) {
            return;
        }
        preferences.edit()
                .putString(PAYNOW_IDENTITY_STALL_ID, normalizedStallId)
                .putString(PAYNOW_MERCHANT_NAME, normalize(stallName))
                .putString(PAYNOW_MERCHANT_LOCATION, normalize(stallLocation))
                .apply();
    }

    /**
     * Comes from the resolved presentation, so it is empty unless a current production
     * presentation is held, or a test payload is set with a stored identity for the active stall.
     */
    public synchronized String getPayNowMerchantName() {
        return getPayNowPresentation().merchantName;
    }

    public synchronized String getPayNowMerchantLocation() {
        return getPayNowPresentation().merchantLocation;
    }

    /**
     * Returns the stored name only when the identity is tagged with the given stall and that stall
     * is active; otherwise empty.
     */
    public synchronized String getPayNowIdentityName(String stallId) {
        return hasPayNowIdentityForStall(stallId)
                ? normalize(preferences.getString(PAYNOW_MERCHANT_NAME, ""))
                : "";
    }

    public synchronized String getPayNowIdentityLocation(String stallId) {
        return hasPayNowIdentityForStall(stallId)
                ? normalize(preferences.getString(PAYNOW_MERCHANT_LOCATION, ""))
                : "";
    }

    /**
     * Built from the stored identity: stallName holds the merchant name and hawkerCentreName the
     * merchant location.
     */
    public static final class PayNowDisplayIdentity {
        public final String stallName;
        public final String hawkerCentreName;

        private PayNowDisplayIdentity(
                String stallName, String hawkerCentreName) {
            this.stallName = stallName;
            this.hawkerCentreName = hawkerCentreName;
        }
    }

    /**
     * Both fields are empty when the identity is missing or was saved for another stall.
     */
    public synchronized PayNowDisplayIdentity getPayNowDisplayIdentity(
            String stallId) {
        if (!hasPayNowIdentityForStall(stallId)) {
            return new PayNowDisplayIdentity("", "");
        }
        return new PayNowDisplayIdentity(
                normalize(preferences.getString(PAYNOW_MERCHANT_NAME, "")),
                normalize(preferences.getString(PAYNOW_MERCHANT_LOCATION, "")));
    }

    /**
     * Immutable PayNow presentation. The stall, reference and
     * payload belong together so callers never combine values
     * from different presentations.
     */
    public static final class PayNowPresentation {
        public final int schemaVersion;
        public final long presentationVersion;
        public final String stallId;
        public final String paymentReference;
        public final String payload;
        public final String merchantName;
        public final String merchantLocation;
        public final long expiresAtEpochMs;
        /**
         * True for presentations built from the runtime test payload; production and empty
         * presentations set false.
         */
        public final boolean test;

        private PayNowPresentation(int schemaVersion,
                                   long presentationVersion,
                                   String stallId,
                                   String paymentReference,
                                   String payload,
                                   String merchantName,
                                   String merchantLocation,
                                   long expiresAtEpochMs,
                                   boolean test) {
            this.schemaVersion = schemaVersion;
            this.presentationVersion = presentationVersion;
            this.stallId = stallId;
            this.paymentReference = paymentReference;
            this.payload = payload;
            this.merchantName = merchantName;
            this.merchantLocation = merchantLocation;
            this.expiresAtEpochMs = expiresAtEpochMs;
            this.test = test;
        }

        /**
         * Compares every field; null never matches, so with no presentation held, a valid new one
         * is accepted.
         */
        boolean sameContext(PayNowPresentation other) {
            return other != null
                    && schemaVersion == other.schemaVersion
                    && presentationVersion == other.presentationVersion
                    && expiresAtEpochMs == other.expiresAtEpochMs
                    && test == other.test
                    && stallId.equals(other.stallId)
                    && paymentReference.equals(other.paymentReference)
                    && payload.equals(other.payload)
                    && merchantName.equals(other.merchantName)
                    && merchantLocation.equals(other.merchantLocation);
        }
    }

    /**
     * Resolves in order: an unexpired production presentation for the active stall, then the debug
     * test payload, then an empty non-test presentation. The active stall reads as empty unless
     * the device is admin-provisioned, so no production presentation passes once the admin flag is
     * cleared.
     */
    public synchronized PayNowPresentation getPayNowPresentation() {
        String activeStallId = preferences.getBoolean(ADMIN_PROVISIONED, false)
                ? normalize(preferences.getString(ADMIN_STALL_ID, ""))
                : "";

        if (runtimePayNowPresentation != null) {
            boolean current = !activeStallId.isEmpty()
                    && activeStallId.equals(runtimePayNowPresentation.stallId)
                    && System.currentTimeMillis()
                            < runtimePayNowPresentation.expiresAtEpochMs;
            if (current) {
                return runtimePayNowPresentation;
            }
            // A stale presentation is discarded on the read that finds it, so it does not come
            // back later even if the stall or clock would match again.
            runtimePayNowPresentation = null;
        }

        if (isTestPayload(runtimeTestPayNowPayload)) {
            boolean hasIdentity = hasCurrentPayNowIdentity();
            // For a test presentation, schema, versions and expiry are 0, and the merchant fields
            // are filled only if the stored identity matches the active stall.
            return new PayNowPresentation(
                    0,
                    0L,
                    activeStallId,
                    "",
                    runtimeTestPayNowPayload,
                    hasIdentity ? preferences.getString(PAYNOW_MERCHANT_NAME, "") : "",
                    hasIdentity
                            ? preferences.getString(PAYNOW_MERCHANT_LOCATION, "") : "",
                    0L,
                    true);
        }
        return new PayNowPresentation(
                0, 0L, activeStallId, "", "", "", "", 0L, false);
    }

    private boolean hasCurrentPayNowIdentity() {
        return hasPayNowIdentityForStall(preferences.getString(ADMIN_STALL_ID, ""));
    }

    /**
     * The identity counts only when the device is admin-provisioned and the given stall equals
     * both the active stall and the stall the identity was saved for.
     */
    private boolean hasPayNowIdentityForStall(String stallId) {
        String normalizedStallId = normalize(stallId);
        return preferences.getBoolean(ADMIN_PROVISIONED, false)
                && !normalizedStallId.isEmpty()
                && normalizedStallId.equals(
                        preferences.getString(ADMIN_STALL_ID, ""))
                && normalizedStallId.equals(
                        preferences.getString(PAYNOW_IDENTITY_STALL_ID, ""));
    }

    /**
     * Compares with the stall still stored, so it must run before the caller's editor is applied.
     * On a change, it clears both in-memory PayNow fields at once, while the key removals land
     * with the caller's editor. A stored non-test payload is removed, but a stored test payload is
     * kept.
     */
    private void clearPayNowStateIfStallChanged(SharedPreferences.Editor editor,
                                                String nextStallId) {
        String currentStallId = preferences.getString(ADMIN_STALL_ID, "");
        if (currentStallId.equals(nextStallId)) {
            return;
        }
        runtimeTestPayNowPayload = "";
        runtimePayNowPresentation = null;
        editor.remove(PAYNOW_IDENTITY_STALL_ID)
                .remove(PAYNOW_MERCHANT_NAME)
                .remove(PAYNOW_MERCHANT_LOCATION)
                .remove(PAYNOW_PRESENTATION_SCHEMA)
                .remove(PAYNOW_PRESENTATION_VERSION)
                .remove(PAYNOW_PRESENTATION_STALL_ID)
                .remove(PAYNOW_PRESENTATION_PAYLOAD)
                .remove(PAYNOW_PRESENTATION_MERCHANT_NAME)
                .remove(PAYNOW_PRESENTATION_MERCHANT_LOCATION);
        String configuredPayload =
                normalize(preferences.getString(PAYNOW_PAYLOAD, ""));
        if (!configuredPayload.isEmpty() && !isTestPayload(configuredPayload)) {
            editor.remove(PAYNOW_PAYLOAD);
        }
    }

    /**
     * Test payloads are recognised by their prefix alone.
     */
    private boolean isTestPayload(String payload) {
        return payload.startsWith("Z80-QR-TEST-");
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Clamps into 1..240: 0 gives 1, 300 gives 240, and 45 stays 45.
     */
    private int clampPrepTime(int minutes) {
        return Math.max(1, Math.min(240, minutes));
    }

    private String singaporeBusinessDate() {
        return singaporeBusinessDate(System.currentTimeMillis());
    }

    /**
     * Produces yyyy-MM-dd strings in the Singapore zone, which callers compare as plain strings.
     * Because Singapore is ahead of UTC, 17:00 UTC already falls on the next Singapore date.
     */
    private String singaporeBusinessDate(long epochMillis) {
        SimpleDateFormat formatter =
                new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setTimeZone(
                TimeZone.getTimeZone("Asia/Singapore"));
        return formatter.format(new Date(epochMillis));
    }

    /**
     * Bumps the revision on a stall change, so a checkpoint taken for the old stall cannot land
     * its count. Like the PayNow helper, it reads the stall the editor has not yet overwritten.
     */
    private void invalidateOrderCountIfStallChanged(
            SharedPreferences.Editor editor,
            String newStallId) {
        if (!newStallId.equals(preferences.getString(ADMIN_STALL_ID, ""))) {
            editor.putLong(ORDER_COUNT_REVISION,
                    preferences.getLong(ORDER_COUNT_REVISION, 0L) + 1L);
        }
    }

    /**
     * Snapshot handed to the sync path. Only the id is checked when it comes back, so the other
     * fields describe what was sent, not what is current.
     */
    public static final class AvailabilityMutation {
        public final String id;
        public final String stallId;
        public final boolean merchantEnabled;
        public final int prepTimeMinutes;
        public final boolean merchantTogglePending;
        public final boolean prepTimeUpdatePending;

        AvailabilityMutation(String id,
                             String stallId,
                             boolean merchantEnabled,
                             int prepTimeMinutes,
                             boolean merchantTogglePending,
                             boolean prepTimeUpdatePending) {
            this.id = id;
            this.stallId = stallId;
            this.merchantEnabled = merchantEnabled;
            this.prepTimeMinutes = prepTimeMinutes;
            this.merchantTogglePending = merchantTogglePending;
            this.prepTimeUpdatePending = prepTimeUpdatePending;
        }
    }
}
