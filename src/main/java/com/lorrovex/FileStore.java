package com.lorrovex;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

// Serialized list stored in a private app file
public class FileStore<LT extends Serializable, T extends Serializable> {
	private String fileName;
	private Class<LT> listType;	// The list type
	private Class<T> itemType;	// The list item type
	private LT defaultValue;

	public FileStore(String fileName, Class<LT> listType, Class<T> itemType, LT defaultValue) {
		this.fileName = fileName;	// file name
		this.listType = listType;
		this.itemType = itemType;
		this.defaultValue = defaultValue;
	}

	public LT load() { // Loads the list from file, falls back to the default value
		Context context = App.getContext();
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = context.getApplicationContext().openFileInput(fileName);
			ois = new ObjectInputStream(fis);
			Object obj = ois.readObject();	// The object must be of LT type which is deserialized

			// Any other type, or a list whose first item has the wrong type, is replaced on disk
			// by the default value so the next load starts clean.
			if (isValid(obj)) return (LT)obj;

			Logger.logError(new Exception("DBIOList: wrong type! - " + fileName));
			save(defaultValue);
			return defaultValue;
		} catch (FileNotFoundException e) {
			// File does not exist, we initialize it
			save(defaultValue);
			return defaultValue;
		} catch (Exception e){
			// A corrupt or unreadable file returns the default but is left on disk unchanged,
			// unlike the wrong-type case.
			Logger.logError(e);
			return defaultValue;
		} finally {
			try {
				if (ois != null) ois.close();
				if (fis != null) fis.close();
			} catch (Exception e) { Logger.logError(e); }
		}
	}

	public boolean isValid(Object obj) {
		if (obj == null) return false;
		if (listType.isInstance(obj)) {
			List<T> list = (List<T>) obj;

			// An empty list is accepted whatever the item type.
			if (list.isEmpty()) return true;
			// Later items of another type still pass.
			return itemType.isInstance(list.get(0)); // Only the first item is checked
		}
		else return false;
	}

	public void save(LT list) { // Saves the list to file
		Context context = App.getContext();
		ObjectOutputStream oos = null;
		FileOutputStream outputStream = null;
		try {
			// Errors are only logged, so callers are never told a write failed.
			outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(outputStream);
			oos.writeObject(list);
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
}
