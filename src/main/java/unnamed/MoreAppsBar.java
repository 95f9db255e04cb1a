package unnamed;

import com.veldenex.ludo.utils.Apps;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Row or column of app icons. With a package name, a list is fetched for it at most once a day,
 * cached in preferences, and its icons are downloaded. Without a package name, or when the list is
 * empty, bundled default icons are used.
 */
public class MoreAppsBar extends dq{


    public ArrayList<Apps> apps;
    public String[] iconNames;
    public String[] iconTargets;
    public String packageName;

    public boolean vertical;
    public boolean hasApps;
    public boolean dataLoaded;
    public boolean fetching;
    public boolean iconsBuilt;
    public boolean forExitScreen;

    public int fetchAttempts;
    public boolean loadQueued;

    public qp container;
    public vp table;
    public ApiRequest host;

    public final xh prefs;

    public MoreAppsBar(ApiRequest callback, String packageName){
        this(callback, packageName, false, false);
    }

    public MoreAppsBar(ApiRequest callback, String packageName, boolean vertical, boolean forExitScreen) {

        // These are parallel arrays: iconNames[i] picks the bundled image and iconTargets[i] is
        // its click target, so both must keep the same length and order. The target "more" opens
        // the more-apps screen instead of a link.
        iconNames = new String[]{"rummy","teenpatti","blackjack","solitaire","more-apps"};
        iconTargets = new String[]{"http://apps.example/rummy","http://apps.example/teenpatti","http://apps.example/blackjack",
									"http://apps.example/solitaire","more"};

        this.host = callback;
        this.packageName = packageName;
        this.forExitScreen = forExitScreen;

        prefs = ph.a.a("tt");
        this.vertical = vertical;

        d(!vertical? 720: 150,
                !vertical? 150: 720);

        // With no package name the defaults are built at once, which sets iconsBuilt, so draw
        // never calls refresh and nothing is fetched.
        if(this.packageName == null)
            buildDefaultIcons();
    }

    @Override
    public void a(wk batch, float parentAlpha) {
        if(hasIconRow()){
            drawClipped(batch, parentAlpha,
                    host.shapeRenderer, host.camera,
                    C(), D(), B(), o());
        }
        super.a(batch, parentAlpha);

        // Until iconsBuilt is set this runs every frame. The dataLoaded, fetching and loadQueued
        // flags stop each frame from repeating a fetch or rebuild.
        if(!iconsBuilt)
            refresh();
    }

