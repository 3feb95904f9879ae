package com.fennovel.servermonitorcore.service;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.fennovel.servermonitorcore.database.DatabaseAppsHandler;
import com.fennovel.servermonitorcore.database.DatabaseKeysHandler;
import com.fennovel.servermonitorcore.database.DatabaseServersHandler;
import com.fennovel.servermonitorcore.database.DatabaseStatsHandler;
import com.fennovel.servermonitorcore.model.AppModel;
import com.fennovel.servermonitorcore.model.KeyModel;
import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.model.StatModel;
import com.fennovel.servermonitorcore.task.ConnectionTask;
import com.fennovel.servermonitorlite.BaseActivity;
import com.fennovel.servermonitorlite.ServerWidgetProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppService {

    public List<ServerModel> getServersList(Context context) {
        List<ServerModel> servers = null;
        DatabaseServersHandler databaseHandler = new DatabaseServersHandler(context);
        try {
            servers = databaseHandler.getServers();
        } catch (Exception e) {
            Log.e("AppService", "getServersList exception " + e.toString());
        } finally {
            if (databaseHandler != null) {
                databaseHandler.close();
            }
        }
        return servers;
    }

    public List<KeyModel> getKeysList(Context context) {
        List<KeyModel> keys = null;
        DatabaseKeysHandler databaseHandler = new DatabaseKeysHandler(context);
        try {
            keys = databaseHandler.getKeys();
        } catch (Exception e) {
            Log.e("AppService", "getKeysList exception " + e.toString());
        } finally {
            if (databaseHandler != null) {
                databaseHandler.close();
            }
        }
        return keys;
    }

    public ServerModel getServerById(Activity activity, int serverId) {
        ServerModel server = null;
        DatabaseServersHandler databaseHandler = new DatabaseServersHandler(activity);
        try {
            server = databaseHandler.getServer(serverId);
        } catch (Exception e) {
            Log.e("AppService", "getServerById exception " + e.toString());
        } finally {
            if (databaseHandler != null) {
                databaseHandler.close();
            }
        }
        return server;
    }

    public List<ServerModel> getActiveServersList(Context context) {
        List<ServerModel> servers = null;
        DatabaseServersHandler databaseHandler = new DatabaseServersHandler(context);

        try {
            servers = databaseHandler.getActiveServers();
        } catch (Exception e) {
            Log.e("AppService", "getActiveServersList exception " + e.toString());
        } finally {
            if (databaseHandler != null) {
                databaseHandler.close();
            }
        }
        return servers;
    }

    public List<StatModel> getServerStatsList(Activity activity, ServerModel server) {
        List<StatModel> stats = null;
        if (server != null) {
            DatabaseStatsHandler databaseHandler = new DatabaseStatsHandler(activity);
            try {
                stats = databaseHandler.getServerStats(server);
            } catch (Exception e) {
                Log.e("AppService", "getServerStatsList exception " + e.toString());
            } finally {
                if (databaseHandler != null) {
                    databaseHandler.close();
                }
            }
        }
        return stats;
    }

    public List<StatModel> getAppStatsList(Activity activity, AppModel app) {
        List<StatModel> stats = null;
        if (app != null) {
            DatabaseStatsHandler databaseHandler = new DatabaseStatsHandler(activity);
            try {
                stats = databaseHandler.getAppStats(app);
            } catch (Exception e) {
                Log.e("AppService", "getAppStatsList exception " + e.toString());
            } finally {
                if (databaseHandler != null) {
                    databaseHandler.close();
                }
            }
        }
        return stats;
    }

    public void getServerInfo(BaseActivity activity, ServerModel server) {
        if (server != null) {
            ConnectionTask task = new ConnectionTask(activity, server);
            task.execute(ConnectionTask.TYPE_SERVER_INFO);
        }
    }

    public void getAppInfo(BaseActivity activity, AppModel app, ServerModel server) {
        if (app != null && app.getID() > 0 && server != null) {
            ConnectionTask task = new ConnectionTask(activity, server, app);
            task.execute(ConnectionTask.TYPE_APP_INFO);
        }
    }

    public void controlApp(BaseActivity activity, AppModel app, ServerModel server, int appNewStatus) {
        if (app != null && app.getID() > 0 && server != null && appNewStatus > 0) {
            DatabaseAppsHandler databaseHandler = new DatabaseAppsHandler(activity);
            try {
                app.setStatus(AppModel.STATUS_REFRESHING);
                databaseHandler.updateApp(app);

                ConnectionTask task = new ConnectionTask(activity, server, app, appNewStatus);
                task.execute(ConnectionTask.TYPE_APP_CONTROL);
            } catch (Exception e) {
                Log.e("AppService", "controlApp exception: " + e.toString());
            } finally {
                if (databaseHandler != null) {
                    databaseHandler.close();
                }
            }
        }
    }

    public ServerModel refreshServer(BaseActivity activity, ServerModel server) {

        if (server != null) {
            server.setStatus(ServerModel.STATUS_REFRESHING);

            Log.i("!#!#!##!##!##!##!#", "refreshServer");
            ConnectionTask taskServerGetInfo = new ConnectionTask(activity, server);
            taskServerGetInfo.execute(ConnectionTask.TYPE_REFRESH_SERVER);

            Log.i("!#!#!##!##!##!##!#", "refreshServerApps");
            ConnectionTask taskServerGetApps = new ConnectionTask(activity, server);
            taskServerGetApps.execute(ConnectionTask.TYPE_REFRESH_APPS);
        }

        return server;
    }

    public List<AppModel> getAppsList(Activity activity, ServerModel server) {
        List<AppModel> apps = null;
        if (server != null) {
            DatabaseAppsHandler databaseHandler = new DatabaseAppsHandler(activity);
            try {
                apps = databaseHandler.getApps(server);
            } catch (Exception e) {
                Log.e("AppService", "getAppsList exception " + e.toString());
            } finally {
                if (databaseHandler != null) {
                    databaseHandler.close();
                }
            }
        }
        return apps;
    }

    public List<AppModel> getActiveAppsList(Context context, ServerModel server) {
        List<AppModel> apps = null;
        if (server != null) {
            DatabaseAppsHandler databaseHandler = new DatabaseAppsHandler(context);
            try {
                apps = databaseHandler.getActiveApps(server);
            } catch (Exception e) {
                Log.e("AppService", "getActiveAppsList exception " + e.toString());
            } finally {
                if (databaseHandler != null) {
                    databaseHandler.close();
                }
            }
        }
        return apps;
    }

    public Boolean deleteServer(Activity activity, ServerModel server) {
        boolean result = false;
        if (server != null) {
            List<AppModel> apps = getActiveAppsList(activity, server);
            if (apps != null && !apps.isEmpty()) {
                DatabaseAppsHandler databaseHandler = new DatabaseAppsHandler(activity);
                for (AppModel app : apps) {
                    try {
                        databaseHandler.deleteApp(app);
                    } catch (Exception e) {
                        Log.e("AppService", "deleteServer:databaseAppsHandler exception " + e.toString());
                    } finally {
                        if (databaseHandler != null) {
                            databaseHandler.close();
                        }
                    }
                }
            }

            DatabaseServersHandler databaseHandler = new DatabaseServersHandler(activity);
            try {
                databaseHandler.deleteServer(server);
                result = true;
            } catch (Exception e) {
                Log.e("AppService", "deleteServer exception " + e.toString());
            } finally {
                if (databaseHandler != null) {
                    databaseHandler.close();
                }
            }
        }
        return result;
    }

    public ServerModel disableServer(Activity activity, ServerModel server) {
        if (server != null) {
            DatabaseServersHandler databaseHandler = new DatabaseServersHandler(activity);
            try {
                server.setStatus(ServerModel.STATUS_INACTIVE);
                databaseHandler.updateServer(server);
            } catch (Exception e) {
                Log.e("AppService", "disableServer exception " + e.toString());
            } finally {
                if (databaseHandler != null) {
                    databaseHandler.close();
                }
            }
        }
        return server;
    }


    public ServerModel enableServer(Activity activity, ServerModel server) {
        if (server != null) {
            DatabaseServersHandler databaseHandler = new DatabaseServersHandler(activity);
            try {
                server.setStatus(ServerModel.STATUS_REFRESHING);

                databaseHandler.updateServer(server);

                refreshServer((BaseActivity) activity, server);
            } catch (Exception e) {
                Log.e("AppService", "disableServer exception " + e.toString());
            } finally {
                if (databaseHandler != null) {
                    databaseHandler.close();
                }
            }
        }
        return server;
    }


    public void refreshActiveServers(Context context) {
        DatabaseServersHandler databaseHandler = new DatabaseServersHandler(context);
        try {
            List<ServerModel> servers = databaseHandler.getActiveServers();
            if (servers != null && !servers.isEmpty()) {
                for (ServerModel server : servers) {
                    server.setStatus(ServerModel.STATUS_REFRESHING);
                    databaseHandler.updateServer(server);

                    ConnectionTask taskServerGetInfo = new ConnectionTask(context, server);
                    taskServerGetInfo.execute(ConnectionTask.TYPE_REFRESH_SERVER);
                }

                for (ServerModel server : servers) {
                    ConnectionTask taskServerGetApps = new ConnectionTask(context, server);
                    taskServerGetApps.execute(ConnectionTask.TYPE_REFRESH_APPS);
                }
            }
        } catch (Exception e) {
            Log.e("AppService", "getActiveServersList exception " + e.toString());
        } finally {
            if (databaseHandler != null) {
                databaseHandler.close();
            }
        }
    }

    public void refreshWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ServerWidgetProvider.class));
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            new ServerWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }










    /*********************************** Working with Keys files ***********************************/
    public File getKeysDir() {
        File keysDir = null;

        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard != null && sdcard.canRead() && sdcard.canWrite()) {
            keysDir = new File(sdcard.getAbsolutePath() + "/UsmKeys");
            if (!keysDir.exists()) {
                keysDir.mkdirs();
            } else {
                if (!keysDir.canRead()){
                    keysDir = null;
                    Log.e("getKeysDir", "keysDir is not readable");
                }
            }
        } else {
            Log.e("getKeysDir", "sdcard is not readable");
        }

        return keysDir;
    }

    public List<File> getAllKeyFiles() throws FileNotFoundException {
        List<File> listOfKeyFiles = new ArrayList<>();
        File keysDir = getKeysDir();

        if (keysDir != null) {
            File[] files = keysDir.listFiles();

            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    File fileItem = files[i];
                    String fileItemContent = readKeyFromFile(fileItem);
                    if (fileItemContent != null && fileItemContent.length() > 0) {
                        listOfKeyFiles.add(fileItem);
                    }
                }
            }
        }

        return listOfKeyFiles;
    }

    private String readKeyFromFile(File file) {
        String returnString = "";
        try (FileInputStream inputStream = new FileInputStream(file)) {
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                returnString = stringBuilder.toString();

                if (returnString != null && !returnString.isEmpty()) {
                    Pattern pattern = Pattern.compile("-+BEGIN(\\s+)(.*?)(\\s+)(.*)(\\s+)KEY-+", Pattern.MULTILINE);
                    Matcher matcher = pattern.matcher(returnString);
                    if (!matcher.find()) {
                        returnString = "";
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            Log.e("AppService", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("AppService", "Can not read file: " + e.toString());
        }

        return returnString;
    }

    public String readKeyFromFileByName(final String fileName) {
        String returnString = "";
        try {
            File keysDir = getKeysDir();
            if (keysDir != null && fileName != null && fileName.isEmpty() == false) {

                File keyFile = null;
                File[] equalFiles = keysDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if( (pathname.getName() != null && pathname.getName().isEmpty() == false) &&
                            (pathname.getName().equals(fileName)) ) {
                            return true;
                        }

                        return false;
                    }
                });

                if (equalFiles != null && equalFiles.length > 0) {
                    keyFile = equalFiles[0];
                }

                if (keyFile != null) {
                    try (FileInputStream inputStream = new FileInputStream(keyFile)) {
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String receiveString = "";
                        StringBuilder stringBuilder = new StringBuilder();

                        while ((receiveString = bufferedReader.readLine()) != null) {
                            stringBuilder.append(receiveString).append("\n");
                        }

                        returnString = stringBuilder.toString();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("AppService", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("AppService", "Can not read file: " + e.toString());
        }

        return returnString;
    }

    public String saveKeyToFileByName(String fileName, String fileData, Context context) {
        try {
            File keysDir = getKeysDir();

            if (keysDir != null && fileName != null && fileName.isEmpty() == false) {
                final String finalFileName = fileName;
                File[] equalFiles = keysDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if( (pathname.getName() != null &&
                                pathname.getName().isEmpty() == false)
                                &&
                                (pathname.getName().contains(finalFileName) == true)
                                )
                        {
                            return true;
                        }
                        return false;
                    }
                });

                if (equalFiles != null && equalFiles.length > 0) {
                    fileName = fileName + "_" + String.valueOf(equalFiles.length);
                }

                if (fileName.indexOf(File.separatorChar) >= 0) {
                    // As with openFileOutput, a name with a path separator is not written.
                    fileName = null;
                } else if (fileName.length() > 0) {
                    // Written into the keys folder, where the duplicate check above and the readers
                    // look.
                    try (FileOutputStream outputStream = new FileOutputStream(new File(keysDir, fileName))) {
                        outputStream.write(fileData.getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                        fileName = null;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AppService", "Can not read file: " + e.toString());
        }

        return fileName;
    }






}
