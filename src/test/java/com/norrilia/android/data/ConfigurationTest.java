/*
 * Reads the configuration bundled with the app through AppConfigManager and checks that its
 * api-prefix setting is the local server on port 8642, that it holds a report-bug template, and
 * that the welcome checklist tree has the expected shape. It then takes the tree's first subtask,
 * the tutorial, and requires each of its five direct subtasks to name a string resource that
 * resolves to text.
 */
package com.norrilia.android.data;

import android.content.Context;

import com.norrilia.android.AppTestBase;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.ChecklistTemplateConfiguration;
import com.norrilia.android.utils.StringUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The bundled configuration parses: the API is the local replacement server, and the welcome
 * checklist tree names its tasks by string resources.
 */
public class ConfigurationTest extends AppTestBase
{
    @Test
    public void bundledConfigurationPointsAtTheLocalServerAndNamesTheWelcomeTemplates()
    {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig config = AppConfigManager.getAppConfig(context);
        assertEquals("http://127.0.0.1:8642", config.getSetting("api-prefix"));
        assertTrue(config.getTemplates().containsKey("report-bug"));

        ChecklistTemplateConfiguration welcome = config.getChecklistTemplates();
        // The en entry holds both welcome template ids in one comma-separated string.
        assertEquals("welcome-1,welcome-2", welcome.getTemplates().get("en"));
        ChecklistTemplateConfiguration tutorial = welcome.getSubTasks().get(0);
        assertEquals("templates.tutorial.checklist.name", tutorial.getName());
        assertEquals(5, tutorial.getSubTasks().size());
        assertEquals(2, tutorial.getSubTasks().get(3).getSubTasks().size());
        for (ChecklistTemplateConfiguration task : tutorial.getSubTasks())
        {
            String name = StringUtils.getResource(task.getName(), context);
            // A result equal to the key counts as unresolved, as does an empty one; the key itself
            // is the failure message.
            assertFalse(task.getName(), StringUtils.isEmpty(name) || name.equals(task.getName()));
        }
    }
}
