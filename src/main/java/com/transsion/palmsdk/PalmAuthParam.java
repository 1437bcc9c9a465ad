/*
 * Builder writes into one private instance, and build returns a copy made by a parcel round trip,
 * so later builder calls do not change params already built. setupApp then fills only the fields
 * still unset, from the manifest. writeToParcel and CREATOR handle the same nine fields in the
 * same order, which both Binder transport and copy rely on.
 */
package com.transsion.palmsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * What an app asks of the SDK. It travels in Bundles to the account app's service, so it is
 * Parcelable. Built with {@link Builder}.
 */
public class PalmAuthParam implements Parcelable {
    /**
     * The server mode a param has while neither the builder nor the manifest gave one.
     */
    public static final int SERVER_MODE_UNSET = -1;

    private String appid;
    /**
     * Starts unset so setupApp can tell a builder value from none; an explicit SERVER_MODE_UNSET
     * from the builder is treated the same as none.
     */
    private int serverMode = SERVER_MODE_UNSET;
    private String appProcess;
    private String intentActivity;
    private boolean tudc;
    private String tudcSpName;
    private boolean ignorePalmApp;
    private boolean bindTransID;
    /**
     * The only boolean that defaults to true; it stays so unless the builder or setShowPreLogin
     * turns it off.
     */
    private boolean showPreLogin = true;

    /**
     * Private, so instances come only from Builder or from CREATOR.
     */
    private PalmAuthParam() {
    }

    public String getAppid() {
        return appid;
    }

    public int getServerMode() {
        return serverMode;
    }

    public String getAppProcess() {
        return appProcess;
    }

    public String getIntentActivity() {
        return intentActivity;
    }

    public boolean hasTudc() {
        return tudc;
    }

    /**
     * An empty name means the legacy token lives in the tray preferences.
     */
    public String getTudcSpName() {
        return tudcSpName;
    }

    public boolean ignorePalmApp() {
        return ignorePalmApp;
    }

    public boolean isBindTransID() {
        return bindTransID;
    }

    /**
     * The one setter on the param itself; it changes this instance only, not copies already made.
     */
    public void setShowPreLogin(boolean showPreLogin) {
        this.showPreLogin = showPreLogin;
    }

    /**
     * Writes to a Parcel, rewinds to position 0 and reads back through CREATOR, recycling the
     * parcel even if reading throws. A field added to only one of writeToParcel or
     * createFromParcel would be lost or misread in every copy.
     */
    public PalmAuthParam copy() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Fills what the app left unset from its manifest meta-data: palm_app_id, palm_server_mode
     * and palm_app_process.
     */
    public void setupApp(Context context) {
        Bundle metaData = null;
        // Any failure looking up the package leaves metaData null, and the method returns with
        // nothing changed.
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (Exception ignored) {
        }
        if (metaData == null) {
            return;
        }
        // Uses get rather than getString because a numeric manifest value is stored as an Integer;
        // String.valueOf turns 12345 into "12345".
        if (TextUtils.isEmpty(appid) && metaData.get("palm_app_id") != null) {
            appid = String.valueOf(metaData.get("palm_app_id"));
        }
        if (serverMode == SERVER_MODE_UNSET) {
            // A missing key, or a value that is not an int, gives the default, so the mode stays
            // unset.
            serverMode = metaData.getInt("palm_server_mode", SERVER_MODE_UNSET);
        }
        if (TextUtils.isEmpty(appProcess)) {
            // Sets null when the key is absent, which leaves the field empty.
            appProcess = metaData.getString("palm_app_process");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads this exact sequence; booleans are written as the ints 1 or 0.
        dest.writeString(appid);
        dest.writeInt(serverMode);
        dest.writeString(appProcess);
        dest.writeString(intentActivity);
        dest.writeInt(tudc ? 1 : 0);
        dest.writeString(tudcSpName);
        dest.writeInt(ignorePalmApp ? 1 : 0);
        dest.writeInt(bindTransID ? 1 : 0);
        dest.writeInt(showPreLogin ? 1 : 0);
    }

    public static final Creator<PalmAuthParam> CREATOR = new Creator<PalmAuthParam>() {
        @Override
        public PalmAuthParam createFromParcel(Parcel source) {
            PalmAuthParam param = new PalmAuthParam();
            param.appid = source.readString();
            param.serverMode = source.readInt();
            param.appProcess = source.readString();
            param.intentActivity = source.readString();
            // Any non-zero int reads as true.
            param.tudc = source.readInt() != 0;
            param.tudcSpName = source.readString();
            param.ignorePalmApp = source.readInt() != 0;
            param.bindTransID = source.readInt() != 0;
            param.showPreLogin = source.readInt() != 0;
            return param;
        }

        @Override
        public PalmAuthParam[] newArray(int size) {
            return new PalmAuthParam[size];
        }
    };

    public static class Builder {
        /**
         * Every setter writes this one instance; build copies it, so a reused builder does not
         * alter params it built earlier.
         */
        private final PalmAuthParam param = new PalmAuthParam();

        public Builder setAppid(String appid) {
            param.appid = appid;
            return this;
        }

        public Builder setServerMode(int serverMode) {
            param.serverMode = serverMode;
            return this;
        }

        public Builder setAppProcess(String appProcess) {
            param.appProcess = appProcess;
            return this;
        }

        /**
         * The activity that receives a successful sign-in instead of the listener.
         */
        public Builder setIntentActivity(String intentActivity) {
            param.intentActivity = intentActivity;
            return this;
        }

        /**
         * A legacy tudc token is kept in the SharedPreferences of that name, or in the tray
         * preferences when the name is empty.
         */
        public Builder setTudc(boolean tudc, String tudcSpName) {
            param.tudc = tudc;
            param.tudcSpName = tudcSpName;
            return this;
        }

        public Builder setIgnorePalmApp(boolean ignorePalmApp) {
            param.ignorePalmApp = ignorePalmApp;
            return this;
        }

        public Builder setBindTransID(boolean bindTransID) {
            param.bindTransID = bindTransID;
            return this;
        }

        public Builder setShowPreLogin(boolean showPreLogin) {
            param.showPreLogin = showPreLogin;
            return this;
        }

        public PalmAuthParam build() {
            // Returns a copy rather than param itself, so setters called after build leave the
            // built param as it was.
            return param.copy();
        }
    }
}
