/*
 * Scene2d group that shows a scrollable strip of app icons, horizontal or vertical, over a
 * translucent black backdrop. While iconsBuilt is false, draw calls refresh every frame. refresh
 * starts fetchApps, which downloads an app list from a server at most once a day and keeps it in
 * the "tt" preferences. loadFromCache parses that list, builds the first row and downloads each
 * icon into local downloadedIcons/ one at a time through loadIconAt. When that chain ends, refresh
 * rebuilds the row from the cached icon files plus a trailing "more" icon, while an empty list, a
 * third failed fetch or a null packageName shows a fixed set of bundled icons instead.
 */
package unnamed;

import com.veldenex.ludo.utils.Apps;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net.HttpRequest;
import com.badlogic.gdx.Net.HttpResponse;
import com.badlogic.gdx.Net.HttpResponseListener;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Json;

public class MoreAppsBar extends Group{


    /**
     * Parsed app list. loadIconAt removes entries from this same list when their icon could not be
     * saved, so those entries drop out before buildAppIcons reads it.
     */
    public ArrayList<Apps> apps;
    /**
     * Bundled icon names, paired by index with iconTargets, so both arrays must keep the same
     * length. The "more" target is the marker that the click listeners test for.
     */
    public String[] iconNames;
    public String[] iconTargets;
    public String packageName;

    public boolean vertical;
    public boolean hasApps;
    /**
     * Set once a parsed list has been turned into a row, or after the third failed fetch. With
     * hasApps and loadQueued both false, it lets refresh build the final row.
     */
    public boolean dataLoaded;
    public boolean fetching;
    public boolean iconsBuilt;
    public boolean forExitScreen;

    /**
     * Counts failed fetch or parse attempts. The third one stops further fetching.
     */
    public int fetchAttempts;
    /**
     * Makes refresh call buildAppIcons at most once.
     */
    public boolean loadQueued;

    public ScrollPane container;
    public Table table;
    public GameContext host;

    /**
     * Stores the raw list under "DATA" and the day it was fetched under "UPDATE_DATE".
     */
    public final Preferences prefs;

    public MoreAppsBar(GameContext callback, String packageName){
        this(callback, packageName, false, false);
    }

    /**
     * The bar is 720 by 150 when horizontal and 150 by 720 when vertical. With no packageName
     * there is nothing to query, so the bundled icons are built at once. That sets iconsBuilt,
     * which stops draw from ever starting a fetch.
     */
    public MoreAppsBar(GameContext callback, String packageName, boolean vertical, boolean forExitScreen) {

        iconNames = new String[]{"rummy","teenpatti","blackjack","solitaire","more-apps"};
        iconTargets = new String[]{"http://apps.example/rummy","http://apps.example/teenpatti","http://apps.example/blackjack",
									"http://apps.example/solitaire","more"};

        this.host = callback;
        this.packageName = packageName;
        this.forExitScreen = forExitScreen;

        prefs = Gdx.app.getPreferences("tt");
        this.vertical = vertical;

        setSize(!vertical? 720: 150,
                !vertical? 150: 720);

        if(this.packageName == null)
            buildDefaultIcons();
    }

    /**
     * The backdrop is drawn before the children so the icons sit on top of it, and only once the
     * row has icons.
     */
    @Override
    public void draw(Batch batch, float parentAlpha) {
        if(hasIconRow()){
            drawClipped(batch, parentAlpha,
                    host.shapes, host.camera,
                    getX(), getY(), getWidth(), getHeight());
        }
        super.draw(batch, parentAlpha);

        // refresh is synchronized and gated by flags, so calling it every frame does not restart a
        // fetch that is in flight or rebuild a row already queued.
        if(!iconsBuilt)
            refresh();
    }

