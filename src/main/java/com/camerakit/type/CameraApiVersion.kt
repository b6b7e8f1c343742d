/*
 * Defines three camera API version constants: AUTO, CAMERA1 and CAMERA2.
 */
package com.camerakit.type

enum class CameraApiVersion {
    AUTO, CAMERA1, CAMERA2
}
