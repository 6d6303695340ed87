/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.draranor.audio_video_manager.adController;

public class KPNativeAdController {
}
