/*
 * Checks the feed and catalog models on small inline JSON. It covers the VideoPlist defaults when
 * keys are missing, a round trip through ToJsonObject, and poster downloads against a one-shot
 * local socket. It also covers the VideosAccess merge when the feed is saved again, and the
 * validity rules of MoreAppItem. The merge test shares the App instance's mVideoPlist and
 * mVideosAccess, so it must save once before it can mark a video bought and save again.
 */
package com.zenvavo.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvavo.App;
import com.zenvavo.Device;
import com.zenvavo.utils.MoreAppItem;
import com.zenvavo.utils.VideoData;
import com.zenvavo.utils.VideosAccess;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed and catalog rules, on small JSON; the content server does not run, so poster downloads fail fast. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {
    /**
     * org.json accepts the single quotes. The feed has one set, set1, with a purchasable pack1
     * holding v1 and v2, plus a top-level group, top, whose download is dl and which holds v3.
     * Version, hasSets, titles, prices and subdirectories are left out.
     */
    private static final String FEED = "{'baseUrl':'http://127.0.0.1:1/c/','baseVideoUrl':'http://127.0.0.1:1/m/','settings':{},"
            + "'videoList':[{'inApp':'set1','videoGroups':[{'inApp':'pack1','needPurchase':true,"
            + "'videos':[{'posterName':'v1'},{'posterName':'v2'}]}]}],"
            + "'videoGroups':[{'inApp':'top','download':'dl','videos':[{'posterName':'v3','details':'d'}]}]}";

    private static VideoPlist feed() throws Exception {
        return new VideoPlist(new JSONObject(FEED), Device.app());
    }

    @Test
    public void feedKeysMissingTakeTheirDefaults() throws Exception {
        VideoPlist plist = feed();
        assertFalse(plist.hasSets);
        assertEquals(0, plist.getVersion());
        assertEquals("http://127.0.0.1:1/c/posters/", plist.getPosterPath());
        assertEquals("http://127.0.0.1:1/c/categories/", plist.getCategoryPath());
        assertEquals("http://127.0.0.1:1/m/stills/", plist.getStillPath());
        assertEquals("http://127.0.0.1:1/m/post_video_splash/", plist.getPostVideoSplashPath());

        VideoList set = plist.videoList.get(0);
        assertEquals("", set.title);
        assertNull(set.setPrice);
        VideoGroup pack = set.videoGroups.get(0);
        // The pack takes its set's inApp as parent, its own inApp as download, and a point cost of
        // 1.
        assertEquals("set1", pack.parentInapp);
        assertEquals("pack1", pack.download);
        assertEquals(1, pack.buyDownloadPointCost);
        assertFalse(pack.freeWithShare);
        Video video = pack.videos.get(1);
        assertEquals("pack1", video.inApp);
        assertEquals("", video.details);
        assertNull(video.videoPrice);
        // Worked example: baseVideoUrl + "previews/" + "pack1" + ".webm"; the video path uses
        // "animations/" and ".mov" instead.
        assertEquals("http://127.0.0.1:1/m/previews/pack1.webm", video.previewVideoPath);
        assertEquals("http://127.0.0.1:1/m/animations/pack1.mov", video.VideoPath);

        VideoGroup top = plist.videoGroup.get(0);
        assertEquals("", top.parentInapp);
        assertFalse(top.needPurchase);
        // A group with its own download name uses it in the video path (dl), while the video's
        // inApp stays the group's, top.
        assertEquals("http://127.0.0.1:1/m/animations/dl.mov", top.videos.get(0).VideoPath);
        assertEquals("top", top.videos.get(0).inApp);
    }

    @Test
    public void savedFeedReadsBackItsAddresses() throws Exception {
        // stillSubDirectory "s" turns the still path into baseVideoUrl + "s/", and it must survive
        // ToJsonObject.
        VideoPlist plist = new VideoPlist(new JSONObject(FEED).put("stillSubDirectory", "s"), Device.app());
        VideoPlist back = new VideoPlist(plist.ToJsonObject(), Device.app());
        assertEquals("http://127.0.0.1:1/c/posters/", back.getPosterPath());
        assertEquals("http://127.0.0.1:1/m/s/", back.getStillPath());
    }

    @Test
    public void posterIsSavedWithoutALengthAndNotKeptWhenCutShort() throws Exception {
        VideoPlist plist = feed();
        Video video = plist.videoGroup.get(0).videos.get(0);
        String dir = Device.app().getFilesDir() + "/p/";
        // A body with no length that ends when the server hangs up is kept, for both a set and a
        // video.
        assertTrue(plist.videoList.get(0).downloadPicture(answer("Connection: close\r\n\r\npng"), dir, "a.png"));
        assertTrue(video.downloadPicture(answer("Connection: close\r\n\r\npng"), dir, "b.png"));
        // A chunked body cut off before its final zero-size chunk reports failure and leaves no
        // c.png behind.
        assertFalse(video.downloadPicture(answer("Transfer-Encoding: chunked\r\n\r\n3\r\npng\r\n"), dir, "c.png"));
        assertFalse(new File(dir, "c.png").exists());
    }

    /** Answers one request with these headers and body, then hangs up; gives the address to ask. */
    private static String answer(String rest) throws IOException {
        // Port 0 picks any free port, and the socket listens on loopback only with a backlog of 1.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                // The request is read once, up to 4096 bytes, and is never parsed;
                // try-with-resources then closes both sockets, which gives the hang-up.
                c.getInputStream().read(new byte[4096]);
                c.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + rest).getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // the download sees the hang-up
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/p.png";
    }

    @Test
    public void accessListMergeKeepsPurchasesAndDownloads() throws Exception {
        App app = (App) Device.app();
        app.mVideoPlist = feed();
        // Saving with false builds the access list from this feed: v1, v2 and v3.
        app.saveVideoPlist(false);
        VideosAccess access = new VideosAccess(app);
        assertEquals(3, access.mVideoList.size());
        VideoData v2 = access.mVideoList.get("v2");
        assertEquals("pack1", v2.inApp);
        assertEquals("set1", v2.parentInApp);
        // v2 takes pack1 and set1 from its pack and needs a purchase because pack1 has
        // needPurchase set.
        assertTrue(v2.bNeedsPurchase);
        assertFalse(v2.bNeedsUpdate);
        VideoData v3 = access.mVideoList.get("v3");
        assertEquals("top", v3.inApp);
        assertEquals("", v3.parentInApp);
        assertFalse(v3.bNeedsPurchase);

        VideoData bought = app.mVideosAccess.mVideoList.get("v1");
        // v1 is marked bought and downloaded in the app's live list, then the same feed is saved
        // with true.
        bought.bIsPurchased = true;
        bought.bNeedsPurchase = false;
        bought.bIsDownloaded = true;
        app.mVideoPlist = feed();
        app.saveVideoPlist(true);
        VideoData v1 = new VideosAccess(app).mVideoList.get("v1");
        assertTrue(v1.bIsPurchased);
        assertFalse(v1.bNeedsPurchase);
        assertTrue(v1.bIsDownloaded);
        // The merge keeps the purchase and the download and flags v1 for an update, while
        // untouched v2 still needs buying.
        assertTrue(v1.bNeedsUpdate);
        assertTrue(new VideosAccess(app).mVideoList.get("v2").bNeedsPurchase);
        // The stored PREFS_VIDEO_PLIST must equal the in-memory feed's JSON.
        assertEquals(new JSONObject(app.getSharedPreferences("APP_PREFS", 0).getString("PREFS_VIDEO_PLIST", "")).toString(),
                app.mVideoPlist.ToJsonObject().toString());
    }

    @Test
    public void catalogItemIsValidOnlyForAndroidAndComplete() throws Exception {
        // Every field a catalog item needs except ForAndroid: ForAndroid '1' makes it valid, while
        // '0', a missing ForAndroid or a missing Image makes it invalid.
        String item = "'Name':'Cam','Details':'d','Released':'2016','UrlAndroid':'http://x/cam','Image':'i.png',"
                + "'Website':'w','MobileApplicationId':7,'Instore_android':1,'ForceImage':0";
        MoreAppItem valid = new MoreAppItem("", new JSONObject("{" + item + ",'ForAndroid':'1'}"));
        assertTrue(valid.isValid());
        assertEquals("Cam", valid.getAppname());
        assertEquals("http://x/cam", valid.getUrl());
        assertFalse(new MoreAppItem("", new JSONObject("{" + item + ",'ForAndroid':'0'}")).isValid());
        assertFalse(new MoreAppItem("", new JSONObject("{" + item + "}")).isValid());
        assertFalse(new MoreAppItem("", new JSONObject("{" + item.replace("'Image':'i.png',", "") + ",'ForAndroid':'1'}")).isValid());
    }
}
