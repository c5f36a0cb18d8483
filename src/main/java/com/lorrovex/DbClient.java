/*
 * Gives a component Handler-message access to the settings, chats and widgets held by the
 * DbManager worker. The constructor registers a reply handler with the worker (message 1). Replies
 * 4, 14 and 11 replace the local settings, chats and widgets, and reply 3 marks the client
 * initialized. The callback hears about a change only when the matching bit is set in the report
 * flags. The send methods post copies of local data to the worker and expect the thread that built
 * the client, whose looper also receives the replies.
 */
package com.lorrovex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DbClient {

	private boolean initialized = false;
	private long initTime;
	private long threadId = -1;
	private Handler workerHandler;
	private Handler replyHandler;
	private DataCallback callback;
	private ArrayList<WidgetProvider.WidgetBinding> widgets;
	/**
	 * Report flags: 1 for the initial load, 2 for settings, 16 for widgets and 32 for chats.
	 */
	private int flags = 0;
	private String name = "";
	private ChannelIdSet settings;
	private List<ChatGroup> chats;
	
	public DbClient(DataCallback callback, int priorityFlags) {
		this(callback, priorityFlags, priorityFlags);
	}
	
	public DbClient(DataCallback callback, int priorityFlags, int reportFlags) {
		try {
			name = callback.toString();
		
			// A Handler created here binds to this thread's looper, so the constructor must run on
			// a looper thread, and replies are handled on it.
			Handler uiHandler = new Handler();
			threadId = Thread.currentThread().getId();
			this.callback = callback;
			flags = reportFlags;
			replyHandler = new Handler(uiHandler.getLooper()) {
				@Override
				public void handleMessage(Message inputMessage) {
					try {
						switch (inputMessage.what) {
						case 11:
			                widgets = (ArrayList<WidgetProvider.WidgetBinding>) inputMessage.getData().getSerializable(
			                										"DATA_WIDGETS");
			                // Data arriving before initialization is stored without notice; the
			                // first notification comes with message 3.
			                if(initialized && hasFlag(16)) {
			                    callback.onDataChanged(false);
			                }
			                break;
						case 4:
							settings = (ChannelIdSet) inputMessage.getData().getSerializable("DATA_SETTINGS");
							if(initialized && hasFlag(2)) {
								callback.onDataChanged(false);
							}
							break;
						case 3:
							// initialization finished
							initialized = true;
							if(hasFlag(1)) {
								callback.onDataChanged(true);
							}
							break;
						case 14:
							chats = (List<ChatGroup>) inputMessage.getData().getSerializable("DATA_CHATS");
			                if(initialized && hasFlag(32)) {
			                    callback.onDataChanged(false);
			                }
			                break;
						}
					} catch (Exception e) {
						Logger.logError(e);
					} finally {
						super.handleMessage(inputMessage);
					}
				}
			};
			// Taken with the register message, so the worker can't stop between the two
			synchronized (DbManager.class) {
				workerHandler = DbManager.getHandler();
				// Message 1 registers the client, with the priority flags in arg1 and the reply
				// handler in obj.
				Message.obtain(workerHandler, 1, priorityFlags, 0, replyHandler).sendToTarget();
			}
			// Starts the 3000 ms window that isInitialized checks.
			initTime = SystemClock.uptimeMillis();

		} catch (Exception e) {
			Logger.logError(e);
		}
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isInitialized() {
		// Throws once more than 3000 ms of uptime pass without message 3, for example when asked
		// 3001 ms after construction while still uninitialized.
		if( ! initialized && SystemClock.uptimeMillis() - initTime > 3000) {
			throw new RuntimeException("Init DBClient(" + name + ") timeout");
		}	
		return initialized;
	}

	public ChannelIdSet getSettings() {
		return settings;
	}

	public List<ChatGroup> getChats() {
		return chats;
	}

	public ArrayList<WidgetProvider.WidgetBinding> getWidgets() {
		return widgets;
	}

	public WidgetProvider.WidgetBinding getWidgetById(int widgetId) {
		for(WidgetProvider.WidgetBinding w : widgets) {
			if(w.id == widgetId) {
				return w;
			}
		}
		return null;
	}

	public void sendSettings() {
		try {
			checkThread();
			Message msg = Message.obtain(workerHandler, 4, 0, 0, replyHandler);
			// Sends the result of Logger.deepCopy, not the live settings object.
			msg.getData().putSerializable("DATA_SETTINGS", (Serializable) Logger.deepCopy(settings));
			msg.sendToTarget();
		} catch(Exception e) {
			Logger.logError(e);
		}
		
	}
	
	public void sendChats() {
		try {
			checkThread();
			Message msg = Message.obtain(workerHandler, 14, 0, 0, replyHandler);
			msg.getData().putSerializable("DATA_CHATS", (Serializable) Logger.deepCopy(chats));
			msg.sendToTarget();
		} catch(Exception e) {
			Logger.logError(e);
		}
	}

	public void sendChat(ChatGroup changedChat, int priority) {
		try {
			checkThread();
			// The priority and uptime stamp are written onto the local chat and also sent as
			// separate extras beside the copied chat.
			changedChat.updatePriority = priority;
			changedChat.updateTime = SystemClock.uptimeMillis();
			Message msg = Message.obtain(workerHandler, 15, 0, 0, replyHandler);
			Bundle b = msg.getData();
			b.putSerializable("DATA_ONE_CHAT", (Serializable) Logger.deepCopy(changedChat));
			b.putInt("EXTRA_UPDT_PRIORITY", changedChat.updatePriority);
			b.putLong("EXTRA_UPDT_TIME", changedChat.updateTime);
			msg.sendToTarget();
		} catch(Exception e) {
			Logger.logError(e);
		}
	}

	public void sendWidgets() {
		try {
			checkThread();
			Message msg = Message.obtain(workerHandler, 11, 0, 0, replyHandler);
			msg.getData().putSerializable("DATA_WIDGETS", (Serializable) Logger.deepCopy(widgets));
			msg.sendToTarget();
		} catch(Exception e) {
			Logger.logError(e);
		}
	}

	public void sendDatabase(String name, Object db) {
		try {
			Message msg = Message.obtain(workerHandler, 12, 0, 0, replyHandler);
			Bundle data = msg.getData();
			data.putString("DATA_DB_FILE_NAME", name);
			data.putSerializable("DATA_DB", (Serializable) Logger.deepCopy(db));
			msg.sendToTarget();
		} catch(Exception e) {
			Logger.logError(e);
		}
	}

	public void setSettings(ChannelIdSet settings) {
		this.settings = settings;
	}

	public void setChats(List<ChatGroup> chats) {
		this.chats = chats;
	}

	/**
	 * Calls the callback directly with initialChange false, without contacting the worker.
	 */
	public void refresh() {
		callback.onDataChanged(false);
	}

	public static interface DataCallback {
        void onDataChanged(boolean initialChange);
    }
    
    public void sendCancel() {
        try {
            // Message 2 carries the reply handler as obj; any exception is dropped without
            // logging.
            Message.obtain(workerHandler, 2, replyHandler).sendToTarget();
        } catch(Exception e) { }
    }

    /**
     * True only when every bit of f is set; for example, flags 34 contains 32 and 2 but not 16.
     */
    private boolean hasFlag(int f) {
        return((flags & f) == f);
	}
	
	/**
	 * Only logs, never throws. threadId stays -1 if the constructor failed before recording it,
	 * and then the check is skipped.
	 */
	private void checkThread() {
    	if(threadId == -1 || threadId == Thread.currentThread().getId())
    		return;
    	Logger.logError(new RuntimeException("DBClient.DifferentThreadId (Name="+name));
    }
}
