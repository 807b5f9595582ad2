// Stand-in for Unity's player (an engine, not rebuilt here): only the member that the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    // The activity that the game runs in; Unity sets it when its activity is created.
    public static Activity currentActivity;
}
