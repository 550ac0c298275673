/*
 * Robolectric tests for the sticker picker and for two list helpers it uses. open() builds
 * StickersActivity and polls, draining the main looper, until its RecyclerView has items or five
 * seconds pass. tap() measures and lays out that list at 480x800 so that view holders exist,
 * clicks one, and returns whatever adapter is set after the click, which in the picker can be a
 * category's sticker list. The other tests drive GridItemSpacingDecoration and
 * RecyclerArrayAdapter directly, without an activity.
 */
package io.caltatix.mushroomova.activities;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.caltatix.mushroomova.R;
import io.caltatix.mushroomova.models.Sticker;
import io.caltatix.mushroomova.models.StickerCategory;
import io.caltatix.mushroomova.ui.adapters.abs.RecyclerArrayAdapter;
import io.caltatix.mushroomova.ui.views.GridItemSpacingDecoration;
import io.caltatix.mushroomova.ui.views.abs.AbsViewHolder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StickersActivityTest {

    private static StickersActivity open() throws InterruptedException {
        StickersActivity a = Robolectric.buildActivity(StickersActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv);
        // On timeout the loop ends anyway and returns with an empty list.
        for (long end = System.currentTimeMillis() + 5000; rv.getAdapter().getItemCount() == 0
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        return a;
    }

    private static RecyclerArrayAdapter tap(Activity a, int position) {
        RecyclerView rv = a.findViewById(R.id.rv);
        // Each spec ORs the size with the EXACTLY mode; without measure and layout
        // findViewHolderForAdapterPosition returns null.
        rv.measure(480 | View.MeasureSpec.EXACTLY, 800 | View.MeasureSpec.EXACTLY);
        rv.layout(0, 0, 480, 800);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        return (RecyclerArrayAdapter) rv.getAdapter();
    }

    // Categories show their first sticker; a tap opens one, back returns, back cancels, a sticker is picked.
    @Test
    public void pickOrCancel() throws Exception {
        StickersActivity a = open();
        RecyclerView rv = a.findViewById(R.id.rv);
        RecyclerArrayAdapter categories = (RecyclerArrayAdapter) rv.getAdapter();
        assertEquals(2, categories.getItemCount());
        assertEquals(R.drawable.sticker_red_circle, ((StickerCategory) categories.getItem(0)).getImageResId());
        assertEquals(R.drawable.sticker_green_triangle, ((StickerCategory) categories.getItem(1)).getImageResId());

        // Tapping category 1 swaps in its stickers, whose item 1 is the yellow diamond; inside a
        // category the toolbar label reads Back.
        assertEquals(R.drawable.sticker_yellow_diamond, ((Sticker) tap(a, 1).getItem(1)).getImageResId());
        assertEquals("Back", ((TextView) a.findViewById(R.id.btn_toolbar_back)).getText().toString());

        // Back from a category restores the very same categories adapter and the Cancel label, and
        // the activity keeps running.
        a.onBackPressed();
        assertSame(categories, rv.getAdapter());
        assertEquals("Cancel", ((TextView) a.findViewById(R.id.btn_toolbar_back)).getText().toString());
        assertFalse(a.isFinishing());

        // Cancel at category level finishes with RESULT_CANCELED and no data.
        a.findViewById(R.id.btn_toolbar_back).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());

        // A fresh activity: category 0 then its sticker 1 finishes with RESULT_OK and the blue
        // square parcelled under extra_key_sticker.
        a = open();
        tap(a, 0);
        tap(a, 1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Sticker s = shadowOf(a).getResultIntent().getParcelableExtra("extra_key_sticker");
        assertEquals(R.drawable.sticker_blue_square, s.getImageResId());
    }

    // Offsets of first, middle and last column, first and second row, with and without edges.
    @Test
    public void gridSpacing() {
        // Reads positions from view tags, so the decoration can be fed any position without an
        // adapter or layout.
        RecyclerView rv = new RecyclerView(RuntimeEnvironment.getApplication()) {
            @Override
            public int getChildAdapterPosition(View child) {
                return (Integer) child.getTag();
            }
        };
        // Rects flatten as left top right bottom, with spacing 30 and 3 columns. With edges, every
        // item gets bottom 30, the first row gets top 30, and columns split left/right as 30/10,
        // 20/20 and 10/30. Without edges, only later rows get top 30, and columns get 0/20, 10/10
        // and 20/0.
        String[] expected = {"30 30 10 30", "20 30 20 30", "10 30 30 30", "30 0 10 30",
                "0 0 20 0", "10 0 10 0", "20 0 0 0", "0 30 20 0"};
        for (int i = 0; i < 8; i++) {
            View v = new View(rv.getContext());
            v.setTag(i % 4);
            Rect r = new Rect();
            // Positions 0 to 3 are checked first with edges (i below 4), then again without.
            new GridItemSpacingDecoration(30, 3, i < 4).getItemOffsets(r, v, rv, null);
            assertEquals(expected[i], r.flattenToString());
        }
    }

    /**
     * The adapter is given this class and returns holders of it from onCreateViewHolder. progress
     * is a Boolean, so it stays null until set and a missing call fails the equality check.
     */
    public static class Holder extends AbsViewHolder<String> {
        Boolean progress;

        public Holder(ViewGroup parent) {
            super(new FrameLayout(parent.getContext()));
        }

        @Override
        public void bindData(String item, int position) {
        }

        @Override
        public void setProgressVisible(boolean visible) {
            progress = visible;
        }
    }

    // Bounds, copied data, appending, progress on the last item and clicks with adapter and position.
    @Test
    public void arrayAdapter() {
        RecyclerArrayAdapter<String, Holder> adapter = new RecyclerArrayAdapter<>(Holder.class);
        // An empty adapter answers getItem with null rather than throwing.
        assertNull(adapter.getItem(0));
        List<String> data = new ArrayList<>(Arrays.asList("a", "b"));
        // setData keeps its own copy, so adding c to the list leaves the count at 2. updateData
        // also copies, so 3 stays after d is added. addData appends a copy of a, b, c, d, which
        // gives the seven items checked below.
        adapter.setData(data);
        data.add("c");
        assertEquals(2, adapter.getItemCount());
        adapter.updateData(data);
        data.add("d");
        assertEquals(3, adapter.getItemCount());
        adapter.addData(data);
        data.clear();
        assertEquals(Arrays.asList("a", "b", "c", "a", "b", "c", "d"), adapter.getItems());
        // Positions below 0 or past the end give null.
        assertNull(adapter.getItem(-1));
        assertNull(adapter.getItem(7));

        final Object[] clicked = new Object[2];
        adapter.setOnViewInItemClickListener((ad, v, position) -> {
            clicked[0] = ad;
            clicked[1] = position;
        });
        // The progress must show only on the last position, 6.
        adapter.showLastItemProgress(true);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        Holder h = null;
        for (int i = 0; i < 7; i++) {
            h = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(h, i);
            assertEquals(i == 6, h.progress);
        }
        // The click on the holder last bound at 6 must report this adapter and position 6.
        h.itemView.performClick();
        assertSame(adapter, clicked[0]);
        assertEquals(6, clicked[1]);
        // After replacing the data with one item and rebinding at 0, the holder shows no progress,
        // and its click reports the new position 0.
        adapter.updateData(Arrays.asList("x"));
        adapter.onBindViewHolder(h, 0);
        assertFalse(h.progress);
        h.itemView.performClick();
        assertEquals(0, clicked[1]);
    }
}
