/*
 * send delivers actions straight to one bound AudioCacheService, and a receiver on the application
 * collects its broadcasts into a list. Asynchronous work finishes only while runUntil or await
 * runs: each pass idles the main looper, then replays queued service starts onto one helper
 * instance per class. await walks the list with a cursor, so successive awaits consume broadcasts
 * in order.
 */
package abd.abdallah.lhdan.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for AudioCacheService under Robolectric: creates and binds it, sends it its
 * own actions, hands each service start it makes to one instance of that class, runs the main
 * looper, and keeps the AudioCache.broadcast.* it receives.
 */
class ServiceHost
{
	static final String EXTRA = "abd.abdallah.lhdan.offline.extra.";
	static final String BROADCAST = "abd.abdallah.lhdan.offline.AudioCache.broadcast.";

	/**
	 * Each host registers its own receiver on the shared application, so two hosts in one test
	 * each see every broadcast.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
	final AudioCacheService service = controller.create().bind().get();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	boolean print;

	/**
	 * One controller per helper class is created on its first start, so later starts reach the
	 * same instance and its state, such as FileDownloader's transfer map.
	 */
	private final Map<String, ServiceController<?>> helpers = new HashMap<String, ServiceController<?>>();
	private int startId;
	/**
	 * The index just past the broadcast await returned last; searches start here.
	 */
	private int seen;

	ServiceHost()
	{
		IntentFilter filter = new IntentFilter();
		for(String action : new String[]{"ALREADY_IN_CACHE", "DOWNLOADED", "DOWNLOADING", "DELETED",
				"ERROR", "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED"})
		{
			filter.addAction(BROADCAST + action);
		}
		// An intent's categories must all appear in the filter, so this lets broadcasts that carry
		// CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
				if(print)
				{
					System.out.println(describe(intent));
				}
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	// Sends the service one of its own actions, with an extra where name is not null:
	void send(String action, String name, String value)
	{
		Intent intent = new Intent("abd.abdallah.lhdan.offline.AudioCache.action." + action);
		if(name != null)
		{
			intent.putExtra(EXTRA + name, value);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	// Runs the main looper, and hands on the service starts, until done, ten seconds at most:
	void runUntil(BooleanSupplier done) throws Exception
	{
		// Polls every 5 ms and throws AssertionError after 10000 ms. done is checked first, so a
		// condition that already holds returns without idling.
		for(long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5))
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Drains every queued start, including ones that helpers made during this pass.
			for(Intent start; (start = shadowOf(app).getNextStartedService()) != null; )
			{
				String name = start.getComponent().getClassName();
				if(!helpers.containsKey(name))
				{
					helpers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class)).create());
				}
				helpers.get(name).withIntent(start).startCommand(0, ++startId);
			}
		}
	}

	// The next broadcast of this action after the last one returned:
	Intent await(String action) throws Exception
	{
		// Broadcasts of other actions before the match are skipped for good. For example, with
		// [SAVED, LOADED, SAVED] and seen at 0, await("LOADED") sets seen to 2, so a following
		// await("SAVED") returns the third.
		runUntil(() -> next(action) >= 0);
		seen = next(action) + 1;
		return broadcasts.get(seen - 1);
	}

	private int next(String action)
	{
		for(int index = seen; index < broadcasts.size(); index++)
		{
			if(broadcasts.get(index).getAction().equals(BROADCAST + action))
			{
				return index;
			}
		}
		return -1;
	}

	// The broadcast with its extras and the state of the item it names:
	String describe(Intent intent)
	{
		StringBuilder line = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
		Bundle extras = intent.getExtras();
		for(String key : extras.keySet())
		{
			line.append(' ').append(key.substring(EXTRA.length())).append('=').append(extras.get(key));
		}
		// Item state is appended only for a URI the service holds, taken from FROM_URI or else
		// from FILE.
		String uri = extras.containsKey(EXTRA + "FROM_URI") ? extras.getString(EXTRA + "FROM_URI") : extras.getString(EXTRA + "FILE");
		if(service.contains(uri))
		{
			line.append("  | item: ").append(service.getStatus(uri)).append(service.isCached(uri) ? ", cached" : ", not cached");
		}
		return line.toString();
	}
}
