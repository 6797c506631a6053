/*
 * Checks that resetting the tutorial from Settings brings back the welcome checklists after the
 * user deleted them. The reset must also keep them on the server. A second test checks where an
 * extra configured template lands among the welcome checklists. It appends a temporary root to the
 * shared app configuration and always removes it again.
 */
package com.norrilia.android.sharing;

import android.app.AlarmManager;

import com.norrilia.android.activities.Settings;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.ChecklistTemplateConfiguration;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.controllers.TemplateController;
import com.norrilia.android.models.Task;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResetTutorialTest extends SharingTestBase
{
    @Test
    public void welcomeTemplatesAgain() throws Exception
    {
        // Ann got the welcome templates at her first sign-in and deleted them all
        signIn(ANN);
        new TemplateController(app).addWelcomeTemplates();
        Set<String> welcome = new HashSet<>(checklists());
        // A set is used because only which checklists exist matters here, not their order; there
        // are three.
        assertEquals(3, welcome.size());
        // the welcome task's reminder rings at its stored due date and time
        TaskController tasks = new TaskController(app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The alarm's PendingIntent request code is the task id, so it leads back to the task the
        // reminder is for.
        Task due = tasks.getTask(shadowOf(alarm.operation).getRequestCode());
        // %tF and %tR format the trigger time as yyyy-MM-dd and 24-hour HH:mm; for example
        // 2024-05-01 09:30 must equal the stored date and time joined by a space.
        assertEquals(due.getDueDate() + " " + due.getDueDateTime(), String.format("%1$tF %1$tR", alarm.getTriggerAtMs()));
        for (Task task : tasks.getTasksList(0).getSubTasks())
        {
            tasks.removeTask(task);
        }
        // The deletions are synced first, so the empty list reflects the server state and the
        // reset has nothing left to reuse.
        sync();
        assertTrue(checklists().isEmpty());

        Settings settings = launch(Settings.class);
        settings.findViewById(R.id.reset).performClick();
        // The reset runs asynchronously; its completion toast is the signal that the checklists
        // are back.
        waitFor("the reset", () -> settings.getString(R.string.page_settings_reset_completed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(welcome, new HashSet<>(checklists()));
        sync();
        signIn(ANN);
        assertEquals(welcome, new HashSet<>(checklists()));
    }

    @Test
    public void importedWelcomeChecklistsComeAfterEveryCreatedOne() throws Exception
    {
        signIn(ANN);
        List<ChecklistTemplateConfiguration> roots = AppConfigManager.getAppConfig(app).getChecklistTemplates().getSubTasks();
        // The app configuration is shared, so the extra root is appended and then removed in
        // finally, even if adding fails.
        roots.add(new ChecklistTemplateConfiguration("Garden", null, null, null, null, null));
        try
        {
            new TemplateController(app).addWelcomeTemplates();
        }
        finally
        {
            roots.remove(roots.size() - 1);
        }
        // Garden is appended last to the configuration, yet it is expected second, right after
        // "Getting started".
        assertEquals(Arrays.asList("Getting started", "Garden", "Weekly groceries", "Packing list for a trip"), checklists());
    }
}
