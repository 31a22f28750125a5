package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.Service;
import android.os.Binder;

/**
 * The binder the app's services hand to their bound screens, which cast getService() back to the
 * service they bound.
 */
final class ServiceBinder extends Binder
{
	private final Service service;

	ServiceBinder(final Service service)
	{
		this.service = service;
	}

	Service getService()
	{
		return this.service;
	}
}
