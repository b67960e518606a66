/*
 * Checks TagGroup, which turns a list of TagItem into child views, against a Listener that records
 * each event as text. Tags are set first and setAddEnable then appends an add tile, so child
 * indexes follow the tag order with the add tile last. The test then fires long clicks and clicks
 * on the children and compares the order in which events were recorded.
 */
package com.sysato.me.ui.view.tagview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// WooApplication joins the build with the whole tree; the tag group needs no more than a plain Application
@Config(application = Application.class)
public class TagGroupTest {

    /**
     * A minimal TagItem whose name and deletability are fixed at construction; deleteEnable
     * decides whether a long click on its view may remove it.
     */
    private static class Tag extends TagItem {
        private final String name;
        private final boolean deletable;

        Tag(String name, boolean deletable) {
            this.name = name;
            this.deletable = deletable;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean deleteEnable() {
            return deletable;
        }
    }

    @Test
    public void presetTagsCannotBeRemovedAndTheAddTileAsksForANewTag() {
        final List<String> events = new ArrayList<String>();
        TagGroup group = new TagGroup(RuntimeEnvironment.getApplication());
        group.setListener(new TagGroup.Listener() {
            public void onTagClick(TagGroup tagGroup, TagItem item) {
                events.add("click:" + item.getName());
            }

            public void onTagRemove(TagGroup tagGroup, TagItem item) {
                events.add("remove:" + item.getName());
            }

            public void onAddClick(TagGroup tagGroup) {
                events.add("add");
            }
        });
        List<Tag> tags = new ArrayList<Tag>();
        Tag phone = new Tag("手机", false);
        // Selection is set on the item before setTags, and the child at index 0 is expected to
        // carry it over.
        phone.setSelected(true);
        tags.add(phone);
        tags.add(new Tag("公司", true));
        group.setTags(tags);
        assertEquals(2, group.getChildCount());

        // Enabling add after the tags grows the children from 2 to 3, with the new tile at index
        // 2.
        group.setAddEnable(true);
        assertEquals(3, group.getChildCount());
        assertTrue(group.getChildAt(0).isSelected());
        assertFalse(group.getChildAt(1).isSelected());

        // A long click on a tag whose deleteEnable is false is not handled, so it returns false
        // and records nothing; the deletable tag at index 1 records remove.
        assertFalse(group.getChildAt(0).performLongClick());
        group.getChildAt(1).performLongClick();
        group.getChildAt(0).performClick();
        group.getChildAt(2).performClick();
        // Only the deletable tag was reported removed, and a plain click on a tag and a click on
        // the add tile reach different listener methods.
        assertEquals("[remove:公司, click:手机, add]", events.toString());
        assertEquals("+", ((TextView) group.getChildAt(2)).getText().toString());
    }
}
