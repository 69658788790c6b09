/*
 * Holds one stored desktop: its address, name, database id, connection count and last connection
 * time. A new one starts with 0 connections and the current time.
 */
package com.selsator.remotecontrolcollectionpro;

import java.util.Date;

public class Server {

	public long id;
	public String ip;
	public String name;
	public int connections;
	public Date lastConnection;

	public Server() {
		connections = 0;
		lastConnection = new Date();
	}

	public Server(String ip, String name) {
		this();
		this.ip = ip;
		this.name = name;
	}
}
