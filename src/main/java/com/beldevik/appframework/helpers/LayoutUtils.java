/*
 * Static UI helpers for screen checks, dialogs and toasts, list scroll restore, and setting views
 * by id. Most entry points go through runOnUIThread, which runs the work at once on the main
 * thread and otherwise posts it to a main-looper Handler, so they can be called from any thread.
 * The private askYesNo_ and showDialog_ build AlertDialogs and are only reached through that hop.
 */
package com.beldevik.appframework.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;

import com.crashlytics.android.Crashlytics;

public class LayoutUtils {

	/**
	 * Returns true only when the screen size class is XLARGE and the density is exactly mdpi
	 * (DEFAULT), hdpi, tvdpi or xhdpi, so an XLARGE xxhdpi screen returns false. For an XLARGE
	 * screen the context must be an Activity, or the cast below throws ClassCastException.
	 */
	public static boolean isTabletDevice(Context activityContext){
	    boolean device_xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
	    Configuration.SCREENLAYOUT_SIZE_XLARGE);

	    if (device_xlarge){
	        DisplayMetrics metrics = new DisplayMetrics();
	        Activity activity = (Activity)activityContext;
	        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

	        if(metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
	        || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
	        || metrics.densityDpi == DisplayMetrics.DENSITY_TV
	        || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH){
	            return true;
	        }
	    }
	    return false;
	}	
	
	/**
	 * Divides the longer physical side by the shorter one, measured in inches. A 1080x1920 screen
	 * at 440 dpi on both axes gives 4.36/2.45 ≈ 1.78, which returns true. A 4:3 screen gives 1.33,
	 * which returns false. A 16:10 screen gives 1.6, which also passes the 1.57 threshold.
	 */
	public static boolean is16x9Display(Context c) {
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		float x = dm.widthPixels/dm.xdpi;
		float y = dm.heightPixels/dm.ydpi;
		float diagonal = Math.max(x, y) / Math.min(x, y);
		
		return (diagonal > 1.57);
	}
	
	public static void askYesNo(Context c, CharSequence msg,
			DialogInterface.OnClickListener yesListener) {
		askYesNo(c, null, msg, yesListener);
	}

	/**
	 * Display a Yes/No dialog
	 */
	public static void askYesNo(final Context ctx, final CharSequence title,
			final CharSequence message,
			final DialogInterface.OnClickListener yesListener) {
		// Dialogs must be built on the UI thread. The "No" button gets a null listener, so it only
		// dismisses the dialog.
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				askYesNo_(ctx, title, message, yesListener, null);
			}
		});
	}

	private static void askYesNo_(Context ctx, CharSequence title, CharSequence message,
			DialogInterface.OnClickListener yesListener,
			DialogInterface.OnClickListener noListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		if (title != null) {
			builder.setTitle(title);
		}

		if (message != null) {
			builder.setMessage(message);
		}

		// The button labels are fixed English strings, not resources.
		builder.setPositiveButton("Yes", yesListener)
				.setNegativeButton("No", noListener).show();
	}
	
	public static void browseWithConfirmation(final Context context, final String url) {
		// The intent is only started after the user taps "Yes". If no activity can open the URL,
		// an explanatory dialog is shown instead of letting the exception escape.
		askYesNo(context, "Do you want to leave this app? You can always come back by long pressing the home button.", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					showDialog(context, "No app on your system seems to be able to handle web links. Please install a web browser to continue.");
				}
			}
		});
	}

	public static void showDialog(Context ctx, CharSequence message) {
		showDialog(ctx, message, null);
	}

	/**
	 * Displays a dialog (or a toast for an application context) and calls
	 * the given runnable, if any, when dismissed.
	 * 
	 * @param message - message to be displayed
	 * @param runOnDismiss - run when the dialog is dismissed, may be null
	 */
	public static void showDialog(final Context ctx,
			final CharSequence message, final Runnable runOnDismiss) {

		// A null context is ignored, and runOnDismiss is not run.
		if (ctx == null) return;
		
		// an application context can't show dialogs, so fall back to a toast
		if (ctx == ctx.getApplicationContext()) {
			toastL(ctx, message);
			// Here runOnDismiss runs straight after the toast is queued, without waiting for any
			// user action.
			if (runOnDismiss != null)
				runOnDismiss.run();
			return;
		}

		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				showDialog_(ctx, message, runOnDismiss);
			}
		});
	}

	/**
	 * Displays an alert to the user. Must be run on the UI thread.
	 */
	private static void showDialog_(Context context, CharSequence message,
			final Runnable runOnDismiss) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(message);

		// runOnDismiss is tied only to the OK button. Closing the dialog with back or an outside
		// tap does not run it.
		if (runOnDismiss != null) {
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					runOnDismiss.run();
				}
			});
		} else {
			builder.setPositiveButton("OK", null);
		}

		// show() throws BadTokenException when the context's window token is no longer valid, such
		// as for a finished activity. The exception is logged to Crashlytics rather than crashing.
		try {
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			Crashlytics.logException(e);
		}
	}
	
	/**
	 * Starts from getMetrics for the default display and, where the platform allows, replaces
	 * widthPixels and heightPixels with the full physical size. Density fields are left as
	 * getMetrics set them.
	 */
	@SuppressLint("ObsoleteSdkInt")
	public static DisplayMetrics getRealMetrics(Context context) {

		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// API 14 to 16: use the hidden raw size methods,
			// getRealSize is only available with API 17 and +
			try {
				// If these reflective calls fail, the exception is swallowed and the getMetrics
				// sizes remain.
				dm.widthPixels = (Integer) Display.class
						.getMethod("getRawWidth").invoke(display);
				dm.heightPixels = (Integer) Display.class
						.getMethod("getRawHeight").invoke(display);
			} catch (Exception e) {
			}
		}
		
		// On API 17 and above this overwrites any earlier values; a failure again leaves the sizes
		// unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			
			try {
				Point realSize = new Point();
				Display.class.getMethod("getRealSize", Point.class)
					.invoke(display, realSize);

				dm.widthPixels = realSize.x;
				dm.heightPixels = realSize.y;
				
			} catch (Exception e) {
			}
		}
		
		return dm;
	}
	
	/**
	 * Converts using the display density and rounds. For example, 16dp at density 2.0 gives 32px,
	 * and 3dp at density 1.5 gives 4.5, which rounds to 5. A null context returns 0.
	 */
	public static int dp2px(int dp, Context context){
		if(context==null){
			return 0;
		}
	    return Math.round(TypedValue.applyDimension(
	    TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}	
	
	
	/**
	 * setAdapter resets the list's scroll position, so the first visible position and its child's
	 * pixel offset are read first and reapplied afterwards. For an empty list there is no child,
	 * and the offset stays 0.
	 */
	public static void setAdapterAndRestoreScrollPosition(ListView listview,
			ListAdapter adapter) {
		/*
		 * update the bounds to preserve scroll position
		 */
		int top = 0, index;

		index = listview.getFirstVisiblePosition();

		View firstChild = listview.getChildAt(0);

		if (firstChild != null) {
			top = firstChild.getTop();
		}

		listview.setAdapter(adapter);

		if (index >= 0) {
			listview.setSelectionFromTop(index, top);
		}
	}
	
	public static void runOnUIThread(final Context context, final Runnable r) {
		runOnUIThread(r);
	}

	public static void runOnUIThread(final Runnable r) {
		// On the main thread r runs synchronously before this returns. From any other thread it is
		// only queued, so the caller continues before r has run.
		if (Looper.getMainLooper() != Looper.myLooper())
			new Handler(Looper.getMainLooper()).post(r);
		else
			r.run();
	}

	public static void toastL(final Context ctx, final CharSequence message) {
		toast(ctx, message, Toast.LENGTH_LONG);
	}

	public static void toastS(final Context ctx, final CharSequence message) {
		toast(ctx, message, Toast.LENGTH_SHORT);
	}

	/**
	 * The Toast is created on the UI thread, so toastL and toastS can be called from background
	 * threads.
	 */
	private static void toast(final Context ctx, final CharSequence message,
			final int length) {
		runOnUIThread(new Runnable() {
			public void run() {
				Toast.makeText(ctx, message, length).show();
			}
		});

	}

	/**
	 * Each early return is silent: no activity, no focused view, or no input method service.
	 */
	public static void hideSoftKeyboard(Activity activity) {

		if (activity == null) {
			return;
		}

		if (activity.getCurrentFocus() == null) {
			return;
		}

		InputMethodManager input = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (input == null) {
			// no input method -> no keyboard
			return;
		}

		// The keyboard is hidden using the currently focused view's window token.
		input.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	
    /**
     * Method to set the text of a TextView found by its ID.
     */
	public static void setText(final View view, final @IdRes int textViewResource, final String text) {
        // The lookup runs inside runOnUIThread, but the actual text change is posted again with
        // view.post. Even on the main thread, the new text is applied only after this method
        // returns.
        runOnUIThread( new Runnable(){

        	@Override
        	public void run(){
        		if(view==null){
        			return;
        		}
		        final View tv = view.findViewById( textViewResource );
		
		        if (tv==null) return;
		        
		        // Post up to the UI thread so we can alter the view
		        view.post( new Runnable(){
		            @Override
		            public void run(){
		            	// A view that is not a TextView is reported to Crashlytics as a
		            	// ClassCastException instead of throwing.
		            	if(!(tv instanceof TextView)){
		            		Crashlytics.logException(new ClassCastException("attempting to set text on "+tv+", which is not a TextView!"));
		            		return;
		            	}
		                TextView textv = (TextView)tv;
		                textv.setText( text );
		            } 
		        });
	        }

        });
    }
    
	
    /**
     * Method to set the image resource of an ImageView found by its ID.
     */
	public static void setImageRes(final View view, final @IdRes int resId, final @DrawableRes int imageRes) {
        // Unlike setText, the image is set directly in this runnable, so a call made on the main
        // thread takes effect before the method returns.
        runOnUIThread( new Runnable(){

        	@Override
        	public void run(){
        		if(view==null){
        			return;
        		}
		        final View imgView = view.findViewById( resId );
		
		        if (imgView==null) return;
		        		        
            	if(!(imgView instanceof ImageView)){
            		Crashlytics.logException(new ClassCastException("attempting to set image on "+imgView+", which is not an ImageView!"));
            		return;
            	}
                ImageView imgv = (ImageView)imgView;
                imgv.setImageResource( imageRes );	            
	        }
        });
    }
    
	/**
	 * A null container or an id that is not found leaves everything unchanged.
	 */
	public static void setBackgroundRes(final View containingView, final @IdRes int resId, final @DrawableRes int imageRes) {
        runOnUIThread(new Runnable() {
			@Override
			public void run() {
        		if(containingView==null){
        			return;
        		}
		        final View view = containingView.findViewById(resId);
		
		        if (view==null) return;
		        
		        view.setBackgroundResource( imageRes );
			}
		});
	}    
    
	/**
	 * The visibility value is passed straight to View.setVisibility, so it should be VISIBLE,
	 * INVISIBLE or GONE.
	 */
	public static void setVisibility(final View containingView, final @IdRes int resId, final int visibility) {
        runOnUIThread(new Runnable() {
			@Override
			public void run() {
        		if(containingView==null){
        			return;
        		}
		        final View view = containingView.findViewById(resId);
		
		        if (view==null) return;
		        
		        view.setVisibility(visibility);
			}
		});
	}    


}
