package com.dralerio.laguterpopuleroffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the app's services under Robolectric, which only records startService and
 * bindService: it creates the services the manifest declares, registers the binders for
 * bindService and hands each started intent to its service's onStartCommand. Every media source
 * plays as a 2000 ms track, and external storage is mounted.
 */
public final class AppHost
{
	/**
	 * Every hosted player reports this length. Tests that end a track advance 100 ms past it.
	 */
	public static final int TRACK_MILLIS = 2000;

	/**
	 * One controller per service class name, so started intents and bindService reach the same
	 * instance that gave the binder.
	 */
	private static final Map<String, ServiceController<? extends Service>> hosted = new HashMap<>();
	/**
	 * Services whose onBind returned a binder. They stay hosted even after an IntentService stops
	 * itself.
	 */
	private static final Map<String, Boolean> bindable = new HashMap<>();
	/**
	 * The full intent of each bind lookup. idle drops one matching started intent per entry
	 * instead of delivering it.
	 */
	private static final List<Intent.FilterComparison> binds = new ArrayList<>();
	/**
	 * Never reset, so each onStartCommand gets a new id, even across tests.
	 */
	private static int startId;

	private AppHost()
	{
	}

	/** Call before the test opens a screen. */
	public static void start()
	{
		// The maps are static and outlive a test. Clearing them keeps an earlier test's
		// controllers from receiving intents.
		hosted.clear();
		bindable.clear();
		binds.clear();
		// Duration 2000 with preparation delay 0, so every source prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Application app = RuntimeEnvironment.getApplication();

		// Robolectric finds a bind's binder by the whole intent, action included; the app binds one
		// service with several actions, so the binders are looked up by component alone. Robolectric
		// also lists a bind among the started services: it is noted here so it is not started.
		ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForIntent", new HashMap<Intent.FilterComparison, Object>()
		{
			@Override
			public Object put(Intent.FilterComparison key, Object value)
			{
				// Stored under the component alone, so all actions of one service share a single
				// binder.
				return(super.put(byComponent(key), value));
			}

			@Override
			public Object getOrDefault(Object key, Object fallback)
			{
				// Records the full intent, action included, because that is what idle compares
				// with the started list.
				binds.add((Intent.FilterComparison)key);
				return(super.getOrDefault(byComponent((Intent.FilterComparison)key), fallback));
			}

			@Override
			public boolean containsKey(Object key)
			{
				// Must use the same key as put and getOrDefault, or a bind that carries an action
				// would look unregistered.
				return(super.containsKey(byComponent((Intent.FilterComparison)key)));
			}
		});

