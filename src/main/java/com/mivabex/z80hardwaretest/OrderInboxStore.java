/*
 * Keeps a durable inbox of paid-order events for each stall in one SharedPreferences file. Each
 * event is a JSON record under a key built from Base64-encoded stall and event ids, next to
 * per-stall ingested and acknowledged cursors. Events enter through ingestEvents, which skips
 * unknown sequences at or below the ingested cursor and rejects changed snapshots of known events.
 * After that, the mark, record, clear and reset methods rewrite one record by copying it into a
 * RecordBuilder and rebuilding a normalized EventRecord. Public methods that touch preferences
 * hold one static lock, and every write uses a synchronous commit that throws on failure. Data in
 * the flat, un-namespaced layout is moved into the active stall's namespace on access, and
 * completed records beyond 128 per stall are pruned lowest sequence first.
 */
package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Durable per-stall inbox of paid-order events. */
public final class OrderInboxStore {
    private static final String TAG = "Z80OrderInbox";
    /**
     * Preference file name handed to EnvironmentScopedPreferences together with the environment in
     * the constructor.
     */
    private static final String PREFS = "z80_order_inbox";
    /**
     * Names the stall that owns data migrated from the flat layout; an empty string means no stall
     * has been activated yet.
     */
    private static final String ACTIVE_STALL_ID = "active_stall_id";

    /**
     * Sits between the stall prefix and the encoded event id, so a record key reads stall.<encoded
     * stall>.event.<encoded event>.
     */
    private static final String RECORD_SEGMENT = "event.";

    /**
     * Written into every serialized record; parseRecordValue never reads it back and relies on
     * per-field defaults when fields are absent.
     */
    private static final int RECORD_SCHEMA_VERSION = 4;

    /**
     * Ceiling on completed records kept per stall; pruning never counts or removes records that
     * are not completed.
     */
    private static final int MAX_COMPLETED_RECORDS_PER_STALL = 128;
    private static final String STALL_PREFIX = "stall.";
    /**
     * Appended to the stall prefix; holds the highest sequence ingestEvents has stored, and
     * unknown events at or below it are skipped.
     */
    private static final String LAST_INGESTED_CURSOR_SUFFIX = "last_ingested_cursor";
    /**
     * Appended to the stall prefix; holds the sequence up to which every stored record, taken in
     * sequence order, is acknowledged.
     */
    private static final String LAST_ACKNOWLEDGED_CURSOR_SUFFIX = "last_acknowledged_cursor";
    /** Legacy global cursor migrated into the active stall namespace. */
    private static final String LEGACY_LAST_ACKNOWLEDGED_CURSOR = "last_acknowledged_cursor";
    /**
     * Flat-layout records live under event.<raw eventId>; namespaced keys start with stall., so a
     * startsWith test on this prefix never matches them.
     */
    private static final String LEGACY_RECORD_PREFIX = "event.";
    /**
     * Static, so every instance in the process, whatever its environment, serializes on the same
     * monitor; methods ending in Locked expect the caller to hold it.
     */
    private static final Object STORE_LOCK = new Object();

    /**
     * Edit that mutate applies to a mutable copy of one record; an exception thrown here leaves
     * the stored record untouched because nothing has been committed yet.
     */
    private interface RecordChange {
        void apply(RecordBuilder builder);
    }

    /**
     * Filter used by filteredRecords to pick records out of the leniently read, sequence-ordered
     * list.
     */
    private interface RecordPredicate {
        boolean include(EventRecord record);
    }

    /**
     * Mutable mirror of EventRecord for read-modify-write; build runs the EventRecord constructor,
     * so raw values set here are normalized, e.g. setting manualPending true yields manualRequired
     * true.
     */
    private static final class RecordBuilder {
        OrderModels.OrderEvent event;
        boolean announced;
        int announcementAttempts;
        long nextAnnouncementAttemptAtEpochMs;
        boolean orderChitAttempted;
        boolean orderChitSuccess;
        boolean receiptAttempted;
        boolean receiptSuccess;
        boolean deliveryAttempted;
        boolean deliverySuccess;
        boolean manualRequired;
        boolean manualPending;
        boolean acked;
        boolean decisionIntentRecorded;
        boolean decisionIntentAccepted;
        String decisionIntentReason;
        String decisionRequestId;
        boolean decisionTerminalFailure;
        int decisionTerminalStatusCode;
        String decisionTerminalMessage;
        boolean decisionPublished;
        boolean decisionAccepted;
        String decisionReason;
        boolean decisionCompleted;
        /**
         * Final, so no change can alter the creation time; build only supplies a fresh update
         * time.
         */
        final long createdAtEpochMs;

        /**
         * Copies every persisted field, including derived ones, so a change that touches one flag
         * keeps the rest as stored.
         */
        RecordBuilder(EventRecord record) {
            event = record.event;
            announced = record.announced;
            announcementAttempts = record.announcementAttempts;
            nextAnnouncementAttemptAtEpochMs = record.nextAnnouncementAttemptAtEpochMs;
            orderChitAttempted = record.orderChitAttempted;
            orderChitSuccess = record.orderChitSuccess;
            receiptAttempted = record.receiptAttempted;
            receiptSuccess = record.receiptSuccess;
            deliveryAttempted = record.deliveryAttempted;
            deliverySuccess = record.deliverySuccess;
            manualRequired = record.manualRequired;
            manualPending = record.manualPending;
            acked = record.acked;
            decisionIntentRecorded = record.decisionIntentRecorded;
            decisionIntentAccepted = record.decisionIntentAccepted;
            decisionIntentReason = record.decisionIntentReason;
            decisionRequestId = record.decisionRequestId;
            decisionTerminalFailure = record.decisionTerminalFailure;
            decisionTerminalStatusCode = record.decisionTerminalStatusCode;
            decisionTerminalMessage = record.decisionTerminalMessage;
            decisionPublished = record.decisionPublished;
            decisionAccepted = record.decisionAccepted;
            decisionReason = record.decisionReason;
            decisionCompleted = record.decisionCompleted;
            createdAtEpochMs = record.createdAtEpochMs;
        }

        /**
         * The constructor raises the given time to createdAtEpochMs if it is smaller, so an update
         * time never precedes creation.
         */
        EventRecord build(long updatedAtEpochMs) {
            return new EventRecord(
                event,
                announced,
                announcementAttempts,
                nextAnnouncementAttemptAtEpochMs,
                orderChitAttempted,
                orderChitSuccess,
                receiptAttempted,
                receiptSuccess,
                deliveryAttempted,
                deliverySuccess,
                manualRequired,
                manualPending,
                acked,
                decisionIntentRecorded,
                decisionIntentAccepted,
                decisionIntentReason,
                decisionRequestId,
                decisionTerminalFailure,
                decisionTerminalStatusCode,
                decisionTerminalMessage,
                decisionPublished,
                decisionAccepted,
                decisionReason,
                decisionCompleted,
                createdAtEpochMs,
                updatedAtEpochMs);
        }
    }

    /**
     * Outcome of one ingestEvents batch: records written in batch order (a duplicate event appears
     * once per occurrence), the ids that were new, and the resulting ingested cursor.
     */
    public static final class IngestResult {
        public final List<EventRecord> records;
        public final Set<String> insertedEventIds;
        public final long lastIngestedCursor;

        /**
         * Copies both collections into unmodifiable views so callers see a fixed result; a
         * negative cursor is reported as 0.
         */
        private IngestResult(List<EventRecord> records, Set<String> insertedEventIds, long lastIngestedCursor) {
            this.records = Collections.unmodifiableList(new ArrayList<>(records));
            this.insertedEventIds = Collections.unmodifiableSet(new LinkedHashSet<>(insertedEventIds));
            this.lastIngestedCursor = Math.max(0L, lastIngestedCursor);
        }

        /**
         * Trims the argument before looking it up; null returns false instead of throwing.
         */
        public boolean wasInserted(String eventId) {
            return eventId != null && insertedEventIds.contains(eventId.trim());
        }
    }

    /**
     * Immutable snapshot of one stored event plus its announcement, print, manual-decision and
     * acknowledgement progress; the constructor derives dependent flags so fresh, edited and
     * parsed records keep the same invariants.
     */
    public static final class EventRecord {
        public final OrderModels.OrderEvent event;
        public final boolean announced;
        public final int announcementAttempts;
        public final long nextAnnouncementAttemptAtEpochMs;
        public final boolean orderChitAttempted;
        public final boolean orderChitSuccess;
        public final boolean receiptAttempted;
        public final boolean receiptSuccess;
        public final boolean deliveryAttempted;
        public final boolean deliverySuccess;
        public final boolean manualRequired;
        public final boolean decisionIntentRecorded;
        public final boolean decisionIntentAccepted;
        public final String decisionIntentReason;
        public final String decisionRequestId;
        public final boolean decisionTerminalFailure;
        public final int decisionTerminalStatusCode;
        public final String decisionTerminalMessage;
        public final boolean decisionPublished;
        public final boolean decisionAccepted;
        public final String decisionReason;
        public final boolean manualPending;
        public final boolean decisionCompleted;
        public final boolean acked;
        public final long createdAtEpochMs;
        public final long updatedAtEpochMs;

