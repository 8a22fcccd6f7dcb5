// Stand-in for Unity's engine activity, which the game supplies: a plain Activity and nothing more.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
