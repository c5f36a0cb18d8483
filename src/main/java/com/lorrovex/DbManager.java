/*
 * Loads settings, chat groups and widget bindings from three file stores and serves them to client
 * handlers through one background HandlerThread. Clients send Messages whose what code selects an
 * action: register, unregister, replace a list, merge one chat, reserve or release, or write a
 * file. Changes that are accepted are saved and then pushed to the other registered clients whose
 * flags ask for that kind of data. When the last client unregisters and no registration is queued,
 * the worker quits and the singleton is cleared, so the next getHandler call builds a new instance
 * that reloads from disk.
 */
package com.lorrovex;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Singleton owning the databases; clients talk to it through its worker thread handler
public class DbManager {
	/**
	 * Created lazily by getHandler and reset to null by the unregister step, both under the class
	 * lock.
	 */
	private static DbManager instance = null;


	/**
	 * The settings store holds a one-element list that wraps the single ChannelIdSet.
	 */
	private FileStore<ArrayList, ChannelIdSet> settingsDb;
	private FileStore<ArrayList, ChatGroup> chatsDb;
	private FileStore<ArrayList, WidgetProvider.WidgetBinding> widgetsDb;

	private ChannelIdSet settings;
	private ArrayList<ChatGroup> chats;
	private ArrayList<WidgetProvider.WidgetBinding> widgets;

	// Reservation held by one client handler, cleared on release or after a delay
	private volatile boolean reserved = false;
	/**
	 * Compared by identity with the sender's handler on release; volatile because the timeout
	 * Runnable runs on delayHandler's thread, not the worker.
	 */
	private volatile Handler reservationHolder = null;

	// Worker thread and its handler, used from other threads
	private HandlerThread workerThread = null;
	private Handler handler = null;

	/**
	 * flags comes from msg.arg1 as a bitmask: 2 asks for settings, 32 for chats and 16 for
	 * widgets.
	 */
	private static class Client {
		public Client(Handler handler, int flags) {
			this.handler = handler;
			this.flags = flags;
		}
		Handler handler;
		int flags;

