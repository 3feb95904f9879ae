/*
 * Runs shell commands over SSH against one server on a background thread and stores what they
 * return. It can gather OS name, kernel, task count, uptime and load average, check whether an app
 * is running, or start, stop or restart an app as a service. A constructor stores the server, app
 * and context, then setupTask loads the saved key and the dev-mode flag. execute passes a task
 * type to runTask, which checks the network, picks a handler and retries on a bad status. Every
 * remote command opens its own connection in executeCommand. The handlers share the status and
 * statMessage fields, which onPostExecute later saves with the server, shows in the UI and records
 * as a stat.
 */
package com.fennovel.servermonitorcore.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.fennovel.servermonitorcore.AppApplication;
import com.fennovel.servermonitorcore.database.DatabaseAppsHandler;
import com.fennovel.servermonitorcore.database.DatabaseKeysHandler;
import com.fennovel.servermonitorcore.database.DatabaseServersHandler;
import com.fennovel.servermonitorcore.database.DatabaseStatsHandler;
import com.fennovel.servermonitorcore.model.AppModel;
import com.fennovel.servermonitorcore.model.KeyModel;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.model.StatModel;
import com.fennovel.servermonitorcore.notification.NotificationUtils;
import com.fennovel.servermonitorlite.BaseActivity;
import com.fennovel.servermonitorlite.R;
import com.fennovel.servermonitorcore.service.AppService;
import com.google.gson.Gson;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base Class
 * ==========
 * Loading information for servers and apps.
 * -------------------------------------------------------------------------------------------------
 * Types:
 * TYPE_SERVER_INFO = Loading full server info;
 * TYPE_APP_INFO = Loading full apps info;
 * TYPE_REFRESH_SERVER = Refreshing server info;
 * TYPE_REFRESH_APPS = Refreshing apps info;
 * TYPE_APP_CONTROL= App control;
 * -------------------------------------------------------------------------------------------------
 * Параметры:
 * -----------------------------------
 * Async Task Loader
 * Param 1 = {int} $type: Task type
 */
public class ConnectionTask extends AsyncTask<Integer, Void, Boolean> {
    /**
     * The type is the first execute parameter. TYPE_SERVER_INFO and TYPE_REFRESH_SERVER run the
     * same handler, and in onPostExecute only these two also save a server stat.
     */
    public static final int TYPE_SERVER_INFO = 0;
    public static final int TYPE_APP_INFO = 1;
    public static final int TYPE_REFRESH_SERVER = 2;
    public static final int TYPE_REFRESH_APPS = 3;
    public static final int TYPE_APP_CONTROL = 4;
    /**
     * Основные данные для задачи
     */
    private ServerModel serverModel;
    private AppModel appModel;
    /**
     * Set only when setupTask finds a stored key with a positive ID and a non-empty private key.
     * When it is set, executeCommand logs in with the key instead of the password.
     */
    private KeyModel keyModel;
    private Context currentContext;
    /**
     * Set only by the activity constructors. onPostExecute prefers it over currentContext for
     * widget and fragment refreshes.
     */
    private BaseActivity activityContext;
    protected AppService appService;
    /**
     * Holds the latest error text. Most steps overwrite it, a few append to it, and whatever is
     * left ends up in the saved stat records.
     */
    private String statMessage;
    /**
     * Null means no server status was decided. onPostExecute copies it to the server only when it
     * is non-null, and runTask reruns the task when it holds a bad status.
     */
    private Integer status = null;
    /**
     * Set from the first task parameter and read again in onPostExecute to choose the UI refresh
     * and whether to save a server stat.
     */
    private Integer commandType;
    /**
     * Only the four-argument constructor sets it. Otherwise it stays null and controlApp sends no
     * service command.
     */
    private Integer controlCommand;
    /**
     * When true, technical detail is appended to statMessage and onPostExecute logs the final
     * message.
     */
    private Boolean devMode;
    /**
     * Количество попыток подключится к серверу для получения данных.
     * Если в предыдущей попытке мы нашли что статус отличается от одобреннных
     * (нет соединения или нет связи с интернетом)
     */
    private int retryNumber = 0;
    /**
     * retryNumber is a field and is never reset, so one task runs at most four times. After three
     * bad-status reruns retryNumber is 3, and 3 < 3 fails, which stops a fourth rerun.
     */
    private int maxCountRetries = 3;