    /**
     * Creates the table and scroll pane that buildAppIcons later clears and refills, so this must
     * run before buildAppIcons whenever apps is non-empty. The pane is 30 px shorter than the bar,
     * and the ad image placed by addAdBanner starts at the pane's top edge.
     */
    public final void buildIconRow(ArrayList<Apps> iconUrlList) {
        table = new Table();


        container = new ScrollPane(table);
        container.setSize(getWidth(), getHeight()-30);

        table.setSize(getWidth(), getHeight()-30);
        addActor(container);

        // The listener sits on the table, so event.getTarget() is the icon image that was hit. Its
        // user object holds either the "more" marker or the URL to open, and its name feeds the
        // logged event: the name "rummy" logs RUMMY_CLICKED.
        table.addListener(new ClickListener(){
            public void clicked(InputEvent event, float x, float y) {
                event.handle();

                Sounds.playClick();
                Actor iconButton = event.getTarget();
                if("more".equals(iconButton.getUserObject())){
                    host.openMoreApps();
                    host.logEvent("MORE_APPS_CLICKED", true);
                }
                else if(iconButton.getName() != null){
                    host.logEvent(iconButton.getName().toUpperCase()+"_CLICKED", true);
                    Gdx.net.openURI(iconButton.getUserObject().toString());
                }
            }
        });

        // A non-empty list starts the download chain. hasApps stays true until the chain ends,
        // which keeps refresh from building the final row early.
        if(iconUrlList.size() > 0){
            hasApps = true;
            loadIconAt(table, iconUrlList, 0);
        }
        else{
            // With an empty list, only the bundled "more" icon is shown and hasApps stays false.
            try {
                Texture root =  new Texture(Gdx.files.internal("icons/more-apps.png"));
                root.setFilter(TextureFilter.Linear, TextureFilter.Linear);

                Actor icon =  new Image(root);
                icon.setName("more-apps");
                icon.setUserObject("more");

                Cell cell = table.add(icon);
                cell.width(85);
                cell.height(85);
                cell.pad(15);
                setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Downloads run one at a time in list order, and entries are removed from the passed list
     * itself. An uncached icon removes the entry at index and retries the same index, which now holds
     * the next entry. When the chain runs out, hasApps is set false, letting refresh build the
     * row.
     */
    public final void loadIconAt(final Table root, final ArrayList<Apps> icons, final int index){
        // When the icon is already cached, downloadIcon answers synchronously, so a fully cached
        // list finishes the whole chain inside this call.
        downloadIcon(icons.get(index).icon_url, new IconCallback() {
            @Override
            public void onResult(Sprite icon){
                // The callback's sprite is ignored, and success is judged by whether the file now
                // exists. With three entries where the second fails, index 1 is removed, the old
                // third entry moves to index 1 and loads next, and the chain ends with two
                // entries.
                if(icons.get(index).icon_url == null || !isIconCached(icons.get(index).icon_url)){
                    icons.remove(index);
                    if(icons.size() > index)
                        loadIconAt(root, icons, index);
                    else
                        hasApps = false;
                }
                else if(index+1 < icons.size())
                    loadIconAt(root, icons, index+1);
                else
                    hasApps = false;
            }
        });
    }

    /**
     * Completion is signalled through callback with a null sprite in every path. It fires at once
     * for a null or already cached URL, after saveIcon for a 200 response, and on the render
     * thread after a failure.
     */
    public final void downloadIcon(final String iconUrl, final IconCallback callback){

        if(iconUrl == null){
            if(callback != null)
                callback.onResult(null);
            return;
        }

        if(isIconCached(iconUrl)){
            if(callback != null)
                callback.onResult(null);
        }
        else {
            HttpRequest builder = new HttpRequest("GET");
            builder.setUrl(iconUrl);
            builder.setFollowRedirects(true);
            Gdx.net.sendHttpRequest(builder, new HttpResponseListener() {
                @Override
                public void handleHttpResponse(HttpResponse httpResponse) {
                    int responseCode = httpResponse.getStatus().getStatusCode();
                    if (responseCode == 200) {
                        byte[] imgBytes = httpResponse.getResult();
                        saveIcon(iconUrl, imgBytes, callback);
                    }
                    else if(responseCode >= 300 && responseCode < 400){
                        downloadIcon(httpResponse.getHeader("location"), callback);
                        System.out.println(httpResponse.getHeader("location"));
                    }
                    else
                        failed(new Exception("HTTP " + responseCode));
                }

                @Override
                public void failed(Throwable throwable) {
                    System.out.println(throwable.getMessage());
                    if(callback != null)
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(null);
                            }
                        });

                }

                @Override
                public void cancelled() {
                }
            });
        }

    }

