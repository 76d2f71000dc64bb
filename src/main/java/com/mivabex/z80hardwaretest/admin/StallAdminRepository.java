/*
 * Declares the operations the stall admin code uses to read and change a stall: login and logout,
 * the open state and preparation time, menu items, order and PayNow history, ingredients, device
 * provisioning and presence reports. Most calls that change something return a new Snapshot, so
 * the caller can replace its whole view at once. Default methods let an implementation provide
 * only the core set. Optional features throw an IOException with a message, so callers handle
 * "unavailable" through the same path as an I/O failure. The filtered and change-checked loads
 * fall back to the plain full load.
 */
package com.mivabex.z80hardwaretest.admin;

import java.io.IOException;

public interface StallAdminRepository {
    AdminModels.Snapshot load() throws IOException;

    /**
     * The default ignores the revision and always does a full load; an override can skip the work
     * when nothing has changed.
     */
    default AdminModels.Snapshot loadIfChanged(long currentRevision) throws IOException {
        return load();
    }

    /**
     * requestLoginOtp and loginWithOtp both throw by default, so an implementation must override
     * both for email sign-in to work.
     */
    default AdminModels.LoginOtpChallenge requestLoginOtp(String email) throws IOException {
        throw new IOException("HOPPY email sign-in is unavailable");
    }

    default AdminModels.Snapshot loginWithOtp(
            String verificationId,
            String code
    ) throws IOException {
        throw new IOException("HOPPY email sign-in is unavailable");
    }

    boolean hasStoredSession();

    AdminModels.Snapshot login(
            String email,
            String password
    ) throws IOException;

    void logout() throws IOException;

    /**
     * Throws by default, so provisioning fails with an IOException unless an implementation
     * overrides it.
     */
    default AdminModels.PayNowDeviceSession issuePayNowDeviceToken(
            String deviceSerialNumber
    ) throws IOException {
        throw new IOException(
                "Live PayNow device provisioning is unavailable"
        );
    }

    /**
     * Throws by default, so a caller that sends presence reports must catch the IOException when
     * this is not overridden.
     */
    default void sendOperationalPresence(
            String expectedStallId,
            String deviceInstanceId,
            String payNowVersion
    ) throws IOException {
        throw new IOException("HOPPY operational presence is unavailable");
    }

    AdminModels.Snapshot setStallOpen(
            String stallId,
            boolean open
    ) throws IOException;

    AdminModels.Snapshot setPreparationMinutes(
            String stallId,
            int preparationMinutes
    ) throws IOException;

    AdminModels.Snapshot setOperationalSettings(
            String stallId,
            AdminModels.StallSettings settings
    ) throws IOException;

    AdminModels.Snapshot setMenuItemAvailable(
            String stallId,
            String itemId,
            boolean available
    ) throws IOException;

    AdminModels.Snapshot createMenuItem(
            String expectedStallId,
            AdminModels.MenuItemDraft draft
    ) throws IOException;

    AdminModels.Snapshot updateMenuItem(
            String expectedStallId,
            String itemId,
            AdminModels.MenuItemDraft draft
    ) throws IOException;

    AdminModels.OrderHistory loadOrderHistory() throws IOException;

    AdminModels.PayNowHistoryPage loadPayNowHistoryPage(
            String cursor,
            String receivedAtFrom,
            String receivedAtTo
    ) throws IOException;

    /**
     * The default ignores the date range and the limit and returns the full history from
     * loadOrderHistory(), so a caller cannot assume the limit was applied.
     */
    default AdminModels.OrderHistory loadOrderHistory(
            String createdAtFrom,
            String createdAtTo,
            int limit
    ) throws IOException {
        return loadOrderHistory();
    }

    /**
     * The ingredient methods throw by default, so an implementation must override both to support
     * ingredients.
     */
    default AdminModels.IngredientList loadIngredients(
            String expectedStallId
    ) throws IOException {
        throw new IOException("Ingredient management is unavailable");
    }

    default AdminModels.IngredientList setIngredientEnabled(
            String expectedStallId,
            String ingredientId,
            boolean enabled
    ) throws IOException {
        throw new IOException("Ingredient management is unavailable");
    }

    /**
     * Takes boxed Boolean and Integer, so either argument may be null, unlike setStallOpen and
     * setPreparationMinutes.
     */
    AdminModels.Snapshot updateStallSettings(
            String stallId,
            Boolean open,
            Integer preparationMinutes
    ) throws IOException;
}
