/*
 * Holds the state of one application monitored on a server: its name, the command used for it, a
 * status code from the STATUS_ constants, and its latest uptime, CPU and memory readings as
 * strings. Each instance points to its server through serverId. The COMMAND_ constants name the
 * start, stop and restart operations. defaultApps lists application names with their starting
 * status. getInfo turns the CPU and memory readings into one localized summary line.
 */
package com.fennovel.servermonitorcore.model;

import android.content.Context;

import com.fennovel.servermonitorlite.R;

import java.util.HashMap;

/**
 * Pravime operacie zo servermi
 */
public class AppModel extends Model {

    public static final int COMMAND_START = 1;
    public static final int COMMAND_STOP = 2;
    public static final int COMMAND_RESTART = 3;

    public static final int STATUS_NEW = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_REFRESHING = 3;
    public static final int STATUS_INACTIVE = 4;
    public static final int STATUS_STOPPED = 5;

    /**
     * Built through an anonymous subclass whose initializer fills six entries: apache, nginx and
     * mysql start as STATUS_NEW, while smtp, smb and openvpn start as STATUS_INACTIVE. The map is
     * a static, modifiable HashMap, so any change to it is seen by every caller.
     */
    public static final HashMap<String, Integer> defaultApps = new HashMap<String, Integer>() {
		{
			put("apache", AppModel.STATUS_NEW);
			put("nginx", AppModel.STATUS_NEW);
			put("mysql", AppModel.STATUS_NEW);

			put("smtp", AppModel.STATUS_INACTIVE);
			put("smb", AppModel.STATUS_INACTIVE);
			put("openvpn", AppModel.STATUS_INACTIVE);
		}
	};
	
    long id;
    long serverId;
    String name;
    String command;
    String uptime;
    String cpu;
    String memory;
    String successStateText;

    /**
     * Each constructor that takes no status leaves this at STATUS_NEW; only the four-argument
     * constructor sets it.
     */
    int status = STATUS_NEW;
    int hasLinuxService = 0;
    
	public AppModel(){
    }
    
	public AppModel(long serverId){
		super();
		this.serverId = serverId;
    }    

	public AppModel(String name, String command, int status, long serverId){
		super();
		this.name = name;
		this.command = command;
		this.serverId = serverId;
		this.status = status;
    }    
    
	public AppModel(String name, String command, long serverId){
		super();
		this.name = name;
		this.command = command;
		this.serverId = serverId;
    }    

	public long getID() {
		return id;
	}
	
	public void setID(long id){
		this.id = id;
	}
	
	public long getServerID() {
		return serverId;
	}
	
	public void setServerID(long serverId){
		this.serverId = serverId;
	}
    
	public String getName() {
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getCommand() {
		return command;
	}
	
	public void setCommand(String command){
		this.command = command;
	}

	public String getUptime() {
    	return uptime;	
    }
    
    public void setUptime(String uptime){
    	this.uptime = uptime;
    }
    
    public String getCpu() {
    	return cpu;	
    }
    
    public void setCpu(String cpu){
    	this.cpu = cpu;
    }
    
    public String getMemory() {
    	return memory;	
    }
    
    public void setMemory(String memory){
    	this.memory = memory;
    }

    /**
     * Slovecko co by sme videli po uspesnom vykonaniu operacie
     */
    public String getSuccessStateText() {
    	return successStateText;	
    }
    
    public void setSuccessStateText(String successStateText){
    	this.successStateText = successStateText;
    }
    
    public int getStatus() {
    	return status;	
    }
    
    /**
     * Compares against the given constant, so isStatus(STATUS_ACTIVE) is true only when the stored
     * status is exactly 1.
     */
    public boolean isStatus(int status) {
    	return status == this.status;
    }
    
    public void setStatus(int status){
    	this.status = status;
    }
    
    /**
     * Has Linux service command
     */
    public int getHasLinuxService() {
    	return hasLinuxService;	
    }
    
    public void setHasLinuxService(int hasLinuxService){
    	this.hasLinuxService = hasLinuxService;
    }

    /**
     * Builds a short CPU/memory usage summary
     */
	public String getInfo(Context context) {
		// Each part is added only when its reading is non-null and non-empty, so with neither
		// reading the result is an empty string.
		String output = "";
		
		// CPU
		if (getCpu() != null && !getCpu().isEmpty()) {
			output += context.getResources().getString(R.string.app_cpu_short) + " " + getCpu() + "%";
		}
		
		// Memory
		if (getMemory() != null && !getMemory().isEmpty()) {
			// The comma is added only when the CPU part was written. With cpu "12" and memory "40"
			// the result is "<cpu label> 12%, <memory label> 40%", while memory alone gives
			// "<memory label> 40%" with no leading comma.
			output += (output.isEmpty() ? "" : ", ") + context.getResources().getString(R.string.app_memory_short) + " " + getMemory() + "%";
		}

		return output;
	}
}
