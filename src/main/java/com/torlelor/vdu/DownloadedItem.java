/*
 * Keeps the list of downloaded videos as static state, saves it to "downloaded.dat", and runs the
 * list's actions: info, rename, move to or from the gallery, audio conversion, removal, sorting
 * and next/previous navigation. saveDownloaded writes each item's toString line, and
 * loadDownloaded reads each line back key by key through Helper.findString/findLong, so the
 * toString keys and the loader must stay in step. Items are addressed by in-memory ids drawn from
 * bid, and most changes end in saveDownloaded. Nearly every method reaches the UI and storage
 * through MainActivity.m_ma, so that activity must exist before any of them is called.
 */
package com.torlelor.vdu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class DownloadedItem {
	
	/**
	 * Next id to hand out; it only increases, and loadDownloaded does not reset it, so ids stay
	 * unique within a run even across reloads.
	 */
	static public int bid = 1;
	
	int id;
	/**
	 * Zero means the size has not been read yet; reloadThumb then stores the real length, or 1
	 * when the file is missing or empty, so a value of 1 or less triggers another disk check.
	 */
	long bytes = 0;
	/**
	 * The zero-padded format makes plain string comparison sort by time, which
	 * sortDownloadedVideos relies on.
	 */
	String time;  // yyyy-MM-dd HH:mm:ss
	String url;
	String siteurl;  // server url
	String fname;
	String thumbname;
	String title;
	/**
	 * Cached thumbnail, never persisted; reloadThumb rebuilds it from thumbname or from the video
	 * itself.
	 */
	Bitmap bmp=null;
	int nLoadState=0;
	public static int m_badgeNumber=0;
	/**
	 * Display order of the list; removeEmpty may replace this reference, so code should not keep
	 * its own copy of it.
	 */
	static ArrayList<DownloadedItem> m_aDownloaded = new ArrayList<DownloadedItem>();
	
	/**
	 * Menu id of the active sort key, compared against the menu ids in sortDownloadedVideos.
	 */
	static int sortId = R.id.menusortdate; 
	static boolean sortOrder = false;  // false for inc
	
	/**
	 * Holds the most recently shown file info dialog.
	 */
	static AlertDialog m_dialog=null;
	


	@Override
	public String toString() {
		// This line is the persisted record format; the stored id is ignored on load, where a
		// fresh id is assigned.
		return "DownloadedItem [id=" + id + ", bytes=" + bytes + ", time=\"" + time + "\", url=\"" + url
				+ "\",  siteurl=\"" + siteurl + "\", fname=\"" + fname + "\", thumbname=\"" + thumbname + "\", title=\"" + title + "\"]";
	}

	/**
	 * Inflates from MainActivity.m_ma but builds the dialog on the given context; the dialog
	 * cannot be cancelled and closes only through its OK button, and a null bmp leaves the image
	 * empty.
	 */
	static void showFileInfoDlg(Context context, DownloadedItem di) {
		LayoutInflater li = LayoutInflater.from(MainActivity.m_ma);
		View view	= li.inflate(R.layout.fileinfo, null);
		TextView txtName = view.findViewById(R.id.id_txtFName);
		File file = new File(di.fname);
		txtName.setText(file.getName());
		TextView txtPath = view.findViewById(R.id.id_txtPath);
		txtPath.setText(file.getPath());		
		TextView txtSize = view.findViewById(R.id.id_txtSize);
		txtSize.setText(di.bytes+" "+MainActivity.m_ma.getResources().getString(R.string.str_bytes));
		TextView txtDate = view.findViewById(R.id.id_txtDate);
		txtDate.setText(di.time);
		ImageView imageView = view.findViewById(R.id.imageView);
		imageView.setImageBitmap(di.bmp);
		m_dialog = new AlertDialog.Builder(context)
				.setView(view)
				.setCancelable(false)
				.setNeutralButton(MainActivity.m_ma.getResources().getString(R.string.str_ok), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
				.create();
		m_dialog.show();
	}

	
	/**
	 * Shows the info dialog for the item rather than opening a folder; unknown ids are ignored.
	 */
	public static void openFolder(int fileid) {
		DownloadedItem di = getDownloadItem(fileid);
		if (di==null)
			return;
		
		showFileInfoDlg(MainActivity.m_ma, di);
	}//openFolder
	
	
	/**
	 * The progress entry is created on the calling thread before the worker starts, and the worker
	 * removes it once convertVideoToAudio returns.
	 */
	public static void convertToAac_async(int fileid) {
		final DownloadedItem di = getDownloadItem(fileid);
		if (di==null)
			return;
		final Progress p=Progress.addProgressConvert(di.fname, di.title);
		Thread thread = new Thread("convertVideoToAudio") {
		    public void run() {
		    	MyMedia.convertVideoToAudio(di.fname, di.title, p);
		    	Progress.removeProgress(p.id);
		    }
	    };
	    thread.start();		
	}//convertToAac_async
	
	
	/**
	 * Works in both directions: a file already in the gallery moves back into the app's "video"
	 * folder, and any other file moves into the gallery, which requires the purchased pack.
	 */
	public static void movetogallery(int fileid) {
		DownloadedItem di = getDownloadItem(fileid);
		if (di==null)
			return;

		if (DownloadToGallery.isInGallery(di)) {
			String vpath = MainActivity.m_ma.getExternalFilesDir(null).getAbsolutePath()+"/video";
			File dir = new File(vpath);
			File  srcfile = new File(di.fname);
			// Takes the text after the last dot, so "/a/clip.mp4" gives "mp4"; with no dot,
			// lastIndexOf gives -1 and the whole path is used.
			String ext = di.fname.substring(di.fname.lastIndexOf(".")+1);
			// The new name comes from the title, not the old file name.
			String fname = DownloadToGallery.createNewFilename(dir, di.title, ext);
			File  dstfile = new File(fname);
			
			Log.d("Rename", "rename   "+di.fname+"   ->   "+fname);
			// If renameTo returns false, the record and the media store are left as they were.
			if (srcfile.renameTo(dstfile)) {
				// di.fname still holds the old gallery path here, because it is updated only after
				// the media store step; the step therefore targets the old location, by a rescan
				// below API 29 and by deleting its content URI from API 29 on.
				if (Build.VERSION.SDK_INT < 29) {
					MediaScannerConnection.scanFile(MainActivity.m_ma, new String[] {di.fname}, new String[] {"video/mp4"}, 
							new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri)
						{
						}
					});
				}
				else {
					Uri uri = DownloadToGallery.getUriFromPath(di.fname);
					if (uri!=null) {
						Log.d("rename", "delete:"+uri.toString()+"   "+di.fname);
						MainActivity.m_ma.getContentResolver().delete(uri, null, null);
					}//if
				}				
				
				di.fname=fname;
				saveDownloaded();
			}//renameTo
		}//isInGallery
		else {
			// Without the pack, the billing dialog is shown and nothing moves.
			if (billingView.isBought(billingView.m_packId)==0) {
				billingView.showBillingDlg(null);
				return;
			}
			if (DownloadToGallery.moveToGallery(di))
				saveDownloaded();
		}
	}//movetogallery
	

	
	/**
	 * Splits the full path into a directory with its trailing slash, a base name and an extension,
	 * and offers only the base name for editing, so "/sd/v/clip.mp4" gives "/sd/v/", "clip" and
	 * ".mp4"; a separator at index 0 or none at all leaves the string unsplit.
	 */
	public static void renameFile(int fileid) {
		final DownloadedItem di = getDownloadItem(fileid);
		if (di==null)
			return;
		String fname = di.fname;
		int pos1 = fname.lastIndexOf('/');
		String path="";
		if (pos1>0)
			path = fname.substring(0, pos1+1);
		if (pos1>0)
			fname = fname.substring(pos1+1);
		
		int pos2 = fname.lastIndexOf('.');
		String ext="";
		if (pos2>0)
			ext = fname.substring(pos2);
		if (pos2>0)
			fname = fname.substring(0, pos2);

		LayoutInflater inflater = LayoutInflater.from(MainActivity.m_ma);
		View view		= inflater.inflate(R.layout.rename, null);
		TextView txtPath = view.findViewById(R.id.id_path);
		txtPath.setText(path);		
		final EditText edtFName = view.findViewById(R.id.id_edit);
		edtFName.setText(fname);

		AlertDialog dialog = new AlertDialog.Builder(MainActivity.m_ma)
			.setView(view)
			.setCancelable(false)
			.setPositiveButton(MainActivity.m_ma.getResources().getString(R.string.str_ok), 
					new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.d("rename", di.fname+"   ->   "+edtFName.getText().toString());
					// renameVideo gets the old full path and the new base name; a null result
					// leaves the record untouched, otherwise the entered text also becomes the
					// title.
					String newfilename = DownloadToGallery.renameVideo(di.fname, edtFName.getText().toString());
					Log.d("rename", "newfilename:"+newfilename);
					if (newfilename!=null) {
						di.fname = newfilename;
						di.title = edtFName.getText().toString();
						DownloadedItem.saveDownloaded();
						dialog.dismiss();
					}
				}
			})
			.setNegativeButton(MainActivity.m_ma.getResources().getString(R.string.str_cancel), 
					new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.show();
		
	}//renameFile
	
	
	/**
	 * Keeps the first entry for each file path and drops later duplicates and entries whose file
	 * no longer exists, so [A(x), B(y), C(x)] keeps A and B when both files exist.
	 */
	public static void removeEmpty() {
		ArrayList<DownloadedItem> aDownloaded = new ArrayList<DownloadedItem>();
		
		for(DownloadedItem di1: m_aDownloaded) {
			boolean mayBeDel=false;
			// The inner scan stops on reaching di1 itself, so only earlier entries count as its
			// duplicate.
			for(DownloadedItem di2: m_aDownloaded) {
				if (di1==di2)
					break;
				if (di2.fname.equals(di1.fname) && di1!=di2) {
					mayBeDel = true;	// double
					break;
				}
			}
			if (!mayBeDel && (new File(di1.fname)).exists()) {
				aDownloaded.add(di1);
			}
		}
	    // The kept list is a subset, so equal sizes mean nothing was dropped and no save or
	    // refresh is needed.
	    if (aDownloaded.size()!=m_aDownloaded.size()) {
	    	m_aDownloaded = aDownloaded;
	    	refreshListView();
	        saveDownloaded();
	    }
	}//removeEmpty
	
	
	/**
	 * Thumbnails are always deleted, video files only on request; the list is then emptied, the
	 * badge shows 0, and the empty list is saved.
	 */
	public static void removeAllNoDialog(boolean removeVideoFile) {
		for(DownloadedItem di: m_aDownloaded) {
			if (removeVideoFile) {
				(new File(di.fname)).delete();
				di.fname=null;
			}
			if (di.thumbname!=null)
				(new File(di.thumbname)).delete();
		}
		m_aDownloaded.clear();
        MainActivity.m_ma.updateBadge(m_aDownloaded.size(), R.id.id_downloaded);
		refreshListView();
        saveDownloaded();
	}
	
	
	
	public static void removeAll() {
		// The first listener keeps the video files and the second deletes them.
		Helper.askToRemove(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeAllNoDialog(false);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeAllNoDialog(true);
			}
		});
	}//removeAll
	

	
	public static void refreshListView() {
	    final ListView listView = MainActivity.m_ma.m_layout.findViewById(R.id.id_downloadedlist);
		// Assumes the list view's adapter is a DownloadedListAdapter.
		DownloadedListAdapter listAdapter = (DownloadedListAdapter) listView.getAdapter();
		listAdapter.updateList();
	} //refreshListView
	

	/**
	 * A newSortId of 0 reapplies the current key and order and only redraws the icons; choosing
	 * the current key again flips the order, and a new key starts in ascending order.
	 */
	public static void sort(Menu menu, int newSortId) {
		MenuItem oldmi = menu.findItem(sortId);
		if (oldmi!=null)
			oldmi.setIcon(R.drawable.icon_empty);
		if (newSortId!=0) {
			if (sortId==newSortId) {
				sortOrder = !sortOrder;
			}
			else {
				sortId = newSortId;
				sortOrder = false;
			}
		}	
		MenuItem newmi = menu.findItem(sortId);
		if (newmi!=null)
			newmi.setIcon(sortOrder?R.drawable.icon_up:R.drawable.icon_down);
		sortDownloadedVideos();
		refreshListView();
	}//sort
	
	
	public static void sortDownloadedVideos() {
		// Size compares numerically; name, server and date use String.compareTo, so an item loaded
		// without a time gets "2020", which sorts before any full "2020-..." stamp because it is a
		// prefix of it. An unknown key returns 0 and keeps the current order.
		Collections.sort(m_aDownloaded, new Comparator<DownloadedItem>() {
			  @Override
			  public int compare(DownloadedItem a, DownloadedItem b) {
				  if (sortId==R.id.menusortsize) {
					if (a.bytes>b.bytes) {
						return sortOrder?-1:1;
					}
					else if (a.bytes<b.bytes) {
						return sortOrder?1:-1;
					}
				  	return 0;
				  }
				  if (sortId==R.id.menusortname) {
					  int aa = a.title.compareTo(b.title);
					  return sortOrder?-aa:aa;
				  }
				  if (sortId==R.id.menusortserver) {
					  int aa = a.siteurl.compareTo(b.siteurl);
					  return sortOrder?-aa:aa;
				  }
				  if (sortId==R.id.menusortdate) {
					  int aa = a.time.compareTo(b.time);
					  return sortOrder?-aa:aa;
				  }
				  return 0;
			  }
			});
	}//sortDownloadedVideos
	
	
	
