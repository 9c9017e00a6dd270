/*
 * Applies localized texts and a typeface to Android view trees from a JSON config laid out as
 * language, then page id, then view id. map holds that config and language selects its top-level
 * entry; the loaders fill map, and the one-language loaders also switch language. specify holds
 * per-page overrides: putAddv stores an array of page ids for the children of a ViewGroup in
 * order, and putUls stores one page id for every child of a list view. adapt starts from the
 * activity's content view, and setText walks the tree, setting text, hints or tab titles from the
 * current page's entries and switching page ids where specify says so. Failed lookups are
 * swallowed for each view, so a missing entry leaves that view's text as it was.
 */
package com;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class i18n {

    public static ArrayList<String> words=new ArrayList<>();

    /**
     * Selects the top-level entry of map that every lookup reads; setLanguage and the one-language
     * loaders change it.
     */
    public static String language="zh";

    public static JSONObject map=new JSONObject();
    /**
     * Layout is page id → key → either an array of page ids (putAddv) or a single page id
     * (putUls), where a key is a view id or a viewKey.
     */
    static JSONObject specify=new JSONObject();//page:{views}

    /**
     * Null until one of the setters runs; clearTypeface sets the platform default instead.
     */
    public static Typeface typeface;


    /**
     * @param path 设置字体文件路径
     */
    public static void setTypefacePath(String path) {
        i18n.typeface = Typeface.createFromFile(path);
    }


    /**
     * @param path 设置Assets目录里的字体文件路径
     */
    public static void setTypefaceAssets(Context ctx,String path) {
        i18n.typeface = Typeface.createFromAsset(ctx.getAssets(), path);
    }


    /**
     * 清除设置的字体
     */
    public static void clearTypeface() {
        i18n.typeface = Typeface.DEFAULT;
    }


    /**
     * 导入i18n的配置文件的字符串形式
     * @param config 配置文件的字符串形式
     */
    public static void loadConfigStr(String config) throws Exception {
        // Replaces the whole config, including languages loaded earlier with the one-language
        // loaders.
        map=new JSONObject(config);
    }


    /**
     * 导入i18n的配置文件的路径
     * @param path  导入i18n的配置文件的路径
     */
    public static void loadConfigPath(String path) throws Exception {
        map=new JSONObject(read(path));
    }


    /**
     * 默认情况下，在loadOneLanguageStr执行后，它会立刻切换到所加载的语言，即setLanguage
     * @param lang 语言，如 zh en
     * @param content 配置文件的字符串形式
     * @throws Exception JSON解析错误
     */
    public static void loadOneLanguageStr(String lang,String content) throws Exception {
        JSONObject data=new JSONObject(content);
        // An existing entry for the same language is replaced, not merged.
        map.put(lang, data);
        setLanguage(lang);
    }


    /**
     * 默认情况下，在loadOneLanguagePath执行后，它会立刻切换到所加载的语言，即setLanguage
     * @param lang 语言，如 zh en
     * @param path 配置文件的路径
     * @throws Exception JSON解析错误
     */
    public static void loadOneLanguagePath(String lang,String path) throws Exception {
        JSONObject data=new JSONObject(read(path));
        map.put(lang, data);
        setLanguage(lang);
    }


    /**
     * 默认情况下，i18n会给Activity中的所有View一个配置内容
     * 但可能页面中有些部分应该使用不同的配置
     * @param page_id 页面id
     * @param view Java中层级的树状结构相关的控件，如LinearLayout等继承了ViewGroup的View，以其类名加哈希作为key
     * @param map 用|分隔的页面id列表，从0开始依次对应ViewGroup的子控件；以.iyu结尾的会去掉该后缀
     * @throws JSONException
     */
    public static void putAddv(String page_id, View view, String map) throws JSONException {
        putAddv(page_id,viewKey(view),map);
    }

    /**
     * 默认情况下，i18n会给Activity中的所有View一个配置内容
     * 但可能页面中有些部分应该使用不同的配置
     * @param page_id 页面id
     * @param view_id_if_Array ViewGroup的view_id，或View的类名加哈希，如getClass().getName()+"@"+hashCode()
     * @param map 用|分隔的页面id列表，从0开始依次对应ViewGroup的子控件；以.iyu结尾的会去掉该后缀
     * @throws JSONException
     */
    public static void putAddv(String page_id,String view_id_if_Array,String map) throws JSONException {
        if(!specify.has(page_id))specify.put(page_id, new JSONObject());
        JSONObject a = specify.getJSONObject(page_id);
        //如果映射到了词汇上，就不需要后缀
        String[] split = map.split("\\|");
        JSONArray array=new JSONArray();
        for (int i = 0; i < split.length; i++) {
            String s=split[i];
            if(s.endsWith(".iyu"))s=s.substring(0, s.length()-4);
            array.put(s);
        }
        a.put(view_id_if_Array, array);
    }

    /**
     * 默认情况下，i18n会给Activity中的所有View一个配置内容
     * 但可能页面中有些部分应该使用不同的配置
     * @param page_id 页面id
     * @param view 以其类名加哈希作为key的控件
     * @param map 应用到该控件所有子控件的页面id
     * @throws JSONException
     */
    public static void putUls(String page_id, View view, String map) throws JSONException {
        putUls(page_id,viewKey(view),map);
    }
    /**
     * 默认情况下，i18n会给Activity中的所有View一个配置内容
     * 但可能页面中有些部分应该使用不同的配置
     * @param page_id 页面id
     * @param  view_id_if_Array 列表控件的view_id
     * @param map 应用到该控件所有子控件的页面id
     * @throws JSONException
     */
    public static void putUls(String page_id,String view_id_if_Array,String map) throws JSONException {
        if(!specify.has(page_id))specify.put(page_id, new JSONObject());
        JSONObject a = specify.getJSONObject(page_id);
        // Stored as a plain string; setText uses it only for RecyclerView or ListView children,
        // and the ViewGroup branch there accepts only arrays.
        a.put(view_id_if_Array, map);
    }


    /**
     * The specify key that names a view instance rather than its id: class name plus "@" plus
     * hashCode.
     */
    static String viewKey(View view) {
        // Built from the instance's hashCode, so the entry follows that view object rather than
        // its id.
        return view.getClass().getName()+"@"+view.hashCode();
    }


    /**
     * 获取当前的特殊映射表（JSON字符串形式）
     */
    public static String getSpecify() throws JSONException {
        return specify.toString(4);
    }


    public static String getLanguage() {
        return language;
    }


    /**
     * @return 当前全部配置的JSON字符串形式
     */
    public static String getConfig() throws Exception {
        return map.toString(4);
    }


    /**
     * @param page_id 页面id
     * @param view_id_or_key view_id或key
     */
    public static String get(String page_id,String view_id_or_key) throws Exception {
        // Throws JSONException when the language, page or key is absent; setText relies on that to
        // skip views without entries.
        return map.getJSONObject(language).getJSONObject(page_id).getString(view_id_or_key);
    }


    /**
     * @param page_id 页面id
     * @param view_id view_id
     */
    public static JSONArray getArray(String page_id,String view_id) throws Exception {
        return map.getJSONObject(language).getJSONObject(page_id).getJSONArray(view_id);
    }


    /**
     * @param page_id 页面id
     * @param view_id view_id
     */
    public static JSONObject getObj(String page_id,String view_id) throws Exception {
        return map.getJSONObject(language).getJSONObject(page_id).getJSONObject(view_id);
    }


    /**
     * 在当前语言配置的default对象中写入一个键值，default不存在时先创建
     * @param key 键
     * @param v 配置的值
     */
    public static void addDefault(String key,String v) throws JSONException {
        JSONObject lang = map.getJSONObject(language);
        // Throws if the current language has no entry in map; the default object is created only
        // inside an existing language.
        if(!lang.has("default"))lang.put("default", new JSONObject());
        lang.getJSONObject("default").put(key, v);
    }

    /**
     * 读取当前语言配置中default对象里key对应的值
     * @param key 键
     */
    public static String getDefault(String key) throws Exception {
        return map.getJSONObject(language).getJSONObject("default").getString(key);
    }

    /**
     * @param lang 语言，如 zh en
     */
    public static void setLanguage(String lang) {
        i18n.language = lang;
    }


    /**
     * @param activity 自动化，且默认对于Activity中的所有View一个配置内容
     */
    public static void adapt(String page_id,Activity activity) throws Exception {
        try {
            // The content view is the root of the activity's own layout, so setText reaches every
            // view placed in it.
            View content = activity.findViewById(android.R.id.content);
            adapt(page_id,content,activity);
        }catch (Exception e){
            // Errors are shown as a toast rather than thrown, so callers of this overload do not
            // see them.
            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * @param activity 可用于只适用于Dialog或Fragment的配置，有需要可以手动调用
     * @param view Java中层级的树状结构相关的控件，如LinearLayout等继承了ViewGroup的View，也可以是一个独立的View
     */
    public static void adapt(String page_id, View view, Activity activity) throws Exception {
        //dialog adapt
        setText(page_id, view);
    }


    /**
     * 按view_id递归地为View及其子控件设置文字和字体
     */
    public static void setText(String page_id, View view) throws Exception {
        // Only the last four decimal digits of the id are used: an id of 2131230850 gives "850",
        // and a view without an id (-1) gives "-1".
        String view_id=view.getId()%10000+"";
        if (view.getClass().getName().contains("TabLayout")) {
            try {
                //TabLayout不一定在依赖中，通过反射调用
                JSONArray array = getArray(page_id, view_id);
                for(int i=0;i<array.length();i++){
                    // Titles are assigned by position, title i to tab i, through reflection. A
                    // lookup failure or a missing tab stops the loop, keeping the titles already
                    // set.
                    Object o = view.getClass().getMethod("getTabAt",int.class).invoke(view,i);
                    o.getClass().getMethod("setText",CharSequence.class).invoke(o,array.getString(i));
                }
            }catch (Exception e){}
            // Tab fonts are changed even when no titles were found, and the tab's children are not
            // walked further.
            changeTabsFont((ViewGroup) view);
            return;
        } else if (view instanceof EditText) {
            // Checked before TextView because EditText is a TextView. Its entry is an object whose
            // optional text and hint fields are applied separately.
            EditText edit=(EditText) view;
            edit.setTypeface(typeface);
            try {
                JSONObject obj = getObj(page_id, view_id);
                if(obj.has("text"))edit.setText(obj.getString("text"));
                if(obj.has("hint"))edit.setHint(obj.getString("hint"));
            } catch (Exception e) {}
            return;
        } else if (view.getClass().getName().contains("TextInputLayout")) {
            // The entry is looked up by the inner EditText's id, and the hint is set on the layout
            // rather than on the field.
            EditText edit=(EditText) view.getClass().getMethod("getEditText").invoke(view);
            String reid=edit.getId()%10000+"";
            edit.setTypeface(typeface);
            try {
                JSONObject obj = getObj(page_id, reid);
                if(obj.has("text"))edit.setText(obj.getString("text"));
                if(obj.has("hint")) {
                    view.getClass().getMethod("setHint", CharSequence.class).invoke(view,obj.getString("hint"));
                }
            } catch (Exception e) {}
            return;
        } else if (view instanceof TextView) {
            TextView t=(TextView)view;
            t.setTypeface(typeface);
            try {
                // Text is replaced only when the page has the key, so views without entries keep
                // their current text.
                if(map.getJSONObject(language).getJSONObject(page_id).has(view_id))
                    t.setText(get(page_id, view_id));
            } catch (Exception e) {}
        }

        // A list view whose page has no matching entry in specify is left as it is: the general
        // ViewGroup branch below is not reached for it, and its children are not walked.
        if(view.getClass().getName().contains("RecyclerView")||view.getClass().getName().contains("ListView")){
            ViewGroup d=(ViewGroup)view;
            if(specify.has(page_id)) {
                JSONObject a = specify.getJSONObject(page_id);
                //匹配view_id，或putUls以类名加哈希存的key
                String k = a.has(view_id) ? view_id : viewKey(view);
                if (a.has(k)) {
                    String s = a.getString(k);
                    for (int j = 0; j < d.getChildCount(); j++) {
                        setText(s, d.getChildAt(j));
                    }
                    return;//列表控件只按指定的页面id设置子控件
                }
            }
        }else if (view instanceof ViewGroup) {
            // A view id match is tried before the viewKey, and only array entries apply. Child j
            // then uses page id j, and no further children are visited.
            if (specify.has(page_id)) {
                String s=viewKey(view);
                JSONObject a = specify.getJSONObject(page_id);
                JSONArray array=null;
                //匹配view_id
                if(a.has(view_id)&& a.get(view_id) instanceof JSONArray)
                    array=a.getJSONArray(view_id);
                else if (a.has(s)&&a.get(s) instanceof JSONArray)array=a.getJSONArray(s);
                if(array!=null) {
                    ViewGroup group=(ViewGroup) view;
                    for (int j = 0; j < array.length(); j++) {
                        s = array.getString(j);
                        setText(s, group.getChildAt(j));
                    }
                    return;
                }
            }

            // Without an override, every child is walked with the same page id.
            ViewGroup group=(ViewGroup) view;
            for (int j = 0; j < group.getChildCount(); j++) {
                setText(page_id, group.getChildAt(j));
            }
        }

    }

    /**
     * 直接修改页签小部件的字体
     * root的第一个子元素是页签容器
     */
    public static void changeTabsFont(ViewGroup vg) {
        // Assumes the TabLayout's first child is the tab strip and that every child of the strip
        // is a ViewGroup; a different structure makes these casts throw.
        ViewGroup tabs = (ViewGroup) vg.getChildAt(0);
        for (int j = 0, tabsCount = tabs.getChildCount(); j < tabsCount; j++) {
            ViewGroup tabViewChildren = (ViewGroup) tabs.getChildAt(j);
            for (int i = 0, tabViewChildCount = tabViewChildren.getChildCount(); i < tabViewChildCount; i++) {
                View tabViewChild = tabViewChildren.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(i18n.typeface);
                }
            }
        }
    }


    /**
     * Returns the whole file as a string, or null when opening, reading or closing fails.
     */
    public static String read(String path){
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            StringBuilder stringBuilder = new StringBuilder();
            char[] buffer = new char[1024];
            int count = -1;
            while ((count = reader.read(buffer)) != -1) {
                stringBuilder.append(buffer, 0, count);
            }
            reader.close();
            return stringBuilder.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
