/*
 * Records one order while the store holds stall S001, switches it to S002, then applies S002's
 * first heartbeat and an empty S002 order history. Today's count must end at zero, so the S001
 * order is not carried into the new stall's total.
 */
package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivabex.z80hardwaretest.admin.AdminModels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.Collections;

/** Today's order count, as the runtime's heartbeats and the history screen keep it. */
@RunWith(RobolectricTestRunner.class)
public class MerchantStateStoreTest {
    @Test
    public void aNewStallsFirstHeartbeatLeavesTheOldStallsOrdersOutOfItsCount() {
        MerchantStateStore store = new MerchantStateStore(RuntimeEnvironment.getApplication());
        store.adoptAdminSnapshot("S001", false, 15);
        assertTrue(store.recordOrderReceived("S001", "evt-1", Instant.now().toString()));
        store.adoptAdminSnapshot("S002", false, 15);
        // The checkpoint is read after the switch, so the heartbeat carries the business date and
        // revision the store holds at that moment.
        MerchantStateStore.OrderCountCheckpoint checkpoint = store.orderCountCheckpoint();
        store.applyHeartbeat("S002", checkpoint.businessDate, checkpoint.revision, 0, false, 15,
                1L, true);
        AdminModels.User user = new AdminModels.User("u2", "Owner", "owner@stall.example",
                "owner", "S002");
        store.reconcileOrderHistory(
                new AdminModels.OrderHistory(user, "S002", Collections.emptyList()));
        assertEquals(0, store.snapshot().ordersToday);
    }
}
