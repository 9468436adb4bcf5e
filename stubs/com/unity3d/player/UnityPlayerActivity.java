// Stand-in for the Unity engine's UnityPlayerActivity: the real one hosts the game; here it is a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
