package com.dralerio.laguterpopuleroffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds only a weak reference, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder
{
	/**
	 * Empty once the service has been collected, so callers must check get() for null.
	 */
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service)
	{
		serviceReference = new WeakReference<S>(service);
	}
}
