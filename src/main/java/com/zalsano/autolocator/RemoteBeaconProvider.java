/*
 * Runs a Bluetooth LE tracker for one bound beacon: it scans for the beacon, validates new
 * candidates over RPC, keeps a GATT link alive, and turns location fixes into parked-location and
 * distance data. Scan callbacks feed Holders into queue, which a per-scan dispatch thread drains.
 * GATT callbacks, the location listener and a timer thread post Messages into message_queue, and
 * one worker thread runs them through the proc methods. The bound beacon and its fields are shared
 * across these threads under synchr. Results leave through handler as broadcasts and
 * notifications. setup must run before cleanup, and active/idle also follow Bluetooth on/off
 * broadcasts.
 */
package com.zalsano.autolocator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.LocatorRpc;
import com.zalsano.autolocator.utils.Utils;
import com.zalsano.autolocator.utils.Validate;
import com.zalsano.locator.nano.Locator;
import com.zalsano.locator.rpc.nano.LocatorRpcGrpc;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binder-facing provider. Scanning and binding state live here, while persistent state goes
 * through AutoApp's LocatorInfo, which most steps read, change and then commit.
 */
public class RemoteBeaconProvider extends IBeaconApp.Stub
{
	/**
	 * Only builds the queues, receiver and Validate helper. No thread, scanner or location client
	 * exists until setup (or a Bluetooth STATE_ON broadcast) calls active.
	 */
	public RemoteBeaconProvider(Context c)
	{
		ctx = c;
		queue = new LinkedBlockingQueue<Holder>();
		message_queue = new LinkedBlockingQueue<Message>();
		mScreenReceiver = new ScreenBroadcastReceiver();
		validate = new Validate(ctx);
	}
	
	/**
	 * Can run more than once, once per setup and once per STATE_ON broadcast. Each call rebuilds
	 * the tone player, RPC client and location client that idle released, and starts a fresh timer
	 * and worker pair.
	 */
	void active()
	{		
		// Must be cleared before the threads start. Otherwise the worker's loop condition can hold
		// at once and the timer would stop after its first tick.
		shutdown.set(false);
		
		manager = (BluetoothManager)ctx.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = manager.getAdapter();
		// Below API 21 there is no BluetoothLeScanner, and scanning goes through
		// adapter.startLeScan with cb instead.
		if (Build.VERSION.SDK_INT >= 21)
			mscanner = adapter.getBluetoothLeScanner();
		
		tone_player = new MediaPlayer();
		rpc = new LocatorRpc(LocatorConstant.VALID_ADDRESS, LocatorConstant.VALID_ADDRESS_PORT);
		initLocation();

		// Restores the bound beacon from the stored address. With no stored address, beacon keeps
		// whatever value it already had.
		makeBeacon();
		
		// timer thread
		new Thread(timer, "provider::timer").start();
		
		// message worker thread
		new Thread(worker, "provider::worker").start();
		
		// start location updates when a beacon is already bound
		synchronized(synchr)
		{
			if (beacon != null)
			{
				startLocation();
			}	
		}
	}
	
	/**
	 * Order matters: scanning stops before shutdown is set. Setting shutdown lets the worker end
	 * once the queue drains and lets the timer end after its pending tick. The location client and
	 * tone player are then released, and active recreates them.
	 */
	void idle()
	{
		rpc.shutdown();
		
		// stopBleScan does nothing while ble_turn_on_flag is false.
		if (scaner.get())
			stopBleScan();

		shutdown.set(true);
		
		destroyLocation();
		// The player is stopped and reset only if it is playing, but it is always released and
		// nulled, so receiver code checks it for null first.
		if (tone_player != null)
		{
			if (tone_player.isPlaying())
			{
				tone_player.stop();
				tone_player.reset();
			}
			tone_player.release();
			tone_player = null;
		}
	}
	
	public void setup()
	{
		registerScreen();
		active();
	}
	
	public void cleanup()
	{
		unregisterScreen();
		idle();
	}
	
	/**
	 * One receiver handles Bluetooth state, screen, alarm and config actions. From API 33 it is
	 * registered as not exported.
	 */
	private void registerScreen()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(LocatorConstant.ALARM_BROADCAST_URI);
		filter.addAction(LocatorConstant.CONFIG_BROADCAST_ALERTS);
		filter.addAction(LocatorConstant.CONFIG_BROADCAST_NOTIFY);
		filter.addAction(LocatorConstant.CONFIG_BROADCAST_UNITS);
		if (Build.VERSION.SDK_INT >= 33)
			ctx.registerReceiver(mScreenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			ctx.registerReceiver(mScreenReceiver, filter);
	}
	
	private void unregisterScreen()
	{
		ctx.unregisterReceiver(mScreenReceiver);
	}
	
