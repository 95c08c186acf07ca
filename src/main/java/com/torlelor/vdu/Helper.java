/*
 * Static helpers that find downloadable media in web content and act on it. Small string scanners
 * (a blank- and case-insensitive search, tag and key=value extractors, entity and percent
 * decoders) feed the page scanners. Those scanners look for direct file links in HTML,
 * facebook.com page fragments, m3u8 playlist listings and JSON from the Python module "launcher".
 * Each hit becomes a FoundItem on a TabItem through createVideo, then addFormat and appendVideo.
 * GetContentLength makes blocking network calls that decide which links are kept, and
 * scanSiteAsync and ScanFacebookQuot move work onto new threads. The dialog, download, share and
 * temp-file helpers use the static MainActivity.m_ma, so it must be set before they are called.
 */
package com.torlelor.vdu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Helper
{
    /**
     * Mutable int holder passed as an in/out cursor, so that FindParameter, GetParameterString and
     * GetParameterObjectParent can report how far they got and repeated calls walk forward through
     * one string.
     */
    public static class MyInt
    {
        int value;

        public MyInt()
        {
            value = 0;
        }
    }

    /**
     * Encrypt and Decrypt both index these keys by character position, so changing either key
     * stops earlier encrypted strings from decrypting to the same text.
     */
    static String szKey1 = "tr!ertz*fha-.fj45435refekr345weferwt--püü43545";
    static String szKey2 = "&%%$65&6Z5RTfgZW$%öTäR'üEzFGFOeewe4)$rt%z45EJz7";

    /**
     * Each replaceAll removes at most one whitespace character, because the character class has no
     * quantifier: "\n\n ab \t" becomes "\n ab ".
     */
    public static String myTrim( String s)
    {
        final String ws = "\n\r\t ";
        return s.replaceAll("^["+ws+"]","").replaceAll("["+ws+"]$","");
    }

    /**
     * The result is File.renameTo's own, so a failed rename shows up only as false and never as an
     * exception.
     */
    public static boolean myRenameFile( String szOldFile, String szNewFile)
    {
        File file = new File(szOldFile);
        File file2 = new File(szNewFile);
        if (file.renameTo(file2))
            return true;
        return false;
    }

    /**
     * Reverses Encrypt. The input is read two characters at a time and each pair is rebuilt into
     * one value. Each value is XORed with szKey2 and then has szKey1 subtracted, in the reverse
     * order of Encrypt. The key index is i/2, the position of the original character, so it lines
     * up with Encrypt's index. The input length must be even, because charAt(i+1) throws
     * StringIndexOutOfBoundsException on a trailing odd character.
     */
    public static String Decrypt( String s)
    {
        int key1Len = szKey1.length();
        int key2Len = szKey2.length();
        int l = s.length();
        StringBuilder sb = new StringBuilder(l);

        for (int i = 0; i < l; i+=2)
        {
            char c1 = s.charAt(i);
            char c2 = s.charAt(i+1);
            // The first character holds the low four bits offset from 'A' and the second holds the
            // rest offset from 'a', so the pair "Ke" gives 10 + 16*4 = 74 before the keys are
            // undone.
            c1 = (char) (c1-'A' + 16*(c2-'a'));
            // Decrypt...
            char key = szKey2.charAt((i/2) % key2Len);
            // The XOR comes first because Encrypt applied it last; swapping these two steps would
            // no longer invert Encrypt.
            c1 ^= key;
            key  = szKey1.charAt((i/2) % key1Len);
            c1 -= key;
            sb.append(c1);
        }

        return sb.toString();
    }

    /**
     * Each character has the szKey1 character at the same index added, modulo the key length, and
     * the sum is then XORed with the matching szKey2 character. The resulting int is written as
     * two characters, so the output is always exactly twice as long as the input. The sum can
     * exceed 255, so c/16 can be above 15 and the second character can go past 'p'. Decrypt still
     * recovers the value because it multiplies that offset back by 16.
     */
    public static String Encrypt( String s)
    {
        int key1Len = szKey1.length();
        int key2Len = szKey2.length();
        int l = s.length();
        StringBuilder sb = new StringBuilder(2*l);

        for (int i = 0; i < l; i++)
        {
            int c = s.charAt(i);
            // Encrypt...
            char key = szKey1.charAt(i % key1Len);
            c += key;
            key  = szKey2.charAt(i % key2Len);
            c ^= key;
            // Example: c = 74 writes 'A'+10 = 'K' followed by 'a'+4 = 'e'.
            sb.append( (char) ('A'+( c%16)));
            sb.append( (char) ('a'+(c/16)));
        }

        return sb.toString();
    }

    /**
     * Shares a saved video file through the system chooser, but only once the purchase check
     * passes. When billingView.isBought reports 0 for m_packId, the billing dialog opens, nothing
     * is shared and false is returned. Otherwise an ACTION_SEND intent typed video/mp4 is started
     * from MainActivity.m_ma and true is returned, without waiting for the user's choice.
     */
    public static boolean shareFile(String szFile, View v)
    {
        if (billingView.isBought(billingView.m_packId) == 0)
        {
            billingView.showBillingDlg( v);
            return false;
        }

        TabItem.getCurTabitem();
        File filelocation = new File(szFile);

        Uri path;

        if (Build.VERSION.SDK_INT < 24)
            path = Uri.fromFile(filelocation);
        else
            path = FileProvider.getUriForFile(MainActivity.m_ma, BuildConfig.APPLICATION_ID + ".provider", filelocation);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Without this flag the receiving app could not open the content Uri.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, path);
        shareIntent.setType("video/mp4");
        MainActivity.m_ma.startActivity(Intent.createChooser(shareIntent, "Share Video"));
        return true;
    }

    /**
     * Finds the first "<tag", skips to its '>' so attributes are allowed, and returns the text up
     * to the next "</tag", trimmed and entity-decoded. The search also matches longer tag names
     * that start with tag, such as "<titles" for "title". It returns null when the opening tag,
     * its '>' or the closing tag is missing. Example: "<title lang=x> A &amp; B </title>" gives "A
     * & B".
     */
    public static String FindHtmlTag( String s, String tag)
    {
        int p;
        int l = s.length();
        int gt;

        p = s.indexOf("<"+tag);
        if (p < 0)
            return null;

        gt = p;
        while (gt < l && s.charAt(gt) != '>')
            gt++;
        if (gt >= l)
            return null;
        gt++;
        p = s.indexOf("</"+tag, gt);
        if (p < 0)
            return null;
        return DecodeHtmlString( myTrim( UTF82CString( s.substring( gt, p))));
    }

    /**
     * Needs the exact "<tag>" with no attributes and returns the raw inner text without trimming
     * or decoding. Example: "<a><title>x</title>" gives "x"; null when either tag is missing.
     */
    public static String GetXMLTag( String s, String tag)
    {
        int p;
        int r;

        String szTagStart = "<"+tag+">";
        String szTagEnd = "</"+tag+">";

        p = s.indexOf( szTagStart);
        if (p >= 0)
        {
            r = p + szTagStart.length();
            p = s.indexOf(szTagEnd, r);
            if (p >= 0)
                return s.substring(r, p);
        }

        return null;
    }

    // Case-insensitive search ignoring blanks and tabs; returns the position after the match or 0
    public static int strstriIgnoreBlanks(final String strBig, final String strSmallArg)
    {
        // For each start index i, the loop walks strBig and the lowered strSmall side by side,
        // skips spaces and tabs in both, and lowers each strBig character before comparing. The
        // result is the strBig index just after the last matched character. Because 0 means no
        // match, callers test for p <= 0. Example: strBig "a X y" and strSmall "xy" fail at i=0
        // and match from i=1, returning 5.
        int l1 = strBig.length();
        int l2 = strSmallArg.length();
        String strSmall = strSmallArg.toLowerCase();

        for (int i = 0; i < l1; i++)
        {
            int i2 = 0;
            int j;

            for (j = i; j < l1; j++)
            {
                while (j < l1)
                {
                    if (strBig.charAt(j) == '\t' || strBig.charAt(j) == ' ')
                        j++;
                    else
                        break;
                }
                while (i2 < l2)
                {
                    if (strSmall.charAt(i2) == '\t' || strSmall.charAt(i2) == ' ')
                        i2++;
                    else
                        break;
                }

                // The pattern is used up once only blanks remain in it, so trailing blanks in
                // strSmall never need a counterpart in strBig.
                if (i2 >= l2)
                    return (j);
                if (j >= l1)
                    break;
                char c2 = strSmall.charAt(i2);
                if (Character.toLowerCase( strBig.charAt( j)) != c2)
                    break;
                i2++;
            }
            if (i2 >= l2)
                return (j);
        }
        return( 0);
    }

    /**
     * Returns the text between szSeek and szEnd. When pos holds a positive value, only s from that
     * offset is searched. pos then grows by the match end in that shortened string, so it ends up
     * just after szSeek in the original s, not after the value. szSeek is located with
     * strstriIgnoreBlanks, so case, blanks and tabs in it are ignored. The result is null when s
     * is null, szSeek is missing or the end is not found.
     */
    public static String FindParameter( String s, String szSeek, String szEnd, MyInt pos)
    {
        int p, p2;
        int l;

        if (s == null)
            return null;
        if (pos != null && pos.value > 0)
            s = s.substring(pos.value);
        l = s.length();

        p = strstriIgnoreBlanks(s, szSeek);
        if (p <= 0)
            return null;
        if (pos != null)
            pos.value += p;
        // With a plain quote as the end, a backslash skips the next character, so escaped quotes
        // stay in the value. Example: for s = "text":"a\"b", and szSeek "text":" the result is
        // a\"b.
        if (szEnd.equals("\""))
        {
            for (p2 = p; p2 < l; p2++)
            {
                if (s.charAt(p2) == '\\')
                {
                    if (p2+1 < l)
                        p2++;
                }
                else if (s.charAt(p2) == '"')
                    break;
            }
            if (p2 >= l)
                return null;
        }
        else if (szEnd.equals("\\\""))
        {
            for (p2 = p; p2 < l; p2++)
            {
                if (p2+3 < l && s.charAt(p2) == '\\' && s.charAt(p2+1) == '\\' && s.charAt(p2+2) == '\\')
                    p2+=3;
                else if (s.charAt(p2) == '\\' && s.charAt(p2+1) == '"')
                    break;
            }
            if (p2 >= l)
                return null;
        }
        else
        {
            // Any other end marker is a plain substring search starting at the value.
            p2 = s.indexOf(szEnd , p);
            if (p2 < 0 || p2 >= l)
                return null;
        }
        return s.substring( p, p2);
    }

    /**
     * Reads a key="value" pair and returns the text between the quotes. The search is a plain
     * indexOf, so a key that ends another key also matches: "x" finds "ax=\"1\"". Example:
     * findString("a x=\"5\"", "x") gives "5". The result is null on null input, a missing key or a
     * missing closing quote.
     */
    public static String findString( String s, String szKey)
    {
        int p;

        if (s == null)
            return null;
        p = s.indexOf(szKey+"=\"");
        if (p < 0)
            return null;
        p += szKey.length() + 2;
        int p2 = s.indexOf("\"", p);
        if (p2 < 0)
            return null;
        return s.substring(p, p2);
    }

    /**
     * Reads key=value up to the next comma, or to the end of s, strips quotes and parses with
     * myParseLong. Example: "id=\"42\",n=1" with key "id" gives 42. It returns 0 when s is null or
     * the key is absent.
     */
    public static long findLong( String s, String szKey)
    {
        int p;

        if (s == null)
            return 0;
        p = s.indexOf( szKey+"=");
        if (p < 0)
            return 0;
        p += szKey.length() + 1;
        int p2 = s.indexOf(",", p);
        if (p2 < 0)
            p2 = s.length();
        Log.d("parseLong", s.substring( p, p2));

        return myParseLong(s.substring(p, p2).replace("\"", ""));
    }

    /**
     * Returns 0 unless the first character is a digit, so "-1.5" and ".5" both give 0. s must not
     * be empty, and a digit-led string that is not a number, such as "1x", still makes parseFloat
     * throw NumberFormatException.
     */
    public static float myParseFloat( String s)
    {
        char c;

        c = s.charAt( 0);
        if (c >= '0' && c <= '9')
            return Float.parseFloat(s);
        return 0f;
    }

    /**
     * Accepts a leading digit or '-', otherwise returns 0. s must not be empty, and strings such
     * as "-" or "12a" make Long.parseLong throw NumberFormatException.
     */
    public static long myParseLong( String s)
    {
        char c;

        c = s.charAt( 0);

        if (c >= '0' && c <= '9' || c == '-')
            return Long.parseLong(s);
        return 0;
    }

    /**
     * Cuts the text at the first '.', so "252.9" parses as 252. Otherwise it follows the same
     * first-character rule as myParseLong.
     */
    public static int myParseInt10( String s)
    {
        char c;
        int i = s.indexOf('.');

        if (i >= 0)
        {
          s = s.substring(0, i);
        }

        c = s.charAt( 0);

        if (c >= '0' && c <= '9' || c == '-')
            return Integer.parseInt(s);
        return 0;
    }

    /**
     * The first-character gate accepts any ASCII letter, but only a-f and A-F are hex digits, so
     * "zz" passes the gate and parseInt throws. Example: "1F4" gives 500.
     */
    public static int myParseInt16( String s)
    {
        char c;

        c = s.charAt( 0);

        if (c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')
            return Integer.parseInt(s, 16);
        return 0;
    }

    /**
     * Decodes numeric entities first, then named ones. &amp; is replaced after &lt;, &gt; and
     * &quot;, so "&amp;lt;" comes out as "&lt;" rather than "<".
     */
    public static String DecodeHtmlString(String szIn)
    {
        int p2;
        char c;
        long ll;
        String szOut = szIn;

        // The rewrite to the numeric form means the loop below turns &lrm; into the character
        // U+200E.
        szOut = szOut.replace("&lrm;", "&#8206;");

        // Replace &#122;
        int p1 = 0;
        while (true)
        {
            p1 = szOut.indexOf("&#", p1);
            if (p1 < 0)
                break;
            p2 = p1+2;

            p2 = szOut.indexOf(';', p2);
            // Only entities of up to 7 characters from '&' to ';' are decoded, e.g. "&#252;" (5)
            // or "&#x1F4;" (7). Longer ones are left as they are and the search moves on by one
            // character.
            if (p2 < 0 || (p2 - p1 > 7))
            {
                p1++;
                continue;
            }

            // An 'x' after "&#" selects hex, so "&#x1F4;" parses "1F4" as 500. Any other character
            // goes to the decimal parser, as in "&#252;", which gives 'ü'.
            c = szOut.charAt(p1+2);
            if (c == 'x')
                ll = myParseInt16(szOut.substring(p1+3, p2));
            else
                ll = myParseInt10(szOut.substring(p1+2, p2));

            // The cast to char keeps only the low 16 bits of the parsed value.
            String cc = "" + (char) ll;
            szOut = szOut.substring(0, p1) + cc + szOut.substring(p2+1);
            // p1: Position of next &#
            p1++;
        }
        szOut = szOut.replace("&lt;", "<");
        szOut = szOut.replace("&gt;", ">");
        szOut = szOut.replace("&quot;", "\"");
        szOut = szOut.replace("&apos;", "'");
        szOut = szOut.replace("&amp;", "&");
        szOut = szOut.replace("&lrm;", "&");
        szOut = szOut.replace("&nbsp;", " ");

        szOut = szOut.replace("&uuml;", "ü");
        szOut = szOut.replace("&ouml;", "ö");
        szOut = szOut.replace("&auml;", "ä");

        return szOut;
    }

    /**
     * Percent-decodes as UTF-8 with URLDecoder, which also turns '+' into a space. On a malformed
     * escape such as "%zz", URLDecoder throws IllegalArgumentException and the input is returned
     * unchanged.
     */
    public static String DecodeUriEscape(String szIn)
    {
        try
        {
            return URLDecoder.decode(szIn, "UTF8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            e.printStackTrace();
            return szIn;
        }
    }

    /**
     * Same decoding as DecodeUriEscape; the facebook.com scanners use it for JSON text and URL
     * fields.
     */
    public static String DecodeUniCodeString(String szIn)
    {
        try
        {
            return URLDecoder.decode(szIn, "UTF8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            e.printStackTrace();
            return szIn;
        }
    }

    /**
     * Returns the Content-Length header of url, optionally sending a Referer. Reading the header
     * opens the connection, so this blocks on the network. URLConnection.getContentLength gives -1
     * when the length is unknown or above the int range, and any exception gives 0. Callers
     * require sizes above fixed thresholds, so -1 and 0 both count as not found.
     */
    public static long GetContentLength( String url, WebResourceRequest request, String szReferer)
    {
        long bytes;

        Log.d("facebook", "GetContentLength:"+url+"   "+szReferer);

        try
        {
            Log.d("facebook", "GetContentLength 1");
            URLConnection conn = new URL(url).openConnection();
            if (szReferer != null)
                conn.setRequestProperty("Referer", szReferer);
            bytes = conn.getContentLength();
            // Only HTTP connections are disconnected explicitly, since plain URLConnection has no
            // disconnect.
            if (conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).disconnect();
            Log.d("facebook", "GetContentLength size:"+bytes);
        }
        catch( IOException e)
        {
            Log.d("facebook", "f1");
            bytes = 0;
        }
        catch (Exception e)
        {
            Log.d("facebook", "f2 "+e.getMessage());
            bytes = 0;
        }
        return bytes;
    }

    // Finds a url ending with szEnd, searching from pos1; returns "result" and "nextpos"
    public static Bundle FindFirstUrl(String szIn, int pos1, String szEnd, String referer)
    {
        int p1, p2;
        Bundle retVal = new Bundle();

        for (;;)
        {
            // Finds the next occurrence of szEnd, such as ".mp4", and treats it as the end of a
            // candidate URL.
            p1 = szIn.indexOf( szEnd, pos1);
            if (p1 < 0)
            {
                return null;
            }
            p2 = p1 + szEnd.length();

            // Walks back to the nearest double quote, single quote or '>', without going before
            // pos1. When none is found, the candidate starts just after pos1.
            for (; p1 > pos1; p1--)
            {
                if (szIn.charAt( p1) == '"' || szIn.charAt( p1) == '\'' || szIn.charAt( p1) == '>')
                    break;
            }
            // pos1 moves past the extension before the candidate is tested, so a rejected
            // candidate is not found again on the next pass.
            pos1 = p2 + 1;
            // A candidate that follows '>' is element text and ends at '<'; any other candidate
            // ends at the next quote.
            boolean bInXml = (szIn.charAt( p1) == '>');
            if (bInXml)
            {
                for (; p2 < szIn.length(); p2++)
                {
                    if (szIn.charAt(p2) == '<')
                        break;
                }
            }
            else
            {
                for (; p2 < szIn.length(); p2++)
                {
                    if (szIn.charAt(p2) == '"' || szIn.charAt(p2) == '\'')
                        break;
                }
            }

            p1++;

            if (szIn.indexOf( "http://", p1) == p1 || szIn.indexOf( "https://", p1) == p1 || szIn.indexOf( "www.", p1) == p1 || szIn.indexOf( "//www.", p1) == p1)
            {
                retVal.putInt("nextpos", p2);
                retVal.putString("result", szIn.substring(p1, p2));
                return retVal;
            }

            // Links written with JSON-escaped slashes have every "\/" turned back into "/".
            if (szIn.indexOf("http:\\/\\/", p1) == p1 || szIn.indexOf("https:\\/\\/", p1) == p1)        // escaped slashes
            {
                retVal.putInt("nextpos", p2);
                String szRet = szIn.substring(p1, p2).replace("\\/", "/");
                Log.d("frank1", szRet);
                retVal.putString("result", szRet);
                return retVal;
            }
            if (referer != null && (szIn.indexOf( "\\/", p1) == p1 || szIn.indexOf( "/", p1) == p1))
            {
                // szFront is the referer up to the first '/' after "://", or the whole referer
                // when it has no path.
                int p3 = referer.indexOf("://");
                String szFront = referer;
                if (p3 >= 0)
                {
                    p3 = referer.indexOf('/', p3 + 3);
                    if (p3 >= 0)
                        szFront = referer.substring(0, p3);
                }
                String szRet = szIn.substring(p1, p2).replace("\\/", "/");
                Log.d("frank2", szRet);

                retVal.putString("result", szFront + szRet);
                retVal.putInt("nextpos", p2);

                return retVal;
            }
            if (p2 <= p1)
                break;
        }
        return null;
    }

    /**
     * Turns the JSON from launcher.getVideoInfo into one FoundItem on ti. It needs a non-empty
     * "formats" array plus "title" and "thumbnail" strings, and it also stores the thumbnail in
     * ti.m_thumburl. Each format's key is "yt:format=<format_id>&url=<page>". Formats with
     * protocol "https" and "m3u8_native" are added and all others are skipped. The method returns
     * false only when formats are missing or empty. An exception later on is logged and still
     * returns true, and then the item is not appended.
     */
    public static Boolean AddYTDownloaderJson(String szUrl, TabItem ti, JSONObject jObj)
    {
        Log.e("Python", "AddYTDownloaderJson");
        Log.e("Python", jObj.toString());

        try
        {
            if (jObj.has("formats") == false)
                return false;
            JSONArray formats = (JSONArray) jObj.get("formats");
            Log.e("Python", "formats:"+formats.length());
            if (formats.length() <= 0)
                return false;

            String szTitle = (String) jObj.get("title");
            Log.e("Python", "title:"+szTitle);

            String szThumb = (String) jObj.get("thumbnail");
            Log.e("Python", "thumb:"+szThumb);

            ti.m_thumburl = szThumb;

            FoundItem rVideo = ti.createVideo(szTitle, szThumb, "ytdownloader", null, szUrl, szUrl);

            for (int x = 0; x < formats.length(); x++)
            {
                Log.e("Python", "format:" + x);

                JSONObject format = formats.getJSONObject(x);

                Log.e("Python", "format:" + x +"  "+format.toString());

                double filesize = 0.0;

                if (format.has("filesize"))
                    filesize = format.getDouble("filesize");
                String url = (String) format.get("url");
                String format_id = (String) format.get("format_id");
                if (((String) format.get("protocol")).equals("https"))
                {
                    // The size comes from "filesize", else from the URL's Content-Length, else
                    // falls back to 1. A -1 from GetContentLength is not zero, so it is kept. The
                    // double-to-int cast clamps sizes above Integer.MAX_VALUE.
                    if (filesize == 0.0)
                        filesize = GetContentLength(url, null, szUrl);
                    if (filesize == 0.0)
                        filesize = 1.0;
                    rVideo.addFormat("yt:format="+format_id+"&url="+szUrl, null, "mp4", format_id, (int) filesize);
                    Log.e("Python","added");
                }
                else
                {
                    if (((String) format.get("protocol")).equals("m3u8_native"))
                    {
                        Log.e("Python","m3u8_native");
                        String manifest_url = (String) format.get("manifest_url");
                        int height = 0, width = 0;
                        String vcodec = "none", acodec = "none";
                        if (format.has("height"))
                            height = (int) format.get("height");
                        if (format.has("width"))
                            width  = (int) format.get("width");
                        if (format.has("vcodec"))
                            vcodec = (String) format.get("vcodec");
                        if (format.has("acodec"))
                            acodec = (String) format.get("acodec");

                        Log.e("Python", "m3u8:id=999&r="+width+"x"+height+"&c="+vcodec+"&url="+ manifest_url);

                        String k = "yt:format="+format_id+"&url="+szUrl;

                        // The codec decides the label. Example: vcodec "none" with an audio codec
                        // gives type "mp4a" and "Audio only". An audio codec of "none" gives "WxH"
                        // and "Video only" on two lines, and anything else gives "WxH". Each of
                        // these formats is listed with size 1.
                        if (vcodec.equals("none") && !acodec.equals("none"))
                            rVideo.addFormat(k, null, "mp4a", format_id, 1).res = "Audio only";
                        else
                        if (acodec.equals("none") && !vcodec.equals("none"))
                            rVideo.addFormat(k, null, "mp4", format_id, 1).res = "" + width + "x" + height + "\n" + "Video only";
                        else
                              rVideo.addFormat(k, null, "mp4", format_id, 1).res = "" + width + "x" + height;

                        Log.e("Python", "added2:"+k);
                    }
                }
            }
            ti.appendVideo( rVideo);
        }
        catch (Exception e)
        {
            Log.e("Python", "Send share cmd failed " + e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns the bracketed object or array around a match of szFind. From szFind.length()
     * characters past the match end, a forward scan starts at depth 1, counts '{' and '[' up and
     * '}' and ']' down, and stops at depth 0. A backward scan from the match end then finds the
     * unmatched opener. The result runs from that opener up to, but not including, the closing
     * bracket. rPos.value is set to end+1, measured in the string that was searched, and rPos must
     * not be null when a result is found. Brackets inside strings are counted too.
     */
    public static String GetParameterObjectParent(String szIn, String szFind, MyInt rPos)
    {
        int p1;
        int p2;
        int iState = 1;

        if (rPos != null && rPos.value > 0)
            szIn = szIn.substring(rPos.value);

        p1 = strstriIgnoreBlanks(szIn, szFind);
        Log.d("Facebook", "s1:"+p1+"   "+szFind+"    "+szIn.length());

        if (p1 <= 0)
            return null;

        p2 = szIn.length();

        int x;
        int end = 0;

        // Example: in {"a":{"b":123}} with szFind "b" (quotes included), the match ends at 9. The
        // forward scan starts at 12 and stops at the '}' at 13, and the backward scan stops at the
        // '{' at 5. The result is {"b":123 and rPos.value becomes 14.
        for (x = p1 + szFind.length(); x < p2; x++)
        {
            char c = szIn.charAt(x);
            if (c == '{' || c == '[')
                iState++;
            else
            if (c == '}' || c == ']')
                iState--;
            else
                continue;
            if (iState <= 0)
            {
                end = x;
                break;
            }
        }
        if (end == 0)
            return null;
        iState = 1;

        for (; p1 > 0; p1--)
        {
            char c = szIn.charAt(p1);
            if (c == '{' || c == '[')
                iState--;
            else
            if (c == '}' || c == ']')
                iState++;
            else
                continue;
            if (iState <= 0)
            {
                rPos.value = end+1;
                return szIn.substring(p1, end);
            }
        }
        return null;
    }

    /**
     * Returns the quoted text that contains szFind: from the nearest '"' at or before the match
     * end (the quote included) up to the first '"' found from szFind.length() characters past the
     * match end. rPos must not be null, since its value is read first. rPos.value grows by end+1,
     * so repeated calls walk through szIn. Example: in <i d="K:1,P" e> with szFind "K", the result
     * is "K:1,P without the closing quote.
     */
    public static String GetParameterString(String szIn, String szFind, MyInt rPos)
    {
        int p1;
        int p2;

        Log.d("facebook", "pos:"+rPos.value);
        if (rPos != null && rPos.value > 0)
            szIn = szIn.substring(rPos.value);

        p1 = strstriIgnoreBlanks(szIn, szFind);
        Log.d("Facebook", "s1:"+p1+"   "+szFind+"    "+szIn.length());

        if (p1 <= 0)
            return null;

        p2 = szIn.length();

        int x;
        int end = 0;

        for (x = p1 + szFind.length(); x < p2; x++)
        {
            if (szIn.charAt(x) == '"')
            {
                end = x;
                break;
            }
        }
        if (end == 0)
            return null;

        for (x = p1; x > 0; x--)
        {
            if (szIn.charAt(x) == '"')
            {
                rPos.value += end+1;
                return szIn.substring(x, end);
            }
        }
        return null;
    }

    /**
     * Builds one item from a JSON page fragment. The title comes from the first "text" value, or
     * "Facebook" when missing. The thumbnail comes from the first "uri" after "image". The media
     * link comes from "playable_url" with "\/" unescaped. The item is appended only when its
     * Content-Length exceeds 100*1024 = 102400 bytes and addFormat accepts the link. The method
     * returns true only in that case.
     */
    public static boolean ScanFacebookPlayable( String referer, String szIn, TabItem ti, WebResourceRequest request)
    {
        FoundItem rVideo;
        String title = null;
        String url, urlMp4;
        long bytes;

        title = FindParameter(szIn, "\"text\":\"", "\"", null);
        if (title == null)
            title = "Facebook";
        else
        {
            title = DecodeUniCodeString(title);
            title = title.replace("\\\"", "\"");
        }

        String szThumb = null;
        int p1 = szIn.indexOf("\"image\"");
        if (p1 >= 0)
        {
            szThumb = szIn.substring(p1);
            szThumb = FindParameter(szThumb, "\"uri\":\"", "\"", null);
            if (szThumb != null)
                szThumb = szThumb.replace("\\\"", "\"");
        }
        Log.d("facebook", "title:" + title);

        url = FindParameter(szIn, "\"playable_url\":\"", "\"", null);
        if (url == null)
            return false;
        urlMp4 = url.replace("\\/", "/");
        Log.d("facebook", "mp4:"+urlMp4);
        bytes = GetContentLength( urlMp4, null, referer);
        Log.d("facebook", "bytes:"+bytes);
        if (bytes > 100*1024)
        {
            rVideo = ti.createVideo(title, szThumb, "Facebook", request, referer, referer);

            String szEnd = "mp4";
            // The type is "webm" when the link contains ".webm" and "mp4" otherwise, and the MIME
            // type is built from the same word.
            if (urlMp4.indexOf(".webm") >= 0)
                szEnd = "webm";
            VideoFormat f = rVideo.addFormat(urlMp4, null, szEnd, "video/"+szEnd, bytes);
            if (f != null)
            {
                ti.appendVideo(rVideo);
                return true;
            }
        }
        return false;
    }

    public static boolean ScanFacebookQuot( String referer, String szInQuot, TabItem ti, WebResourceRequest request)
    {
        FoundItem rVideo;
        String videoURL;
        String mp4url;
        String title;

        szInQuot = DecodeHtmlString( szInQuot);
        videoURL = FindParameter(szInQuot, "\"videoURL\":\"", "\"", null);
        if (videoURL == null)
            title = "Facebook";
        else
        {
            videoURL = DecodeUniCodeString(videoURL);
            // Each replace pass removes one level of escaping: "\\/" becomes "\/" after one pass
            // and "/" after the next.
            videoURL = videoURL.replace("\\/", "/");
            videoURL = videoURL.replace("\\/", "/");
            videoURL = videoURL.replace("\\\\/", "\\/");
            videoURL = videoURL.replace("\\/", "/");
            title = videoURL;
            if (title.indexOf("https://") == 0)
                title = title.substring( 8);
            if (title.indexOf("www.facebook.com/") == 0)
                title = title.substring( 17);
        }
        String szThumb = null;
        int p1 = szInQuot.indexOf("\"image\"");
        if (p1 >= 0)
        {
            szThumb = szInQuot.substring(p1);
            szThumb = FindParameter(szThumb, "\"uri\":\"", "\"", null);
            if (szThumb != null)
            {
                szThumb = szThumb.replace("\\/", "/");
                szThumb = szThumb.replace("\\/", "/");
                szThumb = szThumb.replace("\\/", "/");
            }
        }
        Log.d("facebook", "title2:" + title);

        String szSrc = FindParameter(szInQuot, "\"src\":\"", "\"", null);

        if (szSrc == null)
            return false;
        Log.d("facebook", "mp4a: "+szSrc);
        mp4url = szSrc.replace("\\/", "/");
        mp4url = mp4url.replace("\\/", "/");
        mp4url = mp4url.replace("\\/", "/");
        // The height label is only logged, and it reads "Height:nullp" when the field is missing.
        String szHeight = "Height:" + FindParameter( szInQuot, "\"height\":\"", "\"", null) + "p";

        Log.d("facebook", "mp4b: " + mp4url);
        Log.d("facebook", "height:" + szHeight);
        Log.d("facebook", "bytes:"+1+"   "+referer);

        if (ti.findUrl( mp4url) != null)
        {
            Log.d("facebook", "duplicate "+mp4url);
        }
        else
        {
            rVideo = ti.createVideo(title, szThumb, "Facebook", request, referer, referer);

            String szEnd = "mp4";
            if (mp4url.indexOf(".webm") >= 0)
                szEnd = "webm";
            // The format is added with size 1 so the item can be listed at once, before the real
            // size is known.
            final VideoFormat format = rVideo.addFormat(mp4url, null, szEnd, "video/"+szEnd, 1);
            if (format != null)
            {
                ti.appendVideo(rVideo);
                // The size is fetched in the background and the list is updated afterwards
                new Thread("GetContentLength") {
                    public void run() {
                        // The fetched size replaces the placeholder 1 even when it is 0 or -1.
                        // Only a positive size marks rVideo as updated and refreshes the list.
                        format.bytes = GetContentLength(format.url, null, rVideo.referer);
                        if (format.bytes > 0)
                        {
                            Log.d("facebook","set update:"+format.bytes);
                            rVideo.update++;
                            CustomListAdapter.updateList();
                        }
                    }
                }.start();

                return true;
            }
        }
        return false;
    }

    /**
     * Walks through every "&quot;src&quot;:&quot;https" occurrence with GetParameterString, which
     * advances rPos on each hit, and hands each fragment to ScanFacebookQuot with szUrl as the
     * referer. The loop ends when no further occurrence is found. The method returns true when at
     * least one fragment added an item.
     */
    public static Boolean ScanFacebook(String szHtml, String szUrl, String referer, final String ref2, TabItem ti, WebResourceRequest request)
    {
        String title;

        Log.d("Facebook", "Url:"+szUrl);

        title = FindHtmlTag( szHtml, "title");
        if (title == null || title.isEmpty())
            title = FindParameter(szHtml, "title=\"", "\"", null);
        if (title == null || title.isEmpty())
            title = getTitleFromUrl(referer);

        String szStart = "&quot;src&quot;:&quot;https";

        MyInt rPos = new MyInt();
        int f = 0;
        for (;;)
        {
            String szCs2 = GetParameterString( szHtml, szStart, rPos);
            if (szCs2 == null)
                break;

            Log.d("facebook", "cs2: " + szCs2);

            if (ScanFacebookQuot(szUrl, szCs2, ti, request))
                f++;
        }

        if (f > 0)
            return true;

        return false;
    }

    /**
     * Main page scanner. It stops at once when ti.hasYoutubeDlResult() is true, and hands
     * facebook.com video and watch pages to ScanFacebook. Otherwise it takes a title and a
     * thumbnail, then tries a "playlist:" entry on .mp4 pages. When nothing was added, it tries
     * direct mp4, webm and mp3 links. Finally it passes every .m3u8 link to scanM3u8. The return
     * value says only whether a direct file was added; m3u8 items do not affect it.
     */
    public static Boolean FindAnyMp4(String szHtml, String szUrl, String referer, final String ref2, TabItem ti, WebResourceRequest request)
    {
        String title;
        Boolean fadded = false;
        long rLength;

        if (ti.hasYoutubeDlResult())
        {
            // youtube-dl has already returned downloads
            return fadded;
        }
        if (szUrl.indexOf("facebook.com") >= 0 && (szUrl.indexOf("/videos/") >= 0 || szUrl.indexOf("/watch") >= 0 || szUrl.indexOf("/video/video.php") >= 0) )
            return ScanFacebook(szHtml, szUrl, referer, ref2, ti, request);

        Boolean findMp4 = false;

        Log.d("FindAnyMp4", "len:"+szHtml.length());
        title = FindHtmlTag( szHtml, "title");
        if (title == null)
        {
            title = GetXMLTag( szHtml, "title");
            if (title != null)
            if (title.indexOf( 'ü') < 0
                        && title.indexOf( 'ä') < 0
                        && title.indexOf( 'ö') < 0
                        && title.indexOf( 'ß') < 0
                        && title.indexOf( 'Ä') < 0
                        && title.indexOf( 'Ü') < 0
                        && title.indexOf( 'Ö') < 0)
                {
                    title = UTF82CString(title);
                }
            if (title == null)
                title = FindParameter(szHtml, "title=\"", "\"", null);
        }
        Log.d("frank6", "findanymp4 "+title);

        // The thumbnail prefers a ".jpg?" link over a bare ".jpg". It fills ti.m_thumburl only
        // when that is still null.
        Bundle thumbMatch = FindFirstUrl(szHtml, 0, ".jpg?", szUrl);
        if (thumbMatch == null)
            thumbMatch = FindFirstUrl(szHtml, 0, ".jpg", szUrl);
        String szThumb = null;
        if (thumbMatch != null)
            szThumb = thumbMatch.getString("result");

        if (ti.m_thumburl == null)
            ti.m_thumburl = szThumb;

        // Video url given in a "playlist: ... url: '...'" entry
        if (szUrl.contains(".mp4"))
        {
            int p1 = szHtml.indexOf("playlist:");
            if (p1 >= 0)
            {
                findMp4 = true;
                int p2 = szHtml.indexOf("url:", p1);
                if (p2 >= 0 && (p2 - p1) < 100)
                {
                    p2 += 4;
                    while (szHtml.charAt(p2) > 0 && szHtml.charAt(p2) < '!')
                        p2++;
                    if (szHtml.charAt(p2) == '\'')
                    {
                        p2++;
                        int p3 = szHtml.indexOf('\'', p2);
                        if (p3 >= 0)
                        {
                            String szResult = szHtml.substring(p2, p3);
                            // A link containing an encoded '=' (%3D) but no literal '?' is taken
                            // as fully percent-encoded and decoded once.
                            if (szResult.contains("%3D") && !szResult.contains("?"))
                                szResult = DecodeUriEscape(szResult);
                            rLength = GetContentLength(szResult, request, referer);
                            // Playlist links need more than 500*1024 = 512000 bytes to be listed.
                            if (rLength > 500*1024)
                            {
                                if (title == null)
                                    title = "Mp4";
                                FoundItem rVideo;

                                String szTitle = getTitleFromUrl(szResult);
                                rVideo = ti.createVideo(szTitle, szThumb, "Playlist", request, referer, ref2);
                                if (rVideo.addFormat(szResult, null, "mp4", "video/mp4", rLength) != null)
                                {
                                    ti.appendVideo(rVideo);
                                    fadded = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!fadded)
        {
            int p = 0;
            // Each extension rescans from the start of the page. At most 50 candidates are tried
            // per extension, and links containing "//thumb" are skipped.
            for (String ft : new String[] {"mp4", "webm", "mp3"})
            {
                p = 0;
                for (int x = 0; x < 50; x++)
                {
                    Bundle match = FindFirstUrl(szHtml, p, "." + ft, szUrl);
                    if (match == null)
                        break;

                    String szResult = match.getString("result");
                    p = match.getInt("nextpos");

                    if (szResult.contains( "//thumb"))
                        continue;

                    if (findMp4)
                        if (szResult.contains( "%3D") && !szResult.contains( "?"))
                            szResult = DecodeUriEscape( szResult);

                    rLength = GetContentLength(  szResult, request, referer);
                    // Scanned links need more than 100*1024 = 102400 bytes. mp3 files are typed
                    // audio/mp3 and everything else video/mp4.
                    if (rLength > 100*1024)
                    {
                        FoundItem rVideo;
                        if (title == null)
                            title = ft+" II";

                        String szTitle = getTitleFromUrl( szResult);

                        rVideo = ti.createVideo( szTitle, szThumb, "Scanned html", request, referer, ref2);

                        String mime = ft.equals("mp3") ? "audio/mp3" : "video/mp4";

                        if (rVideo.addFormat( szResult, null, ft, mime, rLength) != null)
                        {
                            ti.appendVideo( rVideo);
                            fadded = true;
                        }
                    }
                }
            }
        }

        // Checked again before the m3u8 pass. When it is now true, the method returns false even
        // if direct files were added above.
        if (ti.hasYoutubeDlResult())
        {
            // youtube-dl has already returned downloads
            return false;
        }

        // m3u8 urls
        int p = 0;
        for (int x = 0; x < 50; x++)
        {
            Bundle match = FindFirstUrl(szHtml, p, ".m3u8", szUrl);
            if (match == null)
                break;
            String szResult = match.getString("result");
            p = match.getInt("nextpos");

            if (findMp4)
                if (szResult.contains("%3D") && !szResult.contains("?"))
                    szResult = DecodeUriEscape(szResult);

            if (title == null)
                title = "m3u8 gescannt";

            Log.d("frank5", ""+szThumb);
            if (szResult.charAt(0) == '/')
            {
                Uri uri = Uri.parse(szUrl);
                szResult = uri.getHost() + szResult;
                Log.d("frank4", szResult);
            }
            Log.e("Python", "scanM3u8 "+szResult);
            scanM3u8(title, szThumb, szResult, ti, request, szUrl);
        }

        return fadded;
    }

    /**
     * Fetches szUrl again using the WebView request's headers plus the cookies CookieManager holds
     * for that URL. It reads the whole body into memory and, above 100 bytes, decodes it as UTF-8
     * for FindAnyMp4. szUrl serves as both page and referer, and szUrlStd as ref2. request must
     * not be null. An IOException ends the scan without any result.
     */
    public static void scanHtml( String szTitle, String szThumb, String szUrl, final String szReferer, final String szUserAgent, final String cookie, long rLength, Boolean forceDownload, final TabItem ti, WebResourceRequest request, String szUrlStd)
    {
        try
        {
            URLConnection conn = new URL(szUrl).openConnection();
            String cookie2 = CookieManager.getInstance().getCookie(szUrl);

            Map<String, String> newHeaders = new HashMap<String, String>();
            Map<String, String> headers = request.getRequestHeaders();
            newHeaders.putAll(headers);
            // This is put after putAll, so it replaces a "cookie" entry copied from the request,
            // but only one with the same lower-case key.
            newHeaders.put("cookie", cookie2);

            Set<String> keys = newHeaders.keySet();
            for (String key : keys)
            {
                conn.setRequestProperty(key, newHeaders.get(key));
            }

            InputStream is = conn.getInputStream();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];

            for (;;)
            {
                nRead = is.read(data, 0, data.length);
                if (nRead == -1)
                    break;
                buffer.write(data, 0, nRead);
            }
            is.close();

            buffer.flush();

            byte[] byteArray = buffer.toByteArray();
            Log.d("vdu", "len:"+byteArray.length+"  "+szUrl);
            if (byteArray.length > 100)
                FindAnyMp4(new String(byteArray, "UTF-8"), szUrl, szUrl, szUrlStd, ti, request);
        }
        catch( IOException e)
        {
        }
    }

    public static String getTitleFromUrl( String szUrl)
    {
        int p1, p2;
        p1 = szUrl.indexOf( '?');
        if (p1 > 0)
            szUrl = szUrl.substring(0, p1);
        p2 = szUrl.length();
        while (p2 > 0 && szUrl.charAt(p2-1) == '/')
            p2--;
        String szPrelurl = szUrl.substring( 0, p2);

        p2 = szPrelurl.lastIndexOf( '/');
        if (p2 > 0)
            szPrelurl = szPrelurl.substring( p2 + 1);
        return szPrelurl;
    }

    public static String getExtFromUrl( String szUrl)
    {
        int p1, p2;

        p1 = szUrl.indexOf( '?');
        if (p1 > 0)
            szUrl = szUrl.substring(0, p1);
        int p3 = szUrl.lastIndexOf( '/');
        if (p3 > 0)
            szUrl = szUrl.substring( p3);

        p2 = szUrl.lastIndexOf( '.');
        if (p2 >= 0)
            return szUrl.substring( p2+1);
        return null;
    }

    /**
     * Lists the streams of one m3u8 playlist as formats of a single FoundItem. The info text from
     * CurlHelper.handleM3u in "info" mode is split at each "#Stream:". Each stream's id becomes
     * the key "m3u8:id=<id>&url=<playlist>". The item is created at the first stream and appended
     * only when it holds at least one format.
     */
    public static void scanM3u8( String title, String szThumb, String szM3u8, TabItem ti, WebResourceRequest request, String szReferer)
    {
        // Bundle.getInt returns 0 for a missing key, so the first call for a playlist passes. The
        // URL is marked before the fetch, so later calls return at once even if this one finds
        // nothing.
        if (ti.m_m3u_urls.getInt( szM3u8) == 1)
        {
            Log.d("frank6s", "Dup:"+szM3u8);
            return;
        }
        ti.m_m3u_urls.putInt( szM3u8, 1);

        String szUrl = ti.m_url;

        Log.d("CurlHelper","m3u8:"+szM3u8);
        String info = CurlHelper.handleM3u(szM3u8, null, "info", "de", 0, 0, 0, "", "");
        Log.d("CurlHelper","m3u8:"+ info);

        FoundItem rVideo = null;
        int p1 = 0;
        for (;;)
        {
            p1 = info.indexOf("#Stream:", p1);
            if (p1 < 0)
                break;
            String s = info.substring(p1);
            String url = "m3u8:id="+ FindParameter( s, "id=", ",", null)+"&url="+szM3u8;
            String sBw = FindParameter(s, "Bandwidth=", ",", null);
            String sRes = FindParameter(s, "Resolution=", ",", null);
            String sDuration = FindParameter(s, "Duration=", ",", null);

            // The size is estimated as bandwidth in bits per second times duration over 8.
            // Example: Bandwidth=800000 and Duration=60 give 6,000,000 bytes. Missing or
            // non-numeric values make this 0.
            long bytes = (long)( myParseLong( sBw) * myParseFloat( sDuration) / 8);

            if (rVideo == null)
                rVideo = ti.createVideo(getTitleFromUrl(szM3u8), szThumb, "m3u8", request, szReferer, szUrl);

            rVideo.addFormat(  url, null, "mp4", sRes, bytes);
            // Stepping one character past the current marker lets indexOf find the next stream.
            p1++;
        }
        if (rVideo != null && rVideo.aFormats.size() > 0)
            ti.appendVideo(rVideo);
    }

    /**
     * A linear, case-insensitive lookup that returns the first matching header's value, or null
     * when none matches.
     */
    public static String getRequestHeader( WebResourceRequest req, String name)
    {
        Map<String, String> headers = req.getRequestHeaders();
        for(Map.Entry<String, String> entry : headers.entrySet())
        {
            if (name.compareToIgnoreCase( entry.getKey()) == 0)
                return entry.getValue();
        }
        return null;
    }

    /**
     * Returns false when there is no activity, when the URL is null, or when it already appears in
     * Progress.m_aProgress; the last case shows an alert and applies only outside preview mode.
     * Otherwise it starts the download through ForegroundService, or asks for storage permission
     * when that is missing. Both of those paths return true, so true does not mean a download has
     * started.
     */
    public static boolean downloadVideo( FoundItem item, VideoFormat video, DownloadToGallery.DownloadMode downloadmode)
    {
        if (MainActivity.m_ma == null)
            return false;
        if (downloadmode != DownloadToGallery.DownloadMode.PREVIEW)
        {
            for (Progress progressItem : Progress.m_aProgress)
                if (video.url.equals(progressItem.url))
                {
                    MainActivity.m_ma.alertView(MainActivity.m_ma.getResources().getString(R.string.str_alreadydownloaded));
                    return false;
                }
        }

        final String url = video.url;

        Log.d("downloadVideo:", url);

        if( url == null)
            { return false; }

        if( MainActivity.m_ma.checkPermission() )
        {
            ForegroundService.downloadVideo(item, video, downloadmode, MainActivity.m_ma.getApplicationContext());
        }
        else
        {
            MainActivity.m_ma.requestPermission();
        }

        return true;
    }

    /**
     * Formats milliseconds as H:MM:SS with unpadded hours; example: 3723000 gives "1:02:03".
     */
    public static String formatTime(int millis)
    {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Shows a non-cancelable dialog with an editable file name. The title button fills in the
     * current tab's page title. Download starts a NORMAL download and convert starts a CONVERT
     * download, each with the edited name, and cancel only closes the dialog. The preview button
     * starts a PREVIEW download and closes the dialog.
     */
    static void askToDownload(String fname, final VideoFormat format)
    {
        LayoutInflater inflater = LayoutInflater.from(MainActivity.m_ma);
        View view = inflater.inflate(R.layout.download, null);

        final AlertDialog dlg;
        final EditText fnameInput = view.findViewById(R.id.id_edit);
        fnameInput.setText(fname);

        View.OnClickListener listener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                TabItem ti = TabItem.getCurTabitem();
                fnameInput.setText(ti.m_webview.getTitle());
            }
        };

        view.findViewById(R.id.id_gettitle).setOnClickListener(listener);

        dlg = new AlertDialog.Builder(MainActivity.m_ma)
                .setView(view)
                .setCancelable(false)
                // Add action buttons
                .setPositiveButton( MainActivity.m_ma.getResources().getString(R.string.str_found_download), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String fname = fnameInput.getText().toString();
                        FoundItem.downloadVideoFormat( format, fname, DownloadToGallery.DownloadMode.NORMAL);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton( MainActivity.m_ma.getResources().getString(R.string.str_found_convert), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String fname = fnameInput.getText().toString();
                        FoundItem.downloadVideoFormat( format, fname, DownloadToGallery.DownloadMode.CONVERT);
                        dialog.dismiss();
                        }
                })
                .setNeutralButton( MainActivity.m_ma.getResources().getString( R.string.str_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();

        // The preview listener is built after create() because it dismisses dlg, which must be
        // assigned before an anonymous class can capture it.
        listener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String fname = fnameInput.getText().toString();

                FoundItem.downloadVideoFormat(format, fname, DownloadToGallery.DownloadMode.PREVIEW);
                dlg.dismiss();
            }
        };

        view.findViewById(R.id.id_preview).setOnClickListener(listener);

        dlg.show();
    }

    /**
     * Non-cancelable three-way choice. The positive button runs entryListener and the negative
     * button runs bothListener. Cancel only closes the dialog, because AlertDialog buttons dismiss
     * it after their listener runs.
     */
    static void askToRemove(DialogInterface.OnClickListener entryListener, DialogInterface.OnClickListener bothListener)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.m_ma);
        b.setMessage(MainActivity.m_ma.getResources().getString(R.string.str_removefile)).setCancelable(false)
                .setPositiveButton( MainActivity.m_ma.getResources().getString( R.string.str_entry), entryListener)
                .setNegativeButton( MainActivity.m_ma.getResources().getString(R.string.str_both), bothListener)
                .setNeutralButton(  MainActivity.m_ma.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * Not cancelable and without a neutral button, so the dialog can only be closed through yes or
     * no.
     */
    static void askYesNo(String question, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.m_ma);
        b.setMessage(question).setCancelable(false)
                .setPositiveButton( MainActivity.m_ma.getResources().getString(R.string.str_yes), yesListener)
                .setNegativeButton( MainActivity.m_ma.getResources().getString(R.string.str_no), noListener);

        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * The caller chooses the positive button's label. Cancel only closes the dialog.
     */
    static void askForOk(String question, String ok, DialogInterface.OnClickListener yesListener)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.m_ma);
        b.setMessage( question).setCancelable(false)
                .setPositiveButton( ok, yesListener)
                .setNeutralButton( MainActivity.m_ma.getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = b.create();
        alert.show();
    }

    public static void scanSiteAsync( final TabItem ti, final String szSite)
    {
        // The mode is set before the thread starts, so the list shows scanning at once. The catch
        // makes the mode reach SCANNED and the list refresh even when scanSite throws. scanSite's
        // error text is discarded here.
        ti.m_scanmode = TabItem.ScanMode.MODE_SCANNING;
        new Thread("scanSite") {
            public void run() {
                try
                {
                    scanSite(ti, szSite);
                }
                catch (Exception e)
                {
                    Log.e("Python", "crash " + e.getMessage());
                    e.printStackTrace();
                }
                ti.m_scanmode = TabItem.ScanMode.MODE_SCANNED;
                CustomListAdapter.updateList();
            }
        }.start();
    }

    /**
     * Accepts only text that begins with "http". It starts Python once per process and asks
     * launcher.getVideoInfo for JSON. It returns the indented JSON when "error" is true, "unknown
     * error 1" when AddYTDownloaderJson finds no formats, the exception message on failure, and
     * null on success. An "error" value that is not a boolean throws ClassCastException, and its
     * message is returned.
     */
    public static String scanSite( final TabItem ti, String szSite)
    {
        if (szSite.indexOf( "http") != 0)
            return null;

        try
        {
            if (!Python.isStarted())
            {
                Python.start(new AndroidPlatform(MainActivity.m_ma.getApplicationContext()));
            }

            Log.e("Python", "url: "+szSite);
            String ret = Python.getInstance().getModule("launcher").callAttr("getVideoInfo", szSite).toString();

            JSONObject jObj = new JSONObject(ret);
            if (jObj.has("error") && (Boolean) jObj.get("error") == true)
            {
                Log.d("Python", jObj.toString(2));
                return jObj.toString(2);
            }
            else
            {
                if (AddYTDownloaderJson(szSite, ti, jObj))
                    Log.d("Python", "Success");
                else
                    return "unknown error 1";
            }
        }
        catch (Exception e)
        {
            Log.e("Python", "Send share cmd failed " + e.getMessage());
            e.printStackTrace();
            return e.getMessage();
        }
        return null;
    }

    public static void renameTempFileToOriginalName( String szFile)
    {
        if (szFile == null)
            return;
        File file = new File(szFile);
        if (file.exists())
            return;
        File file2 = new File(szFile+".part");
        if (file2.exists() == false)
            return;
        // Rename...
        file2.renameTo(file);
    }

    /**
     * With null, it deletes every .part and .ytdl file in the app's external files folder "video".
     * Otherwise it works only in the given file's folder, on names that contain that file's name.
     * The check is a substring match, so for "clip.mp4" it also deletes "old_clip.mp4.part".
     */
    public static void deleteAllTempFiles( String szFile)
    {
        File folder = null;

        String szOrigName = null;

        if (szFile == null)
        {
            String szFolder = MainActivity.m_ma.getExternalFilesDir(null).getAbsolutePath() + "/video";
            folder = new File(szFolder);
        }
        else
        {
            File f = new File( szFile);
            szOrigName = f.getName();
            folder = f.getParentFile();
        }

        File[] files = folder.listFiles();

        Log.d("deleteAllTempFiles", "folder: "+folder+"   "+szOrigName);

        for(int x=0;x<files.length;x++)
        {
            String filename = files[x].getName();
            if (filename.endsWith(".part") || filename.endsWith( ".ytdl") )
                if (szOrigName == null || filename.indexOf( szOrigName) >= 0)
                {
                    files[x].delete();
                    Log.d("deleteAllTempFiles", "FileName:"+filename);
                }
        }
    }

    /**
     * Logs its arguments and always returns 1. testDownload finds it by name and the signature
     * (long, double), so renaming it or changing its parameters makes getMethod throw
     * NoSuchMethodException there.
     */
    public static long my_func( long a, double b)
    {
        Log.e("python", "my_func "+a+"  "+b);
        return(1);
    }

    /**
     * Starts Python if needed, makes sure the video folder exists and calls launcher.downloadYt
     * with a fixed page, a fixed format id and a fresh file name from createNewFilename. It also
     * passes the default m3u size limit, a fixed number and the reflected my_func. Any failure is
     * only logged.
     */
    public static void testDownload()
    {
        Log.e("python", "testDownload");
        try
        {
            if (!Python.isStarted())
                Python.start(new AndroidPlatform(MainActivity.m_ma.getApplicationContext()));
            Python python = Python.getInstance();
            PyObject myModule = python.getModule("launcher");
            Method m = Helper.class.getMethod("my_func", new Class<?>[] {long.class,double.class});
            PyObject.fromJava(m);
            String szDir = MainActivity.m_ma.getExternalFilesDir(null).getAbsolutePath() + "/video";
            File input = new File(szDir);

            // mkdirs just returns false when the folder already exists, so calling it every time
            // is harmless.
            input.mkdirs();

            myModule.callAttr("downloadYt", "https://de.xhamster.com/videos/fat-german-bbw-takes-2-dicks-10318642", "hls-135-1", DownloadToGallery.createNewFilename(input, "test4", "mp4"), DownloadToGallery.m_maxKBDefaultM3u, 4554, m);
        }
        catch( Exception e)
        {
            Log.e("Python", "Send share cmd failed " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static String MakeUrl( String szIn)
    {
        szIn = szIn.trim();

        if( szIn.indexOf("http") == 0)
            szIn = szIn;
        else
        if( szIn.indexOf(".") < 0)
            szIn = "https://www.google.com/search?q="+szIn;
        else
            szIn = "https://"+szIn;

        return szIn;
    }

    // Returns the string unchanged
    public static String UTF82CString(String szIn)
    {
        return szIn;
    }
}