        private EventRecord(
            OrderModels.OrderEvent event,
            boolean announced,
            int announcementAttempts,
            long nextAnnouncementAttemptAtEpochMs,
            boolean orderChitAttempted,
            boolean orderChitSuccess,
            boolean receiptAttempted,
            boolean receiptSuccess,
            boolean deliveryAttempted,
            boolean deliverySuccess,
            boolean manualRequired,
            boolean manualPending,
            boolean acked,
            boolean decisionIntentRecorded,
            boolean decisionIntentAccepted,
            String decisionIntentReason,
            String decisionRequestId,
            boolean decisionTerminalFailure,
            int decisionTerminalStatusCode,
            String decisionTerminalMessage,
            boolean decisionPublished,
            boolean decisionAccepted,
            String decisionReason,
            boolean decisionCompleted,
            long createdAtEpochMs,
            long updatedAtEpochMs
        ) {
            // Every accessor and every later check reads event and event.order, so a null event is
            // refused here.
            if (event == null) {
                throw new IllegalArgumentException("event must not be null");
            }
            this.event = event;
            this.announced = announced;
            // Negative attempt counts clamp to 0; an announced record always stores 0 as its next
            // attempt time, so isAnnouncementDue is false for it.
            this.announcementAttempts = Math.max(0, announcementAttempts);
            this.nextAnnouncementAttemptAtEpochMs = announced
                ? 0L
                : Math.max(0L, nextAnnouncementAttemptAtEpochMs);
            // A success implies an attempt: attempted=false with success=true is stored as
            // attempted=true, success=true, and the same holds for receipt and delivery.
            this.orderChitAttempted = orderChitAttempted || orderChitSuccess;
            this.orderChitSuccess = orderChitSuccess;
            this.receiptAttempted = receiptAttempted || receiptSuccess;
            this.receiptSuccess = receiptSuccess;
            this.deliveryAttempted = deliveryAttempted || deliverySuccess;
            this.deliverySuccess = deliverySuccess;
            // A published decision implies a recorded intent, so a record with only
            // decisionPublished set still counts as having an intent.
            boolean normalizedIntentRecorded =
                decisionIntentRecorded || decisionPublished;
            // manualRequired cannot be cleared while the order requires a decision, a manual
            // prompt is pending or an intent exists; any one of these forces it true.
            boolean normalizedManualRequired = manualRequired
                || event.order.requiresDecision
                || manualPending
                || normalizedIntentRecorded;
            this.manualRequired = normalizedManualRequired;
            this.decisionIntentRecorded = normalizedIntentRecorded;
            // Once published, the published choice overrides the intent, so intent and outcome
            // cannot disagree; with no intent the accepted flag is false.
            this.decisionIntentAccepted = normalizedIntentRecorded
                && (decisionPublished ? decisionAccepted : decisionIntentAccepted);
            // Only a rejection keeps a reason: intent recorded, not accepted, reason " sold out "
            // is stored as "sold out"; an accepted or absent intent stores "".
            this.decisionIntentReason = normalizedIntentRecorded && !this.decisionIntentAccepted
                ? OrderInboxStore.normalizeDecisionReason(
                    decisionPublished ? decisionReason : decisionIntentReason)
                : "";
            // Example: an intent recorded with a blank request id on event e42 gets "legacy-e42";
            // without an intent the id is always "".
            String normalizedRequestId =
                OrderInboxStore.normalizeText(decisionRequestId);
            this.decisionRequestId = normalizedIntentRecorded
                ? normalizedRequestId.isEmpty()
                    ? legacyDecisionRequestId(event.eventId)
                    : normalizedRequestId
                : "";
            // Terminal failure applies only to an unpublished intent; publishing drops it, and the
            // status code and message below are zeroed and emptied whenever the flag ends up
            // false.
            this.decisionTerminalFailure = normalizedIntentRecorded
                && !decisionPublished
                && decisionTerminalFailure;
            this.decisionTerminalStatusCode =
                this.decisionTerminalFailure
                    ? Math.max(0, decisionTerminalStatusCode)
                    : 0;
            // The message is trimmed and cut to 500 characters by normalizeDecisionErrorMessage.
            this.decisionTerminalMessage =
                this.decisionTerminalFailure
                    ? OrderInboxStore.normalizeDecisionErrorMessage(
                        decisionTerminalMessage)
                    : "";
            this.decisionPublished = decisionPublished;
            // An unpublished record never reports accepted, and only a published rejection keeps
            // decisionReason.
            this.decisionAccepted = decisionPublished && decisionAccepted;
            this.decisionReason = decisionPublished
                && !decisionAccepted
                ? OrderInboxStore.normalizeDecisionReason(decisionReason)
                : "";
            this.manualPending = manualPending;
            // Completion counts only for a published decision on a manual record; any other
            // combination stores false.
            this.decisionCompleted = normalizedManualRequired
                && decisionPublished
                && decisionCompleted;
            this.acked = acked;
            // Negative creation times clamp to 0 and the update time is never earlier than
            // creation.
            this.createdAtEpochMs = Math.max(0L, createdAtEpochMs);
            this.updatedAtEpochMs = Math.max(this.createdAtEpochMs, updatedAtEpochMs);
        }

        public String eventId() {
            return event.eventId;
        }

        public long sequence() {
            return event.sequence;
        }

        public OrderModels.PaidOrder order() {
            return event.order;
        }

        /**
         * A failed attempt stores a future time; 0 means due at once. Always false once announced.
         */
        public boolean isAnnouncementDue(long nowEpochMs) {
            return !announced && nowEpochMs >= nextAnnouncementAttemptAtEpochMs;
        }

        /**
         * True only for a manual record with no intent and no published decision whose order
         * reports its decision deadline as passed at the given time.
         */
        public boolean isUnansweredManualDecisionExpired(long nowEpochMs) {
            return OrderInboxStore.isUnansweredManualDecisionExpired(
                event.order,
                manualRequired,
                decisionIntentRecorded,
                decisionPublished,
                nowEpochMs);
        }

        /**
         * True for an unpublished intent resolved by a 404 or 409 with no manual prompt pending;
         * such a record needs no further decision.
         */
        public boolean isDecisionNoLongerActionable() {
            return OrderInboxStore.isDecisionNoLongerActionableState(
                decisionIntentRecorded,
                decisionPublished,
                decisionTerminalFailure,
                manualPending,
                decisionTerminalStatusCode);
        }

        /**
         * Example: order chit attempted and failed while receipt and delivery were never tried
         * gives true; a stage never attempted never raises attention.
         */
        public boolean hasPrintAttention() {
            return (orderChitAttempted && !orderChitSuccess)
                || (receiptAttempted && !receiptSuccess)
                || (deliveryAttempted && !deliverySuccess);
        }

        /**
         * Uses the wall clock; pruneCompletedLocked calls this overload, so expiry of unanswered
         * decisions is judged at pruning time.
         */
        public boolean isCompleted() {
            return isCompleted(System.currentTimeMillis());
        }

        /**
         * Completed means acknowledged, announced, no failed print stage, and a manual stage that
         * is not required, completed, no longer actionable, or expired unanswered.
         */
        public boolean isCompleted(long nowEpochMs) {
            boolean manualStageComplete =
                OrderInboxStore.isManualDecisionStageComplete(
                    event.order,
                    manualRequired,
                    decisionCompleted,
                    decisionIntentRecorded,
                    decisionPublished,
                    isDecisionNoLongerActionable(),
                    nowEpochMs);
            return acked
                && announced
                && !hasPrintAttention()
                && manualStageComplete;
        }

        /**
         * Writes every field under its own name, derived flags included, so parseRecordValue gets
         * explicit values back instead of its defaults.
         */
        private JSONObject toJson() throws JSONException {
            return new JSONObject()
                .put("schemaVersion", RECORD_SCHEMA_VERSION)
                .put("event", event.toJson())
                .put("announced", announced)
                .put("announcementAttempts", announcementAttempts)
                .put("nextAnnouncementAttemptAtEpochMs", nextAnnouncementAttemptAtEpochMs)
                .put("orderChitAttempted", orderChitAttempted)
                .put("orderChitSuccess", orderChitSuccess)
                .put("receiptAttempted", receiptAttempted)
                .put("receiptSuccess", receiptSuccess)
                .put("deliveryAttempted", deliveryAttempted)
                .put("deliverySuccess", deliverySuccess)
                .put("manualRequired", manualRequired)
                .put("manualPending", manualPending)
                .put("acked", acked)
                .put("decisionIntentRecorded", decisionIntentRecorded)
                .put("decisionIntentAccepted", decisionIntentAccepted)
                .put("decisionIntentReason", decisionIntentReason)
                .put("decisionRequestId", decisionRequestId)
                .put("decisionTerminalFailure", decisionTerminalFailure)
                .put("decisionTerminalStatusCode", decisionTerminalStatusCode)
                .put("decisionTerminalMessage", decisionTerminalMessage)
                .put("decisionPublished", decisionPublished)
                .put("decisionAccepted", decisionAccepted)
                .put("decisionReason", decisionReason)
                .put("decisionCompleted", decisionCompleted)
                .put("createdAtEpochMs", createdAtEpochMs)
                .put("updatedAtEpochMs", updatedAtEpochMs);
        }
    }

    /**
     * Environment-scoped preferences holding active stall id, per-stall cursors, per-stall records
     * and any flat-layout data.
     */
    private final SharedPreferences preferences;

    /**
     * Static so callers can apply the expiry rule to raw flags; the deadline test itself belongs
     * to PaidOrder.isDecisionExpiredAt.
     */
    static boolean isUnansweredManualDecisionExpired(
        OrderModels.PaidOrder order,
        boolean manualRequired,
        boolean decisionIntentRecorded,
        boolean decisionPublished,
        long nowEpochMs
    ) {
        if (order == null) {
            throw new IllegalArgumentException("order must not be null");
        }
        return manualRequired
            && !decisionIntentRecorded
            && !decisionPublished
            && order.isDecisionExpiredAt(nowEpochMs);
    }

