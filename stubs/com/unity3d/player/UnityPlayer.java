// Stand-in for the Unity engine's player view (not rebuilt here): an empty view with empty player
// settings; messages to the game are logged under the tag "UnitySendMessage".
package com.unity3d.player;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private final Bundle mSettings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
    }

    public Bundle getSettings() {
        return mSettings;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + " / " + method + " / " + message);
    }
}
