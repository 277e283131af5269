/*
 * Bridges JavaScript calls from a Cordova app to a Tracker. The plugin fetches the Tracker once at
 * initialization and starts it on a background thread. Then execute picks a branch by action name
 * to track a screen, set or read user consent, or show a consent dialog. Each branch reads its
 * arguments by position and replies through the callback context. The tracker field is shared by
 * the initializer, execute and the dialog's button handlers.
 */
package com.velmelor.cordova.plugin.zalvotor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.zalvotor.tracking.Tracker;
import com.zalvotor.tracking.UserConsent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ZalvoTor extends CordovaPlugin {

  private final String  TAG = "ZalvoTorPlugin";
    
  /**
   * Volatile so that the instance assigned during initialization is visible to execute and to the
   * dialog handlers, which run on other threads.
   */
  private volatile Tracker tracker;
  
  @Override
  protected void pluginInitialize() {
    final Context context = cordova.getActivity().getApplicationContext();
  
    // The tracker is set here, so that an action called right after the start finds it, and is
    // started on the thread pool, off the UI thread.
    tracker = Tracker.getInstance(context);
    cordova.getThreadPool().execute(new Runnable() {
  
        public void run() {
          Log.d(TAG, "Starting zalvoTor plugin");
          tracker.startTracker("YOUR_ACCOUNT_KEY", "YOUR_SHARED_SECRET");
        }
    });
    
    }

  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
    boolean successful = true;
    String message = null;
    if (action.equals("trackScreenView")) {
      // A missing first argument makes getString throw JSONException, which leaves execute before
      // anything is tracked.
      String screen = data.getString(0);
      tracker.trackScreenView(screen);
      tracker.flush();
      callbackContext.success("[ZalvoTor] Screen " + screen + " tracked.");
    }
    
    else if (action.equals("updateUserConsent")) {
      String givenConsent = data.getString(0);
      // Only the exact string "true" grants consent; "TRUE", "yes" or an empty string all lead to
      // Denied.
      if(givenConsent.equals("true")) {
        message = "UserConsent.Granted";
        tracker.setUserConsent(UserConsent.Granted);
      } else {
        message = "UserConsent.Denied";
        tracker.setUserConsent(UserConsent.Denied);
      }
      callbackContext.success("[ZalvoTor] Updated user consent to: " + message);
    }
    
    else if (action.equals("userDidAllowTracking")) {
      
      if (tracker.getUserConsent() == UserConsent.Granted) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
      } else {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
      }
      
      callbackContext.success("success");
      
    }
    
    else if (action.equals("askForUserConsent")) {
      String askMessage = data.getString(0);
      String allowMessage = data.getString(1);
      String noAllowMessage = data.getString(2);
      // The dialog appears only while consent is still Unknown; once consent is granted or denied,
      // the call just reports success without asking again.
      if (tracker.getUserConsent() == UserConsent.Unknown) {
        AlertDialog.Builder alert = new AlertDialog.Builder(cordova.getActivity());
        
        alert.setMessage(askMessage);
        alert.setPositiveButton(allowMessage, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            tracker.setUserConsent(UserConsent.Granted);
          }
        });
        alert.setNegativeButton(noAllowMessage, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            tracker.setUserConsent(UserConsent.Denied);
          }
        });
        
        // Cordova calls execute off the UI thread, where a dialog can't be created
        cordova.getActivity().runOnUiThread(new Runnable() {
          public void run() {
            alert.create().show();
          }
        });
      }
      // Sent straight away, before the user taps a button; the choice is applied later by the
      // click listeners.
      callbackContext.success("[ZalvoTor] Asking for user consent");
    }
    
    else {
      // Returning false tells Cordova that this plugin does not know the action name.
      successful = false;
    }
    return successful;
  }
}
