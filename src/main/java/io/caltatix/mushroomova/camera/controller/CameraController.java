package io.caltatix.mushroomova.camera.controller;

import android.view.SurfaceView;

import java.io.IOException;

public interface CameraController {

    boolean isReady();

    /* Делаем снимок и возвращаем изображение в байтах через колбек */
    void takePicture(final PictureProcessingCallback pictureProcessingCallback);

    /* Тут подрубаемся на обработчик кадров в реальном времени и также грузим обработанные данные в UI*/
    void requestLiveData(final LiveDataProcessingCallback liveDataProcessingCallback);

    /* Запускаем предпросмотр */
    void startPreview(SurfaceView surface) throws IOException;

    /* Стоп предпросмотр */
    void stopPreview();

    /* Запрашиваем фокусировку */
    void requestFocus();

    /* Корректно закрываем и уничтожаем ресурсы камеры*/
    void close();


    /**
     * This variant reports success or failure through closeResult instead of finishing before it
     * returns.
     */
    void close(CameraDelayedOperationResult closeResult);

    void switchAutoFocus(boolean isEnabled);

    void switchFlashlight(boolean isEnabled);

    /**
     * Rotation to apply to a photo taken by this controller.
     */
    int getResultPhotoRotation();

}
