package com.zalnoren.chleh2018;

/** A SHOUTcast v1 server's status. empty() is one shared instance meaning "no info". */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page: inside the body, "current,status,peak,max,unique,bitrate,song"; the
     * song may hold commas. Anything else gives empty().
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return EMPTY;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException ex) {
            return EMPTY;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
