/*
 * Holds one final service reference; clients cast the IBinder from onBind and call getService.
 */
package com.alvaza.scporiginalvoice.donate;

import android.os.Binder;

/**
 * Hands a bound local service to its clients.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
