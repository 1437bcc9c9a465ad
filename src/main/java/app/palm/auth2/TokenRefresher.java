package app.palm.auth2;

import app.palm.log.PalmUtils;
import app.palm.log.SharedExecutor;
import app.palm.auth.util.TokenManager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

public class TokenRefresher {

    public final Context appContext;
    public static TokenRefresher instance;
    public PalmAuthParam authParam;

    public TokenRefresher(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Double-checked lazy singleton. It holds the application context so that no Activity is kept
     * alive.
     */
    public static TokenRefresher getInstance(Context context) {
        if (instance == null) {
            synchronized (TokenRefresher.class) {
                if (instance == null) {
                    instance = new TokenRefresher(context);
                }
            }
        }
        return instance;
    }

    /**
     * Network or not-logged-in failures are reported through listener with codes 40104 and 40105;
     * other exceptions are only logged, and listener is not called. isSync only matters for the
     * logged-in path; the tudc conversion always runs on the executor.
     */
    public void refreshTokenIfNeeded(final PalmID.IPalmApiListener<String> listener, boolean isSync) {
        try {
            if (!PalmUtils.isNetworkAvailable(appContext)) {
                PalmUtils.LOG.d("refreshIfNeed network unavailable");
                if (listener != null) {
                    listener.onFailure(40104, "network unavailable");
                }
                return;
            }
            final boolean isLogged = XNManager.getInstance().isLogged(appContext);
            PalmUtils.LOG.d("refreshIfNeed isLogged = " + isLogged + " isSync = " + isSync);
            if (isLogged) {
                if (isSync) {
                    XNManager.getInstance().refreshToken(appContext, (String) null, listener);
                } else {
                    SharedExecutor.getInstance().executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            XNManager.getInstance().refreshToken(appContext, (String) null, listener);
                        }
                    });
                }
            } else {
                // With no XN login, an authorized legacy tudc token is traded for an XN token in
                // the background. The tudc token is cleared whether or not the exchange works, so
                // it is tried only once. In that case listener is never called.
                if (this.authParam != null && this.authParam.hasTudc()) {
                    final TokenManager tokenManager = TokenManager.getInstance(this.authParam.getTudcSpName());
                    if (tokenManager.isAuthorized(appContext)) {
                        SharedExecutor.getInstance().executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                final String token = tokenManager.token;
                                // The empty check comes first, so an empty token is never passed
                                // to refreshToken and is simply cleared.
                                if (!TextUtils.isEmpty(token) && XNManager.getInstance().refreshToken(appContext, token, (PalmID.IPalmApiListener<String>) null)) {
                                    Log.d("PalmSDK", "tudc convert success");
                                    tokenManager.clearToken(appContext);
                                } else {
                                    Log.d("PalmSDK", "tudc convert failed");
                                    tokenManager.clearToken(appContext);
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onFailure(40105, "not login");
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure(40105, "not login");
                    }
                }
            }
        } catch (Exception ex) {
            PalmUtils.LOG.d(Log.getStackTraceString(ex));
        }
    }
}
