/*
 * Lets the user pick a sticker in two levels on one two-column grid. Categories are read from
 * resource arrays on a background task; tapping a category swaps in an adapter holding its
 * stickers, and tapping a sticker returns it as RESULT_OK in an Intent extra and finishes. The
 * isInCategory flag records which adapter is showing, so back goes from stickers to categories and
 * leaves the activity only from the category level.
 */
package io.caltatix.mushroomova.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.animation.AnimationUtils;

import io.caltatix.mushroomova.R;
import io.caltatix.mushroomova.analytics.GoogleAnalyticsTracker;
import io.caltatix.mushroomova.models.Sticker;
import io.caltatix.mushroomova.models.StickerCategory;
import io.caltatix.mushroomova.ui.adapters.abs.RecyclerArrayAdapter;
import io.caltatix.mushroomova.ui.views.GridAnimRecyclerView;
import io.caltatix.mushroomova.ui.views.GridItemSpacingDecoration;
import io.caltatix.mushroomova.ui.views.StickerCategoryGridItemViewHolder;
import io.caltatix.mushroomova.ui.views.StickerGridItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class StickersActivity extends BaseActivity implements RecyclerArrayAdapter.OnViewInItemClickListener {

    private GridAnimRecyclerView mRecyclerStickers;

    private RecyclerArrayAdapter<StickerCategory, StickerCategoryGridItemViewHolder> mStickerCategoriesAdapter;
    private RecyclerArrayAdapter<Sticker, StickerGridItemViewHolder> mStickersAdapter;

    /**
     * True while mStickersAdapter is attached; a category tap sets it and back clears it.
     */
    private boolean isInCategory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stickers);

        GoogleAnalyticsTracker.trackScreen(getApplication(), "CategoryScreen");
    }

    @Override
    protected void initViews() {
        super.initViews();

        mRecyclerStickers = (GridAnimRecyclerView) findViewById(R.id.rv);
        mRecyclerStickers.setLayoutManager(new GridLayoutManager(this, 2));
        // Spacing of margin_large is applied for 2 columns, matching the GridLayoutManager span.
        mRecyclerStickers.addItemDecoration(new GridItemSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.margin_large), 2, true));
        mRecyclerStickers.setHasFixedSize(true);

        // Both adapters are built once and share this activity as click listener;
        // onViewInItemClick tells them apart by the type of the tapped item.
        mStickerCategoriesAdapter = new RecyclerArrayAdapter<>(StickerCategoryGridItemViewHolder.class);
        mStickerCategoriesAdapter.setOnViewInItemClickListener(this);
        mStickersAdapter = new RecyclerArrayAdapter<>(StickerGridItemViewHolder.class);
        mStickersAdapter.setOnViewInItemClickListener(this);
        mRecyclerStickers.setAdapter(mStickerCategoriesAdapter);
        // The category adapter is attached empty and filled when the task finishes.
        new GetStickersTask().execute();

    }

    @Override
    public void onBackPressed() {
        if (isInCategory) {
            isInCategory = false;
            // Puts back the cancel toolbar used at the category level.
            setupToolBarIfNeed(R.layout.toolbar_cancel);
            mRecyclerStickers.setAdapter(mStickerCategoriesAdapter);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onViewInItemClick(RecyclerArrayAdapter adapter, View v, int itemPosition) {
        Object item = adapter.getItem(itemPosition);
        if (item instanceof StickerCategory) {
            isInCategory = true;
            // The chosen category's stickers replace whatever an earlier category left in the
            // shared stickers adapter.
            mStickersAdapter.setData(((StickerCategory) item).getStickers());
            setupToolBarIfNeed(R.layout.toolbar_back);
            // The layout animation is set before the adapter swap and scheduled after it, so the
            // newly bound sticker cells animate in.
            mRecyclerStickers.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.grid_recycler_view));
            mRecyclerStickers.setAdapter(mStickersAdapter);
            mRecyclerStickers.scheduleLayoutAnimation();

            GoogleAnalyticsTracker.trackScreen(getApplication(), "StickerScreen");
            // The label is the category's position in the grid, e.g. "3" for the fourth category.
            GoogleAnalyticsTracker.trackEvent(getApplication(), "Category", String.valueOf(itemPosition), null);
        } else if (item instanceof Sticker) {
            // The sticker is logged by its image's resource name, in package:type/entry form,
            // rather than by numeric id.
            GoogleAnalyticsTracker.trackEvent(getApplication(), "Sticker", getResources().getResourceName(((Sticker) item).getImageResId()), null);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_KEY_STICKER, (Sticker) item));
            finish();
        }
    }

    /**
     * R.array.sticker_categories lists references to further arrays, one per category, whose
     * entries are sticker image ids; a category entry that does not resolve to a resource id (0)
     * is skipped. Each category's icon is its first sticker, so every referenced array must hold
     * at least one entry.
     */
    private List<StickerCategory> getStickers() {
        List<StickerCategory> stickerCategories = new ArrayList<>();
        TypedArray categoriesIds = getResources().obtainTypedArray(R.array.sticker_categories);
        for (int i = 0; i < categoriesIds.length(); i++) {
            int stickersArrayId = categoriesIds.getResourceId(i, 0);
            if (stickersArrayId != 0) {
                TypedArray stickersIds = getResources().obtainTypedArray(stickersArrayId);
                List<Sticker> stickers = new ArrayList<>();
                for (int s = 0; s < stickersIds.length(); s++) {
                    stickers.add(new Sticker(stickersIds.getResourceId(s, 0)));
                }
                // Each TypedArray is recycled once read, as the Resources API requires.
                stickersIds.recycle();
                stickerCategories.add(new StickerCategory(
                        stickers.get(0).getImageResId(), // use the first sticker as category icon
                        stickers
                ));
            }
        }
        categoriesIds.recycle();

        return stickerCategories;
    }

    /**
     * Reads the resources off the main thread; onPostExecute then applies the list on the main
     * thread.
     */
    private class GetStickersTask extends AsyncTask<Void, List<StickerCategory>, List<StickerCategory>> {

        @Override
        protected List<StickerCategory> doInBackground(Void... params) {
            return getStickers();

        }

        @Override
        protected void onPostExecute(List<StickerCategory> stickerCategories) {
            super.onPostExecute(stickerCategories);
            // Skipped when the activity is already finishing, e.g. the user left before loading
            // completed.
            if (!isFinishing()) {
                mStickerCategoriesAdapter.updateData(stickerCategories);
            }
        }
    }

}
