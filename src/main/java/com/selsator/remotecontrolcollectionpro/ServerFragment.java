/*
 * Lists the servers in global.servers and keeps the form, the list view and that shared list in
 * step. Adding, scanning, editing and deleting each change global.servers, then call
 * notifyDataSetChanged so the adapter redraws. editIndex links a row's edit button to the next
 * save: edit sets it, saveServer uses and clears it, and delete clears it.
 */
package com.selsator.remotecontrolcollectionpro;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selsator.remotecontrolcollectionpro.helper.UiHelper;

/**
 * The stored servers: add one by hand or by scanning the network, and connect to, edit or delete
 * each. Clicks arrive through MainActivity.onServerClick.
 */
public class ServerFragment extends Fragment {

	GlobalClass global;
	private View myFragmentView;

	EditText editIp, editName;
	ListView listServers;
	ArrayAdapter<Server> adapter;

	// the server whose values are in the form, or -1 while adding
	int editIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.server, container, false);
		global = (GlobalClass) getActivity().getApplicationContext();

		editIp = (EditText) myFragmentView.findViewById(R.id.new_server_ip);
		editName = (EditText) myFragmentView.findViewById(R.id.new_server_name);
		listServers = (ListView) myFragmentView.findViewById(R.id.listview_servers);

		// ArrayAdapter keeps the list it is given, so changes to global.servers show after
		// notifyDataSetChanged.
		adapter = new ArrayAdapter<Server>(getActivity(), R.layout.server_list_item, global.servers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is a recycled row of the same layout; reusing it skips inflating a
				// new one.
				View row = convertView != null ? convertView
						: getActivity().getLayoutInflater().inflate(R.layout.server_list_item, parent, false);
				Server server = getItem(position);
				((TextView) row.findViewById(R.id.server_name)).setText(server.name);
				((TextView) row.findViewById(R.id.server_ip)).setText(server.ip);
				return row;
			}
		};
		listServers.setAdapter(adapter);

		return myFragmentView;
	}

	public void onClick(View v) {
		if (v == getView().findViewById(R.id.btn_add)) {
			saveServer();
		} else if (v == getView().findViewById(R.id.btn_scan)) {
			global.scanNetwork(true, getActivity(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Every message of the scan reaches this handler, both the answers and the
					// closing one without an "ip". Only an address that is not yet stored adds a
					// server, so a desktop that answers twice is kept once.
					global.hideConnectSearch(getActivity());
					String ip = msg.getData().getString("ip");
					if (ip != null && !isStored(ip)) {
						global.addServer(ip, msg.getData().getString("name"));
						adapter.notifyDataSetChanged();
					}
				}
			});
		} else {
			// a button of a row
			int index = listServers.getPositionForView(v);
			// A view outside any list row has no position and is ignored.
			if (index == ListView.INVALID_POSITION) {
				return;
			}
			if (v.getId() == R.id.server_connect) {
				global.connectServer(index);
			} else if (v.getId() == R.id.server_edit) {
				editIndex = index;
				editIp.setText(global.servers.get(index).ip);
				editName.setText(global.servers.get(index).name);
			} else if (v.getId() == R.id.server_delete) {
				// Deleting shifts the later servers down one place, so a pending edit index could
				// point at another server. The form goes back to adding.
				editIndex = -1;
				global.deleteServer(index);
				adapter.notifyDataSetChanged();
			}
		}
	}

	// adds the form's server, or saves it to the server being edited; a malformed IP is refused
	void saveServer() {
		String ip = editIp.getText().toString().trim();
		String name = editName.getText().toString().trim();
		if (!Patterns.IP_ADDRESS.matcher(ip).matches()) {
			UiHelper.showDialog(getString(R.string.server_invalid_title), getString(R.string.server_invalid_description), getActivity());
			return;
		}
		// Editing changes the Server object in the shared list in place and writes it by its id;
		// adding goes through GlobalClass.
		if (editIndex >= 0) {
			Server server = global.servers.get(editIndex);
			server.ip = ip;
			server.name = name;
			global.sql.updateServer(server);
			editIndex = -1;
		} else {
			global.addServer(ip, name);
		}
		editIp.setText("");
		editName.setText("");
		adapter.notifyDataSetChanged();
	}

	boolean isStored(String ip) {
		for (Server server : global.servers) {
			if (ip.equals(server.ip)) {
				return true;
			}
		}
		return false;
	}
}
