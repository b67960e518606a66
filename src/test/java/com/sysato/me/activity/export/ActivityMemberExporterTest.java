/*
 * Exports the members of an activity to an .xls file with ActivityMemberExporter and reads it back
 * with jxl. The activity is parsed with Gson from JSON that declares one extra enrolment field, id
 * 1. The first member answers that field and carries a create time. The second has neither. jxl's
 * getCell takes the column first and then the row, both counted from zero. The table starts at
 * column 1, row 1: the title, then the header row, then one row per member.
 */
package com.sysato.me.activity.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.sysato.me.model.response.ActivityMember;
import com.sysato.me.model.response.Publish;
import com.sysato.me.model.vo.ActivityMemberInfo;
import com.sysato.me.model.vo.PublishInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * E5: the joined members of an activity are exported to an .xls that jxl reads back: title, the
 * fixed headers plus the enrolment field, one row per member, an unanswered field left empty.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivityMemberExporterTest {

    @Test
    public void memberListIsWrittenToASheet() throws Exception {
        Gson gson = new Gson();
        // Extra field id 1 is matched against the id in each member's extra_infos, and it adds a
        // fifth header after the four fixed ones.
        PublishInfo activity = new PublishInfo(gson.fromJson("{\"id\":7,\"type\":4,\"title\":\"春游\","
                + "\"extra_fields\":[{\"id\":1,\"name\":\"学校\",\"type\":0,\"tag_type\":0}]}", Publish.class));
        List<ActivityMemberInfo> members = new ArrayList<ActivityMemberInfo>();
        members.add(new ActivityMemberInfo(gson.fromJson("{\"id\":1,\"create_time\":\"2026-05-01T12:00:00Z\","
                + "\"member\":{\"id\":31,\"nickname\":\"小王\",\"phone_num\":\"13800000001\"},"
                + "\"extra_infos\":[{\"id\":1,\"value\":\"一中\"}]}", ActivityMember.class), activity));
        // This member has no create_time and no extra_infos, so its time cell and its field cell
        // come out empty.
        members.add(new ActivityMemberInfo(gson.fromJson("{\"id\":2,"
                + "\"member\":{\"id\":32,\"nickname\":\"小李\",\"phone_num\":\"13800000002\"}}",
                ActivityMember.class), activity));

        ActivityMemberExporter exporter = new ActivityMemberExporter(RuntimeEnvironment.getApplication(), activity);
        // An empty member list gives null instead of a file. This is checked before the real
        // export.
        assertNull(exporter.exportMemberList(new ArrayList<ActivityMemberInfo>()));
        File file = exporter.exportMemberList(members);
        assertNotNull(file);
        assertTrue(file.getName().endsWith(".xls"));

        Workbook book = Workbook.getWorkbook(file);
        Sheet sheet = book.getSheet(0);
        // The title cell holds the activity title followed by a space and the fixed suffix.
        assertEquals("春游 报名名单", sheet.getCell(1, 1).getContents());
        String[] headers = { "序号", "姓名", "手机号", "报名时间", "学校" };
        for (int i = 0; i < headers.length; i++) {
            assertEquals(headers[i], sheet.getCell(1 + i, 2).getContents());
        }
        // The serial number counts from 1 in column 1.
        assertEquals("1", sheet.getCell(1, 3).getContents());
        assertEquals("小王", sheet.getCell(2, 3).getContents());
        assertEquals("13800000001", sheet.getCell(3, 3).getContents());
        // Only the leading date and the space after it are checked. Whatever follows is left open.
        assertTrue(sheet.getCell(4, 3).getContents().startsWith("2026-05-01 "));
        assertEquals("一中", sheet.getCell(5, 3).getContents());
        assertEquals("2", sheet.getCell(1, 4).getContents());
        assertEquals("小李", sheet.getCell(2, 4).getContents());
        assertEquals("", sheet.getCell(4, 4).getContents());
        assertEquals("", sheet.getCell(5, 4).getContents());
        // Five rows: row 0 is untouched, row 1 is the title, row 2 the headers, and rows 3 and 4
        // the members. So nothing is written below the last member.
        assertEquals(5, sheet.getRows());
        // Closes the workbook that jxl opened on the exported file.
        book.close();
    }
}
