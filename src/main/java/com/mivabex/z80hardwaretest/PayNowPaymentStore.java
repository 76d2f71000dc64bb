/*
 * Keeps a per-stall journal of PayNow payment events in SharedPreferences. Each transaction
 * reference is stored as one JSON record, and later event ids for the same transaction are added
 * to it as aliases. A payment is first spoken: dueVoiceRecords, recordVoiceAttempt,
 * markVoiceFailed and markVoiceSucceeded drive that step. After that, each alias is acknowledged
 * separately through dueAcknowledgements, recordAcknowledgementAttempt, markAcknowledgementFailed
 * and markAcknowledged, and these throw if voice has not yet succeeded. Every read and write holds
 * one process-wide lock. Each change rebuilds a Record through RecordBuilder, so the Record
 * constructor checks it again before it is committed. Completed records beyond a fixed count are
 * pruned, oldest update first.
 */
package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small SharedPreferences journal for paid PayNow events.
 *
 * Keys are namespaced by both stall id and {@code txnRefId}: one payment
 * transaction may resolve to one or more event ids over time, but those
 * aliases must never become individual, stateless speech jobs. Each logical
 * payment has one voice-control state and a small per-delivery
 * acknowledgement log. Payment records are never deleted while unresolved;
 * after insertion only the voice state, the delivery acknowledgement state
 * and the set of delivery aliases can change.
 */
public final class PayNowPaymentStore {

    /**
     * Immutable, validated form of one incoming event. Every text field is trimmed, length-checked
     * and scanned for control characters. Optional fields that arrive as null become empty
     * strings, so later code compares them with equals and no null checks.
     */
    public static final class PaymentEvent {
        public static final String TYPE = "payment_received";

        public final String id;
        public final String txnRefId;
        public final long amountMinor;
        public final String currency;
        public final String paymentReference;
        public final String customerReference;
        public final String receivedAt;
        public final String payloadStallId;

        public PaymentEvent(
                String id,
                String txnRefId,
                long amountMinor,
                String currency,
                String paymentReference,
                String customerReference,
                String receivedAt,
                String payloadStallId) {
            // The id is trimmed, so " evt-1 " is stored and later matched as "evt-1".
            this.id = requireSafeText(id, "event id", MAX_IDENTIFIER_LENGTH);
            this.txnRefId = requireSafeText(
                    txnRefId, "transaction reference id",
                    MAX_IDENTIFIER_LENGTH);
            PayNowAmountPhrases.validateAmount(amountMinor);
            this.amountMinor = amountMinor;
            // The length limit of 3 applies to the trimmed text before upper-casing, so "sgd"
            // becomes "SGD" and is accepted, while "SGDX" fails as too long before the currency
            // check runs.
            String normalizedCurrency = requireSafeText(
                    currency, "currency", 3).toUpperCase(Locale.ROOT);
            if (!"SGD".equals(normalizedCurrency)) {
                throw new IllegalArgumentException(
                        "Only SGD PayNow payments are supported");
            }
            this.currency = normalizedCurrency;
            this.paymentReference = requireSafeText(
                    paymentReference, "payment reference",
                    MAX_IDENTIFIER_LENGTH);
            this.customerReference = optionalSafeText(
                    customerReference, "customer reference",
                    MAX_IDENTIFIER_LENGTH);
            String normalizedReceivedAt = requireSafeText(
                    receivedAt, "received timestamp",
                    MAX_TIMESTAMP_LENGTH);
            // The pattern requires a zone suffix, either Z or ±hh:mm, and allows one to nine
            // fractional-second digits. A local time with no offset is rejected here.
            if (!ISO_8601_TIMESTAMP.matcher(normalizedReceivedAt).matches()) {
                throw new IllegalArgumentException(
                        "received timestamp must be an ISO-8601 timestamp with an offset");
            }
            this.receivedAt = normalizedReceivedAt;
            // An empty payloadStallId means the event names no stall. Both Record and
            // requireEventForStall then accept it for any stall.
            this.payloadStallId = optionalSafeText(
                    payloadStallId, "payload stall id", MAX_IDENTIFIER_LENGTH);
        }

        /**
         * The type constant is written so that fromJson can reject anything else. The optional
         * fields are written as empty strings, never as JSON null, because the constructor has
         * already normalized them.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("type", TYPE)
                    .put("txnRefId", txnRefId)
                    .put("amountMinor", amountMinor)
                    .put("currency", currency)
                    .put("paymentReference", paymentReference)
                    .put("customerReference", customerReference)
                    .put("receivedAt", receivedAt)
                    .put("payloadStallId", payloadStallId);
        }

        /**
         * Parsing goes back through the public constructor, so persisted data gets the same checks
         * as live input. getString and getLong throw when a required key is missing.
         */
        static PaymentEvent fromJson(JSONObject object) throws JSONException {
            String type = object.getString("type");
            if (!TYPE.equals(type)) {
                throw new JSONException("Unsupported PayNow event type: " + type);
            }
            return new PaymentEvent(
                    object.getString("id"),
                    object.getString("txnRefId"),
                    object.getLong("amountMinor"),
                    object.getString("currency"),
                    object.getString("paymentReference"),
                    nullableString(object, "customerReference"),
                    object.getString("receivedAt"),
                    nullableString(object, "payloadStallId"));
        }
    }

    /**
     * One event id that maps to the transaction. Each delivery has its own acknowledgement flag,
     * attempt count and next retry time.
     */
    public static final class Delivery {
        public final String eventId;
        public final boolean acknowledged;
        public final int attempts;
        public final long nextAttemptAtEpochMs;

