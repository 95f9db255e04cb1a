/*
 * Plain holder of public fields describing one app (package, name, icon and click URLs, and three
 * flags), with no behavior.
 */
package com.veldenex.ludo.utils;

public class Apps {
    public String pkg;
    public String app_name;
    public String icon_url;
    public boolean is_new;
    public boolean is_forMoreApps;
    public boolean is_forExitScreen;
    public String click_url;
}
