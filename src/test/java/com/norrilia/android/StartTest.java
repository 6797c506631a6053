/*
 * Boots the app once, end to end, against a local ChecklistServer that is started before the test
 * and stopped after it. Each screen is built through Robolectric from its intent. Screens that
 * finish while starting another are followed until one stays. That screen's decor view tree is
 * then walked to print its on-screen text, and drawn into a PNG.
 */
package com.norrilia.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.server.ChecklistServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the replacement server on the port the bundled configuration names, then the app as
 * Android starts it (the manifest's application class, then the launcher activity from its launcher
 * intent). Prints the visible text of the screen reached and writes a screenshot of it.
 * Run: mvn -B test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
    private ChecklistServer server;

    @Before
    public void startServer() throws Exception
    {
        // The API prefix is a URL, and Uri.getPort returns its explicit port, or -1 when it names
        // none, so the server listens where the app sends its requests.
        String apiPrefix = AppConfigManager.getAppConfig(RuntimeEnvironment.getApplication()).getSettings().get(AppConfig.API_PREFIX);
        server = new ChecklistServer(Uri.parse(apiPrefix).getPort()).start();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    @Test
    public void start() throws Exception
    {
        // getLaunchIntentForPackage returns null when no activity in the manifest handles the MAIN
        // action in the LAUNCHER category.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("the manifest names no launcher activity", launcher);
        Activity activity = launch(launcher);
        // A screen that finishes at once hands on to the one it started, as Home does for the tour.
        Intent next;
        // getNextStartedActivity hands back each started intent only once, so the loop moves one
        // screen per pass. It ends at a screen that stays, or at one that finished without
        // starting another.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null)
        {
            activity = launch(next);
        }
        assertFalse(activity.isFinishing());

        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        visibleText(root, text);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + "\n" + text);

        // The bitmap takes the decor view's laid-out size, and with native graphics mode draw
        // paints real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException
    {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void visibleText(View view, StringBuilder text)
    {
        // A view that is not VISIBLE is skipped along with its whole subtree, as none of its
        // children can show.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // getGlobalVisibleRect is false for a text view clipped out of the window, such as a row
        // scrolled away, so only on-screen text is printed.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect()))
        {
            CharSequence shown = ((TextView) view).getText();
            // An empty field prints its hint in brackets, the way the user sees it.
            if (shown.length() == 0 && view instanceof EditText)
            {
                shown = "[" + ((EditText) view).getHint() + "]";
            }
            if (shown != null && shown.length() > 0)
            {
                text.append("  ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup)
        {
            // Children are visited depth first in index order, so the output follows the order of
            // the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                visibleText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
