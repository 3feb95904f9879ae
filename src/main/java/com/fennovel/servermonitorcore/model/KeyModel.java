package com.fennovel.servermonitorcore.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fennovel.servermonitorlite.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * SSH private key stored in the "keys" table
 */
public class KeyModel extends Model implements Parcelable {

    long id;
    String name;
    String fileName;
    String type;
    String passphrase;
    String privateKey;
    String publicKey;
    int countServers;
    String dateCreated;

    /**
     * A new key carries its creation date, in the format of the checks' dates
     */
    public KeyModel() {
        dateCreated = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
    }

    public static final Parcelable.Creator<KeyModel> CREATOR = new Parcelable.Creator<KeyModel>() {
        public KeyModel createFromParcel(Parcel in) {
            return new KeyModel(in);
        }

        public KeyModel[] newArray(int size) {
            return new KeyModel[size];
        }
    };

    public KeyModel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        fileName = in.readString();
        type = in.readString();
        passphrase = in.readString();
        privateKey = in.readString();
        publicKey = in.readString();
        countServers = in.readInt();
        dateCreated = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(fileName);
        dest.writeString(type);
        dest.writeString(passphrase);
        dest.writeString(privateKey);
        dest.writeString(publicKey);
        dest.writeInt(countServers);
        dest.writeString(dateCreated);
    }

    /**
     * Detail line of the keys list: type and count of servers using the key
     */
    public String getDetails(Context context) {
        return context.getResources().getString(R.string.key_details)
                .replace(":type", type != null ? type : "")
                .replace(":count", String.valueOf(countServers));
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public int getCountServers() {
        return countServers;
    }

    public void setCountServers(int countServers) {
        this.countServers = countServers;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }
}
