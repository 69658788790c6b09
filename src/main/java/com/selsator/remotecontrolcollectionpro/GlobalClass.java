/*
 * Holds the app-wide state and behaviour shared by all screens: the database, network and purchase
 * helpers, the in-memory server and remote lists, an analytics tracker and a connect-search
 * progress dialog. initApp must run first, because it creates the network helper, the tracker and
 * the lists, and loadSettings (called from it) creates the sql helper and writes into the network
 * helper. Connecting runs from autoConnectServer through an asynchronous server search to
 * connectServer, which sends a connect package, records the connection in the database and can
 * open RemotesActivity. Voice input is classified by its first word in readVoiceType, and
 * readVoiceCommand matches the second word against word lists from string resources and sends the
 * matching command.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.selsator.remotecontrolcollectionpro.helper.DataHelper;
import com.selsator.remotecontrolcollectionpro.helper.NetworkHelper;
import com.selsator.remotecontrolcollectionpro.helper.PurchaseHelper;
import com.selsator.remotecontrolcollectionpro.helper.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GlobalClass extends Application {
	
	/**
	 * Log tag shared with other classes, such as HelpFragment.
	 */
	public static String TAG = "rcc";
	
	/**
	 * Tracker id that initApp passes to GoogleAnalytics.getTracker.
	 */
	public static String analyticsId = "UA-00000000-0";
	public static String admobSmallBannerId = "ca-app-pub-0000000000000000/0000000000";
	public static String admobLargeBannerId = "ca-app-pub-0000000000000000/0000000000";
	
	public static final boolean isPlayStoreVersion = true;
	public static final boolean isProVersion = true;
	
	/**
	 * Becomes true only at the end of initApp, once every helper and list below exists.
	 */
	public boolean isInitialized = false;
	public boolean isMultiPane = false;
	
	/**
	 * sql is created in loadSettings, network and purchases in initApp; all three are null until
	 * then.
	 */
	public SqlHelper sql;
	public NetworkHelper network;
	public PurchaseHelper purchases;
	
	/**
	 * In-memory copies of the database rows; positions in servers are the indices used by
	 * autoConnectServer's callback, connectServer(int) and deleteServer.
	 */
	public ArrayList<Server> servers;
	public ArrayList<Remote> remotes;
	
	/**
	 * The dialog most recently built by showConnectSearch, which hideConnectSearch later
	 * dismisses.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Set in initApp; until then trackEvent fails, and its catch block ignores the failure.
	 */
	GoogleAnalytics ga;
	Tracker gaTracker;
	
	@Override
	public void onCreate(){
        super.onCreate();
    }
  
	// initialization of app
	public void initApp(Activity activity){
		// The order below matters: network must exist before loadSettings writes commands_sent
		// into it, and the empty lists are only placeholders that loadSettings replaces with
		// database rows.
		Log.d(TAG,"Initializing app");
		
		// init other helpers
		this.network = new NetworkHelper();
		this.network.app_ip = NetworkHelper.getCurrentIpAddress(this,false);
		
		this.ga = GoogleAnalytics.getInstance(this);
		this.gaTracker = this.ga.getTracker(analyticsId);
		
		servers = new ArrayList<Server>();
		remotes = new ArrayList<Remote>();
		
		loadSettings();
		demoData();
		
		// purchases stays null until this line, and showRemote relies on it when a server is
		// connected.
		purchases = new PurchaseHelper();
		purchases.unlockRemotes(activity);
		
		isInitialized = true;
	}
	
	// async initialization
	public void initAppAsync(Activity activity){
		// Only the version check runs here; it may show a dialog, so it needs a live Activity
		// rather than the application context.
		checkAppVersion(activity);
	}
	
	// retrieve settings from shared preferences or sql database
	public void loadSettings(){
		Log.d(TAG,"Loading settings");
		
		// A new SqlHelper is created on every call, and it replaces the one held in sql.
		sql = new SqlHelper(getApplicationContext());
		
		servers = sql.getServers();
		remotes = sql.getRemotes();
		
		// When the database returns no remotes, resetRemotes is called and the list it returns is
		// used instead.
		if(remotes.size() < 1){
			remotes = sql.resetRemotes();
		}
		
		
		// The counter is stored as a string preference; a missing value (null) starts the count at
		// 0.
		String commands = DataHelper.getPreference("commands_sent", this);
		if(commands != null){
			network.commands_sent = Integer.valueOf(commands);
		}
		else{
			network.commands_sent = 0;
		}
	}
	
	// save settings to shared preferences or sql database
	public void saveSettings(){
		Log.d(TAG,"Saving settings");
		
		// Both lists are written in full and the connection is closed; the counter is stored as a
		// string so loadSettings can parse it back.
		sql.saveServers(servers);
		sql.saveRemotes(remotes);
		sql.closeConnection();
		
		DataHelper.setPreference("commands_sent", String.valueOf(network.commands_sent), this);
	}
	
	public void destroy(){
	}
	
	public void clearStats(){
		// The remotes are reread from the database after the reset; the zeroed counter is not
		// stored until saveSettings runs.
		sql.resetRemotes();
		remotes = sql.getRemotes();
		network.commands_sent = 0;
	}
	
	public void demoData(){
	}
	
	public void checkAppVersion(Activity activity){
		// If either preference is missing or not a number, parseInt throws and the value stays 0.
		int version_code_cur = DataHelper.getAppVersionCode(this);
		int version_code_last = 0;
		try{
			version_code_last = Integer.parseInt(DataHelper.getPreference("versioncode", this));
		}catch(Exception e){
			
		}
		
		// Example: on a fresh install last = 0 and run_count = 0, so no changelog appears and the
		// preferences become the current code and 1. After an update from code 5 to 6 with
		// run_count 3, 6 > 5 and 3 > 0, so the changelog is shown.
		int run_count = 0;
		try{
			run_count = Integer.parseInt(DataHelper.getPreference("run_count", this));
		}catch(Exception e){
			
		}
		
		// if this is the first app start after an update
		if(version_code_cur > version_code_last && run_count > 0){
			Log.d(TAG,"App version code updated");
			// Any exception from building or showing the dialog is printed, and the preference
			// updates below still run.
			try{
				// show change log
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(getString(R.string.changelog))
				.setTitle(getString(R.string.dialog_changelog));
				builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   // dialog closed
	                   dialog.cancel();
	               }
	           });
				AlertDialog dialog = builder.create();
				dialog.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// Both values are written on every call, so the changelog appears only once for each
		// version increase.
		DataHelper.setPreference("versioncode", String.valueOf(version_code_cur), this);
		DataHelper.setPreference("run_count", String.valueOf(run_count + 1), this);
	}
	
	public void trackEvent(String category, String action, String label, Long value){
		// Any failure, including a tracker that initApp has not created yet, is ignored, so
		// tracking can never break the caller.
		try{
		      // Build and send an Event.
		      Map<String, String> data = MapBuilder.createEvent(category, action, label, value).build();
		      gaTracker.send(data);
	
		 }catch(Exception e){
		
		 }
	}
	
	public void addServer(String ip, String name){
		// The row is inserted first so the server carries its database id before it joins the
		// list; no saveSettings call is needed here.
		Server mServer = new Server(ip, name);
		
		// save server to database
		long id = sql.insertServer(mServer);
		mServer.id = id;
		// add server to list
		servers.add(mServer);
	}
	
	public void deleteServer(int index){
		// An out-of-range index throws before saveSettings runs, and the exception is ignored. On
		// success the whole list is saved and the sql connection is closed.
		try{
			// remove server from list and save
			servers.remove(index);
			saveSettings();
			
		}catch(Exception e){
			
		}
	}
	
	// shows a progress dialog for connecting to server
	public void showConnectSearch(Context context){
		
		// The listener does nothing, so cancelling only closes the dialog; any search already
		// started keeps running.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		};
		
		// Each call builds a new dialog and overwrites progressDialog, so hideConnectSearch
		// reaches only the newest one.
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(getString(R.string.connection_search));
		progressDialog.setMessage(getString(R.string.connection_search_description));
		progressDialog.setProgress(0);
	    progressDialog.setMax(100);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.setOnCancelListener(cancelListener);
		progressDialog.show();
	}
	
	public void hideConnectSearch(Context context){
		// Exceptions, such as no dialog ever shown, are ignored; the dialog is dismissed, so its
		// window doesn't outlive the search.
		try{
			progressDialog.setProgress(100);
			progressDialog.dismiss();
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK;
	 * NO_HISTORY keeps the dialog activity off the back stack once it is left.
	 */
	public void showNetworkError(){
		Intent myIntent = new Intent(this, DialogConnectError.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}
	
	// start the connect success activity
	public void showConnectSuccess(){
		Intent myIntent = new Intent(this, DialogConnectSuccess.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}
	
	// start the connect error activity
	public void showConnectError(){
		Intent myIntent = new Intent(this, DialogConnectError.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}

	public void showSetupGuide(){
		// Unlike the connect dialogs, the guide has no NO_HISTORY flag, so it stays on the back
		// stack.
		Intent myIntent = new Intent(this, GuideActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}
	
	// automatically connect to a reachable server from the list
	public void autoConnectServer(Boolean show_wait, final Boolean error_allowed, final Boolean show_remotes, final String remote, final Context context){
		if(show_wait){
			showConnectSearch(context);
		}
		
		// Handler() binds to the calling thread's Looper, so this method must be called from a
		// thread that has one, such as the UI thread.
		Handler callbackHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					// Bundle.getInt returns 0 when the key is absent. With an empty server list,
					// get throws and the catch block shows the add-server dialog. The dialog is
					// hidden on both paths.
					int server_index = msg.getData().getInt("server");
					// error_allowed becomes show_error_message, so a failed connect shows the
					// error activity only when the caller allows it.
					connectServer(servers.get(server_index), error_allowed, show_remotes, remote);
				}catch(Exception ex){
					ex.printStackTrace();
		        	// no servers found
		        	UiHelper.showDialog(getString(R.string.server_add_first), getString(R.string.server_add_first_description), context);
		        }
				
				hideConnectSearch(context);
			}
		};
		
		network.findServerAsync(servers, callbackHandler);
	}
	
	// connect to given server
	public void connectServer(int index){
		// With a bad index mServer stays null; the overload then throws on mServer.name, catches
		// it and, since show_error_message is true here, shows the connect error.
		Server mServer = null;
		
		try{
			mServer = servers.get(index);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		connectServer(mServer, true, true, null);
	}

	// connect to given server
	public void connectServer(Server mServer, final Boolean show_error_message, Boolean show_remotes, String remote){
		try{
			// Every failure in this block, including a null server, ends in the catch below, so no
			// exception reaches the caller.
			Log.i(TAG,"Connecting to " + mServer.name + " (" + mServer.ip + ")");
			
			network.server_ip = mServer.ip;
			boolean success = network.sendConnectPackage(this);
			
			if(success){
				// increase connection counter and save
				mServer.connections++;
				mServer.lastConnection = new Date();
									
				sql.updateServer(mServer);
				
				if(show_remotes){
					// connected, start the remote activity
					final Intent myIntent = new Intent(this,RemotesActivity.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The remote name is added only when one is given; otherwise RemotesActivity
					// starts without a "remote" extra.
					if(remote != null){
						myIntent.putExtra("remote", remote);
					}
					startActivity(myIntent);
				}
				
				String display_name = mServer.name;
				// A server with no name, or an empty one, is shown by its IP address in the toast.
				if(display_name == null || display_name.equals("")){
					display_name = mServer.ip;
				}
				
				UiHelper.showToast(getString(R.string.connection_success_with) + " " + display_name, this);
			}else{
				if(show_error_message){
					showConnectError();
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			if(show_error_message){
				showConnectError();
			}
		}
	}
	
	// reconnect to last used server
	public void reconnectServer(){
		// No connection details are passed here; the network helper performs the reconnect with
		// what it already holds.
		if(!network.sendReconnectCommand()){
			// show error dialog
			showConnectError();
		}
	}
	
	// disconnect from server
	public void disconnectServer(){
		network.sendDisconnectCommand();
	}
	
	// broadcasts to find devices in local network and forwards the responses to the given handler
	public void scanNetwork(Boolean show_progress_dialog, Context context, Handler handler){
		// The broadcast is sent before the receive loop starts, and the progress dialog is not
		// hidden anywhere in this method.
		if(show_progress_dialog){
			showConnectSearch(context);
		}
		
		// send a broadcast packet
		network.sendBroadcast();
		
		Handler callbackHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					// The incoming Message belongs to the looper that delivered it and is recycled
					// after handleMessage, so only its data bundle is copied into a fresh Message;
					// its what and arg fields are dropped.
					Message new_msg = new Message();
					new_msg.setData(msg.getData());
					handler.sendMessage(new_msg);	
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		};
		
		network.receiveTcpCommandAsync(callbackHandler);
	}

	/**
	 * Linear search that returns the first remote with an equal name, or null when none matches; a
	 * remote whose name is null makes equals throw.
	 */
	public Remote getRemoteByName(String name){
		Remote remote = null;
		// find remote by name
		for(int i=0; i<remotes.size(); i++){
	    	if(remotes.get(i).name.equals(name)){
	    		remote = remotes.get(i);
	    		break;
	    	}
	    }
		return remote;
	}
	
	public void showRemote(String remote, Context context){
		// An unknown name yields null, which makes the overload below throw on remote.name; that
		// exception is caught and printed.
		Remote mRemote = getRemoteByName(remote);
		showRemote(mRemote, context);
	}

	public void showRemote(Remote remote, Context context){
		try{
			// When not connected, the remote's name goes to autoConnectServer, so connectServer
			// opens this remote after a successful connect; the usage count is not raised on that
			// path.
			if(!network.isConnected){
				// connect to server and show remote
				autoConnectServer(true, true, true, remote.name, context);  
			}else{
				
				// Only remotes that purchases allows are counted, but the activity is opened in
				// both cases.
				if(purchases.canUseRemote(remote)){
					remote.count++;
				}
				
				// show remote activity
				final Intent myIntent = new Intent(this,RemotesActivity.class);
				myIntent.putExtra("remote", remote.name);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myIntent);
				
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	
	/**
	 * Returns true only when a type is found and a command matches it. The "command" type always
	 * yields false, because readVoiceCommand returns null for it.
	 */
	public boolean readVoiceInput(ArrayList<String> input, Boolean send){
		
		String type = readVoiceType(input);
		if(type != null){
			String command = readVoiceCommand(input, type, send);
			if(command != null){
				return true;
			}
		}
		return false;
	}
	
	public String readVoiceType(List<String> input_type){
		
		String type = null;
		
		// A copy is used so the caller's list keeps full phrases. Each alternative is cut to its
		// first word, e.g. "volume up" becomes "volume".
		List<String> list_voice_search = new ArrayList<String>(input_type);
		for(int i=0; i<list_voice_search.size(); i++){
			if(list_voice_search.get(i).contains(" ")){
				list_voice_search.set(i,list_voice_search.get(i).substring(0, list_voice_search.get(i).indexOf(" ")));
			}
		}
		
		List<String> command = new ArrayList<String>();
		String[] temp = getString(R.string.v_identify_command).split(",");
		command.addAll(Arrays.asList(temp));
		// A non-null result from listContains counts as a match. The groups are tested in the
		// fixed order command, media, audio, google, and the first match decides the type.
		if(DataHelper.listContains(command, list_voice_search) != null){
			type = "command";
		}else{
			List<String> media = new ArrayList<String>();
			temp = getString(R.string.v_identify_media).split(",");
			media.addAll(Arrays.asList(temp));
			if(DataHelper.listContains(media, list_voice_search) != null){
				type = "media";
			}else{
				List<String> audio = new ArrayList<String>();
				temp = getString(R.string.v_identify_audio).split(",");
				audio.addAll(Arrays.asList(temp));
				if(DataHelper.listContains(audio, list_voice_search) != null){
					type = "audio";
				}else{
					List<String> google = new ArrayList<String>();
					temp = getString(R.string.v_identify_google).split(",");
					google.addAll(Arrays.asList(temp));
					if(DataHelper.listContains(google, list_voice_search) != null){
						type = "google";
					}
				}
				
			}
			
		}
		
		return type;
	}
	
	public String readVoiceCommand(ArrayList<String> input_command, String type, Boolean send){
		
		// Keeps only the second word of each alternative: "volume up now" becomes "up now", then
		// "up". A one-word entry stays whole.
		List<String> list_voice_search = new ArrayList<String>(input_command);
		for(int i=0; i<list_voice_search.size(); i++){
			if(list_voice_search.get(i).contains(" ")){
				list_voice_search.set(i,list_voice_search.get(i).substring(list_voice_search.get(i).indexOf(" ")+1));
				if(list_voice_search.get(i).contains(" ")){
					list_voice_search.set(i,list_voice_search.get(i).substring(0, list_voice_search.get(i).indexOf(" ")));
				}
			}
		}
		
		if(type.equals("command")){
			
		}else if(type.equals("google")){
			// Only the first recognition result is used; it is lowercased, "google " is removed,
			// and the rest is sent even when send is false.
			String search = input_command.get(0);
			search = search.toLowerCase().replace("google ", "");
			network.sendTcpRetry(1, new byte[][] {DataHelper.encodeUTF8("[cmd_google]"+search)});
			return "google";
		}else if(type.equals("media")){
			
			// The checks run in order (play, next, prev, mute, voldown, volup) and the first match
			// returns. The word is returned even when send is false, so callers can test a phrase
			// without sending anything.
			List<String> play = new ArrayList<String>();
			String[] temp = getString(R.string.v_play).split(",");
			play.addAll(Arrays.asList(temp));
			if(DataHelper.listContains(play, list_voice_search) != null){
				if(send){
					network.sendTcpFeedback(this, new byte[][] {NetworkHelper.cmd_media_play});
				}
				return "play";
			}
			
			List<String> next = new ArrayList<String>();
			temp = getString(R.string.v_next).split(",");
			next.addAll(Arrays.asList(temp));
			if(DataHelper.listContains(next, list_voice_search) != null){
				if(send){
					network.sendTcpFeedback(this, new byte[][] {NetworkHelper.cmd_media_next});
				}
				return "next";
			}
			
			List<String> prev = new ArrayList<String>();
			temp = getString(R.string.v_prev).split(",");
			prev.addAll(Arrays.asList(temp));
			if(DataHelper.listContains(prev, list_voice_search) != null){
				if(send){
					network.sendTcpFeedback(this, new byte[][] {NetworkHelper.cmd_media_prev});
				}
				return "prev";
			}
			
			List<String> mute = new ArrayList<String>();
			temp = getString(R.string.v_volmute).split(",");
			mute.addAll(Arrays.asList(temp));
			if(DataHelper.listContains(mute, list_voice_search) != null){
				if(send){
					network.sendTcpFeedback(this, new byte[][] {NetworkHelper.cmd_media_mute});
				}
				return "mute";
			}
			
			List<String> voldown = new ArrayList<String>();
			temp = getString(R.string.v_voldown).split(",");
			voldown.addAll(Arrays.asList(temp));
			if(DataHelper.listContains(voldown, list_voice_search) != null){
				if(send){
					network.sendTcpFeedback(this, new byte[][] {NetworkHelper.cmd_media_voldown});
					// Volume commands go both over TCP with feedback and as a UDP packet.
					network.sendUdp(NetworkHelper.cmd_media_voldown,NetworkHelper.cmd_media_voldown);
				}
				return "voldown";
			}
			
			List<String> volup = new ArrayList<String>();
			temp = getString(R.string.v_volup).split(",");
			volup.addAll(Arrays.asList(temp));
			if(DataHelper.listContains(volup, list_voice_search) != null){
				if(send){
					network.sendTcpFeedback(this, new byte[][] {NetworkHelper.cmd_media_volup});
					network.sendUdp(NetworkHelper.cmd_media_volup,NetworkHelper.cmd_media_volup);
				}
				return "volup";
			}
			
			
		}else if(type.equals("audio")){
			
			// The audio type matches the same volume words as media, but not play, next or prev.
			List<String> mute = new ArrayList<String>();
			String[] temp = getString(R.string.v_volmute).split(",");
			mute.addAll(Arrays.asList(temp));
			if(DataHelper.listContains(mute, list_voice_search) != null){
				if(send){
					network.sendTcpFeedback(this, new byte[][] {NetworkHelper.cmd_media_mute});
				}
				return "mute";
			}
			
			List<String> voldown = new ArrayList<String>();
			temp = getString(R.string.v_voldown).split(",");
			voldown.addAll(Arrays.asList(temp));
			if(DataHelper.listContains(voldown, list_voice_search) != null){
				if(send){
					network.sendTcpFeedback(this, new byte[][] {NetworkHelper.cmd_media_voldown});
					network.sendUdp(NetworkHelper.cmd_media_voldown,NetworkHelper.cmd_media_voldown);
				}
				return "voldown";
			}
			
			List<String> volup = new ArrayList<String>();
			temp = getString(R.string.v_volup).split(",");
			volup.addAll(Arrays.asList(temp));
			if(DataHelper.listContains(volup, list_voice_search) != null){
				if(send){
					network.sendTcpFeedback(this, new byte[][] {NetworkHelper.cmd_media_volup});
					network.sendUdp(NetworkHelper.cmd_media_volup,NetworkHelper.cmd_media_volup);
				}
				return "volup";
			}
			
		}
		
		// Reached when no word list matches, when the type is "command", or when the type is
		// unknown.
		return null;
	}
	
}
