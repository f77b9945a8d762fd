/*
 * Lists the ways remote tracks can be played; streaming is the only one.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the audio service plays remote tracks.
 */
public enum PlayerType {
    STREAM
}
