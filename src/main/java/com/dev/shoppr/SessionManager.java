package com.dev.shoppr;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Wraps the "shopprPref" preferences holding the remember token, user id and logged-in flag, and
 * starts the login or dashboard screen from them.
 */
public class SessionManager {
	
	 // Shared Preferences editor
    SharedPreferences.Editor editor;
    /**
     * Must be an Activity: the navigation methods cast it to apply the transition animation.
     */
    Context mContext;
    
    // Shared preferences
    private SharedPreferences pref;
    
    // Shared pref file name
    private static final String SHARED_NAME = "shopprPref";
    
    // All Shared Preferences Keys
    private static final String IS_LOGGED_PREF = "is_logged_in";
      
    // Remember token
    private static final String REMEMBER_TOKEN_PREF = "remember_token";
    
    // Id
    private static final String USER_ID_PREF = "id";    
    
    // Constructor
    public SessionManager(Context context){
        this.mContext = context;
        pref = mContext.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        // One editor is kept for the object's life; each write method calls commit so its changes
        // are stored at once.
        editor = pref.edit();
    }
 
    /**
     * Create login session
     * */
    public void createSession(String remember_token,int id){

        // Storing login value as TRUE
        editor.putString(REMEMBER_TOKEN_PREF, remember_token);
        // The flag is set in the same commit as the token and id, so a stored true flag comes with
        // both values.
        editor.putInt(USER_ID_PREF, id);
        editor.putBoolean(IS_LOGGED_PREF, true);
        
        // commit changes
        editor.commit();
    }
    
    /**
     * Get stored session data
     * */
    public int getUserId(){
        // Returns 0 when no session was stored or after logout.
        return pref.getInt(USER_ID_PREF, 0);
    }
     
    /**
     * Check login status
     * */
    public boolean isLoggedIn(){
        // Check login status
        return pref.getBoolean(IS_LOGGED_PREF, false);
    }
    
    /**
     * Check login method will check user login status
     * If false it will redirect user to login page
     * */
    public void checkLogin(){
        // Check login status
        if(!isLoggedIn()){
            // user is not logged in redirect him to Login Activity
            Intent intent = new Intent(mContext, LoginActivity.class);
            // Closing all the Activities
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             
            // Add new Flag to start new Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Staring Login Activity
            mContext.startActivity(intent);
			((Activity) mContext).overridePendingTransition(
					R.anim.right_to_left, R.anim.left_to_right);
        }

    }
    
    /**
     * Continue to dashboard if logged
     * */
    public void continueIfIsLoggedIn(){
        // Check login status
        if(isLoggedIn()){
            // CLEAR_TOP with NEW_TASK drops activities above the target in its task, so Back does
            // not return to the login screen.
            Intent intent = new Intent(mContext, DashboardActivity.class);
            // Closing all the Activities
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             
            // Add new Flag to start new Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Starting Dashboard Activity
            mContext.startActivity(intent);
			((Activity) mContext).overridePendingTransition(
					R.anim.right_to_left, R.anim.left_to_right);
        }

    }
    
    /**
     * Clear session details
     * */
    public void logoutUser(){
        // Clear all data
    	// Clearing remember_token from Shared Preferences
        editor.remove(REMEMBER_TOKEN_PREF);
    	// Clearing id from Shared Preferences
        editor.remove(USER_ID_PREF);
    	// Clearing is_logged_in from Shared Preferences
        editor.remove(IS_LOGGED_PREF);
        
        // commit changes
        editor.commit();
        // Clear all notifications
        cleanNotifications();
    
        // Go to login view
        Intent intent = new Intent(mContext, LoginActivity.class);
        
        // Closing all the Activities
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         
        // Add new Flag to start new Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Staring Login Activity
        mContext.startActivity(intent);
        ((Activity) mContext).overridePendingTransition(
				R.anim.right_to_left, R.anim.left_to_right);
        
    }
    
    /**
     * Cancels notifications with ids 1 and 2, which are posted elsewhere, so none remain on screen
     * after logout.
     */
    private void cleanNotifications() {
    	NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    	mNotificationManager.cancel(2);
    	mNotificationManager.cancel(1);
	}
}
