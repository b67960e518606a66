/*
 * Robolectric tests drive ImagePicker inside a plain FragmentActivity. They record listener calls
 * in events, changed and selected, and click the grid, the picker's title bar and the preview
 * shown by ViewPagerDialogFragment. They check that add and camera tiles reach onItemClick and
 * image taps reach onItemAction. They also cover deleting in the preview, the max count, the done
 * button, and a preview that closes when the activity is recreated.
 */
package com.selnevo.image.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.selnevo.image.model.ImageItem;
import com.selnevo.image.model.ImagePickerConfig;
import com.selnevo.image.model.ImagePickerConfig.ViewMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
// WooApplication joins the build with the whole tree; the picker needs no more than a plain Application
@Config(application = Application.class)
public class ImagePickerTest {

    private org.robolectric.android.controller.ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private LinearLayout container;
    /**
     * Holds the calls in order, as "click:uri", "cancel" or "action:index:uri".
     */
    private final ArrayList<String> events = new ArrayList<String>();
    private ArrayList<ImageItem> changed;
    private ArrayList<ImageItem> selected;

    private final ImagePickerListener listener = new ImagePickerListener() {
        public void onItemClick(ImageItem item) {
            events.add("click:" + item.uri);
        }

        public void onImagesChanged(ArrayList<ImageItem> items) {
            changed = items;
        }

        public void onCancel() {
            events.add("cancel");
        }

        public void onImagesSelected(ArrayList<ImageItem> items) {
            selected = items;
        }

        public void onItemAction(ImagePicker picker, int index, String uri) {
            events.add("action:" + index + ":" + uri);
        }
    };

    @Before
    public void setUp() {
        // setup drives the activity to resumed, and the container becomes its content view, so the
        // picker's views sit in a window.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        container = new LinearLayout(activity);
        activity.setContentView(container);
    }

    private static ImageItem item(String uri) {
        ImageItem item = new ImageItem();
        item.uri = uri;
        return item;
    }

    private ImagePicker picker(ViewMode mode, int maxCount) {
        ImagePickerConfig config = new ImagePickerConfig(activity.getResources().getDisplayMetrics());
        config.setViewMode(mode);
        config.setMaxCount(maxCount);
        // A format string with %d, filled with the max count.
        config.setMaxSelectionAlert("最多只能选择%d张照片");
        config.setDoneText("完成");
        ImagePicker picker = new ImagePicker(container, config, listener);
        // The picker shows its preview through this manager, and the tests look it up under the
        // tag "image_pager".
        picker.setFragmentManager(activity.getSupportFragmentManager());
        return picker;
    }

    private GridView grid() {
        // The tests take the grid to be the picker's last child in the container; the last test
        // reads the title bar as child 0.
        return (GridView) container.getChildAt(container.getChildCount() - 1);
    }

    private void clickTile(int position) {
        GridView grid = grid();
        // The tile is built fresh from the adapter rather than taken from a laid-out grid, so
        // clicks work without a layout pass; position is also passed as the row id.
        View tile = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(tile, position, position);
    }

    @Test
    public void addTileAsksCallerAndDeletingInPreviewNamesTheOriginalPosition() {
        ImagePicker picker = picker(ViewMode.ViewAndDelete, 9);
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        items.add(item("file:///a.jpg"));
        items.add(item("file:///b.jpg"));
        ImageItem addTile = item(null);
        // An item with no uri and checked set; the test expects a click on it to reach onItemClick
        // with a null uri.
        addTile.checked = true;
        addTile.index = 1;
        items.add(addTile);
        picker.setImages(items);

        clickTile(2);
        assertEquals("click:null", events.get(0));

        // 点第二张图：先告诉调用者，再打开可删除的大图浏览，删除的是原列表第 1 张
        clickTile(1);
        // Runs the main looper so the preview fragment's transaction is committed before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("image_pager").getView();
        // In ViewPagerDialogFragment the pager is child 0 and the title bar child 1, and in
        // ViewAndDelete mode the delete button is the bar's last child.
        ViewGroup titleBar = (ViewGroup) root.getChildAt(1);
        titleBar.getChildAt(titleBar.getChildCount() - 1).performClick();
        assertEquals("action:1:file:///b.jpg", events.get(events.size() - 1));

        // After this removal the list has 2 entries, and the add tile has moved to position 1
        // while still checked; onImagesChanged receives the same list object.
        picker.removeImage(1);
        assertSame(items, changed);
        assertEquals(2, items.size());
        assertTrue(items.get(1).checked);
    }

    @Test
    public void anOpenPreviewClosesWhenTheScreenIsMadeAgain() {
        ImagePicker picker = picker(ViewMode.ViewAndDelete, 9);
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        items.add(item("file:///a.jpg"));
        picker.setImages(items);
        clickTile(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("image_pager") != null);

        // a rotation makes the screen and its fragments again, with none of the preview's images
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated fragment has no images, so its onCreate dismisses it and the tag no longer
        // resolves.
        assertEquals(null, controller.get().getSupportFragmentManager().findFragmentByTag("image_pager"));
    }

    @Test
    public void multiplePickStopsAtMaxCountAndDoneReturnsTheSelection() {
        // With a max count of 1, the second check below must be refused, leaving changed with 1
        // item.
        ImagePicker picker = picker(ViewMode.Pick_Multiple, 1);
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        ImageItem camera = item(null);
        camera.checked = true;
        items.add(camera);
        items.add(item("file:///a.jpg"));
        items.add(item("file:///b.jpg"));
        picker.setImages(items);

        // In each tile's FrameLayout, child 1 is taken as the check control, and tiles 1 and 2 are
        // checked in turn.
        GridView grid = grid();
        ((FrameLayout) grid.getAdapter().getView(1, null, grid)).getChildAt(1).performClick();
        ((FrameLayout) grid.getAdapter().getView(2, null, grid)).getChildAt(1).performClick();
        assertEquals(1, changed.size());
        assertTrue(items.get(1).selected);
        assertTrue(!items.get(2).selected);

        // 点图片本身不是勾选，而是交给调用者（裁剪或预览）；拍照格交给 onItemClick
        clickTile(2);
        clickTile(0);
        assertEquals("action:2:file:///b.jpg", events.get(0));
        assertEquals("click:null", events.get(1));

        ViewGroup titleBar = (ViewGroup) container.getChildAt(0);
        // Child 2 of the picker's title bar is taken as the done button, and its click delivers
        // the single checked item.
        titleBar.getChildAt(2).performClick();
        assertEquals(1, selected.size());
        assertEquals("file:///a.jpg", selected.get(0).uri);
    }
}
