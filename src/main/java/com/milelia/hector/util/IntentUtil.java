package com.milelia.hector.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.milelia.hector.R;

/**
 * Every helper casts context to Activity for the transition, so context must be an Activity.
 */
public class IntentUtil {
	
	/**
	 * Flags starting the activity in a new task and clearing the existing one
	 */
	public static final int FLAG_NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

	/**
	 * Start an other activity with intent
	 * @param context
	 * @param cls
	 */
	public static void goIntent(Context context, Class<?> cls)
	{
		goIntent(context, cls, null);
	}
	
	/**
	 * Start an other activity with intent and bundle
	 * @param context
	 * @param cls
	 * @param bundle
	 */
	public static void goIntent(Context context, Class<?> cls, Bundle bundle)
	{
		Intent i = new Intent(context,cls);
		if(bundle != null)
			i.putExtras(bundle);
		
		context.startActivity(i);
		// The transition must follow startActivity directly; it applies to the activity change
		// just started.
		goTransition(context);
	}
	
	/**
	 * Start other activity with intent and flags
	 * @param context
	 * @param cls
	 * @param flags
	 */
	public static void goIntentWithFlags(Context context, Class<?> cls, int flags)
	{
		goIntentWithFlags(context, cls, null, flags);
	}

	/**
	 * Start an other activity with intent, bundle and flags
	 * @param context
	 * @param cls
	 * @param bundle
	 * @param flags
	 */
	public static void goIntentWithFlags(Context context, Class<?> cls, Bundle bundle, int flags)
	{
		Intent i = new Intent(context,cls);
		if(bundle != null)
			i.putExtras(bundle);
		
		// setFlags replaces all existing flags instead of adding to them.
		i.setFlags(flags);
		
		context.startActivity(i);
		goTransition(context);
	}
	
	/**
	 * Start an other activity with intent and waiting for a result with onActivityResult callback
	 * @param context
	 * @param cls
	 * @param requestCode
	 */
	public static void goIntentForResult(Context context, Class<?> cls, int requestCode)
	{
		goIntentForResult(context, cls, requestCode, null);
	}
	
	/**
	 * Start an other activity with intent and bundle and waiting for a result with onActivityResult callback
	 * @param context
	 * @param cls
	 * @param bundle
	 */
	public static void goIntentForResult(Context context, Class<?> cls, int requestCode, Bundle bundle)
	{
		Intent i = new Intent(context,cls);
		if(bundle != null)
			i.putExtras(bundle);
		((Activity) context).startActivityForResult(i, requestCode);
		// The transition comes after startActivityForResult, so it applies to this start.
		goTransition(context);
	}
	
	/**
	 * Launch back animation
	 * @param context
	 */
	public static void backAnimation(Context context)
	{		
		// Call right after finish() or a back press so the back animation applies to that change.
		backTransition(context);
	}
	
	/**
	 * Start the default transition for change between activity
	 * @param context
	 */
	private static void goTransition(Context context)
	{
		((Activity) context).overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
	}
	
	/**
	 * Start the default transition for back between activity
	 * @param context
	 */
	private static void backTransition(Context context)
	{
		((Activity) context).overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
	}
	
}
