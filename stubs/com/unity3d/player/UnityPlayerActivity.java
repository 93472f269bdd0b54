package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's host activity: a plain Activity for MainActivity to extend. No
 * engine runs here.
 */
public class UnityPlayerActivity extends Activity {
}
