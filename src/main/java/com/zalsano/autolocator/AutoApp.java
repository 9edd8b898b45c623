/*
 * Keeps one app-wide LocatorInfo that other code reads and changes in place, and persists it as a
 * Base64 string of its Java serialization. onCreate initializes Persist before loading, because
 * loading reads Persist's preferences. setLocatorInfo copies values into the held object instead
 * of replacing it, so references taken earlier from getLocatorInfo stay current. Nothing is
 * written until commitLocatorInfo is called. The bound flag goes to a separate preferences object,
 * and the prompt flag lives only in memory.
 */
package com.zalsano.autolocator;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Persist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Holds the one LocatorInfo of the app, saved in Persist's shared preferences under
 * LocatorConstant.SERIALIZE.
 */
public class AutoApp extends Application {

    /**
     * Created with its defaults, so getLocatorInfo returns an object even when nothing is saved or
     * loading fails.
     */
    private LocatorInfo info = new LocatorInfo();
    private boolean prompt = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Persist.initialize(this);
        loadLocatorInfo();
    }

    private void loadLocatorInfo() {
        String saved = Persist.getInstance().getShared().getString(LocatorConstant.SERIALIZE, null);
        if (saved == null) {
            return;
        }
        try {
            // The decoded object is copied into info, so info keeps its identity; if decoding,
            // reading or the cast fails, copy never runs and info keeps its defaults.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.DEFAULT)));
            ((LocatorInfo) in.readObject()).copy(info);
            in.close();
        } catch (Exception e) {
            Log.e("AutoApp", "saved locator info unreadable", e);
        }
    }

    public LocatorInfo getLocatorInfo() {
        return info;
    }

    public void setLocatorInfo(LocatorInfo info) {
        // The argument's values overwrite the held object; the argument itself is not kept.
        info.copy(this.info);
    }

    /**
     * Serializes the current values of info and stores them with apply, which writes to disk in
     * the background; a failure is only logged and leaves the previous saved copy.
     */
    public synchronized void commitLocatorInfo() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(info);
            out.close();
            Persist.getInstance().getShared().edit()
                    .putString(LocatorConstant.SERIALIZE, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT))
                    .apply();
        } catch (Exception e) {
            Log.e("AutoApp", "locator info not saved", e);
        }
    }

    public void binded() {
        setBinded(true);
    }

    public void unBinded() {
        setBinded(false);
    }

    /**
     * The bound flag lives in Persist's getBinded preferences, not in the ones that hold the
     * serialized info.
     */
    private void setBinded(boolean binded) {
        SharedPreferences.Editor editor = Persist.getInstance().getBinded().edit();
        editor.putBoolean(LocatorConstant.AUTO_LOCATOR_BINDED, binded).apply();
    }

    /**
     * True while RequestActivity is showing.
     */
    public boolean isPrompt() {
        return prompt;
    }

    public void setPrompt(boolean prompt) {
        this.prompt = prompt;
    }
}
