/*
 * Issues HTTP GET requests to a backend and turns the XML replies into model objects, maps, lists,
 * strings or integer status codes, using Android's pull parser. Most fetch methods get their
 * connection from openConnection, which sets GET, five-second timeouts and, for HTTPS, a TLS
 * context from createSslContext plus the shared hostnameVerifier. request(url, what) is the common
 * path for status-only calls: it picks one of the parse methods by the what code and maps the
 * returned status to true or false. Several parsers also leave state behind: parseRegister sets
 * the uid and loginToken fields, parseToken sets token and userId, parseVersionList appends to
 * fileList, and parseLogin writes uid and token into shared preferences, where logout reads the
 * token back. The cached fetches request the same URL twice, once to save the body to a file and
 * once to parse it, because a response stream can be read only once.
 */
package com.velterix.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Xml;

import com.velterix.common.LogUtil;
import com.velterix.common.MyApplication;
import com.velterix.common.PageTitles;
import com.velterix.location.AppUtils;
import com.velterix.model.ActionItem;
import com.velterix.model.Brand;
import com.velterix.model.BuildingGroup;
import com.velterix.model.CategoryGroup;
import com.velterix.model.DesignSolution;
import com.velterix.model.FileItem;
import com.velterix.model.GoodsCategory;
import com.velterix.model.GoodsDetail;
import com.velterix.model.GoodsItem;
import com.velterix.model.GoodsMode;
import com.velterix.model.HouseItem;
import com.velterix.model.HouseTypeItem;
import com.velterix.model.HouseUnit;
import com.velterix.model.PropertyItem;
import com.velterix.model.RichTextInfo;
import com.velterix.model.ShopInfo;
import com.velterix.model.TemplateGoods;
import com.velterix.parser.XmlListParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

public class ApiClient {

    /**
     * Filled only by parseVersionList, which appends one FileItem per name tag. Nothing shown
     * clears it, so each later parse adds to the entries already there.
     */
    private ArrayList <FileItem> fileList = new ArrayList<FileItem>();
    /**
     * Both constructors set clientIp to null, and only downloadModel reads it, concatenating it
     * into its ip query parameter.
     */
    private String baseUrl, clientIp;
    /**
     * Log tag passed to the LogUtil.debug calls in the goods, category and plan fetchers.
     */
    private final String tag = "this";
    private final int timeoutCode = 203;
    private final int retryCount = 6;
    /**
     * Used only to open shared preferences, in parseLogin and logout. It stays null after the
     * no-argument constructor. parseLogin then catches the failure for each uid or token tag, and
     * logout sends an empty token.
     */
    private Context context;
    /**
     * Written by parseToken from a case-sensitive token tag, which request uses for what code 0.
     */
    private String token = null;
    private String userId = null;
    /**
     * Set by parseRegister from a Token tag, so it holds a value only after a verifyUser call that
     * reached the parser. It is separate from the token field and from the token that parseLogin
     * saves in preferences.
     */
    private String loginToken = null;
    /**
     * Stays 0 until parseRegister reads a Uid tag. parseLogin stores its uid in preferences and
     * leaves this field alone.
     */
    private int uid = 0;

    /**
     * 获取登录用户uid
     */
    public int getUid() {
        // Returns the uid that parseRegister last parsed. The value is 0 before any verifyUser
        // call, and a reply without a Uid tag leaves the previous value.
        return uid;
    }

    /***
     * 登录获取的token
     */
    public String getToken(){
        // Returns loginToken, which only parseRegister sets. It is null until a verifyUser reply
        // carries a Token tag.
        return  loginToken;
    }

    public ApiClient() {
        // Without a context, parseLogin cannot persist uid or token and logout sends an empty
        // token value.
        clientIp = null;
    }

    public ApiClient(Context context) {
        clientIp = null;
        // The context is kept only for shared-preference access, so any Context instance the
        // caller holds will do.
        this.context = context;
    }

