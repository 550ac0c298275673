/*
 * Robolectric test of the ListView ArrayAdapter using a holder that records its bound item and
 * progress flag. state() fetches the holder from a row view's tag and renders the item followed by
 * + or - for progress. The list is laid out at 100x500 so that all three rows exist before
 * binding, clicks and row reuse are checked.
 */
package io.caltatix.mushroomova.ui.adapters.abs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import io.caltatix.mushroomova.ui.views.abs.AbsViewHolder;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ArrayAdapterTest {

    public static class Holder extends AbsViewHolder<String> {
        String row;
        boolean progress;

        public Holder(ViewGroup parent) {
            super(new FrameLayout(parent.getContext()));
        }

        @Override
        public void bindData(String item, int position) {
            row = item;
        }

        @Override
        public void setProgressVisible(boolean visible) {
            progress = visible;
        }
    }

    private static String state(View row) {
        // The adapter keeps each row's holder in the view's tag.
        Holder h = (Holder) row.getTag();
        return h.row + (h.progress ? "+" : "-");
    }

    @Test // rows bound, clicks redirected, progress on the last row
    public void rows() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        ArrayAdapter<String, Holder> adapter = new ArrayAdapter<>(Holder.class);
        adapter.setData(Arrays.asList("a", "b", "c"));
        int[] clicked = {-1};
        adapter.setOnViewInItemClickListener((v, position) -> clicked[0] = position);
        list.setAdapter(adapter);
        adapter.showLastItemProgress(true);
        // Each spec ORs the EXACTLY mode with the size in pixels.
        list.measure(View.MeasureSpec.EXACTLY | 100, View.MeasureSpec.EXACTLY | 500);
        list.layout(0, 0, 100, 500);
        String rows = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += state(list.getChildAt(i));
        }
        assertEquals("a-b-c+", rows);
        // Clicking the second row reports position 1 to the listener.
        list.getChildAt(1).performClick();
        assertEquals(1, clicked[0]);
        View last = list.getChildAt(2);
        // Passing the last row's view back as convertView for position 0 rebinds the same holder:
        // item a, no progress.
        adapter.getView(0, last, list);
        assertEquals("a-", state(last));
    }
}
