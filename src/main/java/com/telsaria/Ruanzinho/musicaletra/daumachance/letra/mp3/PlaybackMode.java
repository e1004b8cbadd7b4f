/*
 * An enum with a single value; STREAM is the default that PodcastPreferences falls back on.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

/**
 * How tracks reach the player: streamed from where they are.
 */
public enum PlaybackMode {
	STREAM
}
