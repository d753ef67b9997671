package ve.jmtsolutiontechnologyca.veqr.activities.accessUser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ve.jmtsolutiontechnologyca.veqr.R;
import ve.jmtsolutiontechnologyca.veqr.utilities.SafeClickListener;

/**
 * 
 * This class is a controller to show a webview on the app
 */

public class WebViewActivity extends AppCompatActivity {

	private RelativeLayout progressPanel;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_view);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");

		((ImageView) findViewById(R.id.toolbar_back)).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				finish();
			}
		});

		progressPanel = (RelativeLayout)findViewById(R.id.processPanel);
		// The panel is hidden at creation and again each time a page finishes.
		progressPanel.setVisibility(View.GONE);

		WebView webview = (WebView) findViewById(R.id.webView);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressPanel.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(i);
				return true;
			}
		});

		// Loading only when there is no saved state means a recreated activity does not issue the
		// load again.
		if (savedInstanceState == null) {
			webview.loadUrl(getIntent().getDataString().replace("veqrscheme://", "http://"));
		}
	}

}
