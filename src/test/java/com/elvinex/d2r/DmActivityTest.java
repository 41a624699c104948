package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class DmActivityTest {
  @Test
  public void startsTheEngineWithTheDataFolderAndBuildsPadAndMenu() {
    DmActivity a = StartApp.start().get();
    String src = new File(StartApp.downloads(), DmActivity.DATA_DIR).getAbsolutePath();
    assertTrue(StartApp.engineLog().toString(),
        StartApp.engineLog().stream().anyMatch(l -> l.startsWith("nativeStart ")
            && l.contains("source=" + src + " ") && l.endsWith("-> 0")));
    assertTrue(a.ready());
    assertNotNull(a.frontMenu());
    assertFalse(StartApp.find(a.getWindow().getDecorView(), D3PadView.class).isEmpty());
  }

  @Test
  public void aMissingDataFolderShowsTheStartError() {
    StartApp.device(false);
    DmActivity a = StartApp.launch().get();
    assertFalse(a.ready());
    TextView t = (TextView) ((android.view.ViewGroup) a.findViewById(android.R.id.content))
        .getChildAt(0);
    assertTrue(t.getText().toString(),
        t.getText().toString().startsWith(a.getString(R.string.d3_start_missing_data)));
  }
}
