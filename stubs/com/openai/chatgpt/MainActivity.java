/*
 * Stand-in for the target app's MainActivity: only the activity whose lifecycle the module follows.
 */
package com.openai.chatgpt;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
    }
}
