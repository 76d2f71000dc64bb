/*
 * Keeps a journal of order events for each stall, one JSON string per event, in SharedPreferences
 * that are scoped to a hawker environment and keyed by stall and event ID. record checks that the
 * event belongs to the stall. If a record already exists for that key, it verifies the stored
 * content and returns the transaction ID without writing. Otherwise it serializes the event,
 * commits it synchronously, and then prunes the oldest records above 256. One static lock guards
 * every read and write in this class, so record and contains calls from any instance in the
 * process run one at a time.
 */
package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Per-environment journal of Z80 order transactions, capped at the newest records. */
public final class OrderTransactionStore {
    private static final String PREFS = "z80_order_transactions";
    private static final String RECORD_PREFIX = "transaction.";
    private static final int MAX_RECORDS = 256;
    private static final int SCHEMA_VERSION = 2;
    /**
     * The lock is static, so it is shared by every instance, including instances opened for
     * different environments.
     */
    private static final Object STORE_LOCK = new Object();

    private final SharedPreferences preferences;

    public OrderTransactionStore(@NonNull Context context) {
        // The environment is read once, here. The preferences opened for it stay fixed for the
        // life of this instance.
        this(context, activeEnvironment(context));
    }

    public OrderTransactionStore(
            @NonNull Context context,
            @NonNull HawkerEnvironmentStore.Environment environment) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // Uses the application context when there is one and falls back to the given context when
        // getApplicationContext returns null.
        Context applicationContext = context.getApplicationContext();
        preferences = EnvironmentScopedPreferences.open(
                applicationContext == null ? context : applicationContext, PREFS, environment);
    }

    @NonNull
    private static HawkerEnvironmentStore.Environment activeEnvironment(
            @NonNull Context context) {
        return new HawkerEnvironmentStore(context).getEnvironment();
    }

    /**
     * Returns "Z80-TXN-" plus the order ID. It throws IllegalArgumentException for a blank stall
     * or an event from another stall, and IllegalStateException when a commit fails or existing
     * content conflicts.
     */
    @NonNull
    public String record(@NonNull String stallId, @NonNull OrderInboxStore.EventRecord event) {
        if (stallId == null || stallId.trim().isEmpty()) {
            throw new IllegalArgumentException("stallId must not be blank");
        }
        // The trimmed stall ID must equal the order's stallId exactly, so an order whose stallId
        // itself has surrounding spaces is rejected.
        if (event == null || !stallId.trim().equals(event.order().stallId)) {
            throw new IllegalArgumentException("event must belong to the transaction stall");
        }
        synchronized (STORE_LOCK) {
            String key = recordKey(stallId, event.eventId());
            String existing = preferences.getString(key, null);
            // A repeat call is idempotent. The first record, with its recordedAt time and print
            // flags, is kept, and only the identity fields are checked against the new event.
            if (existing != null) {
                validateExisting(existing, event);
                return transactionId(event);
            }
            String serialized = serialize(stallId.trim(), event);
            // commit writes synchronously and reports failure. On failure nothing is pruned and
            // the caller gets an exception instead of an ID.
            if (!preferences.edit().putString(key, serialized).commit()) {
                throw new IllegalStateException("Could not persist the Z80 transaction record");
            }
            // Pruning runs after the write so the new record counts toward the cap.
            pruneLocked();
            return transactionId(event);
        }
    }

    /**
     * Null IDs return false without touching storage. Blank IDs are looked up after trimming.
     */
    public boolean contains(@NonNull String stallId, @NonNull String eventId) {
        if (stallId == null || eventId == null) {
            return false;
        }
        synchronized (STORE_LOCK) {
            return preferences.contains(recordKey(stallId, eventId));
        }
    }

    @NonNull
    private String serialize(
            @NonNull String stallId,
            @NonNull OrderInboxStore.EventRecord event) {
        try {
            OrderModels.PaidOrder order = event.order();
            JSONArray items = new JSONArray();
            for (OrderModels.OrderItem item : order.items) {
                JSONArray options = new JSONArray();
                for (String option : item.options) {
                    options.put(option);
                }
                items.put(new JSONObject()
                        .put("menuItemId", item.menuItemId)
                        .put("name", item.name)
                        .put("quantity", item.quantity)
                        .put("unitPrice", item.unitPrice.toPlainString())
                        .put("options", options)
                        .put("itemNote", item.itemNote == null
                                ? JSONObject.NULL : item.itemNote));
            }
            // The statuses are chosen in this order: any event with manualRequired false is
            // "auto_accepted" whatever its decision flags say. Otherwise an unpublished decision
            // gives "pending_decision", and a published one gives "accepted" or "rejected"
            // according to decisionAccepted.
            String acceptanceStatus = !event.manualRequired
                    ? "auto_accepted"
                    : !event.decisionPublished ? "pending_decision"
                    : event.decisionAccepted ? "accepted" : "rejected";
            // amount is written as toPlainString text, the same form validateExisting compares.
            // recordedAtEpochMs is the field pruneLocked sorts on.
            return new JSONObject()
                    .put("schemaVersion", SCHEMA_VERSION)
                    .put("transactionId", transactionId(event))
                    .put("eventId", event.eventId())
                    .put("sequence", event.sequence())
                    .put("orderId", order.id)
                    .put("displayNumber", order.displayNumber)
                    .put("stallId", stallId)
                    .put("stallName", order.stallName)
                    .put("customerName", order.customerName)
                    .put("amount", order.total.toPlainString())
                    .put("currency", "SGD")
                    .put("paymentStatus", order.paymentStatus)
                    .put("acceptanceStatus", acceptanceStatus)
                    .put("voiceCompleted", event.announced)
                    .put("orderChitAttempted", event.orderChitAttempted)
                    .put("orderChitPrinted", event.orderChitSuccess)
                    .put("receiptPrinted", event.receiptSuccess)
                    .put("deliveryChitPrinted", event.deliverySuccess)
                    .put("backendAcknowledged", true)
                    .put("orderCreatedAt", order.createdAt)
                    .put("recordedAt", utcNow())
                    .put("recordedAtEpochMs", System.currentTimeMillis())
                    .put("items", items)
                    .toString();
        } catch (JSONException error) {
            throw new IllegalStateException(
                    "Could not serialize the Z80 transaction", error);
        }
    }

    /**
     * Only the event ID, order ID and amount text are compared. Other fields may differ without
     * error. optString yields an empty string for a missing field, so a record without these
     * fields fails the check.
     */
    private void validateExisting(
            @NonNull String serialized,
            @NonNull OrderInboxStore.EventRecord event) {
        try {
            JSONObject existing = new JSONObject(serialized);
            if (!event.eventId().equals(existing.optString("eventId"))
                    || !event.order().id.equals(existing.optString("orderId"))
                    || !event.order().total.toPlainString().equals(existing.optString("amount"))) {
                throw new IllegalStateException(
                        "A Z80 transaction ID is already bound to different order content");
            }
        } catch (JSONException error) {
            // Stored text that cannot be parsed is reported as IllegalStateException rather than
            // overwritten.
            throw new IllegalStateException(
                    "The stored Z80 transaction is corrupt", error);
        }
    }

    /**
     * Must be called while holding STORE_LOCK. Entries without the prefix or with non-String
     * values are ignored. Unparseable records, and records lacking recordedAtEpochMs, get age 0,
     * so they sort first and are deleted first.
     */
    private void pruneLocked() {
        Map<String, ?> all = preferences.getAll();
        List<RecordAge> records = new ArrayList<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (!entry.getKey().startsWith(RECORD_PREFIX) || !(entry.getValue() instanceof String)) {
                continue;
            }
            try {
                JSONObject value = new JSONObject((String) entry.getValue());
                records.add(new RecordAge(entry.getKey(),
                        value.optLong("recordedAtEpochMs", 0L)));
            } catch (JSONException corrupt) {
                records.add(new RecordAge(entry.getKey(), 0L));
            }
        }
        // The cap is checked only after counting, so 256 or fewer records never causes a write.
        if (records.size() <= MAX_RECORDS) {
            return;
        }
        Collections.sort(records, new Comparator<RecordAge>() {
            @Override
            public int compare(RecordAge left, RecordAge right) {
                return Long.compare(left.recordedAt, right.recordedAt);
            }
        });
        SharedPreferences.Editor editor = preferences.edit();
        // Removes the size minus 256 oldest entries. With 258 records, indices 0 and 1 go. Ties
        // keep getAll's iteration order, because Collections.sort is stable.
        for (int index = 0; index < records.size() - MAX_RECORDS; index++) {
            editor.remove(records.get(index).key);
        }
        if (!editor.commit()) {
            throw new IllegalStateException("Could not prune the Z80 transaction journal");
        }
    }

    @NonNull
    private String recordKey(@NonNull String stallId, @NonNull String eventId) {
        // Both parts are trimmed, so stall " S1 " and event "E9" map to "transaction.S1.E9".
        return RECORD_PREFIX + stallId.trim() + "." + eventId.trim();
    }

    @NonNull
    private String transactionId(@NonNull OrderInboxStore.EventRecord event) {
        // The ID depends only on the order ID, so different events for one order return the same
        // transaction ID while being stored under different keys.
        return "Z80-TXN-" + event.order().id;
    }

    @NonNull
    private String utcNow() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Output is UTC with milliseconds and a literal Z.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    /**
     * Pairs a preference key with its recorded epoch time so the keys can be sorted oldest first.
     */
    private static final class RecordAge {
        final String key;
        final long recordedAt;

        RecordAge(String key, long recordedAt) {
            this.key = key;
            this.recordedAt = recordedAt;
        }
    }
}
