/*
 * Runs the so service. On a worker, startSoServer fetches the live service's /config into a shared
 * JSON object and opens a local HTTP port, which a daemon thread serves one connection at a time.
 * A GET gets the upload form; a POST is parsed as a channel list, saved to a file and announced by
 * a broadcast within the package. The small getters read the shared configuration, so they give
 * their defaults until the load has finished and again after exit. Opening and closing the port
 * are synchronized on the class.
 */
package com.brivelia.SoManager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.http.HttpExecutor;
import com.brivelia.dev.common.util.FileDownloader;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.NumberParser;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.live.LiveControllerManager;
import com.brivelia.live.net.config.ApiConfig;
import com.brivelia.net.HttpRequester;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * The so service. {@link #startSoServer} loads the live service's configuration ({@code /config})
 * and opens this device's upload port: a PC opens {@code http://<device ip>:<port>} in a browser
 * and posts a channel list, which {@link #getLivePcCustom()} then returns and the broadcast
 * {@link LiveControllerManager#PUSH_TVLIST_ACTION} announces.
 */
public class SoManagerUtil {
    private static final String TAG = "SoManagerUtil";
    /** the upload port if it is free, so the address shown to the user stays the same */
    private static final int PREFERRED_PORT = 8090;
    private static final String PC_CUSTOM_FILE = "pc_custom.json";
    /**
     * This form is served to every request that is not a POST; it posts back to the same address,
     * and its field is named tvlist, which handleUpload looks for.
     */
    private static final String UPLOAD_PAGE = "<html><head><meta charset=\"utf-8\"><title>上传频道列表</title></head>"
            + "<body><form method=\"post\"><p>频道列表 (JSON):</p><textarea name=\"tvlist\" rows=\"20\" cols=\"80\"></textarea>"
            + "<p><input type=\"submit\" value=\"上传\"></p></form></body></html>";

    /** the upload port's ServerSocket while the so service runs, else null */
    public static Object sSoManager;
    /**
     * The shown code only replaces this object as a whole, from startSoServer's worker and from
     * exit. It is volatile so that getters on other threads see the new object, and it starts
     * empty so their opt lookups give defaults.
     */
    private static volatile JSONObject sConfig = new JSONObject();
    private static Context sContext;

    public interface OnCompleteListener {
        void onComplete();
    }

    /** Starts the service on a worker; the listener is called on the main thread. */
    public static void startSoServer(Context context, final OnCompleteListener listener) {
        sContext = context.getApplicationContext();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject config = getJson(ApiConfig.getInstance().getBaseUrl() + "/config");
                if (config != null) {
                    sConfig = config;
                }
                openPort();
                // The listener runs after both steps whether or not they succeeded, and it is
                // posted to the main thread so that it may touch views.
                if (listener != null) {
                    HttpExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                }
            }
        });
    }

    /** The configuration from the live service; empty until it is loaded. */
    public static JSONObject getConfig() {
        return sConfig;
    }

    private static Context context() {
        return sContext != null ? sContext : ComponentContext.getContext();
    }

    private static JSONObject getJson(String url) {
        String json = HttpRequester.getInstance(context()).doGet(url);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (Exception e) {
            LogUtil.e(TAG, "bad answer from " + url + ": " + e);
            return null;
        }
    }

    /**
     * Synchronized with stopSoServer so that an open and a close cannot interleave. A call while a
     * port is already open returns at once, so repeated starts keep one port and one accept
     * thread.
     */
    private static synchronized void openPort() {
        if (sSoManager != null) {
            return;
        }
        ServerSocket server;
        try {
            // If the preferred port is taken, port 0 lets the system pick any free one, and
            // getVstPort reports whichever port was bound.
            server = new ServerSocket(PREFERRED_PORT);
        } catch (IOException e) {
            try {
                server = new ServerSocket(0);
            } catch (IOException e2) {
                LogUtil.e(TAG, "no upload port: " + e2);
                return;
            }
        }
        sSoManager = server;
        final ServerSocket socket = server;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Clients are served one at a time: the next accept waits until handleUpload
                // returns and try-with-resources has closed the client.
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        handleUpload(client);
                    } catch (IOException e) {
                        // stopSoServer closes the server socket, which makes accept throw; the
                        // isClosed test keeps that expected exception out of the log and ends the
                        // loop. Other failures, such as a client read timing out, are logged and
                        // the loop moves on.
                        if (!socket.isClosed()) {
                            LogUtil.e(TAG, "upload: " + e);
                        }
                    }
                }
            }
        }, "so-upload");
        thread.setDaemon(true);
        thread.start();
    }

    private static void handleUpload(Socket client) throws IOException {
        // A client that sends nothing for ten seconds makes a read throw SocketTimeoutException,
        // which frees the single accept loop for other clients.
        client.setSoTimeout(10000);
        InputStream in = new BufferedInputStream(client.getInputStream());
        String request = readLine(in);
        int length = 0;
        String type = "";
        String line;
        // Headers are read up to the blank line that separates them from the body, or up to end of
        // stream. Names are matched case-insensitively, and only Content-Length and Content-Type
        // are kept.
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            String lower = line.toLowerCase(Locale.US);
            if (lower.startsWith("content-length:")) {
                // "content-length:" is 15 characters, so the value starts at index 15; for
                // "Content-Length: 42" this parses 42. Content-Type is cut the same way at 13 and
                // kept in lower case.
                length = NumberParser.parseInt(line.substring(15).trim());
            } else if (lower.startsWith("content-type:")) {
                type = lower.substring(13).trim();
            }
        }
        // The body buffer is exactly Content-Length bytes, and a negative length counts as zero,
        // so without that header no body is read.
        byte[] body = new byte[Math.max(length, 0)];
        int off = 0;
        int n;
        // read may return fewer bytes than asked for, so it loops. off counts the bytes that
        // really arrived, so a body cut short by the client decodes only the part received.
        while (off < body.length && (n = in.read(body, off, body.length - off)) != -1) {
            off += n;
        }
        int status = 200;
        String answer = UPLOAD_PAGE;
        // Anything that does not start with POST, including a GET or a missing request line, gets
        // the form with status 200.
        if (request != null && request.startsWith("POST")) {
            String text = new String(body, 0, off, "UTF-8");
            // A browser form posts tvlist=<url-encoded JSON>; any other content type is taken as
            // raw JSON text.
            if (type.startsWith("application/x-www-form-urlencoded")) {
                text = formValue(text, "tvlist");
            }
            // Any text that savePcCustom rejects, including the "" from a form without tvlist,
            // gets status 400 and the failure message.
            boolean saved = savePcCustom(text);
            status = saved ? 200 : 400;
            answer = saved ? "上传成功" : "频道列表格式不对";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        OutputStream out = client.getOutputStream();
        // Content-Length counts UTF-8 bytes, not characters, because the messages hold multi-byte
        // characters. HTTP/1.0 with Connection: close tells the browser that the socket closes
        // after this answer.
        out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Bad Request")
                + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        // Bytes are read one at a time so that no body bytes are taken past the line; LF ends the
        // line and every CR is dropped. null comes back only when the stream ended before any
        // byte, so a blank line gives "" and a last line without LF is still returned.
        return b == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    private static String formValue(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                // URLDecoder turns + into a space and %XX sequences into UTF-8 bytes, so
                // tvlist=%7B%7D yields {}; the first pair with that exact name wins.
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    /** Keeps an uploaded list {tvnum, type: […], live: […]} and announces it. */
    private static boolean savePcCustom(String text) {
        try {
            // Parsing throws for anything that is not a JSON object, for example "" or an array,
            // and the catch turns that into false.
            JSONObject list = new JSONObject(text);
            JSONArray live = list.getJSONArray("live");
            // This call is made only as a check: getJSONArray throws when type is missing or is
            // not an array, which rejects the list.
            list.getJSONArray("type");
            if (!list.has("tvnum")) {
                list.put("tvnum", live.length());
            }
            Context context = context();
            FileDownloader.writeString(list.toString(), FileDownloader.getFile(context, PC_CUSTOM_FILE));
            context.sendBroadcast(new Intent(LiveControllerManager.PUSH_TVLIST_ACTION).setPackage(context.getPackageName()));
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "bad upload: " + e);
            return false;
        }
    }

    /** The channel list last uploaded from a PC (JSON), "" when there is none. */
    public static String getLivePcCustom() {
        String text = FileDownloader.readString(FileDownloader.getFile(context(), PC_CUSTOM_FILE));
        return text == null ? "" : text;
    }

    public static int getVstPort() {
        Object server = sSoManager;
        return server instanceof ServerSocket ? ((ServerSocket) server).getLocalPort() : 0;
    }

    public static synchronized void stopSoServer() {
        // The field is cleared even when close fails, so a later start opens a new port.
        if (sSoManager instanceof ServerSocket) {
            try {
                ((ServerSocket) sSoManager).close();
            } catch (IOException e) {
                LogUtil.e(TAG, "stop: " + e);
            }
        }
        sSoManager = null;
    }

    /** Stops the service and forgets the configuration. */
    public static void exit() {
        stopSoServer();
        sConfig = new JSONObject();
    }

    /** The address of a time-shift source from startMs on (epoch ms). */
    public static String getTimerShiftUrl(String url, long startMs) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "starttime=" + startMs / 1000;
    }

    /** The site a play address comes from (its host), "" when it has none. */
    public static String getSourceByUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = Uri.parse(url.startsWith("soft:") ? url.substring(5) : url).getHost();
        return host == null ? "" : host;
    }

    /** The logo shown in the EPG bar of a channel, "" when none. */
    public static String channelBarLogo(String vid) {
        JSONObject logos = sConfig.optJSONObject("bar_logo");
        return logos == null || vid == null ? "" : logos.optString(vid, "");
    }

    public static boolean isTopAppList() {
        JSONObject apps = sConfig.optJSONObject("top_apps");
        JSONArray data = apps == null ? null : apps.optJSONArray("data");
        // This is true only when top_apps.data is a non-empty array, while getTopAppList returns
        // the whole top_apps object even when this is false.
        return data != null && data.length() > 0;
    }

    /** The recommended apps, {data: […]}; "" when none. */
    public static String getTopAppList() {
        JSONObject apps = sConfig.optJSONObject("top_apps");
        return apps == null ? "" : apps.toString();
    }

    /** A download address: a relative one is taken from the configured CDN (else the live service). */
    public static String getCdnUrl(String url) {
        if (TextUtils.isEmpty(url) || url.contains("://")) {
            return url;
        }
        String cdn = sConfig.optString("cdn", ApiConfig.getInstance().getBaseUrl());
        return cdn + (url.startsWith("/") ? "" : "/") + url;
    }

    /** The popup ad of a channel (by vid), null when it has none. */
    public static JSONObject getPopupAdJsonObject(int key) {
        JSONObject ads = sConfig.optJSONObject("popup_ads");
        // popup_ads is keyed by the number as text, so key 12 looks up "12"; a missing entry or a
        // value that is not an object gives null.
        return ads == null ? null : ads.optJSONObject(String.valueOf(key));
    }

    /** The newest version the live service offers; null when it offers none. Blocking. */
    public static Bundle getUpdateInfo(Context context) {
        // /config is fetched again on the calling thread, so this must run off the main thread,
        // and the result does not replace the cached configuration.
        JSONObject config = getJson(ApiConfig.getInstance().getBaseUrl() + "/config");
        JSONObject update = config == null ? null : config.optJSONObject("update");
        if (update == null || update.optInt("vercode") <= 0) {
            return null;
        }
        JSONArray urls = update.optJSONArray("url");
        String[] list = new String[urls == null ? 0 : urls.length()];
        for (int i = 0; i < list.length; i++) {
            list[i] = urls.optString(i);
        }
        Bundle b = new Bundle();
        b.putInt("vercode", update.optInt("vercode"));
        b.putString("vername", update.optString("vername"));
        b.putString("desc", update.optString("desc"));
        b.putStringArray("url", list);
        b.putString("md5", update.optString("md5"));
        b.putBoolean("must", update.optBoolean("must"));
        b.putString("icon", update.optString("icon"));
        return b;
    }
}
