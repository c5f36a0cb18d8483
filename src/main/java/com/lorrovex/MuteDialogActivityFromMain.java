package com.lorrovex;

/**
 * The mute dialog as opened from the app's own screens (EXTRA_CALLED_FROM 1).
 */
public class MuteDialogActivityFromMain extends MuteDialogActivity {
}
