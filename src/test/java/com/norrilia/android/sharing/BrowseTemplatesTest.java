/*
 * Checks both ways into the template browser. From the add-checklist dialog, only the started
 * activity is checked. From the dashboard's templates row, the whole path runs: search, pick the
 * suggestion, drill into a subtask, and customize into a new checklist opened in Main. A
 * suggestion adapter check follows, then a re-sign-in confirms the copy reached the server.
 */
package com.norrilia.android.sharing;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norrilia.android.activities.BrowseTemplates;
import com.norrilia.android.activities.Main;
import com.norrilia.android.activities.Template;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Task;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTemplatesTest extends SharingTestBase
{
    @Test
    public void browseSearchOpenAndCustomize() throws Exception
    {
        signIn(ANN);
        // from the add-checklist dialog
        Main main = launch(Main.class, dashboard());
        main.findViewById(R.id.nav_container).findViewById(R.id.menu_add).performClick();
        // The neutral button of the add-checklist dialog should start BrowseTemplates; nothing is
        // launched here, only the started intent is read.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(BrowseTemplates.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // from the dashboard's templates row: search, open, drill down, customize
        main.findViewById(R.id.menu_templates).performClick();
        final BrowseTemplates browse = (BrowseTemplates) next(main);
        AutoCompleteTextView search = browse.findViewById(R.id.search_box);
        search.setText("moving");
        // Search results arrive asynchronously, so this waits until exactly one template matches
        // "moving".
        waitFor("the search result", () -> browse.templates.size() == 1);
        assertEquals("Moving house", browse.templates.get(0).getName());
        // Selecting the first suggestion and completing it opens the Template screen for it.
        search.setListSelection(0);
        search.performCompletion();
        Template template = (Template) next(browse);
        row((ListView) template.findViewById(R.id.list), "Change address").performClick();
        Template subtasks = (Template) next(template);
        // The row is only waited for, not clicked, to prove the drilled-down screen lists that
        // subtask.
        row((ListView) subtasks.findViewById(R.id.list), "Post office");
        shadowOf(subtasks).clickMenuItem(R.id.menu_ok);
        Main opened = (Main) next(subtasks);
        row((RecyclerView) opened.findViewById(R.id.content_container).findViewById(R.id.listView), "Book a moving van");

        // a suggestion row reused for a template with a picture shows the picture
        Task pictured = new Task();
        pictured.setPicture("res:/" + R.drawable.add);
        browse.templates = Arrays.asList(new Task(), pictured);
        ListAdapter suggestions = search.getAdapter();
        View reused = suggestions.getView(0, null, template.findViewById(R.id.list));
        assertEquals(View.VISIBLE, suggestions.getView(1, reused, template.findViewById(R.id.list)).findViewById(R.id.image).getVisibility());

        // it is Ann's on the server too
        signIn(ANN);
        assertTrue(checklists().contains("Moving house"));
    }
}
