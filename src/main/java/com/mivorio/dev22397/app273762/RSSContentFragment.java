/*
 * Shows one feed item from its arguments: onCreateView fills the title and date, loads the content
 * into the WebView and wires the title click. The webView field lets the click handler and the
 * Refresh option act on the same view.
 */
package com.mivorio.dev22397.app273762;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One feed item: its title, date and content. Tapping the title opens the item's link, in the
 * page's WebView when openLinkInApp is set (Refresh then reloads it), otherwise in the browser.
 */
public class RSSContentFragment extends Fragment {

    private WebView webView;

    /**
     * The values travel in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static Fragment newInstance(String title, String link, String content, String formattedDate,
                                       boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", formattedDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("date"));
        webView = (WebView) view.findViewById(R.id.webView1);
        // The item's link is the base URL, so relative links and images in the content resolve
        // against the item's page.
        webView.loadDataWithBaseURL(args.getString("link"), args.getString("content"), "text/html", "utf-8", null);
        title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String link = args.getString("link");
                if (args.getBoolean("openLinkInApp")) {
                    // Replaces the item's content in this same view with the linked page.
                    webView.loadUrl(link);
                } else {
                    try {
                        IntentUtils.openUrl(getActivity(), link);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Without this the fragment gets no options menu calls, so Refresh would never reach
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.refresh) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
