/*
 * The stages of loading, expanding and saving a playlist, each with its outcomes. Renaming a
 * constant breaks names that are already stored.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

/**
 * What a playlist manager last did with its playlist. The name is stored in preferences and sent
 * in broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
