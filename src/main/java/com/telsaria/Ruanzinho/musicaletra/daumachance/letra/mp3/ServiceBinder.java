/*
 * A Binder that carries a weak reference to its service, so clients read serviceReference.get(),
 * which can return null once the service has been collected.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service itself. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
