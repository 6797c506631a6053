/*
 * Lets the user pick the app language from radio buttons, one built for each entry of the
 * languages map. The button whose key matches the user's current language code starts checked.
 * Picking a language stores its code through User.setLang. It queues a contact.language update
 * with SyncManager only when the code changed, then goes to Settings. Back and the toolbar arrow
 * also start Settings and close this screen.
 */
package com.norrilia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.user.UpdateField;
import com.norrilia.android.api.sync.SyncManager;
import com.norrilia.android.base.R;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.Language;
import com.norrilia.android.customTabs.OpenBrowser;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;

import java.util.Map;

public class SelectLanguage extends BaseActivity{
	SelectLanguage context;
	public Map<String, Language> languages;
	
	RadioGroup radioGroup;
	Toolbar toolbar;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        context = this;
        
        AppConfig config = AppConfigManager.getAppConfig(this);
        // The languages map is filled from User.getLanguages only when an app config is found.
        if (config != null){
        	languages = User.getLanguages();
        }
        // The current code is compared with each map key below to pre-check its button.
        String selectedLanguageCode = User.getUserLanguage(context);
        
        //init toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setNavigationIcon(toolbar);
		setSupportActionBar(toolbar); 
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		getSupportActionBar().setTitle(R.string.page_language_title);
        
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

		
		for (String key : languages.keySet()){
			final Language language = languages.get(key);

			// Inflated with no parent and added to the group below, so each row joins the group's
			// single selection.
			RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.row_language, null);
			radioButton.setText(language.getDisplay());
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each listener holds its own final language from this pass of the loop.
					languageSelected(language);						
				}
			});
			
			radioGroup.addView(radioButton);
			if (StringUtils.equals(selectedLanguageCode, key)){
				radioButton.setChecked(true);
			}
		}
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        tintMenu(menu, R.attr.colorIcons, R.attr.colorAccent);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_help){
        	ChecklistLogger.event(context, "help", "select-language", null, null);
        	String url = "https://support.example/knowledgebase/articles/278458";
        	String title = getResources().getString(R.string.page_faq_title);
        	OpenBrowser.navigateTo(context, url, title);
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
        goBack();
	}
    
    private void goBack(){
    	// Back starts Settings instead of only finishing, matching the path taken after a pick.
    	Intent i = new Intent(context, Settings.class);
		startActivity(i);
		finish();
		transitionBack();
    }
    
    public void languageSelected(Language lan){
    	String oldLang = User.getUserLanguage(context);
    	
    	// setLang returns the code now stored. Comparing it with the old one means picking the
    	// current language again queues no sync.
    	String newLang = User.setLang(context, lan.getCode());
    	if (!StringUtils.equals(oldLang, newLang)){    		
	   		// The change is queued as an update of the contact.language field for SyncManager to
	   		// send.
	   		Command command = new UpdateField("contact.language", newLang);
	   		SyncManager syncManager = new SyncManager(context);
	   		syncManager.add(command);
	    }
    	
    	goToSettingsScreen();
    }
    
    public void goToSettingsScreen(){
    	Intent i = new Intent(context, Settings.class);
		startActivity(i);
		finish();
		transitionBack();  
    }
}