    /**
     * The cache file name is the text after the last '/', with ".png" appended unless it is
     * already there: ".../icons/chess.png" gives "chess.png" and ".../icons/chess.jpg" gives
     * "chess.jpg.png". URLs that share the last segment share one file.
     */
    public final String iconFileName(String iconUrl){
        String fileName = iconUrl.substring(iconUrl.lastIndexOf('/')+1, iconUrl.length());
        if(!fileName.endsWith(".png"))
            fileName = fileName + ".png";
        return fileName;
    }

    public final void saveIcon(final String iconUrl,
                          final byte[] byteArr,
                          final IconCallback callback){
        // Runs on the render thread. The callback fires whether writing succeeds or throws, so a
        // waiting loadIconAt chain moves on either way. On failure the file is missing, which
        // makes loadIconAt drop the entry.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    String fileName = iconFileName(iconUrl);
                    FileHandle dir = Gdx.files.local("downloadedIcons/");
                    if (!dir.exists())
                        dir.mkdirs();

                    FileHandle file = Gdx.files.local("downloadedIcons/" + fileName);
                    // An existing file is overwritten. A new one is written only if createNewFile
                    // succeeds.
                    boolean created = file.exists() || file.file().createNewFile();
                    if (created)
                        file.writeBytes(byteArr, false);

                    if(callback != null)
                        callback.onResult(null);
                } catch (Exception e) {
                    if(callback != null)
                        callback.onResult(null);
                }
            }
        });
    }

    public final boolean isIconCached(String iconUrl){
        String fileName = iconFileName(iconUrl);
        FileHandle iconFile = Gdx.files.local("downloadedIcons/" + fileName);
        return iconFile.exists();
    }

    /**
     * The sprite batch is ended so the shape renderer can draw, then begun again, so the caller's
     * batch is still active on return. The rect uses the camera's combined matrix, and its alpha
     * is capped at 0.7: parentAlpha 1 gives 0.7, while parentAlpha 0.4 gives 0.4.
     */
    public static void drawClipped(Batch batch, float parentAlpha, ShapeRenderer setClippingWidget,
                                   Camera renderer,
                                   float x, float y, float width, float height){
        //translucent filled backdrop behind the icon row
        batch.end();
        Gdx.gl.glEnable(3042);
        Gdx.gl.glBlendFunc(770, 771);
        setClippingWidget.setProjectionMatrix(renderer.combined);

        setClippingWidget.begin(ShapeRenderer.ShapeType.Filled);
        setClippingWidget.setColor(Color.BLACK);
        setClippingWidget.getColor().a = Math.min(parentAlpha, 0.7f);
        setClippingWidget.rect(x,y,width,height);

        setClippingWidget.end();
        batch.begin();
    }

    /**
     * Works in two stages, each gated by flags. First it starts a fetch when no data is loaded or
     * being fetched. Once data is loaded and the icon chain has finished, it builds the final row
     * a single time and shows the bar only if that row has icons.
     */
    public final synchronized void refresh(){
        if(!dataLoaded && !fetching){
            try{
                fetchApps();
            }catch (Exception e){ e.printStackTrace(); }
        }

        if(dataLoaded && !hasApps && !loadQueued){
            loadQueued = true;
            buildAppIcons();
            setVisible(hasIconRow());
        }
    }

    /**
     * True only when a table exists and holds at least one child actor.
     */
    public final boolean hasIconRow() {
        return table != null && table.getChildren() != null
                && table.getChildren().size > 0;
    }

    /**
     * After a successful download fetching stays true. It is cleared only by a failed attempt
     * (a failed request or a list that loadFromCache cannot parse) below the limit.
     */
    public final void fetchApps() {
        // Set before the request so the next frame's refresh does not start a second one.
        fetching = true;
        // the list is downloaded at most once a day, otherwise the cached copy is used
        if(!prefs.contains("UPDATE_DATE") || !prefs.getString("UPDATE_DATE", "").equals(today())) {

            //for new download
            HttpRequest builder = new HttpRequest("GET");
            // The host can be overridden with a system property, and the package name is sent as
            // the pkg query parameter.
            builder.setUrl(System.getProperty("stubs.host.apps.example", "http://apps.example")+"/more_app_bar.php?pkg="+packageName);
            Gdx.net.sendHttpRequest(builder, new HttpResponseListener() {
                @Override
                public void handleHttpResponse(HttpResponse httpResponse) {
                    // The body is stored whatever the status code. A body that does not parse
                    // counts as a failed attempt in loadFromCache.
                    String downDat = httpResponse.getResultAsString();

                    //store the downloaded data
                    Preferences p = prefs;
                    p.putString("DATA", downDat);
                    p.flush();

                    //save the update date
                    p = prefs;
                    p.putString("UPDATE_DATE", today());
                    p.flush();

                    // Parsing and actor building go back to the render thread.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            loadFromCache();
                        }
                    });
                }

                @Override
                public void failed(Throwable throwable) {
                    countFetchAttempt();
                }

                @Override
                public void cancelled() {
                }
            });
        }else{
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    loadFromCache();
                }
            });
        }
    }

    /**
     * Attempts 1 and 2 clear fetching so the next refresh retries. The third sets dataLoaded while
     * apps is still null, so refresh calls buildAppIcons, which falls back to buildDefaultIcons
     * and sets iconsBuilt, ending the per-frame refresh calls.
     */
    public final void countFetchAttempt(){
        fetchAttempts += 1;
        if(fetchAttempts < 3)
            fetching = false;
        else
            dataLoaded = true;
    }
    /**
     * An empty list shows the bundled icons. dataLoaded then stays false, but iconsBuilt is set,
     * so no further fetch starts.
     */
    public final void loadFromCache(){
        try{
            Json gson = new Json();
            ArrayList<Apps> test = gson.fromJson(ArrayList.class, Apps.class, prefs.getString("DATA", ""));


            if(test.size() == 0)
                buildDefaultIcons();
            else {
                apps = test;
                buildIconRow(apps);

                // dataLoaded is set only after buildIconRow, which sets hasApps first, so refresh
                // cannot build the final row before the download chain runs.
                dataLoaded = true;
                setVisible(true);
            }
        }catch (Exception e){
            // Clearing also drops UPDATE_DATE, so the next attempt downloads a new list instead of
            // reparsing the bad one.
            prefs.clear();
            countFetchAttempt();
        }
    }

    /**
     * Builds day/month/year without zero padding. getMonth is zero-based and getYear counts from
     * 1900, hence the offsets, and only equality with the stored string matters.
     */
    public final String today() {
        Date today = new Date();
        return today.getDate()+"/"+(today.getMonth()+1)+"/"+(today.getYear()+1900);
    }

    /**
     * Sets iconsBuilt first, which stops draw from calling refresh, and replaces table and
     * container with new ones. Icons whose image cannot be loaded are skipped, and in a vertical
     * bar each icon gets its own row.
     */
    public final void buildDefaultIcons(){
        iconsBuilt = true;
        table = new Table();

        container = new ScrollPane(table);
        container.setSize(getWidth(), getHeight()-30);

        table.setSize(getWidth(), getHeight()-30);

        for(int i = 0; i<iconNames.length; i++){
            try {
                Texture root =  new Texture(Gdx.files.internal("icons/"+iconNames[i]+".png"));
                root.setFilter(TextureFilter.Linear, TextureFilter.Linear);

                Actor icon =  new Image(root);
                icon.setName(iconNames[i]);
                icon.setUserObject(iconTargets[i]);

                Cell cell = table.add(icon);
                cell.width(85); cell.height(85);
                cell.pad(15);

                if(vertical)
                    table.row();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        addActor(container);


        // The click listener is added only when at least one bundled icon loaded.
        if(hasIconRow()){
            table.addListener(new ClickListener(){
                public void clicked(InputEvent event, float x, float y) {
                    event.handle();

                    Sounds.playClick();
                    Actor iconButton = event.getTarget();
                    if("more".equals(iconButton.getUserObject())){
                        host.openMoreApps();
                        host.logEvent("MORE_APPS_CLICKED", true);
                    }
                    else{
                        host.logEvent(iconButton.getName().toUpperCase()+"_CLICKED", true);
                        Gdx.net.openURI(iconButton.getUserObject().toString());
                    }
                }
            });
        }

        addAdBanner();
    }


    /**
     * Reuses the table made by buildIconRow and clears its cells. It then lists every cached app
     * icon that passes the screen filter, followed by the bundled "more" icon. With apps null or
     * empty, it shows the bundled icons instead.
     */
    public final void buildAppIcons(){
        if(apps == null || apps.size() == 0) {
            buildDefaultIcons();
            return;
        }
        table.clearChildren();
        for(int i = 0; i<apps.size(); i++){
            Apps app = apps.get(i);
            // An entry is kept when is_forExitScreen matches forExitScreen or is_forMoreApps
            // differs from it. For the main bar (forExitScreen false), an entry with
            // is_forExitScreen true and is_forMoreApps false fails both tests and is skipped,
            // while one with is_forMoreApps true is kept.
            if(app.is_forExitScreen == forExitScreen
                || app.is_forMoreApps != forExitScreen
                )
                if(isIconCached(app.icon_url)){
                    try {
                        FileHandle iconFile = Gdx.files.local("downloadedIcons/" + iconFileName(app.icon_url));

                        Texture root =  new Texture(iconFile);
                        root.setFilter(TextureFilter.Linear, TextureFilter.Linear);

                        Image icon =  new Image(root);
                        icon.setName(app.app_name);
                        icon.setUserObject(app.click_url);

                        Cell cell = table.add(icon);
                        cell.width(85); cell.height(85);
                        cell.pad(15);

                        if(vertical)
                            table.row();

                    } catch (Exception ignored) { }
                }
        }
        try {
            Texture root =  new Texture(Gdx.files.internal("icons/more-apps.png"));
            root.setFilter(TextureFilter.Linear, TextureFilter.Linear);

            Actor icon =  new Image(root);
            icon.setName("more-apps");
            icon.setUserObject("more");

            Cell cell = table.add(icon);
            cell.width(85); cell.height(85);
            cell.pad(15);
        } catch (Exception e) {
            e.printStackTrace();
        }

        addAdBanner();
    }

    /**
     * Returns early for an empty row, so no header or ad image appears over an empty bar. The
     * "More Fun" header is placed 5 px in from the left and 5 px below the pane's top. The ad
     * image, scaled 1.3 times, sits 5 px in from the right edge at the pane's top.
     */
    public final void addAdBanner() {
        if(!hasIconRow())
            return;
        Label.LabelStyle style = new Label.LabelStyle(host.titleFont, Color.WHITE);
        Actor adHeader = new Label("More Fun", style);
        adHeader.setPosition(5, container.getTop() - 5);
        addActor(adHeader);

        try{
            Texture root =  new Texture(Gdx.files.internal("ad.png"));
            root.setFilter(TextureFilter.Linear, TextureFilter.Linear);

            Actor icon =  new Image(root);
            icon.setOrigin(1);
            icon.setScale(1.3f);
            icon.setPosition(getRight()-icon.getWidth() - 5, container.getHeight());
            addActor(icon);
        }catch (Exception ignored) {}
    }

    /**
     * Every call in this class passes null, so implementations use it only as a completion signal.
     */
    public interface IconCallback {
        void onResult(Sprite ic);
    }
}