    /**
     * Базовый конструктор для инициализации данных.
     *
     * @param context Контекст
     * @param server  Сервер для сохранения данных
     */
    public ConnectionTask(Context context, ServerModel server) {
        currentContext = context;
        serverModel = server;
        appService = new AppService();
        setupTask();
    }

    public ConnectionTask(ServerModel server) {
        serverModel = server;
        setupTask();
    }

    public ConnectionTask(BaseActivity activity, ServerModel server) {
        activityContext = activity;
        currentContext = activity;
        serverModel = server;
        appService = new AppService();
        // setupTask runs last because it reads currentContext and serverModel, which must be
        // assigned first.
        setupTask();
    }

    /**
     * Конструктор для обновления данных приложений.
     *
     * @param activity Основная активность
     * @param server   Сервер для сохранения данных
     * @param app      Приложение для сохранения данных
     */
    public ConnectionTask(BaseActivity activity, ServerModel server, AppModel app) {
        // Used for loading one app's info or for refreshing an app, with the app stored for
        // getAppInfo.
        currentContext = activity;
        activityContext = activity;
        serverModel = server;
        appModel = app;
        appService = new AppService();
        setupTask();
    }

    /**
     * Конструктор для управлениями приложения.
     * Данный метод дополнительно использует $command - перменную
     *
     * @param activity
     * @param server
     * @param app
     * @param command  Значение управления, например: 1 - Старт, 2 - Стоп, 3 - Рестарт
     */
    public ConnectionTask(BaseActivity activity, ServerModel server, AppModel app, int command) {
        currentContext = activity;
        activityContext = activity;
        serverModel = server;
        appModel = app;
        appService = new AppService();
        // The value is matched against AppModel.COMMAND_START, COMMAND_STOP and COMMAND_RESTART in
        // controlApp.
        controlCommand = command;
        setupTask();
    }

    /**
     * Base Setup Task
     */
    protected void setupTask() {
        // devMode defaults to false when the preference was never saved.
        SharedPreferences prefs =
                currentContext.getSharedPreferences("com.fennovel.ServerMonitor", Context.MODE_PRIVATE);

        // Получаем ключ для сервера (если используется)
        if (serverModel != null && serverModel.getKeyId() > 0) {
            // A key ID of zero or less means the server has no key. A stored key with an empty
            // private key is ignored, so login falls back to a password or to no credentials.
            DatabaseKeysHandler db = new DatabaseKeysHandler(currentContext);
            KeyModel staticKeyModel = db.getKey(serverModel.getKeyId());
            if (staticKeyModel != null &&
                    staticKeyModel.getID() > 0 &&
                    staticKeyModel.getPrivateKey() != null &&
                    !staticKeyModel.getPrivateKey().isEmpty()) {
                keyModel = staticKeyModel;
            }
        }

        devMode = prefs.getBoolean("devMode", false);
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        // Runs on the worker thread. It delegates to runTask so that retries can call runTask
        // again with the same parameters.
        return runTask(params);
    }

