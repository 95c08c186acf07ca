/*
 * Describes one video format; each new instance takes the next id from the static counter vid,
 * which starts at 1.
 */
package com.torlelor.vdu;

public class VideoFormat {
    int id;
    String format;
    String url;
    String audiourl;
    String ext;
    String res;
    long bytes;
    boolean canceled = false;
    int parentid;
    public static int vid = 1;
    public VideoFormat(){
        id = vid++;
        res="?";
    }
}