    /**
     * Overload for callers without a no-longer-actionable flag; it passes false, so only
     * completion, no requirement or unanswered expiry end the stage.
     */
    static boolean isManualDecisionStageComplete(
        OrderModels.PaidOrder order,
        boolean manualRequired,
        boolean decisionCompleted,
        boolean decisionIntentRecorded,
        boolean decisionPublished,
        long nowEpochMs
    ) {
        return isManualDecisionStageComplete(
            order,
            manualRequired,
            decisionCompleted,
            decisionIntentRecorded,
            decisionPublished,
            false,
            nowEpochMs);
    }

    /**
     * Short-circuits in order: not required, completed, no longer actionable, then the expiry
     * check, which also throws on a null order when reached.
     */
    static boolean isManualDecisionStageComplete(
        OrderModels.PaidOrder order,
        boolean manualRequired,
        boolean decisionCompleted,
        boolean decisionIntentRecorded,
        boolean decisionPublished,
        boolean decisionNoLongerActionable,
        long nowEpochMs
    ) {
        return !manualRequired
            || decisionCompleted
            || decisionNoLongerActionable
            || isUnansweredManualDecisionExpired(
                order,
                manualRequired,
                decisionIntentRecorded,
                decisionPublished,
                nowEpochMs);
    }

    /**
     * Only 404 and 409 resolve a decision; any other terminal status, or a pending prompt, leaves
     * it actionable.
     */
    static boolean isDecisionNoLongerActionableState(
        boolean decisionIntentRecorded,
        boolean decisionPublished,
        boolean decisionTerminalFailure,
        boolean manualPending,
        int decisionTerminalStatusCode
    ) {
        return decisionIntentRecorded
            && !decisionPublished
            && decisionTerminalFailure
            && !manualPending
            && (decisionTerminalStatusCode == 404
                || decisionTerminalStatusCode == 409);
    }

    /**
     * Resolves the environment through HawkerEnvironmentStore at construction; later environment
     * changes do not affect this instance.
     */
    public OrderInboxStore(Context context) {
        this(context, activeEnvironment(context));
    }

