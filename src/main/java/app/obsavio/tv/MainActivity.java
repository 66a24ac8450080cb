/*
 * Hosts a full-screen TV web app in a WebView: the page and its assets come from the APK through a
 * fixed origin, and its /api/ calls are answered in Java by scraping remote catalog and detail
 * pages. Navigation to special paths on that origin starts native activities (player, live TV,
 * update settings) or exits the app. Page requests go through shouldInterceptRequest, then api(),
 * then the repository classes, which in turn call fetch(). The web page exposes window.obsavio*
 * hooks, which this activity calls for back presses, vertical D-pad moves, refreshes and focus
 * restore. The openingNativeScreen and restoreNativeFocus flags carry state from a navigation to
 * the next onResume and window-focus change.
 */
package app.obsavio.tv;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    /**
     * The origin the page is loaded from; both URL-loading checks and the initial loadUrl compare
     * against it.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * The same user agent is sent by the WebView and by fetch(), so page and scraped requests
     * identify alike.
     */
    static final String UA = "Mozilla/5.0 (Linux; Android 12; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
    private WebView web;
    private AppUpdater updater;
    /**
     * openingNativeScreen is set just before a native screen starts, so the next onResume restores
     * focus instead of refreshing; restoreNativeFocus holds that request until the window regains focus.
     */
    private boolean hasResumed = false, openingNativeScreen = false, restoreNativeFocus = false;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        web = new WebView(this);
        web.setBackgroundColor(0xff141414);
        FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        updater = new AppUpdater(this, root);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setUserAgentString(UA);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new WebViewClient(){
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                Uri uri=request.getUrl();
                // Any navigation whose scheme and host differ from ORIGIN is swallowed; for
                // example, http on the same host also differs and is blocked.
                if(!ORIGIN.equals(uri.getScheme()+"://"+uri.getHost()))return true;
                if("/exit".equals(uri.getPath())){finish();return true;}
                // The isForMainFrame check stops an iframe from opening the update settings.
                if("/updates".equals(uri.getPath())){if(request.isForMainFrame())updater.settings();return true;}
                if("/live-tv".equals(uri.getPath())){
                    if(request.isForMainFrame()){openingNativeScreen=true;startActivity(new Intent(MainActivity.this,LiveTvActivity.class));}
                    return true;
                }
                if("/play".equals(uri.getPath())){
                    String movie=uri.getQueryParameter("url"), source=uri.getQueryParameter("source");
                    // The pair is accepted only when both URLs pass the validators of the same
                    // repository, so a stream URL from one source cannot be combined with a detail
                    // URL of another.
                    if(request.isForMainFrame()&&((CatalogParser.playerUrl(movie)&&CatalogParser.sourceUrl(source))
                            ||(ChineseSeriesRepository.streamUrl(movie)&&ChineseSeriesRepository.detailUrl(source))
                            ||(SerieDayRepository.streamUrl(movie)&&SerieDayRepository.detailUrl(source))
                            ||(ThaiDramaRepository.episodeUrl(movie)&&ThaiDramaRepository.detailUrl(source)))){
                        Intent player=new Intent(MainActivity.this,PlayerActivity.class);
                        player.putExtra("url",movie);
                        player.putExtra("source",source);
                        // The "next" parameter is passed on as given.
                        player.putExtra("next",uri.getQueryParameter("next"));
                        openingNativeScreen=true;
                        startActivity(player);
                    }
                    return true;
                }
                // Other same-origin paths load in the WebView and are then served by
                // shouldInterceptRequest.
                return false;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
                Uri uri=request.getUrl();
                // Returning null lets the WebView fetch other hosts itself.
                if(!"appassets.androidplatform.net".equals(uri.getHost()))return null;
                try{
                    String path=uri.getPath();
                    if(path.startsWith("/api/"))return api(uri);
                    if(path.contains(".."))return json(403,"{\"error\":\"Invalid path\"}");
                    // "/" maps to index.html; otherwise the leading slash is dropped, so "/app.js"
                    // opens the asset "app.js" as application/javascript, and any unknown
                    // extension is served as text/html.
                    String file=path.equals("/")?"index.html":path.substring(1);
                    String type=file.endsWith(".js")?"application/javascript":file.endsWith(".css")?"text/css":file.endsWith(".svg")?"image/svg+xml":file.endsWith(".png")?"image/png":file.endsWith(".ttf")?"font/ttf":"text/html";
                    return new WebResourceResponse(type,"UTF-8",getAssets().open(file));
                }catch(Exception ignored){return json(404,"{\"error\":\"Not found\"}");}
            }});
        // Only D-pad up and down are intercepted; other keys reach the WebView.
        web.setOnKeyListener(this::remoteVertical);
        web.loadUrl(ORIGIN + "/");
        // Update check on start; onResume repeats it after returns that were not to a native
        // player screen.
        updater.check();
        // Back never finishes the activity directly; the page decides, and leaving goes through
        // the /exit navigation.
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){@Override public void handleOnBackPressed(){handleBack();}});
    }
    /**
     * Serves /api/catalog and /api/detail as JSON; any exception that escapes becomes a 502 with a
     * user-facing message.
     */
    private WebResourceResponse api(Uri uri){
        try{
            if(uri.getPath().equals("/api/catalog")){
                String path=uri.getQueryParameter("path");
                if(path==null||path.equals("/category/"))path="/";
                // A path starting with "//" would be read as a different host after concatenation,
                // so only single-slash paths are accepted.
                if(!path.startsWith("/")||path.startsWith("//"))return json(400,"{\"error\":\"Invalid path\"}");
                String sourceUrl=CatalogParser.BASE+path;
                if(!CatalogParser.sourceUrl(sourceUrl))return json(400,"{\"error\":\"Invalid source\"}");
                StringBuilder key=new StringBuilder();
                // The SHA-256 of the path, as 64 hex digits, names the cache file, so each catalog
                // path has exactly one cache entry.
                byte[] digest=MessageDigest.getInstance("SHA-256").digest(path.getBytes(StandardCharsets.UTF_8));
                for(byte value:digest)key.append(String.format("%02x",value));
                File cache=new File(getCacheDir(),(ChineseSeriesRepository.catalogPath(path)?"china-live-":"")+key+".json");
                try{
                    // Repositories are tried in a fixed order: Chinese series, SerieDay, Thai
                    // drama, then the default catalog fed with the full source URL.
                    Map<String,Object> catalog=ChineseSeriesRepository.catalogPath(path)
                        ?ChineseSeriesRepository.catalog(path)
                        :SerieDayRepository.catalogPath(path)
                        ?SerieDayRepository.catalog(path)
                        :ThaiDramaRepository.catalogPath(path)
                        ?ThaiDramaRepository.catalog(path)
                        :CatalogRepository.catalog(sourceUrl);
                    // An empty search result is valid; any other empty feed counts as a failure.
                    if(((List<?>)catalog.get("movies")).isEmpty()
                        &&!path.contains("?s="))
                        throw new IOException("แหล่งข้อมูลยังไม่ส่งรายการหนัง");
                    String response=new JSONObject(catalog).toString();
                    // The cache is written only after a non-empty (or search) result.
                    writeCatalogCache(cache,response);
                    return json(200,response);
                }catch(Exception e){
                    // On any failure the last cached copy is served with "stale": true; with no
                    // cache the error reaches the outer catch as a 502.
                    if(cache.exists()){
                        JSONObject stale=new JSONObject(new String(Files.readAllBytes(cache.toPath()),StandardCharsets.UTF_8));
                        stale.put("stale",true);
                        return json(200,stale.toString());
                    }
                    throw e;
                }
            }
            if(uri.getPath().equals("/api/detail")){
                String movie=uri.getQueryParameter("url");
                // When several validators match, the Chinese series repository wins, then
                // SerieDay, then Thai drama.
                boolean chinaDetail = ChineseSeriesRepository.detailUrl(movie);
                boolean serieDetail = SerieDayRepository.detailUrl(movie);
                boolean thaiDetail = ThaiDramaRepository.detailUrl(movie);
                if(!chinaDetail&&!serieDetail&&!thaiDetail&&!CatalogParser.sourceUrl(movie))return json(400,"{\"error\":\"Invalid source\"}");
                Map<String,Object> detail=chinaDetail
                    ? ChineseSeriesRepository.detail(movie)
                    : serieDetail
                    ? SerieDayRepository.detail(movie)
                    : thaiDetail
                    ? ThaiDramaRepository.detail(movie)
                    : CatalogRepository.detail(movie);
                // A detail page without a title counts as a failed load.
                if(((String)detail.get("title")).isEmpty())throw new IOException("ยังโหลดรายละเอียดจากแหล่งข้อมูลไม่ได้");
                return json(200,new JSONObject(detail).toString());
            }
            return json(404,"{\"error\":\"Not found\"}");
        }catch(Exception e){
            JSONObject error=new JSONObject();
            // A socket timeout gets its own message; every other failure shares a generic one.
            try{error.put("error",e instanceof SocketTimeoutException?"การเชื่อมต่อหมดเวลา กรุณาลองอีกครั้ง":"แหล่งข้อมูลไม่พร้อมใช้งาน กรุณาลองอีกครั้ง");}catch(Exception ignored){}
            return json(502,error.toString());
        }
    }
    private static void writeCatalogCache(File cache,String response){
        File temporary=null;
        try{
            // The temp file is made in the cache directory so the atomic move stays on one file
            // system, and readers never see a half-written cache.
            temporary=File.createTempFile("catalog-",".json",cache.getParentFile());
            Files.write(temporary.toPath(),response.getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(),cache.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
        }catch(IOException ignored){
            // Caching is best-effort; the fetched response is still returned.
        }finally{
            // After a successful move the temp path no longer exists, so this only removes
            // leftovers from a failed write or move.
            if(temporary!=null)temporary.delete();
        }
    }
    static String fetch(String source) throws Exception {
        return fetch(source,12000);
    }
    static String fetch(String source,int timeout) throws Exception {
        // Follows up to four redirects, each checked against the kind of URL first requested.
        boolean play=CatalogParser.playerUrl(source);
        boolean chineseSeries=ChineseSeriesRepository.metadataUrl(source);
        boolean serieDay=SerieDayRepository.metadataUrl(source);
        boolean thaiDrama=ThaiDramaRepository.metadataUrl(source);
        // At most four requests are made: the first plus three redirects; a fourth 3xx ends the
        // loop with "Redirect limit".
        for(int redirects=0;redirects<4;redirects++){
            if(!(thaiDrama?ThaiDramaRepository.metadataUrl(source)
                :chineseSeries?ChineseSeriesRepository.metadataUrl(source)
                :serieDay?SerieDayRepository.metadataUrl(source)
                :play?CatalogParser.playerUrl(source):CatalogParser.sourceUrl(source)))
                throw new IOException("Invalid redirect");
            HttpURLConnection c=(HttpURLConnection)new URL(source).openConnection();
            // The connect timeout is capped at 9 seconds.
            c.setConnectTimeout(Math.min(9000,timeout));
            // With the default 12000 ms, connect waits 9000 ms and each read 12000 ms.
            c.setReadTimeout(timeout);
            // Redirects are handled by hand so each Location can be validated before it is
            // requested.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestProperty("Cache-Control","no-cache");
            c.setRequestProperty("User-Agent",UA);
            c.setRequestProperty("Accept","*/*");
            try{
                int code=c.getResponseCode();
                // Relative Location values are resolved against the current URL.
                if(code>=300&&code<400){source=new URL(new URL(source),c.getHeaderField("Location")).toString();continue;}
                if(code!=200)throw new IOException("Source HTTP "+code);
                try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){
                    byte[] buffer=new byte[16384]; int n;
                    // The size check runs after each chunk of up to 16384 bytes, so up to about
                    // 5,016,384 bytes may be buffered before the abort.
                    while((n=in.read(buffer))!=-1){out.write(buffer,0,n);if(out.size()>5_000_000)throw new IOException("Response too large");}
                    return out.toString("UTF-8");
                }
            }finally{c.disconnect();}
        }
        throw new IOException("Redirect limit");
    }
    static WebResourceResponse json(int status,String body){
        Map<String,String> headers=new HashMap<>(); headers.put("Cache-Control","no-store");
        // Status text is "OK" for 200 and "Error" otherwise; no-store keeps the WebView from
        // caching API answers.
        return new WebResourceResponse("application/json","UTF-8",status,status==200?"OK":"Error",headers,new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }
    private boolean remoteVertical(View ignored,int key,KeyEvent event){
        // Keys fall through to the WebView when it lacks focus or an on-screen keyboard is up, so
        // typing fields keep native arrow behaviour.
        if((key!=KeyEvent.KEYCODE_DPAD_UP&&key!=KeyEvent.KEYCODE_DPAD_DOWN)||web==null||!web.hasFocus()||!web.hasWindowFocus()||keyboardVisible())return false;
        // Both down and up events are consumed, but the page is told only on ACTION_DOWN, so one
        // press gives one move.
        if(event.getAction()==KeyEvent.ACTION_DOWN){
            String direction=key==KeyEvent.KEYCODE_DPAD_UP?"ArrowUp":"ArrowDown";
            web.evaluateJavascript("window.obsavioRemoteVertical&&window.obsavioRemoteVertical('"+direction+"')",null);
        }
        // Vertical D-pad navigation is left to the web app.
        return true;
    }
    private boolean keyboardVisible(){
        WindowInsets insets=web.getRootWindowInsets();
        if(insets==null)return false;
        if(Build.VERSION.SDK_INT>=30)return insets.isVisible(WindowInsets.Type.ime());
        // Before API 30 the IME height is inferred: the bottom system inset minus the stable inset
        // (the navigation bar) above 120 dp; at density 2.0 that threshold is 240 px.
        return insets.getSystemWindowInsetBottom()-insets.getStableInsetBottom()>120*getResources().getDisplayMetrics().density;
    }
    private void handleBack(){
        // The back key is handled by the web app.
        web.evaluateJavascript("window.obsavioBack&&window.obsavioBack()",null);
    }
    /**
     * The updater is paused before the WebView.
     */
    @Override protected void onPause(){super.onPause();updater.paused();web.onPause();}
    /**
     * The first resume only sets hasResumed; later resumes either restore focus after a native
     * screen or refresh the page and check for updates.
     */
    @Override protected void onResume(){super.onResume();if(updater!=null)updater.resumed();if(web==null)return;web.onResume();if(hasResumed){
        // If the window is not focused yet, onWindowFocusChanged performs the restore later.
        if(openingNativeScreen){restoreNativeFocus=true;if(hasWindowFocus())restoreFocusFromNative();}
        else{web.evaluateJavascript("window.obsavioRefresh&&window.obsavioRefresh()",null);updater.check();}
    }hasResumed=true;openingNativeScreen=false;}
    @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(hasFocus)restoreFocusFromNative();}
    private void restoreFocusFromNative(){
        // After returning from a native screen, hand focus back to the page once.
        if(restoreNativeFocus&&web!=null){restoreNativeFocus=false;web.requestFocus();web.post(()->web.evaluateJavascript("window.obsavioRestoreNativeFocus&&window.obsavioRestoreNativeFocus()",null));}
    }
    /**
     * The updater is torn down before the WebView is destroyed.
     */
    @Override protected void onDestroy(){updater.destroy();web.destroy();super.onDestroy();}
}
