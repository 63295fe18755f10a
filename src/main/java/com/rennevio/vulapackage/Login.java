/*
 * Drives the sign-in screen. When StateManager.bootStrap returns a saved GlobalManager, the screen
 * fills the fields from it and starts a LoginTask at once; otherwise it shows the credential form.
 * LoginTask disables the form and runs the login through GlobalManager on a background thread. Its
 * result picks one of three paths: true saves state and opens Main, false restores the form with
 * an error, and null (no network but cached sites) restores the form and offers offline mode. The
 * globalManager, futureState and analytics fields are shared with the task and the dialogs, so
 * futureState must be set before promoteLogin copies it into the manager.
 */
package com.rennevio.vulapackage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.next.vula.Analytics;
import com.next.vula.AppConstants;
import com.next.vula.Constants;
import com.next.vula.GlobalManager;
import com.next.vula.LoginProgressIndicator;
import com.next.vula.Main;
import com.next.vula.PersistantSelection;
import com.next.vula.ServerNextResponse;
import com.next.vula.StateManager;
import com.next.vula.University;
import com.next.vula.Utils;
import com.next.vula.templates.GenericNotification;
import com.next.vula.templates.Site;

import java.util.ArrayList;

public class Login extends Activity implements View.OnClickListener {

	private Button loginButton, institutionButton;
	private EditText userNameField, passwordField;
	/**
	 * Null until a saved state loads or the user submits credentials; the task, dialogs and
	 * failure path read it without a null check, so a LoginTask is only started once it is set.
	 */
	private GlobalManager globalManager;
	private TextView feedbackText;
	private LinearLayout logoBlock,loginBlock;
	private Analytics analytics;
	/**
	 * Starts empty and is replaced by checkNotificationState when the launching intent carries a
	 * notification parcel; promoteLogin hands it to the manager.
	 */
	private PersistantSelection futureState;
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		//turn off the default activity title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.setContentView(R.layout.login_layout);

		// Ad setup and channel setup are each wrapped so that a failure in either still lets the
		// screen build.
		try{

		//SET ADS
			MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
		
		} catch(Exception e)
		{

		}
		
		try{
		
		//SET NOTIFICATIONS
			createNotificationChannel();
		} catch(Exception e)
		{

		}
		
		//Assign field elements
		this.loginButton = (Button) super.findViewById(R.id.LoginButton);
		this.institutionButton = (Button) super.findViewById(R.id.InstitutionButton);
		this.userNameField = (EditText) super.findViewById(R.id.StudentNumberText);
		this.passwordField = (EditText) super.findViewById(R.id.StudentPasswordText);
		this.feedbackText = (TextView) super.findViewById(R.id.FeedBackText);
		this.logoBlock = (LinearLayout) super.findViewById(R.id.LogoLayout);
		this.loginBlock = (LinearLayout) super.findViewById(R.id.LoginLayout);
		
		//a single institution is preselected
		if(Constants.ALL_Universities.length == 1)
		{
			// With one configured institution the label is prefilled, so checkLoginFields no
			// longer sees the "Select Institution" text.
			this.institutionButton.setText(Constants.UCT.getUniversityName());
		}
		
		this.loginButton.setOnClickListener(this);
		this.institutionButton.setOnClickListener(this);
		// A null result means there is no saved state, and that decides between the manual form
		// and automatic login below.
		this.globalManager = StateManager.bootStrap(super.getApplicationContext());
		this.analytics = new Analytics(super.getApplicationContext());
		this.futureState = new PersistantSelection();
				
