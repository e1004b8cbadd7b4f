/*
 * Hands out distinct request codes from one thread-shared counter: the first call returns 1001,
 * and each later call returns one more.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntents that differ only in their extras need request codes of their own.
 */
public final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
