package com.elravo.giads.mediators.gi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.elravo.giads.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GIInhouseActivityTest {
    @Test
    public void setsUpWithTheLayoutAndCloseButton() {
        Intent intent = new Intent().putExtra("gi_video_url", "/tmp/none.mp4");
        GIInhouseActivity activity = Robolectric.buildActivity(GIInhouseActivity.class, intent).setup().get();
        Button close = activity.findViewById(R.id.ButtonClose);
        assertNotNull(close);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());
    }
}
