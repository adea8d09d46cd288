// Stand-in for the game engine, the native library ProjectRPG, which is not in this repo: a Robolectric
// shadow of MainActivity that takes each of its native calls, records it with its arguments in order and
// prints one line for it. It answers nothing and drives nothing.
package com.DalbeVel.KnightsOfClan.engine;

import android.content.res.AssetManager;

import com.DalbeVel.KnightsOfClan.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    /** Each call as its name followed by its arguments. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    /** The arguments of each recorded call of that name, in order. */
    public static List<Object[]> callsOf(String name) {
        List<Object[]> found = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    found.add(Arrays.copyOfRange(call, 1, call.length));
                }
            }
        }
        return found;
    }

    private static void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        StringBuilder line = new StringBuilder("engine <- ").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            line.append(i == 0 ? "" : ", ").append(arg instanceof byte[] ? "byte[" + ((byte[]) arg).length + "]"
                    : arg instanceof int[] ? "int[" + ((int[]) arg).length + "]" : String.valueOf(arg));
        }
        System.out.println(line.append(')'));
    }

    @Implementation
    protected static void nativeOnAddKakaoFriend(String id, String nickname, String profileHref, String message, boolean isBlocked, boolean isInvited) {
        record("nativeOnAddKakaoFriend", id, nickname, profileHref, message, isBlocked, isInvited);
    }

    @Implementation
    protected static void nativeCompleteToCreateBitmap(int width, int height, int[] buf) {
        record("nativeCompleteToCreateBitmap", width, height, buf);
    }

    @Implementation
    protected static void nativeOnCreateTextImage(int width, int height, byte[] buf) {
        record("nativeOnCreateTextImage", width, height, buf);
    }

    @Implementation
    protected static void nativeOnFailedToReceiveHttpRequest(int handle) {
        record("nativeOnFailedToReceiveHttpRequest", handle);
    }

    @Implementation
    protected static void nativeOnReceivedHttpRequest(int handle, String responseString, int size) {
        record("nativeOnReceivedHttpRequest", handle, responseString, size);
    }

    @Implementation
    protected static void nativeOnReceiveMyInfo(String id, String nickname, String profileHref, boolean isAllowedPublish) {
        record("nativeOnReceiveMyInfo", id, nickname, profileHref, isAllowedPublish);
    }

    @Implementation
    protected static void nativeOnChangedKakaoTokens(String access, String refresh) {
        record("nativeOnChangedKakaoTokens", access, refresh);
    }

    @Implementation
    protected static void nativeOnReceivePushToken(String token) {
        record("nativeOnReceivePushToken", token);
    }

    @Implementation
    protected static void nativeOnPressBackButton() {
        record("nativeOnPressBackButton");
    }

    @Implementation
    protected static void nativeOnSucceedToSendMessage() {
        record("nativeOnSucceedToSendMessage");
    }

    @Implementation
    protected static void nativeDone() {
        record("nativeDone");
    }

    @Implementation
    protected static void nativeInit(int width, int height, AssetManager assetManager) {
        record("nativeInit", width, height, assetManager);
    }

    @Implementation
    protected static void nativeResize(int width, int height) {
        record("nativeResize", width, height);
    }

    @Implementation
    protected static void nativeRender() {
        record("nativeRender");
    }

    @Implementation
    protected static void nativeUpdateBackgroundDownload() {
        record("nativeUpdateBackgroundDownload");
    }
}