		/**
		 * All bits of flag must be set, so flags 34 (2|32) passes for 2 and 32 but not for 16.
		 */
		private boolean hasFlag(int flag) { return (flags & flag) == flag; }

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Client)) return false;
			// Equality ignores flags, so clients.remove drops the first entry that has the same
			// handler.
			return handler == ((Client) other).handler;
		}
	}
	private ArrayList<Client> clients = new ArrayList<>();

	/**
	 * Bound to the looper of the thread that first calls getHandler, so that thread must already
	 * have a Looper.
	 */
	private Handler delayHandler = new Handler();
	private Runnable reservationTimeout = new Runnable() { public void run() { reserved = false; } };

	/**
	 * Shares the class lock with the unregister step, so creating the instance and clearing it
	 * cannot interleave.
	 */
	public static synchronized Handler getHandler() {
		if (instance == null) instance = new DbManager(); 
		return instance.handler;
	}

	/**
	 * Data is loaded and synced before the worker starts, so every message handled later sees
	 * initialized lists.
	 */
	private DbManager() {
		try {
			Context context = App.getContext();
			settingsDb = new FileStore<>("MYSETTINGS_DB", ArrayList.class, ChannelIdSet.class, new ArrayList<>());
			chatsDb = new FileStore<>("CHATS_DB", ArrayList.class, ChatGroup.class, new ArrayList<>());
			widgetsDb = new FileStore<>("WIDGETS_DB", ArrayList.class, WidgetProvider.WidgetBinding.class, new ArrayList<>());

			// Inits
			settings = ChannelIdSet.getOrCreate(settingsDb);
			chats = ChatGroup.loadConversations(chatsDb);
			// Ids are set before any client is sent the chat list.
			assignChatIds(chats);
			widgets = widgetsDb.load();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Updating Android notification channels
				NotificationChannels.syncChannels(context, chats, settings);
				chatsDb.save(chats);
				settingsDb.save(new ArrayList<>(Arrays.asList(settings)));
			}
			Logger.applySettings(settings);

			// Fire up background thread once settings are initialized
			workerThread = new HandlerThread("DBManagerThread", Process.THREAD_PRIORITY_BACKGROUND);
			workerThread.start();

			// ************ Worker thread handler setup ******************
			handler = new Handler(workerThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					try {
						Handler h;
						// For what codes 13 and 16, obj is not a client Handler (code 13 carries a
						// FlagHolder), so the cast is skipped and the client handler is null.
						if (msg.what != 13 && msg.what != 16) h = (Handler) msg.obj;
						else h = null;

						Client client = new Client(h, msg.arg1);
						switch (msg.what) {
							case 1: // Register client
								clients.add(client);
								sendUpdate(client, 4);
								sendUpdate(client, 14);
								sendUpdate(client, 11);
								// Messages to h are queued in order, so code 3 arrives after the
								// data sent just before it.
								Message.obtain(h, 3).sendToTarget(); // DB ready
								break;
							case 11: // Widgets update
								widgets = (ArrayList<WidgetProvider.WidgetBinding>) msg.getData().getSerializable("DATA_WIDGETS");
								widgetsDb.save(widgets);
								notifyOthers(client, 11);
								break;
							case 13: // Round trip marker: the caller waits for this flag
								((Logger.FlagHolder)msg.obj).set(true);
								break;
							case 2: // Unregister client
								clients.remove(client);
								// A client that registers through this handler meanwhile keeps it
								synchronized (DbManager.class) {
									// A queued registration keeps the thread alive; otherwise the
									// loop stops after pending messages and the next getHandler
									// call reloads everything.
									if (clients.isEmpty() && !hasMessages(1)) { // No clients left, stop the worker thread
										workerThread.quitSafely();
										workerThread = null;
										instance = null;
										Logger.logDebug(this, "DBManager: quitSafely()");
									}
								}
								break;
							case 4: // Settings update
								settings = (ChannelIdSet) msg.getData().getSerializable("DATA_SETTINGS");

								settingsDb.save(new ArrayList<>(Arrays.asList(settings)));
								// The new settings take effect in the logger at once.
								Logger.applySettings(settings);
								notifyOthers(client, 4);
								break;
							case 14: // Chats update
								chats = (ArrayList<ChatGroup>) msg.getData().getSerializable("DATA_CHATS");

								chatsDb.save(chats);
								notifyOthers(client, 14);
								break;
							case 15: // Single chat update, ignored if older than the stored one
								ChatGroup updt = (ChatGroup)msg.getData().getSerializable("DATA_ONE_CHAT");
								updt.updatePriority = msg.getData().getInt("EXTRA_UPDT_PRIORITY");
								updt.updateTime = msg.getData().getLong("EXTRA_UPDT_TIME");

								ChatGroup oldChat = ChatGroup.findOrAddConversation(updt, chats, false);
								// With stored priority 5 and time 10000, an update with priority 3
								// at 10500 is dropped, one at 11000 is accepted, and one with
								// priority 5 or higher is always accepted.
								if (updt.updatePriority < oldChat.updatePriority && updt.updateTime < oldChat.updateTime + 1000L) break;

								// The old entry is removed and the update is appended, so the chat
								// moves to the end of the list; other clients then receive the
								// whole list as code 14.
								ChatGroup.removeConversation(updt, chats);
								chats.add(updt);
								chatsDb.save(chats);
								notifyOthers(client, 14);
								break;
							case 9: // Release the reservation
								// Only the current holder can release; a release from any other
								// handler is ignored.
								if (reservationHolder != null && reservationHolder == h) {
									reserved = false;
									reservationHolder = null;
									cancelReservationTimeout();
								}
								break;
							case 12:
							case 16: // Write a file
								writeFile(msg.getData().getString("DATA_DB_FILE_NAME"), msg.getData().getSerializable("DATA_DB"));
								break;
							case 7: // Reserve for the requesting client
								// When a reservation is already held, the request is dropped and
								// the requester gets no reply.
								if (!reserved) {
									cancelReservationTimeout();
									reserved = true;
									reservationHolder = h;
									scheduleReservationTimeout(h);

									// Code 8 goes out whatever the client flags are and tells the
									// requester that it now holds the reservation.
									sendUpdate(client, 8);
								}
								break;
						}
					}
					catch (Exception e) { Logger.logError(e); }
				}
			};
		}
		catch (Exception e) { Logger.logError(e); }
	}

	// Private chats that are not general get their id from the contact name
	public static void assignChatIds(List<ChatGroup> groups) {
		// The id found for the contact name replaces any stored id.
		for (ChatGroup group: groups) if (group.isPrivate() && !group.isGeneral()) group.id = Contact.findIdByName(group.name);
	}

	private void notifyOthers(Client client, int msg) {
		for (Client c: clients) {
			// Senders are matched by handler identity, the same rule Client.equals uses.
			if (c.handler == client.handler) continue; // Skip the sender
			sendUpdate(c, msg);
		}
	}

	private void sendUpdate(Client c, int msg) {
		// Errors are caught per call, so one failing client does not stop notifyOthers from
		// reaching the rest.
		try {
			switch (msg) {
				case 4: if (c.hasFlag(2)) sendSettings(c.handler); break;
				case 14: if (c.hasFlag(32)) sendChats(c.handler); break;
				case 11: if (c.hasFlag(16)) sendWidgets(c.handler); break;
				case 8: Message.obtain(c.handler, 8).sendToTarget(); break;
			}
		}
		catch (Exception e) { Logger.logError(e); }
	}

	private void sendSettings(Handler client) {
		Message msg = Message.obtain(client, 4);
		msg.getData().putSerializable("DATA_SETTINGS", (Serializable) Logger.deepCopy(this.settings));
		msg.sendToTarget();
	}
	private void sendChats(Handler client) {
		Message msg = Message.obtain(client, 14);
		msg.getData().putSerializable("DATA_CHATS", (Serializable) Logger.deepCopy(this.chats));
		msg.sendToTarget();
	}
	private void sendWidgets(Handler client) {
		Message msg = Message.obtain(client, 11);
		msg.getData().putSerializable("DATA_WIDGETS", (Serializable) Logger.deepCopy(this.widgets));
		msg.sendToTarget();
	}

	public static void queueSave(String fileName, Object data) {
		// This IO is done through the singleton DB worker thread
		try {
			// Calling this can create the singleton and its worker; the write happens later on the
			// worker, in queue order, and failures are only logged.
			Message msg = Message.obtain(getHandler(), 12, 0, 0, null);
			Bundle bundle = msg.getData();
			bundle.putString("DATA_DB_FILE_NAME", fileName);
			bundle.putSerializable("DATA_DB", (Serializable) Logger.deepCopy(data));
			msg.sendToTarget();
		}
		catch (Exception e) { Logger.logError(e); }
	}

	// Writes the object to the file; runs on the worker thread
	private static void writeFile(String fileName, Object data) {
		Context context = App.getContext();
		FileOutputStream outputStream = null;
		ObjectOutputStream oos = null;

		try {
			// MODE_PRIVATE replaces the whole file rather than appending to it.
			outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(outputStream);
			oos.writeObject(data);
			oos.flush();
			outputStream.getFD().sync(); // Ensure physical write
		}
		catch (Exception e) { Logger.logError(e); }
		finally {
			try {
				if (oos != null) oos.close();
				if (outputStream != null) outputStream.close();
			}
			catch (Exception e) { Logger.logError(e); }
		}
	}

	private void scheduleReservationTimeout(final Handler h) {
		// Each reservation gets a new Runnable bound to its holder, stored so that
		// cancelReservationTimeout removes this exact one.
		reservationTimeout = new Runnable() {
			public void run() {
				try {
					// The holder goes first: the worker takes a new reservation only once
					// reserved is false.
					reservationHolder = null;
					reserved = false;

					// Code 10 tells the former holder that its reservation expired.
					Message.obtain(h, 10).sendToTarget();
				}
				catch (Exception e) { Logger.logError(e); }
			}
		};
		// The reservation lapses after 3 seconds unless it is released first.
		delayHandler.postDelayed(reservationTimeout, 3000L);
	}

	/**
	 * Only the Runnable currently stored in the field is removed.
	 */
	private void cancelReservationTimeout() { delayHandler.removeCallbacks(reservationTimeout); }
}