        private Delivery(
                String eventId,
                boolean acknowledged,
                int attempts,
                long nextAttemptAtEpochMs) {
            this.eventId = requireSafeText(
                    eventId, "event id", MAX_IDENTIFIER_LENGTH);
            this.acknowledged = acknowledged;
            // A negative attempt count read from storage is clamped to 0, not rejected.
            this.attempts = Math.max(0, attempts);
            // An acknowledged delivery keeps no retry time, so recordsEqual treats two
            // acknowledged deliveries with different old schedules as the same.
            this.nextAttemptAtEpochMs = acknowledged
                    ? 0L : Math.max(0L, nextAttemptAtEpochMs);
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("eventId", eventId)
                    .put("acknowledged", acknowledged)
                    .put("attempts", attempts)
                    .put("nextAttemptAtEpochMs", nextAttemptAtEpochMs);
        }

        static Delivery fromJson(JSONObject object) throws JSONException {
            return new Delivery(
                    object.getString("eventId"),
                    object.getBoolean("acknowledged"),
                    object.getInt("attempts"),
                    object.getLong("nextAttemptAtEpochMs"));
        }
    }

    /**
     * One logical payment, keyed by stall and txnRefId. The constructor is the single place where
     * its invariants are enforced: a matching stall, at least one delivery, unique event ids, and
     * no acknowledgement before voice success. Builders, parsing and ingest all create records
     * through it.
     */
    public static final class Record {
        public final String stallId;
        public final PaymentEvent event;
        public final boolean voiceSucceeded;
        public final int voiceAttempts;
        public final long nextVoiceAttemptAtEpochMs;
        public final List<Delivery> deliveries;
        public final boolean acknowledged;
        public final long createdAtEpochMs;
        public final long updatedAtEpochMs;

        private Record(
                String stallId,
                PaymentEvent event,
                boolean voiceSucceeded,
                int voiceAttempts,
                long nextVoiceAttemptAtEpochMs,
                List<Delivery> deliveries,
                long createdAtEpochMs,
                long updatedAtEpochMs) {
            this.stallId = requireStallId(stallId);
            if (event == null) {
                throw new IllegalArgumentException("payment event must not be null");
            }
            if (!event.payloadStallId.isEmpty()
                    && !this.stallId.equals(event.payloadStallId)) {
                throw new IllegalArgumentException(
                        "Payment event belongs to a different stall");
            }
            this.event = event;
            this.voiceSucceeded = voiceSucceeded;
            this.voiceAttempts = Math.max(0, voiceAttempts);
            // Once voice has succeeded, any stored retry time is dropped and becomes 0.
            this.nextVoiceAttemptAtEpochMs = voiceSucceeded
                    ? 0L : Math.max(0L, nextVoiceAttemptAtEpochMs);
            if (deliveries == null || deliveries.isEmpty()) {
                throw new IllegalArgumentException(
                        "At least one payment delivery is required");
            }
            ArrayList<Delivery> deliveryCopy =
                    new ArrayList<Delivery>(deliveries.size());
            HashMap<String, Boolean> eventIds =
                    new HashMap<String, Boolean>();
            // The record-level flag starts from voiceSucceeded and is ANDed with each delivery. It
            // is true only when speech has succeeded and every alias is acknowledged, so adding
            // one new alias turns it back to false.
            boolean allAcknowledged = voiceSucceeded;
            for (Delivery delivery : deliveries) {
                // HashMap.put returns the earlier value when a key repeats, so the second delivery
                // carrying an id already seen throws. The null test comes first, so a null entry
                // fails before its eventId is read.
                if (delivery == null || eventIds.put(delivery.eventId, true) != null) {
                    throw new IllegalArgumentException(
                            "Payment deliveries must contain unique non-null event IDs");
                }
                // Before speech succeeds, every delivery is rebuilt as unacknowledged while its
                // attempts and retry time are kept. For example, a stored delivery with
                // acknowledged=true under voiceSucceeded=false loads with acknowledged=false.
                Delivery normalized = voiceSucceeded
                        ? delivery
                        : new Delivery(
                                delivery.eventId,
                                false,
                                delivery.attempts,
                                delivery.nextAttemptAtEpochMs);
                deliveryCopy.add(normalized);
                allAcknowledged &= normalized.acknowledged;
            }
            this.deliveries = Collections.unmodifiableList(deliveryCopy);
            this.acknowledged = allAcknowledged;
            // Timestamps are clamped so that updatedAt is never below createdAt. Created 5000 with
            // updated 4000 gives updated 5000.
            this.createdAtEpochMs = Math.max(0L, createdAtEpochMs);
            this.updatedAtEpochMs =
                    Math.max(this.createdAtEpochMs, updatedAtEpochMs);
        }

        /**
         * A retry time of 0 makes the record due for any non-negative now, and that is the state
         * right after ingest or recordVoiceAttempt.
         */
        public boolean isVoiceDue(long nowEpochMs) {
            return !voiceSucceeded && nowEpochMs >= nextVoiceAttemptAtEpochMs;
        }

        /**
         * The argument is trimmed before the exact comparison. The stored ids are already trimmed
         * by the Delivery constructor, so " e1" finds "e1".
         */
        public Delivery findDelivery(String eventId) {
            if (eventId == null) {
                return null;
            }
            for (Delivery delivery : deliveries) {
                if (delivery.eventId.equals(eventId.trim())) {
                    return delivery;
                }
            }
            return null;
        }

