/*
 * Builds an AppInfoResponse with protobuf builders, serializes it to bytes, and reads it back
 * through AppInfo.fromProtoBufBytes and a Base64 round trip before asking AppInfo about GDT slots.
 * The slot helper fills every field of one AppSlot. A second part checks what AppInfo does with
 * bytes that cannot be parsed.
 */
package com.teltenor.dam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.dam.models.store.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The slot rules the splash uses to pick GDT, read from an AppInfoResponse in the wire format,
 * and kept through the Base64 form LocalStore saves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppInfoSlotsTest {
    private static DamModels.AppSlot slot(String id, String third, String appId, String thirdSlot, int priority) {
        return DamModels.AppSlot.newBuilder().setSlotId(id).setThirdId(third).setThirdAppid(appId)
                .setThirdSlotid(thirdSlot).setPriority(priority).build();
    }

    @Test
    public void gdtSlotRulesSurviveTheWireAndBase64() throws Exception {
        // splash has an OWN slot at priority 8 and a GDT slot at 11; banner has only a GDT slot at
        // 10, which the rule does not count as highest.
        byte[] bytes = DamModels.AppInfoResponse.newBuilder()
                .addSlots(slot("splash", "OWN", "", "", 8))
                .addSlots(slot("splash", "GDT", "gdt-key", "gdt-slot", 11))
                .addSlots(slot("banner", "GDT", "gdt-key2", "gdt-slot2", 10))
                .build().toByteArray();

        // The Base64 round trip means the assertions check the saved form, not only the parsed
        // bytes.
        AppInfo info = AppInfo.fromBase64String(AppInfo.fromProtoBufBytes(bytes).toBase64String());

        assertTrue(info.isGDTHighestPriority("splash"));
        assertEquals("gdt-key", info.getGDTAppKey("splash"));
        assertEquals("gdt-slot", info.getGDTSlotId("splash"));
        // priority exactly 10 is not above 10
        assertFalse(info.isGDTHighestPriority("banner"));
        // A slot id with no entries gives null for the GDT key.
        assertNull(info.getGDTAppKey("feed"));

        // a body that is not a message leaves an empty AppInfo
        AppInfo broken = AppInfo.fromProtoBufBytes(new byte[] {0x0a, 0x7f});
        // An empty AppInfo has no Base64 form and reports no GDT priority for any slot.
        assertNull(broken.toBase64String());
        assertFalse(broken.isGDTHighestPriority("splash"));
    }
}
