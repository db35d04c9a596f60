/*
 * Shows a web page in a WebView, with a progress bar that is hidden once the page finishes
 * loading. The address is kept in URL. If it is set before the view exists, onCreateView loads it;
 * if it is set afterwards, setURL reloads the live WebView. The address is saved to the instance
 * state under "url" and restored after the fragment is recreated.
 */
package com.beldevik.appframework;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class HelpFragment extends Fragment
{
	public HelpFragment()
	{
	}


	/**
	 * Address to display, kept across recreation through the "url" entry of the saved state.
	 */
	protected String URL;

	@SuppressLint("ValidFragment")
	public HelpFragment(String url)
	{
		this();
		setURL(url);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			setURL(savedInstanceState.getString("url")); // onCreateView ran first, so this loads it
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_help, container, false);

		WebView webView = view.findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// The page can finish loading after the fragment's view has been destroyed, so
				// nothing is looked up or hidden in that case.
				if (getView() == null) return;
				View progressBar = getView().findViewById(R.id.progressBar);
				progressBar.setVisibility(View.GONE);
			}
		});

		// The cache is cleared before each load so the page is fetched again rather than shown
		// from a stored copy; setURL does the same.
		webView.clearCache(true);
		webView.loadUrl(URL);

		return view;
	}

	public void setURL(String url)
	{
		URL = url;

		if (getView() != null) {
			// update the web view with the new URL
			WebView webView = getView().findViewById(R.id.webView);
			webView.clearCache(true);
			webView.loadUrl(url);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("url", URL);
	}
}