    /**
     * Starts false and becomes the handler's result. An unknown type leaves it false and leaves
     * status null. An InterruptedException gives code 4 and an IOException gives code 13 with its
     * message appended; both set an error status.
     */
    protected boolean runTask(Integer... params) {
        Boolean result = false;
        try {
            // A missing or null first parameter produces code 2 and no status, so there is no
            // retry.
            if (params.length > 0 && params[0] != null) {
                commandType = params[0];

                // Returning here skips the retry block below. A missing network or a failed
                // internet check is recorded once, as a status that onPostExecute saves.
                if (!isNetworkConnected()) {
                    status = ServerModel.STATUS_NO_CONNECTION;
                    return result;
                }

                if (!isInternetAvailable()) {
                    status = ServerModel.STATUS_NO_INTERNET;
                    return result;
                }

                if (commandType != null) {
                    switch (commandType) {
                        case TYPE_APP_INFO:
                            result = getAppInfo();
                            break;
                        case TYPE_SERVER_INFO:
                        case TYPE_REFRESH_SERVER:
                            result = getServerInfo();
                            break;
                        case TYPE_REFRESH_APPS:
                            result = refreshServerApps();
                            break;
                        case TYPE_APP_CONTROL:
                            result = controlApp();
                            break;
                        default:
                            // An unknown type leaves status null, so there is no retry and
                            // onPostExecute keeps the server's previous status.
                            break;
                    }
                } else {
                    statMessage = currentContext.getResources().getString(R.string.connection_task_error)
                            .replace(":code", "1");

                    if (devMode) {
                        statMessage += " commandType is NULL";
                    }
                }
            } else {
                statMessage = currentContext.getResources().getString(R.string.connection_task_error)
                        .replace(":code", "2");

                if (devMode) {
                    statMessage += " No params with command type found";
                }
            }
        } catch (InterruptedException e) {
            Log.i("!#InterruptedException", "IOException");
            // SSH connect and read failures from executeCommand end up here. The error status then
            // starts a retry.
            status = ServerModel.STATUS_ERROR;
            statMessage = currentContext.getResources().getString(R.string.connection_task_error)
                    .replace(":code", "4");
            if (devMode) {
                statMessage += " doInBackground InterruptedException: " + e.getMessage();
            }
        } catch (IOException e) {
            Log.i("!#IOException", String.valueOf(e.getMessage()));
            status = ServerModel.STATUS_ERROR;
            statMessage = currentContext.getResources().getString(R.string.connection_task_error)
                    .replace(":code", "13");
            String message = e.getMessage();
            if (message != null && !message.isEmpty()) {
                statMessage += " " + message;
            }
        }

        // status is not reset before the rerun. The app handlers never set it, so an earlier error
        // status stays, and reruns continue until the limit. The result of the deepest rerun
        // becomes the result of this call.
        if (status != null) {
            if (ServerModel.isBadStatus(status) &&
                    retryNumber < maxCountRetries) {
                retryNumber++;

                if (devMode) {
                    statMessage += " !#!#!#!#! Retry runTask:" + String.valueOf(retryNumber);
                }

                result = runTask(params);
            }
        }

        return result;
    }

    /**
     * Get Server Info
     *
     * @throws InterruptedException
     * @throws IOException
     */
    private boolean getServerInfo() throws InterruptedException, IOException {
        // Get Current Server OS Name.
        String serverOs = executeCommand("lsb_release -si; lsb_release -sr");
        // executeCommand prefixes every output line with a space, so two output lines A and B come
        // back as " A B", and trim removes the leading space.
        if (serverOs != null && !serverOs.isEmpty()) {
            serverModel.setOs(serverOs.replace("\n", " ").trim());
        }

        // Get Current Server OS Version
        String serverOsVersion = executeCommand("uname -r");
        if (serverOsVersion != null && !serverOsVersion.isEmpty()) {
            serverModel.setOsVersion(serverOsVersion.replace("\n", " ").trim());
        }

        // Get Current Server Tasks Count.
        String serverTasksCount = executeCommand("ps ucax | awk 'BEGIN { sum = 0 }  { sum += 1 }; END { print sum }'");
        // awk counts every line that ps prints, and the first run of digits is parsed. For
        // example, " 143" becomes 143.
        if (serverTasksCount != null && !serverTasksCount.isEmpty()) {
            serverTasksCount = serverTasksCount.replace("\n", " ").trim();
            Pattern patternDigital = Pattern.compile("(\\d+)", Pattern.MULTILINE);
            Matcher tasksCountMatcher = patternDigital.matcher(serverTasksCount);
            if (tasksCountMatcher.find()) {
                String countTasksString = tasksCountMatcher.group(1);
                if (!countTasksString.isEmpty()) {
                    int countTasks = Integer.parseInt(countTasksString);
                    serverModel.setCountTasks(countTasks);
                }
            }
        }

        // Get Server Uptime
        String serverUptime = executeCommand("uptime");
        // Only non-empty output is parsed, so uptime and load average keep their old values
        // otherwise.
        if (serverUptime != null && !serverUptime.isEmpty()) {
            parseUptimeAndAverage(serverUptime);
        }

        // Reached only when every command returned without exception. A command that printed
        // nothing still counts; a null output means the login failed, which marks the server as
        // failing.
        if (serverOs == null || serverOsVersion == null || serverTasksCount == null || serverUptime == null) {
            status = ServerModel.STATUS_ERROR;
            return false;
        }
        // Among the handlers, only this one sets status when it succeeds; onPostExecute then
        // copies it to the server.
        status = ServerModel.STATUS_ACTIVE;
        return true;
    }

    /**
     * @throws InterruptedException
     * @throws IOException
     */
    private boolean refreshServerApps() throws InterruptedException, IOException {
        // Refreshes every app the service reports as active, using one database handler. It
        // returns true whatever the results for each app are.
        List<AppModel> appList = appService.getActiveAppsList(currentContext, serverModel);

        if (appList != null && !appList.isEmpty()) {
            DatabaseAppsHandler db = new DatabaseAppsHandler(currentContext);
            for (AppModel app : appList) {
                refreshApp(app, db);
            }
        }

        return true;
    }