/**
 * URLs starting with "http" are read by the retriever with empty headers, and local paths through
 * a file descriptor; errors are logged and give null.
 */
public static Bitmap retriveVideoFrameFromVideo(String videoPath){
    Bitmap bitmap = null;
    MediaMetadataRetriever mediaMetadataRetriever = null;
    try
    {
    	Log.d("frank", "getthumb:"+videoPath);
    	mediaMetadataRetriever = new MediaMetadataRetriever();
	    if (videoPath.indexOf("http")==0)
	    	mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
	    else {
	    	File sourceFile = new File(videoPath);
	    	FileInputStream inputStream = new FileInputStream(sourceFile.getAbsolutePath());
		    mediaMetadataRetriever.setDataSource(inputStream.getFD());
		    inputStream.close();
	    }
        // Asks for the sync frame nearest 10,000,000 microseconds (10 s), then falls back to time
        // 0 when that gives no frame.
        bitmap = mediaMetadataRetriever.getFrameAtTime(10000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (bitmap==null)
        	bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }
    catch (Exception e) {
	    e.printStackTrace();
	    Log.d("frank", "err"+e.getMessage());
    }
    finally
    {
        // The retriever is released whether or not extraction succeeded.
        if (mediaMetadataRetriever != null)
        {
            try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
        }
    }
    return bitmap;
}//retriveVideoFrameFromVideo


	/**
	 * Fills in the size first, then the thumbnail: a cached bmp is kept, a saved thumbnail file is
	 * decoded if present, and otherwise a frame is taken from the video and saved as PNG. For
	 * example, a new item with bytes 0 and a 5 MB file gets bytes 5242880 and a thumbnail, while a
	 * missing file leaves bytes 1 and no thumbnail.
	 */
	void reloadThumb() {
		Log.d("reloadThumb", "fname:"+bytes+"  "+fname);
		if (fname==null)
			return;
		if (bytes<=1) {
	        File file = new File(fname);
	        Log.d("reloadThumb", fname);
	        if (file.exists()) {
	            Log.d("reloadThumb", "exist");
	            bytes = file.length();
	        }//exist
	        Log.d("reloadThumb", "size:"+bytes);
	        if (bytes<1)
	        	bytes = 1;
		}
		// A size of 1 or less means no usable file, so no thumbnail is attempted.
		if (bytes<=1 || bmp!=null) {
			return;
		}
		Log.d("reloadThumb", "load thumbname:"+thumbname);
		if (thumbname!=null) {
	        try {
				bmp = BitmapFactory.decodeFile(thumbname);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }			
		}
		if (bmp==null) {  // if bitmap cannot be decoded
	        bmp = retriveVideoFrameFromVideo(fname);
	        if (bmp!=null) {
	    		String fdir = MainActivity.m_ma.getExternalFilesDir(null).getAbsolutePath()+"/thumbs";
	    		File dir = new File(fdir);
	    		dir.mkdirs();
	    		// A name is generated only when none is stored, so an existing but undecodable
	    		// thumbnail file is overwritten in place.
	    		if (thumbname==null)
	    			thumbname = DownloadToGallery.createNewFilename(dir, title, "png");
				Log.d("reloadThumb", "save thumbname:"+thumbname);
	    		try (final FileOutputStream out = new FileOutputStream(thumbname)) {
	    			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
	    		    // PNG is a lossless format, the compression factor (100) is ignored
	    			out.flush();
	    			out.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}//try
	        }
		}//if
	}//reloadThumb	
	
	
    /**
     * One toString line per item, in current list order.
     */
    public static void saveDownloaded() {
		String res="";
		for (DownloadedItem item : m_aDownloaded) {
			res += item.toString()+"\n";
		}
		Log.d("saveDownloaded", res);
		SerializeObj.WriteSettings(MainActivity.m_ma, res, "downloaded.dat");
    }//saveDownloaded

   
	
	
	/**
	 * Clears the list before reading; the directory listing only logs file names. A missing file,
	 * as on first run, leaves the list empty, and the badge is updated in every case.
	 */
	public static void loadDownloaded() {
		m_aDownloaded.clear();
		Log.d("loadDownloaded", "load "+MainActivity.m_ma.getFilesDir());

		try {
			final String filesDir  =
				    MainActivity.m_ma.getFilesDir().toString();
			Log.d("loadDownloaded", "Path: "+filesDir);
			File dir = new File(filesDir);
			File[] files = dir.listFiles();
			Log.d("loadDownloaded", "Size: "+ files.length);
			for (int i = 0; i < files.length; i++)
			{
			    Log.d("loadDownloaded", "FileName:" + files[i].getName());
			}			
			InputStream instream = MainActivity.m_ma.openFileInput("downloaded.dat");
			Log.d("loadDownloaded", "load "+instream.toString());

			if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;

                // save the data on string line variable
                while (( line = buffreader.readLine()) != null) {
                	Log.d("loadDownloaded", "load:"+line);
                    DownloadedItem downloadItem  = new DownloadedItem();
                    // Ids are reassigned on each load, so ids from an earlier load or run do not
                    // carry over.
                    downloadItem.id = bid++;
                    downloadItem.fname = Helper.findString(line, "fname");
                    downloadItem.thumbname = Helper.findString(line, "thumbname");
                    downloadItem.time = Helper.findString(line, "time");
                    if (downloadItem.time==null)
                    	downloadItem.time = "2020";
                    downloadItem.siteurl = Helper.findString(line, "siteurl");
                    downloadItem.title = Helper.findString(line, "title");
                    downloadItem.url = Helper.findString(line, "url");
                    downloadItem.bytes = Helper.findLong(line,"bytes");
                    m_aDownloaded.add(downloadItem);
                }//while
                instream.close();
						
            }//if
		} catch (FileNotFoundException e) {
        	Log.d("loadDownloaded", "err1");
		} catch (IOException e) {
        	Log.d("loadDownloaded", "err2");
		}//catch
		MainActivity.m_ma.updateBadge(m_aDownloaded.size(), R.id.id_downloaded);
	}//loadDownloaded
	
	
	
	/**
	 * Stamps the current local time, and sets bytes to 0 so that reloadThumb reads the real size
	 * and builds the thumbnail before the item is listed.
	 */
	public static DownloadedItem addDownloaded(Progress p) {
		DownloadedItem item = new DownloadedItem();
		item.id = bid++;
		Date d = Calendar.getInstance().getTime();
        DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = f.format(d);		
		item.time = date;
		item.url = p.url;
		item.title = p.title;
		item.bmp = null;
		item.bytes = 0; 
		Log.d("share", "addDownloaded siteurl: "+p.siteurl);
		item.siteurl = p.siteurl;
		item.fname = p.fname;
		item.reloadThumb();
		// The item is inserted first, but the following sort decides its final position under the
		// current sort key.
		m_aDownloaded.add(0,item);

		Log.d("share", "beforesort");
		sortDownloadedVideos();
		Log.d("share", "aftersort");

		MainActivity.m_ma.updateBadge(m_aDownloaded.size(), R.id.id_downloaded);
		MainActivity.m_ma.updateMessage(MainActivity.MainMode.DOWNLOADS);
		saveDownloaded();
		return item;
	}//addDownloaded
	
	
	
	/**
	 * Removing inside the for-each is allowed only because the loop breaks right after. The record
	 * is saved before any file is deleted, and the thumbnail is always deleted.
	 */
	static void removeDownloaded(int fileid, boolean deletefile) {
		for(DownloadedItem di: m_aDownloaded) {
			if (di.id==fileid) {
				m_aDownloaded.remove(di);
				MainActivity.m_ma.updateBadge(m_aDownloaded.size(), R.id.id_downloaded);
				saveDownloaded();
				if (deletefile) {
					// The media store entry is deleted by its content URI when one is found, and
					// then the file itself.
					Uri uri = DownloadToGallery.getUriFromPath(di.fname);
					if (uri!=null) {
						Log.d("delete", uri.toString()+"   "+di.fname);
						MainActivity.m_ma.getContentResolver().delete(uri, null, null);
					}					
					(new File(di.fname)).delete();
				}
				if (di.thumbname!=null)
					(new File(di.thumbname)).delete();
				break;
			}//if
		}//for m_aDownloaded
	}//removeDownloaded


	/**
	 * Linear search by id, returning null when no item has that id; callers return early on null.
	 */
	static DownloadedItem getDownloadItem(int fileid) {
		for(DownloadedItem di: m_aDownloaded) {
			if (di.id==fileid) {
				return di;
			}
		}//for
		return null;
	}//getDownloadItem	
	
	
	/**
	 * A null item gives the first entry; otherwise it gives the entry after it, wrapping to the
	 * first, so with [A, B, C] next(C) is A, and an item not in the list also gives the first.
	 */
	static DownloadedItem getNext(DownloadedItem di) {
		if (di==null)
			return m_aDownloaded.get(0);
		Boolean get=false;
		for(DownloadedItem d: m_aDownloaded) {
			if (d.id==di.id) {
				get=true;
			}
			else if (get==true) {
				return d;
			}
		}//for
		return m_aDownloaded.get(0);
	}//getNext
	
	static DownloadedItem getPrev(DownloadedItem di) {
		if (m_aDownloaded.size()<1)
			return null;
		// Starting from the last entry makes the first item wrap around, so with [A, B, C] prev(A)
		// is C and prev(B) is A; an item not in the list gives the last entry.
		DownloadedItem prev = m_aDownloaded.get(m_aDownloaded.size()-1);
		for(DownloadedItem d: m_aDownloaded) {
			if (d.id==di.id) {
				return prev;
			}
			prev = d;
		}//for
		return prev;
	}//getPrev
	

	
}//class DownloadedItem
