package io.caltatix.mushroomova.models;

import java.util.List;

/**
 * A group of stickers with the drawable shown as its icon.
 */
public class StickerCategory {

    private int mImageResId;
    private List<Sticker> mStickers;

    public StickerCategory(int imageResId, List<Sticker> stickers) {
        mImageResId = imageResId;
        mStickers = stickers;
    }

    public int getImageResId() {
        return mImageResId;
    }

    public List<Sticker> getStickers() {
        return mStickers;
    }
}