    /**
     * Loading app info
     *
     * @throws InterruptedException
     * @throws IOException
     */
    private boolean getAppInfo() throws InterruptedException, IOException {
        DatabaseAppsHandler db = new DatabaseAppsHandler(currentContext);

        // Check on Linux Service for App
        //
        // Try to get all linux services
        String serverResponseString = executeCommand("ls /etc/init.d/");
        // ls writes one name per line, and executeCommand joins the lines with spaces, so " a b"
        // splits into "", "a" and "b". An empty element matches only an empty app command.
        if (serverResponseString != null && !serverResponseString.isEmpty()) {
            String[] serverResponseArray = serverResponseString.split(" ");
            if (serverResponseArray.length > 0) {
                for (String command : serverResponseArray) {
                    // We're trying to check by reverse: check list of commands from related app on server
                    // And if so one of the commands is in /etc/init.d/$command
                    // Or almost see: $command in /etc/init.d/ countains $command from our list.
                    // So... Command is a linux service, and apps has been set up like as a service
                    if (command.contains(appModel.getCommand())) {
                        // Matching uses contains, and the comparison uses the command as updated
                        // so far. With app command "db" and entries "db1" then "db1x", the command
                        // becomes "db1" and then "db1x". The new name is what later service and ps
                        // calls use.
                        appModel.setCommand(command);
                        appModel.setHasLinuxService(1);
                    }
                }
            }
        }

        // Returns whether the app was found running.
        return refreshApp(appModel, db);
    }

