/*
 * Stores quote events per stall in environment-scoped SharedPreferences, one JSON record per event
 * plus a per-stall cursor of the highest ingested sequence. Events arrive through ingestEvents,
 * which validates a whole page and commits all of its records and the cursor in one write. The
 * record-changing methods then move a record from unanswered, to a saved response intent, to
 * published, expired or terminally failed. Every read-modify-write runs under one static lock and
 * ends in a synchronous commit, and changes that may complete a record are followed by pruning of
 * the oldest completed records.
 */
package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restart-safe persistence for per-stall quote-event streams.
 *
 * <p>Each event ID has its own preference key. Records store the immutable quote snapshot plus
 * local intent/delivery status; each stall also keeps its last ingested cursor. Mutating methods
 * use synchronous commits.</p>
 */
public final class QuoteInboxStore {
    private static final String PREFS = "z80_quote_inbox";
    private static final String ACTIVE_STALL_ID = "active_stall_id";
    /**
     * Record keys take the form "stall.<encoded stall>.event.<encoded event>". The cursor key
     * takes the form "stall.<encoded stall>.last_ingested_cursor".
     */
    private static final String STALL_PREFIX = "stall.";
    private static final String RECORD_SEGMENT = "event.";
    private static final String LAST_INGESTED_CURSOR_SUFFIX = "last_ingested_cursor";
    /**
     * Static, so every instance in the process, whatever its environment, serializes on this one
     * monitor, and each read-then-commit sequence finishes before another starts.
     */
    private static final Object STORE_LOCK = new Object();
    /**
     * Written into every record, and parseRecord rejects a record carrying any other value.
     */
    private static final int RECORD_SCHEMA_VERSION = 1;
    /**
     * Applies only to records that are published or expired. Pending records are never counted or
     * pruned.
     */
    private static final int MAX_COMPLETED_RECORDS_PER_STALL = 128;
    /**
     * Terminal messages are trimmed and then cut to this many characters before they are stored.
     */
    private static final int MAX_TERMINAL_MESSAGE_LENGTH = 500;

    /** True when a recorded, unpublished response was resolved as gone by a 404 or 409. */
    static boolean isResponseNoLongerActionableState(
            boolean priceIntentRecorded,
            boolean responsePublished,
            boolean expired,
            boolean terminalFailure,
            int terminalStatusCode
    ) {
        // All five conditions must hold. For example, a saved intent that is unpublished, expired
        // and failed with 409 gives true, while the same state with 422 gives false. The
        // EventRecord constructor only allows expired together with a terminal failure for 404 or
        // 409.
        return priceIntentRecorded
                && !responsePublished
                && expired
                && terminalFailure
                && (terminalStatusCode == 404 || terminalStatusCode == 409);
    }

    /**
     * Opened once in the constructor, and every key this class reads or writes lives in it.
     */
    private final SharedPreferences preferences;

    public QuoteInboxStore(Context context) {
        // The environment is read once here, so this instance keeps the preferences of the
        // environment that was active when it was built.
        this(context, activeEnvironment(context));
    }

