package net.beltanix.mob.std.dsr.ut.wrc;

import android.content.Context;

import net.beltanix.mob.std.dsr.ut.core.Initializer;

/**
 * Static entry point; holds no state besides the mutable debug flag and forwards setup to
 * Initializer.
 */
public class Nav {
    
    /**
     * Debug flag, false by default.
     */
    public static boolean is_debug = false;

    /**
     * Passes the context and code on to the initializer.
     * 
     * @param application_context the context handed to the initializer.
     * @param code the code handed to the initializer.
     */
	public static void init(Context application_context, String code) {

		// Arguments pass through unchecked, so null handling is left to Initializer.
		Initializer.initialize(application_context, code);
	
	}
}
