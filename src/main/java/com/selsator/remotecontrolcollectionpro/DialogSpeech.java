/*
 * Runs the platform speech recognizer and turns its guesses into remote input. onCreate checks
 * that some activity handles ACTION_RECOGNIZE_SPEECH and then starts recognition. onActivityResult
 * lists the matches and asks GlobalClass.readVoiceInput whether they form a command. Tapping a
 * list entry, or the text button, sends the words over UDP through global.network as keyboard
 * input, then sends an Enter key and closes the dialog.
 */
package com.selsator.remotecontrolcollectionpro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsator.remotecontrolcollectionpro.helper.DataHelper;
import com.selsator.remotecontrolcollectionpro.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class DialogSpeech extends Activity {

    /**
     * Application object, cast in onCreate; it supplies both the UDP sender and the voice-command
     * parser.
     */
    GlobalClass global;

    // The request code that is passed to startActivityForResult() and returned
    // in the callback.
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1;
    
    private ListView mList;
    /**
     * Recognizer matches, stored only when readVoiceInput reported a command; the command and text
     * buttons read them from here.
     */
    private ArrayList<String> result;
    
    private ImageButton btn_send_cmd;
    private ImageButton btn_send_txt;
    private LinearLayout layout_choose;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remotes_speech);

        // init global
        global = (GlobalClass) getApplicationContext();
    
        // buttons for sending the result as command or as text
        this.btn_send_cmd = (ImageButton) this.findViewById(R.id.btn_voice_cmd);
        this.btn_send_txt = (ImageButton) this.findViewById(R.id.btn_voice_txt);

        // layout holding the command / text choice
        this.layout_choose = (LinearLayout) this.findViewById(R.id.voice_layout_choose);
        // The command/text choice stays hidden until onActivityResult detects a command.
        this.layout_choose.setVisibility(View.GONE);
        
        //Get the list
        this.mList = (ListView) findViewById(R.id.voice_list);
        this.mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// The tapped entry's text goes out as one UTF-8 payload prefixed with
    			// "[cmd_keyboard]", and a separate "<Enter>" payload follows, so the remote types
    			// the phrase and then submits it.
    			byte[] cmd = DataHelper.encodeUTF8("[cmd_keyboard]" + ((TextView) view).getText().toString());
    		    global.network.sendUdp(new byte[][]{cmd});
    		    cmd = DataHelper.encodeUTF8("[cmd_keyboard]<Enter>");
    		    global.network.sendUdp(new byte[][]{cmd});
    		    finish();
    		}
        });
        
        // Check to see if a recognition activity is present
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities( new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // With no recognizer installed, the dialog shows the speech_na message and closes before
        // any recognition starts.
        if (activities.size() == 0) {
        	UiHelper.showToast(getString(R.string.speech_na), this);
        	finish();
        	return;
        }

        startVoiceRecognitionActivity();

    }

    /**
     * Handle clicks on the start recognition, command and text buttons.
     */
    public void onClick(View view) {
        if (view == findViewById(R.id.btn_voice_start)) {
            startVoiceRecognitionActivity();
        } else if (view == findViewById(R.id.btn_voice_cmd)) {
        	// Passes the stored matches to readVoiceInput again, this time without closing the
        	// dialog.
        	global.readVoiceInput(result, true);
        } else if (view == findViewById(R.id.btn_voice_txt)) {
    	    // Only the first match is typed; like the list path, it is sent with the keyboard
    	    // prefix and followed by an Enter payload.
    	    byte[] cmd = DataHelper.encodeUTF8("[cmd_keyboard]" + result.get(0));
    	    global.network.sendUdp(new byte[][]{cmd});
    	    cmd = DataHelper.encodeUTF8("[cmd_keyboard]<Enter>");
    	    global.network.sendUdp(new byte[][]{cmd});
    		UiHelper.showToast(result.get(0), this);
    		finish();
        }
    }

    /**
     * Fire an intent to start the voice recognition activity.
     */
    private void startVoiceRecognitionActivity() {
    	try {
    		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Remote Voice Input");
    	
    		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    	} catch (Exception e) {
        	// Any exception while launching the recognizer shows the same speech_na toast and
        	// closes the dialog.
        	UiHelper.showToast(getString(R.string.speech_na), this);
        	finish();
    	}
    }

    /**
     * Handle the results from the voice recognition activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {

    		// On a cancelled or failed recognition, the list and the choice row stay as they were.
    		if (resultCode == RESULT_OK) {
            
                // Populate the wordsList with the String values the recognition engine thought it heard
                ArrayList<String> matches = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                mList.setAdapter(new ArrayAdapter(this,
                        android.R.layout.simple_list_item_1, matches));

                Boolean command_detected = false;
                // A true return closes the dialog at once. The branch below still runs in that
                // case: it hides the list, stores the matches and shows the choice row.
                command_detected = global.readVoiceInput(matches, true);
                if (command_detected) {
                	finish();
                }
                
                if (command_detected) {
                    mList.setVisibility(View.GONE);
                    this.result = matches;
                    this.layout_choose.setVisibility(View.VISIBLE);
                } else {
                    this.layout_choose.setVisibility(View.GONE);
                }
                
             }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
}
