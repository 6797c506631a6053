/*
 * Checks that a browsable template link resolves to DeepLink and that customizing it produces a
 * checklist both with and without an account. The first copy is made on the device with no one
 * signed in and reaches Ann's account at her sign-in. The second, made while Ann is signed in, is
 * made by the server, so a full sync then shows two copies.
 */
package com.norrilia.android.sharing;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.norrilia.android.activities.DeepLink;
import com.norrilia.android.activities.Main;
import com.norrilia.android.base.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DeepLinkTest extends SharingTestBase
{
    @Test
    public void templateLinkWithoutAndWithAccount() throws Exception
    {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8642/t/moving-house"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest routes this browsable
        // link to DeepLink.
        assertEquals(DeepLink.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        link.setClassName(app, DeepLink.class.getName());

        // without an account the copy is made on the device, and a later sign-in sends it to the account
        customize(link);
        // No one has signed in on the device at this point, because the setup only creates the
        // accounts.
        signIn(ANN);
        assertEquals(Arrays.asList("Moving house"), checklists());

        // with an account the server makes the copy
        customize(link);
        signIn(ANN);
        // frequency counts the copies, so a second copy that never arrived or one that was merged
        // away both fail.
        assertEquals(2, Collections.frequency(checklists(), "Moving house"));
    }

    private void customize(Intent link) throws Exception
    {
        DeepLink deepLink = launch(DeepLink.class, link);
        // Waiting for the template's subtask confirms the template has loaded before OK customizes
        // it.
        row((ListView) deepLink.findViewById(R.id.list), "Change address");
        shadowOf(deepLink).clickMenuItem(R.id.menu_ok);
        Main main = (Main) next(deepLink);
        row((RecyclerView) main.findViewById(R.id.content_container).findViewById(R.id.listView), "Book a moving van");
    }
}
