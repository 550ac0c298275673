package io.caltatix.mushroomova.camera.controller;

/**
 * Обобщенный результат отложенной операции камеры: успешное завершение или ошибка с кодом
 */
public interface CameraDelayedOperationResult {

    void onOperationCompleted(CameraController cameraController);

    /**
     * The error comes with a numeric code for the caller to branch on.
     */
    void onOperationFailed(Throwable error, int errorCode);

}
