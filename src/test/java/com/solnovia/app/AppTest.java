/*
 * Base for tests that need the app running: before each test it sets up MainActivity fully and
 * wraps its engine in a Dart helper; after each it pauses, stops and destroys the activity.
 */
package com.solnovia.app;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Tests that run against the started app, through the Dart side. */
abstract class AppTest {
    ActivityController<MainActivity> app;
    Dart dart;

    @Before
    public void iniciarApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new Dart(app.get());
    }

    @After
    public void terminarApp() {
        app.pause().stop().destroy();
    }
}
