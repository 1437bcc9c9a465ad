/*
 * Stand-in for the account app on the device, package tech.palm.id (a host program, not rebuilt):
 * its auth service and its content provider, answering for the account signed in on the app, one
 * account registered with the account server stand-in, or none. The caller that plays the device
 * sets signedInId and registers Service and Provider with the system.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import app.palm.auth2.AuthResponse;
import app.palm.auth2.AuthService;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountApp {
    public static final String PACKAGE = "tech.palm.id";
    public static final String AUTHORITY = "com.palm.id.account.AccountProvider";

    /** The xuanniaoId of the account signed in on the app, or null. */
    public static volatile String signedInId;

    private AccountApp() {
    }

    /** The id the app hands on for its account, in the form the SDK compares. */
    public static String linkedId(String xuanniaoId) {
        return String.valueOf(xuanniaoId.hashCode());
    }

    public static class Service extends AuthService.AuthServiceStub {
        @Override
        public void authorize(Bundle extras, AuthResponse resultCallback) throws RemoteException {
            String xuanniaoId = signedInId;
            AccountServer.Session session = xuanniaoId == null ? null : AccountServer.signIn(xuanniaoId);
            Bundle result = new Bundle();
            if (session == null) {
                result.putInt("error_code", 40105);
                result.putString("error_message", "not login");
            } else {
                try {
                    result.putString("token_info", session.tokenInfo());
                } catch (JSONException e) {
                    throw new RemoteException(e.getMessage());
                }
                result.putString("user_info", AccountServer.account(xuanniaoId));
                result.putString("linked_pkg", PACKAGE);
                result.putString("linked_id", linkedId(xuanniaoId));
            }
            resultCallback.onAuthResult(result);
        }

        @Override
        public void refreshAuth(Bundle extras, AuthResponse resultCallback) throws RemoteException {
            String xuanniaoId = signedInId;
            Bundle result = new Bundle();
            if (xuanniaoId == null) {
                result.putInt("status", -102);
            } else {
                result.putString("logged_id", linkedId(xuanniaoId));
                result.putString("user_info", AccountServer.account(xuanniaoId));
            }
            resultCallback.onAuthResult(result);
        }
    }

    /** /logged has a row while an account is signed in; /hash_info holds its profile's hash. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String xuanniaoId = signedInId;
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            if (xuanniaoId == null) {
                return cursor;
            }
            if ("/logged".equals(uri.getPath())) {
                cursor.addRow(new Object[]{linkedId(xuanniaoId)});
            } else if ("/hash_info".equals(uri.getPath())) {
                try {
                    JSONObject account = new JSONObject(AccountServer.account(xuanniaoId));
                    String profile = "" + account.opt("avatarUrl") + account.opt("nickName") + account.opt("userName");
                    cursor.addRow(new Object[]{String.valueOf(profile.hashCode())});
                } catch (JSONException e) {
                    return cursor;
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
