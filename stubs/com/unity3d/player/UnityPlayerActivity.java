// Stand-in for Unity's UnityPlayerActivity, so that the plug-in compiles and runs without Unity.
// It is left out of the plug-in's jar: the game brings the real one.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