    public QuoteInboxStore(Context context, HawkerEnvironmentStore.Environment environment) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // The application context is used when one is available, so the store does not keep the
        // caller's context. Otherwise it falls back to the given context.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        preferences = EnvironmentScopedPreferences.open(applicationContext, PREFS, environment);
    }

    private static HawkerEnvironmentStore.Environment activeEnvironment(Context context) {
        return new HawkerEnvironmentStore(context).getEnvironment();
    }

    /** Selects and durably retains the stall whose quotes may be displayed. */
    public boolean activateStall(String stallId) {
        // The ID is trimmed, and a blank ID throws before the lock is taken.
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            String previous = preferences.getString(ACTIVE_STALL_ID, "");
            // Returns false without writing when the stall is already active. True means the new
            // ID was committed.
            if (normalizedStallId.equals(previous)) {
                return false;
            }
            commitOrThrow(preferences.edit().putString(ACTIVE_STALL_ID, normalizedStallId));
            return true;
        }
    }

    public String getActiveStallId() {
        synchronized (STORE_LOCK) {
            // Returns an empty string when no stall has been selected. requireActiveStall turns
            // that case into an exception.
            return preferences.getString(ACTIVE_STALL_ID, "");
        }
    }

    /**
     * Validates and commits one ordered quote page for a stall stream and records its cursor.
     * A conflicting snapshot with an existing eventId is a protocol/storage error.
     */
    public IngestResult ingestEvents(String stallId, List<QuoteModels.QuoteEvent> events) {
        String normalizedStallId = requireStallId(stallId);
        if (events == null) {
            throw new IllegalArgumentException("events must not be null");
        }
        synchronized (STORE_LOCK) {
            // This read is strict, so a corrupt record or a sequence shared by two IDs aborts the
            // ingest before anything is written.
            ArrayList<EventRecord> existingRecords = readOrderedRecordsLocked(normalizedStallId, true);
            Map<String, EventRecord> recordsById = new HashMap<>();
            Map<Long, String> eventIdsBySequence = new HashMap<>();
            for (EventRecord record : existingRecords) {
                recordsById.put(record.eventId(), record);
                eventIdsBySequence.put(record.sequence(), record.eventId());
            }
            // A missing or negative stored cursor counts as 0.
            long currentCursor = getCursorLocked(lastIngestedCursorKey(normalizedStallId));
            long nextCursor = currentCursor;
            // A value of 0 means no event of this page has been seen yet, so the first event is
            // not compared.
            long previousPageSequence = 0L;
            // All records created from this page get the same creation time.
            long nowEpochMs = System.currentTimeMillis();
            ArrayList<EventRecord> processed = new ArrayList<>();
            LinkedHashSet<String> inserted = new LinkedHashSet<>();
            // One editor collects every record and the cursor, so the whole page becomes visible
            // in a single commit or not at all.
            SharedPreferences.Editor editor = preferences.edit();
            for (QuoteModels.QuoteEvent event : events) {
                requireEvent(event);
                // A throw here or in any later check leaves storage untouched, because the editor
                // has not been committed yet.
                if (!normalizedStallId.equals(event.quote.stallId)) {
                    throw new IllegalArgumentException("Quote event stall does not match the requested inbox");
                }
                // For example, a page with sequences 5, 7, 7 fails at the second 7, and a page
                // with 5 then 3 fails at 3.
                if (previousPageSequence != 0L && event.sequence <= previousPageSequence) {
                    throw new IllegalArgumentException(
                            "Quote event page must be strictly increasing by sequence");
                }
                previousPageSequence = event.sequence;
                EventRecord existing = recordsById.get(event.eventId);
                // For example, with the cursor at 10, an unknown event with sequence 8 is skipped
                // and appears in neither the processed list nor the inserted set.
                if (existing == null && event.sequence <= currentCursor) {
                    // An ID may already have been pruned after local completion. Never resurrect it.
                    continue;
                }
                EventRecord record;
                if (existing == null) {
                    String existingIdAtSequence = eventIdsBySequence.get(event.sequence);
                    // A new ID may not take a sequence that a different stored ID already owns.
                    if (existingIdAtSequence != null && !existingIdAtSequence.equals(event.eventId)) {
                        throw new IllegalArgumentException(
                                "sequence " + event.sequence + " already belongs to " + existingIdAtSequence);
                    }
                    record = newRecord(event, nowEpochMs);
                    inserted.add(event.eventId);
                } else {
                    // A validated re-delivery keeps the existing record unchanged.
                    validateImmutableSnapshot(existing.event, event);
                    record = existing;
                }
                // Both indexes are updated so that later events in the same page are checked
                // against this one.
                recordsById.put(event.eventId, record);
                eventIdsBySequence.put(event.sequence, event.eventId);
                processed.add(record);
                // The cursor only grows. For example, with the cursor at 10, a page of 11 and 12
                // gives 12, and a re-delivery of a stored event at 9 leaves it at 10.
                nextCursor = Math.max(nextCursor, event.sequence);
                // A re-delivered record is written back unchanged, so its intent, status and
                // timestamps survive.
                editor.putString(recordKey(normalizedStallId, event.eventId), serialize(record));
            }
            // The cursor is written only when it advances.
            if (nextCursor > currentCursor) {
                editor.putLong(lastIngestedCursorKey(normalizedStallId), nextCursor);
            }
            // An empty page writes nothing and skips pruning. The result then reports the current
            // cursor.
            if (!events.isEmpty()) {
                commitOrThrow(editor);
                // Pruning commits separately, so a prune failure throws after the page has already
                // been committed.
                pruneCompletedLocked(normalizedStallId);
            }
            return new IngestResult(processed, inserted, nextCursor);
        }
    }

    public long getLastIngestedCursor(String stallId) {
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            // Fail closed if any record cannot be parsed or has conflicting ID/sequence ownership.
            readOrderedRecordsLocked(normalizedStallId, true);
            return getCursorLocked(lastIngestedCursorKey(normalizedStallId));
        }
    }

    public long getLastIngestedCursor() {
        // Throws IllegalStateException when no stall is active.
        return getLastIngestedCursor(requireActiveStall());
    }

    public EventRecord get(String stallId, String eventId) {
        String normalizedStallId = requireStallId(stallId);
        String normalizedEventId = requireEventId(eventId);
        synchronized (STORE_LOCK) {
            // Returns null when the key is absent. A stored record that cannot be parsed throws
            // IllegalStateException.
            return readRecordLocked(normalizedStallId, normalizedEventId);
        }
    }

    public EventRecord get(String eventId) {
        return get(requireActiveStall(), eventId);
    }

    /** Returns persisted records in protocol sequence order. */
    public List<EventRecord> orderedEvents(String stallId) {
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            // This read is lenient, so corrupt entries are silently left out. The caller gets an
            // unmodifiable copy.
            return immutableRecords(readOrderedRecordsLocked(normalizedStallId, false));
        }
    }

    public List<EventRecord> pendingRecords(String stallId) {
        return pendingRecords(stallId, System.currentTimeMillis());
    }

    /**
     * Returns unanswered quotes; those with a recorded intent are kept even after the quote's
     * expiry.
     */
    public List<EventRecord> pendingRecords(String stallId, long nowEpochMs) {
        // For example, an expired quote with no intent is left out, while an expired quote with a
        // saved intent stays in until a 404 or 409 resolution sets expired.
        return filteredRecords(stallId, record -> record.isPending()
                && (record.priceIntentRecorded || !record.quote().isExpiredAt(nowEpochMs)));
    }

    /** Returns records that can still receive a response at the supplied local time. */
    public List<EventRecord> actionableRecords(String stallId, long nowEpochMs) {
        // Records with a saved intent are left out, so a request is offered for a response only
        // once.
        return filteredRecords(stallId, record -> record.isActionableAt(nowEpochMs));
    }

    /** Returns saved intent retained across quote expiry until publish or terminal resolution. */
    public List<EventRecord> unpublishedIntentRecords(String stallId, long nowEpochMs) {
        // Quote expiry is not checked, so a saved intent stays listed until it is published,
        // resolved as expired or given a terminal failure.
        return filteredRecords(stallId, record -> record.hasRetryableUnpublishedIntent(nowEpochMs));
    }

    /** Atomically persists one immutable offer so publish retries reuse the same response. */
    public EventRecord recordPriceIntent(
            String stallId,
            String eventId,
            long priceAmountMinor,
            String clientResponseId
    ) {
        // Uses the current wall clock as the time for the expiry check.
        return recordPriceIntent(stallId, eventId, priceAmountMinor, clientResponseId,
                System.currentTimeMillis());
    }

    /** Atomically persists a zero-money unavailability response for an actionable request. */
    public EventRecord recordUnavailableIntent(String stallId, String eventId, String clientResponseId) {
        // An amount of 0 marks the unavailability response. It goes straight to recordQuoteIntent
        // and skips the positive-amount check in recordPriceIntent.
        return recordQuoteIntent(
                stallId,
                eventId,
                0L,
                clientResponseId,
                System.currentTimeMillis());
    }

    public EventRecord recordPriceIntent(
            String stallId,
            String eventId,
            long priceAmountMinor,
            String clientResponseId,
            long nowEpochMs
    ) {
        // Positive amounts only, so that 0 stays reserved for unavailability responses.
        if (priceAmountMinor <= 0L) {
            throw new IllegalArgumentException("amountMinor must be positive");
        }
        return recordQuoteIntent(stallId, eventId, priceAmountMinor, clientResponseId, nowEpochMs);
    }

    private EventRecord recordQuoteIntent(
            String stallId,
            String eventId,
            long priceAmountMinor,
            String clientResponseId,
            long nowEpochMs
    ) {
        String normalizedStallId = requireStallId(stallId);
        String normalizedEventId = requireEventId(eventId);
        String normalizedResponseId = requireNonBlank(clientResponseId, "clientResponseId");
        // Only unavailability responses reach this point with 0, and negative amounts are
        // rejected.
        if (priceAmountMinor < 0L) {
            throw new IllegalArgumentException("amountMinor must not be negative");
        }
        synchronized (STORE_LOCK) {
            EventRecord current = readRecordLocked(normalizedStallId, normalizedEventId);
            // An unknown event gives null rather than an exception. A corrupt stored record still
            // throws from the strict read.
            if (current == null) {
                return null;
            }
            if (current.priceIntentRecorded) {
                // Repeating the same amount and response ID returns the stored record without
                // writing, even if the record has since been published or expired. For example,
                // with 500 and "r1" saved, the call (500, "r1") returns the record, while (600,
                // "r1") throws.
                if (current.priceAmountMinor != priceAmountMinor
                        || !current.clientResponseId.equals(normalizedResponseId)) {
                    throw new IllegalStateException(
                            "Quote request already has a different immutable response");
                }
                return current;
            }
            // This check comes after the idempotent case, so an exact repeat is still accepted
            // after the quote has expired.
            if (current.responsePublished
                    || current.expired
                    || current.quote().isExpiredAt(nowEpochMs)) {
                throw new IllegalStateException("Quote request is no longer actionable");
            }
            RecordBuilder builder = new RecordBuilder(current);
            builder.priceIntentRecorded = true;
            builder.priceAmountMinor = priceAmountMinor;
            builder.clientResponseId = normalizedResponseId;
            // The creation time is carried over by the builder. The update time uses the wall
            // clock, not nowEpochMs.
            EventRecord updated = builder.build(System.currentTimeMillis());
            // No pruning is needed here, because a newly saved intent is neither published nor
            // expired.
            persistRecord(normalizedStallId, updated);
            return updated;
        }
    }

    public boolean markResponsePublished(String stallId, String eventId) {
        // Returns false when the record does not exist.
        return mutate(stallId, eventId, builder -> {
            if (!builder.priceIntentRecorded) {
                throw new IllegalStateException("Quote response intent has not been recorded");
            }
            if (builder.expired) {
                throw new IllegalStateException("Expired quote response cannot be published");
            }
            // Any earlier non-404/409 terminal failure is cleared, because the EventRecord
            // constructor rejects a terminal failure on a published record.
            builder.responsePublished = true;
            builder.terminalFailure = false;
            builder.terminalStatusCode = 0;
            builder.terminalMessage = "";
        });
    }

    public boolean markExpired(String stallId, String eventId) {
        // Only records without a saved intent can be expired locally. Records with an intent
        // expire only through a 404 or 409 resolution.
        return mutate(stallId, eventId, builder -> {
            if (builder.responsePublished) {
                throw new IllegalStateException("Published quote response cannot be expired locally");
            }
            if (builder.priceIntentRecorded) {
                throw new IllegalStateException(
                        "A saved quote response must be retained for exact-ID retry");
            }
            builder.expired = true;
            builder.terminalFailure = false;
            builder.terminalStatusCode = 0;
            builder.terminalMessage = "";
        });
    }

    public boolean markTerminalFailure(
            String stallId,
            String eventId,
            int statusCode,
            String message
    ) {
        // Accepts 400 to 499 except 408 and 429. For example, 500 and 429 throw, and 422 is
        // stored.
        if (statusCode < 400 || statusCode >= 500 || statusCode == 408 || statusCode == 429) {
            throw new IllegalArgumentException("A definitive quote-response 4xx is required");
        }
        if (statusCode == 404 || statusCode == 409) {
            // 404 and 409 also set expired, through the resolution path.
            return markResponseNoLongerActionable(stallId, eventId, statusCode, message);
        }
        return mutate(stallId, eventId, builder -> {
            // After a failure such as 422 the record stays pending but is no longer retryable,
            // because terminalFailure is now true.
            if (!builder.priceIntentRecorded
                    || builder.responsePublished
                    || builder.expired) {
                throw new IllegalStateException(
                        "Only an unpublished quote response can have a terminal failure");
            }
            builder.terminalFailure = true;
            builder.terminalStatusCode = statusCode;
            builder.terminalMessage = normalizeTerminalMessage(message);
        });
    }

    /**
     * Durably records that a saved response target is definitively gone (404 or 409).
     */
    public boolean markResponseNoLongerActionable(
            String stallId,
            String eventId,
            int statusCode,
            String message
    ) {
        if (statusCode != 404 && statusCode != 409) {
            throw new IllegalArgumentException("Quote resolution status must be 404 or 409");
        }
        return mutate(stallId, eventId, builder -> {
            if (!builder.priceIntentRecorded || builder.responsePublished) {
                throw new IllegalStateException(
                        "Only an unpublished immutable quote response can be resolved");
            }
            // Mark it expired as well so pending and retry filters drop it.
            builder.expired = true;
            // The EventRecord constructor accepts expired together with a terminal failure only
            // for 404 or 409, which this method has already enforced.
            builder.terminalFailure = true;
            builder.terminalStatusCode = statusCode;
            builder.terminalMessage = normalizeTerminalMessage(message);
        });
    }

    /** Explicitly bounds retained completed history. */
    public int pruneCompleted(String stallId) {
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            // Returns the number of records removed, which is 0 when the stall is within the
            // limit.
            return pruneCompletedLocked(normalizedStallId);
        }
    }

    private List<EventRecord> filteredRecords(String stallId, RecordPredicate predicate) {
        String normalizedStallId = requireStallId(stallId);
        synchronized (STORE_LOCK) {
            ArrayList<EventRecord> filtered = new ArrayList<>();
            // This read is lenient, so corrupt entries never reach the predicate.
            for (EventRecord record : readOrderedRecordsLocked(normalizedStallId, false)) {
                if (predicate.include(record)) {
                    filtered.add(record);
                }
            }
            return immutableRecords(filtered);
        }
    }

    /**
     * Returns false when the record does not exist. If the change throws, nothing is written,
     * because persisting happens only after it returns.
     */
    private boolean mutate(String stallId, String eventId, RecordChange change) {
        String normalizedStallId = requireStallId(stallId);
        String normalizedEventId = requireEventId(eventId);
        synchronized (STORE_LOCK) {
            EventRecord current = readRecordLocked(normalizedStallId, normalizedEventId);
            if (current == null) {
                return false;
            }
            RecordBuilder builder = new RecordBuilder(current);
            change.apply(builder);
            // build runs the EventRecord invariants, so an illegal state combination throws before
            // the commit.
            persistRecord(normalizedStallId, builder.build(System.currentTimeMillis()));
            // Prunes after every change, because publishing or expiring adds to the completed
            // count.
            pruneCompletedLocked(normalizedStallId);
            return true;
        }
    }

    private EventRecord readRecordLocked(String stallId, String eventId) {
        // The key is rebuilt from the encoded IDs, so a direct lookup needs no scan.
        String key = recordKey(stallId, eventId);
        String raw = preferences.getString(key, null);
        return raw == null ? null : parseRecordStrict(key, raw, stallId);
    }

    /**
     * URL-safe Base64 output contains no '.', so the dot after the encoded stall stops one stall's
     * prefix from matching another stall's keys, and the "event." segment leaves out the cursor
     * key.
     */
    private ArrayList<EventRecord> readOrderedRecordsLocked(String stallId, boolean strict) {
        ArrayList<EventRecord> records = new ArrayList<>();
        String prefix = recordPrefix(stallId);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                continue;
            }
            // A non-string value under a record key throws in strict mode and is skipped in
            // lenient mode.
            if (!(entry.getValue() instanceof String)) {
                if (strict) {
                    throw new IllegalStateException(
                            "Unreadable persisted quote record " + entry.getKey());
                }
                continue;
            }
            try {
                records.add(parseRecord(entry.getKey(), (String) entry.getValue(), stallId));
            } catch (JSONException | RuntimeException error) {
                if (strict) {
                    throw new IllegalStateException(
                            "Unreadable persisted quote record " + entry.getKey(), error);
                }
                // Lenient reads skip a corrupted entry and keep the rest.
            }
        }
        // Records are put in ascending sequence order. The order of entries from getAll carries no
        // meaning.
        Collections.sort(records, (left, right) -> Long.compare(left.sequence(), right.sequence()));
        if (strict) {
            // Sorting makes equal sequences adjacent, so comparing neighbours finds every sequence
            // shared by two IDs.
            for (int index = 1; index < records.size(); index++) {
                EventRecord previous = records.get(index - 1);
                EventRecord current = records.get(index);
                if (previous.sequence() == current.sequence()
                        && !previous.eventId().equals(current.eventId())) {
                    throw new IllegalStateException(
                            "Persisted quote sequence belongs to multiple events");
                }
            }
        }
        return records;
    }

    /**
     * Wraps parse and invariant errors into one IllegalStateException that names the key.
     */
    private EventRecord parseRecordStrict(String key, String raw, String stallId) {
        try {
            return parseRecord(key, raw, stallId);
        } catch (JSONException | RuntimeException error) {
            throw new IllegalStateException("Unreadable persisted quote record " + key, error);
        }
    }

    private EventRecord parseRecord(String key, String raw, String stallId)
            throws JSONException {
        // Invariant failures from the EventRecord constructor are IllegalArgumentExceptions, which
        // the callers catch as RuntimeException.
        JSONObject root = new JSONObject(raw);
        if (requiredInt(root, "schemaVersion") != RECORD_SCHEMA_VERSION) {
            throw new JSONException("Unsupported quote inbox record schema");
        }
        QuoteModels.QuoteEvent event =
                QuoteModels.parseQuoteEvent(requiredObject(root, "event"));
        // Recomputing the key from the stored event rejects a record that sits under a key for a
        // different event or stall.
        if (!recordKey(stallId, event.eventId).equals(key)) {
            throw new JSONException("Quote event id does not match its preference key");
        }
        if (!stallId.equals(event.quote.stallId)) {
            throw new JSONException("Quote event stall does not match its preference namespace");
        }
        return new EventRecord(
                event,
                requiredBoolean(root, "priceIntentRecorded"),
                requiredLong(root, "priceAmountMinor"),
                requiredString(root, "clientResponseId"),
                requiredBoolean(root, "responsePublished"),
                requiredBoolean(root, "expired"),
                requiredBoolean(root, "terminalFailure"),
                requiredInt(root, "terminalStatusCode"),
                requiredString(root, "terminalMessage"),
                requiredLong(root, "createdAtEpochMs"),
                requiredLong(root, "updatedAtEpochMs"));
    }

    /**
     * The lenient ordered read means the completed list is in ascending sequence order, so the
     * lowest sequences are removed first. Corrupt entries are neither counted nor removed.
     */
    private int pruneCompletedLocked(String stallId) {
        ArrayList<EventRecord> completed = new ArrayList<>();
        for (EventRecord record : readOrderedRecordsLocked(stallId, false)) {
            if (!record.responsePublished && !record.expired) {
                continue;
            }
            completed.add(record);
        }
        // For example, with 130 completed records, the two with the lowest sequences are removed.
        int removeCount = completed.size() - MAX_COMPLETED_RECORDS_PER_STALL;
        if (removeCount <= 0) {
            return 0;
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (int index = 0; index < removeCount; index++) {
            editor.remove(recordKey(stallId, completed.get(index).eventId()));
        }
        // Removes the oldest completed records; the ingest cursor keeps them from coming back.
        commitOrThrow(editor);
        return removeCount;
    }

    private void persistRecord(String stallId, EventRecord record) {
        // Overwrites the single key of this record with a synchronous commit.
        commitOrThrow(preferences.edit()
                .putString(recordKey(stallId, record.eventId()), serialize(record)));
    }

    private static EventRecord newRecord(QuoteModels.QuoteEvent event, long nowEpochMs) {
        // A fresh record has no intent and no status, and its creation and update times are equal.
        return new EventRecord(
                event,
                false,
                0L,
                "",
                false,
                false,
                false,
                0,
                "",
                nowEpochMs,
                nowEpochMs);
    }

    private static void validateImmutableSnapshot(
            QuoteModels.QuoteEvent existing,
            QuoteModels.QuoteEvent incoming
    ) {
        try {
            // Equality is judged by the JSON text that each event's toJson produces.
            if (!existing.toJson().toString().equals(incoming.toJson().toString())) {
                throw new IllegalArgumentException("eventId " + incoming.eventId
                        + " changed its immutable quote snapshot");
            }
        } catch (JSONException error) {
            throw new IllegalStateException("Could not compare quote event snapshots", error);
        }
    }

    private static String serialize(EventRecord record) {
        try {
            // The JSON field names written here are the ones parseRecord reads back.
            return record.toJson().toString();
        } catch (JSONException error) {
            throw new IllegalStateException("Could not serialize quote event", error);
        }
    }

    private String requireActiveStall() {
        // Throws IllegalStateException when no stall is selected.
        synchronized (STORE_LOCK) {
            String activeStallId = preferences.getString(ACTIVE_STALL_ID, "");
            if (activeStallId.isEmpty()) {
                throw new IllegalStateException("An active quote stall is required");
            }
            return activeStallId;
        }
    }

    private long getCursorLocked(String key) {
        // A negative stored value is treated as 0.
        return Math.max(0L, preferences.getLong(key, 0L));
    }

    private static List<EventRecord> immutableRecords(List<EventRecord> records) {
        // Copies first, so later changes to the source list do not show through the read-only
        // view.
        return Collections.unmodifiableList(new ArrayList<>(records));
    }

    private static String stallPrefix(String stallId) {
        // The stall ID is trimmed and checked again, so every key builder gets a normalized,
        // non-blank ID.
        return STALL_PREFIX + encodedKeyPart(requireStallId(stallId)) + '.';
    }

    private static String recordPrefix(String stallId) {
        return stallPrefix(stallId) + RECORD_SEGMENT;
    }

    private static String recordKey(String stallId, String eventId) {
        // The event ID is trimmed and checked before it is encoded.
        return recordPrefix(stallId) + encodedKeyPart(requireEventId(eventId));
    }

    private static String lastIngestedCursorKey(String stallId) {
        // Shares the stall prefix with the records but has no "event." segment, so record scans
        // skip it.
        return stallPrefix(stallId) + LAST_INGESTED_CURSOR_SUFFIX;
    }

    /**
     * IDs may contain preference-key delimiters, so key parts are URL-safe Base64 to avoid
     * collisions.
     */
    private static String encodedKeyPart(String value) {
        // URL_SAFE avoids '+' and '/', NO_PADDING drops '=', and NO_WRAP keeps the result on one
        // line, so each key part is a compact single token.
        return Base64.encodeToString(
                value.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static JSONObject requiredObject(JSONObject object, String key)
            throws JSONException {
        // JSONObject.get throws JSONException when the key is missing, so any absent field rejects
        // the record.
        Object value = object.get(key);
        if (!(value instanceof JSONObject)) {
            throw new JSONException(key + " must be an object");
        }
        return (JSONObject) value;
    }

    private static boolean requiredBoolean(JSONObject object, String key)
            throws JSONException {
        Object value = object.get(key);
        // There is no type coercion here, so the string "true" is rejected.
        if (!(value instanceof Boolean)) {
            throw new JSONException(key + " must be a boolean");
        }
        return (Boolean) value;
    }

    private static String requiredString(JSONObject object, String key) throws JSONException {
        // A number stored where a string is expected is rejected instead of being converted.
        Object value = object.get(key);
        if (!(value instanceof String)) {
            throw new JSONException(key + " must be a string");
        }
        return (String) value;
    }

    private static int requiredInt(JSONObject object, String key) throws JSONException {
        try {
            // Reject values that would be truncated or rounded.
            return requiredNumber(object, key).intValueExact();
        } catch (ArithmeticException error) {
            throw new JSONException(key + " must be an exact integer");
        }
    }

    private static long requiredLong(JSONObject object, String key) throws JSONException {
        try {
            // Reject fractions and values outside the long range.
            return requiredNumber(object, key).longValueExact();
        } catch (ArithmeticException error) {
            throw new JSONException(key + " must be an exact long");
        }
    }

    private static BigDecimal requiredNumber(JSONObject object, String key)
            throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof Number)) {
            throw new JSONException(key + " must be a JSON number");
        }
        try {
            // Going through toString treats Integer, Long and Double the same way. NaN and
            // Infinity fail to parse and are reported as not finite.
            return new BigDecimal(value.toString());
        } catch (NumberFormatException error) {
            throw new JSONException(key + " must be finite");
        }
    }

    private static String requireStallId(String stallId) {
        // Returns the trimmed ID, which callers use for all key building.
        return requireNonBlank(stallId, "stallId");
    }

    private static String requireEventId(String eventId) {
        return requireNonBlank(eventId, "eventId");
    }

    private static String requireNonBlank(String value, String errorName) {
        // A null value becomes an empty string here, so null and blank are rejected the same way.
        String normalized = normalizeText(value);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(errorName + " must be a non-blank string");
        }
        return normalized;
    }

    private static String normalizeTerminalMessage(String value) {
        String normalized = normalizeText(value);
        // A null message is stored as an empty string. A 600-character message is cut to its first
        // 500 characters.
        return normalized.length() <= MAX_TERMINAL_MESSAGE_LENGTH
                ? normalized
                : normalized.substring(0, MAX_TERMINAL_MESSAGE_LENGTH);
    }

    private static String normalizeText(String value) {
        // Trims leading and trailing whitespace and maps null to an empty string.
        return value == null ? "" : value.trim();
    }

    private static void requireEvent(QuoteModels.QuoteEvent event) {
        // Checked once per event before any of its fields are read.
        if (event == null) {
            throw new IllegalArgumentException("event must not be null");
        }
    }

    private static void commitOrThrow(SharedPreferences.Editor editor) {
        // commit writes synchronously and returns false on failure. Throwing stops callers from
        // going on as if the data were stored.
        if (!editor.commit()) {
            throw new IllegalStateException("Could not durably persist the quote inbox");
        }
    }

    /**
     * A change may throw to reject a transition, and mutate then writes nothing.
     */
    private interface RecordChange {
        void apply(RecordBuilder builder);
    }

    private interface RecordPredicate {
        /**
         * Chooses which records a filtered read returns.
         */
        boolean include(EventRecord record);
    }

    /**
     * A mutable copy of a record. The update time is not copied, because build receives it.
     */
    private static final class RecordBuilder {
        QuoteModels.QuoteEvent event;
        boolean priceIntentRecorded;
        long priceAmountMinor;
        String clientResponseId;
        boolean responsePublished;
        boolean expired;
        boolean terminalFailure;
        int terminalStatusCode;
        String terminalMessage;
        long createdAtEpochMs;

        RecordBuilder(EventRecord record) {
            event = record.event;
            priceIntentRecorded = record.priceIntentRecorded;
            priceAmountMinor = record.priceAmountMinor;
            clientResponseId = record.clientResponseId;
            responsePublished = record.responsePublished;
            expired = record.expired;
            terminalFailure = record.terminalFailure;
            terminalStatusCode = record.terminalStatusCode;
            terminalMessage = record.terminalMessage;
            createdAtEpochMs = record.createdAtEpochMs;
        }

        EventRecord build(long updatedAtEpochMs) {
            // Every build goes through the EventRecord constructor, so the same invariants apply
            // to new and changed records.
            return new EventRecord(
                    event,
                    priceIntentRecorded,
                    priceAmountMinor,
                    clientResponseId,
                    responsePublished,
                    expired,
                    terminalFailure,
                    terminalStatusCode,
                    terminalMessage,
                    createdAtEpochMs,
                    updatedAtEpochMs);
        }
    }

    /**
     * Holds the processed records in page order, including re-deliveries but not skipped events.
     * Only newly created IDs are inserted, in page order.
     */
    public static final class IngestResult {
        public final List<EventRecord> records;
        public final Set<String> insertedEventIds;
        public final long lastIngestedCursor;

        private IngestResult(
                List<EventRecord> records,
                Set<String> insertedEventIds,
                long lastIngestedCursor
        ) {
            this.records = immutableRecords(records);
            this.insertedEventIds = Collections.unmodifiableSet(
                    new LinkedHashSet<>(insertedEventIds));
            // A negative cursor is reported as 0.
            this.lastIngestedCursor = Math.max(0L, lastIngestedCursor);
        }
    }

    /**
     * An immutable snapshot of one quote event and its local status. The constructor rejects every
     * inconsistent combination of flags, so each stored or built record is in a legal state.
     */
    public static final class EventRecord {
        public final QuoteModels.QuoteEvent event;
        public final boolean priceIntentRecorded;
        public final long priceAmountMinor;
        public final String clientResponseId;
        public final boolean responsePublished;
        public final boolean expired;
        public final boolean terminalFailure;
        public final int terminalStatusCode;
        public final String terminalMessage;
        public final long createdAtEpochMs;
        public final long updatedAtEpochMs;

        private EventRecord(
                QuoteModels.QuoteEvent event,
                boolean priceIntentRecorded,
                long priceAmountMinor,
                String clientResponseId,
                boolean responsePublished,
                boolean expired,
                boolean terminalFailure,
                int terminalStatusCode,
                String terminalMessage,
                long createdAtEpochMs,
                long updatedAtEpochMs
        ) {
            if (event == null) {
                throw new IllegalArgumentException("event must not be null");
            }
            // Publishing requires a saved intent.
            if (responsePublished && !priceIntentRecorded) {
                throw new IllegalArgumentException("published response is missing its price intent");
            }
            if (priceIntentRecorded && priceAmountMinor < 0L) {
                throw new IllegalArgumentException("quote response amount must not be negative");
            }
            if (priceIntentRecorded && normalizeText(clientResponseId).isEmpty()) {
                throw new IllegalArgumentException("price intent is missing its response ID");
            }
            // Without an intent, the amount must be 0 and the response ID blank.
            if (!priceIntentRecorded
                    && (priceAmountMinor != 0L || !normalizeText(clientResponseId).isEmpty())) {
                throw new IllegalArgumentException("price intent fields are inconsistent");
            }
            if (responsePublished && expired) {
                throw new IllegalArgumentException(
                        "a quote response cannot be published and expired");
            }
            // A terminal failure needs a saved, unpublished intent.
            if (terminalFailure && (!priceIntentRecorded || responsePublished)) {
                throw new IllegalArgumentException("terminal failure state is inconsistent");
            }
            // Applies the same definitive-4xx rule that markTerminalFailure checks before calling
            // here.
            if (terminalFailure
                    && (terminalStatusCode < 400
                    || terminalStatusCode >= 500
                    || terminalStatusCode == 408
                    || terminalStatusCode == 429)) {
                throw new IllegalArgumentException(
                        "terminal failure requires a definitive 4xx status");
            }
            // Expired together with a terminal failure is legal only for a 404 or 409 resolution.
            if (terminalFailure && expired
                    && terminalStatusCode != 404
                    && terminalStatusCode != 409) {
                throw new IllegalArgumentException(
                        "only a 404/409 resolution may be terminal and no longer actionable");
            }
            this.event = event;
            this.priceIntentRecorded = priceIntentRecorded;
            this.priceAmountMinor = priceIntentRecorded ? priceAmountMinor : 0L;
            // The response ID is stored trimmed.
            this.clientResponseId = priceIntentRecorded
                    ? clientResponseId.trim()
                    : "";
            this.responsePublished = responsePublished;
            this.expired = expired;
            this.terminalFailure = terminalFailure;
            this.terminalStatusCode = terminalFailure ? terminalStatusCode : 0;
            // Status code and message are reset when there is no terminal failure, and the message
            // is trimmed and cut to 500 characters.
            this.terminalMessage = terminalFailure ? normalizeTerminalMessage(terminalMessage) : "";
            // Creation time is at least 0, and update time is never earlier. For example, created
            // 100 and updated 50 gives an update time of 100.
            this.createdAtEpochMs = Math.max(0L, createdAtEpochMs);
            this.updatedAtEpochMs = Math.max(this.createdAtEpochMs, updatedAtEpochMs);
        }

        public String eventId() {
            return event.eventId;
        }

        public long sequence() {
            return event.sequence;
        }

        public QuoteModels.QuoteRequest quote() {
            return event.quote;
        }

        public boolean isPending() {
            // Pending means neither published nor expired, whether or not an intent is saved.
            return !responsePublished && !expired;
        }

        /** True while unanswered, without a recorded intent, and not yet expired at the given time. */
        public boolean isActionableAt(long nowEpochMs) {
            // A record stops being actionable once an intent is saved, even before the intent is
            // published.
            return isPending() && !priceIntentRecorded && !quote().isExpiredAt(nowEpochMs);
        }

        public boolean isResponseNoLongerActionable() {
            // Applies the shared static rule to this record's fields.
            return isResponseNoLongerActionableState(
                    priceIntentRecorded,
                    responsePublished,
                    expired,
                    terminalFailure,
                    terminalStatusCode);
        }

        /** A device-local saved response remains publishable until a definitive terminal state. */
        public boolean hasRetryableUnpublishedIntent(long ignoredNowEpochMs) {
            // Only the stored flags decide the result, and quote expiry is not consulted.
            return priceIntentRecorded
                    && !responsePublished
                    && !expired
                    && !terminalFailure;
        }

        private JSONObject toJson() throws JSONException {
            // The schema version is written here so that parseRecord can reject records in a
            // different layout.
            return new JSONObject()
                    .put("schemaVersion", RECORD_SCHEMA_VERSION)
                    .put("event", event.toJson())
                    .put("priceIntentRecorded", priceIntentRecorded)
                    .put("priceAmountMinor", priceAmountMinor)
                    .put("clientResponseId", clientResponseId)
                    .put("responsePublished", responsePublished)
                    .put("expired", expired)
                    .put("terminalFailure", terminalFailure)
                    .put("terminalStatusCode", terminalStatusCode)
                    .put("terminalMessage", terminalMessage)
                    .put("createdAtEpochMs", createdAtEpochMs)
                    .put("updatedAtEpochMs", updatedAtEpochMs);
        }
    }
}
