/*
 * The service is held only weakly, so the binder alone does not keep it reachable, and
 * serviceReference.get() can return null.
 */
package net.ValreDex.djremixterbaru2018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a service of this app hands to the components bound to it: a reference to the service.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
