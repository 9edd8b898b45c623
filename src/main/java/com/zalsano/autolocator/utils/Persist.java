/*
 * A process-wide holder for three private SharedPreferences files named by LocatorConstant.
 * initialize must run before getInstance, which returns null until then; later initialize calls
 * change nothing.
 */
package com.zalsano.autolocator.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Persist {

	private Context ctx;
	private SharedPreferences shared , checked , binded;
	
	private static Persist instance = null;
	
	public static void initialize(Context ctx){
        if(instance==null) instance=new Persist(ctx);
    }
 
    public static Persist getInstance(){
        return instance;
    }

	private Persist(Context ctx) {
		// Whatever Context is passed to the first initialize call is kept for the life of the
		// singleton.
		this.ctx  = ctx;
		this.shared  = this.ctx.getSharedPreferences(LocatorConstant.AUTO_LOCATOR_SHARED , Context.MODE_PRIVATE);
		this.checked = this.ctx.getSharedPreferences(LocatorConstant.AUTO_LOCATOR_CHECKED, Context.MODE_PRIVATE);
		this.binded  = this.ctx.getSharedPreferences(LocatorConstant.AUTO_LOCATOR_BINDED, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getShared() {
		return shared;
	}
	
	public SharedPreferences getChecked() {
		return checked;
	}
	
    public SharedPreferences getBinded() {
		return binded;
	}
}
