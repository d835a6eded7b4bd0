/*
 * Handles text shared with ACTION_SEND or a URL opened with ACTION_VIEW, pulls links out of it
 * with LinkExtractor, and decides whether the inherited OpenWithActivity flow goes on. In
 * shouldAutoSelect no link shows a toast and closes; several links start BrowserSelectActivity2
 * with the link lists and close; one link is stored in the inherited link field and the flow goes
 * on. onPrepare draws the window under a transparent status bar and the activity has no header
 * view.
 */
package galvano.app.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.openurl.OpenWithActivity;

import galvano.open.with.specified.app.R;

import java.util.ArrayList;

import model.TargetUrl;

import app.links.LinkExtractor;

public class BrowserSelectActivity extends OpenWithActivity {
  /**
   * Passes the web links, the other links, all links and the original text to the chooser under
   * the "HANDLE_LINKS" action.
   */
  private void startLinkChooser(LinkExtractor extractor, String text) {
    Intent chooser = new Intent(BrowserSelectActivity.this,
                                BrowserSelectActivity2.class);
    chooser.setAction("HANDLE_LINKS");
    chooser.putParcelableArrayListExtra("HTTP_LINKS",
                                        extractor.getWebLinks());
    chooser.putParcelableArrayListExtra("NO_HTTP_LINKS",
                                        extractor.getOtherLinks());
    chooser.putParcelableArrayListExtra("ALL_LINKS",
                                        extractor.getLinks());
    chooser.putExtra("SHARED_TEXT", text);
    startActivity(chooser);
  }

  @Override
  protected boolean initializeResolve() {
    // handleBack runs only when the base class has set up the resolve.
    if (!super.initializeResolve()) {
      return false;
    }
    handleBack();
    return true;
  }

  @Override
  protected void onPrepare() {
    super.onPrepare();
    // From Lollipop the status bar is colored transparent; on KitKat only the translucent status
    // flag is set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      // Lay the content out behind a transparent status bar
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      window.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      //Set the color to transparent
      window.setStatusBarColor(Color.TRANSPARENT);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
  }

  @Override
  protected boolean shouldAutoSelect() {
    Intent intent = getIntent();
    String action = intent.getAction();
    // Any other action, or ACTION_SEND without EXTRA_TEXT, leaves the text empty.
    String text = "";
    boolean viewAction = false;
    if (Intent.ACTION_SEND.equals(action) &&
        intent.hasExtra(Intent.EXTRA_TEXT)) {
      text = intent.getStringExtra(Intent.EXTRA_TEXT);
    } else if (Intent.ACTION_VIEW.equals(action)) {
      viewAction = true;
      text = intent.getDataString();
    }
    LinkExtractor extractor = new LinkExtractor(text, viewAction);
    if (!extractor.hasLinks()) {
      Toast.makeText(BrowserSelectActivity.this,
                     R.string.text_has_no_url, Toast.LENGTH_SHORT)
           .show();
      finishWithoutAnimation();
      return false;
    } else if (extractor.getLinks().size() > 1) {
      startLinkChooser(extractor, text);
      finish();
      return false;
    } else {
      ArrayList<TargetUrl> webLinks = extractor.getWebLinks();
      ArrayList<TargetUrl> noHttpLinks = extractor.getOtherLinks();
      // A web link is preferred, taking the first; otherwise the last of the other links is used.
      if (webLinks.size() > 0) {
        link = webLinks.get(0);
      } else {
        link = noHttpLinks.get(noHttpLinks.size() - 1);
      }
      return true;
    }
  }



  public void onBackPressed() {
    // A back press while a countdown runs only cancels it; a press with no countdown closes
    // without animation.
    if (cancelCountDown())
      return;
    finishWithoutAnimation();
  }

  @Override
  protected View createHeaderView(ViewGroup rootView) {
    return null;
  }
}
