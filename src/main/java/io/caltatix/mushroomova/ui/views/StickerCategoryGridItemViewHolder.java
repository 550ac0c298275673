/*
 * Binds one StickerCategory into a grid cell from grid_item_sticker, loading its image resource
 * into the cell's ImageView through Glide. The constructor inflates the cell and finds its
 * ImageView; bindData then runs for each item shown.
 */
package io.caltatix.mushroomova.ui.views;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.caltatix.mushroomova.R;
import io.caltatix.mushroomova.models.StickerCategory;
import io.caltatix.mushroomova.ui.views.abs.AbsViewHolder;

public class StickerCategoryGridItemViewHolder extends AbsViewHolder<StickerCategory> {


    private ImageView mIvSticker;

    public StickerCategoryGridItemViewHolder(ViewGroup root) {
        // attachToRoot is false, so root only supplies layout params.
        super((ViewGroup) LayoutInflater.from(root.getContext()).inflate(R.layout.grid_item_sticker, root, false));

        mIvSticker = (ImageView) itemView.findViewById(R.id.iv_sticker);
    }

    @Override
    public void bindData(StickerCategory item, int position) {
        // Loads by resource id with full disk caching; a new request into the same view replaces
        // the previous one.
        Glide
                .with(itemView.getContext())
                .load(item.getImageResId())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(mIvSticker);
    }
}
