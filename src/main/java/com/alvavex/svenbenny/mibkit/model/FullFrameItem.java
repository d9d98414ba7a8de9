package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * A web page (e.g. an HTML file of the issue) filling the whole block.
 */
public class FullFrameItem extends BlockItem {

    @Override
    public View createView(Context context) {
        WebView web = new WebView(context);
        // Needs file to be set; without a file, getUri gives null.
        web.loadUrl(getUri().toString());
        return web;
    }
}
