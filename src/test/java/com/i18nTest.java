/*
 * Tests i18n, which fills an activity's views from a JSON config keyed by language, then page,
 * then id. Each test builds the page by hand, using ids the config refers to. The cases cover
 * adapt on a page with a mapped sub-layout and list rows, a language switch, a page the config
 * lacks, and reading values back from a file.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class i18nTest {

    /**
     * The "zh" entry has page "main" (1001 as plain text, 1002 with text and hint) plus pages
     * "part" and "row". The "en" entry has only main 1001.
     */
    private static final String CONFIG = "{\"zh\":{"
            + "\"main\":{\"1001\":\"标题\",\"1002\":{\"text\":\"内容\",\"hint\":\"提示\"}},"
            + "\"part\":{\"1011\":\"部分\"},"
            + "\"row\":{\"8308\":\"行\"}},"
            + "\"en\":{\"main\":{\"1001\":\"Title\"}}}";

    private Activity activity;
    private TextView title, partTitle;
    private EditText edit;
    private LinearLayout part;
    private ListView list;

    @Before
    public void buildPage() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(activity);
        // The id is 21001 and 31002 below, but the tests expect keys "1001" and "1002" to fill
        // these views. The EditText gets both text and hint.
        title.setId(21001);
        edit = new EditText(activity);
        edit.setId(31002);
        part = new LinearLayout(activity);
        partTitle = new TextView(activity);
        // This view sits inside part and is filled from the "part" page through putAddv.
        partTitle.setId(1011);
        part.addView(partTitle);
        list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        root.addView(title);
        root.addView(edit);
        root.addView(part);
        // A fixed 400 × 400 size lets the ListView lay out and create its two row views.
        root.addView(list, new LinearLayout.LayoutParams(400, 400));
        activity.setContentView(root);
        // Runs the pending layout, so the list's children exist before adapt walks the views.
        shadowOf(Looper.getMainLooper()).idle();
        // i18n's state is static, so it is reset before each test to keep one test's mappings and
        // language out of the next.
        i18n.specify = new JSONObject();
        i18n.setLanguage("zh");
    }

    @Test
    public void adaptSetsThePageAndTheMappedParts() throws Exception {
        i18n.loadConfigStr(CONFIG);
        i18n.putAddv("main", part, "part.iyu");
        i18n.putUls("main", list, "row");
        i18n.adapt("main", activity);
        assertEquals("标题", title.getText().toString());
        assertEquals("内容", edit.getText().toString());
        assertEquals("提示", edit.getHint().toString());
        assertEquals("部分", partTitle.getText().toString());
        assertEquals(2, list.getChildCount());
        // Each list row is filled from the "row" page given to putUls.
        assertEquals("行", ((TextView) list.getChildAt(1)).getText().toString());

        i18n.loadOneLanguageStr("en", "{\"main\":{\"1001\":\"Title\"}}");
        // Loading one language also makes it the current language.
        assertEquals("en", i18n.getLanguage());
        i18n.adapt("main", activity);
        assertEquals("Title", title.getText().toString());
    }

    @Test
    public void aPageThatTheConfigLacksLeavesTheViews() throws Exception {
        i18n.loadConfigStr(CONFIG);
        title.setText("as it was");
        i18n.adapt("missing", activity);
        // An unknown page leaves the views as they were and throws nothing.
        assertEquals("as it was", title.getText().toString());
    }

    @Test
    public void valuesReadBackFromAFile() throws Exception {
        File file = File.createTempFile("i18n", ".json");
        Files.write(file.toPath(), CONFIG.getBytes("UTF-8"));
        i18n.loadConfigPath(file.getPath());
        assertEquals("部分", i18n.get("part", "1011"));
        // getObj gives the object form of an entry, with its text and hint fields.
        assertEquals("提示", i18n.getObj("main", "1002").getString("hint"));

        i18n.addDefault("greeting", "你好");
        // A default added by addDefault reads back through getDefault.
        assertEquals("你好", i18n.getDefault("greeting"));
    }
}
