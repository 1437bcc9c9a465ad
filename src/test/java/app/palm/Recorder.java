/*
 * Lets a test assert the order of callbacks by comparing heard with a list such as ["success"].
 * The last sign-in result and the last API value go in volatile fields, and heard is a
 * copy-on-write list, because callbacks can arrive on executor threads rather than the test
 * thread.
 */
package app.palm;

import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.data.PalmAuthResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A listener of every kind that writes down what it hears, one line a call.
 */
public class Recorder<T> implements PalmID.IPalmAuthListener, PalmID.IPalmApiListener<T>, PalmID.IPalmStatusListener {
    public final List<String> heard = new CopyOnWriteArrayList<>();
    public volatile PalmAuthResult result;
    public volatile T value;

    @Override
    public void onSuccess(PalmAuthResult result) {
        this.result = result;
        heard.add("success");
    }

    @Override
    public void onSuccess(T value) {
        this.value = value;
        heard.add("success");
    }

    @Override
    public void onCancel() {
        heard.add("cancel");
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        // Only the code is recorded, so a test compares against "failure 401" and ignores the
        // message.
        heard.add("failure " + errorCode);
    }

    @Override
    public void onSignIn(int status, String profile) {
        heard.add("signIn " + status);
    }

    @Override
    public void onSignOut(int status) {
        heard.add("signOut " + status);
    }
}
