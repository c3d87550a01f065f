package com.alnoro.freeprints.workflow.pages.home;

import android.app.Activity;

import com.alnoro.freeprints.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void firstLaunchShowsWelcome() {
        Activity start = Flow.launch();
        assertTrue(start instanceof StartActivity);
        System.out.println("HOME: " + Flow.texts(start.getWindow().getDecorView()));
    }
}
