/*
 * Adds the welcome templates through TemplateController in the background while a horizontal
 * progress dialog shows on the Home screen. Afterwards it clears the app's welcome task and calls
 * Home.nextStep. With no Home, no dialog shows and no next step runs; setNext can attach a Home
 * later, and the next progress update then builds the dialog. TemplateController reports steps
 * through updateProgress, which publishProgress carries to the UI thread.
 */
package com.norrilia.android.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.norrilia.android.activities.Home;
import com.norrilia.android.app.ChecklistApp;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TemplateController;

public class WelcomeTask extends ChecklistAsyncTask<Void, Integer, Void> {

    Context context;
    Home next;
    ProgressDialog pd;
    /**
     * Total number of steps for the bar; it stays 0 until setMax is called.
     */
    int max;


    public WelcomeTask(Context context, Home next) {
        this.context = context;
        this.next = next;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(next!=null) {
            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                    pd = null;
                }
            } catch (Exception e) {
                //not needed
            }
            createDialog();
        }
    }

    private void createDialog(){
        pd = new ProgressDialog(next, R.style.ChecklistDialogStyle);

        pd.setTitle("");
        pd.setMessage(context.getResources().getString(R.string.common_loading_initial));
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Without a positive max the bar uses 6 steps, so max 0 gives a range of 0 to 6.
        if(max > 0){
            pd.setMax(max);
        } else {
            pd.setMax(6);
        }
        pd.setProgress(0);
        pd.show();

    }

    @Override
    protected Void doInBackground(Void... param) {
        TemplateController templateController = new TemplateController(context);
        templateController.setProgress(this);
        templateController.addWelcomeTemplates();
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if(next!=null) {
            // Creates the dialog here when a Home was attached by setNext after the task started.
            if (pd == null) {
                createDialog();
            }
            pd.setMax(max);
            pd.setProgress(values[0]);
        }
    }

    /**
     * TemplateController gets this task through setProgress and calls this from the background
     * thread.
     */
    public void updateProgress(Integer value){
        publishProgress(value);
    }

    @Override
    protected void onPostExecute(Void x) {
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        } catch(Exception e){
            //not needed
        }
        // The app's welcome task is cleared even when no Home is attached.
        ChecklistApp.clearWelcomeTask();
        if(next!=null) {
            next.nextStep();
        }
    }

    public void setNext(Home next) {
        this.next = next;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

}