        public boolean isCompleted() {
            return voiceSucceeded && acknowledged;
        }

        /**
         * Deliveries are written in list order, so index 0 stays the event that created the record
         * across saves and loads. parseRecordStrict rejects any schemaVersion other than the one
         * written here.
         */
        JSONObject toJson() throws JSONException {
            JSONArray serializedDeliveries = new JSONArray();
            for (Delivery delivery : deliveries) {
                serializedDeliveries.put(delivery.toJson());
            }
            return new JSONObject()
                    .put("schemaVersion", RECORD_SCHEMA_VERSION)
                    .put("stallId", stallId)
                    .put("event", event.toJson())
                    .put("voiceSucceeded", voiceSucceeded)
                    .put("voiceAttempts", voiceAttempts)
                    .put("nextVoiceAttemptAtEpochMs", nextVoiceAttemptAtEpochMs)
                    .put("deliveries", serializedDeliveries)
                    .put("createdAtEpochMs", createdAtEpochMs)
                    .put("updatedAtEpochMs", updatedAtEpochMs);
        }
    }

    /**
     * inserted is true only when a new transaction record was created. deliveryInserted is also
     * true when a new alias was appended to an existing record. Both are false when the event id
     * was already known, and then nothing is written.
     */
    public static final class IngestResult {
        public final Record record;
        public final boolean inserted;
        public final boolean deliveryInserted;

        private IngestResult(
                Record record, boolean inserted, boolean deliveryInserted) {
            this.record = record;
            this.inserted = inserted;
            this.deliveryInserted = deliveryInserted;
        }
    }

    /**
     * Snapshot of one unacknowledged delivery and the record it was found in, as read when
     * dueAcknowledgements ran. It does not follow later changes.
     */
    public static final class PendingAcknowledgement {
        public final Record record;
        public final String eventId;
        public final int attempts;

        private PendingAcknowledgement(Record record, Delivery delivery) {
            this.record = record;
            this.eventId = delivery.eventId;
            this.attempts = delivery.attempts;
        }
    }

    private interface RecordFilter {
        boolean include(Record record);
    }

    private interface Mutation {
        void apply(RecordBuilder builder);
    }

    private interface DeliveryMutation {
        void apply(RecordBuilder builder, int index, Delivery previous);
    }

    /**
     * Mutable working copy of a Record. Stall, event and creation time are final, so a mutation
     * cannot change the record's identity or key. The deliveries are copied into a new list, so
     * edits never touch the source record's unmodifiable list. build() sends everything back
     * through the Record constructor.
     */
    private static final class RecordBuilder {
        final String stallId;
        final PaymentEvent event;
        boolean voiceSucceeded;
        int voiceAttempts;
        long nextVoiceAttemptAtEpochMs;
        final ArrayList<Delivery> deliveries;
        final long createdAtEpochMs;

        RecordBuilder(Record record) {
            stallId = record.stallId;
            event = record.event;
            voiceSucceeded = record.voiceSucceeded;
            voiceAttempts = record.voiceAttempts;
            nextVoiceAttemptAtEpochMs = record.nextVoiceAttemptAtEpochMs;
            deliveries = new ArrayList<Delivery>(record.deliveries);
            createdAtEpochMs = record.createdAtEpochMs;
        }

        Record build(long updatedAtEpochMs) {
            return new Record(
                    stallId,
                    event,
                    voiceSucceeded,
                    voiceAttempts,
                    nextVoiceAttemptAtEpochMs,
                    deliveries,
                    createdAtEpochMs,
                    updatedAtEpochMs);
        }
    }

    /**
     * The exponent is completedAttempts - 1, clamped to 0..5, and the delay is 3000 ms shifted
     * left by it, capped at 60000. For 0 or 1 attempts the delay is 3000 ms, 2 gives 6000, 3 gives
     * 12000 and 5 gives 48000. For 6 or more, 3000 << 5 = 96000, which is capped to 60000.
     */
    public static long retryDelayMillis(int completedAttempts) {
        int exponent = Math.max(0, Math.min(5, completedAttempts - 1));
        return Math.min(60_000L, 3_000L << exponent);
    }

    private static final String TAG = "Z80PayNowJournal";

    private static final String PREFS = "z80_paynow_payment_journal";

    /**
     * This key does not begin with STALL_PREFIX, so readOrderedRecordsLocked never mistakes it for
     * a payment record.
     */
    private static final String ACTIVE_STALL_ID = "active_stall_id";
    private static final String STALL_PREFIX = "stall.";
    /**
     * A record key is STALL_PREFIX + encodeKey(stallId) + RECORD_SEGMENT + encodeKey(txnRefId).
     * URL-safe Base64 never produces '.', so one stall's prefix can never be the start of another
     * stall's keys.
     */
    private static final String RECORD_SEGMENT = ".payment.";
    private static final int RECORD_SCHEMA_VERSION = 1;
    /**
     * The cap counts every record of a stall, whether resolved or not. Only the completed records
     * are ever pruned, and pruning keeps at most MAX_COMPLETED_RECORDS_PER_STALL of them.
     */
    private static final int MAX_RECORDS_PER_STALL = 256;
    private static final int MAX_COMPLETED_RECORDS_PER_STALL = 128;
    private static final int MAX_DELIVERIES_PER_TRANSACTION = 32;
    private static final int MAX_IDENTIFIER_LENGTH = 128;
    /**
     * Lookups by txnRefId use this limit, while PaymentEvent uses MAX_IDENTIFIER_LENGTH. Both are
     * 128, so any txnRefId that was stored can also be looked up.
     */
    private static final int MAX_REFERENCE_LENGTH = 128;
    private static final int MAX_TIMESTAMP_LENGTH = 64;
    private static final Pattern ISO_8601_TIMESTAMP = Pattern.compile(
            "^[0-9]{4}-(0[1-9]|1[0-2])-([0-2][0-9]|3[01])"
                    + "T([01][0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]"
                    + "(\\.[0-9]{1,9})?(Z|[+-]([01][0-9]|2[0-3]):[0-5][0-9])$");

