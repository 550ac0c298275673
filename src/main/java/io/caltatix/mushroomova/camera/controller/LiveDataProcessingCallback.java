package io.caltatix.mushroomova.camera.controller;

/**
 * Колбек для обработки кадров в реальном времени и загрузки их в UI
 * Так сказать постоянный захват, тут можно работать в реальномном времени с изображением и даже рисовать и
 * загружать на экран
 */
public interface LiveDataProcessingCallback {

    /**
     * Gets a raw frame with its size and returns an object built from it.
     */
    Object onProcessCameraFrame(byte[] cameraFrameBytes, int frameWidth, int frameHeight);

    /**
     * Receives a processed frame object for display.
     */
    void onReceiveProcessedCameraFrame(Object processedFrameObject);

}
