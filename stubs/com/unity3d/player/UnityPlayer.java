// Stand-in for the Unity engine's UnityPlayer: only the host activity the engine publishes (set by the host or test here).
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
