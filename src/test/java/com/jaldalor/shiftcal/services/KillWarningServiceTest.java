/*
 * Follows one save through the warning service. The save menu item starts KillWarningService with
 * ACTION_SAVE, and removing the task meanwhile shows the taskRemoved toast. Idling the looper lets
 * the save finish, which sends ACTION_DONE, and that makes the service stop itself.
 */
package com.jaldalor.shiftcal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jaldalor.shiftcal.AppDriver;
import com.jaldalor.shiftcal.R;
import com.jaldalor.shiftcal.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J2's save warning: MainActivity runs KillWarningService while a save is in progress. */
@RunWith(RobolectricTestRunner.class)
public class KillWarningServiceTest {

	@Test
	public void aSaveRunsTheWarningServiceUntilItIsDone() {
		MainActivity main = AppDriver.startWithNewCalendar("Work");
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Forgets services started during startup, so the next one read is the save's.
		app.clearStartedServices();
		main.newDate(2026, 5, 3);
		main.labelEvent(6, 1, 2, 0, 0);
		main.onContextItemSelected(new RoboMenuItem(R.id.menuSave));
		Intent save = app.getNextStartedService();
		assertEquals("com.jaldalor.shiftcal.ACTION_SAVE", save.getAction());
		// At this point only the SAVE start exists; DONE is not sent until the looper runs.
		assertNull("done before the save has finished", app.getNextStartedService());
		ServiceController<KillWarningService> service = Robolectric.buildService(KillWarningService.class, save).create().startCommand(0, 1);
		service.get().onTaskRemoved(new Intent());
		assertEquals(main.getString(R.string.taskRemoved), ShadowToast.getTextOfLatestToast());

		ShadowLooper.idleMainLooper(); // the save finishes
		Intent done = app.getNextStartedService();
		assertEquals("com.jaldalor.shiftcal.ACTION_DONE", done.getAction());
		// DONE goes to the same service instance as a second start command, with start id 2.
		service.withIntent(done).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
