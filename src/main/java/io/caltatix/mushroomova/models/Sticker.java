/*
 * Holds one drawable resource id and writes it into a Parcel as a single int, which the Parcel
 * constructor reads back when CREATOR rebuilds the sticker.
 */
package io.caltatix.mushroomova.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sticker: the id of its drawable. Parcelable, so StickersActivity can return it in an Intent.
 */
public class Sticker implements Parcelable {

    private int mImageResId;

    public Sticker(int imageResId) {
        mImageResId = imageResId;
    }

    protected Sticker(Parcel in) {
        // Reads the single int that writeToParcel writes.
        mImageResId = in.readInt();
    }

    public int getImageResId() {
        return mImageResId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mImageResId);
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
}