    public static SSLContext createSslContext() {
        // Passing null key and trust managers to init makes JSSE use the platform's default ones.
        // The method returns null if getInstance or init throws, and openConnection then leaves
        // the connection's default socket factory in place.
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null,
                    new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Each call is delegated to HttpsURLConnection's default verifier, so the result matches the
     * platform default. openConnection installs this instance on every HTTPS connection it builds.
     */
    public final static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public int parseStatus(InputStream inputStream) {
        XmlPullParser parser = Xml.newPullParser();
        // Starts at -1, so a reply with no Status tag, or a read error before one, gives -1.
        int status = -1;
        try {
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType(); 

            // Walks every event to END_DOCUMENT, so when there are several Status tags the last
            // one that parses wins.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String elName = parser.getName();
                        // The tag name is matched without regard to case, so both Status and
                        // status count.
                        if (elName.equalsIgnoreCase("Status")) {
                            String value = parser.nextText();
                            // Integer.valueOf runs before NetworkManager is told. Non-numeric text
                            // throws, the outer catch ends the loop, and the earlier status value
                            // is returned without parseRequestCode being called for that tag.
                            status = Integer.valueOf(value);
                            NetworkManager.parseRequestCode(value);
                        }
                        break;
                }
                // nextText has already moved the parser to the matching end tag, so next()
                // continues with the following sibling.
                eventType = parser.next();
            }
        } catch (Exception e) {
        }
        return status;
    }

    /******
     * 0 获取登录验证
     *******/
    public Boolean request(String url, int what) {
        // Opens its own HttpURLConnection, bypassing openConnection, and dispatches on what: 0
        // parseToken, 1 parseVersionList, 3 parseLogin, 4 parseRegister, 5 parseMessage, 6
        // parseStatus, 7 parseLogin. Any other code, such as 2, leaves status at -1 and yields
        // false. Callers in this class use 5 (logout), 3 (requestVerificationCode), 4 (verifyUser)
        // and 7 (checkResult).
        Boolean result;

        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();

            connection.setRequestMethod("GET");
            // Each of the read and connect timeouts is 5000 ms. A timeout throws, and the catch
            // below turns it into false.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

            InputStream is = null;
            // A reply other than HTTP 200 yields false without reading the body.
            if (connection.getResponseCode() == 200) { 
                is = connection.getInputStream();
                int status = -1;

                if (what == 0) {
                    status = parseToken(is);
                }else if (what == 1) {
                    status = parseVersionList(is);
                } else if (what == 3) {
                    status = parseLogin(is);
                    LogUtil.error("yy", "获取验证码state" + status);
                } else if (what == 4) {
                    status = parseRegister(is);
                    LogUtil.error("yy", "登入码" + status);
                } else if(what == 5){
                    status = parseMessage(is);
                    LogUtil.error("yy", "登出码" + status);
                } else if (what == 6) {
                    status = parseStatus(is);
                } else if (what == 7) {
                    status = parseLogin(is);
                }

                // The stream is closed only after the parser has consumed it. This close is
                // reached only on the normal path.
                is.close();

                // what 0 treats status 1 as success, while every other code treats status 0 as
                // success. For example, what 4 with a status of 0 gives true, and what 0 with a
                // status of 0 gives false.
                if(what == 0) {
                    if (status ==1) {
                        result = true;
                    } else {
                        result = false;
                    }
                }else {
                    if (status == 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } else result = false;

        } catch (Exception e) {
            // Any exception, including a malformed URL or an I/O error, becomes false, so callers
            // cannot tell a network failure from a rejecting status.
            result = false;
            LogUtil.debug("fuck ", e.toString());
        }

        return result;
    }

    /**
     * 获取房间文件列表，并缓存返回的XML
     */
    public ArrayList<String> fetchRoomFiles(String url, String designNo, String suffix) {
        // Makes two requests to url. The first body is saved under the cache directory's ROOM
        // folder as designNo plus suffix, unless designNo is "-1". The second, fresh stream is
        // parsed for the thumbnail ids. The method returns null on a reply other than HTTP 200 or
        // on any exception.
        ArrayList<String> ids = null;
        // openConnection returns null for a bad URL. The getResponseCode call inside the try then
        // throws, and the method returns null.
        HttpURLConnection connection = openConnection(url);
        try {

            if (connection.getResponseCode() == 200) { 
                InputStream is = connection.getInputStream();

                //下载XML
                if(!designNo.equals("-1")) {
                    AppUtils.saveStreamToFile(is, PageTitles.cacheDir + "/ROOM", designNo +
                            suffix, false);
                }

                //解析XML
                connection = openConnection(url);
                ids = XmlListParser.parseRoomThumbIds(connection.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * 获取设计方案列表
     */
    public ArrayList<DesignSolution> fetchCategoryListWithCache(String url, String dir, String fileName, int page, Boolean useCache) {
        // Parses a first request to url and, if caching is wanted, saves the body of a second
        // request. page 1 passes true to saveStreamToFile and any later page passes false. A page
        // of zero or below saves nothing. The second connection is opened even when useCache is
        // false.
        HttpURLConnection connection = openConnection(url);
        ArrayList<DesignSolution> lists;

        try {
            if (connection.getResponseCode() == 200) { 
                lists = XmlListParser.parseDesignSolutions(connection.getInputStream());

                // The parser consumed the first stream, so caching needs a second request. If this
                // request throws, the already parsed list is discarded and null is returned.
                InputStream is = openConnection(url).getInputStream();

                // A null useCache throws on unboxing here, and the catch then returns null even
                // though the parse succeeded.
                if (useCache && lists != null) {
                    if (page == 1) {
                        AppUtils.saveStreamToFile(is, dir, fileName, true);
                    } else if (page > 1) {
                        AppUtils.saveStreamToFile(is, dir, fileName, false);
                    }
                }

            } else lists = null;
        } catch (Exception e) {
             LogUtil.error("yy", e.toString());
            lists = null;
        }

        return lists;
    }

    /**
     * 功能描述: [获取具体品类下的商品列表]
     *
     * @param url 具体品类下的商品列表的地址
     * @param ignore 是否过滤无上家商品的标识
     */
    public ArrayList<GoodsItem> fetchGoodsList(String url, boolean ignore) {
        // Each item start tag appends a new GoodsItem, and each recognised child tag fills the
        // most recently appended one. Child tags before the first item are dropped by the size
        // check. With ignore set, only goods whose partner count parses to a number above zero are
        // kept. A reply other than HTTP 200, or any exception, gives null.
        ArrayList<GoodsItem> goodsList = new ArrayList<GoodsItem>();

        LogUtil.debug(tag, "具体品类下的商品列表="+url);
        HttpURLConnection connection = openConnection(url);
        try {
            if (connection.getResponseCode() == 200) { 
                InputStream is = connection.getInputStream();

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8"); 
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            // The local is reassigned from the list on every tag, so the list, not
                            // this variable, carries the current item across parser events.
                            GoodsItem goods;
                            if (name.equalsIgnoreCase("item")) {
                                goods = new GoodsItem();
                                goodsList.add(goods);
                            }
                            if (name.equalsIgnoreCase("goods_id")) {
                                String text = parser.nextText().trim();
                                int size = goodsList.size();
                                if (size > 0) {
                                    goods = goodsList.get(size - 1);
                                    goods.setGoodsId(text);
                                }
                            }
                            if (name.equalsIgnoreCase("goods_name")) {
                                String text = parser.nextText().trim();
                                int size = goodsList.size();
                                if (size > 0) {
                                    goods = goodsList.get(size - 1);
                                    goods.setName(text);
                                }
                            }
                            if (name.equalsIgnoreCase("goods_activity_price")) {
                                String text = parser.nextText().trim();
                                int size = goodsList.size();
                                if (size > 0) {
                                    goods = goodsList.get(size - 1);
                                    goods.setPrice(text);
                                }
                            }
                            if (name.equalsIgnoreCase("goods_img1")) {
                                String text = parser.nextText().trim();
                                int size = goodsList.size();
                                if (size > 0) {
                                    goods = goodsList.get(size - 1);
                                    goods.setImageUrl(text);
                                }
                            }
                            if (name.equalsIgnoreCase("partner_count")) {
                                String text = parser.nextText().trim();
                                int size = goodsList.size();
                                if (size > 0) {
                                    goods = goodsList.get(size - 1);
                                    goods.setPartnerCount(text);
                                }
                            }
                            if (name.equalsIgnoreCase("goods_price_lowest")) {
                                String text = parser.nextText().trim();
                                int size = goodsList.size();
                                if (size > 0) {
                                    goods = goodsList.get(size - 1);
                                    goods.setLowestPrice(text);
                                }
                            }
                            if (name.equalsIgnoreCase("goods_price_highest")) {
                                String text = parser.nextText().trim();
                                int size = goodsList.size();
                                if (size > 0) {
                                    goods = goodsList.get(size - 1);
                                    goods.setMaxPrice(text);
                                }
                            }
                            if (name.equalsIgnoreCase("goods_unit_price")) {
                                String text = parser.nextText().trim();
                                int size = goodsList.size();
                                if (size > 0) {
                                    goods = goodsList.get(size - 1);
                                    goods.setOriginPrice(text);
                                }
                            }
                            if (name.equalsIgnoreCase("activity_count")) {
                                String text = parser.nextText().trim();
                                int size = goodsList.size();
                                if (size > 0) {
                                    goods = goodsList.get(size - 1);
                                    goods.setActionType(text);
                                }
                            }
                            if (name.equalsIgnoreCase("activity_id")) {
                                String text = parser.nextText().trim();
                                int size = goodsList.size();
                                if (size > 0) {
                                    goods = goodsList.get(size - 1);
                                    goods.setActionId(text);
                                }
                            }
                            if (name.equalsIgnoreCase("goods_status")) {
                                String text = parser.nextText().trim();
                                int size = goodsList.size();
                                if (size > 0) {
                                    goods = goodsList.get(size - 1);
                                    goods.setStatus(text);
                                }
                            }
                            // shop_count and partner_count both go to setPartnerCount, so
                            // whichever of the two comes later in an item decides the value used
                            // by the ignore filter.
                            if (name.equalsIgnoreCase("shop_count")) {
                                String text = parser.nextText().trim();
                                int size = goodsList.size();
                                if (size > 0) {
                                    goods = goodsList.get(size - 1);
                                    goods.setPartnerCount(text);
                                }
                            }
                            // The status is only passed to NetworkManager and does not affect the
                            // returned list.
                            if (name.equalsIgnoreCase("status")) {
                                NetworkManager.parseRequestCode(parser.nextText());
                            }
                            break;
                    }
                    eventType = parser.next();
                }

                if (ignore) {
                    ArrayList<GoodsItem> filteredGoodsList = new ArrayList<GoodsItem>();
                    for (int i = 0; i < goodsList.size(); i++) {
                        GoodsItem item = goodsList.get(i);
                        // Missing or non-numeric counts stay at 0 and are therefore filtered out.
                        // For example, counts "3", "0" and "" keep only the first item.
                        int merchantCount = 0;
                        try {
                            merchantCount = Integer.parseInt(item.getPartnerCount());
                        } catch (Exception e) {
                        }
                        if (merchantCount > 0) { //过滤无上家的商品
                            filteredGoodsList.add(item);
                        }
                    }
                    // Logs the size before filtering, not the size of the list returned.
                    LogUtil.debug(tag, "具体品类商品列表数="+goodsList.size());
                    goodsList = filteredGoodsList;
                }
            } else goodsList = null;
        } catch (Exception e) {
            goodsList = null;
            e.printStackTrace();
        }
        return goodsList;
    }

    /**
     * 功能描述: [检查更新新版本]
     */
    public HashMap<String, String> fetchEditionInfo(Context aty) {
        // Reads the latest edition record from the fixed getProductEditionInfo endpoint into a
        // string map. Keys are added only for tags that appear, and a repeated tag overwrites the
        // earlier value. The status text is stored as is rather than passed to NetworkManager. A
        // reply other than HTTP 200, or any exception, gives null.
        HashMap<String, String> edition = new HashMap<String, String>();

        String url = MyApplication.bossUrl + "getProductEditionInfo?" + AppUtils.getRequestParams();
        HttpURLConnection connection = openConnection(url);
        try {
            if (connection.getResponseCode() == 200) { 
                InputStream is = connection.getInputStream();

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();

                            if (name.equalsIgnoreCase("status")) {
                                edition.put("status",parser.nextText().trim());
                            }
                            if (name.equalsIgnoreCase("edition_id")) {
                                edition.put("edition_id",parser.nextText().trim());
                            }
                            if (name.equalsIgnoreCase("edition")) {
                                edition.put("edition",parser.nextText().trim());
                            }
                            if (name.equalsIgnoreCase("ed_time")) {
                                edition.put("ed_time",parser.nextText().trim());
                            }
                            if (name.equalsIgnoreCase("ed_explain")) {
                                edition.put("ed_explain",parser.nextText().trim());
                            }
                            // The apk_url tag is stored under the key "download", so callers must
                            // look up "download", not "apk_url".
                            if (name.equalsIgnoreCase("apk_url")) {
                                edition.put("download",parser.nextText().trim());
                            }
                            if (name.equalsIgnoreCase("isup")) {
                                edition.put("isup",parser.nextText().trim());
                            }
                            // The key keeps the tag's spelling exactly, and callers must use that
                            // same spelling.
                            if (name.equalsIgnoreCase("eition_type")) {
                                edition.put("eition_type",parser.nextText().trim());
                            }
                            if (name.equalsIgnoreCase("filename")) {
                                edition.put("filename",parser.nextText().trim());
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        LogUtil.debug(tag, "服务器端版本号=" + edition.get("edition_id"));
        return edition;
    }

    /**
     * 功能描述: [用户退出]
     */
    public boolean logout(int userId, String phone) {
        // Reads the token that parseLogin stored in preferences, or uses an empty string when no
        // context was given, and sends it with the uid to UserLogOut. request with code 5 routes
        // the reply to parseMessage, so the result is true only for status 0.
        boolean result = false;
        String url = null;

        try {
            String xmlToken = "";
            if (context != null) {
                xmlToken = context.getSharedPreferences("keeconfig", 0).getString("token", "");
            }
            //AppUtils.getRequestParams() 公共请求参数
            url = MyApplication.bossUrl + "UserLogOut?" + AppUtils.getRequestParams() +
                    "&uid=" + userId + "&token=" + xmlToken; 
            // Masks the token in the log line by replacing its exact query fragment.
            LogUtil.error("yy", "登出=" + url.replace("&token=" + xmlToken, "&token=***"));
            result = request(url, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 功能描述: [apk升级，下载apk]
     */
    public boolean downloadApk(Context context, String url, String savePath, String filename) {
        // Reports progress through repeated broadcasts of one Intent, so extras set in earlier
        // broadcasts remain on later ones.
        SharedPreferences sp = context.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
        long progress = sp.getLong("apk_progress", 0);
        Intent intent = new Intent("keeshow.downapk.progress.broadcast.action");

        long current = 0;
        boolean result = false;
        try {
            String fileFullName = savePath + "/" + filename;
            File file = new File(fileFullName);
            File dir = new File(savePath);

            URL u = new URL(url);
            // The first connection is used only to learn the content length and is then dropped.
            // getContentLength returns -1 when the length is unknown.
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            long fileSize = connection.getContentLength();
            connection.disconnect();

            // A second connection performs the actual download with GET and five-second timeouts.
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            if (connection.getResponseCode() == 200) {
                InputStream input = connection.getInputStream();

                // mkdir creates only the last path segment, so the parent of savePath must already
                // exist.
                if (!dir.exists())
                    dir.mkdir();
                if (!file.exists()) {
                    file.createNewFile();
                } else {
                    // An existing file whose length equals the reported size counts as already
                    // downloaded. One broadcast with isDowned set is sent and true is returned
                    // without reading the body.
                    if (file.length() == fileSize) {
                        result = true;
                        intent.putExtra("result", true);
                        intent.putExtra("isDowned", true);
                        intent.putExtra("apkName", filename);
                        context.sendBroadcast(intent);
                        return result;
                    }
                }

                byte[] buffer = new byte[4096];
                // FileOutputStream without the append flag truncates the file, so a partial
                // earlier download is rewritten from the start.
                OutputStream output = new FileOutputStream(file);
                int read = 0, count = 0;
                long total = 0;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read); 
                    total += read; 
                    current = total;
                    // count is checked before it is incremented, so the first broadcast fires on
                    // read 201 and then on every 200th read, at most 200 × 4096 = 819200 bytes
                    // apart. Once total reaches fileSize, every read broadcasts. When the size is
                    // unknown, -1, that is true for every chunk.
                    if (count == 200 || total >= fileSize) {
                        intent.putExtra("apk_max", fileSize);
                        intent.putExtra("apk_progress", current);
                        intent.putExtra("result", true);
                        intent.putExtra("apkName", filename);
                        context.sendBroadcast(intent);
                        count = 0;
                    }
                    count++;
                }

                output.flush();
                output.close();
                // True only after the whole stream has been copied. A reply other than HTTP 200
                // leaves result false.
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Requests an SMS verification code for phone, sent URL-encoded in the shoujihao parameter.
     * request with code 3 hands the reply to parseLogin, which can also store uid and token tags
     * in preferences, and the result is true only for status 0.
     */
    public boolean requestVerificationCode(String phone) {
        String url;
        boolean result = false;
        //获得手机验证码
        try {
            url = MyApplication.bossUrl + "VerificationCode?"
                    + AppUtils.getRequestParams() + "&shoujihao=" + URLEncoder.encode(phone,"UTF-8");
            LogUtil.error("yy", url);
            LogUtil.error("yy", "手机号" + phone);
            result = request(url, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Submits phone and code to VerificationUser. request with code 4 routes the reply to
     * parseRegister, which sets the loginToken and uid fields read by getToken and getUid. The
     * code is appended without encoding, and the phone is URL-encoded.
     */
    public boolean verifyUser(String phone, String code) {
        String url;
        boolean result = false;
        //用户注册登陆
        try {
            url = MyApplication.bossUrl + "VerificationUser?"
                    + AppUtils.getRequestParams() + "&code=" + code + "&shoujihao=" + URLEncoder.encode(phone,"UTF-8");

            // Masks the code in the log line by replacing its query fragment.
            LogUtil.error("yy", url.replace("&code=" + code, "&code=***"));
            result = request(url, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 下载模型文件
     *
     * @return 下载状态
     */
    public boolean downloadModel(String user, String userToken, String fileName, String reserved, String sceneName) {
        // success is never reassigned, so the method returns true as success and false as
        // !success. It returns true when the model file already exists or was written from an HTTP
        // 200 reply. Every other path returns false, including a target outside the scenes folder,
        // another status code or an exception.
        boolean success = true;

        try {
            // The scene name is URL-encoded before ".tw4" is appended, and clientIp is
            // concatenated as it stands.
            String requestUrl = MyApplication.baseUrl +
                    "cmdop.php?opcode=6&devid=1&userid=" + URLEncoder.encode(user,"UTF-8") +
                    "&token=" + URLEncoder.encode(userToken,"UTF-8") + "&type=2&file=" + URLEncoder.encode(fileName, "UTF-8") +
                    "&scene=" + URLEncoder.encode(sceneName, "UTF-8") + ".tw4" + "&ip=" + this.clientIp;
            // The request is executed before the local file check, so it is sent even when the
            // model is already on disk and the reply is then ignored.
            HttpResponse response = (new DefaultHttpClient()).execute(new HttpGet(requestUrl));
            String modelsPath = AppUtils.getScenesDir() + sceneName + "/models";
            File modelsDir = new File(modelsPath);
            File modelFile = new File(modelsDir, fileName);
            // Rejects file or scene names that resolve outside the scenes folder. For example, a
            // fileName of "../../../x" canonicalises to a path outside it, and false is returned
            // before anything is written.
            if (!isInsideDir(new File(AppUtils.getScenesDir()), modelFile)) {
                return !success;
            }

            // An existing file is reported as downloaded without comparing its size or content
            // with the server copy.
            if (!modelFile.exists())   //若模型文件不存在，则通过http下载该文件。
            {
                if (response.getStatusLine().getStatusCode() == 200) {
                    // 下载为流
                    InputStream content = response.getEntity().getContent();
                    if (!modelsDir.exists()) {
                        // mkdir creates only the models folder itself, so the scene folder must
                        // already exist or the file creation below fails.
                        modelsDir.mkdir();
                    }

                    if (!modelFile.exists()) {
                        modelFile.createNewFile();
                    } else {
                        System.out.println(fileName);
                    }

                    byte[] buffer = new byte[256];
                    OutputStream output = new FileOutputStream(modelFile);

                    int read;
                    // Copies the entity in 256-byte chunks until read returns -1.
                    while ((read = content.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }

                    content.close();
                    output.close();
                    return success;
                }
            } else {
                return success;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("DownMsh方法下载msh失败！");
        }

        return !success;
    }

    /**
     * Compares canonical paths, which resolves ".." segments and symbolic links, and throws
     * IOException if either path cannot be resolved.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator stops a sibling with a shared prefix from matching. Without it, a
        // base of /data/scenes would accept /data/scenes2/x. The base folder itself is not
        // accepted, because its canonical path has no trailing separator.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * 功能描述: [解析登录返回码]
     */
    public int parseLogin(InputStream inputStream) {
        // Matches status without regard to case but message, uid and token only in lower case. uid
        // and token are written to preferences with commit, which blocks until they are stored,
        // rather than to this object's fields. The last status that parses is returned, or -1.
        XmlPullParser parser = Xml.newPullParser();
        int status = -1;
        try {
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String elName = parser.getName();
                        if (elName.equalsIgnoreCase("status")) {
                            String value = parser.nextText();
                            // Non-numeric status text throws to the outer catch, which stops the
                            // parse. uid or token tags that come later in the document are then
                            // not stored.
                            status = Integer.valueOf(value);
                            NetworkManager.parseRequestCode(value);
                        }
                        if (elName.equals("message")) {
                            NetworkManager.setErrorMessage(parser.nextText().trim());
                        }
                        if (elName.equals("uid")) {
                            // The inner try keeps parsing going when the uid is not numeric or
                            // context is null. nextText has already consumed the element, so the
                            // parser position stays correct.
                            try {
                                int uid = Integer.parseInt(parser.nextText().trim());
                                SharedPreferences sp = context.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putInt("uid", uid);
                                editor.commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.debug("kee3d", "Acme账号登录获取uid失败");
                            }
                        }
                        if (elName.equals("token")) {
                            // logout later reads this stored token from the same preferences file.
                            try {
                                String xmlToken = parser.nextText().trim();
                                SharedPreferences sp = context.getSharedPreferences("keeconfig", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("token", xmlToken);
                                editor.commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.debug("kee3d", "Token值获取失败");
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * 功能描述: [获取活动列表]
     */
    public ArrayList<ActionItem> fetchActivities(String url, String fileName) {
        // Saves the first reply body to the cache directory under fileName, then parses a second
        // request to the same URL. A reply other than HTTP 200, or any exception, including one
        // raised while saving, gives null.
        ArrayList<ActionItem> actions = null;
        LogUtil.debug("kee3d", "活动列表=" + url);
        HttpURLConnection connection = openConnection(url);
        try {
            if (connection.getResponseCode() == 200) { 
                InputStream is = connection.getInputStream();
                AppUtils.saveStreamToFile(is, PageTitles.cacheDir, fileName, false);
                connection = openConnection(url);
                // 解析XML
                actions = XmlListParser.parseActivities(connection
                        .getInputStream());
            }
        } catch (Exception e) {
        }

        return actions;
    }


    /**
     * 获取首页列表
     */
    public Map<String, List> fetchMapWithCache(String url, String dir, String fileName, int page, Boolean useCache) {
        // Works like fetchCategoryListWithCache but uses parseDesignsAndStyles, which returns
        // named lists. The same page and useCache rules decide whether the second response is
        // saved, and with what flag.
        HttpURLConnection connection = openConnection(url);
        Map<String, List> lists;

        try {
            if (connection.getResponseCode() == 200) { 
                lists = XmlListParser.parseDesignsAndStyles(connection.getInputStream());

                InputStream is = openConnection(url).getInputStream();

                if (useCache && lists!= null) {
                    if (page == 1) {
                        AppUtils.saveStreamToFile(is, dir, fileName, true);
                    } else if (page > 1) {
                        AppUtils.saveStreamToFile(is, dir, fileName, false);
                    }
                }
            } else lists = null;
        } catch (Exception e) {
            LogUtil.error("yy", e.toString());
            lists = null;
        }

        return lists;
    }


    /**
     * Delegates to request with code 7, so the reply is parsed by parseLogin, its uid and token
     * side effects included, and true means status 0. request already catches everything, so this
     * catch is not reached by request's own failures.
     */
    public boolean checkResult(String url) {
        boolean success = false;
        try {
            success = request(url, 7);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 功能描述: [解析登录验证码，注册]
     *
     * @param inputStream
     * @return result
     */
    public int parseRegister(InputStream inputStream) {
        // Status, Token and Uid are matched without regard to case, message only in lower case.
        // Token and Uid update the instance fields only when present, so a reply without them
        // keeps the values from the previous call.
        XmlPullParser parser = Xml.newPullParser();
        int status = -1;
        try {
            parser.setInput(inputStream, "UTF-8"); 
            int eventType = parser.getEventType(); 

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String elName = parser.getName();

                        if (elName.equalsIgnoreCase("Status")) {
                            String value = parser.nextText();
                            // A non-numeric status ends the parse through the outer catch, so tags
                            // after it are not read.
                            status = Integer.valueOf(value);
                            NetworkManager.parseRequestCode(value);
                        }
                        if (elName.equalsIgnoreCase("Token")) {
                            // The token text is stored without trimming, whitespace included.
                            loginToken = parser.nextText();
                        }
                        if (elName.equalsIgnoreCase("Uid")) {
                            // parseInt does not trim, so " 42" throws. The outer catch then stops
                            // the parse, and a Status tag that comes later is never read, leaving
                            // -1.
                            uid = Integer.parseInt(parser.nextText());
                        }
                        if (elName.equals("message")) {
                            NetworkManager.setErrorMessage(parser.nextText().trim());
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * 功能描述: [解析返回码和提示信息]
     */
    public int parseMessage(InputStream inputStream) {
        // Matches both status and message without regard to case and passes them to
        // NetworkManager. Unlike parseLogin, the message is not trimmed. It returns the last
        // status that parses, or -1.
        XmlPullParser parser = Xml.newPullParser();
        int status = -1;
        try {
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String elName = parser.getName();
                        if (elName.equalsIgnoreCase("status")) {
                            String value = parser.nextText();
                            status = Integer.valueOf(value);
                            NetworkManager.parseRequestCode(value);
                        }
                        if (elName.equalsIgnoreCase("message")) {
                            NetworkManager.setErrorMessage(parser.nextText());
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * 通过响应头的Date字段获取网络时间，失败时返回-1
     */
    public long fetchNetworkTime() {
        // Starts at -1 so that an exception while connecting gives -1. openConnection's GET setup
        // and five-second timeouts apply.
        long time = -1L;
        HttpURLConnection connection = openConnection(MyApplication.timeUrl);
        try {
            connection.connect();
            // HttpURLConnection.getDate returns milliseconds since the epoch from the Date header,
            // or 0 when there is no such header.
            time = connection.getDate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    public ArrayList<DesignSolution> fetchDesignSolutions(String url) {
        // Returns null on a reply other than HTTP 200 or a connection failure. The parse call sits
        // outside the try, so whatever XmlListParser returns, null included, reaches the caller,
        // and any unchecked exception it raises is not caught here.
        ArrayList<DesignSolution> lists = null;
        HttpURLConnection connection = openConnection(url);
        InputStream is;
        try {
            if (connection.getResponseCode() != 200) {
                return lists;
            }
            is = connection.getInputStream();
        } catch (Exception e) {
            return lists;
        }
        lists = XmlListParser.parseDesignSolutions(is);
        return lists;
    }

    public ArrayList<HouseItem> fetchHouseItems(String url, String fileName) {
        // Saves the first reply body to the cache directory, then parses a second request to the
        // same URL. Failures return null without logging.
        ArrayList<HouseItem> items = null;
        HttpURLConnection connection = openConnection(url);
        try {
            if (connection.getResponseCode() == 200) {
                AppUtils.saveStreamToFile(connection.getInputStream(), PageTitles.cacheDir, fileName, false);
                items = XmlListParser.parseHouseItems(openConnection(url).getInputStream());
            }
        } catch (Exception e) {
        }
        return items;
    }

    public ArrayList<GoodsCategory> fetchGoodsCategories(String url) {
        // Builds one GoodsCategory per item tag from the id, name and goods_num child tags, then
        // drops categories whose count text is exactly "0". A reply other than HTTP 200, or a
        // parse exception, gives null.
        ArrayList<GoodsCategory> categoryList = new ArrayList<GoodsCategory>();
        LogUtil.debug(tag, "商品一级品类列表=" + url);
        HttpURLConnection connection = openConnection(url);
        try {
            if (connection.getResponseCode() == 200) {
                InputStream is = connection.getInputStream();

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            GoodsCategory category;
                            // Child tags before the first item are dropped by the size checks.
                            if (name.equalsIgnoreCase("item")) {
                                category = new GoodsCategory();
                                categoryList.add(category);
                            }
                            if (name.equalsIgnoreCase("goods_category_id")) {
                                String text = parser.nextText().trim();
                                int size = categoryList.size();
                                if (size > 0) {
                                    category = categoryList.get(size - 1);
                                    category.setId(text);
                                }
                            }
                            if (name.equalsIgnoreCase("goods_category_name")) {
                                String text = parser.nextText().trim();
                                int size = categoryList.size();
                                if (size > 0) {
                                    category = categoryList.get(size - 1);
                                    category.setName(text);
                                }
                            }
                            if (name.equalsIgnoreCase("goods_num")) {
                                String text = parser.nextText().trim();
                                int size = categoryList.size();
                                if (size > 0) {
                                    category = categoryList.get(size - 1);
                                    category.setGoodsNum(text);
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        /* 商品一级品类列表过滤掉无商品的品类 */
        ArrayList<GoodsCategory> filteredCategoryList = new ArrayList<GoodsCategory>();
        for (int i = 0; i < categoryList.size(); i++) {
            GoodsCategory item = categoryList.get(i);
            if ( !item.getGoodsNum().equals("0")) {
                filteredCategoryList.add(item);
            }
        }
        // Logs the count before filtering.
        LogUtil.debug(tag, "商品一级品类数=" + categoryList.size());
        return filteredCategoryList;
    }

    public HashMap<String, String> fetchMyActivities(String url) {
        // Maps each a_id to the ua_id that follows it. Both tags write the current pair, so a
        // later ua_id overwrites the entry made by its a_id. Trace (a1,u1),(a2,u2): put(a1,""),
        // put(a1,u1), put(a2,u1), put(a2,u2), giving {a1=u1, a2=u2}.
        HashMap<String, String> actionMap = new HashMap<String, String>();
        String uaId = "";
        String actionId = "";
        LogUtil.debug(tag, "我的活动列表=" + url);
        HttpURLConnection connection = openConnection(url);
        try {
            if (connection.getResponseCode() == 200) {
                InputStream is = connection.getInputStream();

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8"); 
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();

                            if (name.equalsIgnoreCase("a_id")) {
                                actionId = parser.nextText().trim();
                                actionMap.put(actionId, uaId);
                            }
                            if (name.equalsIgnoreCase("ua_id")) {
                                uaId = parser.nextText().trim();
                                actionMap.put(actionId, uaId);
                            }

                            // The status is only passed to NetworkManager. A failing status still
                            // returns whatever map was built.
                            if (name.equalsIgnoreCase("status")) {
                                NetworkManager.parseRequestCode(parser.nextText());
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        LogUtil.debug(tag, "我的活动列表数=" + actionMap.size());
        return actionMap;
    }

    public String fetchDiscountCode(String url) {

        HttpURLConnection connection = openConnection(url);
        // "-1" is the default, so a reply other than HTTP 200, an exception, or a success without
        // a discountcode tag all return "-1".
        String code = "-1";
        try {
            if (connection.getResponseCode() == 200) { 
                InputStream is = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8"); 
                int eventType = parser.getEventType(); 

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if (name.equalsIgnoreCase("status")) {
                                String status = parser.nextText().trim();
                                NetworkManager.parseRequestCode(status);
                                // Any status other than "0" stops parsing at once: "9995" gives
                                // "-100", and every other failure gives "-1". Status "0" lets
                                // parsing go on to read the code.
                                if ( !status.equals("0")) {
                                    if (status.equals("9995")) return "-100";
                                    else return "-1";
                                } 
                            }
                            if (name.equalsIgnoreCase("discountcode")) {
                                // The code text is returned without trimming. When there are
                                // several discountcode tags, the last one wins.
                                code = parser.nextText();
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    public ArrayList<BuildingGroup> fetchBuildingPlans(String url) {
        // Builds a two-level list. building_id starts a new BuildingGroup, and house_type_id
        // appends a HouseUnit to the last group's units. building_name and house_type_name fill
        // the most recent group and unit. A reply other than HTTP 200, or any exception, gives
        // null.
        ArrayList<BuildingGroup> plans = new ArrayList<BuildingGroup>();
        LogUtil.debug(tag, "筛选的方案列表=" + url);
        HttpURLConnection connection = openConnection(url);
        try {

            if (connection.getResponseCode() == 200) { 
                InputStream is = connection.getInputStream();

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8"); 
                int eventType = parser.getEventType(); 

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            BuildingGroup plan;
                            if (name.equalsIgnoreCase("building_id")) {
                                plan = new BuildingGroup();
                                plan.setId(parser.nextText().trim());
                                plans.add(plan);
                            }
                            if (name.equalsIgnoreCase("building_name")) {
                                String text = parser.nextText().trim();
                                int size = plans.size();
                                if (size > 0) {
                                    plan = plans.get(size - 1);
                                    plan.setName(text);
                                }
                            }

                            HouseUnit houseType;
                            if (name.equalsIgnoreCase("house_type_id")) {
                                houseType = new HouseUnit();
                                houseType.setId(parser.nextText().trim());
                                // There is no size check here. A house_type_id before any
                                // building_id makes get(-1) throw, and the whole method returns
                                // null.
                                plan = plans.get(plans.size() - 1);
                                ArrayList<HouseUnit> units = plan.getUnits();
                                // This relies on getUnits returning the group's own list, so that
                                // adding to it changes the group.
                                units.add(houseType);
                            }
                            if (name.equalsIgnoreCase("house_type_name")) {
                                String text = parser.nextText().trim();
                                int size = plans.size();
                                if (size > 0) {
                                    plan = plans.get(size - 1);
                                    ArrayList<HouseUnit> units = plan.getUnits();
                                    size = units.size();
                                    if (size > 0) {
                                        houseType = units.get(size - 1);
                                        houseType.setName(text);
                                    }
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        LogUtil.debug(tag, "方案筛选条件————楼盘和户型=" + plans.size());
        return plans;
    }

    public ArrayList<HouseTypeItem> fetchPlateTypes(String url) {
        // Each item tag starts a HouseTypeItem. plate_type_id sets its id and plate_type its name,
        // and tags before the first item are ignored. A reply other than HTTP 200, or an
        // exception, gives null.
        ArrayList<HouseTypeItem> types = new ArrayList<HouseTypeItem>();
        HttpURLConnection connection = openConnection(url);
        try {

            if (connection.getResponseCode() == 200) { 
                InputStream is = connection.getInputStream();

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8"); 
                int eventType = parser.getEventType(); 

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            HouseTypeItem type;
                            if (name.equalsIgnoreCase("item")) {
                                type = new HouseTypeItem();
                                types.add(type);
                            }
                            if (name.equalsIgnoreCase("plate_type_id")) {
                                String text = parser.nextText().trim();
                                int size = types.size();
                                if (size > 0) {
                                    type = types.get(size - 1);
                                    type.setId(text);
                                }
                            }
                            if (name.equalsIgnoreCase("plate_type")) {
                                String text = parser.nextText().trim();
                                int size = types.size();
                                if (size > 0) {
                                    type = types.get(size - 1);
                                    type.setName(text);
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        LogUtil.debug(tag, "方案筛选条件————户型类别=" + types.size());
        return types;
    }

    /**
     * 功能描述: [将用户登录后系统，返回的信息进行解析]
     *
     * @param url 获取用户登录后信息data=?的后面的链接地址
     * @return 封装的用户登录后信息（实体类）
     */
    public RichTextInfo fetchUserInfo(String url) {
        // Fills one RichTextInfo from top-level tags, with the last occurrence of each tag
        // winning. An HTTP 200 reply with none of the tags still returns a non-null, empty object.
        // A reply other than HTTP 200, or any exception, returns null.
        RichTextInfo userLoginReturnData = new RichTextInfo();
        HttpURLConnection connection = openConnection(url);
        try {
            if (connection.getResponseCode() == 200) { 
                InputStream in = connection.getInputStream();
                XmlPullParser xmlParser = Xml.newPullParser();
                xmlParser.setInput(in, "UTF-8");
                int eventType = xmlParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT){
                    switch (eventType){
                        case XmlPullParser.START_TAG:
                            String name = xmlParser.getName();
                            if (name.equalsIgnoreCase("id")){
                                String id = xmlParser.nextText().trim();
                                userLoginReturnData.setId(id);
                            }
                            if (name.equalsIgnoreCase("username")){
                                String username = xmlParser.nextText().trim();
                                userLoginReturnData.setUsername(username);
                            }
                            if (name.equalsIgnoreCase("token")){
                                String token = xmlParser.nextText().trim();
                                userLoginReturnData.setToken(token);
                            }
                            if (name.equalsIgnoreCase("headimgurl")){
                                String headimgurl = xmlParser.nextText().trim();
                                userLoginReturnData.setHeadImgUrl(headimgurl);
                            }
                            if (name.equalsIgnoreCase("loginTime")){
                                String loginTime = xmlParser.nextText().trim();
                                userLoginReturnData.setLoginTime(loginTime);
                            }
                            if (name.equalsIgnoreCase("email")){
                                String email = xmlParser.nextText().trim();
                                userLoginReturnData.setEmail(email);
                            }
                            if (name.equalsIgnoreCase("mobile")){
                                String mobile = xmlParser.nextText().trim();
                                userLoginReturnData.setMobile(mobile);
                            }
                            if (name.equalsIgnoreCase("openid")){
                                String openid = xmlParser.nextText().trim();
                                userLoginReturnData.setOpenid(openid);
                            }
                            // The status is only passed to NetworkManager and is not checked, so a
                            // failing status still returns the object.
                            if (name.equalsIgnoreCase("status")){
                                NetworkManager.parseRequestCode(xmlParser.nextText());
                            }
                            break;
                    }
                    eventType = xmlParser.next();
                }
            }else {
                userLoginReturnData = null;
            }
        }catch (Exception e){
            userLoginReturnData = null;
            e.printStackTrace();
        }
        return userLoginReturnData;
    }
    /**
     * 功能描述: [解析返回状态码，为0时返回true]
     */
    public boolean checkResultOk(String url) {
        // Decides on the first status tag only. Its trimmed text "0", for example " 0 ", gives
        // true, and anything else gives false. A document without a status tag, a reply other than
        // HTTP 200, or an exception also gives false.
        boolean result = true;
        HttpURLConnection connection = openConnection(url);
        try {
            if (connection.getResponseCode() == 200) { 
                InputStream is = connection.getInputStream();

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if (name.equalsIgnoreCase("status")) {
                                String value = parser.nextText().trim();
                                NetworkManager.parseRequestCode(value);
                                if ( !value.equals("0")) {
                                    result = false;
                                }
                                // Returns straight from inside the loop, so tags after the first
                                // status are never parsed.
                                return result;
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                // Reached only when the document ended without a status tag.
                result = false;
            } else {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * @功能描述 创建HTTP连接
     */
    public HttpURLConnection openConnection(String url) {
        // Builds a configured but unconnected connection. The request is sent only when a caller
        // calls getResponseCode, getInputStream or connect. A malformed URL or open failure is
        // printed and null is returned, which callers meet as an exception inside their own try
        // blocks.
        HttpURLConnection httpURLConnection = null;
        try {
            URL u = new URL(url);

            // The protocol is compared in lower case, so HTTPS in any case gets the TLS set-up.
            if (u.getProtocol().toLowerCase().equals("https")) {//判断是HTTPS访问
                HttpsURLConnection https = (HttpsURLConnection) u.openConnection(); 
                // A new SSLContext is created for every HTTPS connection. If creation fails, the
                // default socket factory stays, but the hostname verifier is still set.
                SSLContext sslContext = createSslContext(); 
                if (null != sslContext)
                    https.setSSLSocketFactory(sslContext.getSocketFactory());
                https.setHostnameVerifier(hostnameVerifier);
                httpURLConnection = https;
            } else {
                httpURLConnection = (HttpURLConnection) u.openConnection();
            }

            httpURLConnection.setRequestMethod("GET"); //设置请求方法
            httpURLConnection.setReadTimeout(5000); //请求超时为5秒
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setRequestProperty("Connection", "keep-alive");
            // A form Content-Type is sent even though these requests are GETs without a body.
            httpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");


        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpURLConnection;
    }

    public int parseToken(InputStream inputStream) {
        // Used by request for what code 0, which treats status 1, not 0, as success. token and
        // userid are matched in lower case only and stored untrimmed in the fields. The last
        // status that parses is returned, or -1.
        XmlPullParser parser = Xml.newPullParser();
        int status = -1;
        try {
            parser.setInput(inputStream, "UTF-8"); 
            int eventType = parser.getEventType(); 

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String elName = parser.getName();
                        if (elName.equalsIgnoreCase("status")) {
                            String value = parser.nextText();
                            status = Integer.valueOf(value);
                            NetworkManager.parseRequestCode(value);
                        }
                        if (elName.equals("token")) {
                            token = parser.nextText();
                        }
                        if (elName.equals("userid")) {
                            userId = parser.nextText();
                        }
                        break;
                } 
                eventType = parser.next(); 
            }
        } catch (Exception e) {
        }

        return status;
    }

    public ArrayList<CategoryGroup> fetchSubCategories(String url) {
        // goods_category_id starts a CategoryGroup, and goods_type_id adds a Brand to the last
        // group. The name, icon, num and goods_num tags fill the latest group or brand. After
        // parsing, groups with goods_num "0" are dropped, and inside each kept group brands with
        // num "0" are removed. A reply other than HTTP 200, or a parse exception, gives null.
        ArrayList<CategoryGroup> subCateList = new ArrayList<CategoryGroup>();
        LogUtil.debug(tag, "商品二三级品类列表=" + url);
        HttpURLConnection connection = openConnection(url);
        try {

            if (connection.getResponseCode() == 200) { 
                InputStream is = connection.getInputStream();

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8"); 
                int eventType = parser.getEventType(); 

                while (eventType != XmlPullParser.END_DOCUMENT) {//xml文档解析
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            CategoryGroup subCate;
                            if (name.equalsIgnoreCase("goods_category_id")) {
                                subCate = new CategoryGroup();
                                subCate.setId(parser.nextText().trim());
                                subCateList.add(subCate);
                            }
                            if (name.equalsIgnoreCase("goods_category_name")) {
                                String text = parser.nextText().trim();
                                int size = subCateList.size();
                                if (size > 0) {
                                    subCate = subCateList.get(size - 1);
                                    subCate.setName(text);
                                }
                            }
                            if (name.equalsIgnoreCase("goods_num")) {
                                String text = parser.nextText().trim();
                                int size = subCateList.size();
                                if (size > 0) {
                                    subCate = subCateList.get(size - 1);
                                    subCate.setGoodsNum(text);
                                }
                            }
                            Brand type;
                            if (name.equalsIgnoreCase("goods_type_id")) {
                                type = new Brand();
                                type.setId(parser.nextText().trim());
                                // There is no size check. A goods_type_id before any
                                // goods_category_id throws, and the method returns null.
                                subCate = subCateList.get(subCateList.size() - 1);
                                ArrayList<Brand> brands = subCate.getBrands();
                                brands.add(type);
                            }
                            if (name.equalsIgnoreCase("goods_type_name")) {
                                String text = parser.nextText().trim();
                                int size = subCateList.size();
                                if (size > 0) {
                                    subCate = subCateList.get(size - 1);
                                    ArrayList<Brand> brands = subCate.getBrands();
                                    size = brands.size();
                                    if (size > 0) {
                                        type = brands.get(size - 1);
                                        type.setName(text);
                                    }
                                }
                            }
                            if (name.equalsIgnoreCase("goods_type_icon")) {
                                String text = parser.nextText().trim();
                                int size = subCateList.size();
                                if (size > 0) {
                                    subCate = subCateList.get(size - 1);
                                    ArrayList<Brand> brands = subCate.getBrands();
                                    size = brands.size();
                                    if (size > 0) {
                                        type = brands.get(size - 1);
                                        type.setImageUrl(text);
                                    }
                                }
                            }
                            if (name.equalsIgnoreCase("num")) {
                                String text = parser.nextText().trim();
                                int size = subCateList.size();
                                if (size > 0) {
                                    subCate = subCateList.get(size - 1);
                                    ArrayList<Brand> brands = subCate.getBrands();
                                    size = brands.size();
                                    if (size > 0) {
                                        type = brands.get(size - 1);
                                        type.setNum(text);
                                    }
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        /* 商品二三级品类列表过滤掉无商品的品类 */
        ArrayList<CategoryGroup> filteredSubCateList = new ArrayList<CategoryGroup>();
        for (int i = 0; i < subCateList.size(); i++) {
            CategoryGroup item = subCateList.get(i);
            // The filtering runs outside the try, so an exception from getGoodsNum or getNum here
            // reaches the caller. For example, a group with goods_num 5 and brands with num 2, 0
            // and 3 is kept with two brands.
            if ( !item.getGoodsNum().equals("0")) {
                ArrayList<Brand> listBrands = new ArrayList<Brand>();
                ArrayList<Brand> originalBrands = item.getBrands();
                for (int j = 0; j < originalBrands.size(); j++) {
                    Brand type = originalBrands.get(j);
                    if (! type.getNum().equals("0")) {
                        listBrands.add(type);
                    }
                }
                // The group's own brand list is emptied and refilled, so the returned objects
                // carry the filtered brands without a new list being set.
                originalBrands.clear();
                originalBrands.addAll(listBrands);
                filteredSubCateList.add(item);
            }
        }
        LogUtil.debug(tag, "商品二三级品类数=" + filteredSubCateList.size());
        return filteredSubCateList;
    }

    public int parseVersionList(InputStream inputStream) {
        // Each name tag starts a FileItem in the fileList field, and uptime, file, thumb, md5 and
        // map fill the last one. All of these are matched in lower case and not trimmed. Only the
        // status is returned, and the items remain in fileList for other code to read.
        XmlPullParser parser = Xml.newPullParser();
        int status = -1;
        try {
            parser.setInput(inputStream, "UTF-8"); 
            int eventType = parser.getEventType(); 

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String elName = parser.getName();
                        String value;
                        if (elName.equalsIgnoreCase("status")) {
                            value = parser.nextText();
                            // A non-numeric status throws, and the catch stops the parse, so later
                            // file entries are not added.
                            status = Integer.valueOf(value);
                            NetworkManager.parseRequestCode(value);
                        }
                        if (elName.equals("name")) {
                            FileItem vi = new FileItem();
                            vi.setName(parser.nextText());
                            fileList.add(vi);
                        }
                        if (elName.equals("uptime")) {
                            value = parser.nextText();
                            int size = fileList.size();
                            if (size > 0) fileList.get(size - 1).setUptime(value);
                        }
                        if (elName.equals("file")) {
                            value = parser.nextText();
                            int size = fileList.size();
                            if (size > 0) fileList.get(size - 1).setFile(value);
                        }
                        if (elName.equals("thumb")) {
                            value = parser.nextText();
                            int size = fileList.size();
                            if (size > 0) fileList.get(size - 1).setThumb(value);
                        }
                        if (elName.equals("md5")) {
                            value = parser.nextText();
                            int size = fileList.size();
                            if (size > 0) fileList.get(size - 1).setMd5(value);
                        }
                        if (elName.equals("map")) {
                            value = parser.nextText();
                            int size = fileList.size();
                            if (size > 0) fileList.get(size - 1).setMap(value);
                        }
                        break;
                }
                eventType = parser.next(); 
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    public ArrayList<GoodsMode> fetchRecommendTemplates(String url) {
        // Builds templates from t_id tags, each holding TemplateGoods entries started by m_id.
        // goods_id, site, title, subtitle, goods_price and goods_img fill the latest goods entry
        // of the latest template. A reply other than HTTP 200, or any exception, gives null.
        ArrayList<GoodsMode> templateList = new ArrayList<GoodsMode>();
        LogUtil.debug(tag, "推荐商品列表=" + url);
        HttpURLConnection connection = openConnection(url);
        try {

            if (connection.getResponseCode() == 200) { 
                InputStream in = connection.getInputStream();

                XmlPullParser xmlParser = Xml.newPullParser();
                xmlParser.setInput(in, "UTF-8");
                int eventType = xmlParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = xmlParser.getName();
                            GoodsMode template;
                            if (name.equalsIgnoreCase("t_id")) {
                                template = new GoodsMode();
                                template.setId(xmlParser.nextText().trim());
                                templateList.add(template);
                            }
                            // Any name tag, at any depth and in any case, renames the most recent
                            // template.
                            if (name.equalsIgnoreCase("name")) {
                                String text = xmlParser.nextText().trim();
                                int size = templateList.size();
                                if (size > 0) {
                                    template = templateList.get(size - 1);
                                    template.setName(text);
                                }
                            }

                            TemplateGoods goods;
                            if (name.equalsIgnoreCase("m_id")) {
                                goods = new TemplateGoods();
                                goods.setModeId(xmlParser.nextText().trim());
                                // There is no size check. An m_id before any t_id throws, and the
                                // method returns null.
                                template = templateList.get(templateList.size() - 1);
                                ArrayList<TemplateGoods> goodsList = template.getTemplates();
                                goodsList.add(goods);
                            }
                            if (name.equalsIgnoreCase("goods_id")) {
                                String text = xmlParser.nextText().trim();
                                int templateSize = templateList.size();
                                if (templateSize > 0) {
                                    template = templateList.get(templateSize - 1);
                                    ArrayList<TemplateGoods> goodsList = template.getTemplates();
                                    int goodsSize = goodsList.size();
                                    if (goodsSize > 0) {
                                        goods = goodsList.get(goodsSize - 1);
                                        goods.setGoodsId(text);
                                    }
                                }
                            }
                            if (name.equalsIgnoreCase("site")) {
                                String text = xmlParser.nextText().trim();
                                int templateSize = templateList.size();
                                if (templateSize > 0) {
                                    template = templateList.get(templateSize - 1);
                                    ArrayList<TemplateGoods> goodsList = template.getTemplates();
                                    int goodsSize = goodsList.size();
                                    if (goodsSize > 0) {
                                        goods = goodsList.get(goodsSize - 1);
                                        goods.setSite(text);
                                    }
                                }
                            }
                            if (name.equalsIgnoreCase("title")) {
                                String text = xmlParser.nextText().trim();
                                int templateSize = templateList.size();
                                if (templateSize > 0) {
                                    template = templateList.get(templateSize - 1);
                                    ArrayList<TemplateGoods> goodsList = template.getTemplates();
                                    int goodsSize = goodsList.size();
                                    if (goodsSize > 0) {
                                        goods = goodsList.get(goodsSize - 1);
                                        goods.setTitle(text);
                                    }
                                }
                            }
                            if (name.equalsIgnoreCase("subtitle")) {
                                String text = xmlParser.nextText().trim();
                                int templateSize = templateList.size();
                                if (templateSize > 0) {
                                    template = templateList.get(templateSize - 1);
                                    ArrayList<TemplateGoods> goodsList = template.getTemplates();
                                    int goodsSize = goodsList.size();
                                    if (goodsSize > 0) {
                                        goods = goodsList.get(goodsSize - 1);
                                        goods.setSubtitle(text);
                                    }
                                }
                            }
                            if (name.equalsIgnoreCase("goods_price")) {
                                String text = xmlParser.nextText().trim();
                                int templateSize = templateList.size();
                                if (templateSize > 0) {
                                    template = templateList.get(templateSize - 1);
                                    ArrayList<TemplateGoods> goodsList = template.getTemplates();
                                    int goodsSize = goodsList.size();
                                    if (goodsSize > 0) {
                                        goods = goodsList.get(goodsSize - 1);
                                        goods.setPrice(text);
                                    }
                                }
                            }
                            if (name.equalsIgnoreCase("goods_img")) {
                                String text = xmlParser.nextText().trim();
                                int templateSize = templateList.size();
                                if (templateSize > 0) {
                                    template = templateList.get(templateSize - 1);
                                    ArrayList<TemplateGoods> goodsList = template.getTemplates();
                                    int goodsSize = goodsList.size();
                                    if (goodsSize > 0) {
                                        goods = goodsList.get(goodsSize - 1);
                                        goods.setImage(text);
                                    }
                                }
                            }
                            break;
                    }
                    eventType = xmlParser.next();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        LogUtil.debug(tag, "推荐商品模板数=" + templateList.size());
        return templateList;
    }

    /**
     * 功能描述: [商品详情]
     */
    public GoodsDetail fetchGoodsDetail(String url) {
        // Fills one GoodsDetail. Six standard properties are collected in a map keyed by the
        // labels in arrays, and item-based custom properties in a list. After parsing they are
        // added in the fixed label order, followed by the custom ones in document order. A reply
        // other than HTTP 200, or any exception, gives null.
        GoodsDetail detail = null;
        HashMap<String, PropertyItem>  commonProperties= new HashMap<String,PropertyItem>();

        ArrayList<PropertyItem> customProperties = new ArrayList<PropertyItem>();
        // Fixes both the map keys and the output order of the six standard properties, so
        // reordering this array reorders the displayed properties.
        String[] arrays = {"品牌", "系列", "型号", "颜色", "规格", "风格"};

        LogUtil.debug(tag, "商品详情=" + url);
        HttpURLConnection connection = openConnection(url);
        try {
            if (connection.getResponseCode() == 200) { 
                InputStream is = connection.getInputStream();

                detail = new GoodsDetail();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            PropertyItem property;
                            String name = parser.getName();
                            if (name.equalsIgnoreCase("goods_id")) {
                                String text = parser.nextText().trim();
                                detail.setId(text);
                            }
                            if (name.equalsIgnoreCase("goods_name")) {
                                String text = parser.nextText().trim();
                                detail.setTitle(text);
                            }
                            if (name.equalsIgnoreCase("goods_reference_price")) {
                                String text = parser.nextText().trim();
                                detail.setReferencePrice(text);
                            }
                            if (name.equalsIgnoreCase("goods_price_lowest")) {
                                String text = parser.nextText().trim();
                                detail.setLowestPrice(text);
                            }
                            if (name.equalsIgnoreCase("goods_price_highest")) {
                                // This value alone is not trimmed, unlike the other price fields.
                                String text = parser.nextText();
                                detail.setMaxPrice(text);
                            }
                            // A substring match, so goods_img1, goods_img2 and similar tags each
                            // add a URL. Empty texts are skipped.
                            if (name.contains("goods_img")) {
                                String text = parser.nextText().trim();
                                if (!text.equals("")) {
                                    ArrayList<String> imageList = detail.getImageUrls();
                                    imageList.add(text);
                                }
                            }
                            // These contains checks are case-sensitive, unlike the
                            // equalsIgnoreCase checks above. A repeated tag replaces the map
                            // entry, so the last value wins.
                            if (name.contains("goods_brand_name")) {
                                String text = parser.nextText().trim();
                                if (!text.equals("")) {
                                    property = new PropertyItem();
                                    property.setName("品牌");
                                    property.setValue(text);
                                    commonProperties.put(arrays[0], property);
                                }
                            }
                            if (name.contains("goods_series")) {
                                String text = parser.nextText().trim();
                                // An empty series is replaced by a placeholder and still added,
                                // while empty values for the other five standard properties are
                                // left out.
                                if (text.equals("")) {
                                    text = "无";
                                }
                                property = new PropertyItem();
                                property.setName("系列");
                                property.setValue(text);
                                commonProperties.put(arrays[1], property);
                            }
                            if (name.contains("goods_spec")) {
                                String text = parser.nextText().trim();
                                if ( !text.equals("")) {
                                    property = new PropertyItem();
                                    property.setName("型号");
                                    property.setValue(text);
                                    commonProperties.put(arrays[2], property);
                                }
                            }
                            if (name.contains("goods_color")) {
                                String text = parser.nextText().trim();
                                if ( !text.equals("")) {
                                    property = new PropertyItem();
                                    property.setName("颜色");
                                    property.setValue(text);
                                    commonProperties.put(arrays[3], property);
                                }
                            }
                            if (name.contains("goods_dimension")) {
                                String text = parser.nextText().trim();
                                if ( !text.equals("")) {
                                    property = new PropertyItem();
                                    property.setName("规格");
                                    property.setValue(text);
                                    commonProperties.put(arrays[4], property);
                                }
                            }
                            if (name.contains("goods_style")) {
                                String text = parser.nextText().trim();
                                if ( !text.equals("")) {
                                    property = new PropertyItem();
                                    property.setName("风格");
                                    property.setValue(text);
                                    commonProperties.put(arrays[5], property);
                                }
                            }
                            // Each item tag starts a custom property. The id, custom property name
                            // and value tags then fill the latest one, and those before any item
                            // are dropped.
                            if (name.equalsIgnoreCase("item")) {
                                property = new PropertyItem();
                                customProperties.add(property);
                            }
                            if (name.equalsIgnoreCase("goods_property_id")) {
                                String text = parser.nextText().trim();
                                int customPropertyListSize = customProperties.size();
                                if (customPropertyListSize > 0) {
                                    property = customProperties.get(customPropertyListSize - 1);
                                    property.setId(text);
                                }
                            }
                            if (name.equalsIgnoreCase("goods_custom_property")) {
                                String text = parser.nextText().trim();
                                int customPropertyListSize = customProperties.size();
                                if (customPropertyListSize > 0) {
                                    property = customProperties.get(customPropertyListSize - 1);
                                    property.setName(text);
                                }
                            }
                            if (name.equalsIgnoreCase("goods_property_value")) {
                                String text = parser.nextText().trim();
                                int customPropertyListSize = customProperties.size();
                                if (customPropertyListSize > 0) {
                                    property = customProperties.get(customPropertyListSize - 1);
                                    property.setValue(text);
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Runs outside the try. Properties are emitted in array order: for example, a reply with
        // style then brand lists brand first and style last.
        for (int i = 0; i < arrays.length; i++) {
            if (commonProperties.containsKey(arrays[i])) {
                ArrayList<PropertyItem> propertyList = detail.getProperties();
                propertyList.add(commonProperties.get(arrays[i]));
            }
        }
        detail.getProperties().addAll(customProperties);

        LogUtil.debug(tag, "商品详情图片=" + detail.getImageUrls().size());
        return detail;
    }

    public ArrayList<ShopInfo> fetchMerchantShops(String url) {
        // One ShopInfo per item tag, with id, name, address, activity id and sale price filled
        // from child tags. Tags before the first item are ignored. A reply other than HTTP 200, or
        // an exception, gives null.
        ArrayList<ShopInfo> shopList = new ArrayList<ShopInfo>();
        LogUtil.debug(tag, "商品详情商家列表=" + url);
        HttpURLConnection connection = openConnection(url);
        try {

            if (connection.getResponseCode() == 200) { 

                InputStream is = connection.getInputStream();

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            ShopInfo shop;
                            if (name.equalsIgnoreCase("item")) {
                                shop = new ShopInfo();
                                shopList.add(shop);
                            }
                            if (name.equalsIgnoreCase("merchant_shop_id")) {
                                String text = parser.nextText().trim();
                                int size = shopList.size();
                                if (size > 0) {
                                    shop = shopList.get(size - 1);
                                    shop.setId(text);
                                }
                            }
                            if (name.equalsIgnoreCase("merchant_shop_name")) {
                                String text = parser.nextText().trim();
                                int size = shopList.size();
                                if (size > 0) {
                                    shop = shopList.get(size - 1);
                                    shop.setName(text);
                                }
                            }
                            if (name.equalsIgnoreCase("merchant_shop_address")) {
                                String text = parser.nextText().trim();
                                int size = shopList.size();
                                if (size > 0) {
                                    shop = shopList.get(size - 1);
                                    shop.setAddress(text);
                                }
                            }
                            if (name.equalsIgnoreCase("shop_price")) {
                                String text = parser.nextText().trim();
                                int size = shopList.size();
                                if (size > 0) {
                                    shop = shopList.get(size - 1);
                                    shop.setSalePrice(text);
                                }
                            }
                            if (name.equalsIgnoreCase("activity_id")) {
                                String text = parser.nextText().trim();
                                int size = shopList.size();
                                if (size > 0) {
                                    shop = shopList.get(size - 1);
                                    shop.setActionId(text);
                                }
                            }
                            // goods_activity_price and shop_price both write the sale price, so
                            // the later tag in an item wins. For example, shop_price 100 followed
                            // by goods_activity_price 80 gives 80.
                            if (name.equalsIgnoreCase("goods_activity_price")) {
                                String text = parser.nextText().trim();
                                int size = shopList.size();
                                if (size > 0) {
                                    shop = shopList.get(size - 1);
                                    shop.setSalePrice(text);
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        LogUtil.debug(tag, "商品详情商家列表数=" + shopList.size());
        return shopList;
    }

    public ArrayList<ActionItem> fetchActivityList(String url) {
        // Like fetchActivities, but without caching, so only one request is made. A reply other
        // than HTTP 200 or a connection failure returns null. The parse runs outside the try, so
        // its result, or any unchecked exception it raises, goes straight to the caller.
        ArrayList<ActionItem> actionList = null;
        LogUtil.debug("kee3d", "活动列表=" + url);
        HttpURLConnection connection = openConnection(url);
        InputStream is;
        try {
            if (connection.getResponseCode() != 200) {
                return actionList;
            }
            is = connection.getInputStream();
        } catch (Exception e) {
            return actionList;
        }
        actionList = XmlListParser.parseActivities(is);

        return actionList;
    }

}