		try
		{
			// PackageInfo.services is filled only when GET_SERVICES is asked for.
			ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;

			for(ServiceInfo info : services)
			{
				// Every declared service is created up front so it can be asked for a binder.
				ServiceController<? extends Service> controller = create(new Intent().setClassName(app, info.name));
				// Asked with a bare component intent, so the binder registered does not depend on
				// an action.
				IBinder binder = controller.get().onBind(new Intent().setClassName(app, info.name));

				if(binder != null)
				{
					ComponentName component = new ComponentName(app, info.name);
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
					bindable.put(info.name, true);
				}
				else
				{
					// A service without a binder is not kept; it is created again when an intent
					// is started for it.
					controller.destroy();
					hosted.remove(info.name);
				}
			}
		}
		catch(PackageManager.NameNotFoundException error)
		{
			throw new IllegalStateException(error);
		}
	}

	/** Call after the test: destroys the hosted services. */
	public static void stop()
	{
		for(ServiceController<? extends Service> controller : hosted.values())
			controller.destroy();

		hosted.clear();
		bindable.clear();
		binds.clear();
		// The next test is a new process: no manager holds a playlist yet, and no screen a test left
		// started is still registered with the support library's LocalBroadcastManager, which
		// Robolectric does not reset.
		Audio581100_PlaylistManager.setCurrentPlaylist(null);
		Audio581106_PlaylistManager.setCurrentPlaylist(null);
		Audio597477_PlaylistManager.setCurrentPlaylist(null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Opens a screen as a launch does and lets it bind and settle. */
	public static Activity open(Class<? extends Activity> screen)
	{
		// setup() runs the launch lifecycle through resume. idle then delivers the services the
		// screen started meanwhile.
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		idle();
		return(activity);
	}

	/** The track's context menu as a long press on its row builds it; null without that entry. */
	public static MenuItem contextItem(Activity activity, int position, int titleId)
	{
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Without measure and layout the recycler binds no rows, and
		// findViewHolderForAdapterPosition returns null. A row below 5000 px gives null the same
		// way.
		recycler.measure(1000, 5000);
		recycler.layout(0, 0, 1000, 5000);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);

		for(int i = 0; i < menu.size(); i++)
		{
			// Matches the resolved string, so the title depends on the test's resource
			// configuration.
			if(menu.getItem(i).getTitle().toString().equals(activity.getString(titleId)))
				return menu.getItem(i);
		}
		return null;
	}

	/** The hosted instance of a service, created if it is not running. */
	public static <S extends Service> S service(Class<S> cls)
	{
		ServiceController<? extends Service> controller = hosted.get(cls.getName());

		// A service that is not hosted is created here with an action-less intent. This covers one
		// that had no binder and an IntentService that stopped itself.
		if(controller == null)
			controller = create(new Intent(RuntimeEnvironment.getApplication(), cls));

		return(cls.cast(controller.get()));
	}

	/**
	 * Runs until nothing is left to do now: hands each started intent to its service (waiting for
	 * an IntentService's worker to finish it) and idles the main looper.
	 */
	public static void idle()
	{
		// Capped at 1000 rounds, so services that start each other without end fail instead of
		// hanging.
		for(int round = 0; round < 1000; round++)
		{
			// The main looper is idled first, so work posted there can start services before the
			// started list is read.
			shadowOf(Looper.getMainLooper()).idle();

			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

			if(intent == null)
				return;

			// remove drops one equal entry per bindService call. FilterComparison ignores extras.
			if(!binds.remove(new Intent.FilterComparison(intent)))
				deliver(intent);
		}

		throw new IllegalStateException("services keep starting services");
	}

	/** Moves the clock on by millis, in steps of 100 ms, idling as it goes. */
	public static void advance(long millis)
	{
		// Starts already pending run before the clock moves.
		idle();

		for(long step; millis > 0; millis -= step)
		{
			// For example, 2100 ms becomes 21 steps of 100 ms, and services started by one step
			// are handled before the next.
			step = Math.min(100, millis);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			idle();
		}
	}

	/** Idles until the condition holds (work on other threads, such as network), at most 10 s. */
	public static void waitFor(BooleanSupplier condition)
	{
		// Measured on the wall clock, because the condition waits on real threads, not on the
		// looper clock.
		long end = System.currentTimeMillis() + 10000;

		// Idles before the first check and after each sleep, so main-thread work posted by other
		// threads gets to run.
		for(idle(); !condition.getAsBoolean(); idle())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in 10 s");

			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException error)
			{
				throw new IllegalStateException(error);
			}
		}
	}

	private static Intent.FilterComparison byComponent(Intent.FilterComparison key)
	{
		// Keeps only the component and drops action, data, categories and extras, so every intent
		// for one service compares equal.
		return(new Intent.FilterComparison(new Intent().setComponent(key.getIntent().getComponent())));
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> create(Intent intent)
	{
		try
		{
			// The intent must name a component; one with only an action throws
			// NullPointerException here.
			Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
			// Callers create only when nothing is hosted under this name.
			hosted.put(cls.getName(), controller);
			return(controller);
		}
		catch(ClassNotFoundException error)
		{
			throw new IllegalStateException(error);
		}
	}

	private static void deliver(Intent intent)
	{
		ComponentName component = intent.getComponent();

		// Implicit intents name no service and are dropped.
		if(component == null)
			return;

		ServiceController<? extends Service> controller = hosted.get(component.getClassName());

		if(controller == null)
			controller = create(intent);

		Service service = controller.get();
		service.onStartCommand(intent, 0, ++startId);

		if(service instanceof IntentService)
		{
			Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
			// Runs the intent the IntentService queued, so its work is done before the next
			// started intent is read.
			shadowOf(worker).idle();

			// An IntentService stops itself when its queue is empty; the next start makes a new one.
			if(shadowOf(service).isStoppedBySelf() && !bindable.containsKey(component.getClassName()))
			{
				controller.destroy();
				hosted.remove(component.getClassName());
			}
		}
	}
}
