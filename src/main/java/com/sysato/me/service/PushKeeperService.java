/*
 * Keeps the push SDK's PushManager running and restarts it while no online command arrives.
 * Numeric commands come in through onStartCommand, and onBind also starts push. A start
 * initializes PushManager once and queues a status check on a private HandlerThread. The check
 * sleeps on that thread; if the service is still not online when it wakes, it stops push and
 * starts it again with a longer wait. The volatile online flag carries command results to that
 * thread.
 */
package com.sysato.me.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.igexin.sdk.PushManager;
import com.sysato.me.util.log.LogManager;

public class PushKeeperService extends Service {
	
	/**
	 * True from a PushManager initialize until the next stop; a start does nothing while it is
	 * set, and a stop does nothing while it is clear.
	 */
	private boolean started = false;
	/**
	 * Written by the online and offline commands and read by the handler thread after its sleep,
	 * so it is volatile to keep that read current.
	 */
	private volatile boolean online = false;
	
	private HandlerThread handlerThread;
	private Handler handler;
	
	public PushKeeperService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogManager.info("PushKeeperService", "onBind: " + this);
		
		// The thread and handler exist from the first bind or command on. Every start, reset and
		// status check posts to this handler.
		this.ensureHandler();

		this.startPush();
		
		return null;
	}
	
	private void ensureHandler() {
		if (this.handler == null) {
			this.handlerThread = new HandlerThread(getClass().getSimpleName());
			this.handlerThread.start();
			this.handler = new KeeperHandler(this.handlerThread.getLooper());
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		LogManager.info("PushKeeperService", "onStartCommand");
		
		if (intent != null && intent.getExtras() != null) {
			
			this.ensureHandler();
			
			// A missing extra reads as 0, which, like any id outside 1 to 5, falls to the default
			// and does nothing.
			int commandId = intent.getIntExtra("command_id", 0);
			switch (commandId) {
			case 1:
				this.startPush();
				break;
			case 2:
				this.stopPush();
				break;
			case 3:
				this.resetPush();
				break;
			case 4:
				this.setOnlineStatus(true);
				break;
			case 5:
				this.setOnlineStatus(false);
				break;
			default:
				break;
			}
			
			return super.onStartCommand(intent, flags, startId);
			
		} else {
			LogManager.error("PushKeeperService", "null intent or no extras");
			return super.onStartCommand(intent, flags, startId);
		}
	}
	
	private void startPush() {
		this.startPushWithDelay(60000L);
	}
	
	private void startPushWithDelay(long delay) {
		
		if (!this.started) {
			LogManager.info("PushKeeperService", "Start push service.");
			
			PushManager.getInstance().initialize(this.getApplicationContext());
			LogManager.info("PushKeeperService", PushManager.getInstance().getVersion(this.getApplicationContext()));
			this.started = true;
			
			this.scheduleStatusCheck(delay);
		}
	}
	
	private void stopPush() {
		
		if (this.started) {
			LogManager.info("PushKeeperService", "Stop push service");
			
			PushManager.getInstance().stopService(this.getApplicationContext());
			this.started = false;
		}
	}
	
	private void resetPush() {
		this.resetPushWithDelay(60000L);
	}
	
	private void resetPushWithDelay(final long delay) {
		LogManager.info("PushKeeperService", "Reset push service");
		
		if (this.started) {
			
			this.stopPush();
			// The restart runs 200 ms after the stop, on the handler thread, and
			// startPushWithDelay then queues the next check with the given delay.
			this.handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					startPushWithDelay(delay);
				}
			}, 200);
			
		} else {
			this.startPushWithDelay(delay);
		}
	}
	
	private void setOnlineStatus(boolean status) {
		
		if (this.online != status) {
			LogManager.info("PushKeeperService", "Push service status changed status: " + (status ? "online" : "offline"));
			
			this.online = status;
			
			if (this.online) {
				// Going online drops queued checks; a check that is already sleeping still wakes,
				// sees online and does not reset.
				if (this.handler.hasMessages(1)) {
					this.handler.removeMessages(1);
				}
			} else {
				// Going offline queues a 60 s check only if none is queued, so repeated offline
				// commands do not stack checks.
				if (!this.handler.hasMessages(1)) {
					this.scheduleStatusCheck(60000L);
				}
			}
		}
	}
	
	private void scheduleStatusCheck(long delay) {
		
		LogManager.info("PushKeeperService", "Start status check after " + (delay / 1000) + "s");
		Message msg = new Message();
		msg.what = 1;
		msg.obj = delay;
		// The message is sent without delay because the handler sleeps for msg.obj itself, and
		// while it sleeps any later message, including the 200 ms restart post, waits behind it.
		this.handler.sendMessage(msg);
		
	}
	
	private class KeeperHandler extends Handler {

		public KeeperHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1: {
				
				long delay = 60000L;
				if (msg.obj != null && msg.obj instanceof Long) {
					delay = (Long) msg.obj;
				}
				
				try {
					LogManager.info("PushKeeperService", "Sleep " + (delay / 1000) + "s");
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				LogManager.info("PushKeeperService", "Check push status after start delay: " + (delay / 1000) + "s. Status: " + (PushKeeperService.this.online ? "online" : "offline"));
				if (!PushKeeperService.this.online) {
					// still offline: wait 20s longer next time, at most 2 minutes
					delay += 20000L;
					// Example: a first check of 60000 ms that finds the service offline becomes
					// 80000, then 100000, then 120000, and a further 140000 is cut back to 120000.
					if (delay > 120000L) {
						delay = 120000L;
					}
					
					LogManager.info("PushKeeperService", "Check push offline, reset ...");
					PushKeeperService.this.resetPushWithDelay(delay);
				}
				
			}
				break;
				
			// A message with what -1 ends the looper, and after that nothing posted to handler
			// runs.
			case -1:
				PushKeeperService.this.handlerThread.quit();
				break;
				
			default:
				break;
			}
		}
	}

}
