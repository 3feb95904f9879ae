/*
 * Describes one monitored server: its connection settings (host, port, user, password or key id),
 * the latest readings it reported (OS, load average, uptime, task count, response latency) and a
 * status code from the STATUS_ constants. The load average and uptime are kept as JSON text and
 * are parsed only by the getters that take an Activity. Those getters either return a map or build
 * a localized uptime string. The class is Parcelable, so it travels between Android components as
 * a flat array of fifteen strings, and writeToParcel and the Parcel constructor must keep the same
 * order.
 */
package com.fennovel.servermonitorcore.model;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.fennovel.servermonitorlite.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;

/**
 * Pravime operacie zo servermi
 */
public class ServerModel extends Model implements Parcelable {

	public static final int STATUS_NEW = 0;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_REFRESHING = 3;
	public static final int STATUS_INACTIVE = 4;
	public static final int STATUS_NO_CONNECTION = 5;
	public static final int STATUS_NO_INTERNET = 6;
	
    String name;
    String ip;
    String os;
    String osVersion;
    String loadAverage;
    String uptime;
    String user;
    String password;
    String lastRequest;
    
    long id;
    /**
     * Zero means no key is attached; checkPassword treats any value above zero as a usable
     * credential.
     */
    long keyId = 0;
    int port;
    int responseLatency;

    // Default
    int status = STATUS_NEW;
    int countTasks;
    
	public ServerModel(){
    }	
	

    
    public ServerModel(int id, String name, String ip, int port, String user, String password) {
    	this.id = id;
    	this.name = name;
    	this.ip = ip;
    	this.port = port;
        this.user = user;
        this.password = password;
    }
    
	public ServerModel(String name, String ip, int port, String user, String password){
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
    }

	
    /**
     * Lets Android rebuild a ServerModel from a Parcel through the Parcel constructor, and
     * allocate typed arrays of it.
     */
    public static final Parcelable.Creator<ServerModel> CREATOR = new Parcelable.Creator<ServerModel>() {
		public ServerModel createFromParcel(Parcel in) {
		    return new ServerModel(in);
		}
		
		public ServerModel[] newArray(int size) {		
		    return new ServerModel[size];
		}
	};
	
    /**
     * Constructor for Parcelable
     */
	public ServerModel(Parcel in){
        // Reads back the array written by writeToParcel, and each index maps to the same field
        // there. Adding a field means growing this size and placing the field at the same index in
        // both methods.
        String[] data = new String[15];
 
        in.readStringArray(data);
        
        name = data[0];
        ip = data[1];
        user = data[2];
        // Numeric fields travel as text and are parsed back here, so a non-numeric entry makes
        // parseInt throw NumberFormatException.
        port = Integer.parseInt(data[3]);
        os = data[4];
        osVersion = data[5];
        responseLatency = Integer.parseInt(data[6]);
        loadAverage = data[7];
        uptime = data[8];
        countTasks = Integer.parseInt(data[9]);
        status = Integer.parseInt(data[10]);
        lastRequest = data[11];
        keyId = Integer.parseInt(data[12]);
        id = Long.parseLong(data[13]);
        password = data[14];
    }

	
	@Override
    public int describeContents() {
        return 0;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these fifteen entries defines the parcel format: name, ip, user, port, os,
		// osVersion, responseLatency, loadAverage, uptime, countTasks, status, lastRequest, keyId,
		// id, password.
		dest.writeStringArray(new String[] { 
	    		this.name, 
	    		this.ip, 
	    		this.user, 
	    		String.valueOf(this.port), 
	    		this.os,
	    		this.osVersion,
	    		String.valueOf(this.responseLatency),
	    		this.loadAverage,
	    		this.uptime,
	    		String.valueOf(this.countTasks),
	    		String.valueOf(this.status),
	    		this.lastRequest,
	    		String.valueOf(this.keyId),
	    		String.valueOf(this.id),
	    		this.password,
	    }
	    );
	}
	
	public long getID() {
		return id;
	}
	
	public void setID(long id){
		this.id = id;
	}
    
	public String getName() {
		return name;
	}

	public long getKeyId() {
		return keyId;
	}

