/*
 * A Robolectric shadow of BroadcastReceiver that keeps a FIFO of pending results for each
 * receiver. Each ordered-broadcast delivery is paired with the result queued for it, and the
 * receiver's real mPendingResult field always shows the head of that queue.
 */
package cn.intracircle.cnt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * For the host (robolectric.properties): Robolectric gives a receiver the pending result of an ordered
 * broadcast when it queues the delivery, not when it runs it, so a second ordered broadcast queued to the
 * same receiver before the first ran (a new message per fetched chat message) took the first's place: the
 * first delivery finished the second's result and the second failed with "Broadcast already finished".
 * Here each receiver keeps its queued results in order, and each delivery finishes its own, as on a device.
 */
@Implements(BroadcastReceiver.class)
public class QueuedPendingResultShadow extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver real;

    /**
     * The head is the result for the delivery that runs next. Entries leave only after onReceive
     * returns.
     */
    private final LinkedList<BroadcastReceiver.PendingResult> queued = new LinkedList<BroadcastReceiver.PendingResult>();

    @Implementation
    protected void setPendingResult(BroadcastReceiver.PendingResult result) {
        // A null result adds nothing, but the real field is still reset to the current head.
        if (result != null) {
            queued.add(result);
        }
        ReflectionHelpers.setField(real, "mPendingResult", queued.peek());
    }

    @Implementation
    protected BroadcastReceiver.PendingResult getPendingResult() {
        return queued.peek();
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        super.onReceive(context, intent, abort);
        // Drops the result of the delivery that just ran. With two queued, the second then becomes
        // the head and is written to the receiver's field for its own delivery.
        queued.poll();
        ReflectionHelpers.setField(real, "mPendingResult", queued.peek());
    }
}
