/*
 * Stand-in for the account (sign-in) server, which is not rebuilt: a small in-memory server shared
 * by the account client, the in-app login flow and the account app's stand-ins. It registers
 * accounts, issues random tokens with an expiry, answers the account for a token and exchanges a
 * registered legacy tudc token for a new session.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AccountServer {
    public static final long TOKEN_LIFETIME_MS = 2 * 60 * 60 * 1000L;

    /** xuanniaoId to account info (xuanniaoId, nickName, userName, avatarUrl, optional tudcToken). */
    private static final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private static final Map<String, Session> byAccessToken = new HashMap<>();
    private static final Map<String, Session> byRefreshToken = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private AccountServer() {
    }

    public static final class Session {
        public final String xuanniaoId;
        public final String accessToken;
        public final String refreshToken;
        public final long expiresAt;

        Session(String xuanniaoId, String refreshToken) {
            this.xuanniaoId = xuanniaoId;
            this.accessToken = newToken();
            this.refreshToken = refreshToken;
            this.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        }

        /** The "token_info" JSON of an auth result. */
        public String tokenInfo() throws JSONException {
            return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
                    .put("open_id", xuanniaoId).toString();
        }
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    public static synchronized void register(String accountInfo) throws JSONException {
        JSONObject account = new JSONObject(accountInfo);
        accounts.put(account.getString("xuanniaoId"), account);
    }

    public static synchronized void reset() {
        accounts.clear();
        byAccessToken.clear();
        byRefreshToken.clear();
    }

    /** The first account registered, or null. */
    public static synchronized String firstAccountId() {
        return accounts.isEmpty() ? null : accounts.keySet().iterator().next();
    }

    /** The account's info, without its legacy token, or null for an unknown account. */
    public static synchronized String account(String xuanniaoId) {
        JSONObject account = accounts.get(xuanniaoId);
        if (account == null) {
            return null;
        }
        try {
            JSONObject info = new JSONObject(account.toString());
            info.remove("tudcToken");
            return info.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static synchronized Session signIn(String xuanniaoId) {
        if (!accounts.containsKey(xuanniaoId)) {
            return null;
        }
        return keep(new Session(xuanniaoId, newToken()));
    }

    private static Session keep(Session session) {
        byAccessToken.put(session.accessToken, session);
        byRefreshToken.put(session.refreshToken, session);
        return session;
    }

    /** The account signed in with that access token, or null. */
    public static synchronized String accountInfo(String accessToken) {
        Session session = accessToken == null ? null : byAccessToken.get(accessToken);
        return session == null ? null : account(session.xuanniaoId);
    }

    public static synchronized long expiresAt(String accessToken) {
        Session session = accessToken == null ? null : byAccessToken.get(accessToken);
        return session == null ? 0 : session.expiresAt;
    }

    /** A new access token for the session of that refresh token; the old one stops working. */
    public static synchronized Session refresh(String refreshToken) {
        Session old = refreshToken == null ? null : byRefreshToken.get(refreshToken);
        if (old == null) {
            return null;
        }
        byAccessToken.remove(old.accessToken);
        return keep(new Session(old.xuanniaoId, refreshToken));
    }

    /** A new session for the account that holds the legacy token, or null. */
    public static synchronized Session exchangeLegacy(String legacyToken) {
        for (JSONObject account : accounts.values()) {
            if (legacyToken.equals(account.optString("tudcToken", null))) {
                return signIn(account.optString("xuanniaoId"));
            }
        }
        return null;
    }
}
