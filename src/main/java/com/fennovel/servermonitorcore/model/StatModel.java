package com.fennovel.servermonitorcore.model;

/**
 * One check of a server or an app, as stored in the "stats" table
 */
public class StatModel extends Model {

    long id;
    long relatedId;
    String relatedType;
    String response;
    String loadAverage;
    String uptime;
    String cpu;
    String memory;
    int countTasks;
    String message;
    int status;
    String lastRequest;

    public StatModel() {
    }

    /**
     * Fills the stat from a checked server
     */
    public void addServer(ServerModel server) {
        relatedId = server.getID();
        relatedType = "server";
        response = String.valueOf(server.getResponseLatency());
        loadAverage = server.getLoadAverage();
        uptime = server.getUptime();
        countTasks = server.getCountTasks();
        status = server.getStatus();
        lastRequest = server.getLastRequest();
    }

    /**
     * Fills the stat from a checked app
     */
    public void addApp(AppModel app) {
        relatedId = app.getID();
        relatedType = "app";
        uptime = app.getUptime();
        cpu = app.getCpu();
        memory = app.getMemory();
        status = app.getStatus();
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public long getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(long relatedId) {
        this.relatedId = relatedId;
    }

    public String getRelatedType() {
        return relatedType;
    }

    public void setRelatedType(String relatedType) {
        this.relatedType = relatedType;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getLoadAverage() {
        return loadAverage;
    }

    public void setLoadAverage(String loadAverage) {
        this.loadAverage = loadAverage;
    }

    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public String getMemory() {
        return memory;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public int getCountTasks() {
        return countTasks;
    }

    public void setCountTasks(int countTasks) {
        this.countTasks = countTasks;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLastRequest() {
        return lastRequest;
    }

    public void setLastRequest(String lastRequest) {
        this.lastRequest = lastRequest;
    }
}
