/*
 * Each test turns a field list into a JSON object, hands it with a push code to a new
 * ActivityRemindParser and checks the ActivityRemind that comes back. A single body holding every
 * field any code reads serves the whole code table, and the fields belonging to particular codes
 * are then checked one at a time. The 218 case takes its activity from elsewhere in the body, and
 * codes with no remind must give null.
 */
package com.sysato.me.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysato.me.model.vo.ActivityRemind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * E9: each activity push code (201-218) becomes the remind type the remind list shows, with the
 * activity, sender, join code or check-in it carries; unknown codes give nothing.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivityRemindParserTest {

    /**
     * Written without braces so that it can be joined with other fields; its activity id 7 is what
     * every code in the table must report.
     */
    private static final String ACTIVITY = "\"activity\":{\"id\":7,\"type\":4,\"title\":\"春游\"}";
    private static final String USER = "{\"id\":31,\"nickname\":\"小王\"}";

    /**
     * The body is a comma-separated list of fields, and wrapping it in braces makes it a single
     * JSON object.
     */
    private static ActivityRemind parse(int code, String body) {
        JsonObject json = new JsonParser().parse("{" + body + "}").getAsJsonObject();
        return new ActivityRemindParser(json, code).parse();
    }

    @Test
    public void eachCodeGivesItsRemind() {
        // Codes and types are not one to one: 210, 211 and 215 all give 10, 207 gives 7 and no
        // code gives 6, and 213 and 217 are left out because they give no remind.
        int[][] codeToType = { {201, 0}, {202, 1}, {203, 2}, {204, 3}, {205, 4}, {206, 5}, {207, 7},
                {208, 8}, {209, 9}, {210, 10}, {211, 10}, {212, 11}, {214, 12}, {215, 10}, {216, 14} };
        String body = ACTIVITY + ",\"member\":{\"id\":5,\"join_code\":4321,\"member\":" + USER + "},"
                + "\"inviter\":" + USER + ",\"user\":" + USER + ",\"comment\":\"好\","
                + "\"sign\":{\"id\":88,\"activity_id\":7,\"signed\":true}";
        for (int[] pair : codeToType) {
            ActivityRemind remind = parse(pair[0], body);
            assertEquals("code " + pair[0], pair[1], remind.getType());
            assertEquals("code " + pair[0], 7L, remind.getActivity().getId());
        }

        assertEquals(31L, parse(201, body).getSender().getUserId());
        assertEquals(31L, parse(202, body).getSender().getUserId());
        assertEquals("好", parse(203, body).getComment());
        assertEquals(4321L, (long) parse(208, body).getJoinCode());
        // 210 and 211 share type 10 and are told apart only by the apply status set on the
        // activity, 2 for one and 0 for the other.
        assertEquals(2, parse(210, body).getActivity().getActivityInfo().getApplyStatus());
        assertEquals(0, parse(211, body).getActivity().getActivityInfo().getApplyStatus());
        assertEquals(88L, parse(212, body).getCheckIn().getId());
        assertEquals(88L, parse(214, body).getCheckIn().getId());
    }

    @Test
    public void parentRemindTakesThePublishParentAndUnknownCodesGiveNothing() {
        // The body has no activity field, so the activity with id 7 has to come from the parent of
        // the publish.
        ActivityRemind remind = parse(218, "\"publish\":{\"id\":9,\"type\":1,\"parent\":{\"id\":7,\"type\":4}},"
                + "\"comment\":\"hi\"");
        assertEquals(13, remind.getType());
        assertEquals(7L, remind.getActivity().getId());
        assertEquals("hi", remind.getComment());
        assertNull(parse(218, "\"publish\":{\"id\":9,\"type\":1,\"parent\":{\"id\":7,\"type\":4}}").getComment());

        assertNull(parse(213, ACTIVITY));
        assertNull(parse(217, ACTIVITY));
    }
}
