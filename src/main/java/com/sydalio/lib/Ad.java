/*
 * Supplies ad entries from an XML document cached in the app's private file ad.xml. refreshXml
 * downloads the document through WebCode when the cache is missing or older than a given age, and
 * it replaces the cache only when the download succeeds and parses. getAds reads the cache, parses
 * it with SimpleXmlParser and returns a random selection. setXmlUrls must run before refreshXml,
 * which picks a URL by mode and by whether the device locale is Japan.
 */
package com.sydalio.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

public class Ad {
    public static final int MODE_LOCAL = 0;
    public static final int MODE_SERVER = 1;

    private Context context;
    private InternalStorage internalStorage;
    private final String xmlFileName = "ad.xml";
    private String[] xmlServerUrls; // 0 : ja , 1 : en
    private String[] xmlLocalUrls; // 0 : ja , 1 : en
    private SimpleXmlParser sx;
    public Ad(Context c) {
        this.context = c;
        this.internalStorage = new InternalStorage(c);
        this.sx = new SimpleXmlParser();
    }
    public void setXmlUrls(String[] server, String[] local) {
        this.xmlServerUrls = server;
        this.xmlLocalUrls = local;
    }
    public void refreshXml(int mode, long milliTime) {
        final boolean exists = isExists();
        // Age is measured from the cache file's modification time, so a fresh write restarts the
        // expiry period.
        if ( (!exists) || (exists && isExpired(milliTime))) {

            WebCode webCode = new WebCode();
            webCode.setCallback(new WebCode.WebCodeCallback() {
                public void getResult(WebCode.WebCodeResult webCodeResult) {
                    if (WebCode.WebCodeResult.getResult()) {
                        String xmlCode = WebCode.WebCodeResult.getCode();
                        sx.parse(xmlCode);
                        if (sx.checkParsed()) {
                            // exists was captured before the download, so the old file is deleted
                            // before the new text is written.
                            if (exists) {
                                internalStorage.clear(xmlFileName);
                            }
                            internalStorage.write(xmlFileName, xmlCode);
                        }
                    }
                }
            });
            // The cache changes only inside the callback, once the result is delivered.
            webCode.execute(new String[]{getXmlUrl(mode)});
        }
    }
    private boolean isExists() {
        return internalStorage.isExists(xmlFileName);
    }
    private boolean isExpired(long milliTime) {
        long nowTime = System.currentTimeMillis();
        long lastUpdate = internalStorage.lastModified(xmlFileName);
        long pastMilliTime = nowTime - lastUpdate;
        return pastMilliTime > milliTime;
    }
    private String getXmlUrl(int mode) {
        String[] urls;
        if (mode == MODE_SERVER) {
            urls = xmlServerUrls;
        } else {
            urls = xmlLocalUrls;
        }
        String url;
        // Index 0 holds the Japanese URL and index 1 the other one; only the exact Japan locale
        // picks index 0.
        if (Locale.JAPAN.equals(LocaleDefault.get(context))) {
            url = urls[0];
        } else {
            url = urls[1];
        }
        return url;
    }
    public AdItems getAds(int count) {
        AdItems adItems = new AdItems();
        if (isExists()) {
            String code = internalStorage.read(xmlFileName);
            sx.parse(code);
            if (sx.checkParsed()) {
                // The number of title elements sets how many items are assumed; each index is then
                // read for its title, item_url and image_url.
                final int size = sx.getCount("[search_results][items][item][title]");
                Integer[] randomKeys = new Integer[size];
                for (int i = 0 ; i < size ; i++) {
                    randomKeys[i] = i;
                }
                // Shuffling the indices gives a random order, and the loop stops once count items
                // are collected, for example 3 of 10.
                ArrayShuffle.shuffle(randomKeys);
                for (int i = 0 ; i < size ; i++) {
                    int randomKey = randomKeys[i];
                    String title = sx.getValue("[search_results][items][item][" + randomKey +"][title]");
                    String item_url = sx.getValue("[search_results][items][item][" + randomKey +"][item_url]");
                    String image_url = sx.getValue("[search_results][items][item][" + randomKey +"][image_url]");
                    adItems.set(title, item_url, image_url);
                    if (adItems.getItemsCount() >= count) {
                        break;
                    }
                }
            }
        }

        // An empty AdItems comes back when there is no cache or the cache fails to parse.
        return adItems;
    }
    public void clear() {
        internalStorage.clear(xmlFileName);
    }
    /**
     * Three parallel lists that stay aligned because set appends to all of them together.
     */
    public class AdItems {
        private int itemsCount = 0;
        private ArrayList<String> titles = new ArrayList<String>();
        private ArrayList<String> itemUrls = new ArrayList<String>();
        private ArrayList<String> imageUrls = new ArrayList<String>();
        public void set(String title, String itemUrl, String imageUrl) {
            this.titles.add(title);
            this.itemUrls.add(itemUrl);
            this.imageUrls.add(imageUrl);
            this.itemsCount++;
        }
        public String getTitle(int index) {
            // An index past the end returns null instead of throwing.
            return (titles.size() > index)? titles.get(index) : null;
        }
        public String getItemUrl(int index) {
            return (itemUrls.size() > index)? itemUrls.get(index) : null;
        }
        public String getImageUrl(int index) {
            return (imageUrls.size() > index)? imageUrls.get(index) : null;
        }
        public int getItemsCount() {
            return itemsCount;
        }
    }
}