	private class ScreenBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Screen-on needs no action. Only screen-off and unlock change state.
			if (Intent.ACTION_SCREEN_ON.equals(action))
			{
				
			}
			else if (Intent.ACTION_SCREEN_OFF.equals(action))
			{
				screen_locked = true;
			}
			else if (Intent.ACTION_USER_PRESENT.equals(action))
			{
				// Unlocking the device silences a ringing alarm tone and clears
				// alarm_tone_raising, so procAlarm may ring again on a later alert.
				screen_locked = false;
				if (alarm_tone_raising == true)
				{
					alarm_tone_raising = false;
					if (tone_player != null && tone_player.isPlaying())
					{
						tone_player.stop();
						tone_player.reset();
					}		
				}
			}
			else if (LocatorConstant.ALARM_BROADCAST_URI.equals(action))
			{
				// A missing extra reads as false, so an alarm broadcast without the key also stops
				// the tone.
				boolean alram = intent.getBooleanExtra(LocatorConstant.ALARM_BROADCAST_KEY, false);
				if (alram == false)
				{
					alarm_tone_raising = false;
					if (tone_player != null && tone_player.isPlaying())
					{
						tone_player.stop();
						tone_player.reset();
					}					
				}
			}
			else if (LocatorConstant.CONFIG_BROADCAST_ALERTS.equals(action))
			{
				// Each config broadcast updates one LocatorInfo field from its boolean extra and
				// commits it at once.
				AutoApp app = (AutoApp)ctx.getApplicationContext();
				LocatorInfo info = app.getLocatorInfo();
				info.setAlert_switch(intent.getBooleanExtra(LocatorConstant.CONFIG_BROADCAST_ALERTS, false));
				app.commitLocatorInfo();
			}
			else if (LocatorConstant.CONFIG_BROADCAST_NOTIFY.equals(action))
			{
				AutoApp app = (AutoApp)ctx.getApplicationContext();
				LocatorInfo info = app.getLocatorInfo();
				info.setNotify_switch(intent.getBooleanExtra(LocatorConstant.CONFIG_BROADCAST_NOTIFY, false));
				app.commitLocatorInfo();				
			}
			else if (LocatorConstant.CONFIG_BROADCAST_UNITS.equals(action))
			{
				AutoApp app = (AutoApp)ctx.getApplicationContext();
				LocatorInfo info = app.getLocatorInfo();
				boolean dunit = intent.getBooleanExtra(LocatorConstant.CONFIG_BROADCAST_UNITS, false);
				// A true extra stores 1 and false stores 2. A missing extra also gives 2.
				info.setDistance_unit(dunit==true ? 1 : 2);
				app.commitLocatorInfo();								
			}
			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				int r = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if(r == BluetoothAdapter.STATE_OFF)
				{
					// Notifies once per off period. The flag is cleared again only on STATE_ON, so
					// repeated STATE_OFF broadcasts do not repeat the notification.
					if (ble_turn_off_triggle == false)
					{
						ble_turn_off_triggle = true;
						handler.obtainMessage(kBluetooth_Event_Turnoff_Type).sendToTarget();		
					}
					ble_turn_on_flag.set(false);
					idle();
				}
				else if (r == BluetoothAdapter.STATE_ON)
				{
					ble_turn_off_triggle = false;
					ble_turn_on_flag.set(true);
					active();
				}
			}
			
			Log.i("screen", action);
		}
	}

	/**
	 * The compareAndSet on scaner allows only one scan, and one dispatch thread, at a time.
	 * scanning_time feeds procTimer's scan timeout. The dispatch thread starts before the scan so
	 * it is already waiting on queue.
	 */
	private void startBleScan()
	{
		if (adapter != null && ble_turn_on_flag.get())
		{
			if (scaner.compareAndSet(false, true))
			{
				scanning_time = new Date();
				new Thread(dispatch, "provider::dispatch").start();
				if (Build.VERSION.SDK_INT >= 21)
				{
					if (mcb == null)
					{
						// The callback is created once and kept, because stopScan must receive the
						// same instance that startScan got.
						mcb = new ScanCallback()
						{
							@Override
							public void onScanResult(int callbackType, ScanResult result)
							{
								if (Build.VERSION.SDK_INT >= 21)
								{
									Beacon b = new Beacon();
									BluetoothDevice dev = result.getDevice();
									b.setName(dev.getName());
									b.setAddress(dev.getAddress());
									b.setRssi(result.getRssi());
									ScanRecord bts = result.getScanRecord();
									b.setScanRecord(bts.getBytes());
									try
									{
										// queue is an unbounded LinkedBlockingQueue, so put never
										// waits for space.
										queue.put(new Holder(b, false));
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}	
								}
							}	
							
							@Override
							public void onScanFailed(int errorCode)
							{
								try
								{
									// A failed Holder is the end marker. The dispatch thread
									// leaves its loop on it and stops the scan itself.
									queue.put(new Holder(null, true));
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
						};
					}
					
					try
					{
						mscanner.startScan(mcb);
					}
					catch (Exception ae)
					{
						// scaner is reset before the end marker is queued. This makes the dispatch
						// thread exit and skip its own stop call, since its compareAndSet fails.
						scaner.set(false);	
						try
						{
							queue.put(new Holder(null, true));
						}
						catch (InterruptedException e1)
						{
						}
					}
				}
				else
				{
					try
					{
						adapter.startLeScan(cb);
					}
					catch (Exception a)
					{
						scaner.set(false);
						try
						{
							queue.put(new Holder(null, true));
						}
						catch (InterruptedException e)
						{
						}
					}
				}
			}
		}
	}
	
	/**
	 * Clears scaner first, then stops the platform scan and ignores any error. The end marker is
	 * still queued, so the dispatch thread blocked in take() wakes, exits and records
	 * stop_scanning_time.
	 */
	private void stopBleScan()
	{
		if (adapter != null && ble_turn_on_flag.get())
		{
			if (scaner.compareAndSet(true, false))
			{
				try
				{
					if (Build.VERSION.SDK_INT >= 21)
					{
						if (mcb != null)
							mscanner.stopScan(mcb);
					}
					else
					{
						adapter.stopLeScan(cb);
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					queue.put(new Holder(null, true));
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs on the worker for a GATT connect event. It acts only if the bound beacon is online: it
	 * stores the link and starts service discovery, whose result returns through
	 * onServicesDiscovered to procDiscovered. It then resets LocatorInfo to a bound, online,
	 * not-parked session.
	 */
	void procConnected(Message msg)
	{
		if (beacon != null && beacon.isOnline() == true)
		{
			synchronized(synchr)
			{
				beacon.setGatt(msg.gatt);		
				beacon.setState(kBeacon_State_Connected);
				beacon.getGatt().discoverServices();
			}
		
			AutoApp app = (AutoApp) ctx.getApplicationContext();
			LocatorInfo info = app.getLocatorInfo();
			info.setBinding(true);
			info.setAddress(beacon.getAddress());
			info.setName(beacon.getName());
			info.setParked(false);
			info.setLocator(false);
			info.setAlert(false);
			info.setOnline(true);
			info.setLocator_pic(null);
			info.setNow_locator_state(0);
			app.commitLocatorInfo();
			app.binded();
			
			// kConnected_Type makes the handler mark LocatorInfo online, broadcast, and start
			// location updates.
			handler.sendEmptyMessage(kConnected_Type);
			android.os.Message hmsg = handler.obtainMessage(kBluetooth_Event_Connected_Type, beacon.getAddress());
			hmsg.sendToTarget();	
		}
	}
	
	/**
	 * Handles a GATT disconnect. It closes the event's link and returns the beacon to an idle,
	 * offline state. If beacon is null, the unbind came from disconnected(), and the disconnect
	 * notification is skipped.
	 */
	void procDisconnected(Message msg)
	{
		boolean deleted = false;
		synchronized(synchr)
		{
			if (msg.gatt != null)
				msg.gatt.close();
			
			if (msg.beacon != null)
			{
				msg.beacon.setOnline(false);
				msg.beacon.setGatt(null);
				msg.beacon.setIbeacon(null);
				msg.beacon.setState(kBeacon_State_Idle);				
			}
			if (beacon == null)
				deleted = true;
		}
		
		AutoApp app = (AutoApp) ctx.getApplicationContext();
		LocatorInfo info = app.getLocatorInfo();
		info.setParked(true);
		info.setParked_time(new Date());
		// If the latest fix was accepted, it becomes the parked location, so the distance shown
		// later is measured from where the link dropped.
		if (info.getNow_locator_state() == 1)
		{
			info.setLocator(true);
			info.setLat(info.getNow_lat());
			info.setLng(info.getNow_lng());
		}
		info.setOnline(false);
		info.setDistance(0L);
		app.commitLocatorInfo();
		
		handler.sendEmptyMessage(kDisconnected_Type);
		if (deleted == false)
		{
			android.os.Message hmsg = handler.obtainMessage(kBluetooth_Event_Disconnected_Type, msg.gatt.getDevice().getAddress());
			hmsg.sendToTarget();			
		}
	}
	
	void procRssi(Message msg)
	{
		beacon.setRssi(msg.rssi);
	}
	
	/**
	 * Looks for the service whose UUID string equals SER_UUID. UUID.toString yields lowercase, so
	 * the constant must be lowercase to match. The writer characteristic found there is used by
	 * procTimer's keepalive, and it may be null if absent.
	 */
	void procDiscovered(Message msg)
	{
		List<BluetoothGattService> gattServices = msg.gatt.getServices();
		if (gattServices != null)
		{
			for (BluetoothGattService gattService : gattServices)
			{
				if (gattService.getUuid().toString().equals(LocatorConstant.SER_UUID))
				{
					BluetoothGattCharacteristic ch = gattService.getCharacteristic(UUID.fromString(LocatorConstant.SER_WRITER_UUID));
					synchronized(synchr)
					{
						if (beacon != null)
							beacon.setCharact(ch);
					}				
					break;
				}
			}
		}		
	}
	
	/**
	 * One timer tick on the worker. It times out a long scan, advances the bound beacon's
	 * connection state, decides whether to restart scanning, and checks the alert countdown. Every
	 * path ends by decrementing timer_count, which releases the timer thread to queue the next
	 * tick.
	 */
	void procTimer()
	{
		Date now = new Date();
		if (scaner.get() == true)
		{
			if (now.getTime() - scanning_time.getTime() >= LocatorConstant.RSSI_SCAN_TIMEOUT_PERIOD)
				stopBleScan();
		}
		
		synchronized(synchr)
		{
			if (beacon == null)
			{
				timer_count.decrementAndGet();
				return;
			}
		}
		
		boolean try_connect = false;
		
		// beacon is checked again because disconnected() can clear it between the two locked
		// blocks.
		synchronized(synchr)
		{
			if (beacon == null)
			{
				timer_count.decrementAndGet();
				return;
			}
			switch(beacon.getState())
			{
			case kBeacon_State_Idle:
			{
				// The connect itself runs after the lock is released, through connectBeaconT.
				if (beacon.isOnline() == true)
					try_connect = true;				
			}
			break;
			case kBeacon_State_Connecting:
			{
				Date tick = beacon.getConnect_time(); 
				// Example: connect_time at t=0 and this tick at t=5200 ms. Since 5200 >= 5000, the
				// attempt is abandoned, the link is closed, and the beacon is set idle and offline
				// until a scan sees it again.
				if (now.getTime() - tick.getTime() >= 5000L)
				{
					beacon.setOnline(false);
					beacon.getGatt().disconnect();
					beacon.getGatt().close();
					beacon.setLast_disconnected_time(now);
					beacon.setState(kBeacon_State_Idle);
					handler.sendEmptyMessage(kDisconnected_Type);
				}			
			}
			break;
			case kBeacon_State_Connected:
			{
				Date tick = beacon.getLast_epoll_time();
				// Keepalive. Once per kRSSI_TIMER it reads RSSI and writes "nop" to the writer
				// characteristic. last_epoll_time is created as now on first read, so the first
				// poll comes one period after the first check.
				if (now.getTime() - tick.getTime() >= LocatorConstant.kRSSI_TIMER)
				{
					if (beacon.getGatt() != null)
					{
						beacon.getGatt().readRemoteRssi();
				
						BluetoothGattCharacteristic charact = beacon.getCharact();
						if (charact != null)
						{
							charact.setValue("nop");
							beacon.getGatt().writeCharacteristic(charact);
						}
					}
					
					beacon.setLast_epoll_time(now);
				}
			}
			break;
			case kBeacon_State_Disconnecting:
			{
				Date tick = beacon.getLast_disconnected_time();
				// Same 5000 ms limit as connecting: after that the link is closed and the beacon
				// returns to idle.
				if (now.getTime() - tick.getTime() >= 5000L)
				{
					beacon.setOnline(false);
					if (beacon.getGatt() != null)
						beacon.getGatt().close();
					beacon.setLast_disconnected_time(new Date());
					beacon.setState(kBeacon_State_Idle);
					handler.sendEmptyMessage(kDisconnected_Type);
				}				
			}
			break;
			}
		}

		// Captured before any stop, so the restart check below knows a scan was running at the
		// start of this tick.
		boolean scanning_state = scaner.get();
		if (try_connect)
		{
			if (scanning_state == true)
				stopBleScan();
			connectBeaconT();
		}
		
		// A new scan starts at once if one was running at the start of this tick or none has ever
		// ended. Otherwise it waits until RSSI_SCAN_IDLE_TIME_PEROID has passed since
		// stop_scanning_time. It only scans for a bound beacon that is offline. With no bound
		// beacon the tick returned early, so finding a new beacon needs startScan.
		if (scaner.get() == false)
		{
			boolean try_switch = false;
			if (scanning_state == true || stop_scanning_time == null)
			{
				try_switch = true;
			}
			else if (stop_scanning_time != null)
			{
				if (now.getTime() - stop_scanning_time.getTime() >= LocatorConstant.RSSI_SCAN_IDLE_TIME_PEROID)
					try_switch = true;
			}
			
			if (try_switch)
			{
				if (beacon != null && !beacon.isOnline())
					startBleScan();
			}
		}
		
		synchronized(synchr)
		{
			procAlarm();
		}
		
		timer_count.decrementAndGet();
	}
	
	/**
	 * Fires once per alert. The target time is set_alert_time plus the countdown in seconds. For
	 * example, a countdown of 600 fires 600000 ms after the start. It then posts kAppMeterEvent,
	 * may ring, and clears the alert and its start time.
	 */
	void procAlarm()
	{
		AutoApp app = (AutoApp) ctx.getApplicationContext();
		if (app != null)
		{
			LocatorInfo info = app.getLocatorInfo();
			if (info.isAlert() == true)
			{
				long phase = info.getAlert_countdown_tick();
				Date start = info.getSet_alert_time();
				Date target = new Date(start.getTime() + phase * 1000);
				Date now = new Date();
				if (now.after(target))
				{
					handler.obtainMessage(kAppMeterEvent).sendToTarget();
					
					if (info.isNotify_switch())
					{
						try
						{
							// alarm_tone_raising stops a second ring while one is still playing.
							// Ringing needs both the notify and alert switches on.
							if (alarm_tone_raising == false && info.isAlert_switch())
							{
								Utils.ring(ctx, tone_player);
								alarm_tone_raising = true;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					
					info.setAlert(false);
					info.setSet_alert_time(null);
					app.commitLocatorInfo();
				}
			}
		}		
	}
	
	/**
	 * Runs on the worker for a queued connect. Scanning stops first. connect_time is stamped for
	 * procTimer's 5000 ms timeout. An existing GATT link is reused through connect(); otherwise
	 * connectGatt is called without autoConnect, with callbacks going to gatt.
	 */
	void procDoingWorkConnecting(Message msg)
	{
		synchronized(synchr)
		{
			beacon.setAddress(msg.beacon.getAddress());
		}
		
		boolean state = scaner.get();
		if (state == true)
			stopBleScan();
				
		beacon.setConnect_time(new Date());
		if (beacon.isOnline())
		{			
			beacon.setState(kBeacon_State_Connecting);
			if (beacon.getIbeacon() == null)
				beacon.setIbeacon(adapter.getRemoteDevice(beacon.getAddress()));
			if (beacon.getIbeacon() != null)
			{
				if (beacon.getGatt() != null)
				{
					beacon.getGatt().connect();	
					return;
				}

				beacon.setGatt(beacon.getIbeacon().connectGatt(ctx, false, gatt));
				return;
			}
		}
		// Reached when the beacon is offline or its device cannot be resolved. The state stays
		// unchanged.
		beacon.setLast_disconnected_time(new Date());
	}
	
	/**
	 * Completes an unbind. The stored address and name are cleared, so makeBeacon will not restore
	 * the beacon on the next active. The handler then stops location, because beacon is already
	 * null.
	 */
	void procDoingWorkDisconnecting(Message msg)
	{		
		AutoApp app = (AutoApp) ctx.getApplicationContext();
		app.unBinded();
		
		synchronized(synchr)
		{
			Beacon b = msg.beacon;
			if (b != null)
			{
				b.setOnline(false);
				if (b.getGatt() != null)
				{
					b.getGatt().disconnect();
					b.getGatt().close();					
				}			
				b.setState(kBeacon_State_Idle);
				b.setIbeacon(null);	
				b.setGatt(null);				
			}
		}
		
		LocatorInfo info = app.getLocatorInfo();
		info.setAddress(null);
		info.setName(null);
		app.commitLocatorInfo();
		handler.sendEmptyMessage(kDisconnected_Type);
	}
	
	void procLocation(Message msg)
	{
		AutoApp app = (AutoApp) ctx.getApplicationContext();
		LocatorInfo info = app.getLocatorInfo();
		// A fix is accepted when its accuracy radius is below LOCATOR_ACCURACY. A less accurate
		// fix is still used while the beacon is offline and parked, so a parked position is always
		// tracked.
		if (msg.loc.getAccuracy() < LocatorConstant.LOCATOR_ACCURACY)
		{
			info.setNow_locator_state(1);
			info.setNow_lat(msg.loc.getLatitude());
			info.setNow_lng(msg.loc.getLongitude());
			info.setNow_radius((int) msg.loc.getAccuracy());
		}
		else
		{
			info.setNow_locator_state(0);
			if (!info.isOnline() && info.isParked())
			{
				info.setNow_lat(msg.loc.getLatitude());
				info.setNow_lng(msg.loc.getLongitude());
				info.setNow_radius((int) msg.loc.getAccuracy());
				info.setNow_locator_state(1);
			}
		}
		
		android.os.Message message = handler.obtainMessage(kDistance_Type);
		Bundle b = new Bundle();
		if (info.isParked() == true)
		{
			boolean first = false;
			int dist = 0;
			// locator_state 0 means the parked position is not settled yet. If no parked location
			// is stored, the first accepted fix becomes it. Without one, the method returns with
			// no broadcast until LOCATOR_ACCURACY_VALID_PERIOD has passed since parked_time, and
			// then it settles with no location. When it settles this way, first is set and the
			// distance sent is 0.
			if (info.getLocator_state() == 0)
			{
				if (info.isLocator() == false)
				{
					if (info.getNow_locator_state() == 1)
					{
						info.setLocator(true);
						info.setLat(msg.loc.getLatitude());
						info.setLng(msg.loc.getLongitude());
						info.setLocator(true);
						info.setLocator_state(1);
					}
					else
					{
						Date now = new Date();
						Date parking = info.getParked_time();
						if (now.getTime() - parking.getTime() < LocatorConstant.LOCATOR_ACCURACY_VALID_PERIOD)
							return;
						info.setLocator_state(1);
					}
					first = true;
				}
				else
				{
					info.setLocator_state(1);
				}

				app.commitLocatorInfo();
			}
			
			if (first == false)
			{		
				if (info.getNow_locator_state() == 1 && info.isLocator())
				{
					// Utils.distance takes longitude before latitude for each point.
					dist = (int) Utils.distance(info.getNow_lng(), info.getNow_lat(), info.getLng(), info.getLat());
					// The distance is stored only when it exceeds the fix's error. For example,
					// with accuracy 30 m, a distance of 120 is stored, while 20 is broadcast but
					// not stored.
					if (msg.loc.getAccuracy() < dist)
						info.setDistance(dist);					
				}
				else
				{
					// Without a usable current fix, the last stored distance is sent again.
					dist = (int)info.getDistance();
				}
			}
			
			b.putBoolean(LocatorConstant.DISTANCE_KEY, true);
			b.putDouble(LocatorConstant.DISTANCE_NOW_LAT,  info.getNow_lat());
			b.putDouble(LocatorConstant.DISTANCE_NOW_LNG, info.getNow_lng());
			b.putInt(LocatorConstant.DISTANCE_NOW_RADIUS, info.getNow_radius());
			b.putDouble(LocatorConstant.DISTANCE_LAT, info.getLat());
			b.putDouble(LocatorConstant.DISTANCE_LNG, info.getLng());
			b.putInt(LocatorConstant.DISTANCE_VALUE, dist);
		}
		else
		{
			b.putBoolean(LocatorConstant.DISTANCE_KEY, false);
			b.putDouble(LocatorConstant.DISTANCE_NOW_LAT,  info.getNow_lat());
			b.putDouble(LocatorConstant.DISTANCE_NOW_LNG, info.getNow_lng());		
			b.putInt(LocatorConstant.DISTANCE_NOW_RADIUS, info.getNow_radius());
		}
		message.setData(b);
		message.sendToTarget();
	}
	
	/**
	 * Queues a connect request from a short-lived thread. procDoingWorkConnecting runs on the
	 * worker only after the current message, such as the procTimer that asked for it, has
	 * finished.
	 */
	void connectBeaconTImpl(Beacon b)
	{
		class R implements Runnable
		{
			Beacon target = null;
			public R(Beacon b)
			{
				target = b;
			}
			
			@Override
			public void run()
			{
				Message msg = new Message();
				msg.beacon = target;
				msg.machine_state = kMachine_State_Proc_Connecting;
				try
				{
					message_queue.put(msg);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		new Thread(new R(b), "connectBeaconT").start();
	}
	
	/**
	 * Rebuilds the bound beacon from stored LocatorInfo. It starts idle and offline, and only a
	 * scan result with its address marks it online.
	 */
	void makeBeacon()
	{
		AutoApp app = (AutoApp)ctx.getApplicationContext();
		LocatorInfo info = app.getLocatorInfo();
		
		if (info.getAddress() == null || info.getAddress().length() == 0)
			return;
		
		beacon = new Beacon();
		beacon.setName(info.getName());
		beacon.setAddress(info.getAddress());
		beacon.setState(kBeacon_State_Idle);
		beacon.setOnline(false);
	}
	
	boolean connectBeaconT()
	{		
		synchronized(synchr)
		{
			connectBeaconTImpl(beacon);
		}
		
		return true;
	}

	/**
	 * On its own thread, clears the stored binding and commits it, then queues the disconnecting
	 * work for the given beacon. disconnected() has already detached that beacon from the beacon
	 * field.
	 */
	public void deleteBeaconT(Beacon b, int status)
	{
		class R implements Runnable
		{
			Beacon target = null;
			int status;
			public R(Beacon b, int s)
			{
				target = b;
				status = s;
			}
			
			@Override
			public void run()
			{
				AutoApp app = (AutoApp) ctx.getApplicationContext();
				LocatorInfo info = app.getLocatorInfo();
				info.setOnline(false);
				info.setParked(false);
				info.setBinding(false);
				info.setAlert(false);
				info.setAddress(null);
				info.setName(null);
				app.commitLocatorInfo();
				
				Message msg = new Message();
				msg.beacon = target;
				msg.machine_state = kMachine_State_Proc_Disconnecting;
				msg.status = status;
				try
				{
					message_queue.put(msg);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		new Thread(new R(b, status), "deleteBeaconT").start();
	}
	
	/**
	 * Consumer for one scan. It leaves when scaner is false or an end marker arrives. While
	 * unbound, it checks named candidates over RPC and adopts the first valid one. While bound, it
	 * marks the bound beacon online from matching results.
	 */
	private Runnable dispatch = new Runnable()
	{	
		@Override
		public void run()
		{
			handler.sendEmptyMessage(kScanning_Enter_Type);
			
			while(true)
			{		
				Holder h = null;
				try
				{
					h = queue.take();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
					continue;
				}
				
				if (scaner.get() == false || h == null || h.isFailed())
					break;
				
				Beacon b = h.getBeacon();
				if (b != null)
				{
					synchronized(synchr)
					{
						if (beacon == null)
						{
							if (b.getName() != null && b.getName().equals(LocatorConstant.AUTO_LOCATOR))
							{
								// Addresses that validation has rejected are skipped for the rest
								// of this object's life, since nothing here clears checker_store.
								Boolean bit = checker_store.get(b.getAddress());
								if (bit != null)
								{
									// Rejected before
									continue;
								}

								if (rpc == null)
								{
									// Try it again
									continue;
								}
								
								LocatorRpcGrpc.LocatorRpcBlockingStub stub = rpc.getStub();
								if (stub == null)
								{
									continue;
								}
								
								String locator = b.getAddress();
								// Colons and dashes are removed, so the request carries the bare
								// hex digits of the address.
								locator = locator.replaceAll(":", "");
								locator = locator.replaceAll("-", "");
								Locator.AndroidPatcher request = new Locator.AndroidPatcher();
								request.androidId = validate.getAndroid_id();
								request.imei = validate.getImei();
								request.wlanMac = validate.getWifi_mac();
								request.btMac = validate.getBt_mac();
								request.builder = validate.getInfos();
								request.locator = locator;
								
								try
								{
									// This blocking call runs while synchr is held, so GATT
									// callbacks and timer work wait until it returns. Code 3 is
									// neither adopted nor remembered, so the same address is
									// checked again on its next result. An exception also leaves
									// it unremembered.
									Locator.RpcResult rs = stub.validAndroid(request);
									if (rs != null)
									{
										if (rs.code == 0)
										{												
											// valid locator
											beacon = b;
											beacon.setOnline(true);
											beacon.setGatt(b.getGatt());
											beacon.setIbeacon(b.getIbeacon());
											beacon.setRssi(b.getRssi());
										}
										else if (rs.code != 3)
										{
											// We will not check the locator again for this session.
											checker_store.put(b.getAddress(), true);
										}		
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}							
							}
						}
						else if (beacon.getAddress().equals(b.getAddress()))
						{
							if (beacon.isOnline() == false)
							{
								// Scan-built beacons carry no GATT link or device, so an offline
								// bound beacon drops its old ones here. procDoingWorkConnecting
								// then opens a fresh link.
								beacon.setGatt(b.getGatt());
								beacon.setIbeacon(b.getIbeacon());
							}
							beacon.setOnline(true);
							beacon.setRssi(b.getRssi());
						}
					}
				}
			}
			
			// This only stops the scan if the loop ended on a scan failure while scaner was still
			// true. After a normal stop, stopBleScan has already done it.
			if (scaner.compareAndSet(true, false))
			{
				try
				{
					if (Build.VERSION.SDK_INT >= 21)
					{
						if (mcb != null)
							mscanner.stopScan(mcb);
					}
					else
					{
						adapter.stopLeScan(cb);
					}
				}
				catch(Exception e)
				{
					
				}
			}
			stop_scanning_time = new Date();
			// Clears leftover results and end markers, so the next scan's dispatch thread does not
			// stop at once on a stale marker.
			queue.clear();
			handler.sendEmptyMessage(kScanning_Exit_Type);
		}
	};
		
	/**
	 * Queues a tick only when message_queue is empty, so ticks never pile up behind other work. If
	 * the queue is not empty, no tick is added and the loop checks again at once.
	 */
	private Runnable timer = new Runnable()
	{		
		@Override
		public void run()
		{	
			while(true)
			{
				Message msg = new Message();
				msg.machine_state = kMachine_State_Timer;
				try
				{
					if (message_queue.size() == 0)
					{
						message_queue.put(msg);
						timer_count.incrementAndGet();
					}
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
				
				// Each pass sleeps ten times for 100 ms, about 1 s, without checking timer_count.
				// A tick therefore comes at most about once a second, and only after procTimer has
				// decremented the count.
				while(timer_count.get() != 0)
				{
					int tries;
					
					tries = 10;
					while(shutdown.get() == false && tries-- > 0)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}

				if (shutdown.get() == true)
					break;				
			}
		}
	};
	
	/**
	 * Message worker. It hands each message of message_queue to its proc method by machine_state,
	 * and ends once shutdown is set, the queue is empty and the timer's pending tick has been
	 * handled, so that the timer thread ends too.
	 */
	private Runnable worker = new Runnable()
	{
		@Override
		public void run()
		{
			while (!(shutdown.get() && timer_count.get() == 0 && message_queue.isEmpty()))
			{
				Message msg;
				try
				{
					msg = message_queue.poll(100, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e)
				{
					continue;
				}
				if (msg == null)
					continue;
				
				try
				{
					switch (msg.machine_state)
					{
					case kMachine_State_Connected: procConnected(msg); break;
					case kMachine_State_Disconnected: procDisconnected(msg); break;
					case kMachine_State_ReadRSSI: procRssi(msg); break;
					case kMachine_State_Discovered: procDiscovered(msg); break;
					case kMachine_State_Timer: procTimer(); break;
					case kMachine_State_Proc_Connecting: procDoingWorkConnecting(msg); break;
					case kMachine_State_Proc_Disconnecting: procDoingWorkDisconnecting(msg); break;
					case kMachine_State_Proc_Location: procLocation(msg); break;
					default: break;
					}
				}
				catch (Exception e)
				{
					Log.e("provider", "message " + msg.machine_state + " failed", e);
				}
			}
		}
	};
	
	/**
	 * GATT callbacks run off the worker. Each event becomes a Message for the worker, so
	 * connection state changes are applied in one thread, in arrival order.
	 */
	private BluetoothGattCallback gatt = new BluetoothGattCallback()
	{
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			Message msg = new Message();
			synchronized(synchr)
			{
				if (beacon == null)
					return;
				// RSSI is stored at once, and the worker applies it again in procRssi.
				beacon.setRssi(rssi);
				msg.machine_state = kMachine_State_ReadRSSI;
				msg.beacon = beacon;
				msg.gatt = gatt;
				msg.rssi = rssi;
				msg.status = status;
				try
				{
					message_queue.put(msg);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
	
		}
		
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{
			super.onMtuChanged(gatt, mtu, status);
		}
	
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			Message msg = new Message();
			synchronized(synchr)
			{
				msg.beacon = beacon;
				msg.gatt = gatt;
				msg.machine_state = kMachine_State_Discovered;
				try
				{
					message_queue.put(msg);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			Message msg = new Message();
			synchronized(synchr)
			{
				// Any other newState leaves machine_state at 0, which the worker's default case
				// ignores.
				switch (newState)
				{
				case BluetoothProfile.STATE_CONNECTED:
				{
					msg.machine_state = kMachine_State_Connected;
					msg.beacon = beacon;
					msg.gatt = gatt;
					msg.status = status;
				}
				break;
				case BluetoothProfile.STATE_DISCONNECTED:
				{
					msg.machine_state = kMachine_State_Disconnected;
					msg.beacon = beacon;
					msg.gatt = gatt;
					msg.status = status;
				}
				break;
				}
				try
				{
					message_queue.put(msg);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Callback used below API 21. It wraps each result the same way as the API 21 ScanCallback.
	 */
	private BluetoothAdapter.LeScanCallback cb = new MyLeScanCallback();
	private class MyLeScanCallback implements BluetoothAdapter.LeScanCallback
	{
		@Override
		public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes)
		{
			Beacon b = new Beacon();
			b.setName(bluetoothDevice.getName());
			b.setAddress(bluetoothDevice.getAddress());
			b.setRssi(rssi);
			b.setScanRecord(bytes);
			try
			{
				queue.put(new Holder(b, false));
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Built with no Looper argument, so it runs on the thread that created this object.
	 * Worker-side code posts here to broadcast, notify and start or stop location.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);						
			
			AutoApp app = (AutoApp) ctx.getApplicationContext();

			switch(msg.what)
			{
			case kScanning_Enter_Type:
			{
				ctx.sendBroadcast(new Intent(LocatorConstant.IBEACON_SCANNING_START_TAG));			
			}
			break;
			case kScanning_Exit_Type:
			{
				ctx.sendBroadcast(new Intent(LocatorConstant.IBEACON_SCANNING_STOP_TAG));
			}
			break;
			case kConnected_Type:
			{
				app.getLocatorInfo().setOnline(true);
				ctx.sendBroadcast(new Intent(LocatorConstant.IBEACON_CONNECTED_TAG));	
				// startLocation is guarded by location_flag, so repeated connects start updates
				// only once.
				startLocation();
			}
			break;
			case kDisconnected_Type:
			{
				app.getLocatorInfo().setOnline(false);
				ctx.sendBroadcast(new Intent(LocatorConstant.IBEACON_DISCONNECTED_TAG));
				
				synchronized(synchr)
				{
					// Location stops only after an unbind. A plain disconnect keeps updates
					// running so the parked distance can still be computed.
					if (beacon == null)
						stopLocation();
				}
			}
			break;
			case kBluetooth_Event_Disconnected_Type:
			{
				LocatorInfo info = app.getLocatorInfo();
				if (info.isNotify_switch())
				{
					AlertNotification.notify(ctx, 
							ctx.getString(com.zalsano.autolocator.pm.R.string.app_name),
							ctx.getString(com.zalsano.autolocator.pm.R.string.app_location_detect),
							"",
							0);										
				}
			}
			break;
			case kBluetooth_Event_Turnoff_Type:
			{
				LocatorInfo info = app.getLocatorInfo();
				if (info.isNotify_switch())
				{
					AlertNotification.notify(ctx, 
							ctx.getString(com.zalsano.autolocator.pm.R.string.app_location_warnning),
							ctx.getString(com.zalsano.autolocator.pm.R.string.app_location_bluetooth_off),
							"",
							0);										
				}

			}
			break;
			case kAppMeterEvent:
			{
				Intent intent = new Intent(LocatorConstant.ALARM_ACTION);
				// Explicit intent to AlarmReceiver, with the alarm data URI.
				intent.setClass(ctx, AlarmReceiver.class);
				intent.setData(Uri.parse(LocatorConstant.ALARM_DATA_URI));
				ctx.sendBroadcast(intent);
				
				LocatorInfo info = app.getLocatorInfo();
				if (info.isNotify_switch())
				{
					AlertNotification.notify(ctx, 
						ctx.getString(com.zalsano.autolocator.pm.R.string.compass_parked_alarm_title),
						ctx.getString(com.zalsano.autolocator.pm.R.string.compass_parked_alarm_content),
						"",
						0);					
				}
			}
			break;
			// Distance broadcasts are dropped while Bluetooth is off, and reach this app alone.
			case kDistance_Type:
			{
				if (ble_turn_on_flag.get())
					ctx.sendBroadcast(new Intent(LocatorConstant.IBEACON_LOCATION_TAG).setPackage(ctx.getPackageName()).putExtras(msg.getData()));
			}
			break;
			default:
			break;
			}
		}
	};
	
	/**
	 * Null until the first scan ends. procTimer treats null as a reason to restart scanning at
	 * once.
	 */
	private Date stop_scanning_time = null;
	private Date scanning_time = null;
	private Context ctx = null;
	private BluetoothAdapter adapter;
	private BluetoothManager manager;
	/**
	 * True while a scan and its dispatch thread are running. It is the only gate for starting or
	 * stopping a scan.
	 */
	private AtomicBoolean scaner = new AtomicBoolean(false);
	private LinkedBlockingQueue<Holder> queue;
	/**
	 * Lock object guarding beacon and the Beacon fields shared between threads.
	 */
	private Integer synchr = new Integer(0);
	private LinkedBlockingQueue<Message> message_queue;
	/**
	 * Starts true and is cleared only by active. Once set again by idle, the worker and timer
	 * threads end.
	 */
	private AtomicBoolean shutdown = new AtomicBoolean(true);
	/**
	 * Counts timer ticks queued but not yet finished by procTimer. The timer thread waits while it
	 * is nonzero.
	 */
	private AtomicInteger timer_count = new AtomicInteger(0);
	/**
	 * The bound beacon, or null. It is set from storage by makeBeacon or by a passed validation in
	 * dispatch, and cleared by disconnected().
	 */
	private Beacon beacon;
	private ScreenBroadcastReceiver mScreenReceiver;
	private MediaPlayer tone_player;
	private boolean screen_locked = false;
	/**
	 * True from ringing until the user unlocks the device or an alarm-off broadcast arrives.
	 */
	private boolean alarm_tone_raising = false;
	private BluetoothLeScanner mscanner;
	private ScanCallback mcb;
	private boolean ble_turn_off_triggle = false;
	/**
	 * Starts true, is cleared on STATE_OFF and set again on STATE_ON. It gates scanning and
	 * distance broadcasts.
	 */
	private AtomicBoolean ble_turn_on_flag = new AtomicBoolean(true);
	private LocatorRpc rpc;
	/**
	 * Per-address validation verdicts. Only rejections are stored.
	 */
	private Map<String, Boolean> checker_store = new HashMap<String, Boolean>();
	private Validate validate;
	
	/**
	 * Connection states of the bound beacon, stepped by procTimer and the connect and disconnect
	 * handlers.
	 */
	public static final int kBeacon_State_Idle = 0;
	public static final int kBeacon_State_Connecting = 1;
	public static final int kBeacon_State_Connected = 2;
	public static final int kBeacon_State_Disconnecting = 3;
	
	/**
	 * Message kinds the worker dispatches on.
	 */
	private static final int kMachine_State_Connected = 1;
	private static final int kMachine_State_Disconnected = 2;
	private static final int kMachine_State_WritedCompleted = 3;
	private static final int kMachine_State_ReadCompleted = 4;
	private static final int kMachine_State_ReadRSSI = 5;
	private static final int kMachine_State_Discovered = 6;
	private static final int kMachine_State_Discard = 7;
	private static final int kMachine_State_Timer = 8;
	private static final int kMachine_State_Proc_Connecting = 9;
	private static final int kMachine_State_Proc_Disconnecting = 10;
	private static final int kMachine_State_Proc_Location = 11;

	private static final int kBluetooth_Event_Connected_Type = -283938571;
	private static final int kBluetooth_Event_Disconnected_Type = -283938570;
	private static final int kBluetooth_Event_Turnoff_Type = -283938569;
	private static final int kAppMeterEvent = -283938568;
	private static final int kConnected_Type = -283938574;
	private static final int kDisconnected_Type = -283938573;
	private static final int kDistance_Type = -283938572;
	private static final int kScanning_Enter_Type = -283938576;
	private static final int kScanning_Exit_Type = -283938575;

	/**
	 * Mutable record for the bound beacon and for each scan result. Fields of the bound beacon are
	 * read and written by several threads under synchr.
	 */
	class Beacon
	{
		private String address;
		private String name;
		private int rssi;		
		private byte[] scanRecord;
		private BluetoothGatt gatt;
		private BluetoothDevice ibeacon;
		private int state;
		private Date last_rssi_step_time;
		private Date last_disconnected_time;
		private Date last_epoll_time;
		private Date connect_time;
		private boolean online;
		private BluetoothGattCharacteristic charact;
	
		public String getAddress()
		{
			return address;
		}
		public void setAddress(String address)
		{
			this.address = address;
		}
		public String getName()
		{
			return name;
		}
		public void setName(String name)
		{
			this.name = name;
		}
		public int getRssi()
		{
			return rssi;
		}
		public void setRssi(int rssi)
		{
			this.rssi = rssi;
		}
		
		public byte[] getScanRecord()
		{
			return scanRecord;
		}
		public void setScanRecord(byte[] scanRecord)
		{
			this.scanRecord = scanRecord;
		}
		
		public BluetoothGatt getGatt()
		{
			return gatt;
		}
		public void setGatt(BluetoothGatt gatt)
		{
			this.gatt = gatt;
		}
		public BluetoothDevice getIbeacon()
		{
			return ibeacon;
		}
		public void setIbeacon(BluetoothDevice ibeacon)
		{
			this.ibeacon = ibeacon;
		}
		public int getState()
		{
			return state;
		}
		public void setState(int state)
		{
			this.state = state;
		}
		/**
		 * The time getters below, except getConnect_time, return the current time on first read
		 * when unset and keep it. Elapsed-time checks therefore start from zero rather than
		 * failing on null.
		 */
		public Date getLast_rssi_step_time()
		{
			if (last_rssi_step_time == null)
				last_rssi_step_time = new Date();
			return last_rssi_step_time;
		}
		public void setLast_rssi_step_time(Date last_rssi_step_time)
		{
			this.last_rssi_step_time = last_rssi_step_time;
		}
		public Date getLast_disconnected_time()
		{
			if (last_disconnected_time == null)
				last_disconnected_time = new Date();
			return last_disconnected_time;
		}
		public void setLast_disconnected_time(Date last_disconnected_time)
		{
			this.last_disconnected_time = last_disconnected_time;
		}
		public Date getLast_epoll_time()
		{
			if (last_epoll_time == null)
				last_epoll_time = new Date();
			return last_epoll_time;
		}
		public void setLast_epoll_time(Date last_epoll_time)
		{
			this.last_epoll_time = last_epoll_time;
		}
		public Date getConnect_time()
		{
			return connect_time;
		}
		public void setConnect_time(Date connect_time)
		{
			this.connect_time = connect_time;
		}
		public boolean isOnline()
		{
			return online;
		}
		public void setOnline(boolean online)
		{
			this.online = online;
		}
		public BluetoothGattCharacteristic getCharact()
		{
			return charact;
		}
		public void setCharact(BluetoothGattCharacteristic charact)
		{
			this.charact = charact;
		}	
	}
	
	/**
	 * Work item for the worker. Each machine_state fills only its own fields. For location
	 * messages, status holds location_index.
	 */
	class Message
	{	
		public int machine_state;
		public Beacon beacon;
		public BluetoothGatt gatt;
		public int rssi;
		public int status;
		public BluetoothGattCharacteristic charact;
		public AMapLocation loc;
	}
	
	/**
	 * Scan item for the dispatch thread. failed marks an end marker with no beacon.
	 */
	class Holder
	{
		private Beacon beacon;
		private boolean failed;
		
		public Holder(Beacon beacon, boolean failed)
		{
			this.beacon = beacon;
			this.failed= failed;
		}

		public Beacon getBeacon()
		{
			return beacon;
		}

		public void setBeacon(Beacon beacon)
		{
			this.beacon = beacon;
		}

		public boolean isFailed()
		{
			return failed;
		}

		public void setFailed(boolean failed)
		{
			this.failed = failed;
		}	
	}

	/**
	 * Binder entry point. Scanning while unbound is the only way dispatch can adopt a new beacon.
	 */
	@Override
	public void startScan() throws RemoteException
	{
		startBleScan();
	}

	@Override
	public void stopScan() throws RemoteException
	{
		stopBleScan();
	}

	@Override
	public boolean isScanning() throws RemoteException
	{
		return scaner.get();
	}

	/**
	 * Stops scanning, then detaches the bound beacon under the lock so the timer and dispatch stop
	 * treating it as bound. The detached object goes to deleteBeaconT for teardown. Returns false
	 * if nothing was bound.
	 */
	@Override
	public boolean disconnected() throws RemoteException
	{
		stopBleScan();
		synchronized(synchr)
		{
			if (beacon != null)
			{
				deleteBeaconT(beacon, 0);
				beacon = null;
				return true;				
			}
			return false;
		}
	}
	
	@Override
	public boolean getLocatorInfo(LocatorInfo info) throws RemoteException
	{
		AutoApp app = (AutoApp)ctx.getApplicationContext();
		LocatorInfo i = app.getLocatorInfo();
		i.copy(info);
		return true;
	}

	/**
	 * Replaces the stored info and commits it at once.
	 */
	@Override
	public boolean setLocatorInfo(LocatorInfo info) throws RemoteException
	{
		AutoApp app = (AutoApp)ctx.getApplicationContext();
		app.setLocatorInfo(info);
		app.commitLocatorInfo();
		return true;
	}
	
	private AMapLocationClient locationClient = null;
	/**
	 * Only fixes with error code 0 are queued. The worker handles them in procLocation.
	 */
	AMapLocationListener locationListener = new AMapLocationListener() 
	{	
		@Override
		public void onLocationChanged(AMapLocation loc)
		{
			if (loc != null)
			{
				if (loc.getErrorCode() == 0)
				{
					Message msg = new Message();
					msg.status = location_index.get();
					msg.loc = loc;
					msg.machine_state = kMachine_State_Proc_Location;
					try
					{
						message_queue.put(msg);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	};
	/**
	 * location_flag keeps starts and stops paired. location_index counts starts and is attached to
	 * each fix message.
	 */
	private AtomicBoolean location_flag = new AtomicBoolean(false);
	private AtomicInteger location_index = new AtomicInteger(0);
	
	private void initLocation()
	{
		locationClient = new AMapLocationClient(ctx);
		locationClient.setLocationListener(locationListener);
	}
	
	private int startLocation()
	{
		if (location_flag.compareAndSet(false, true))
		{
			location_index.incrementAndGet();
			locationClient.setLocationOption(getDefaultOption());
			locationClient.startLocation();
		}
		return location_index.get();
	}
	
	private void stopLocation()
	{
		if (location_flag.compareAndSet(true, false))
			locationClient.stopLocation();
	}
	
	/**
	 * Stops updates before destroying the client. Nulling it lets a repeated idle skip this step.
	 */
	private void destroyLocation()
	{
		if (null != locationClient)
		{
			stopLocation();
			locationClient.onDestroy();
			locationClient = null;
		}
	}
	
	/**
	 * With a 3000 ms interval, a fix is queued for the worker about every 3 s. setLocationProtocol
	 * is a static call, so it affects all clients, not just this option.
	 */
	private AMapLocationClientOption getDefaultOption()
	{
		AMapLocationClientOption mOption = new AMapLocationClientOption();
		mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//可选，设置定位模式
		mOption.setGpsFirst(false);//可选，设置是否gps优先
		mOption.setHttpTimeOut(10000);//可选，设置网络请求超时时间
		mOption.setInterval(3000);//可选，设置定位间隔
		mOption.setNeedAddress(true);//可选，设置是否返回逆地理地址信息
		mOption.setOnceLocation(false);//可选，设置是否单次定位
		mOption.setOnceLocationLatest(false);//可选，设置是否等待wifi刷新
		AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);//可选， 设置网络请求的协议
		mOption.setSensorEnable(true);//可选，设置是否使用传感器
		mOption.setWifiScan(true); //可选，设置是否开启wifi扫描
		mOption.setLocationCacheEnable(false); //可选，设置是否使用缓存定位
		return mOption;
	}
	
}
