/*
 * Stand-in for the open-source licences screen (com.mikepenz.aboutlibraries); its served versions
 * need support libraries that no reachable registry has. Lists each library that the app declares
 * in its string resources as library_<id>_libraryName (with _author, _libraryVersion and
 * _licenseId), under the app's description.
 */
package com.mikepenz.aboutlibraries.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class LibsActivity extends Activity {
    private static final String PREFIX = "library_";
    private static final String NAME_SUFFIX = "_libraryName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra("ABOUT_LIBRARIES_THEME", 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        String title = intent.getStringExtra("ABOUT_LIBRARIES_TITLE");
        if (title != null) {
            setTitle(title);
        }

        // Each entry is plain text in a scrolling column; the AboutLibraries screen shows cards
        // with links and licence details.
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);

        String description = intent.getStringExtra("ABOUT_LIBRARIES_APP_ABOUT_DESCRIPTION");
        if (description != null) {
            addText(list, description, 16);
        }
        boolean showVersion = intent.getBooleanExtra("ABOUT_LIBRARIES_VERSION", false);
        boolean showLicense = intent.getBooleanExtra("ABOUT_LIBRARIES_LICENSE", false);
        String[] fields = intent.getStringArrayExtra("ABOUT_LIBRARIES_FIELDS");
        for (String field : fields == null ? new String[0] : fields) {
            if (!field.startsWith(PREFIX) || !field.endsWith(NAME_SUFFIX)) {
                continue;
            }
            String id = field.substring(0, field.length() - NAME_SUFFIX.length());
            StringBuilder entry = new StringBuilder(string(field));
            if (showVersion) {
                entry.append(' ').append(string(id + "_libraryVersion"));
            }
            entry.append('\n').append(string(id + "_author"));
            if (showLicense) {
                entry.append('\n').append(string(id + "_licenseId"));
            }
            addText(list, entry.toString(), 14);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }

    private String string(String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        return id == 0 ? "" : getString(id);
    }

    private void addText(LinearLayout list, String text, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setPadding(0, 0, 0, (int) (12 * getResources().getDisplayMetrics().density));
        list.addView(view);
    }
}