    public OrderInboxStore(
        Context context,
        HawkerEnvironmentStore.Environment environment
    ) {
        // Resolves to the application context when one is available, falling back to the given
        // context, before opening the environment-scoped preferences.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        preferences = EnvironmentScopedPreferences.open(
            applicationContext,
            PREFS,
            environment);
    }

    /**
     * Returns whatever HawkerEnvironmentStore reports for this context at the moment of the call.
     */
    private static HawkerEnvironmentStore.Environment activeEnvironment(
        Context context
    ) {
        return new HawkerEnvironmentStore(context).getEnvironment();
    }

    /** Switch the active stall namespace, migrating old single-stall data once. */
    public boolean activateStall(String stallId) {
        // Returns true only when the stored active id changes. A first activation with flat-layout
        // data present returns false, because the owner is written before the comparison.
        String normalized = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            String previous = preferences.getString(ACTIVE_STALL_ID, "");
            if (!previous.isEmpty()) {
                // Flat-layout data left behind is first offered to the stall that currently owns
                // the inbox, before ownership moves.
                migrateLegacyInboxLocked(previous);
            } else if (hasLegacyOrderDataLocked()) {
                // With no owner yet but flat-layout data present, the new stall becomes owner and
                // receives that data; previous is set to it so changed comes out false.
                commitOrThrow(preferences.edit().putString(ACTIVE_STALL_ID, normalized));
                previous = normalized;
                migrateLegacyInboxLocked(normalized);
            }
            // Example: previous "", no flat-layout data, stallId "A" gives changed=true and "A" is
            // written; activating "A" again gives false and no write.
            boolean changed = !normalized.equals(previous);
            if (changed) {
                commitOrThrow(preferences.edit().putString(ACTIVE_STALL_ID, normalized));
            }
            // Runs again for the now-active stall, so flat-layout records refused earlier because
            // they named another stall can be moved here.
            migrateLegacyInboxLocked(normalized);
            return changed;
        }
    }

    public String getActiveStallId() {
        synchronized (STORE_LOCK) {
            return preferences.getString(ACTIVE_STALL_ID, "");
        }
    }

    /**
     * Stores a batch of events and the new ingestion cursor in a single commit.
     */
    public IngestResult ingestEvents(
        String stallId,
        List<OrderModels.OrderEvent> events,
        boolean forceManual
    ) {
        // Stall and list are checked before locking; per-event checks happen inside the loop, and
        // any throw there abandons the uncommitted editor, so no event of the batch is stored.
        String normalizedStallId = requireStallId(stallId);
        if (events == null) {
            throw new IllegalArgumentException("events must not be null");
        }
        synchronized (STORE_LOCK) {
            // Flat-layout data is pulled in only when this stall is the active owner; other stalls
            // are read as they are.
            migrateLegacyInboxIfOwnedLocked(normalizedStallId);
            // Both cursors start at the stored value; nextCursor only moves up as events are
            // accepted.
            long previousCursor = getCursorLocked(lastIngestedCursorKey(normalizedStallId));
            long nextCursor = previousCursor;
            // One timestamp serves as creation and update time for every record written in this
            // batch.
            long now = System.currentTimeMillis();
            // Strict read: an unreadable record or a sequence held by two events stops ingestion
            // instead of being skipped and later overwritten.
            List<EventRecord> existing = readOrderedRecordsStrictLocked(normalizedStallId);
            // Lookups by event id and by sequence are seeded from storage and updated in the loop,
            // so duplicates and clashes inside one batch are caught too.
            Map<String, EventRecord> byId = new HashMap<>();
            Map<Long, String> eventIdBySequence = new HashMap<>();
            for (EventRecord record : existing) {
                byId.put(record.eventId(), record);
                eventIdBySequence.put(record.sequence(), record.eventId());
            }

            ArrayList<EventRecord> resultRecords = new ArrayList<>();
            LinkedHashSet<String> inserted = new LinkedHashSet<>();
            // All record writes and the cursor go into this one editor and are committed together
            // after the loop.
            SharedPreferences.Editor editor = preferences.edit();
            for (OrderModels.OrderEvent event : events) {
                requireEvent(event);
                // Events must belong to the inbox being written; a mismatch throws and the batch
                // is dropped.
                if (!normalizedStallId.equals(event.order.stallId)) {
                    throw new IllegalArgumentException(
                        "Event stall does not match the requested order inbox");
                }
                EventRecord previous = byId.get(event.eventId);
                // Only unknown events are skipped; a known event below the cursor still falls
                // through to validation and an updatedAt refresh.
                if (previous == null && event.sequence <= previousCursor) {
                    // Already behind the ingestion cursor; never replay it.
                    continue;
                }
                EventRecord updated;
                if (previous == null) {
                    // A new event id may not reuse a sequence already held by a different id,
                    // either in storage or earlier in this batch.
                    String sequenceOwner = eventIdBySequence.get(event.sequence);
                    if (sequenceOwner != null && !sequenceOwner.equals(event.eventId)) {
                        throw new IllegalArgumentException(
                            "sequence " + event.sequence + " is already stored as eventId "
                                + sequenceOwner);
                    }
                    // forceManual only affects newly inserted records; for existing ones the
                    // stored manualRequired is kept.
                    updated = newRecord(
                        event,
                        forceManual || event.order.requiresDecision,
                        now);
                    inserted.add(event.eventId);
                } else {
                    // A known event must match its stored snapshot field by field; after that the
                    // stored event and manual flag are kept, so only updatedAt changes.
                    validateImmutableEventSnapshot(previous, event);
                    RecordBuilder builder = new RecordBuilder(previous);
                    builder.event = previous.event;
                    builder.manualRequired = previous.manualRequired;
                    updated = builder.build(now);
                }
                // Updating the maps makes a second copy of the same event in this batch compare
                // against the first and rewrite it once more.
                byId.put(event.eventId, updated);
                eventIdBySequence.put(event.sequence, event.eventId);
                resultRecords.add(updated);
                // Example: cursor 10, batch sequences 9 (unknown), 12 (new), 11 (new) skips 9,
                // stores 12 and 11, and leaves the cursor at 12.
                nextCursor = Math.max(nextCursor, event.sequence);
                editor.putString(recordKey(normalizedStallId, event.eventId), serialize(updated));
            }
            if (nextCursor > previousCursor) {
                editor.putLong(lastIngestedCursorKey(normalizedStallId), nextCursor);
            }
            // An empty batch commits nothing and skips pruning; a non-empty batch commits even
            // when every event was skipped.
            if (!events.isEmpty()) {
                commitOrThrow(editor);
                // Pruning runs after the batch is durable, so its own commit never holds back the
                // ingested events.
                pruneCompletedLocked(normalizedStallId);
            }
            return new IngestResult(resultRecords, inserted, nextCursor);
        }
    }

    /** Compatibility helper for one event belonging to the active stall. */
    public EventRecord upsert(OrderModels.OrderEvent event) {
        // Ingests into the active stall; ingestEvents throws if the event names another stall, so
        // the get below always reads the stall just written.
        requireEvent(event);
        ingestEvents(
            requireActiveStall(),
            Collections.singletonList(event),
            event.order.requiresDecision);
        // Null here means the event was unknown and at or below the ingested cursor, so nothing
        // was stored for it.
        EventRecord stored = get(event.order.stallId, event.eventId);
        if (stored == null) {
            throw new IllegalStateException("Event is already behind the durable ingestion cursor");
        }
        return stored;
    }

    public long getLastIngestedCursor() {
        return getLastIngestedCursor(requireActiveStall());
    }

    public long getLastIngestedCursor(String stallId) {
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            // Flat-layout migration first, so a cursor moved over from the flat layout is visible
            // in the result.
            migrateLegacyInboxIfOwnedLocked(normalizedStallId);
            return getCursorLocked(lastIngestedCursorKey(normalizedStallId));
        }
    }

    public long getLastAcknowledgedCursor() {
        return getLastAcknowledgedCursor(requireActiveStall());
    }

    public long getLastAcknowledgedCursor(String stallId) {
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            migrateLegacyInboxIfOwnedLocked(normalizedStallId);
            return getCursorLocked(lastAcknowledgedCursorKey(normalizedStallId));
        }
    }

    /** The acknowledged cursor only ever advances. */
    public void advanceLastAcknowledgedCursor(long cursor) {
        advanceLastAcknowledgedCursor(requireActiveStall(), cursor);
    }

    /**
     * Negative values are refused; a value not above the stored cursor is a no-op rather than an
     * error.
     */
    public void advanceLastAcknowledgedCursor(String stallId, long cursor) {
        if (cursor < 0L) {
            throw new IllegalArgumentException("cursor must not be negative");
        }
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            migrateLegacyInboxIfOwnedLocked(normalizedStallId);
            // Fail on unreadable records before moving the cursor.
            readOrderedRecordsStrictLocked(normalizedStallId);
            String key = lastAcknowledgedCursorKey(normalizedStallId);
            // Example: stored 20, request 15 leaves 20; request 25 commits 25.
            if (cursor > getCursorLocked(key)) {
                commitOrThrow(preferences.edit().putLong(key, cursor));
            }
        }
    }

    /** Compatibility alias; the stored value can only advance. */
    public void setLastAcknowledgedCursor(long cursor) {
        // Same as advanceLastAcknowledgedCursor: a value below the stored cursor is ignored, never
        // written.
        advanceLastAcknowledgedCursor(cursor);
    }

    public EventRecord get(String eventId) {
        return get(requireActiveStall(), eventId);
    }

    /**
     * Both ids are trimmed and must be non-blank.
     */
    public EventRecord get(String stallId, String eventId) {
        String normalizedStallId = requireStallId(stallId);
        String normalizedEventId = requireEventId(eventId);
        synchronized (STORE_LOCK) {
            migrateLegacyInboxIfOwnedLocked(normalizedStallId);
            String key = recordKey(normalizedStallId, normalizedEventId);
            String persisted = preferences.getString(key, null);
            // Missing records return null; a stored but unreadable or misfiled record throws
            // instead of returning null.
            return persisted == null ? null : parseRecordStrict(key, persisted, normalizedStallId);
        }
    }

    public List<EventRecord> orderedEvents() {
        return orderedEvents(requireActiveStall());
    }

    public List<EventRecord> orderedEvents(String stallId) {
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            migrateLegacyInboxIfOwnedLocked(normalizedStallId);
            // Lenient read: unreadable records are logged and left out, so a listing still
            // succeeds around damaged entries.
            return immutableRecords(readOrderedRecordsLocked(normalizedStallId));
        }
    }

    public List<EventRecord> getOrderedEvents() {
        return orderedEvents();
    }

    public List<EventRecord> unacknowledgedEvents() {
        return unacknowledgedEvents(requireActiveStall());
    }

    /**
     * Built on the lenient read, so records that cannot be parsed are silently missing from this
     * list.
     */
    public List<EventRecord> unacknowledgedEvents(String stallId) {
        return filteredRecords(stallId, record -> !record.acked);
    }

    /** Pending manual records whose decision deadline has not passed. */
    public List<EventRecord> pendingManualEvents() {
        return pendingManualEvents(requireActiveStall());
    }

    /**
     * One clock reading per call, so every record in the list is judged against the same instant.
     */
    public List<EventRecord> pendingManualEvents(String stallId) {
        long nowEpochMs = System.currentTimeMillis();
        return filteredRecords(
            stallId,
            record -> record.manualPending
                && !record.isUnansweredManualDecisionExpired(nowEpochMs));
    }

    /** Records the local UI may surface and decide. */
    public List<EventRecord> promptableManualEvents(String stallId) {
        // Excludes records that already carry an intent or a published decision, so the UI is not
        // asked to decide an order twice.
        long nowEpochMs = System.currentTimeMillis();
        return filteredRecords(
            stallId,
            record -> record.manualPending
                && !record.decisionIntentRecorded
                && !record.decisionPublished
                && !record.isUnansweredManualDecisionExpired(nowEpochMs));
    }

    /** Recorded decisions that are neither published nor terminally failed. */
    public List<EventRecord> unpublishedDecisionIntentEvents(String stallId) {
        // Terminal failures are excluded, so a 400, 403 or 422 outcome is not retried until
        // clearUnappliedValidationDecision resets it.
        return filteredRecords(
            stallId,
            record -> record.decisionIntentRecorded
                && !record.decisionPublished
                && !record.decisionTerminalFailure);
    }

    /** Pending manual records without a published decision. */
    public List<EventRecord> actionableManualEvents(String stallId) {
        // Unlike the promptable list, this keeps records whose intent is recorded but not yet
        // published.
        long nowEpochMs = System.currentTimeMillis();
        return filteredRecords(
            stallId,
            record -> record.manualPending
                && !record.decisionPublished
                && !record.isUnansweredManualDecisionExpired(nowEpochMs));
    }

    /** Published decisions not yet marked completed. */
    public List<EventRecord> incompletePublishedDecisionEvents(String stallId) {
        // Published decisions stay here until markDecisionCompleted or markManualPending with
        // false marks them completed.
        return filteredRecords(
            stallId,
            record -> record.decisionPublished && !record.decisionCompleted);
    }

    /** Orders of the promptable manual events. */
    public List<OrderModels.PaidOrder> pendingManualOrders() {
        return pendingManualOrders(requireActiveStall());
    }

    /**
     * Returns the orders of promptableManualEvents in sequence order, as an unmodifiable list.
     */
    public List<OrderModels.PaidOrder> pendingManualOrders(String stallId) {
        ArrayList<OrderModels.PaidOrder> result = new ArrayList<>();
        for (EventRecord record : promptableManualEvents(stallId)) {
            result.add(record.order());
        }
        return Collections.unmodifiableList(result);
    }

    public boolean markAnnounced(String eventId) {
        return markAnnounced(requireActiveStall(), eventId);
    }

    /**
     * Also clears the retry time so a later announcement check never schedules the record again.
     */
    public boolean markAnnounced(String stallId, String eventId) {
        return mutate(stallId, eventId, builder -> {
            builder.announced = true;
            builder.nextAnnouncementAttemptAtEpochMs = 0L;
        });
    }

    /**
     * Counts an attempt and makes the record due at once; callers follow with
     * markAnnouncementFailed or markAnnounced to set the outcome. No effect once announced.
     */
    public boolean recordAnnouncementAttempt(String stallId, String eventId) {
        return mutate(stallId, eventId, builder -> {
            if (!builder.announced) {
                builder.announcementAttempts++;
                builder.nextAnnouncementAttemptAtEpochMs = 0L;
            }
        });
    }

    /**
     * Negative times are refused before the lock; an announced record ignores the new time and
     * keeps 0.
     */
    public boolean markAnnouncementFailed(
        String stallId,
        String eventId,
        long nextAttemptAtEpochMs
    ) {
        if (nextAttemptAtEpochMs < 0L) {
            throw new IllegalArgumentException("next announcement attempt must not be negative");
        }
        return mutate(stallId, eventId, builder -> {
            if (!builder.announced) {
                builder.nextAnnouncementAttemptAtEpochMs = nextAttemptAtEpochMs;
            }
        });
    }

    public boolean markOrderChitAttempted(String eventId) {
        return markOrderChitAttempted(requireActiveStall(), eventId);
    }

    /**
     * Marks only the attempt; the success flag keeps its stored value, so a record marked
     * successful before stays successful.
     */
    public boolean markOrderChitAttempted(String stallId, String eventId) {
        return mutate(stallId, eventId, builder -> builder.orderChitAttempted = true);
    }

    public boolean markOrderChitSucceeded(String eventId) {
        return markOrderChitSucceeded(requireActiveStall(), eventId);
    }

    public boolean markOrderChitSucceeded(String stallId, String eventId) {
        return markOrderChitResult(stallId, eventId, true);
    }

    public boolean markOrderChitResult(String eventId, boolean success) {
        return markOrderChitResult(requireActiveStall(), eventId, success);
    }

    /**
     * A false result on an attempted stage is what makes hasPrintAttention true.
     */
    public boolean markOrderChitResult(String stallId, String eventId, boolean success) {
        return mutate(stallId, eventId, builder -> {
            builder.orderChitAttempted = true;
            builder.orderChitSuccess = success;
        });
    }

    public boolean resetOrderChitAttempt(String eventId) {
        return resetOrderChitAttempt(requireActiveStall(), eventId);
    }

    /**
     * Clearing both flags returns the stage to never attempted, which also removes its print
     * attention.
     */
    public boolean resetOrderChitAttempt(String stallId, String eventId) {
        return mutate(stallId, eventId, builder -> {
            builder.orderChitAttempted = false;
            builder.orderChitSuccess = false;
        });
    }

    public boolean markReceiptAttempted(String eventId) {
        return markReceiptAttempted(requireActiveStall(), eventId);
    }

    public boolean markReceiptAttempted(String stallId, String eventId) {
        return mutate(stallId, eventId, builder -> builder.receiptAttempted = true);
    }

    public boolean markReceiptSucceeded(String eventId) {
        return markReceiptSucceeded(requireActiveStall(), eventId);
    }

    public boolean markReceiptSucceeded(String stallId, String eventId) {
        return markReceiptResult(stallId, eventId, true);
    }

    public boolean markReceiptResult(String eventId, boolean success) {
        return markReceiptResult(requireActiveStall(), eventId, success);
    }

    public boolean markReceiptResult(String stallId, String eventId, boolean success) {
        return mutate(stallId, eventId, builder -> {
            builder.receiptAttempted = true;
            builder.receiptSuccess = success;
        });
    }

    public boolean resetReceiptAttempt(String eventId) {
        return resetReceiptAttempt(requireActiveStall(), eventId);
    }

    public boolean resetReceiptAttempt(String stallId, String eventId) {
        return mutate(stallId, eventId, builder -> {
            builder.receiptAttempted = false;
            builder.receiptSuccess = false;
        });
    }

    public boolean markDeliveryAttempted(String eventId) {
        return markDeliveryAttempted(requireActiveStall(), eventId);
    }

    public boolean markDeliveryAttempted(String stallId, String eventId) {
        return mutate(stallId, eventId, builder -> builder.deliveryAttempted = true);
    }

    public boolean markDeliverySucceeded(String eventId) {
        return markDeliverySucceeded(requireActiveStall(), eventId);
    }

    public boolean markDeliverySucceeded(String stallId, String eventId) {
        return markDeliveryResult(stallId, eventId, true);
    }

    public boolean markDeliveryResult(String eventId, boolean success) {
        return markDeliveryResult(requireActiveStall(), eventId, success);
    }

    public boolean markDeliveryResult(String stallId, String eventId, boolean success) {
        return mutate(stallId, eventId, builder -> {
            builder.deliveryAttempted = true;
            builder.deliverySuccess = success;
        });
    }

    public boolean resetDeliveryAttempt(String eventId) {
        return resetDeliveryAttempt(requireActiveStall(), eventId);
    }

    public boolean resetDeliveryAttempt(String stallId, String eventId) {
        return mutate(stallId, eventId, builder -> {
            builder.deliveryAttempted = false;
            builder.deliverySuccess = false;
        });
    }

    /**
     * Converts only attempted-and-failed stages to success; stages never attempted stay untouched,
     * so hasPrintAttention becomes false while unattempted stages stay unattempted.
     */
    public boolean markFailedPrintAttemptsSuccessful(String stallId, String eventId) {
        return mutate(stallId, eventId, builder -> {
            if (builder.orderChitAttempted && !builder.orderChitSuccess) {
                builder.orderChitSuccess = true;
            }
            if (builder.receiptAttempted && !builder.receiptSuccess) {
                builder.receiptSuccess = true;
            }
            if (builder.deliveryAttempted && !builder.deliverySuccess) {
                builder.deliverySuccess = true;
            }
        });
    }

    public boolean markManualPending(String eventId) {
        return markManualPending(requireActiveStall(), eventId, true);
    }

    public boolean markManualPending(String eventId, boolean pending) {
        return markManualPending(requireActiveStall(), eventId, pending);
    }

    /**
     * Sets manualRequired even for orders that did not need a decision, so the record stays in the
     * manual stage until that stage completes.
     */
    public boolean markManualPending(String stallId, String eventId, boolean pending) {
        return mutate(stallId, eventId, builder -> {
            builder.manualRequired = true;
            // A recorded or published decision keeps the record out of the pending state.
            builder.manualPending =
                pending
                    && !builder.decisionIntentRecorded
                    && !builder.decisionPublished;
            // Clearing the prompt after a published decision also completes the decision stage;
            // without a published decision it only clears the prompt.
            if (!pending && builder.decisionPublished) {
                builder.decisionCompleted = true;
            }
        });
    }

    /**
     * Uses the active stall; the two-argument overload takes the stall explicitly.
     */
    public boolean removePending(String eventId) {
        return markManualPending(eventId, false);
    }

    public boolean removePending(String stallId, String eventId) {
        return markManualPending(stallId, eventId, false);
    }

    public boolean removePendingManual(String eventId) {
        return removePending(eventId);
    }

    /** Commit a merchant choice before any Hawker Online publish attempt. */
    public EventRecord recordDecisionIntent(
        String stallId,
        String eventId,
        boolean accepted,
        String rejectionReason,
        String requestId
    ) {
        // All inputs are validated before locking: stall, event and request id must be non-blank,
        // and a rejection needs a non-blank reason.
        String normalizedStallId = requireStallId(stallId);
        String normalizedEventId = requireEventId(eventId);
        String normalizedRequestId =
            requireNonBlank(requestId, "decision request id");
        String normalizedReason =
            accepted ? "" : requireDecisionReason(rejectionReason);
        synchronized (STORE_LOCK) {
            // Reads through readRecordLocked rather than mutate so the stored record itself can be
            // returned.
            EventRecord previous =
                readRecordLocked(normalizedStallId, normalizedEventId);
            // Null means no such record; callers cannot tell this apart from other outcomes except
            // by the null.
            if (previous == null) {
                return null;
            }
            // Only manual records or orders that require a decision accept an intent.
            if (!previous.manualRequired && !previous.event.order.requiresDecision) {
                throw new IllegalStateException("Order does not require a merchant decision");
            }
            // Repeating the same choice, reason and request id returns the stored record
            // unchanged; any difference throws, so a recorded intent never changes.
            if (previous.decisionIntentRecorded) {
                if (previous.decisionIntentAccepted != accepted
                    || !previous.decisionIntentReason.equals(normalizedReason)
                    || !previous.decisionRequestId.equals(normalizedRequestId)) {
                    throw new IllegalStateException(
                        "The order already has a different decision");
                }
                return previous;
            }
            long nowEpochMs = System.currentTimeMillis();
            // An unanswered decision whose deadline has passed cannot be answered; the check runs
            // only when no intent exists yet.
            if (previous.isUnansweredManualDecisionExpired(nowEpochMs)) {
                throw new IllegalStateException("The order decision deadline has expired");
            }
            // Keeps the prompt pending and clears any earlier failure and completion, so the
            // intent waits in unpublishedDecisionIntentEvents until published or failed.
            RecordBuilder builder = new RecordBuilder(previous);
            builder.manualRequired = true;
            builder.manualPending = true;
            builder.decisionIntentRecorded = true;
            builder.decisionIntentAccepted = accepted;
            builder.decisionIntentReason = normalizedReason;
            builder.decisionRequestId = normalizedRequestId;
            builder.decisionTerminalFailure = false;
            builder.decisionTerminalStatusCode = 0;
            builder.decisionTerminalMessage = "";
            builder.decisionCompleted = false;
            EventRecord next = builder.build(nowEpochMs);
            // Committed before returning, so the choice is durable before any publish attempt.
            persistRecord(normalizedStallId, next);
            return next;
        }
    }

    public boolean markDecisionAccepted(String eventId) {
        return markDecisionAccepted(requireActiveStall(), eventId);
    }

    public boolean markDecisionAccepted(String stallId, String eventId) {
        return markDecisionPublished(stallId, eventId, true, "");
    }

    public boolean markDecisionRejected(String eventId, String reason) {
        return markDecisionRejected(requireActiveStall(), eventId, reason);
    }

    /**
     * The reason is trimmed and must be non-blank before the record is touched.
     */
    public boolean markDecisionRejected(String stallId, String eventId, String reason) {
        return markDecisionPublished(
            stallId,
            eventId,
            false,
            requireDecisionReason(reason));
    }

    public boolean markDecisionPublished(
        String stallId,
        String eventId,
        boolean accepted,
        String rejectionReason
    ) {
        // Accepted decisions store an empty reason; rejections must supply a non-blank one.
        String normalizedReason =
            accepted ? "" : requireDecisionReason(rejectionReason);
        return mutate(stallId, eventId, builder -> {
            // A published result must match a recorded intent in choice and reason; the request id
            // is not compared here.
            if (builder.decisionIntentRecorded
                && (builder.decisionIntentAccepted != accepted
                    || !builder.decisionIntentReason.equals(normalizedReason))) {
                throw new IllegalStateException(
                    "Hawker Online confirmed a different decision than the durable intent");
            }
            builder.manualRequired = true;
            // The prompt stays pending and completion is reset, so the record appears in
            // incompletePublishedDecisionEvents until marked completed.
            builder.manualPending = true;
            builder.decisionIntentRecorded = true;
            builder.decisionIntentAccepted = accepted;
            builder.decisionIntentReason = normalizedReason;
            // Publishing without a stored request id gives it legacy-<eventId>, the same fallback
            // the EventRecord constructor uses.
            if (normalizeText(builder.decisionRequestId).isEmpty()) {
                builder.decisionRequestId =
                    legacyDecisionRequestId(builder.event.eventId);
            }
            builder.decisionTerminalFailure = false;
            builder.decisionTerminalStatusCode = 0;
            builder.decisionTerminalMessage = "";
            // Publishing clears any earlier terminal failure, since the constructor keeps that
            // flag only for unpublished intents.
            builder.decisionPublished = true;
            builder.decisionAccepted = accepted;
            builder.decisionReason = normalizedReason;
            builder.decisionCompleted = false;
        });
    }

    /**
     * Record a definitive 4xx decision failure. 404/409 mark the decision as
     * no longer actionable; other statuses keep the order pending.
     */
    public boolean markDecisionTerminalFailure(
        String stallId,
        String eventId,
        int statusCode,
        String message
    ) {
        // Only 4xx statuses other than 408 and 429 are accepted here; e.g. 403 stores a failure,
        // 429 and 500 throw.
        if (statusCode < 400 || statusCode >= 500 || statusCode == 408 || statusCode == 429) {
            throw new IllegalArgumentException("A definitive decision 4xx status is required");
        }
        // 404 and 409 resolve the decision instead of leaving it pending, through
        // markDecisionNoLongerActionable.
        if (statusCode == 404 || statusCode == 409) {
            return markDecisionNoLongerActionable(
                stallId,
                eventId,
                statusCode,
                message);
        }
        String normalizedMessage = normalizeDecisionErrorMessage(message);
        return mutate(stallId, eventId, builder -> {
            // A failure needs an unpublished intent; a missing intent or a published decision
            // throws and nothing is written.
            if (!builder.decisionIntentRecorded || builder.decisionPublished) {
                throw new IllegalStateException(
                    "Only an unpublished immutable decision can have a terminal failure");
            }
            builder.manualRequired = true;
            // The prompt stays pending, so the order still shows in pending lists while its intent
            // is held back from unpublishedDecisionIntentEvents.
            builder.manualPending = true;
            builder.decisionTerminalFailure = true;
            builder.decisionTerminalStatusCode = statusCode;
            builder.decisionTerminalMessage = normalizedMessage;
        });
    }

    /** Resolve an unpublished decision after a 404/409 response. */
    public boolean markDecisionNoLongerActionable(
        String stallId,
        String eventId,
        int statusCode,
        String message
    ) {
        // Only 404 and 409 are accepted; markDecisionTerminalFailure routes them here.
        if (statusCode != 404 && statusCode != 409) {
            throw new IllegalArgumentException("Decision resolution status must be 404 or 409");
        }
        String normalizedMessage = normalizeDecisionErrorMessage(message);
        return mutate(stallId, eventId, builder -> {
            if (!builder.decisionIntentRecorded || builder.decisionPublished) {
                throw new IllegalStateException(
                    "Only an unpublished immutable decision can be resolved");
            }
            builder.manualRequired = true;
            // Clearing the prompt together with a 404/409 failure is what makes
            // isDecisionNoLongerActionable true and the manual stage complete.
            builder.manualPending = false;
            builder.decisionTerminalFailure = true;
            builder.decisionTerminalStatusCode = statusCode;
            builder.decisionTerminalMessage = normalizedMessage;
            builder.decisionCompleted = false;
        });
    }

    /** Allow a new choice after an unapplied 400/422 validation failure. */
    public boolean clearUnappliedValidationDecision(String stallId, String eventId) {
        return mutate(stallId, eventId, builder -> {
            // Only an unpublished intent whose terminal failure is 400 or 422 can be reset; any
            // other state throws.
            if (!builder.decisionIntentRecorded
                || builder.decisionPublished
                || !builder.decisionTerminalFailure
                || (builder.decisionTerminalStatusCode != 400
                    && builder.decisionTerminalStatusCode != 422)) {
                throw new IllegalStateException(
                    "Only an unapplied 400/422 validation decision can be chosen again");
            }
            builder.manualRequired = true;
            builder.manualPending = true;
            // Clearing the intent, request id and failure returns the record to the promptable
            // state, so recordDecisionIntent accepts a new choice with a new request id.
            builder.decisionIntentRecorded = false;
            builder.decisionIntentAccepted = false;
            builder.decisionIntentReason = "";
            builder.decisionRequestId = "";
            builder.decisionTerminalFailure = false;
            builder.decisionTerminalStatusCode = 0;
            builder.decisionTerminalMessage = "";
            builder.decisionAccepted = false;
            builder.decisionReason = "";
            builder.decisionCompleted = false;
        });
    }

    public boolean markDecisionCompleted(String stallId, String eventId) {
        return mutate(stallId, eventId, builder -> {
            // Completion requires a published decision; the constructor would otherwise store
            // decisionCompleted as false.
            if (!builder.decisionPublished) {
                throw new IllegalStateException("Decision has not been published");
            }
            builder.manualPending = false;
            builder.decisionCompleted = true;
        });
    }

    public boolean markAcknowledged(String eventId) {
        return markAcknowledged(requireActiveStall(), eventId);
    }

    /**
     * Persist acknowledgement and the new contiguous acknowledged cursor in
     * one write, then prune completed history.
     */
    public boolean markAcknowledged(String stallId, String eventId) {
        // Unlike mutate, this also rewrites the acknowledged cursor, and both land in one commit.
        String normalizedStallId = requireStallId(stallId);
        String normalizedEventId = requireEventId(eventId);
        synchronized (STORE_LOCK) {
            // Missing records return false without touching the cursor.
            EventRecord previous = readRecordLocked(normalizedStallId, normalizedEventId);
            if (previous == null) {
                return false;
            }
            RecordBuilder builder = new RecordBuilder(previous);
            builder.acked = true;
            EventRecord next = builder.build(System.currentTimeMillis());
            // Strict read, so a damaged record stops acknowledgement before the cursor moves; the
            // stored list still holds the old, unacknowledged copy.
            List<EventRecord> records = readOrderedRecordsStrictLocked(normalizedStallId);
            for (int index = 0; index < records.size(); index++) {
                // Swaps in the new copy so the cursor scan sees this record as acknowledged before
                // it is written.
                if (records.get(index).eventId().equals(normalizedEventId)) {
                    records.set(index, next);
                    break;
                }
            }
            // Advance over the contiguous run of acknowledged records past the cursor.
            long cursor = getCursorLocked(lastAcknowledgedCursorKey(normalizedStallId));
            // Example: cursor 5, records 6 acked, 7 just acked, 9 not acked, 10 acked gives cursor
            // 7. Gaps in numbering do not stop the scan; only an unacknowledged record does.
            for (EventRecord record : records) {
                if (record.sequence() <= cursor) {
                    continue;
                }
                if (record.acked) {
                    cursor = record.sequence();
                } else {
                    break;
                }
            }
            // The cursor starts from the stored value and only moves up, so writing it back never
            // lowers it.
            SharedPreferences.Editor editor = preferences.edit()
                .putString(recordKey(normalizedStallId, normalizedEventId), serialize(next))
                .putLong(lastAcknowledgedCursorKey(normalizedStallId), cursor);
            commitOrThrow(editor);
            // Runs after the commit, so acknowledgement is durable even if pruning then fails.
            pruneCompletedLocked(normalizedStallId);
            return true;
        }
    }

    public boolean markAcked(String eventId) {
        return markAcknowledged(eventId);
    }

    public int pruneCompleted() {
        return pruneCompleted(requireActiveStall());
    }

    /** Keep every unfinished order; trim only the oldest completed records over the limit. */
    public int pruneCompleted(String stallId) {
        // Returns how many records were removed; 0 when the stall has at most 128 completed
        // records.
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            return pruneCompletedLocked(normalizedStallId);
        }
    }

    /**
     * Lenient read under the lock; the returned list is an unmodifiable copy in sequence order.
     */
    private List<EventRecord> filteredRecords(String stallId, RecordPredicate predicate) {
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            migrateLegacyInboxIfOwnedLocked(normalizedStallId);
            ArrayList<EventRecord> result = new ArrayList<>();
            for (EventRecord record : readOrderedRecordsLocked(normalizedStallId)) {
                if (predicate.include(record)) {
                    result.add(record);
                }
            }
            return immutableRecords(result);
        }
    }

    /**
     * Stall and event ids are trimmed and must be non-blank; a missing record returns false and
     * nothing is written.
     */
    private boolean mutate(String stallId, String eventId, RecordChange change) {
        String normalizedStallId = requireStallId(stallId);
        String normalizedEventId = requireEventId(eventId);
        synchronized (STORE_LOCK) {
            EventRecord previous = readRecordLocked(normalizedStallId, normalizedEventId);
            if (previous == null) {
                return false;
            }
            RecordBuilder builder = new RecordBuilder(previous);
            change.apply(builder);
            // One synchronous commit per change; the update time is the moment of the write.
            persistRecord(normalizedStallId, builder.build(System.currentTimeMillis()));
            return true;
        }
    }

    /**
     * Flat-layout data is migrated first when this stall owns it, so a record just moved over can
     * be found.
     */
    private EventRecord readRecordLocked(String stallId, String eventId) {
        migrateLegacyInboxIfOwnedLocked(stallId);
        String key = recordKey(stallId, eventId);
        String persisted = preferences.getString(key, null);
        return persisted == null ? null : parseRecordStrict(key, persisted, stallId);
    }

    private ArrayList<EventRecord> readOrderedRecordsLocked(String stallId) {
        return readOrderedRecordsLocked(stallId, false);
    }

    private ArrayList<EventRecord> readOrderedRecordsStrictLocked(String stallId) {
        return readOrderedRecordsLocked(stallId, true);
    }

    /**
     * Loads every preference, keeps keys under this stall's record prefix and sorts them;
     * failOnUnreadable chooses between throwing and logging for bad entries.
     */
    private ArrayList<EventRecord> readOrderedRecordsLocked(
        String stallId,
        boolean failOnUnreadable
    ) {
        ArrayList<EventRecord> records = new ArrayList<>();
        String recordPrefix = recordPrefix(stallId);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Encoded ids contain no dots, so the prefix of one stall never matches the keys of a
            // stall whose id merely starts with it.
            if (!entry.getKey().startsWith(recordPrefix)) {
                continue;
            }
            // A non-string value under a record key is treated like unparseable JSON: thrown in
            // strict mode, logged and skipped otherwise.
            if (!(entry.getValue() instanceof String)) {
                IllegalStateException error = new IllegalStateException(
                    "Persisted order record is not a string");
                if (failOnUnreadable) {
                    throw new IllegalStateException(
                        "Unreadable persisted order record " + entry.getKey(),
                        error);
                }
                Log.e(TAG, "Ignoring unreadable order record " + entry.getKey(), error);
                continue;
            }
            try {
                // parseRecord also checks the key and stall, so a record stored under the wrong
                // key counts as unreadable here.
                records.add(parseRecord(
                    entry.getKey(),
                    (String) entry.getValue(),
                    stallId));
            } catch (JSONException | RuntimeException error) {
                if (failOnUnreadable) {
                    throw new IllegalStateException(
                        "Unreadable persisted order record " + entry.getKey(),
                        error);
                }
                Log.e(TAG, "Ignoring unreadable order record " + entry.getKey(), error);
            }
        }
        // Sorted by sequence, then by event id, so equal sequences still produce a stable order.
        Collections.sort(records, new Comparator<EventRecord>() {
            @Override
            public int compare(EventRecord first, EventRecord second) {
                int sequenceOrder = Long.compare(first.sequence(), second.sequence());
                if (sequenceOrder != 0) {
                    return sequenceOrder;
                }
                return first.eventId().compareTo(second.eventId());
            }
        });
        // Strict callers also refuse two stored events sharing one sequence, which ingestEvents
        // relies on for its sequence-to-id map.
        if (failOnUnreadable) {
            for (int index = 1; index < records.size(); index++) {
                EventRecord previous = records.get(index - 1);
                EventRecord current = records.get(index);
                if (previous.sequence() == current.sequence()
                    && !previous.eventId().equals(current.eventId())) {
                    throw new IllegalStateException(
                        "Persisted order sequence " + current.sequence()
                            + " belongs to multiple events");
                }
            }
        }
        return records;
    }

    /**
     * Wraps JSON and runtime errors in IllegalStateException so single-record reads fail loudly
     * with the key named.
     */
    private EventRecord parseRecordStrict(String key, String persisted, String stallId) {
        try {
            return parseRecord(key, persisted, stallId);
        } catch (JSONException | RuntimeException error) {
            throw new IllegalStateException("Unreadable persisted order record " + key, error);
        }
    }

    private EventRecord parseRecord(
        String key,
        String persisted,
        String stallId
    ) throws JSONException {
        EventRecord record = parseRecordValue(persisted);
        // The key must be the one this record would be written under, which catches records copied
        // or renamed to another key.
        if (!recordKey(stallId, record.eventId()).equals(key)) {
            throw new JSONException("Order event id does not match its preference key");
        }
        // The order's stall must match the namespace it was read from.
        if (!stallId.equals(record.order().stallId)) {
            throw new JSONException("Order event stall does not match its preference namespace");
        }
        return record;
    }

    private EventRecord parseRecordValue(String persisted) throws JSONException {
        // Missing or malformed event data throws JSONException through getJSONObject or the event
        // parser.
        JSONObject object = new JSONObject(persisted);
        OrderModels.OrderEvent event = OrderModels.parseOrderEvent(
            object.getJSONObject("event"));
        boolean orderChitSuccess = object.optBoolean("orderChitSuccess", false);
        boolean receiptSuccess = object.optBoolean("receiptSuccess", false);
        boolean deliverySuccess = object.optBoolean("deliverySuccess", false);
        boolean decisionPublished = object.optBoolean("decisionPublished", false);
        boolean decisionAccepted = object.optBoolean("decisionAccepted", false);
        boolean manualPending = object.optBoolean("manualPending", false);
        long createdAt = object.optLong("createdAtEpochMs", 0L);
        // A record without an update time takes its creation time; the constructor keeps it at or
        // above that anyway.
        long updatedAt = object.optLong("updatedAtEpochMs", createdAt);
        // Older records without these fields derive them from the published decision.
        boolean manualRequiredDefault =
            event.order.requiresDecision || manualPending || decisionPublished;
        boolean decisionCompleted =
            object.has("decisionCompleted")
                ? object.optBoolean("decisionCompleted", false)
                : decisionPublished && !manualPending;
        // Missing intent fields fall back to the published ones, and the intent reason to
        // decisionReason, so a record that only stored a published decision reads as having a
        // matching intent.
        return new EventRecord(
            event,
            object.optBoolean("announced", false),
            object.optInt("announcementAttempts", 0),
            object.optLong("nextAnnouncementAttemptAtEpochMs", 0L),
            object.optBoolean("orderChitAttempted", false),
            orderChitSuccess,
            object.optBoolean("receiptAttempted", false),
            receiptSuccess,
            object.optBoolean("deliveryAttempted", false),
            deliverySuccess,
            object.optBoolean("manualRequired", manualRequiredDefault),
            manualPending,
            object.optBoolean("acked", false),
            object.optBoolean("decisionIntentRecorded", decisionPublished),
            object.optBoolean("decisionIntentAccepted", decisionAccepted),
            object.optString(
                "decisionIntentReason",
                object.optString("decisionReason", "")),
            object.optString("decisionRequestId", ""),
            object.optBoolean("decisionTerminalFailure", false),
            object.optInt("decisionTerminalStatusCode", 0),
            object.optString("decisionTerminalMessage", ""),
            decisionPublished,
            decisionAccepted,
            object.optString("decisionReason", ""),
            decisionCompleted,
            createdAt,
            updatedAt);
    }

    /**
     * Lenient read, so unreadable records are neither counted nor removed.
     */
    private int pruneCompletedLocked(String stallId) {
        ArrayList<EventRecord> completed = new ArrayList<>();
        for (EventRecord record : readOrderedRecordsLocked(stallId)) {
            if (record.isCompleted()) {
                completed.add(record);
            }
        }
        // Example: 130 completed records gives removeCount 2, removing the two with the lowest
        // sequences; unfinished records in between are untouched.
        int removeCount = completed.size() - MAX_COMPLETED_RECORDS_PER_STALL;
        if (removeCount <= 0) {
            return 0;
        }
        // All removals go into one commit.
        SharedPreferences.Editor editor = preferences.edit();
        for (int index = 0; index < removeCount; index++) {
            editor.remove(recordKey(stallId, completed.get(index).eventId()));
        }
        commitOrThrow(editor);
        return removeCount;
    }

    /**
     * Writes only the record; cursors are untouched.
     */
    private void persistRecord(String stallId, EventRecord record) {
        commitOrThrow(preferences.edit()
            .putString(recordKey(stallId, record.eventId()), serialize(record)));
    }

    /**
     * Only the active stall receives flat-layout data; reading or writing another stall never
     * pulls it in.
     */
    private void migrateLegacyInboxIfOwnedLocked(String stallId) {
        String owner = preferences.getString(ACTIVE_STALL_ID, "");
        if (stallId.equals(owner)) {
            migrateLegacyInboxLocked(stallId);
        }
    }

    private void migrateLegacyInboxLocked(String ownerStallId) {
        // Cheap exit when the flat layout holds nothing; the full scan below runs only when there
        // is data.
        if (!hasLegacyOrderDataLocked()) {
            return;
        }
        String normalizedOwner = requireStallId(ownerStallId);
        // Revalidate the owned namespace before reading the legacy watermark.
        readOrderedRecordsStrictLocked(normalizedOwner);
        SharedPreferences.Editor editor = preferences.edit();
        boolean changed = false;
        // The flat layout kept only an acknowledged cursor; it raises both per-stall cursors, so
        // sequences already acknowledged are not ingested again.
        long legacyCursor = getCursorLocked(LEGACY_LAST_ACKNOWLEDGED_CURSOR);
        long existingAcknowledged = getCursorLocked(lastAcknowledgedCursorKey(normalizedOwner));
        long existingIngested = getCursorLocked(lastIngestedCursorKey(normalizedOwner));
        // Example: flat cursor 40, stall acknowledged 35 and ingested 50 raises acknowledged to 40
        // and leaves ingested at 50.
        if (legacyCursor > existingAcknowledged) {
            editor.putLong(lastAcknowledgedCursorKey(normalizedOwner), legacyCursor);
            changed = true;
        }
        if (legacyCursor > existingIngested) {
            editor.putLong(lastIngestedCursorKey(normalizedOwner), legacyCursor);
            changed = true;
        }
        if (preferences.contains(LEGACY_LAST_ACKNOWLEDGED_CURSOR)) {
            editor.remove(LEGACY_LAST_ACKNOWLEDGED_CURSOR);
            changed = true;
        }
        // Non-string values under the prefix are skipped and stay in place, so
        // hasLegacyOrderDataLocked keeps reporting flat-layout data and each later call repeats
        // this scan.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(LEGACY_RECORD_PREFIX) || !(entry.getValue() instanceof String)) {
                continue;
            }
            try {
                EventRecord legacy = parseRecordValue((String) entry.getValue());
                // A flat record must sit under event.<its own event id> and name the owning stall;
                // otherwise it is logged and left for a later owner.
                if (!key.equals(LEGACY_RECORD_PREFIX + legacy.eventId())) {
                    throw new JSONException("Legacy event id does not match its preference key");
                }
                if (!normalizedOwner.equals(legacy.order().stallId)) {
                    throw new JSONException("Legacy event belongs to a different stall");
                }
                String targetKey = recordKey(normalizedOwner, legacy.eventId());
                // A namespaced record already present wins; the flat copy is dropped without
                // overwriting it.
                if (!preferences.contains(targetKey)) {
                    editor.putString(targetKey, serialize(legacy));
                }
                // Removed in the same editor as the copy, so the move commits as one step.
                editor.remove(key);
                changed = true;
            } catch (JSONException | RuntimeException error) {
                // The legacy key stays in place; stall readers ignore it.
                Log.e(TAG, "Could not migrate legacy order record " + key, error);
            }
        }
        // A single commit covers cursors, copies and removals; with nothing to do no commit runs
        // and nothing is logged.
        if (changed) {
            commitOrThrow(editor);
            Log.i(TAG, "Migrated legacy order inbox for stall=" + normalizedOwner);
        }
    }

    /**
     * True if the flat cursor exists or any key starts with event.; namespaced keys start with
     * stall. and never match.
     */
    private boolean hasLegacyOrderDataLocked() {
        if (preferences.contains(LEGACY_LAST_ACKNOWLEDGED_CURSOR)) {
            return true;
        }
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(LEGACY_RECORD_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing keys read as 0 and negative stored values are treated as 0.
     */
    private long getCursorLocked(String key) {
        return Math.max(0L, preferences.getLong(key, 0L));
    }

    /**
     * Migrates flat-layout data into the active stall each time it is resolved, so the
     * single-argument overloads see moved records.
     */
    private String requireActiveStall() {
        synchronized (STORE_LOCK) {
            String active = preferences.getString(ACTIVE_STALL_ID, "");
            if (active.isEmpty()) {
                throw new IllegalStateException("An active stall is required");
            }
            migrateLegacyInboxLocked(active);
            return active;
        }
    }

    /**
     * Fresh records start unannounced, unprinted, unacknowledged and without decision state; only
     * manualRequired comes from the caller.
     */
    private static EventRecord newRecord(
        OrderModels.OrderEvent event,
        boolean manualRequired,
        long now
    ) {
        return new EventRecord(
            event,
            false,
            0,
            0L,
            false,
            false,
            false,
            false,
            false,
            false,
            manualRequired,
            false,
            false,
            false,
            false,
            "",
            "",
            false,
            0,
            "",
            false,
            false,
            "",
            false,
            now,
            now);
    }

    /**
     * Only the stored snapshot is kept, so a re-delivered event with any changed field is refused
     * rather than silently ignored.
     */
    private static void validateImmutableEventSnapshot(
        EventRecord previous,
        OrderModels.OrderEvent next
    ) {
        requireUnchanged(
            previous.eventId().equals(next.eventId),
            next.eventId,
            "event id");
        // Sequence changes get their own message naming both values, e.g. "eventId e1 changed
        // sequence from 7 to 9".
        if (previous.sequence() != next.sequence) {
            throw new IllegalArgumentException(
                "eventId " + next.eventId + " changed sequence from "
                    + previous.sequence() + " to " + next.sequence);
        }
        requireUnchanged(previous.event.type.equals(next.type), next.eventId, "event type");

        OrderModels.PaidOrder first = previous.order();
        OrderModels.PaidOrder second = next.order;
        // These fields are compared with equals, so they must be non-null on both sides; the
        // nullable text fields use nullableTextEquals instead.
        requireUnchanged(first.id.equals(second.id), next.eventId, "order id");
        requireUnchanged(
            first.displayNumber.equals(second.displayNumber),
            next.eventId,
            "display number");
        requireUnchanged(
            first.stallId.equals(second.stallId),
            next.eventId,
            "stall id");
        requireUnchanged(
            first.stallName.equals(second.stallName),
            next.eventId,
            "stall name");
        requireUnchanged(
            first.customerName.equals(second.customerName),
            next.eventId,
            "customer name");
        requireUnchanged(first.status.equals(second.status), next.eventId, "order status");
        requireUnchanged(
            first.requiresDecision == second.requiresDecision,
            next.eventId,
            "decision requirement");
        requireUnchanged(
            first.fulfilmentType.equals(second.fulfilmentType),
            next.eventId,
            "fulfilment type");
        requireUnchanged(
            first.paymentStatus.equals(second.paymentStatus),
            next.eventId,
            "payment status");
        requireUnchanged(
            first.createdAt.equals(second.createdAt),
            next.eventId,
            "creation time");
        requireUnchanged(
            nullableTextEquals(first.collectionAt, second.collectionAt),
            next.eventId,
            "collection time");
        // Totals are compared by compareTo, so two values compare as unchanged whenever compareTo
        // reports them equal, even if equals would not.
        requireUnchanged(
            first.total.compareTo(second.total) == 0,
            next.eventId,
            "order total");
        requireUnchanged(
            first.cutleryRequested == second.cutleryRequested,
            next.eventId,
            "cutlery request");
        requireUnchanged(
            nullableTextEquals(first.orderNote, second.orderNote),
            next.eventId,
            "order note");
        requireUnchanged(
            nullableTextEquals(first.deliveryAddress, second.deliveryAddress),
            next.eventId,
            "delivery address");
        requireUnchanged(
            nullableTextEquals(first.decisionExpiresAt, second.decisionExpiresAt),
            next.eventId,
            "decision expiry");
        // The count is checked first, so indexing second.items in the loop stays in range.
        requireUnchanged(
            first.items.size() == second.items.size(),
            next.eventId,
            "item count");
        // Items are compared by position, so the same items in a different order count as a
        // change.
        for (int index = 0; index < first.items.size(); index++) {
            OrderModels.OrderItem before = first.items.get(index);
            OrderModels.OrderItem after = second.items.get(index);
            String itemPath = "item[" + index + "] ";
            requireUnchanged(
                before.menuItemId.equals(after.menuItemId),
                next.eventId,
                itemPath + "menu item id");
            requireUnchanged(before.name.equals(after.name), next.eventId, itemPath + "name");
            requireUnchanged(
                before.quantity == after.quantity,
                next.eventId,
                itemPath + "quantity");
            requireUnchanged(
                before.unitPrice.compareTo(after.unitPrice) == 0,
                next.eventId,
                itemPath + "unit price");
            requireUnchanged(
                before.options.equals(after.options),
                next.eventId,
                itemPath + "options");
            requireUnchanged(
                nullableTextEquals(before.itemNote, after.itemNote),
                next.eventId,
                itemPath + "note");
        }
    }

    /**
     * Names the event and field in the message, e.g. "eventId e1 changed immutable item[2]
     * quantity".
     */
    private static void requireUnchanged(
        boolean unchanged,
        String eventId,
        String field
    ) {
        if (!unchanged) {
            throw new IllegalArgumentException(
                "eventId " + eventId + " changed immutable " + field);
        }
    }

    /**
     * Two nulls are equal; null and any string, including an empty one, are not.
     */
    private static boolean nullableTextEquals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * JSONException is rethrown unchecked, so callers see the same exception type as other
     * persistence failures.
     */
    private static String serialize(EventRecord record) {
        try {
            return record.toJson().toString();
        } catch (JSONException error) {
            throw new IllegalStateException("Could not serialize paid-order event", error);
        }
    }

    /**
     * Copies before wrapping so the returned list cannot be changed by the store or by callers.
     */
    private static List<EventRecord> immutableRecords(List<EventRecord> records) {
        return Collections.unmodifiableList(new ArrayList<>(records));
    }

    /**
     * The trailing dot separates the encoded stall from the segment after it.
     */
    private static String stallPrefix(String stallId) {
        return STALL_PREFIX + encodedKeyPart(stallId) + ".";
    }

    private static String recordPrefix(String stallId) {
        return stallPrefix(stallId) + RECORD_SEGMENT;
    }

    /**
     * The event id is trimmed and checked before encoding, so ids differing only in surrounding
     * spaces map to the same key.
     */
    private static String recordKey(String stallId, String eventId) {
        return recordPrefix(stallId) + encodedKeyPart(requireEventId(eventId));
    }

    private static String lastIngestedCursorKey(String stallId) {
        return stallPrefix(stallId) + LAST_INGESTED_CURSOR_SUFFIX;
    }

    private static String lastAcknowledgedCursorKey(String stallId) {
        return stallPrefix(stallId) + LAST_ACKNOWLEDGED_CURSOR_SUFFIX;
    }

    /**
     * URL-safe alphabet without padding or line breaks, so the encoded part holds no dots,
     * slashes, plus signs, equals signs or newlines and cannot break the key layout.
     */
    private static String encodedKeyPart(String value) {
        return Base64.encodeToString(
            value.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String requireEventId(String eventId) {
        return requireNonBlank(eventId, "eventId");
    }

    /**
     * Trims the reason and refuses an empty result, so rejections always carry text.
     */
    private static String requireDecisionReason(String reason) {
        String normalized = normalizeDecisionReason(reason);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("rejection reason must be a non-blank string");
        }
        return normalized;
    }

    private static String normalizeDecisionReason(String reason) {
        return normalizeText(reason);
    }

    /**
     * Example: a 650-character message is trimmed and then cut to its first 500 characters; null
     * becomes "".
     */
    private static String normalizeDecisionErrorMessage(String message) {
        String normalized = normalizeText(message);
        return normalized.length() <= 500
            ? normalized
            : normalized.substring(0, 500);
    }

    /**
     * Null becomes ""; other values are trimmed, so blank input normalizes to "".
     */
    private static String normalizeText(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The label goes into the message, e.g. "stallId must be a non-blank string".
     */
    private static String requireNonBlank(String value, String label) {
        String normalized = normalizeText(value);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(label + " must be a non-blank string");
        }
        return normalized;
    }

    /**
     * Request id given to recorded intents that carry none, so every recorded intent has a
     * non-empty id.
     */
    private static String legacyDecisionRequestId(String eventId) {
        return "legacy-" + eventId;
    }

    private static String requireStallId(String stallId) {
        return requireNonBlank(stallId, "stallId");
    }

    /**
     * Only null is checked here; the event's order and stall are read later without further
     * checks.
     */
    private static void requireEvent(OrderModels.OrderEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event must not be null");
        }
    }

    /**
     * commit writes synchronously and reports failure by returning false; that is turned into an
     * exception so no caller continues as though the write were durable.
     */
    private static void commitOrThrow(SharedPreferences.Editor editor) {
        if (!editor.commit()) {
            throw new IllegalStateException("Could not durably persist the order inbox");
        }
    }
}