    public final void buildIconRow(ArrayList<Apps> iconUrlList) {
        table = new vp();


        container = new qp(table);
        container.d(B(), o()-30);

        table.d(B(), o()-30);
        b(container);

        table.b(new iq(){
            public void b(to event, float x, float y) {
                event.f();

                ActionLogger.log();
                po iconButton = event.e();
                if("more".equals(iconButton.A())){
                    host.openMoreApps();
                    host.logEvent("MORE_APPS_CLICKED", true);
                }
                else if(iconButton.p() != null){
                    host.logEvent(iconButton.p().toUpperCase()+"_CLICKED", true);
                    ph.f.a(iconButton.A().toString());
                }
            }
        });

        // This only starts downloading icons into the cache. The icons are placed later by
        // buildAppIcons, once hasApps goes back to false.
        if(iconUrlList.size() > 0){
            hasApps = true;
            loadIconAt(table, iconUrlList, 0);
        }
        else{
            try {
                qk root =  new qk(ph.e.a("icons/more-apps.png"));
                root.a(qk.b.Linear, qk.b.Linear);

                po icon =  new kp(root);
                icon.a("more-apps");
                icon.a((Object)"more");

                ip cell = table.d(icon);
                cell.i(85);
                cell.a(85);
                cell.c(15);
                b(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Downloads run one at a time in list order, and entries are removed from the passed list
     * itself. A null result removes the entry at index and retries the same index, which now holds
     * the next entry. When the chain runs out, hasApps is set false, letting refresh build the
     * row.
     */
    public final void loadIconAt(final vp root, final ArrayList<Apps> icons, final int index){
        downloadIcon(icons.get(index).icon_url, new IconCallback() {
            @Override
            public void onResult(fl icon){
                if(icon == null){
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

    public final void downloadIcon(final String iconUrl, final IconCallback callback){

        // A null URL, or an icon already cached, reports null at once without a request.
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
            wh.a builder = new wh.a("GET");
            builder.a(iconUrl);
            builder.a(true);
            ph.f.a(builder, new wh.c() {
                @Override
                public void a(wh.b httpResponse) {
                    int responseCode = httpResponse.getStatus().a();
                    if (responseCode == 200) {
                        byte[] imgBytes = httpResponse.a();
                        saveIcon(iconUrl, imgBytes, callback);
                    }
                    else if(responseCode >= 300 && responseCode < 400){
                        downloadIcon(httpResponse.a("location"), callback);
                        System.out.println(httpResponse.a("location"));
                    }
                }

                @Override
                public void a(Throwable throwable) {
                    System.out.println(throwable.getMessage());
                    // On failure the callback is posted as a Runnable rather than called directly.
                    if(callback != null)
                        ph.a.a(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(null);
                            }
                        });

                }
            });
        }

    }

    /**
     * Uses the last path segment and adds ".png" when it is absent, so ".../icons/rummy" gives
     * "rummy.png" and ".../a.png" stays "a.png". URLs that share a last segment share one cached
     * file.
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
        ph.a.a(new Runnable() {
            @Override
            public void run() {
                try {
                    String fileName = iconFileName(iconUrl);
                    dk dir = ph.e.c("downloadedIcons/");
                    if (!dir.c())
                        dir.g();

                    dk file = ph.e.c("downloadedIcons/" + fileName);
                    boolean created = file.c() || new File(file.k()).createNewFile();
                    if (created)
                        file.a(byteArr, false);

                    // The callback receives null both after a write and after an exception.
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
        dk iconFile = ph.e.c("downloadedIcons/" + fileName);
        return iconFile.c();
    }

    public static void drawClipped(wk batch, float parentAlpha, nn setClippingWidget,
                                   nk renderer,
                                   float x, float y, float width, float height){
        //translucent filled backdrop behind the icon row
        batch.j();
        ph.g.a(3042);
        ph.g.g(770, 771);
        setClippingWidget.b(renderer.f);

        setClippingWidget.a(nn.a.Filled);
        setClippingWidget.a(fk.i);
        // Backdrop alpha is capped at 0.7, so a parent alpha of 1 gives 0.7 and 0.4 stays 0.4.
        setClippingWidget.l().d = Math.min(parentAlpha, 0.7f);
        setClippingWidget.b(x,y,width,height);

        setClippingWidget.j();
        // The batch is begun again before returning, so the caller keeps drawing with it.
        batch.begin();
    }

    public final synchronized void refresh(){
        if(!dataLoaded && !fetching){
            try{
                fetchApps();
            }catch (Exception e){ e.printStackTrace(); }
        }

        // loadQueued is never cleared, so the fetched icons are built at most once per bar.
        if(dataLoaded && !hasApps && !loadQueued){
            loadQueued = true;
            buildAppIcons();
            b(hasIconRow());
        }
    }

    public final boolean hasIconRow() {
        return table != null && table.X() != null
                && table.X().c > 0;
    }

    /**
     * After a successful download fetching stays true. It is cleared only by a failed attempt
     * below the limit or by a parse failure in loadFromCache.
     */
    public final void fetchApps() {
        fetching = true;
        // the list is downloaded at most once a day, otherwise the cached copy is used
        if(!prefs.a("UPDATE_DATE") || !prefs.getString("UPDATE_DATE", "").equals(today())) {

            //for new download
            wh.a builder = new wh.a("GET");
            builder.a("http://apps.example/more_app_bar.php?pkg="+packageName);
            ph.f.a(builder, new wh.c() {
                @Override
                public void a(wh.b httpResponse) {
                    String downDat = httpResponse.b();

                    //store the downloaded data
                    xh p = prefs;
                    p.a("DATA", downDat);
                    p.flush();

                    //save the update date
                    p = prefs;
                    p.a("UPDATE_DATE", today());
                    p.flush();

                    ph.a.a(new Runnable() {
                        @Override
                        public void run() {
                            loadFromCache();
                        }
                    });
                }

                @Override
                public void a(Throwable throwable) {
                    countFetchAttempt();
                }
            });
        }else{
            ph.a.a(new Runnable() {
                @Override
                public void run() {
                    loadFromCache();
                }
            });
        }
    }

    /**
     * Three failures end retrying. Attempts 1 and 2 clear fetching so the next refresh tries
     * again. The 3rd sets dataLoaded with no apps, and refresh then falls through to the default
     * icons.
     */
    public final void countFetchAttempt(){
        fetchAttempts += 1;
        if(fetchAttempts < 3)
            fetching = false;
        else
            dataLoaded = true;
    }
    public final void loadFromCache(){
        try{
            jr gson = new jr();
            ArrayList<Apps> test = gson.a(ArrayList.class, Apps.class, prefs.getString("DATA", ""));


            // An empty list builds the defaults, which sets iconsBuilt and stops further
            // refreshes. dataLoaded stays false.
            if(test.size() == 0)
                buildDefaultIcons();
            else {
                apps = test;
                buildIconRow(apps);

                dataLoaded = true;
                b(true);
            }
        }catch (Exception e){
            // Clearing everything also drops UPDATE_DATE, so the next refresh downloads the list
            // again.
            prefs.clear();
            fetching = false;
        }
    }

    /**
     * Date gives a zero-based month and the year minus 1900, hence the +1 and +1900. There is no
     * padding, so day 5 of month 3 gives "5/3/" plus the year. Only equality with the stored value
     * matters.
     */
    public final String today() {
        Date today = new Date();
        return today.getDate()+"/"+(today.getMonth()+1)+"/"+(today.getYear()+1900);
    }

    public final void buildDefaultIcons(){
        iconsBuilt = true;
        table = new vp();

        container = new qp(table);
        container.d(B(), o()-30);

        table.d(B(), o()-30);

        for(int i = 0; i<iconNames.length; i++){
            try {
                qk root =  new qk(ph.e.a("icons/"+iconNames[i]+".png"));
                root.a(qk.b.Linear, qk.b.Linear);

                po icon =  new kp(root);
                icon.a(iconNames[i]);
                icon.a((Object)iconTargets[i]);

                ip cell = table.d(icon);
                cell.i(85); cell.a(85);
                cell.c(15);

                if(vertical)
                    table.d0();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        b(container);


        if(hasIconRow()){
            table.b(new iq(){
                public void b(to event, float x, float y) {
                    event.f();

                    ActionLogger.log();
                    po iconButton = event.e();
                    if("more".equals(iconButton.A())){
                        host.openMoreApps();
                        host.logEvent("MORE_APPS_CLICKED", true);
                    }
                    else{
                        host.logEvent(iconButton.p().toUpperCase()+"_CLICKED", true);
                        ph.f.a(iconButton.A().toString());
                    }
                }
            });
        }

        addAdBanner();
    }


    /**
     * Needs the table from buildIconRow whenever apps is non-empty. Only icons already in the
     * cache are shown, and the "more" icon is always appended last.
     */
    public final void buildAppIcons(){
        if(apps == null || apps.size() == 0) {
            buildDefaultIcons();
            return;
        }
        table.L();
        for(int i = 0; i<apps.size(); i++){
            Apps app = apps.get(i);
            // With forExitScreen false, an app is kept when is_forExitScreen is false or
            // is_forMoreApps is true. With forExitScreen true, it is kept when is_forExitScreen is
            // true or is_forMoreApps is false.
            if(app.is_forExitScreen == forExitScreen
                || app.is_forMoreApps != forExitScreen
                )
                if(isIconCached(app.icon_url)){
                    try {
                        dk iconFile = ph.e.c("downloadedIcons/" + iconFileName(app.icon_url));

                        qk root =  new qk(iconFile);
                        root.a(qk.b.Linear, qk.b.Linear);

                        kp icon =  new kp(root);
                        icon.a(app.app_name);
                        icon.a((Object)app.click_url);

                        ip cell = table.d(icon);
                        cell.i(85); cell.a(85);
                        cell.c(15);

                        if(vertical)
                            table.d0();

                    } catch (Exception ignored) { }
                }
        }
        try {
            qk root =  new qk(ph.e.a("icons/more-apps.png"));
            root.a(qk.b.Linear, qk.b.Linear);

            po icon =  new kp(root);
            icon.a("more-apps");
            icon.a((Object)"more");

            ip cell = table.d(icon);
            cell.i(85); cell.a(85);
            cell.c(15);
        } catch (Exception e) {
            e.printStackTrace();
        }

        addAdBanner();
    }

    public final void addAdBanner() {
        // Adds nothing until an icon row exists.
        if(!hasIconRow())
            return;
        np.a style = new np.a(host.titleFont, fk.e);
        po adHeader = new np("More Fun", style);
        adHeader.b(5, container.y() - 5);
        b(adHeader);

        try{
            qk root =  new qk(ph.e.a("ad.png"));
            root.a(qk.b.Linear, qk.b.Linear);

            po icon =  new kp(root);
            icon.a(1);
            icon.c(1.3f);
            icon.b(t()-icon.B() - 5, container.o());
            b(icon);
        }catch (Exception ignored) {}
    }

    public interface IconCallback {
        void onResult(fl ic);
    }
}
