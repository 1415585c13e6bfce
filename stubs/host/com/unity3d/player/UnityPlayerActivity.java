package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, the host engine these machines lack. The game's activity
 * extends it; here it is a plain Activity.
 */
public class UnityPlayerActivity extends Activity {
}
