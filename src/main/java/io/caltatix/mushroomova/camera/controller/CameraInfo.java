/*
 * Immutable pair of camera id and facing that travels through a Parcel as two ints. equals and
 * hashCode both use the two fields, so a value read back from a Parcel equals the one written.
 */
package io.caltatix.mushroomova.camera.controller;

import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One camera of the device: its id and its facing (Camera.CameraInfo.CAMERA_FACING_*).
 */
public class CameraInfo implements Parcelable {

    private final int mCameraId;
    private final int mFacing;

    public CameraInfo(int cameraId, int facing) {
        mCameraId = cameraId;
        mFacing = facing;
    }

    /**
     * Reads in the order writeToParcel writes: id first, then facing.
     */
    protected CameraInfo(Parcel in) {
        mCameraId = in.readInt();
        mFacing = in.readInt();
    }

    public int getCameraId() {
        return mCameraId;
    }

    public boolean isFrontFacingCamera() {
        return mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CameraInfo)) {
            return false;
        }
        CameraInfo other = (CameraInfo) o;
        // Both fields must match; the id alone does not make two values equal.
        return mCameraId == other.mCameraId && mFacing == other.mFacing;
    }

    @Override
    public int hashCode() {
        // Example: id 1 with facing 0 hashes to 31 * 1 + 0 = 31.
        return 31 * mCameraId + mFacing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeInt(mCameraId);
        dest.writeInt(mFacing);
    }

    public static final Creator<CameraInfo> CREATOR = new Creator<CameraInfo>() {
        @Override
        public CameraInfo createFromParcel(Parcel in) {
            return new CameraInfo(in);
        }

        @Override
        public CameraInfo[] newArray(int size) {
            return new CameraInfo[size];
        }
    };

}
