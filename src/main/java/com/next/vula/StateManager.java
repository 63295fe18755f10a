/*
 * Saves and restores the app's GlobalManager with Java serialization in private app files, next to
 * separate copies of its user credentials and university. restoreManager reads the whole manager
 * first and, if that fails, rebuilds one from the two copies; purgeManager deletes all three files
 * and clears the static session. Any read or write error is logged and becomes a skipped save or a
 * null result.
 */
package com.next.vula;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StateManager {

	/**
	 * Static and shared across the app; purgeManager sets it to null.
	 */
	public static SessionManager session;

	public static GlobalManager bootStrap(Context context) {
		return restoreManager(context);
	}

	private static void saveObject(Object o, Context c, String identifier) {
		// Returns without writing when any argument is null.
		if (o == null || c == null || identifier == null)
			return;
		FileOutputStream fos = null;
		try {

			fos = c != null ? c.openFileOutput(identifier,Context.MODE_PRIVATE) : new FileOutputStream("/Users/sample/Desktop/test/"+ identifier);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(o);
			oos.close();
			fos.close();
		} catch (Exception e) {
			Log.d("Vula", "Error saving object: " + identifier);
			e.printStackTrace();
        } catch (java.lang.OutOfMemoryError e){
            FirebaseCrashlytics.getInstance().log("Out of memory");
        } finally {
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {}
		}
	}

	private static Object restoreObject(Context c, String identifier) {

		if (c == null || identifier == null)
			return null;
		FileInputStream fis = null;
		try {

			fis = c != null ? c.openFileInput(identifier) : new FileInputStream("/Users/sample/Desktop/test/"+ identifier);
            ObjectInputStream ois = new ObjectInputStream(fis);
            Object result = ois.readObject();
			ois.close();
			fis.close();
			return result;
		}

		catch (Exception e) {
            Log.d("Vula", "Failed to restoring object: " + identifier);
            return null;
		} catch (java.lang.OutOfMemoryError e){
            FirebaseCrashlytics.getInstance().log("Out of memory");
        	return null;
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (Exception e) {}
		}

	}

	/**
	 * manager must not be null, because its getters run before saveObject's null check. Writing
	 * the credentials and university separately lets restoreManager recover when Manager.ser
	 * cannot be read.
	 */
	public static void saveManager(GlobalManager manager, Context context) {
		saveObject(manager, context, "Manager.ser");
		saveObject(manager.getUserCreds(), context, "Cred.ser");
		saveObject(manager.getUniversity(), context, "Uni.ser");
	}

	public static GlobalManager restoreManager(Context context) {
		GlobalManager m = (GlobalManager) restoreObject(context, "Manager.ser");
		// The fallback needs both Cred.ser and Uni.ser; if either is missing, the result stays
		// null.
		if (m == null) {
			UserCreds u = (UserCreds) restoreObject(context, "Cred.ser");
			University uni = (University) restoreObject(context, "Uni.ser");

			if (u != null && uni != null) {
				m = new GlobalManager(u.getUserName(), u.getPassword(), uni,
						true);
			}
		}
		
		return m;
	}

	public static void purgeManager(Context c) {
		session = null;

		// Without a context, the files are removed from a fixed directory instead of app storage.
		if (c == null) {
			File f1 = new File("/Users/sample/Desktop/test/Manager.ser");
			File f2 = new File("/Users/sample/Desktop/test/Cred.ser");
			File f3 = new File("/Users/sample/Desktop/test/Uni.ser");
			if (f1.isFile())
				f1.delete();
			if (f2.isFile())
				f2.delete();
			if (f3.isFile())
				f3.delete();
		} else {
			c.deleteFile("Manager.ser");
			c.deleteFile("Cred.ser");
			c.deleteFile("Uni.ser");
		}
	}

}
