/*
 * Keeps one browser tab per TabItem in a static list, each with its own WebView, and collects the
 * media that each tab's pages load. addWebView builds and configures a WebView, adds it to the
 * main layout and installs a service-worker client that passes every request to checkRequest.
 * checkRequest probes the URL on a background thread and, going by content type and size, records
 * a thumbnail, creates a FoundItem, or hands the URL to Helper's HTML or m3u8 scans. Found items
 * reach the UI through appendVideo, which changes the list on the list view's thread under the
 * tab's lock. Tabs are known by increasing ids, and curTabItem holds the id of the visible tab.
 * saveTabs and loadTabs write and read one text line per tab in tabs.dat.
 */
package com.torlelor.vdu;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TabItem {
	
	
	/**
	 * Scan state of a tab; after construction it is set in this class only by removeAllVideos,
	 * back to MODE_NONE.
	 */
	public enum ScanMode {
		MODE_NONE,
		MODE_SCANNING,
		MODE_SCANNED
	};
	
	/**
	 * Shared by every tab and by all static helpers; tabs stay in creation order, and removeTab
	 * shifts later ones down, so positions are not ids.
	 */
	static ArrayList<TabItem> listTabItems = new ArrayList<TabItem>();
	/**
	 * True while the top bar is hidden for this tab; only the scroll listener in addWebView
	 * toggles it.
	 */
	boolean m_noTopBar = false;	
	/**
	 * Scroll positions kept by the scroll listener: maxScrollY is the deepest point since the last
	 * toggle, and minScrollY is the point the hide threshold is measured from.
	 */
	int lastScrollY = 0;
	int maxScrollY = 0;
	int minScrollY = 0;
	/**
	 * Static, so there is one value for all tabs; each new TabItem resets it to false.
	 */
	static boolean  m_desktopview;  
	ScanMode m_scanmode = ScanMode.MODE_NONE;
	/**
	 * URL of the first JPEG over 10000 bytes that the page loaded; used as the thumbnail for media
	 * found later and cleared by removeAllVideos.
	 */
	String m_thumburl = null;
	int m_badgeNumber = 0;
	
	/**
	 * Holds a tab id, not a position in listTabItems.
	 */
	static int curTabItem;
	/**
	 * Ids only grow, so the id of a closed tab is not handed out again in the same process.
	 */
	static int nextTabId = 0;
	int m_tabid = -1;
	WebView m_webview = null;
	String m_url = null;
	
	/**
	 * appendVideo, removeAllVideos, deleteVideo and hasYoutubeDlResult all touch this list under
	 * the TabItem lock.
	 */
	ArrayList<FoundItem> m_aListFound = null;
	/**
	 * Replaced by an empty Bundle in removeAllVideos, together with the clearing of the found
	 * list.
	 */
	Bundle m_m3u_urls = new Bundle(); 
	/**
	 * When set, checkRequest returns at once and createVideo returns null, so nothing is collected
	 * for the tab.
	 */
	boolean isYoutube = false;
	
	/**
	 * Takes the next id; the caller is the one that adds the tab to listTabItems.
	 */
	public TabItem(WebView webview) {
		m_webview = webview;
		m_tabid = nextTabId++;
		m_aListFound = new ArrayList<FoundItem>();
		m_desktopview = false;
	}

	/**
	 * Walks every format of every found item and returns the first whose URL matches exactly, or
	 * null if none does.
	 */
	public VideoFormat findUrl(String url)
	{
		for(FoundItem fi : m_aListFound){
						
			for(VideoFormat vf : fi.aFormats){
				if ( vf.url.equals(url) ){
					return vf;
				}
			}	
		}
		return null;
	}

	/**
	 * Linear search by id; returns null for an id that is not in the list, such as that of a
	 * removed tab.
	 */
	static TabItem getTabById(int tabid)
	{
		if ( listTabItems == null )
			return null;
		
		for(TabItem ti : listTabItems){
			if (ti.m_tabid == tabid)
				return ti;
		}	
		return null;
	}
	
	/**
	 * INVISIBLE keeps the views in the layout, unlike the GONE used when a tab is closed.
	 */
	static void hideAll()
	{
		for(TabItem ti : listTabItems){
			if ( ti.m_webview != null )
				ti.m_webview.setVisibility(View.INVISIBLE);										
		}					
	}

	/**
	 * Searches the found items of all tabs, not only the current one, and returns the first with
	 * the given id, or null.
	 */
	static FoundItem getFoundItem(int fid)
	{
		for(TabItem ti : listTabItems){
			for(FoundItem fi : ti.m_aListFound){
				if (fi.id == fid)
					return fi;
			}
		}
		return null;
	}


	
	/**
	 * Returns null when curTabItem names no tab in the list.
	 */
	static TabItem getCurTabitem()
	{
		return getTabById( curTabItem );
	}
	
	/**
	 * After clearing, the badge shows 0 and the message is refreshed; dropping the thumbnail lets
	 * the next load pick a new one.
	 */
	public synchronized void removeAllVideos(){
		m_aListFound.clear();
		m_scanmode = ScanMode.MODE_NONE;
		MainActivity.m_ma.updateBadge(m_aListFound.size(), R.id.id_found);
		MainActivity.m_ma.updateMessage(MainActivity.MainMode.FOUND);
		m_m3u_urls = new Bundle(); 
		m_thumburl = null;
	}
	
	/**
	 * Matches by id rather than by reference; the break after remove is needed, because continuing
	 * the for-each loop after a removal could throw ConcurrentModificationException.
	 */
	public synchronized void deleteVideo(FoundItem fi_del){
		for(FoundItem fi : m_aListFound){
			if (fi.id == fi_del.id){				
				m_aListFound.remove(fi);
				break;
			}
		}
	}
	
	// Runs on the request threads; the UI thread changes the list under the same lock.
	public synchronized boolean hasYoutubeDlResult(){		
		// Exact match on the type, whereas appendVideo's sort uses indexOf and also counts types
		// that only contain the word.
		for(FoundItem fi : m_aListFound){
			if (fi.type.equals("ytdownloader")){
				Log.d("python","no further scan");
				return true;
			}				
		}
		return false;
	}


	
	/**
	 * Called from request threads; the add, the sort and the UI updates are posted to the list
	 * view, so they run on the UI thread in the order they were posted.
	 */
	public void appendVideo(FoundItem fi){				
		ListView lv = MainActivity.m_ma.m_layout.findViewById(R.id.id_list);
		lv.post(new Runnable() {  
		      @Override  
		      public void run() {									    	 
		        synchronized (TabItem.this) {
		        // Inserting at 0 and then sorting keeps the newest item first within its group,
		        // because Collections.sort is stable and the comparator returns 0 inside a group.
		        m_aListFound.add(0,fi);
				// Order is: types containing ytdownloader, then types containing m3u8, then the
				// rest. Example: with [m3u8 A, loaded B], adding loaded C gives [C, A, B] before
				// sorting and [A, C, B] after.
				Collections.sort( m_aListFound, new Comparator<FoundItem>() {
	    		    @Override
	    		    public int compare(FoundItem fileA, FoundItem fileB) {
	    		    	// Null items and items with a null type sort after all others.
	    		    	if (  fileB == null ||  fileB.type == null  )
	    		    		return -1;
	    		    	if (  fileA == null ||  fileA.type == null  )
	    		    		return 1;
	    		    	
	    		    	if (  fileA.type.indexOf("ytdownloader")>= 0 && fileB.type.indexOf("ytdownloader")< 0   )
	    		    		return -1;
	    		    	if (  fileB.type.indexOf("ytdownloader")>= 0 && fileA.type.indexOf("ytdownloader")< 0   )
	    		    		return +1;
	    		    	
	    		    	if (  fileA.type.indexOf("m3u8")>= 0 && fileB.type.indexOf("m3u8")< 0   )
	    		    		return -1;
	    		    	if (  fileB.type.indexOf("m3u8")>= 0 && fileA.type.indexOf("m3u8")< 0   )
	    		    		return +1;
	    		    	
    		    	    return 0;
	    		    }
	    		});
		        }
				// The adapter refresh and the badge update run outside the lock, still on the UI
				// thread.
				CustomListAdapter cla = ((CustomListAdapter)lv.getAdapter());
				cla.notifyDataSetChanged();
				
				MainActivity.m_ma.updateBadge(m_aListFound.size(), R.id.id_found);
				MainActivity.m_ma.updateMessage(MainActivity.MainMode.FOUND);
		      }  
		});
		
	}
	
	/**
	 * Only builds the item; the caller adds formats and then calls appendVideo. A null thumb
	 * leaves FoundItem's own value in place.
	 */
	public FoundItem createVideo(String title, String thumb, String type, WebResourceRequest request, String referer, String siteurl ){
		if ( isYoutube )
			return null;
		FoundItem foundItem = new FoundItem();
		Log.d("vdu","createVideo " + foundItem.id + "  " + title + "  referer:" + referer );
		foundItem.title = title;    	
		if ( thumb != null )
			foundItem.thumb = thumb;
		foundItem.request = request;
		foundItem.referer = referer;
		foundItem.siteurl = siteurl;
		foundItem.type = type;
		return foundItem;		
	}

	/**
	 * Any length under 100000 bytes counts as a segment, including -1 for an unknown length. With
	 * checkRequest's 10000-byte gate, a 50000-byte video is skipped, while a 2000000-byte one with
	 * an mp4 extension is kept.
	 */
	public boolean isVideoSegment(String filename, String contentType,long contentLength)
	{
		if (contentLength < 100000)
			return true;
		 		
		
		if ( contentType.indexOf("f4f") >= 0 )
			return true;
		if ( filename.indexOf("&bytestart=") > 0 )
			return true;
		String ext = Helper.getExtFromUrl( filename );
		if ( ext != null && (ext.equals("m4s") || ext.equals("seg")   ) ) 
			return true; 		
		
		return false;
	}
	
/**
 * Each call starts its own thread, so requests are probed in parallel and found items arrive in
 * the order the threads finish.
 */
public void checkRequest(final WebResourceRequest request){
		
		if ( isYoutube )
			return;
		
		final TabItem ti = this;
		// Captured now, so the site URL is that of the page at request time even if the tab
		// navigates before the thread runs.
		final String siteurl = m_url;
		
		Thread startThread = new Thread("checkRequest") {					
		      @Override
		      public void run() {
		    	  String filename = request.getUrl().toString();		    	  		    	  
		    	  HttpURLConnection connection=null;
					try {
						URL url = new URL(filename);
						// openConnection does not contact the server yet; reading the headers
						// below does that.
						connection = (HttpURLConnection) url.openConnection();
					} catch (IOException e) {
						return;
					}					
					if (connection == null)
						return;
					
					String contentType = null;
					long contentLength = 0; 
					String contentEncoding = null;
					try {
						contentType = connection.getContentType();
						contentEncoding = connection.getContentEncoding();
					}catch(Exception e){
						Log.d("exception", "" + e.getMessage());
						return;
					}
		 		  
					
					// Is -1 when the server sends no length, which fails every size check below.
					contentLength = connection.getContentLength();
					// The branches that can run below read only these headers; the scans open their
					// own connections.
					connection.disconnect();
					// Only the first qualifying JPEG becomes the thumbnail; later ones are ignored
					// until removeAllVideos clears it.
					if ( contentType != null && contentType.contains("jpeg") && contentLength > 10000 ) {
						if (  ti.m_thumburl == null ) 
							ti.m_thumburl = filename;
						return;
					}

					// capture loaded videos, segments are skipped
					if ( contentType != null && contentType.contains("video") && contentLength > 10000 ) {
						if ( isVideoSegment( filename, contentType, contentLength) )
							return;
						
						Log.d("video", "**"+ filename);
						FoundItem fi = createVideo(Helper.getTitleFromUrl(filename), ti.m_thumburl, "loaded Video", request, null, siteurl );
						// When addFormat returns null, the item is dropped instead of being
						// appended.
						VideoFormat vf = fi.addFormat(filename, null,"mp4",contentType, contentLength );
						if ( vf != null )
							appendVideo(fi);
						return;
					}						
					
					// capture loaded audio, segments are skipped
					if ( contentType != null && ((contentType.contains("mp3")|contentType.contains("aac")) && contentLength > 10000) ) {
						if ( isVideoSegment( filename, contentType, contentLength) )
							return;
						
						Log.d("audio", "**"+ filename);						
						FoundItem fi = createVideo(Helper.getTitleFromUrl(filename), ti.m_thumburl, "loaded Video", request, null, siteurl );
						// The extension is mp3 when the type names mp3, otherwise aac; a type such
						// as audio/aac gives aac.
						String ext = "mp3";
						if (!contentType.contains("mp3") )
							ext = "aac";
						VideoFormat vf = fi.addFormat(filename, null,ext,contentType, contentLength );
						if ( vf != null )
							appendVideo(fi);
						return;
					}										
					
					// capture html that references videos					
					if (contentType != null && contentType.contains("html")  ) {
						// HTML is tested before m3u8, so a page whose URL contains .m3u8 but which
						// is served as HTML goes to scanHtml.
						Helper.scanHtml("Html", null, filename,null, "html", contentType, contentLength, true,ti, request, siteurl);
						
						
						return;
					}
					
					
					// Matches on either the content type or the URL, so a playlist served with a
					// generic type is still scanned.
					if ( 	( (contentType != null && contentType.contains("m3u8") )||filename.contains(".m3u8") )  
						) 
					{	
						// Once a ytdownloader result is in the list, playlists are no longer
						// scanned for this tab.
						if ( ti.hasYoutubeDlResult()) return;

						Log.e("Python","scanM3u8 " + filename);						
						Helper.scanM3u8(null, ti.m_thumburl, filename, ti, request, null);
						return;
					}
					
					
					if ( contentType != null && contentType.contains("html")  ) {
						  Log.d("vdu", contentType +"   " + contentEncoding + "   " + filename);
						  try {
							InputStream content = connection.getInputStream();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024]; 
							while(true) {
								int rsz = content.read(buffer, 0, buffer.length);
								if (rsz < 0)
									break;
								baos.write(buffer, 0, rsz);
							}
							baos.flush();
							byte[] array = baos.toByteArray();
							Log.d("vdu", "len:" + array.length );
							String sHtml = array.toString();
							if ( sHtml.contains(".m3u8") ) {
								Log.d("vdu", "hat m3u8");
							}
						  } catch (IOException e) {							
						  }								
					}
					
					
					
		      }
		};
		startThread.start();
		
	}
	
	/**
	 * Sets curTabItem even when no tab has the id, in which case every WebView ends up invisible.
	 * The chosen tab is shown, its URL goes into the address field and its found count goes to the
	 * badge; all other tabs are hidden.
	 */
	public static void setCurTab(int tabid){
		Log.d("Tabs","setCurTab  " + tabid);
		curTabItem = tabid;
		for(TabItem ti : listTabItems){
			if (ti.m_tabid == tabid)
			{
				String url = ti.m_webview.getUrl();
				Log.d("Tabs", "setVisibility  " + tabid + " visible" + url);
				// getUrl is null before the WebView has loaded anything, so the stored URL is both
				// loaded and shown.
				if ( url == null ){
					url = ti.m_url;
					ti.m_webview.loadUrl(ti.m_url);
				}
				ti.m_webview.setVisibility(View.VISIBLE);
				EditText editText = MainActivity.m_ma.m_layout.findViewById(R.id.id_text);
				if ( url != null && editText != null )
					editText.setText(url);
				MainActivity.m_ma.updateBadge(ti.m_aListFound.size(), R.id.id_found);
			}else{
				ti.m_webview.setVisibility(View.INVISIBLE);											
				Log.d("Tabs","setVisibility  " + ti.m_tabid + " invisible");
			}
			
		}

	}
	
	/**
	 * After every WebView is removed, a home-page tab is added and made current, so the list is
	 * not left empty.
	 */
	static void removeAllTabs(){
		for(TabItem ti : listTabItems){
			  ti.m_webview.setVisibility(View.GONE);
			  MainActivity.m_ma.m_layout.removeView(ti.m_webview);
			 			  
		}							
		listTabItems.clear();
		int tabid = addWebView(MySettingsFragment.m_homeUrl, null).m_tabid;
		setCurTab( tabid );
		
	}
	
	static void removeTab(int tabid){
		Log.d("close","remove " +tabid);

		// The list is changed inside this for-each only once, and the break that follows keeps the
		// iterator from being used after the change.
		for(TabItem ti : listTabItems){
			  if (ti.m_tabid != tabid)
				  continue;
			  listTabItems.remove(ti);
			  ti.m_webview.setVisibility(View.GONE);
			  MainActivity.m_ma.m_layout.removeView(ti.m_webview);
			  
			  ListView tabview = MainActivity.m_ma.m_layout.findViewById(R.id.id_tabview).findViewById(R.id.list);
			  TabListAdapter sla = ((TabListAdapter)tabview.getAdapter());
			  sla.updateList();
			  
			  
			  // When the closed tab was current, the first remaining tab in creation order becomes
			  // current.
			  if ( tabid == curTabItem ){
				  if (listTabItems.size()>0)
			  		setCurTab( listTabItems.get(0).m_tabid  );
			  }
			  
			  TextView tv = MainActivity.m_ma.m_layout.findViewById(R.id.idTabCount);
			  if ( tv != null )
				  tv.setText(""+ listTabItems.size());
		
			  Log.d("close","listTabItems.size " + listTabItems.size());
			  // Closing the last tab opens a fresh home-page tab in its place.
			  if ( listTabItems.size() <= 0 ) {
				  int newid = addWebView(MySettingsFragment.m_homeUrl,null).m_tabid;
				  setCurTab( newid );
			  }
			  MainActivity.m_ma.setMainMode(MainActivity.m_ma.m_mainmode);
			  break;			 			  
		}							
	}

    /**
     * Animates the view's top margin over 200 ms, so the WebView grows into the top bar's space or
     * gives it back.
     */
    public static void animateTop(final View v, final int topMargin) {
        // Measures the full height while the height is then set to 0; the measured value is not
        // used.
        v.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        final int start = ( (RelativeLayout.LayoutParams) v.getLayoutParams() ).topMargin;

        // moves the top margin of the view from its current value to the target value
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();

                // Linear step: going from 0 to 120, interpolatedTime 0.5 gives 60; the last frame
                // uses the exact target so that the int cast cannot leave it short.
                int margin = (int)(start + (topMargin-start) * interpolatedTime );
                if ( interpolatedTime == 1 ) margin = topMargin;

                lp.topMargin = margin;

                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework that the view's bounds change during the animation.
                return true;
            }
        };
        a.setDuration(200);
        v.startAnimation(a);
    }

	/**
	 * With tiOld, the existing TabItem keeps its id and list position and only gets a new WebView
	 * that loads its stored m_url; otherwise a new tab is created and appended. A null urlAddr
	 * becomes about:blank, and any other address hides the help view.
	 */
	public static TabItem addWebView(String urlAddr, TabItem tiOld){
		
		if ( urlAddr == null )
			urlAddr = "about:blank";
		if ( !urlAddr.equals("about:blank")  ){
			helpView.hideHelpView();
		}


		Log.d("addWebView", "tiOld:" + tiOld );

		final WebView myWebView = new WebView(MainActivity.m_ma);

		TabItem ti = tiOld;
		if (tiOld == null) {
			ti = new TabItem(myWebView);
			ti.m_url = urlAddr != null ? urlAddr : "";
			listTabItems.add(ti);
		}else
		{
			tiOld.m_webview = myWebView;
			urlAddr = tiOld.m_url;
		}
		final TabItem tab = ti;
		// New WebViews start hidden; setCurTab is what makes one visible.
		myWebView.setVisibility(View.INVISIBLE);
		Log.d("Tabs", "addWebView  " + ti.m_url);

		TextView tv = MainActivity.m_ma.m_layout.findViewById(R.id.idTabCount);
		if ( tv != null )
			tv.setText(""+ listTabItems.size());

		// hide the top bar when scrolling down, show it again when scrolling back up
		myWebView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				int scrollY = myWebView.getScrollY();

				// Hides the bar once the page is scrolled more than one bar height past
				// minScrollY, and shows it again at the top or after scrolling up more than one
				// bar height from the deepest point. Example with a 150-pixel bar: scrolling to
				// 151 hides it, scrolling to 800 raises maxScrollY, and going back to 649 shows it
				// and sets minScrollY to 649, so the next hide needs 800.
				if (!tab.m_noTopBar && scrollY > tab.minScrollY + MainActivity.m_topBarHeight ){
					tab.lastScrollY = scrollY;
					tab.maxScrollY = scrollY;
					tab.minScrollY = 0;
					Log.d("scroll","+++ lastScrollY "  + scrollY);
					tab.m_noTopBar = true;
					animateTop(myWebView, 0);
				}
				else
					if (  tab.m_noTopBar && ( scrollY == 0 || scrollY < tab.maxScrollY - MainActivity.m_topBarHeight  )  )
					{
						Log.d("scroll","+++ show bar "  + scrollY);
						tab.lastScrollY = scrollY;
						tab.maxScrollY = scrollY;
						tab.minScrollY = scrollY;
						tab.m_noTopBar = false;
						animateTop(myWebView, MainActivity.m_topBarHeight);
					}

				// Runs on every event, so maxScrollY and minScrollY follow the extremes between
				// toggles.
				tab.lastScrollY = scrollY;
				if ( scrollY > tab.maxScrollY )
					tab.maxScrollY = scrollY;
				if  ( scrollY < tab.minScrollY )
					tab.minScrollY  = scrollY;

              }
		});

		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
                webSettings.setAllowContentAccess(true);
                webSettings.setMediaPlaybackRequiresUserGesture(false);

		// Scale 1 together with overview mode and a wide viewport opens pages zoomed out to their
		// full width.
		myWebView.setInitialScale(1);
		myWebView.getSettings().setLoadWithOverviewMode(true);
		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.getSettings().setSupportZoom(true);
		myWebView.getSettings().setBuiltInZoomControls(true);
		myWebView.getSettings().setDisplayZoomControls(false);
		MyWebViewClient wv = new MyWebViewClient();
		wv.m_ti = ti;
		myWebView.setWebViewClient(wv);

		// Records the user agent string of a fresh WebView.
		MainActivity.m_defaultUserAgent = myWebView.getSettings().getUserAgentString();
		// ServiceWorkerController is process-wide, so each call replaces the client set by the
		// previous tab, and service-worker requests reach checkRequest of the tab created last.
		ServiceWorkerController.getInstance().setServiceWorkerClient( new ServiceWorkerClient(){
                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                                tab.checkRequest(request);
                                // Returning null lets the request go to the network unchanged;
                                // checkRequest only observes it.
                                return null;
                        }
            });

		// The WebView cache is shared by all WebViews in the app, so clearing it here affects
		// every tab.
		myWebView.clearCache(true);

		if (urlAddr != null)
			myWebView.loadUrl(urlAddr);
		myWebView.setId(R.id.id_webview);


		myWebView.setDownloadListener(new DownloadListener() {
				    @Override
				    public void onDownloadStart(String url, String userAgent,
				                                String contentDisposition, String mimetype,
				                                long contentLength) {
						Log.d("myTag", url + "   " + mimetype);
				    }
		});

		// Fills the layout between the top and bottom bars; the top margin set here is what
		// animateTop later moves.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		lp.setMargins(0, MainActivity.m_topBarHeight, 0,MainActivity.m_bottomBarHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		myWebView.setLayoutParams( lp );
		MainActivity.m_ma.m_layout.addView( myWebView );
		MainActivity.m_ma.registerForContextMenu(myWebView);

		myWebView.getSettings().setSupportMultipleWindows(true);
		myWebView.setWebChromeClient(new WebChromeClient() {
			public void	onReceivedTitle(WebView view, String title){
				super.onReceivedTitle(view, title);
				// Each received title stores the page's current URL and title in History.
				History.addHistory(view.getUrl(),view.getTitle());
			}
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				WebView.HitTestResult result = view.getHitTestResult();
				Log.d("webview",resultMsg.toString());
				String data = result.getExtra();
				Log.d("webview", "onCreateWindow  " + view.getUrl());
				Log.d("webview", "onPageStarted   " + data);


				// requestFocusNodeHref fills the message's data with the focused link's href under
				// the key url, and a new tab loads that URL.
				Message msg = view.getHandler().obtainMessage();

				view.requestFocusNodeHref(msg);
				String url2 = msg.getData().getString("url");
				Log.d("webview", "url:   " + url2);
				int tabid = addWebView(url2, null).m_tabid;
				setCurTab( tabid );

				// Returning false tells the WebView that no window was created, so resultMsg is
				// not used; the new tab opened above shows the link instead.
				return false;
			}

			@Override
			public void onPermissionRequest(PermissionRequest req){
				Log.d("Permission","onPermissionRequest");
				super.onPermissionRequest(req);
			}
		});


		return ti;
	}



	/**
	 * Writes one line per tab in list order, e.g. TabItem [active=1, m_url="about:blank"]; a null
	 * m_url is written as the text null.
	 */
	public static void saveTabs(){
		String save = "";
		for(TabItem ti : listTabItems){
			save += "TabItem [active=" + (ti.m_tabid == curTabItem ? 1 : 0) + ", m_url=\"" + ti.m_url + "\"]" + "\n";
		}
		String filename = "tabs.dat";
		SerializeObj.WriteSettings(MainActivity.m_ma, save, filename);
	}

	/**
	 * When tabs are still in memory, each gets a new WebView for its stored URL and the current
	 * tab is shown again; otherwise tabs are rebuilt from tabs.dat. Returns true when at least one
	 * tab exists afterwards.
	 */
	public static boolean loadTabs(){

		Log.d("loadTabs", "load" );
		if ( listTabItems.size() > 0 ){
			for(TabItem ti : listTabItems){
				TabItem.addWebView(null, ti);
			}
			TabItem.setCurTab(TabItem.curTabItem);
			return true;
		}

		int ret = 1;
		int actTabId = -1;

		try {
			// A missing file throws FileNotFoundException, an IOException, so the catch below
			// leaves the list empty and the method returns false.
			InputStream fIn = MainActivity.m_ma.openFileInput("tabs.dat");
			if (fIn != null) {
				InputStreamReader isr = new InputStreamReader(fIn);

				BufferedReader buffreader = new BufferedReader(isr);
				String readString = buffreader.readLine();
				while (readString != null) {

					Log.d("jdoe","load:" + readString );
					String url = Helper.findString( readString, "m_url" );
					// Lines saved from a tab with a null m_url carry the text null and are
					// skipped.
					if ( url.compareTo("null")!=0 ) {
						TabItem ti = TabItem.addWebView(url,null);
						// The first loaded tab becomes current by default, and a later line marked
						// active=1 replaces it. Example: lines A active=0, B active=1 and C
						// active=0 make B current.
						if ( actTabId >= 0 ){
							long lval = Helper.findLong( readString, "active");
							if ( lval == 1 )
								actTabId = ti.m_tabid;
						}
						else
							actTabId = ti.m_tabid;
					}
					readString = buffreader.readLine();
				}
				if ( actTabId >= 0 )
					TabItem.setCurTab( actTabId );
				isr.close();
				fIn.close();
			}
		} catch (IOException ioe) {
		}
		if (listTabItems.size() <= 0 )
			ret =0;
		return (ret>0);

	}
	
}
