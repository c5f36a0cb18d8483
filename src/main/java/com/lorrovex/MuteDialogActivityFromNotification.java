package com.lorrovex;

/**
 * The mute dialog as opened from a widget (EXTRA_CALLED_FROM 2), in a task of its own.
 */
public class MuteDialogActivityFromNotification extends MuteDialogActivity {
}
