/*
 * Stand-in for the maker's account content provider (part of the sign-in service, not rebuilt):
 * the app's other processes reach the account client's session through it.
 */
package com.transsion.palmsdk.account;

import app.sdk.storage.StoreHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class PalmAccProvider extends ContentProvider {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".palm.account";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** /token, /profile and /status answer one row from the account client's session. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        XNManager xnManager = XNManager.getInstance();
        Object value;
        switch (String.valueOf(uri.getPath())) {
            case "/token":
                value = xnManager.getToken(getContext());
                break;
            case "/profile":
                value = xnManager.getAccountInfo(getContext());
                break;
            case "/status":
                value = xnManager.isLogged(getContext()) ? 1 : 0;
                break;
            default:
                return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(new Object[]{value});
        return cursor;
    }

    /** /token stores the tokens of a sign-in; /linked stores the link to the account app. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("/token".equals(uri.getPath())) {
            XNManager.getInstance().setToken(getContext(), values.getAsString("aToken"), values.getAsString("rToken"));
        } else if ("/linked".equals(uri.getPath())) {
            StoreHelper store = StoreHelper.getInstance(getContext());
            store.storeManager.saveString("linked_pkg", values.getAsString("linkedPkg"));
            store.storeManager.saveString("linked_id", values.getAsString("linkedId"));
            if (values.containsKey("linkedBd")) {
                store.storeManager.saveString("linked_bd", values.getAsString("linkedBd"));
            }
        } else {
            return null;
        }
        return uri;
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
