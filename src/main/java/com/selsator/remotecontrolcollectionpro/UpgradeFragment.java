/*
 * Shows the upgrade screen: info cards for the purchasable items, a thank-you card for licensed
 * users, and a code field with a reset button. All state comes from the application object in
 * global, whose purchases, network and trackEvent members handle billing, code checks and
 * analytics. onCreateView binds the views and calls updateInfo, onResume sets up billing, and
 * onDestroy disposes the purchase helper. onClick routes each button to its action, and a
 * successful code check or purchase flow later refreshes the cards through updateInfo.
 */
package com.selsator.remotecontrolcollectionpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.selsator.remotecontrolcollectionpro.helper.DataHelper;
import com.selsator.remotecontrolcollectionpro.helper.UiHelper;

public class UpgradeFragment extends Fragment {

    /**
     * Assigned in onCreateView, so every other method here depends on the view having been created
     * first.
     */
    GlobalClass global;
    private View myFragmentView;

    private RelativeLayout cardAds;
    private RelativeLayout cardThanks;
    private RelativeLayout cardPro;
    private RelativeLayout cardLive;
    private RelativeLayout cardMedia;
    private RelativeLayout cardSlideshow;

    private EditText editTextCode;
    private Button btnReset;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so it must
     * stay even though it is empty.
     */
    public UpgradeFragment() {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //### Creating view ###

        myFragmentView = inflater.inflate(R.layout.upgrade, container, false);
        // Resize mode makes the layout shrink when the keyboard opens for the code field, so the
        // field is not covered by it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Assumes the application class is GlobalClass; any other application class makes this
        // cast throw.
        global = (GlobalClass) getActivity().getApplicationContext();

        cardThanks = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_thanks);
        cardAds = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_ads);
        cardPro = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_pro);
        cardLive = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_live);
        cardMedia = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_media);
        cardSlideshow = (RelativeLayout) myFragmentView.findViewById(R.id.upgrade_slideshow);

        editTextCode = (EditText) myFragmentView.findViewById(R.id.edit_upgrade_code);
        btnReset = (Button) myFragmentView.findViewById(R.id.btn_upgrade_reset);

        // Runs after every card and the reset button are bound, because updateInfo changes their
        // visibility and enabled state.
        updateInfo();

        return myFragmentView;
    }

    @Override
    public void onResume() {
        // Billing is set up again on each resume, which pairs with the helper being disposed in
        // onDestroy.
        super.onResume();
        //### Set up billing ###

        global.purchases.setupBilling(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //### Destroy billing ###

        try {
            // If dispose throws, the helper is not cleared and the exception is ignored.
            if (global.purchases.purchase_helper != null) global.purchases.purchase_helper.dispose();
            global.purchases.purchase_helper = null;
        } catch (Exception ex) {

        }
    }

    /**
     * Chooses the action by comparing v, by identity, with each button found under getView(); a
     * view that matches none of them does nothing.
     */
    public void onClick(View v) {
        if (v == getView().findViewById(R.id.btn_upgrade_get_code)) {
            //### Get code ###

            if (global.network.isConnected) {
                byte[] data;

                data = DataHelper.encodeUTF8("[cmd_process]http://code.remote-app.example/?ref=rcc");

                // The tagged command string is UTF-8 encoded and sent as the only package over the
                // existing TCP connection.
                byte[][] packages = {data};
                global.network.sendTcpFeedback(getActivity().getApplication(), packages);
            } else {
                // With no connection nothing is sent, and a dialog explains how to get a code.
                UiHelper.showDialog(
                        getString(R.string.upgrade_get_code),
                        getString(R.string.upgrade_get_code_description),
                        getActivity());
            }

            //Analytics
            global.trackEvent("ui_action", "btn_upgrade", "code_get", null);

        } else if (v == getView().findViewById(R.id.btn_upgrade_check)) {
            //### Check code ###

            if (editTextCode.getText().toString().equals("deviceid")) {
                //E-Mail
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // Typing the literal word deviceid in the code field does not check a code; it
                // opens an e-mail with the device ID instead.
                emailIntent.setType("plain/text");

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{
                                "support@remote-app.example"
                        }
                );
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Device ID");
                // The ID is wrapped in brackets, and blank lines follow for the user to describe
                // the issue.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        "My device ID is: [" + DataHelper.getDeviceId(global) + "]. My issue:\n\n\n");

                startActivity(Intent.createChooser(emailIntent, "Send Device ID"));
            } else {
                // The message content is ignored; any callback from checkCode just refreshes the
                // cards and code field.
                Handler callbackHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        updateInfo();
                    }
                };

                // The text is passed exactly as typed, with no trimming.
                global.purchases.checkCode(editTextCode.getText().toString(), getActivity(), global, callbackHandler);

                //Analytics
                global.trackEvent("ui_action", "btn_upgrade", "code_check", null);
            }

        } else if (v == getView().findViewById(R.id.btn_upgrade_reset)) {
            //### Reset code ###

            DataHelper.deletePreference("code", getActivity().getApplication());
            // Both stored values are removed, so the next updateInfo finds no code and keeps reset
            // disabled.
            DataHelper.deletePreference("code_registered", getActivity().getApplication());

            editTextCode.setText("");
            // Here v is the reset button itself, so it disables itself after use.
            v.setEnabled(false);

            global.purchases.unlockRemotes(getActivity());

            //Analytics
            global.trackEvent("ui_action", "btn_upgrade", "code_reset", null);

        } else if (v == getView().findViewById(R.id.btn_upgrade_pro)) {
            //### Purchase pro ###

            if (global.purchases.billingSupported) {
                // Purchase results go to the listener on MainActivity, not this fragment, so the
                // host activity must be a MainActivity.
                global.purchases.purchasePro(getActivity(), ((MainActivity) getActivity()).purchaseFinishedListener);

                //Analytics
                global.trackEvent("ui_action", "btn_upgrade", "upgrade_pro", null);

            } else {
                // Without in-app billing, the upgrade page is opened in whatever app handles the
                // URL, and a failure to start it is caught.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_upgrade)));

                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setData(Uri.parse(getString(R.string.url_upgrade)));
                }

                //Analytics
                global.trackEvent("ui_action", "btn_upgrade", "upgrade_pro_external", null);
            }

        } else if (v == getView().findViewById(R.id.btn_upgrade_live)) {
            //### Purchase live ###

            global.purchases.purchaseLive(getActivity(), ((MainActivity) getActivity()).purchaseFinishedListener);

            //Analytics
            global.trackEvent("ui_action", "btn_upgrade", "upgrade_live", null);

        } else if (v == getView().findViewById(R.id.btn_upgrade_media)) {
            //### Purchase media ###

            global.purchases.purchaseMedia(getActivity(), ((MainActivity) getActivity()).purchaseFinishedListener);

            //Analytics
            global.trackEvent("ui_action", "btn_upgrade", "upgrade_media", null);

        } else if (v == getView().findViewById(R.id.btn_upgrade_slideshow)) {
            //### Purchase slideshow ###

            global.purchases.purchaseSlideshow(getActivity(), ((MainActivity) getActivity()).purchaseFinishedListener);

            //Analytics
            global.trackEvent("ui_action", "btn_upgrade", "upgrade_slideshow", null);

        }
    }

    /**
     * Only a nonzero license changes card visibility; with a zero license the cards keep their
     * layout defaults. The code section runs in both cases.
     */
    public void updateInfo() {

        if (global.purchases.getAppLicense() != 0) {
            //### Licensed ###

            if (!global.purchases.isPurchasedPro()) {

            }

            cardAds.setVisibility(View.GONE);
            cardPro.setVisibility(View.GONE);
            cardLive.setVisibility(View.GONE);
            cardMedia.setVisibility(View.GONE);
            cardSlideshow.setVisibility(View.GONE);
            // The thanks card is the only card this method ever makes visible.
            cardThanks.setVisibility(View.VISIBLE);

            //Add-ons
            if (global.purchases.isPurchasedLive()) {
                // Each purchased add-on hides the ads card and its own card.
                cardAds.setVisibility(View.GONE);
                cardLive.setVisibility(View.GONE);
            }

            if (global.purchases.isPurchasedMedia()) {
                cardAds.setVisibility(View.GONE);
                cardMedia.setVisibility(View.GONE);
            }

            if (global.purchases.isPurchasedSlideshow()) {
                cardAds.setVisibility(View.GONE);
                cardSlideshow.setVisibility(View.GONE);
            }

        }

        if (global.purchases.billingSupported) {

        } else {

        }

        //Check code
        String code;
        // A null value means no code has been stored.
        code = DataHelper.getPreference("code", getActivity().getApplication());

        if (code != null) {
            // The field shows a status string instead of the stored code itself.
            editTextCode.setText(getString(R.string.upgrade_activate_isactive));
            btnReset.setEnabled(true);
        } else {
            // btnReset was bound with this same id, so the lookup returns the button itself.
            btnReset.findViewById(R.id.btn_upgrade_reset).setEnabled(false);
        }


    }

}
