/*
 * Pure decision helpers for PayNow runtime failures, each working only from its arguments. They
 * decide whether a reference failure still concerns what is published and whether an HTTP 401
 * should invalidate the provisioned device session. They also check whether a rejected token is
 * the cached one and extract a status code from an error.
 */
package com.mivabex.z80hardwaretest;

import com.mivabex.z80hardwaretest.paynow.PayNowApiClient;

/**
 * Failure-handling rules for PayNow runtime errors.
 */
final class PayNowRuntimeFailurePolicy {
    /**
     * Returned by httpStatusCode for any error that is not a PayNowApiClient.ApiException,
     * including null.
     */
    static final int NO_HTTP_STATUS = 0;

    private PayNowRuntimeFailurePolicy() {}

    static ReferenceFailureAction referenceFailure(
            boolean presentationContextCurrent,
            String replacementTargetReference,
            String currentlyPublishedReference) {
        String target = normalize(replacementTargetReference);
        String published = normalize(currentlyPublishedReference);
        // Null and blank count as the same empty value, and an empty target matches only an empty
        // publication.
        boolean targetMatchesPublication = target.isEmpty()
                ? published.isEmpty()
                : target.equals(published);
        boolean failureStillApplies = presentationContextCurrent && targetMatchesPublication;
        // With a current context and target and published both "R1", the result both withdraws and
        // notifies; with both empty it only notifies, since nothing is published to withdraw.
        return new ReferenceFailureAction(failureStillApplies && !target.isEmpty(),
                failureStillApplies);
    }

    static boolean shouldInvalidateProvisionedDeviceSession(
            boolean runtimeContextCurrent,
            boolean requiresProvisionedDeviceSession,
            int httpStatusCode) {
        return runtimeContextCurrent && requiresProvisionedDeviceSession && httpStatusCode == 401;
    }

    static boolean rejectedTokenMatchesCachedSession(String rejectedToken, String cachedToken) {
        // A null or empty rejected token never matches, even when the cached token is also empty.
        return rejectedToken != null && !rejectedToken.isEmpty() && rejectedToken.equals(cachedToken);
    }

    static int httpStatusCode(Throwable error) {
        return error instanceof PayNowApiClient.ApiException
                ? ((PayNowApiClient.ApiException) error).statusCode
                : NO_HTTP_STATUS;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    static final class ReferenceFailureAction {
        final boolean withdrawPublishedPresentation;
        final boolean notifyUnavailable;

        private ReferenceFailureAction(
                boolean withdrawPublishedPresentation,
                boolean notifyUnavailable) {
            this.withdrawPublishedPresentation = withdrawPublishedPresentation;
            this.notifyUnavailable = notifyUnavailable;
        }
    }
}
