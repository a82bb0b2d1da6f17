// Stand-in written here for com.theartofdev.edmodo:android-image-cropper, which no registry
// serves; it holds only what this app calls (the Guidelines option, carried along unused).
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** How crop guidelines would be shown; this stand-in has no crop UI and only passes it on. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