    /**
     * @throws InterruptedException
     * @throws IOException
     */
    private boolean controlApp() throws InterruptedException, IOException {
        if (controlCommand != null && controlCommand > 0) {
            if (appModel.getHasLinuxService() > 0) {
                // Error is set first so that a failed or unrecognized command leaves it, and only
                // a matching success check overwrites it. This happens only for apps marked as
                // services.
                appModel.setStatus(AppModel.STATUS_ERROR);
                // Setting Up required command
                String requiredCommand = "";
                String commandResultString;
                // A controlCommand that matches no case sends nothing and leaves the error status
                // in place.
                switch (controlCommand) {
                    case AppModel.COMMAND_START:
                        // shellQuote keeps the service name as one shell argument even if it
                        // contains spaces or quotes.
                        requiredCommand = "service " + shellQuote(appModel.getCommand()) + " start";
                        commandResultString = executeCommand(requiredCommand);
                        // Success needs non-empty output that lacks "unrecognized". The restart
                        // case checks for "error" instead. Both checks are case-sensitive.
                        if (commandResultString != null &&
                                !commandResultString.isEmpty() &&
                                !commandResultString.contains("unrecognized")) {
                            appModel.setStatus(AppModel.STATUS_ACTIVE);
                        }
                        break;
                    case AppModel.COMMAND_STOP:
                        requiredCommand = "service " + shellQuote(appModel.getCommand()) + " stop";
                        commandResultString = executeCommand(requiredCommand);
                        if (commandResultString != null &&
                                !commandResultString.isEmpty() &&
                                !commandResultString.contains("unrecognized")) {
                            appModel.setStatus(AppModel.STATUS_STOPPED);
                        }
                        break;
                    case AppModel.COMMAND_RESTART:
                        requiredCommand = "service " + shellQuote(appModel.getCommand()) + " restart";
                        commandResultString = executeCommand(requiredCommand);
                        if (commandResultString != null &&
                                !commandResultString.isEmpty() &&
                                !commandResultString.contains("error")) {
                            appModel.setStatus(AppModel.STATUS_ACTIVE);
                        }
                        break;
                }
            }
        }

        // Update App
        DatabaseAppsHandler db = new DatabaseAppsHandler(currentContext);
        try {
            // Saves the outcome of the command first. refreshApp then checks the real process
            // state and saves again.
            db.updateApp(appModel);

            if (appModel.isStatus(AppModel.STATUS_ERROR)) {
                NotificationUtils n = NotificationUtils.getInstance(currentContext);
                n.createAppErrorNotification(appModel, serverModel);
            }

            // Refresh App Status
            refreshApp(appModel, db);
        } catch (Exception e) {
            statMessage = currentContext.getResources()
                    .getString(R.string.connection_task_error).replace(":code", "5");
            if (devMode) {
                statMessage += " controlApp Exception: " + e.getMessage();
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        // Always returns true. Failures show only through the app status and statMessage.
        return true;
    }

    /**
     * Refresh App status
     *
     * @param app    Приложение для обновления данных
     * @param db     БД
     * @throws InterruptedException
     * @throws IOException
     */
    private boolean refreshApp(AppModel app, DatabaseAppsHandler db)
            throws InterruptedException, IOException {
        // Running is decided from several signals: the pgrep count, the CPU sum, the memory sum
        // and the tenth ps field. Any one of them can set it to true. For apps marked as services,
        // the service status output then overrides them all. A null app or an empty command skips
        // everything and returns false.
        boolean isRunning = false;
        if (app != null && app.getCommand() != null && !app.getCommand().isEmpty()) {
            // Search Running Task on server
            String serverResponseString = executeCommand("pgrep -c " + shellQuote(app.getCommand()));
            if (serverResponseString != null && !serverResponseString.isEmpty()) {
                Pattern patternDigital = Pattern.compile("(\\d+)", Pattern.MULTILINE);
                Matcher tasksCountMatcher = patternDigital.matcher(serverResponseString);
                if (tasksCountMatcher.find()) {
                    String countTasksString = tasksCountMatcher.group(1);
                    if (!countTasksString.isEmpty()) {
                        int countTasks = Integer.parseInt(countTasksString);
                        if (countTasks > 0) {
                            isRunning = true;
                        }
                    }
                }
            }

            // Each awk script adds up or compares one field over the ps lines that grep kept. With
            // no matching lines it prints its starting value 0.
            String cpuResponseString =
                    executeCommand("ps ucax | grep " + shellQuote(app.getCommand()) + " | awk 'BEGIN { sum = 0 }  { sum += $3 }; END { print sum }'");
            String memoryResponseString =
                    executeCommand("ps ucax | grep " + shellQuote(app.getCommand()) + " | awk 'BEGIN { sum = 0 }  { sum += $4 }; END { print sum }'");
            String uptimeResponseString =
                    executeCommand("ps ucax | grep " + shellQuote(app.getCommand()) + " | awk 'BEGIN { date = 0 }  { date = (date < $10) ? $10 : date  }; END { print date }'");

            if (cpuResponseString != null && !cpuResponseString.isEmpty()) {
                cpuResponseString = cpuResponseString.replace("\n", "").trim();
                app.setCpu(cpuResponseString);
                // For example, " 1.5\n" becomes "1.5", which parses to 1.5 > 0 and marks the app
                // as running. "0" leaves the flag unchanged.
                if (Float.parseFloat(cpuResponseString) > 0) {
                    isRunning = true;
                }
            }

            if (memoryResponseString != null && !memoryResponseString.isEmpty()) {
                memoryResponseString = memoryResponseString.replace("\n", "").trim();
                app.setMemory(memoryResponseString);
                if (Float.parseFloat(memoryResponseString) > 0) {
                    isRunning = true;
                }
            }

            if (uptimeResponseString != null && !uptimeResponseString.isEmpty()) {
                uptimeResponseString = uptimeResponseString.replace("\n", "").trim();
                app.setUptime(uptimeResponseString);
                // awk prints 0 when nothing matched, so any other value counts as running.
                if (!uptimeResponseString.equals("0")) {
                    isRunning = true;
                }
            }

            // For services, the service status output decides alone. Empty output, or output
            // containing "not" anywhere, means stopped.
            if (app.getHasLinuxService() > 0) {
                serverResponseString = executeCommand("service " + shellQuote(app.getCommand()) + " status");
                if (serverResponseString != null && !serverResponseString.isEmpty()
                        && !serverResponseString.contains("not")) {
                    isRunning = true;
                } else {
                    isRunning = false;
                }
            }

            // A process that is not running keeps STOPPED if it was already set, for example after
            // a stop command. Otherwise it is marked as an error, which triggers a notification
            // below.
            if (isRunning) {
                app.setStatus(AppModel.STATUS_ACTIVE);
            } else {
                if (!app.isStatus(AppModel.STATUS_STOPPED)) {
                    app.setStatus(AppModel.STATUS_ERROR);
                }
            }

            try {
                // Errors here give code 6. The finally block closes the handler that the caller
                // passed in.
                db.updateApp(app);

                if (app.isStatus(AppModel.STATUS_ERROR)) {
                    NotificationUtils n = NotificationUtils.getInstance(currentContext);
                    n.createAppErrorNotification(app, serverModel);
                }
            } catch (Exception e) {
                statMessage = currentContext.getResources().getString(R.string.connection_task_error)
                        .replace(":code", "6");
                if (devMode) {
                    statMessage += " refreshApp databaseAppsHandler Exception: " + e.getMessage();
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            // Saving Stat
            StatModel stat = null;
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            String formattedDate = df.format(c.getTime());
            // If building the full stat fails (code 11), a minimal stat is built below with the
            // app ID and the type "app".
            try {
                stat = new StatModel();
                stat.addApp(app);
                stat.setLastRequest(formattedDate);
            } catch (Exception e) {
                statMessage = currentContext.getResources().getString(R.string.connection_task_error)
                        .replace(":code", "11");
                if (devMode) {
                    statMessage += " refreshApp StatModel Exception: " + e.getMessage();
                }
            }

            DatabaseStatsHandler databaseStatsHandler = new DatabaseStatsHandler(currentContext);
            try {
                if (stat == null) {
                    stat = new StatModel();
                    stat.setLastRequest(formattedDate);
                    stat.setRelatedId(app.getID());
                    stat.setRelatedType("app");
                }
                // Any message left over from earlier steps of this task is attached to the app
                // stat.
                if (statMessage != null && !statMessage.isEmpty()) {
                    stat.setMessage(statMessage);
                }
                databaseStatsHandler.addStat(stat);
            } catch (Exception e) {
                statMessage = currentContext.getResources().getString(R.string.connection_task_error)
                        .replace(":code", "7");
                if (devMode) {
                    statMessage += " refreshApp databaseStatsHandler Exception: " + e.getMessage();
                }
            } finally {
                if (databaseStatsHandler != null) {
                    databaseStatsHandler.close();
                }
            }
        }

        // Returns whether the app is running, as decided above.
        return isRunning;
    }

    /**
     * Parse Uptime and Average String from Server Response
     *
     * @param str String
     */
    private void parseUptimeAndAverage(String str) {
        List<String> matches;
        // Matches "up 3 days, 4:05", "up 1 day, 4:05" and "up 4:05"; the empty alternative leaves
        // groups 1 and 2 empty or null when the days part is absent. Outputs like "up 5 min" do not
        // match and yield error code 8.
        Pattern pattern = Pattern.compile(".*up(\\s+(\\d+)\\s+days?,|)\\s+(\\d+):(\\d+).*load\\saverage:\\s+([0-9\\.,\\s]+)", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            matches = new ArrayList<>();
            matches.add(matcher.group(1)); // Days Part
            matches.add(matcher.group(2)); // Count Days
            matches.add(matcher.group(3)); // Count Hours
            matches.add(matcher.group(4)); // Count Minutes
            matches.add(matcher.group(5)); // Load Average String

            // Parse Uptime
            if (!matches.isEmpty()) {
                LinkedHashMap<String, String> uptimeArray = new LinkedHashMap<>();

                // Days are stored only when both the days part and its number matched. For "
                // 10:15:01 up 3 days, 4:05,  2 users,  load average: 0.15, 0.10, 0.05" this gives
                // days 3, hours 4, minutes 5 and the load string "0.15, 0.10, 0.05".
                if (matches.get(0) != null && !matches.get(0).isEmpty() &&
                        matches.get(1) != null && !matches.get(1).isEmpty()) {
                    uptimeArray.put("days", matches.get(1));
                }

                if (matches.get(2) != null && !matches.get(2).isEmpty()) {
                    uptimeArray.put("hours", matches.get(2));
                }

                if (matches.get(3) != null && !matches.get(3).isEmpty()) {
                    uptimeArray.put("minutes", matches.get(3));
                }

                if (!uptimeArray.isEmpty()) {
                    Gson gson = new Gson();
                    // LinkedHashMap keeps the insertion order, so the JSON reads
                    // {"days":"3","hours":"4","minutes":"5"} for the example above.
                    String parsedData = gson.toJson(uptimeArray);
                    serverModel.setUptime(parsedData);
                }

                // Parse AVerage
                if (matches.get(4) != null && !matches.get(4).isEmpty()) {
                    // Matches up to three numbers separated by ", ". The missing ones match as
                    // empty and are skipped, and the keys are the usual load-average windows of 1,
                    // 5 and 15 minutes. The example gives {"1":"0.15","5":"0.10","15":"0.05"}.
                    pattern = Pattern.compile("([0-9\\.]+)(,\\s|)([0-9\\.]+|)(,\\s|)([0-9\\.]+|)");
                    matcher = pattern.matcher(matches.get(4));

                    if (matcher.find()) {
                        LinkedHashMap<String, String> averageArray = new LinkedHashMap<>();
                        matches = new ArrayList<>();
                        matches.add(matcher.group(1));
                        matches.add(matcher.group(3));
                        matches.add(matcher.group(5));

                        if (!matches.isEmpty()) {
                            if (matches.get(0) != null && !matches.get(0).isEmpty()) {
                                averageArray.put("1", matches.get(0));
                            }

                            if (matches.get(1) != null && !matches.get(1).isEmpty()) {
                                averageArray.put("5", matches.get(1));
                            }

                            if (matches.get(2) != null && !matches.get(2).isEmpty()) {
                                averageArray.put("15", matches.get(2));
                            }
                        }

                        if (!averageArray.isEmpty()) {
                            Gson gson = new Gson();
                            String parsedData = gson.toJson(averageArray);
                            serverModel.setLoadAverage(parsedData);
                        }
                    }
                }
            }
        } else {
            // Code 8 is recorded when nothing matched, and the server's uptime and load average
            // stay as they were.
            statMessage = currentContext.getResources().getString(R.string.connection_task_error)
                    .replace(":code", "8");
            if (devMode) {
                statMessage += " parseUptimeAndAverage: no matcher found";
            }
        }
    }

    /**
     * Quote a value as a single shell word
     * @param value Value
     * @return String Quoted value
     */
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each inner quote into '\'', which closes the
        // quote, adds an escaped quote and reopens it. For example, it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Execute command on remote server
     * @param command Command
     * @return String Response From SSH
     * @throws InterruptedException
     * @throws IOException
     */
    private String executeCommand(String command) throws InterruptedException, IOException {
        // Stays null when login fails, becomes "" when the command prints nothing, and otherwise
        // holds each stdout line prefixed with a space. Each call opens a new connection, so
        // getServerInfo opens four. Login is tried with the key first, then the password, then
        // with no credentials.
        String result = null;
        Boolean open = false;
        Connection conn = new Connection(serverModel.getIp(), serverModel.getPort());
        try {
            conn.connect();

            if (keyModel != null) {
                char[] privateKey = keyModel.getPrivateKey().toCharArray();
                if (keyModel.getPassphrase() != null && !keyModel.getPassphrase().isEmpty()) {
                    open = conn.authenticateWithPublicKey(serverModel.getUser(), privateKey,
                            keyModel.getPassphrase());
                } else {
                    // An empty passphrase is passed for keys that are not encrypted.
                    open = conn.authenticateWithPublicKey(serverModel.getUser(), privateKey, "");
                }
            } else if (serverModel.getPassword() != null && !serverModel.getPassword().isEmpty()) {
                open = conn.authenticateWithPassword(serverModel.getUser(), serverModel.getPassword());
            } else {
                open = conn.authenticateWithNone(serverModel.getUser());
            }

            if (open) {
                Session session = conn.openSession();
                session.execCommand(command);

                // Only stdout is read, so anything the command writes to stderr is not included in
                // the result.
                InputStream stream = new StreamGobbler(session.getStdout());
                BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                result = "";
                String line;
                while (true) {
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    result += " " + line;
                }

                line = br.readLine();
                while (line != null) {
                    result += line;
                    line = br.readLine();
                }
                session.close();
            } else {
                // On a failed login, statMessage is replaced with code 12 plus the auth-failure
                // text, and the null result makes getServerInfo mark the server as failing.
                statMessage = currentContext.getResources()
                        .getString(R.string.connection_task_error)
                        .replace(":code", "12");
                statMessage += currentContext.getResources()
                        .getString(R.string.connection_task_error_auth_fail);
                if (devMode) {
                    statMessage += " authentication Failed!";
                }
            }
        } finally {
            // Also when the login fails or reading throws; closing the connection ends its session.
            conn.close();
        }

        return result;
    }

    /**
     * Check Internet Connection
     *
     * @return {boolean}
     */
    private boolean isNetworkConnected() {
        // Any active network counts here, without checking whether it is connected. A null result
        // means there is no default network.
        ConnectivityManager cm = (ConnectivityManager) currentContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null;
    }

    /**
     * Check Internet Access
     *
     * @return {boolean}
     */
    public boolean isInternetAvailable() {
        boolean resultIsAvailable = false;
        try {
            // A DNS lookup of a public host name. A failure throws, which records code 9 and
            // returns false.
            InetAddress ipAddr = InetAddress.getByName("google.com");
            // An InetAddress never equals a String, so the result is true exactly when the lookup
            // succeeded.
            resultIsAvailable = !ipAddr.equals("");
        } catch (Exception e) {
            statMessage = currentContext.getResources().getString(R.string.connection_task_error)
                    .replace(":code", "9");
            if (devMode) {
                statMessage += " isInternetAvailable Exception: " + e.getMessage();
            }
        }

        return resultIsAvailable;
    }

    /**
     * Update Progress (not works now)
     * @param progress
     */
    protected void onProgressUpdate(Integer... progress) {
    }

    /**
     * When all data has been loaded
     * @param result
     */
    @Override
    protected void onPostExecute(final Boolean result) {
        // Runs on the UI thread after doInBackground. A null status keeps the server's previous
        // status, but the time of the last request is stamped on every run.
        if (status != null) {
            serverModel.setStatus(status);
        }
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String formattedDate = df.format(c.getTime());
        serverModel.setLastRequest(formattedDate);
        DatabaseServersHandler db = new DatabaseServersHandler(currentContext);
        try {
            // The server is saved for every task type, including the app tasks.
            db.updateServer(serverModel);

            // The task's own activity is preferred. Without it, the app's current activity is
            // refreshed, but only while an activity is visible.
            if (activityContext != null) {
                appService.refreshWidgets(activityContext);
            } else if (currentContext != null) {
                appService.refreshWidgets(currentContext);
            }

            // Both groups refresh the same fragment. A null or unknown type skips the refresh.
            if (commandType != null) {
                switch (commandType) {
                    case TYPE_SERVER_INFO:
                    case TYPE_REFRESH_SERVER:
                    case TYPE_REFRESH_APPS:
                        if (activityContext != null) {
                            activityContext.refreshFragment(serverModel);
                        } else if (currentContext != null) {
                            AppApplication app = ((AppApplication) currentContext.getApplicationContext());
                            if (AppApplication.isActivityVisible()) {
                                BaseActivity activity = (BaseActivity) app.getCurrentActivity();
                                if (activity != null) {
                                    activity.refreshFragment(serverModel);
                                }
                            }

                        }
                        break;
                    case TYPE_APP_INFO:
                    case TYPE_APP_CONTROL:
                        if (activityContext != null) {
                            activityContext.refreshFragment(serverModel);
                        } else if (currentContext != null) {
                            AppApplication app = ((AppApplication) currentContext.getApplicationContext());
                            if (AppApplication.isActivityVisible()) {
                                BaseActivity activity = (BaseActivity) app.getCurrentActivity();
                                if (activity != null) {
                                    activity.refreshFragment(serverModel);
                                }
                            }
                        }
                        break;
                }
            }

            // Show Notification if server has bad status
            if (serverModel.isBadStatus()) {
                NotificationUtils n = NotificationUtils.getInstance(currentContext);
                n.createServerErrorNotification(serverModel);
            }
        } catch (Exception e) {
            statMessage = currentContext.getResources().getString(R.string.connection_task_error)
                    .replace(":code", "10");
            if (devMode) {
                statMessage += " onPostExecute databaseServersHandler Exception: " + e.getMessage();
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        // Only the server-info types save a server stat here, since refreshApp saves the app stats
        // itself. The message is whatever the last step left.
        if (commandType != null &&
                (commandType == TYPE_SERVER_INFO || commandType == TYPE_REFRESH_SERVER)) {
            StatModel stat = new StatModel();
            stat.addServer(serverModel);
            if (statMessage != null && !statMessage.isEmpty()) {
                stat.setMessage(statMessage);
                if (devMode) {
                    Log.e("ConnectionTask", statMessage);
                }
            }

            DatabaseStatsHandler databaseStatsHandler = new DatabaseStatsHandler(currentContext);
            try {
                // Returning from the catch still runs the finally block, so the stats handler is
                // closed either way.
                databaseStatsHandler.addStat(stat);
            } catch (Exception e) {
                // Failure to save the stat is ignored
                return;
            } finally {
                if (databaseStatsHandler != null) {
                    databaseStatsHandler.close();
                }
            }
        }
    }
}