    /**
     * The lock is static, so every store instance in the process serializes on it, whatever its
     * environment. Java monitors are reentrant, and mutate and mutateDelivery rely on this when
     * they call the public getters, which lock again.
     */
    private static final Object STORE_LOCK = new Object();

    /**
     * The preferences are chosen once, at construction, from the environment. A later change of
     * environment does not move an existing instance to other storage.
     */
    private final SharedPreferences preferences;

    public PayNowPaymentStore(Context context) {
        this(context, activeEnvironment(context));
    }

    public PayNowPaymentStore(
            Context context,
            HawkerEnvironmentStore.Environment environment) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // The application context is used when one is available, and the given context is used
        // when getApplicationContext returns null.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        preferences = EnvironmentScopedPreferences.open(
                applicationContext, PREFS, environment);
    }

    private static HawkerEnvironmentStore.Environment activeEnvironment(
            Context context) {
        return new HawkerEnvironmentStore(context).getEnvironment();
    }

    /**
     * Returns false without writing when the stall is already active. Otherwise it commits the new
     * id synchronously and returns true. Records are never touched, and each stall keeps its own
     * keys.
     */
    public boolean activateStall(String stallId) {
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            String activeStallId =
                    preferences.getString(ACTIVE_STALL_ID, "");
            if (normalizedStallId.equals(activeStallId)) {
                return false;
            }
            commitOrThrow(preferences.edit().putString(
                    ACTIVE_STALL_ID, normalizedStallId));
            return true;
        }
    }

    public String getActiveStallId() {
        synchronized (STORE_LOCK) {
            return preferences.getString(ACTIVE_STALL_ID, "");
        }
    }

    /**
     * Uses the active stall and throws IllegalStateException when no stall has been activated.
     */
    public IngestResult ingest(PaymentEvent event) {
        return ingest(requireActiveStall(), event);
    }

    public IngestResult ingest(String stallId, PaymentEvent event) {
        String normalizedStallId = requireStallId(stallId);
        // The stall check runs before the lock is taken, so an event for another stall fails
        // without reading the journal.
        requireEventForStall(normalizedStallId, event);
        synchronized (STORE_LOCK) {
            // Every record of the stall is parsed here, so a single corrupt entry makes ingest
            // throw IllegalStateException.
            ArrayList<Record> records = readOrderedRecordsLocked(normalizedStallId);
            Record existing = null;
            // Within a stall, an event id may belong to only one txnRefId. The scan also picks out
            // the record for this txnRefId, if there is one.
            for (Record record : records) {
                if (record.findDelivery(event.id) != null
                        && !record.event.txnRefId.equals(event.txnRefId)) {
                    throw new IllegalStateException(
                            "PayNow event ID is already bound to another transaction");
                }
                if (record.event.txnRefId.equals(event.txnRefId)) {
                    existing = record;
                }
            }

            if (existing != null) {
                // A repeated txnRefId must carry the same amount, references, timestamp and stall.
                // The event id itself is free to differ, and that is what makes it an alias.
                validateImmutableDuplicate(existing.event, event);
                if (existing.findDelivery(event.id) != null) {
                    return new IngestResult(existing, false, false);
                }

                RecordBuilder builder = new RecordBuilder(existing);
                // An acknowledged alias can exist only after voice success, because the Record
                // constructor clears acknowledgements before then. A full list on a payment that
                // has not been spoken therefore always throws. For example, with 32 deliveries
                // whose first acknowledged alias is at index 5, index 5 is removed and the new id
                // is appended, so the size stays 32.
                if (builder.deliveries.size() >= MAX_DELIVERIES_PER_TRANSACTION) {
                    int removableIndex = -1;
                    // The first delivery is the creating event. Only an
                    // acknowledged alias may be removed; preserve all pending
                    // unique IDs and the original journal key.
                    for (int index = 1; index < builder.deliveries.size(); index++) {
                        if (builder.deliveries.get(index).acknowledged) {
                            removableIndex = index;
                            break;
                        }
                    }
                    if (removableIndex < 0) {
                        throw new IllegalStateException(
                                "PayNow transaction has too many unresolved delivery IDs");
                    }
                    builder.deliveries.remove(removableIndex);
                }
                // The new alias starts unacknowledged, with 0 attempts, and is due at once. Voice
                // state is not changed, so the payment is not spoken again. If voice already
                // succeeded, the alias appears in dueAcknowledgements, and a completed record
                // becomes incomplete.
                builder.deliveries.add(new Delivery(event.id, false, 0, 0L));
                Record updated = builder.build(System.currentTimeMillis());
                persistRecordLocked(updated);
                Log.i(TAG, "PAYNOW_JOURNAL_DELIVERY_ALIAS event="
                        + event.id + " txnRefId=" + event.txnRefId);
                return new IngestResult(updated, false, true);
            }

            // Pruning removes keys from storage but not from the in-memory list, so the list is
            // read again before the cap is checked.
            pruneCompletedLocked(normalizedStallId, records);
            records = readOrderedRecordsLocked(normalizedStallId);
            // The cap counts unresolved and completed records together. Pruning keeps at most 128
            // completed records and removes only completed ones.
            if (records.size() >= MAX_RECORDS_PER_STALL) {
                throw new IllegalStateException(
                        "PayNow journal is full; unresolved payments must be reconciled");
            }

            // createdAt and updatedAt start equal. createdAt never changes afterwards and is the
            // primary sort key of orderedRecords.
            long now = System.currentTimeMillis();
            Record inserted = new Record(
                    normalizedStallId,
                    event,
                    false,
                    0,
                    0L,
                    Collections.singletonList(
                            new Delivery(event.id, false, 0, 0L)),
                    now,
                    now);
            persistRecordLocked(inserted);
            Log.i(TAG, "PAYNOW_JOURNAL_INGEST event=" + event.id
                    + " txnRefId=" + event.txnRefId
                    + " amountMinor=" + event.amountMinor);
            return new IngestResult(inserted, true, true);
        }
    }

    /**
     * Reads the single key for this transaction directly, with no scan. Returns null when the key
     * is absent and throws IllegalStateException when the stored JSON fails strict parsing.
     */
    public Record getByTxnRefId(String stallId, String txnRefId) {
        String normalizedStallId = requireStallId(stallId);
        String normalizedTxnRefId = requireSafeText(
                txnRefId, "transaction reference id",
                MAX_REFERENCE_LENGTH);
        synchronized (STORE_LOCK) {
            String key = recordKey(normalizedStallId, normalizedTxnRefId);
            String persisted = preferences.getString(key, null);
            return persisted == null
                    ? null
                    : parseRecordStrict(key, persisted, normalizedStallId);
        }
    }

    /**
     * Scans and parses every record of the stall, in creation order, until one has a delivery with
     * this id. Because ingest keeps event ids unique per stall, at most one record can match.
     */
    public Record getByEventId(String stallId, String eventId) {
        String normalizedStallId = requireStallId(stallId);
        String normalizedEventId = requireSafeText(
                eventId, "event id", MAX_IDENTIFIER_LENGTH);
        synchronized (STORE_LOCK) {
            for (Record record : readOrderedRecordsLocked(normalizedStallId)) {
                if (record.findDelivery(normalizedEventId) != null) {
                    return record;
                }
            }
            return null;
        }
    }

    /**
     * Record order is createdAtEpochMs ascending, with ties broken by the creating event's id.
     */
    public List<Record> orderedRecords() {
        return orderedRecords(requireActiveStall());
    }

    public List<Record> orderedRecords(String stallId) {
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            return immutableCopy(readOrderedRecordsLocked(normalizedStallId));
        }
    }

    /**
     * A record is returned when voice has not succeeded and now has reached its retry time. A
     * record with retry time 0 is returned for any non-negative now.
     */
    public List<Record> dueVoiceRecords(String stallId, long nowEpochMs) {
        if (nowEpochMs < 0) {
            throw new IllegalArgumentException(
                    "nowEpochMs must not be negative");
        }
        return filteredRecords(stallId, record -> record.isVoiceDue(nowEpochMs));
    }

    /**
     * Counts an attempt and sets the retry time back to 0, so the record stays due until
     * markVoiceFailed sets a later time or markVoiceSucceeded clears it. Returns false when the
     * record is missing or voice has already succeeded.
     */
    public boolean recordVoiceAttempt(String stallId, String txnRefId) {
        return mutate(stallId, txnRefId, builder -> {
            if (!builder.voiceSucceeded) {
                builder.voiceAttempts =
                        incrementBounded(builder.voiceAttempts);
                builder.nextVoiceAttemptAtEpochMs = 0L;
            }
        });
    }

    public boolean markVoiceSucceeded(String stallId, String txnRefId) {
        return mutate(stallId, txnRefId, builder -> {
            // No mutation in this store clears voiceSucceeded once it is set.
            builder.voiceSucceeded = true;
            builder.nextVoiceAttemptAtEpochMs = 0L;
        });
    }

    /**
     * Only the retry time changes; the attempt count is left to recordVoiceAttempt. Returns false
     * when voice has already succeeded or the time equals the stored one, because no write happens
     * then.
     */
    public boolean markVoiceFailed(
            String stallId, String txnRefId, long nextAttemptAtEpochMs) {
        if (nextAttemptAtEpochMs < 0) {
            throw new IllegalArgumentException(
                    "next voice attempt must not be negative");
        }
        return mutate(stallId, txnRefId, builder -> {
            if (!builder.voiceSucceeded) {
                builder.nextVoiceAttemptAtEpochMs = nextAttemptAtEpochMs;
            }
        });
    }

    /**
     * Records whose voice has not succeeded are skipped, so no alias is offered for
     * acknowledgement before the payment is spoken. Results follow record order and then delivery
     * order, starting with the creating event.
     */
    public List<PendingAcknowledgement> dueAcknowledgements(
            String stallId, long nowEpochMs) {
        if (nowEpochMs < 0) {
            throw new IllegalArgumentException(
                    "nowEpochMs must not be negative");
        }
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            ArrayList<PendingAcknowledgement> pending =
                    new ArrayList<PendingAcknowledgement>();
            for (Record record : readOrderedRecordsLocked(normalizedStallId)) {
                if (!record.voiceSucceeded) {
                    continue;
                }
                for (Delivery delivery : record.deliveries) {
                    if (!delivery.acknowledged
                            && nowEpochMs >= delivery.nextAttemptAtEpochMs) {
                        pending.add(new PendingAcknowledgement(record, delivery));
                    }
                }
            }
            return Collections.unmodifiableList(pending);
        }
    }

    /**
     * Throws IllegalStateException before speech succeeds, and nothing is written then. For a
     * pending delivery it adds one attempt and sets the retry time to 0, which keeps it due until
     * it is marked failed or acknowledged.
     */
    public boolean recordAcknowledgementAttempt(String stallId, String eventId) {
        return mutateDelivery(stallId, eventId, (builder, index, previous) -> {
            if (!builder.voiceSucceeded) {
                throw new IllegalStateException(
                        "Payment must be spoken before acknowledgement");
            }
            if (!previous.acknowledged) {
                builder.deliveries.set(index, new Delivery(
                        previous.eventId,
                        false,
                        incrementBounded(previous.attempts),
                        0L));
            }
        });
    }

    /**
     * Stores the retry time without touching the attempt count. An already acknowledged delivery
     * is left as it is, and the call returns false.
     */
    public boolean markAcknowledgementFailed(
            String stallId, String eventId, long nextAttemptAtEpochMs) {
        if (nextAttemptAtEpochMs < 0) {
            throw new IllegalArgumentException(
                    "next acknowledgement attempt must not be negative");
        }
        return mutateDelivery(stallId, eventId, (builder, index, previous) -> {
            if (!builder.voiceSucceeded) {
                throw new IllegalStateException(
                        "Payment must be spoken before acknowledgement");
            }
            if (!previous.acknowledged) {
                builder.deliveries.set(index,
                        new Delivery(previous.eventId, false, previous.attempts,
                                nextAttemptAtEpochMs));
            }
        });
    }

    /**
     * Pruning runs only when a delivery actually changed. It takes the lock again after
     * mutateDelivery has released it, and it reads the stall's records afresh.
     */
    public boolean markAcknowledged(String stallId, String eventId) {
        boolean changed = mutateDelivery(stallId, eventId, (builder, index, previous) -> {
            if (!builder.voiceSucceeded) {
                throw new IllegalStateException(
                        "Payment must be spoken before acknowledgement");
            }
            if (!previous.acknowledged) {
                builder.deliveries.set(index,
                        new Delivery(previous.eventId, true, previous.attempts, 0L));
            }
        });
        if (changed) {
            synchronized (STORE_LOCK) {
                String normalizedStallId = requireStallId(stallId);
                // This acknowledgement may complete the record. With 129 completed records, the
                // one whose updatedAt is oldest is removed, and that is never the record just
                // written unless every timestamp is equal.
                pruneCompletedLocked(
                        normalizedStallId,
                        readOrderedRecordsLocked(normalizedStallId));
            }
        }
        return changed;
    }

    private List<Record> filteredRecords(String stallId, RecordFilter filter) {
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            ArrayList<Record> matches = new ArrayList<Record>();
            for (Record record : readOrderedRecordsLocked(normalizedStallId)) {
                if (filter.include(record)) {
                    matches.add(record);
                }
            }
            return immutableCopy(matches);
        }
    }

    /**
     * Looks up by exact key, applies the mutation to a copy, and rebuilds it so every Record
     * invariant is checked again. recordsEqual ignores updatedAt, so a mutation that changes
     * nothing does not write and does not move the update time.
     */
    private boolean mutate(String stallId, String txnRefId, Mutation mutation) {
        String normalizedStallId = requireStallId(stallId);
        String normalizedTxnRefId = requireSafeText(
                txnRefId, "transaction reference id",
                MAX_REFERENCE_LENGTH);
        synchronized (STORE_LOCK) {
            Record previous = getByTxnRefId(normalizedStallId, normalizedTxnRefId);
            if (previous == null) {
                return false;
            }
            RecordBuilder builder = new RecordBuilder(previous);
            mutation.apply(builder);
            Record next = builder.build(System.currentTimeMillis());
            if (recordsEqual(previous, next)) {
                return false;
            }
            persistRecordLocked(next);
            return true;
        }
    }

    /**
     * Finds the owning record by event id and passes the mutation that delivery's index and its
     * old value. An IllegalStateException thrown by the mutation escapes before build, so nothing
     * is persisted.
     */
    private boolean mutateDelivery(
            String stallId, String eventId, DeliveryMutation mutation) {
        String normalizedStallId = requireStallId(stallId);
        String normalizedEventId = requireSafeText(
                eventId, "event id", MAX_IDENTIFIER_LENGTH);
        synchronized (STORE_LOCK) {
            Record previous = getByEventId(normalizedStallId, normalizedEventId);
            if (previous == null) {
                return false;
            }
            RecordBuilder builder = new RecordBuilder(previous);
            int deliveryIndex = -1;
            Delivery previousDelivery = null;
            // getByEventId matched this id under the same lock, so the loop is expected to find
            // it. The check below guards the index before it is used.
            for (int index = 0; index < builder.deliveries.size(); index++) {
                Delivery delivery = builder.deliveries.get(index);
                if (delivery.eventId.equals(normalizedEventId)) {
                    deliveryIndex = index;
                    previousDelivery = delivery;
                    break;
                }
            }
            if (deliveryIndex < 0 || previousDelivery == null) {
                throw new IllegalStateException(
                        "PayNow delivery lookup changed unexpectedly");
            }
            mutation.apply(builder, deliveryIndex, previousDelivery);
            Record next = builder.build(System.currentTimeMillis());
            if (recordsEqual(previous, next)) {
                return false;
            }
            persistRecordLocked(next);
            return true;
        }
    }

    /**
     * Reads all preferences and keeps the keys under this stall's prefix. Each value must be a
     * String and must pass strict parsing, or the whole read throws. A sort by createdAt with an
     * event-id tie-break gives a stable order for records created in the same millisecond.
     */
    private ArrayList<Record> readOrderedRecordsLocked(String stallId) {
        String prefix = recordPrefix(stallId);
        ArrayList<Record> records = new ArrayList<Record>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                continue;
            }
            Object value = entry.getValue();
            if (!(value instanceof String)) {
                throw new IllegalStateException(
                        "Invalid PayNow journal value for " + entry.getKey());
            }
            records.add(parseRecordStrict(
                    entry.getKey(), (String) value, stallId));
        }
        Collections.sort(records, (first, second) -> {
            int createdComparison =
                    Long.compare(first.createdAtEpochMs, second.createdAtEpochMs);
            if (createdComparison != 0) {
                return createdComparison;
            }
            return first.event.id.compareTo(second.event.id);
        });
        return records;
    }

    /**
     * Unresolved records are never candidates. When more than 128 are completed, the surplus with
     * the oldest updatedAt are removed in one commit. For example, 130 completed records lose the
     * 2 updated earliest.
     */
    private void pruneCompletedLocked(
            String stallId, List<Record> records) {
        ArrayList<Record> completed = new ArrayList<Record>();
        for (Record record : records) {
            if (record.isCompleted()) {
                completed.add(record);
            }
        }
        if (completed.size() <= MAX_COMPLETED_RECORDS_PER_STALL) {
            return;
        }
        Collections.sort(completed, (first, second) -> {
            int updateComparison =
                    Long.compare(first.updatedAtEpochMs, second.updatedAtEpochMs);
            if (updateComparison != 0) {
                return updateComparison;
            }
            return first.event.id.compareTo(second.event.id);
        });
        int removeCount = completed.size() - MAX_COMPLETED_RECORDS_PER_STALL;
        SharedPreferences.Editor editor = preferences.edit();
        for (int index = 0; index < removeCount; index++) {
            Record record = completed.get(index);
            editor.remove(recordKey(stallId, record.event.txnRefId));
        }
        commitOrThrow(editor);
    }

    /**
     * One key per transaction. Writing the key again overwrites the whole record, and
     * commitOrThrow makes the write synchronous and makes failure visible.
     */
    private void persistRecordLocked(Record record) {
        String key = recordKey(record.stallId, record.event.txnRefId);
        commitOrThrow(preferences.edit().putString(key, serialize(record)));
    }

    private static String serialize(Record record) {
        try {
            return record.toJson().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(
                    "Could not serialize PayNow journal record", e);
        }
    }

    /**
     * Accepts only schema version 1 and the expected stall. It rebuilds the event and deliveries
     * through their validating constructors and then checks that the key matches the one computed
     * from the stored txnRefId. Any JSON or validation failure is logged and raised as
     * IllegalStateException, so a bad record stops the operation instead of being skipped.
     */
    private static Record parseRecordStrict(
            String key, String persisted, String expectedStallId) {
        try {
            JSONObject object = new JSONObject(persisted);
            int schemaVersion = object.getInt("schemaVersion");
            if (schemaVersion != RECORD_SCHEMA_VERSION) {
                throw new JSONException(
                        "Unsupported record schema " + schemaVersion);
            }
            String storedStallId = object.getString("stallId");
            if (!expectedStallId.equals(storedStallId)) {
                throw new JSONException(
                        "Record belongs to a different stall");
            }
            PaymentEvent event =
                    PaymentEvent.fromJson(object.getJSONObject("event"));
            JSONArray deliveryArray = object.getJSONArray("deliveries");
            ArrayList<Delivery> deliveries =
                    new ArrayList<Delivery>(deliveryArray.length());
            for (int index = 0; index < deliveryArray.length(); index++) {
                Object value = deliveryArray.get(index);
                if (!(value instanceof JSONObject)) {
                    throw new JSONException(
                            "Payment delivery must be an object");
                }
                deliveries.add(Delivery.fromJson((JSONObject) value));
            }
            Record record = new Record(
                    storedStallId,
                    event,
                    object.getBoolean("voiceSucceeded"),
                    object.getInt("voiceAttempts"),
                    object.getLong("nextVoiceAttemptAtEpochMs"),
                    deliveries,
                    object.getLong("createdAtEpochMs"),
                    object.getLong("updatedAtEpochMs"));
            // This catches a record stored under another transaction's key. Without it,
            // getByTxnRefId could return the wrong payment.
            if (!key.equals(recordKey(expectedStallId, event.txnRefId))) {
                throw new JSONException(
                        "Record key does not match transaction reference");
            }
            return record;
        } catch (JSONException | IllegalArgumentException e) {
            Log.e(TAG, "PAYNOW_JOURNAL_CORRUPT key=" + key, e);
            throw new IllegalStateException(
                    "PayNow journal is corrupt at " + key, e);
        }
    }

    /**
     * Each field is compared on its own, and the first mismatch found is reported. HashMap
     * iteration order is unspecified, so when several fields differ, which one is named is not
     * fixed. Optional fields are never null, because the constructor returns an empty string for
     * null.
     */
    private static void validateImmutableDuplicate(
            PaymentEvent first, PaymentEvent duplicate) {
        Map<String, Boolean> fields = new HashMap<String, Boolean>();
        fields.put("amount", first.amountMinor == duplicate.amountMinor);
        fields.put("currency", first.currency.equals(duplicate.currency));
        fields.put("payment reference", first.paymentReference.equals(
                duplicate.paymentReference));
        fields.put("customer reference", first.customerReference.equals(
                duplicate.customerReference));
        fields.put("received timestamp", first.receivedAt.equals(
                duplicate.receivedAt));
        fields.put("stall", first.payloadStallId.equals(
                duplicate.payloadStallId));
        for (Map.Entry<String, Boolean> field : fields.entrySet()) {
            if (!field.getValue()) {
                throw new IllegalStateException(
                        "Duplicate txnRefId changed immutable "
                                + field.getKey());
            }
        }
    }

    /**
     * Compares only the fields a builder can change. Stall, event and createdAt are fixed, and
     * updatedAt is left out on purpose, so a no-op mutation counts as equal.
     */
    private static boolean recordsEqual(Record firstRecord, Record secondRecord) {
        if (firstRecord.voiceSucceeded != secondRecord.voiceSucceeded
                || firstRecord.voiceAttempts != secondRecord.voiceAttempts
                || firstRecord.nextVoiceAttemptAtEpochMs != secondRecord.nextVoiceAttemptAtEpochMs
                || firstRecord.deliveries.size() != secondRecord.deliveries.size()) {
            return false;
        }
        for (int index = 0; index < firstRecord.deliveries.size(); index++) {
            Delivery first = firstRecord.deliveries.get(index);
            Delivery second = secondRecord.deliveries.get(index);
            if (!first.eventId.equals(second.eventId)
                    || first.acknowledged != second.acknowledged
                    || first.attempts != second.attempts
                    || first.nextAttemptAtEpochMs != second.nextAttemptAtEpochMs) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same stall rule as the Record constructor, but before any lock or read.
     */
    private static void requireEventForStall(String stallId, PaymentEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("payment event must not be null");
        }
        if (!event.payloadStallId.isEmpty()
                && !stallId.equals(event.payloadStallId)) {
            throw new IllegalArgumentException(
                    "Payment event belongs to a different stall");
        }
    }

    /**
     * Saturates at Integer.MAX_VALUE instead of wrapping to a negative value, which the
     * constructors would otherwise clamp back to 0.
     */
    private static int incrementBounded(int value) {
        return value == Integer.MAX_VALUE ? value : value + 1;
    }

    /**
     * An absent key or JSON null gives null, which the PaymentEvent constructor turns into an
     * empty string. A value of any other type is rejected rather than converted.
     */
    private static String nullableString(JSONObject object, String key)
            throws JSONException {
        if (!object.has(key) || object.isNull(key)) {
            return null;
        }
        Object value = object.get(key);
        if (!(value instanceof String)) {
            throw new JSONException(key + " must be a string or null");
        }
        return (String) value;
    }

    private static String requireStallId(String stallId) {
        return requireSafeText(stallId, "stall id", MAX_IDENTIFIER_LENGTH);
    }

    private String requireActiveStall() {
        String stallId = getActiveStallId();
        if (stallId.isEmpty()) {
            throw new IllegalStateException("No active PayNow stall");
        }
        return stallId;
    }

    /**
     * Blank input, including null or "   ", trims to empty and is rejected. Any other text must
     * pass the length and control-character checks.
     */
    private static String requireSafeText(
            String value, String field, int maxLength) {
        String normalized = optionalSafeText(value, field, maxLength);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(
                    field + " must be a non-blank string");
        }
        return normalized;
    }

    /**
     * The value is trimmed before the length check, so surrounding whitespace does not count
     * toward the limit. Character.isISOControl rejects U+0000 to U+001F and U+007F to U+009F
     * anywhere in the string.
     */
    private static String optionalSafeText(
            String value, String field, int maxLength) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim();
        if (normalized.length() > maxLength) {
            throw new IllegalArgumentException(
                    field + " is too long");
        }
        for (int index = 0; index < normalized.length(); index++) {
            char character = normalized.charAt(index);
            if (Character.isISOControl(character)) {
                throw new IllegalArgumentException(
                        field + " contains a control character");
            }
        }
        return normalized;
    }

    private static String recordPrefix(String stallId) {
        return STALL_PREFIX + encodeKey(stallId) + RECORD_SEGMENT;
    }

    private static String recordKey(String stallId, String txnRefId) {
        return recordPrefix(stallId) + encodeKey(txnRefId);
    }

    /**
     * The id's UTF-8 bytes are encoded as URL-safe Base64 with no line breaks, so any identifier
     * becomes a key segment with no '.' or newline. Padding '=' is kept.
     */
    private static String encodeKey(String value) {
        return Base64.encodeToString(
                value.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE
                        | Base64.NO_WRAP);
    }

    /**
     * The copy is separate from the list being built, and the wrapper stops callers from changing
     * it.
     */
    private static List<Record> immutableCopy(List<Record> records) {
        return Collections.unmodifiableList(new ArrayList<Record>(records));
    }

    /**
     * commit writes synchronously and reports failure. Throwing turns a failed write into an
     * exception, so a caller never sees a success for data that was not stored.
     */
    private void commitOrThrow(SharedPreferences.Editor editor) {
        if (!editor.commit()) {
            throw new IllegalStateException(
                    "Could not commit PayNow payment journal");
        }
    }
}