		if(this.globalManager == null)
		{
			//no save state - allow login
			this.loginBlock.setVisibility(View.VISIBLE);
			this.logoBlock.setVisibility(View.GONE);
			this.feedbackText.setVisibility(View.INVISIBLE);
			this.setFeedback(null);
			
			//lock to portrait
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			//auto login
			this.loginBlock.setVisibility(View.GONE);
			this.logoBlock.setVisibility(View.VISIBLE);
			this.setFeedback("failed to login, please try again");
			this.userNameField.setText(this.globalManager.getUserCreds().getUserName());
			this.passwordField.setText(this.globalManager.getUserCreds().getPassword());
			this.institutionButton.setText(this.globalManager.getUniversity().getUniversityName());
			
			// Notification extras are read before the task starts so futureState is ready when
			// promoteLogin stores it.
			this.checkNotificationState();
		
			this.new LoginTask().execute();
		}
	}
	
	/**
	 * Registers the "VulaApp" channel on API 26 and later; creating a channel whose id already
	 * exists does not add a second one.
	 */
	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel("VulaApp", "Vula App", importance);
			channel.setDescription("Vula App Notifications");
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			
			NotificationManager notificationManager = super.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	private void checkNotificationState()
	{
		if(super.getIntent().getExtras() != null)
		{
			// The parcel extra is JSON for a GenericNotification. An item id of "TRADE-STORE" maps
			// to the trade menu feature, and any other parsed notification maps to its site, tool
			// and item ids.
			String parcelString = super.getIntent().getExtras().getString("parcel");
			if(parcelString != null)
			{
				Gson gson = new Gson();
				GenericNotification generic = gson.fromJson(super.getIntent().getExtras().getString("parcel"), GenericNotification.class);
				
				//track change
				if(this.analytics != null)
				{
					// isCustom chooses a tag that includes the notification id; this method is
					// only called when globalManager is set, so its university is available.
					this.analytics.postAnalyticTag(this.globalManager.getUniversity(), super.getIntent().getExtras().getBoolean("isCustom") ? "Notification Opened Custom - "+generic.getId() : "Notification Opened",true);
				}

				if(generic != null && generic.getItemID() != null && generic.getItemID().equals("TRADE-STORE"))
				{
					this.futureState = new PersistantSelection(AppConstants.MENU_FEATURE.FEATURE_UCT_TRADE);

				} else if(generic != null)
				{
					this.futureState = new PersistantSelection(generic.getSiteID(), generic.getSiteToolID(), generic.getItemID());
				}
				
				this.futureState.setItemID(generic.getItemID());
			}
		}
	}
	
	/**
	 * Returns the first problem as a message for setFeedback, or null once an institution is
	 * chosen and both fields are non-empty. Fields are checked untrimmed, so input of only spaces
	 * passes here and is trimmed to empty in onClick.
	 */
	public String checkLoginFields()
	{
		if(this.institutionButton.getText().toString().equals("Select Institution"))return "please select an institution";
		if(this.userNameField.getText().toString().isEmpty())return "please provide a student number";
		if(this.passwordField.getText().toString().isEmpty())return "please provide a password";
		
		return null;
	}
	
	/**
	 * Null hides the label and clears it; any other text, even an empty one, makes it visible.
	 */
	public void setFeedback(String text)
	{
		if(text == null)
		{
			this.feedbackText.setVisibility(View.INVISIBLE);
			this.feedbackText.setText("");
		}
		else
		{
			this.feedbackText.setVisibility(View.VISIBLE);
			this.feedbackText.setText(text);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.InstitutionButton:
			{
				this.displayUniversityOptions();
				break;
			}
			case R.id.LoginButton:
			{
				
				// The check runs twice, once to test and once to fetch the message; both calls
				// read the same field state.
				if(this.checkLoginFields() != null)
				{
					this.setFeedback(this.checkLoginFields());
				}
				else
				{
					String userName = this.userNameField.getText().toString().trim();
					String password = this.passwordField.getText().toString().trim();
					// The button text is the name picked in the dialog, which is looked up back to
					// a University.
					University university = Utils.getUniversityWithName(this.institutionButton.getText().toString());
					
					//switch to login as guest
					if(userName.equalsIgnoreCase("guest") && password.equalsIgnoreCase("guest"))
					{
						Log.d("Vula", "Using guest profile.");
						university = Constants.GuestUniversity;
						userName = "STUDENT";
						password = "GUEST_PASSWORD_PLACEHOLDER";
					}
					
					// After purging stored state, a new manager is made when there is none or when
					// the username, password or university differ. When all three match, the
					// existing manager and its login count are reused.
					if(this.globalManager == null || !this.globalManager.getUserCreds().getUserName().equals(userName) || !this.globalManager.getUserCreds().getPassword().equals(password) || !this.globalManager.getUniversity().equals(university))
					{
						StateManager.purgeManager(super.getApplicationContext());
						this.globalManager = new GlobalManager(userName, password, university,true);
					}
					
					this.new LoginTask().execute();
				}
				break;
			}
			default:break;
		}
	}

	/**
	 * The pick only changes the button text, which onClick later maps back to a University through
	 * Utils.getUniversityWithName.
	 */
	public void displayUniversityOptions()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final ArrayAdapter<String> institutionOptions = new ArrayAdapter<String>(this,R.layout.uni_layout);
		for(String option : Utils.getInstitutionNames())
		{
			institutionOptions.add(option);
		}
		
		builder.setAdapter(institutionOptions, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				//show the chosen institution
				institutionButton.setText(institutionOptions.getItem(which));
			}
		});
		
		builder.show();
	}

	/**
	 * Re-enables the inputs that onPreExecute disabled and swaps the logo block for the form. It
	 * is called from onPostExecute and from promoteLogin when the server reports the app disabled.
	 */
	private void demonstrateFailedLogin()
	{
		//lock to portrait
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.institutionButton.setEnabled(true);
		this.loginButton.setEnabled(true);
		this.userNameField.setEnabled(true);
		this.passwordField.setEnabled(true);
		this.setFeedback("failed to login, please try again");
		this.logoBlock.setVisibility(View.GONE);
		this.loginBlock.setVisibility(View.VISIBLE);
		this.loginButton.setText("Login");
			
		if(this.analytics != null)
		{
			this.analytics.postAnalyticTag(this.globalManager.getUniversity(), "Login-Failed", true);
		}
	}
	
	/**
	 * reuseManager is true after a successful LoginTask. The offline prompt passes false, which
	 * reloads the saved manager and returns quietly if none exists.
	 */
	private void promoteLogin(boolean reuseManager)
	{
		if(!reuseManager)
		{
			this.globalManager = StateManager.bootStrap(super.getApplicationContext());
			if(this.globalManager == null) return;
		}
		
		// State is saved before the server checks, so the selection persists even when entry is
		// then refused.
		this.globalManager.setPersistantSelection(this.futureState == null ? new PersistantSelection() : this.futureState);
		this.globalManager.saveState(super.getApplicationContext());

		ServerNextResponse serverNextResponse = this.globalManager.getServerNextResponse();

		if(serverNextResponse != null)
		{
			// A disabled app with a non-empty message shows that message before returning to the
			// form; a disabled app with a null or empty message only returns to the form.
			if(!serverNextResponse.getApp_enabled() && serverNextResponse.getApp_pop_up_if_disabled() != null &&
				serverNextResponse.getApp_pop_up_if_disabled().length() != 0)
			{
				popUpMessage("Message",serverNextResponse.getApp_pop_up_if_disabled());
				demonstrateFailedLogin();

				return;
			}

			//check force disable
			if(!serverNextResponse.getApp_enabled())
			{
				demonstrateFailedLogin();
				return;
			}
		}

		//proceed to home
		Intent i = new Intent(super.getApplicationContext(), Main.class);

		//process any external invokes (Vula intent)
		Intent sender = getIntent();

		// A data URI on the launching intent is passed on to Main as the externalInvoke extra.
		if(sender.getDataString() != null)
		{
			String url = sender.getDataString();
			Bundle extra = new Bundle();
			extra.putString("externalInvoke",url);
			i.putExtras(extra);

			Log.d("Vula","External Invoke: " +url);
		}

		// CLEAR_TASK together with finish leaves Main as the only activity, so pressing back does
		// not return to this screen.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		super.startActivity(i);
		super.finish();
	}

	/**
	 * Builds a centred white text view with 15 dp padding, shared by the offline prompt and
	 * popUpMessage.
	 */
	public TextView getCustomTextView(String message)
	{
		TextView msgTv = new TextView(this);
		msgTv.setText(message);
		msgTv.setGravity(Gravity.CENTER);
		msgTv.setTextSize(this.pixelConvertS(AppConstants.DIALOG_TEXT_SIZE));
		msgTv.setTextColor(Color.WHITE);
		msgTv.setPadding(this.pixelConvert(15), this.pixelConvert(15), this.pixelConvert(15), this.pixelConvert(15));

		return msgTv;
	}

	/**
	 * Shown after a null LoginTask result. Yes enters with the saved manager and no new server
	 * login; no leaves the form. A BadTokenException, raised when the activity's window is already
	 * gone, is swallowed.
	 */
	public void promptAirport()
	{
		try {

			new AlertDialog.Builder(Login.this)
					.setTitle(null)
					.setView(this.getCustomTextView("Looks like you have no internet connection.\n\nWould you like to use the app in offline-mode?"))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							if (analytics != null) {
								analytics.postAnalyticTag(globalManager.getUniversity(), "Offline-Mode", true);
							}

							promoteLogin(false);
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							//do nothing
						}
					})
					.show()
					.setCanceledOnTouchOutside(true);

		} catch(WindowManager.BadTokenException e)
		{


		}
	}

	/**
	 * Checks only the active network, and is true when that network exists and reports connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The title argument is not used; only the message view and an Ok button that just closes the
	 * dialog are shown.
	 */
	public void popUpMessage(String title,String message)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setView(Login.this.getCustomTextView(message));
		alertDialog.setNeutralButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		AlertDialog alert = alertDialog.create();

		try{

			alert.show();

		} catch (Exception e)
		{

		}
	}

	///// - DONT USE FOR TEXTVIEW UNLESS SPECIFICALLY REQUIRED
	public float pixelConvertS(int dp) {

		// Divides the pixel count by scaledDensity, giving sp units for setTextSize so the text
		// renders at its dp size regardless of font scale. For example, 20 dp at density 2 is 40
		// px, and with scaledDensity 2.4 this returns about 16.7 sp, which setTextSize turns back
		// into 40 px.
		final float scale = this.getResources().getDisplayMetrics().scaledDensity;
		return pixelConvert(dp)/scale;

	}

	//converts dp to pixels; -1 stands for the device width, -2 for the device height
	public int pixelConvert(int dp) {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float fpixels;

		if(dp == -1)
		{
			fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, metrics.widthPixels, getResources().getDisplayMetrics());
		} else if(dp == -2)
		{
			fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, metrics.heightPixels, getResources().getDisplayMetrics());
		} else
		{
			fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
		}


		// The cast truncates: 15 dp at density 2.625 is 39.375 px and returns 39.
		return (int) fpixels;
	}
	
	/**
	 * Implements LoginProgressIndicator so GlobalManager can push status text through
	 * updateProgress while the task runs.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Boolean> implements LoginProgressIndicator
	{
		/**
		 * Created lazily on the first progress publish and reused for later messages.
		 */
		ProgressDialog loginProgressDialog;
		private String message = "Optimizing Your Workspace...\nFetching Courses...";

		
		@Override
		protected void onPreExecute()
		{
			institutionButton.setEnabled(false);
			loginButton.setEnabled(false);
			userNameField.setEnabled(false);
			passwordField.setEnabled(false);
			loginButton.setText("Loading");
			setFeedback(null);
		}
		
		@Override
		protected void onProgressUpdate(Void... values)
		{
			try{

			// The first publish creates a non-cancelable spinner; later publishes only replace its
			// text.
			if (loginProgressDialog == null) {
				
				//update login progress
				loginProgressDialog = ProgressDialog.show(Login.this, null, this.message, true);
				loginProgressDialog.setCancelable(false);
			}
		
			if(loginProgressDialog != null)
			{
				if(loginProgressDialog.isShowing())
				{
					loginProgressDialog.setMessage(this.message);
				}
			}

			} catch(WindowManager.BadTokenException e)
			{


			}
		}
		
		/**
		 * Returns true on a full login, false on a failed heartbeat, missing data or any
		 * exception, and null when offline with cached sites.
		 */
		protected Boolean doInBackground(Void... params)
		{					
			try
			{
				// Sites are captured before a possible flush so they can be restored in the
				// offline branch.
				final ArrayList<Site> currentSessionSites = globalManager.getCurrentSessionSites();

				//re-sync session state
				if(globalManager.getLoginCount() % 2 == 0)
				{
					globalManager.flushSession();
				}
				
				//someone may be trying to use the app in offline mode, do only if network is available
				if(isNetworkAvailable() || currentSessionSites == null)
				{
					if(globalManager.heartBeat())
					{
						// The progress dialog and the indicator are only set up when the login
						// count is 0.
						if(globalManager.getLoginCount() == 0)
						{
							this.publishProgress();
							globalManager.setLoginProgressIndicator(this);
						}
							
						globalManager.checkForOldFiles();

						globalManager.processServerNextRequest(Login.this);
						globalManager.registerGCMToken(Login.this, (globalManager.getServerNextResponse() != null && globalManager.getServerNextResponse().getForce_new_token()));
						globalManager.clearCookies(Login.this);

						// incrementLoginCount runs last and only when both sites and profile are
						// non-null, because && stops at the first false.
						return (globalManager.getUserNavigationSites() != null &&
								globalManager.getUserProfile() != null &&
								globalManager.incrementLoginCount());
					}

					return false;
				} else{

					// The sites captured above are put back, since the flush may have cleared
					// them.
					globalManager.setCurrentSessionSites(currentSessionSites);

					return null;
				}
				

			} catch (Exception e)
			{ }
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean isDone)
		{		
			if(globalManager != null)
			{
				// The indicator is cleared first so no later updateProgress call targets the
				// dismissed dialog.
				globalManager.setLoginProgressIndicator(null);
			}
			
			try
			{

			if(loginProgressDialog != null)
			{
				if(loginProgressDialog.isShowing())
				{
					loginProgressDialog.dismiss();
				}
			}

			}catch(IllegalArgumentException iae)
			{ }
			
			// Only a true result enters the app. Both false and null restore the form, and null
			// also offers offline mode.
			if(isDone != null && isDone)
			{
				promoteLogin(true);

				if(analytics != null)
				{
					analytics.postAnalyticTag(globalManager.getUniversity(), "Login-Success", true);
				}
			} else
			{
				demonstrateFailedLogin();

				if(isDone == null){

					promptAirport();
				}
			}
		}

		/**
		 * Takes effect only while the dialog is showing, so messages sent before it exists are
		 * dropped. publishProgress hands the update to the UI thread, where onProgressUpdate sets
		 * the text.
		 */
		public void updateProgress(String message)
		{
			if(this.loginProgressDialog != null)
			{
				if(this.loginProgressDialog.isShowing())
				{
					this.message = message;
					this.publishProgress();
				}
			}
		}
	}
}
