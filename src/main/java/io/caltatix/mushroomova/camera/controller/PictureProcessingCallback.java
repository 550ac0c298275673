package io.caltatix.mushroomova.camera.controller;

/**
 * Колбек для захвата одиночного кадра
 */
public interface PictureProcessingCallback {

    void onShutterTriggered();

    /**
     * Raw capture bytes, delivered apart from the JPEG bytes given to onPictureTaken.
     */
    void onRawPictureTaken(byte[] rawBytes);

    void onPictureTaken(byte[] pictureJpegBytes);

}
