package com.example.gbemu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** Both screens start with their layouts bound. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

    @Test
    public void gameBoyScreenStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.screen) instanceof GameBoyScreen);
        assertFalse(activity.findViewById(R.id.runPauseButton).isEnabled());
        assertTrue(((TextView) activity.findViewById(R.id.runtimeStatus)).getText().toString().startsWith("Running: nein"));
    }

    @Test
    public void nesScreenStarts() {
        // Robolectric runs a frame callback that posts itself again in a loop unless the
        // Choreographer is paused; paused, each 16 ms of looper time runs one frame.
        ShadowChoreographer.setPaused(true);
        NesMainActivity activity = Robolectric.buildActivity(NesMainActivity.class).setup().get();
        assertEquals("SELECT A ROM", ((TextView) activity.findViewById(R.id.nesCoverTitle)).getText().toString());
        assertEquals("START GAME", ((TextView) activity.findViewById(R.id.nesRun)).getText().toString());
    }
}
