package com.elvinex.d2r;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;

/**
 * Restarts the game in a fresh process: waits for the old process (extra "pid") to
 * exit within the "grace" milliseconds, kills it, waits for it to go away and then
 * starts DmActivity in a new task.
 */
public class DmRestart extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        int pid = getIntent().getIntExtra("pid", 0);
        // give the old process the grace time to exit by itself, watching /proc
        if (pid > 0 && pid != android.os.Process.myPid()) {
            // "grace" is in ms and polled every 20 ms, e.g. 1000 → 50 checks. Without the extra
            // the old process is killed at once.
            int waits = getIntent().getIntExtra("grace", 0) / 20;
            while (waits-- > 0 && new File("/proc/" + pid).exists()) SystemClock.sleep(20);
            android.os.Process.killProcess(pid);
            // wait up to two seconds for the killed process to disappear
            for (int i = 0; i < 100 && new File("/proc/" + pid).exists(); i++)
                SystemClock.sleep(20);
        }
        startActivity(new Intent(this, DmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        Runtime.getRuntime().exit(0);      // this helper process is not needed any more
    }
}