	public void setKeyId(long keyId){
		this.keyId = keyId;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getIp() {
		return ip;
	}
	
	/**
	 * Alias for getIp
	 */
	public String getHost() {
		return ip;
	}
	
	public void setIp(String ip){
		this.ip = ip;
	}
	
	public String getUser() {
		return user;
	}
	
	public void setUser(String user){
		this.user = user;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password){
		this.password = password;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port){
		this.port = port;
	}
	
	public String getOs() {
		return os;
	}
	
	public void setOs(String os){
		this.os = os;
	}
	
	public String getOsVersion() {
		return osVersion;
	}
	
	public void setOsVersion(String osVersion){
		this.osVersion = osVersion;
	}

	
	/**
	 * Get Load average as LinkedHashMap<String, String>
	 */
	public LinkedHashMap<String, String> getLoadAverage(Activity activity) {
		// Returns null when no load average is stored. Otherwise Gson parses the stored JSON
		// object into a map that keeps the key order of the JSON text.
		LinkedHashMap<String, String> map = null;
		
		if (this.loadAverage != null && !this.loadAverage.isEmpty()) {
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds a
			// LinkedHashMap of strings rather than a raw map.
			Type type = new TypeToken<LinkedHashMap<String, String>>() {}.getType();

			map = gson.fromJson(loadAverage, type);
		}
		
		return map;
	}

	public String getLoadAverage() {
		return loadAverage;
	}

	public void setLoadAverage(String loadAverage){
		this.loadAverage = loadAverage;
	}

    // Checks whether a password or a key is set
    public boolean checkPassword() {
    	// For example, an empty password with keyId 3 is accepted, while a null password with
    	// keyId 0 is not.
    	return (this.getPassword() != null && this.getPassword().length() > 0) || this.getKeyId() > 0;
	}	
	
	/**
	 * Get uptime as a readable string
	 */
	public String getUptime(Activity activity) {
		Resources res = activity.getResources();

		// Starts from the raw value so that a null or empty uptime is returned unchanged.
		String output = uptime;
		LinkedHashMap<String, String> map = null;
		
		if (uptime != null && !uptime.isEmpty()) {
			Gson gson = new Gson();
			Type type = new TypeToken<LinkedHashMap<String, String>>() {}.getType();

			map = gson.fromJson(uptime, type);

			// Create output string
			output = "";
			if (map.get("days") != null && !map.get("days").isEmpty()) {
				output += map.get("days") + " " + res.getString(R.string.uptime_days)+ "  ";
			}
			if (map.get("hours") != null && !map.get("hours").isEmpty()) {
				output += map.get("hours") + res.getString(R.string.uptime_hours);
			}
			if (map.get("minutes") != null && !map.get("minutes").isEmpty()) {
				output += map.get("minutes") + res.getString(R.string.uptime_minutes);
			}
		}

		return output;
	}

    public String getUptime(){
		return uptime;
	}
    
	public void setUptime(String uptime){
		this.uptime = uptime;
	}
	
	public int getResponseLatency() {
		return responseLatency;
	}
	
	public void setResponseLatency(int responseLatency){
		this.responseLatency = responseLatency;
	}

	public int getCountTasks() {
		return countTasks;
	}
	
	public void setCountTasks(int countTasks){
		this.countTasks = countTasks;
	}	
	
    public int getStatus() {
    	return status;	
    }

    public boolean isStatus(int status) {
    	return status == this.status;
    }

    /**
     * Linear scan over the given codes; an empty array returns false.
     */
    public static boolean inStatuses(int statuses[], int status) {
	    for (int item : statuses) {
	    	if (item == status)	return true;
	    }
	    
    	return false;
    }    

    /**
     * Only error, no connection and no internet count as bad; new, active, refreshing and inactive
     * do not.
     */
    public boolean isBadStatus() {
    	int array[] = {
    		ServerModel.STATUS_ERROR,
    		ServerModel.STATUS_NO_CONNECTION,
    		ServerModel.STATUS_NO_INTERNET
    	};
    	
	    return inStatuses(array, status);	
    }
    
    /**
     * Same check as the instance method, for a status code held apart from any model.
     */
    public static boolean isBadStatus(int status) {
    	int array[] = {
    		ServerModel.STATUS_ERROR,
    		ServerModel.STATUS_NO_CONNECTION,
    		ServerModel.STATUS_NO_INTERNET
    	};
    	
	    return inStatuses(array, status);	
    }
    
    public void setStatus(int status){
    	this.status = status;
    }

	public String getLastRequest() {
		return lastRequest;
	}
	
	public void setLastRequest(String lastRequest){
		this.lastRequest = lastRequest;
	}
}
